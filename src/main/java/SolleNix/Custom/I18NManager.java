package SolleNix.Custom;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Localized strings read from properties files in one folder: base.properties holds the English
 * strings, and base_xx.properties (base_xx_YY.properties) those of another language. A key missing
 * in a language file is taken from the files it falls back on.
 */
public class I18NManager {
	String base;
	File folder;
	Locale selected;
	Properties strings = new Properties();
	
	/**
	 * locale is a code such as "de" or "de_CH"; null means the platform's locale. The selected
	 * locale is that of the most specific file found for it.
	 */
	public I18NManager(String base, File folder, String locale) {
		this.base = base;
		this.folder = folder;
		Locale wanted = (locale == null) ? Locale.getDefault() : parseLocale(locale);
		selected = Locale.ENGLISH;
		List<String> suffixes = new ArrayList<String>();
		suffixes.add("");
		if (wanted.getLanguage().length() > 0) suffixes.add("_" + wanted.getLanguage());
		if (wanted.getCountry().length() > 0) suffixes.add("_" + wanted.getLanguage() + "_" + wanted.getCountry());
		// General files first, so the more specific ones override their keys.
		for (String suffix : suffixes) {
			File f = new File(folder, base + suffix + ".properties");
			if (!f.isFile()) continue;
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				strings.load(r);
				if (suffix.length() > 0) selected = parseLocale(suffix.substring(1));
			} catch (Exception e) {}
		}
	}
	
	/**
	 * The locale of a code such as "de", "de_CH" or "de_CH_x".
	 */
	public static Locale parseLocale(String code) {
		String[] parts = code.split("_", 3);
		return new Locale(parts[0], (parts.length > 1) ? parts[1] : "", (parts.length > 2) ? parts[2] : "");
	}
	
	/**
	 * A missing key gives the key itself.
	 */
	public String getString(String key) {
		return strings.getProperty(key, key);
	}
	
	/**
	 * The string of key as a MessageFormat pattern, filled with args.
	 */
	public String format(String key, String[] args) {
		return MessageFormat.format(getString(key), (Object[])args);
	}
	
	/**
	 * The locale now selected: the one loaded, or the one last chosen from getAvailableLocales.
	 */
	public Locale getSelectedLocale() {
		return selected;
	}
	
	/**
	 * One action per language file in the folder, named by its language. Its toString() is the
	 * locale code, and performing it selects that locale.
	 */
	public Action[] getAvailableLocales() {
		List<Action> actions = new ArrayList<Action>();
		String[] names = folder.list();
		if (names == null) return new Action[0];
		Arrays.sort(names);
		for (String name : names) {
			if (!name.startsWith(base) || !name.endsWith(".properties")) continue;
			String code = name.substring(base.length(), name.length() - ".properties".length());
			if (code.length() == 0) {
				code = Locale.ENGLISH.toString();
			} else if (code.startsWith("_")) {
				code = code.substring(1);
			} else {
				continue;
			}
			final Locale l = parseLocale(code);
			actions.add(new AbstractAction(l.getDisplayName(l)) {
				public void actionPerformed(ActionEvent e) {
					selected = l;
				}
				public String toString() {
					return l.toString();
				}
			});
		}
		return actions.toArray(new Action[actions.size()]);
	}
}
