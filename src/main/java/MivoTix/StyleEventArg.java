package MivoTix;

//################################################################
//###                      StyleEventArg
//################################################################

/**
 * The arg of the action events that the styled parts send: the command for the host ("'1' ENT",
 * "LNKVAR:TEXT=…"), and the row and column of the input field whose value stands for fieldMarker.
 */
public class StyleEventArg {
	/** Stands in a LNKVAR parameter for the linked input field's value. */
	public static final String fieldMarker = "*FIELD*";
	public String command;
	public int x;
	public int y;

	public StyleEventArg (String command) {
		this.command = command;
	}
}
