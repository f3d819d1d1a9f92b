package MivoTix;

import OblaTro.abljem;
import OblaTro.netstr;
import OblaTro.pen_vector;
import OblaTro.quadrant;
import OblaTro.tab;
import OblaTro.var_hash;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class Styler
{
  public   Color      defaultBackground= new Color(0xbf,0xbf,0xbf);  // Default background color.
  private  int        bufferSize;
  private  pen_vector pens;
  private  String     lastStyleName    = "";             // lastStyle{Name,URL} is checked to prevent style reloading.
  private  String     lastStyleUrl     = "";
  private  var_hash   varHash;
  private  var_hash   variables;
  private  Hashtable  styleNames;
  private  Hashtable  pendingStyles;
  private  Image      [] imageCache;                     // cached images
  private  String     [] labels;                         // cached image name matching imageCache entry
  private  String     [] imageMaps;                      // image map text matching imageCache entry
  private  static int instanceCount;                     // appended to image URLs to keep them unique
  private  jemQuadrantPanel[] quadrantArray;             // store the quadrant panels for reuse
  private  jemTabPanel      [] tabCache;                 // store the tab panels for reuse
  private  jemScrollPanel   [] scrollCache;              // store the scroll panels for reuse
  private  String            encoding;                   // charset used for image map text
  private  static    Panel dummyPanel;
  private  static  MediaTracker tracker;
  public   boolean  active = false;
  public   jemQuadrantPanel[] quadrantPanels;
  public   String     suiteName,styleName;
  public   CommandStatusPanel statusPanel;
  public   int itemCount;
  public   Vector entries;
  
  // Copies the current style's keys from the "*style[<name>]." prefix to their global names.
  private void addStyleKeys() {
    String styleName = getValue("*STYLE");
    // For style "blue", "*style[blue].tabset[1].pen[1]" is copied to "*tabset[1].pen[1]".
    String oldPrefix = "*style[" + styleName + "].";
    for (int k = 0; k < attributeNames.length; k++) {
      String fullName = attributeNames[k] + ".pen";
      addEntry(oldPrefix, "*", fullName);
      addEntry(oldPrefix, "*", "emuquadrant." + "input." + fullName);
    }
    addEntry(oldPrefix, "*", "emuquadrant.pen");
    addEntry(oldPrefix, "*", "emuquadrant.inppen");
    addEntry(oldPrefix, "*", "emuquadrant.rvipen");
    addEntry(oldPrefix, "*", "emuquadrant.fcspen");
    addEntry(oldPrefix, "*", "emuquadrant.hlipen");
    addEntry(oldPrefix, "*", "emuquadrant.dsipen");
    addEntry(oldPrefix, "*", "emuquadrant.cslpen");
    addEntry(oldPrefix, "*", "emuquadrant.imgurl");
    addEntry(oldPrefix, "*", "emuquadrant.imgpin");
    addEntry(oldPrefix, "*", "emuquadrant.addrow");
    addEntry(oldPrefix, "*", "emuquadrant.padding");
    addEntry(oldPrefix, "*", "emuquadrant.rmvtop");
    addEntry(oldPrefix, "*", "emuquadrant.inpbkgtru");
    addEntry(oldPrefix, "*", "emuquadrant.bevel");
    addEntry(oldPrefix, "*", "emuquadrant.bevel.toplftpen");
    addEntry(oldPrefix, "*", "emuquadrant.bevel.btmrgtpen");
    addEntry(oldPrefix, "*", "emuquadrant.field.bevel");
    addEntry(oldPrefix, "*", "emuquadrant.field.bevel.toplftpen");
    addEntry(oldPrefix, "*", "emuquadrant.field.bevel.btmrgtpen");
    addEntry(oldPrefix, "*", "emuquadrant.underline");
    addEntry(oldPrefix, "*", "emuquadrant.userevbkg");
    addEntry(oldPrefix, "*", "emuquadrant.profntnam");
    addEntry(oldPrefix, "*", "emuquadrant.usepenbld");
    addEntry(oldPrefix, "*", "emuquadrant.txtcomgui");
    addEntry(oldPrefix, "*", "emuquadrant.fnthghadj");
    addEntry(oldPrefix, "*", "emuquadrant.prowidchr");
    addEntry(oldPrefix, "*", "emuquadrant.prosmifxd");
    addEntry(oldPrefix, "*", "emuquadrant.prodrplst");
    addEntry(oldPrefix, "*", "emuquadrant.prodotdib");
    addEntry(oldPrefix, "*", "emuquadrant.prohghadj");
    addEntry(oldPrefix, "*", "emuquadrant.prohghbkg");
    addEntry(oldPrefix, "*", "emuquadrant.profldexp");
    addEntry(oldPrefix, "*", "emuquadrant.prodecaln");
    addEntry(oldPrefix, "*", "tabset[1].pen[1]");
    addEntry(oldPrefix, "*", "tabset[1].pen[2]");
    addEntry(oldPrefix, "*", "tabset[1].pen[3]");
    addEntry(oldPrefix, "*", "tabset[1].pen[4]");
    addEntry(oldPrefix, "*", "tabset[1].pen[5]");
    addEntry(oldPrefix, "*", "tabset[1].pen[6]");
    addEntry(oldPrefix, "*", "tabset[1].pen[7]");
    addEntry(oldPrefix, "*", "tabset[1].imgusg");
    addEntry(oldPrefix, "*", "tabset[1].newcase");
    addEntry(oldPrefix, "*", "tabset[1].lftspc");
    addEntry(oldPrefix, "*", "tabset[1].pad.top");
    addEntry(oldPrefix, "*", "tabset[1].pad.bottom");
    addEntry(oldPrefix, "*", "tabset[1].dsptyp");
    addEntry(oldPrefix, "*", "tabset[1].bevel");
    addEntry(oldPrefix, "*", "tabset[1].bevel.toplftpen");
    addEntry(oldPrefix, "*", "tabset[1].bevel.btmrgtpen");
    addEntry(oldPrefix, "*", "tabset[1].bevel[2].toplftpen");
    addEntry(oldPrefix, "*", "tabset[1].bevel[2].btmrgtpen");
    addEntry(oldPrefix, "*", "tabset[1].bevel[2].txtmov");
    addEntry(oldPrefix, "*", "tabset[1].underline");
    addEntry(oldPrefix, "*", "tabset[1].txtpad");
    addEntry(oldPrefix, "*", "tabset[1].divpad");
    addEntry(oldPrefix, "*", "tabset[1].divpen");
    addEntry(oldPrefix, "*", "tabset[1].position");
    addEntry(oldPrefix, "*", "tabset[2].pen[1]");
    addEntry(oldPrefix, "*", "tabset[2].pen[2]");
    addEntry(oldPrefix, "*", "tabset[2].pen[3]");
    addEntry(oldPrefix, "*", "tabset[2].pen[4]");
    addEntry(oldPrefix, "*", "tabset[2].pen[5]");
    addEntry(oldPrefix, "*", "tabset[2].pen[6]");
    addEntry(oldPrefix, "*", "tabset[2].pen[7]");
    addEntry(oldPrefix, "*", "tabset[2].imgusg");
    addEntry(oldPrefix, "*", "tabset[2].newcase");
    addEntry(oldPrefix, "*", "tabset[2].lftspc");
    addEntry(oldPrefix, "*", "tabset[2].menu");
    addEntry(oldPrefix, "*", "tabset[2].dsptyp");
    addEntry(oldPrefix, "*", "tabset[2].bevel.toplftpen");
    addEntry(oldPrefix, "*", "tabset[2].bevel.btmrgtpen");
    addEntry(oldPrefix, "*", "tabset[2].bevel[2].toplftpen");
    addEntry(oldPrefix, "*", "tabset[2].bevel[2].btmrgtpen");
    addEntry(oldPrefix, "*", "tabset[2].bevel[2].txtmov");
    addEntry(oldPrefix, "*", "tabset[2].underline");
    addEntry(oldPrefix, "*", "tabset[2].txtpad");
    addEntry(oldPrefix, "*", "tabset[2].divpad");
    addEntry(oldPrefix, "*", "tabset[2].divpen");
    addEntry(oldPrefix, "*", "tabset[2].position");
    addEntry(oldPrefix, "*", "tabset[3].pen[1]");
    addEntry(oldPrefix, "*", "tabset[3].pen[2]");
    addEntry(oldPrefix, "*", "tabset[3].pen[3]");
    addEntry(oldPrefix, "*", "tabset[3].pen[4]");
    addEntry(oldPrefix, "*", "tabset[3].pen[5]");
    addEntry(oldPrefix, "*", "tabset[3].pen[6]");
    addEntry(oldPrefix, "*", "tabset[3].pen[7]");
    addEntry(oldPrefix, "*", "tabset[3].imgusg");
    addEntry(oldPrefix, "*", "tabset[3].newcase");
    addEntry(oldPrefix, "*", "tabset[3].lftspc");
    addEntry(oldPrefix, "*", "tabset[3].menu");
    addEntry(oldPrefix, "*", "tabset[3].dsptyp");
    addEntry(oldPrefix, "*", "tabset[3].bevel.toplftpen");
    addEntry(oldPrefix, "*", "tabset[3].bevel.btmrgtpen");
    addEntry(oldPrefix, "*", "tabset[3].divpen");
    addEntry(oldPrefix, "*", "tabset[3].position");
    addArrayEntries(oldPrefix, "*", "header[].pen[1]", 2);
    addArrayEntries(oldPrefix, "*", "header[].pen[2]", 2);
    addArrayEntries(oldPrefix, "*", "header[].pen[3]", 2);
    addArrayEntries(oldPrefix, "*", "header[].imgusg", 2);
    addArrayEntries(oldPrefix, "*", "header[].newcase", 2);
    addArrayEntries(oldPrefix, "*", "header[].lftspc", 2);
    addArrayEntries(oldPrefix, "*", "header[].underline", 2);
    addArrayEntries(oldPrefix, "*", "header[].align", 2);
    addArrayEntries(oldPrefix, "*", "header[].pad.top", 2);
    addArrayEntries(oldPrefix, "*", "header[].pad.bottom", 2);
    addEntry(oldPrefix, "*", "menu[1].show_buttons");
    addEntry(oldPrefix, "*", "menu[1].align");
    addEntry(oldPrefix, "*", "menu[1].newcase");
    addEntry(oldPrefix, "*", "menu[1].charactergap");
    addEntry(oldPrefix, "*", "menu[1].showkey");
    addEntry(oldPrefix, "*", "menu[1].itemwidth");
    addEntry(oldPrefix, "*", "menu[1].itemheight");
    addEntry(oldPrefix, "*", "menu[1].itemindent");
    addEntry(oldPrefix, "*", "menu[1].img[1].url");
    addEntry(oldPrefix, "*", "menu[1].img[1].pin");
    addEntry(oldPrefix, "*", "menu[1].img[2].url");
    addEntry(oldPrefix, "*", "menu[1].img[2].pin");
    addEntry(oldPrefix, "*", "menu[1].topimg.url");
    addEntry(oldPrefix, "*", "menu[1].btmimg.url");
    addEntry(oldPrefix, "*", "menu[1].x");
    addEntry(oldPrefix, "*", "menu[1].y");
    addEntry(oldPrefix, "*", "menu[1].pen[1]");
    addEntry(oldPrefix, "*", "menu[1].pen[2]");
    addEntry(oldPrefix, "*", "menu[1].pen[3]");
    addEntry(oldPrefix, "*", "menu[1].pen[4]");
    addEntry(oldPrefix, "*", "menu[1].pen[5]");
    addEntry(oldPrefix, "*", "menu[1].pen[6]");
    addEntry(oldPrefix, "*", "tooltip.up_delay");
    addEntry(oldPrefix, "*", "tooltip.down_delay");
    // Menu button pens are copied under the "*menu." prefix
    oldPrefix = oldPrefix + "menu[1].";
    addEntry(oldPrefix, "*menu.", "btnfrgpen");
    addEntry(oldPrefix, "*menu.", "btnbkgpen");
    // lastIndexOf finds the "menu[1]." added just above, so the style's base prefix comes back
    // even if the style name contains that text.
    oldPrefix = oldPrefix.substring(0, oldPrefix.lastIndexOf("menu[1]."));
    addEntry(oldPrefix, "*screen.", "popsizing");
    addEntry(oldPrefix, "*screen.", "sizing");
    addEntry(oldPrefix, "*screen.", "fntsizper80132");
    addEntry(oldPrefix, "*screen.", "initial.x");
    addEntry(oldPrefix, "*screen.", "initial.y");
    addEntry(oldPrefix, "*screen.", "initial.wid");
    addEntry(oldPrefix, "*screen.", "initial.hgh");
    addArrayEntries(oldPrefix, "*screen.", "hline.pen[]", 2);
    addEntry(oldPrefix, "*screen.", "cmdline.prompt");
    addEntry(oldPrefix, "*screen.", "cmdline.alternatetext");
    addEntry(oldPrefix, "*screen.", "cmdline.height");
    addEntry(oldPrefix, "*screen.", "cmdline.pen[1]");
    addEntry(oldPrefix, "*screen.", "cmdline.pen[2]");
    addEntry(oldPrefix, "*screen.", "cmdline.pen[3]");
    addEntry(oldPrefix, "*screen.", "cmdline.lftimg.url");
    addEntry(oldPrefix, "*screen.", "cmdline.rgtimg.url");
    addEntry(oldPrefix, "*screen.", "cmdline.message.align");
    addEntry(oldPrefix, "*screen.", "cmdline.message.start");
    addEntry(oldPrefix, "*screen.", "link.basbkgpen");
    addEntry(oldPrefix, "*screen.", "link.basfrgpen");
    addEntry(oldPrefix, "*screen.", "link.ovrbkgpen");
    addEntry(oldPrefix, "*screen.", "link.ovrfrgpen");
    addEntry(oldPrefix, "*screen.", "link.underline");
    addEntry(oldPrefix, "*screen.", "menuitem.basbkgpen");
    addEntry(oldPrefix, "*screen.", "menuitem.basfrgpen");
    addEntry(oldPrefix, "*screen.", "menuitem.ovrbkgpen");
    addEntry(oldPrefix, "*screen.", "menuitem.ovrfrgpen");
    addEntry(oldPrefix, "*screen.", "menuitem.underline");
  }

  // Copies the numbered entries of a "[]" key until one is missing;
  // indices below start are always tried.
  private void addArrayEntries(String oldPrefix, String newPrefix, String tmpl, int start) {
    // Only the first "[]" is expanded; a template without one is copied as a single key.
    int brackets = tmpl.indexOf("[]");
    if (brackets < 0) {
      addEntry(oldPrefix, newPrefix, tmpl);
      return;
    }
    // For "header[].pen[1]", one is "header[" and two is "].pen[1]", so the keys tried are
    // "header[1].pen[1]", "header[2].pen[1]" and so on.
    String one = tmpl.substring(0, brackets+1);
    String two = tmpl.substring(  brackets+1);
    // The loop never tries an index above 999.
    for (int k = 1; k < 1000; ++k) {
      if (addEntry(oldPrefix, newPrefix, one + k + two) == null) {
        // With start 2, a missing index 1 is skipped and the search goes on; from index 2 up, the
        // first gap ends it.
        if (k >= start) {
          break;
        }
      }
    }
  }

  /**
   * Returns the copied value, or null when the source key is absent, in which case the target key
   * keeps whatever it had.
   */
  private String addEntry(String oldPrefix, String newPrefix, String fullKeyName) {
    String value = getValueOr(oldPrefix + fullKeyName, null);
    if (value == null) {
      return null;
    }
    setRawValue(newPrefix + fullKeyName, value);
    return value;
  }

  private jemQuadrantPanel getQuadrantPanel(String staName, int thrwat,
    int tabNum, int freCol, int shape, Image pix, int canWid, int canHgh,
    int imgWid, int imgHgh, boolean wraps) {
    jemQuadrantPanel resPanel;
    int indUnused =-1;
    int indWrap   =-1;
    int indCommon =-1;
    // A null or empty name never yields a panel.
    if (staName == null) {
      return null;
    }
    if (staName.equals("")) {
      return null;
    }
    // cache key: name, tab range, shape and sizes
    String staRef = staName + "["+ tabNum +"-"+ freCol +"]," + shape + "," + canWid +","+ canHgh +","+ imgWid +","+ imgHgh;
    // The cache holds 50 panels; while scanning, released entries are removed and the first empty
    // slot is remembered.
    for (int i = 0; i < 50; ++i) {
      resPanel = quadrantArray[i];
      if (resPanel == null) {
        if (indUnused < 0) { indUnused = i; }
      } else {
        int thrWat = resPanel.ownerId;
        if (thrWat < 0) {                                // released panels are dropped
          quadrantArray[i]  = null;
        } else {
          if (resPanel.cacheKey.equals(staRef)) {
            // A cached panel is returned only to the same owner and with the same wrap setting.
            if ((thrWat == thrwat) && (resPanel.isWrapped() == wraps)) {
              return resPanel;
            }
            if (thrWat < 0) {
              if (indCommon < 0) { indCommon = i; }
            }
          }
          if (thrWat < 0) {
            if (indWrap < 0) { indWrap = i; }
          }
        }
      }
    }
    if ((indCommon >= 0) && !wraps) {                    // reuse a matching panel for the new owner
      resPanel = quadrantArray[indCommon];
      resPanel.ownerId = thrwat;
      return resPanel;
    }
    // shape counts from 1, while the pen index counts from 0.
    resPanel = new jemQuadrantPanel(pens.getPen(shape - 1), pix,
                canWid,canHgh,imgWid,imgHgh
              );
    ((quadrant)resPanel).wrapped = wraps;
    resPanel.ownerId = thrwat;
    resPanel.cacheKey = staRef;
    if (indUnused >= 0) {
      quadrantArray[indUnused] = resPanel;
    } else if (indWrap >= 0) {
      quadrantArray[indWrap  ] = resPanel;
    } else {
      // When no slot is free, the new panel is still returned but not cached, so the next call
      // builds another one.
      abljem.log("Warning: Style quadrant cache full.");
    }
    return resPanel;
  }
  public jemTabPanel getTabPanel(int tabnum, String fillcolors, char tabbed, char undrln) {
    int freeInd  =-1;
    // The cache holds 20 tab panels, and entries with a negative tab number are purged.
    for (int i = 0; i < 20; ++i) {
      jemTabPanel tabPanel = tabCache[i];
      if (tabPanel == null) {
        if (freeInd < 0) { freeInd = i; }
      } else {
        int thisNum = tabPanel.tabNumber;
        if (thisNum < 0) {
          tabCache[i] = null;                            // purge released entries
        } else {
          if (thisNum == tabnum) {
            // A match needs the same tab number, a current tab character found in fillcolors, and
            // the same underline character.
            if (fillcolors.indexOf(((tab)tabPanel).tabChar) >= 0) {
              if (((tab)tabPanel).underlineChar == undrln) {
                ((tab)tabPanel).tabChar = tabbed;
                tabPanel.state      = 0;
                return tabPanel;
              }
            }
          }
        }
      }
    }
    jemTabPanel tabPanel = new jemTabPanel(tabnum, tabbed, undrln);
    if (freeInd >= 0) {
      tabCache[freeInd] = tabPanel;
    } else {
      abljem.log("Warning: Tabset cache full.");
    }
    return tabPanel;
  }
  private jemScrollPanel getScrollPanel(int shapeno, jemScrollPanel tmpPanel) {
    int freeInd  =-1;
    int unusdInd =-1;
    for (int i = 0; i < 20; ++i) {
      jemScrollPanel scrPanel = scrollCache[i];
      if (scrPanel == null) {
        if (freeInd < 0) { freeInd = i; }
      } else {
        // scrollStep holds the shape number of a cached panel; a negative value marks a slot that
        // may be overwritten.
        int shpNum = scrPanel.scrollStep;
        if (shpNum == shapeno) {
          // A cached panel is returned only when it matches tmpPanel, so the caller's template is
          // then dropped.
          if (scrPanel.matches(tmpPanel)) {
            return scrPanel;
          }
        }
        if (shpNum < 0) {
          if (unusdInd < 0) { unusdInd = i; }
        }
      }
    }
    // The template itself becomes the cached panel, tagged with the shape number.
    tmpPanel.scrollStep = shapeno;
    if (unusdInd >= 0) {
      scrollCache[unusdInd] = tmpPanel;                  // favor unused first
    } else if (freeInd >= 0) {
      scrollCache[freeInd] = tmpPanel;                   // use free second
    } else {
      abljem.log("Warning: Scrollbar cache full.");
    }
    // When the cache is full, tmpPanel is returned uncached.
    return tmpPanel;
  }
  private Image getImage(String vnm) {
    return loadImage(vnm, (String)null, (StringBuffer)null);
  }
  private Image loadImage(String vnm, String maPnm, StringBuffer maPtxt) {
    int i;
    Image img = null;
    // Both tables are created on first use with 40 slots to match labels.
    if (imageCache == null) {
      imageCache  = new Image [40];
    }
    if (imageMaps  == null) {
      imageMaps   = new String[40];
    }
    // The buffer is cleared first, so a caller sees empty map text when the name is null or blank.
    if (maPtxt != null) {
      maPtxt.setLength(0);
    }
    if (vnm == null) {
      return null;
    }
    vnm = vnm.trim();
    if (vnm.length() == 0) {
      return null;
    }
    if (maPnm == null) {
      maPnm = "";
    }
    // labels has no null check here, so it must already hold 40 slots. A hit returns the cached
    // image and map text and ignores maPnm.
    for (i=0; i < 40; ++i) {
      if (labels[i]!=null) {
        if (labels[i].equals(vnm)) {
          if (maPtxt != null) { maPtxt.append(imageMaps[i]); }
          return imageCache[i];
        }
      }
    }
    URL maPurl;
    // timestamp and counter suffix keep the URL unique
    URL vnmUrl = buildUrl(vnm + "#" + System.currentTimeMillis() + (instanceCount++));
    img = fetchImage(vnmUrl);
    if (dummyPanel == null) {
      dummyPanel = new Panel();
    }
    if (tracker  == null) {
      tracker  = new MediaTracker(dummyPanel);
    }
    if (img != null) {
      // Every image goes to the one static tracker under id 0.
      tracker.addImage(img, 0);
    }
    // checkAll(true) starts loading the tracked images but does not wait for them to finish.
    tracker.checkAll(true);
    if (! maPnm.equals("")) {
      try {
        // The map path is resolved relative to the image URL, so a plain file name is looked up
        // beside the image.
        maPurl = new URL(vnmUrl, maPnm);
        netstr      reader = new netstr(maPurl);
        if (maPtxt != null) {
          byte datray[]   = null;
          Object      timeout = null;
          datray  = reader.readAll();
          if ((datray != null) && (datray.length > 0)) {
            String maPstr = null;
            // Text that utf8Kind reports as UTF-8 is decoded with this.encoding, and anything else
            // with the platform default charset.
            if (utf8Kind(datray) > 0) {
              maPstr = new String(datray, this.encoding);
            } else {
              maPstr = new String(datray);
            }
            maPtxt.append(maPstr);
          }
        }
      } catch (Exception e) {
        String msg = "cached_getImage_and_imgmap: imagemap path '" + maPnm + "' not found.";
        abljem.log(msg);
      }
    }
    // The first slot with a null image is taken, so a slot that stored a null image can be
    // overwritten by a later load. When all 40 are in use, the image is returned uncached.
    for (i=0; i < 40; ++i) {                             // search for empty slot
      if (imageCache[i] == null) {
        // When the caller passed no buffer, the cached map text is empty even if a map was read.
        imageMaps[i]  = ((maPtxt == null)? "": maPtxt.toString());
        imageCache[i] = img;
        labels[i]     = vnm;
        break;
      }
    }
    return img;
  }

  // Reuses the cached variables when the same style is requested again.
  private boolean loadStyle(String stytha, String keyha) {
    int i = 0;
    if (varHash != null) {
      // Reuse needs both the same style name and the same URL, and a snapshot from an earlier
      // load.
      if (stytha.equals(lastStyleName) && keyha.equals(lastStyleUrl)) {
        // Callers get a clone, so their changes to variables never reach the cached snapshot.
        variables = (  var_hash)varHash.clone();
        return true;
      }
    }
    active = false;
    // The name and URL are recorded before loading, so later requests compare against this one
    // whether or not the load succeeds.
    lastStyleName = stytha;
    lastStyleUrl  = keyha;
    styleNames    = new Hashtable();
    pendingStyles = new Hashtable();
    variables     = new var_hash();
    boolean loaded = loadStyles(null, stytha, "style", keyha, 0);
    // The snapshot is taken even when loadStyles returns false.
    varHash = (   var_hash)variables.clone();
    return loaded;
  }
}
