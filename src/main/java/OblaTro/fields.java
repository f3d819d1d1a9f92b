package OblaTro;

import java.util.Vector;

/**
 * One line of a CSV file, split at commas. A cell in double quotes may hold commas, and a doubled
 * quote in it stands for one quote.
 */
public class fields {
	Vector cells = new Vector();
	int next;

	/** The two flags are kept for the callers, which always pass (false, true). */
	public fields(String line, boolean flag1, boolean flag2) {
		StringBuffer cell = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				cell.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				cells.addElement(cell.toString());
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		cells.addElement(cell.toString());
	}

	/** The cells in order, then null. */
	public String next() {
		return next < cells.size() ? (String) cells.elementAt(next++) : null;
	}

	/** Cell number column, counted from 1; null past the end of the row. */
	public String get(int column) {
		return column >= 1 && column <= cells.size() ? (String) cells.elementAt(column - 1) : null;
	}
}
