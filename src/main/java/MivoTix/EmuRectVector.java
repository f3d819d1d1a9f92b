/*
 * Vector of EmuRect objects with a built-in cursor: first restarts iteration and next advances it,
 * returning null at the end; next needs a prior call to first.
 */
package MivoTix;

import java.util.Enumeration;
import java.util.Vector;

public class EmuRectVector extends Vector {
	
//########################################################
//###                               EmuRectVector
//###                                Methods
//########################################################
	
	private Enumeration cursor;
	
	public EmuRectVector () {
	}
	
	public EmuRect first () {
		this.cursor = this.elements ();
		return this.next ();
	}
	
	public EmuRect next () {
		if (this.cursor.hasMoreElements ()) {
			return (EmuRect) this.cursor.nextElement ();
		}
		else return null;
	}
	
	public void addRect (EmuRect rect) {
		super.addElement (rect);
	}
}
