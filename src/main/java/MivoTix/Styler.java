package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.lines;
import OblaTro.pen_vector;
import OblaTro.utils;
import OblaTro.var_hash;
import OblaTro.web_context;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Styles one host screen at a time. applyScreen resets all per-screen state before running the
 * rules, so nothing carries from one screen to the next except loaded styles, caches and
 * suiteIndices.
 */
public class Styler {
   public boolean active = false;
   public jemQuadrantPanel[] quadrantPanels;
   public String caption;
   public String suiteName;
   public String styleName;
   public int firstRow;
   public int col;
   public int columnCount;
   public CommandStatusPanel statusPanel;
   public int count;
   public edge edge;
   public int lineCount;
   public int columns2;
   public int itemCount;
   public int maxScroll;
   public StylerField[] fields;
   public Enhanced enhanced;
   public Vector entries;
   public EmuRangeVector ranges;
   public Vector buttons;
   public Vector entries2;
   public boolean ready;
   public boolean fontSizePer80x132;
   public int lastRow;
   public int cursorY;
   public Rectangle bounds;
   public Color[] colors;
   public int colorCount;
   public jemTabPanel tabPanel;
   public Color blackColor = new Color(0, 0, 0);
   public Color defaultBackground = new Color(191, 191, 191);
   public char menuButtonScale;
   public Image menuButtonImage1;
   public Image highlightImage;
   public Image comboDropImage1;
   public Image backgroundImage;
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
   public Component component;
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
   int rowOffset;
   int colOffset;
   int baseRow;
   int baseCol;
   int fieldStart;
   int colLimit2;
   String borderKeyPrefix = "*popupwin.border[";
   private boolean[] optionFlags;
   private boolean[] flags2;
   private boolean reverseSpacing;
   private int defaultHeight = 12;
   private boolean multipleAllowed;
   private int defaultMargin;
   private int nestingLevel;
   private int bufferSize;
   private int[] suiteIndices = new int[2];
   private pen_vector pens;
   private int tipDelay = 2000;
   private int tipDuration = 5000;
   private String lastStyleName = "";
   private String lastStyleUrl = "";
   private boolean keepStyles = false;
   private StyleTarget styleTarget;
   private TipTarget tipTarget;
   private int tipIndex;
   private boolean[] flags;
   private web_context webContext;
   private var_hash extraVars;
   private var_hash variables;
   private var_hash cacheHash;
   private Hashtable styleNames;
   private Hashtable pendingStyles;
   private lines lineSet;
   private byte[] chars;
   private final String defaultRuleset = new String("DEFAULT*RULESET");
   private var_hash ruleVars;
   private int stepIndex;
   private int stepLimit;
   private final int one = 1;
   private final int two = 2;
   private final int three = 3;
   private final int four = 4;
   private final int five = 5;
   private final int six = 6;
   private final int seven = 7;
   private final int eight = 8;
   private final int nine = 9;
   private final int ten = 10;
   private final int imageCacheSize = 40;
   private Image[] imageCache;
   private String[] labels;
   private String[] imageMaps;
   private static int globalCounter;
   private final int quadrantCacheSize = 50;
   private jemQuadrantPanel[] quadrantArray;
   private final int tabCacheSize = 20;
   private jemTabPanel[] tabCache;
   private jemScrollPanel[] scrollCache;
   private int areaLeft;
   private int areaTop;
   private int areaRight;
   private int areaBottom;
   private String prevLabel = "";
   private String prevAction = "";
   private int maxMenuLength = 20;
   private boolean showTips;
   private boolean showStatus;
   private String encoding;
   private String[] aidKeys = {"ATT", "AVF", "BCK", "CLR", "DWN", "ENT", "HLP", "PRT", "RFR", "SRQ", "TST", "UPP"};
   private String[] attributeNames = {"attribute_20", "attribute_21", "attribute_22", "attribute_23", "attribute_24",
         "attribute_25", "attribute_26", "attribute_27", "attribute_28", "attribute_29", "attribute_2A",
         "attribute_2B", "attribute_2C", "attribute_2D", "attribute_2E", "attribute_2F", "attribute_30",
         "attribute_31", "attribute_32", "attribute_33", "attribute_34", "attribute_35", "attribute_36",
         "attribute_37", "attribute_38", "attribute_39", "attribute_3A", "attribute_3B", "attribute_3C",
         "attribute_3D", "attribute_3E", "attribute_3F"};
   private int loadCount;
   public static int bufferSize2;
   public static int maxStyleCount;
   private static Panel mediaPanel;
   private static MediaTracker mediaTracker;

    public Styler(web_context webContext, int maxMenuLength, boolean showTips, boolean showStatus) {
      this.webContext = webContext;
      this.maxMenuLength = maxMenuLength;
      this.showTips = showTips;
      this.showStatus = showStatus;
      this.quadrantPanels = new jemQuadrantPanel[10];
      this.variables = new var_hash();
      this.cacheHash = new var_hash();
      this.styleNames = new Hashtable();
      this.pendingStyles = new Hashtable();
      this.ruleVars = new var_hash(this.cacheHash);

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
      this.lineSet = null;
      this.variables = new var_hash();
      this.imageCache = new Image[40];
      this.labels = new String[40];
      this.imageMaps = new String[40];
      this.quadrantArray = new jemQuadrantPanel[50];
      this.tabCache = new jemTabPanel[20];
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
      this.tipIndex = sessionIndex;
      this.flags = sessionFlags;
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
      this.flags2 = new boolean[27];
      this.reverseSpacing = false;
      this.multipleAllowed = false;
      this.defaultMargin = 4;
      this.nestingLevel = 0;
      this.bufferSize = 0;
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
      if (!this.finishLayout()) {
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
      this.buildMenus2();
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
            // SSN lists session digits. Example: tipIndex 2 requires the character '2' in the
            // list.
            if (forcedIndex == 0 && sessions != null && sessions.indexOf((char)(48 + this.tipIndex)) < 0) {
               continue;
            }

            String text = this.getValue(prefix + "TEXT");
            int textAttr = this.getIntOr(prefix + "TEXTATR", 0);
            char textUse = this.getCharOr(prefix + "TEXTUSE", '4');
            char textCase = this.getCharOr(prefix + "TEXTCASE", '0');
            char noFlag = '0';
            char noOption = '0';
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
               found = this.layoutSpan(0, false, text, textAttr, '1', textUse, textCase, noFlag, noOption, startRow, startCol, endRow, endCol, null, null, null);
            }

            if (found >= 0) {
               this.suiteIndices[level] = index;
               // An undefined suite or style is logged, and the search goes on with the next
               // index. suiteIndices has already been updated by then.
               if (this.pendingStyles.get(suite) == null) {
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
               startRow = this.fieldStart - (99 - startRow);
            }

            if (endRow > 50) {
               endRow = this.fieldStart - (99 - endRow);
            }

            if (startCol > 500) {
               startCol = this.colLimit2 - (999 - startCol);
            }

            if (endCol > 500) {
               endCol = this.colLimit2 - (999 - endCol);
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
    * Entries end at the first index where both OLDLABEL and NEWLABEL are empty, and the method
    * always returns true. An empty OLDLABEL switches to blank-area matching through measureSpan.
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
               int matchMode = 48;
               char noFlag = '0';
               char noOption = '0';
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
                     at = this.measureSpan(from, startRow, startCol, endRow, endCol);
                  } else {
                     at = this.layoutSpan(from, matchMode == 48, oldLabel, textAttr, '1', oldUse, exactCase, noFlag, noOption, startRow, startCol, endRow, endCol, null, null, null);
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
