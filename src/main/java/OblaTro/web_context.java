package OblaTro;

import java.awt.Image;
import java.net.URL;

/**
 * What the program that shows the screens hands to the styler: where style files, images and
 * fonts are found, and how an image is fetched.
 */
public interface web_context {
	public URL getBaseUrl();

	public Image getImage(URL url);
}
