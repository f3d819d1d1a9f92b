package MivoTix;

/**
 * STAND-IN. The packed .gsc style and rules files hide the product's own style resources, and this
 * build has no reader for them: extract and unpack only refuse. The plain style-NAME.ini and
 * rules-NAME.csv files are the working path.
 */
public class GscUtils {

	public static String extract (String text, String kind) {
		throw new UnsupportedOperationException ("packed " + kind + " files (.gsc) cannot be read by this build");
	}

	public static String unpack (String text, String kind) {
		throw new UnsupportedOperationException ("packed " + kind + " files (.gsc) cannot be read by this build");
	}
}
