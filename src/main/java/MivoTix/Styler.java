package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.fields;
import OblaTro.lines;
import OblaTro.menu_item;
import OblaTro.menu_item_vector;
import OblaTro.menu_panel;
import OblaTro.netstr;
import OblaTro.new_font;
import OblaTro.pen;
import OblaTro.pen_vector;
import OblaTro.quadrant;
import OblaTro.scroll;
import OblaTro.tab;
import OblaTro.utils;
import OblaTro.var_hash;
import OblaTro.web_context;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Styles one host screen at a time. applyScreen resets all per-screen state before running the
 * rules, so nothing carries from one screen to the next except loaded styles, caches and
 * suiteIndices.
 *
 * Holds named variables and the popup-window geometry used to read text out of the pseudo-screen
 * buffers.
 *
 * Applies screen styling from setting files and coordinates related panels.
 *
 * This class loads a rules file into named rulesets, runs them by phase, and builds menus in
 * quadrant panels. It also reads the link and menu item colours.
 */
public class Styler {
   /** Set once styles have been loaded from a .gsc file */
   public boolean active = false;
   /** Quadrant panels by quadrant number (1 to 9) */
   public jemQuadrantPanel[] quadrantPanels;
   /** Screen title (*screen.title) */
   public String caption;
   /** Screen close action (*screen.closeact) */
   public String suiteName;
   /** Message text (*screen.msgtext) */
   public String styleName;
   /** Message row (*screen.msgrow) */
   public int firstRow;
   /** Message column (*screen.msgcol) */
   public int col;
   /** Message length (*screen.msglen) */
   public int columnCount;
   /** Panel for the command/status line */
   public CommandStatusPanel statusPanel;
   public int count;
   /** Edge and padding of the current style */
   public edge edge;
   /** Rows of the current style */
   public int lineCount;
   /** Columns of the current style */
   public int columns2;
   public int itemCount;
   public int maxScroll;
   // The styled fields
   public StylerField[] fields;
   public Enhanced enhanced;
   public Vector entries;
   /** Emulator ranges */
   public EmuRangeVector ranges;
   public Vector buttons;
   public Vector entries2;
   /** Set when *screen.popsizing is 1 */
   public boolean ready;
   /** Value of *screen.fntsizper80132 */
   public boolean fontSizePer80x132;
   /** Value of *screen.sizing */
   public int lastRow;
   /** Value of *screen.rowsizing */
   public int cursorY;
   /** Initial screen bounds, read only while loadCount is 0 */
   public Rectangle bounds;
   /** Colours of the horizontal line pens, or null if none is set */
   public Color[] colors;
   public int colorCount;
   public jemTabPanel tabPanel;
   public Color blackColor = new Color(0, 0, 0);
   // Default background color.
   public Color defaultBackground = new Color(191, 191, 191);
   /** Menu option button scale, '1' by default */
   public char menuButtonScale;
   /** First menu option button image */
   public Image menuButtonImage1;
   /** Second menu option button image */
   public Image highlightImage;
   /** First combo box drop-down button image */
   public Image comboDropImage1;
   /** Second combo box drop-down button image */
   public Image backgroundImage;
   /** Third combo box drop-down button image */
   public Image backgroundImage2;
   public char[] bodyMenuPositions;
   public String[] bodyMenuLabels;
   public String[] bodyMenuActions;
   public EmuMenuOption[] menuOptions;
   public StylerField currentField;
   public Color foregroundColor;
   public Color backgroundColor;
   public Color borderColor;
   public Color linkOverBackground;
   public char attrChar;
   // Component of the first menu when it shows selection images
   public Component component;
   // Component of the first menu
   public Component parentComponent;
   public Color hoverColor;
   public Color menuItemBaseBackground;
   public Color disabledColor;
   public Color linkColor;
   public char caseFlag;
   /**
    * The length comes from bufferSize2, which the static block sets to 5000 before any instance
    * exists. applyScreen copies the screen into this array instead of keeping the caller's array.
    */
   public byte[] screenData = new byte[Styler.bufferSize2];
   /**
    * The original attributes data.
    */
   public byte[] attributes = new byte[Styler.bufferSize2];
   public int currentRow;
   public int colLimit;
   public int cursorIndex;
   public boolean cursorReset;
   protected char flagChar;
   int rowCount;
   int columns;
   StylerConditionVector conditions;
   byte[] bodyBytes;
   byte[] bodyMarks;
   /**
    * Popup window bounds in 0-based screen cells.
    */
   int rowOffset;
   int colOffset;
   int endRow;
   int endCol;
   int popupRows;
   int popupColumns;
   String borderPrefix = "*popupwin.border[";
   private boolean[] blockedRows;
   private boolean[] inverseRows;
   private boolean reverseSpacing;
   private int menuLimit = 12;
   private boolean multipleAllowed;
   private int bottomPanel;
   private int panelRowOffset;
   private int panelColOffset;
   private int[] suiteIndices = new int[2];
   /** Pens read from the *pen[n] settings */
   private pen_vector pens;
   /** Tooltip display delay in milliseconds */
   private int tipDelay = 2000;
   /** Tooltip removal delay in milliseconds */
   private int tipDuration = 5000;
   // lastStyle{Name,URL} is checked to prevent style reloading.
   private String lastStyleName = "";
   private String lastStyleUrl = "";
   /** When false, chained files are loaded without a path prefix */
   private boolean keepStyles = false;
   /** Style target handed to quadrant panels */
   private StyleTarget styleTarget;
   /** Tooltip target handed to quadrant panels */
   private TipTarget tipTarget;
   private int sessionIndex;
   private boolean[] sessionFlags;
   /** Context that supplies the base URL */
   private web_context webContext;
   private var_hash styleSnapshot;
   private var_hash variables;
   // Rule column numbers by column name
   private var_hash ruleColumns;
   /** Style names found in loaded files, in upper case */
   private Hashtable styleNames;
   /** Suite names found in loaded files, in upper case */
   private Hashtable suiteNames;
   // Lines of the loaded rules file
   private lines ruleLines;
   private byte[] chars;
   /**
    * This is upper-case like every stored ruleset name, so lookups that upper-case their input
    * can reach it.
    */
   private final String defaultRuleset = new String("DEFAULT*RULESET");
   // Rulesets by name
   private var_hash rulesets;
   // These variables are used by callRuleset and its downstream methods
   private int callDepth;
   private int maxCallDepth;
   private final int imageCacheSize = 40;
   // cached images
   private Image[] imageCache;
   // cached image name matching imageCache entry
   private String[] imageNames;
   // image map text matching imageCache entry
   private String[] imageMaps;
   // appended to image URLs to keep them unique
   private static int imageCounter;
   private final int quadrantCacheSize = 50;
   // store the quadrant panels for reuse
   private jemQuadrantPanel[] quadrantCache;
   private final int tabCacheSize = 20;
   // store the tab panels for reuse
   private jemTabPanel[] tabCache;
   // store the scroll panels for reuse
   private jemScrollPanel[] scrollCache;
   // 1 shows debugging details while fetching rules
   private int debugFetch;
   // 1 traces every CALL, JUMP and RETURN
   private int traceAll;
   // 1 watches every SET and SETPANEL
   private int watchAll;
   private int listVars;
   // Ruleset name to trace
   private String traceRuleset = "";
   // Variable name to watch
   private String watchVariable = "";
   private int maxWaitSeconds = 20;
   /** When set, chained files may give their own path prefix */
   private boolean allowChainedPaths;
   // when set, values containing a backslash are converted while applying settings
   private boolean backslashEscapes;
   // charset used for image map text
   private String encoding;
   // for validateKeyCode(String, String)
   private String[] keyAbbrevs = {"ATT", "AVF", "BCK", "CLR", "DWN", "ENT", "HLP", "PRT", "RFR", "SRQ", "TST", "UPP"};
   private String[] attributeNames = {"attribute_20", "attribute_21", "attribute_22", "attribute_23", "attribute_24",
         "attribute_25", "attribute_26", "attribute_27", "attribute_28", "attribute_29", "attribute_2A",
         "attribute_2B", "attribute_2C", "attribute_2D", "attribute_2E", "attribute_2F", "attribute_30",
         "attribute_31", "attribute_32", "attribute_33", "attribute_34", "attribute_35", "attribute_36",
         "attribute_37", "attribute_38", "attribute_39", "attribute_3A", "attribute_3B", "attribute_3C",
         "attribute_3D", "attribute_3E", "attribute_3F"};
   /** The initial screen bounds are read only while this is 0 */
   private int loadCount;
   public static int bufferSize2;
   public static int maxStyleCount;
   private static Panel mediaPanel;
   private static MediaTracker mediaTracker;
   public char                markChar;
   public boolean loaded = false;
   public String name;
   public String title;
   public String text;
   public int x;
   public int y;
   public int width;
   public int height;
   public Color color = new Color(0, 0, 0);
   public int level;
   public int tipNo;
   public int mouseOverIx;

    public Styler(web_context webContext, int maxWaitSeconds, boolean allowChainedPaths, boolean backslashEscapes) {
      this.webContext = webContext;
      this.maxWaitSeconds = maxWaitSeconds;
      this.allowChainedPaths = allowChainedPaths;
      this.backslashEscapes = backslashEscapes;
      this.quadrantPanels = new jemQuadrantPanel[10];
      this.variables = new var_hash();
      this.ruleColumns = new var_hash();
      this.styleNames = new Hashtable();
      this.suiteNames = new Hashtable();
      this.rulesets = new var_hash(this.ruleColumns);

      try {
         // The scroll panel is built only to measure its preferred width, which is kept in
         // itemCount. If building it fails, itemCount stays 0.
         jemScrollPanel probePanel = new jemScrollPanel(null, null, null, null, null);
         this.itemCount = probePanel.getPreferredSize().width;
      } catch (Exception ex) {
         abljem.log("Base scrollbar failed: " + ex);
      }

      // Find out which spelling of the UTF-8 charset name this VM accepts
      byte[] probe = new byte[]{120};
      this.encoding = "UTF-8";

      try {
         new String(probe, this.encoding);
      } catch (Throwable ex) {
         this.encoding = "UTF8";

         try {
            new String(probe, this.encoding);
         } catch (Throwable ex2) {
            // When neither name is accepted, this text is stored in place of a charset name.
            this.encoding = "Neither UTF-8 nor UTF8";
         }
      }

   }

   /**
    * Rebuilds the variable set and the image, label, quadrant, tab and scroll caches, then loads
    * style, rules, fonts and pens in that order. Each style is applied only after all of these are
    * loaded. A null source or URL is treated as an empty string.
    */
   public void loadStyles(String styleSource, String styleUrl, boolean keepStyles) {
      String url = "";
      String source = "";
      this.ruleLines = null;
      this.variables = new var_hash();
      this.imageCache = new Image[imageCacheSize];
      this.imageNames = new String[imageCacheSize];
      this.imageMaps = new String[imageCacheSize];
      this.quadrantCache = new jemQuadrantPanel[quadrantCacheSize];
      this.tabCache = new jemTabPanel[tabCacheSize];
      this.scrollCache = new jemScrollPanel[20];
      mediaTracker = null;
      this.loadCount = 0;
      this.keepStyles = keepStyles;
      String normalizedUrl = utils.normalize(styleUrl);
      if (styleSource != null) {
         source = styleSource;
      }

      if (normalizedUrl != null) {
         url = normalizedUrl;
      }

      this.loadStyle(source, url);
      this.loadRules(source, url);
      this.loadFonts();
      this.loadPens();
      // Hashtable order is unspecified, so applyStyle must not depend on the order in which styles
      // are visited.
      Enumeration keys = this.styleNames.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         String popupKey = "*STYLE[" + key + "].POPLVL";
         int popupLevel = this.getInt(popupKey);
         this.applyStyle(key, popupLevel);
      }

   }

   public boolean applyScreen(byte[] screenChars, byte[] screenAttributes, StylerField[] screenFields, Enhanced screenEnhanced, int rows, int cols, int cursorRow, int cursorCol, StyleTarget target, TipTarget tips, int sessionIndex, boolean[] sessionFlags) {
      this.currentRow = cursorRow;
      this.colLimit = cursorCol;
      // Row and column are 1-based, but the index is 0-based. Example: row 2, column 5 on an
      // 80-column screen gives 1*80+4 = 84.
      this.cursorIndex = (cursorRow - 1) * cols + (cursorCol - 1);
      this.rowCount = rows;
      this.columns = cols;
      this.styleTarget = target;
      this.tipTarget = tips;
      this.sessionIndex = sessionIndex;
      this.sessionFlags = sessionFlags;
      target.webContext = this.webContext;
      target.caption = null;
      target.suiteName = null;
      this.entries = new Vector();
      this.ranges = new EmuRangeVector();
      this.buttons = new Vector();
      this.entries2 = new Vector();
      this.chars = screenChars;
      // Only the shorter of the two lengths is copied. Bytes past that length keep the previous
      // screen's contents.
      System.arraycopy(this.chars, 0, this.screenData, 0, Math.min(this.screenData.length, this.chars.length));
      // Unlike screenData, this is the caller's array itself, so later writes such as those in
      // relabelText change it in place.
      this.attributes = screenAttributes;
      this.fields = screenFields;
      this.enhanced = screenEnhanced;
      this.conditions = null;
      this.bodyBytes = null;
      this.bodyMarks = null;
      this.colorCount = 0;
      this.tabPanel = null;
      this.statusPanel = new CommandStatusPanel();
      this.setCurrentField(-1);
      this.maxScroll = 0;
      this.inverseRows = new boolean[27];
      this.reverseSpacing = false;
      this.multipleAllowed = false;
      this.bottomPanel = 4;
      this.panelRowOffset = 0;
      this.panelColOffset = 0;
      this.cursorReset = false;
      this.styleName = "";
      this.suiteName = "";
      this.firstRow = 0;
      this.col = 0;
      this.columnCount = 0;
      this.ready = false;
      this.menuOptions = null;
      this.currentField = null;
      this.menuButtonImage1 = null;
      this.highlightImage = null;
      this.comboDropImage1 = null;
      this.backgroundImage = null;
      this.backgroundImage2 = null;
      this.bodyMenuPositions = null;
      this.bodyMenuLabels = null;
      this.bodyMenuActions = null;
      this.foregroundColor = null;
      this.backgroundColor = null;
      this.borderColor = null;
      this.linkOverBackground = null;
      this.attrChar = 48;
      this.component = null;
      this.parentComponent = null;
      this.hoverColor = null;
      this.menuItemBaseBackground = null;
      this.disabledColor = null;
      this.linkColor = null;
      this.caseFlag = 48;
      // Variables are cleared for every screen. The defaults and the last loaded style are then
      // reloaded into the new set.
      this.variables = new var_hash();
      this.loadDefaults();
      this.loadStyle(this.lastStyleName, this.lastStyleUrl);
      this.resetPopup();
      this.setPopup(0, 0);
      this.callRuleset(this.defaultRuleset);
      this.loadConditions();
      Point origin = this.loadPopupOrigin();
      // findPopup searches from the configured origin only when readWindow reports no window.
      if (!this.readWindow()) {
         this.findPopup(origin.x, origin.y);
      }

      String popupRuleset = this.getNonEmpty("*POPUPWIN.RULESET");
      this.callRuleset(popupRuleset);
      // A normal search runs first. If nothing matches, the search is forced to the index
      // remembered for this popup level. That index is the first entry whose conditions held, even
      // if its text was not found.
      if (!this.detectSuite(0)) {
         if (!this.detectSuite(this.suiteIndices[this.popupLevel()])) {
            return false;
         }
      }

      this.runPhase("PREP");
      // "PlaybackStartScreen" is 19 characters long. A screen starting with it has the marker
      // blanked to spaces (32) and skips all style rules.
      String screenStart = new String(this.screenData, 0, 19);
      if (screenStart.equals("PlaybackStartScreen")) {
         for(int pos = 0; pos < 19; ++pos) {
            this.screenData[pos] = 32;
         }
      } else {
         this.applyStyleRules();
      }

      this.runPhase("POST");
      this.loadPens();
      this.loadTooltipDelays();
      // When layout fails, loadCount is left unchanged and no menus or panels are built.
      if (!this.applyCurrentStyle()) {
         return false;
      } else {
         this.buildMenus();
         this.loadScreenLayout();
         this.loadMenuItemStyle();
         this.loadLinkStyle();
         this.moveCursorOutOfField();
         this.waitForPanels();
         ++this.loadCount;
         return true;
      }
   }

   /**
    * The order of the steps matters. TEXTRELABEL.FIRST moves relabelText before all the other
    * steps; otherwise it runs after the value-based checkboxes. In either case it runs exactly
    * once.
    */
   private void applyStyleRules() {
      boolean relabelFirst = this.getBoolean("*SUITE[" + this.getValue("*SCREEN.SUITE") + "].TEXTRELABEL.FIRST", false);
      if (relabelFirst) {
         this.relabelText();
      }

      this.markInverseRows();
      this.applyPopupTitles("TITLE");
      this.applyPopupTitles("SUBTITLE");
      this.loadMenuOptions();
      this.readMultipleAllow();
      // loadSubfileOptions(0) runs only when multiple selection is off, and loadSubfileMenus only
      // when it is on.
      if (!this.multipleAllowed) {
         this.loadSubfileOptions(0);
      }

      this.loadSubfileStyle();
      if (this.multipleAllowed) {
         this.loadSubfileMenus();
      }

      this.loadFieldPrompts();
      this.buildFunctionKeyMenus();
      this.detectMessageLine();
      this.detectCommandLine();
      this.applyCheckboxes();
      this.applyRadioButtons();
      this.scrapeComboBoxes();
      this.applyValueBasedCheckboxes();
      if (!relabelFirst) {
         this.relabelText();
      }

      this.applyFieldPrefixRule();
      this.scrapeLinksSafely();
      this.addStyleKeys();
   }

   /**
    * Any nonzero POPLVL maps to 1. This keeps the result a valid index into the two-slot
    * suiteIndices.
    */
   private int popupLevel() {
      if (this.getInt("*SCREEN.POPLVL") == 0) {
         return 0;
      } else {
         return 1;
      }
   }

   /**
    * Walks *SUITEDETECT[1], [2] and so on until an entry has an empty SUITE, and returns true at
    * the first usable match. With forcedIndex above 0, only that index can match, and the SSN
    * check is skipped.
    */
   private boolean detectSuite(int forcedIndex) {
      int index = 0;
      int level = this.popupLevel();

      while(true) {
         ++index;
         // Reached only if the counter overflows.
         if (index <= 0) {
            abljem.log(forcedIndex > 0 ? "Forced suite index " + forcedIndex + " not found" : "Suite detect failed");
            return false;
         }

         String prefix = "*SUITEDETECT[" + index + "].";
         String suite = this.getValue(prefix + "SUITE").toUpperCase();
         if (suite.length() == 0) {
            abljem.log(forcedIndex > 0 ? "Forced suite index " + forcedIndex + " not found" : "Suite detect failed");
            return false;
         }

         if (this.checkConditionByKey(prefix)) {
            String popup = this.getValue(prefix + "POPUP");
            // POPUP "1" restricts an entry to popup screens and "0" to base screens. Any other
            // value allows both.
            if (level == 0) {
               if (popup.equals("1")) {
                  continue;
               }
            } else if (popup.equals("0")) {
               continue;
            }

            int wantedColumns = this.getIntOr(prefix + "COLUMNS", 0);
            // COLUMNS 0 or less matches any screen width.
            if (wantedColumns > 0 && wantedColumns != this.columns) {
               continue;
            }

            if (this.suiteIndices[level] == 0) {
               this.suiteIndices[level] = index;
            }

            String sessions = this.getNonEmpty(prefix + "SSN");
            // SSN lists session digits. Example: sessionIndex 2 requires the character '2' in the
            // list.
            if (forcedIndex == 0 && sessions != null && sessions.indexOf((char)(48 + this.sessionIndex)) < 0) {
               continue;
            }

            String text = this.getValue(prefix + "TEXT");
            int textAttr = this.getIntOr(prefix + "TEXTATR", 0);
            char textUse = this.getCharOr(prefix + "TEXTUSE", '4');
            char textCase = this.getCharOr(prefix + "TEXTCASE", '0');
            char wildKind = '0';
            char wildCase = '0';
            int startRow = this.getIntOr(prefix + "STARTROW", 1);
            int startCol = this.getIntOr(prefix + "STARTCOL", 1);
            int endRow = this.getIntOr(prefix + "ENDROW", 2);
            int endCol = this.getIntOr(prefix + "ENDCOL", 999);
            int found = -1;
            if (forcedIndex > 0) {
               if (index == forcedIndex) {
                  found = 1;
                  abljem.log("Suite detect index " + forcedIndex + " forced");
               }
            } else if (text.length() == 0) {
               found = 0;
            } else {
               // Unless overridden, the text is searched for in rows 1-2, columns 1-999.
               found = this.findPattern(0, false, text, textAttr, '1', textUse, textCase, wildKind, wildCase, startRow, startCol, endRow, endCol, null, null, null);
            }

            if (found >= 0) {
               this.suiteIndices[level] = index;
               // An undefined suite or style is logged, and the search goes on with the next
               // index. suiteIndices has already been updated by then.
               if (this.suiteNames.get(suite) == null) {
                  abljem.log(prefix + "SUITE " + suite + " undefined");
               } else {
                  String style = this.getValue(prefix + "STYLE").toUpperCase();
                  if (style.length() == 0 || this.styleNames.get(style) == null) {
                     abljem.log(prefix + "STYLE " + style + " undefined");
                  } else {
                     this.setConditionByKey(prefix);
                     this.setValue("*SCREEN.SUITE", suite);
                     this.setIntValue("*SCREEN.SUITEDETECT", index);
                     this.setValue("*STYLE", style);
                     // When the entry's own rule name gives a result below 1, the suite-level rule
                     // set is used instead. The same applies to POSTRULES.
                     if (this.setValue("*RULESET.PREP", this.getValue(prefix + "PREPRULES")) < 1) {
                        this.setValue("*RULESET.PREP", this.getValue("*SUITE[" + suite + "].PREPRULES"));
                     }

                     if (this.setValue("*RULESET.POST", this.getValue(prefix + "POSTRULES")) < 1) {
                        this.setValue("*RULESET.POST", this.getValue("*SUITE[" + suite + "].POSTRULES"));
                     }

                     this.setValue("*SCREEN.LINK.URL", this.getValue("*SUITE[" + suite + "].LINK.URL"));
                     this.addEntry("*style[" + style + "].", "*", "emuquadrant.rmvatrblk");
                     this.flagChar = this.getChar("*emuquadrant.rmvatrblk");
                     return true;
                  }
               }
            }
         }
      }
   }

   /**
    * Walks the MSGLINE.DETECT entries until DSPATR is absent, and takes the first whose row and
    * column range yields a line.
    */
   private boolean detectMessageLine() {
      String suite = this.getValue("*SCREEN.SUITE");
      int index = 0;

      while(true) {
         ++index;
         if (index <= 0) {
            return false;
         }

         String prefix = "*SUITE[" + suite + "].MSGLINE.DETECT[" + index + "].";
         int attr = this.getIntOr(prefix + "DSPATR", -1);
         if (attr < 0) {
            return false;
         }

         if (this.checkConditionByKey(prefix)) {
            int startRow = this.getIntOr(prefix + "STARTROW", 99);
            int startCol = this.getIntOr(prefix + "STARTCOL", 1);
            int endRow = this.getIntOr(prefix + "ENDROW", 99);
            int endCol = this.getIntOr(prefix + "ENDCOL", 999);
            // Values above 50 rows / 500 columns count back from the bottom / right edge
            if (startRow > 50) {
               startRow = this.popupRows - (99 - startRow);
            }

            if (endRow > 50) {
               endRow = this.popupRows - (99 - endRow);
            }

            if (startCol > 500) {
               startCol = this.popupColumns - (999 - startCol);
            }

            if (endCol > 500) {
               endCol = this.popupColumns - (999 - endCol);
            }

            int length = endCol - startCol + 1;
            if (length < 1) {
               abljem.log(prefix + " length less than 1 - ignored");
            } else {
               int row;
               // With a nonzero DSPATR, only the attribute at startCol is tested on each row in
               // the range. The first row whose attribute matches is used.
               if (attr != 0) {
                  for(row = startRow; row <= endRow; ++row) {
                     int pos = (row + this.rowOffset) * this.columns + (startCol + this.colOffset);
                     if (pos >= 0 && pos < this.attributes.length && attr == this.attributes[pos]) {
                        break;
                     }
                  }

                  if (row > endRow) {
                     continue;
                  }
               } else {
                  // With DSPATR 0, no attribute is checked, so the range must name a single row.
                  if (startRow != endRow) {
                     abljem.log(prefix + " specified more than one line but no attribute - ignored");
                     continue;
                  }

                  row = startRow;
               }

               String screenKey = "*SCREEN[" + row + "]%" + startCol + "," + length;
               String messageText = this.evaluate(screenKey, true);
               this.setVar("*SCREEN.MSGTEXT", messageText, true, true);
               this.setIntValue("*SCREEN.MSGROW", row);
               this.setIntValue("*SCREEN.MSGCOL", startCol);
               this.setIntValue("*SCREEN.MSGLEN", length);
               this.setConditionByKey(prefix);
               return true;
            }
         }
      }
   }

   /**
    * Walks the TITLE.DETECT (or SUBTITLE.DETECT) entries until DSPATR is absent, and takes the first
    * row of the area that yields text. With a nonzero DSPATR the text is the first run of cells in
    * the row's column range that carry that attribute; with DSPATR 0 the area must name a single
    * row. The trimmed text goes to *SCREEN.TITLE or *SCREEN.SUBTITLE and is blanked from the screen.
    */
   private boolean applyPopupTitles(String kind) {
      String suite = this.getValue("*SCREEN.SUITE");
      int index = 0;

      while(true) {
         ++index;
         if (index <= 0) {
            return false;
         }

         String prefix = "*SUITE[" + suite + "]." + kind + ".DETECT[" + index + "].";
         int attr = this.getIntOr(prefix + "DSPATR", -1);
         if (attr < 0) {
            return false;
         }

         if (this.checkConditionByKey(prefix)) {
            // The title defaults to the first row of the screen or popup, the subtitle to the second.
            int startRow = this.getIntOr(prefix + "STARTROW", kind.equals("TITLE") ? 1 : 2);
            int startCol = this.getIntOr(prefix + "STARTCOL", 1);
            int endRow = this.getIntOr(prefix + "ENDROW", startRow);
            int endCol = this.getIntOr(prefix + "ENDCOL", 999);
            if (startRow > 50) {
               startRow = this.popupRows - (99 - startRow);
            }

            if (endRow > 50) {
               endRow = this.popupRows - (99 - endRow);
            }

            if (startCol > 500) {
               startCol = this.popupColumns - (999 - startCol);
            }

            if (endCol > 500) {
               endCol = this.popupColumns - (999 - endCol);
            }

            if (attr == 0 && startRow != endRow) {
               abljem.log(prefix + " specified more than one line but no attribute - ignored");
               continue;
            }

            for(int row = startRow; row <= endRow; ++row) {
               int from = startCol;
               int to = endCol;
               if (attr != 0) {
                  while(from <= endCol && !this.hasAttribute(row, from, attr)) {
                     ++from;
                  }

                  to = from;
                  while(to < endCol && this.hasAttribute(row, to + 1, attr)) {
                     ++to;
                  }
               }

               if (from <= to) {
                  String title = this.evaluate("*SCREEN[" + row + "]%" + from + "," + (to - from + 1), true).trim();
                  if (title.length() > 0) {
                     this.setVar("*SCREEN." + kind, title, true, true);
                     this.setConditionByKey(prefix);
                     return true;
                  }
               }
            }
         }
      }
   }

   /**
    * Whether the cell at a row and column of the screen or popup carries the attribute.
    */
   private boolean hasAttribute(int row, int col, int attr) {
      int pos = (row + this.rowOffset) * this.columns + (col + this.colOffset);
      return pos >= 0 && pos < this.attributes.length && attr == this.attributes[pos];
   }

   /**
    * Walks the MENUOPT.DETECT entries until one whose four area values add up to zero, and hands
    * the first entry that finds menu options to addMenuOptions, which fills menuOptions and the 'M'
    * ranges.
    */
   private boolean loadMenuOptions() {
      String suite = this.getValue("*SCREEN.SUITE");
      int index = 0;

      while(true) {
         ++index;
         if (index <= 0) {
            return false;
         }

         String prefix = "*SUITE[" + suite + "].MENUOPT.DETECT[" + index + "].";
         if (this.getInt(prefix + "STARTROW") + this.getInt(prefix + "STARTCOL") + this.getInt(prefix + "ENDROW") + this.getInt(prefix + "ENDCOL") == 0) {
            return false;
         }

         if (this.checkConditionByKey(prefix)) {
            // The defaults find options such as " 1. Work with items": one or two characters up to
            // a '.' or blank, then a description that ends at two blanks.
            this.addMenuOptions(this.getCharOr(prefix + "DELIM", '1'), this.getCharOr(prefix + "NEWCASE", '0'), this.getIntOr(prefix + "ITEMACT", 0), this.getIntOr(prefix + "STOPBLANKS", 2), this.getBoolean(prefix + "SEPFIELDS", false), this.getValueOr(prefix + "SEPCHRS", ". "), this.getIntOr(prefix + "MAXLEN", 2), this.getIntOr(prefix + "MINLEN", 1), this.getIntOr(prefix + "MAXLEAD", 10), this.getIntOr(prefix + "MINLEAD", 0), this.getIntOr(prefix + "MAXTRAIL", 3), this.getIntOr(prefix + "MINTRAIL", 1), this.getIntOr(prefix + "STARTROW", 3), this.getIntOr(prefix + "STARTCOL", 1), this.getIntOr(prefix + "ENDROW", 96), this.getIntOr(prefix + "ENDCOL", 999));
            if (this.menuOptions != null && this.menuOptions.length > 0) {
               this.setConditionByKey(prefix);
               return true;
            }
         }
      }
   }

   /**
    * Entries end at the first index where both OLDLABEL and NEWLABEL are empty, and the method
    * always returns true. An empty OLDLABEL switches to blank-area matching through findBoundedIndex.
    */
   private boolean relabelText() {
      String suite = this.getValue("*SCREEN.SUITE");
      int index = 0;

      while(true) {
         ++index;
         if (index <= 0) {
            return true;
         }

         String prefix = "*SUITE[" + suite + "].TEXT.RELABEL[" + index + "].";
         String oldLabel = this.getValue(prefix + "OLDLABEL");
         String newLabel = this.getValue(prefix + "NEWLABEL");
         if (oldLabel.length() == 0 && newLabel.length() == 0) {
            return true;
         }

         if (this.checkConditionByKey(prefix)) {
            // The next search starts at the match plus the longer label's length, so replaced text
            // is not matched again.
            int width = Math.max(oldLabel.length(), newLabel.length());
            if (width > 0) {
               int textAttr = 0;
               char oldUse = this.getCharOr(prefix + "OLDUSE", '1');
               char exactCase = this.getCharOr(prefix + "EXACTCASE", '0');
               int textInc = 48;
               char wildKind = '0';
               char wildCase = '0';
               char repeat = this.getCharOr(prefix + "REPEAT", '0');
               int startRow = this.getIntOr(prefix + "STARTROW", 4);
               int startCol = this.getIntOr(prefix + "STARTCOL", 1);
               int endRow = this.getIntOr(prefix + "ENDROW", 96);
               int endCol = this.getIntOr(prefix + "ENDCOL", 999);
               boolean blankOnly = oldLabel.length() == 0;
               int replaced = 0;
               int from = 0;

               while(true) {
                  int at;
                  if (blankOnly) {
                     at = this.findBoundedIndex(from, startRow, startCol, endRow, endCol);
                  } else {
                     at = this.findPattern(from, textInc == 48, oldLabel, textAttr, '1', oldUse, exactCase, wildKind, wildCase, startRow, startCol, endRow, endCol, null, null, null);
                  }

                  if (at < 0) {
                     break;
                  }

                  int pos = at;

                  // The new label is written with attribute 0 and stops at the end of the buffer.
                  // If the new label is shorter than the old one, the old label's trailing
                  // characters stay.
                  for(int charIndex = 0; charIndex < newLabel.length() && pos < this.attributes.length; ++charIndex) {
                     this.screenData[pos] = (byte)newLabel.charAt(charIndex);
                     this.attributes[pos] = 0;
                     ++pos;
                  }

                  // The entry's condition is set only once, on the first replacement.
                  if (++replaced == 1) {
                     this.setConditionByKey(prefix);
                  }

                  // Only REPEAT '1' replaces every occurrence; any other value stops after the
                  // first.
                  if (repeat != '1') {
                     break;
                  }

                  from = at + width;
               }
            }
         }
      }
   }

  /**
   * Looks for the configured field removal or protection prefix, marks the field
   * that follows it and, for removal, blanks the range up to the end of that field.
   *
   * @return true if rule applies, false otherwise.
   */
  private boolean applyFieldPrefixRule() {
    boolean removeFields = false;
    String prefix;
    // A removal prefix takes precedence, and a protection prefix is looked up only when none is
    // set.
    if ((prefix = getValueOr("*FieldRemovalPrefix", null)) != null) {
      removeFields = true;
    } else {
      prefix = getValueOr("*FieldProtectionPrefix", null);
    }
    if (prefix == null) {
      return false; // no prefix configured
    }
    int prefixPos = findPattern(0,false,prefix, 0,'1','2','0','0','0',1,1,popupRows, popupColumns, null, null,null) ;

    if (prefixPos < 0) {
      return false;
    }
    int rangeEnd = 0, e;
    byte prefixAttr = attributes[prefixPos];

    // Skip blanks and the repeated prefix character
    for (e = prefixPos; e < attributes.length && (attributes[e] <= ' ' || attributes[e] == prefixAttr); e++) {;}

    // Above "e" points to the next character; "rangeEnd" ends its run, if any
    if (e < attributes.length) {
      byte runAttr = attributes[e];
      for (rangeEnd = e; rangeEnd < attributes.length && attributes[rangeEnd] == runAttr; rangeEnd++) {;}
    }

    // The first field following the prefix is used if it starts within that run
    StylerField field = null;
    for (e = 0; e < fields.length; e++) {
      StylerField fieldCandidate = fields[e];
      if (fieldCandidate.offset <= prefixPos) {
        continue;
      }
      // Only the first field after the prefix is checked; when no run was found it is taken
      // regardless.
      if (rangeEnd == 0 || rangeEnd >= fieldCandidate.offset) {
        field = fieldCandidate;
        rangeEnd = fieldCandidate.offset + fieldCandidate.length;
      }
      break;
    }
    // rangeEnd is still 0 only when neither a run nor a later field was found.
    if (rangeEnd == 0) {
      return false;
    }
    if (field != null) {
      field.marked = true;
    }
    if (removeFields) {
      // The range runs from the prefix to the end of the field, or to the end of the run when no
      // field qualified.
      blankRange(prefixPos,rangeEnd);
    }

    return true;
  }

  /**
   * Hands the screen buffers between positions start and end to StylerUtils.
   *
   * @param start int start position
   * @param end int end position
   */
  private void blankRange(int start, int end) {
    StylerUtils.blankRange(start, end, screenData, attributes, columns, flagChar);
  }
  /**
   * Searches for the command line prefix of the current suite and records
   * the first field that follows it.
   *
   * @return true if the command line was found, false otherwise
   */
  private boolean detectCommandLine() {
    int fieldIndex, index, prefixPos=-1;
    String suite = getValue("*SCREEN.SUITE");
    String prefix = null;
    StylerField field = null;
    String match = null;
    // Rules are numbered from 1 and tried until one has an empty PREFIX.
    for (index = 0;++index >0;) { // Try all command line mappings
      prefix = new StringBuffer("*SUITE[")
          .append(suite)
          .append("].CMDLINE.DETECT[")
          .append(index)
          .append("].")
          .toString();
      match = getValue(prefix+"PREFIX");
      if (match.length() == 0) {
        break; // next rule not found
      }
      if (!checkConditionByKey(prefix)) {
        continue;
      }
      prefixPos=findPattern(0,false,match,
                      getIntOr(new StringBuffer(prefix).append("PREFIXATR").toString(), 0),
                      '1',
                      getCharOr(new StringBuffer(prefix).append("PREFIXUSE").toString(), '3'),
                      getCharOr(new StringBuffer(prefix).append("PREFIXCASE").toString(), '0'),
                      '0', '0',
                      getIntOr(new StringBuffer(prefix).append("STARTROW").toString(), 96),
                      getIntOr(new StringBuffer(prefix).append("STARTCOL").toString(), 1),
                      getIntOr(new StringBuffer(prefix).append("ENDROW").toString(), 99),
                      getIntOr(new StringBuffer(prefix).append("ENDCOL").toString(), 999), null, null, null);
        if (prefixPos >= 0) {
          break;
        }
    }
    if (prefixPos < 0) {
      return false;
    }
    field=null;
    for (fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
      field = fields[fieldIndex];
      // Fields of type 80 ('P') are passed over when looking for the field after the command
      // line.
      if (field.type == 80) {
        /* skip this field */
        continue;
      }
      if (field.offset > prefixPos) {
          break;
      }
    }
    if (fieldIndex < fields.length && field.offset > prefixPos) {
      setConditionByKey(prefix);
      blankRange(prefixPos,field.offset);
      // The stored field number is 1-based.
      setIntValue("*SCREEN.CMDLINE.FIELD",fieldIndex+1);
      return true;
    }
    return false;
  }

  /**
   * Selects a current field
   *
   * @param fieldNumber int 0-based field number; values above 500 count back from the last field (999 = last),
   * out of range numbers give -1
   */
  private void setCurrentField(int fieldNumber) {
    if (fields == null) {
      return;
    }
    int index = fieldNumber;
    if (index > 500) {
      // Values above 500 count back from the end: with 10 fields, 999 selects index 9 and 997
      // selects index 7.
      index = fields.length - 1 - (999 - fieldNumber);
    }

    fieldNumber = index;
    if (index < 0 || index >= fields.length) {
      fieldNumber=-1;
    }
    count = fieldNumber;

    // Runs even when the number is out of range and count becomes -1.
    markFieldRows();
  }
  /**
   * Enables multiple subfiles if the current suite allows them
   */
  private void readMultipleAllow() {
    String suite = getValue("*SCREEN.SUITE");
    String prefix = new StringBuffer("*SUITE[")
        .append(suite).append("].SUBFILE.MULTIPLE.").toString();
    if (!checkConditionByKey(prefix)) {
      return;
    }

    char multipleAllow = getCharOr(new StringBuffer(prefix).append("ALLOW").toString(), '0');
    if (multipleAllow == '1') {
      // The flag is only ever set here, so an ALLOW of '0' leaves an earlier true in place.
      multipleAllowed = true;
      setConditionByKey(prefix);
    }
  }

  /**
   * Sets the subfile region from the rollbar, or else from the suite's START/END rules
   */
  private boolean loadSubfileStyle() {
    if (applyRollbarRegion()) {
      return true;
    }
    return parseSubfileRanges();
  }

  /**
   * Parses START and END ranges for subfile
   * <P>
   * This version allows multiple definitions of START and END patterns.
   */
  private boolean parseSubfileRanges() {
    int startPos = -1;    // position of the START match, -1 if not found
    int endPos = -1;      // position of the END match, -1 if not found
    String heading = "0";
    boolean plus = false; // END suffix contains '+'
    boolean extendEnd = false; // END row is extended over the following blank rows
    char multicolumnCtrl = '0';
    String suite = getValue("*SCREEN.SUITE");
      String prefix;
      boolean[] startRows = new boolean[rowCount];
      boolean[] endRows = new boolean[rowCount];
      String[] startHeadings = new String[rowCount];
      char[] startMulticolumns = new char[rowCount];
      String match;
      int b, index, next, lineNo;
      for (index = 0;++index >0;) {

          // Try all the START rules
          prefix = new StringBuffer("*SUITE[")
              .append(suite)
              .append("].SUBFILE.START[")
              .append(index)
              .append("].")
              .toString();
          match = getValue(prefix + "PREFIX");
          if (match.length() == 0) {
              break; // next rule not found
          }
          if (!checkConditionByKey(prefix)) {
              continue;
          }
          // Rule found and applies, try it
          int prefixAttr = getIntOr(new StringBuffer(prefix).append("PREFIXATR").toString(), 0);
          char allowMasked = '1';
          char prefixUse = getCharOr(new StringBuffer(prefix).append("PREFIXUSE")
                                    .toString(), '4');
          char prefixCase = getCharOr(new StringBuffer(prefix).append("PREFIXCASE")
                             .toString(), '0');
          char prefixInc = getCharOr(new StringBuffer(prefix).append("PREFIXINC")
                                    .toString(), '0');
          int wildKind = '0';
          int wildCase = '0';
          int startRow = getIntOr(new StringBuffer(prefix).append("STARTROW").toString(), 4);
          int startCol = getIntOr(new StringBuffer(prefix).append("STARTCOL").toString(), 1);
          int endRow = getIntOr(new StringBuffer(prefix).append("ENDROW").toString(), 96);
          int endCol = getIntOr(new StringBuffer(prefix).append("ENDCOL").toString(), 999);
          heading = getValueOr(new StringBuffer(prefix).append("HEADING").toString(), heading);
          multicolumnCtrl = getCharOr(new StringBuffer(prefix).append("MLTCLM").toString(), '0');

          // Find the first occurrence
          b = findPattern(0,prefixInc == '0',match,prefixAttr, allowMasked, prefixUse, prefixCase,
                        (char) wildKind, (char) wildCase, startRow, startCol,
                        endRow, endCol, null, null, null);
          if (b >= 0) {
              startPos = b;
              // Found, set ruleset
              setConditionByKey(prefix);
              // In single-subfile mode the first matching START rule wins and the row marks below
              // are skipped; they are only read for multiple subfiles.
              if (!multipleAllowed) {
                break; // already found, exit
              }
          }
          // Mark every row where this START rule matches
          while (b >= 0) {
              lineNo = b / columns;
              // The search resumes at the start of the next row, so each row is marked once: with
              // 80 columns, a match at 245 marks row 3 and resumes at 320.
              next = (lineNo + 1) * columns; // Next start position
              // Rows past rowCount throw ArrayIndexOutOfBounds, which is swallowed, so such a
              // match only moves the search on.
              try {                 // May generate errors if line number is too large
                  startRows[lineNo] = true;
                  startHeadings[lineNo] = heading;
                  startMulticolumns[lineNo] = multicolumnCtrl;
              } catch (Throwable ex) {
              }
              b = findPattern(next,prefixInc == '0',match, prefixAttr, allowMasked,
                            prefixUse, prefixCase, (char) wildKind, (char) wildCase, startRow, startCol,
                            endRow, endCol, null, null, null);
          }

      } // Search for all START rules

      // Find all END rules now
      for (index = 0;++index>0;) {

          // Try all the END rules
          prefix = new StringBuffer("*SUITE[")
              .append(suite)
              .append("].SUBFILE.END[")
              .append(index)
              .append("].")
              .toString();
          match = getValue(prefix + "SUFFIX");
          if (match.length() == 0) {
              break; // next rule not found
          }
          if (!checkConditionByKey(prefix)) {
              continue;
          }
          // Rule found and applies, try it
          boolean blankSuffix = match.trim().length() == 0;
          plus = match.indexOf('+') >= 0;
          int suffixAttr = getIntOr(new StringBuffer(prefix).append("SUFFIXATR").toString(), 0);
          char allowMasked = '1';
          char suffixUse = getCharOr(new StringBuffer(prefix).append("SUFFIXUSE")
                                    .toString(), '4');
          char suffixCase = getCharOr(new StringBuffer(prefix).append("SUFFIXCASE")
                             .toString(), '0');
          char suffixInc = getCharOr(new StringBuffer(prefix).append("SUFFIXINC")
                                    .toString(), '0');
          int wildKind = '0';
          int wildCase = '0';
          int startRow = getIntOr(new StringBuffer(prefix).append("STARTROW").toString(), 15);
          int startCol = getIntOr(new StringBuffer(prefix).append("STARTCOL").toString(), 985);
          int endRow = getIntOr(new StringBuffer(prefix).append("ENDROW").toString(), 96);
          int endCol = getIntOr(new StringBuffer(prefix).append("ENDCOL").toString(), 999);
          extendEnd = false;
          // Use '5' is searched as '2', but the END row is then stretched over the blank rows
          // below it.
          if (suffixUse == '5') {
            suffixUse = '2';
            extendEnd = true;
          }

          // Find the first occurrence
          b = findPattern(0,suffixInc == '0',match,suffixAttr, allowMasked, suffixUse, suffixCase, (char) wildKind, (char) wildCase, startRow,
                        startCol, endRow, endCol, null, null, null);
          // With multiple subfiles and a blank suffix, follow the matches down to a blank row
          for (next = b; next >= 0 && multipleAllowed && blankSuffix;
               next = findPattern((lineNo + 1) * columns,suffixInc== '0',
                                 match, suffixAttr, allowMasked, suffixUse, suffixCase, (char) wildKind, (char) wildCase,
                                 startRow, startCol, endRow, endCol, null, null, null)) {
              b = next;
              lineNo = b / columns;
              if (isRowFree(lineNo)) {
                  break;
              }
          }
          if (b >= 0) {
              endPos = b;
              // Found, set ruleset
              setConditionByKey(prefix);
              if (!multipleAllowed) {
                  break;
              }
          }
          // Mark every row where this END rule matches
          while (b >= 0) {
              lineNo = b / columns;
              if (extendEnd) {
                  // Extend the block over the blank rows that follow
                  for (lineNo = lineNo + 1; lineNo < rowCount && isRowFree(lineNo); lineNo++) {;}
                  // The loop stops on the first non-blank row, or on rowCount, so step back to the
                  // last blank row.
                  lineNo = lineNo - 1;
              }
              next = (lineNo + 1) * columns; // Next start position
              try {                 // May generate errors if line number is too large
                  int markRow = lineNo;
                  // Without '+' in the suffix the END match row is excluded, so a match on row 10
                  // closes the block at row 9.
                  if (!plus) {
                      markRow = markRow - 1;
                  }
                  // A match on row 0 without '+' gives index -1; the exception is swallowed and no
                  // end is marked.
                  endRows[markRow] = true;
              } catch (Throwable ex) {
              }
              b = findPattern(next,suffixInc == '0',match,suffixAttr, allowMasked, suffixUse, suffixCase, (char) wildKind, (char) wildCase, startRow,
                            startCol, endRow,
                            endCol, null, null, null);
              for (next = b; next >= 0 && multipleAllowed && blankSuffix;
                   next = findPattern((lineNo + 1) * columns,suffixInc== '0',
                                     match, suffixAttr, allowMasked, suffixUse, suffixCase, (char) wildKind, (char) wildCase, startRow,
                                     startCol, endRow, endCol, null, null, null)) {
                  b = next;
                  lineNo = b / columns;
                  if (isRowFree(lineNo)) {
                      break;
                  }
              }
          }
      }
      if (startPos < 0 || endPos < 0) {
          writeSubfileSpec(null);
          return false;
      }

      if (!multipleAllowed) { // find a single range
          int fromRow = startPos / columns; // from row number
          b = endPos / columns; // to row number
          // extendEnd and plus still hold the values of the END rule that matched, because the rule
          // loop stopped on it.
          if (extendEnd) {
            for (b = b + 1; b<rowCount && isRowFree(b); b++) {;}
            b = b - 1;
          }
          if (plus == false) {
            b = b - 1;
          }
          // A range needs at least two rows: START on row 4 with END on row 15 and no '+' gives
          // rows 4 to 14.
          if (b < fromRow + 1) {
            return false;
          }
          writeSubfileRegion(fromRow, b, heading, multicolumnCtrl);
          return true;
      }

      // This is a multiple subfile suite
      int rangeCount = 0;
      // A null entry means no range starts on that row.
      int[][] rangesByRow = new int[rowCount][5];
      int h, i, minRow;
      for (h = 0; h < rowCount; h++) {
        rangesByRow[h] = null;
      }
      // Scanning upwards records lower ranges first; a start row above them ends its own range
      // before their rows.
      for (h=rowCount-1;h>=0;h--) { // Search upwards
        if (startRows[h]) { // Possible start of something
          for (i=h+1; i < rowCount && !endRows[i]; i++) { // Search downwards for an end
            // Stop one row early when the next row already belongs to a range or holds another
            // start.
            if (rangesByRow[i] != null || startRows[i]) {
              i--;
              break;
            }
          } // forward

          if (i >= rowCount) continue; // Not found

          // Heading may reach up to the row after the previous end
          for (minRow=h;minRow >= 0 && !endRows[minRow]; minRow--) {;}
          minRow++;
          int[] region = computeSubfileRegion(h, i, startHeadings[h], minRow, startMulticolumns[h]);
          // Ranges are stored by their start row after the heading is applied, so the loop below
          // writes them top-down.
          rangesByRow[region[0]] = region;
          rangeCount++;
        }
      } // search
      if (rangeCount == 0) {
        writeSubfileSpec(null);
        return false;
      }
      int j = 0, k = 0;
      for (h = 0; h < rowCount; h++) {
        if (rangesByRow[h] != null) {
          if (rangeCount == 1) {
            // Only one range, written as the single subfile
            writeSubfileSpec(rangesByRow[h]);
            return true;
          }

          j++;
          // Ranges are numbered from 1 top-down; PRVENDROW gets the previous range's end row, or 0
          // for the first.
          writeSubfileKeys(j, k, rangesByRow[h]);
          k = rangesByRow[h][2];
        }
      }
      // The unnumbered keys then cover everything from the first start row to the last end row,
      // with no heading rows.
      k = getInt("*SUBFILE[1].STARTROW");
      b = getInt("*SUBFILE[" + rangeCount + "].ENDROW");
      writeSubfileRows(k, b, 0);
      setIntValue("*SUBFILE.MULTIPLE.COUNT", rangeCount);
      return true;
  }

  private void writeSubfileRegion(int topRow, int bottomRow, String heading, char multicolumnCtrl) {
      writeSubfileSpec(computeSubfileRegion(topRow, bottomRow, heading, 0, multicolumnCtrl));
  }

  private int[] computeSubfileRegion(int topRow, int bottomRow, String heading, int minRow,
                                 char multicolumnCtrl) {
      int splitCol;
      int[] span = computeRowSpan(topRow, bottomRow, heading, minRow);
      int hdgRows = span[1];
      topRow = span[0];
      splitCol = findSplitColumn(topRow,hdgRows,multicolumnCtrl);
      int[] region = new int[5];
      region[0] = topRow;                // start row
      region[1] = topRow - rowOffset;    // start row without offset
      region[2] = bottomRow - rowOffset; // end row without offset
      region[3] = hdgRows;               // heading rows
      region[4] = splitCol;
      return region;
  }

  private int[] computeRowSpan(int topRow, int g, String heading, int minRow) {
      int hdgRows;
      if (minRow > topRow) {
          minRow = topRow;
      }
      // The heading must not be empty; its first character selects the rule.
      char hdgFlag = heading.charAt(0);
      switch (hdgFlag) {
          case '1'  : // one heading row
              hdgRows = 1;
              break;
          case '2'  : // two heading rows
              hdgRows = 1;
              if (heading.equals("2T")) { // start row stays
                  hdgRows++;
              } else if (topRow > 0) { // include one line above
                  hdgRows++;
                  topRow--;
              }
              break;
          default  :  // heading reaches up to the nearest blank row
              // hdgRows first holds the nearest blank row above topRow, or -1; with row 3 blank,
              // topRow 6 becomes 4 and hdgRows 3.
              for (hdgRows = topRow - 1; hdgRows >= 0 && !isRowFree(hdgRows); hdgRows--) {;}
              int top = hdgRows;
              hdgRows = topRow - top;
              topRow = top + 1;
              break;
      }
      // The heading is cut at minRow: topRow 4, hdgRows 3 and minRow 5 give topRow 5 and hdgRows 2.
      if (topRow < minRow) {
          g = minRow - topRow; // Do not start above the given row
          hdgRows = hdgRows - g;
          topRow = topRow + g;
      }
      int[] result = {topRow, hdgRows};
      return result;
    }

  /**
   * Checks whether the first row after the heading holds one field at the left and one
   * near the middle of the screen with equal lengths.
   * Returns the split column or 0.
   */
  private int findSplitColumn(int topRow, int hdgRows, final char multicolumnCtrl) {
    // '0' turns the split off silently; any value other than '1' is logged and also turns it off.
    if (multicolumnCtrl == '0') return 0;
      if (multicolumnCtrl != '1') {
          abljem.log(
              new StringBuffer("Multi-column subfile control \"")
              .append(multicolumnCtrl)
              .append("\" ignored")
              .toString());
          return 0;
      }
      int leftEnd, row, middleStart, middleEnd;
      int leftLength = 0, rightLength = 0, splitEnd = 0;
      // With colOffset 0 and popupColumns 80: left area up to column 11, middle area 37 to 46.
      leftEnd = colOffset + 10 + 1; // last column of the left-hand area
      middleStart = colOffset + 1 + popupColumns / 2 - 5 + 1; // middle of screen less 5
      row = topRow + hdgRows; // row after the heading rows
      middleEnd = middleStart + 10 - 1; // last column of the middle area
      for (int k = 0; k < fields.length; k++) {
        StylerField field = fields[k];
        if (field.row - 1 == row) {
          if (field.col <= leftEnd) {
            if (leftLength > 0) return 0; // two fields on the left
            leftLength = field.length;
          } else {
            if (field.col < middleStart || field.col > middleEnd) { // any other column -- no dice
              return 0;
            }
            if (rightLength > 0) return 0; // two fields near the middle
            rightLength = field.length;
            splitEnd = field.col - 2; // leave a gap
          }
        }
      }
      // Exactly one field on each side with equal lengths; a middle field at column 40 gives split
      // column 37.
      if (splitEnd > 0 && leftLength == rightLength) {
        return splitEnd-1;
      }
      return 0;
  }

  /**
   * Writes subfile area/position settings
   *
   * @param spec int[5]: start row (not written), start row, end row,
   * number of heading rows, split column of a multi-column subfile or 0; null writes zeros
   */
  private void writeSubfileSpec(int[] spec) {
        writeSubfileKeys(0, 0, spec);
    }

  private void writeSubfileRows(int topRow, int bottomRow, int hdgRows) {
      int[] spec = new int[5];
      spec[0] = topRow + rowOffset;
      spec[1] = topRow;
      spec[2] = bottomRow;
      spec[3] = hdgRows;
      spec[4] = 0;
      writeSubfileKeys(0,0,spec);
    }

    /**
     * Writes subfile area/position settings
     *
     * @param subfileNumber subfile number, 0 for the unnumbered keys
     * @param prvEndRow value for the "PRVENDROW" key
     * @param spec values for rest of keys, null for zeros
     *
     */
  private void writeSubfileKeys(int subfileNumber, int prvEndRow, int[] spec) {
        String prefix = new StringBuffer("*SUBFILE")
           .append(subfileNumber == 0 ? "" : "[" + subfileNumber +"]" )
           .append(".")
           .toString();

        setIntValue(new StringBuffer(prefix).append("PRVENDROW").toString(),
                    prvEndRow);
        setIntValue(new StringBuffer(prefix).append("STARTROW").toString(),
                    spec == null ? 0 : spec[1]);
        setIntValue(new StringBuffer(prefix).append("ENDROW").toString(),
                    spec == null ? 0 : spec[2]);
        setIntValue(new StringBuffer(prefix).append("HDGROWS").toString(),
                    spec == null ? 0 : spec[3]);

        setIntValue(new StringBuffer(prefix).append("SPLITCOL").toString(),
                    spec == null ? 0 : spec[4]);
    }

    /**
     * Reads the subfile settings back, adding the row and column offsets
     *
     * @param subfileNumber subfile number, 0 for the unnumbered keys
     *
     * @return int[5] = previous end row, start row, end row, heading rows, split column
     */
  private int[] readSubfileKeys(int subfileNumber) {
        int[] spec = new int[5];
        String
          prefix = new StringBuffer("*SUBFILE")
          .append(subfileNumber == 0 ? "" : "[" + subfileNumber +"]" )
          .append(".")
          .toString();
        spec[0] = getInt(new StringBuffer(prefix).append("PRVENDROW").toString());
        // A stored 0 means "not set" and reads back as -1; any other row gets rowOffset added, so
        // STARTROW 5 with rowOffset 2 reads back as 7.
        spec[0] += spec[0] > 0 ? rowOffset : -1;
        spec[1] = getInt(new StringBuffer(prefix).append("STARTROW").toString());
        spec[1] += spec[1] > 0 ? rowOffset : -1;
        spec[2] = getInt(new StringBuffer(prefix).append("ENDROW").toString());
        spec[2] += spec[2] > 0 ? rowOffset : -1;
        spec[3] = getInt(new StringBuffer(prefix).append("HDGROWS").toString());
        spec[4] = getInt(new StringBuffer(prefix).append("SPLITCOL").toString());
        // A split column of 0 means no split and stays 0, so the offset is added only to a real
        // column.
        spec[4] += spec[4] > 0 ? colOffset: 0;
        return spec;
    }

    /**
     * Menu number for a subfile: 2 for subfile 0, else the number plus one,
     * forced to 2 when out of range.
     */
  private int menuNumberForSubfile(int subfileNumber) {
        int menuNumber = subfileNumber==0 ? 2 : subfileNumber+1;
        // Allowed numbers are 2 to menuLimit - 1, so with 12 subfile 11 would give 12 and is
        // forced to 2.
        if (menuNumber < 2 || menuNumber >= menuLimit) {
            menuNumber=2;
            abljem.log( "Menu number for subfile "+subfileNumber+" forced to "+menuNumber);
        }
        return menuNumber;
    }

  /**
   * Applies subfile region based on rollbar.
   * @return true if applied
   */
  private boolean applyRollbarRegion() {
      if (enhanced == null) {
          return false;
      }

      Enhanced.Rollbar rollbar;
      if ((rollbar = enhanced.getRollbar()) == null) {
          return false;
      }

      // The region starts one row above the rollbar's row and spans rollbar.rows rows; heading "0"
      // lets it reach up to a blank row.
      int topRow = rollbar.position / columns - 1;
      writeSubfileRegion(topRow,topRow + rollbar.rows, "0", '0');
      return true;
  }

  /**
   * Returns true if the specified row is completely blank.
   *
   * @param row Row number, 0 is the first row
   * @return true if row is blank
   */
  private boolean isRowFree(int row) {
    return checkRowFree(row, false);
  }

  /**
   * Like isRowFree, but also honours inverseRows when reverseSpacing is set
   */
  private boolean isRowAvailable(int row) {
    return checkRowFree(row, reverseSpacing);
  }

  private boolean checkRowFree(int row, boolean checkInverse) {
    int pos;
    // Negative rows and rows above rowCount are never free; blocked rows never count as free
    // either.
    if (row < 0 || row > rowCount) {
      return false;
    }
    if (blockedRows != null &&
        row < blockedRows.length &&
        blockedRows[row]) {
      return false;
    }
    if (checkInverse && inverseRows != null &&
        row < inverseRows.length &&
        inverseRows[row]) {
      return false;
    }
    // Only the popupColumns bytes after colOffset are checked, clipped at the buffer end; only a
    // space byte counts as blank.
    pos = row * columns + colOffset + 1;
    int remaining = popupColumns;
    if (pos < 0) {
      return false;
    }
    if (pos + remaining > screenData.length) {
      remaining = screenData.length - pos;
    }
    for (; remaining > 0; remaining--) {
      if (screenData[pos] != ' ') {
        return false;
      }
      pos = pos + 1;
    }
    return true;
  }


	// Scans the given screen area line by line for menu options and registers each one as a range
	private boolean addMenuOptions(char delim,char caseStyle,int itemAct,int stopBlanks,boolean separateFields,String seps,int maxLen,int minLen,int maxLead,int minLead,int maxTrail,int minTrail,int top,int left,int bottom,int right)
	{
		Vector optionList = new Vector();
		int p,segStart,segEnd;

		if (seps.length()==0) seps=" ";

		// Rows above 50 and columns above 500 count back from popupRows and popupColumns: top 97
		// becomes popupRows-2, and right 998 becomes popupColumns-1.
		if (top>50) top=popupRows-(99-top);
		if (bottom>50) bottom=popupRows-(99-bottom);
		if (left>500) left=popupColumns-(999-left);
		if (right>500) right=popupColumns-(999-right);

		// Rows become 1-based with the popup offset, as y below is used.
		int screenTop=top+rowOffset+1;
		int screenBottom=bottom+rowOffset+1;
		int screenLeft=left+colOffset;
		int screenRight=right+colOffset;

		if(screenTop<1) screenTop=1;
		if(screenBottom<1) screenBottom=1;
		if(screenTop>rowCount) screenTop=rowCount;
		if(screenBottom>rowCount) screenBottom=rowCount;
		if(screenLeft>columns) screenLeft=columns;
		if(screenRight>columns) screenRight=columns;
		// An empty area returns false before menuOptions is rebuilt, so the array from the
		// previous call stays.
		if (screenTop>screenBottom)
		{
			return false;
		}
		if (screenLeft>screenRight)
		{
			return false;
		}
		for (int y=screenTop;y<=screenBottom;y++)
		{
			// With columns 80, y 2, screenLeft 1 and screenRight 80, rowStart is 81 and rowEnd is 161.
			int rowStart=(y-1)*columns+screenLeft;
			int rowEnd=rowStart+screenRight-screenLeft+1;
			p=rowStart;
			int leadBlanks=0; while ((p<rowEnd)&&(leadBlanks<=maxLead)&&(screenData[p]==32)) { leadBlanks++;p++;}
			if ((leadBlanks>=minLead)&&(leadBlanks<=maxLead))
			{
				int textStart=p,textLength=0;
				// A separator ends the text only when the low three bits of its attribute are not
				// all set. Counting stops at maxLen+1, so overlong text fails the next test.
				while ((p<rowEnd)&&(textLength<=maxLen)&&((seps.indexOf((char)screenData[p])<0)||((attributes[p]& 7) == 7))) {textLength++;p++;}
				if ((textLength>=minLen)&&(textLength<=maxLen))
				{
					String optionText="";
					segStart=p;
					if (screenData[segStart]!=32) segStart++;
					int trailBlanks=0;
					while ((segStart<rowEnd)&&(screenData[segStart]==32)) { trailBlanks++;segStart++; }
					if ((trailBlanks>=minTrail)&&(trailBlanks<=maxTrail))
					{
						segEnd=segStart;
						if (segEnd<rowEnd) segEnd=findSegmentEnd(screenData,attributes,segEnd,rowEnd,stopBlanks,separateFields);
						if ((segEnd>segStart)&&(textLength>=1))
						{
							// This constructor turns each screen byte into one char with a zero
							// high byte.
							optionText=new String(screenData,0,textStart,textLength);
							if (delim=='0')
							{
								int tailEnd=p;
								// A blank after the text whose attribute differs from the cell
								// before it is left out of the marked range.
								if ((screenData[p]==32)&&(attributes[p]!=attributes[p-1])) tailEnd=p-1;
								blankRange(textStart,tailEnd);
								// With delimiter '0' the option is indexed at its segment, not at
								// its text.
								textStart=segStart;
							}
							EmuMenuOption option=new EmuMenuOption(columns);
							option.setIndex(textStart);
							option.label=optionText;
							option.flags=segStart;
							option.count=itemAct;
							EmuRange range=new EmuRange();
							range.type='M';
							range.row=(segStart/columns)+1;
							range.col=(segStart%columns)+1;
							range.start=segStart;
							range.length=segEnd-segStart;
							range.event=new Event(this,Event.ACTION_EVENT,new StyleEventArg("'"+option.label+"'"+" ENT"));
							range.target=option;
							ranges.addIfNoOverlap(range);
							// The option is collected whatever addIfNoOverlap does with its range.
							optionList.addElement(option);
							{
								// The segment's attributes are cleared to 0 and its bytes recased,
								// so later scans of this area see the changed screen.
								for (int pos=segStart;pos<segEnd;pos++)
								{
									attributes[pos]=0;
								}
								changeByteCase(screenData,segStart,segEnd,caseStyle);
							}
						}
					}
				}
			}
		}
		// The array holds only this call's options; an area with none yields an empty array.
		menuOptions=new EmuMenuOption[optionList.size()];
		for (int n=0;n<menuOptions.length;n++)
		{
			menuOptions[n]=(EmuMenuOption)optionList.elementAt(n);
		}
		return true;
	}

	private void loadSubfileMenus()
	{
		int multipleCount=getInt("*SUBFILE.MULTIPLE.COUNT");


		if (multipleCount>=2)
		{
			for(int i=1;i<=multipleCount;i++)
			{
				// A subfile with no options of its own takes the items of the one before it.
				if (loadSubfileOptions(i)==false) copyMenuItems(i);
			}
		} else
		{
			loadSubfileOptions(0);
		}
	}

	private void copyMenuItems(int subfileNumber)
	{
		// copies the menu items of the previous subfile,
		// if no items are found for the new one.
		if ((subfileNumber-1)<1) return;
		String key="*menu["+menuNumberForSubfile(subfileNumber)+"]."; // Key for this menu
		String priorKey="*menu["+menuNumberForSubfile(subfileNumber-1)+"]."; // Key for previous menu
		int thisItem=0; // Number of the current item being processed
		boolean itemFound; // True when a menu item is located
		do // For all the menu items in the previous menu
		{
			itemFound=false; // Presume no item is found
			thisItem++; // Go to next item number
			String priorItemText=priorKey+"item["+(thisItem)+"]"; // Key for prior item description
			String priorItemAction=priorKey+"itemact["+(thisItem)+"]"; // Key for prior item action
			priorItemText=getNonEmpty(priorItemText); // Get item description if present
			priorItemAction=getNonEmpty(priorItemAction); // Get item action if present
			if (priorItemText!=null) // If description and action both found
				if (priorItemAction!=null) // .. then the item exists for the prior menu
				{
					itemFound=true; // Remember item is found
					String thisItemText=key+"item["+(thisItem)+"]"; // Key for current item description
					String thisItemAction=key+"itemact["+(thisItem)+"]"; // Key for current item action
					setValue(thisItemText,priorItemText); // Copy prior desc into this item's desc
					setValue(thisItemAction,priorItemAction); // Store the item action
				} // Go around again only if an item was found for us
		} while(itemFound);
		// thisItem ends one past the last copied item because the failing probe is counted too;
		// two copied items leave it at 3.
		if (thisItem>1) // If any menu items were generated, set the menu quadrant size
		{
			setIntValue(key+"quadrant",5);
		}
	}

	private boolean loadSubfileOptions(int subfileNumber)
	{
		int itemCount=0;

		int menuNumber=menuNumberForSubfile(subfileNumber); // Get menu number to which we're adding options
		int[] subfileInfo=readSubfileKeys(subfileNumber); // Get subfile info

		int prvEndRow=subfileInfo[0]; // End row of the previous subfile
		// Values below 1 are kept as they are; only real rows lose the row offset.
		int relPrvEndRow=prvEndRow-(prvEndRow<1?0:rowOffset); // The same row without the row offset
		int startRow=subfileInfo[1]; // First row of this subfile, where its heading starts
		int relStartRow=startRow-(startRow<1?0:rowOffset); // The same row without the row offset
		int hdgRows=subfileInfo[3]; // Number of heading rows of this subfile

		String key="*menu["+menuNumber+"]."; // Key for this menu in properties

		Vector listLabels=new Vector(),listActions=new Vector(),listFlags=new Vector(); // Vectors receive collected options
		int detect=1;

		int optionPos=-1;
		String[] oldLabels=new String[500]; // Array to store old labels to be replaced
		String[] newLabels=new String[500]; // Array to store new labels for replacements
		char[] exactCases=new char[500]; // Array to store case flags for replacements
		String[] relabelKeys=new String[500]; // Array to store keys for compliance report
		int top=1;
		int left=1;
		int bottom=1;
		int right=1;

		String suite=getValue("*SCREEN.SUITE"); // Get the suite name
		while(optionPos<0)
		{
			String prefix="*SUITE["+suite+"].SUBFILEOPT.DETECT["+(detect++)+"].";
			String text=getValue(prefix+"PREFIX");
			int attr=getIntOr(prefix+"PREFIXATR",0);
			char prefixUse=getCharOr(prefix+"PREFIXUSE",'1');
			// An empty PREFIX ends the DETECT list only when PREFIXUSE is '1'.
			if ((text.length()==0)&&(prefixUse=='1')) break;
			if (checkConditionByKey(prefix))
			{
				char prefixCase=getCharOr(prefix+"PREFIXCASE",'0');
				char prefixInc=getCharOr(prefix+"PREFIXINC" ,'0');
				top=getIntOr(prefix+"STARTROW",2); if (top>50) top=popupRows-(99-top);
				left=getIntOr(prefix+"STARTCOL",1); if (left>500) left=popupColumns-(999-left);
				bottom=getIntOr(prefix+"ENDROW",18); if (bottom>50) bottom=popupRows-(99-bottom);
				right=getIntOr(prefix+"ENDCOL",999); if (right>500) right=popupColumns-(999-right);
				if (subfileNumber>0) // If processing somewhere past the first subfile
				{
					// Past the first subfile, the scan starts below the previous subfile's end row
					// and ends at the last heading row of this subfile.
					if (top<=relPrvEndRow) top=relPrvEndRow+1; // If the start reaches into the previous subfile, exclude it
					if (bottom>=relStartRow+hdgRows) bottom=relStartRow+hdgRows-1; // Trim end row if need be
				}
				if (prefixUse=='0')
				{
					// PREFIXUSE '0' takes the start position directly: rowOffset 0, top 2, columns
					// 80, colOffset 0 and left 1 give 161.
					optionPos=(rowOffset+top)*columns+(colOffset+left);
				} else
				{
					optionPos=findPattern(0,prefixInc=='0',text,attr,'1',prefixUse,prefixCase,'0','0',top,left,bottom,right,null,null,null);
				}
				if (optionPos>=0)
				{ 
					setConditionByKey(prefix);
				}
			}
		}
		int relabel=1;
		int replacementCount;
		for(replacementCount=0;replacementCount<oldLabels.length;replacementCount++,relabel++)
		{
			String prefix="*SUITE["+suite+"].SUBFILEOPT.RELABEL["+relabel+"].";
			if (checkConditionByKey(prefix)==false)
			{
				// A failed condition skips the RELABEL entry without using a slot. An empty
				// OLDLABEL ends the list, is not counted, and does so only when its condition
				// holds.
				replacementCount--;
				continue;
			}
			oldLabels[replacementCount]=getValue(prefix+"OLDLABEL");
			newLabels[replacementCount]=getValue(prefix+"NEWLABEL");
			exactCases[replacementCount]=getChar(prefix+"EXACTCASE");
			relabelKeys[replacementCount]=prefix;
			if (oldLabels[replacementCount].length()==0) break;
		}
		boolean addToListOfStaticEntries=false;
		boolean listOnly=false;
		loop:
		for(detect=1;detect>0;detect++)
		{
			if (active==false) break loop;
			String prefix="*SUITE["+suite+"].SUBFILEOPT.ADDLIST["+detect+"].";
			if (getNonEmpty(prefix+"ITEM[1].LABEL")==null) break loop;
			if (checkConditionByKey(prefix))
			{
				int listSubfile=getIntOr(prefix+"SFLNBR",0);
				// An entry applies to its own subfile number; SFLNBR 0 or 1 matches both subfile 0
				// and subfile 1.
				if ((listSubfile==subfileNumber)||((listSubfile<=1)&&(subfileNumber<=1)))
				{
					char removeScreen=getCharOr(prefix+"RMVSCR" ,'0');
					// RMVSCR '1' stores every list item first and no screen items; '2' flags the
					// item so addUnflaggedListItems skips it.
					if (removeScreen=='1') listOnly=true;
					Boolean flagged=Boolean.FALSE;
					if (removeScreen=='2') flagged=Boolean.TRUE;
					setConditionByKey(prefix);
					for (int item=1;item>0;item++)
					{
						String itemPrefix=prefix+"ITEM["+item+"].";
						String label=getValue(itemPrefix+"LABEL");
						if (label.length()==0)
						{
							// An empty LABEL ends the whole ADDLIST scan, so only the first
							// matching ADDLIST entry contributes items.
							break loop;
						}
						String action=getValue(itemPrefix+"ACTION");
						listLabels.addElement(label);
						listActions.addElement(action);
						listFlags.addElement(flagged);
					}
				}
			}
		}
		addToListOfStaticEntries=listLabels.size()>0;
		// Without an option prefix on screen, only the list items are stored.
		if (optionPos<0)
		{
			if (addToListOfStaticEntries)
			{
				itemCount=addAllListItems(listLabels,listActions,listFlags,key,itemCount);
				addToListOfStaticEntries=false;
			}
			if (itemCount>0) setIntValue(key+"quadrant",5);
			return itemCount>0;
		}
		if ((listOnly)&&(addToListOfStaticEntries))
		{
			itemCount=addAllListItems(listLabels,listActions,listFlags,key,itemCount);
			addToListOfStaticEntries=false;
		}
		for(detect=1;detect>0;detect++)
		{
			String prefix="*SUITE["+suite+"].SUBFILEOPT.PATTERN["+detect+"].";
			String text=getValue(prefix+"PATTERN");
			if (text.length()==0) break;
			if (checkConditionByKey(prefix))
			{
				int attr=0;
				char mode='N';
				char matchCase='0';
				char patternInc=getCharOr(prefix+"PATTERNINC",'0');
				char opType=getCharOr(prefix+"OPTYPE",'0');
				char opCase=getCharOr(prefix+"OPCASE",'0');
				int items=0;
				int nextStart=optionPos;
				StringBuffer match=new StringBuffer(),act=new StringBuffer(),desc=new StringBuffer();

				while((nextStart=findPattern(nextStart,patternInc=='0',text,attr,'1',mode,matchCase,opType,opCase,top,left,bottom,right,match,act,desc))>=0)
				{
					String descS=desc.toString();
					String actS=act.toString();

					if (items==0) // Getting first item?
					{
						setConditionByKey(prefix); // The pattern matched at least once
					}
					items++;
					// The next search starts one cell past the end of this match.
					nextStart += match.length()+1;
					int r;
					// EXACTCASE '1' needs an exact match; any other value ignores case. The first
					// matching rule wins.
					for (r=0;r<replacementCount;r++) if (exactCases[r]=='1') { if (descS.equals(oldLabels[r])) break;} else { if (descS.equalsIgnoreCase(oldLabels[r])) break;}
					if (r<replacementCount)
					{
						setConditionByKey(relabelKeys[r]);
						descS=newLabels[r];
					}
					// A label relabelled to empty drops the item.
					if (descS.length()==0) continue;
					if (listOnly == false)
					{
						// List items not flagged by RMVSCR '2' go in just before the first stored
						// screen item. Flagged items are only added by addAllListItems: when no
						// option prefix is found, when RMVSCR is '1', or when no screen item was
						// stored.
						if (addToListOfStaticEntries)
						{
							itemCount=addUnflaggedListItems(listLabels,listActions,listFlags,key,itemCount);
							addToListOfStaticEntries=false;
						}
						itemCount++;
						setValue(key+"item["+itemCount+"]",descS);
						// Actions use the same quoted ENT form as menu range events.
						setValue(key+"itemact["+itemCount+"]","'"+actS+"' ENT");
					}
				}
			}
		}
		if (addToListOfStaticEntries)
		{
			itemCount=addAllListItems(listLabels,listActions,listFlags,key,itemCount);
			addToListOfStaticEntries=false;
		}
		if (itemCount>0) setIntValue(key+"quadrant",5);
		return itemCount>0;
	}

	private int addAllListItems(Vector listLabels,Vector listActions,Vector listFlags,String key,int thisItem)
	{
		return addListItems(listLabels,listActions,listFlags,key,thisItem,true);
	}

	private int addUnflaggedListItems(Vector listLabels,Vector listActions,Vector listFlags,String key,int thisItem)
	{
		return addListItems(listLabels,listActions,listFlags,key,thisItem,false);
	}

	private int addListItems(Vector listLabels,Vector listActions,Vector listFlags,String key,int thisItem,boolean addAnyway)
	{
		try
		{
			int length=listLabels.size();
			for(int vectorIndex=0;vectorIndex<length;vectorIndex++)
			{
				// listFlags must hold Boolean values; true leaves an item out unless addAnyway is
				// set.
				if((addAnyway)||(((Boolean)listFlags.elementAt(vectorIndex)).booleanValue()==false))
				{
					thisItem++;
					String thisItemText=key+"item["+(thisItem)+"]"; // Key for current item description
					String thisItemAction=key+"itemact["+(thisItem)+"]"; // Key for current item action
					setValue(thisItemText,(String)listLabels.elementAt(vectorIndex)); // Copy string from list
					setValue(thisItemAction,(String)listActions.elementAt(vectorIndex)); // Copy string from list
				}
			}
		}
		catch(Throwable ex)
		{
			abljem.log("Addlist failed: "+ex.toString());
			ex.printStackTrace();
		}
		return thisItem;

	}
	/** Loads field prompts per config settings */

	private boolean loadFieldPrompts()
	{
		int numberOfPrompts=0; // Number of prompts recognized

		String suite=getValue("*SCREEN.SUITE"); // Get the suite name
		loop:
		for (int i=0; ++i>0;)
		{
			String entryKey="*SUITE["+suite+"].FIELDPROMPT["+i+"].";
			String text     =getValue(entryKey+"TEXT");
			int textAttr =getIntOr(entryKey+"TEXTATR",0);
			int fieldAttr=getIntOr(entryKey+"FIELDATR",0);
			if ((text.length()==0)&&(textAttr==0)&&(fieldAttr==0)) break; // Quit when we run out of keys
			if (checkConditionByKey(entryKey)==false) continue loop;      // Ignore the prompt if it doesn't apply
			char textLocation=getCharOr(entryKey+"TEXTLOC",'0'); // Location of the text
			String action=getNonEmpty(entryKey+"ACTION"); // Action for the prompt
			if (action==null) { abljem.log("No action for "+entryKey+" - ignored"); continue; }

			char buttonLocation=getCharOr(entryKey+"BUTTONLOC",'0'); // Location of the button
			String buttonText=getValueOr(entryKey+"BUTTONTEXT","..."); // Button text
			char textUse=getCharOr(entryKey+"TEXTUSE",'1');        // Type of text matching
			char textCase=getCharOr(entryKey+"TEXTCASE",'0');      // Case match required flag
			char textInc=getCharOr(entryKey+"TEXTINC",'0');        // '0' marks the matched text
			char wildKind='0';
			char wildCase='0';
			int top=getIntOr(entryKey+"STARTROW",5);     // First row to include in scan
			int left=getIntOr(entryKey+"STARTCOL",1);    // First column to include
			int bottom=getIntOr(entryKey+"ENDROW",96);   // Last  row to include in scan
			int right=getIntOr(entryKey+"ENDCOL",999);   // Last column to include in scan

			StringBuffer matchText=new StringBuffer();

			// With only FIELDATR set, every field with that attribute gets the prompt at position
			// 0 with length 0, so textEnd is -1.
			if ((text.length()==0)&&(textAttr==0)&&(fieldAttr!=0))
			{
				for (int fieldIndex=0;fieldIndex<fields.length;fieldIndex++)
				{
					if (fields[fieldIndex].attribute==fieldAttr)
					{
						if (++numberOfPrompts==1) setConditionByKey(entryKey);
						configureField(fields[fieldIndex],0,0,action,buttonLocation,buttonText);
					}
				}
				continue; // next prompt
			}

			// Counting restarts for each text entry, so its condition is set on its first marked
			// match.
			numberOfPrompts=0;
			int searchStart=0;
			int p=0;
			while ((p=findPattern(searchStart,false,text,textAttr,'1',textUse,textCase,wildKind,wildCase,top,left,bottom,right,matchText,null,null))>=0)
			{
				boolean marked=markFieldText(p,matchText.length(),textLocation,action,buttonLocation,buttonText,fieldAttr);
				if (marked)
				{
					if (++numberOfPrompts==1) setConditionByKey(entryKey);
					if (textInc=='0') blankRange(p,matchText);
				}
				searchStart=p+matchText.length()+1;
			}
		}
		return true;
	}

	private boolean markFieldText(int position,int textLength,char textLocation,String action,char buttonLocation,String buttonText,int fieldAttr)
	{
		StylerField field=findField(position,textLocation);
		if (field==null) return false;

		// fieldAttr 0 accepts a field of any attribute.
		if (fieldAttr!=0)
		{
			if (field.attribute!=fieldAttr) return false;
		}

		return configureField(field,position,textLength,action,buttonLocation,buttonText);
	}

	private boolean configureField(StylerField field,int position,int textLength,String action,char buttonLocation,String buttonText)
	{
		if (field==null) return false;
		// Only '0' puts the button on the left; any other value puts it on the right.
		field.buttonSide=((buttonLocation=='0')?'L':'R');
		field.buttonText=buttonText;
		field.action=action;
		field.textStart=position;
		// Position 10 and length 4 give textEnd 13.
		field.textEnd=position+textLength-1;
		return true;
	}

	private StylerField findField(int position,char textLocation)
	{
		// TEXTLOC '1' takes the next field after the text; any other value takes the one before
		// it.
		return findFieldNearest(position,textLocation=='1',0,0);
	}

	private StylerField findFieldInRange(int position,char textLocation,int maxLength,int minLength)
	{
		return findFieldNearest(position,textLocation=='6',maxLength,minLength);
	}

	private StylerField findFieldNearest(int position,boolean findHigher,int maxLength,int minLength)
	{
		StylerField lower=null;
		StylerField higher=null;
		for (int i=0;i<fields.length;i++)
		{
			// Only offsets strictly below or above the position count, so a field starting at the
			// position itself is never chosen. On equal offsets the earlier array entry is kept.
			if (fields[i].offset <position) if ((lower ==null)||(lower.offset <fields[i].offset)) lower=fields[i];
			if (fields[i].offset >position) if ((higher==null)||(higher.offset>fields[i].offset)) higher=fields[i];
		}

		StylerField chosen=findHigher?higher:lower;

		// The chosen field must lie on the row given by position/columns, else null is returned.
		if ((chosen==null)||(chosen.row-1!=(position/columns))) return null;

		// A limit of 0 disables that length check.
		if ((maxLength>0)&&(chosen.length >maxLength)) return null;
		if ((minLength>0)&&(chosen.length <minLength)) return null;

		return chosen;
	}



  private boolean buildFunctionKeyMenus() {

    char sortBody, labelUse, matchCase, incExc, useHidden;
    char[] entryKinds = new char[80];
    String[] entryFKeys = new String[80];
    char[] labelCases = new char[80];
    String[] tabLabels = new String[80];
    char[] labelUses = new char[80];
    char[] exactCases = new char[80];
    String[] tabKeys = new String[80];
    String[] relabelOldLabels = new String[500];
    String[] relabelNewLabels = new String[500];
    char[] relabelExactCases = new char[500];
    String[] relabelKeys = new String[500];
    String[] menuKeys = new String[100];
    String[] menuOrigLabels = new String[100];
    String[] menuLabels = new String[100];
    String[] menuActions = new String[100];
    String[] sortBodyLabels = new String[100];
    String[] tips = new String[100];
    String[] fKeyDynDefns = new String[25];
    char[] itemPositions, matchEquals;
    String[] matchFKeys, matchLabels, itemLabels, actions, itemTips;
    String suiteDict, prefix, pattern, trimmedPattern, label, origLabel;
    String key, action, fKeyNumber, keyOrAction, keyAction;
    StringBuffer grabbedKeyBf, grabbedNumberBf, grabbedDesBf;
    int menuCount = 0, n, relabelCount, sideItemCount, tabIndex, itemIndex;
    int rowNum, r, s, t, offsetCur, offset, fKeyIndex, matchNo, matchCount;
    int start, end, pos, index;
    int patternAttr, searchMode, wildKind, wildCase;
    int startRowVal, startColVal, endRowVal, endColVal;
    boolean isFound, isLocal, isTab;
    Vector sortOrder;

    // get menu body sort setting
    suiteDict = "*SUITE["
        + getValue("*SCREEN.SUITE") + "]";
    sortBody = getCharOr(suiteDict + ".SIDEBARMENU.SORTBODY", '0');

    // get menu names for function keys
    for (rowNum = 1; rowNum > 0; rowNum++) {
      isFound = false;
      prefix = suiteDict + ".FKEY.DESCRIPTIONS[" + rowNum + "].";
      if (checkConditionByKey(prefix)) {
        setConditionByKey(prefix);
        for (n = 1; n <= 24; n++) {
          key = getVariable(prefix + "F" + n);
          if (key != null) {
            isFound = true;
            if (key.trim().length() > 0) {
              fKeyDynDefns[n] = key;
            }
          }
        }
        if (!isFound) {
          break;
        }
      }
    }

    // get table of label matches - first tab descriptions
    for (rowNum = 1, n = 0; n < entryFKeys.length; n++) {
      prefix = suiteDict + ".FKEY.TAB[" + rowNum + "].";
      if (!checkConditionByKey(prefix)) {
        n--;
      }
      else {
        entryKinds[n] = 'T';
        entryFKeys[n] = stripLeadingZero(prefix +
                                        "FKEY");
        labelCases[n] = getCharOr(prefix + "LABELCASE", '?');
        tabLabels[n] = getValue(prefix + "LABEL");
        labelUses[n] = getCharOr(prefix + "LABELUSE", '1');
        exactCases[n] = getCharOr(prefix + "EXACTCASE",'0');
        tabKeys[n] = prefix;
        if (entryFKeys[n].length() == 0
            && labelCases[n] == '?'
            && tabLabels[n].length() == 0)
          break;
      }
      rowNum++;
    }

    // get table of label matches - next linked menu trees
    for (rowNum = 1; n < entryFKeys.length; n++) {
      prefix = suiteDict + ".FKEY.LINK[" +
          rowNum + "].";
      if (!checkConditionByKey(prefix)) {
        n--;
      }
      else {
        entryKinds[n] = 'L';
        entryFKeys[n] = stripLeadingZero(prefix +
                                        "FKEY");
        labelCases[n] = getCharOr(prefix + "LABELCASE", '?');
        tabLabels[n] = getValue(prefix + "LABEL");
        labelUses[n] = getCharOr(prefix + "LABELUSE", '1');
        exactCases[n] = getCharOr(prefix + "EXACTCASE", '0');
        tabKeys[n] = prefix;
        if (entryFKeys[n].length() == 0
            && labelCases[n] == '?'
            && tabLabels[n].length() == 0)
          break;
      }
      rowNum++;
    }

    // get table of relabels
    for (rowNum = 1, relabelCount = 0; relabelCount < relabelOldLabels.length; relabelCount++) {
      prefix = suiteDict + ".FKEY.RELABEL[" +
          rowNum + "].";
      if (!checkConditionByKey(prefix)) {
        relabelCount--;
      }
      else {
        relabelOldLabels[relabelCount] = getValue(prefix +
                                 "OLDLABEL");
        relabelNewLabels[relabelCount] = getValue(prefix +
                                 "NEWLABEL");
        relabelExactCases[relabelCount] = getChar(prefix +
                                 "EXACTCASE");
        relabelKeys[relabelCount] = prefix;
        if (relabelOldLabels[relabelCount].length() == 0)
          break;
      }
      rowNum++;
    }

    // tab numbering continues after an existing first tab
    tabIndex = 1;
    if (getNonEmpty("*tabset[1].tab[1]") == null)
      tabIndex = 0;

    // get keys for label real text
    for (r = 1; r > 0; r++) {
      prefix = suiteDict + ".FKEY.PATTERN[" +
          r + "].";
      pattern = getValue(prefix + "PATTERN");
      if (pattern.length() == 0)
        break;

      if (!checkConditionByKey(prefix))
        continue;
      action = getKeyValue(prefix + "ACTION");
      patternAttr = getIntOr(prefix +
                                       "PATTERNATR", 0);
      searchMode = 'F';
      matchCase = getCharOr(prefix +
                                    "EXACTCASE",
                                    '0'); //'0' for no, '1' for yes
      incExc = getCharOr(prefix +
                             "PATTERNINC", '0'); //'0' for excluding the pattern
      useHidden = getCharOr(prefix +
                                 "USEHIDDEN", '1');
      wildKind = '1';
      wildCase = '0';
      startRowVal = getIntOr(prefix +
                             "STARTROW", 1);
      startColVal = getIntOr(prefix +
                             "STARTCOL", 1);
      endRowVal = getIntOr(prefix +
                           "ENDROW", 2);
      endColVal = getIntOr(prefix +
                           "ENDCOL", 999);
      trimmedPattern = pattern.trim();
      if (!trimmedPattern.equals("??")
          && trimmedPattern.length() > 2
          && patternAttr != 0) {
        abljem.logError(prefix
            + "PATTERN" + "=\"" + pattern
            + "\" not allowed with attribute - use \"??\"");
        continue;
      }
      matchNo = 0;
      grabbedKeyBf = new StringBuffer();
      grabbedNumberBf = new StringBuffer();
      grabbedDesBf = new StringBuffer();
      matchCount = 0;
      // Each scan resumes past the grabbed key, or one column on when nothing was grabbed, so the
      // offset always moves forward. For example, a match at 40 with key "F3" resumes at 42, and
      // an empty key resumes at 41.
      for (offsetCur = 0;
           (offset = findPattern(offsetCur, incExc == '0',
                            pattern, patternAttr,
                            useHidden, (char)
                            searchMode, matchCase, (char)
                            wildKind, (char) wildCase, startRowVal,
                            startColVal, endRowVal, endColVal,
                            grabbedKeyBf, grabbedNumberBf, grabbedDesBf)) >= 0;
           offsetCur = offset + (grabbedKeyBf.length()
                                 + (grabbedKeyBf.length() == 0 ? 1 : 0))) {

        fKeyNumber = grabbedNumberBf.toString();
        key = grabbedDesBf.toString();
        isTab = false;
        isLocal = false;
        // With no description, the trimmed key text is used, and a leading digit gets an "F"
        // prefix, so "3" becomes "F3".
        if (key.length() == 0) {
          key = grabbedKeyBf.toString().trim();
          if (key.length() == 0)
            continue;
          if (Character.isDigit(key.charAt(0)))
            key = "F" + key;
        }
        // Keeps the label from before relabelling and dynamic replacement; MATCHFKEY items compare
        // MATCHLABEL against it.
        origLabel = key;
        // The pattern's condition is set once, on its first match only.
        if (++matchCount == 1) {
          setConditionByKey(prefix);
        }
        matchNo = matchCount;

        // evaluate link labels
        for (s = 0; s < n; s++) {
          // An entry is skipped when its FKEY is set and differs, or when LABELCASE is '1' and the
          // key is not all upper case.
          if ((entryFKeys[s].length() > 0
               &&
               !entryFKeys[s].equals(fKeyNumber))
              || (labelCases[s] == '1'
                  && !key.equals(key.toUpperCase())))
            continue;
          labelUse = labelUses[s];
          if (tabKeys[s] != null) {
            // Each entry's condition is set at most once per call, and before its label check
            // runs.
            setConditionByKey(tabKeys[s]);
            tabKeys[s] = null;
          }
          // LABELUSE 1 compares the whole key, 2 compares its leading label.length() characters,
          // and 3 compares its trailing ones. For key "F3=Exit" and label "F3", use 2 compares
          // "F3" and use 3 compares "it". Any other LABELUSE value accepts the entry without a
          // label check.
          if ( (labelUse >= '1' && labelUse <= '3')) {

            // skip entries whose label does not match
            label = tabLabels[s];
            start = 0;
            end = key.length();
            if (labelUse == '2'
                && key.length() > label.length())
              end = label.length();
            if (labelUse == '3'
                && key.length() > label.length())
              start = key.length() -
                  label.length();
            if (exactCases[s] == '1') {
              if (!key.substring(start,
                                 end).equals(label))
                continue;
            }
            else if (!key.substring(start,
                                    end).equalsIgnoreCase(label))
              continue;
          }
          // Several entries can match one key, so isTab and isLocal accumulate.
          switch (entryKinds[s]) {
            case 'L':
              isLocal = true;
              break;
            case 'T':
              isTab = true;
              break;
            default:
              break;
          }
        }
        // The first matching relabel wins; relabelling to an empty label drops the key below.
        for (t = 0; t < relabelCount; t++) {
          if (relabelExactCases[t] == '1') {
            if (!key.equals(relabelOldLabels[t]))
              continue;
          }
          else {
            if (!key.equalsIgnoreCase(relabelOldLabels[t]))
              continue;
          }
          if (relabelKeys[t] != null) {
            setConditionByKey(relabelKeys[t]);
            relabelKeys[t] = null;
          }

          // replace key label with updated label
          key = relabelNewLabels[t];
          break;
        }
        if (key.length() == 0)
          continue;

        // replace function key descriptions with dynamic variables
        fKeyIndex = utils.toInt(fKeyNumber);
        // Applied after relabelling, so a dynamic definition for F1..F24 replaces any relabel.
        if (fKeyIndex > 0 &&
            fKeyIndex < fKeyDynDefns.length &&
            fKeyDynDefns[fKeyIndex] != null)
          key = fKeyDynDefns[fKeyIndex];

        // set tab set value
        if (isTab) {
          tabIndex++;
          setValue("*tabset[1].tab[" + tabIndex + "]",
                   key);
          keyAction = buildKeyCommand(fKeyNumber,
                                      key, isLocal, action);
          setValue("*tabset[1].tabact[" + tabIndex +
                   "]", keyAction);
          if (isLocal)
            setValue("*tabset[1].tabtip[" +
                     tabIndex + "]", urlLabel(key));
        }

        // otherwise add to the menu lists
        else {
          menuKeys[menuCount] = fKeyNumber;
          menuOrigLabels[menuCount] = origLabel;
          menuLabels[menuCount] = key;
          menuActions[menuCount] = buildKeyCommand(
              fKeyNumber, key, isLocal, action);
          tips[menuCount] = isLocal ? urlLabel(key) : null;
          // menuCount stops at 99, so once the arrays are full, each later item overwrites the
          // last slot.
          if (menuCount < menuKeys.length - 1) {
            menuCount++;
          }
        }

        // if popup and neither tab nor local, set close action
        if (!isTab && !isLocal
            && getInt("*SCREEN.POPLVL") != 0) {

          // F12 is cancel
          if (fKeyNumber.equals("12"))
            setValue("*SCREEN.CLOSEACT", "F12");

          // F3 is close
          if (fKeyNumber.equals("3")
              && getNonEmpty("*SCREEN.CLOSEACT") ==
              null)
            setValue("*SCREEN.CLOSEACT", "F03");
        }
      }
      if (incExc == '0' && patternAttr != 0 && matchNo > 0) {
        // rescan the pattern without the attribute
        for (offsetCur = 0;
             (offset = findPattern(offsetCur, incExc ==
                              '0', pattern, 0,
                              useHidden, (char) searchMode,
                              matchCase, (char) wildKind, (
                              char) wildCase, startRowVal,
                              startColVal, endRowVal, endColVal,
                              grabbedKeyBf, grabbedNumberBf,
                              grabbedDesBf)) >= 0;
             offsetCur = offset + (grabbedKeyBf.length()
                                   + (grabbedKeyBf.length() == 0 ? 1 : 0))) {
        }
      }
    }
    // A suite-level CLOSEACT overrides the one derived from the function keys.
    setValue("*SCREEN.CLOSEACT",
             getValueOr(suiteDict + ".CLOSEACT",
                        getValue("*SCREEN.CLOSEACT")));

    // get new menu items from sidebars
    itemPositions = new char[100];
    matchFKeys = new String[100];
    matchEquals = new char[100];
    matchLabels = new String[100];
    itemLabels = new String[100];
    actions = new String[100];
    itemTips = new String[100];
    // Stops at the first entry with neither POSITION nor MATCHFKEY. Unlike the earlier tables, a
    // failed condition still keeps its slot.
    for (s = 1, sideItemCount = 0; sideItemCount < itemPositions.length; sideItemCount++) {
      prefix = suiteDict +
          ".SIDEBARMENU.ADDITEM[" + s + "].";
      itemPositions[sideItemCount] = getCharOr(prefix +
                                 "POSITION", '?');
      matchFKeys[sideItemCount] = getNumberOrNull(prefix +
                                   "MATCHFKEY");
      if (itemPositions[sideItemCount] == '?'
          && matchFKeys[sideItemCount] == null)
        break;

      if (checkConditionByKey(prefix)) {

        // set default add item position to preserve label
        if (itemPositions[sideItemCount] == '?')
          itemPositions[sideItemCount] = '2';

        // set sub item add positions by attributes
        matchEquals[sideItemCount] = getCharOr(
            prefix + "MATCHEQUAL",
            '0');
        matchLabels[sideItemCount] = getNonEmpty(prefix +
            "MATCHLABEL");
        itemLabels[sideItemCount] = getNonEmpty(prefix +
                                            "LABEL");
        actions[sideItemCount] = getKeyValue(prefix +
                                        "ACTION");
        if (actions[sideItemCount] == null) {
          actions[sideItemCount] = getKeyValue(prefix +
              "ACT");
        }
        itemTips[sideItemCount] = getNonEmpty(prefix +
            "TIP");
        setConditionByKey(prefix);
      }
      s++;
    }

    // process sidebar match items against function key menu items
    for (int p = 0; p < sideItemCount; p++) {
      // Position '0' marks an item already merged or dropped; this pass handles only MATCHEQUAL
      // '0' and '1'.
      if (itemPositions[p] == '0'
          || !(matchEquals[p] == '0' ||
               matchEquals[p] == '1'))
        continue;
      if (matchFKeys[p] != null) {
        // r ends equal to menuCount when no menu item has this key and, if given, this original
        // label.
        for (r = 0; r < menuCount; r++) {
          if (!menuKeys[r].equals(matchFKeys[p]))
            continue;
          if (matchLabels[p] != null) {
            if (!matchLabels[p].equalsIgnoreCase
                (menuOrigLabels[r]))
              continue;
          }
          break;
        }
        // MATCHEQUAL '1' requires a match, so an unmatched item is dropped.
        if (matchEquals[p] == '1' && r >= menuCount) {
          itemPositions[p] = '0';
          continue;
        }

        // save match label data for update
        key = matchFKeys[p];
        keyOrAction = actions[p];
        if (key != null && keyOrAction != null) {
          // A one-digit key is zero-padded, so "3" gives "F03" and "12" gives "F12". Only
          // three-character names whose action differs are recorded in entries2, as name followed
          // by action.
          keyAction = "F" + (key.length() == 1 ? "0" : "") + key;
          if ((keyAction.length() == 3)
              && !keyOrAction.equals(keyAction))
            entries2.addElement
                (keyAction + keyOrAction);
        }
        if (r < menuCount) {
          if (actions[p] == null)
            actions[p] = menuActions[r];
          if (itemLabels[p] == null)
            itemLabels[p] = menuLabels[r];
          if (itemTips[p] == null)
            itemTips[p] = tips[r];
          // Position '2' merges into the matched menu item in place instead of adding a new one.
          if (itemPositions[p] == '2') {
            itemPositions[p] = '0';
            menuLabels[r] = itemLabels[p];
            menuActions[r] = actions[p];
            tips[r] = itemTips[p];
            continue;
          }
          // Other positions clear the matched item's label.
          menuLabels[r] = null;
        }
      }
      if (actions[p] == null) {
        // Defaults: action "ENT" without a key, otherwise "F" plus the unpadded key; the label
        // falls back to the action and the tip to "".
        actions[p] = matchFKeys[p] == null ? "ENT" :
            "F" + matchFKeys[p];
      }
      if (itemLabels[p] == null) {
        itemLabels[p] = actions[p];
      }
      if (itemTips[p] == null)
        itemTips[p] = "";
    }

    // process sidebar label match items against menu items
    for (r = 0; r < sideItemCount; r++) {
      // MATCHEQUAL '2' matches against current labels, that is, after relabelling.
      if (itemPositions[r] == '0' || matchEquals[r] != '2')
        continue;
      if (matchLabels[r] != null) {
        for (t = 0; t < menuCount; t++) {
          if (!matchLabels[r].equalsIgnoreCase
              (menuLabels[t]))
            continue;
          if (matchFKeys[r] != null) {
            if (!matchFKeys[r].equals(menuKeys[t]))
              continue;
          }
          break;
        }
        if (itemLabels[r] == null)
          itemLabels[r] = matchLabels[r];
        if (t < menuCount) {
          if (itemPositions[r] == '2') {
            itemPositions[r] = '0';
            menuLabels[t] = itemLabels[r];
            continue;
          }
          actions[r] = menuActions[t];
          itemTips[r] = tips[t];
          menuLabels[t] = null;
        }
      }
      if (actions[r] == null) {
        actions[r] = matchFKeys[r] == null ? "ENT" :
            "F" + matchFKeys[r];
      }
      if (itemLabels[r] == null)
        itemLabels[r] = actions[r];
      if (itemTips[r] == null)
        itemTips[r] = "";
    }

    // sidebar items placed at the top of the menu
    itemIndex = 1;
    for (r = 0; r < sideItemCount; r++) {
      if (itemPositions[r] == '1'
          && setMenuItem(1, itemLabels[r],
                         actions[r],
                         itemTips[r],
                         itemIndex)) {
        itemIndex++;
      }
    }

    // sidebar items appended to the body menu list
    for (r = 0; r < sideItemCount; r++) {
      if (itemPositions[r] == '2') {
        menuOrigLabels[menuCount] = matchLabels[r];
        menuLabels[menuCount] = itemLabels[r];
        menuActions[menuCount] = actions[r];
        tips[menuCount] = itemTips[r];
        if (menuCount < menuKeys.length - 1) {
          menuCount++;
        }
      }
    }

    // order the body menu items, sorted by key if requested
    sortOrder = new Vector();
    for (t = 0; t < menuCount; t++) {
      key = menuActions[t];
      // Items without an action are left out of the menu.
      if (key != null) {
        // With SORTBODY '1', items are ordered by a zero-padded F-key name, and an item goes after
        // any equal name, so ties keep their original order. Actions such as "F3" or "F3 X" are
        // rewritten in place to "F03" or "F03 X".
        switch(sortBody) {
          case '1':
            if (key.startsWith("F") &&
                (key.length() < 3 ||
                 key.charAt(2) == ' ')) {
              key =
                  key.charAt(0) + "0" +
                  key.substring(1);
              menuActions[t] = key;
            }
            sortBodyLabels[t] = menuActions[t];
            if (!key.startsWith("F")) {
              keyOrAction = menuKeys[t];
              if (keyOrAction != null &&
                  keyOrAction.length() > 0) {
                sortBodyLabels[t] = "F" +
                    (keyOrAction.length() == 1 ? "0" : "") +
                    keyOrAction;
              }
              else {
                // An LNK action with no menu key sorts by its label's F-key prefix, so a label "F5
                // Links" sorts as "F05".
                if (key.startsWith("LNK")
                    && menuLabels[t].startsWith("F")) {
                  label = menuLabels[t];
                  if (label.length() > 3)
                    label = label.substring(0, 3);
                  if (label.length() > 2
                      && label.charAt(2) == ' ')
                    label = label.substring(0, 2);
                  if (label.length() == 2)
                    label = label.charAt(0) + "0" +
                        label.charAt(1);
                  sortBodyLabels[t] = label;
                }
              }
            }
            key = sortBodyLabels[t];
            for (pos = 0;
                 pos < sortOrder.size() &&
                 sortBodyLabels[( (Integer)
                 sortOrder.elementAt(pos)).
                 intValue()].
                 compareTo(key) <= 0;
                 pos++) {
            }
            break;
          default:
            pos = sortOrder.size();
            break;
        }
        sortOrder.insertElementAt(new Integer(t), pos);
      }
    }
    for (t = 0; t < sortOrder.size(); t++) {
      index = ( (Integer) sortOrder.elementAt(t)).intValue();
      if (setMenuItem(1, menuLabels[index],
                      menuActions[index],
                      tips[index],
                      itemIndex))
        itemIndex++;
    }
    for (r = 0; r < sideItemCount; r++) {
      if (itemPositions[r] == '3'
          && setMenuItem(1, itemLabels[r], actions[r],
                         itemTips[r],
                         itemIndex)) {
        itemIndex++;
      }
    }

    // use quadrant 4 once menu items were added
    if (itemIndex > 1)
      setIntValue("*menu[1].quadrant", 4);

    // count body menu items
    for (r = 1, t = 0; r > 0;) {
      prefix = suiteDict +
          ".BODYMENU.ADDITEM[" + r + "].";
      if (getNonEmpty(prefix +
                      "POSITION") == null)
        break;
      r++;
      t++;
    }

    // set menu body onclick array
    if (t > 0) {
      bodyMenuPositions = new char[t];
      bodyMenuLabels = new String[t];
      bodyMenuActions = new String[t];
      // Entries whose condition fails leave null slots, so index r - 1 stays aligned with
      // ADDITEM[r].
      for (r = 1; r <= t; r++) {
        prefix = suiteDict +
            ".BODYMENU.ADDITEM[" + r + "].";
        if (checkConditionByKey(prefix)) {
          bodyMenuPositions[r - 1] = getCharOr(
              prefix +
              "POSITION",
              '?');
          bodyMenuLabels[r - 1] = getNonEmpty(prefix +
              "LABEL");
          bodyMenuActions[r - 1] = checkKey(
              getNonEmpty(
              prefix + "ACTION"), prefix +
              "ACTION");
          setConditionByKey(prefix);
        }
      }
    }
    // itemIndex starts at 1 and never decreases, so this returns true.
    return itemIndex > 0;
  }


   /**
    * All three menu values are written only when item text and action are both non-null and
    * non-empty; a null tip is written as an empty string.
    */
   private boolean setMenuItem(int menuIndex, String itemText, String action, String tip, int itemIndex)
   {
      if (itemText != null && action != null)
         if (!((itemText.length() == 0) || (action.length() == 0)))
         {
            if (tip == null) tip = "";
            setValue("*menu["+menuIndex+"].itemact["+itemIndex+"]",action);
            setValue("*menu["+menuIndex+"].item["+itemIndex+"]",itemText);
            setValue("*menu["+menuIndex+"].itemtip["+itemIndex+"]",tip);
            return true;
         }
      return false;
   }

   /**
    * With isLocal set, label is URL-encoded in the link and fKeyNumber is not; otherwise a non-null
    * action wins over "F"+fKeyNumber, e.g. fKeyNumber "3" gives "F3".
    */
   private String buildKeyCommand(String fKeyNumber, String label, boolean isLocal, String action)
   {
      if (isLocal)
      {
         return "LNKVAR:FKEY="+fKeyNumber+"&LABEL="+URLEncoder.encode(label);
      }
      else
      {
         if (action != null) return action;
         return "F"+fKeyNumber;
      }
   }

   private String urlLabel(String label)
   {
      return label+" URL";
   }

   private boolean applyCheckboxes()
   {
      boolean           isFlagged;
      int               index;
      String            prefix;
      String            suffix;
      String            trueValue;
      String            falseValue;
      String            defaultValue;
      char              fieldLoc;
      char              textLoc;
      char              suffixInc;
      char              suffixCase;
      char              suffixUse;
      int               begRow;
      int               begCol;
      int               endRow;
      int               endCol;
      int               suffixAttr;
      int               matchCount;
      int               start;
      int               pos;
      StringBuffer      matchText;
      String            suiteName;

      suiteName = getValue("*SCREEN.SUITE");
      index             = 0;
      // Runs until an entry has an empty SUFFIX and a SUFFIXATR of 0; the break is the only way
      // out before index overflows.
      while (++index > 0)
      {
         prefix            = "*SUITE["+suiteName+"].CHECKBOX["+index+"].";
         suffix            = getValue(prefix+"SUFFIX");
         suffixAttr        = getIntOr(prefix+"SUFFIXATR",0);
         if (suffix.length() == 0 && suffixAttr == 0) break;
         if (checkConditionByKey(prefix))
         {
            suffixInc         = getCharOr(prefix+"SUFFIXINC",'0');
            fieldLoc          = getCharOr(prefix+"FIELDLOC",'0');
            textLoc           = getCharOr(prefix+"TEXTLOC",fieldLoc);
            trueValue         = getNonEmpty(prefix+"TRUEVALUE");
            falseValue        = getNonEmpty(prefix+"FALSEVALUE");
            defaultValue      = getNonEmpty(prefix+"DEFAULT");
            // An entry missing TRUEVALUE, FALSEVALUE or a 0/1 DEFAULT is logged and skipped, and
            // scanning goes on with the next index.
            if (trueValue == null)
            {
               abljem.log(prefix+"TRUEVALUE"+" not set");
               continue;
            }
            if (falseValue == null)
            {
               abljem.log(prefix+"FALSEVALUE"+" not set");
               continue;
            }
            if (defaultValue == null)
            {
               abljem.log(prefix+"DEFAULT"+" not set");
               continue;
            }
            // Only the first character of DEFAULT is checked, so "1x" counts as 1.
            if ((defaultValue.charAt(0) != '0') && (defaultValue.charAt(0) != '1'))
            {
               abljem.log(prefix+"DEFAULT"+"="+defaultValue+" not 0 or 1");
               continue;
            }
            isFlagged         = defaultValue.charAt(0) == '1';
            suffixUse         = getCharOr(prefix+"SUFFIXUSE",'4');
            suffixCase        = getCharOr(prefix+"SUFFIXCASE",'0');
            begRow            = getIntOr(prefix+"STARTROW",5);
            begCol            = getIntOr(prefix+"STARTCOL",1);
            endRow            = getIntOr(prefix+"ENDROW",96);
            endCol            = getIntOr(prefix+"ENDCOL",999);
            matchText         = new StringBuffer();
            if (suffixUse == '0')
            {
               //  No suffix search - test the attribute at the start position
               pos               = (rowOffset+begRow)*columns+(colOffset+begCol);
               if (suffixAttr == attributes[pos])
               {
                  setConditionByKey(prefix);
                  setCheckboxField(pos,trueValue,falseValue,isFlagged,textLoc);
               }
            }
            else
            {
               //   Looping though occurrences of suffix
               matchCount           = 0;
               pos                  = 0;
               while ((start=findPattern(pos,false,suffix,suffixAttr,'1',suffixUse,suffixCase,'0','0',begRow,begCol,endRow,endCol,matchText,null,null)) >= 0)
               {
                  // setConditionByKey runs only for the first occurrence of each entry.
                  if (++matchCount == 1) setConditionByKey(prefix);
                  if (setCheckboxField( start,trueValue,falseValue,isFlagged,textLoc) != null)
                  {
                     //  Mark the suffix text
                     if (suffixInc == '0') blankRange(start,matchText);
                  }
                  //  Read past occurrence
                  pos = start+matchText.length()+1;
               }
            }
         }
      }
      return true;
   }

   /**
    * findField may return null; setFieldValues then leaves it alone, and the null return tells the
    * caller nothing was marked.
    */
   private StylerField setCheckboxField(int pos, String trueValue, String falseValue, boolean isFlagged, char textLoc)
   {
      StylerField sf;

      sf = findField(pos,textLoc);
      setFieldValues(sf,trueValue,falseValue,isFlagged);
      return sf;
   }

   private void setFieldValues(StylerField sf, String trueValue, String falseValue, boolean isFlagged)
   {
      if (sf != null)
      {
         sf.trueValue   = trueValue;
         sf.falseValue  = falseValue;
         sf.flagged     = isFlagged;
      }
   }

   private void applyValueBasedCheckboxes()
   {
      int               c;
      int               index;
      String            prefix;
      String            trueValue;
      String            falseValue;
      int               begRow;
      int               begCol;
      int               endRow;
      int               endCol;
      int               count;
      StylerField       stylerField;
      String            suiteName;

      suiteName         = getValue("*SCREEN.SUITE");
      for (index=0;++index>0;)
      {
         prefix            = "*SUITE["+suiteName+"].VALUEBASED.CHECKBOX["+index+"].";
         trueValue         = getNonEmpty(prefix+"TRUEVALUE");
         falseValue        = getNonEmpty(prefix+"FALSEVALUE");
         // The first index lacking either value ends the loop, so entries after a gap are never
         // read.
         if (trueValue == null || falseValue == null) break;
         if (checkConditionByKey(prefix))
         {
            begRow         = getIntOr(prefix+"STARTROW",5);
            begCol         = getIntOr(prefix+"STARTCOL",1);
            endRow         = getIntOr(prefix+"ENDROW",96);
            endCol         = getIntOr(prefix+"ENDCOL",999);
            //  Rows above 50 and columns above 500 count back from the end
            if (begRow > 50)
               begRow      = popupRows - (99-begRow);
            if (endRow > 50)
               endRow      = popupRows - (99-endRow);
            if (begCol > 500)
               begCol      = popupColumns - (999-begCol);
            if (endCol > 500)
               endCol      = popupColumns - (999-endCol);
            //  Changes begRow,begCol,endRow,endCol to field row and col
            begRow            = begRow+rowOffset+1;
            begCol            = begCol+colOffset+1;
            endRow            = endRow+rowOffset+1;
            endCol            = endCol+colOffset+1;
            count             = 0;
            for (c=0;c<fields.length;c++)
            {
               stylerField        = fields[c];
               if (stylerField.row >= begRow && stylerField.row <= endRow && stylerField.col >= begCol
                     && stylerField.col <= endCol && stylerField.matches(trueValue,falseValue))
               {
                  // Every matching field in the area is reset to unflagged, and setConditionByKey runs
                  // only on the first match.
                  setFieldValues(stylerField,trueValue,falseValue,false);
                  if (++count == 1) setConditionByKey(prefix);
               }
            }
         }
      }
   }

   private boolean applyRadioButtons()
   {
      int               c;
      int               count              = 0;
      int               index;
      int               row;
      int               scanEndRow;
      int               scanStartCol;
      int               scanEndCol;
      int               pos;
      int               scanRow;
      int               labelCount;
      int               rBound;
      boolean           isLeft;
      boolean           isBoth;
      String            prefix;
      String            detectPrefix;
      String            suiteName;
      String            labelPrefix;
      String            label;
      int               fieldLenMax        = 0;
      String            labels[]           = null;
      char              textLoc            = '?';
      String[]          patterns;
      char[]            opTypes;
      char[]            opCases;
      String[]          encChars;
      String[]          patternPrefixes;
      int               begRow             = 1;
      int               begCol             = 1;
      int               endRow             = 1;
      int               endCol             = 1;
      int               fieldBegRow;
      int               fieldBegCol;
      int               fieldEndRow;
      int               fieldEndCol;

      suiteName = getValue("*SCREEN.SUITE");
      for (index=0;++index>0;)
      {
         prefix            = "*SUITE["+suiteName+"].RADIOBUTTON.PATTERN["+index+"].";
         // The first pass only counts enabled patterns, stopping at the first empty PATTERN, so
         // the arrays can be sized exactly.
         if (getValue(prefix+"PATTERN").length() == 0) break;
         if (checkConditionByKey(prefix))
          ++count;
      }
      // No enabled pattern means no radio buttons and a false result.
      if (count < 1)
         return false;
      patterns = new String[count];
      opTypes = new char[count];
      opCases = new char[count];
      encChars = new String[count];
      patternPrefixes = new String[count];

      pos = 0;
      // The index<1000 bound caps this pass even if the enabled patterns are never all found
      // again.
      for (index=1;pos < count && index<1000;index++)
      {
         prefix            = "*SUITE["+suiteName+"].RADIOBUTTON.PATTERN["+index+"].";
         if (checkConditionByKey(prefix))
         {
             patternPrefixes[pos] = prefix;
             patterns[pos] = getValue(prefix+"PATTERN");
             opTypes[pos] = getCharOr(prefix+"OPTYPE",'0');
             opCases[pos] = getCharOr(prefix+"OPCASE",'0');
             encChars[pos] = getValueOr(prefix+"ENCCHRS","");
             pos++;
         }
      }
      // Fewer enabled patterns than the first pass counted ends radio-button setup with false,
      // since the arrays would hold empty slots.
      if(pos < count)
      {
         abljem.log("Radio button pattern setup looped");
         return false;
      }

      prefix = null;
      for (index =1;index<1000;index++)
      {
         detectPrefix      = "*SUITE["+suiteName+"].RADIOBUTTON.DETECT["+index+"].";
         // Index 1 is always examined even when empty; later indexes stop at the first one with
         // all four bounds empty.
         if ((getValue(detectPrefix+"STARTROW")+getValue(detectPrefix+"STARTCOL")+getValue(detectPrefix+"ENDROW")+getValue(detectPrefix+"ENDCOL")).length() == 0 && index > 1) break;
         if (checkConditionByKey(detectPrefix))
         {
            // A second enabled detect is logged and ends the loop, so only the first one's
            // settings apply.
            if (textLoc != '?')
            {
               abljem.log("Multiple Radio Button Detects enabled - only first one used");
               break;
            }
            textLoc           = getCharOr(detectPrefix+"TEXTLOC",'0');
            prefix = detectPrefix;
            // With TEXTLOC '2' the field-length limit defaults to 1; otherwise 0, which turns the
            // limit off.
            fieldLenMax       = getIntOr(detectPrefix+"FIELDLENMAX",textLoc == '2' ? 1 : 0);
            begRow            = getIntOr(detectPrefix+"STARTROW",5);
            begCol            = getIntOr(detectPrefix+"STARTCOL",1);
            endRow            = getIntOr(detectPrefix+"ENDROW",96);
            endCol            = getIntOr(detectPrefix+"ENDCOL",999);
            //  Rows above 50 and columns above 500 count back from the end
            if (begRow > 50)
               begRow            = popupRows - (99-begRow);
            if (endRow > 50)
               endRow            = popupRows - (99-endRow);
            if (begCol > 500)
               begCol            = popupColumns - (999-begCol);
            if (endCol > 500)
               endCol            = popupColumns - (999-endCol);
            //  Read the TEXTLOCA labels
            if (textLoc == '2')
            {
               labelPrefix = detectPrefix+"TEXTLOCA[";
               labelCount = 1;
               while(getNonEmpty(labelPrefix+labelCount+"]") != null)
                  labelCount++;
               labelCount--;
               // TEXTLOC '2' with no TEXTLOCA[1] label returns true without setting up any
               // buttons.
               if(labelCount < 1)
                  return true;
               labels = new String[labelCount];
               for(row = 1; row <= labelCount; row++)
                  labels[row-1] = getValueOr(labelPrefix+row+"]","");
            }
         }
      }
      //  Changes begRow,begCol,endRow,endCol to field row and col
      fieldBegRow    = begRow+rowOffset+1;
      fieldBegCol    = begCol+colOffset+1;
      fieldEndRow    = endRow+rowOffset+1;
      fieldEndCol    = endCol+colOffset+1;
      if (textLoc == '2')
         return setupRadioButtons(begRow,begCol,endRow,endCol,fieldBegRow,fieldBegCol,fieldEndRow,fieldEndCol,
                                  fieldLenMax,labels,patterns,opTypes,opCases, encChars,patternPrefixes,prefix);
      StylerField       prevFields[];
      StylerField       rightmostFields[];
      StylerField       prevField;
      StylerField       stylerField;
      StylerField       field;
      // Both arrays are indexed by field row, not by scan order.
      rightmostFields   = new StylerField[rowCount+1];
      prevFields        = new StylerField[rowCount+1];
      isBoth            = textLoc == '1';
      // When no detect was enabled, textLoc stays '?', the bounds stay 1, and neither left nor
      // both mode applies.
      isLeft            = textLoc == '0';

      //  Locate the rightmost field of each row in the range
      for (c=0;c<fields.length;c++)
      {
         field          = fields[c];
         if (field.row < fieldBegRow || field.row > fieldEndRow || field.col < fieldBegCol || field.col > fieldEndCol)
            continue;
         // A field row outside 0..rowCount makes the array index throw; the catch drops that field
         // rather than ending the scan.
         try
         {
            stylerField = rightmostFields[field.row];
            if (stylerField == null || field.col > stylerField.col) rightmostFields[field.row] = field;
         }
         catch (Throwable t)
         {
         }
      }
      //  Locate the field immediately before that field in each row
      if (isBoth)
         for (rBound=0,row=fieldBegRow;row<=fieldEndRow&&row<=rowCount;row++)
         {
            stylerField       = rightmostFields[row];
            if (stylerField == null) continue;
            for (c=0;c<fields.length;c++)
            {
               field          = fields[c];
               if (field.row == stylerField.row && field.col < stylerField.col)
                  if ((prevField=prevFields[row]) == null || field.col > prevField.col)
                     prevFields[row] = field;
            }
         }

      if(fieldLenMax > 0)
      {
         for(index = fieldBegRow; index <= fieldEndRow && index <= rowCount; index++)
         {
            // Fields longer than fieldLenMax are removed from both the rightmost and
            // previous-field tables.
            if((stylerField = rightmostFields[index]) != null && stylerField.length > fieldLenMax)
               rightmostFields[index] = null;
            if((stylerField = prevFields[index]) != null && stylerField.length > fieldLenMax)
               prevFields[index] = null;
         }
      }

      // The bounds on row keep it inside rightmostFields, which has rowCount+1 slots.
      for (row=fieldBegRow;row<=fieldEndRow&&row>=0&&row<=rowCount;row++)
         if ((stylerField=rightmostFields[row]) != null)
         {
            //  Skip fields of type 80
            if (stylerField.type == 80) continue;
            // Converts the field row back to the screen row used by findPattern.
            scanRow = row - rowOffset - 1;
            scanEndRow     = scanRow;
            scanStartCol   = 1;
            scanEndCol     = 1;
            prevField      = prevFields[row];
            if (isLeft)
            {
               // Text to the right of the field is scanned: from the field's screen column to
               // popupColumns.
               scanStartCol   = stylerField.col-colOffset-1+1;
               scanEndCol     = popupColumns;
            }
            if (isBoth)
            {
               // Text between the previous field's end (or fieldBegCol when there is none) and the
               // column before this field is scanned.
               scanStartCol   = (prevField == null ? fieldBegCol : prevField.col+prevField.length)-colOffset-1;
               scanEndCol     = stylerField.col-1-colOffset-1;
            }
            // Linear buffer offset of the scan start; row 3, column 10 with 80 columns gives
            // 2*80+9 = 169.
            pos            = (row-1)*columns+(scanStartCol+colOffset);
            for (c=0;c<patterns.length;c++)
            {
               //  Only non-blank patterns are used
               if (patterns[c].length() == 0) continue;

               int spanAttr = 0;
               int spanMode = 78;
               int countBlankFlag = 49;
               int wildCase = 48;
               int found = 0;
               int firstPos = 0;
               int matchPos;
               int scan;
               StringBuffer matchBuf = new StringBuffer();
               StringBuffer nameBuf = new StringBuffer();
               StringBuffer labelBuf = new StringBuffer();
               // Enclosing characters only take effect with TEXTLOC '2', so here they are logged
               // and ignored.
               if( encChars[c].length() > 0 )
               {
                  abljem.log("Enclosing characters \""+encChars[c]+"\" ignored with TEXTLOC not '2'");
               }

               scan = 0;
               while ((matchPos=findPattern(scan,countBlankFlag==48,patterns[c],spanAttr,'1',(char) spanMode,opCases[c],opTypes[c],(char) wildCase,scanRow,scanStartCol,scanEndRow,scanEndCol,matchBuf,nameBuf,labelBuf)) >= 0)
               {
                  if(firstPos == 0)
                     firstPos = matchPos;
                  found++;
                  scan = matchPos+(matchBuf.length()+1);
               }
               // A pattern found only once is not turned into an option set; the count pass
               // decides before any arrays are built.
               if(found > 1)
               {
                  stylerField.maxScroll = 0;
                  if(isBoth)
                  {
                     //  Save char offset associated with first position
                     stylerField.maxScroll -= stylerField.col-colOffset-1-scanStartCol-(firstPos-pos);
                  }

                  stylerField.optionStarts = new int[found];
                  stylerField.optionEnds = new int[found];
                  stylerField.optionNames = new String[found];
                  stylerField.optionLabels = new String[found];
                  if(patternPrefixes[c] != null)
                  {
                     setConditionByKey(patternPrefixes[c]);
                     // Nulling the pattern and detect prefixes makes each one reported by setConditionByKey
                     // at most once.
                     patternPrefixes[c] = null;
                  }
                  if(prefix != null)
                  {
                     setConditionByKey(prefix);
                     prefix = null;
                  }
                  int setupBlankFlag = 48;
                  int option = 0;
                  scan = 0;
                  while ((matchPos=findPattern(scan,setupBlankFlag==48,patterns[c],spanAttr,'1',(char) spanMode,opCases[c],opTypes[c],(char) wildCase,scanRow,scanStartCol,scanEndRow,scanEndCol,matchBuf,nameBuf,labelBuf)) >= 0)
                  {
                     if(option == 0)
                        stylerField.optionStarts[option] = 0;
                     else
                     {
                        // Each option's start is the previous start plus its label length plus
                        // four, so labels "Yes" then "No" start at 0 and 7.
                        stylerField.optionStarts[option] = stylerField.optionStarts[option-1]+2+stylerField.optionLabels[option-1].length()+2;
                     }
                     stylerField.optionNames[option] = nameBuf.toString();
                     label = labelBuf.toString();
                     // A trailing comma is cut from labels longer than one character, so a single
                     // "," is kept.
                     if(label.length() > 1 && label.charAt(label.length() - 1) == ',')
                        label = label.substring(0, label.length() - 1);
                     stylerField.optionLabels[option] = label;
                     option++;
                     scan = matchPos+(matchBuf.length()+1);
                  }
               }
            }
         }
      return true;
   }






/**
This procedure sets up radio buttons for the panel.
<p>
Indicator text is first located on the screen, then each location string is used to find runs of indicators
beside the fields that can hold a button.  A field with at least two indicators becomes a radio button field.
@param searchBegRow Start row of the area searched for indicators, passed to the span search.
@param searchBegCol Start column of the area searched for indicators, passed to the span search.
@param searchEndRow End row of the area searched for indicators, passed to the span search.
@param searchEndCol End column of the area searched for indicators, passed to the span search.
@param fieldBegRow Start row of the area as a field row; not used here.
@param minCol The leftmost column in which blanks beside an indicator are claimed.
@param fieldEndRow End row of the area as a field row; not used here.
@param maxCol The rightmost column in which blanks beside an indicator are claimed.
@param maxFieldLen The longest field that can hold a button, or 0 for any length.
@param locInd Location strings made of the digits 1-9 (keypad positions) around the field.
@param buttonInds The indicator text searched for on the screen, one entry per indicator set.
@param opTypes Per indicator set, the OPTYPE character passed to the span search as the wildcard kind.
@param opCases Per indicator set, the OPCASE character passed to the span search as the case rule.
@param minorSeparators Per indicator set: the first character is a separator allowed just before an indicator, the second is trimmed from the end of the label.
@param patternPrefixes Per indicator set, a setting prefix whose condition is set once when one of its buttons is set up.
@param detectPrefix A setting prefix whose condition is set once when the first button is set up.
@return false if the styler isn't active or the scan looped, else true.
*/


private boolean setupRadioButtons(
	int searchBegRow
	,int searchBegCol
	,int searchEndRow
	,int searchEndCol
	,int fieldBegRow
	,int minCol
	,int fieldEndRow
	,int maxCol
	,int maxFieldLen
	,String locInd[]
	,String buttonInds[]
	,char opTypes[]
	,char opCases[]
	,String minorSeparators[]
	,String[] patternPrefixes
	,String detectPrefix

){
/**
The base for numbering the found indicators; position values from here up index them.
 */
final int buttonBase=10;

	final int buttonTemp=1;	// An indicator that this byte is part of a likely or possible hit.
	final int buttonBlank=2;	// A blank next to an indicator.
final int buttonMinSep=3;	// A separator just before an indicator.

	final int fieldRest=-1;	// The later positions of a field.
	final int longFieldStart=-2;	// The first position of a field that is too long to hold a button.


	// Each slot holds 0 when unclaimed, 1-3 for the marker kinds above, buttonBase plus an index
	// into runs for a found indicator, -1 or -2 for field positions, or -(field index)-buttonBase
	// for the first position of a field that can hold a button.
	int posArray[]=new int[screenData.length];	// One slot per screen position.  Convenience array.

	Vector<StringBuffer> values=new Vector<StringBuffer>();
	Vector<StringBuffer> minorBuffers=new Vector<StringBuffer>();
	Vector<StringBuffer> runs=new Vector<StringBuffer>();
	Vector<Integer> locIndices=new Vector<Integer>();


	if(locInd==null)return(true);	// Nothing to do.
	if(!active)return(false);

	int candidateCount=0;
	for(int j=0; j<fields.length; j++){
			StylerField aField=fields[j];

			// Only fields short enough can hold a button.
			int posValue=longFieldStart;
			if(maxFieldLen==0 || aField.length<=maxFieldLen){
				// Field 3 is stored as -13 and decoded at the field lookup below as -10-(-13)=3,
				// so every candidate is at most -buttonBase.
				posValue=(-j-buttonBase);
				candidateCount++;
			}

		    posArray[aField.offset]=posValue;	// First field entry can be a button.
			for(int k=1, lim=aField.length; k<lim; k++){
			    posArray[aField.offset+k]=fieldRest;
			}
	}
	if(candidateCount==0)return(true);
	if(buttonInds==null)return(true);	// Nothing to do.

	int indCount=buttonInds.length;
	for(int l=0; l<indCount; l++){
		String curInd=buttonInds[l];
		if(curInd.length()==0)continue;
		// Convenience variables:
		int attribute=0;
		char searchMode='N';
		char opCase=opCases[l];
		boolean blankMatch=false;
		char opType=opTypes[l];
		char allowMasked='1';
		StringBuffer run=new StringBuffer();
		StringBuffer value=new StringBuffer();
		StringBuffer minor=new StringBuffer();
		char sepChar='\0';
		char trimChar='\0';
		String separators=minorSeparators[l];
		if(separators.length()>0)sepChar=separators.charAt(0);
		if(separators.length()>1)trimChar=separators.charAt(1);

		int startInd=0;
		int matchPos;
		while((matchPos=findPatternWithSeparator(startInd, blankMatch, curInd, attribute, allowMasked, searchMode, opCase, opType, '0', sepChar, searchBegRow, searchBegCol, searchEndRow, searchEndCol, run, value, minor))>=0){
			int bufferEnd=matchPos+run.length();
			// One-based column of the run start; with 80 columns, matchPos 165 gives 165-160+1=6.
			int bufStartCol=matchPos-matchPos/columns*columns+1;

			int curCol=bufStartCol+run.length();

			// Only runs whose positions are all still unclaimed are used.
			int j=matchPos;
			while(j<bufferEnd && posArray[j]==0)j++;
			if(j>=bufferEnd){
				// A single-character label is never trimmed, so it cannot become empty.
				if(minor.length()>1 && minor.charAt(minor.length()-1)==trimChar)minor.setLength(minor.length()-1);
				runs.addElement(run);
				values.addElement(value);
				minorBuffers.addElement(minor);
				locIndices.addElement(new Integer(l));

				int sepAdj=0;
				// The column check keeps the separator at or right of minCol.
				if(bufStartCol>minCol && screenData[matchPos-1]==(byte)sepChar && posArray[matchPos-1]==0){
					sepAdj=1;
					posArray[matchPos-1]=buttonMinSep;
				}

				// The first kept run is stored as 10, the second as 11, and so on.
				posArray[matchPos]=buttonBase+runs.size()-1;
				for(int k=matchPos+1; k<bufferEnd; k++)posArray[k]=buttonTemp;

				// Look for spaces to the left
				int m=bufStartCol-1-sepAdj;
				for(int n=matchPos-1-sepAdj; m>=minCol && screenData[n]==32 && posArray[n]==0; n--,m--)posArray[n]=buttonBlank;

				// And to the right ...
				m=curCol;
				for(int n=bufferEnd; m<=maxCol && screenData[n]==32 && posArray[n]==0; n++,m++)posArray[n]=buttonBlank;

				run=new StringBuffer();
				value=new StringBuffer();
				minor=new StringBuffer();
			}
			// A kept run has just been replaced by an empty buffer, so the search resumes one past
			// matchPos; a rejected run is skipped whole.
			startInd=matchPos+(run.length()+1);
		}
	}

	if(runs.size()==0)return(true);

	// Now, we need to find the radio buttons beside the fields.
	if(locInd==null)return(true);
	for(int l2=0, lim2=locInd.length; l2<lim2; l2++){
		String currentLoc=locInd[l2];
		int actLen=currentLoc==null?0:currentLoc.length();

		// 100 marks a digit absent from the location string; indexOf results are far below it.
		int actMinLine=100;
		int actMaxLine=100;
		int actMinCol=100;
		int actMaxCol=100;
		if(currentLoc==null)continue;
		if(actLen==0)continue;
		int actNums[]=new int[10];
		for(int j=1; j<=9; j++){
			int aPos=currentLoc.indexOf((char)('0'+j));
			actNums[j]=0;
			if(aPos<0){
				aPos=100;
			}
			actNums[j]=aPos;
		}

		// Digits 1, 4 and 7 place buttons left of the field, 3, 6 and 9 right of it; 1-3 look at
		// the line above, 7-9 at the line below.
		if(actNums[1]<actMinCol)actMinCol=actNums[1];
		if(actNums[4]<actMinCol)actMinCol=actNums[4];
		if(actNums[7]<actMinCol)actMinCol=actNums[7];

		if(actNums[3]<actMaxCol)actMaxCol=actNums[3];
		if(actNums[6]<actMaxCol)actMaxCol=actNums[6];
		if(actNums[9]<actMaxCol)actMaxCol=actNums[9];

		if(actNums[1]<actMinLine)actMinLine=actNums[1];
		if(actNums[2]<actMinLine)actMinLine=actNums[2];
		if(actNums[3]<actMinLine)actMinLine=actNums[3];

		if(actNums[7]<actMaxLine)actMaxLine=actNums[7];
		if(actNums[8]<actMaxLine)actMaxLine=actNums[8];
		if(actNums[9]<actMaxLine)actMaxLine=actNums[9];

		// Columns and rows are scanned upward or downward depending on which digit group comes
		// first; the end value itself is never visited.
		int b=actMinCol<actMaxCol?1:columns;
		int r=actMinLine<actMaxLine?1:rowCount;
		int eb=b==1?columns:1;
		int er=r==1?rowCount:1;
		int sb=b==1?1:-1;
		int sr=r==1?1:-1;


		int buttonSide=63;	// 'L' for buttons to the left of the field, 'R' for buttons to the right.
		if(actMinCol!=100)buttonSide=76;
		if(actMaxCol!=100)buttonSide=82;

		// This returns from the whole method, so later location strings are not processed.
		if(actMinCol!=100 && actMaxCol!=100){
			abljem.logMessage(new StringBuffer("Radio button location array \"").append(currentLoc).append("\" ignored - mixes left and right locations").toString());
			return(true);
		}

		int explCounter=0;
		for(int j=b; j!=eb; j+=sb){
			int colIndex=j-1;

			for(int q=r; q!=er; q+=sr){
				int rowIndex=q-1;

				explCounter++;
				// The count covers every cell visited for one location string; 24 rows by 80
				// columns gives 23*79=1817 visits.
				if(explCounter>5000){
					abljem.logMessage("PRB scan looped");
					return(false);
				}

				// Skip the edges of the screen area.
				if(rowIndex<=rowOffset)continue;
				if(rowIndex>=endRow)continue;
				if(colIndex<=colOffset)continue;
				if(colIndex>=endCol)continue;

				// Zero-based row and column give the screen offset, as in the button loop further
				// down.
				int actStart=rowIndex * columns + colIndex;
				// Only the first position of a field that can hold a button is of interest.
				if(posArray[actStart]>-buttonBase)continue;
				StylerField aField=fields[-buttonBase-posArray[actStart]];
				int fieldEnd=actStart+aField.length-1;
				int lastCol=aField.col-1+aField.length-1;

				int indicatorCount=0;	// Number of indicators found.
				int scanStart=0;
				int buttonCol=0;	// Column of the first indicator on each line.
				int runEnd=0;
				int runLimit=0;
				int minLine=0;
				int maxLine=0;

				if(buttonSide==76){scanStart=0;runEnd=aField.col;runLimit=0;}
				if(buttonSide==82){scanStart=aField.col+aField.length;runEnd=scanStart;runLimit=columns;}

				for(int locPos=0; locPos<actLen; locPos++){
					char ch=currentLoc.charAt(locPos);
					int firstHit=0;
					int rowOff=0;
					// A step of rowCount+1 takes the line out of range at once, so only one line
					// is scanned; rowOff -1 or 1 keeps moving up or down until a line has no hit.
					int rowStep=rowCount+1;	// Only the field's own line, unless a row offset is given.
					switch(ch){
						case '1':
							buttonSide=76;
							rowOff=-1;
							break;
						case '3':
							buttonSide=82;
							rowOff=-1;
							break;
						case '4':
							buttonSide=76;
							rowOff=0;
							break;
						case '6':
							buttonSide=82;
							rowOff=0;
							break;
						case '7':
							buttonSide=76;
							rowOff=1;
							break;
						case '9':
							buttonSide=82;
							rowOff=1;
							break;
						default:
							abljem.logMessage(new StringBuffer("Radio button location \"").append(ch).append("\" ignored - not supported").toString());
							break;
					}
					if(rowOff!=0)rowStep=rowOff;
					if(locPos==0){
						minLine=aField.row+rowOff;
						maxLine=minLine;
					}

					if(buttonSide==82){
						// Scan to the right, line by line.
						int line=aField.row+rowOff;
						while(line>=1 && line<=rowCount){
							int hitCol=0;
							int hits=0;
							int startCol=rowOff==0?scanStart:aField.col;
							int col=startCol;
							// The field offset plus the column distance plus whole lines for
							// rowOff.
							int pos=aField.offset+startCol-aField.col+rowOff*columns;
							while(col<=columns && col<=runLimit){
								int cell=posArray[pos];
								if(cell<=0){
									if(buttonCol!=0 && cell<0 && col<=runEnd)hitCol=0;
									break;
								}
								if(col<scanStart && cell!=buttonBlank || cell==buttonTemp && hitCol==0)break;
								if(cell>=buttonBase)hits++;
								if(cell>=buttonBase && hitCol==0)hitCol=col;
								if(cell!=buttonBlank && col>runEnd)runEnd=col;
								col++;
								pos++;
							}
							// Every line must have its first indicator in the same column as the
							// first line, so the buttons stay in one column.
							if(hitCol==0 || buttonCol!=0 && buttonCol!=hitCol)break;
							indicatorCount+=hits;
							if(buttonCol==0)buttonCol=hitCol;
							if(firstHit==0)firstHit=hitCol;
							// Later lines may not extend past where this line stopped.
							if(col<=runLimit)runLimit=col-1;
							if(runEnd>runLimit)runEnd=runLimit;
							if(line<minLine)minLine=line;
							if(line>maxLine)maxLine=line;
							line+=rowStep;
							rowOff+=rowStep;
						}
					}
					if(buttonSide==76){
						// Scan to the left, line by line.
						int line=aField.row+rowOff;
						while(line>=1 && line<=rowCount){
							int hitCol=0;
							int hits=0;
							int startCol=rowOff==0?aField.col-1:lastCol;
							int col=startCol;
							int pos=aField.offset+startCol-aField.col+rowOff*columns;
							while(col>=1 && col>=buttonCol){
								int cell=posArray[pos];
								if(cell<=0){
									if(buttonCol!=0 && cell<0 && col>=buttonCol)hitCol=0;
									break;
								}
								if(cell>=buttonBase && col>=aField.col)break;
								if(cell>=buttonBase)hits++;
								if(cell>=buttonBase)hitCol=col;
								col--;
								pos--;
							}
							if(hitCol==0 || buttonCol!=0 && buttonCol!=hitCol)break;
							indicatorCount+=hits;
							if(buttonCol==0)buttonCol=hitCol;
							if(firstHit==0)firstHit=hitCol;
							if(line<minLine)minLine=line;
							if(line>maxLine)maxLine=line;
							line+=rowStep;
							rowOff+=rowStep;
						}
					}
					// Any location digit without a hit drops the whole match for this field.
					if(firstHit==0){
						indicatorCount=0;
						buttonCol=0;
						break;
					}
				}

				// Two or more indicators are needed for a radio button field.
				if(buttonCol!=0 && indicatorCount>=2){
					int offset=aField.offset;
					// Clearing the field's slots stops later location strings from matching this
					// field again.
					for(int remaining=aField.length; remaining>0; remaining--){
						posArray[offset]=0;
						offset++;
					}

					blankRange(aField.offset-1, aField.offset+aField.length);

					aField.radio=true;

					// Set up the actual buttons.
					int bNum=0;
					int total=indicatorCount;
					aField.buttonCols=new int[total];
					aField.buttonRows=new int[total];
					aField.buttonValues=new String[total];
					aField.buttonLabels=new String[total];

					int colBase=0;
					if(buttonSide==82)colBase=buttonCol-aField.col;

					for(int line=minLine; line<=maxLine; line++){
						for(int col=buttonCol; col<=runEnd; col++){
							int cellPos=(line-1)*columns+(col-1);
							int slot=posArray[cellPos];
							if(slot>=buttonBase){
								// Extra indicators push bNum past total only so the count can be
								// logged below.
								if(bNum>=total){
									bNum++;
									break;
								}
								int idx=slot-buttonBase;
								int blankStart=cellPos;
								// A separator claimed just before the indicator is blanked
								// together with it.
								if(blankStart>1 && posArray[blankStart-1]==buttonMinSep){
									blankStart--;
									posArray[blankStart]=buttonTemp;
								}
								posArray[cellPos]=buttonTemp;
								// Blank out the indicator on the screen.
								for(int k=blankStart; k<posArray.length && posArray[k]==buttonTemp; k++){
									posArray[k]=0;
									screenData[k]=-96;
									attributes[k]=0;
								}

								// Right-side buttons are relative to the first button column, so
								// the first is 0; left-side ones are relative to the field column,
								// e.g. 10-20=-10.
								aField.buttonCols[bNum]=col-aField.col-colBase;
								aField.buttonRows[bNum]=line-aField.row;
								aField.buttonValues[bNum]=values.elementAt(idx).toString();
								String label=minorBuffers.elementAt(idx).toString();
								// A single-character label keeps its comma.
								if(label.length()>1 && label.charAt(label.length()-1)==',')label=label.substring(0,label.length()-1);
								aField.buttonLabels[bNum]=label;
								bNum++;
								if(locIndices.elementAt(idx)!=null){
									int locIndex=locIndices.elementAt(idx);
									// Each pattern's condition is set only once.
									if(patternPrefixes[locIndex]!=null){
										// Nulling the entry changes the caller's array, so each
										// condition is set at most once for the whole call, not once
										// per field.
										setConditionByKey(patternPrefixes[locIndex]);
										patternPrefixes[locIndex]=null;
									}
								}
								if(detectPrefix!=null){
									setConditionByKey(detectPrefix);
									detectPrefix=null;
								}
							}
						}
					}
					// The button arrays are cut to the number actually set up, so their lengths
					// always match.
					if(bNum<total){
						abljem.logMessage(new StringBuffer("Set up only ").append(bNum).append(" radio buttons, expecting ").append(total).toString());
						total=bNum;
						aField.buttonCols=utils.resizeInts(aField.buttonCols, total);
						aField.buttonRows=utils.resizeInts(aField.buttonRows, total);
						aField.buttonValues=utils.resizeStrings(aField.buttonValues, total);
						aField.buttonLabels=utils.resizeStrings(aField.buttonLabels, total);
					}
					if(bNum>total){
						abljem.logMessage(new StringBuffer("Set up only ").append(total).append(" radio buttons, found ").append(bNum).toString());
					}
				}
			}	// Each line
		}	// Each column
	}	// Each location array
	return(true);
	}


	private boolean scrapeComboBoxes(){

		String suiteName = getValue("*SCREEN.SUITE");
		int index = 0;
		
		// Stops at the first entry whose four coordinates add up to zero.
		while (++index > 0) {
			
			String prefix = "*SUITE[" + suiteName + "].COMBOBOX.DETECT[" + index + "].";
			
			if ((getInt(prefix + "STARTROW") + getInt(prefix + "STARTCOL")
					+ getInt(prefix + "ENDROW") + getInt(prefix + "ENDCOL") ) == 0) break;

			if (checkConditionByKey(prefix)) {
				
				char textloc = getCharOr(prefix + "TEXTLOC", '0');    //0=right, 1=left
				String sepChrs = getValueOr(prefix + "SEPCHRS", ",");
				int sepCount = sepChrs.length();
				char openBracket = '\0';
				char closeBracket = '\0';
				String encChrs = getValueOr(prefix + "ENCCHRS", "");
				if (encChrs.length() > 0) openBracket = encChrs.charAt(0);
				if (encChrs.length() > 1) closeBracket = encChrs.charAt(1);
				char requireBrackets = getCharOr(prefix + "RQRENCCHRS", '0');
				char minOpt = getCharOr(prefix + "MINOPT", '0');
				
				int rowStart = getIntOr(prefix + "STARTROW", 5);
				int colStart = getIntOr(prefix + "STARTCOL", 1);
				int rowEnd = getIntOr(prefix + "ENDROW", 96);
				int colEnd = getIntOr(prefix + "ENDCOL", 999);
								
				// Values above 50 count back from popupRows, so 99 gives popupRows and 96 gives
				// popupRows - 3. Columns above 500 count back from popupColumns in the same way: 999
				// with popupColumns 80 gives 80.
				if (rowStart > 50) rowStart = popupRows - (99 - rowStart);
				if (rowEnd  > 50) rowEnd = popupRows - (99 - rowEnd);
				if (colStart > 500) colStart = popupColumns - (999 - colStart);
				if (colEnd > 500) colEnd = popupColumns - (999 - colEnd);
				
				// Turns screen-relative positions into 1-based rows and columns that include the
				// offsets.
				rowStart += rowOffset + 1;
				colStart += colOffset + 1;
				rowEnd   += rowOffset + 1;
				colEnd   += colOffset + 1;
				
				StylerField rightmostField[] = new StylerField[rowCount + 1];  // nb ignore index zero
				StylerField precedingField[] = new StylerField[rowCount + 1];   // nb ignore index zero
				
				boolean textOnLeft = textloc == '1';
				boolean textOnRight = textloc == '0';
				if (textOnLeft == false && textOnRight == false) textOnRight = true;

				// rightmost field on each row within the nominated area
				for(int i=0;i < fields.length;i++) {
					StylerField field = fields[i];
					if (field.row >= rowStart && field.row <= rowEnd && field.col >= colStart && field.col <= colEnd) {
						try {
							StylerField prevField = rightmostField[field.row];
							if (prevField == null || field.col > prevField.col) {
								rightmostField[field.row] = field;
							}
						} catch (Throwable t) { ;}
					}
				}
				// precedingField keeps the nearest field to the left of that rightmost field, marking
				// where left-hand text begins.
				if (textOnLeft) {  // we are also interested in the previous field on the row
					for(int row = rowStart;row <= rowEnd && row >= 0 && row <= rowCount;row++) {
						StylerField field = rightmostField[row];
						if (field != null) {
							for(int i=0;i < fields.length;i++) {
								StylerField prevField = fields[i];
								if (prevField.row == field.row && prevField.col < field.col) {
									StylerField lastPrev = precedingField[row];
									if (lastPrev == null || prevField.col > lastPrev.col) {
										precedingField[row] = prevField;
									}
								}
							}
						}
					}
				}
				int comboCount = 0;
				// Rows outside 0..rowCount are never indexed.
				for(int row = rowStart;row <= rowEnd && row >= 0 && row <= rowCount;row++) {
					StylerField field = rightmostField[row];
					if (field != null && field.type != 'P' ) {
						int popupRow = row - rowOffset - 1 ;
						int popupRowEnd = popupRow;
						int textCol = 1;
						int textColEnd = 1;
						StylerField prevField = precedingField[row];
						int startIndex = 0;
						int endIndex = 0;
						int encStart = 0;
						int encEnd = 0;
						if (textOnRight) {
							textCol = field.col - colOffset - 1 + field.length - 1;
							textColEnd = popupColumns;
							// Buffer span from just after the field to the end of its row. With 80
							// columns, row 3 and a field at col 10 of length 5, this is 174 to
							// 240.
							startIndex = ((row-1) * columns) + (field.col -1 + field.length);
							endIndex   = ((row-1) * columns + columns);
							// Only the first opening bracket after the field is used, paired with
							// the first closing bracket after it.
							for(int i=startIndex;i<endIndex;i++) {
								if (screenData[i] == openBracket) {
									for(int j=i+1;j<endIndex;j++) {
										if (screenData[j] == closeBracket) {
											encStart = i; encEnd = j + 1;
											break;
										}
									}
									break;
								}
							}
						}
						if (textOnLeft) {
							if (prevField == null) {
								textCol = colStart;
							}
							else {
								textCol = prevField.col + prevField.length;
							}
							textColEnd = field.col - 1;
							startIndex = ((row-1) * columns) + textCol;
							endIndex = ((row-1) * columns + field.col - 1);
							for(int i=endIndex-1;i>startIndex;i--) {
								if (screenData[i] == closeBracket) {
									for(int j=i-1;j>startIndex;j--) {
										if (screenData[j] == openBracket) {
											encStart = j; encEnd = i + 1;
											break;
										}
									}
									break;
								}
							}
							// The search takes columns inside the popup, as for text on the right.
							textCol -= colOffset + 1;
							textColEnd -= colOffset + 1;
						}
						// With RQRENCCHRS '1', rows without a bracket pair are skipped. A bracket
						// at buffer offset 0 counts as absent.
						if (requireBrackets == '1' && (encStart <= 0 || encEnd <= 0)) continue;
						if (encStart > 0 && encEnd > 0) {
							textCol += encStart - startIndex;
							textColEnd -= endIndex - encEnd;
							startIndex = encStart;
							endIndex = encEnd;
						}
						// Leading blanks are skipped. A row whose text is all blank is left alone.
						while(startIndex < endIndex && screenData[startIndex] == ' ') { startIndex++; textCol++; }
						if (startIndex >= endIndex) continue;
						byte separator;
						// One SEPCHRS character is used as given. With several, the one earliest
						// in SEPCHRS that occurs in the text wins. If none occurs, the row is
						// skipped.
						switch(sepCount) {
							case 0:
								separator = ',';
								break;
							case 1:
								separator = (byte) sepChrs.charAt(0);
								break;
							default:
								{
									int j = sepCount;
									for(int i=startIndex;i<endIndex;i++) {
										int k = sepChrs.indexOf((char) screenData[i]);
										if (k >= 0 && k < j) {
											j = k;
										}
									}
									if (j != sepCount) {
										separator = (byte) sepChrs.charAt(j);
										break;
									}
									continue;
								}
						}
						// If the text starts with the opening bracket, that bracket becomes the
						// leading separator. Otherwise the byte just before the text is
						// overwritten, so the first option is also preceded by a separator.
						boolean startsWithBracket = openBracket != '\0' && screenData[startIndex] == openBracket;
						if (!startsWithBracket) {
							startIndex --;
						}
						// original bytes that get replaced by separators, so they can be put back
						byte[] savedBytes = new byte[endIndex - startIndex];
						savedBytes[0] = screenData[startIndex];
						screenData[startIndex] = separator;
						for(int i=startIndex+1;i<endIndex;i++) {
							byte ch = screenData[i];
							if (startsWithBracket && ch == closeBracket) {
								savedBytes[i-startIndex] = ch;
								screenData[i] = 32;
								endIndex = i + 1;
								break;
							}
							if (ch == separator) {
								savedBytes[i-startIndex] = ch;
								screenData[i] = separator;
							}
						}
						String sepText = String.valueOf((char) separator);
						StringBuffer matchBuffer = new StringBuffer();
						StringBuffer infoBuffer = new StringBuffer();
						StringBuffer optionBuffer = new StringBuffer();
						int optionCount = 0;
						boolean truncated = false;
						int pos;
						// First pass only counts options. Each search resumes just past the
						// previous match.
						for(int i = 0; (pos = findPattern(i, false, sepText, 0, '1', 'N', '0', '0', '0', popupRow, textCol, popupRowEnd, textColEnd, matchBuffer, infoBuffer, optionBuffer)) >= 0; i = pos + matchBuffer.length()) {
							String option = optionBuffer.toString();
							truncated = option.length() > 3 && option.substring(option.length() - 3).equals("...");
							optionCount++;
						}
						// Restore when there are fewer than two options. Exactly two are kept only
						// if the last option ends in "..." or MINOPT is '1'. Three or more are
						// always kept.
						if (optionCount <= 2 && (optionCount != 2 || !truncated && minOpt != '1')) {
							// too few options: put the original characters back
							for(int i=startIndex;i<endIndex;i++) {
								byte ch = savedBytes[i-startIndex];
								if (ch != 0) {
									screenData[i] = ch;
								}
							}
						}
						else {
							// The DETECT condition is set once, on the first combo found for this
							// entry.
							if (++comboCount == 1) {
								setConditionByKey(prefix);
							}
							// Sized from the counting pass, but blank options are dropped, so
							// trailing entries can stay null.
							field.options = new String[optionCount];
							int optionIndex = 0;
							for(int i = 0; (pos = findPattern(i, true, sepText, 0, '1', 'N', '0', '0', '0', popupRow, textCol, popupRowEnd, textColEnd, matchBuffer, infoBuffer, optionBuffer)) >= 0; i = pos + matchBuffer.length()) {
								String option = optionBuffer.toString();
								int optionLen = option.length();
								if (optionLen > 3 && option.substring(optionLen - 3).equals("...")) {
									option = option.substring(0, optionLen - 3);
								}
								option = option.trim();
								if (option.length() > 0) {
									field.options[optionIndex] = option;
									optionIndex++;
								}
							}
							// When the list was bracketed, moves the text between the field and
							// the bracket right by up to two bytes. This leaves the two bytes
							// starting one past the field's end blank.
							if (textOnRight && encStart > 0 && encEnd > 0) {
								// shift the text between the field and the bracketed list to the right
								int shift = 0;
								int fieldEnd = field.offset + field.length;
								fieldEnd++;
								if (screenData[fieldEnd] != 32) {
									shift = 2;
								}
								else {
									fieldEnd++;
									if (screenData[fieldEnd] != 32) {
										shift = 1;
									}
								}
								if (shift > 0) {
									int from = encStart - 1;
									int to = from + shift;
									for(; from >= fieldEnd; from--) {
										screenData[to] = screenData[from];
										screenData[from] = 32;
										to--;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Any Exception from scrapeLinks is logged and reported as false, so the caller carries on.
	 */
	private boolean scrapeLinksSafely(){
		try {
			return scrapeLinks();
		} catch(Exception e) {
			abljem.log("scrape_links failed");
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean scrapeLinks(){
		String suiteName = getValue("*SCREEN.SUITE");
		int index = 0;

		// links with no DETECT condition (ie manually specified location/value)
		if (active) {
			while (++index > 0) {
				String prefix = "*SUITE[" + suiteName + "].LINK.FIELD[" + index + "].";
				String varName = getNonEmpty(prefix + "NAME");
				if (varName == null) break;
				if (checkConditionByKey(prefix)) {
					char lnkVarSource = getCharOr(prefix + "SOURCE", '0');
					if (lnkVarSource == '0') {				
						String value = getNonEmpty(prefix + "VALUE");
						styleTarget.setVariable(varName, value);
						setConditionByKey(prefix);
						continue;
					}
					else if (lnkVarSource == '1') {
						int rowStart = getIntOr(prefix + "VALROW", 0);
						int colStart = getIntOr(prefix + "VALCOL", 0);
						int textLen = getIntOr(prefix + "VALLEN", 0);
						if (rowStart > 50) rowStart = popupRows - (99 - rowStart);
						if (colStart > 500) colStart = popupColumns - (999 - colStart);
						rowStart += rowOffset + 1;
						colStart += colOffset + 1;
						// Positions off the screen skip the entry without setting its condition.
						if (rowStart < 1 || rowStart > rowCount) continue;
						if (colStart < 1 || colStart > columns) continue;
						if (textLen < 1) continue;
						int offset = (rowStart -1) * columns + (colStart - 1);
						// The condition is set before the field lookup, so it holds even when the
						// value comes from an input field.
						setConditionByKey(prefix);
						// If the position lies in an input field, the field carries the variable
						// instead. Each field can carry only one variable.
						StylerField field = fieldAt(offset);
						if (field != null) {
							if (field.urlVariable != null) {
								abljem.log(prefix + " attempt to use field at " + field.row + "," + field.col + " for URL variable " + varName + " ignored, already being used for " + field.urlVariable);
								continue;
							}
							field.urlVariable = varName;
							if (field.row != rowStart || field.col != colStart || field.length != textLen) {
								abljem.log(prefix + " screen row=" + rowStart + " col=" + colStart + " len=" + textLen + " treated as input field at " + field.row + "," + field.col + " len=" + field.length);
							}
							continue;
						}
						// Clamps the length so the read stops at the end of the buffer.
						if (screenData.length <= (offset + textLen))
							textLen = screenData.length - offset;
						// The hibyte argument 0 maps each byte to a char with a zero high byte.
						String value = utils.cleanText(new String(screenData, 0, offset, textLen));
						styleTarget.setVariable(varName, value);
					}
				}
			}
		}
		// generic link detection
		
		index = 0;
		while (++index > 0) {			
			String prefix = "*SUITE[" + suiteName + "].LINK.DETECT[" + index + "].";
			String text = getValue(prefix + "TEXT");
			// DSPATR defaults to 0 when TEXT is set and -1 otherwise, so the loop ends at the
			// first entry with neither.
			int linkAttr = getIntOr(prefix + "DSPATR", text.length() > 0 ? 0: -1);
			char textUse = getCharOr(prefix + "TEXTUSE", '4');
			if (linkAttr == -1) break;
			
			if (linkAttr == 0 && text.length() == 0) {
				continue;   // no attribute-less link can be specified unless text also specified
			}
			if (checkConditionByKey(prefix)) {
				char textCase = getCharOr(prefix + "TEXTCASE", '0');
				char textInc = getCharOr(prefix + "TEXTINC", '0');
				char useHidden = getCharOr(prefix + "USEHIDDEN", '1');
				char inputLoc = getCharOr(prefix + "INPUTLOCA", '0');
				int inputMax = getIntOr(prefix + "INPUTMAX", 0);
				int inputMin = getIntOr(prefix + "INPUTMIN", 0);
				
				String inputParam = getNonEmpty(prefix + "INPUTHSM");
				String inputDefault = getValue(prefix + "INPUTDFT");
				char buttonRel = getCharOr(prefix + "BUTTONREL", '0');
				char buttonLoc = getCharOr(prefix + "BUTTONLOCA", '0');
				
				String imageRef = getNonEmpty(prefix + "BUTTONREFNAM");
				char textLink = getCharOr(prefix + "TEXTLINK", buttonRel == '0' ? '1' : '0');
				int dataAttr = getIntOr(prefix + "DATA[1].DSPATR", 0);
				char dataLoc = getCharOr(prefix + "DATA[1].LOC", '0');
				String dataName = getValueOr(prefix + "DATA[1].NAME", "DATA1");

				int rowStart = getIntOr(prefix + "STARTROW", 5);
				int colStart = getIntOr(prefix + "STARTCOL", 1);
				int rowEnd = getIntOr(prefix + "ENDROW", 96);
				int colEnd = getIntOr(prefix + "ENDCOL", 999);
				
				if (rowStart > 50) rowStart = popupRows - (99 - rowStart);
				if (rowEnd  > 50) rowEnd = popupRows - (99 - rowEnd);
				if (colStart > 500) colStart = popupColumns - (999 - colStart);
				if (colEnd > 500) colEnd = popupColumns - (999 - colEnd);

				if (buttonRel == '0') {
					int count = 0;
					for (int row=rowStart;row <= rowEnd;row++) {		         
						int startIndex = (row + rowOffset) * columns + (colStart + colOffset);
						int endIndex = startIndex + colEnd - colStart;
						for (int i = startIndex;i < endIndex;i++) {     
							if (attributes[i] == linkAttr && screenData[i] != 32) {
								int runStart = i;
								int runLen = 0;
								for (; i <= endIndex && attributes[i] == linkAttr; i++) {
									runLen++;
								}	            
								// The condition is set only on the first link addLink accepts.
								if (addLink(runStart, runLen, dataAttr, dataLoc, dataName, inputLoc, inputMax, inputMin, inputParam, inputDefault, textLink, buttonRel, buttonLoc, imageRef) && ++count == 1) {
									setConditionByKey(prefix);
								}
							}
						}
					}
					continue;
				}				
				StringBuffer matchText = new StringBuffer();
				int count = 0;
				int pos;
				for(int i = 0; (pos = findPattern(i, false, text, linkAttr, useHidden, textUse, textCase, '0', '0', rowStart, colStart, rowEnd, colEnd, matchText, null, null)) >= 0; i = pos + matchText.length()) {
					if (addLink(pos, matchText.length(), dataAttr, dataLoc, dataName, inputLoc, inputMax, inputMin, inputParam, inputDefault, textLink, buttonRel, buttonLoc, imageRef) && ++count == 1) {
						setConditionByKey(prefix);
					}
					// The text is blanked only after addLink has read it.
					if (textInc == '0') blankRange(pos, matchText);
				}
			}
		}

		index = 0;
		while (++index > 0) {
			String prefix = "*SUITE[" + suiteName + "].LINK.AUTOLINK[" + index + "].";
			// Ends at the first entry with no TRIGGER. Trigger '0' gives "*OD", no SBMKEY gives
			// "*OS", and otherwise the validated key code is used.
			char trigger = getCharOr(prefix + "TRIGGER", '?');
			if (trigger == '?') break;
			if (checkConditionByKey(prefix)) {
				String sbmKey = getValueOr(prefix + "SBMKEY", "").trim();
				String varName = getValueOr(prefix + "NAME", "AUTO");
				String value = getValueOr(prefix + "VALUE", "");
				String entry;
				if (trigger == '0') {
					entry = "*OD";
				}
				else if (sbmKey.length() == 0) {
					entry = "*OS";
				}
				else {
					entry = validateKeyCode(sbmKey, prefix + "SBMKEY");
				}
				// The value is URL-encoded with the platform default encoding.
				entry += "LNKVAR:" + varName + "=" + URLEncoder.encode(value);
				entries.addElement(entry);
			}
		}

		return true;
	}
	


   private boolean addLink(int index, int len, int dataAttr, char dataLoc, String dataName, char inputLoc, int inputMax, int inputMin, String inputParam, String inputDefault, char textLink, char buttonRel, char buttonLoc, String imageRef) {
      // The zero high byte makes each screen byte one char.
      String s = new String(screenData, 0, index, len);
      int col = (index % columns) + 1;
      String trimmed = s.trim();
      int length = trimmed.length();
      // Row and column come from the trimmed text's own position: with 80 columns, index 165 and "
      // Help " give trimIndex 167, row 3, column 8.
      int trimIndex = index + s.indexOf(trimmed);
      int row = (trimIndex / columns) + 1;
      int trimCol = (trimIndex % columns) + 1;
      String args = "LNKVAR:" + "TEXT=" + URLEncoder.encode(trimmed);

      try {
         args += buildLinkParam(dataAttr, dataLoc, dataName, index, len, col);
         }
      catch (Throwable t) {
         abljem.log("add_link_data threw " + t);
         }

      // A plain link needs neither a button nor a highlighted range
      if (buttonRel == '0' && textLink == '0') {
         EmuRange range = new EmuRange();
         range.type = 'L';
         range.row = row;
         range.col = trimCol;
         range.start = ((range.row - 1) * columns) + (range.col - 1);
         range.length = trimmed.length();
         // inputLoc is ignored for a plain link.
         if (inputLoc != '0')
            abljem.log("Ignored input field for simple link at row " + row + ", col " + trimCol);
         range.event = new Event(this, Event.ACTION_EVENT, new StyleEventArg(args));
         ranges.addIfNoOverlap(range);
         return true;
         }
      Image imageOn = null, imageOff = null;
      StylerField linkedField = null;
      if (inputLoc != '0') {
         linkedField = findFieldInRange(index, inputLoc, inputMax, inputMin);
         // A link with an inputLoc whose field is not found is dropped only when inputMin is
         // positive; otherwise it is added without a field.
         if (linkedField == null && inputMin > 0)
            return false;
         }
      if (inputParam != null && inputParam.length() > 0) {
         if (linkedField != null)
            args += "&" + inputParam + '=' + URLEncoder.encode(StyleEventArg.fieldMarker);
         else if (inputDefault != null)
            args += "&" + inputParam + '=' + URLEncoder.encode(inputDefault);
         }
      // Button position: beside the linked field or beside the link text
      int buttonRow, buttonCol;
      if (buttonRel == '2' && linkedField != null) {
         buttonRow = linkedField.row;
         // The button sits two columns left of the field, or with buttonLoc '6' two columns after
         // its last character.
         buttonCol = linkedField.col - 2;
         if (buttonLoc == '6')
            buttonCol = linkedField.col + linkedField.length + 2;
         }
      else {
         buttonRow = row;
         buttonCol = trimCol - 1;
         if (buttonLoc == '6')
            buttonCol = trimCol + length;
         }

      // Button images
      if (imageRef != null && imageRef.length() > 0) {
         // Scans *IMAGE[1], *IMAGE[2] and on until a REFNAM is missing; the first name matching
         // imageRef, ignoring case, supplies both images.
         for (int imageNo = 1; ; imageNo++) {
            String prefix = "*IMAGE[" + imageNo + "].";
            String refnam = getNonEmpty(prefix + "REFNAM");
            if (refnam == null)
               break;
            if (refnam.equalsIgnoreCase(imageRef)) {
               imageOn = getImage(getNonEmpty(prefix + "URL[1]"));
               imageOff = getImage(getNonEmpty(prefix + "URL[2]"));
               break;
               }
            }
         }

      Event ev = new Event(this, Event.ACTION_EVENT, new StyleEventArg(args));
      if (buttonRel != '0') {
         EmuButton button = new EmuButton(styleTarget, buttonRow, buttonCol, ev, imageOn, imageOff);
         if (linkedField != null) {
            button.argX = linkedField.row;
            button.argY = linkedField.col;
            }
         buttons.addElement(button);
         }
      if (textLink == '1') {
         EmuRange range = new EmuRange();
         range.type = 'L';
         range.row = row;
         range.col = trimCol;
         range.start = (range.row - 1) * columns + (range.col - 1);
         range.length = trimmed.length();
         range.event = ev;
         // put returns any range it displaced. When that was an 'M' range, the two are merged and
         // the old range's linked item is given the new event argument.
         EmuRange old = ranges.put(range);
         if (old != null && old.type == 'M') {
            range.merge(old);
            if (old.target != null)
               old.target.style = (StyleEventArg) ev.arg;
            }
         }
      return true;
      }

   private String buildLinkParam(int dataAttr, char dataLoc, String dataName, int index, int len, int col) {
      int stepsLeft, pos;
      int scanStart, scanEnd;
      int dir;
      int start = 0, end = 0;
      if (!active)
         return "";
      if (dataAttr == 0)
         return "";
      // col is the 1-based column of index, and scanEnd is an exclusive bound. Backward, it stops
      // just before the row's first cell; forward, at the first cell of the next row. The scan
      // never leaves the link's row.
      switch (dataLoc) {
         case '1':
            dir = -1;
            scanStart = index - 1;
            scanEnd = index - col;
            break;
         default:
            dir = 1;
            scanStart = index + len;
            scanEnd = index + columns - col + 1;
            break;
         }
      // Attribute 0 cells neither start nor end the run. The first dataAttr cell starts it and
      // the first cell with another attribute ends it. The stepsLeft counter only caps the loop at
      // bufferSize2 steps.
      for (pos = scanStart, stepsLeft = bufferSize2; pos != scanEnd; pos += dir) {
         if (end != 0)
            break;
         if (--stepsLeft <= 0)
            break;
         if (attributes[pos] == 0) {
            // unattributed positions are skipped
            }
         else if (attributes[pos] == dataAttr) {
            if (start == 0)
               start = pos;
            }
         else {
            if (start != 0 && end == 0) {
               end = pos;
               break;
               }
            }
         }
      if (start == 0) {
         return "";
         }
      else if (end == 0)
         end = scanEnd;
      // A backward scan finds the run from its right end, so both bounds shift by one to form a
      // forward half-open range: start 50 and end 45 become 46 and 51, covering 46 to 50.
      if (end < start) {
         int swap = start + 1;
         start = end + 1;
         end = swap;
         }
      String s = new String(screenData, 0, start, end - start).trim();
      if (s.length() > 0)
         s = "&" + dataName + "=" + URLEncoder.encode(s);
      return s;
      }

   // Each spec holds 8 border characters, the attribute character, then the usechr and ignund flags
   private String[] readPopupSpecs() {
      int entry = 0;
      String entries[] = new String[100];
      int specLength = 8;
      for (entry = 0; entry < entries.length; entry++) {
         String prefix = borderPrefix + (entry + 1) + "].";
         String border = getValue(prefix + "border");
         String dspatr = getValue(prefix + "dspatr");
         boolean usechr = getBoolean(prefix + "usechr", true);
         boolean ignund = getBoolean(prefix + "ignund", false);
         // The list ends at the first entry with neither border nor dspatr.
         if (border.length() == 0 && dspatr.length() == 0)
            break;
         // Entries failing their condition leave a null slot, which findPopup skips.
         if (!checkConditionByKey(prefix))
            continue;
         if (border.length() > specLength)
            border = border.substring(0, specLength);
         // Borders are cut or space-padded to 8 characters: 0 top-left, 1 top, 3 left, 4 right, 5
         // bottom-left, 6 bottom, 7 bottom-right.
         if (border.length() < specLength)
            border = border.concat("        ".substring(border.length()));
         byte attr = 0;
         if ((attr = (byte) utils.parseAttributes(dspatr)) == 0)
            attr = 63;
         entries[entry] = border.concat(String.valueOf(StylerUtils.toChar(attr))).concat((usechr) ? "1" : "0").concat((ignund) ? "1" : "0");
         }
      if (entry == 0) {
         // When no spec was read, a built-in spec is used whose '?' means no attribute test.
         entries[0] = "...::...?10";
         entry++;
         }
      String specs[] = new String[entry];
      System.arraycopy(entries, 0, specs, 0, entry);
      return specs;
      }

   // Copies the screen buffers and loads the *CONDITION[n] definitions from the style settings
   private void loadConditions() {

      bodyBytes = new byte[screenData.length];
      System.arraycopy(screenData, 0, bodyBytes, 0, screenData.length);

      bodyMarks = new byte[attributes.length];
      System.arraycopy(attributes, 0, bodyMarks, 0, attributes.length);

      conditions = new StylerConditionVector();
      // The dummy fills index 0 so condition t is element t.
      conditions.addCondition(new StylerCondition(0, "StylerDummyIndexZero"));
      for (int t = 0; ++t > 0;) {
         final String prefix = "*CONDITION[" + t + "].";
         String ref = getNonEmpty(prefix + "REFERENCE");
         // REFERENCE takes precedence over NAME.
         if (ref == null)
            ref = getValue(prefix + "NAME");
         StylerCondition condition = new StylerCondition(t, ref);
         // The list ends at the first condition with no TEXTSTAGE.
         if ((condition.mode = getCharOr(prefix + "TEXTSTAGE".toUpperCase(), '?')) == '?')
            break;
         condition.debug = getBoolean(prefix + "TRACE".toUpperCase(), false);
         condition.searchText = getValue(prefix + "TEXT".toUpperCase());
         condition.searchOp = getCharOr(prefix + "TEXTUSE".toUpperCase(), '4');
         condition.searchAttr = getIntOr(prefix + "TEXTATR".toUpperCase(), 0);
         condition.searchCase = getCharOr(prefix + "TEXTCASE".toUpperCase(), '0');
         condition.fromRow = getIntOr(prefix + "STARTROW".toUpperCase(), 1);
         condition.fromCol = getIntOr(prefix + "STARTCOL".toUpperCase(), 1);
         // Without limits a condition covers rows 1 to 99 and columns 1 to 999.
         condition.toRow = getIntOr(prefix + "ENDROW".toUpperCase(), 99);
         condition.toCol = getIntOr(prefix + "ENDCOL".toUpperCase(), 999);

         condition.negated = getCharOr(prefix + "COMBINE".toUpperCase(), '1');

         if (getCharOr(prefix + "FRMPAT".toUpperCase(), '0') == '1')
            condition.patternValue = new StylerBoolean(false);

         for (int item = 1; ; ++item) {
            String ifPrefix = prefix + "IF[" + item + "].";
            // Tests are read until an INDEX of 0.
            int index = getInt(ifPrefix + "INDEX".toUpperCase());
            if (index == 0)
               break;
            boolean wanted = getBoolean(ifPrefix + "TRUEFALSE".toUpperCase(), true);
            StylerBoolean test = new StylerBoolean(wanted, index);
            condition.subConditions.addElement(test);
            }

         conditions.addElement(condition);
         if (condition.debug)
            abljem.log(condition.name + " loaded");
         } // end for each condition
      }

   private Point loadPopupOrigin() {
      int originRow = currentRow;
      int originCol = colLimit;
      int e = 0;
      while (++e > 0) {
         String prefix = "*POPUPWIN.ORIGIN[" + e + "].";
         int rowSetting = getIntOr(prefix + "ROW", 0);
         int colSetting = getIntOr(prefix + "COL", 0);
         // The list ends when ROW and COL are both zero. The first entry passing its condition
         // wins, and a zero ROW or COL alone falls back to the cursor.
         if (rowSetting == 0 && colSetting == 0)
            break;
         if (!checkConditionByKey(prefix))
            continue;
         if (rowSetting == 0)
            originRow = currentRow;
         else
            originRow = rowSetting;
         if (colSetting == 0)
            originCol = colLimit;
         else
            originCol = colSetting;
         setConditionByKey(prefix);
         break;
         }
      return new Point(originRow, originCol);
      }

   private int findPopup(int originRow, int originCol) {
      String specs[] = readPopupSpecs();
      int specCount = specs.length;
      int popupLevel = 0;
      int specNo = 0;
      int specIndex;
      // Only the first spec that finds both corners is used; offsets are reset per spec so a
      // partial match is not carried over.
      for (specIndex = 0; specIndex < specCount && popupLevel == 0; specIndex++) {
         if (specs[specIndex] == null)
            continue;
         endCol = -1;
         endRow = -1;
         colOffset = -1;
         rowOffset = -1;
         String spec = specs[specIndex];
         // Character 8 is the attribute, 9 the usechr flag and 10 the ignund flag; attribute 63
         // means the attribute is not compared.
         boolean ignoreChars = spec.charAt(9) == '0';
         boolean ignoreUnderline = spec.charAt(10) == '1';
         byte attr = (byte) spec.charAt(8);
         if (attr == 63)
            attr = 0;
         // A spec checking neither characters nor attribute would match any cell, so it is
         // skipped.
         if (attr == 0 && ignoreChars) {
            abljem.log("Ignored popup detection specifying no attribute or characters");
            continue;
            }

         // Look left along the cursor row for the left border, then up that column for the top-left corner
         byte leftBorder = (byte) spec.charAt(3);
         int c = originCol - 1;
      find_a_corner:
         while (c >= 0) {
            int r = originRow - 1;
            while (c >= 0) {
               int i = r * columns + c;
               StylerField fld = fieldAt(i);
               if (fld != null) {
                  // An input field is jumped over whole, landing just left of its start.
                  c -= i - fld.offset;
                  c--;
                  continue;
                  }
               if (!ignoreChars && chars[i] != leftBorder || attr != 0 && attributes[i] != attr) {
                  c--;
                  continue;
                  }
               break;
               }
            if (c >= 0) {
               // Going up, cells that still show the left border keep the search going. Any other
               // non-corner cell abandons this column and scanning resumes further left.
               for (; r >= 0; r--) {
                  int i = r * columns + c;
                  if (fieldAt(i) != null)
                     break;
                  // The corner must be followed by the top border character, and neither may lie
                  // in a field.
                  if (!ignoreChars && chars[i] != spec.charAt(0) || attr != 0 && attributes[i] != attr
                        || !ignoreChars && chars[i + 1] != spec.charAt(1)
                        || attr != 0 && attributes[i + 1] != attr || fieldAt(i + 1) != null) {
                     if (!ignoreChars && chars[i] != leftBorder || attr != 0 && attributes[i] != attr)
                        break;
                     continue;
                     }
                  rowOffset = r;
                  colOffset = c;
                  break find_a_corner;
                  }
               }
            c--;
            }

         if (rowOffset < 0 || colOffset < 0)
            continue;

         // Look right along the cursor row for the right border, then down that column for the bottom-right corner
         byte rightBorder = (byte) spec.charAt(4);
      find_an_end:
         for (c = originCol - 1; c < columns; c++) {
            int r = originRow - 1;
            for (; c < columns; c++) {
               int i = r * columns + c;
               StylerField fld = fieldAt(i);
               if (fld != null)
                  c += fld.offset + fld.length - 1 - i;
               else if ((ignoreChars || chars[i] == rightBorder) && (attr == 0 || attributes[i] == attr))
                  break;
               }
            if (c >= columns)
               continue;
            // With ignund set, bottom-row attributes may also carry bit 4.
            byte underlinedAttr = ignoreUnderline ? (byte) (attr | 4) : attr;
            for (; r < rowCount; r++) {
               int i = r * columns;
               int leftIndex = i + colOffset;
               int rightIndex = i + c;
               if (fieldAt(rightIndex) != null)
                  break;
               // The bottom row is accepted when the bottom-right cell matches and either the cell
               // left of it is a bottom border cell, or it is a space with the bottom-left corner
               // and the border beside it matching.
               if (!ignoreChars && chars[rightIndex] != spec.charAt(7)
                     || attr != 0 && attributes[rightIndex] != attr && attributes[rightIndex] != underlinedAttr || (chars[rightIndex - 1] != 32
                     || !ignoreChars && chars[leftIndex] != spec.charAt(5)
                     || attr != 0 && attributes[leftIndex] != attr && attributes[leftIndex] != underlinedAttr
                     || !ignoreChars && chars[leftIndex + 1] != spec.charAt(6)
                     || attr != 0 && attributes[leftIndex + 1] != attr && attributes[leftIndex + 1] != underlinedAttr || fieldAt(leftIndex + 1) != null)
                     && (!ignoreChars && chars[rightIndex - 1] != spec.charAt(6)
                     || attr != 0 && attributes[rightIndex - 1] != attr && attributes[rightIndex - 1] != underlinedAttr || fieldAt(rightIndex - 1) != null)) {
                  // Cells that still show the right border keep the downward search going;
                  // anything else ends it for this column.
                  if (!ignoreChars && chars[rightIndex] != rightBorder || attr != 0 && attributes[rightIndex] != attr && attributes[rightIndex] != underlinedAttr)
                     break;
                  continue;
                  }
               popupLevel = 1;
               specNo = specIndex + 1;
               endRow = r;
               endCol = c;
               break find_an_end;
               }
            }
         }
      if (popupLevel == 1) {
         // The loop counter has already moved past the matched spec, so specIndex here equals
         // specNo, the 1-based number used in the border keys.
         setConditionByKey(borderPrefix + (specIndex) + "].");
         // Inner size of the popup: top-left at row 4, column 9 and bottom-right at row 10, column
         // 40 give 5 rows and 30 columns.
         popupRows = endRow - rowOffset - 1;
         popupColumns = endCol - colOffset - 1;
         int col = colOffset;
         // Count the top borders of further popups above this one
         for (int row = rowOffset - 1; row >= 0; row--) {
            int i = row * columns + col + 3;
            if (fieldAt(i) != null)
               continue;
            for (int k = 0; k < specCount; k++) {
               if (specs[k] == null || specs[k].charAt(9) == '0')
                  continue;
               byte specAttr = (byte) specs[k].charAt(8);
               byte topChar = (byte) specs[k].charAt(1);
               // A space top character is skipped since blank rows would all match; attribute 63
               // skips the attribute test.
               if (topChar != 32 && chars[i] == topChar && chars[i + 1] == topChar && chars[i + 2] == topChar
                     && (specAttr == 63 || attributes[i] == specAttr && attributes[i + 1] == specAttr && attributes[i + 2] == specAttr)
                     && fieldAt(i + 1) == null && fieldAt(i + 2) == null) {
                  popupLevel++;
                  break;
                  }
               }
            }
         }
      else {
         // With no popup the bounds cover the whole screen.
         resetPopup();
         popupLevel = 0;
         }
      setPopup(popupLevel, specNo);

      return popupLevel;
      }

   private void resetPopup() {
      rowOffset = -1;
      endRow = rowCount;
      colOffset = -1;
      endCol = columns;
      popupRows = rowCount;
      popupColumns = columns;
      }

   private void markFieldRows() {
      // Rows index the array directly, so only 0-based rows 0 to 26 can be marked; others throw and
      // are skipped. The field at index count is never marked.
      blockedRows = new boolean[27];
      if (fields != null) {
         for (int i = 0; i < fields.length; i++) {
            if (i != count) {
               try {
                  blockedRows[fields[i].row - 1] = true;
                  }
               catch (Throwable t) {
                  // rows outside the table are ignored
                  }
               }
            }
         return;
         }
      }

   private void markInverseRows() {
      String suite = getValue("*SCREEN.SUITE");
      reverseSpacing = getCharOr("*SUITE[" + suite + "].PANELS.INCREVSPC", '0') == '1';
      for (int row = rowOffset + 1; row < endRow; row++) {
         // '?' means no run yet, 'Y' a run of bit-0x01 cells holding only blanks, 'N' such a run
         // with other characters. A row is flagged when a 'Y' run meets a cell without the bit or
         // the right border.
         int state = '?';
         for (int x = colOffset + 1, i = row * columns + x; x < endCol; x++, i++) {
            byte ch = screenData[i];
            if ((attributes[i] & 0x01) == 0x01) {
               if (state == '?')
                  state = 'Y';
               if (ch != 32)
                  state = 'N';
               continue;
               }
            if (state == 'Y')
               break;
            else
               state = '?';
            }
         if (state == 'Y')
            inverseRows[row] = true;
         }
      }

   private StylerField fieldAt(int i) {
      for (int x = 0; x < fields.length; x++) {
         StylerField f = fields[x];
         // The first field covering i wins; its end is exclusive.
         if (i >= f.offset && i < f.offset + f.length)
            return f;
         }
      return null;
      }

   private void moveCursorOutOfField() {
      for (int b = 0; b < fields.length; b++) {
         StylerField f = fields[b];
         // Positions offset through offset+length count as inside, one past the field's end.
         if (b != count && f.bypass && cursorIndex >= f.offset && cursorIndex <= f.offset + f.length) {
            int steps = 0;
            // Searches the following fields, wrapping via nb = -1, for the first that is not
            // bypass and whose type is not 80 ('P').
            for (int nb = b + 1; nb != b && steps < fields.length; nb++, steps++) {
               if (nb >= fields.length)
                  nb = -1;
               else {
                  StylerField next = fields[nb];
                  if (!next.bypass && next.type != 80) {
                     currentRow = next.row;
                     colLimit = next.col;
                     // Row and column are 1-based and the index 0-based: row 3, column 10 with 80
                     // columns gives 169.
                     cursorIndex = (currentRow - 1) * columns + (colLimit - 1);
                     return;
                     }
                  }
               }
            // With no such field the cursor goes to the top-left and cursorReset is set.
            currentRow = 1;
            colLimit = 1;
            cursorIndex = 0;
            cursorReset = true;
            }
         }
      }

   private void loadDefaults() {
      setIntValue("*RULE.MAX_DEPTH", 100);

      setValue("*MENU.BTNFRG", "0,0,0");
      setValue("*MENU.BTNBKG", "191,191,191");
      }

	private void setPopLevel(int level)
	{
		setIntValue("*SCREEN.POPLVL", level);
	}

	private void setPopup(int level, int border)
	{
		setPopLevel(level);
		setIntValue("*SCREEN.POPBDR", border);
		setIntValue("*SCREEN.ROWS",popupRows);
		setIntValue("*SCREEN.COLS",popupColumns);
		setIntValue("*SCREEN.POPROW1",rowOffset+1);
		setIntValue("*SCREEN.POPCOL1", colOffset+1);
		setIntValue("*SCREEN.POPROW2",endRow+1);
		setIntValue("*SCREEN.POPCOL2", endCol+1);
	}

	private boolean readWindow()
	{
		if (enhanced == null)
			return false;
		int level = enhanced.getWindowLevel();
		if (level == 0)
			return false;
		Enhanced.DdsWindow window = enhanced.getWindow();
		popupRows = window.rows;
		popupColumns = window.cols + 2;
		// The window position is a linear cell index, split here into a 0-based row and column.
		// For example, 410 with 80 columns gives row 5 and column 10.
		rowOffset = window.position / columns;
		colOffset = window.position % columns;
		
		endRow = rowOffset + popupRows + 1;
		endCol = colOffset + popupColumns + 1;
		// setPopup writes these fields back through setVar as 1-based values, and setVar subtracts
		// one again. The fields therefore end up unchanged.
		setPopup( level,  0);
		return true;
	}
	/**
		Set up using a setting read from a configuration file.

		@param  setting  text retrieved from a file or editor region.
	*/
	private int applySetting(String setting, URL urlBase)
	{
		return parseSetting(setting, true, urlBase);
	}

	/**
		Set up using a setting read from a configuration file.

		@param  setting  text retrieved from a file or editor region.
	*/

	private int parseSetting(String setting, boolean noExpand, URL urlBase)
	{
		String value = "";
		String varName = "";
		if ( setting == null || setting.equals(""))
			return -1;
	
		int iequal = setting.indexOf('=');
		if ( iequal != -1 )
		{
			varName = setting.substring(0, iequal);
			value = setting.substring(iequal+1);
		}
		else
		{
			varName = setting;
			// A bare name with no '=' is stored as "1", so getBoolean reads it as true.
			value = "1";
		}
		varName = varName.toUpperCase().trim();
		// The name from a setting always gets a leading '*', so "SCREEN.ROWS=24" sets
		// *SCREEN.ROWS.
		String fullName = "*" + varName;

		StylerBoolean quoted = new StylerBoolean();
		value = unquote(value, quoted);

		// A quoted value forces noExpand. It is then stored exactly as written, with no evaluation
		// and none of the *RULE, *SCREEN or *DEBUG side effects in setVar.
		if ( quoted.get())
			noExpand = true;

		if (backslashEscapes && value.indexOf('\\') >= 0)
			value = utils.convertBackslashes(value, varName);
		// Image and font URL settings are resolved against urlBase, so relative paths in the file
		// refer to its location.
		if (varName.indexOf("URL") >= 0 && 
			( varName.indexOf("IMG") >= 0 || varName.indexOf("IMAGE") >= 0 ||  
			varName.startsWith("FONT")) && urlBase != null )
			value = resolveRelative(urlBase, value).toString();

		return this.setVar(fullName, value, noExpand, false);

	}
	
	private int setNewValue(String varName, String value)
	{	
		String test = getNonEmpty(varName);
		// Returns -2 and leaves the variable alone if it already holds a non-empty value.
		if ( test == null )
			return setValue(varName, value);
		return -2;
	}

	private int setRawValue(String varName, String value)
	{
		return this.setVar(varName, value, true, false);
	}

	private int setValue(String varName, String value)
	{
		return setVar(varName, value, false, false);
	}

	private int setIntValue(String varName, int value)
	{
		return this.setVar(varName, Integer.toString(value), false, false);
	}

	/**
		Save a variable's value in a hashtable.

		@param  varName           a string starting with "$", "*", or "&".
		@param  value             the value (not evaluated if noExpand is true)
		@param  noExpand          Whether the value should not be expanded.
		@param  extract           passed on as the extract flag when the value is evaluated.
		@return the length of the value set.  -1 if varName is null or empty.
	*/
	private int setVar(String varName, String value, boolean noExpand, boolean extract)
	{
		if ( varName == null || varName.equals("") )
			return -1;

		if (value == null) 
			value = "";
		String var = varName.toUpperCase().trim();
		if (debugFetch == 1)
			abljem.log("*DEBUG setval: " + var + "='" + value + "'");
		// '$' and '&' are dropped so that all three prefixes share one key space. '*' is kept,
		// which keeps system variables apart from user ones.
		if (var.startsWith("$") || var.startsWith("&"))
			var = var.substring(1);
		if (noExpand)
		{
			variables.put(var, value);
			return value.length();
		}
		value = evaluate(value, extract);
		// Only names starting with '*' are checked for special meanings. Those names are still
		// stored in the table afterwards.
		if (!var.startsWith("*"))
		{
			variables.put(var, value);
			return value.length();
		}

		if (var.equals("*RULE.MAX_DEPTH"))
			maxCallDepth = utils.parseInt(value);
		else if (var.startsWith("*SCREEN."))
		{
			if (var.equals("*SCREEN.CMDLINE.FIELD"))
				setCurrentField(utils.parseInt(value) - 1);
			else if (var.equals("*SCREEN.ROWS"))
				popupRows = utils.parseInt( value);
			else if (var.equals("*SCREEN.COLS"))
				popupColumns = utils.parseInt( value);
			else if (var.startsWith("*SCREEN.POP"))
			{
				// POP row and column values arrive 1-based and are kept 0-based in the fields.
				if (var.equals("*SCREEN.POPROW1"))
					rowOffset = utils.parseInt(value) -1;
				else if (var.equals("*SCREEN.POPCOL1"))
					colOffset = utils.parseInt(value) -1;
				else if (var.equals("*SCREEN.POPROW2"))
					endRow = utils.parseInt(value) - 1;
				else if (var.equals("*SCREEN.POPCOL2"))
					endCol = utils.parseInt(value) - 1;
			}	
		} else if (var.startsWith("*DEBUG."))
		{
			if (var.equals("*DEBUG.DEBUG"))
				debugFetch = utils.parseInt( value);
			else if (var.equals("*DEBUG.TRACE"))
				traceRuleset = value;
			else if (var.equals("*DEBUG.TRACEALL"))
				traceAll = utils.parseInt( value);
			else if (var.equals("*DEBUG.WATCH"))
				watchVariable = value;
			else if (var.equals("*DEBUG.WATCHALL"))
				watchAll = utils.parseInt( value);
			else if (var.equals("*DEBUG.LISTVARS"))
				listVars = utils.parseInt(value);
		}
		variables.put(var, value);
		return value.length();
	}

	/**
		Get the non-empty value of a variable, checked as a key code.

		@param  varName  a string beginning with $, *, or &
		@return the checked value of the variable.
	*/
	private String getKeyValue(String varName)
	{
		String result = null;
	
		result = getNonEmpty(varName);
		// A null from an empty variable passes through checkKey unchanged.
		return checkKey(result, varName + "=" + result);
	}

	/**
		Get the value of a variable.

		@param  varName  a string beginning with &, $, or *.
		@return the value of the variable, or null if it's empty.
	*/
	private String getNonEmpty(String varName)
	{
		String result = getValue(varName);
		return (result.equals("")) ? null : result;
	}

	private String getValue(String varName)
	{
		return evaluate(varName, false);
	}

	/**
		Get the value or default.

		@param  varName  the name of the variable
		@param  defaultValue  the value returned if the variable is empty
		@return The retrieved value or defaultValue.
	*/
	private String getValueOr(String varName, String defaultValue)
	{
		String value = evaluate(varName, false);
		if (value == null || value.equals("") )
			value =  defaultValue;
		return value;
	}

	/**
		Get the value of a variable, or the string itself if it is not a
		variable reference.

		@param  varName  the name of the variable.
		@param  extract  whether matched screen fields are consumed.
		@return the value of the variable, or the string itself if it is not a variable reference.
	*/
	private String evaluate(String varName, boolean extract)
	{
		return evaluateVar(varName, extract, 0);
	}
	
	/**
		Evaluate a variable, a *LIT= literal or a *SCREEN region, with an
		optional %start,length substring suffix.
	
		@param varName the name of the variable
		@param extract extract matching field when attribute is specified
		@param attr field attribute to match, or 0 for none
		@return the value, or "" if it could not be read
	*/
	private String evaluateVar(String varName, boolean extract, int attr)
	{
		if (varName == null || varName.equals(""))
			return "";
		String varSuffix = "";
		if (!varName.startsWith("$") && !varName.startsWith("&"))
		{
			// A name without '$', '&' or '*' is a literal and is returned as written, with no %
			// substring applied.
			if (!varName.startsWith("*"))
				return varName;
		}
		else
		{
			varName = varName.substring(1);
		}
		varName = varName.trim();
		String originalName = varName;
		varName = varName.toUpperCase();
		
		String value;
		// The literal keeps its original case because it is taken from originalName. One pair of
		// matching outer quotes is removed, and no % suffix is applied.
		if (varName.startsWith("*LIT="))
		{
			varName = originalName.substring(5);
			if (varName.length() > 1)
			{
				char q = varName.charAt(0);
				if ( q == '"' && q == varName.charAt(
					varName.length() - 1) || q == '\'' && q == varName.charAt(
					varName.length() - 1))
					varName = varName.substring(1, varName.length() - 1);
			}
			return varName;
		}
		//
		// Extract variable name and possible offset, index or substring param
		//
		int iPercent = varName.indexOf('%');
		// The part after '%' is a substring spec such as "3,4". The part before it is the name
		// being looked up.
		if ( iPercent != -1)
		{
			varSuffix = varName.substring(iPercent + 1);
			varName = varName.substring(0, iPercent);
		}
		//
		//  Translate field names to values
		//
		if (varName.equals("*SCREEN"))
		{
			value = new String("");
			// Offsets below -1 would put the region before the buffer start. -1 is allowed because
			// one is added when the index is built.
			if (rowOffset < -1)
				rowOffset = -1;
			if (colOffset < -1)
				colOffset = -1;
			if (endRow > rowCount)
				endRow = rowCount;
			if (endCol > columns)
				endCol = columns;
			try
			{
				int regLimit = popupRows * popupColumns;
				int[] startLength = parseOffsetLength(regLimit, varSuffix);
				varSuffix = "";
				int offset = startLength[0] / popupColumns;
				int x = startLength[0] - ( offset * popupColumns );
				int length = startLength[1];
				// A region read never wraps onto the next row. With x 15 and length 10 in a
				// 20-column region, length becomes 5.
				if (x + length > popupColumns)
					length = popupColumns - x;

				// Converts the region-relative cell to an absolute buffer index. With rowOffset 4,
				// colOffset 9, columns 80, popupColumns 20 and suffix "25,10", the start is 24,
				// giving region row 1 and x 4. The index is then (4+1+1)*80 + (9+1+4) = 494.
				offset = (rowOffset + 1 + offset) * columns + (colOffset + 1 + x);
				if (offset < 0)
				{
					abljem.log(originalName + " offset "+offset+" negative");
					return "";
				}
				else if ( offset + length > Math.min(chars.length, screenData.length) ) 
				{
					abljem.log(originalName + " " + (offset + length) + " goes beyond screen end");
					return "";
				}
				else if ( attr != 0 )
				{
					// Skips to the first cell carrying attr. The field then runs on while cells
					// keep that attribute or hold a blank, so embedded spaces stay in the value.
					while (length > 0 && attr != attributes[offset] )
					{
						offset++;
						length--;
					}
					if ( length <= 0)
						return "";
					int i = 1;
					while (i < length && ( attr == attributes[offset+i] || chars[offset+i] == ' ' ))
					{
						i++;
					}
					length = i;
					// Extraction zeroes the matched attributes, and those of a blank just before
					// the field, so the same field is not matched again by a later lookup.
					if ( extract )
					{
						if ( offset > 0 && chars[offset-1] == ' ')
							attributes[offset-1] = 0;
						for ( int j = offset, L = length ; L > 0; L--)
							attributes[j++] = 0;
					}
				}
				// The four-argument String constructor takes each byte as the low eight bits of a
				// char with a zero high byte, so this reads count bytes of the screen buffer
				// starting at offset.
				value = new String(chars, 0, offset, length);
				if ( extract )
					blankRange(offset, offset + length);
			}
			catch (Exception e)
			{
				abljem.log(originalName + " failed: " + e);
				return "";
			}
		}
		else if (varName.startsWith("*SCREEN["))
		{
			int bracketEnd = varName.indexOf(']');
			String rowSpec = "1";
			if (bracketEnd != -1)
			{
				rowSpec = varName.substring(8, bracketEnd);
				varName.substring(0, 8);
			}
			if (rowOffset < -1)
				rowOffset = -1;
			if (colOffset < -1)
				colOffset = -1;
			if (endRow > rowCount)
				endRow = rowCount;
			if (endCol > columns)
				endCol = columns;
			try
			{
				int offset, length,i,x;
				offset = getInt(rowSpec);
				int[] startLength = parseIntPair(varSuffix);
				varSuffix = "";
				x = startLength[0];
				length = startLength[1];
				// Rows above 50 count up from the bottom of the region: 99 is row popupRows and
				// 98 is the row above it. Columns above 500 count back from the right edge in the
				// same way, with 999 meaning popupColumns.
				if ( offset > 50 )
					offset = popupRows - (99 - offset);
				if ( x > 500 )
					x = popupColumns - (999 - x);

				// Here x is 1-based, so x + length may reach popupColumns + 1 but not pass it.
				if (x + length > popupColumns + 1)
					length = popupColumns - x + 1;
				offset += rowOffset;
				x += colOffset;
				offset = offset * columns + x;
				if (offset < 0)
				{
					abljem.log(originalName + " offset "+offset+" negative");
					return "";
				}
				else if ( offset + length > Math.min(chars.length, screenData.length) ) 
				{
					abljem.log(originalName + " " + (offset + length) + " goes beyond screen end");
					return "";
				}
				else if ( attr != 0 )
				{
					while (length > 0 && attr != attributes[offset] )
					{
						offset++;
						length--;
					}
					if ( length <= 0)
						return "";
					i = 1;
					while (i < length && ( attr == attributes[offset+i] || chars[offset+i] == ' ' ))
					{
						i++;
					}
					length = i;
					if ( extract )
					{
						if ( offset > 0 && chars[offset-1] == ' ')
							attributes[offset-1] = 0;
						for ( int j = offset, L = length ; L > 0; L--)
							attributes[j++] = 0;
					}
				}
				value = new String(chars, 0, offset, length);
				if ( extract )
					blankRange(offset, offset + length);
			}
			catch (Exception e)
			{
				abljem.log(originalName + " failed: " + e);
				return "";
			}
		}
		else
		{
			// The name is already upper-cased here, which matches the upper-cased keys stored by
			// setVar.
			value = variables.get(varName);
		}
		if (!varSuffix.equals(""))
			value = substringSpec(value, varSuffix);

		return value;
	}

	private String getVariable(String varName)
	{
		return variables.lookup(varName);
	}

	/**
		Get the value of a variable with one leading zero removed.

		@param  varName  the name of the variable
		@return The value as returned by stripLeadingZero, or null if that is
		       empty.
	*/
	private String getNumberOrNull(String varName)
	{
		String result = stripLeadingZero(varName);
		return (result.equals("")) ? null : result;
	}

	/**
		Get the value of a variable with one leading zero removed.

		@param  varName  the name of the variable
		@return The value without its first leading zero, or "" if a second
		       leading zero follows.
	*/
	private String stripLeadingZero(String varName)
	{
		String value = null;
		value = getValue(varName);
		// "05" becomes "5". "0" and "00" both become "", which makes getNumberOrNull return null
		// for them.
		if (value.length() > 1 && value.charAt(0) == '0')
			value = value.substring( 1);
		if (value.length() > 0 && value.charAt(0) == '0')
			value = "";
		return value;
	}

	/**
		Get the first character of the value of a string.

		@param  varName  the name of the variable
		@return The first character of varName's value, or the NUL character if
		       varName is empty or null.
	*/
	private char getChar(String varName)
	{
		return getCharOr(varName, '\0');
	}

	/**
		Get the first character of the value of a string.

		@param  varName  the name of the variable
		@return The first character of varName's value, or defaultValue if
		       varName is empty or null.
	*/
	private char getCharOr(String varName, char defaultValue)
	{
		char result = defaultValue;
		if ( varName != null && !varName.equals(""))
		{
			String val = getValue(varName);
			if ( !val.equals(""))
				result = val.charAt(0);
		}
		return result;
	}

	/**
		Get the char value (first character only) of a string as a boolean.

		@param  varName  the name of the variable
		@param  defaultValue  what the value should be if neither 0 nor 1 or
		                      the variable is empty.
	*/
	private boolean getBoolean(String varName, boolean defaultValue)
	{
		boolean result = defaultValue;
		char ch;

		ch = getChar(varName);
		// Only the first character counts: "0" is false and "1" is true. Anything else, including
		// an empty value, returns the default.
		if (ch == '0')
			result = false;
		else if (ch == '1')
			result = true;
		return result;
	}

	/**
		Get a number value as a double.

		@param  varName  the name of the variable
		@return The value of varName (as a double), or 0.
	*/
	private double getDouble(String varName)
	{
		return getDoubleOr(varName, 0.0);
	}

	/**
		Get a number value as a double.

		@param  varName  the name of the variable
		@param  defaultValue  an associated return value
		@return The value of varName (as a double), or defaultValue if varName
		       is empty.
	*/
	private double getDoubleOr(String varName, double defaultValue)
	{
		String value;
		double result = defaultValue;

		if ( varName != null && !varName.equals(""))
		{
			value = getValue(varName);
			if ( !value.equals(""))
				result = utils.parseDouble( value);
		}
		return result;
	}

	/**
		Get a number value as an int.

		@param  varName  the name of the variable
		@return The value of varName (as an int), or 0.
	*/
	private int getInt(String varName)
	{
		return getIntOr(varName, 0);
	}

	/**
		Get a number value as an int.

		@param  varName  the name of the variable
		@param  defaultValue  an associated return value
		@return The value of varName (as an int), or defaultValue if varName is
		       empty.
	*/
	private int getIntOr(String varName, int defaultValue)
	{
		String value;
		int result = defaultValue;

		if ( varName != null && !varName.equals(""))
		{
			value = getValue(varName);
			if ( !value.equals(""))
				result = utils.parseInt( value);
		}
		return result;
	}

	/**
	  Get a pen by the 1-based index held in a variable.

	  @param  varName  the name of the variable
	  @return The requested pen, or null if the index is below 1 or out of range.
	*/
	private pen getPen(String varName)
	{
		return getPenOr(varName, null);
	}

	/**
	  Get a pen by the 1-based index held in a variable.

	  @param  varName  the name of the variable
	  @return The requested pen, or defaultValue if the index is below 1 or
		       out of range.
	*/
	private pen getPenOr(String varName, pen defaultValue)
	{
		// Pens are numbered from 1, so a value of 0, or an empty variable, returns the default.
		int index = getInt(varName) - 1;
		if (index < 0 )
			return defaultValue;
		try
		{
			return pens.penAt(index);
		}
		catch (Exception e)
		{
			abljem.log(varName + ": " + index + " out of range.");

			return defaultValue;
		}
	}
	//
	// parse "first[,second]" into two ints
	//
	private int[] parseIntPair(String args)
	{
		int[] pair = new int[2];
		pair[0] = pair[1] = 0;
		int length = 0;
		String offStr;
		int iComma = args.indexOf(',');	
		if ( iComma >= 0 ) 
		{
			length = utils.parseInt(args.substring(iComma + 1));
			offStr = args.substring(0,iComma);
		}
		else
		{
			offStr = args;
		}
	
		pair[0] = utils.parseInt(offStr);
		pair[1] = length;
		return pair;
	}
	/**
		Parse an offsetLength argument.
		
		@param  regLimit  the size of the region.
		@param  args      a 1-based start, optionally followed by a comma and a length.
		@return the 0-based start and the length, limited to the region.
	*/
	private int[] parseOffsetLength(int regLimit, String args)
	{
		int[] startLength = new int[2];
		startLength[0] = startLength[1] = 0;
		
		// An empty region yields start 0 and length 0, whatever the arguments.
		if ( regLimit < 1 )
			return startLength;
		int length = 0;
		String offStr;
		int iComma = args.indexOf(',');	
		if ( iComma >= 0 ) 
		{
			length = utils.parseInt(args.substring(iComma + 1));
			offStr = args.substring(0,iComma);
		}
		else
		{
			offStr = args;
		}
	
		int start = utils.parseInt(offStr);
	
		if ( start < 1 )
		{
			abljem.log("getOffsetLength start index "+start+" out of bounds.");
			start = 1;
		}
	
		// Without a length, or with one that overruns the region, the range runs to the region
		// end. With regLimit 100, "10" gives start 9 and length 91, and "95,10" gives start 94 and
		// length 6.
		if ( iComma < 0 || start - 1 + length > regLimit )
			length = regLimit - start + 1;
	
		startLength[0] = start - 1;
		startLength[1] = length;
		return startLength;
	}
	/**
		Cut a substring from an argument.

		@param  value the value from which a substring is to be taken.
		@param  args  a 1-based start, optionally followed by a comma and a length.
	*/
	private String substringSpec(String value, String args)
	{
		if ( value == null || value.equals(""))
			return "";
	
		int length = 0;
		String substr;
		int start, iComma;
		String startStr = args;
	
		substr = value;
	
		iComma = args.indexOf(',');
	
		if ( iComma >= 0 )
		{
			length = utils.parseInt(args.substring(iComma + 1));
			startStr = args.substring(0,iComma);
		}
	
		start = utils.parseInt(startStr);
		if ( start < 1 )
		{
			abljem.log("getSubstr start index "+start+" out of bounds.");
			start = 1;
		}
		// "ABCDEF" with "2,3" gives "BCD". If the start is past the end, the computed length is
		// negative, substring throws, and the whole argument is returned.
		if ( iComma < 0 || start - 1 + length > value.length() )
			length = value.length() - start + 1;
	
		try
		{
			substr = value.substring(start - 1, start - 1 + length);
		}
		catch (Exception e)
		{
			abljem.log("getSubstr invalid parameters: "+value+"%"+args+":"+e);
		}
		return substr;
	}
	/**
		True if the character is a decimal digit.
	 */
	private boolean isDigit(char ch)
	{
		return Character.getType(ch) == Character.DECIMAL_DIGIT_NUMBER;
	} // isDigit()	

	/**
		Strip quotes or comments from value.

		@param  value    the string to be examined.
		@param  quoted   set to true if value was quoted.
		@return the string, unquoted and with any trailing comments removed.
	*/
	private String unquote(String value, StylerBoolean quoted)
	{
		int loc;
		char quote;
	
		if ( quoted != null )
			quoted.set( false);
		if ( value == null )
			return value;

		value =  value.trim();
		// A one-character value is returned trimmed but otherwise unchanged, even when it is a
		// quote.
		if ( value.length() > 1 )
		{
			quote = value.charAt(0);
			if ( quote != '"' && quote != '\'')
			{
				// Only unquoted values treat ';' as the start of a trailing comment.
				int i = value.indexOf(';');
				if (i >= 0)
				{
					value = value.substring(0, i).trim();
				}
			}
			else
			{
				loc = 1;
				// Inside quotes, a doubled quote stands for one quote, and the text ends at the
				// first single one. For example, 'it''s' ;x yields it's. If no closing quote is
				// found, the rest after the opening quote is kept.
				while (0 < (loc = value.indexOf(quote, loc)) )
				{
					if (loc < value.length() - 1 && value.charAt(loc + 1) == quote)
					{
						value = value.substring(0, loc).concat(value.substring(loc + 1));
					}
					else
					{
						value = value.substring(0, loc);
						break;
					}
				loc++;
				}
				if (value.length() > 0)
					value = value.substring(1);
				if ( quoted != null )
					quoted.set( true);
			}
		}
	
		return value;
	}
	/**
		If our value exists but is not quoted and its length implies it may
		be an orphan keycode, check it for validity.

		@param  value  the value.
		@param  msg    the context shown in the error message if value is not
		               a valid keycode.
		@return the value, or "ENT" if it was checked and found invalid.
	*/
	private String checkKey(String value, String msg)
	{
		int length = 0;
	
		if ( value == null)
			return value;
	
		length = value.length();
		if ( length > 7 )
		{
			String prefix = value.substring(0, 7).toUpperCase();
			if ( prefix.equals("LNKVAR:"))
				return value;
			else if ( prefix.equals("LNKURL:"))
				return value;
		}
		// Quoted values, and values whose fourth character is a space, are not treated as key
		// codes.
		if ( length > 0 && "'\"".indexOf(value.charAt(0)) >= 0 
			|| length > 3 && value.charAt(3) == ' ')
			return value;
		else
			return validateKeyCode(value, msg);
	}
	/**
		Check for a valid keycode string.

		@param  value  the value.
		@param  msg    the context shown in the error message if value is not
		               a valid keycode.
		@return the validated value, or "ENT" if it is not valid.
	*/
	private String validateKeyCode(String value, String msg)
	{
		if ( value == null)
			return value;

		// Accepts F01 to F24, MA1 to MA3 and the listed abbreviations, case-insensitively. Any
		// other value, including any length other than three, becomes "ENT".
		if (value.length() == 3 )
		{
			value = value.toUpperCase();
			switch (value.charAt(0))
			{
			case 'F': 
				if (isDigit(value.charAt(1)) && isDigit(value.charAt(2)))
				{
					int code = utils.parseInt(value.substring(1));
					if (code >= 1 && code <= 24)
						return value;
				}
				break;
			case 'M':
				if (value.charAt(1) == 'A' && isDigit(value.charAt(2)))
				{
					int code = utils.parseInt(value.substring(2));
					if (code >= 1 && code <= 3)
						return value;
				}
				break;
			default:
			for (int i = 0; i < keyAbbrevs.length; i++)
			{
				if (value.equals(keyAbbrevs[i]))
				{
					return value;
				}
			}
			break;

			} // switch
		} // if length
		if ( msg != null )
			abljem.log("Keycode \"" + value + "\" in \"" + msg + "\" not valid, set to ENT");
		return "ENT";
	}




  /**
   * Writes the emulator panel for one region (*REGION.FULLSCREEN, ALL,
   * SUBFILE, TOP or BOTTOM) under the symbolic panel number symbolicPanel. Throws
   * if the region does not fit symbolicPanel. Returns true if the region has rows;
   * otherwise its panel is written empty and false is returned.
   */
  private boolean applyRegion(String symbolicPanel, String regionKey) {
    int       panelNum = 0;   // 0 = region does not fit symbolicPanel
    boolean       fullWidth = false;
    boolean     isSubfile = false;
    boolean lastRowBlocked = false;
    int              startRow = -1, endRow = -1;
    // Elements 1 and 2 are the first and last subfile rows; a negative value is treated below as
    // "no subfile".
    int[]             subfileInfo = readSubfileKeys(0);
    int               subfileTop = subfileInfo[1], subfileBottom = subfileInfo[2];

    if (regionKey.equalsIgnoreCase("*REGION.FULLSCREEN")) {
      panelNum   = (symbolicPanel.equals("1")) ? 1 : 0;
      fullWidth  = true;
      startRow   = 0;
      endRow     = rowCount - 1;
    }
    else if (regionKey.equalsIgnoreCase("*REGION.ALL")) {
      panelNum   = (symbolicPanel.equals("1")) ? 1 : 0;
      startRow   = rowOffset + 1;
      endRow     = this.endRow - 1;
    }
    else if (regionKey.equalsIgnoreCase("*REGION.SUBFILE")) {
      panelNum   = (symbolicPanel.equals("2")) ? 2 : 0;
      isSubfile  = true;
      startRow   = subfileTop;
      endRow     = subfileBottom;
    }
    else if (regionKey.equalsIgnoreCase("*REGION.TOP")) {
      panelNum   = (symbolicPanel.equals("1")) ? 1 : 0;
      if (subfileTop >= 0) {
        // Subfile present: TOP is the content above it, trimmed at both
        // ends of rows for which isRowAvailable holds.
        int firstContent = rowOffset + 1;
        while (firstContent < subfileTop && isRowAvailable(firstContent)) firstContent++;
        // Every row above the subfile is available, so TOP has no rows and panel 1 is written
        // empty.
        if (firstContent >= subfileTop) { startRow = -1; endRow = -1; }
        else {
          startRow = firstContent;
          int last = subfileTop - 1;
          while (last > startRow && isRowAvailable(last)) last--;
          endRow = last;
        }
      } else {
        // No subfile: TOP spans the whole content area.
        int firstContent = rowOffset + 1;
        while (firstContent < this.endRow && isRowAvailable(firstContent)) firstContent++;
        startRow = firstContent;
        int last = this.endRow - 1;
        while (last > startRow && isRowAvailable(last)) last--;
        endRow = last;
      }
      // The bounds test keeps the index inside blockedRows. The flag becomes explodeAtBorders,
      // which adds one row to the panel height.
      lastRowBlocked = (blockedRows != null && endRow >= 0
               && endRow < blockedRows.length && blockedRows[endRow]);
    }
    else if (regionKey.equalsIgnoreCase("*REGION.BOTTOM")) {
      // BOTTOM is accepted only for symbolicPanel "3", and its panel number is taken from
      // bottomPanel; if bottomPanel is 0, panelNum stays 0 and the check below throws.
      panelNum   = (symbolicPanel.equals("3")) ? bottomPanel : 0;
      if (subfileBottom >= 0) {
        // Subfile present: BOTTOM is the content below it.
        int firstContent = subfileBottom + 1;
        while (firstContent < this.endRow && isRowAvailable(firstContent)) firstContent++;
        if (firstContent < this.endRow) {
          startRow = firstContent;
          int last = this.endRow - 1;
          while (last > startRow && isRowAvailable(last)) last--;
          endRow = last;
        } else startRow = -1;
        // When BOTTOM lands on panel 4, panel 3 is still written, as an empty panel.
        if (panelNum == 4)
          writePanel(3, -1, -1);  // panel 3 stays empty
      } else {
        startRow = -1;
        endRow   = -1;
      }
      lastRowBlocked = (blockedRows != null && endRow >= 0
               && endRow < blockedRows.length && blockedRows[endRow]);
    }
    if (panelNum == 0)
      throw new RuntimeException("Region " + regionKey
         + " incompatible with symbolic panel number " + symbolicPanel);
    // This catches both the -1 markers and a range that trimming left inverted.
    if (startRow < 0 || endRow < 0 || endRow < startRow) {
      writeEmptyPanel(panelNum);
      return false;
    }
    // For SUBFILE, startRow and endRow only decide emptiness; addSubfileRects rereads the subfile
    // keys itself.
    if (isSubfile)
      addSubfileRects();
    else
      writeRegionPanel(panelNum, startRow, endRow, fullWidth, lastRowBlocked);
    return true;
  }

  /**
   * Writes the subfile panels. A single subfile becomes panel 2. With
   * several subfiles the first becomes panel 2, panels 3 and 4 are left
   * empty, and every further subfile gets a Normal panel for the rows
   * between subfileInfo[0] and subfileInfo[1] (if any remain after trimming) followed
   * by its own subfile panel.
   */
  private void addSubfileRects() {
    int panelNum = 2;
    int count = getInt("*SUBFILE.MULTIPLE.COUNT");
    if (count < 2) {
      writePanelRects(panelNum, 0, readSubfileKeys(0));
      return;
    }
    writePanelRects(panelNum++, 1, readSubfileKeys(1));
    // Panels 3 and 4 are written empty, so later subfiles start at panel 5.
    writePanel(panelNum++, -1, -1);
    writePanel(panelNum++, -1, -1);
    for (int sub = 2; sub <= count; sub++) {
      int[] subfileInfo = readSubfileKeys(sub);
      int gapStart = subfileInfo[0];
      int gapEnd = subfileInfo[1];
      int first;
      // This trims available rows from both ends of the gap. If every row in it is available, last
      // ends below first and no Normal panel is written.
      for (first = gapStart + 1; first < gapEnd && isRowAvailable(first); first++) {}
      int last;
      for (last = gapEnd - 1; last > gapStart && isRowAvailable(last); last--) {}
      if (last >= first) {
        writePanel(panelNum++, first, last);
      }
      writePanelRects(panelNum++, sub, subfileInfo);
      // This records the panel after the latest subfile panel. With count 2 and a non-empty gap,
      // the panels are 2, 3, 4, 5 (gap) and 6 (subfile), leaving bottomPanel at 7.
      bottomPanel = panelNum;
    }
  }

  /**
   * Writes panel panelNum for one subfile. {@code subfileInfo[1]} and
   * {@code subfileInfo[2]} are its first and last rows, {@code subfileInfo[3]}
   * the heading row count, {@code subfileInfo[4]} a column at which the subfile rect
   * is split in two (none if not positive). Emits an optional Heading
   * rect, the Subfile rect(s) and a terminating End rect. Returns the
   * subfile's last row.
   */
  private int writePanelRects(int panelNum, int subfileNum, int[] subfileInfo) {
    int begRow = subfileInfo[1];
    int endRow = subfileInfo[2];
    int headingRows = subfileInfo[3];
    int splitCol = subfileInfo[4];
    int r = 0;
    // Both ends count: rows 5..12 give 8.
    int numRows = endRow - begRow + 1;
    String panelPrefix = "*EMUPANEL[" + panelNum + "].";
    setIntValue(panelPrefix+"ROW", 0);
    setIntValue(panelPrefix+"COL", 0);
    setIntValue(panelPrefix+"WID", popupColumns + 2);
    setIntValue(panelPrefix+"HGH", numRows);

    String rectPrefix = panelPrefix+"RECT["+(++r)+"].";

    // Heading.
    if (headingRows > 0) {
      setValue(rectPrefix+"TYPE", "Heading");
      setIntValue(rectPrefix+"SCROLL", 0);
      setIntValue(rectPrefix+"OPTMENU", 0);
      // FRMROW is 1-based. With begRow 4 and headingRows 2, the heading starts at row 5 and the
      // subfile at row 7 with height numRows - 2.
      setIntValue(rectPrefix+"FRMROW", begRow+1);
      setIntValue(rectPrefix+"FRMCOL", colOffset+2);
      setIntValue(rectPrefix+"WIDCOL", popupColumns);
      setIntValue(rectPrefix+"HGHROW", headingRows);
      setIntValue(rectPrefix+"PNLROW", 1);
      setIntValue(rectPrefix+"PNLCOL", 1);
      rectPrefix = panelPrefix+"RECT["+(++r)+"].";
    }

    // A single subfile (region 0) scrolls as 1; others use their subfile number. maxScroll keeps
    // the highest seen.
    int scroll = (subfileNum == 0) ? 1 : subfileNum;
    if (scroll > maxScroll) maxScroll = scroll;
    setIntValue(panelPrefix+"SCROLL", scroll);
    setValue(rectPrefix+"TYPE", "Subfile");
    setIntValue(rectPrefix+"SCROLL", scroll);
    setIntValue(rectPrefix+"OPTMENU", menuNumberForSubfile(subfileNum));
    setIntValue(rectPrefix+"FRMROW", begRow+headingRows+1);
    setIntValue(rectPrefix+"FRMCOL", colOffset+2);
    setIntValue(rectPrefix+"WIDCOL", popupColumns);
    setIntValue(rectPrefix+"HGHROW", (endRow-begRow+1)-headingRows);
    setIntValue(rectPrefix+"PNLROW", headingRows+1);
    setIntValue(rectPrefix+"PNLCOL", 1);

    // Split the subfile rect in two at column splitCol.
    if (splitCol > 0) {
      // With colOffset -1, splitCol 29 (SPLITCOL 30) and popupColumns 80, the left rect is columns
      // 1-30 with SCROLL 0. The right rect starts at column 31 (panel column 31) and is 50 wide.
      int leftWidth = splitCol - colOffset;
      setIntValue(rectPrefix+"WIDCOL", leftWidth);
      setIntValue(rectPrefix+"SCROLL", 0);
      rectPrefix = panelPrefix+"RECT["+(++r)+"].";
      setValue(rectPrefix+"TYPE", "Subfile");
      setIntValue(rectPrefix+"SCROLL", scroll);
      setIntValue(rectPrefix+"OPTMENU", menuNumberForSubfile(subfileNum));
      setIntValue(rectPrefix+"FRMROW", begRow+headingRows+1);
      setIntValue(rectPrefix+"FRMCOL", splitCol + 2);
      setIntValue(rectPrefix+"WIDCOL", popupColumns - leftWidth);
      setIntValue(rectPrefix+"HGHROW", (endRow-begRow+1)-headingRows);
      setIntValue(rectPrefix+"PNLROW", headingRows+1);
      setIntValue(rectPrefix+"PNLCOL", leftWidth + 1);
    }
    // r was advanced past every rect written, so End always follows the last one.
    rectPrefix = panelPrefix+"RECT["+(++r)+"].";
    setValue(rectPrefix+"TYPE", "End");
    // writeStyleDefaults sets STYPNL to panelNum. The line after overrides it, so every subfile
    // panel ends with STYPNL 2.
    if (panelNum == 2) writeStyleDefaults(panelNum);
    setIntValue(panelPrefix+"STYPNL", 2);

    return endRow;
  }

  /**
   * Write out a panel to the config tree. This function does not
   * write any panel rects for any subfiles. That work is done by
   * writePanelRects().
   */
  private void writePanel(int panelNum, int begRow, int endRow) {
    writeRegionPanel(panelNum, begRow, endRow, false, false);
  }

  /**
   * Writes panel panelNum as a single Normal rect over the rows begRow..endRow,
   * spanning the full screen width if {@code fullWidth} is set. With
   * {@code explodeAtBorders} the panel height gets one extra row while it
   * is shorter than the screen. An invalid row range writes an empty
   * panel. Panels up to 4 get the style defaults, panels from 4 on their
   * STYPNL.
   */
  private void writeRegionPanel(int panelNum, int begRow, int endRow, boolean fullWidth, boolean explodeAtBorders) {
    String panelPrefix = "*EMUPANEL["+panelNum+"].";
    if (begRow < 0 || endRow < 0 || endRow < begRow) {
      writeEmptyPanel(panelNum);
    } else {
      int r = 0;
      int numRows = endRow - begRow + 1;
      setIntValue(panelPrefix+"ROW", 0);
      setIntValue(panelPrefix+"COL", 0);
      setIntValue(panelPrefix+"WID", fullWidth ? columns : popupColumns);
      // With numRows 20 and rowCount 24, HGH is 21. A screen-tall panel gets no extra row.
      setIntValue(panelPrefix+"HGH", numRows + (explodeAtBorders && numRows < rowCount ? 1 : 0));

      String rectPrefix = panelPrefix+"RECT["+(++r)+"].";
      setValue(rectPrefix+"TYPE", "Normal");
      setIntValue(rectPrefix+"SCROLL", 0);
      setIntValue(rectPrefix+"OPTMENU", 0);
      setIntValue(rectPrefix+"FRMROW", begRow+1);
      setIntValue(rectPrefix+"FRMCOL", fullWidth ? 1 : colOffset+2);
      setIntValue(rectPrefix+"WIDCOL", fullWidth ? columns : popupColumns);
      setIntValue(rectPrefix+"HGHROW", numRows);
      setIntValue(rectPrefix+"PNLROW", 1);
      setIntValue(rectPrefix+"PNLCOL", 1);
      rectPrefix = panelPrefix+"RECT["+(++r)+"].";
      setValue(rectPrefix+"TYPE", "End");
    }
    // Panel 4 takes both branches. Its STYPNL from writeStyleDefaults is then replaced by 4 or 3,
    // so this order must stay.
    if (panelNum <= 4) writeStyleDefaults(panelNum);
    if (panelNum >= 4)
      setIntValue(panelPrefix+"STYPNL",
         (panelNum == bottomPanel && "1".equals(getValue("*EMUPANEL[4].STYBAS"))) ? 4 : 3);
  }

  /** Write out an empty panel. */
  private void writeEmptyPanel(int panelNum) {
    String panelPrefix = "*EMUPANEL["+panelNum+"].";
    setIntValue(panelPrefix+"ROW", 0);
    setIntValue(panelPrefix+"COL", 0);
    setIntValue(panelPrefix+"WID", 0);
    setIntValue(panelPrefix+"HGH", 0);
    String rectPrefix = panelPrefix+"RECT[1].";
    setValue(rectPrefix+"TYPE", "End");
  }

  /**
   * Writes the style defaults of panel panelNum: "*" entries for its per-panel
   * style keys under the current style, then its border pens and STYPNL.
   */
  private void writeStyleDefaults(int panelNum) {
    String styleName = getValue("*STYLE");
    String stylePrefix = "*style[" + styleName + "].";
    String panelKey = "emupanel["+panelNum+"].";
    addEntry(stylePrefix, "*", panelKey + "sepbegcol");
    addEntry(stylePrefix, "*", panelKey + "underline");
    addEntry(stylePrefix, "*", panelKey + "userevbkg");
    addEntry(stylePrefix, "*", panelKey + "transparent");

    addEntry(stylePrefix, "*", panelKey + "edgpen");
    addEntry(stylePrefix, "*", panelKey + "edgthk");

    addEntry(stylePrefix, "*", panelKey + "bevel");
    addEntry(stylePrefix, "*", panelKey + "bevel.toplftpen");
    addEntry(stylePrefix, "*", panelKey + "bevel.btmrgtpen");
    addEntry(stylePrefix, "*", panelKey + "field.bevel");
    addEntry(stylePrefix, "*", panelKey + "field.bevel.toplftpen");
    addEntry(stylePrefix, "*", panelKey + "field.bevel.btmrgtpen");

    addEntry(stylePrefix, "*", panelKey + "pen[1]");
    addEntry(stylePrefix, "*", panelKey + "pen[2]");
    addEntry(stylePrefix, "*", panelKey + "pen[3]");
    addEntry(stylePrefix, "*", panelKey + "pen[4]");
    addEntry(stylePrefix, "*", panelKey + "pen[5]");
    addEntry(stylePrefix, "*", panelKey + "pen[6]");
    addEntry(stylePrefix, "*", panelKey + "pen[7]");
    addEntry(stylePrefix, "*", panelKey + "pen[8]");
    addEntry(stylePrefix, "*", panelKey + "pen[9]");

    addEntry(stylePrefix, "*", panelKey + "subfile.enter");
    addEntry(stylePrefix, "*", panelKey + "subfile.leftclick");
    addEntry(stylePrefix, "*", panelKey + "subfile.rightclick");
    addEntry(stylePrefix, "*", panelKey + "subfile.leftdouble");
    addEntry(stylePrefix, "*", panelKey + "subfile.tabbed.leftclick");
    addEntry(stylePrefix, "*", panelKey + "subfile.tabbed.rightclick");
    addEntry(stylePrefix, "*", panelKey + "subfile.hidefields");
    // This test runs before the pen defaults below are set, so stybas reflects a PEN[1] that was
    // already there.
    if (getNonEmpty("*" + panelKey + "PEN[1]") != null) setValue(
       "*" + panelKey + "stybas", "1");

    setNewValue("*" + panelKey + "PEN[1]", "4");
    setNewValue("*" + panelKey + "PEN[2]", "5");
    setNewValue("*" + panelKey + "PEN[3]", "4");
    setNewValue("*" + panelKey + "PEN[4]", "5");

    setIntValue("*" + panelKey + "STYPNL", panelNum);
  }


  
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
  private void addArrayEntries(String oldPrefix, String newPrefix, String template, int start) {
    // Only the first "[]" is expanded; a template without one is copied as a single key.
    int bracketPos = template.indexOf("[]");
    if (bracketPos < 0) {
      addEntry(oldPrefix, newPrefix, template);
      return;
    }
    // For "header[].pen[1]", head is "header[" and tail is "].pen[1]", so the keys tried are
    // "header[1].pen[1]", "header[2].pen[1]" and so on.
    String head = template.substring(0, bracketPos+1);
    String tail = template.substring(  bracketPos+1);
    // The loop never tries an index above 999.
    for (int k = 1; k < 1000; ++k) {
      if (addEntry(oldPrefix, newPrefix, head + k + tail) == null) {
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

  private jemQuadrantPanel getQuadrantPanel(String styleName, int owner,
    int startQuadrant, int endQuadrant, int penNum, Image image, int left, int top,
    int panelWidth, int panelHeight, boolean wraps) {
    jemQuadrantPanel resPanel;
    int freeIndex          =-1;
    int releasedIndex      =-1;
    int releasedMatchIndex =-1;
    // A null or empty name never yields a panel.
    if (styleName == null) {
      return null;
    }
    if (styleName.equals("")) {
      return null;
    }
    // cache key: style name, quadrant range, pen and sizes
    String cacheKey = styleName + "["+ startQuadrant +"-"+ endQuadrant +"]," + penNum + "," + left +","+ top +","+ panelWidth +","+ panelHeight;
    // The cache holds 50 panels; while scanning, released entries are removed and the first empty
    // slot is remembered.
    for (int i = 0; i < quadrantCacheSize; ++i) {
      resPanel = quadrantCache[i];
      if (resPanel == null) {
        if (freeIndex < 0) { freeIndex = i; }
      } else {
        int cachedOwner = resPanel.ownerId;
        if (cachedOwner < 0) {                           // released panels are dropped
          quadrantCache[i]  = null;
        } else {
          if (resPanel.cacheKey.equals(cacheKey)) {
            // A cached panel is returned only to the same owner and with the same wrap setting.
            if ((cachedOwner == owner) && (resPanel.isWrapped() == wraps)) {
              return resPanel;
            }
            if (cachedOwner < 0) {
              if (releasedMatchIndex < 0) { releasedMatchIndex = i; }
            }
          }
          if (cachedOwner < 0) {
            if (releasedIndex < 0) { releasedIndex = i; }
          }
        }
      }
    }
    if ((releasedMatchIndex >= 0) && !wraps) {           // reuse a matching panel for the new owner
      resPanel = quadrantCache[releasedMatchIndex];
      resPanel.ownerId = owner;
      return resPanel;
    }
    // penNum counts from 1, while the pen index counts from 0.
    resPanel = new jemQuadrantPanel(pens.getPen(penNum - 1), image,
                left,top,panelWidth,panelHeight
              );
    resPanel.wrapped = wraps;
    resPanel.ownerId = owner;
    resPanel.cacheKey = cacheKey;
    if (freeIndex >= 0) {
      quadrantCache[freeIndex] = resPanel;
    } else if (releasedIndex >= 0) {
      quadrantCache[releasedIndex] = resPanel;
    } else {
      // When no slot is free, the new panel is still returned but not cached, so the next call
      // builds another one.
      abljem.log("Warning: Style quadrant cache full.");
    }
    return resPanel;
  }
  public jemTabPanel getTabPanel(int tabNumber, String displayTypes, char displayType, char justification) {
    int freeIndex =-1;
    // The cache holds 20 tab panels, and entries with a negative tab number are purged.
    for (int i = 0; i < tabCacheSize; ++i) {
      jemTabPanel tabPanel = tabCache[i];
      if (tabPanel == null) {
        if (freeIndex < 0) { freeIndex = i; }
      } else {
        int thisNum = tabPanel.tabNumber;
        if (thisNum < 0) {
          tabCache[i] = null;                            // purge released entries
        } else {
          if (thisNum == tabNumber) {
            // A match needs the same tab number, a current tab character found in displayTypes, and
            // the same underline character.
            if (displayTypes.indexOf(tabPanel.tabChar) >= 0) {
              if (tabPanel.underlineChar == justification) {
                tabPanel.tabChar = displayType;
                tabPanel.state      = 0;
                return tabPanel;
              }
            }
          }
        }
      }
    }
    jemTabPanel tabPanel = new jemTabPanel(tabNumber, displayType, justification);
    if (freeIndex >= 0) {
      tabCache[freeIndex] = tabPanel;
    } else {
      abljem.log("Warning: Tabset cache full.");
    }
    return tabPanel;
  }
  private jemScrollPanel getScrollPanel(int owner, jemScrollPanel tmpPanel) {
    int freeIndex     =-1;
    int releasedIndex =-1;
    for (int i = 0; i < 20; ++i) {
      jemScrollPanel scrPanel = scrollCache[i];
      if (scrPanel == null) {
        if (freeIndex < 0) { freeIndex = i; }
      } else {
        // scrollStep holds the owner (pop level) of a cached panel; a negative value marks a slot
        // that may be overwritten.
        int cachedOwner = scrPanel.scrollStep;
        if (cachedOwner == owner) {
          // A cached panel is returned only when it matches tmpPanel, so the caller's template is
          // then dropped.
          if (scrPanel.hasSameBounds(tmpPanel)) {
            return scrPanel;
          }
        }
        if (cachedOwner < 0) {
          if (releasedIndex < 0) { releasedIndex = i; }
        }
      }
    }
    // The template itself becomes the cached panel, tagged with the owner.
    tmpPanel.scrollStep = owner;
    if (releasedIndex >= 0) {
      scrollCache[releasedIndex] = tmpPanel;             // favor unused first
    } else if (freeIndex >= 0) {
      scrollCache[freeIndex] = tmpPanel;                 // use free second
    } else {
      abljem.log("Warning: Scrollbar cache full.");
    }
    // When the cache is full, tmpPanel is returned uncached.
    return tmpPanel;
  }
  private Image getImage(String imageUrl) {
    return loadImage(imageUrl, null, null);
  }
  private Image loadImage(String imageUrl, String mapUrl, StringBuffer mapText) {
    int i;
    Image img = null;
    // Both tables are created on first use with 40 slots to match imageNames.
    if (imageCache == null) {
      imageCache  = new Image [imageCacheSize];
    }
    if (imageMaps  == null) {
      imageMaps   = new String[imageCacheSize];
    }
    // The buffer is cleared first, so a caller sees empty map text when the name is null or blank.
    if (mapText != null) {
      mapText.setLength(0);
    }
    if (imageUrl == null) {
      return null;
    }
    imageUrl = imageUrl.trim();
    if (imageUrl.length() == 0) {
      return null;
    }
    if (mapUrl == null) {
      mapUrl = "";
    }
    // imageNames has no null check here, so it must already hold 40 slots. A hit returns the cached
    // image and map text and ignores mapUrl.
    for (i=0; i < imageCacheSize; ++i) {
      if (imageNames[i]!=null) {
        if (imageNames[i].equals(imageUrl)) {
          if (mapText != null) { mapText.append(imageMaps[i]); }
          return imageCache[i];
        }
      }
    }
    URL mapHref;
    // timestamp and counter suffix keep the URL unique
    URL imageHref = buildUrl(imageUrl + "#" + System.currentTimeMillis() + (imageCounter++));
    img = loadImage(imageHref);
    if (mediaPanel == null) {
      mediaPanel = new Panel();
    }
    if (mediaTracker  == null) {
      mediaTracker  = new MediaTracker(mediaPanel);
    }
    if (img != null) {
      // Every image goes to the one static tracker under id 0.
      mediaTracker.addImage(img, 0);
    }
    // checkAll(true) starts loading the tracked images but does not wait for them to finish.
    mediaTracker.checkAll(true);
    if (! mapUrl.equals("")) {
      try {
        // The map path is resolved relative to the image URL, so a plain file name is looked up
        // beside the image.
        mapHref = new URL(imageHref, mapUrl);
        netstr      reader = new netstr(mapHref);
        if (mapText != null) {
          byte mapBytes[]   = null;
          mapBytes  = reader.readAll();
          if ((mapBytes != null) && (mapBytes.length > 0)) {
            String mapString = null;
            // Text that utf8Kind reports as UTF-8 is decoded with this.encoding, and anything else
            // with the platform default charset.
            if (utf8Kind(mapBytes) > 0) {
              mapString = new String(mapBytes, this.encoding);
            } else {
              mapString = new String(mapBytes);
            }
            mapText.append(mapString);
          }
        }
      } catch (Exception e) {
        String msg = "cached_getImage_and_imgmap: imagemap path '" + mapUrl + "' not found.";
        abljem.log(msg);
      }
    }
    // The first slot with a null image is taken, so a slot that stored a null image can be
    // overwritten by a later load. When all 40 are in use, the image is returned uncached.
    for (i=0; i < imageCacheSize; ++i) {                 // search for empty slot
      if (imageCache[i] == null) {
        // When the caller passed no buffer, the cached map text is empty even if a map was read.
        imageMaps[i]  = ((mapText == null)? "": mapText.toString());
        imageCache[i] = img;
        imageNames[i]     = imageUrl;
        break;
      }
    }
    return img;
  }

  // Reuses the cached variables when the same style is requested again.
  private boolean loadStyle(String styleSource, String styleUrl) {
    if (styleSnapshot != null) {
      // Reuse needs both the same style name and the same URL, and a snapshot from an earlier
      // successful load.
      if (styleSource.equals(lastStyleName) && styleUrl.equals(lastStyleUrl)) {
        // Callers get a clone, so their changes to variables never reach the cached snapshot.
        variables = (  var_hash)styleSnapshot.clone();
        return true;
      }
    }
    active = false;
    // The name and URL are recorded before loading, so later requests compare against this one
    // whether or not the load succeeds.
    lastStyleName = styleSource;
    lastStyleUrl  = styleUrl;
    styleNames    = new Hashtable();
    suiteNames = new Hashtable();
    variables     = new var_hash();
    boolean loaded = loadStyles(null, styleSource, "style", styleUrl, 0);
    // A failed load leaves no snapshot, so the next request loads the style again.
    styleSnapshot = loaded ? (var_hash)variables.clone() : null;
    return loaded;
  }


    /**
     * Loads styles from a .gsc file (or, for the top-level file, an .ini file)
     * and from the .gsc files it chains to.
     *
     * @param  href          The URL of the file or of its directory, or null for the base URL
     * @param  cfg           The configuration name, or "" to load href itself
     * @param  programPrefix The program prefix
     * @param  pathPrefix    The path prefix
     * @param  depth         The chaining depth of the caller
     * @return a boolean that says whether it succeeded.
     */
    private boolean loadStyles(URL href, String cfg, String programPrefix, String pathPrefix, int depth)
    {
        URL gscHref, iniHref;
        String fileText;
        // Each chained file adds one to the depth, so more than 9 nested loads throws. The throw
        // sits outside the try below and nested loads run outside it too, so it escapes every
        // level instead of returning false.
        if (++depth > 9) throw new RuntimeException("Control file chaining looped, or exceeded maximum of 9 files deep");
        try {
            String notFound = "*NOTFOUND";
            // Example: pathPrefix "d/", programPrefix "pattern", cfg "main" give "d/pattern-main",
            // so "d/pattern-main.gsc" is tried relative to href.
            String cfgName = pathPrefix + programPrefix + "-" + cfg;
            String sourceName = cfgName;
            if (href == null) href = webContext.getBaseUrl();
            String lowerFile = href.getFile().toLowerCase();
            // A non-empty cfg makes the names below always be built from cfg, even when href
            // itself names a .gsc or .ini file.
            if (cfg.length() > 0) lowerFile = "ignore";
            if (lowerFile.endsWith(".gsc")) {
                gscHref = href;
                iniHref = null;
                sourceName = gscHref.toString();
            }
            else if (lowerFile.endsWith(".ini")) {
                gscHref = null;
                iniHref = href;
                sourceName = iniHref.toString();
            }
            else {
                gscHref = new URL(href, cfgName + ".gsc");
                iniHref = new URL(href, cfgName + ".ini");
            }
            abljem.log("Loading styles from " + sourceName);
            // attempt to load the gsc file...
            fileText = gscHref == null ? notFound : new netstr(gscHref).read(notFound, encoding);
            // The check compares identity, not text. Only the marker object itself counts as "not
            // found"; a file whose text happens to equal the marker is still loaded.
            if (fileText == notFound) {
                // no gsc file: the top-level file may fall back to the ini file
                if (depth == 1) fileText = iniHref == null ? notFound : new netstr(iniHref).read(notFound, null);
                if (fileText == notFound) throw new RuntimeException(cfgName + " file not found");
            }
            else {
                // text that still holds UTF-8 byte sequences is decoded again
                fileText = GscUtils.extract(fileText, "Style");
                fileText = decodeString(fileText, "Style");
                active = true;
            }
        }
        catch (Throwable ex) {
            abljem.log("Failed loading styles: " + ex);
            return false;
        }

        // now parse newly loaded styles...
        lines fileLines = new lines(fileText);
        fileLines.reset();
        String line;
        String[] chainEntry = null;
        while ((line = fileLines.nextLine()) != null) {
            if (line.startsWith(";")) continue;
            // A group of load.gsc[] lines ends at the first line that does not share its match
            // string. The chained file is loaded before that line is handled. This check comes
            // after the ';' skip and before the '[' skip, so comment lines keep the group open and
            // section lines close it.
            if (chainEntry != null && !line.startsWith(chainEntry[0])) {
                if (!loadChained(gscHref, programPrefix, pathPrefix, depth, chainEntry)) return false;
                chainEntry = null;
            }
            if (line.startsWith("[")) continue; // skip lines starting with '['
            if (line.startsWith("load.gsc[")) {
                if (chainEntry == null && active) {
                    int idx = line.indexOf("].");
                    if (idx > 0) {
                        // The match string keeps the "]." part, so "load.gsc[2].cfg=x" gives
                        // "load.gsc[2].". A group only starts once a .gsc file has been loaded, so
                        // .ini files never chain.
                        chainEntry = new String[4];
                        chainEntry[0] = line.substring(0, idx + 2);
                    }
                }
            }
            // Lines of a load.gsc[] group only fill chainEntry and never go to applySetting.
            if (chainEntry != null && line.startsWith(chainEntry[0])) {
                readConfigValue(chainEntry, 1, "cfg", line);
                readConfigValue(chainEntry, 2, "pfx", line);
                // A chained file may give its own path only when allowChainedPaths is set.
                if (allowChainedPaths) readConfigValue(chainEntry, 3, "pth", line);
            }
            else {
                if (line.startsWith("style[")) {
                    String s = line.substring(6);
                    int idx = s.indexOf(']');
                    if (idx != -1) {
                        s = s.substring(0, idx).toUpperCase();
                        // Keys are upper case, and a name seen again keeps its first entry.
                        if (styleNames.get(s) == null) styleNames.put(s, s);
                    }
                }
                if (line.startsWith("suite[")) {
                    String s = line.substring(6);
                    int idx = s.indexOf(']');
                    if (idx != -1) {
                        s = s.substring(0, idx).toUpperCase();
                        if (suiteNames.get(s) == null) suiteNames.put(s, s);
                    }
                }
                applySetting(line, iniHref);
            }
        }
        // Loads a load.gsc[] group that runs up to the end of the file.
        if (!loadChained(gscHref, programPrefix, pathPrefix, depth, chainEntry)) return false;
        return true;
    }

    /**
     * Load the gsc file named by a load.gsc[] entry.
     *
     * @param  href          the URL to load relative to
     * @param  programPrefix the program prefix of the current file
     * @param  pathPrefix    the path prefix of the current file
     * @param  depth         the chaining depth of the current file
     * @param  chainEntry    the collected load.gsc[] entry: match string, cfg, pfx, pth; or null
     */
    private boolean loadChained(URL href, String programPrefix, String pathPrefix, int depth, String[] chainEntry)
    {
        // Files chained from the top-level file default to the program prefix "pattern"; deeper
        // ones inherit the caller's prefix.
        String pfx = depth == 1 ? "pattern" : programPrefix;
        String path = pathPrefix;
        // Unless keepStyles is set, chained files start with an empty path instead of the
        // caller's.
        if (!keepStyles) path = "";
        if (chainEntry == null) return true;
        if (chainEntry[0] == null) throw new RuntimeException("No lodgsc matching string");
        // An entry without cfg is skipped but still counts as success, so loading goes on.
        if (chainEntry[1] == null) {
            abljem.log(chainEntry[0] + " did not specify a .cfg");
            return true;
        }
        String cfg = chainEntry[1];
        if (chainEntry[2] != null) pfx = chainEntry[2];
        if (chainEntry[3] != null) path = chainEntry[3];
        // depth is passed unchanged because loadStyles adds one itself. A null href, as after an
        // .ini file, resolves against the base URL.
        return loadStyles(href, cfg, pfx, utils.normalizePath(path), depth);
    }

    /**
     * Read configs string.  Can be "pth" or "cfg" or "pfx".
     *
     * @param  chainEntry String array containing data.
     * @param  idx        the index to store in data.
     * @param  key        "cfg", "pfx" or "pth" - command.
     * @param  line       the entire config string.
     */
    private void readConfigValue(String[] chainEntry, int idx, String key, String line)
    {
        String keyPrefix = chainEntry[0] + key + "=";
        // Example: with chainEntry[0] "load.gsc[1]." the line "load.gsc[1].cfg=abc" stores the
        // unquoted "abc" in chainEntry[1]. A later line with the same key overwrites it.
        if (line.startsWith(keyPrefix)) chainEntry[idx] = unquote(line.substring(keyPrefix.length()), null);
    }

    /**
     * Look at byte data to tell whether it is UTF-8.
     *
     * @param  data is raw byte data in the file
     * @return 0 = no bytes above 0x7F
     * -1 = invalid UTF-8
     * 1 = valid UTF-8, or starts with a UTF-8 BOM
     */
    private int utf8Kind(byte data[])
    {
        if (data == null) return 0;
        int len = data.length;
        if (len == 0) return 0;
        // detect BOM
        if (len >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) return 1;
        int kind = 0;
        char cb;
        int pending = 0;
        // pending counts the continuation bytes still expected. Example: C3 A9 gives 1, C3 alone
        // gives -1, and 41 gives 0.
        for (int i = 0; i < len; i++) {
            cb = (char) (data[i] & 0xFF);
            if (cb < 0x80) {
                if (pending > 0) return -1;
            }
            else if (cb < 0xC0) {
                if (--pending < 0) return -1;
            }
            else {
                if (pending > 0) return -1;
                // Only a multi-byte lead makes the result 1, so pure ASCII stays 0.
                kind = 1;
                // Lead bytes C0-DF expect 1 continuation byte, E0-EF expect 2, and F0 and above
                // expect 3.
                if (cb < 0xE0) pending = 1;
                else if (cb < 0xF0) pending = 2;
                else pending = 3;
            }
        }
        if (pending > 0) return -1;
        return kind;
    }

    /**
     * Look at a string whose chars stand for bytes to tell whether they are UTF-8.
     *
     * @param  data is Java string of probable UTF-8 data.
     * @return 0 = no chars above 0x7F
     * -1 = invalid UTF-8, or a char above 0xFF
     * 1 = valid UTF-8, or starts with a UTF-8 BOM
     */
    private int utf8KindOfString(String data)
    {
        if (data == null) return 0;
        char cb, ca[] = data.toCharArray();
        int pos;
        int len = ca.length;
        if (len == 0) return 0;
        // detect BOM
        if (len >= 3 && ca[0] == (char) 0xEF && ca[1] == (char) 0xBB && ca[2] == (char) 0xBF) return 1;
        int kind = 0;
        int pending = 0;
        for (pos = 0; pos < len; pos++) {
            cb = ca[pos];
            if (cb < 0x80) {
                if (pending > 0) return -1;
            }
            else if (cb < 0xC0) {
                if (--pending < 0) return -1;
            }
            else {
                if (pending > 0) return -1;
                kind = 1;
                if (cb < 0xE0) pending = 1;
                else if (cb < 0xF0) pending = 2;
                else if (cb < 0x0100) pending = 3;
                else return -1;
            }
        }
        if (pending > 0) return -1;
        return kind;
    }

    /**
     * Decode a string whose chars hold UTF-8 bytes again, using the configured encoding.
     * Strings that do not look like UTF-8 are returned unchanged.
     *
     * @param  src is the string to decode, or null.
     * @param  fileKind is not used here
     * @return the decoded string.
     * @exception  UnsupportedEncodingException if the encoding is not supported.
     */
    private String decodeString(String src, String fileKind) throws UnsupportedEncodingException
    {
        if (src == null) return src;

        int kind = utf8KindOfString(src);
        // Both plain ASCII (0) and text that is not UTF-8 (-1) are returned unchanged.
        if (kind < 1) return src;

        // keep the low byte of each char
        byte encoded[] = new byte[src.length()];
        // Each char is taken as its low byte, which matches its value when the chars stand for
        // bytes.
        src.getBytes(0, src.length(), encoded, 0);
        return new String(encoded, encoding);
    }

    /**
     * Loads the fonts named by the *font[n].url settings.
     */
    private void loadFonts()
    {
        int fontNum = 1;
        String fontUrl;
        while (true) {
            fontUrl = getValue("*font[" + fontNum + "].url");
            // Numbering starts at 1 and stops at the first missing or empty url, so a gap ends the
            // list.
            if (fontUrl == null || fontUrl.equals("")) return;
            new_font.register(webContext.getBaseUrl(), fontUrl, fontNum);
            ++fontNum;
        }
    }

    /**
     * Loads the pens from the screen control files.
     */
    private void loadPens()
    {
        int penNum;
        pen addedPen;
        pens = new pen_vector();
        for (penNum = 1; true; penNum++) {
            String colorName = getValue("*pen[" + penNum + "].color");
            if (colorName == null || colorName.equals(""))
                break;
            String fontName = getValue("*pen[" + penNum + "].font");
            addedPen = new pen(colorName, fontName);
            pens.addElement(addedPen);
            Color colour;
            try {
                // Pen n is stored at index n - 1.
                colour = pens.penAt(penNum - 1).color;
            }
            catch (Exception ex2) {
                abljem.log("get_pen_style[1]: pen #" + penNum + " out of range.");
            }
        }
    }

    /**
     * Applies the style selected by *STYLE at the level given by *SCREEN.POPLVL.
     */
    private boolean applyCurrentStyle()
    {
        return applyStyle(getValue("*STYLE"), getInt("*SCREEN.POPLVL"));
    }

    /**
     * Reads the screen settings, then applies the named style and creates its quadrant panels.
     *
     * @param validStyle the style name
     * @param popLevel the pop level
     * @return false if no style is selected or the style is *NONE, else true
     */
    private boolean applyStyle(String validStyle, int popLevel)
    {
        int panelNum, quad;
        int liveImage, imagePin;
        int startQuadrant, endQuadrant, penNum, panelWidth, panelHeight, left, top;
        String imgURL, mapURL, text, useReverseBkg;
        Image panelImage;
        jemQuadrantPanel quadPanel;

        // set up the defaults
        for (quad = 9; quad >= 1; quad--)
            quadrantPanels[quad] = null;
        caption = "";
        suiteName = "";
        edge = new edge();
        lineCount = columns2 = 0;

        // load global parameters
        caption = getValue("*screen.title").trim();
        suiteName = getValue("*screen.closeact").trim();
        styleName = getValue("*screen.msgtext").trim();
        firstRow = getInt("*screen.msgrow");
        col = getInt("*screen.msgcol");
        columnCount = getInt("*screen.msglen");
        // ready is only ever set here, never cleared.
        if (getInt("*screen.popsizing") == 1) ready = true;
        lastRow = getInt("*screen.sizing");
        fontSizePer80x132 = getBoolean("*screen.fntsizper80132", false);
        cursorY = getInt("*screen.rowsizing");
        bounds = null;
        // The initial bounds are read only while loadCount is 0; otherwise bounds stays null.
        if (loadCount == 0) {
            text = "*screen.initial.";
            bounds = new Rectangle(getInt(text + "x"), getInt(text + "y"),
                    getInt(text + "wid"), getInt(text + "hgh"));
        }
        colors = null;
        // get the horizontal line pens from the screen...
        pen pen1 = getPen("*screen.hline.pen[1]");
        pen pen2 = getPen("*screen.hline.pen[2]");
        // The array exists if either pen is set, and the entry for an unset pen stays null.
        if (pen1 != null || pen2 != null) {
            colors = new Color[2];
            if (pen1 != null) colors[0] = pen1.color;
            if (pen2 != null) colors[1] = pen2.color;
        }
        // now process specified style
        if (validStyle.equals("")) {
            abljem.log("Warning: no *STYLE selected.");
            return false;
        }
        if (validStyle.toUpperCase().equals("*NONE")) return false;

        String prf = "*style[" + validStyle + "].";
        lineCount = getInt(prf + "rows");
        columns2 = getInt(prf + "columns");
        // Pen settings count from 1 while the vector counts from 0, so a setting of 0 becomes
        // index -1.
        edge.edgePen = pens.resolve(getInt(prf + "edge.pen") - 1);
        edge.thickness = getInt(prf + "edge.thickness");
        edge.padPen = pens.resolve(getInt(prf + "pad.pen") - 1);
        edge.setPadding(new Insets(
                getInt(prf + "pad.top"),
                getInt(prf + "pad.left"),
                getInt(prf + "pad.bottom"),
                getInt(prf + "pad.right")));
        int bevel = getInt(prf + "bevel");
        // A negative bevel means automatic. It becomes 1 only when all four paddings exceed 1, so
        // padding 2,2,2,2 gives 1 and 2,1,2,2 gives 0.
        if (bevel < 0) {
            bevel = 0;
            Insets padding = edge.getPadding();
            if (padding.left > 1 && padding.right > 1 && padding.top > 1 && padding.bottom > 1) {
                bevel = 1;
            }
        }
        edge.setBevel(bevel, getPen(prf + "bevel.toplftpen"), getPen(prf + "bevel.btmrgtpen"));
        menuButtonScale = getCharOr(prf + "mnuoptbtn.scale", '1');
        menuButtonImage1 = getImage(getValue(prf + "mnuoptbtn.imgurl[1]"));
        highlightImage = getImage(getValue(prf + "mnuoptbtn.imgurl[2]"));
        comboDropImage1 = getImage(getValue(prf + "cbodrpbtn.imgurl[1]"));
        backgroundImage = getImage(getValue(prf + "cbodrpbtn.imgurl[2]"));
        backgroundImage2 = getImage(getValue(prf + "cbodrpbtn.imgurl[3]"));
        applyStatusImages(statusPanel, prf);

        // create a quadrant panel for each style panel, until start_quadrant is 0
        for (panelNum = 1; true; panelNum++) {
            prf = "*style[" + validStyle + "].panel[" + panelNum + "].";
            startQuadrant = getInt(prf + "start_quadrant");
            // The loop ends at the first panel whose start_quadrant is 0. This is the only way to
            // return true.
            if (startQuadrant == 0) return true;
            endQuadrant = getInt(prf + "end_quadrant");
            penNum = getInt(prf + "pen");
            panelWidth = getInt(prf + "width");
            panelHeight = getInt(prf + "height");
            imgURL = getValue(prf + "imgurl");
            imagePin = getInt(prf + "imgpin");
            mapURL = getValue(prf + "mapurl");
            left = getInt(prf + "left");
            top = getInt(prf + "top");
            text = getValue(prf + "underline");
            useReverseBkg = getValue(prf + "userevbkg");
            // A start outside 1-9 becomes 1, an end outside 1-9 becomes the start, and a pen below
            // 1 becomes 1.
            if (startQuadrant < 1 || startQuadrant > 9)
                startQuadrant = 1;
            if (endQuadrant < 1 || endQuadrant > 9)
                endQuadrant = startQuadrant;
            if (penNum < 1)
                penNum = 1;
            StringBuffer mapText = new StringBuffer();
            panelImage = loadImage(imgURL, mapURL, mapText);
            int defaultFixedWidth = 0;
            // When an image map loads for a panel starting in quadrant 1 and ending in 1, 4 or 7,
            // or starting in quadrant 4, fixedwidth defaults to 1.
            if ((startQuadrant == 1
                    && (endQuadrant == 1 || endQuadrant == 4 || endQuadrant == 7))
                    || startQuadrant == 4)
                if (panelImage != null) defaultFixedWidth = 1;
            int fixedWidth = getIntOr(prf + "fixedwidth", defaultFixedWidth);
            liveImage = getIntOr(prf + "liveimage", 0);

            quadPanel = getQuadrantPanel(validStyle, popLevel, startQuadrant, endQuadrant, penNum,
                    panelImage, left, top, panelWidth, panelHeight, liveImage == 1);
            // A missing panel is only logged, and the remaining panels are still created.
            if (quadPanel != null) {
                quadPanel.fixedWidth = fixedWidth > 0;
                quadPanel.imagePin = imagePin;
                // Only the first character of the setting is used.
                if (!text.equals(""))
                    quadPanel.underline = text.charAt(0);
                if (!(useReverseBkg).equals(""))
                    quadPanel.useReverseBackground = useReverseBkg.charAt(0);
                if (mapText.length() > 0) quadPanel.loadImageMap(webContext, mapText.toString(), styleTarget, tipTarget, tipDelay, tipDuration);
                quadPanel.setLayout(null);
                quadPanel.startQuadrant = startQuadrant;
                quadPanel.endQuadrant = endQuadrant;
                // check for cross panel region
                if (startQuadrant == 1 && endQuadrant == 2) {
                    quadrantPanels[2] = quadPanel;
                    quadrantPanels[1] = quadPanel;
                }
                else if (startQuadrant == 1 && endQuadrant == 4) {
                    quadrantPanels[4] = quadPanel;
                    quadrantPanels[1] = quadPanel;
                }
                else if (startQuadrant == endQuadrant) {
                    // Index 9 is used, so quadrantPanels must hold at least 10 entries.
                    quadrantPanels[startQuadrant] = quadPanel;
                }
            }
            else {
                abljem.log("Warning: No *STYLE defined (style panel #" + panelNum + ")");
            }
        }
    }

    /**
     * Get the command/status line images from the settings
     */
    private void applyStatusImages(CommandStatusPanel statusPanel, String stylePrefix)
    {
        // The message-waiting and input-inhibited icons have default files; the command line
        // images default to null.
        Image msgWaitOff = getImage(getValueOr(stylePrefix + "msgwtgico.imgurl[1]", "msgwtg0.gif"));
        Image msgWaitOn = getImage(getValueOr(stylePrefix + "msgwtgico.imgurl[2]", "msgwtg1.gif"));
        Image inhibitOff = getImage(getValueOr(stylePrefix + "inpinhico.imgurl[1]", "inpinh0.gif"));
        Image inhibitOn = getImage(getValueOr(stylePrefix + "inpinhico.imgurl[2]", "inpinh1.gif"));
        Image cmdLineLeft = getImage(getValueOr(stylePrefix + "cmdline.lftimg.url", null));
        Image cmdLineRight = getImage(getValueOr(stylePrefix + "cmdline.rgtimg.url", null));
        // The images are loaded even when there is no panel to receive them.
        if (statusPanel != null)
            statusPanel.setImages(msgWaitOff, msgWaitOn, inhibitOff, inhibitOn, cmdLineLeft, cmdLineRight);
    }

    /**
     * Load tooltip delays (given in seconds) into private variables, in milliseconds.
     */
    private void loadTooltipDelays()
    {
        tipDelay = getInt("*tooltip.up_delay");
        tipDuration = getInt("*tooltip.down_delay");
        // Delays below 1 second default to 2 and 5 seconds. Example: 3 becomes 3000 ms; values
        // above 2147483 overflow int.
        if (tipDelay < 1) tipDelay = 2;
        if (tipDuration < 1) tipDuration = 5;
        tipDelay *= 1000;
        tipDuration *= 1000;
    }



    /**
     * Builds quadrant 5, its panels, their rects, the tabsets, headers, scroll bars and menus, and
     * the command line from style keys. Unset keys leave the defaults in place.
     */
    private void loadScreenLayout()
    {
        jemQuadrantPanel        quadrantPanel;
        EmuPanel                panel;
        EmuRect                 rect;
        EmuRect                 loadedRect;
        jemScrollPanel          scrollBar;
        //
        int                     scrollPanelWidth = 0;
        int                     popLevel = getInt("*SCREEN.POPLVL");
        int                     p;
        int                     r;
        int                     rectIndex;
        int                     rShift = 0;
        int                     cShift = 0;
        int                     stylePanel;
        int                     i;
        int                     addRow;
        int                     padding;
        int                     bevel;
        int                     defaultFieldBevel;
        int                     fieldBevel;
        int                     tabRows;
        int                     menuNumber;
        int                     tabsetNumber;
        int                     keptRects = 0;
        int                     affixCount;
        int                     rectScroll;
        int                     scrollRows;
        int                     setting;
        //
        double                  fieldExpansion;
        //
        String                  itemLabel;
        String                  sTabset;
        String                  sTabsetLabel;
        String                  sHeader1;
        String                  sHeader2;
        String                  separatorKey;
        String                  sSuite;
        String                  sProSuiteName;
        String                  keyOrAction;
        String                  rectKey;
        String                  styleKey;
        String                  panelKey;
        String                  fieldKey;
        String                  sValue;
        String                  sScrDwnAction;
        String                  sScrDwnTip;
        String                  sScrUpAction;
        String                  sScrUpTip;
        String                  sAttrPen;
        //
        pen                     edgePen;                // edge pen, command line pen[1]
        pen                     defaultTopLeftPen;      // default field bevel top-left pen, command line pen[2]
        pen                     defaultBottomRightPen;  // default field bevel bottom-right pen, command line pen[3]
        pen                     fieldTopLeftPen;        // emu panel field bevel top-left pen
        pen                     fieldBottomRightPen;    // emu panel field bevel bottom-right pen
        pen                     pen1;                   // screen - general
        pen                     pen2;                   // screen - input field
        pen                     pen3;                   // screen - input text
        pen                     pen4;                   // screen - reverse input
        pen                     pen5;                   // screen - focus field
        pen                     pen6;                   // screen - highlighted input
        pen                     pen7;                   // screen - deselected input
        pen                     pen8;                   // screen - cursor line
        pen                     pen9;                   // emu panel pen[9]
        //
        Image                   quadrantImage;
        //
        //======================================
        // one screen quadrant
        //======================================
        pen1 = getPen("*emuquadrant.pen");
        // A missing quadrant pen, or one without a foreground, falls back to a white foreground.
        if (pen1 == null)
        {
            pen1 = new pen(new Color(255, 255, 255), null);     // white foreground
        }
        else if (pen1.foreground == null)
        {
            pen1.foreground = new Color(255, 255, 255);         // foreground white
        }
        pen2 = getPen("*emuquadrant.inppen");
        pen4 = getPen("*emuquadrant.rvipen");
        pen5 = getPen("*emuquadrant.fcspen");
        pen6 = getPen("*emuquadrant.hlipen");
        pen7 = getPen("*emuquadrant.dsipen");
        pen8 = getPen("*emuquadrant.cslpen");
        //
        quadrantImage = getImage(getValue("*emuquadrant.imgurl"));
        // Slot 5 is the single-quadrant layout. The same 5 is written to, and checked in, the
        // tabset and menu quadrant keys below.
        quadrantPanels[5] = new jemQuadrantPanel(pen1, quadrantImage, 0, 0, -1, -1);   // one quadrant
        quadrantPanel = quadrantPanels[5];
        //
        if (pen2 != null)      // set input field pens
        {
            if (pen2.foreground != null)
            {
                quadrantPanel.inputForeground = pen2.foreground;
            }
            if (pen2.background != null)
            {
                quadrantPanel.inputBackground = pen2.background;
            }
        }
        //
        if (pen4 != null)      // set reverse input field pens
        {
            if (pen4.foreground != null)
            {
                quadrantPanel.reverseForeground = pen4.foreground;
            }
            if (pen4.background != null)
            {
                quadrantPanel.reverseBackground = pen4.background;
            }
        }
        //
        if (pen5 != null)      // set focus field pens
        {
            if (pen5.foreground != null)
            {
                quadrantPanel.focusForeground = pen5.foreground;
            }
            if (pen5.background != null)
            {
                quadrantPanel.focusBackground = pen5.background;
            }
        }
        //
        if (pen6 != null)      // set highlighted field pens
        {
            if (pen6.foreground != null)
            {
                quadrantPanel.highlightForeground = pen6.foreground;
            }
            if (pen6.background != null)
            {
                quadrantPanel.highlightBackground = pen6.background;
            }
        }
        //
        if (pen7 != null)      // set deselected field pens
        {
            if (pen7.foreground != null)
            {
                quadrantPanel.deselectedForeground = pen7.foreground;
            }
            if (pen7.background != null)
            {
                quadrantPanel.deselectedBackground = pen7.background;
            }
        }
        //
        if (pen8 != null)      // set cursor line pens
        {
            if (pen8.foreground != null)
            {
                quadrantPanel.cursorLineForeground = pen8.foreground;
            }
            if (pen8.background != null)
            {
                quadrantPanel.cursorLineBackground = pen8.background;
            }
        }
        //=====================================
        // load quadrant properties that override defaults
        //=====================================
        quadrantPanel.inputBackgroundTransparency = getCharOr("*emuquadrant.inpbkgtru", '0');
        //----------------
        // emuquadrant.field.* - global inherit field specs
        //----------------
        defaultFieldBevel = getIntOr("*emuquadrant.field.bevel", 1);
        defaultTopLeftPen = getPen("*emuquadrant.field.bevel.toplftpen");
        defaultBottomRightPen = getPen("*emuquadrant.field.bevel.btmrgtpen");
        //------------
        // emuquadrant.imgpin = quadrant pin for image
        //------------
        quadrantPanel.imagePin = getInt("*emuquadrant.imgpin");
        quadrantPanel.styled = true;
        //
        quadrantPanel.panels = new EmuPanelVector();
        quadrantPanel.popLevel = popLevel;
        //----------------
        //emuquadrant.addrow = value added to all panel row values
        //----------------
        addRow = getInt("*emuquadrant.addrow");
        // addRow is also added to explicit panel rows and to the starting row of auto-placed
        // panels in the panel loop.
        quadrantPanel.addRow = addRow;
        //----------------
        //emuquadrant.padding = padding space inside quadrant
        //----------------
        padding = getInt("*emuquadrant.padding");
        quadrantPanel.setPadding(new Insets(padding, padding, padding, padding));
        //----------------
        //emuquadrant.rmvtop = number of top panels to remove
        //----------------
        quadrantPanel.removeTop = getInt("*emuquadrant.rmvtop");
        //----------------
        //emuquadrant.bevel = bevel size inside quadrant
        //----------------
        bevel = getInt("*emuquadrant.bevel");
        // A negative bevel means automatic: 1 when the padding is above 2, otherwise 0. For
        // example, padding 4 gives bevel 1.
        if(bevel < 0)
        {
            bevel = 0;
            if(padding > 2) bevel = 1;
        }
        quadrantPanel.setBevel(bevel, getPen("*emuquadrant.bevel.toplftpen"), getPen("*emuquadrant.bevel.btmrgtpen"));
        //----------------
        //emuquadrant.underline
        //----------------
        quadrantPanel.underline = getCharOr("*emuquadrant.underline", quadrantPanel.underline);
        //
        //----------------
        //emuquadrant.userevbkg = type of selection
        //----------------
        quadrantPanel.useReverseBackground = getCharOr("*emuquadrant.userevbkg", quadrantPanel.useReverseBackground);
        //
        //----------------
        //emuquadrant.usepenbld = "use pen" bold for current pen
        //----------------
        quadrantPanel.usePenBold = getCharOr("*emuquadrant.usepenbld", quadrantPanel.usePenBold);
        //
        //------------
        // emuquadrant.txtcomgui
        //------------
        quadrantPanel.textOnComponents = getCharOr("*emuquadrant.txtcomgui", quadrantPanel.textOnComponents);
        //
        //------------
        // emuquadrant.fnthghadj = font height adjustment
        //------------
        quadrantPanel.fontHeightAdjust = getCharOr("*emuquadrant.fnthghadj", '1');
        //
        //----------------
        // quadrant pro* - only read for an active style
        //----------------
        quadrantPanel.proFontName = active?getNonEmpty("*emuquadrant.profntnam"):null;
        quadrantPanel.proWidthChars = active?getNonEmpty("*emuquadrant.prowidchr"):null;
        quadrantPanel.proSmallFixed = active?getCharOr("*emuquadrant.prosmifxd",'0'):'0';
        quadrantPanel.proDropList = active?getNonEmpty("*emuquadrant.prodrplst"):null;
        quadrantPanel.proDotDib = active?getNonEmpty("*emuquadrant.prodotdib"):null;
        quadrantPanel.proHeightAdjust = active?getInt("*emuquadrant.prohghadj"):0;
        quadrantPanel.proHeightBackground = active?getCharOr("*emuquadrant.prohghbkg",'0'):'0';
        fieldExpansion = active?getDouble("*emuquadrant.profldexp"):1.0;
        // A non-positive expansion falls back to 1.0, as does an inactive style.
        quadrantPanel.proFieldExpansion = (fieldExpansion > 0.0) ? fieldExpansion : 1.0;
        quadrantPanel.proDecimalAlign = active?getCharOr("*emuquadrant.prodecaln",'0'):'0';
        // prodecaln is read only for an active style, so separators and affixes are loaded only
        // then.
        if(quadrantPanel.proDecimalAlign != '0')
        {
            sProSuiteName = getValue("*SCREEN.SUITE");
            sSuite = "*SUITE[" + sProSuiteName + "].";
            separatorKey = sSuite + "decimal.separator[1].";
            quadrantPanel.groupSeparator = getCharOr(separatorKey + "grp",'\0');
            quadrantPanel.decimalSeparator = getCharOr(separatorKey + "dec",'\0');
            //
            affixCount = 0;
            keyOrAction = sSuite + "decimal.prefix[";
            // Counts consecutive non-empty prefix entries from index 1 and stops at the first gap.
            // Later entries after a gap are ignored, and zero entries give an empty array.
            while(true)
            {
                sValue = getNonEmpty(keyOrAction + (affixCount + 1) + "].text");
                if(sValue == null) break;
                affixCount += 1;
            }
            quadrantPanel.decimalPrefixes = new String[affixCount];
            for(int j = 1; j <= affixCount; j++)
            {
                quadrantPanel.decimalPrefixes[j-1] = getValue(keyOrAction + j + "].text");
            }
            //
            affixCount = 0;
            keyOrAction = sSuite + "decimal.suffix[";
            while(true)
            {
                // Suffixes are counted the same way as prefixes.
                sValue = getNonEmpty(keyOrAction + (affixCount + 1) + "].text");
                if(sValue == null) break;
                affixCount += 1;
            }
            quadrantPanel.decimalSuffixes = new String[affixCount];
            for(int j = 1; j <= affixCount; j++)
            {
                quadrantPanel.decimalSuffixes[j-1] = getValue(keyOrAction + j + "].text");
            }
        }
        //
        //==================================================
        // pre-scan for tab\header\scrolling area
        //==================================================
        sTabset = getNonEmpty("*tabset[1].tab[1]");
        sHeader1 = getNonEmpty("*header[1].text");
        sHeader2 = getNonEmpty("*header[2].text");
        //
        if (getBoolean("*screen.tabovrhdr", false))
        {
            // tabset replaces the first header
            if (sTabset != null && sHeader1 != null)
            {
                // With tabovrhdr set, header 1 is dropped only when a first tab also exists.
                // Header 2 is unaffected.
                sHeader1 = null;
            }
        }
        //
        if (getValue("*tabset[2].menu").equals("2"))
        {
            // The tabset 2 label is taken only when tabset 2 is bound to menu 2. Otherwise no rect
            // receives tabset 2.
            sTabsetLabel = getNonEmpty("*menu[2].item[1]");
        }
        else
        {
            sTabsetLabel = null;
        }
        //==================================================
        //----------------
        // load attribute pens for output and input fields
        //----------------
        for (i = 0; i < 32; i++)
        {
            // Covers style slots 0 to 31. A pen without a foreground still sets the style but
            // falls back to black on white. A pen with a foreground copies its background even
            // when that is null.
            sAttrPen = attributeNames[i] + ".pen";
            pen1 = getPen("*" + sAttrPen);  // used in screen output display
            pen3 = getPen("*emuquadrant.input." + sAttrPen);
            if (pen1 != null)
            {
                quadrantPanel.outputStyles[i] = pen1.style;
                if (pen1.foreground == null)
                {
                    quadrantPanel.outputForegrounds[i] = Color.black;
                    quadrantPanel.outputBackgrounds[i] = Color.white;
                }
                else
                {
                    quadrantPanel.outputForegrounds[i] = pen1.foreground;
                    quadrantPanel.outputBackgrounds[i] = pen1.background;
                }
            }
            //
            if (pen3 != null)
            {
                quadrantPanel.inputStyles[i] = pen3.style;
                if (pen3.foreground == null)
                {
                    quadrantPanel.inputForegrounds[i] = Color.black;
                    quadrantPanel.inputBackgrounds[i] = Color.white;
                }
                else
                {
                    quadrantPanel.inputForegrounds[i] = pen3.foreground;
                    quadrantPanel.inputBackgrounds[i] = pen3.background;
                }
            }
        }
        //
        //==================================================
        // Load emupanel[].*
        //==================================================
        for (p = 0, r = 1 + addRow + panelRowOffset; ++p > 0 ;)
        {
            // The loop has no real bound, since ++p > 0 stays true until int overflow; it ends
            // only at the break below, on the first panel index whose row, col, wid and hgh are
            // all unset. Panel indices start at 1, and r starts at the first row after addRow
            // and panelRowOffset.
            panel = new EmuPanel();
            rShift = cShift = 0;
            styleKey = "*emupanel[" + p + "].";
            panelKey = styleKey;
            //
            stylePanel = getInt(styleKey + "stypnl");
            if (stylePanel > 0)
            {
                styleKey = "*emupanel[" + stylePanel + "].";   // take style from another panel
            }
            //
            panel.x = getIntOr(panelKey + "row", -1);
            panel.y = getIntOr(panelKey + "col", -1);
            panel.width = getIntOr(panelKey + "wid", -1);
            panel.height = getIntOr(panelKey + "hgh", -1);
            // if none of the items is set, end load loop
            if (panel.x < 0 && panel.y < 0 && panel.width < 0 && panel.height < 0) break;
            //
            //----------------
            // If panel has no height or width, skip panel
            //----------------
            if (panel.width < 1 || panel.height < 1) continue;
            // A panel without a full origin is placed at row r, which is one blank row after the
            // previous placed panel, and at column 1 + panelColOffset. A panel with an explicit
            // origin gets addRow added to its row instead.
            if (panel.x < 1 || panel.y < 1)
            {
                // panel origin not set - use following row and first col
                // NOTE: if row < 1 or col < 1, shift written to rShift, cShift
                panel.x = r;
                panel.y = 1 + panelColOffset;
                // Clamps the origin to row 1 and cuts the same number of rows off the height. For
                // example, r = -2 gives rShift = 3, x = 1, and height 10 becomes 7. The panel is
                // then skipped if nothing is left.
                if (panel.x < 1)
                {
                    rShift = 1 - panel.x;
                    panel.x += rShift;
                    panel.height -= rShift;
                }
                if (panel.y < 1)
                {
                    cShift = 1 - panel.y;
                    panel.y += cShift;
                    panel.width -= cShift;
                }
            }
            else panel.x += addRow;
            //----------------
            // If panel has no height or width, skip panel
            //----------------
            if (panel.width < 1 || panel.height < 1) continue;
            //------------
            // advance base row
            //------------
            r = panel.x + panel.height + 1;
            //------------
            // sepbegcol - at least 1
            //------------
            setting = getInt(styleKey + "sepbegcol");
            // A separator start column below 1 is raised to 1.
            if (setting < 1) setting = 1;
            panel.selectedIndex = setting;
            //------------
            // emupanel.underline
            //------------
            panel.leftAlign = getCharOr(styleKey + "underline", panel.leftAlign);
            //------------
            // emupanel.userevbkg = type of selection
            //------------
            panel.rightAlign = getCharOr(styleKey + "userevbkg", panel.rightAlign);
            //------------
            // emupanel.transparent
            //------------
            panel.fillMode = getCharOr(styleKey + "transparent", panel.fillMode);
            //------------
            // edge.* - edge color, thickness and bevel
            //------------
            edgePen = getPen(styleKey + "edgpen");
            if (edgePen != null)
            {
                // Only the pen's foreground is used as the edge colour.
                panel.topEdge.color = edgePen.foreground;
            }
            setting = getInt(styleKey + "edgthk");             //edge thickness
            panel.topEdge.thickness = setting;
            panel.topEdge.setBevel(getInt(styleKey + "bevel"),
                        getPen(styleKey + "bevel.toplftpen"),
                        getPen(styleKey + "bevel.btmrgtpen"));
            //------------
            // field.* = field bevel specs (defaults are defaultTopLeftPen & defaultBottomRightPen)
            //------------
            fieldKey = styleKey + "field.";
            // Per-panel field bevels inherit the quadrant-wide emuquadrant.field.* size and pens
            // when the panel does not set its own.
            fieldBevel = getIntOr(fieldKey + "bevel", defaultFieldBevel);
            fieldTopLeftPen = getPenOr(fieldKey + "bevel.toplftpen", defaultTopLeftPen);
            fieldBottomRightPen = getPenOr(fieldKey + "bevel.btmrgtpen", defaultBottomRightPen);
            panel.bottomEdge.setBevel(fieldBevel, fieldTopLeftPen, fieldBottomRightPen);
            //------------
            // panel colors from pen[1] to pen[9]
            //------------
            pen1 = getPen(styleKey + "pen[1]");
            pen2 = getPen(styleKey + "pen[2]");
            pen3 = getPen(styleKey + "pen[3]");
            pen4 = getPen(styleKey + "pen[4]");
            pen5 = getPen(styleKey + "pen[5]");
            pen6 = getPen(styleKey + "pen[6]");
            pen7 = getPen(styleKey + "pen[7]");
            pen8 = getPen(styleKey + "pen[8]");
            pen9 = getPen(styleKey + "pen[9]");
            //
            if (pen1 != null)
            {
                panel.borderColor = pen1.foreground;
            }
            if (pen2 != null)
            {
                panel.fillColor = pen2.foreground;
            }
            // The text colour defaults to the border colour and the label colour to the fill
            // colour. pen[3] and pen[4] override them only after pen[1] and pen[2] have been
            // applied, so this order matters.
            panel.textColor = panel.borderColor;
            panel.labelColor = panel.fillColor;
            if (pen3 != null)
            {
                panel.textColor = pen3.foreground;
            }
            if (pen4 != null)
            {
                panel.labelColor = pen4.foreground;
            }
            // The grid colour falls back to the fill colour. Selection and focus colours are reset
            // for every panel, so they stay null unless pen[6] or pen[7] is given.
            panel.gridColor = panel.fillColor;
            panel.selectionColor = null;
            panel.focusColor = null;
            if (pen5 != null)
            {
                panel.gridColor = pen5.foreground;
            }
            if (pen6 != null)
            {
                panel.selectionColor = pen6.foreground;
            }
            if (pen7 != null)
            {
                panel.focusColor = pen7.foreground;
            }
            if (pen8 != null)
            {
                panel.shadowColor = pen8.foreground;
            }
            if (pen9 == null)
            {
                pen9 = pen6;            // pen[9] defaults to pen[6]
            }
            if (pen9 != null)
            {
                panel.highlightColor = pen9.foreground;
            }
            //
            //-------------
            // subfile.* - additional emu panel properties
            //-------------
            panel.marginX = getIntOr(styleKey + "subfile.enter", panel.marginX);
            panel.lineWidth = getIntOr(styleKey + "subfile.leftclick", panel.lineWidth);
            panel.dashLength = getIntOr(styleKey + "subfile.rightclick", panel.dashLength);
            panel.gap = getIntOr(styleKey + "subfile.leftdouble", panel.gap);
            panel.marginY = getIntOr(styleKey + "subfile.tabbed.leftclick", panel.marginY);
            panel.spacing = getIntOr(styleKey + "subfile.tabbed.rightclick", panel.spacing);
            panel.style = getIntOr(styleKey + "subfile.hidefields", panel.style);
            //
            panel.dirty = (getInt(panelKey + "scroll") != 0);                 //scrolling for this panel
            //
            //=======================================================
            // load emupanel[].rect[] - rectangles of the panel
            //=======================================================
            for (rectIndex = 0; ++rectIndex > 0 ;)
            {
                // The rect list ends at the first empty type or "End". Only the first character of
                // the type is stored.
                rect = new EmuRect();
                rectKey = "*emupanel[" + p + "].rect[" + rectIndex + "].";
                sValue = getValue(rectKey + "type");
                if (sValue.equals("") || sValue.equalsIgnoreCase("End"))
                {
                    break;
                }
                //
                rect.type = sValue.charAt(0);
                rect.fromRow = getInt(rectKey + "frmrow");
                rect.fromCol = getInt(rectKey + "frmcol");
                rect.widthCols = getInt(rectKey + "widcol");
                rect.heightRows = getInt(rectKey + "hghrow");
                rect.panelRow = getInt(rectKey + "pnlrow");
                rect.panelCol = getInt(rectKey + "pnlcol");
                // Screen position is the panel origin plus the 1-based panel offset. For example,
                // panel.x = 5 and panelRow = 3 give screenRow 7.
                rect.screenRow = panel.x + rect.panelRow - 1;
                rect.screenCol = panel.y + rect.panelCol - 1;
                //
                if (rect.panelRow <= rShift)       // rect within the snipped rows - reduce height and move down
                {
                    rect.fromRow += rShift;
                    rect.heightRows -= rShift;
                }
                if (rect.panelCol <= cShift)
                {
                    rect.fromCol += cShift;
                    rect.widthCols -= cShift;
                }
                //----------------
                // if no height or no width, ignore rect
                //----------------
                if (rect.heightRows < 1 || rect.widthCols < 1) continue;
                //
                ++keptRects;
                // keptRects counts only kept rects across all panels, so keptRects == 1 means the
                // first kept rect of the whole quadrant, not of this panel.
                rect.underline = getCharOr(rectKey + "underline", rect.underline);
                rect.useReverseBackground = getCharOr(rectKey + "userevbkg", rect.useReverseBackground);
                //
                rectScroll = getInt(rectKey + "scroll");
                scrollRows = getInt(rectKey + "scroll.hghrow");
                tabsetNumber = 0;
                tabRows = 2;
                // maxScroll keeps the highest scroll value seen on any rect and is never lowered
                // here.
                if (rectScroll > maxScroll) maxScroll = rectScroll;
                // Tabset 1 goes to the first kept rect only. Clearing sTabset prevents a second
                // assignment.
                if (sTabset != null && keptRects == 1)
                {  // tabset 1 goes to the first rect
                    tabsetNumber = 1;
                    setIntValue("*tabset[1].quadrant", 5);
                    setNewValue("*tabset[1].curtab", "1");
                    sTabset = null;             // assign once
                }
                //
                //-------------------
                // check if tabset 2 should be assigned to the current panel
                //-------------------
                if (sTabsetLabel != null && rectScroll > 0 && tabsetNumber == 0)
                {
                    // Tabset 2 goes to the first scrolling rect that did not already take tabset
                    // 1. The display type picks how many rows the tabs need: '3' gives 3, '6'
                    // gives 1, and anything else gives 2. The panel, the next-panel base row r,
                    // the rects already in this panel and this rect all move down by that amount.
                    // Rects in earlier panels do not move.
                    tabsetNumber = 2;
                    setIntValue("*tabset[2].quadrant", 5);
                    setIntValue("*tabset[2].curtab", 1);                 // force 1st entry
                    switch (getChar("*tabset[2].dsptyp"))                 // 1st byte only
                    {
                    case '2':
                        tabRows = 2;
                        break;
                    case '3':
                        tabRows = 3;
                        break;
                    case '6':
                        tabRows = 1;
                        break;
                    default:
                        tabRows = 2;
                    }
                    panel.x += tabRows;
                    r += tabRows;
                    //------------
                    // shift the rects already loaded
                    //------------
                    for (loadedRect = panel.rects.first(); loadedRect != null; loadedRect = panel.rects.next())
                    {
                        loadedRect.screenRow += tabRows;
                    }
                    rect.screenRow += tabRows;
                    sTabsetLabel = null;          // assign only once
                }
                //----------------
                // check for a menu assigned to this rect
                //----------------
                menuNumber = getInt(rectKey + "optmenu");
                //----------------
                // if tabs apply to it, assign them
                //----------------
                if (tabsetNumber > 0 && getInt("*tabset[" + tabsetNumber + "].quadrant") == 5)
                {
                    // Both tabsets were set to quadrant 5 just above, so this holds for any tabset
                    // assigned here. tabRows is passed along as the tab row count.
                    addTabSet(tabsetNumber, popLevel, panel, quadrantPanel, tabRows);
                }
                //----------------
                // if header is present, assign to panel
                //----------------
                if (sHeader1 != null && keptRects == 1)   // force first
                {
                    addHeader(1, popLevel, panel, quadrantPanel);
                    sHeader1 = null;       // only used once
                }
                // keptRects only grows, so the keptRects == 1 test alone keeps header 2 to a single
                // use, even though sHeader2 itself is never cleared.
                if (sHeader2 != null && keptRects == 1)   // force first
                {
                    addHeader(2, popLevel, panel, quadrantPanel);
                    sHeader1 = null;
                }
                //-------------
                // check for scrolling
                //-------------
                if (rectScroll > 0)
                {
                    // scrollPanelWidth keeps the width of the last panel that had a scrolling rect.
                    // The pass after the panel loop uses it.
                    scrollPanelWidth = panel.width;
                    sScrDwnAction = getValueOr("*scroll[1].act[1]","DWN");
                    sScrDwnTip = getValueOr("*scroll[1].tip[1]","Page Up");
                    sScrUpAction = getValueOr("*scroll[1].act[2]","UPP");
                    sScrUpTip = getValueOr("*scroll[1].tip[2]","Page Down");
                    //
                    scrollBar = new jemScrollPanel(styleTarget, tipTarget, null,
                            new menu_item("", sScrDwnAction, sScrDwnTip, tipDelay, tipDuration),
                            new menu_item("", sScrUpAction, sScrUpTip, tipDelay, tipDuration));
                    scrollBar.busy = true;
                    scrollBar.hide();
                    // place the scroll bar at the right side of the rect
                    scrollBar.startY = rect.screenRow;
                    // The bar occupies the two columns just right of the rect.
                    scrollBar.startX = rect.screenCol + rect.widthCols;
                    scrollBar.endX = 2;
                    scrollBar.endY = rect.heightRows;           // same height as rect
                    // A scroll height shorter than the rect gives a shorter bar, pinned to the
                    // rect's bottom. For example, heightRows 10 and scrollRows 4 give rows 4, and row
                    // moves down 6.
                    if (scrollRows > 0 && scrollRows < rect.heightRows)
                    {
                        scrollBar.endY = scrollRows;
                    }
                    // if rect is higher than the scroll bar, align to the bottom
                    if (rect.heightRows > scrollBar.endY)
                    {
                        scrollBar.startY += (rect.heightRows - scrollBar.endY);
                    }
                    rect.scrollPanel = getScrollPanel(popLevel, scrollBar);
                    // Any scrolling rect marks the panel dirty, on top of the panel's own scroll
                    // flag.
                    panel.dirty = true;
                }
                //
                //----------------
                // add menu for the rectangle
                //----------------
                if (menuNumber > 0 && getInt("*menu[" + menuNumber + "].quadrant") == 5)
                {
                    rect.menuItems = new menu_item_vector();
                    // Items are read from 1 up to the first empty label. If the first label is
                    // empty, i is still 1 and the empty vector is replaced by null.
                    for (i = 1;; ++i)
                    {
                        itemLabel = getValue("*menu[" + menuNumber + "].item[" + i + "]");
                        if (itemLabel.equals(""))
                        {
                            break;
                        }
                        keyOrAction = getValue("*menu[" + menuNumber + "].itemact[" + i + "]");
                        rect.menuItems.add(new menu_item(itemLabel, keyOrAction));
                    }
                    //
                    if (i == 1)
                    {   // no menu items loaded
                        rect.menuItems = null;
                    }
                }
                //------------
                // add the rect to the panel
                //------------
                panel.rects.addRect(rect);
            } // for rect
            //-------------
            // add the panel to the quadrant
            //-------------
            quadrantPanel.panels.addPanel(panel);
        }
        //==================================================
        // widen panels that are two columns narrower than a scrolling panel
        //==================================================
        if (scrollPanelWidth > 0)
        {
            // Only panels exactly two columns narrower than scrollPanelWidth are widened, which
            // matches the two-column scroll bar: scrollPanelWidth = 80 widens a 78-wide panel to 80.
            panel = quadrantPanel.panels.first();
            while (panel != null)
            {
                if (panel.width == (scrollPanelWidth - 2)) panel.width = scrollPanelWidth;
                panel = quadrantPanel.panels.next();
            }
        }
        //================================================
        // add tabs to top of quadrant if menu 1 defined
        //================================================
        if (getValue("*tabset[3].menu").equals("1"))
        {
            // Tabset 3 is placed on the first panel only when it is bound to menu 1 and that menu
            // has at least one item.
            if (getNonEmpty("*menu[1].item[1]") != null)
            {
                addTabSet(3, popLevel, quadrantPanel.panels.first(), quadrantPanel, 3);
            }
        }
        //
        //==================================================
        // Command Line
        //==================================================
        statusPanel.componentLabel = getNonEmpty("*SCREEN.CMDLINE.PROMPT");
        statusPanel.fallbackText = getNonEmpty("*SCREEN.CMDLINE.ALTERNATETEXT");
        //
        statusPanel.setBarHeight(getInt("*SCREEN.CMDLINE.HEIGHT"));                                 // set height
        //
        edgePen = getPen("*SCREEN.CMDLINE.PEN[1]");
        defaultTopLeftPen = getPen("*SCREEN.CMDLINE.PEN[2]");
        defaultBottomRightPen = getPen("*SCREEN.CMDLINE.PEN[3]");
        //
        if (edgePen != null)
        {
            statusPanel.applyMainPen(edgePen);
        }
        if (defaultTopLeftPen != null)
        {
            statusPanel.applyComponentPen(defaultTopLeftPen);
        }
        if (defaultBottomRightPen != null)
        {
            statusPanel.applyShadowPen(defaultBottomRightPen);
        }
        //
        statusPanel.setAlignment(getCharOr("*SCREEN.CMDLINE.MESSAGE.ALIGN", '0'), getCharOr("*SCREEN.CMDLINE.MESSAGE.START", '0'));
    }


/**
 * Builds the menu bar from the *style[name].mnubar keys; display type defaults to '4'.
 */
public jemTabPanel createMenuBarPanel(int popLevel)
 {
  String style_name = getValue ("*STYLE");
  String menu = "*style[" + style_name + "].mnubar.";
  char dispType = getCharOr (menu + "dsptyp", '4');
  
  jemTabPanel menu_bar_panel = getTabPanel (popLevel, String.valueOf(dispType), dispType, 'B');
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
  menu_bar_panel.imageUsage = getCharOr (menu + "imgusg", '0');
  menu_bar_panel.underline = getCharOr (menu + "underline", '1');
  menu_bar_panel.alignment = getCharOr (menu + "align", '0');
  menu_bar_panel.dividerPadding = getIntOr (menu + "divpad", menu_bar_panel.dividerPadding);
  menu_bar_panel.setTextPadding (getIntOr (menu + "txtpad", 0));
  menu_bar_panel.clickable = true;
  menu_bar_panel.centered = false;
  menu_bar_panel.divider = new edge ();
  menu_bar_panel.divider.setDividerPen (getPen (menu + "divpen"));
  menu_bar_panel.divider.setBevel (1, getPen (menu + "bevel.toplftpen"), getPen (menu + "bevel.btmrgtpen"));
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
 private void addTabSet(int setNbr, int popLevel, EmuPanel parent, jemQuadrantPanel quadrantPanel, int tabRows)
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
  pen btntxtpen = getPen (tabset + "pen[5]");
  pen btntxtactpen = getPen (tabset + "pen[6]");
  pen hidtxtpen = getPen (tabset + "pen[7]");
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
   case 1: tablist = getTabPanel (popLevel, "0", dispType, (char)tab_justification);
     break;
   case 2: tablist = getTabPanel (popLevel, "23", dispType, '?');
     break;
   case 3: tablist = getTabPanel (popLevel, "4", dispType, '?');
     break;
   default: abljem.log ("Invalid tabsetnbr " + setNbr + " ignored"); return;
  }
  tablist.removeAll ();
  tablist.setTabPens (styleTarget, this.tipTarget, toplftpen, btmrgtpen, selpen, titlepen, btntxtpen, btntxtactpen, hidtxtpen);
  tablist.emuPanel = parent;
  tablist.leftSpacing = leftSpacing;
  if (setNbr == 1)
   tablist.setPadding (insets);
  tablist.imageUsage = getCharOr (tabset + "imgusg", '0');
  tablist.underline = getCharOr (tabset + "underline", '1');

  // An unset divpad leaves the panel's current value.
  tablist.dividerPadding = getIntOr (tabset + "divpad", tablist.dividerPadding);
  tablist.setTextPadding (getIntOr (tabset + "txtpad", 0));
  tablist.position = position;
  tablist.clickable = true;
  tablist.centered = false;
  if (tab_justification == 54) tablist.centered = true;

  // * Find current tab number or sessions number tab
  int tab_found = 0;
  String curTab = getValue (tabset + "curtab");
  boolean isSessions = curTab.equalsIgnoreCase ("ssn");
  if (isSessions) tablist.sessionNumbers = true;   // sessions number
  // curtab is 1-based; a value below 1 falls back to the first tab.
  if (!isSessions) tab_found = utils.toInt (curTab) - 1;
  if (tab_found >= 0)
   tablist.currentTab = tab_found;
  else
   tablist.currentTab = 0;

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
   tablist.divider = new edge ();
   tablist.divider.setDividerPen (getPen (tabset + "divpen"));
   tablist.divider.setBevel (1, getPen (tabset + "bevel.toplftpen"), getPen (tabset + "bevel.btmrgtpen"));
   String tabsetSecond = tabset + "bevel[2].";
   tablist.setSelectedBevel (getIntOr (tabsetSecond + "txtmov", -1),
    getPen (tabsetSecond + "toplftpen"), getPen (tabsetSecond + "btmrgtpen"));
  }
  if (actPrefix != null)   // using selections or actions from var menu
  {
   tablist.highlightQuadrant = tabRows;
   String menu = "*menu[" + menuNbr + "].";
   // * Load var menu tab set tab, tabact, and tabtip attributes
   for (int i = 1;; i++)   // each selection in the menu
   {
    String itemLabel = getValue (menu + "item[" + i + "]");
    itemLabel = itemLabel.trim ();
    // The empty terminator is written too, so a longer list left over from an earlier build is cut
    // off here and the build loop below stops at the same index.
    setRawValue (tabset + "tab[" + i + "]", itemLabel);
    if (itemLabel.equals ("")) break;
    // Set 3 uses an empty prefix, so menu actions pass through unchanged; set 2 prefixes SFTSEL:,
    // or SFTACT: for display types 3 and 6.
    setRawValue (tabset + "tabact[" + i + "]", actPrefix + getValue (menu + "itemact[" + i + "]"));
    setRawValue (tabset + "tabtip[" + i + "]", getValue (menu + "itemtip[" + i + "]"));
   }
  }
  // * Build tab labels and actions from tab set
  int addedTabs = 0;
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
   // In session mode a flagged tab is skipped unless it is the sessionIndex tab. Flags are indexed
   // by the 1-based tab number, so sessionFlags[0] is never read; null or short sessionFlags keep
   // every tab.
   if (isSessions && sessionFlags != null && i < sessionFlags.length
    && sessionFlags [i] && i != sessionIndex)
   continue;
   menuitem = new menu_item (changeCase (tabCaption, newCase), tabAction, tabTip, tipDelay, tipDuration);
   // Session tabs keep their 1-based number as id, so skipped ones leave gaps rather than
   // renumbering; other sets pass 0.
   tablist.addTab (menuitem, (isSessions? i : 0));
   // colorCount only grows, to the highest session number shown.
   if (isSessions && i > colorCount)
    colorCount = i;
   addedTabs++;
  }
  if (tab_justification == 54) tablist.arrangeTabs ();
  if (dispType == '3' || dispType == '4' || dispType == '6')
   tablist.arrangeTabs ();
  if (isSessions)
  {
   // sessionIndex is matched against the session number given to addTab, not the position in the
   // panel.
   tablist.selectTab (sessionIndex);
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
 private void addHeader (int hdrNbr, int popLevel, EmuPanel parent, jemQuadrantPanel quadrantPanel)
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

  jemTabPanel headerpanel = getTabPanel (popLevel, tabStyle, tabStyle.charAt(0), jstify_notset);
  headerpanel.removeAll();
  headerpanel.setHeaderPens (styleTarget, tipTarget, toplftpen, btmrgtpen, titlepen);
  headerpanel.emuPanel = parent;
  headerpanel.leftSpacing = leftSpacing;
  headerpanel.setPadding (insets);
  headerpanel.imageUsage = getCharOr (header + "imgusg", '0');
  headerpanel.underline = getCharOr (header + "underline", '0');
  headerpanel.alignment = getCharOr (header + "align", '0');
  headerpanel.clickable = false;
  headerpanel.centered = false;
  headerpanel.currentTab = 0;

  String tabText = getValue (header + "text");
  tabText = tabText.trim ();
  menuitem = new menu_item (changeCase (tabText, newCase), null, null, tipDelay, tipDuration);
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

	
	/** Build the menus that are coded within *menu[].item[].  */
	private void buildMenus() {
		// Reset quadrant used flags
		for (int i=0; i < quadrantPanels.length; i++) {
			// The flags are cleared so the final pass can attach an empty panel to any quadrant
			// left without a menu.
			if (quadrantPanels[i] != null)
				quadrantPanels[i].menuAttached = false;
		}
		menu_panel menuPanel = null;
		pen pen1 = null;
		pen pen2 = null;
		pen pen3 = null;
		pen pen4 = null;
		pen pen5 = null;
		pen pen6 = null;
		int quadrantNumber;
		String alignStr;
		int align;
		String charGapStr;
		int charGap;
		String showKeyStr;
		char showKey;
		int originX;
		int originY;
		// The pre-increment makes the first menu index 1. The loop has no real bound and ends only
		// through the break on a zero quadrant, so menus must be numbered without gaps.
		for (int imenu=0; ++imenu > 0; ) {			// Loop till *menu[].quadrant is missing
			String maddr = "*menu[" + imenu + "].";
			quadrantNumber = getInt(maddr + "quadrant");		// Quadrant 1-4
			alignStr = maddr + "align";
			align = getIntOr(alignStr,0);
			charGapStr = maddr + "charactergap";
			charGap = getIntOr(charGapStr,0);
			showKeyStr = maddr + "showkey";
			showKey = getCharOr(showKeyStr,'0');
			if (quadrantNumber == 0) break;						// Fallout condition
			// quadrantNumber indexes quadrantPanels directly, so values at or past its length are skipped.
			if (quadrantNumber >= quadrantPanels.length) continue;					// No such quadrant
			// Skip the first menu when *tabset[3].menu is set
			if (imenu == 1 && getChar("*tabset[3].menu") == '1') continue;
			pen1 = getPen(maddr + "pen[1]");
			pen2 = getPen(maddr + "pen[2]");
			pen3 = getPen(maddr + "pen[3]");
			pen4 = getPen(maddr + "pen[4]");
			pen5 = getPen(maddr + "pen[5]");
			pen6 = getPen(maddr + "pen[6]");
			char newcase = getCharOr(maddr + "newcase",'0');
			int w = getInt(maddr + "itemwidth");
			int h = getInt(maddr + "itemheight");
			int indent = getInt(maddr + "itemindent");
			int pin1 = getInt(maddr + "img[1].pin");
			int pin2 = getInt(maddr + "img[2].pin");
			Image image1 = getImage(getValue(maddr + "img[1].url"));
			Image image2 = getImage(getValue(maddr + "img[2].url"));
			// && binds tighter than ||. The check shows when the second image differs from the
			// first, or pen3 differs from pen2.
			boolean show_check = image2 != null && image2 != image1 || pen3 != null && pen3 != pen2;
			// Resolve undefined buttons pens
			int show_buttons =getInt(maddr + "show_buttons"); 
			if (show_buttons == 1) {
				Color frg = blackColor;
				Color bkg = defaultBackground;
				// The copies are recoloured, not the pens returned by getPen. Pen1 takes the
				// button background and pen2 the foreground.
				if (pen1 != null) pen1 = pen1.copy();
				if (pen2 != null) pen2 = pen2.copy();
				pen foregroundPen = getPen("*MENU.BTNFRGPEN");
				pen backgroundPen = getPen("*MENU.BTNBKGPEN");				
				if (foregroundPen != null) frg = foregroundPen.color;
				if (backgroundPen != null) bkg = backgroundPen.color;
				if (pen1 != null) pen1.color = bkg;
				if (pen2 != null) pen2.color = frg;
			}
			menuPanel = new menu_panel(styleTarget, tipTarget, null,
				pen1, pen2, pen3, pen4, pen5, pen6, show_buttons > 0, align, charGap);
			menuPanel.ready = true;
			menuPanel.setItemSize(w, h, indent);
			menuPanel.setImage(1, image1, pin1);
			menuPanel.setImage(2, image2, pin2);
			Image topImage = getImage(getValue(maddr + "topimg.url"));
			if (topImage != null) {
				menuPanel.addItem(new menu_item(topImage));
			}
			int item = 1;
			while (true) {
				String menuText = getValue(maddr + "item[" + item + "]");
				if (menuText.equals("")) 
					break;
				String menuAction = getValue(maddr + "itemact[" + item + "]");
				String menuTip = getValue(maddr + "itemtip[" + item + "]");
				// The default tip reads like "F03=Exit".
				if (menuTip.equals("")) menuTip = menuAction + "=" + menuText;
				// Prefix the item text with its key name
				if (showKey == '1' && (menuAction.length() == 2 || menuAction.length() == 3)) {
					String keyName = menuAction;
					if (keyName.startsWith("F0")) keyName = "F" + keyName.charAt(2);
					if (!menuText.startsWith(menuAction) && !menuText.startsWith(keyName)) {
						menuText = keyName + "  " + menuText;
					}
				}
				menu_item mi = new menu_item(changeCase(menuText,newcase),
					menuAction, menuTip, tipDelay, tipDuration);
				menuPanel.addItem(mi);
				item++;
			}
			Image bottomImage = getImage(getValue(maddr + "btmimg.url"));
			if (bottomImage != null) {
				menuPanel.addItem(new menu_item(bottomImage));
			}
			// Position menu
			originX = getInt(maddr + "x");
			originY = getInt(maddr + "y");
			// Quadrant 5 is never attached and never reported, but its panel is still positioned
			// and sized.
			if (quadrantPanels[quadrantNumber] != null && quadrantNumber != 5) {
				// Attach the menu to its designated quadrant panel
				Component comp = attachMenuPanel(quadrantPanels[quadrantNumber],menuPanel);
				if (imenu == 1) parentComponent = comp;
				if (imenu == 1 && show_check) component = comp;
			}
			else if (quadrantNumber != 5) abljem.println("Attempt to add menu #" + imenu 
				+ " to quadrant #" + quadrantNumber + ", which is undefined.");
			menuPanel.setOrigin(originX, originY);
			// Get panel dimensions from menu
			Dimension msize = menuPanel.getPreferredSize();
			// Resize panel to menu size
			menuPanel.resize(msize.width,msize.height);
		}
		// Attach no menu to the quadrant panels left unused
		for (int quadrantIndex=0; quadrantIndex < quadrantPanels.length; quadrantIndex++) {
			if (quadrantPanels[quadrantIndex] != null)
				if (!quadrantPanels[quadrantIndex].menuAttached) attachMenuPanel  (quadrantPanels[quadrantIndex],null);
		}
	}

	/** Load the rules file from the rules directory, if not already loaded.
	 * Call with the rules file name and the URL of the rules directory. */
	private boolean loadRules(String filename, String webURL) {
		if (ruleLines != null) return true;
		String rulesText;
		// active selects the packed .gsc file over plain .csv. For example, "main" with "rules/"
		// gives "rules/rules-main.gsc" or "rules/rules-main.csv".
		String rulesfile = webURL + "rules-" + filename + (active ? ".gsc" : ".csv");
		try {
			netstr ns = new netstr(new URL(webContext.getBaseUrl(), rulesfile));
			// The encoding is passed only for .gsc files.
			rulesText = ns.read("",(active ? encoding : null));
			if (active && rulesText.length() > 0)
				rulesText = decodeString(GscUtils.unpack(rulesText,"Rules"),"Rules");
			if (rulesText.length() > 0)
				abljem.println("Loaded rules from " + rulesfile);
		} catch (Throwable tx) {
			abljem.println("Rules loading failed: " + tx);
			return false;
		}
		// An empty file leaves ruleLines null, so the next call tries the load again. A failed load
		// above does the same and returns false.
		if (rulesText == null || rulesText.length() == 0) return true;
		ruleLines = new lines(rulesText);
		int columnNumber = 0;
		// Set up rule field name table from the header line
		String firstLine = ruleLines.nextLine();
		fields headerFields = new fields(firstLine, false, true);
		String columnName;
		while ((columnName = headerFields.next()) != null) {
			// Column numbers start at 1 and are stored as strings. For example, a header
			// "RULESET,COND,ACTION" maps COND to "2".
			ruleColumns.put(columnName.trim(),new Integer (++columnNumber).toString());
		}
		String rulesetName = defaultRuleset;
		// Outer loop is ruleset
		Vector ruleRows = new Vector();
		String line;
		// The header must name a RULESET column. This parse is outside the try above.
		int rulesetColumn = Integer.parseInt(ruleColumns.get("RULESET"));
		while ((line = ruleLines.nextLine()) != null) {
			line = line.trim();
			if (line.length() == 0) continue;
			if (line.charAt(0) == ';') continue;	// Comment
			fields rowFields = new fields(line,false,true);
			String rowRuleset = rowFields.get(rulesetColumn);
			if (rowRuleset == null) rowRuleset = "";
			rowRuleset = rowRuleset.trim().toUpperCase();
			if (rowRuleset.length() == 0) rowRuleset = defaultRuleset;				// Must be *default
			// A ruleset name starting with ';' comments out the row.
			if (rowRuleset.charAt(0) == ';') continue;
			if (!rowRuleset.equals(rulesetName)) {						// Ruleset cutover
				// A blank RULESET cell after a named ruleset drops the row, so every row of a
				// named ruleset must repeat its name. Blank-named rows only collect into the
				// default ruleset before the first named one.
				if (rowRuleset.equals(defaultRuleset)) continue;		// Ignore secondary default rulesets
				rulesets.putRuleset(rulesetName,ruleRows);				// Install old rule table
				rulesetName = rowRuleset;
				ruleRows = new Vector();				// Start empty extended rule table
			}
			ruleRows.addElement(rowFields);					// Add rulesRec to rule table
		}
		// A file with only a header still installs an empty default ruleset.
		rulesets.putRuleset(rulesetName,ruleRows);					// Install the last rule table
		return true;
	}

	/** Run rules in a given phase  */
	private int runPhase(String phase) {
		if (phase == null) return 0;
		String phaseKey = "*RULESET." + phase;
		String ruleset = getValue(phaseKey);
		// When the phase has no ruleset, or the ruleset has no rows, POST falls back to applying
		// the three standard regions.
		if (ruleset.length() == 0 || rulesets.getRow(ruleset.toUpperCase(),0) == null) {
			if (phase.equals("POST")) {
				applyRegion("1","*REGION.TOP");
				applyRegion("2","*REGION.SUBFILE");
				applyRegion("3","*REGION.BOTTOM");
			}
			return 0;
		}
		return callRuleset(ruleset);
	}

	/** Run a rule set.<br>
	 * <p>
	 * This function runs each rule of the ruleset whose condition holds.
	 * Rules can also "jump" from one ruleset to another.
	 */
	private int callRuleset(String ruleSet) {
		if (ruleSet == null) return 0;
		String rulesetName = ruleSet.toUpperCase();
		if (rulesetName == null || rulesetName.equals("")) return 0; 
		int rule = 0;
		String cond = "";
		String act = "";
		// The depth is raised before the check and lowered on every exit path, so it stays
		// balanced. -1 is returned only when the limit is hit.
		callDepth++;
		if (callDepth > maxCallDepth) {
			abljem.println("Maximum CALL depth (" + maxCallDepth + ") exceeded.  CALL cancelled.");
			callDepth--;
			return -1;
		}
		fields row = null;
		if (traceAll == 1 || (!traceRuleset.equals("") && traceRuleset.equals(rulesetName)))
			abljem.println("*TRACE CALL: '" + rulesetName + "'");
		// Loop for each rule in ruleset rulesetName
		for (int rowIndex=0; (row = rulesets.getRow(rulesetName,rowIndex)) != null; rowIndex++) {
			// See if the rule "fires"
			cond = rulesets.getColumn(row,"COND");
			if (debugFetch == 1) abljem.println("*DEBUG FETCH: " + rulesetName + ":" + rowIndex 
				+ ": cond=" + cond);
			// An empty condition, or one starting with ';', makes the rule fire unconditionally.
			if (cond != null && !cond.equals("") && !cond.startsWith(";")) {
				if (cond.equals("IF")) {	// IF=0 means false, IF=1 means true.
					// For IF, CONDV1 is passed as a condition name without getValue. CONDV2 must
					// be exactly "0" or "1", or the row is skipped.
					String condv1 = rulesets.getCell(rulesetName,rowIndex,"CONDV1");
					String condv2 = rulesets.getCell(rulesetName,rowIndex,"CONDV2");
					boolean condEntry;
					if (condv2.equals("0")) condEntry = false;
					else if (condv2.equals("1")) condEntry = true;
					else {
						abljem.println(rulesetName + " row " + rowIndex + " condition 'if' value " + condv2 + " not valid - use 0 for false, 1 for true");
						continue;
					}
					String condCtx = rulesetName + " row " + rowIndex + " : " + cond + " " + condv1 + " " + condv2 + " : ";
					if (!evaluateConditionName(condv1,condEntry,condCtx,condCtx)) continue;	// Didn't evaluate true
				}
				else if (!cond.equals("EQ") && !cond.equals("NE")) {
					abljem.println(rulesetName + " row " + rowIndex + " condition " + cond + " not valid - only EQ, NE, IF allowed");
					continue;
				}
				else {
					// EQ and NE compare the resolved values of both cells, not the cell text.
					String val1 = getValue(rulesets.getCell(rulesetName,rowIndex,"CONDV1"));
					String val2 = getValue(rulesets.getCell(rulesetName,rowIndex,"CONDV2"));
					if (val1 == null) {
						abljem.println(rulesetName + " row " + rowIndex + " CONDV1 null");
						continue;
					}
					if (val2 == null) {
						abljem.println(rulesetName + " row " + rowIndex + " CONDV2 null");
						continue;
					}
					// Only EQ or NE can reach this point, so the final false branch is never
					// taken.
					if (cond.equals("EQ") ? !val1.equals(val2) : cond.equals("NE") ? val1.equals(val2) : false) continue;	// Didn't evaluate true
				}
			}
			act = rulesets.getColumn(row,"ACTION");
			if (debugFetch == 1) abljem.println("*DEBUG FETCH: " + rulesetName + ":" + rowIndex 
				+ ": action=" + act);
			// Execute action
			if (act == null || act.equals("") || act.startsWith(";")) {				// Do nothing action
			}
			else if (act.equals("JUMP")) {					// Jump
				// A JUMP replaces the current ruleset rather than nesting. It does not count
				// toward maxCallDepth, and the RETURN trace below names the last ruleset jumped
				// to.
				String jumpTarget = getValue(rulesets.getCell(rulesetName,rowIndex,"PARM1")).trim().toUpperCase();
				String jumpSub = rulesets.getCell(jumpTarget, 0, "RULESET");
				if (jumpSub == null || jumpSub.equals("")) {
					if (debugFetch == 1) abljem.println("Styler.call_ruleset[1]: JUMP to '" + jumpTarget + "' failed.");
				}
				else {
					rulesetName = jumpTarget;
					rowIndex = -1;						// the loop's rowIndex++ starts the target at row 0
					if (traceAll == 1 || (!traceRuleset.equals("") && traceRuleset.equals(rulesetName)))
						abljem.println("*TRACE JUMP: '" + rulesetName + "'");
				}
			}
			else if (act.equals("CALL")) {					// Call
				// The CALL target must exist as a loaded ruleset. Its return value is ignored.
				String callTarget = getValue(rulesets.getCell(rulesetName,rowIndex,"PARM1")).trim().toUpperCase();
				String callSub = rulesets.getCell(callTarget, 0, "RULESET");
				if (callSub == null || callSub.equals("")) {
					if (debugFetch == 1) abljem.println("Styler.call_ruleset[1}: CALL '" + callTarget + "' failed.");
				}
				else callRuleset(callTarget);
			}
			else if (act.equals("SET") || act.equals("SETDROP")) {		// Set destination variable
				String target = rulesets.getCell(rulesetName,rowIndex,"PARM1");
				String source = rulesets.getCell(rulesetName,rowIndex,"PARM2"); 
				if (target != null && source != null) {
					if (watchAll == 1 || (!watchVariable.equals("") && watchVariable.equals(target)))
						abljem.println("*WATCH SET " + target + "='" + source + "'");
					setVar(target, source, false, act.equals("SETDROP"));
				}
			}
			else if (act.equals("SETPANEL")) {				// Apply a panel region
				String fromRange = rulesets.getCell(rulesetName,rowIndex,"PARM1");
				String toRange = rulesets.getCell(rulesetName,rowIndex,"PARM2");
				if (fromRange != null && toRange != null) {
					if (watchAll == 1 || (!watchVariable.equals("") && watchVariable.equals(fromRange)))
						abljem.println("*WATCH SETPANEL " + fromRange + "='" + toRange + "'");
					applyRegion(fromRange,toRange);
				}
			}
			else if (act.equals("PRINT")) {				// Display source and/or destination
				String source1 = rulesets.getCell(rulesetName,rowIndex,"PARM1");
				String source2 = rulesets.getCell(rulesetName,rowIndex,"PARM2");
				if (source1 != null && source1.length() == 0) source1 = null;
				if (source2 != null && source2.length() == 0) source2 = null;
				String value1 = (source1 == null ? null : getValue(source1));
				String value2 = (source2 == null ? null : getValue(source2));
				// Rows are reported 1-based.
				abljem.print("At ruleset " + rulesetName + " row " + (rowIndex + 1) + " ");
				if (value1 != null) {
					// Only the name is printed when the value equals the name; otherwise it prints
					// as name="value".
					abljem.print(source1 + (source1.equals(value1) ? "" : "=\"" + value1 + "\"") + " ");
				}
				if (value2 != null) {
					abljem.print(source2 + (source2.equals(value2) ? "" : "=\"" + value2 + "\"") + " ");
				}
				abljem.println("");
			}
			else abljem.println("Invalid action \"" + act + "\" at ruleset " + rulesetName + " row " + (rowIndex + 1));
		}
		if (traceAll == 1 || (!traceRuleset.equals("") && traceRuleset.equals(rulesetName)))
			abljem.println("*TRACE RETURN from " + rulesetName);
		callDepth--;
		return rule;						// Always 0
	}

	/** Accumulate return page link preferences info  */
	private void loadLinkStyle() {
		styleTarget.linkUrl = getNonEmpty("*SCREEN.LINK.URL");
		if (styleTarget.linkUrl == null) return;
		// Build list of parameter fields to send to server
		for (int ix=1; ix > 0; ix++) {
			String addr = "*SCREEN.LINK.FIELD[" + ix + "].";
			String fieldName = getNonEmpty(addr + "NAME");
			if (fieldName == null) break;
			String fieldValue = getNonEmpty(addr + "VALUE");
			styleTarget.addLinkField(fieldName,fieldValue);
		}
		// Load Style
		String addr = "*SCREEN.LINK.";
		pen p;
		p = getPen(addr + "basbkgpen");
		if (p != null) backgroundColor = p.color;
		p = getPen(addr + "basfrgpen");
		if (p != null) foregroundColor = p.color;
		p = getPen(addr + "ovrbkgpen");
		if (p != null) linkOverBackground = p.color;
		p = getPen(addr + "ovrfrgpen");
		if (p != null) borderColor = p.color;
		// attrChar keeps its previous value when underline is unset.
		attrChar = getCharOr(addr + "underline",attrChar);
	}

	/** Load the colours that are used with the menu items  */
	private void loadMenuItemStyle() {
		String addr = "*SCREEN.MENUITEM.";
		pen p;
		p = getPen(addr + "basbkgpen");
		if (p != null) menuItemBaseBackground = p.color;
		p = getPen(addr + "basfrgpen");
		if (p != null) hoverColor = p.color;
		p = getPen(addr + "ovrbkgpen");
		if (p != null) linkColor = p.color;
		p = getPen(addr + "ovrfrgpen");
		if (p != null) disabledColor = p.color;
		// caseFlag keeps its previous value when underline is unset.
		caseFlag = getCharOr(addr + "underline",caseFlag);
	}


  // Inner classes

  class StylerCondition {
    String name;
    int index;

    char mode;
    String searchText;
    char searchOp;
    int searchAttr;
    char searchCase;
    int fromRow, fromCol, toRow, toCol;

    char negated;

    StylerBoolean patternValue;
    Vector subConditions;

    boolean debug = false;

    public StylerBoolean value;

    private boolean evaluating = false;
    private boolean inProgress = false;
    public String label = "";

    StylerCondition(int conditionIndex, String conditionName) {
      index = conditionIndex;
      name = (conditionName == null) ? "" : conditionName;
      value = new StylerBoolean();
      subConditions = new Vector();
      patternValue = null;

      label = "Condition " + name + " (index=" + index + ")";
      if (debug)
        abljem.log(label + " defined");
    }

    boolean isEvaluating() {
      return evaluating;
    }

    boolean evaluate(String dependant) {
      resolve(dependant);
      return value.result();
    }

    // Settles the value from patterns, sub-conditions or a screen search; a condition
    // that is reached again while it is being resolved is a circular dependency.
    StylerBoolean resolve(String dependant) {
      if (debug)
        abljem.log(label + " used in " + dependant);

      // This check sits outside the try, so it leaves inProgress to the outer call that set it.
      // That outer call's catch then stores false and throws again. A cycle therefore makes every
      // condition along the chain false and fails all the way up.
      if (inProgress)
        throw new StylerConditionException(label + " depends on itself");

      boolean wanted;
      try {
        inProgress = true;

        // A settled value is returned as it stands, so each condition is worked out once and then
        // reused by later callers.
        if (value.isSet()) {
          if (debug)
            abljem.log(label + " is " + value.get());
          return value;
        }

        evaluating = true;
        if (debug)
          abljem.log(label + " being evaluated");

        // The condition is an OR aimed at 'wanted', which is false when negated is '1'. The first
        // source that agrees with 'wanted' ends the search. If none agrees, the result is !wanted.
        wanted = (negated != '1');
        // The value is set to 'wanted' before the sources are tried, so each early return below
        // hands back 'wanted'.
        value.set(wanted);

        if (patternValue != null) {
          boolean b = patternValue.get();
          if (debug)
            abljem.log(label + " from patterns is " + b);

          if (b == wanted) {
            if (debug)
              abljem.log(label + " value set to " + value.get());
            return value;
          }
        }

        Enumeration subEntries = subConditions.elements();
        while (subEntries.hasMoreElements()) {
          // Each entry's index points into conditions. Its get() gives the polarity to test: false
          // means the sub-condition counts when it evaluates false.
          StylerBoolean subEntry = (StylerBoolean) subEntries.nextElement();

          StylerCondition innerCondition = (StylerCondition) conditions.elementAt(subEntry.index);

          boolean b = innerCondition.evaluate(label);
          if (debug)
            abljem.log(label + " sub" + innerCondition.label + " is " + b + (subEntry.get() ? "" : " (want false)"));

          if (!subEntry.get())
            b = !b;

          if (b == wanted) {
            if (debug)
              abljem.log(label + " value set to " + value.get());
            return value;
          }
        }

        // Mode '1' searches the whole screen body. Mode '2' searches only within the popup window
        // (rowOffset, colOffset through endRow, endCol). Any other mode skips the search.
        switch (mode) {
          case '1':
            boolean found = StylerUtils.findPattern(0, false, searchText, searchAttr, '1', searchOp, searchCase, '0', '0', ' ', fromRow, fromCol, toRow, toCol, null, null, null, rowCount, columns, bodyBytes, bodyMarks, rowCount, columns, -1, -1, rowCount, columns, fields, flagChar) >= 0;
            if (debug)
              abljem.log(label + " before popup search text " + (found ? "" : "not ") + "found");
            if (found == wanted) {
              if (debug)
                abljem.log(label + " value set to " + value.get());
              return value;
            }
            break;
          case '2':
            found = StylerUtils.findPattern(0, false, searchText, searchAttr, '1', searchOp, searchCase, '0', '0', ' ', fromRow, fromCol, toRow, toCol, null, null, null, rowCount, columns, bodyBytes, bodyMarks, popupRows, popupColumns, rowOffset, colOffset, endRow, endCol, fields, flagChar) >= 0;
            if (debug)
              abljem.log(label + " after popup search text " + (found ? "" : "not ") + "found");
            if (found == wanted) {
              if (debug)
                abljem.log(label + " value set to " + value.get());
              return value;
            }
            break;
        }
      } catch (Throwable ex) {
        if (ex instanceof StylerBooleanException || ex instanceof StylerConditionException)
          abljem.log(ex.getMessage());
        else
          ex.printStackTrace();

        // False is stored before the exception goes up, so a failed evaluation is never left at
        // 'wanted'.
        value.set(false);
        throw new StylerConditionException(label + " evaluation failed, set false");
      } finally {
        inProgress = false;
      }

      value.set(!wanted);
      if (debug)
        abljem.log(label + " value set to " + value.get());
      return value;
    }
  }

  class StylerConditionException extends RuntimeException {
    StylerConditionException(String error) {
      super(error);
    }
  }

  // Private methods

  private void waitForPanels() {
    // One deadline covers every panel load and the final image wait. With maxWaitSeconds 20 that is
    // 20 * 1000 = 20000 ms in total.
    long endTime = System.currentTimeMillis() + maxWaitSeconds * 1000;

    for (int slot = 0; slot < quadrantPanels.length; slot++) {
      jemQuadrantPanel panel = quadrantPanels[slot];

      // A panel is loaded only from the slot that matches its startQuadrant, so a panel held in
      // more than one slot is loaded once.
      if (panel == null || panel.startQuadrant != slot)
        continue;

      long time = (endTime - System.currentTimeMillis());
      if (time < 0)
        time = 0;

      panel.loadImages(time);
      panel.resize(panel.getPreferredSize());
    }

    long time = endTime - System.currentTimeMillis();
    if (time > 0)
      waitForImages(time);
  }

  /**
   * Returns true when there is no tracker, and false if the wait is interrupted.
   */
  public static boolean waitForImages(long maxWaitMillis) {
    boolean allLoaded = true;
    if (mediaTracker != null) {
      try {
        allLoaded = mediaTracker.waitForAll(maxWaitMillis);
      } catch (InterruptedException e) {
        allLoaded = false;
      }
    }
    return allLoaded;
  }


  private Image loadImage(URL url) {
    if (url == null)
      return null;

    Image image = null;

    if (webContext == null) {
      abljem.log("getImage but webctx null");
      return null;
    }

    try {
      image = webContext.getImage(url);
    } catch (Throwable ex) {
      abljem.log("Image " + url + " failed: " + ex);
    }

    return image;
  }

  private URL buildUrl(String relativeUrl) {
    if (relativeUrl == null || relativeUrl.equals("") || webContext == null)
      return null;

    return resolveRelative(webContext.getBaseUrl(), relativeUrl);
  }

  private URL resolveRelative(URL baseUrl, String relativeUrl) {
    URL url = null;
    try {
      url = new URL(baseUrl, relativeUrl);
    } catch (Throwable t) {
      abljem.log("Relative URL " + baseUrl + "+" + relativeUrl + " failed: " + t);
    }

    return url;
  }

  // Returns the end of the text starting at startOffset, trailing blanks removed; the text stops at a
  // run of stopSpaceCount blanks, at a change of field mark (if separateFields) or at a mark with all low bits set.
  private static int findSegmentEnd(byte[] bytes, byte[] marks, int startOffset, int searchEnd, int stopSpaceCount, boolean separateFields) {
    int segmentEnd = searchEnd;
    int fieldMark = 0;
    byte currentMark;
    int spaceRun = 0;

    for (int i = startOffset; i < searchEnd; i++) {
      byte charByte = bytes[i];
      currentMark = marks[i];

      // The blank-run rule is checked before the mark rules at the same position.
      if (stopSpaceCount > 0) {
        if (charByte == ' ')
          spaceRun++;
        else
          spaceRun = 0;

        if (spaceRun == stopSpaceCount) {
          segmentEnd = i;
          break;
        }
      }

      if (separateFields) {
        // The first nonzero mark fixes the field. A later, different nonzero mark ends the text.
        // Zero marks never end it.
        if (fieldMark == 0 && currentMark != 0)
          fieldMark = currentMark;

        if (fieldMark != 0 && currentMark != 0 && fieldMark != currentMark) {
          segmentEnd = i;
          break;
        }
      }

      if ((currentMark & 7) == 7) {
        segmentEnd = i;
        break;
      }

    }

    // Trimming never goes below startOffset + 1, so one leading byte is kept even when it is
    // blank. An empty range gives startOffset.
    while (--segmentEnd > startOffset && bytes[segmentEnd] == ' ')
      ;
    segmentEnd++;

    return segmentEnd;
  }

  /**
   * endOffset is the exclusive end index, not a count from startOffset. Specs other than
   * '1' to '4' leave the buffer unchanged.
   */
  private static void changeByteCase(byte[] buffer, int startOffset, int endOffset, char spec) {
    switch (spec) {
      case '1':
        for (int i = startOffset; i < endOffset; i++) {
          buffer[i] = (byte) Character.toUpperCase((char) buffer[i]);
        }
        break;
      case '2':
        for (int i = startOffset; i < endOffset; i++) {
          buffer[i] = (byte) Character.toLowerCase((char) buffer[i]);
        }
        break;
      case '3':
        // This writes buffer[startOffset] even when the range is empty.
        buffer[startOffset] = (byte) Character.toUpperCase((char) buffer[startOffset]);
        for (int i = startOffset + 1; i < endOffset; i++) {
          buffer[i] = (byte) Character.toLowerCase((char) buffer[i]);
        }
        break;
      case '4':  // Title Case
        boolean isFirstChar = true;
        for (int i = startOffset; i < endOffset; i++) {
          if (isFirstChar)
            buffer[i] = (byte) Character.toUpperCase((char) buffer[i]);
          else
            buffer[i] = (byte) Character.toLowerCase((char) buffer[i]);
          // Only a blank starts a new word. "jean-luc" becomes "Jean-luc".
          isFirstChar = (buffer[i] == ' ');
        }
        break;
    }
  }

  private static String changeCase(String input, char spec) {
    if (input == null)
      return null;

    switch (spec) {
      case '1':
        return input.toUpperCase();
      case '2':
        return input.toLowerCase();
      case '3':
        // A one-character string is simply uppercased, and an empty one is returned as is.
        switch (input.length()) {
          case 0:
            return input;
          case 1:
            return input.toUpperCase();
          default:
            char firstChar = input.charAt(0);
            String remainder = input.substring(1);

            return String.valueOf(Character.toUpperCase(firstChar)) + remainder.toLowerCase();
        }
      case '4':  // Title Case
        boolean isFirstChar = true;
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
          if (isFirstChar)
            chars[i] = Character.toUpperCase(chars[i]);
          else
            chars[i] = Character.toLowerCase(chars[i]);
          // Example: "hELLO wORLD" becomes "Hello World".
          isFirstChar = (chars[i] == ' ');
        }
        return new String(chars);
    }

    return input;
  }

  private int findBoundedIndex(int fromIndex, int fromRow, int fromCol, int toRow, int toCol) {
    return StylerUtils.findBoundedIndex(fromIndex, fromRow, fromCol, toRow, toCol, rowCount, columns, screenData, attributes, popupRows, popupColumns, rowOffset, colOffset, endRow, endCol);
  }

  private int findPattern(int fromIndex, boolean blankMatch, String pattern, int attribute, char allowMasked, char mode, char matchCase, char wildKind, char wildCase, int fromRow, int fromCol, int toRow, int toCol, StringBuffer matchText, StringBuffer wildChars, StringBuffer fullWord) {
    return StylerUtils.findPattern(
      fromIndex, blankMatch, pattern, attribute,
      allowMasked, mode, matchCase, wildKind, wildCase,
      ' ',
      fromRow, fromCol, toRow, toCol,
      matchText, wildChars, fullWord,
      rowCount, columns,
      screenData, attributes,
      popupRows, popupColumns, rowOffset, colOffset, endRow, endCol,
      fields, flagChar);
  }

  private int findPatternWithSeparator(int fromIndex, boolean blankMatch, String pattern, int attribute, char allowMasked, char mode, char matchCase, char wildKind, char wildCase, char separator, int fromRow, int fromCol, int toRow, int toCol, StringBuffer matchText, StringBuffer wildChars, StringBuffer fullWord) {
    return StylerUtils.findPattern(
      fromIndex, blankMatch, pattern, attribute,
      allowMasked, mode, matchCase, wildKind, wildCase,
      separator,
      fromRow, fromCol, toRow, toCol,
      matchText, wildChars, fullWord,
      rowCount, columns,
      screenData, attributes,
      popupRows, popupColumns, rowOffset, colOffset, endRow, endCol,
      fields, flagChar);
  }

  private void blankRange(int matchStart, StringBuffer matchText) {
    if (matchText == null)
      return;

    // Blanks the span the captured text covered, starting at matchStart. A null text leaves the
    // screen unchanged.
    StylerUtils.blankRange(matchStart, matchStart + matchText.length(), screenData, attributes, columns, flagChar);
  }

  private void setConditionByKey(String keydot) {
    if (keydot == null) {
      abljem.log("keydotSetCondition null ignored");
      return;
    }

    // The key is suffixed here, so the log below strips "SETCND" again to show the caller's key.
    keydot += "SETCND";
    int conditionIndex = getInt(keydot);
    // Zero means no condition is named. Slot 0 is never set, so valid indexes run from 1 to size -
    // 1.
    if (conditionIndex == 0)
      return;

    if (conditionIndex < 1 || conditionIndex >= conditions.size()) {
      abljem.log(keydot + "=" + conditionIndex + " index not valid, ignored");
      return;
    }

    try {
      StylerCondition c = (StylerCondition) conditions.elementAt(conditionIndex);
      StylerBoolean pattern = c.patternValue;
      // A condition that is already evaluated keeps its value. Only the pattern flag changes,
      // which affects later resolutions that have not been settled.
      if (c.isEvaluating()) {
        abljem.log("Condition " + c.name + " left " + c.value.get() + ", already used before attempted set by " + keydot + "=" + conditionIndex);
      }
      if (pattern != null) {
        if (c.debug)
          abljem.log(c.label + " pattern match set from " + keydot.substring(0, keydot.length() - "SETCND".length()));
        // Marks the pattern source true. On the next resolve that agrees with a non-negated
        // condition.
        pattern.set(true);
      } else
        abljem.log("Condition " + c.name + " cannot be set from patterns, attempted by " + keydot + "=" + conditionIndex);

    } catch (Throwable ex) {
      if (ex instanceof StylerConditionException)
        abljem.log(ex.getMessage());
      else
        ex.printStackTrace();
      abljem.log(keydot + "=" + conditionIndex + " setting failed");
    }
  }

  private boolean checkConditionByKey(String keydot) {
    if (keydot == null) {
      abljem.log("keydotConditionOk null treated as true");
      return true;
    }

    // Reads <key>IF.INDEX and <key>IF.TRUEFALSE, with the expected result defaulting to true.
    String keydotIf = keydot + "IF.";
    String indexKey = keydotIf + "INDEX";
    int conditionIndex = getInt(indexKey);
    String trueFalseKey = keydotIf + "TRUEFALSE";
    boolean wanted = getBoolean(trueFalseKey, true);

    return evaluateConditionIndex(conditionIndex, wanted, keydot, indexKey);
  }

  private boolean evaluateConditionName(String formattedName, boolean wantedValue, String dependant, String keydot) {
    if (formattedName == null || formattedName.length() < 1) {
      abljem.log(dependant + " No condition, treated as condition not met");
      return false;
    }

    char firstChar = formattedName.charAt(0);
    // A leading digit means the name is taken as an index. Otherwise the first case-insensitive
    // name match is used, and that search includes slot 0.
    if (firstChar >= '0' && firstChar <= '9') {
      int conditionIndex = utils.parseInt(formattedName);

      return evaluateConditionIndex(conditionIndex, wantedValue, dependant, keydot);
    }

    for (int i = 0; i < conditions.size(); i++) {
      StylerCondition c = (StylerCondition) conditions.elementAt(i);

      if (c.name.equalsIgnoreCase(formattedName))
        return evaluateConditionIndex(i, wantedValue, dependant, keydot);
    }

    abljem.log(dependant + " No condition named \"" + formattedName + "\" found, treated as condition not met");
    return false;
  }

  private boolean evaluateConditionIndex(int conditionIndex, boolean wantedValue, String dependant, String keydot) {
    boolean met;

    // Index 0 means no condition applies and counts as met, without evaluating anything.
    if (conditionIndex == 0) {
      return true;
    }

    if (conditionIndex < 1 || conditionIndex >= conditions.size()) {
      abljem.log(keydot + "=" + conditionIndex + " index not valid, treated as condition not met");
      return false;
    }

    try {
      met = (((StylerCondition) conditions.elementAt(conditionIndex)).evaluate(dependant) == wantedValue);
    } catch (Throwable t) {
      if (t instanceof StylerConditionException)
        abljem.log(t.getMessage());
      else
        t.printStackTrace();
      abljem.log(keydot + "=" + conditionIndex + " evaluation failed, treated as condition not met");
      met = false;
    }
    return met;
  }


   static {
      Styler.bufferSize2 = 5000;
      Styler.maxStyleCount = 200;
      Styler.mediaPanel = null;
      Styler.mediaTracker = null;
   }

   class StylerConditionVector extends Vector {

      public void addCondition(StylerCondition condition) {
         super.addElement(condition);
      }

      StylerConditionVector() {
      }
   }

}
