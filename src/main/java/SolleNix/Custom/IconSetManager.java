package SolleNix.Custom;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon sets, one subfolder of a folder each, holding one PNG file per icon name. Icons made here
 * paint from the set selected at the time they are painted.
 */
public class IconSetManager {
	File folder;
	String[] sets;
	String selected;
	Map<String, ImageIcon> cache = new HashMap<String, ImageIcon>();
	
	/**
	 * selectedSet names the set to start with; null or an unknown name selects the first set. The
	 * second and last arguments are not read.
	 * @throws IOException when the folder holds no icon set
	 */
	public IconSetManager(File folder, Object unused, String selectedSet, Object unused2) throws IOException {
		this.folder = folder;
		File[] dirs = folder.listFiles(File::isDirectory);
		if ((dirs == null) || (dirs.length == 0)) throw new IOException("No icon set in " + folder);
		sets = new String[dirs.length];
		for (int i = 0; i < dirs.length; i++) sets[i] = dirs[i].getName();
		Arrays.sort(sets);
		selected = Arrays.asList(sets).contains(selectedSet) ? selectedSet : sets[0];
	}
	
	/**
	 * An icon of the image's own size.
	 */
	public Icon createIcon(String name) {
		return createIcon(name, -1);
	}
	
	/**
	 * An icon scaled to size by size pixels.
	 */
	public Icon createIcon(final String name, final int size) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Image image = getImage(name).getImage();
				g.drawImage(image, x, y, getIconWidth(), getIconHeight(), c);
			}
			public int getIconWidth() {
				return (size > 0) ? size : Math.max(getImage(name).getIconWidth(), 0);
			}
			public int getIconHeight() {
				return (size > 0) ? size : Math.max(getImage(name).getIconHeight(), 0);
			}
		};
	}
	
	ImageIcon getImage(String name) {
		String key = selected + "/" + name;
		ImageIcon icon = cache.get(key);
		if (icon == null) {
			icon = new ImageIcon(new File(folder, key + ".png").getPath());
			cache.put(key, icon);
		}
		return icon;
	}
	
	/**
	 * One action per set, named by the set; performing it selects that set.
	 */
	public Action[] getAvailableIcons() {
		Action[] actions = new Action[sets.length];
		for (int i = 0; i < sets.length; i++) {
			final String set = sets[i];
			actions[i] = new AbstractAction(set) {
				public void actionPerformed(ActionEvent e) {
					selected = set;
				}
			};
		}
		return actions;
	}
	
	public String getSelectedIconSet() {
		return selected;
	}
}
