/*
 * Draws a fixed-height AWT status bar: an optional prefix image, two selectable 16-pixel icons,
 * etched separators, an optional embedded component with a label, a status string and an optional
 * suffix image. Callers set it up through the setters, the pen methods or copySettings from
 * another panel, then position it with setGeometry. paint recomputes the whole layout on every
 * repaint, and resizes, shows or hides the embedded component as space allows. paint also records
 * the horizontal span of the status text, which mouseUp uses either to clear custom text back to
 * the default or to forward a "show" event to target.
 */
package MivoTix;

import OblaTro.new_font;
import OblaTro.pen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

//################################################
//###                CommandStatusPanel
//################################################

public class CommandStatusPanel extends Panel {
	/**
	 * Icon painted in the first 16-pixel slot, taken from primaryImages by setImages, copySettings
	 * or selectPrimaryImage.
	 */
	private Image currentImage;
	/**
	 * Icon painted in the second slot, taken from secondaryImages; setImages and copySettings
	 * start it on index 1, not 0.
	 */
	private Image currentAltImage;
	public Component innerComponent;
	private String text = "";
	/**
	 * textLeft and textRight are written by paint and give the x-span that mouseUp treats as
	 * clickable text; both stay 0 until the first paint.
	 */
	private int textLeft;
	private int textRight;
	private String defaultText = "";
	/**
	 * When false, paint draws nothing over the panel background.
	 */
	private boolean visible = true;
	public Component target;
	/**
	 * Lower bound for the text start, used only in fill-width layout without an embedded
	 * component.
	 */
	private int minTextX;
	/**
	 * Width within which align '1' right-aligns and '2' centres the text; any other align value
	 * leaves the text left-aligned.
	 */
	private int alignWidth;
	private char align = '0';
	private boolean fillWidth = false;
	/**
	 * Height used for vertical centring; setGeometry forces the panel's height to this value.
	 */
	public int barHeight = 26;
	private Font font;
	private Color textColor = Color.black;
	private Color backColor = Color.lightGray;
	private Color shadowColor = Color.gray;
	private Color highlightColor = Color.white;
	private Font componentFont;
	private Color componentBackColor = Color.white;
	private Color componentTextColor = Color.black;
	/**
	 * Label drawn before the embedded component; paint fills it from defaultLabel when it is null,
	 * so a later setDefaultLabel does not replace it.
	 */
	public String componentLabel;
	/**
	 * Drawn in the component area when no component is set, except in fill-width layout.
	 */
	public String fallbackText;
	private String defaultLabel = "Command";
	private Image primaryImages[] = new Image[2];
	private Image secondaryImages[] = new Image[2];
	private Image prefixImage;
	private Image suffixImage;

//################################################
//###
//###         CommandStatusPanel
//###          Construction
//###
//################################################

	public CommandStatusPanel () {
		// A null layout is needed because paint places the embedded component itself with reshape.
		this.setLayout (null);
		this.setBackground (backColor);
		font = new_font.getFont ("Dialog", Font.PLAIN, 10);
		componentFont = font;
		this.setFont (font);
	}

//################################################
//###
//###         CommandStatusPanel
//###            Methods
//###
//################################################

	public void setImages (
		Image primaryImages0,
		Image primaryImages1,
		Image secondaryImages0,
		Image secondaryImages1,
		Image prefixImage,
		Image suffixImage
	) {
		this.primaryImages[0] = primaryImages0;
		this.primaryImages[1] = primaryImages1;
		this.secondaryImages[0] = secondaryImages0;
		this.secondaryImages[1] = secondaryImages1;
		// Starts on the first primary and the second secondary image, the same picks as
		// selectPrimaryImage(false) and selectSecondaryImage(true).
		this.currentImage = this.primaryImages[0];
		this.currentAltImage = this.secondaryImages[1];
		this.prefixImage = prefixImage;
		this.suffixImage = suffixImage;
	}
	
	/**
	 * Styling is copied only when non-null (barHeight only when positive), so the source's unset
	 * fields keep this panel's values; geometry, alignment and images are copied unconditionally.
	 * Text, default text, the embedded component, target and visibility are not copied, and the
	 * icon selection is reset as in setImages.
	 */
	public void copySettings (CommandStatusPanel sourcePanel) {
		if (sourcePanel.barHeight > 0) this.barHeight = sourcePanel.barHeight;
		if (sourcePanel.font != null) this.font = sourcePanel.font;
		if (sourcePanel.textColor != null) this.textColor = sourcePanel.textColor;
		if (sourcePanel.backColor != null) {
			this.backColor = sourcePanel.backColor;
			this.setBackground (this.backColor);
		}
		if (sourcePanel.shadowColor != null) this.shadowColor = sourcePanel.shadowColor;
		if (sourcePanel.highlightColor != null) this.highlightColor =
			sourcePanel.highlightColor;
		if (sourcePanel.componentFont != null) this.componentFont =
			sourcePanel.componentFont;
		if (sourcePanel.componentBackColor != null) this.componentBackColor =
			sourcePanel.componentBackColor;
		if (sourcePanel.componentTextColor != null) this.componentTextColor =
			sourcePanel.componentTextColor;
		if (sourcePanel.componentLabel != null) this.componentLabel =
			sourcePanel.componentLabel;
		if (sourcePanel.fallbackText != null) this.fallbackText =
			sourcePanel.fallbackText;
		this.minTextX = sourcePanel.minTextX;
		this.alignWidth = sourcePanel.alignWidth;
		this.align = sourcePanel.align;
		this.fillWidth = sourcePanel.fillWidth;
		this.primaryImages[0] = sourcePanel.primaryImages[0];
		this.primaryImages[1] = sourcePanel.primaryImages[1];
		this.secondaryImages[0] = sourcePanel.secondaryImages[0];
		this.secondaryImages[1] = sourcePanel.secondaryImages[1];
		this.currentImage = this.primaryImages[0];
		this.currentAltImage = this.secondaryImages[1];
		this.prefixImage = sourcePanel.prefixImage;
		this.suffixImage = sourcePanel.suffixImage;
	}

	/**
	 * Call before setGeometry, since the new height reaches the panel's bounds only through the
	 * reshape there; zero or negative values are ignored.
	 */
	public void setBarHeight (int barHeight) {
		if (barHeight > 0) this.barHeight = barHeight;
	}

	public void setGeometry (
		int x, int y,
		int width,
		int minTextX,
		int alignWidth
	) {
		this.minTextX = minTextX;
		this.alignWidth = alignWidth;
		this.reshape (x, y, width, this.barHeight);
	}

	public void setAlignment (char align, char fillWidth) {
		this.align = align;
		// Only the character '1' turns fill-width layout on.
		this.fillWidth = fillWidth == '1';
	}
	
	public void selectPrimaryImage (boolean secondImage) {
		Image oldImage = this.currentImage;
		this.currentImage = this.primaryImages[secondImage ? 1 : 0];
		// Repaints only when a different image object is selected.
		if (this.currentImage != oldImage) this.repaint ();
	}

	public void selectSecondaryImage (boolean secondImage) {
		Image oldImage = this.currentAltImage;
		this.currentAltImage = this.secondaryImages[secondImage ? 1 : 0];
		if (this.currentAltImage != oldImage) this.repaint ();
	}

	/**
	 * Font and text color take effect on the next paint; only the background is applied to the
	 * panel at once.
	 */
	public void applyMainPen (pen p) {
		if (p == null) return;
		this.font = p.font;
		this.textColor = p.foreground;
		this.backColor = p.background;
		this.setBackground (this.backColor);
	}

	public void applyComponentPen (pen p) {
		if (p == null) return;
		// Affects only components passed to setComponent afterwards; a component already embedded
		// keeps its font and colors.
		this.componentFont = p.font;
		this.componentTextColor = p.foreground;
		this.componentBackColor = p.background;
	}

	public void applyShadowPen (pen p) {
		if (p == null) return;
		// The pen's foreground and background become the dark and light halves of each two-pixel
		// separator.
		this.shadowColor = p.foreground;
		this.highlightColor = p.background;
	}

	public void setComponentShown (boolean isVisible) {
		// Returns early when the state is unchanged, skipping redundant show, hide and repaint
		// calls.
		if (isVisible == this.visible) return;
		this.visible = isVisible;
		if (this.innerComponent != null) {
			if (isVisible) this.innerComponent.show ();
			else this.innerComponent.hide ();
		}
		this.repaint ();
	}
	
	/**
	 * Does not repaint. Null or blank input falls back to the default text, and the stored value
	 * is then the same object as defaultText, which the identity tests in mouseUp rely on.
	 */
	public void setText (String text) {
		if (text == null) text = "";
		text = text.trim ();
		if (text.length () == 0) text = this.defaultText;
		this.text = text;
	}
	
	public void setDefaultText (String defaultText) {
		if (defaultText == null) defaultText = "";
		defaultText = defaultText.trim ();
		this.defaultText = defaultText;
		// Also replaces whatever text is currently shown.
		this.text = defaultText;
	}

	public void setComponent (Component inner) {
		// Only one embedded component is kept; the previous one is removed from the panel first.
		if (this.innerComponent != null) this.remove (this.innerComponent);
		this.innerComponent = inner;
		if (inner != null) {
			// Starts hidden; paint shows it once its computed width exceeds 20 pixels.
			inner.hide ();
			inner.setFont (this.componentFont);
			inner.setBackground (this.componentBackColor);
			inner.setForeground (this.componentTextColor);
			this.add (inner);
		}
	}
	
	public void setDefaultLabel (String label) {
		if (label == null) return;
		this.defaultLabel = label;
	}

	public boolean mouseUp (Event e, int x, int y) {
		// Only meta-modified releases are handled here (AWT 1.0 also flags right-button clicks
		// this way), and they are consumed even outside the text span.
		if ((e.modifiers  & Event.META_MASK) != 0) {
			if (x > this.textLeft  &&  x < this.textRight) {
				// Custom text showing: clear it back to the default. Non-empty default showing:
				// pass the event to target with arg "show".
				if (this.text.length () > 0  &&  this.text != this.defaultText) {
					this.setText (null);
					this.repaint ();
				}
				else if (this.text == this.defaultText  &&
					this.defaultText.length () > 0  &&
					this.target != null) {
					e.arg = "show";
					this.target.handleEvent (e);
				}
			}
			return true;
		}
		return super.mouseUp (e, x, y);
	}
	
	public void paint (Graphics g) {
		if (!this.visible) return;
		int textX = 0;
		int padding = 2;
		int imageSize = 16;
		int gap = 4;
		int x = 0;
		int width = this.size ().width;
		int prefixWidth = this.prefixImage == null ? 0 :
			this.prefixImage.getWidth (null);
		int suffixWidth = this.suffixImage == null ? 0 :
			this.suffixImage.getWidth (null);
		// Space between prefix and suffix images; the status section starts at the midpoint of
		// what remains of it.
		int regionWidth = width - prefixWidth - suffixWidth;
		FontMetrics metrics = g.getFontMetrics (this.font);
		FontMetrics innerMetrics = g.getFontMetrics (this.componentFont);
		int textHeight = metrics.getHeight ();
		int textBaseline = metrics.getLeading () + metrics.getAscent ();
		int innerHeight = innerMetrics.getHeight ();
		// The embedded component gets three pixels above and below its font height.
		int boxHeight = innerHeight + 6;
		// Vertical centring in barHeight: with the default 26 and 16-pixel icons, top is 5.
		int top = (this.barHeight - imageSize) / 2;
		int y = (this.barHeight - textHeight) / 2 + textBaseline;
		int componentY = (this.barHeight - boxHeight) / 2;

		g.setFont (this.font);
		if (this.prefixImage != null) {
			g.drawImage (this.prefixImage, x, 0, this.backColor, this);
		}
		// Layout advances x from left to right. With no prefix image the first icon sits at 6, the
		// second at 26, the separator lines at 46 and 47, leaving x at 48.
		x = x + prefixWidth + gap + padding;
		if (this.currentImage != null) {
			g.drawImage (this.currentImage, x, top, this.backColor, this);
		}
		x = x + imageSize + gap;
		if (this.currentAltImage != null) {
			g.drawImage (this.currentAltImage, x, top, this.backColor, this);
		}
		x = x + imageSize + gap;
		g.setColor (this.shadowColor);
		g.drawLine (x, 0, x, this.barHeight - 2);
		x++;
		g.setColor (this.highlightColor);
		g.drawLine (x, 0, x, this.barHeight - 2);
		x++;
		// Fill-width layout skips the component area and the second separator; the text starts 8
		// pixels past the first separator, or at minTextX if that is further right.
		if (this.fillWidth  &&  this.innerComponent == null) {
			textX = x + 2 * gap;
			if (this.minTextX > textX) textX = this.minTextX;
		}
		else {
			// Example: width 400, no prefix or suffix, x 48 gives textX 48 + 352/2 = 224, with the
			// component area starting at 56.
			textX = x + (regionWidth - x) / 2;
			int componentX = x + 2 * gap;
			if (this.innerComponent == null) {
				g.setColor (this.textColor);
				if (this.fallbackText != null) {
					g.drawString (this.fallbackText, componentX, y);
				}
			} // *** <<< #end-if: if (this.innerComponent == null)
			else {
				if (this.componentLabel == null) {
					this.componentLabel = this.defaultLabel;
				}
				int labelWidth =
					metrics.stringWidth (this.componentLabel);
				// The label is drawn only if the area exceeds four label widths plus 8; with
				// labelWidth 50 the 168-pixel area above is too narrow, so the component gets 224
				// - 56 - 8 = 160 pixels.
				if (textX - componentX > labelWidth * 4 + 2 * gap) {
					g.setColor (this.textColor);
					if (this.innerComponent != null) {
						g.drawString (this.componentLabel, componentX, y);
					}
					componentX = componentX + labelWidth + gap;
				}
				int componentWidth = textX - componentX - 2 * gap;
				if (componentWidth > 0) {
					this.innerComponent.reshape (
						componentX, componentY, componentWidth, boxHeight);
				}
				// Components 20 pixels wide or narrower are hidden instead of squeezed.
				if (componentWidth > 20) this.innerComponent.show ();
				else this.innerComponent.hide ();
			} // *** <<< #end-else: ... else of if (this.innerComponent == null)
			// Second etched separator at the section boundary; the text starts 8 pixels to its
			// right.
			x = textX;
			g.setColor (this.shadowColor);
			g.drawLine (x, 0, x, this.barHeight - 2);
			x++;
			g.setColor (this.highlightColor);
			g.drawLine (x, 0, x, this.barHeight - 2);
			x++;
			textX = x + 2 * gap;
		} // *** <<< #end-else: ... else of if (this.fillWidth)
		int statusWidth = metrics.stringWidth (this.text);
		int alignOffset = 0;
		switch (this.align) {
			case '1':
				alignOffset = this.alignWidth - statusWidth;
				break;
			case '2':
				alignOffset = (this.alignWidth - statusWidth) / 2;
				break;
		}
		// Text wider than alignWidth falls back to left alignment instead of starting left of
		// textX.
		if (alignOffset < 0) alignOffset = 0;
		textX += alignOffset;
		g.setColor (this.textColor);
		g.drawString (this.text, textX, y);
		// The clickable span runs from the text start up to the suffix image, not just to the end
		// of the text.
		this.textLeft = textX;
		int suffixX = width - suffixWidth;
		this.textRight = suffixX;
		if (this.suffixImage != null) {
			g.drawImage (this.suffixImage, suffixX, 0, this.backColor, this);
		}
		suffixX += suffixWidth;
	}
}
