/*
 * Tests the readers of the style and rules files by building each reader from literal text and
 * checking what it gives back: the var_hash variable and rule tables, line splitting in lines,
 * quoted CSV cells in fields, pen colours and fonts, and netstr reading from a URL. The tests
 * share no state, and only the netstr test uses the temporary folder.
 */
package OblaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The readers of the style and rules files.
 */
public class ParsersTest {
	/**
	 * JUnit creates a fresh directory before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void variableTableAndRuleTable() {
		var_hash columns = new var_hash();
		// The rule table resolves column names through columns: RULESET is cell 1 and ACTION is
		// cell 2.
		var_hash rules = new var_hash(columns);
		assertEquals("", rules.get("*NONE"));
		assertNull(rules.lookup("*NONE"));
		columns.put("RULESET", "1");
		columns.put("ACTION", "2");
		Vector rows = new Vector();
		rows.addElement(new fields("CHECK,PRINT", false, true));
		rows.addElement(new fields("CHECK", false, true));
		rules.putRuleset("CHECK", rows);
		assertEquals("PRINT", rules.getCell("CHECK", 0, "ACTION"));
		// Row 1 has only the CHECK cell, so the missing ACTION cell reads as an empty string, not
		// null.
		assertEquals("", rules.getCell("CHECK", 1, "ACTION"));
		assertNull(rules.getCell("CHECK", 0, "PARM1"));
		// An unknown column name and a row past the end both give null.
		assertNull(rules.getCell("CHECK", 2, "ACTION"));
		assertNull(rules.getRow("OTHER", 0));
		// The put on the clone must not show up in the original.
		var_hash copy = (var_hash) rules.clone();
		copy.put("A", "1");
		assertNull(rules.lookup("A"));
	}

	@Test
	public void linesEndAtAnyLineBreak() {
		// CRLF, a lone CR and LF each end a line, and the doubled LF yields one empty line.
		lines text = new lines("a\r\nb\rc\n\nd");
		assertEquals("a", text.nextLine());
		assertEquals("b", text.nextLine());
		assertEquals("c", text.nextLine());
		assertEquals("", text.nextLine());
		assertEquals("d", text.nextLine());
		assertNull(text.nextLine());
		text.reset();
		assertEquals("a", text.nextLine());
	}

	@Test
	public void csvCellsMayBeQuoted() {
		// Cells are numbered from 1, a quoted cell keeps its commas, and a doubled quote becomes
		// one quote.
		fields row = new fields("CHECK,,\"*SCREEN[1]%1,4\",\"say \"\"hi\"\"\"", false, true);
		assertEquals("CHECK", row.get(1));
		assertEquals("", row.get(2));
		assertEquals("*SCREEN[1]%1,4", row.get(3));
		assertEquals("say \"hi\"", row.get(4));
		assertNull(row.get(5));
		assertEquals("CHECK", row.next());
	}

	@Test
	public void penColoursAndFont() {
		// The colour text holds two RGB triples, foreground then background, and the font text is
		// name, style and size, where style 1 is Font.BOLD.
		pen p = new pen("0,0,255, 192,192,192", "Serif,1,14");
		assertEquals(Color.blue, p.foreground);
		assertEquals(p.foreground, p.color);
		assertEquals(new Color(192, 192, 192), p.background);
		assertEquals(Font.BOLD, p.font.getStyle());
		assertEquals(14, p.font.getSize());
		// Unusable colour text leaves both colours null, and empty font text falls back to size
		// 12.
		pen plain = new pen("x,1", "");
		assertNull(plain.foreground);
		assertNull(plain.background);
		assertEquals(12, plain.font.getSize());
		pen_vector pens = new pen_vector();
		pens.addElement(p);
		assertNull(pens.resolve(-1));
		assertNull(pens.getPen(1));
	}

	@Test
	public void netstrReadsOrGivesBackTheMarker() throws Exception {
		File file = folder.newFile("a.txt");
		Files.write(file.toPath(), "caf\u00e9".getBytes("UTF-8"));
		assertEquals("caf\u00e9", new netstr(file.toURI().toURL()).read("*NOTFOUND", "UTF-8"));
		// The marker is built with new String so that assertSame proves the caller's own object
		// comes back, not an equal interned literal.
		String marker = new String("*NOTFOUND");
		assertSame(marker, new netstr(new File(folder.getRoot(), "none").toURI().toURL()).read(marker, null));
	}
}
