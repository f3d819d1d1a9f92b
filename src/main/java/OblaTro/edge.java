package OblaTro;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * The border of a box: an edge line, padding, a 3-D bevel and, for tab strips, a divider pen.
 */
public class edge {
	public pen edgePen;
	public pen padPen;
	public int thickness;
	public Color color;
	public pen dividerPen;
	public int bevel;
	public pen bevelTopLeft;
	public pen bevelBottomRight;
	/** A flipped edge draws its bevel sunken instead of raised. */
	public boolean flipped;
	Insets padding = new Insets(0, 0, 0, 0);

	public void setPadding(Insets padding) {
		this.padding = padding == null ? new Insets(0, 0, 0, 0) : padding;
	}

	public Insets getPadding() {
		return padding;
	}

	public void setBevel(int size, pen topLeftPen, pen bottomRightPen) {
		this.bevel = size;
		this.bevelTopLeft = topLeftPen;
		this.bevelBottomRight = bottomRightPen;
	}

	public void setDividerPen(pen p) {
		this.dividerPen = p;
	}

	public void flip() {
		flipped = !flipped;
	}

	/**
	 * Draws the bevel inside the box: light top and left, dark bottom and right (the other way round
	 * when flipped); pens left null draw white and gray.
	 */
	public void drawBevel(Graphics g, int x, int y, int w, int h) {
		Color light = bevelTopLeft != null && bevelTopLeft.color != null ? bevelTopLeft.color : Color.white;
		Color dark = bevelBottomRight != null && bevelBottomRight.color != null ? bevelBottomRight.color : Color.gray;
		if (flipped) {
			Color swap = light;
			light = dark;
			dark = swap;
		}
		for (int i = 0; i < bevel && i < w / 2 && i < h / 2; i++) {
			g.setColor(light);
			g.drawLine(x + i, y + i, x + w - 1 - i, y + i);
			g.drawLine(x + i, y + i, x + i, y + h - 1 - i);
			g.setColor(dark);
			g.drawLine(x + i, y + h - 1 - i, x + w - 1 - i, y + h - 1 - i);
			g.drawLine(x + w - 1 - i, y + i, x + w - 1 - i, y + h - 1 - i);
		}
	}
}
