package OblaTro;

import java.awt.Color;
import java.awt.Font;

/**
 * A drawing style: colours and a font, built from the *pen[n].color and *pen[n].font settings.
 * The colour text is "r,g,b" (the foreground, also color) or "r,g,b,r,g,b" (foreground, then
 * background). The font text is "name,style,size" (style 0 plain, 1 bold, 2 italic, 3 both);
 * missing parts keep Dialog, plain, 12.
 */
public class pen {
	public Color color;
	public Color foreground;
	public Color background;
	public Font font;
	public int style;

	public pen(String colorSpec, String fontSpec) {
		int[] c = numbers(colorSpec);
		if (c.length >= 3) color = foreground = new Color(c[0] & 255, c[1] & 255, c[2] & 255);
		if (c.length >= 6) background = new Color(c[3] & 255, c[4] & 255, c[5] & 255);
		String name = "Dialog";
		int size = 12;
		if (fontSpec != null && fontSpec.trim().length() > 0) {
			String[] parts = fontSpec.split(",");
			if (parts[0].trim().length() > 0) name = parts[0].trim();
			if (parts.length > 1) style = utils.parseInt(parts[1]) & 3;
			if (parts.length > 2 && utils.parseInt(parts[2]) > 0) size = utils.parseInt(parts[2]);
		}
		font = new_font.getFont(name, style, size);
	}

	public pen(Color foreground, Color background) {
		this.color = this.foreground = foreground;
		this.background = background;
		this.font = new_font.getFont("Dialog", Font.PLAIN, 12);
	}

	public pen copy() {
		pen p = new pen(foreground, background);
		p.color = color;
		p.font = font;
		p.style = style;
		return p;
	}

	static int[] numbers(String spec) {
		if (spec == null || spec.trim().length() == 0) return new int[0];
		String[] parts = spec.split(",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) values[i] = utils.parseInt(parts[i]);
		return values;
	}
}
