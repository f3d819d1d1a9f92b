package MivoTix;

//################################################################
//###                       StylerField
//################################################################

/**
 * One input field of the screen. The program showing the screen fills the first group of fields;
 * the styler writes the rest (check box, radio, combo box, prompt button and link settings).
 */
public class StylerField {
	/** 0-based buffer index of the first character, and of the last one (inclusive). */
	public int offset;
	public int end;
	public int length;
	/** 1-based screen row and column. */
	public int row;
	public int col;
	/** 5250 display attribute of the field. */
	public int attribute;
	/** Field kind; 'P' fields are left alone. */
	public char type;
	public boolean bypass;
	/** The field's text; null marks an unused slot. */
	public String content;

	/** Follows a *FieldRemovalPrefix or *FieldProtectionPrefix. */
	public boolean marked;
	/** Prompt button: side 'L' or 'R', caption, action and the prompt text's span. */
	public char buttonSide;
	public String buttonText;
	public String action;
	public int textStart;
	public int textEnd;
	/** Check box values and default state. */
	public String trueValue;
	public String falseValue;
	public boolean flagged;
	/** Radio options: first option text offset, option starts, ends, values and labels. */
	public int maxScroll;
	public int[] optionStarts;
	public int[] optionEnds;
	public String[] optionNames;
	public String[] optionLabels;
	/** Radio buttons laid out like a keypad. */
	public boolean radio;
	public int[] buttonCols;
	public int[] buttonRows;
	public String[] buttonValues;
	public String[] buttonLabels;
	/** Combo box choices. */
	public String[] options;
	/** Name of the link URL variable that this field supplies. */
	public String urlVariable;

	/** True when the trimmed content is one of the two check box values. */
	public boolean matches(String trueValue, String falseValue) {
		if (this.content == null) return false;
		String value = this.content.trim();
		return value.equals(trueValue.trim()) || value.equals(falseValue.trim());
	}
}
