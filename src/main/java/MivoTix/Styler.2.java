package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.web_context;
import java.util.Vector;

public class Styler {
  private boolean[] blockedRows;
  private boolean[] flags2;
  public byte[] screenData = new byte[bufferSize2];
  public byte[] attributes = new byte[bufferSize2];
  public int count;
  int rowCount, columns;
  public Enhanced enhanced;
  public String styleName;
  public String suiteName;
  public boolean active = false;

  private String[] labels;

  private boolean reverseSpacing;

  private web_context webContext;
  int rowOffset, colOffset;
  int fieldStart, colLimit2;

  public   edge   edge;

  public StylerField[] fields;

  private int defaultHeight=12;
  public int columnCount, firstRow, lastRow;
  public CommandStatusPanel statusPanel;
  public Vector buttons;

  private int tipIndex;
  private TipTarget tipTarget;
  private boolean[] tipFlags;


  public int cursorY;

  public char caseFlag;
  protected char flagChar;
  public jemQuadrantPanel[] quadrantPanels;
  public String caption;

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
    int a = layoutSpan(0,false,prefix, 0,'1','2','0','0','0',1,1,fieldStart, colLimit2, null, null,null) ;

    if (a < 0) {
      return false;
    }
    int b = 0, e;
    byte startByte = attributes[a];

    // Skip blanks and the repeated prefix character
    for (e = a; e < attributes.length && (attributes[e] <= ' ' || attributes[e] == startByte); e++) {;}

    // Above "e" points to the next character; "b" ends its run, if any
    if (e < attributes.length) {
      byte foundByte = attributes[e];
      for (b = e; b < attributes.length && attributes[b] == foundByte; b++) {;}
    }

    // The first field following the prefix is used if it starts within that run
    StylerField f = null;
    for (e = 0; e < fields.length; e++) {
      StylerField fieldCandidate = fields[e];
      if (fieldCandidate.position <= a) {
        continue;
      }
      // Only the first field after the prefix is checked; when no run was found it is taken
      // regardless.
      if (b == 0 || b >= fieldCandidate.position) {
        f = fieldCandidate;
        b = fieldCandidate.position + fieldCandidate.length;
      }
      break;
    }
    // b is still 0 only when neither a run nor a later field was found.
    if (b == 0) {
      return false;
    }
    if (f != null) {
      f.marked = true;
    }
    if (removeFields) {
      // The range runs from the prefix to the end of the field, or to the end of the run when no
      // field qualified.
      markScreenRange(a,b);
    }

    return true;
  }

  /**
   * Hands the screen buffers between positions y and x to StylerUtils.
   *
   * @param y int start position
   * @param x int end position
   */
  private void markScreenRange(int y, int x) {
    StylerUtils.blankRange(y, x, screenData, attributes, columns, flagChar);
  }
  /**
   * Searches for the command line prefix of the current suite and records
   * the first field that follows it.
   *
   * @return true if the command line was found, false otherwise
   */
  private boolean detectCommandLine() {
    int fg, f0, fv=-1;
    String suiteName = getValue("*SCREEN.SUITE");
    String prefix = null;
    StylerField field = null;
    String match = null;
    // Rules are numbered from 1 and tried until one has an empty PREFIX.
    for (f0 = 0;++f0 >0;) { // Try all command line mappings
      prefix = new StringBuffer("*SUITE[")
          .append(suiteName)
          .append("].CMDLINE.DETECT[")
          .append(f0)
          .append("].")
          .toString();
      match = getValue(prefix+"PREFIX");
      if (match.length() == 0) {
        break; // next rule not found
      }
      if (!checkConditionByKey(prefix)) {
        continue;
      }
      fv=layoutSpan(0,false,match,
                      getIntOr(new StringBuffer(prefix).append("PREFIXATR").toString(), 0),
                      '1',
                      getCharOr(new StringBuffer(prefix).append("PREFIXUSE").toString(), '3'),
                      getCharOr(new StringBuffer(prefix).append("PREFIXCASE").toString(), '0'),
                      '0', '0',
                      getIntOr(new StringBuffer(prefix).append("STARTROW").toString(), 96),
                      getIntOr(new StringBuffer(prefix).append("STARTCOL").toString(), 1),
                      getIntOr(new StringBuffer(prefix).append("ENDROW").toString(), 99),
                      getIntOr(new StringBuffer(prefix).append("ENDCOL").toString(), 999), null, null, null);
        if (fv >= 0) {
          break;
        }
    }
    if (fv < 0) {
      return false;
    }
    field=null;
    for (fg = 0; fg < fields.length; fg++) {
      field = fields[fg];
      // Fields with attribute 80 are passed over when looking for the field after the command
      // line.
      if (field.attribute == 80) {
        /* skip this field */
        continue;
      }
      if (field.position > fv) {
          break;
      }
    }
    if (field != null && field.position > fv) {
      setConditionByKey(prefix);
      markScreenRange(fv,field.position);
      // The stored field number is 1-based.
      setIntValue("*SCREEN.CMDLINE.FIELD",fg+1);
      return true;
    }
    return false;
  }

  /**
   * Selects a current field
   *
   * @param f int 0-based field number; values above 500 count back from the last field (999 = last),
   * out of range numbers give -1
   */
  private void setCurrentField(int f) {
    if (fields == null) {
      return;
    }
    int fh = f;
    if (fh > 500) {
      // Values above 500 count back from the end: with 10 fields, 999 selects index 9 and 997
      // selects index 7.
      fh = fields.length - 1 - (999 - f);
    }

    f = fh;
    if (fh < 0 || fh > fields.length) {
      f=-1;
    }
    count = f;

    // Runs even when the number is out of range and count becomes -1.
    initUsedFields();
  }


  private boolean multipleAllowed;
  /**
   * Enables multiple subfiles if the current suite allows them
   */
  private void readMultipleAllow() {
    String suiteName = getValue("*SCREEN.SUITE");
    String prefix = new StringBuffer("*SUITE[")
        .append(suiteName).append("].SUBFILE.MULTIPLE.").toString();
    if (!checkConditionByKey(prefix)) {
      return;
    }

    char multipleFieldAllow = getCharOr(new StringBuffer(prefix).append("ALLOW").toString(), '0');
    if (multipleFieldAllow == '1') {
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
    int pre_loadKey = -1; // position of the START match, -1 if not found
    int maxEndRow = -1;   // position of the END match, -1 if not found
    String heading = "0";
    boolean plus = false; // END suffix contains '+'
    boolean f = false;    // END row is extended over the following blank rows
    char multicolumnCtrl = '0';
    String suiteName = getValue("*SCREEN.SUITE");
      String prefix;
      boolean[] y_loadKey = new boolean[rowCount];
      boolean[] z_loadKey = new boolean[rowCount];
      String[] m_loadKey = new String[rowCount];
      char[] u_loadKey = new char[rowCount];
      String match;
      int b, fh, next, lineNo;
      for (fh = 0;++fh >0;) {

          // Try all the START rules
          prefix = new StringBuffer("*SUITE[")
              .append(suiteName)
              .append("].SUBFILE.START[")
              .append(fh)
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
          int atr_loadKey = getIntOr(new StringBuffer(prefix).append("PREFIXATR").toString(), 0);
          char i18n = '1';
          char condition = getCharOr(new StringBuffer(prefix).append("PREFIXUSE")
                                    .toString(), '4');
          char obj = getCharOr(new StringBuffer(prefix).append("PREFIXCASE")
                             .toString(), '0');
          char cmd = getCharOr(new StringBuffer(prefix).append("PREFIXINC")
                                    .toString(), '0');
          int en = '0';
          int arg = '0';
          int row = getIntOr(new StringBuffer(prefix).append("STARTROW").toString(), 4);
          int var = getIntOr(new StringBuffer(prefix).append("STARTCOL").toString(), 1);
          int level = getIntOr(new StringBuffer(prefix).append("ENDROW").toString(), 96);
          int _de = getIntOr(new StringBuffer(prefix).append("ENDCOL").toString(), 999);
          heading = getValueOr(new StringBuffer(prefix).append("HEADING").toString(), heading);
          multicolumnCtrl = getCharOr(new StringBuffer(prefix).append("MLTCLM").toString(), '0');

          // Find the first occurrence
          b = layoutSpan(0,cmd == '0',match,atr_loadKey, i18n, condition, obj,
                        (char) en, (char) arg, row, var,
                        level, _de, null, null, null);
          if (b >= 0) {
              pre_loadKey = b;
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
                  y_loadKey[lineNo] = true;
                  m_loadKey[lineNo] = heading;
                  u_loadKey[lineNo] = multicolumnCtrl;
              } catch (Throwable ex) {
              }
              b = layoutSpan(next,cmd == '0',match, atr_loadKey, i18n,
                            condition, obj, (char) en, (char) arg, row, var,
                            level, _de, null, null, null);
          }

      } // Search for all START rules

      // Find all END rules now
      for (fh = 0;++fh>0;) {

          // Try all the END rules
          prefix = new StringBuffer("*SUITE[")
              .append(suiteName)
              .append("].SUBFILE.END[")
              .append(fh)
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
          boolean ii = match.trim().length() == 0;
          plus = match.indexOf('+') >= 0;
          int fn = getIntOr(new StringBuffer(prefix).append("SUFFIXATR").toString(), 0);
          char _i18n = '1';
          char con = getCharOr(new StringBuffer(prefix).append("SUFFIXUSE")
                                    .toString(), '4');
          char ob = getCharOr(new StringBuffer(prefix).append("SUFFIXCASE")
                             .toString(), '0');
          char i = getCharOr(new StringBuffer(prefix).append("SUFFIXINC")
                                    .toString(), '0');
          int rr = '0';
          int sc = '0';
          int row = getIntOr(new StringBuffer(prefix).append("STARTROW").toString(), 15);
          int c1 = getIntOr(new StringBuffer(prefix).append("STARTCOL").toString(), 985);
          int r1 = getIntOr(new StringBuffer(prefix).append("ENDROW").toString(), 96);
          int c2 = getIntOr(new StringBuffer(prefix).append("ENDCOL").toString(), 999);
          f = false;
          // Use '5' is searched as '2', but the END row is then stretched over the blank rows
          // below it.
          if (con == '5') {
            con = '2';
            f = true;
          }

          // Find the first occurrence
          b = layoutSpan(0,i == '0',match,fn, _i18n, con, ob, (char) rr, (char) sc, row,
                        c1, r1, c2, null, null, null);
          // With multiple subfiles and a blank suffix, follow the matches down to a blank row
          for (next = b; next >= 0 && multipleAllowed && ii;
               next = layoutSpan((lineNo + 1) * columns,i== '0',
                                 match, fn, _i18n, con, ob, (char) rr, (char) sc,
                                 row, c1, r1, c2, null, null, null)) {
              b = next;
              lineNo = b / columns;
              if (isRowFree(lineNo)) {
                  break;
              }
          }
          if (b >= 0) {
              maxEndRow = b;
              // Found, set ruleset
              setConditionByKey(prefix);
              if (!multipleAllowed) {
                  break;
              }
          }
          // Mark every row where this END rule matches
          while (b >= 0) {
              lineNo = b / columns;
              if (f) {
                  // Extend the block over the blank rows that follow
                  for (lineNo = lineNo + 1; lineNo < rowCount && isRowFree(lineNo); lineNo++) {;}
                  // The loop stops on the first non-blank row, or on rowCount, so step back to the
                  // last blank row.
                  lineNo = lineNo - 1;
              }
              next = (lineNo + 1) * columns; // Next start position
              try {                 // May generate errors if line number is too large
                  int g = lineNo;
                  // Without '+' in the suffix the END match row is excluded, so a match on row 10
                  // closes the block at row 9.
                  if (!plus) {
                      g = g - 1;
                  }
                  // A match on row 0 without '+' gives index -1; the exception is swallowed and no
                  // end is marked.
                  z_loadKey[g] = true;
              } catch (Throwable ex) {
              }
              b = layoutSpan(next,i == '0',match,fn, _i18n, con, ob, (char) rr, (char) sc, row,
                            c1, r1,
                            c2, null, null, null);
              for (next = b; next >= 0 && multipleAllowed && ii;
                   next = layoutSpan((lineNo + 1) * columns,i== '0',
                                     match, fn, _i18n, con, ob, (char) rr, (char) sc, row,
                                     c1, r1, c2, null, null, null)) {
                  b = next;
                  lineNo = b / columns;
                  if (isRowFree(lineNo)) {
                      break;
                  }
              }
          }
      }
      if (pre_loadKey < 0 || maxEndRow < 0) {
          writeSubfileSpec((int[]) null);
          return false;
      }

      if (!multipleAllowed) { // find a single range
          int a = pre_loadKey / columns; // from row number
          b = maxEndRow / columns; // to row number
          // f and plus still hold the values of the END rule that matched, because the rule loop
          // stopped on it.
          if (f) {
            for (b = b + 1; b<rowCount && isRowFree(b); b++) {;}
            b = b - 1;
          }
          if (plus == false) {
            b = b - 1;
          }
          // A range needs at least two rows: START on row 4 with END on row 15 and no '+' gives
          // rows 4 to 14.
          if (b < a + 1) {
            return false;
          }
          writeSubfileRegion(a, b, heading, multicolumnCtrl);
          return true;
      }

      // This is a multiple subfile suite
      int lineCount = 0;
      // A null entry means no range starts on that row.
      int[][] lineCoord = new int[rowCount][5];
      int h, i, z;
      for (h = 0; h < rowCount; h++) {
        lineCoord[h] = null;
      }
      // Scanning upwards records lower ranges first; a start row above them ends its own range
      // before their rows.
      for (h=rowCount-1;h>=0;h--) { // Search upwards
        if (y_loadKey[h]) { // Possible start of something
          for (i=h+1; i < rowCount && !z_loadKey[i]; i++) { // Search downwards for an end
            // Stop one row early when the next row already belongs to a range or holds another
            // start.
            if (lineCoord[i] != null || y_loadKey[i]) {
              i--;
              break;
            }
          } // forward

          if (i >= rowCount) continue; // Not found

          // Heading may reach up to the row after the previous end
          for (z=h;z >= 0 && !z_loadKey[z]; z--) {;}
          z++;
          int[] loadKey = computeSubfileRegion(h, i, m_loadKey[h], z, u_loadKey[h]);
          // Ranges are stored by their start row after the heading is applied, so the loop below
          // writes them top-down.
          lineCoord[loadKey[0]] = loadKey;
          lineCount++;
        }
      } // search
      if (lineCount == 0) {
        writeSubfileSpec((int[])null);
        return false;
      }
      int j = 0, k = 0;
      for (h = 0; h < rowCount; h++) {
        if (lineCoord[h] != null) {
          if (lineCount == 1) {
            // Only one range, written as the single subfile
            writeSubfileSpec(lineCoord[h]);
            return true;
          }

          j++;
          // Ranges are numbered from 1 top-down; PRVENDROW gets the previous range's end row, or 0
          // for the first.
          writeSubfileKeys(j, k, lineCoord[h]);
          k = lineCoord[h][2];
        }
      }
      // The unnumbered keys then cover everything from the first start row to the last end row,
      // with no heading rows.
      k = getInt("*SUBFILE[1].STARTROW");
      b = getInt("*SUBFILE[" + lineCount + "].ENDROW");
      writeSubfileRows(k, b, 0);
      setIntValue("*SUBFILE.MULTIPLE.COUNT", lineCount);
      return true;
  }

  private void writeSubfileRegion(int fh, int g, String heading, char multicolumnCtrl) {
      writeSubfileSpec(computeSubfileRegion(fh, g, heading, 0, multicolumnCtrl));
  }

  private int[] computeSubfileRegion(int fh, int g, String heading, int a,
                                 char multicolumnCtrl) {
      int i;
      int[] loadKey = computeRowSpan(fh, g, heading, a);
      int hdgRows = loadKey[1];
      fh = loadKey[0];
      i = findSplitColumn(fh,hdgRows,multicolumnCtrl);
      int[] loadKey2 = new int[5];
      loadKey2[0] = fh;               // start row
      loadKey2[1] = fh - rowOffset;   // start row without offset
      loadKey2[2] = g - rowOffset;    // end row without offset
      loadKey2[3] = hdgRows;          // heading rows
      loadKey2[4] = i;
      return loadKey2;
  }

  private int[] computeRowSpan(int fh, int g, String heading, int a) {
      int d;
      if (a > fh) {
          a = fh;
      }
      // The heading must not be empty; its first character selects the rule.
      char hdgFlag = heading.charAt(0);
      switch (hdgFlag) {
          case '1'  : // one heading row
              d = 1;
              break;
          case '2'  : // two heading rows
              d = 1;
              if (heading.equals("2T")) { // start row stays
                  d++;
              } else if (fh > 0) { // include one line above
                  d++;
                  fh--;
              }
              break;
          default  :  // heading reaches up to the nearest blank row
              // d becomes the nearest blank row above fh, or -1; with row 3 blank, fh 6 becomes 4
              // and d 3.
              for (d = fh - 1; d >= 0 && !isRowFree(d); d--) {;}
              int top = d;
              d = fh - top;
              fh = top + 1;
              break;
      }
      // The heading is cut so it never starts above row a: fh 4, d 3 and a 5 give fh 5 and d 2.
      if (fh < a) {
          g = a - fh; // Do not start above the given row
          d = d - g;
          fh = fh + g;
      }
      int[] result = {fh, d};
      return result;
    }

  /**
   * Checks whether the first row after the heading holds one field at the left and one
   * near the middle of the screen with equal lengths.
   * Returns the split column or 0.
   */
  private int findSplitColumn(int start, int len, final char method) {
    // '0' turns the split off silently; any value other than '1' is logged and also turns it off.
    if (method == '0') return 0;
      if (method != '1') {
          abljem.log(
              new StringBuffer("Multi-column subfile control \"")
              .append(method)
              .append("\" ignored")
              .toString());
          return 0;
      }
      int i, d, g, f;
      int leftLength = 0, rightLength = 0, endCol = 0;
      // With colOffset 0 and colLimit2 80: left area up to column 11, middle area 37 to 46.
      i = colOffset + 10 + 1; // last column of the left-hand area
      g = colOffset + 1 + colLimit2 / 2 - 5 + 1; // middle of screen less 5
      d = start + len; // row after the heading rows
      f = g + 10 - 1; // last column of the middle area
      for (int k = 0; k < fields.length; k++) {
        StylerField f1 = fields[k];
        if (f1.row == d) {
          if (f1.column <= i) {
            if (leftLength > 0) return 0; // two fields on the left
            leftLength = f1.length;
          } else {
            if (f1.column < g || f1.column > f) { // any other column -- no dice
              return 0;
            }
            if (rightLength > 0) return 0; // two fields near the middle
            rightLength = f1.length;
            endCol = f1.column - 2; // leave a gap
          }
        }
      }
      // Exactly one field on each side with equal lengths; a middle field at column 40 gives split
      // column 37.
      if (endCol > 0 && leftLength == rightLength) {
        return endCol-1;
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

  private void writeSubfileRows(int a, int fh, int i) {
      int[] loadKey = new int[5];
      loadKey[0] = a + rowOffset;
      loadKey[1] = a;
      loadKey[2] = fh;
      loadKey[3] = i;
      loadKey[4] = 0;
      writeSubfileKeys(0,0,loadKey);
    }

    /**
     * Writes subfile area/position settings
     *
     * @param i subfile number, 0 for the unnumbered keys
     * @param a value for the "PRVENDROW" key
     * @param spec values for rest of keys, null for zeros
     *
     */
  private void writeSubfileKeys(int i, int a, int[] spec) {
        String prefix = new StringBuffer("*SUBFILE")
           .append(i == 0 ? "" : "[" + i +"]" )
           .append(".")
           .toString();

        setIntValue(new StringBuffer(prefix).append("PRVENDROW").toString(),
                    a);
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
     * @param i subfile number, 0 for the unnumbered keys
     *
     * @return int[5] = previous end row, start row, end row, heading rows, split column
     */
  private int[] readSubfileKeys(int i) {
        int[] loadKey = new int[5];
        String
          prefix = new StringBuffer("*SUBFILE")
          .append(i == 0 ? "" : "[" + i +"]" )
          .append(".")
          .toString();
        loadKey[0] = getInt(new StringBuffer(prefix).append("PRVENDROW").toString());
        // A stored 0 means "not set" and reads back as -1; any other row gets rowOffset added, so
        // STARTROW 5 with rowOffset 2 reads back as 7.
        loadKey[0] += loadKey[0] > 0 ? rowOffset : -1;
        loadKey[1] = getInt(new StringBuffer(prefix).append("STARTROW").toString());
        loadKey[1] += loadKey[1] > 0 ? rowOffset : -1;
        loadKey[2] = getInt(new StringBuffer(prefix).append("ENDROW").toString());
        loadKey[2] += loadKey[2] > 0 ? rowOffset : -1;
        loadKey[3] = getInt(new StringBuffer(prefix).append("HDGROWS").toString());
        loadKey[4] = getInt(new StringBuffer(prefix).append("SPLITCOL").toString());
        // A split column of 0 means no split and stays 0, so the offset is added only to a real
        // column.
        loadKey[4] += loadKey[4] > 0 ? colOffset: 0;
        return loadKey;
    }

    /**
     * Menu number for a subfile: 2 for subfile 0, else the number plus one,
     * forced to 2 when out of range.
     */
  private int menuNumberForSubfile(int i) {
        int n = i==0 ? 2 : i+1;
        // Allowed numbers are 2 to defaultHeight - 1, so with 12 subfile 11 would give 12 and is
        // forced to 2.
        if (n < 2 || n >= defaultHeight) {
            n=2;
            abljem.log( "Menu number for subfile "+i+" forced to "+n);
        }
        return n;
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
      int firstRow = rollbar.position / columns - 1;
      writeSubfileRegion(firstRow,firstRow + rollbar.rows, "0", '0');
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
   * Like isRowFree, but also honours flags2 when reverseSpacing is set
   */
  private boolean isRowAvailable(int row) {
    return checkRowFree(row, reverseSpacing);
  }

  private boolean checkRowFree(int row, boolean frominvert) {
    int a;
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
    if (frominvert && flags2 != null &&
        row < flags2.length &&
        flags2[row]) {
      return false;
    }
    // Only the colLimit2 bytes after colOffset are checked, clipped at the buffer end; only a
    // space byte counts as blank.
    a = row * columns + colOffset + 1;
    int b = colLimit2;
    if (a < 0) {
      return false;
    }
    if (a + b > screenData.length) {
      b = screenData.length - a;
    }
    for (; b > 0; b--) {
      if (screenData[a] != ' ') {
        return false;
      }
      a = a + 1;
    }
    return true;
  }
}
