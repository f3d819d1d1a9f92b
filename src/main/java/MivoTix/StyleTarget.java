package MivoTix;

import OblaTro.menu_item;
import OblaTro.web_context;

import java.awt.Event;
import java.awt.Panel;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The component that the program showing the screens hands to applyScreen. Every styled part
 * (ranges, buttons, menus, tabs, scroll bars) sends its action events here; the program supplies
 * handleCommand, which sends the command to the host.
 */
public abstract class StyleTarget extends Panel implements EmuTarget {
	public web_context webContext;
	public String caption;
	public String suiteName;
	/** The page to link back to, or null for none. */
	public String linkUrl;
	/** URL variables sent with the link-back. */
	public Hashtable variables = new Hashtable();
	/** Parameter fields of the link-back request: name, value pairs (a value may be null). */
	public Vector linkFields = new Vector();

	public void setVariable(String name, String value) {
		if (value == null) variables.remove(name);
		else variables.put(name, value);
	}

	public void addLinkField(String name, String value) {
		linkFields.addElement(new String[] {name, value});
	}

	public boolean handleEvent(Event e) {
		// The scroll buttons send their mouse-up event with the chosen menu_item as arg.
		if (e.id == Event.ACTION_EVENT || e.arg instanceof menu_item) return handleCommand(e);
		return super.handleEvent(e);
	}

	public abstract boolean handleCommand(Event e);
}
