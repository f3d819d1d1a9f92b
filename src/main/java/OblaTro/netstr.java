package OblaTro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a whole resource (file: or http:) at a URL.
 */
public class netstr {
	URL url;

	public netstr(URL url) {
		this.url = url;
	}

	/**
	 * The whole text, decoded with encoding (null: each byte is one character); on any failure the
	 * marker object itself.
	 */
	public String read(String marker, String encoding) {
		try {
			return new String(readAll(), encoding == null ? "ISO-8859-1" : encoding);
		} catch (Exception e) {
			return marker;
		}
	}

	public byte[] readAll() throws Exception {
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
