package OblaTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of String values by name (keys as given), which also holds the rule sets of a rules
 * file: each a Vector of fields rows, whose columns are found by name through the column table
 * handed to the constructor (column name to 1-based column number).
 */
public class var_hash extends Hashtable {
	var_hash columns;

	public var_hash() {
	}

	public var_hash(var_hash columnMap) {
		this.columns = columnMap;
	}

	/** The value, or "" when the key is absent. */
	public String get(String key) {
		String value = lookup(key);
		return value == null ? "" : value;
	}

	/** The value, or null when the key is absent. */
	public String lookup(String key) {
		Object value = super.get(key);
		return value instanceof String ? (String) value : null;
	}

	public void putRuleset(String name, Vector rows) {
		put(name, rows);
	}

	/** Row index (from 0) of a rule set; null when there is no such set or row. */
	public fields getRow(String ruleset, int index) {
		Object rows = super.get(ruleset);
		if (!(rows instanceof Vector) || index < 0 || index >= ((Vector) rows).size()) return null;
		return (fields) ((Vector) rows).elementAt(index);
	}

	/** The cell of a row under a column name; null for an unknown column, "" past the row's end. */
	public String getColumn(fields row, String column) {
		int number = utils.parseInt(columns.get(column));
		if (number < 1) return null;
		String cell = row.get(number);
		return cell == null ? "" : cell;
	}

	/** The cell of a rule set's row under a column name; null when the row does not exist. */
	public String getCell(String ruleset, int index, String column) {
		fields row = getRow(ruleset, index);
		return row == null ? null : getColumn(row, column);
	}
}
