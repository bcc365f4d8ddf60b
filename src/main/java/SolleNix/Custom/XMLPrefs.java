package SolleNix.Custom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Preferences kept in an XML file (the XML format of java.util.Properties). Values are held in
 * memory and written by save().
 */
public class XMLPrefs {
	File file;
	Properties values = new Properties();
	
	/**
	 * Reads the file when it exists. A missing or unreadable file gives empty prefs.
	 */
	public XMLPrefs(File file) {
		this.file = file;
		if (file.isFile()) {
			try (InputStream is = new FileInputStream(file)) {
				values.loadFromXML(is);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * The platform's per-user data folder, then appPath and fileName under it: %APPDATA% on
	 * Windows, ~/Library/Application Support on macOS, ~/.local/share elsewhere. A base folder
	 * given in place of the platform's is used as it is.
	 */
	public static File getDataPath(File base, String appPath, String fileName) {
		if (base == null) {
			String os = System.getProperty("os.name").toLowerCase();
			String home = System.getProperty("user.home");
			if (os.startsWith("win") && (System.getenv("APPDATA") != null)) {
				base = new File(System.getenv("APPDATA"));
			} else if (os.startsWith("mac os x")) {
				base = new File(home, "Library/Application Support");
			} else {
				base = new File(home, ".local/share");
			}
		}
		return new File(new File(base, appPath), fileName);
	}
	
	/**
	 * Takes over every value kept by java.util.prefs under root/path. With remove set, that node
	 * is removed afterwards and the prefs are saved, so the values are taken over only once.
	 */
	public static void importPrefs(Preferences root, String path, XMLPrefs into, boolean remove) {
		try {
			if (!root.nodeExists(path)) return;
			Preferences node = root.node(path);
			for (String key : node.keys()) {
				String value = node.get(key, null);
				if (value != null) into.put(key, value);
			}
			if (remove) {
				node.removeNode();
				root.flush();
				into.save();
			}
		} catch (BackingStoreException e) {}
	}
	
	public String get(String key, String def) {
		return values.getProperty(key, def);
	}
	
	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.setProperty(key, value);
		}
	}
	
	/**
	 * A missing value, or one that is not a number, gives def.
	 */
	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(values.getProperty(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
	public void putInt(String key, int value) {
		put(key, String.valueOf(value));
	}
	
	public boolean getBoolean(String key, boolean def) {
		String value = values.getProperty(key);
		return (value == null) ? def : Boolean.parseBoolean(value);
	}
	
	public void putBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}
	
	/**
	 * Writes the prefs to their file, creating its folder first. Failures are ignored.
	 */
	public void save() {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			values.storeToXML(os, null);
		} catch (Exception e) {}
	}
}
