package OblaTro;

/**
 * The lines of a text, one at a time, without their CR, LF or CRLF ends.
 */
public class lines {
	String text;
	int pos;

	public lines(String text) {
		this.text = text;
	}

	public void reset() {
		pos = 0;
	}

	/** The next line, or null at the end. */
	public String nextLine() {
		if (pos >= text.length()) return null;
		int end = pos;
		while (end < text.length() && text.charAt(end) != '\r' && text.charAt(end) != '\n') end++;
		String line = text.substring(pos, end);
		if (end < text.length() && text.charAt(end) == '\r') end++;
		if (end < text.length() && text.charAt(end) == '\n') end++;
		pos = end;
		return line;
	}
}
