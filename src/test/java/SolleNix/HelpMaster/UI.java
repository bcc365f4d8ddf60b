package SolleNix.HelpMaster;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Drives the program the way a user does: its actions, its dialogs and its file choosers. The
 * program keeps its prefs under a home folder of the test's own.
 */
class UI {
	static final String doctype = "<!DOCTYPE %s PUBLIC \"-//Sun Microsystems Inc.//DTD JavaHelp %s Version 2.0//EN\" \"http://java.sun.com/products/javahelp/%s_2_0.dtd\">\n";

	/**
	 * Starts the program on the event thread with home as the user's home folder.
	 */
	static HelpMaster start(File home) {
		System.setProperty("user.home", home.getPath());
		return edt(() -> new HelpMaster());
	}

	static <T> T edt(Callable<T> c) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(c.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	static void edt(Runnable r) {
		edt(() -> {
			r.run();
			return null;
		});
	}

	/**
	 * Runs r on the event thread without waiting, for actions that open modal dialogs.
	 */
	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * The action bound to a key of the main window (na, oa, sa, saa, da, va, ea).
	 */
	static Action action(HelpMaster hm, String key) {
		return ((JComponent)hm.appframe.getContentPane()).getActionMap().get(key);
	}

	static void perform(HelpMaster hm, String key) {
		later(() -> action(hm, key).actionPerformed(null));
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!edt(() -> condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end) fail("timed out");
			sleep(50);
		}
	}

	static Robot robot;

	static Robot robot() {
		try {
			if (robot == null) robot = new Robot();
		} catch (AWTException e) {
			throw new RuntimeException(e);
		}
		return robot;
	}

	/**
	 * Presses the keys together on the keyboard, as Ctrl+S is pressed, and waits until the
	 * program has handled them.
	 */
	static void keys(int... codes) {
		Robot r = robot();
		for (int c : codes) r.keyPress(c);
		for (int i = codes.length - 1; i >= 0; i--) r.keyRelease(codes[i]);
		r.waitForIdle();
	}

	/**
	 * Types the text on the keyboard, upper case with Shift.
	 */
	static void type(String text) {
		for (char ch : text.toCharArray()) {
			int code = KeyEvent.getExtendedKeyCodeForChar(ch);
			if (Character.isUpperCase(ch)) keys(KeyEvent.VK_SHIFT, code);
			else keys(code);
		}
	}

	/**
	 * Clicks with the mouse in the middle of that area of c.
	 */
	static void mouse(Component c, Rectangle area) {
		// With no window manager, Java may take a window to be at 0,0 while the X server shows it
		// where it was placed; a move by a pixel and back puts it where Java takes it to be.
		edt(() -> {
			Window w = SwingUtilities.getWindowAncestor(c);
			w.setLocation(w.getX() + 1, w.getY());
			w.setLocation(w.getX() - 1, w.getY());
		});
		robot().waitForIdle();
		Point p = edt(() -> c.getLocationOnScreen());
		Robot r = robot();
		r.mouseMove(p.x + area.x + area.width / 2, p.y + area.y + area.height / 2);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		r.waitForIdle();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	/**
	 * The modal dialog showing now, waited for.
	 */
	static JDialog dialog() {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if ((w instanceof JDialog) && w.isShowing() && ((JDialog)w).isModal()) found.set((JDialog)w);
			}
			return found.get() != null;
		});
		return found.get();
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && ((text == null) || ((child instanceof AbstractButton) && text.equals(((AbstractButton)child).getText())))) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container)child, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Waits for a dialog and clicks its button with that text.
	 */
	static void click(String button) {
		JDialog d = dialog();
		AbstractButton b = edt(() -> find(d, AbstractButton.class, button));
		if (b == null) fail("no button " + button);
		later(() -> b.doClick());
		waitFor(() -> !d.isShowing());
	}

	/**
	 * Waits for a file chooser and picks the file in it.
	 */
	static void choose(File f) {
		JDialog d = dialog();
		JFileChooser jfc = edt(() -> find(d, JFileChooser.class, null));
		later(() -> {
			jfc.setSelectedFile(f);
			jfc.approveSelection();
		});
		waitFor(() -> !d.isShowing());
	}

	/**
	 * Opens the project the way the Open button does, and waits until it shows.
	 */
	static void open(HelpMaster hm, File project) {
		perform(hm, "oa");
		choose(project);
		waitFor(() -> hm.appframe.getTitle().endsWith(" - " + project.getName()) && "Ready".equals(hm.message.getText()));
	}

	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/**
	 * A help set in dir: helpset.hs with its map, a TOC, an index, a glossary and a search view,
	 * and two pages, all with the usual JavaHelp DOCTYPE.
	 */
	static File project(File dir) throws IOException {
		write(new File(dir, "helpset.hs"), "<?xml version=\"1.0\"?>\n" + String.format(doctype, "helpset", "HelpSet", "helpset")
			+ "<helpset version=\"2.0\"><title>Sample Help</title><maps><homeID>intro</homeID><mapref location=\"map.jhm\"/></maps>"
			+ "<view><name>TOC</name><label>Contents</label><type>javax.help.TOCView</type><data>toc.xml</data></view>"
			+ "<view><name>Index</name><label>Index</label><type>javax.help.IndexView</type><data>index.xml</data></view>"
			+ "<view><name>Glossary</name><label>Glossary</label><type>javax.help.GlossaryView</type><data>glossary.xml</data></view>"
			+ "<view><name>Search</name><label>Search</label><type>javax.help.SearchView</type><data engine=\"com.sun.java.help.search.DefaultSearchEngine\">JavaHelpSearch</data></view>"
			+ "</helpset>\n");
		write(new File(dir, "map.jhm"), "<?xml version=\"1.0\"?>\n" + String.format(doctype, "map", "Map", "map")
			+ "<map version=\"2.0\"><mapID target=\"intro\" url=\"html/intro.html\"/><mapID target=\"usage\" url=\"html/usage.html\"/></map>\n");
		write(new File(dir, "toc.xml"), "<?xml version=\"1.0\"?>\n" + String.format(doctype, "toc", "TOC", "toc")
			+ "<toc version=\"2.0\"><tocitem text=\"Introduction\" target=\"intro\"><tocitem text=\"Usage\" target=\"usage\"/></tocitem></toc>\n");
		write(new File(dir, "index.xml"), "<?xml version=\"1.0\"?>\n" + String.format(doctype, "index", "Index", "index")
			+ "<index version=\"2.0\"><indexitem text=\"start\" target=\"intro\"/></index>\n");
		write(new File(dir, "glossary.xml"), "<?xml version=\"1.0\"?>\n" + String.format(doctype, "index", "Index", "index")
			+ "<index version=\"2.0\"><indexitem text=\"help set\" target=\"usage\"/></index>\n");
		write(new File(dir, "html/intro.html"), "<html><body><h1>Introduction</h1><p>Sample help about rivers.</p></body></html>\n");
		write(new File(dir, "html/usage.html"), "<html><body><h1>Usage</h1><p>Sample help about mountains.</p></body></html>\n");
		return dir;
	}

	/**
	 * Closes every window the test left open.
	 */
	static void closeAll() {
		edt(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}
}
