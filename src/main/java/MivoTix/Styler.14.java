package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.menu_item;
import OblaTro.menu_panel;
import OblaTro.pen;
import OblaTro.tab;
import OblaTro.utils;
import java.awt.Component;
import java.awt.Insets;

public class Styler
{
  public boolean active = false;

  public int level;
  public int colorCount;
  public edge edge;
  public jemTabPanel tabPanel;
  public jemQuadrantPanel[] quadrantPanels;
  public String styleName;
  public CommandStatusPanel statusPanel;

  private StyleTarget styleTarget;
  private TipTarget tipTarget;
  private int itemWidth = 2000;
  private int itemHeight = 5000;

 private int tipIndex;
 private boolean[] flags;

/**
 * Builds the menu bar from the *style[name].mnubar keys; display type defaults to '4'.
 */
public jemTabPanel createMenuBarPanel(int defaultQuadrant)
 {
  String style_name = getValue ("*STYLE");
  String menu = "*style[" + style_name + "].mnubar.";
  char dispType = getCharOr (menu + "dsptyp", '4');
  
  jemTabPanel menu_bar_panel = getTabPanel (defaultQuadrant, String.valueOf(dispType), dispType, 'B');
  menu_bar_panel.removeAll ();
  pen toplftpen = getPen (menu + "pen[1]");
  pen btmrgtpen = getPen (menu + "pen[2]");
  pen selpen = getPen (menu + "pen[3]");
  pen titlepen = getPen (menu + "pen[4]");
  pen btntxtpen = getPen (menu + "pen[5]");
  pen btntxtactpen = getPen (menu + "pen[6]");
  pen hidtxtpen = getPen (menu + "pen[7]");
  menu_bar_panel.setTabPens (styleTarget, tipTarget, toplftpen, btmrgtpen, selpen, titlepen, btntxtpen, btntxtactpen, hidtxtpen);
  menu_bar_panel.leftSpacing = getIntOr (menu + "lftspc", 0);
  menu_bar_panel.setPadding (new Insets (getInt (menu + "pad.top"), 0, getInt (menu + "pad.bottom"), 0));
  ((tab) menu_bar_panel).imageUsage = getCharOr (menu + "imgusg", '0');
  ((tab) menu_bar_panel).underline = getCharOr (menu + "underline", '1');
  ((tab) menu_bar_panel).alignment = getCharOr (menu + "align", '0');
  menu_bar_panel.dividerPadding = getIntOr (menu + "divpad", menu_bar_panel.dividerPadding);
  menu_bar_panel.setTextPadding (getIntOr (menu + "txtpad", 0));
  ((tab) menu_bar_panel).clickable = true;
  ((tab) menu_bar_panel).centered = false;
  ((tab) menu_bar_panel).divider = new edge ();
  ((tab) menu_bar_panel).divider.setDividerPen (getPen (menu + "divpen"));
  ((tab) menu_bar_panel).divider.setBevel (1, getPen (menu + "bevel.toplftpen"), getPen (menu + "bevel.btmrgtpen"));
  String menuSecond = menu + "bevel[2].";
  // txtmov defaults to -1 when unset.
  menu_bar_panel.setSelectedBevel (getIntOr (menuSecond + "txtmov", -1), getPen (menuSecond + "toplftpen"), getPen (menuSecond + "btmrgtpen"));
  menu_bar_panel.highlightQuadrant = 1;
  return menu_bar_panel;
 }

 /**
  * Builds tab set 1, 2 or 3 and stores it on the quadrant or parent; other numbers are logged and
  * nothing is built.
  */
 private void addTabSet(int setNbr, int defaultQuadrant, EmuPanel parent, jemQuadrantPanel quadrantPanel, int highlightedQuadrant)
 {
  jemTabPanel tablist;
  menu_item menuitem;
  String tabAction, tabCaption, tabTip;
  char dispType = '0', newCase;

  String actPrefix;
  String tabset = "*tabset[" + setNbr + "].";
  newCase = getCharOr (tabset + "newcase", '0');
  int leftSpacing = getIntOr (tabset + "lftspc", 0);

  pen toplftpen = getPen (tabset + "pen[1]");
  pen btmrgtpen = getPen (tabset + "pen[2]");
  pen selpen = getPen (tabset + "pen[3]");
  pen titlepen = getPen (tabset + "pen[4]");
  pen hdrpen = getPen (tabset + "pen[5]");
  pen btntxtacpen = getPen (tabset + "pen[6]");
  pen hidtxtacpen = getPen (tabset + "pen[7]");
  Insets insets = new Insets (getInt (tabset + "pad.top"), 0, getInt (tabset + "pad.bottom"), 0);

  int tab_justification = 63;   // '?': justification not set
  char position = getCharOr (tabset + "position", '0');
  if (setNbr == 1 && position == '1')
   tab_justification = 54;   // '6': centered
  // Set 1 keeps display type '0'.
  if (setNbr == 2)
   dispType = getCharOr (tabset + "dsptyp", '2');
  if (setNbr == 3)
   dispType = getCharOr (tabset + "dsptyp", '4');

  // * Show message and return if invalid tab set number
  switch (setNbr)
  {
   case 1: tablist = getTabPanel (defaultQuadrant, "0", dispType, (char)tab_justification);
     break;
   case 2: tablist = getTabPanel (defaultQuadrant, "23", dispType, '?');
     break;
   case 3: tablist = getTabPanel (defaultQuadrant, "4", dispType, '?');
     break;
   default: abljem.log ("Invalid tabsetnbr " + setNbr + " ignored"); return;
  }
  tablist.removeAll ();
  tablist.setTabPens (styleTarget, this.tipTarget, toplftpen, btmrgtpen, selpen, titlepen, hdrpen, btntxtacpen, hidtxtacpen);
  tablist.emuPanel = parent;
  tablist.leftSpacing = leftSpacing;
  if (setNbr == 1)
   tablist.setPadding (insets);
  ((tab) tablist).imageUsage = getCharOr (tabset + "imgusg", '0');
  ((tab) tablist).underline = getCharOr (tabset + "underline", '1');

  // An unset divpad leaves the panel's current value.
  tablist.dividerPadding = getIntOr (tabset + "divpad", tablist.dividerPadding);
  tablist.setTextPadding (getIntOr (tabset + "txtpad", 0));
  tablist.position = position;
  ((tab) tablist).clickable = true;
  ((tab) tablist).centered = false;
  if (tab_justification == 54) ((tab) tablist).centered = true;

  // * Find current tab number or sessions number tab
  int tab_found = 0;
  String curTab = getValue (tabset + "curtab");
  boolean isSessions = curTab.equalsIgnoreCase ("ssn");
  if (isSessions) ((tab) tablist).sessionNumbers = true;   // sessions number
  // curtab is 1-based; a value below 1 falls back to the first tab.
  if (!isSessions) tab_found = utils.toInt (curTab) - 1;
  if (tab_found >= 0)
   ((tab) tablist).currentTab = tab_found;
  else
   ((tab) tablist).currentTab = 0;

  // * Load var menu tab set tab and tabact attributes
  char menuNbr = getChar (tabset + "menu");
  actPrefix = null;   // selected prefix
  // actPrefix stays null when tabs come straight from the tabset keys rather than a menu.
  if (setNbr == 2 && menuNbr == '2')
  {
   actPrefix = "SFTSEL:";
   if (dispType == '3' || dispType == '6')
    actPrefix = "SFTACT:";
  }
  if (setNbr == 3 && menuNbr == '1')
  {
   actPrefix = "";
  }
  // A divider is built for every menu-driven set, and otherwise only when bevel is above zero.
  if (actPrefix != null
   || actPrefix == null && getInt (tabset + "bevel") > 0)
  {
   ((tab) tablist).divider = new edge ();
   ((tab) tablist).divider.setDividerPen (getPen (tabset + "divpen"));
   ((tab) tablist).divider.setBevel (1, getPen (tabset + "bevel.toplftpen"), getPen (tabset + "bevel.btmrgtpen"));
   String tabsetSecond = tabset + "bevel[2].";
   tablist.setSelectedBevel (getIntOr (tabsetSecond + "txtmov", -1),
    getPen (tabsetSecond + "toplftpen"), getPen (tabsetSecond + "btmrgtpen"));
  }
  if (actPrefix != null)   // using selections or actions from var menu
  {
   tablist.highlightQuadrant = highlightedQuadrant;
   String menu = "*menu[" + menuNbr + "].";
   // * Load var menu tab set tab, tabact, and tabtip attributes
   for (int i = 1;; i++)   // each selection in the menu
   {
    String menuItem1 = getValue (menu + "item[" + i + "]");
    menuItem1 = menuItem1.trim ();
    // The empty terminator is written too, so a longer list left over from an earlier build is cut
    // off here and the build loop below stops at the same index.
    setRawValue (tabset + "tab[" + i + "]", menuItem1);
    if (menuItem1.equals ("")) break;
    // Set 3 uses an empty prefix, so menu actions pass through unchanged; set 2 prefixes SFTSEL:,
    // or SFTACT: for display types 3 and 6.
    setRawValue (tabset + "tabact[" + i + "]", actPrefix + getValue (menu + "itemact[" + i + "]"));
    setRawValue (tabset + "tabtip[" + i + "]", getValue (menu + "itemtip[" + i + "]"));
   }
  }
  // * Build tab labels and actions from tab set
  int added_ssn_tabs = 0;
  if (isSessions)
   tabPanel = tablist;
  for (int i = 1;; i++)
  {
   tabCaption = getValue (tabset + "tab[" + i + "]");
   tabCaption = tabCaption.trim ();
   if (tabCaption.equals (""))
   break;   // no more tab captions

   tabAction = getValue (tabset + "tabact[" + i + "]");
   tabTip = getValue (tabset + "tabtip[" + i + "]");
   // Default tip joins action and caption, e.g. action "F3" and caption "Exit" give "F3=Exit".
   if (tabTip.equals ("")) tabTip = tabAction + "=" + tabCaption;
   // In session mode a flagged tab is skipped unless it is the tipIndex tab. Flags are indexed by
   // the 1-based tab number, so flags[0] is never read; null or short flags keep every tab.
   if (isSessions && flags != null && i < flags.length
    && flags [i] && i != tipIndex)
   continue;
   menuitem = new menu_item (changeCase (tabCaption, newCase), tabAction, tabTip, itemWidth, itemHeight);
   // Session tabs keep their 1-based number as id, so skipped ones leave gaps rather than
   // renumbering; other sets pass 0.
   tablist.addTab (menuitem, (isSessions? i : 0));
   // colorCount only grows, to the highest session number shown.
   if (isSessions && i > colorCount)
    colorCount = i;
   added_ssn_tabs++;
  }
  if (tab_justification == 54) tablist.arrangeTabs ();
  if (dispType == '3' || dispType == '4' || dispType == '6')
   tablist.arrangeTabs ();
  if (isSessions)
  {
   // tipIndex is matched against the session number given to addTab, not the position in the
   // panel.
   tablist.selectTab (tipIndex);
  }
  // Sized only after all tabs are added so the preferred size covers them.
  tablist.resize(tablist.getPreferredSize());
  switch (setNbr)
  {
   case 1:
    // Position '0' is the primary slot; any other value is secondary.
    if (tablist.position == '0')
     quadrantPanel.primaryTabPanel = tablist;
    else
     quadrantPanel.secondaryTabPanel = tablist;
    break;
   case 2:
    parent.tabPanel = tablist;
    break;
   case 3:
    quadrantPanel.combinationTabPanel = tablist;
    break;
  }
}
 
 /**
  * Header 2 uses tab style 5, any other number style 1; an unknown number still builds a panel but
  * it is only logged, not stored.
  */
 private void addHeader (int hdrNbr, int rowCount, EmuPanel parent, jemQuadrantPanel quadrantPanel)
 {
  menu_item menuitem;
  char newCase;
  final char jstify_notset = '?';

  String tabStyle = "1";
  if (hdrNbr == 2)
   tabStyle = "5";

  String header = "*header[" + hdrNbr + "].";
  newCase = getCharOr (header + "newcase", '0');
  int leftSpacing = getIntOr (header + "lftspc", 0);
  // * Load header attributes
  pen toplftpen = getPen (header + "pen[1]");
  pen btmrgtpen = getPen (header + "pen[2]");
  pen titlepen = getPen (header + "pen[3]");
  Insets insets = new Insets (getInt (header + "pad.top"), 0, getInt (header + "pad.bottom"), 0);

  jemTabPanel headerpanel = getTabPanel (rowCount, tabStyle, tabStyle.charAt(0), jstify_notset);
  headerpanel.removeAll();
  headerpanel.setHeaderPens (styleTarget, tipTarget, toplftpen, btmrgtpen, titlepen);
  headerpanel.emuPanel = parent;
  headerpanel.leftSpacing = leftSpacing;
  headerpanel.setPadding (insets);
  ((tab) headerpanel).imageUsage = getCharOr (header + "imgusg", '0');
  ((tab) headerpanel).underline = getCharOr (header + "underline", '0');
  ((tab) headerpanel).alignment = getCharOr (header + "align", '0');
  ((tab) headerpanel).clickable = false;
  ((tab) headerpanel).centered = false;
  ((tab) headerpanel).currentTab = 0;

  String tabText = getValue (header + "text");
  tabText = tabText.trim ();
  menuitem = new menu_item (changeCase (tabText, newCase), null, null, itemWidth, itemHeight);
  headerpanel.addItem (menuitem);
  headerpanel.resize(headerpanel.getPreferredSize());
  // * Set pointer to header panel in quadrant
  switch (hdrNbr)
  {
   case 1:
    quadrantPanel.bodyHeaderPanel = headerpanel;
    break;
   case 2:
    quadrantPanel.sessionHeaderPanel = headerpanel;
    break;
   default:
    abljem.log ("get_header_detail ignored unknown header number " + hdrNbr);
    break;
  }
 }

/**
 * Removes every menu_panel child that does not match panel; a null panel removes them all and
 * returns null. A matching panel already present is returned instead of the new one.
 */
private Component attachMenuPanel(jemQuadrantPanel quadrant, menu_panel panel) {
        quadrant.menuAttached = true;
        menu_panel currPanel = null;
        Component[] components = quadrant.getComponents() ;
        // Iterating the array from getComponents lets removals happen without skipping children.
        for (int i = 0 ; i < components.length ; i++) {
            Component comp = components[i] ;
            if (comp instanceof menu_panel) {
                menu_panel mp = (menu_panel)comp ;
                if (panel!=null && mp.matches(panel)) {
                    currPanel = mp ;
                }
                else {
                    quadrant.remove(mp) ;
                }
            }
        }
        // Added only when no match exists, so the quadrant never gets a duplicate.
        if (panel != null && currPanel == null) {
            quadrant.add(panel) ;
        }
        if (currPanel != null)
            return currPanel ;
        else
            return panel ;
    }
}
