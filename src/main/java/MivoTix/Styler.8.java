package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.utils;

import java.awt.Color;
import java.awt.Event;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URLEncoder;
import java.util.Vector;

public class Styler {
   public boolean active = false;
   public jemQuadrantPanel[] quadrantPanels;
   public String caption;
   public String suiteName;
   public String styleName;
   public CommandStatusPanel statusPanel;
   public int count;
   public edge edge;
   public int itemCount;
   public StylerField[] fields;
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
   /**
    * Screen characters and attributes, indexed row * columns + column, both 0-based.
    */
   public byte screenData[] = new byte[Styler.bufferSize2];
   public byte attributes[] = new byte[Styler.bufferSize2];
   public int currentRow;
   public int colLimit;
   public int cursorIndex;
   public boolean cursorReset;
   int rowCount;
   int columns;
   StylerConditionVector conditions;
   byte bodyBytes[];
   byte bodyMarks[];
   int rowOffset;
   int colOffset;
   int endRow;
   int endOffset;
   int fieldStart;
   int colLimit2;
   String borderPrefix = "*popupwin.border[";
   private boolean blockedRows[];
   private boolean flags2[];
   private boolean reverseSpacing;
   private StyleTarget styleTarget;
   private TipTarget tipTarget;
   private int tipIndex;
   private boolean flags[];
   private byte chars[];
   public static int bufferSize2 = 5000;

   class StylerConditionVector extends java.util.Vector {
      public void addCondition(StylerCondition c) {
         super.addElement(c);
         }
      }

   private boolean addLink(int index, int len, int role, char direction, String key, char scope, int from, int to, String paramName, String paramValue, char rangeFlag, char buttonFlag, char align, String imgref) {
      // The zero high byte makes each screen byte one char.
      String s = new String(screenData, 0, index, len);
      int col = (index % columns) + 1;
      String trimmed = s.trim();
      int length = trimmed.length();
      // Row and column come from the trimmed text's own position: with 80 columns, index 165 and "
      // Help " give trimIndex 167, row 3, column 8.
      int trimIndex = index + s.indexOf(trimmed);
      int row = (trimIndex / columns) + 1;
      int cc = (trimIndex % columns) + 1;
      String args = "LNKVAR:" + "TEXT=" + URLEncoder.encode(trimmed);

      try {
         args += buildLinkParam(role, direction, key, index, len, col);
         }
      catch (Throwable t) {
         abljem.log("add_link_data threw " + t);
         }

      // A plain link needs neither a button nor a highlighted range
      if (buttonFlag == '0' && rangeFlag == '0') {
         EmuRange instance = new EmuRange();
         instance.type = 'L';
         instance.row = row;
         instance.col = cc;
         instance.offset = ((instance.row - 1) * columns) + (instance.col - 1);
         instance.length = trimmed.length();
         // scope is ignored for a plain link.
         if (scope != '0')
            abljem.log("Ignored input field for simple link at row " + row + ", col " + cc);
         instance.event = new Event(this, Event.ACTION_EVENT, new StyleEventArg(args));
         ranges.addIfNoOverlap(instance);
         return true;
         }
      int screenColor = 0, screenFont = 0;
      Image imageOn = null, imageOff = null;
      StylerField linkedField = null;
      if (scope != '0') {
         linkedField = findFieldInRange(index, scope, from, to);
         // A scoped link whose field is not found is dropped only when to is positive; otherwise
         // it is added without a field.
         if (linkedField == null && to > 0)
            return false;
         }
      if (paramName != null && paramName.length() > 0) {
         if (linkedField != null)
            args += "&" + paramName + '=' + URLEncoder.encode(StyleEventArg.fieldMarker);
         else if (paramValue != null)
            args += "&" + paramName + '=' + URLEncoder.encode(paramValue);
         }
      // Button position: beside the linked field or beside the link text
      int alingrow, alingcol;
      if (buttonFlag == '2' && linkedField != null) {
         alingrow = linkedField.row;
         // The button sits two columns left of the field, or with align '6' two columns after its
         // last character.
         alingcol = linkedField.col - 2;
         if (align == '6')
            alingcol = linkedField.col + linkedField.length + 2;
         }
      else {
         alingrow = row;
         alingcol = cc - 1;
         if (align == '6')
            alingcol = cc + length;
         }

      // Button images
      if (imgref != null && imgref.length() > 0) {
         // Scans *IMAGE[1], *IMAGE[2] and on until a REFNAM is missing; the first name matching
         // imgref, ignoring case, supplies both images.
         for (int fno = 1; ; fno++) {
            String id = "*IMAGE[" + fno + "].";
            String refnam = getNonEmpty(id + "REFNAM");
            if (refnam == null)
               break;
            if (refnam.equalsIgnoreCase(imgref)) {
               imageOn = getImage(getNonEmpty(id + "URL[1]"));
               imageOff = getImage(getNonEmpty(id + "URL[2]"));
               break;
               }
            }
         }

      Event ev = new Event(this, Event.ACTION_EVENT, new StyleEventArg(args));
      if (buttonFlag != '0') {
         EmuButton instance2 = new EmuButton(styleTarget, alingrow, alingcol, ev, imageOn, imageOff);
         if (linkedField != null) {
            instance2.fieldRow = linkedField.row;
            instance2.fieldCol = linkedField.col;
            }
         buttons.addElement(instance2);
         }
      if (rangeFlag == '1') {
         EmuRange instance3 = new EmuRange();
         instance3.type = 'L';
         instance3.row = row;
         instance3.col = cc;
         instance3.offset = (instance3.row - 1) * columns + (instance3.col - 1);
         instance3.length = trimmed.length();
         instance3.event = ev;
         // put returns any range it displaced. When that was an 'M' range, the two are merged and
         // the old range's linked item is given the new event argument.
         EmuRange old = ranges.put(instance3);
         if (old != null && old.type == 'M') {
            instance3.merge(old);
            if (old.linkedItem != null)
               old.linkedItem.eventArg = (StyleEventArg) ev.arg;
            }
         }
      return true;
      }

   private String buildLinkParam(int linkColor, char direction, String tag, int x, int len, int rowOffset) {
      int color, col;
      int c1, c2;
      int dir;
      int start = 0, end = 0;
      if (!active)
         return "";
      if (linkColor == 0)
         return "";
      // rowOffset is the 1-based column of x, and c2 is an exclusive bound. Backward, it stops
      // just before the row's first cell; forward, at the first cell of the next row. The scan
      // never leaves the link's row.
      switch (direction) {
         case '1':
            dir = -1;
            c1 = x - 1;
            c2 = x - rowOffset;
            break;
         default:
            dir = 1;
            c1 = x + len;
            c2 = x + columns - rowOffset + 1;
            break;
         }
      // Attribute 0 cells neither start nor end the run. The first linkColor cell starts it and
      // the first cell with another attribute ends it. The color counter only caps the loop at
      // bufferSize2 steps.
      for (col = c1, color = bufferSize2; col != c2; col += dir) {
         if (end != 0)
            break;
         if (--color <= 0)
            break;
         if (attributes[col] == 0) {
            // unattributed positions are skipped
            }
         else if (attributes[col] == linkColor) {
            if (start == 0)
               start = col;
            }
         else {
            if (start != 0 && end == 0) {
               end = col;
               break;
               }
            }
         }
      if (start == 0) {
         return "";
         }
      else if (end == 0)
         end = c2;
      // A backward scan finds the run from its right end, so both bounds shift by one to form a
      // forward half-open range: start 50 and end 45 become 46 and 51, covering 46 to 50.
      if (end < start) {
         int swap = start + 1;
         start = end + 1;
         end = swap;
         }
      String s = new String(screenData, 0, start, end - start).trim();
      if (s.length() > 0)
         s = "&" + tag + "=" + URLEncoder.encode(s);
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
      String n[] = new String[entry];
      System.arraycopy(entries, 0, n, 0, entry);
      return n;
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
         final String base = "*CONDITION[" + t + "].";
         String ref = getNonEmpty(base + "REFERENCE");
         // REFERENCE takes precedence over NAME.
         if (ref == null)
            ref = getValue(base + "NAME");
         StylerCondition condition = new StylerCondition(t, ref);
         // The list ends at the first condition with no TEXTSTAGE.
         if ((condition.textStage = getCharOr(base + "TEXTSTAGE".toUpperCase(), '?')) == '?')
            break;
         condition.trace = getBoolean(base + "TRACE".toUpperCase(), false);
         condition.text = getValue(base + "TEXT".toUpperCase());
         condition.textUse = getCharOr(base + "TEXTUSE".toUpperCase(), '4');
         condition.textAttr = getIntOr(base + "TEXTATR".toUpperCase(), 0);
         condition.textCase = getCharOr(base + "TEXTCASE".toUpperCase(), '0');
         condition.startRow = getIntOr(base + "STARTROW".toUpperCase(), 1);
         condition.startCol = getIntOr(base + "STARTCOL".toUpperCase(), 1);
         // Without limits a condition covers rows 1 to 99 and columns 1 to 999.
         condition.endRow = getIntOr(base + "ENDROW".toUpperCase(), 99);
         condition.endCol = getIntOr(base + "ENDCOL".toUpperCase(), 999);

         condition.combine = getCharOr(base + "COMBINE".toUpperCase(), '1');

         if (getCharOr(base + "FRMPAT".toUpperCase(), '0') == '1')
            condition.patternMatch = new StylerBoolean(false);

         for (int item = 1; ; ++item) {
            String ifbase = base + "IF[" + item + "].";
            // Tests are read until an INDEX of 0.
            int index = getInt(ifbase + "INDEX".toUpperCase());
            if (index == 0)
               break;
            boolean b = getBoolean(ifbase + "TRUEFALSE".toUpperCase(), true);
            StylerBoolean instance = new StylerBoolean(b, index);
            condition.tests.addElement(instance);
            }

         conditions.addElement(condition);
         if (condition.trace)
            abljem.log(condition.name + " loaded");
         } // end for each condition
      }

   private Point loadPopupOrigin() {
      int r_point = currentRow;
      int c_point = colLimit;
      int e = 0;
      while (++e > 0) {
         String prefix = "*POPUPWIN.ORIGIN[" + e + "].";
         int r_set = getIntOr(prefix + "ROW", 0);
         int c_set = getIntOr(prefix + "COL", 0);
         // The list ends when ROW and COL are both zero. The first entry passing its condition
         // wins, and a zero ROW or COL alone falls back to the cursor.
         if (r_set == 0 && c_set == 0)
            break;
         if (!checkConditionByKey(prefix))
            continue;
         if (r_set == 0)
            r_point = currentRow;
         else
            r_point = r_set;
         if (c_set == 0)
            c_point = colLimit;
         else
            c_point = c_set;
         setConditionByKey(prefix);
         break;
         }
      return new Point(r_point, c_point);
      }

   private int findPopup(int rScreen, int cScreen) {
      String entries[] = readPopupSpecs();
      int index = entries.length;
      int found = 0;
      int nSpec = 0;
      int index2;
      // Only the first spec that finds both corners is used; offsets are reset per spec so a
      // partial match is not carried over.
      for (index2 = 0; index2 < index && found == 0; index2++) {
         if (entries[index2] == null)
            continue;
         endOffset = -1;
         endRow = -1;
         colOffset = -1;
         rowOffset = -1;
         String spec = entries[index2];
         // Character 8 is the attribute, 9 the usechr flag and 10 the ignund flag; attribute 63
         // means the attribute is not compared.
         boolean ignoreChars = spec.charAt(9) == '0';
         boolean underline = spec.charAt(10) == '1';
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
         byte left = (byte) spec.charAt(3);
         int c = cScreen - 1;
      find_a_corner:
         while (c >= 0) {
            int r = rScreen - 1;
            while (c >= 0) {
               int i = r * columns + c;
               StylerField fld = fieldAt(i);
               if (fld != null) {
                  // An input field is jumped over whole, landing just left of its start.
                  c -= i - fld.start;
                  c--;
                  continue;
                  }
               if (!ignoreChars && chars[i] != left || attr != 0 && attributes[i] != attr) {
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
                     if (!ignoreChars && chars[i] != left || attr != 0 && attributes[i] != attr)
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
         byte right = (byte) spec.charAt(4);
      find_an_end:
         for (c = cScreen - 1; c < columns; c++) {
            int r = rScreen - 1;
            for (; c < columns; c++) {
               int i = r * columns + c;
               StylerField fld = fieldAt(i);
               if (fld != null)
                  c += fld.start + fld.length - 1 - i;
               else if ((ignoreChars || chars[i] == right) && (attr == 0 || attributes[i] == attr))
                  break;
               }
            if (c >= columns)
               continue;
            // With ignund set, bottom-row attributes may also carry bit 4.
            byte attr2 = underline ? (byte) (attr | 4) : attr;
            for (; r < rowCount; r++) {
               int i = r * columns;
               int c1 = i + colOffset;
               int c2 = i + c;
               if (fieldAt(c2) != null)
                  break;
               // The bottom row is accepted when the bottom-right cell matches and either the cell
               // left of it is a bottom border cell, or it is a space with the bottom-left corner
               // and the border beside it matching.
               if (!ignoreChars && chars[c2] != spec.charAt(7)
                     || attr != 0 && attributes[c2] != attr && attributes[c2] != attr2 || (chars[c2 - 1] != 32
                     || !ignoreChars && chars[c1] != spec.charAt(5)
                     || attr != 0 && attributes[c1] != attr && attributes[c2] != attr2
                     || !ignoreChars && chars[c1 + 1] != spec.charAt(6)
                     || attr != 0 && attributes[c1 + 1] != attr && attributes[c1 + 1] != attr2 || fieldAt(c1 + 1) != null)
                     && (!ignoreChars && chars[c2 - 1] != spec.charAt(6)
                     || attr != 0 && attributes[c2 - 1] != attr && attributes[c2 - 1] != attr2 || fieldAt(c2 - 1) != null)) {
                  // Cells that still show the right border keep the downward search going;
                  // anything else ends it for this column.
                  if (!ignoreChars && chars[c2] != right || attr != 0 && attributes[c2] != attr && attributes[c2] != attr2)
                     break;
                  continue;
                  }
               found = 1;
               nSpec = index2 + 1;
               endRow = r;
               endOffset = c;
               break find_an_end;
               }
            }
         }
      if (found == 1) {
         // The loop counter has already moved past the matched spec, so index2 here equals nSpec,
         // the 1-based number used in the border keys.
         setConditionByKey(borderPrefix + (index2) + "].");
         // Inner size of the popup: top-left at row 4, column 9 and bottom-right at row 10, column
         // 40 give 5 rows and 30 columns.
         fieldStart = endRow - rowOffset - 1;
         colLimit2 = endOffset - colOffset - 1;
         int col = colOffset;
         // Count the top borders of further popups above this one
         for (int row = rowOffset - 1; row >= 0; row--) {
            int i = row * columns + col + 3;
            if (fieldAt(i) != null)
               continue;
            for (int k = 0; k < index; k++) {
               if (entries[k] == null || entries[k].charAt(9) == '0')
                  continue;
               byte mark = (byte) entries[k].charAt(8);
               byte ch = (byte) entries[k].charAt(1);
               // A space top character is skipped since blank rows would all match; attribute 63
               // skips the attribute test.
               if (ch != (byte) 32 && chars[i] == ch && chars[i + 1] == ch && chars[i + 2] == ch
                     && (mark == 63 || attributes[i] == mark && attributes[i + 1] == mark && attributes[i + 2] == mark)
                     && fieldAt(i + 1) == null && fieldAt(i + 2) == null) {
                  found++;
                  break;
                  }
               }
            }
         }
      else {
         // With no popup the bounds cover the whole screen.
         resetPopup();
         found = 0;
         }
      setPopup(found, nSpec);

      return found;
      }

   private void resetPopup() {
      rowOffset = -1;
      endRow = rowCount;
      colOffset = -1;
      endOffset = columns;
      fieldStart = rowCount;
      colLimit2 = columns;
      }

   private void initUsedFields() {
      // Rows index the array directly, so only screenRow 0 to 26 can be marked; others throw and
      // are skipped. The field at index count is never marked.
      blockedRows = new boolean[27];
      if (fields != null) {
         for (int i = 0; i < fields.length; i++) {
            if (i != count) {
               try {
                  blockedRows[fields[i].screenRow] = true;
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
         int st = '?';
         for (int x = colOffset + 1, i = row * columns + x; x < endOffset; x++, i++) {
            byte ch = screenData[i];
            if ((attributes[i] & 0x01) == 0x01) {
               if (st == '?')
                  st = 'Y';
               if (ch != 32)
                  st = 'N';
               continue;
               }
            if (st == 'Y')
               break;
            else
               st = '?';
            }
         if (st == 'Y')
            flags2[row] = true;
         }
      }

   private StylerField fieldAt(int i) {
      for (int x = 0; x < fields.length; x++) {
         StylerField f = fields[x];
         // The first field covering i wins; its end is exclusive.
         if (i >= f.start && i < f.start + f.length)
            return f;
         }
      return null;
      }

   private void moveCursorOutOfField() {
      for (int b = 0; b < fields.length; b++) {
         StylerField f = fields[b];
         // Positions start through start+length count as inside, one past the field's end.
         if (b != count && f.bypass && cursorIndex >= f.start && cursorIndex <= f.start + f.length) {
            int lx = 0;
            // Searches the following fields, wrapping via nb = -1, for the first that is not
            // bypass and whose usage is not 80.
            for (int nb = b + 1; nb != b && lx < fields.length; nb++, lx++) {
               if (nb >= fields.length)
                  nb = -1;
               else {
                  StylerField next = fields[nb];
                  if (!next.bypass && next.usage != 80) {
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

   }
