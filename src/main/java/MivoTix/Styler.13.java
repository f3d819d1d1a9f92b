package MivoTix;
import OblaTro.menu_item;
import OblaTro.menu_item_vector;
import OblaTro.pen;
import OblaTro.quadrant;
import OblaTro.scroll;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;

//=======================================================================
// Class Styler
//=======================================================================

public class Styler
{
    public  String               suiteName;
    public  String               styleName;
    public  boolean              active = false;
    //
    public  jemQuadrantPanel[]   quadrantPanels;
    public  CommandStatusPanel   statusPanel;
    //
    public  int                  count;
    public  int                  lineCount;
    public  int                  itemCount;
    public  int                  maxScroll;
    public  EmuRangeVector       ranges;
    //
    public  Image                backgroundImage;
    //
    private int                  nestingLevel;
    private int                  bufferSize;
    //
    private int                  itemWidth = 2000,
                                 itemHeight = 5000;
    //
    private StyleTarget          styleTarget;
    private TipTarget            tipTarget;

    /**
     * Builds quadrant 5, its panels, their rects, the tabsets, headers, scroll bars and menus, and
     * the command line from style keys. Unset keys leave the defaults in place.
     */
    private void loadScreenLayout()
    {
        jemQuadrantPanel        q;
        EmuPanel                ep;
        EmuRect                 er;
        EmuRect                 er1;
        jemScrollPanel          s;
        //
        int                     w1 = 0;
        int                     popLevel = getInt("*SCREEN.POPLVL");
        int                     p;
        int                     r;
        int                     rc;
        int                     rShift = 0;
        int                     cShift = 0;
        int                     rSelect;
        int                     i;
        int                     rowOffset;
        int                     sPadding;
        int                     sBevel;
        int                     rBevel;
        int                     fBevel;
        int                     t;
        int                     sMenu;
        int                     iTabsets;
        int                     oRECT = 0;
        int                     tIndex;
        int                     oScroll;
        int                     dScroll;
        int                     p2;
        //
        double                  d;
        //
        String                  s1;
        String                  sTabset;
        String                  sTabsetLabel;
        String                  sHeader1;
        String                  sHeader2;
        String                  sTitle;
        String                  sSuite;
        String                  sProSuiteName;
        String                  sTemp;
        String                  sTemp0;
        String                  sTemp1;
        String                  sTemp2;
        String                  sTemp3;
        String                  sValue;
        String                  sScrDwnAction;
        String                  sScrDwnTip;
        String                  sScrUpAction;
        String                  sScrUpTip;
        String                  sAttrPen;
        //
        pen                     ep1;  // edge pen, command line pen
        pen                     ep2;  // default field bevel top-left pen
        pen                     ep3;  // default field bevel bottom-right pen
        pen                     ep4;  // emu panel field bevel top-left pen
        pen                     ep5;  // emu panel field bevel bottom-right pen
        pen                     q1;   // screen - general
        pen                     q2;   // screen - input field
        pen                     q3;   // screen - input text
        pen                     q4;   // screen - reverse input
        pen                     q5;   // screen - focus field
        pen                     q6;   // screen - highlighted input
        pen                     q7;   // screen - deselected input
        pen                     q8;   // screen - cursor line
        pen                     q9;   // emu panel pen[9]
        //
        Image                   i1;
        //
        //======================================
        // one screen quadrant
        //======================================
        q1 = getPen("*emuquadrant.pen");
        // A missing quadrant pen, or one without a foreground, falls back to a white foreground.
        if (q1 == null)
        {
            q1 = new pen(new Color(255, 255, 255), null);     // white foreground
        }
        else if (q1.foreground == null)
        {
            q1.foreground = new Color(255, 255, 255);         // foreground white
        }
        q2 = getPen("*emuquadrant.inppen");
        q4 = getPen("*emuquadrant.rvipen");
        q5 = getPen("*emuquadrant.fcspen");
        q6 = getPen("*emuquadrant.hlipen");
        q7 = getPen("*emuquadrant.dsipen");
        q8 = getPen("*emuquadrant.cslpen");
        //
        i1 = getImage(getValue("*emuquadrant.imgurl"));
        // Slot 5 is the single-quadrant layout. The same 5 is written to, and checked in, the
        // tabset and menu quadrant keys below.
        quadrantPanels[5] = new jemQuadrantPanel(q1, i1, 0, 0, -1, -1);   // one quadrant
        q = quadrantPanels[5];
        //
        if (q2 != null)      // set input field pens
        {
            if (q2.foreground != null)
            {
                q.inputForeground = q2.foreground;
            }
            if (q2.background != null)
            {
                q.inputBackground = q2.background;
            }
        }
        //
        if (q4 != null)      // set reverse input field pens
        {
            if (q4.foreground != null)
            {
                q.reverseForeground = q4.foreground;
            }
            if (q4.background != null)
            {
                q.reverseBackground = q4.background;
            }
        }
        //
        if (q5 != null)      // set focus field pens
        {
            if (q5.foreground != null)
            {
                q.focusForeground = q5.foreground;
            }
            if (q5.background != null)
            {
                q.focusBackground = q5.background;
            }
        }
        //
        if (q6 != null)      // set highlighted field pens
        {
            if (q6.foreground != null)
            {
                q.highlightForeground = q6.foreground;
            }
            if (q6.background != null)
            {
                q.highlightBackground = q6.background;
            }
        }
        //
        if (q7 != null)      // set deselected field pens
        {
            if (q7.foreground != null)
            {
                q.deselectedForeground = q7.foreground;
            }
            if (q7.background != null)
            {
                q.deselectedBackground = q7.background;
            }
        }
        //
        if (q8 != null)      // set cursor line pens
        {
            if (q8.foreground != null)
            {
                q.cursorLineForeground = q8.foreground;
            }
            if (q8.background != null)
            {
                q.cursorLineBackground = q8.background;
            }
        }
        //=====================================
        // load quadrant properties that override defaults
        //=====================================
        q.inputBackgroundTransparency = getCharOr("*emuquadrant.inpbkgtru", '0');
        //----------------
        // emuquadrant.field.* - global inherit field specs
        //----------------
        rBevel = getIntOr("*emuquadrant.field.bevel", 1);
        ep2 = getPen("*emuquadrant.field.bevel.toplftpen");
        ep3 = getPen("*emuquadrant.field.bevel.btmrgtpen");
        //------------
        // emuquadrant.imgpin = quadrant pin for image
        //------------
        ((quadrant) q).imagePin = getInt("*emuquadrant.imgpin");
        ((quadrant) q).styled = true;
        //
        q.panels = new EmuPanelVector();
        q.popLevel = popLevel;
        //----------------
        //emuquadrant.addrow = value added to all panel row values
        //----------------
        rowOffset = getInt("*emuquadrant.addrow");
        // rowOffset is also added to explicit panel rows and to the starting row of auto-placed
        // panels in the panel loop.
        q.addRow = rowOffset;
        //----------------
        //emuquadrant.padding = padding space inside quadrant
        //----------------
        sPadding = getInt("*emuquadrant.padding");
        q.setPadding(new Insets(sPadding, sPadding, sPadding, sPadding));
        //----------------
        //emuquadrant.rmvtop = number of top panels to remove
        //----------------
        q.removeTop = getInt("*emuquadrant.rmvtop");
        //----------------
        //emuquadrant.bevel = bevel size inside quadrant
        //----------------
        sBevel = getInt("*emuquadrant.bevel");
        // A negative bevel means automatic: 1 when the padding is above 2, otherwise 0. For
        // example, padding 4 gives bevel 1.
        if(sBevel < 0)
        {
            sBevel = 0;
            if(sPadding > 2) sBevel = 1;
        }
        q.setBevel(sBevel, getPen("*emuquadrant.bevel.toplftpen"), getPen("*emuquadrant.bevel.btmrgtpen"));
        //----------------
        //emuquadrant.underline
        //----------------
        q.underline = evaluate("*emuquadrant.underline", q.underline);
        //
        //----------------
        //emuquadrant.userevbkg = type of selection
        //----------------
        q.useReverseBackground = evaluate("*emuquadrant.userevbkg", q.useReverseBackground);
        //
        //----------------
        //emuquadrant.usepenbld = "use pen" bold for current pen
        //----------------
        q.usePenBold = evaluate("*emuquadrant.usepenbld", q.usePenBold);
        //
        //------------
        // emuquadrant.txtcomgui
        //------------
        q.textOnComponents = evaluate("*emuquadrant.txtcomgui", q.textOnComponents);
        //
        //------------
        // emuquadrant.fnthghadj = font height adjustment
        //------------
        q.fontHeightAdjust = getCharOr("*emuquadrant.fnthghadj", '1');
        //
        //----------------
        // quadrant pro* - only read for an active style
        //----------------
        q.proFontName = active?getNonEmpty("*emuquadrant.profntnam"):null;
        q.proWidthChars = active?getNonEmpty("*emuquadrant.prowidchr"):null;
        q.proSmallFixed = active?getCharOr("*emuquadrant.prosmifxd",'0'):'0';
        q.proDropList = active?getNonEmpty("*emuquadrant.prodrplst"):null;
        q.proDotDib = active?getNonEmpty("*emuquadrant.prodotdib"):null;
        q.proHeightAdjust = active?getInt("*emuquadrant.prohghadj"):0;
        q.proHeightBackground = active?getCharOr("*emuquadrant.prohghbkg",'0'):'0';
        d = active?getDouble("*emuquadrant.profldexp"):1.0;
        // A non-positive expansion falls back to 1.0, as does an inactive style.
        q.proFieldExpansion = (d > 0.0) ? d : 1.0;
        q.proDecimalAlign = active?getCharOr("*emuquadrant.prodecaln",'0'):'0';
        // prodecaln is read only for an active style, so separators and affixes are loaded only
        // then.
        if(q.proDecimalAlign != '0')
        {
            sProSuiteName = getValue("*SCREEN.SUITE");
            sSuite = "*SUITE[" + sProSuiteName + "].";
            sTitle = sSuite + "decimal.separator[1].";
            q.groupSeparator = getCharOr(sTitle + "grp",'\0');
            q.decimalSeparator = getCharOr(sTitle + "dec",'\0');
            //
            tIndex = 0;
            sTemp = sSuite + "decimal.prefix[";
            // Counts consecutive non-empty prefix entries from index 1 and stops at the first gap.
            // Later entries after a gap are ignored, and zero entries give an empty array.
            while(true)
            {
                sValue = getNonEmpty(sTemp + (tIndex + 1) + "].text");
                if(sValue == null) break;
                tIndex += 1;
            }
            q.decimalPrefixes = new String[tIndex];
            for(int j = 1; j <= tIndex; j++)
            {
                q.decimalPrefixes[j-1] = getValue(sTemp + j + "].text");
            }
            //
            tIndex = 0;
            sTemp = sSuite + "decimal.suffix[";
            while(true)
            {
                // Suffixes are counted the same way as prefixes.
                sValue = getNonEmpty(sTemp + (tIndex + 1) + "].text");
                if(sValue == null) break;
                tIndex += 1;
            }
            q.decimalSuffixes = new String[tIndex];
            for(int j = 1; j <= tIndex; j++)
            {
                q.decimalSuffixes[j-1] = getValue(sTemp + j + "].text");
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
            q1 = getPen("*" + sAttrPen);  // used in screen output display
            q3 = getPen("*emuquadrant.input." + sAttrPen);
            if (q1 != null)
            {
                ((quadrant) q).outputStyles[i] = q1.style;
                if (q1.foreground == null)
                {
                    ((quadrant) q).outputForegrounds[i] = Color.black;
                    ((quadrant) q).outputBackgrounds[i] = Color.white;
                }
                else
                {
                    ((quadrant) q).outputForegrounds[i] = q1.foreground;
                    ((quadrant) q).outputBackgrounds[i] = q1.background;
                }
            }
            //
            if (q3 != null)
            {
                ((quadrant) q).inputStyles[i] = q3.style;
                if (q3.foreground == null)
                {
                    ((quadrant) q).inputForegrounds[i] = Color.black;
                    ((quadrant) q).inputBackgrounds[i] = Color.white;
                }
                else
                {
                    ((quadrant) q).inputForegrounds[i] = q3.foreground;
                    ((quadrant) q).inputBackgrounds[i] = q3.background;
                }
            }
        }
        //
        //==================================================
        // Load emupanel[].*
        //==================================================
        for (p = 0, r = 1 + rowOffset + nestingLevel; ++p > 0 ;)
        {
            // The loop has no real bound, since ++p > 0 stays true until int overflow; it ends
            // only at the break below, on the first panel index whose row, col, wid and hgh are
            // all unset. Panel indices start at 1, and r starts at the first row after rowOffset
            // and nestingLevel.
            ep = new EmuPanel();
            sTemp1 = "*emupanel[" + p + "].";
            sTemp2 = sTemp1;
            //
            rSelect = getInt(sTemp1 + "stypnl");
            if (rSelect > 0)
            {
                sTemp1 = "*emupanel[" + rSelect + "].";   // take style from another panel
            }
            //
            ep.x = getIntOr(sTemp2 + "row", -1);
            ep.y = getIntOr(sTemp2 + "col", -1);
            ep.width = getIntOr(sTemp2 + "wid", -1);
            ep.height = getIntOr(sTemp2 + "hgh", -1);
            // if none of the items is set, end load loop
            if (ep.x < 0 && ep.y < 0 && ep.width < 0 && ep.height < 0) break;
            //
            //----------------
            // If panel has no height or width, skip panel
            //----------------
            if (ep.width < 1 || ep.height < 1) continue;
            // A panel without a full origin is placed at row r, which is one blank row after the
            // previous placed panel, and at column 1 + bufferSize. A panel with an explicit origin
            // gets rowOffset added to its row instead.
            if (ep.x < 1 || ep.y < 1)
            {
                // panel origin not set - use following row and first col
                // NOTE: if row < 1 or col < 1, shift written to rShift, cShift
                ep.x = r;
                ep.y = 1 + bufferSize;
                // Clamps the origin to row 1 and cuts the same number of rows off the height. For
                // example, r = -2 gives rShift = 3, x = 1, and height 10 becomes 7. The panel is
                // then skipped if nothing is left.
                if (ep.x < 1)
                {
                    rShift = 1 - ep.x;
                    ep.x += rShift;
                    ep.height -= rShift;
                }
                if (ep.y < 1)
                {
                    cShift = 1 - ep.y;
                    ep.y += cShift;
                    ep.width -= cShift;
                }
            }
            else ep.x += rowOffset;
            //----------------
            // If panel has no height or width, skip panel
            //----------------
            if (ep.width < 1 || ep.height < 1) continue;
            //------------
            // advance base row
            //------------
            r = ep.x + ep.height + 1;
            //------------
            // sepbegcol - at least 1
            //------------
            p2 = getInt(sTemp1 + "sepbegcol");
            // A separator start column below 1 is raised to 1.
            if (p2 < 1) p2 = 1;
            ep.selectedIndex = p2;
            //------------
            // emupanel.underline
            //------------
            ep.leftAlign = evaluate(sTemp1 + "underline", ep.leftAlign);
            //------------
            // emupanel.userevbkg = type of selection
            //------------
            ep.rightAlign = evaluate(sTemp1 + "userevbkg", ep.rightAlign);
            //------------
            // emupanel.transparent
            //------------
            ep.fillMode = evaluate(sTemp1 + "transparent", ep.fillMode);
            //------------
            // edge.* - edge color, thickness and bevel
            //------------
            ep1 = getPen(sTemp1 + "edgpen");
            if (ep1 != null)
            {
                // Only the pen's foreground is used as the edge colour.
                ep.topEdge.color = ep1.foreground;
            }
            p2 = getInt(sTemp1 + "edgthk");             //edge thickness
            ep.topEdge.thickness = p2;
            ep.topEdge.setBevel(getInt(sTemp1 + "bevel"),
                        getPen(sTemp1 + "bevel.toplftpen"),
                        getPen(sTemp1 + "bevel.btmrgtpen"));
            //------------
            // field.* = field bevel specs (defaults are ep2 & ep3)
            //------------
            sTemp3 = sTemp1 + "field.";
            // Per-panel field bevels inherit the quadrant-wide emuquadrant.field.* size and pens
            // when the panel does not set its own.
            fBevel = getIntOr(sTemp3 + "bevel", rBevel);
            ep4 = getPenOr(sTemp3 + "bevel.toplftpen", ep2);
            ep5 = getPenOr(sTemp3 + "bevel.btmrgtpen", ep3);
            ep.bottomEdge.setBevel(fBevel, ep4, ep5);
            //------------
            // panel colors from pen[1] to pen[9]
            //------------
            q1 = getPen(sTemp1 + "pen[1]");
            q2 = getPen(sTemp1 + "pen[2]");
            q3 = getPen(sTemp1 + "pen[3]");
            q4 = getPen(sTemp1 + "pen[4]");
            q5 = getPen(sTemp1 + "pen[5]");
            q6 = getPen(sTemp1 + "pen[6]");
            q7 = getPen(sTemp1 + "pen[7]");
            q8 = getPen(sTemp1 + "pen[8]");
            q9 = getPen(sTemp1 + "pen[9]");
            //
            if (q1 != null)
            {
                ep.borderColor = q1.foreground;
            }
            if (q2 != null)
            {
                ep.fillColor = q2.foreground;
            }
            // The text colour defaults to the border colour and the label colour to the fill
            // colour. pen[3] and pen[4] override them only after pen[1] and pen[2] have been
            // applied, so this order matters.
            ep.textColor = ep.borderColor;
            ep.labelColor = ep.fillColor;
            if (q3 != null)
            {
                ep.textColor = q3.foreground;
            }
            if (q4 != null)
            {
                ep.labelColor = q4.foreground;
            }
            // The grid colour falls back to the fill colour. Selection and focus colours are reset
            // for every panel, so they stay null unless pen[6] or pen[7] is given.
            ep.gridColor = ep.fillColor;
            ep.selectionColor = null;
            ep.focusColor = null;
            if (q5 != null)
            {
                ep.gridColor = q5.foreground;
            }
            if (q6 != null)
            {
                ep.selectionColor = q6.foreground;
            }
            if (q7 != null)
            {
                ep.focusColor = q7.foreground;
            }
            if (q8 != null)
            {
                ep.shadowColor = q8.foreground;
            }
            if (q9 == null)
            {
                q9 = q6;            // pen[9] defaults to pen[6]
            }
            if (q9 != null)
            {
                ep.highlightColor = q9.foreground;
            }
            //
            //-------------
            // subfile.* - additional emu panel properties
            //-------------
            ep.marginX = getIntOr(sTemp1 + "subfile.enter", ep.marginX);
            ep.lineWidth = getIntOr(sTemp1 + "subfile.leftclick", ep.lineWidth);
            ep.dashLength = getIntOr(sTemp1 + "subfile.rightclick", ep.dashLength);
            ep.gap = getIntOr(sTemp1 + "subfile.leftdouble", ep.gap);
            ep.marginY = getIntOr(sTemp1 + "subfile.tabbed.leftclick", ep.marginY);
            ep.spacing = getIntOr(sTemp1 + "subfile.tabbed.rightclick", ep.spacing);
            ep.style = getIntOr(sTemp1 + "subfile.hidefields", ep.style);
            //
            ep.dirty = (getInt(sTemp2 + "scroll") != 0);                 //scrolling for this panel
            //
            //=======================================================
            // load emupanel[].rect[] - rectangles of the panel
            //=======================================================
            for (rc = 0; ++rc > 0 ;)
            {
                // The rect list ends at the first empty type or "End". Only the first character of
                // the type is stored.
                er = new EmuRect();
                sTemp0 = "*emupanel[" + p + "].rect[" + rc + "].";
                sValue = getValue(sTemp0 + "type");
                if (sValue.equals("") || sValue.equalsIgnoreCase("End"))
                {
                    break;
                }
                //
                er.type = sValue.charAt(0);
                er.fromRow = getInt(sTemp0 + "frmrow");
                er.fromCol = getInt(sTemp0 + "frmcol");
                er.widthCols = getInt(sTemp0 + "widcol");
                er.heightRows = getInt(sTemp0 + "hghrow");
                er.panelRow = getInt(sTemp0 + "pnlrow");
                er.panelCol = getInt(sTemp0 + "pnlcol");
                // Screen position is the panel origin plus the 1-based panel offset. For example,
                // ep.x = 5 and panelRow = 3 give screenRow 7.
                er.screenRow = ep.x + er.panelRow - 1;
                er.screenCol = ep.y + er.panelCol - 1;
                //
                if (er.panelRow <= rShift)       // rect within the snipped rows - reduce height and move down
                {
                    er.fromRow += rShift;
                    er.heightRows -= rShift;
                }
                if (er.panelCol <= cShift)
                {
                    er.fromCol += cShift;
                    er.widthCols -= cShift;
                }
                //----------------
                // if no height or no width, ignore rect
                //----------------
                if (er.heightRows < 1 || er.widthCols < 1) continue;
                //
                ++oRECT;
                // oRECT counts only kept rects across all panels, so oRECT == 1 means the first
                // kept rect of the whole quadrant, not of this panel.
                er.underline = evaluate(sTemp0 + "underline", er.underline);
                er.useReverseBackground = evaluate(sTemp0 + "userevbkg", er.useReverseBackground);
                //
                oScroll = getInt(sTemp0 + "scroll");
                dScroll = getInt(sTemp0 + "scroll.hghrow");
                iTabsets = 0;
                t = 2;
                // maxScroll keeps the highest scroll value seen on any rect and is never lowered
                // here.
                if (oScroll > maxScroll) maxScroll = oScroll;
                // Tabset 1 goes to the first kept rect only. Clearing sTabset prevents a second
                // assignment.
                if (sTabset != null && oRECT == 1)
                {  // tabset 1 goes to the first rect
                    iTabsets = 1;
                    setIntValue("*tabset[1].quadrant", 5);
                    setNewValue("*tabset[1].curtab", "1");
                    sTabset = null;             // assign once
                }
                //
                //-------------------
                // check if tabset 2 should be assigned to the current panel
                //-------------------
                if (sTabsetLabel != null && oScroll > 0 && iTabsets == 0)
                {
                    // Tabset 2 goes to the first scrolling rect that did not already take tabset
                    // 1. The display type picks how many rows the tabs need: '3' gives 3, '6'
                    // gives 1, and anything else gives 2. The panel, the next-panel base row r,
                    // the rects already in this panel and this rect all move down by that amount.
                    // Rects in earlier panels do not move.
                    iTabsets = 2;
                    setIntValue("*tabset[2].quadrant", 5);
                    setIntValue("*tabset[2].curtab", 1);                 // force 1st entry
                    switch (getChar("*tabset[2].dsptyp"))                 // 1st byte only
                    {
                    case '2':
                        t = 2;
                        break;
                    case '3':
                        t = 3;
                        break;
                    case '6':
                        t = 1;
                        break;
                    default:
                        t = 2;
                    }
                    ep.x += t;
                    r += t;
                    //------------
                    // shift the rects already loaded
                    //------------
                    for (er1 = ep.rects.first(); er1 != null; er1 = ep.rects.next())
                    {
                        er1.screenRow += t;
                    }
                    er.screenRow += t;
                    sTabsetLabel = null;          // assign only once
                }
                //----------------
                // check for a menu assigned to this rect
                //----------------
                sMenu = getInt(sTemp0 + "optmenu");
                //----------------
                // if tabs apply to it, assign them
                //----------------
                if (iTabsets > 0 && getInt("*tabset[" + iTabsets + "].quadrant") == 5)
                {
                    // Both tabsets were set to quadrant 5 just above, so this holds for any tabset
                    // assigned here. t is passed along as the tab row count.
                    addTabSet(iTabsets, popLevel, ep, q, t);
                }
                //----------------
                // if header is present, assign to panel
                //----------------
                if (sHeader1 != null && oRECT == 1)   // force first
                {
                    addHeader(1, popLevel, ep, q);
                    sHeader1 = null;       // only used once
                }
                // oRECT only grows, so the oRECT == 1 test alone keeps header 2 to a single use,
                // even though sHeader2 itself is never cleared.
                if (sHeader2 != null && oRECT == 1)   // force first
                {
                    addHeader(2, popLevel, ep, q);
                    sHeader1 = null;
                }
                //-------------
                // check for scrolling
                //-------------
                if (oScroll > 0)
                {
                    // w1 keeps the width of the last panel that had a scrolling rect. The pass
                    // after the panel loop uses it.
                    w1 = ep.width;
                    sScrDwnAction = getValueOr("*scroll[1].act[1]","DWN");
                    sScrDwnTip = getValueOr("*scroll[1].tip[1]","Page Up");
                    sScrUpAction = getValueOr("*scroll[1].act[2]","UPP");
                    sScrUpTip = getValueOr("*scroll[1].tip[2]","Page Down");
                    //
                    s = new jemScrollPanel(styleTarget, tipTarget, null,
                            new menu_item("", sScrDwnAction, sScrDwnTip, itemWidth, itemHeight),
                            new menu_item("", sScrUpAction, sScrUpTip, itemWidth, itemHeight));
                    ((scroll) s).active = true;
                    s.hide();
                    // place the scroll bar at the right side of the rect
                    s.row = er.screenRow;
                    // The bar occupies the two columns just right of the rect.
                    s.column = er.screenCol + er.widthCols;
                    s.columns = 2;
                    s.rows = er.heightRows;           // same height as rect
                    // A scroll height shorter than the rect gives a shorter bar, pinned to the
                    // rect's bottom. For example, heightRows 10 and dScroll 4 give rows 4, and row
                    // moves down 6.
                    if (dScroll > 0 && dScroll < er.heightRows)
                    {
                        s.rows = dScroll;
                    }
                    // if rect is higher than the scroll bar, align to the bottom
                    if (er.heightRows > s.rows)
                    {
                        s.row += (er.heightRows - s.rows);
                    }
                    er.scrollPanel = getScrollPanel(popLevel, s);
                    // Any scrolling rect marks the panel dirty, on top of the panel's own scroll
                    // flag.
                    ep.dirty = true;
                }
                //
                //----------------
                // add menu for the rectangle
                //----------------
                if (sMenu > 0 && getInt("*menu[" + sMenu + "].quadrant") == 5)
                {
                    er.menuItems = new menu_item_vector();
                    // Items are read from 1 up to the first empty label. If the first label is
                    // empty, i is still 1 and the empty vector is replaced by null.
                    for (i = 1;; ++i)
                    {
                        s1 = getValue("*menu[" + sMenu + "].item[" + i + "]");
                        if (s1.equals(""))
                        {
                            break;
                        }
                        sTemp = getValue("*menu[" + sMenu + "].itemact[" + i + "]");
                        er.menuItems.add(new menu_item(s1, sTemp));
                    }
                    //
                    if (i == 1)
                    {   // no menu items loaded
                        er.menuItems = null;
                    }
                }
                //------------
                // add the rect to the panel
                //------------
                ep.rects.put(er);
            } // for rect
            //-------------
            // add the panel to the quadrant
            //-------------
            q.panels.addPanel(ep);
        }
        //==================================================
        // widen panels that are two columns narrower than a scrolling panel
        //==================================================
        if (w1 > 0)
        {
            // Only panels exactly two columns narrower than w1 are widened, which matches the
            // two-column scroll bar. For example, w1 = 80 widens a 78-wide panel to 80.
            ep = q.panels.first();
            while (ep != null)
            {
                if (ep.width == (w1 - 2)) ep.width = w1;
                ep = q.panels.next();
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
                addTabSet(3, popLevel, q.panels.first(), q, 3);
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
        ep1 = getPen("*SCREEN.CMDLINE.PEN[1]");
        ep2 = getPen("*SCREEN.CMDLINE.PEN[2]");
        ep3 = getPen("*SCREEN.CMDLINE.PEN[3]");
        //
        if (ep1 != null)
        {
            statusPanel.applyMainPen(ep1);
        }
        if (ep2 != null)
        {
            statusPanel.applyComponentPen(ep2);
        }
        if (ep3 != null)
        {
            statusPanel.applyShadowPen(ep3);
        }
        //
        statusPanel.setAlignment(getCharOr("*SCREEN.CMDLINE.MESSAGE.ALIGN", '0'), getCharOr("*SCREEN.CMDLINE.MESSAGE.START", '0'));
    }
}
