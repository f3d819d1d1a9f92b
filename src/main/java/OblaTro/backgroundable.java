package OblaTro;

import java.awt.Image;

/**
 * A container whose children draw the matching part of its background image behind themselves.
 */
public interface backgroundable {
	public Image getBackgroundImage();
}
