package MivoTix;

import OblaTro.menu_item_vector;

//################################################################
//###                         EmuRect
//################################################################

/**
 * One rectangle of an EmuPanel: a screen area shown in the panel. Plain data holder.
 */
public class EmuRect {
	/** 'N'ormal, 'H'eading, 'S'ubfile or 'E'nd. */
	public char type;
	/** The screen area (1-based), and where it goes in the panel (1-based). */
	public int fromRow;
	public int fromCol;
	public int widthCols;
	public int heightRows;
	public int panelRow;
	public int panelCol;
	/** Where it lands on the styled screen. */
	public int screenRow;
	public int screenCol;
	public char underline;
	public char useReverseBackground;
	public jemScrollPanel scrollPanel;
	public menu_item_vector menuItems;
}
