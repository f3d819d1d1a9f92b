package OblaTro;

import java.awt.Image;

/**
 * One entry of a menu, tab strip, header or scroll bar. It is handed to the target as the
 * event's arg when chosen.
 */
public class menu_item {
	public String text;
	public String action;
	public String tip;
	/** Milliseconds before the tip shows, and for how long it stays. */
	public int tipUpDelay;
	public int tipDownDelay;
	public Image image;

	public menu_item(String text, String action, String tip, int tipUpDelay, int tipDownDelay) {
		this.text = text;
		this.action = action;
		this.tip = tip;
		this.tipUpDelay = tipUpDelay;
		this.tipDownDelay = tipDownDelay;
	}

	public menu_item(String text, String action) {
		this(text, action, null, 0, 0);
	}

	public menu_item(Image image) {
		this(null, null, null, 0, 0);
		this.image = image;
	}

	public boolean sameAs(menu_item other) {
		return other != null && same(text, other.text) && same(action, other.action)
			&& same(tip, other.tip) && image == other.image;
	}

	static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
