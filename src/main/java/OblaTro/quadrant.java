package OblaTro;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;

/**
 * One of the nine areas around the screen, numbered like a keypad (1 top-left, 5 the screen
 * itself, 9 bottom-right). It fills itself with its pen's background (the pen's colour when the
 * pen has no background, black behind the styled screen quadrant), draws its image pinned by
 * imagePin (1-9 like the keypad, anything else top-left) and its bevel; its padding is its
 * insets. Children draw the matching part of its background through getBackgroundImage. The
 * per-attribute arrays hold the style of each 5250 attribute 0x20 + i.
 */
public class quadrant extends Panel implements backgroundable {
	public boolean wrapped;
	public boolean fixedWidth;
	public boolean styled;
	public int imagePin;
	public int[] outputStyles = new int[32];
	public Color[] outputForegrounds = new Color[32];
	public Color[] outputBackgrounds = new Color[32];
	public int[] inputStyles = new int[32];
	public Color[] inputForegrounds = new Color[32];
	public Color[] inputBackgrounds = new Color[32];
	pen panelPen;
	Image image;
	edge border = new edge();
	Image offscreen;

	protected quadrant(pen p, Image image) {
		this.panelPen = p;
		this.image = image;
	}

	public void setPadding(Insets padding) {
		border.setPadding(padding);
	}

	public void setBevel(int size, pen topLeftPen, pen bottomRightPen) {
		border.setBevel(size, topLeftPen, bottomRightPen);
	}

	public Insets getInsets() {
		Insets p = border.getPadding();
		return new Insets(p.top, p.left, p.bottom, p.right);
	}

	/** The pen's fill, so that children without a colour of their own show it too. */
	public Color getBackground() {
		if (panelPen != null && panelPen.background != null) return panelPen.background;
		if (styled) return Color.black;
		if (panelPen != null && panelPen.color != null) return panelPen.color;
		return super.getBackground();
	}

	/** What paint last drew behind the children, or the bare image before the first paint. */
	public Image getBackgroundImage() {
		return offscreen != null ? offscreen : image;
	}

	/** Without a layout manager: the children's places and preferred sizes, plus the padding. */
	public Dimension getPreferredSize() {
		if (getLayout() != null) return super.getPreferredSize();
		Insets in = getInsets();
		int w = in.left;
		int h = in.top;
		Component[] children = getComponents();
		for (int i = 0; i < children.length; i++) {
			Dimension d = children[i].getPreferredSize();
			w = Math.max(w, children[i].getX() + d.width);
			h = Math.max(h, children[i].getY() + d.height);
		}
		return new Dimension(w + in.right, h + in.bottom);
	}

	/**
	 * Waits at most maxWaitMillis (0: not at all, loading only starts) for the image and the
	 * images of the menus inside, then sizes the menus again and repaints.
	 */
	public void loadImages(long maxWaitMillis) {
		MediaTracker tracker = new MediaTracker(this);
		if (image != null) tracker.addImage(image, 0);
		Component[] children = getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof menu_panel) ((menu_panel) children[i]).trackImages(tracker);
		}
		try {
			if (maxWaitMillis > 0) tracker.waitForAll(maxWaitMillis);
			else tracker.checkAll(true);
		} catch (InterruptedException e) {
		}
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof menu_panel) children[i].setSize(children[i].getPreferredSize());
			children[i].repaint();
		}
		repaint();
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		final Dimension d = getSize();
		Image drawn = utils.paintOffscreen(this, g, bg -> drawBackground(bg, d));
		if (drawn != null) offscreen = drawn;
	}

	void drawBackground(Graphics g, Dimension d) {
		Color fill = getBackground();
		if (fill != null) utils.fillRect(g, fill, 0, 0, d.width, d.height);
		if (image != null) {
			Point p = imageOrigin();
			g.drawImage(image, p.x, p.y, this);
		}
		border.drawBevel(g, 0, 0, d.width, d.height);
	}

	/** Where the image's top-left corner is drawn. */
	protected Point imageOrigin() {
		if (image == null) return new Point(0, 0);
		Dimension d = getSize();
		return pinAt(imagePin, d.width, d.height, image.getWidth(this), image.getHeight(this));
	}

	/** Where an iw x ih image goes in a w x h box: pin 1-9 like the keypad, anything else top-left. */
	static Point pinAt(int pin, int w, int h, int iw, int ih) {
		if (pin < 1 || pin > 9 || iw < 0 || ih < 0) return new Point(0, 0);
		int col = (pin - 1) % 3;
		int row = (pin - 1) / 3;
		return new Point(col * (w - iw) / 2, row * (h - ih) / 2);
	}
}
