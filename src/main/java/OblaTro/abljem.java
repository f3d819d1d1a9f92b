package OblaTro;

/**
 * The log: every line goes to the console.
 */
public class abljem {

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void logError(String msg) {
		System.err.println("ERROR: " + msg);
	}

	public static void logMessage(String msg) {
		System.out.println(msg);
	}

	/** Writes the text without a line end. */
	public static void print(String text) {
		System.out.print(text);
	}

	public static void println(String text) {
		System.out.println(text);
	}
}
