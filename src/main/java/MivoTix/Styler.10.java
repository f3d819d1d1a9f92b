package MivoTix;

import java.awt.Color;

public class Styler {

  public boolean loaded = false;
  public jemQuadrantPanel[] quadrantPanels;
  public String name;
  public String title;
  public String text;
  public int x;
  public int y;
  public int width;
  public int height;
  public int maxScroll;
  public Color color = new Color(0, 0, 0);
  int rowCount;
  int columns;
  int rowOffset;
  int colOffset;
  int endRow;
  int colLimit2;
  private boolean[] blockedRows;
  private int defaultMargin;

  /**
   * Writes the emulator panel for one region (*REGION.FULLSCREEN, ALL,
   * SUBFILE, TOP or BOTTOM) under the symbolic panel number N. Throws
   * if the region does not fit N. Returns true if the region has rows;
   * otherwise panel N is written empty and false is returned.
   */
  private boolean applyRegion(String N, String regionKey) {
    int       regionId = 0;   // 0 = region does not fit N
    boolean       fullw = false;
    boolean     isSubfile = false;
    boolean lastRowBlocked = false;
    int              startRow = -1, endRow = -1;
    // Elements 1 and 2 are the first and last subfile rows; a negative value is treated below as
    // "no subfile".
    int[]             fsRows = readSubfileKeys(0);
    int               listTop = fsRows[1], listBtm = fsRows[2];

    if (regionKey.equalsIgnoreCase("*REGION.FULLSCREEN")) {
      regionId   = (N.equals("1")) ? 1 : 0;
      fullw      = true;
      startRow   = 0;
      endRow     = rowCount - 1;
    }
    else if (regionKey.equalsIgnoreCase("*REGION.ALL")) {
      regionId   = (N.equals("1")) ? 1 : 0;
      startRow   = rowOffset + 1;
      endRow     = this.endRow - 1;
    }
    else if (regionKey.equalsIgnoreCase("*REGION.SUBFILE")) {
      regionId   = (N.equals("2")) ? 2 : 0;
      isSubfile  = true;
      startRow   = listTop;
      endRow     = listBtm;
    }
    else if (regionKey.equalsIgnoreCase("*REGION.TOP")) {
      regionId   = (N.equals("1")) ? 1 : 0;
      if (listTop >= 0) {
        // Subfile present: TOP is the content above it, trimmed at both
        // ends of rows for which isRowAvailable holds.
        int firstContent = rowOffset + 1;
        while (firstContent < listTop && isRowAvailable(firstContent)) firstContent++;
        // Every row above the subfile is available, so TOP has no rows and panel 1 is written
        // empty.
        if (firstContent >= listTop) { startRow = -1; endRow = -1; }
        else {
          startRow = firstContent;
          int last = listTop - 1;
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
      // BOTTOM is accepted only for N "3", and its panel number is taken from defaultMargin; if
      // defaultMargin is 0, regionId stays 0 and the check below throws.
      regionId   = (N.equals("3")) ? defaultMargin : 0;
      if (listBtm >= 0) {
        // Subfile present: BOTTOM is the content below it.
        int firstContent = listBtm + 1;
        while (firstContent < this.endRow && isRowAvailable(firstContent)) firstContent++;
        if (firstContent < this.endRow) {
          startRow = firstContent;
          int last = this.endRow - 1;
          while (last > startRow && isRowAvailable(last)) last--;
          endRow = last;
        } else startRow = -1;
        // When BOTTOM lands on panel 4, panel 3 is still written, as an empty panel.
        if (regionId == 4)
          writePanel(3, -1, -1);  // panel 3 stays empty
      } else {
        startRow = -1;
        endRow   = -1;
      }
      lastRowBlocked = (blockedRows != null && endRow >= 0
               && endRow < blockedRows.length && blockedRows[endRow]);
    }
    if (regionId == 0)
      throw new RuntimeException("Region " + regionKey
         + " incompatible with symbolic panel number " + N);
    // This catches both the -1 markers and a range that trimming left inverted.
    if (startRow < 0 || endRow < 0 || endRow < startRow) {
      writeEmptyPanel(regionId);
      return false;
    }
    // For SUBFILE, startRow and endRow only decide emptiness; addSubfileRects rereads the subfile
    // keys itself.
    if (isSubfile)
      addSubfileRects();
    else
      writeRegionPanel(regionId, startRow, endRow, fullw, lastRowBlocked);
    return true;
  }

  /**
   * Writes the subfile panels. A single subfile becomes panel 2. With
   * several subfiles the first becomes panel 2, panels 3 and 4 are left
   * empty, and every further subfile gets a Normal panel for the rows
   * between rowns[0] and rowns[1] (if any remain after trimming) followed
   * by its own subfile panel.
   */
  private void addSubfileRects() {
    int N = 2;
    int count = getInt("*SUBFILE.MULTIPLE.COUNT");
    if (count < 2) {
      writePanelRects(N, 0, readSubfileKeys(0));
      return;
    }
    writePanelRects(N++, 1, readSubfileKeys(1));
    // Panels 3 and 4 are written empty, so later subfiles start at panel 5.
    writePanel(N++, -1, -1);
    writePanel(N++, -1, -1);
    for (int sub = 2; sub <= count; sub++) {
      int[] rowns = readSubfileKeys(sub);
      int gapStart = rowns[0];
      int gapEnd = rowns[1];
      int first;
      // This trims available rows from both ends of the gap. If every row in it is available, last
      // ends below first and no Normal panel is written.
      for (first = gapStart + 1; first < gapEnd && isRowAvailable(first); first++) {}
      int last;
      for (last = gapEnd - 1; last > gapStart && isRowAvailable(last); last--) {}
      if (last >= first) {
        writePanel(N++, first, last);
      }
      writePanelRects(N++, sub, rowns);
      // This records the panel after the latest subfile panel. With count 2 and a non-empty gap,
      // the panels are 2, 3, 4, 5 (gap) and 6 (subfile), leaving defaultMargin at 7.
      defaultMargin = N;
    }
  }

  /**
   * Writes panel N for one subfile. {@code rowns[1]} and {@code rowns[2]}
   * are the subfile's first and last rows, {@code rowns[3]} the number of
   * heading rows and {@code rowns[4]} a column at which the subfile rect
   * is split in two (none if not positive). Emits an optional Heading
   * rect, the Subfile rect(s) and a terminating End rect. Returns the
   * subfile's last row.
   */
  private int writePanelRects(int N, int regionNum, int[] rowns) {
    int begRow = rowns[1];
    int endRow = rowns[2];
    int h = rowns[3];
    int rightDiv = rowns[4];
    int r = 0;
    // Both ends count: rows 5..12 give 8.
    int nr = endRow - begRow + 1;
    String N2 = "*EMUPANEL[" + N + "].";
    setIntValue(N2+"ROW", 0);
    setIntValue(N2+"COL", 0);
    setIntValue(N2+"WID", colLimit2 + 2);
    setIntValue(N2+"HGH", nr);

    String R2 = N2+"RECT["+(++r)+"].";

    // Heading.
    if (h > 0) {
      setValue(R2+"TYPE", "Heading");
      setIntValue(R2+"SCROLL", 0);
      setIntValue(R2+"OPTMENU", 0);
      // FRMROW is 1-based. With begRow 4 and h 2, the heading starts at row 5 and the subfile at
      // row 7 with height nr - 2.
      setIntValue(R2+"FRMROW", begRow+1);
      setIntValue(R2+"FRMCOL", colOffset+2);
      setIntValue(R2+"WIDCOL", colLimit2);
      setIntValue(R2+"HGHROW", h);
      setIntValue(R2+"PNLROW", 1);
      setIntValue(R2+"PNLCOL", 1);
      R2 = N2+"RECT["+(++r)+"].";
    }

    // A single subfile (region 0) scrolls as 1; others use their subfile number. maxScroll keeps
    // the highest seen.
    int scroll = (regionNum == 0) ? 1 : regionNum;
    if (scroll > maxScroll) maxScroll = scroll;
    setIntValue(N2+"SCROLL", scroll);
    setValue(R2+"TYPE", "Subfile");
    setIntValue(R2+"SCROLL", scroll);
    setIntValue(R2+"OPTMENU", menuNumberForSubfile(regionNum));
    setIntValue(R2+"FRMROW", begRow+h+1);
    setIntValue(R2+"FRMCOL", colOffset+2);
    setIntValue(R2+"WIDCOL", colLimit2);
    setIntValue(R2+"HGHROW", (endRow-begRow+1)-h);
    setIntValue(R2+"PNLROW", h+1);
    setIntValue(R2+"PNLCOL", 1);

    // Split the subfile rect in two at column rightDiv.
    if (rightDiv > 0) {
      // With colOffset 0, rightDiv 30 and colLimit2 80, the left rect is 30 wide with SCROLL 0.
      // The right rect starts at column 31 and is 50 wide.
      int inWid = rightDiv - colOffset;
      setIntValue(R2+"WIDCOL", inWid);
      setIntValue(R2+"SCROLL", 0);
      R2 = N2+"RECT["+(++r)+"].";
      setValue(R2+"TYPE", "Subfile");
      setIntValue(R2+"SCROLL", scroll);
      setIntValue(R2+"OPTMENU", menuNumberForSubfile(regionNum));
      setIntValue(R2+"FRMROW", begRow+h+1);
      setIntValue(R2+"FRMCOL", rightDiv + 1);
      setIntValue(R2+"WIDCOL", colLimit2 - inWid);
      setIntValue(R2+"HGHROW", (endRow-begRow+1)-h);
      setIntValue(R2+"PNLROW", h+1);
      setIntValue(R2+"PNLCOL", inWid);
    }
    // r was advanced past every rect written, so End always follows the last one.
    R2 = N2+"RECT["+(++r)+"].";
    setValue(R2+"TYPE", "End");
    // writeStyleDefaults sets STYPNL to N. The line after overrides it, so every subfile panel
    // ends with STYPNL 2.
    if (N == 2) writeStyleDefaults(N);
    setIntValue(N2+"STYPNL", 2);

    return endRow;
  }

  /**
   * Write out a panel to the config tree. This function does not
   * write any panel rects for any subfiles. That work is done by
   * writePanelRects().
   */
  private void writePanel(int N, int begRow, int endRow) {
    writeRegionPanel(N, begRow, endRow, false, false);
  }

  /**
   * Writes panel N as a single Normal rect over the rows begRow..endRow,
   * spanning the full screen width if {@code full} is set. With
   * {@code explodeAtBorders} the panel height gets one extra row while it
   * is shorter than the screen. An invalid row range writes an empty
   * panel. Panels up to 4 get the style defaults, panels from 4 on their
   * STYPNL.
   */
  private void writeRegionPanel(int N, int begRow, int endRow, boolean full, boolean explodeAtBorders) {
    String N2 = "*EMUPANEL["+N+"].";
    if (begRow < 0 || endRow < 0 || endRow < begRow) {
      writeEmptyPanel(N);
    } else {
      int r = 0;
      int nr = endRow - begRow + 1;
      setIntValue(N2+"ROW", 0);
      setIntValue(N2+"COL", 0);
      setIntValue(N2+"WID", full ? columns : colLimit2);
      // With nr 20 and rowCount 24, HGH is 21. A panel as tall as the screen gets no extra row.
      setIntValue(N2+"HGH", nr + (explodeAtBorders && nr < rowCount ? 1 : 0));

      String R2 = N2+"RECT["+(++r)+"].";
      setValue(R2+"TYPE", "Normal");
      setIntValue(R2+"SCROLL", 0);
      setIntValue(R2+"OPTMENU", 0);
      setIntValue(R2+"FRMROW", begRow+1);
      setIntValue(R2+"FRMCOL", full ? 1 : colOffset+2);
      setIntValue(R2+"WIDCOL", full ? columns : colLimit2);
      setIntValue(R2+"HGHROW", nr);
      setIntValue(R2+"PNLROW", 1);
      setIntValue(R2+"PNLCOL", 1);
      R2 = N2+"RECT["+(++r)+"].";
      setValue(R2+"TYPE", "End");
    }
    // Panel 4 takes both branches. Its STYPNL from writeStyleDefaults is then replaced by 4 or 3,
    // so this order must stay.
    if (N <= 4) writeStyleDefaults(N);
    if (N >= 4)
      setIntValue(N2+"STYPNL",
         (N == defaultMargin && "1".equals(getValue("*EMUPANEL[4].STYBAS"))) ? 4 : 3);
  }

  /** Write out an empty panel. */
  private void writeEmptyPanel(int N) {
    String N2 = "*EMUPANEL["+N+"].";
    setIntValue(N2+"ROW", 0);
    setIntValue(N2+"COL", 0);
    setIntValue(N2+"WID", 0);
    setIntValue(N2+"HGH", 0);
    String R2 = N2+"RECT[1].";
    setValue(R2+"TYPE", "End");
  }

  /**
   * Writes the style defaults of panel N: "*" entries for its per-panel
   * style keys under the current style, then its border pens and STYPNL.
   */
  private void writeStyleDefaults(int N) {
    String s = getValue("*STYLE");
    String s1 = "*style[" + s + "].";
    String s2 = "emupanel["+N+"].";
    addEntry(s1, "*", s2 + "sepbegcol");
    addEntry(s1, "*", s2 + "underline");
    addEntry(s1, "*", s2 + "userevbkg");
    addEntry(s1, "*", s2 + "transparent");

    addEntry(s1, "*", s2 + "edgpen");
    addEntry(s1, "*", s2 + "edgthk");

    addEntry(s1, "*", s2 + "bevel");
    addEntry(s1, "*", s2 + "bevel.toplftpen");
    addEntry(s1, "*", s2 + "bevel.btmrgtpen");
    addEntry(s1, "*", s2 + "field.bevel");
    addEntry(s1, "*", s2 + "field.bevel.toplftpen");
    addEntry(s1, "*", s2 + "field.bevel.btmrgtpen");

    addEntry(s1, "*", s2 + "pen[1]");
    addEntry(s1, "*", s2 + "pen[2]");
    addEntry(s1, "*", s2 + "pen[3]");
    addEntry(s1, "*", s2 + "pen[4]");
    addEntry(s1, "*", s2 + "pen[5]");
    addEntry(s1, "*", s2 + "pen[6]");
    addEntry(s1, "*", s2 + "pen[7]");
    addEntry(s1, "*", s2 + "pen[8]");
    addEntry(s1, "*", s2 + "pen[9]");

    addEntry(s1, "*", s2 + "subfile.enter");
    addEntry(s1, "*", s2 + "subfile.leftclick");
    addEntry(s1, "*", s2 + "subfile.rightclick");
    addEntry(s1, "*", s2 + "subfile.leftdouble");
    addEntry(s1, "*", s2 + "subfile.tabbed.leftclick");
    addEntry(s1, "*", s2 + "subfile.tabbed.rightclick");
    addEntry(s1, "*", s2 + "subfile.hidefields");
    // This test runs before the pen defaults below are set, so stybas reflects a PEN[1] that was
    // already there.
    if (getNonEmpty("*" + s2 + "PEN[1]") != null) setValue(
       "*" + s2 + "stybas", "1");

    setNewValue("*" + s2 + "PEN[1]", "4");
    setNewValue("*" + s2 + "PEN[2]", "5");
    setNewValue("*" + s2 + "PEN[3]", "4");
    setNewValue("*" + s2 + "PEN[4]", "5");

    setIntValue("*" + s2 + "STYPNL", N);
  }

}
