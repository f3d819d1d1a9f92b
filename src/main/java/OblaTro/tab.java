package OblaTro;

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
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A strip of tabs, or a header bar when not clickable. Tab pens: 1 and 2 the light and dark edge
 * of the strip, 3 the fill of the selected tab, 4 the fill of the strip, 5 the text, 6 the text of
 * the selected tab, 7 the text of a tab without an action (which cannot be chosen). A header has
 * the edge pens and a title pen for its text (its background, if any, fills the bar). Each tab is
 * framed by the divider's bevel and separated by its divider pen (dividerPadding short of the top
 * and bottom); the selected tab uses the selected bevel and moves its text. Tabs are one row,
 * left after leftSpacing, centred when centered or alignment '1', right for alignment '2';
 * arrangeTabs lets them wrap to the strip's width. A click on a tab of a clickable strip selects
 * it and sends its item to the target as the arg of an ACTION_EVENT; the tab under the mouse
 * shows its tip. state is 1 + the pressed tab, 0 when none.
 */
public class tab extends Panel {
	public char tabChar;
	public char underlineChar;
	public char imageUsage = '0';
	public char underline = '0';
	public char alignment = '0';
	public boolean clickable;
	public boolean centered;
	public boolean sessionNumbers;
	public edge divider;
	public int currentTab;
	public int leftSpacing;
	public int dividerPadding = 2;
	public int state;
	Component target;
	Container tips;
	pen topLeft, bottomRight, selected, title, text, activeText, hiddenText;
	boolean header;
	Insets padding = new Insets(0, 0, 0, 0);
	int textPadding;
	edge selectedBevel;
	int textMove;
	boolean arranged;
	Vector items = new Vector();
	Vector ids = new Vector();
	int hoverIndex = -1;
	menu_panel.tip_box tip;

	protected tab(char tabChar, char underlineChar) {
		this.tabChar = tabChar;
		this.underlineChar = underlineChar;
		setLayout(null);
	}

	public void setTabPens(Component target, Container tips, pen topLeft, pen bottomRight,
		pen selected, pen title, pen text, pen activeText, pen hiddenText) {
		this.target = target;
		this.tips = tips;
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
		this.selected = selected;
		this.title = title;
		this.text = text;
		this.activeText = activeText;
		this.hiddenText = hiddenText;
		header = false;
	}

	public void setHeaderPens(Component target, Container tips, pen topLeft, pen bottomRight, pen title) {
		setTabPens(target, tips, topLeft, bottomRight, null, title, null, null, null);
		header = true;
	}

	/** Only top and bottom are used. */
	public void setPadding(Insets padding) {
		this.padding = padding != null ? padding : new Insets(0, 0, 0, 0);
	}

	/** Space on either side of a tab's text. */
	public void setTextPadding(int pixels) {
		textPadding = Math.max(pixels, 0);
	}

	/** Bevel of the selected tab (sunken when both pens are null); textMove -1 leaves the text. */
	public void setSelectedBevel(int textMove, pen topLeftPen, pen bottomRightPen) {
		this.textMove = Math.max(textMove, 0);
		selectedBevel = new edge();
		selectedBevel.setBevel(1, topLeftPen, bottomRightPen);
		if (topLeftPen == null && bottomRightPen == null) selectedBevel.flip();
	}

	/** Appends a tab; id is what selectTab looks for. */
	public void addTab(menu_item item, int id) {
		items.addElement(item);
		ids.addElement(Integer.valueOf(id));
	}

	/** Appends the text of a header. */
	public void addItem(menu_item item) {
		addTab(item, 0);
	}

	/** Lets the tabs wrap into more rows when the strip is narrower than they are. */
	public void arrangeTabs() {
		arranged = true;
		repaint();
	}

	public void selectTab(int id) {
		int i = ids.indexOf(Integer.valueOf(id));
		if (i >= 0) {
			currentTab = i;
			repaint();
		}
	}

	/** Also drops the tabs, so that a reused strip starts empty. */
	public void removeAll() {
		super.removeAll();
		items.removeAllElements();
		ids.removeAllElements();
		hoverIndex = -1;
		state = 0;
	}

	menu_item item(int i) {
		return (menu_item) items.elementAt(i);
	}

	Font font() {
		pen p = header ? title : text;
		return p != null ? p.font : new_font.getFont("Dialog", Font.PLAIN, 12);
	}

	int rowHeight(FontMetrics fm) {
		return fm.getHeight() + 6;
	}

	/** The bounds of the tabs for a strip w wide (0: not sized yet, one row). */
	Rectangle[] tabBounds(int w) {
		FontMetrics fm = getFontMetrics(font());
		Rectangle[] bounds = new Rectangle[items.size()];
		int rowStart = 0;
		int x = 0;
		int y = padding.top;
		for (int i = 0; i <= items.size(); i++) {
			int tw = 0;
			if (i < items.size()) {
				String s = item(i).text;
				tw = (s == null ? 0 : fm.stringWidth(s)) + 2 * (textPadding + 4);
			}
			boolean wrap = arranged && w > 0 && i > rowStart && leftSpacing + x + tw > w;
			if (i == items.size() || wrap) {
				// Place the finished row.
				int shift = leftSpacing;
				if (w > 0 && (centered || alignment == '1')) shift = (w - x) / 2;
				else if (w > 0 && alignment == '2') shift = w - x;
				for (int j = rowStart; j < i; j++) bounds[j].x += shift;
				if (i == items.size()) break;
				rowStart = i;
				x = 0;
				y += rowHeight(fm);
			}
			bounds[i] = new Rectangle(x, y, tw, rowHeight(fm));
			x += tw;
		}
		return bounds;
	}

	public Dimension getPreferredSize() {
		Rectangle[] bounds = tabBounds(getSize().width);
		int w = leftSpacing;
		int h = padding.top + rowHeight(getFontMetrics(font()));
		for (int i = 0; i < bounds.length; i++) {
			w = Math.max(w, bounds[i].x + bounds[i].width);
			h = Math.max(h, bounds[i].y + bounds[i].height);
		}
		return new Dimension(w, h + padding.bottom);
	}

	/** The tab at x, y that can be chosen, or -1. */
	int indexAt(int x, int y) {
		if (!clickable) return -1;
		Rectangle[] bounds = tabBounds(getSize().width);
		for (int i = 0; i < bounds.length; i++) {
			if (bounds[i].contains(x, y) && hasAction(item(i))) return i;
		}
		return -1;
	}

	static boolean hasAction(menu_item item) {
		return item.action != null && item.action.length() > 0;
	}

	static Color fill(pen p) {
		if (p == null) return null;
		return p.background != null ? p.background : p.color;
	}

	static Color ink(pen p, Color otherwise) {
		if (p == null) return otherwise;
		if (p.foreground != null) return p.foreground;
		return p.color != null ? p.color : otherwise;
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		final Dimension d = getSize();
		utils.paintOffscreen(this, g, bg -> drawTabs(bg, d));
	}

	void drawTabs(Graphics g, Dimension d) {
		Color back = getBackground();
		if (back != null) utils.fillRect(g, back, 0, 0, d.width, d.height);
		if (getParent() instanceof backgroundable) {
			Image image = ((backgroundable) getParent()).getBackgroundImage();
			Point p = getLocation();
			if (image != null) g.drawImage(image, -p.x, -p.y, this);
		}
		Color strip = header ? (title != null ? title.background : null) : fill(title);
		if (strip != null) utils.fillRect(g, strip, 0, 0, d.width, d.height);
		if (topLeft != null || bottomRight != null) {
			edge frame = new edge();
			frame.setBevel(1, topLeft, bottomRight);
			frame.drawBevel(g, 0, 0, d.width, d.height);
		}
		Font font = font();
		FontMetrics fm = g.getFontMetrics(font);
		g.setFont(font);
		Rectangle[] bounds = tabBounds(d.width);
		for (int i = 0; i < bounds.length; i++) {
			Rectangle r = bounds[i];
			menu_item item = item(i);
			boolean isSelected = clickable && i == currentTab;
			Color tabFill = isSelected ? fill(selected) : null;
			if (tabFill != null) utils.fillRect(g, tabFill, r.x, r.y, r.width, r.height);
			edge bevel = isSelected && selectedBevel != null ? selectedBevel : divider;
			if (bevel != null) bevel.drawBevel(g, r.x, r.y, r.width, r.height);
			if (divider != null && divider.dividerPen != null && i < bounds.length - 1) {
				g.setColor(ink(divider.dividerPen, Color.gray));
				int x = r.x + r.width - 1;
				g.drawLine(x, r.y + dividerPadding, x, r.y + r.height - 1 - dividerPadding);
			}
			String s = item.text == null ? "" : item.text;
			int tx = r.x + (r.width - fm.stringWidth(s)) / 2;
			int ty = r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent();
			if (isSelected) {
				tx += textMove;
				ty += textMove;
			}
			Color ink = header ? ink(title, Color.black) : ink(text, Color.black);
			if (!header && clickable && !hasAction(item)) ink = ink(hiddenText, Color.gray);
			else if (isSelected) ink = ink(activeText, ink);
			g.setColor(ink);
			g.drawString(s, tx, ty);
			if (underline == '1') g.drawLine(tx, ty + 1, tx + fm.stringWidth(s) - 1, ty + 1);
		}
	}

	public boolean handleEvent(Event e) {
		if (e.id == Event.MOUSE_ENTER || e.id == Event.MOUSE_MOVE || e.id == Event.MOUSE_DRAG) {
			setHover(indexAt(e.x, e.y));
			return true;
		}
		if (e.id == Event.MOUSE_EXIT) {
			state = 0;
			setHover(-1);
			return true;
		}
		if (e.id == Event.MOUSE_DOWN) {
			tip = menu_panel.tip_box.stop(tip);
			state = indexAt(e.x, e.y) + 1;
			return true;
		}
		if (e.id == Event.MOUSE_UP) {
			// Only a release over the pressed tab chooses it.
			int i = indexAt(e.x, e.y);
			boolean chosen = i >= 0 && i == state - 1;
			state = 0;
			if (!chosen) return true;
			currentTab = i;
			repaint();
			if (target != null) return target.handleEvent(new Event(this, Event.ACTION_EVENT, item(i)));
			return true;
		}
		return super.handleEvent(e);
	}

	void setHover(int i) {
		if (i == hoverIndex) return;
		hoverIndex = i;
		tip = menu_panel.tip_box.stop(tip);
		if (i >= 0) tip = menu_panel.tip_box.start(this, tips, item(i), tabBounds(getSize().width)[i]);
		setCursor(Cursor.getPredefinedCursor(i >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}
}
