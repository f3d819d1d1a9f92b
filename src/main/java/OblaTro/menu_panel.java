package OblaTro;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * The side menu of a quadrant: a column of menu_items, drawn as buttons when showButtons is set.
 * Pens: 1 item (button) background, 2 text colour and font, 3 text and 4 background of the item
 * under the mouse, 5 and 6 the light and dark button edge; a null pen keeps a plain default.
 * Image 1 is drawn on every item, image 2 instead on the item under the mouse; pin 0 stretches
 * the image over the item, 1-9 place it like the keypad (1 top-left, 5 centre, 9 bottom-right).
 * Items that hold an image (the top and bottom images) only decorate. align places the text
 * (0 left after the indent, 1 centre, 2 right); charGap spaces its letters. The item under the
 * mouse shows its tip in the tips container; a click sends the item to the target as the arg of
 * an ACTION_EVENT.
 */
public class menu_panel extends Panel {
	public boolean ready;
	Component target;
	Container tips;
	Image background;
	pen[] pens;
	boolean showButtons;
	int align, charGap;
	int itemWidth, itemHeight, indent;
	Image[] images = new Image[2];
	int[] pins = new int[2];
	Vector items = new Vector();
	int hoverIndex = -1;
	int pressedIndex = -1;
	tip_box tip;

	public menu_panel(Component target, Container tips, Image background, pen p1, pen p2, pen p3,
		pen p4, pen p5, pen p6, boolean showButtons, int align, int charGap) {
		this.target = target;
		this.tips = tips;
		this.background = background;
		this.pens = new pen[] {p1, p2, p3, p4, p5, p6};
		this.showButtons = showButtons;
		this.align = align;
		this.charGap = charGap;
		setLayout(null);
	}

	/** Size of every item and indent of its text; 0 sizes the items to their content. */
	public void setItemSize(int width, int height, int indent) {
		itemWidth = width;
		itemHeight = height;
		this.indent = indent;
	}

	public void setImage(int which, Image image, int pin) {
		if (which < 1 || which > 2) return;
		images[which - 1] = image;
		pins[which - 1] = pin;
	}

	public void addItem(menu_item item) {
		if (item != null) items.addElement(item);
	}

	/** Places the menu at x, y inside its quadrant's padding. */
	public void setOrigin(int x, int y) {
		Insets in = getParent() != null ? getParent().getInsets() : new Insets(0, 0, 0, 0);
		setLocation(in.left + x, in.top + y);
	}

	/** Same items, pens, images and settings: the menu already shown can stay. */
	public boolean matches(menu_panel other) {
		if (other == null || items.size() != other.items.size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!item(i).sameAs(other.item(i))) return false;
		}
		for (int i = 0; i < pens.length; i++) {
			if (!samePen(pens[i], other.pens[i])) return false;
		}
		return target == other.target && tips == other.tips && background == other.background
			&& showButtons == other.showButtons && align == other.align && charGap == other.charGap
			&& itemWidth == other.itemWidth && itemHeight == other.itemHeight && indent == other.indent
			&& images[0] == other.images[0] && images[1] == other.images[1]
			&& pins[0] == other.pins[0] && pins[1] == other.pins[1];
	}

	static boolean samePen(pen a, pen b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return same(a.color, b.color) && same(a.foreground, b.foreground)
			&& same(a.background, b.background) && same(a.font, b.font) && a.style == b.style;
	}

	static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	void trackImages(MediaTracker tracker) {
		if (background != null) tracker.addImage(background, 0);
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) tracker.addImage(images[i], 0);
		}
		for (int i = 0; i < items.size(); i++) {
			if (item(i).image != null) tracker.addImage(item(i).image, 0);
		}
	}

	menu_item item(int i) {
		return (menu_item) items.elementAt(i);
	}

	Font font() {
		return pens[1] != null ? pens[1].font : new_font.getFont("Dialog", Font.PLAIN, 12);
	}

	static Color colour(pen p, Color otherwise) {
		return p != null && p.color != null ? p.color : otherwise;
	}

	int textWidth(String text, FontMetrics fm) {
		if (text == null || text.length() == 0) return 0;
		return fm.stringWidth(text) + charGap * (text.length() - 1);
	}

	/** The bounds of the items, top to bottom; all as wide as the widest. */
	Rectangle[] itemBounds() {
		FontMetrics fm = getFontMetrics(font());
		int width = itemWidth;
		for (int i = 0; itemWidth <= 0 && i < items.size(); i++) {
			menu_item item = item(i);
			width = Math.max(width, item.image != null ? item.image.getWidth(this)
				: indent + textWidth(item.text, fm) + 12);
		}
		Rectangle[] bounds = new Rectangle[items.size()];
		int y = 0;
		for (int i = 0; i < items.size(); i++) {
			menu_item item = item(i);
			int h = item.image != null ? Math.max(item.image.getHeight(this), 0)
				: itemHeight > 0 ? itemHeight : fm.getHeight() + 6;
			bounds[i] = new Rectangle(0, y, width, h);
			y += h + (showButtons ? 2 : 0);
		}
		return bounds;
	}

	public Dimension getPreferredSize() {
		Rectangle[] bounds = itemBounds();
		if (bounds.length == 0) return new Dimension(0, 0);
		Rectangle last = bounds[bounds.length - 1];
		return new Dimension(last.width, last.y + last.height);
	}

	/** The item at x, y that can be chosen, or -1. */
	int indexAt(int x, int y) {
		Rectangle[] bounds = itemBounds();
		for (int i = 0; i < bounds.length; i++) {
			if (bounds[i].contains(x, y) && item(i).image == null) return i;
		}
		return -1;
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		final Dimension d = getSize();
		utils.paintOffscreen(this, g, bg -> drawMenu(bg, d));
	}

	void drawMenu(Graphics g, Dimension d) {
		Image back = background;
		if (back == null && getParent() instanceof backgroundable) {
			back = ((backgroundable) getParent()).getBackgroundImage();
		}
		Color fill = getBackground();
		if (fill != null) utils.fillRect(g, fill, 0, 0, d.width, d.height);
		if (back != null) {
			// Shifted by this menu's place, so that it lines up with the quadrant's background.
			Point p = getLocation();
			g.drawImage(back, -p.x, -p.y, this);
		}
		Font font = font();
		FontMetrics fm = g.getFontMetrics(font);
		g.setFont(font);
		Rectangle[] bounds = itemBounds();
		for (int i = 0; i < bounds.length; i++) {
			Rectangle b = bounds[i];
			menu_item item = item(i);
			if (item.image != null) {
				g.drawImage(item.image, b.x + (b.width - item.image.getWidth(this)) / 2, b.y, this);
				continue;
			}
			boolean hover = i == hoverIndex;
			boolean down = hover && i == pressedIndex;
			Color face = colour(pens[0], showButtons ? new Color(191, 191, 191) : null);
			if (hover) face = colour(pens[3], face);
			if (face != null) utils.fillRect(g, face, b.x, b.y, b.width, b.height);
			int which = hover && images[1] != null ? 1 : 0;
			if (images[which] != null) drawPinned(g, images[which], pins[which], b);
			if (showButtons) {
				edge e = new edge();
				e.setBevel(1, pens[4], pens[5]);
				if (down) e.flip();
				e.drawBevel(g, b.x, b.y, b.width, b.height);
			}
			int tw = textWidth(item.text, fm);
			int left = b.x + indent + 6;
			int right = b.x + b.width - 6;
			int x = align == 1 ? left + (right - left - tw) / 2 : align == 2 ? right - tw : left;
			int y = b.y + (b.height - fm.getHeight()) / 2 + fm.getAscent();
			if (down && showButtons) {
				x++;
				y++;
			}
			g.setColor(hover ? colour(pens[2], colour(pens[1], Color.black)) : colour(pens[1], Color.black));
			drawText(g, item.text, x, y, fm);
		}
	}

	void drawPinned(Graphics g, Image image, int pin, Rectangle b) {
		if (pin < 1 || pin > 9) {
			g.drawImage(image, b.x, b.y, b.width, b.height, this);
			return;
		}
		Point p = quadrant.pinAt(pin, b.width, b.height, image.getWidth(this), image.getHeight(this));
		g.drawImage(image, b.x + p.x, b.y + p.y, this);
	}

	void drawText(Graphics g, String text, int x, int y, FontMetrics fm) {
		if (text == null) return;
		if (charGap == 0) {
			g.drawString(text, x, y);
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			g.drawString(text.substring(i, i + 1), x, y);
			x += fm.charWidth(text.charAt(i)) + charGap;
		}
	}

	public boolean handleEvent(Event e) {
		if (e.id == Event.MOUSE_ENTER || e.id == Event.MOUSE_MOVE || e.id == Event.MOUSE_DRAG) {
			setHover(indexAt(e.x, e.y));
			return true;
		}
		if (e.id == Event.MOUSE_EXIT) {
			pressedIndex = -1;
			setHover(-1);
			return true;
		}
		if (e.id == Event.MOUSE_DOWN) {
			pressedIndex = indexAt(e.x, e.y);
			setHover(pressedIndex);
			tip = tip_box.stop(tip);
			repaint();
			return true;
		}
		if (e.id == Event.MOUSE_UP) {
			// Only a release over the pressed item chooses it.
			int i = indexAt(e.x, e.y);
			boolean chosen = i >= 0 && i == pressedIndex;
			pressedIndex = -1;
			repaint();
			if (chosen && target != null) return target.handleEvent(new Event(this, Event.ACTION_EVENT, item(i)));
			return true;
		}
		return super.handleEvent(e);
	}

	void setHover(int i) {
		if (i == hoverIndex) return;
		hoverIndex = i;
		tip = tip_box.stop(tip);
		if (i >= 0) tip = tip_box.start(this, tips, item(i), itemBounds()[i]);
		setCursor(Cursor.getPredefinedCursor(i >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		repaint();
	}

	/**
	 * A tooltip for the menus and tabs: after the item's up delay it is added to the tips
	 * container below the item's area, and removed after the down delay (never, when that is 0)
	 * or when stopped.
	 */
	public static class tip_box extends Canvas implements Runnable {
		Component owner;
		Container tips;
		menu_item item;
		Rectangle area;
		boolean stopped;

		tip_box(Component owner, Container tips, menu_item item, Rectangle area) {
			this.owner = owner;
			this.tips = tips;
			this.item = item;
			this.area = area;
			setFont(new_font.getFont("Dialog", Font.PLAIN, 11));
		}

		/** Starts the tip of the item; null when it has none. */
		public static tip_box start(Component owner, Container tips, menu_item item, Rectangle area) {
			if (tips == null || item.tip == null || item.tip.length() == 0) return null;
			tip_box t = new tip_box(owner, tips, item, area);
			Thread thread = new Thread(t, "tip");
			thread.setDaemon(true);
			thread.start();
			return t;
		}

		/** Stops the tip (null is fine) and returns null. */
		public static tip_box stop(tip_box t) {
			if (t != null) t.close();
			return null;
		}

		public void run() {
			try {
				Thread.sleep(Math.max(item.tipUpDelay, 0));
				if (!open() || item.tipDownDelay <= 0) return;
				Thread.sleep(item.tipDownDelay);
			} catch (InterruptedException e) {
			}
			close();
		}

		synchronized boolean open() {
			if (stopped) return false;
			tips.add(this, 0);
			Container host = getParent();
			if (host == null) return false;
			// The area in the coordinates of the container that really holds the tip.
			int x = area.x;
			int y = area.y + area.height;
			Component c = owner;
			for (; c != null && c != host; c = c.getParent()) {
				x += c.getX();
				y += c.getY();
			}
			if (c == null && owner.isShowing() && host.isShowing()) {
				Point o = owner.getLocationOnScreen();
				Point h = host.getLocationOnScreen();
				x = o.x - h.x + area.x;
				y = o.y - h.y + area.y + area.height;
			}
			FontMetrics fm = getFontMetrics(getFont());
			int w = fm.stringWidth(item.tip) + 8;
			int h = fm.getHeight() + 4;
			Dimension size = tips.getSize();
			Insets in = tips.getInsets();
			x = Math.max(in.left, Math.min(x, size.width - in.right - w));
			y = Math.max(in.top, Math.min(y, size.height - in.bottom - h));
			setBounds(x, y, w, h);
			repaint();
			return true;
		}

		synchronized void close() {
			stopped = true;
			if (getParent() != null) tips.remove(this);
		}

		public void paint(Graphics g) {
			Dimension d = getSize();
			utils.fillRect(g, new Color(255, 255, 225), 0, 0, d.width, d.height);
			g.setColor(Color.black);
			g.drawRect(0, 0, d.width - 1, d.height - 1);
			g.drawString(item.tip, 4, 2 + g.getFontMetrics().getAscent());
		}
	}
}
