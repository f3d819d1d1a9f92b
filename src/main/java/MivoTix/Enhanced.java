package MivoTix;

//################################################################
//###                        Enhanced
//################################################################

/**
 * The window and scroll bar of the screen as the host describes them, handed in by the program
 * showing the screen; applyScreen takes null when there are none.
 */
public class Enhanced {
	private int windowLevel;
	private DdsWindow window;
	private Rollbar rollbar;

	public Enhanced (int windowLevel, DdsWindow window, Rollbar rollbar) {
		this.windowLevel = windowLevel;
		this.window = window;
		this.rollbar = rollbar;
	}

	/** Window nesting level; 0 = no window. */
	public int getWindowLevel () {
		return this.windowLevel;
	}

	public DdsWindow getWindow () {
		return this.window;
	}

	public Rollbar getRollbar () {
		return this.rollbar;
	}

	/** A host scroll bar: 0-based buffer index of its top, and its height in rows. */
	public static class Rollbar {
		public int position;
		public int rows;

		public Rollbar (int position, int rows) {
			this.position = position;
			this.rows = rows;
		}
	}

	/**
	 * The innermost window: 0-based buffer index of its top-left border, its inner rows, and cols:
	 * readWindow takes the inside as cols + 2 cells across, so the right border stands at
	 * position's column + cols + 3.
	 */
	public static class DdsWindow {
		public int position;
		public int rows;
		public int cols;

		public DdsWindow (int position, int rows, int cols) {
			this.position = position;
			this.rows = rows;
			this.cols = cols;
		}
	}
}
