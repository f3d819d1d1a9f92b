package example;

import MivoTix.EmuButton;
import MivoTix.EmuMenuOption;
import MivoTix.EmuPanel;
import MivoTix.EmuRange;
import MivoTix.EmuRect;
import MivoTix.StyleEventArg;
import MivoTix.StyleTarget;
import MivoTix.Styler;
import MivoTix.StylerField;
import MivoTix.TipTarget;
import MivoTix.jemQuadrantPanel;
import MivoTix.jemScrollPanel;
import OblaTro.menu_item;
import OblaTro.web_context;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The part of the program that shows terminal screens, in short: it hands the styler a context, a
 * screen read from a text file (24 lines of 80 characters; runs of '_' are input fields) and a
 * target, then shows the styled parts in a window and prints what the styler found. A command
 * that a part sends is printed where the real program would send it to the host.
 *
 * Arguments: [folder [style [screen file]]], by default example DEMO screen.txt.
 */
public class ShowScreen {
	static final int ROWS = 24, COLUMNS = 80, CELL_W = 8, CELL_H = 16;

	/** Prints each command where the real program would send it to the host. */
	static class Target extends StyleTarget {
		public boolean handleCommand(Event e) {
			Object arg = e.arg;
			String command = arg instanceof StyleEventArg ? ((StyleEventArg) arg).command
				: arg instanceof menu_item ? ((menu_item) arg).action : String.valueOf(arg);
			System.out.println("command: " + command);
			return true;
		}
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "example").getAbsoluteFile();
		String style = args.length > 1 ? args[1] : "DEMO";
		String screenFile = args.length > 2 ? args[2] : "screen.txt";
		Screen text = new Screen(Files.readAllLines(new File(folder, screenFile).toPath()));
		// The cursor starts in the last field, the command line on most screens.
		StylerField last = text.fields.length > 0 ? text.fields[text.fields.length - 1] : null;

		Frame frame = new Frame();
		Target target = new Target();
		Styler styler = new Styler(context(folder), 5, false, false);
		Panel screen = screenPanel(styler, target);
		TipTarget tips = new TipTarget(screen, "");
		styler.loadStyles(style, "", false);
		if (!styler.applyScreen(text.chars, text.attrs, text.fields, null, ROWS, COLUMNS, last == null ? 1 : last.row,
			last == null ? 1 : last.col, target, tips, 1, new boolean[8])) {
			System.out.println("The screen was not styled.");
		}
		report(styler, text.fields);
		show(frame, styler, screen);
	}

	/** Style files, images and fonts come from the folder; images load through the AWT toolkit. */
	public static web_context context(File folder) throws Exception {
		final URL base = folder.toURI().toURL();
		return new web_context() {
			public URL getBaseUrl() {
				return base;
			}

			public Image getImage(URL url) {
				return Toolkit.getDefaultToolkit().getImage(url);
			}
		};
	}

	/** A screen from text lines: '_' cells are blank input-field cells with attribute 0x24, the rest 0x20. */
	public static class Screen {
		public byte[] chars = new byte[ROWS * COLUMNS];
		public byte[] attrs = new byte[ROWS * COLUMNS];
		public StylerField[] fields;

		public Screen(List<String> lines) {
			Arrays.fill(chars, (byte) ' ');
			Arrays.fill(attrs, (byte) 0x20);
			Vector<StylerField> found = new Vector<StylerField>();
			for (int row = 0; row < ROWS && row < lines.size(); row++) {
				String line = lines.get(row);
				for (int col = 0; col < COLUMNS && col < line.length(); col++) {
					int at = row * COLUMNS + col;
					if (line.charAt(col) != '_') {
						chars[at] = (byte) line.charAt(col);
						continue;
					}
					attrs[at] = 0x24;
					if (col == 0 || line.charAt(col - 1) != '_') {
						StylerField field = new StylerField();
						field.offset = at;
						field.row = row + 1;
						field.col = col + 1;
						field.attribute = 0x24;
						field.type = 'A';
						field.content = "";
						found.add(field);
					}
					StylerField field = found.lastElement();
					field.length++;
					field.end = at;
					field.content += " ";
				}
			}
			fields = found.toArray(new StylerField[0]);
		}
	}

	static void report(Styler styler, StylerField[] fields) {
		System.out.println("caption: " + styler.caption);
		System.out.println("close action: " + styler.suiteName);
		System.out.println("message: " + styler.styleName);
		if (styler.menuOptions != null) {
			for (EmuMenuOption option : styler.menuOptions) {
				System.out.println("menu option " + option.label + " at " + option.row + "," + option.column);
			}
		}
		for (int i = 0; i < styler.ranges.size(); i++) {
			EmuRange range = styler.ranges.rangeAt(i);
			System.out.println("range " + range.type + " at " + range.row + "," + range.col + " length " + range.length
				+ ": " + ((StyleEventArg) range.event.arg).command);
		}
		for (Object o : styler.buttons) {
			EmuButton button = (EmuButton) o;
			System.out.println("button at " + button.left + "," + button.top + ": "
				+ ((StyleEventArg) button.event.arg).command);
		}
		System.out.println("entries: " + styler.entries);
		for (int i = 0; i < fields.length; i++) {
			StylerField f = fields[i];
			String settings = (f.trueValue != null ? " check box " + f.trueValue + "/" + f.falseValue : "")
				+ (f.optionNames != null ? " radio " + Arrays.asList(f.optionNames) + " " + Arrays.asList(f.optionLabels) : "")
				+ (f.options != null ? " combo " + Arrays.asList(f.options) : "")
				+ (f.action != null ? " prompt " + f.buttonSide + " " + f.buttonText + " " + f.action : "");
			if (settings.length() > 0) System.out.println("field " + (i + 1) + " at " + f.row + "," + f.col + ":" + settings);
		}
	}

	/** The styled screen text; tooltips show on it too. */
	static Panel screenPanel(final Styler styler, final Target target) {
		Panel screen = new Panel() {
			public void paint(Graphics g) {
				g.setFont(new Font("Monospaced", Font.PLAIN, 13));
				for (int row = 0; row < ROWS; row++) {
					g.drawString(new String(styler.screenData, row * COLUMNS, COLUMNS), 2, (row + 1) * CELL_H - 4);
				}
			}

			/** A click on a range sends its event, as a click on a button does. */
			public boolean mouseDown(Event e, int x, int y) {
				int at = (y / CELL_H) * COLUMNS + x / CELL_W;
				for (int i = 0; i < styler.ranges.size(); i++) {
					EmuRange range = styler.ranges.rangeAt(i);
					if (at >= range.start && at < range.start + range.length) return target.handleEvent(range.event);
				}
				return true;
			}
		};
		screen.setLayout(null);
		// Two columns more than the screen make room for a scroll bar right of a full-width list.
		screen.setPreferredSize(new Dimension((COLUMNS + 2) * CELL_W + 4, ROWS * CELL_H));
		return screen;
	}

	/** The quadrant panels around the styled screen (keypad order), the status bar below. */
	static void show(Frame frame, Styler styler, Panel screen) {
		for (Object o : styler.buttons) {
			EmuButton button = (EmuButton) o;
			// left and top hold the button's row and column.
			button.width = CELL_W;
			button.height = CELL_H;
			screen.add(button);
			button.setBounds((button.top - 1) * CELL_W, (button.left - 1) * CELL_H, button.width, button.height);
			button.show();
		}
		jemQuadrantPanel q5 = styler.quadrantPanels[5];
		for (EmuPanel panel = q5 == null ? null : q5.panels.first(); panel != null; panel = q5.panels.next()) {
			for (EmuRect rect = panel.rects.first(); rect != null; rect = panel.rects.next()) {
				// A scrolling rect's bar: startX, startY is its column and row, endX, endY its size.
				// They are measured in the stacked layout (screenCol, screenRow); this screen shows
				// the rect at its own area (fromCol, fromRow).
				jemScrollPanel bar = rect.scrollPanel;
				if (bar == null) continue;
				screen.add(bar);
				bar.setBounds((bar.startX - rect.screenCol + rect.fromCol - 1) * CELL_W,
					(bar.startY - rect.screenRow + rect.fromRow - 1) * CELL_H, bar.endX * CELL_W, bar.endY * CELL_H);
				bar.setSize(bar.endX * CELL_W, bar.endY * CELL_H);
				bar.show();
			}
		}
		Panel center = new Panel(new BorderLayout());
		center.add(screen, BorderLayout.CENTER);
		if (q5 != null) {
			Panel top = new Panel(new BorderLayout());
			if (q5.bodyHeaderPanel != null) top.add(q5.bodyHeaderPanel, BorderLayout.NORTH);
			if (q5.primaryTabPanel != null) top.add(q5.primaryTabPanel, BorderLayout.SOUTH);
			center.add(top, BorderLayout.NORTH);
		}

		frame.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		for (int q = 1; q <= 9; q++) {
			Component part = q == 5 ? center : styler.quadrantPanels[q];
			if (part == null || part.getParent() != null) continue;
			c.gridx = (q - 1) % 3;
			c.gridy = (q - 1) / 3;
			frame.add(part, c);
		}
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 3;
		// The status bar shows the message and holds the command-line field.
		styler.statusPanel.setText(styler.styleName);
		styler.statusPanel.setComponent(new TextField());
		styler.statusPanel.setPreferredSize(new Dimension(100, styler.statusPanel.barHeight));
		frame.add(styler.statusPanel, c);
		frame.setTitle(styler.caption == null ? "Styled screen" : styler.caption);
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
	}
}
