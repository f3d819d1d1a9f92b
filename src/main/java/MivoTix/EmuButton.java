/*
 * Canvas button that paints an image scaled to width by height over the matching slice of its
 * parent's background image, swapping to pressedImage while the mouse hovers. A mouse press
 * forwards the stored event to target, first copying argX and argY into it when its arg is a
 * StyleEventArg. The button is built hidden and zero-sized, so the caller must set width and
 * height and show it before more than the background is drawn.
 */
package MivoTix;

import OblaTro.backgroundable;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

//##############################################
//###                EmuButton
//##############################################

public class EmuButton extends Canvas {
	/**
	 * left and top are only stored and shifted here; nothing in this class applies them to the
	 * canvas bounds.
	 */
	public int left;
	public int top;
	public int clipX;
	public int clipY;
	public int width;
	public int height;
	public Image image;
	public Image pressedImage;
	/**
	 * Coordinates written into a StyleEventArg on click; zero or negative means unset, which both
	 * shiftBy and mouseDown honour.
	 */
	public int argX;
	public int argY;
	public Event event;
	public Component target;
	public boolean selected = false;
	private boolean hovered = false;
	
//################################################
//###
//###             EmuButton
//###            Construction
//###
//################################################

	public EmuButton (Component target, int originX, int originY,
		Event event, Image icon, Image pressedIcon) {
		this.hide ();
		this.left = originX;
		this.top = originY;
		this.event = event;
		this.target = target;
		this.image = icon;
		this.pressedImage = pressedIcon;
		this.clipX = 0;
		this.clipY = 0;
		this.width = 0;
		this.height = 0;
	}

//################################################
//###
//###             EmuButton
//###               Methods
//###
//################################################

	public void shiftBy (int dx, int dy) {
		this.left += dx;
		this.top += dy;
		// Non-positive coordinates are left alone so they stay unset.
		if (this.argX > 0) {
			this.argX += dx;
		}
		if (this.argY > 0) {
			this.argY += dy;
		}
	}

	public boolean handleEvent (Event e) {
		if (e.id == Event.MOUSE_ENTER) {
			this.hovered = true;
			this.repaint ();
		}
		if (e.id == Event.MOUSE_EXIT) {
			this.hovered = false;
			this.repaint ();
		}
		return super.handleEvent (e);
	}
	
	public void paint (Graphics g) {
		try {
			// The parent's image is drawn offset by this canvas's location so the slice lines up
			// with the parent; a failure such as a ClassCastException from a parent that is not
			// backgroundable is swallowed and painting continues.
			Image backImage = ((backgroundable) this.getParent()).getBackgroundImage ();
			if (backImage != null) {
				Point location = this.getLocation ();
				g.drawImage (backImage, -(location.x), -(location.y), this);
			}
		}
		catch (Throwable t) {
		}
		Image displayImage = this.image;
		if (this.hovered  &&  this.pressedImage != null) {
			displayImage = this.pressedImage;
		}
		if (this.width <= 0) {
			return;
		}
		if (displayImage == null  ||  displayImage.getWidth (null) <= 0) {
			// no usable image: draw a striped placeholder
			int ix;
			// Each column's color comes from ix mod 2, 3 and 5: column 0 is black, column 1 is
			// (255, 127, 63).
			for (ix = 0;  ix < this.width;  ix++) {
				g.setColor (new Color (
					ix % 2 * 255, ix % 3 * 127, ix % 5 * 63));
				g.drawLine (ix, 0, ix, this.height);
			}
		}
		else {
			g.drawImage (displayImage, 0, 0, this.width, this.height, this);
		}
	}
	
	public boolean mouseDown (Event e, int x, int y) {
		// Second and later clicks of a multi-click are consumed without firing.
		if (e.clickCount > 1) return true;
		if (this.argX > 0  &&  this.argY > 0  &&
			this.event != null  &&
			this.event.arg != null  &&
			this.event.arg instanceof StyleEventArg) {
			((StyleEventArg) this.event.arg).x = this.argX;
			((StyleEventArg) this.event.arg).y = this.argY;
		}
		// The same Event object is sent on every click, so its StyleEventArg holds the last
		// coordinates written.
		this.target.handleEvent (this.event);
		return true;
	}
	
	//################################################
} //^^^^                                          ^^^^
//################################################
