/*
 * End-to-end tests of the styler, one per job it does, built on StylerFixture. Each call to
 * style() writes the example's style file, with a test's extra lines added, and a CSV rules file
 * into a temporary folder. It then runs a full applyScreen and exposes the log, the styled rows
 * and the styler's fields. Tests mostly read values through PRINT rules, which log NAME="value"
 * for printed() to pick up. A test may style several times in a row: `rows` stays set between
 * runs, while a prepared `screen` is used for one run and then cleared.
 */
package MivoTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import OblaTro.menu_panel;

import java.awt.Component;
import java.awt.Event;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * One test for each job of the styler, through the example's style and screen.
 */
public class StylerJobsTest extends StylerFixture {
	/**
	 * Rules that put panels 1, 2 and 3 on the top, subfile and bottom regions; the tests that
	 * inspect quadrant panels append them.
	 */
	static final String PANELS = "CHECK,,,,SETPANEL,1,*REGION.TOP\nCHECK,,,,SETPANEL,2,*REGION.SUBFILE\n"
		+ "CHECK,,,,SETPANEL,3,*REGION.BOTTOM\n";

	@Test
	public void loadsStyleAndRulesAndDetectsSuiteAndStyle() throws Exception {
		// print() adds one CHECK,,,,PRINT row per variable, so each value shows up in the log.
		style(print("*SCREEN.SUITE", "*STYLE", "*SCREEN.SUITEDETECT"));
		assertTrue(log.contains("Loading styles from style-DEMO"));
		assertTrue(log.contains("Loaded rules from rules-DEMO.csv"));
		assertTrue(styled);
		assertEquals("DEMO", printed("*SCREEN.SUITE"));
		assertEquals("DEMOSTYLE", printed("*STYLE"));
		assertEquals("1", printed("*SCREEN.SUITEDETECT"));
		// Detection passed on its own tests, so no entry had to be forced.
		assertFalse(log.contains("forced"));
	}

	@Test
	public void missingFilesAreLoggedAndTheScreenIsNotStyled() throws Exception {
		styler = new Styler(example.ShowScreen.context(folder.getRoot()), 1, false, false);
		rows = example("screen.txt");
		// With no style file in the folder, loading fails, suite detection fails and the screen is
		// left unstyled.
		run();
		assertTrue(log.contains("Failed loading styles: java.lang.RuntimeException: style-DEMO file not found"));
		assertTrue(log.contains("Suite detect failed"));
		assertFalse(styled);
		// Once the file is there, loading the same style again reads it.
		Files.write(folder.getRoot().toPath().resolve("style-DEMO.ini"), example("style-DEMO.ini"));
		styler.loadStyles("DEMO", "", false);
		example.ShowScreen.Screen screen = new example.ShowScreen.Screen(rows);
		// The cursor sits at row 21, column 6; with the file now present, the same styler styles
		// the screen.
		assertTrue(styler.applyScreen(screen.chars, screen.attrs, screen.fields, null, 24, 80, 21, 6, target, tips, 1,
			new boolean[8]));
	}

	@Test
	public void packedStyleFileIsRefused() throws Exception {
		// A packed file of the same style name is refused even though the .ini is present, and the
		// styler stays inactive.
		Files.write(folder.newFile("style-DEMO.gsc").toPath(), "packed".getBytes());
		style(print("*SCREEN.SUITE"));
		assertTrue(log.contains("Failed loading styles: java.lang.UnsupportedOperationException: "
			+ "packed Style files (.gsc) cannot be read by this build"));
		assertFalse(styler.active);
		assertFalse(styled);
	}

	@Test
	public void detectionFallsBackToTheIndexItFirstPassed() throws Exception {
		rows = example("screen.txt");
		// The replaced title no longer matches the example's detection text.
		rows.set(0, "                              Work with Other Items");
		// Gated on the title condition, the entry never passes, so nothing can be forced.
		style(print("*STYLE"));
		assertFalse(styled);
		assertFalse(log.contains("forced"));
		// Without the gate the entry passes its tests, misses its text and is then forced.
		style(print("*STYLE"), "suitedetect[1].if.index=0");
		// The forced entry still sets the style the example names, so styling goes ahead.
		assertTrue(log.contains("Suite detect index 1 forced"));
		assertEquals("DEMOSTYLE", printed("*STYLE"));
	}

	@Test
	public void undeclaredStyleIsSkipped() throws Exception {
		// A style name the file never declares is logged under its key, and that entry is skipped.
		style(print("*STYLE"), "suitedetect[1].style=NOSUCH");
		assertTrue(log.contains("*SUITEDETECT[1].STYLE NOSUCH undefined"));
		assertFalse(styled);
	}

	@Test
	public void rulesSetCallJumpCompareAndPrint() throws Exception {
		// SET copies the suite into $A, CALL runs the SUB rows and comes back, EQ/NE compare, IF
		// tests a named condition for 1 or 0, and JUMP skips straight to LAST. The last PRINT is
		// quoted so that its comma does not split the CSV field; it reads a slice of row 24, here
		// "Item".
		style("CHECK,,,,SET,$A,*SCREEN.SUITE\n"
			+ "CHECK,,,,CALL,SUB,\n"
			+ "CHECK,EQ,$A,DEMO,PRINT,$A,\n"
			+ "CHECK,NE,$A,DEMO,PRINT,$NEVER,\n"
			+ "CHECK,IF,DEMOTITLE,1,PRINT,$B,\n"
			+ "CHECK,IF,DEMOTITLE,0,PRINT,$NEVER,\n"
			+ "CHECK,,,,JUMP,LAST,\n"
			+ "CHECK,,,,PRINT,$NEVER,\n"
			+ "SUB,,,,SET,$B,called\n"
			+ "LAST,,,,PRINT,\"*SCREEN[24]%2,4\",\n");
		assertEquals("DEMO", printed("$A"));
		assertEquals("called", printed("$B"));
		assertEquals("Item", printed("*SCREEN[24]%2,4"));
		assertFalse(log.contains("$NEVER"));
	}

	@Test
	public void conditionsCombinePatternsAndSubConditions() throws Exception {
		// Condition 2 inverts condition 1, which holds on this screen, so $NOTTITLE never prints.
		// Condition 3 is set through the message line's setcnd, and condition 4 tests itself.
		style("CHECK,IF,2,1,PRINT,$NOTTITLE,\nCHECK,IF,3,1,PRINT,$FROMMESSAGE,\nCHECK,IF,4,0,PRINT,$SELF,\n",
			"condition[2].textstage=0", "condition[2].if[1].index=1", "condition[2].if[1].truefalse=0",
			"condition[3].textstage=0", "condition[3].frmpat=1", "suite[DEMO].msgline.detect[1].setcnd=3",
			"condition[4].textstage=0", "condition[4].if[1].index=4");
		assertFalse(log.contains("$NOTTITLE"));
		assertTrue(log.contains("$FROMMESSAGE"));
		// A condition that depends on itself fails, whichever value the test wants.
		assertTrue(log.contains("depends on itself"));
		assertFalse(log.contains("$SELF"));
	}

	/**
	 * Prints the popup's level, size and first row, and seven cells of its row 1 from column 3,
	 * counted inside the border.
	 */
	static final String POPUP_RULES = "POP,,,,PRINT,*SCREEN.POPLVL,*SCREEN.ROWS\n"
		+ "POP,,,,PRINT,*SCREEN.COLS,*SCREEN.POPROW1\nPOP,,,,PRINT,\"*SCREEN[1]%3,7\",\n";

	void popupRows() {
		// Twenty-four blank rows with the title, and a popup whose dotted border is 30 cells wide
		// around two inner rows.
		rows = new ArrayList<String>(Collections.nCopies(24, ""));
		rows.set(0, "                              Work with Demo Items");
		rows.set(7, "          ..............................");
		rows.set(8, "          :  Confirm delete            :");
		rows.set(9, "          :  Press Enter   _           :");
		rows.set(10, "          ..............................");
	}

	/** A popup whose third row holds the text, with blank rows above and below it. */
	void popupWith(String text) {
		// The same border shape, but the inner rows become blank, text, blank, and the bottom
		// border moves down to the last of them.
		popupRows();
		rows.set(9, "          :                            :");
		rows.set(10, "          :" + String.format("%-28s", text) + ":");
		rows.set(11, rows.get(9));
		rows.set(12, rows.get(7));
	}

	@Test
	public void findsPopupWindow() throws Exception {
		popupRows();
		// The example's links lie below this popup's two rows.
		style(POPUP_RULES, "popupwin.ruleset=POP", "suite[DEMO].link.detect[1].dspatr=-1");
		// Two inner rows inside a border 30 cells wide give 28 columns.
		assertEquals("1", printed("*SCREEN.POPLVL"));
		assertEquals("2", printed("*SCREEN.ROWS"));
		assertEquals("28", printed("*SCREEN.COLS"));
		assertEquals("8", printed("*SCREEN.POPROW1"));
		assertEquals("Confirm", printed("*SCREEN[1]%3,7"));
	}

	@Test
	public void popupBorderAttributesAreTestedCellByCell() throws Exception {
		popupRows();
		// A bottom row that breaks before its corner is accepted by its bottom-left corner.
		rows.set(10, "          ............................ .");
		// The border is listed as its characters; every border cell must carry attribute 32
		// (0x20).
		String[] border = {"popupwin.ruleset=POP", "suite[DEMO].link.detect[1].dspatr=-1",
			"popupwin.border[1].border=...::...", "popupwin.border[1].dspatr=32", "popupwin.border[1].ignund=1"};
		// ignund lets the bottom row carry the underline bit too.
		screen = new example.ShowScreen.Screen(rows);
		// The cell at row index 10, column 10 is the bottom-left corner; 0x24 is 0x20 with the
		// underline bit and is accepted, while 0x22 differs in another bit and is refused, so the
		// level drops to 0.
		screen.attrs[10 * 80 + 10] = 0x24;
		style(POPUP_RULES, border);
		assertEquals("1", printed("*SCREEN.POPLVL"));
		screen = new example.ShowScreen.Screen(rows);
		screen.attrs[10 * 80 + 10] = 0x22;
		style(POPUP_RULES, border);
		assertEquals("0", printed("*SCREEN.POPLVL"));
	}

	@Test
	public void windowAndRollbarComeFromTheProgram() throws Exception {
		rows = new ArrayList<String>(Collections.nCopies(24, ""));
		rows.set(0, "                              Work with Demo Items");
		// No border that findPopup knows, and no "Opt" heading for the suite's subfile rules.
		rows.set(9, "             Sel  Item");
		rows.set(10, "              _   ALPHA");
		rows.set(11, "              _   BETA");
		// The window's inside is cols + 2 cells across; the rollbar stands beside the first item.
		enhanced = new Enhanced(1, new Enhanced.DdsWindow(7 * 80 + 10, 4, 26), new Enhanced.Rollbar(10 * 80 + 39, 2));
		// Renaming POP to CHECK runs these rows without a popupwin.ruleset.
		style(POPUP_RULES.replace("POP,", "CHECK,") + print("*SUBFILE.STARTROW", "*SUBFILE.ENDROW"),
			"suite[DEMO].link.detect[1].dspatr=-1");
		assertEquals("1", printed("*SCREEN.POPLVL"));
		assertEquals("4", printed("*SCREEN.ROWS"));
		assertEquals("28", printed("*SCREEN.COLS"));
		assertEquals("2", printed("*SUBFILE.STARTROW"));
		assertEquals("4", printed("*SUBFILE.ENDROW"));
	}

	@Test
	public void relabelsText() throws Exception {
		style(null);
		// Row 15 is relabeled, and the attribute of its first text cell is cleared to 0.
		assertTrue(screenRow(15).startsWith("  Show history  "));
		assertEquals(0, styler.attributes[14 * 80 + 2]);
	}

	@Test
	public void findsMenuOptions() throws Exception {
		style(null);
		// The first option's range leads the range list: type 'M', starting at row 13, column 9,
		// as long as its text, and sending "'1' ENT".
		assertEquals(2, styler.menuOptions.length);
		assertEquals("1", styler.menuOptions[0].label);
		assertEquals(13, styler.menuOptions[0].row);
		EmuRange range = styler.ranges.first();
		assertEquals('M', range.type);
		assertEquals(12 * 80 + 8, range.start);
		assertEquals("Print the list".length(), range.length);
		assertEquals("'1' ENT", ((StyleEventArg) range.event.arg).command);
		assertEquals(styler.menuOptions[0], range.target);
	}

	@Test
	public void findsTitleAndSubtitle() throws Exception {
		style(print("*SCREEN.SUBTITLE"));
		assertEquals("Work with Demo Items", styler.caption);
		assertEquals("Items in library DEMOLIB", printed("*SCREEN.SUBTITLE"));
		assertEquals("SYSTEM01", screenRow(1).trim());
	}

	@Test
	public void findsSubfileAndItsOptions() throws Exception {
		// The subfile covers rows 6 to 10 with one heading row, and its options become menu 2 in
		// quadrant 5; rows 4 and 11 are blanked.
		style(print("*SUBFILE.STARTROW", "*SUBFILE.ENDROW", "*SUBFILE.HDGROWS", "*MENU[2].ITEM[3]", "*MENU[2].ITEMACT[3]",
			"*MENU[2].QUADRANT") + PANELS);
		assertEquals("6", printed("*SUBFILE.STARTROW"));
		assertEquals("10", printed("*SUBFILE.ENDROW"));
		assertEquals("1", printed("*SUBFILE.HDGROWS"));
		assertEquals("View", printed("*MENU[2].ITEM[3]"));
		assertEquals("'5' ENT", printed("*MENU[2].ITEMACT[3]"));
		assertEquals("5", printed("*MENU[2].QUADRANT"));
		assertEquals("", screenRow(4).trim());
		assertEquals("", screenRow(11).trim());
		// The list's rect in panel 2 gets the scroll bar and the option menu.
		EmuPanel list = (EmuPanel) styler.quadrantPanels[5].panels.elementAt(1);
		EmuRect rows = (EmuRect) list.rects.elementAt(1);
		assertEquals('S', rows.type);
		assertEquals(4, rows.heightRows);
		assertTrue(rows.scrollPanel != null);
		assertEquals("'2' ENT", ((OblaTro.menu_item) rows.menuItems.elementAt(0)).action);
		// A split column cuts the list in two halves that meet without overlapping.
		style("CHECK,,,,SET,*SUBFILE.SPLITCOL,30\n" + PANELS + print("*EMUPANEL[2].RECT[2].WIDCOL",
			"*EMUPANEL[2].RECT[3].FRMCOL", "*EMUPANEL[2].RECT[3].PNLCOL", "*EMUPANEL[2].RECT[3].WIDCOL"));
		assertEquals("30", printed("*EMUPANEL[2].RECT[2].WIDCOL"));
		assertEquals("31", printed("*EMUPANEL[2].RECT[3].FRMCOL"));
		assertEquals("31", printed("*EMUPANEL[2].RECT[3].PNLCOL"));
		assertEquals("50", printed("*EMUPANEL[2].RECT[3].WIDCOL"));
	}

	@Test
	public void putsPromptButtonBesideField() throws Exception {
		style(null);
		// Field 5 gets a "..." button on its right that sends F4.
		assertEquals('R', fields[5].buttonSide);
		assertEquals("...", fields[5].buttonText);
		assertEquals("F4", fields[5].action);
	}

	@Test
	public void turnsFunctionKeysIntoMenuAndTab() throws Exception {
		// The function-key row feeds menu 1 and the tab set, and row 23 is cleared once they are
		// taken.
		style(print("*MENU[1].ITEM[1]", "*MENU[1].ITEM[2]", "*MENU[1].ITEMACT[2]", "*MENU[1].ITEMACT[4]",
			"*TABSET[1].TABACT[1]", "*SCREEN.CLOSEACT"));
		assertEquals("Help", printed("*MENU[1].ITEM[1]"));
		assertEquals("Exit", printed("*MENU[1].ITEM[2]"));
		assertEquals("F3", printed("*MENU[1].ITEMACT[2]"));
		assertEquals("F12", printed("*MENU[1].ITEMACT[4]"));
		assertEquals("F5", printed("*TABSET[1].TABACT[1]"));
		assertEquals("F3", styler.suiteName);
		assertEquals("", screenRow(23).trim());
		// A position 2 item that matches a label takes that item's place and is not added again.
		style(print("*MENU[1].ITEM[2]", "*MENU[1].ITEM[5]"), "suite[DEMO].sidebarmenu.additem[2].position=2",
			"suite[DEMO].sidebarmenu.additem[2].matchequal=2", "suite[DEMO].sidebarmenu.additem[2].matchlabel=Exit",
			"suite[DEMO].sidebarmenu.additem[2].label=Quit", "suite[DEMO].sidebarmenu.additem[2].action=ENT");
		// "Quit" now holds slot 2, and slot 5 stays empty because Exit is not added a second time.
		assertEquals("Quit", printed("*MENU[1].ITEM[2]"));
		assertEquals("", printed("*MENU[1].ITEM[5]"));
	}

	@Test
	public void functionKeyPatternWithAttributeMustBeQuestionMarks() throws Exception {
		// Once an attribute is set on the pattern, the example's pattern finds no keys, so slot 2
		// stays empty and the key text is left on row 23.
		style(print("*MENU[1].ITEM[2]"), "suite[DEMO].fkey.pattern[1].patternatr=32");
		assertEquals("", printed("*MENU[1].ITEM[2]"));
		assertTrue(screenRow(23).contains("F4=Prompt"));
	}

	@Test
	public void findsMessageLine() throws Exception {
		style(null);
		// The message from row 24 ends up in styleName, and its row is blanked.
		assertEquals("Item ALPHA not found.", styler.styleName.trim());
		assertEquals(24, styler.firstRow);
		assertEquals(80, styler.columnCount);
		assertEquals("", screenRow(24).trim());
	}

	@Test
	public void findsCommandLineAndBuildsStatusPanel() throws Exception {
		style(print("*SCREEN.CMDLINE.FIELD"));
		// The rule shows field 8 (1-based), and count holds index 7; the row 21 prefix is blanked
		// and a "Command" status panel 26 high is built.
		assertEquals("8", printed("*SCREEN.CMDLINE.FIELD"));
		assertEquals(7, styler.count);
		assertEquals("", screenRow(21).substring(0, 5).trim());
		assertEquals("Command", styler.statusPanel.componentLabel);
		assertEquals(26, styler.statusPanel.barHeight);
		// When every field after the prefix is a 'P' field, there is no command line.
		screen = new example.ShowScreen.Screen(rows);
		// Index 7 is the eighth field; turned into a 'P' field, it leaves no command line, and
		// "===>" stays on the screen.
		screen.fields[7].type = 'P';
		style(print("*SCREEN.CMDLINE.FIELD"));
		assertEquals("", printed("*SCREEN.CMDLINE.FIELD"));
		assertTrue(screenRow(21).startsWith("===>"));
	}

	@Test
	public void commandLineFieldSetByARuleMustExist() throws Exception {
		// Field 8 exists, so count becomes 7; field 9 does not, so count is -1.
		style("CHECK,,,,SET,*SCREEN.CMDLINE.FIELD,8\n");
		assertEquals(7, styler.count);
		style("CHECK,,,,SET,*SCREEN.CMDLINE.FIELD,9\n");
		assertEquals(-1, styler.count);
	}

	@Test
	public void makesCheckBox() throws Exception {
		style(null);
		// Field 4 becomes a Y/N check box, unchecked, and the "(Y/N)" hint is removed from row 15.
		assertEquals("Y", fields[4].trueValue);
		assertEquals("N", fields[4].falseValue);
		assertFalse(fields[4].flagged);
		assertFalse(screenRow(15).contains("(Y/N)"));
		// A value-based check box takes only the fields inside its area.
		screen = new example.ShowScreen.Screen(rows);
		// Field 6 lies inside the row 17 area and gets the box; field 0 lies outside it and keeps
		// no true value.
		screen.fields[6].content = "Y";
		screen.fields[0].content = "N";
		style(null, "suite[DEMO].valuebased.checkbox[1].truevalue=Y", "suite[DEMO].valuebased.checkbox[1].falsevalue=N",
			"suite[DEMO].valuebased.checkbox[1].startrow=17", "suite[DEMO].valuebased.checkbox[1].endrow=17");
		assertEquals("Y", fields[6].trueValue);
		assertNull(fields[0].trueValue);
	}

	@Test
	public void checkBoxNeedsAllThreeValues() throws Exception {
		// An empty true value is logged as not set, so no box is made and the hint stays.
		style(null, "suite[DEMO].checkbox[1].truevalue=");
		assertTrue(log.contains("*SUITE[DEMO].CHECKBOX[1].TRUEVALUE not set"));
		assertNull(fields[4].trueValue);
		assertTrue(screenRow(15).contains("(Y/N)"));
	}

	@Test
	public void makesRadioButtons() throws Exception {
		style(null);
		// Field 6 becomes two radio buttons, 1 and 2, labeled from the "Yes"/"No" text, which is
		// removed from row 17.
		assertArrayEquals(new String[] {"1", "2"}, fields[6].optionNames);
		assertArrayEquals(new String[] {"Yes", "No"}, fields[6].optionLabels);
		assertFalse(screenRow(17).contains("Yes"));
		// The detect area's last row counts.
		style(null, "suite[DEMO].radiobutton.detect[1].endrow=17");
		assertArrayEquals(new String[] {"1", "2"}, fields[6].optionNames);
		// Text on the left, in a popup: its columns count from the popup's border.
		popupWith("  1=Yes  2=No   _");
		style(POPUP_RULES, "popupwin.ruleset=POP", "suite[DEMO].link.detect[1].dspatr=-1",
			"suite[DEMO].radiobutton.detect[1].startrow=1", "suite[DEMO].radiobutton.detect[1].endrow=3",
			"suite[DEMO].radiobutton.detect[1].textloc=1");
		// Labels read to the left of the popup field still give "Yes" and "No".
		assertArrayEquals(new String[] {"Yes", "No"}, fields[0].optionLabels);
		assertEquals(-14, fields[0].maxScroll);
		// Text on the left, in an area that reaches below the last row.
		rows = null;
		style(null, "suite[DEMO].radiobutton.detect[1].textloc=1", "suite[DEMO].radiobutton.detect[1].endrow=40",
			"suite[DEMO].radiobutton.detect[1].fieldlenmax=1");
		assertTrue(styled);
	}

	@Test
	public void makesComboBox() throws Exception {
		style(null);
		// The options are read from the text beside field 5 and removed from row 16.
		assertEquals(Arrays.asList("Name", "Number", "Date"), Arrays.asList(fields[5].options).subList(0, 3));
		assertFalse(screenRow(16).contains("Number"));
		// The detect area's last row counts.
		style(null, "suite[DEMO].combobox.detect[1].endrow=16");
		assertEquals("Name", fields[5].options[0]);
		// Text on the left, in an area that reaches below the last row.
		style(null, "suite[DEMO].combobox.detect[1].textloc=1", "suite[DEMO].combobox.detect[1].endrow=40");
		assertTrue(styled);
		// Text on the left, in a popup: its columns count from the popup's border.
		popupWith(" Name, Date, Size   ______");
		style(POPUP_RULES, "popupwin.ruleset=POP", "suite[DEMO].link.detect[1].dspatr=-1",
			"suite[DEMO].combobox.detect[1].startrow=1", "suite[DEMO].combobox.detect[1].textloc=1");
		assertEquals(Arrays.asList("Name", "Date", "Size"), Arrays.asList(fields[0].options).subList(0, 3));
		// A one-cell field keeps its first option.
		rows = example("screen.txt");
		// The row is replaced so that field 5 is one cell wide.
		rows.set(15, "  Sort order  . . . . . . .   _   Name, Number, Date");
		style(null);
		assertEquals("Name", fields[5].options[0]);
	}

	@Test
	public void makesLinks() throws Exception {
		style(null);
		// The third range is the link 'L' at row 18, column 31, and its command encodes the space
		// in its text as '+'.
		EmuRange link = styler.ranges.rangeAt(2);
		assertEquals('L', link.type);
		assertEquals(17 * 80 + 30, link.start);
		assertEquals("LNKVAR:TEXT=Support+page", ((StyleEventArg) link.event.arg).command);
		EmuButton button = (EmuButton) styler.buttons.elementAt(0);
		assertEquals(19, button.left);
		assertEquals(30, button.top);
		// Pressing the button posts its command to the target; the styler also records its entry,
		// the link URL and the link colour.
		button.mouseDown(new Event(button, Event.MOUSE_DOWN, null), 0, 0);
		assertEquals(Arrays.asList("LNKVAR:TEXT=helpdesk"), commands);
		assertEquals(Arrays.asList("ENTLNKVAR:ITEM=DEMO"), styler.entries);
		assertEquals("help/support.html", target.linkUrl);
		assertEquals(java.awt.Color.blue, styler.foregroundColor);
		// A link found by its attribute is as long as its run of cells.
		rows.set(17, rows.get(17).substring(0, 42) + "X");
		style(null);
		assertEquals("LNKVAR:TEXT=Support+page", ((StyleEventArg) styler.ranges.rangeAt(2).event.arg).command);
	}

	@Test
	public void linkTextIsReadBeforeItIsBlanked() throws Exception {
		// With textinc=0, the button's command still holds "helpdesk" although that text is
		// blanked from row 19.
		style(null, "suite[DEMO].link.detect[2].textinc=0");
		EmuButton button = (EmuButton) styler.buttons.elementAt(0);
		assertEquals("LNKVAR:TEXT=helpdesk", ((StyleEventArg) button.event.arg).command);
		assertEquals(19, button.left);
		assertEquals(30, button.top);
		assertFalse(screenRow(19).contains("helpdesk"));
	}

	@Test(timeout = 10000)
	public void imageWaitEndsAtTheDeadline() throws Exception {
		final OblaTro.web_context files = example.ShowScreen.context(folder.getRoot());
		// Uses the example's base URL, but no image handed out ever loads.
		context = new OblaTro.web_context() {
			public java.net.URL getBaseUrl() {
				return files.getBaseUrl();
			}

			/** An image whose producer never delivers it. */
			public java.awt.Image getImage(java.net.URL url) {
				return java.awt.Toolkit.getDefaultToolkit().createImage(new java.awt.image.MemoryImageSource(1, 1, new int[1], 0, 1) {
					public void startProduction(java.awt.image.ImageConsumer ic) {
					}
				});
			}
		};
		long start = System.currentTimeMillis();
		// Styling still finishes, well under five seconds, although the panel image never arrives.
		style(null, "style[DEMOSTYLE].panel[1].imgurl=never.png");
		assertTrue(styled);
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void imageMapAreaShowsItsTip() throws Exception {
		// The map holds one area with action HOME and tip "Go home"; the move to (40,250) falls
		// inside it.
		Files.write(folder.getRoot().toPath().resolve("side.map"), "0,200,150,300,HOME,Go home\n".getBytes());
		tips.parent = new java.awt.Panel();
		style(null, "style[DEMOSTYLE].panel[1].imgurl=side.png", "style[DEMOSTYLE].panel[1].mapurl=side.map");
		jemQuadrantPanel side = styler.quadrantPanels[4];
		side.handleEvent(new Event(side, 0, Event.MOUSE_MOVE, 40, 250, 0, 0));
		// The style's up delay is one second.
		for (int i = 0; i < 30 && tips.parent.getComponentCount() == 0; i++) Thread.sleep(100);
		assertEquals(1, tips.parent.getComponentCount());
		// Leaving the panel removes the tip at once.
		side.handleEvent(new Event(side, 0, Event.MOUSE_EXIT, 200, 250, 0, 0));
		assertEquals(0, tips.parent.getComponentCount());
	}

	@Test
	public void readsMenuItemColours() throws Exception {
		// Pen 4 gives a blue item background, and pen 2 as the over foreground sets disabledColor
		// to white.
		style(null, "style[DEMOSTYLE].menuitem.basbkgpen=4", "style[DEMOSTYLE].menuitem.ovrfrgpen=2");
		assertEquals(java.awt.Color.blue, styler.menuItemBaseBackground);
		assertEquals(java.awt.Color.white, styler.disabledColor);
	}

	@Test
	public void marksTheFieldAfterAPrefix() throws Exception {
		// The field after the "Print list" prefix is marked and the prefix text is cleared; field
		// 5, before it, is not marked.
		style(null, "FieldRemovalPrefix=\"Print list\"");
		assertTrue(fields[6].marked);
		assertFalse(fields[5].marked);
		assertEquals("", screenRow(17).substring(2, 32).trim());
	}

	@Test
	public void movesTheCursorOutOfABypassField() throws Exception {
		style(null);
		// A second run on the same styler, with field 0 bypassed and the cursor at row 7, column
		// 3, moves the cursor to row 8.
		example.ShowScreen.Screen screen = new example.ShowScreen.Screen(rows);
		screen.fields[0].bypass = true;
		assertTrue(styler.applyScreen(screen.chars, screen.attrs, screen.fields, null, 24, 80, 7, 3, target,
			new TipTarget(""), 1, new boolean[8]));
		assertEquals(8, styler.currentRow);
		assertEquals(3, styler.colLimit);
		assertFalse(styler.cursorReset);
	}

	@Test
	public void buildsMenusTabsAndHeaders() throws Exception {
		style(PANELS);
		Component menu = styler.quadrantPanels[4].getComponent(0);
		assertTrue(menu instanceof menu_panel);
		// A click one eighth of the way down the side menu picks its first item, "HLP"; a click at
		// (5,5) on the tabs picks "F5".
		int y = menu.getPreferredSize().height / 8;
		menu.handleEvent(new Event(menu, 0, Event.MOUSE_DOWN, 5, y, 1, 0));
		menu.handleEvent(new Event(menu, 0, Event.MOUSE_UP, 5, y, 1, 0));
		jemTabPanel tabs = styler.quadrantPanels[5].primaryTabPanel;
		tabs.handleEvent(new Event(tabs, 0, Event.MOUSE_DOWN, 5, 5, 1, 0));
		tabs.handleEvent(new Event(tabs, 0, Event.MOUSE_UP, 5, 5, 1, 0));
		assertEquals(Arrays.asList("HLP", "F5"), commands);
		assertTrue(styler.quadrantPanels[5].bodyHeaderPanel != null);
		assertEquals(3, styler.quadrantPanels[5].panels.size());
		// A panel clamped at the top row shortens its own rects, not those of the panels below.
		style(PANELS, "style[DEMOSTYLE].emuquadrant.addrow=-1");
		// With addrow=-1, the last panel's first rect starts at row 12 and is 8 rows high.
		EmuRect rect = ((EmuPanel) styler.quadrantPanels[5].panels.lastElement()).rects.first();
		assertEquals(12, rect.fromRow);
		assertEquals(8, rect.heightRows);
	}

	@Test
	public void menusOnlyWhereTheStyleHasAPanel() throws Exception {
		// With start_quadrant set to 0, quadrant 4 gets no panel, yet the screen is still styled.
		style(PANELS, "style[DEMOSTYLE].panel[1].start_quadrant=0");
		assertNull(styler.quadrantPanels[4]);
		assertTrue(styled);
	}
}
