package MivoTix;

import java.awt.Event;

//################################################################
//###                         EmuRange
//################################################################

/**
 * A run of screen text that acts on a click: 'M' a menu option, 'L' a link.
 */
public class EmuRange {
	public char type;
	/** 1-based row and column, 0-based buffer index of the first character, and length. */
	public int row;
	public int col;
	public int start;
	public int length;
	/** The action event to send on a click. */
	public Event event;
	/** The menu option that the range belongs to, if any. */
	public EmuMenuOption target;

	/** Takes in a displaced range: covers both extents and keeps its menu option. */
	public void merge (EmuRange other) {
		int end = Math.max (this.start + this.length, other.start + other.length);
		if (other.start < this.start) {
			this.start = other.start;
			this.row = other.row;
			this.col = other.col;
		}
		this.length = end - this.start;
		if (this.target == null) {
			this.target = other.target;
		}
	}
}
