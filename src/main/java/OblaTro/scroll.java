/*
 * A two-button AWT panel forwards a mouse release over either button to a target component, with
 * that button's menu_item as the event argument. Mouse events set hoverIndex, which picks the
 * button drawn pressed and the item forwarded; pressed is set on mouse down and cleared on mouse
 * up. update skips clearing and calls paint, which draws into a fresh offscreen image before
 * copying it. setSize recomputes every margin, so layout follows the last size given.
 */
package OblaTro;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;

public class scroll extends Panel {
  public boolean busy;
	Color background, faceColor, highlightColor, shadowColor, arrowColor;
	int hoverIndex;
	menu_item items[];
  int topOffset, bottomOffset, leftOffset, rightOffset;
	int buttonWidth, buttonHeight, height;
	boolean pressed;
	boolean hovering;
	Image offscreen, backgroundImage;
	Component target;
  Container parent;
	
	public scroll(Component target, Container cont, Image image, menu_item upperItem, menu_item lowerItem) {
		this.target = target;
    this.parent = cont;
		backgroundImage = image;
		hovering = false;
		hoverIndex = -1;
		buttonWidth = 16;
		buttonHeight = 16;
		height = 32;
		pressed = false;
		items = new menu_item[2];
		items[0] = upperItem;
		items[1] = lowerItem;
		background = new Color(0xd8, 0xd7, 0xc8);
		faceColor = new Color(0xc3, 0xc3, 0xc3);
		highlightColor = new Color(0xff, 0xff, 0xff);
		shadowColor = new Color(0x81, 0x81, 0x81);
		arrowColor = new Color(0x00, 0x00, 0x00);
	}

	/**
	 * Compares position by position with sameAs, so two scrolls with the same items swapped are
	 * not the same.
	 */
	public boolean hasSameItems(scroll other) {
		if (items.length != other.items.length) return false;
		for (int i = 0; i < items.length; i++) {
			if (!items[i].sameAs(other.items[i])) return false;
		}
		return true;
	}
	
	public Dimension getPreferredSize() {
    return new Dimension(leftOffset + buttonWidth + rightOffset,
			topOffset + height + bottomOffset);
	}
	
	public void setSize(int w, int h) {
		height = h;
    // One margin centres the button across and pads top and bottom: width 24 gives (24 - 16) / 2 =
    // 4, so the top button starts at y 4 and the bottom one ends 4 pixels above h.
    rightOffset = leftOffset = bottomOffset = topOffset = (w - buttonWidth) / 2;
    super.setSize(w, h);
  }
	
	public void update(Graphics g) {
		paint(g);
	}
	
	public void paint(Graphics g) {
		// A new image is made on every paint; if it is null, nothing is drawn.
		offscreen = utils.createOffscreenImage(this, size().width, size().height);
		if (offscreen != null) {
			Graphics og = offscreen.getGraphics();
			drawScrollBar(og);
			og.dispose();
			g.drawImage(offscreen, 0, 0, this);
		}
	}
	
	/**
	 * Draws four rows 1, 3, 5 and 7 pixels wide from the tip at (x, y); dir 1 widens downward, so
	 * the arrow points up, and -1 points down.
	 */
	void drawArrow(Graphics g, int x, int y, int dir) {
		g.setColor(arrowColor);
		g.drawLine(x, y, x, y);
		g.drawLine(x - 1, y + dir, x + 1, y + dir);
		g.drawLine(x - 2, y + dir * 2, x + 2, y + dir * 2);
		g.drawLine(x - 3, y + dir * 3, x + 3, y + dir * 3);
	}
	
	void drawScrollBar(Graphics g) {
		utils.fillRect(g, background, 0,0, buttonWidth, height);
		if (backgroundImage != null) {
			// getLocation is relative to the container, so shifting by minus it shows the part of
			// the image lying under this panel.
			Point point = getLocation();
			g.drawImage(backgroundImage, -point.x, -point.y, this);
		}
		// A button looks pressed only while the mouse is down and over it, so dragging off shows
		// it raised again.
		drawButton(g, leftOffset, topOffset, pressed && hoverIndex == 0, 1);
		drawButton(g, leftOffset, height - buttonHeight - bottomOffset,
			pressed && hoverIndex == 1, -1);
	}
	
	void drawButton(Graphics g, int x, int y, boolean pressed, int dir) {
		int arrowX=0, arrowY=0;
		
		// draw border
		int topRightX = x + buttonWidth - 1;
		int topRightY = y;
		int bottomLeftX = x;
		int bottomLeftY = y + buttonHeight - 1;
		int bottomRightX = topRightX;
		int bottomRightY = bottomLeftY;
		if (dir == 1) {
			// With width 16, the up arrow's tip is at x + 8, y + 3 and the second arrow starts at
			// y + 7; the down arrow's tip is at y + 12, then y + 8.
			arrowX = x + (topRightX - x + 1) / 2;
			arrowY = y + 3;
		} else {
			arrowX = bottomLeftX + (bottomRightX - bottomLeftX + 1) / 2;
			arrowY = bottomRightY - 3;
		}
		
		utils.fillRect(g, faceColor, x, y, topRightX - x + 1, bottomLeftY - y + 1);
		
		// When pressed, the top and left edges, bottom and right edges and arrows are all shadow
		// with no inner bevel, so the button looks sunk.
		if (pressed) g.setColor(shadowColor);
		else g.setColor(faceColor);
		g.drawLine(x, y, topRightX - 1, topRightY);
		g.drawLine(x, y, bottomLeftX, bottomLeftY - 1);
		
		if (!pressed) {
			g.setColor(highlightColor);
			g.drawLine(x + 1, y + 1, topRightX - 2, topRightY + 1);
			g.drawLine(x + 1, y + 1, bottomLeftX + 1, bottomLeftY - 2);
			
			g.setColor(shadowColor);
			g.drawLine(topRightX - 1, topRightY + 1, bottomRightX - 1, bottomRightY - 1);
			g.drawLine(bottomLeftX + 1, bottomLeftY - 1, bottomRightX - 1, bottomRightY - 1);
		}
		
		if (pressed) g.setColor(shadowColor);
		else g.setColor(arrowColor);
		g.drawLine(topRightX, topRightY, bottomRightX, bottomRightY);
		g.drawLine(bottomLeftX, bottomLeftY, bottomRightX, bottomRightY);
		
		drawArrow(g, arrowX, arrowY, dir);
		drawArrow(g, arrowX, arrowY + dir * 4, dir);
	}

	public boolean handleEvent(Event e) {
		if (e.id == Event.WINDOW_DESTROY || e.id == Event.LOST_FOCUS
			|| e.id == Event.WINDOW_ICONIFY || e.id == Event.MOUSE_EXIT) {
			updateHover(null);
			repaint();
			return true;
		}
		if (e.id == Event.GOT_FOCUS || e.id == Event.MOUSE_MOVE
			|| e.id == Event.MOUSE_DRAG || e.id == Event.MOUSE_ENTER) {
			updateHover(e);
			repaint();
			return true;
		} else if (e.id == Event.MOUSE_DOWN) {
			pressed = true;
			updateHover(e);
			repaint();
			return true;
		} else if (e.id == Event.MOUSE_UP) {
			pressed = false;
			updateHover(e);
			repaint();
			// The item is sent only if the release lands on a button, and the target's result is
			// returned.
			if (hoverIndex >= 0) {
				e.arg = items[hoverIndex];
        if (busy) setCursor(new Cursor(Cursor.WAIT_CURSOR));
				boolean ok = target.handleEvent(e);
        // The hand cursor is restored only after the target has returned, so a busy wait cursor
        // stays up for the whole call.
        setCursor(new Cursor(Cursor.HAND_CURSOR));
				return ok;
			}
    }
		return super.handleEvent(e);
	}
	
	void updateHover(Event e) {
		// Resetting first means a null event, or a point outside both buttons, leaves no hover; if
		// the ranges overlap, the top button wins.
		hoverIndex = -1;
		if (e != null) {
			int x = e.x;
			int y = e.y;
			if (x >= leftOffset && x < leftOffset + buttonWidth) {
				if (y >= topOffset && y < topOffset + buttonHeight)
					hoverIndex = 0;
				else if (y >= height - bottomOffset - buttonHeight
					&& y < height - bottomOffset)
					hoverIndex = 1;
			}
		}
		
		// The cursor is set only when hovering changes, not on every move.
		if (hoverIndex >= 0) {
			if (!hovering) {
				hovering = true;
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		} else if (hovering) {
			hovering = false;
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
}
