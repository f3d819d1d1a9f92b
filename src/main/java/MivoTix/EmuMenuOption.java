/*
 * Holds one menu entry's place in a grid of columnsPerRow columns, keeping a zero-based index and
 * one-based row and column in step whichever side is set.
 */
package MivoTix;

//################################################################
//###                      EmuMenuOption
//################################################################

public class EmuMenuOption {
	public int index;
	public int row;
	public int column;
	public int count;
	private int columnsPerRow;
	public int flags;
	public StyleEventArg style;
	public String label;
	
//########################################################
//###                          EmuMenuOption
//###                              Construction
//########################################################

	public EmuMenuOption (int columnsPerRow) {
		this.columnsPerRow = columnsPerRow;
	}

//########################################################
//###                          EmuMenuOption
//###                                Methods
//########################################################

	public void setIndex (int index) {
		// With 4 columns, index 5 gives row 5/4 + 1 = 2 and column 5%4 + 1 = 2; columnsPerRow must
		// be non-zero here.
		this.index = index;
		this.row = this.index / this.columnsPerRow + 1;
		this.column = this.index % this.columnsPerRow + 1;
	}

	public void setRowColumn (int row, int column) {
		this.row = row;
		this.column = column;
		// Inverse of setIndex: row 2, column 2 with 4 columns gives 1*4 + 1 = 5.
		this.index =
			(this.row - 1) * this.columnsPerRow +
			(this.column - 1);
	}

	public void setColumn (int column) {
		// Keeps the current row and recomputes index for the new column.
		this.setRowColumn (this.row, column);
	}
	//################################################
} //^^^^                                          ^^^^
//################################################
