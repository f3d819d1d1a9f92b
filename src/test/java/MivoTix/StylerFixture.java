package MivoTix;

import example.ShowScreen;

import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Styles a screen as the example program does: the example's style, with lines added or
 * overriding, a rules file of the test's own, and the example's screen, with rows replaced.
 */
public abstract class StylerFixture {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public List<String> rows;
	/** The next run's screen when a test made it from the rows itself, to change its attributes. */
	public ShowScreen.Screen screen;
	public Styler styler;
	public StylerField[] fields;
	public boolean styled;
	public String log;
	/** The context the next run hands in; the example's when null. */
	public OblaTro.web_context context;
	public TipTarget tips = new TipTarget("");
	/** The window and scroll bar the next run hands in, as the program does; none when null. */
	public Enhanced enhanced;
	public List<String> commands = new ArrayList<String>();
	public StyleTarget target = new StyleTarget() {
		public boolean handleCommand(Event e) {
			commands.add(e.arg instanceof StyleEventArg ? ((StyleEventArg) e.arg).command : ((OblaTro.menu_item) e.arg).action);
			return true;
		}
	};

	public void style(String rules, String... styleLines) throws Exception {
		if (rows == null) rows = example("screen.txt");
		List<String> style = example("style-DEMO.ini");
		style.addAll(Arrays.asList(styleLines));
		Files.write(folder.getRoot().toPath().resolve("style-DEMO.ini"), style);
		if (rules != null) {
			Files.write(folder.getRoot().toPath().resolve("rules-DEMO.csv"),
				("RULESET,COND,CONDV1,CONDV2,ACTION,PARM1,PARM2\n" + rules).getBytes());
		}
		run();
	}

	/** Loads the folder's style and styles the rows, the cursor in the last field. */
	public void run() throws Exception {
		ShowScreen.Screen screen = this.screen != null ? this.screen : new ShowScreen.Screen(rows);
		this.screen = null;
		fields = screen.fields;
		StylerField last = fields[fields.length - 1];
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			styler = new Styler(context != null ? context : ShowScreen.context(folder.getRoot()), 1, false, false);
			styler.loadStyles("DEMO", "", false);
			styled = styler.applyScreen(screen.chars, screen.attrs, fields, enhanced, 24, 80, last.row, last.col,
				target, tips, 1, new boolean[8]);
		} finally {
			System.setOut(console);
		}
		log = out.toString();
	}

	public static List<String> example(String name) throws Exception {
		return new ArrayList<String>(Files.readAllLines(Paths.get("example", name)));
	}

	/** The value that a PRINT rule showed for a variable, or null when none was printed. */
	public String printed(String variable) {
		Matcher m = Pattern.compile(Pattern.quote(variable) + "=\"([^\"]*)\"").matcher(log);
		return m.find() ? m.group(1) : null;
	}

	/** A row of the styled screen (1-based). */
	public String screenRow(int row) {
		return new String(styler.screenData, (row - 1) * 80, 80);
	}

	static String print(String... variables) {
		StringBuilder rules = new StringBuilder();
		for (String v : variables) rules.append("CHECK,,,,PRINT,").append(v).append(",\n");
		return rules.toString();
	}
}
