package SolleNix.Custom;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.Manifest;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.WindowPresentation;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a JavaHelp help set in the JavaHelp viewer. As the Main-Class of a help jar it shows the
 * help set that the jar's manifest names in its Helpset attribute, and ends the program when the
 * viewer is closed.
 */
public class QuickHelp {
	HelpSet helpset;
	HelpBroker broker;
	
	/**
	 * The help set named helpset among the loader's resources. With localized set, the variant of
	 * the locale is looked for first (name_de.hs for German) and ".hs" may be left out of the
	 * name; otherwise the name is taken as it is. A null locale means the platform's.
	 * @throws HelpSetException when there is no such help set or it cannot be read
	 */
	public QuickHelp(ClassLoader loader, String helpset, Locale locale, boolean localized) throws HelpSetException {
		if (locale == null) locale = Locale.getDefault();
		URL url = localized ? HelpSet.findHelpSet(loader, helpset, locale) : loader.getResource(helpset);
		if (url == null) throw new HelpSetException("No help set " + helpset);
		this.helpset = new HelpSet(loader, url);
		broker = this.helpset.createHelpBroker();
		// The viewer is disposed when it is closed, so that it keeps no program running; shown
		// again, it opens at its place.
		WindowPresentation wp = ((DefaultHelpBroker)broker).getWindowPresentation();
		wp.createHelpWindow();
		((JFrame)wp.getHelpWindow()).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * The help set named name in the folder. With delegate set, classes that the help set names
	 * (its views) come from this program's loader, else only from the folder.
	 */
	public QuickHelp(File folder, boolean delegate, String name, Locale locale, boolean localized) throws HelpSetException, MalformedURLException {
		this(new URLClassLoader(new URL[] {folder.toURI().toURL()}, delegate ? QuickHelp.class.getClassLoader() : null), name, locale, localized);
	}
	
	public HelpBroker getHelpBroker() {
		return broker;
	}
	
	/**
	 * Opens the viewer, at the help set's home page the first time.
	 */
	public void show() {
		broker.setDisplayed(true);
	}
	
	/**
	 * Shows the help set named by the Helpset attribute of the manifest this class was started
	 * from; closing the viewer ends the program.
	 */
	public static void main(String[] args) throws Exception {
		ClassLoader loader = QuickHelp.class.getClassLoader();
		String name = null;
		Enumeration<URL> manifests = loader.getResources("META-INF/MANIFEST.MF");
		while ((name == null) && manifests.hasMoreElements()) {
			try (InputStream is = manifests.nextElement().openStream()) {
				name = new Manifest(is).getMainAttributes().getValue("Helpset");
			}
		}
		if (name == null) {
			System.err.println("No Helpset attribute in the manifest");
			System.exit(1);
		}
		final QuickHelp qh = new QuickHelp(loader, name, null, true);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				qh.show();
				Window w = ((DefaultHelpBroker)qh.broker).getWindowPresentation().getHelpWindow();
				w.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
					public void windowClosed(WindowEvent e) {
						System.exit(0);
					}
				});
			}
		});
	}
}
