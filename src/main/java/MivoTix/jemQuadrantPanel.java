package MivoTix;

import OblaTro.abljem;
import OblaTro.menu_item;
import OblaTro.menu_panel;
import OblaTro.pen;
import OblaTro.quadrant;
import OblaTro.utils;
import OblaTro.web_context;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

//##############################################
//###                jemQuadrantPanel
//##############################################

/**
 * A quadrant as the styler builds it: a cached style panel, or the screen quadrant 5 with its
 * EmuPanels, tab sets, headers and screen colours. Its preferred size is the width and height
 * given to it when above 0, otherwise what its children need.
 *
 * Image map text (loadImageMap): one area per line, "left,top,right,bottom,action[,tip]" in
 * pixels of the background image; blank lines and lines starting with ';' are skipped. A click
 * inside an area sends new menu_item(tip or "", action) to the target as the arg of an
 * ACTION_EVENT; resting the pointer on an area with a tip shows the tip in the tips container.
 */
public class jemQuadrantPanel extends quadrant {
	public int ownerId;
	public String cacheKey;
	public int startQuadrant;
	public int endQuadrant;
	public boolean menuAttached;
	public EmuPanelVector panels = new EmuPanelVector ();
	public int popLevel;
	public int addRow;
	public int removeTop;
	public char underline = '0';
	public char useReverseBackground = '0';
	public char usePenBold = '0';
	public char textOnComponents = '0';
	public char fontHeightAdjust = '1';
	public char inputBackgroundTransparency = '0';
	public Color inputForeground;
	public Color inputBackground;
	public Color reverseForeground;
	public Color reverseBackground;
	public Color focusForeground;
	public Color focusBackground;
	public Color highlightForeground;
	public Color highlightBackground;
	public Color deselectedForeground;
	public Color deselectedBackground;
	public Color cursorLineForeground;
	public Color cursorLineBackground;
	public String proFontName;
	public String proWidthChars;
	public char proSmallFixed = '0';
	public String proDropList;
	public String proDotDib;
	public int proHeightAdjust;
	public char proHeightBackground = '0';
	public double proFieldExpansion = 1.0;
	public char proDecimalAlign = '0';
	public char groupSeparator;
	public char decimalSeparator;
	public String[] decimalPrefixes = new String[0];
	public String[] decimalSuffixes = new String[0];
	public jemTabPanel primaryTabPanel;
	public jemTabPanel secondaryTabPanel;
	public jemTabPanel combinationTabPanel;
	public jemTabPanel bodyHeaderPanel;
	public jemTabPanel sessionHeaderPanel;
	private int givenWidth;
	private int givenHeight;
	private StyleTarget mapTarget;
	private Vector mapAreas = new Vector ();
	private Vector mapItems = new Vector ();
	private TipTarget mapTips;
	private menu_panel.tip_box mapTip;
	private int hoverArea = -1;
	private int pressedArea = -1;

//################################################
//###
//###             jemQuadrantPanel
//###            Construction
//###
//################################################

	/** left, top, width and height of the style panel; (0, 0, -1, -1) sizes it automatically. */
	public jemQuadrantPanel (pen p, Image background, int left, int top, int width, int height) {
		super (p, background);
		this.givenWidth = width;
		this.givenHeight = height;
		this.setLocation (left, top);
	}

//################################################
//###
//###             jemQuadrantPanel
//###               Methods
//###
//################################################

	public boolean isWrapped () {
		return this.wrapped;
	}

	public Dimension getPreferredSize () {
		Dimension d = super.getPreferredSize ();
		if (this.givenWidth > 0) d.width = this.givenWidth;
		if (this.givenHeight > 0) d.height = this.givenHeight;
		return d;
	}

	/** Reads the areas of the image map (format in the class comment); ctx is not needed. Tip delays are in ms. */
	public void loadImageMap (web_context ctx, String mapText, StyleTarget target, TipTarget tips, int tipUpDelay, int tipDownDelay) {
		this.mapTarget = target;
		this.mapTips = tips;
		this.mapAreas.removeAllElements ();
		this.mapItems.removeAllElements ();
		String[] lines = mapText.split ("\r\n|\r|\n");
		for (int i = 0;  i < lines.length;  i++) {
			String line = lines[i].trim ();
			if (line.length () == 0  ||  line.startsWith (";")) continue;
			String[] parts = line.split (",", 6);
			if (parts.length < 5) {
				abljem.log ("Image map line skipped: " + line);
				continue;
			}
			int left = utils.parseInt (parts[0]);
			int top = utils.parseInt (parts[1]);
			String tip = parts.length > 5 ? parts[5].trim () : "";
			this.mapAreas.addElement (new Rectangle (left, top,
				utils.parseInt (parts[2]) - left, utils.parseInt (parts[3]) - top));
			this.mapItems.addElement (new menu_item (tip, parts[4].trim (), tip, tipUpDelay, tipDownDelay));
		}
	}

	/** Image map area i in the panel's coordinates. */
	private Rectangle areaBounds (int i) {
		Point origin = this.imageOrigin ();
		Rectangle bounds = new Rectangle ((Rectangle) this.mapAreas.elementAt (i));
		bounds.translate (origin.x, origin.y);
		return bounds;
	}

	/** The image map area at x, y of the panel, or -1. */
	private int areaAt (int x, int y) {
		for (int i = 0;  i < this.mapAreas.size ();  i++) {
			if (this.areaBounds (i).contains (x, y)) return i;
		}
		return -1;
	}

	public boolean handleEvent (Event e) {
		if (this.mapAreas.size () == 0) return super.handleEvent (e);
		if (e.id == Event.MOUSE_ENTER  ||  e.id == Event.MOUSE_MOVE  ||  e.id == Event.MOUSE_EXIT) {
			int area = e.id == Event.MOUSE_EXIT ? -1 : this.areaAt (e.x, e.y);
			this.setCursor (Cursor.getPredefinedCursor (
				area >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			// The side menu's tip: it shows after the up delay while the pointer rests on the area.
			if (area != this.hoverArea) {
				this.hoverArea = area;
				this.mapTip = menu_panel.tip_box.stop (this.mapTip);
				if (area >= 0) this.mapTip = menu_panel.tip_box.start (this, this.mapTips,
					(menu_item) this.mapItems.elementAt (area), this.areaBounds (area));
			}
			return true;
		}
		if (e.id == Event.MOUSE_DOWN) {
			this.mapTip = menu_panel.tip_box.stop (this.mapTip);
			this.pressedArea = this.areaAt (e.x, e.y);
			return true;
		}
		if (e.id == Event.MOUSE_UP) {
			// Only a release inside the pressed area chooses it.
			int area = this.areaAt (e.x, e.y);
			boolean chosen = area >= 0  &&  area == this.pressedArea;
			this.pressedArea = -1;
			if (chosen  &&  this.mapTarget != null) {
				return this.mapTarget.handleEvent (
					new Event (this, Event.ACTION_EVENT, this.mapItems.elementAt (area)));
			}
			return true;
		}
		return super.handleEvent (e);
	}

	//################################################
} //^^^^                                          ^^^^
//################################################
