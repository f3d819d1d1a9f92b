package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.lines;
import OblaTro.netstr;
import OblaTro.new_font;
import OblaTro.pen;
import OblaTro.pen_vector;
import OblaTro.quadrant;
import OblaTro.utils;
import OblaTro.var_hash;
import OblaTro.web_context;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Applies screen styling from setting files and coordinates related panels.
 */
public class Styler {

    /** Set once styles have been loaded from a .gsc file */
    public boolean active = false;

    /** Quadrant panels by quadrant number (1 to 9) */
    public jemQuadrantPanel quadrantPanels[];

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

    /** Emulator ranges */
    public EmuRangeVector ranges;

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

    private int bufferSize;

    /** Pens read from the *pen[n] settings */
    private pen_vector pens;

    /** Tooltip display delay in milliseconds */
    private int itemWidth = 2000;

    /** Tooltip removal delay in milliseconds */
    private int itemHeight = 5000;

    /** When false, chained files are loaded without a path prefix */
    private boolean keepStyles = false;

    /** Style target handed to quadrant panels */
    private StyleTarget styleTarget;

    /** Tooltip target handed to quadrant panels */
    private TipTarget tipTarget;

    private int tipIndex;

    private boolean[] flags;

    /** Context that supplies the base URL */
    private web_context webContext;

    private var_hash varHash;

    private var_hash variables;

    private var_hash cacheHash;

    /** Style names found in loaded files, in upper case */
    private Hashtable styleNames;

    /** Suite names found in loaded files, in upper case */
    private Hashtable pendingStyles;

    private String[] labels;

    /** When set, chained files may give their own path prefix */
    private boolean showTips;

    /** Character encoding used to read .gsc files */
    private String encoding;

    /** The initial screen bounds are read only while this is 0 */
    private int loadCount;

    /**
     * Loads styles from a .gsc file (or, for the top-level file, an .ini file)
     * and from the .gsc files it chains to.
     *
     * @param  href   The URL of the file or of its directory, or null for the base URL
     * @param  cfg    The configuration name, or "" to load href itself
     * @param  proPfx The program prefix
     * @param  prfx   The path prefix
     * @param  count  The chaining depth of the caller
     * @return a boolean that says whether it succeeded.
     */
    private boolean loadStyles(URL href, String cfg, String proPfx, String prfx, int count)
    {
        URL gscHref, iniHref;
        String rawSuite;
        // Each chained file adds one to the depth, so more than 9 nested loads throws. The throw
        // sits outside the try below and nested loads run outside it too, so it escapes every
        // level instead of returning false.
        if (++count > 9) throw new RuntimeException("Control file chaining looped, or exceeded maximum of 9 files deep");
        try {
            String strGens = "*NOTFOUND";
            // Example: prfx "d/", proPfx "pattern" and cfg "main" give "d/pattern-main", so
            // "d/pattern-main.gsc" is tried relative to href.
            String cfgName = prfx + proPfx + "-" + cfg;
            String href2 = cfgName;
            if (href == null) href = webContext.getBaseUrl();
            String ltrFile = href.getFile().toLowerCase();
            // A non-empty cfg makes the names below always be built from cfg, even when href
            // itself names a .gsc or .ini file.
            if (cfg.length() > 0) ltrFile = "ignore";
            if (ltrFile.endsWith(".gsc")) {
                gscHref = href;
                iniHref = null;
                href2 = gscHref.toString();
            }
            else if (ltrFile.endsWith(".ini")) {
                gscHref = null;
                iniHref = href;
                href2 = iniHref.toString();
            }
            else {
                gscHref = new URL(href, cfgName + ".gsc");
                iniHref = new URL(href, cfgName + ".ini");
            }
            abljem.log("Loading styles from " + href2);
            // attempt to load the gsc file...
            rawSuite = gscHref == null ? strGens : new netstr(gscHref).read(strGens, encoding);
            // The check compares identity, not text. Only the marker object itself counts as "not
            // found"; a file whose text happens to equal the marker is still loaded.
            if (rawSuite == strGens) {
                // no gsc file: the top-level file may fall back to the ini file
                if (count == 1) rawSuite = iniHref == null ? strGens : new netstr(iniHref).read(strGens, null);
                if (rawSuite == strGens) throw new RuntimeException(cfgName + " file not found");
            }
            else {
                // text that still holds UTF-8 byte sequences is decoded again
                rawSuite = GscUtils.extract(rawSuite, "Style");
                rawSuite = decodeString(rawSuite, "Style");
                active = true;
            }
        }
        catch (Throwable ex) {
            abljem.log("Failed loading styles: " + ex);
            return false;
        }

        // now parse newly loaded styles...
        lines lu = new lines(rawSuite);
        lu.reset();
        String Mu;
        String[] Au = null;
        while ((Mu = lu.nextLine()) != null) {
            if (Mu.startsWith(";")) continue;
            // A group of load.gsc[] lines ends at the first line that does not share its match
            // string. The chained file is loaded before that line is handled. This check comes
            // after the ';' skip and before the '[' skip, so comment lines keep the group open and
            // section lines close it.
            if (Au != null && !Mu.startsWith(Au[0])) {
                if (!loadChained(gscHref, proPfx, prfx, count, Au)) return false;
                Au = null;
            }
            if (Mu.startsWith("[")) continue; // skip lines starting with '['
            if (Mu.startsWith("load.gsc[")) {
                if (Au == null && active) {
                    int idx = Mu.indexOf("].");
                    if (idx > 0) {
                        // The match string keeps the "]." part, so "load.gsc[2].cfg=x" gives
                        // "load.gsc[2].". A group only starts once a .gsc file has been loaded, so
                        // .ini files never chain.
                        Au = new String[4];
                        Au[0] = Mu.substring(0, idx + 2);
                    }
                }
            }
            // Lines of a load.gsc[] group only fill Au and are never passed to applySetting.
            if (Au != null && Mu.startsWith(Au[0])) {
                readConfigValue(Au, 1, "cfg", Mu);
                readConfigValue(Au, 2, "pfx", Mu);
                // A chained file may give its own path only when showTips is set.
                if (showTips) readConfigValue(Au, 3, "pth", Mu);
            }
            else {
                if (Mu.startsWith("style[")) {
                    String s = Mu.substring(6);
                    int idx = s.indexOf(']');
                    if (idx != -1) {
                        s = s.substring(0, idx).toUpperCase();
                        // Keys are upper case, and a name seen again keeps its first entry.
                        if (styleNames.get(s) == null) styleNames.put(s, s);
                    }
                }
                if (Mu.startsWith("suite[")) {
                    String s = Mu.substring(6);
                    int idx = s.indexOf(']');
                    if (idx != -1) {
                        s = s.substring(0, idx).toUpperCase();
                        if (pendingStyles.get(s) == null) pendingStyles.put(s, s);
                    }
                }
                applySetting(Mu, iniHref);
            }
        }
        // Loads a load.gsc[] group that runs up to the end of the file.
        if (!loadChained(gscHref, proPfx, prfx, count, Au)) return false;
        return true;
    }

    /**
     * Load the gsc file named by a load.gsc[] entry.
     *
     * @param  href   the URL to load relative to
     * @param  proPfx the program prefix of the current file
     * @param  prfx   the path prefix of the current file
     * @param  count  the chaining depth of the current file
     * @param  Au     the collected load.gsc[] entry: match string, cfg, pfx and pth, or null
     */
    private boolean loadChained(URL href, String proPfx, String prfx, int count, String[] Au)
    {
        // Files chained from the top-level file default to the program prefix "pattern"; deeper
        // ones inherit the caller's prefix.
        String pfx = count == 1 ? "pattern" : proPfx;
        String path = prfx;
        // Unless keepStyles is set, chained files start with an empty path instead of the
        // caller's.
        if (!keepStyles) path = "";
        if (Au == null) return true;
        if (Au[0] == null) throw new RuntimeException("No lodgsc matching string");
        // An entry without cfg is skipped but still counts as success, so loading goes on.
        if (Au[1] == null) {
            abljem.log(Au[0] + " did not specify a .cfg");
            return true;
        }
        String cfg = Au[1];
        if (Au[2] != null) pfx = Au[2];
        if (Au[3] != null) path = Au[3];
        // count is passed unchanged because loadStyles adds one itself. A null href, as after an
        // .ini file, resolves against the base URL.
        return loadStyles(href, cfg, pfx, utils.normalizePath(path), count);
    }

    /**
     * Read configs string.  Can be "pth" or "cfg" or "pfx".
     *
     * @param  Au   String array containing data.
     * @param  idx  the index to store in data.
     * @param  cmd  "cfg", "pfx" or "pth" - command.
     * @param  Mu   the entire config string.
     */
    private void readConfigValue(String[] Au, int idx, String cmd, String Mu)
    {
        String pref = Au[0] + cmd + "=";
        // Example: with Au[0] "load.gsc[1]." the line "load.gsc[1].cfg=abc" stores the unquoted
        // "abc" in Au[1]. A later line with the same key overwrites it.
        if (Mu.startsWith(pref)) Au[idx] = unquote(Mu.substring(pref.length()), (StylerBoolean) null);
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
        int ret = 0;
        char cb;
        int r = 0;
        // r counts the continuation bytes still expected. Example: C3 A9 gives 1, C3 alone gives
        // -1, and 41 gives 0.
        for (int i = 0; i < len; i++) {
            cb = (char) (data[i] & 0xFF);
            if (cb < 0x80) {
                if (r > 0) return -1;
            }
            else if (cb < 0xC0) {
                if (--r < 0) return -1;
            }
            else {
                if (r > 0) return -1;
                // Only a multi-byte lead makes the result 1, so pure ASCII stays 0.
                ret = 1;
                // Lead bytes C0-DF expect 1 continuation byte, E0-EF expect 2, and F0 and above
                // expect 3.
                if (cb < 0xE0) r = 1;
                else if (cb < 0xF0) r = 2;
                else r = 3;
            }
        }
        if (r > 0) return -1;
        return ret;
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
        int ret = 0;
        int r = 0;
        for (pos = 0; pos < len; pos++) {
            cb = ca[pos];
            if (cb < 0x80) {
                if (r > 0) return -1;
            }
            else if (cb < 0xC0) {
                if (--r < 0) return -1;
            }
            else {
                if (r > 0) return -1;
                ret = 1;
                if (cb < 0xE0) r = 1;
                else if (cb < 0xF0) r = 2;
                else if (cb < 0x0100) r = 3;
                else return -1;
            }
        }
        if (r > 0) return -1;
        return ret;
    }

    /**
     * Decode a string whose chars hold UTF-8 bytes again, using the configured encoding.
     * Strings that do not look like UTF-8 are returned unchanged.
     *
     * @param  src is the string to decode, or null.
     * @param  lod is not used here
     * @return the decoded string.
     * @exception  UnsupportedEncodingException if the encoding is not supported.
     */
    private String decodeString(String src, String lod) throws UnsupportedEncodingException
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
    private boolean loadStyle()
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
        int panelQuad, idx2;
        int liveImage, imgSize;
        int startQuadrant, endQuadrant, penNum, hSize, vSize, left, top;
        String imgURL, mapURL, boxLine, userEventBkg;
        Image mapImage;
        jemQuadrantPanel quadPanel;

        // set up the defaults
        for (idx2 = 9; idx2 >= 1; idx2--)
            quadrantPanels[idx2] = null;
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
            boxLine = "*screen.initial.";
            bounds = new Rectangle(getInt(boxLine + "x"), getInt(boxLine + "y"),
                    getInt(boxLine + "wid"), getInt(boxLine + "hgh"));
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
        for (panelQuad = 1; true; panelQuad++) {
            prf = "*style[" + validStyle + "].panel[" + panelQuad + "].";
            startQuadrant = getInt(prf + "start_quadrant");
            // The loop ends at the first panel whose start_quadrant is 0. This is the only way to
            // return true.
            if (startQuadrant == 0) return true;
            endQuadrant = getInt(prf + "end_quadrant");
            penNum = getInt(prf + "pen");
            hSize = getInt(prf + "width");
            vSize = getInt(prf + "height");
            imgURL = getValue(prf + "imgurl");
            imgSize = getInt(prf + "imgpin");
            mapURL = getValue(prf + "mapurl");
            left = getInt(prf + "left");
            top = getInt(prf + "top");
            boxLine = getValue(prf + "underline");
            userEventBkg = getValue(prf + "userevbkg");
            // A start outside 1-9 becomes 1, an end outside 1-9 becomes the start, and a pen below
            // 1 becomes 1.
            if (startQuadrant < 1 || startQuadrant > 9)
                startQuadrant = 1;
            if (endQuadrant < 1 || endQuadrant > 9)
                endQuadrant = startQuadrant;
            if (penNum < 1)
                penNum = 1;
            StringBuffer help = new StringBuffer();
            mapImage = loadImage(imgURL, mapURL, help);
            int def = 0;
            // When an image map loads for a panel starting in quadrant 1 and ending in 1, 4 or 7,
            // or starting in quadrant 4, fixedwidth defaults to 1.
            if ((startQuadrant == 1
                    && (endQuadrant == 1 || endQuadrant == 4 || endQuadrant == 7))
                    || startQuadrant == 4)
                if (mapImage != null) def = 1;
            int fixedWidth = getIntOr(prf + "fixedwidth", def);
            liveImage = getIntOr(prf + "liveimage", 0);

            quadPanel = getQuadrantPanel(validStyle, popLevel, startQuadrant, endQuadrant, penNum,
                    mapImage, left, top, hSize, vSize, liveImage == 1);
            // A missing panel is only logged, and the remaining panels are still created.
            if (quadPanel != null) {
                ((quadrant) quadPanel).fixedWidth = fixedWidth > 0;
                ((quadrant) quadPanel).imagePin = imgSize;
                // Only the first character of the setting is used.
                if (!boxLine.equals(""))
                    ((jemQuadrantPanel) quadPanel).underline = boxLine.charAt(0);
                if (!(userEventBkg).equals(""))
                    ((jemQuadrantPanel) quadPanel).reverseBackground = userEventBkg.charAt(0);
                if (help.length() > 0) ((jemQuadrantPanel) quadPanel).loadImageMap(webContext, help.toString(), styleTarget, tipTarget);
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
                abljem.log("Warning: No *STYLE defined (style panel #" + panelQuad + ")");
            }
        }
    }

    /**
     * Get the command/status line images from the settings
     */
    private void applyStatusImages(CommandStatusPanel statusPanel, String bff1)
    {
        // The message-waiting and input-inhibited icons have default files; the command line
        // images default to null.
        Image Im10 = getImage(getValueOr(bff1 + "msgwtgico.imgurl[1]", "msgwtg0.gif"));
        Image Im11 = getImage(getValueOr(bff1 + "msgwtgico.imgurl[2]", "msgwtg1.gif"));
        Image Im20 = getImage(getValueOr(bff1 + "inpinhico.imgurl[1]", "inpinh0.gif"));
        Image Im21 = getImage(getValueOr(bff1 + "inpinhico.imgurl[2]", "inpinh1.gif"));
        Image Im30 = getImage(getValueOr(bff1 + "cmdline.lftimg.url", null));
        Image Im31 = getImage(getValueOr(bff1 + "cmdline.rgtimg.url", null));
        // The images are loaded even when there is no panel to receive them.
        if (statusPanel != null)
            statusPanel.setImages(Im10, Im11, Im20, Im21, Im30, Im31);
    }

    /**
     * Load tooltip delays (given in seconds) into private variables, in milliseconds.
     */
    private void loadTooltipDelays()
    {
        itemWidth = getInt("*tooltip.up_delay");
        itemHeight = getInt("*tooltip.down_delay");
        // Delays below 1 second default to 2 and 5 seconds. Example: 3 becomes 3000 ms; values
        // above 2147483 overflow int.
        if (itemWidth < 1) itemWidth = 2;
        if (itemHeight < 1) itemHeight = 5;
        itemWidth *= 1000;
        itemHeight *= 1000;
    }

}
