/*
 * Contract for objects that take AWT events, keys and commands and report their name, size and
 * insets.
 */
package MivoTix;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Insets;

public interface EmuTarget {

	public String getName ();
	
	public boolean keyDown (Event e, int key);
	
	public boolean handleEvent (Event e);
	
	public boolean handleCommand (Event e);
	
	public Dimension getSize ();
	
	public Insets getInsets ();
}
