package MivoTix;

//################################################################
//###                      StylerBoolean
//################################################################

/**
 * A boolean that may still be unset; reading it unset throws StylerBooleanException.
 */
public class StylerBoolean {
	/** The condition that an IF test names. */
	public int index;
	private boolean value;
	private boolean set;

	public StylerBoolean () {
	}

	public StylerBoolean (boolean value) {
		this.set (value);
	}

	public StylerBoolean (boolean wanted, int conditionIndex) {
		this (wanted);
		this.index = conditionIndex;
	}

	public boolean get () {
		if (!this.set) {
			throw new StylerBooleanException ("value not set");
		}
		return this.value;
	}

	public void set (boolean value) {
		this.value = value;
		this.set = true;
	}

	public boolean isSet () {
		return this.set;
	}

	/** The settled value. */
	public boolean result () {
		return this.get ();
	}
}
