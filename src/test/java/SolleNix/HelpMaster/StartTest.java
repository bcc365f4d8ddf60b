/*
 * Starts HelpMaster in several ways and checks the window it builds, the look-and-icons popup, the
 * Apple window menu, and the settings that survive an exit and a new start. Tests point the
 * program at a temporary home folder, change a setting through the window, exit, start again with
 * the same home and compare what comes back. The helpers find tool bar buttons by tooltip, the
 * showing popup, a submenu by its text, and every component of a type in a container tree.
 */
package SolleNix.HelpMaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting the program, its look, and what it keeps from one start to the next.
 */
class StartTest {
	@TempDir Path tmp;

	@AfterEach void close() {
		UI.closeAll();
	}

	/**
	 * Searches every tool bar of the program, not only the main one, for a button whose tooltip
	 * matches exactly; a missing button fails the test.
	 */
	static JButton button(HelpMaster hm, String tooltip) {
		for (JToolBar t : hm.toolbars) {
			for (java.awt.Component c : t.getComponents()) {
				if ((c instanceof JButton) && tooltip.equals(((JButton)c).getToolTipText())) return (JButton)c;
			}
		}
		throw new AssertionError("no button " + tooltip);
	}

	/**
	 * The popup of the look-and-icons button, shown.
	 */
	static JPopupMenu popup(HelpMaster hm) {
		UI.edt(() -> button(hm, "Look and icons").doClick());
		return UI.edt(() -> findPopup());
	}

	/**
	 * Returns the first popup that is showing, in the order of Window.getWindows; hidden popups
	 * are passed over.
	 */
	static JPopupMenu findPopup() {
		for (Window w : Window.getWindows()) {
			JPopupMenu p = UI.find(w, JPopupMenu.class, null);
			if ((p != null) && p.isShowing()) return p;
		}
		throw new AssertionError("no popup");
	}

	/**
	 * Only direct children of the popup are searched; null means no such menu.
	 */
	static JMenu menu(JPopupMenu p, String text) {
		for (java.awt.Component c : p.getComponents()) {
			if ((c instanceof JMenu) && text.equals(((JMenu)c).getText())) return (JMenu)c;
		}
		return null;
	}

	@Test void mainOpensTheWindow() throws Exception {
		// main takes no home argument, so the test folder is given through user.home.
		System.setProperty("user.home", tmp.toString());
		HelpMaster.main(new String[0]);
		List<Frame> frames = new ArrayList<>();
		// The frame list is rebuilt on every poll, and the wait ends once exactly one frame is
		// showing.
		UI.waitFor(() -> {
			frames.clear();
			for (Frame f : Frame.getFrames()) if (f.isShowing()) frames.add(f);
			return frames.size() == 1;
		});
		UI.edt(() -> {
			Frame f = frames.get(0);
			assertEquals("HelpMaster", f.getTitle());
			List<String> tabs = new ArrayList<>();
			for (JTabbedPane p : all(f, JTabbedPane.class)) {
				for (int i = 0; i < p.getTabCount(); i++) tabs.add(p.getTitleAt(i));
			}
			assertEquals(List.of("Helpset", "Map IDs", "Views", "Presentations", "Subhelpsets", "Mime viewers",
				"Table of contents", "Index", "Glossary", "Generic XML"), tabs);
			// The main tool bar, the file panel's, the four tree bars and the tables' bars.
			assertEquals(10, ((JToolBar)all(f, JToolBar.class).get(0)).getComponentCount());
			// At least 12 in total, without fixing how many the tables add.
			assertTrue(all(f, JToolBar.class).size() >= 12);
			assertEquals(1, all(f, FileViewPanel.class).size());
			assertEquals(1, all(f, ExecPanel.class).size());
		});
	}

	/**
	 * Depth first: a match is added before its own children are searched, so get(0) in the test
	 * above is the outermost, first tool bar.
	 */
	static <T extends java.awt.Component> List<T> all(java.awt.Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof java.awt.Container) found.addAll(all((java.awt.Container)child, type));
		}
		return found;
	}

	@Test void lookAndFeelIsSwitchedAndKept() throws Exception {
		File home = tmp.toFile();
		// Metal is set first so the switch to Motif shows as a change.
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		HelpMaster hm = UI.start(home);
		JPopupMenu p = popup(hm);
		// One of the JDK's own, in a package that java.desktop does not export.
		String motif = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
		JMenuItem item = UI.edt(() -> {
			for (java.awt.Component c : menu(p, "Look and Feel").getMenuComponents()) {
				if ("CDE/Motif".equals(((JMenuItem)c).getText())) return (JMenuItem)c;
			}
			return null;
		});
		UI.edt(() -> item.doClick());
		UI.edt(() -> {
			assertEquals(motif, UIManager.getLookAndFeel().getClass().getName());
			// The window itself is drawn anew in the chosen look.
			assertTrue(hm.mp.helptitle.getUI().getClass().getName().contains("Motif"));
			assertEquals(motif, hm.hmprefs.get("looknfeel", null));
		});
		UI.edt(() -> button(hm, "Exit").doClick());
		// Metal is set again before the second start, so Motif afterwards can only come from the
		// stored choice.
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		UI.start(home);
		assertEquals(motif, UIManager.getLookAndFeel().getClass().getName());
		// The look belongs to the whole JVM, so Metal is restored for later tests.
		UIManager.setLookAndFeel(new MetalLookAndFeel());
	}

	@Test void exitKeepsTheWindowAndTakesOverOldPrefs() throws Exception {
		File home = tmp.toFile();
		// Keys under the old node SolleNix/HelpMaster are moved into hmprefs on start, and the old
		// node is removed.
		Preferences old = Preferences.userRoot().node("SolleNix/HelpMaster");
		old.put("lastimportdir", "/imports");
		old.flush();
		HelpMaster hm = UI.start(home);
		assertEquals("/imports", hm.hmprefs.get("lastimportdir", null));
		assertFalse(Preferences.userRoot().nodeExists("SolleNix/HelpMaster"));
		Rectangle bounds = new Rectangle(40, 30, 1000, 760);
		UI.edt(() -> {
			hm.appframe.setBounds(bounds);
			hm.appframe.validate();
			hm.toppane.setDividerLocation(333);
			hm.mainpane.setDividerLocation(222);
		});
		// The window system reports the new place a moment later.
		UI.waitFor(() -> bounds.equals(hm.appframe.getBounds()));
		UI.edt(() -> button(hm, "Exit").doClick());
		// After Exit the frame is no longer displayable.
		assertFalse(hm.appframe.isDisplayable());
		HelpMaster again = UI.start(home);
		// The new start reopens at the same bounds, with the same divider places and the moved
		// key.
		UI.waitFor(() -> bounds.equals(again.appframe.getBounds()));
		UI.edt(() -> {
			assertEquals(333, again.toppane.getDividerLocation());
			assertEquals(222, again.mainpane.getDividerLocation());
			assertEquals("/imports", again.hmprefs.get("lastimportdir", null));
		});
	}

	/**
	 * With a second icon set and a second messages file beside the program, the popup offers both
	 * menus, and the choices are stored on exit.
	 */
	@Test void iconAndLanguageMenusOfferTheChoices() throws Exception {
		// A first start only tells where appdir is; its frame is disposed before files are added
		// there.
		HelpMaster first = UI.start(tmp.toFile());
		File icons = new File(first.appdir, "icons/second");
		File german = new File(first.appdir, "language/messages_de.properties");
		UI.edt(() -> first.appframe.dispose());
		try {
			icons.mkdirs();
			// The second icon set is a copy of every default icon.
			for (File f : new File(first.appdir, "icons/default").listFiles()) Files.copy(f.toPath(), new File(icons, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// A German messages file with a single key, ready=Fertig.
			Files.writeString(german.toPath(), "ready=Fertig\n");
			HelpMaster hm = UI.start(tmp.resolve("home").toFile());
			JPopupMenu p = popup(hm);
			JMenu iconmenu = UI.edt(() -> menu(p, "Icons"));
			JMenu languagemenu = UI.edt(() -> menu(p, "Language"));
			assertEquals(2, UI.edt(() -> iconmenu.getMenuComponentCount()));
			assertEquals(2, UI.edt(() -> languagemenu.getMenuComponentCount()));
			UI.edt(() -> ((JMenuItem)iconmenu.getMenuComponent(1)).doClick());
			UI.later(() -> ((JMenuItem)languagemenu.getMenuComponent(1)).doClick());
			// Picking the language brings up a dialog that is answered with OK.
			UI.click("OK");
			assertEquals("second", hm.helpmastericons.getSelectedIconSet());
			// Exit stores the chosen icon set and locale.
			UI.edt(() -> hm.exit());
			assertEquals("second", hm.hmprefs.get("iconset", null));
			assertEquals("de", hm.hmprefs.get("locale", null));
			HelpMaster again = UI.start(tmp.resolve("home").toFile());
			// The next start reads the de messages, so the status line says Fertig.
			assertEquals("Fertig", UI.edt(() -> again.message.getText()));
		} finally {
			for (File f : icons.listFiles()) f.delete();
			icons.delete();
			german.delete();
		}
	}

	@Test void appleWindowMenuOpensAndListsWindows() {
		HelpMaster hm = UI.start(tmp.toFile());
		// setApple gives the frame a menu bar whose first menu has two items.
		UI.edt(() -> AppleUtils.setApple(hm));
		JMenu windows = UI.edt(() -> hm.appframe.getJMenuBar().getMenu(0));
		assertEquals(2, UI.edt(() -> windows.getItemCount()));
		UI.edt(() -> windows.getItem(0).doClick());
		// The first item opens a second HelpMaster window, and the menu grows to three items.
		UI.waitFor(() -> windows.getItemCount() == 3);
		UI.edt(() -> {
			int shown = 0;
			for (Frame f : Frame.getFrames()) if (f.isShowing() && "HelpMaster".equals(f.getTitle())) shown++;
			assertEquals(2, shown);
			assertNotEquals(null, windows.getItem(2));
		});
	}
}
