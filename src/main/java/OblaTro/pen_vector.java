package OblaTro;

import java.util.Vector;

/**
 * The pens of a style; pen n of the settings is element n-1.
 */
public class pen_vector extends Vector {

	/** Throws ArrayIndexOutOfBoundsException on a bad index. */
	public pen penAt(int index) {
		return (pen) elementAt(index);
	}

	/** Like penAt, but null for an index out of range. */
	public pen getPen(int index) {
		return index >= 0 && index < size() ? penAt(index) : null;
	}

	/** -1 (a pen setting of 0 or none) is normal here and gives null, as does any bad index. */
	public pen resolve(int index) {
		return getPen(index);
	}
}
