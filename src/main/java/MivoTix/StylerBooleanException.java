package MivoTix;

/**
 * Thrown when an unset StylerBoolean is read.
 */
public class StylerBooleanException extends RuntimeException {
	public StylerBooleanException (String message) {
		super (message);
	}
}
