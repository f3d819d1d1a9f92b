package OblaTro;

import java.awt.Font;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Fonts by name, style and size, including the fonts that a style loads from *font[n].url: those
 * are found by their family name or by their number n.
 */
public class new_font {
	static Hashtable registered = new Hashtable();
	static Hashtable cache = new Hashtable();

	public static Font getFont(String name, int style, int size) {
		String key = name + "," + style + "," + size;
		Font font = (Font) cache.get(key);
		if (font == null) {
			Font base = (Font) registered.get(name);
			font = base != null ? base.deriveFont(style, (float) size) : new Font(name, style, size);
			cache.put(key, font);
		}
		return font;
	}

	/** Loads the TrueType font at fontUrl (relative to base) as font number fontNumber. */
	public static void register(URL base, String fontUrl, int fontNumber) {
		try {
			InputStream in = new URL(base, fontUrl).openStream();
			try {
				Font font = Font.createFont(Font.TRUETYPE_FONT, in);
				registered.put(font.getFamily(), font);
				registered.put(String.valueOf(fontNumber), font);
				cache.clear();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			abljem.log("Font " + fontNumber + " (" + fontUrl + ") not loaded: " + e);
		}
	}
}
