package OblaTro;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.util.function.Consumer;

/**
 * Lenient parsing and small drawing helpers.
 */
public class utils {

	/** A style path prefix: null stays null, otherwise "" or a folder ending in "/". */
	public static String normalize(String dir) {
		return dir == null ? null : normalizePath(dir);
	}

	/** A style path prefix, never null: "" or a folder ending in "/". */
	public static String normalizePath(String path) {
		if (path == null) return "";
		path = convertSlashes(path.trim());
		if (path.length() > 0 && !path.endsWith("/")) path = path + "/";
		return path;
	}

	static String convertSlashes(String path) {
		return path.replace('\\', '/');
	}

	/** The leading integer of the text ("03" gives 3); 0 when there is none. */
	public static int toInt(String s) {
		if (s == null) return 0;
		s = s.trim();
		int end = 0;
		if (end < s.length() && (s.charAt(0) == '-' || s.charAt(0) == '+')) end++;
		while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
		return parseInt(s.substring(0, end));
	}

	/** The whole text as an integer; 0 when it is empty or not a number. */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim().startsWith("+") ? s.trim().substring(1) : s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The text as a number; 0 when it is empty or not a number. */
	public static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Expands \n, \t, \r, \\ and \xHH in a setting value; any other backslash is kept as it is.
	 */
	public static String convertBackslashes(String value, String varName) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			char next = i + 1 < value.length() ? value.charAt(i + 1) : 0;
			if (c != '\\' || next == 0) {
				out.append(c);
				continue;
			}
			i++;
			if (next == 'n') out.append('\n');
			else if (next == 't') out.append('\t');
			else if (next == 'r') out.append('\r');
			else if (next == '\\') out.append('\\');
			else if (next == 'x' && i + 2 < value.length() && isHex(value.substring(i + 1, i + 3))) {
				out.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				abljem.log(varName + ": unknown escape \\" + next + " kept");
				out.append(c).append(next);
			}
		}
		return out.toString();
	}

	static boolean isHex(String s) {
		try {
			Integer.parseInt(s, 16);
			return s.charAt(0) != '-' && s.charAt(0) != '+';
		} catch (Exception e) {
			return false;
		}
	}

	/** Trimmed screen text with every unprintable byte (NUL, attribute bytes, 0xA0) blanked. */
	public static String cleanText(String screenText) {
		char[] chars = screenText.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] < ' ' || (chars[i] >= 0x7F && chars[i] <= 0xA0)) chars[i] = ' ';
		}
		return new String(chars).trim();
	}

	/**
	 * A DSPATR text as a 5250 attribute byte: a number (decimal, or hex after 0x), or keywords
	 * RI, HI, UL, BL, CS and ND (0x20 plus their bits); 0 when empty or unknown.
	 */
	public static int parseAttributes(String dspatr) {
		if (dspatr == null) return 0;
		String text = dspatr.trim().toUpperCase();
		if (text.startsWith("0X")) return isHex(text.substring(2)) ? Integer.parseInt(text.substring(2), 16) : 0;
		if (text.length() > 0 && Character.isDigit(text.charAt(0))) return parseInt(text);
		String names = "RI HI UL BL CS ND";
		int[] bits = {1, 2, 4, 8, 16, 7};
		int attr = 0;
		String[] words = text.split("[ ,]+");
		for (int i = 0; i < words.length; i++) {
			int at = names.indexOf(words[i]);
			if (words[i].length() != 2 || at < 0) return 0;
			attr |= bits[at / 3];
		}
		return attr == 0 ? 0 : 0x20 | attr;
	}

	public static int[] resizeInts(int[] a, int newLength) {
		int[] b = new int[newLength];
		System.arraycopy(a, 0, b, 0, Math.min(a.length, newLength));
		return b;
	}

	public static String[] resizeStrings(String[] a, int newLength) {
		String[] b = new String[newLength];
		System.arraycopy(a, 0, b, 0, Math.min(a.length, newLength));
		return b;
	}

	/** An image to draw into off screen, or null while the component cannot give one. */
	public static Image createOffscreenImage(Component c, int w, int h) {
		if (w <= 0 || h <= 0) return null;
		return c.createImage(w, h);
	}

	/**
	 * Draws through an offscreen image so that the component does not flicker, or straight onto g
	 * while it cannot give one; returns the image drawn, or null.
	 */
	public static Image paintOffscreen(Component c, Graphics g, Consumer<Graphics> draw) {
		Image buffer = createOffscreenImage(c, c.getSize().width, c.getSize().height);
		if (buffer == null) {
			draw.accept(g);
			return null;
		}
		Graphics bg = buffer.getGraphics();
		draw.accept(bg);
		bg.dispose();
		g.drawImage(buffer, 0, 0, c);
		return buffer;
	}

	public static void fillRect(Graphics g, Color c, int x, int y, int w, int h) {
		g.setColor(c);
		g.fillRect(x, y, w, h);
	}
}
