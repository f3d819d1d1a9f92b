/*
 * Vector of EmuPanel objects with a built-in cursor: first restarts iteration and next advances
 * it, each returning null once no panels remain.
 */
package MivoTix;

import java.util.Enumeration;
import java.util.Vector;

public class EmuPanelVector extends Vector {
	
//########################################################
//###                               EmuPanelVector
//###                                Methods
//########################################################
	
	private Enumeration cursor;
	
	public EmuPanelVector () {
	}
	
	public EmuPanel first () {
		this.cursor = this.elements ();
		return this.next ();
	}
	
	public EmuPanel next () {
		// first must be called before next, because the cursor is created only there.
		if (this.cursor.hasMoreElements ()) {
			return (EmuPanel) this.cursor.nextElement ();
		}
		else return null;
	}
	
	public void addPanel (EmuPanel panel) {
		super.addElement (panel);
	}
}
