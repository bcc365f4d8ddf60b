package SolleNix.Custom.X;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for X11 desktops.
 */
public class XUtils {
	
	/**
	 * Opens the file with the desktop's opener, xdg-open, and returns its process.
	 */
	public static Process open(File f) throws IOException {
		return Runtime.getRuntime().exec(new String[] {"xdg-open", f.getPath()}, null, f.getAbsoluteFile().getParentFile());
	}
}
