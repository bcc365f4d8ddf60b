package SolleNix.Custom;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Small static helpers shared by the SolleNix programs.
 */
public class SolleNixUtils {
	
	/**
	 * The folder that holds the class file of the given class. The class must be loaded from a
	 * class folder, not from a jar.
	 */
	public static File getClassDirectory(Class<?> c) {
		URL url = c.getResource(c.getSimpleName() + ".class");
		try {
			return new File(url.toURI()).getParentFile();
		} catch (URISyntaxException e) {
			return new File(url.getPath()).getParentFile();
		}
	}
	
	/**
	 * Drains the output and error streams of the process on daemon threads, so that it never
	 * blocks on a full pipe. The output is copied to out, or dropped when out is null.
	 */
	public static void readOutput(Process p, OutputStream out) {
		drain(p.getInputStream(), out);
		drain(p.getErrorStream(), out);
	}
	
	private static void drain(final InputStream is, final OutputStream out) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
						if (out != null) {
							synchronized (out) {
								out.write(buffer, 0, n);
							}
						}
					}
				} catch (Exception e) {
				} finally {
					try {is.close();} catch (Exception e) {}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * The path of f relative to base, with the platform's separator, or null when f is not base
	 * or a file under it. f equal to base gives "".
	 */
	public static String getRelativePath(File base, File f) {
		if ((base == null) || (f == null)) return null;
		String b = base.getAbsoluteFile().toPath().normalize().toString();
		String p = f.getAbsoluteFile().toPath().normalize().toString();
		if (p.equals(b)) return "";
		if (!b.endsWith(File.separator)) b += File.separator;
		return p.startsWith(b) ? p.substring(b.length()) : null;
	}
	
	/**
	 * The extension patterns of a file name, longest first: "a.tar.gz" gives "*.tar.gz" and
	 * "*.gz". A name without a dot gives none.
	 */
	public static String[] extractExtensions(String name) {
		List<String> exts = new ArrayList<String>();
		for (int i = name.indexOf('.'); i != -1; i = name.indexOf('.', i + 1)) {
			exts.add("*" + name.substring(i));
		}
		return exts.toArray(new String[exts.size()]);
	}
	
	/**
	 * Enables or disables the container and everything in it.
	 */
	public static void enableContainer(Container c, boolean enabled) {
		c.setEnabled(enabled);
		for (Component child : c.getComponents()) {
			if (child instanceof Container) {
				enableContainer((Container)child, enabled);
			} else {
				child.setEnabled(enabled);
			}
		}
	}
}
