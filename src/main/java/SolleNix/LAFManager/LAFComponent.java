package SolleNix.LAFManager;

import SolleNix.Custom.I18NManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Chooses the look and feel of a frame. Look and feels of jars in the given folder can be
 * installed through swing.properties; their classes are loaded from there.
 */
public class LAFComponent {
	JFrame frame;
	ClassLoader loader;
	
	/**
	 * Applies lookAndFeel, a class name as getCurrentLookAndFeel gives it; null, or one that
	 * cannot be loaded, leaves the current one. locale, when given, is the default locale of
	 * Swing's own texts.
	 */
	public LAFComponent(File folder, String locale, String lookAndFeel) {
		List<URL> jars = new ArrayList<URL>();
		File[] files = (folder == null) ? null : folder.listFiles();
		if (files != null) {
			for (File f : files) {
				try {
					if (f.getName().toLowerCase().endsWith(".jar")) jars.add(f.toURI().toURL());
				} catch (Exception e) {}
			}
		}
		loader = new URLClassLoader(jars.toArray(new URL[jars.size()]), getClass().getClassLoader());
		UIManager.put("ClassLoader", loader);
		if (locale != null) JComponent.setDefaultLocale(I18NManager.parseLocale(locale));
		if (lookAndFeel != null) setLookAndFeel(lookAndFeel);
	}
	
	boolean setLookAndFeel(String name) {
		try {
			// The JDK's own are set by name, as java.desktop does not export all their packages;
			// those of the folder come through the jar loader.
			try {
				UIManager.setLookAndFeel(name);
			} catch (ClassNotFoundException e) {
				UIManager.setLookAndFeel((LookAndFeel)loader.loadClass(name).getDeclaredConstructor().newInstance());
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The frame that a choice from the menu updates.
	 */
	public void setFrame(JFrame frame) {
		this.frame = frame;
	}
	
	/**
	 * One radio item per installed look and feel. Choosing one switches the look and feel, updates
	 * the frame, then calls the listener.
	 */
	public JMenu getLookAndFeelMenu(final ActionListener listener) {
		JMenu menu = new JMenu("Look and Feel");
		ButtonGroup group = new ButtonGroup();
		for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(info.getName());
			item.setSelected(info.getClassName().equals(getCurrentLookAndFeel()));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!setLookAndFeel(info.getClassName())) return;
					if (frame != null) SwingUtilities.updateComponentTreeUI(frame);
					if (listener != null) listener.actionPerformed(e);
				}
			});
			group.add(item);
			menu.add(item);
		}
		return menu;
	}
	
	/**
	 * The class name of the look and feel in use.
	 */
	public String getCurrentLookAndFeel() {
		return UIManager.getLookAndFeel().getClass().getName();
	}
}
