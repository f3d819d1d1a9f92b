/*
 * Plain data record for one panel area: position, origin and grid offsets, alignment and fill
 * flags, a list of rectangles, a color palette, line and spacing metrics, an owning tab panel,
 * selection indices and top and bottom edges. Its only behavior is the constructor, which gives
 * each instance its own empty rectangle list and two edge objects.
 */
package MivoTix;

import OblaTro.edge;

import java.awt.Color;

public class EmuPanel {
//################################################################
//###                              EmuPanel
//################################################################
	
	public int x;
	public int y;
	public int width;
	public int height;
	public int originX;
	public int originY;
	public int gridX;
	public int gridY;
	public char leftAlign = '?';
	public char rightAlign = '?';
	public char fillMode = '0';
	public EmuRectVector rects;
	public Color borderColor;
	public Color fillColor;
	public Color textColor;
	public Color labelColor;
	public Color shadowColor;
	public Color highlightColor;
	public Color gridColor;
	public Color selectionColor;
	public Color focusColor;
	public int style;
	public int lineWidth = 1;
	public int dashLength = 2;
	public int gap = 4;
	public int marginX;
	public int marginY;
	public int spacing;
	public jemTabPanel tabPanel;
	public edge topEdge;
	public int selectedIndex;
	public int lastIndex;
	/**
	 * Starts false; nothing in this class sets it.
	 */
	public boolean dirty = false;
	public edge bottomEdge;
	
//########################################################
//###                               EmuPanel
//###                              Construction
//########################################################

	public EmuPanel () {
		this.rects = new EmuRectVector ();
		this.topEdge = new edge ();
		this.bottomEdge = new edge ();
		// Only the bottom edge is flipped, so the two edges start out as mirror images of each
		// other.
		this.bottomEdge.flip ();
	}
	//################################################
} //^^^^                                          ^^^^
//################################################
