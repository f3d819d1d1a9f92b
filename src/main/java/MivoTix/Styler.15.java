package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.fields;
import OblaTro.lines;
import OblaTro.menu_item;
import OblaTro.menu_panel;
import OblaTro.netstr;
import OblaTro.pen;
import OblaTro.var_hash;
import OblaTro.web_context;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Vector;

/**
 * This class loads a rules file into named rulesets, runs them by phase, and builds menus in
 * quadrant panels. It also reads the link and menu item colours.
 */
public class Styler {

	public Color blackColor = new Color(0,0,0);
	public Color defaultBackground = new Color(191,191,191);
	// This flag must be set true for .gsc to be loadable
	public boolean active = false;
	public String suiteName;
	public String styleName;
	public StylerField[] fields;					// The styled fields
	public int count;
	// Rules work data
	public EmuRangeVector ranges;					// Field ranges vector.
	public Rectangle bounds;
	// These variables are used by callRuleset and its downstream methods
	private int callDepth = 0;
	private int maxCallDepth;
	// Properties
	private web_context webContext;				// Web context
	private var_hash cacheHash;					// Rule column numbers by column name
	private lines lineSet;						// Lines of the loaded rules file
	public edge edge;
	public Image backgroundImage2;
	public char[] bodyMenuPositions;
	public String bodyMenuLabels[];
	// Extendable style qualities - these are modified by the styler variables
	public Color foregroundColor;
	public Color backgroundColor;
	public Color borderColor;
	public Color linkOverBackground;
	public char attrChar;
	/**
	 * This is upper-case like every stored ruleset name, so lookups that upper-case their input
	 * can reach it.
	 */
	private final String defaultRuleset = new String("DEFAULT*RULESET");
	private var_hash ruleVars;								// Rulesets by name
	public Enhanced enhanced;
	// Menu and link styles that are used for the HTML links
	public Color hoverColor;
	public Color menuItemBaseBackground;
	public Color disabledColor;
	public Color linkColor;
	public char caseFlag;
	private int itemWidth = 2000;
	private int itemHeight = 5000;
	private StyleTarget styleTarget;
	private TipTarget tipTarget;
	public CommandStatusPanel statusPanel;
	public jemQuadrantPanel[] quadrantPanels;
	public int columnCount;
	// Component of the first menu when it shows selection images
	public Component component;
	// Component of the first menu
	public Component parentComponent;
	public int tipNo;
	public int mouseOverIx;
	private int debugFetch;	//	1 shows debugging details while fetching rules

	private int columnNo;		// 1 traces every CALL, JUMP and RETURN
	private int lineLength;		// 1 watches every SET and SETPANEL
	private String lastText = "";	// Ruleset name to trace
	private String ruleValue = "";	// Variable name to watch
	private String encoding;		// Passed to the reader when loading .gsc rules
	
	/** Build the menus that are coded within *menu[].item[].  */
	private void buildMenus() {
		// Reset quadrant used flags
		for (int i=0; i < quadrantPanels.length; i++) {
			// The flags are cleared so the final pass can attach an empty panel to any quadrant
			// left without a menu.
			if (quadrantPanels[i] != null)
				quadrantPanels[i].used = false;
		}
		menu_panel menuPanel = null;
		pen pen1 = null;
		pen pen2 = null;
		pen pen3 = null;
		pen pen4 = null;
		pen pen5 = null;
		pen pen6 = null;
		int col;
		String alignStr;
		int align;
		String charGapStr;
		int charGap;
		String showKeyStr;
		char showKey;
		int bx;
		int by;
		// The pre-increment makes the first menu index 1. The loop has no real bound and ends only
		// through the break on a zero quadrant, so menus must be numbered without gaps.
		for (int imenu=0; ++imenu > 0; ) {			// Loop till *menu[].quadrant is missing
			String maddr = "*menu[" + imenu + "].";
			col = getInt(maddr + "quadrant");		// Column 1-4
			alignStr = maddr + "align";
			align = getIntOr(alignStr,0);
			charGapStr = maddr + "charactergap";
			charGap = getIntOr(charGapStr,0);
			showKeyStr = maddr + "showkey";
			showKey = getCharOr(showKeyStr,'0');
			if (col == 0) break;						// Fallout condition
			// col indexes quadrantPanels directly, so values at or past its length are skipped.
			if (col >= quadrantPanels.length) continue;					// No such quadrant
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
				pen p = getPen("*MENU.BTNFRGPEN");
				pen q = getPen("*MENU.BTNBKGPEN");				
				if (p != null) frg = p.color;
				if (q != null) bkg = q.color;
				if (pen1 != null) pen1.color = bkg;
				if (pen2 != null) pen2.color = frg;
			}
			menuPanel = new menu_panel(styleTarget, tipTarget, null,
				pen1, pen2, pen3, pen4, pen5, pen6, show_buttons > 0, align, charGap);
			menuPanel.ready = true;
			menuPanel.setItemSize(w, h, indent);
			menuPanel.setImage(1, image1, pin1);
			menuPanel.setImage(2, image2, pin2);
			Image topMenuItem = getImage(getValue(maddr + "topimg.url"));
			if (topMenuItem != null) {
				menuPanel.addItem(new menu_item(topMenuItem));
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
					menuAction, menuTip, itemWidth, itemHeight);
				menuPanel.addItem(mi);
				item++;
			}
			Image btmMenuItem = getImage(getValue(maddr + "btmimg.url"));
			if (btmMenuItem != null) {
				menuPanel.addItem(new menu_item(btmMenuItem));
			}
			// Position menu
			bx = getInt(maddr + "x");
			by = getInt(maddr + "y");
			// Quadrant 5 is never attached and never reported, but its panel is still positioned
			// and sized.
			if (quadrantPanels[col] != null && col != 5) {
				// Attach the menu to its designated quadrant panel
				Component comp = attachMenuPanel(quadrantPanels[col],menuPanel);
				if (imenu == 1) parentComponent = comp;
				if (imenu == 1 && show_check) component = comp;
			}
			else if (col != 5) abljem.println("Attempt to add menu #" + imenu 
				+ " to quadrant #" + col + ", which is undefined.");
			menuPanel.setOrigin(bx, by);
			// Get panel dimensions from menu
			Dimension msize = menuPanel.getPreferredSize();
			// Resize panel to menu size
			menuPanel.resize(msize.width,msize.height);
		}
		// Attach no menu to the quadrant panels left unused
		for (int icol1=0; icol1 < quadrantPanels.length; icol1++) {
			if (quadrantPanels[icol1] != null)
				if (!quadrantPanels[icol1].used) attachMenuPanel  (quadrantPanels[icol1],null);
		}
	}

	/** Load the rules file from the rules directory, if not already loaded.
	 * Call with the rules file name and the URL of the rules directory. */
	private boolean loadRules(String filename, String webURL) {
		if (lineSet != null) return true;
		String str1;
		// active selects the packed .gsc file over plain .csv. For example, "main" with "rules/"
		// gives "rules/rules-main.gsc" or "rules/rules-main.csv".
		String rulesfile = webURL + "rules-" + filename + (active ? ".gsc" : ".csv");
		try {
			netstr ns = new netstr(new URL(webContext.getBaseUrl(), rulesfile));
			// The encoding is passed only for .gsc files.
			str1 = ns.read("",(active ? encoding : null));
			if (active && str1.length() > 0)
				str1 = decodeString(GscUtils.unpack(str1,"Rules"),"Rules");
			if (str1.length() > 0)
				abljem.println("Loaded rules from " + rulesfile);
		} catch (Throwable tx) {
			abljem.println("Rules loading failed: " + tx);
			return false;
		}
		// An empty file leaves lineSet null, so the next call tries the load again. A failed load
		// above does the same and returns false.
		if (str1 == null || str1.length() == 0) return true;
		lineSet = new lines(str1);
		int cx = 0;
		// Set up rule field name table from the header line
		String firstLine = lineSet.nextLine();
		fields fs0 = new fields(firstLine, false, true);
		String fs0val;
		while ((fs0val = fs0.next()) != null) {
			// Column numbers start at 1 and are stored as strings. For example, a header
			// "RULESET,COND,ACTION" maps COND to "2".
			cacheHash.put(fs0val.trim(),new Integer (++cx).toString());
		}
		String subIx = defaultRuleset;
		// Outer loop is ruleset
		Vector rs = new Vector();
		String line1;
		// The header must name a RULESET column. This parse is outside the try above.
		int rscacheIx = Integer.parseInt(cacheHash.get("RULESET"));
		while ((line1 = lineSet.nextLine()) != null) {
			line1 = line1.trim();
			if (line1.length() == 0) continue;
			if (line1.charAt(0) == ';') continue;	// Comment
			fields fs = new fields(line1,false,true);
			String subIx2 = fs.get(rscacheIx);
			if (subIx2 == null) subIx2 = "";
			subIx2 = subIx2.trim().toUpperCase();
			if (subIx2.length() == 0) subIx2 = defaultRuleset;				// Must be *default
			// A ruleset name starting with ';' comments out the row.
			if (subIx2.charAt(0) == ';') continue;
			if (!subIx2.equals(subIx)) {						// Ruleset cutover
				// A blank RULESET cell after a named ruleset drops the row, so every row of a
				// named ruleset must repeat its name. Blank-named rows only collect into the
				// default ruleset before the first named one.
				if (subIx2.equals(defaultRuleset)) continue;		// Ignore secondary default rulesets
				ruleVars.putRuleset(subIx,rs);				// Install old rule table
				subIx = subIx2;
				rs = new Vector();				// Start empty extended rule table
			}
			rs.addElement(fs);					// Add rulesRec to rule table
		}
		// A file with only a header still installs an empty default ruleset.
		ruleVars.putRuleset(subIx,rs);					// Install the last rule table
		return true;
	}

	/** Run rules in a given phase  */
	private int runPhase(String cond) {
		if (cond == null) return 0;
		String phase = "*RULESET." + cond;
		String ruleset = getValue(phase);
		// When the phase has no ruleset, or the ruleset has no rows, POST falls back to applying
		// the three standard regions.
		if (ruleset.length() == 0 || ruleVars.getRow(ruleset.toUpperCase(),0) == null) {
			if (cond.equals("POST")) {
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
		String sub = ruleSet.toUpperCase();
		if (sub == null || sub.equals("")) return 0; 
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
		if (columnNo == 1 || (!lastText.equals("") && lastText.equals(sub)))
			abljem.println("*TRACE CALL: '" + sub + "'");
		// Loop for each rule in ruleset sub
		for (int icall=0; (row = ruleVars.getRow(sub,icall)) != null; icall++) {
			// See if the rule "fires"
			cond = ruleVars.getColumn(row,"COND");
			if (debugFetch == 1) abljem.println("*DEBUG FETCH: " + sub + ":" + icall 
				+ ": cond=" + cond);
			// An empty condition, or one starting with ';', makes the rule fire unconditionally.
			if (cond != null && !cond.equals("") && !cond.startsWith(";")) {
				if (cond.equals("IF")) {	// IF=0 means false, IF=1 means true.
					// For IF, CONDV1 is passed as a condition name without getValue. CONDV2 must
					// be exactly "0" or "1", or the row is skipped.
					String condv1 = ruleVars.getCell(sub,icall,"CONDV1");
					String condv2 = ruleVars.getCell(sub,icall,"CONDV2");
					boolean condEntry;
					if (condv2.equals("0")) condEntry = false;
					else if (condv2.equals("1")) condEntry = true;
					else {
						abljem.println(sub + " row " + icall + " condition 'if' value " + condv2 + " not valid - use 0 for false, 1 for true");
						continue;
					}
					String condCtx = sub + " row " + icall + " : " + cond + " " + condv1 + " " + condv2 + " : ";
					if (!evaluateConditionName(condv1,condEntry,condCtx,condCtx)) continue;	// Didn't evaluate true
				}
				else if (!cond.equals("EQ") && !cond.equals("NE")) {
					abljem.println(sub + " row " + icall + " condition " + cond + " not valid - only EQ, NE, IF allowed");
					continue;
				}
				else {
					// EQ and NE compare the resolved values of both cells, not the cell text.
					String val1 = getValue(ruleVars.getCell(sub,icall,"CONDV1"));
					String val2 = getValue(ruleVars.getCell(sub,icall,"CONDV2"));
					if (val1 == null) {
						abljem.println(sub + " row " + icall + " CONDV1 null");
						continue;
					}
					if (val2 == null) {
						abljem.println(sub + " row " + icall + " CONDV2 null");
						continue;
					}
					// Only EQ or NE can reach this point, so the final false branch is never
					// taken.
					if (cond.equals("EQ") ? !val1.equals(val2) : cond.equals("NE") ? val1.equals(val2) : false) continue;	// Didn't evaluate true
				}
			}
			act = ruleVars.getColumn(row,"ACTION");
			if (debugFetch == 1) abljem.println("*DEBUG FETCH: " + sub + ":" + icall 
				+ ": action=" + act);
			// Execute action
			if (act == null || act.equals("") || act.startsWith(";")) {				// Do nothing action
			}
			else if (act.equals("JUMP")) {					// Jump
				// A JUMP replaces the current ruleset rather than nesting. It does not count
				// toward maxCallDepth, and the RETURN trace below names the last ruleset jumped
				// to.
				String jumpTarget = getValue(ruleVars.getCell(sub,icall,"PARM1")).trim().toUpperCase();
				String jumpSub = ruleVars.getCell(jumpTarget, 0, "RULESET");
				if (jumpSub == null || jumpSub.equals("")) {
					if (debugFetch == 1) abljem.println("Styler.call_ruleset[1]: JUMP to '" + jumpTarget + "' failed.");
				}
				else {
					sub = jumpTarget;
					icall = 0;						// Set pointer
					if (columnNo == 1 || (!lastText.equals("") && lastText.equals(sub)))
						abljem.println("*TRACE JUMP: '" + sub + "'");
				}
			}
			else if (act.equals("CALL")) {					// Call
				// The CALL target must exist as a loaded ruleset. Its return value is ignored.
				String callTarget = getValue(ruleVars.getCell(sub,icall,"PARM1")).trim().toUpperCase();
				String callSub = ruleVars.getCell(callTarget, 0, "RULESET");
				if (callSub == null || callSub.equals("")) {
					if (debugFetch == 1) abljem.println("Styler.call_ruleset[1}: CALL '" + callTarget + "' failed.");
				}
				else callRuleset(callTarget);
			}
			else if (act.equals("SET") || act.equals("SETDROP")) {		// Set destination variable
				String target = ruleVars.getCell(sub,icall,"PARM1");
				String source = ruleVars.getCell(sub,icall,"PARM2"); 
				if (target != null && source != null) {
					if (lineLength == 1 || (!ruleValue.equals("") && ruleValue.equals(target)))
						abljem.println("*WATCH SET " + target + "='" + source + "'");
					setVar(target, source, false, act.equals("SETDROP"));
				}
			}
			else if (act.equals("SETPANEL")) {				// Apply a panel region
				String fromRange = ruleVars.getCell(sub,icall,"PARM1");
				String toRange = ruleVars.getCell(sub,icall,"PARM2");
				if (fromRange != null && toRange != null) {
					if (lineLength == 1 || (!ruleValue.equals("") && ruleValue.equals(fromRange)))
						abljem.println("*WATCH SETPANEL " + fromRange + "='" + toRange + "'");
					applyRegion(fromRange,toRange);
				}
			}
			else if (act.equals("PRINT")) {				// Display source and/or destination
				String source1 = ruleVars.getCell(sub,icall,"PARM1");
				String source2 = ruleVars.getCell(sub,icall,"PARM2");
				if (source1 != null && source1.length() == 0) source1 = null;
				if (source2 != null && source2.length() == 0) source2 = null;
				String trgt1 = (source1 == null ? null : getValue(source1));
				String trgt2 = (source2 == null ? null : getValue(source2));
				// Rows are reported 1-based.
				abljem.print("At ruleset " + sub + " row " + (icall + 1) + " ");
				if (trgt1 != null) {
					// Only the name is printed when the value equals the name; otherwise it prints
					// as name="value".
					abljem.print(source1 + (source1.equals(trgt1) ? "" : "=\"" + trgt1 + "\"") + " ");
				}
				if (trgt2 != null) {
					abljem.print(source2 + (source2.equals(trgt2) ? "" : "=\"" + trgt2 + "\"") + " ");
				}
				abljem.println("");
			}
			else abljem.println("Invalid action \"" + act + "\" at ruleset " + sub + " row " + (icall + 1));
		}
		if (columnNo == 1 || (!lastText.equals("") && lastText.equals(sub)))
			abljem.println("*TRACE RETURN from " + sub);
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
			String name_ = getNonEmpty(addr + "NAME");
			if (name_ == null) break;
			String value_ = getNonEmpty(addr + "VALUE");
			styleTarget.addLinkField(name_,value_);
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
}
