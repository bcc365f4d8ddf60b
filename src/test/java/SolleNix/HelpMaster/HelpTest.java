/*
 * Checks the program's own help window, the creation and stopping of the search database, and
 * self-running help jars built in path and merge modes. start() points java.io.tmpdir at the
 * test's folder before starting the program, and close() shuts all windows. The jar tests save
 * through the export options and inspect the manifest and entries. They then run the jar in a
 * separate JVM, look for its window among the X display's windows, and reopen the jar to check
 * that its options were read back.
 */
package SolleNix.HelpMaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.help.DefaultHelpBroker;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help viewer, the search database and executable help jars.
 */
class HelpTest {
	@TempDir Path tmp;
	HelpMaster hm;
	File project;

	@BeforeEach void start() throws Exception {
		// Jar projects are unpacked and built in the test's own temporary folder.
		System.setProperty("java.io.tmpdir", tmp.toString());
		project = UI.project(tmp.resolve("sample").toFile());
		hm = UI.start(tmp.resolve("home").toFile());
	}

	@AfterEach void close() {
		UI.closeAll();
	}

	static boolean showing(String title) {
		for (Frame f : Frame.getFrames()) {
			// Only a frame that is showing and has exactly this title counts.
			if (f.isShowing() && title.equals(f.getTitle())) return true;
		}
		return false;
	}

	@Test void helpButtonAndF1ShowTheIntroduction() {
		UI.edt(() -> StartTest.button(hm, "HelpMaster help").doClick());
		UI.waitFor(() -> showing("HelpMaster Help"));
		// The introduction's map ID follows the same path-to-ID pattern as html/introduction.html.
		assertEquals("html_introduction_html", UI.edt(() -> hm.hmhelp.getHelpBroker().getCurrentID().getIDString()));
		// Closed, the window is disposed and keeps no program running; F1 shows that same window again.
		Window w = UI.edt(() -> ((DefaultHelpBroker)hm.hmhelp.getHelpBroker()).getWindowPresentation().getHelpWindow());
		UI.edt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		assertFalse(UI.edt(() -> w.isDisplayable()));
		UI.edt(() -> {
			JComponent c = (JComponent)hm.appframe.getContentPane();
			// F1 is fired through the content pane's key binding rather than through a real key
			// press.
			c.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0)).actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, null));
		});
		UI.waitFor(() -> w.isShowing());
	}

	@Test void viewHelpShowsFolderAndJarProjects() throws Exception {
		UI.open(hm, project);
		UI.perform(hm, "va");
		UI.waitFor(() -> showing("Sample Help"));
		UI.closeAll();
		File jar = tmp.resolve("jars/jarred.jar").toFile();
		jar.getParentFile().mkdirs();
		ProjectTest.jar(project, jar, new Manifest());
		// The folder's title is changed after jarring, so a Sample Help window at the end can only
		// come from the jar.
		Files.writeString(new File(project, "helpset.hs").toPath(), Files.readString(new File(project, "helpset.hs").toPath()).replace("Sample Help", "Folder Help"));
		hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, jar);
		UI.perform(hm, "va");
		UI.waitFor(() -> showing("Sample Help"));
	}

	@Test void searchDatabaseIsCreatedAndCanBeStopped() throws Exception {
		// A help set without a search view gets one.
		File hs = new File(project, "helpset.hs");
		// The lazy .*? removes only the Search view element, up to its own closing tag.
		Files.writeString(hs.toPath(), Files.readString(hs.toPath()).replaceAll("<view><name>Search</name>.*?</view>", ""));
		UI.open(hm, project);
		UI.perform(hm, "da");
		// Waits until the button carries the stop tooltip, which shows that indexing has begun.
		UI.waitFor(() -> "Stop creating the search database".equals(StartTest.button(hm, "Stop creating the search database").getToolTipText()));
		UI.click("OK");
		assertTrue(new File(project, "JavaHelpSearch/DOCS").isFile());
		UI.edt(() -> {
			// Row 3 of the views table is the added search view, with its class and the database
			// folder.
			assertEquals("javax.help.SearchView", hm.vp.viewmodel.getValueAt(3, 4));
			assertEquals("JavaHelpSearch", hm.vp.viewmodel.getValueAt(3, 5));
			assertEquals("Create the search database", StartTest.button(hm, "Create the search database").getToolTipText());
		});
		// While an indexer runs, the button asks to stop it.
		Process running = new ProcessBuilder("sleep", "60").start();
		// With dbp set to a running process, da offers to stop it, and Yes must end that process
		// within ten seconds.
		hm.dbp = running;
		UI.perform(hm, "da");
		UI.click("Yes");
		assertTrue(running.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
	}

	/**
	 * Chooses the panel's options as a user does, saves the project as a new jar, and returns it.
	 */
	File saveSelfHelp(boolean merge, String name) {
		UI.edt(() -> {
			// Checking self help chooses merge mode.
			hm.exp.selfhelp.doClick();
			if (!merge) hm.exp.usepath.doClick();
			// copy is selected so the libraries land beside the jar, which
			// pathModeJarRunsWithItsJarsBeside checks.
			if (!merge) hm.exp.copy.setSelected(true);
		});
		File dir = tmp.resolve(name).toFile();
		dir.mkdirs();
		File jar = new File(dir, name + ".jar");
		UI.perform(hm, "saa");
		UI.choose(jar);
		UI.waitFor(() -> hm.appframe.getTitle().endsWith(jar.getName()) && "Ready".equals(hm.message.getText()));
		return jar;
	}

	/**
	 * Starts the jar with java -jar in its folder and waits for the viewer's window.
	 */
	static void runs(File jar) throws Exception {
		// The jar runs on the JVM that runs the tests, started in the jar's folder so a relative
		// Class-Path finds the libraries there; the output goes to a log one folder up.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getName())
			.directory(jar.getParentFile()).redirectErrorStream(true).redirectOutput(new File(jar.getParentFile().getParentFile(), jar.getName() + ".log")).start();
		try {
			long end = System.currentTimeMillis() + 30000;
			boolean shown = false;
			// Polls every 200 ms for up to 30 s and stops early if the process exits; xwininfo
			// lists the title of every window on the X display.
			while (!shown && p.isAlive() && (System.currentTimeMillis() < end)) {
				Process x = new ProcessBuilder("xwininfo", "-root", "-tree").start();
				shown = new String(x.getInputStream().readAllBytes()).contains("\"Sample Help\"");
				UI.sleep(200);
			}
			assertTrue(shown, "the help window of " + jar);
		} finally {
			// The viewer is killed whether its window showed or not.
			p.destroy();
		}
	}

	@Test void pathModeJarRunsWithItsJarsBeside() throws Exception {
		UI.open(hm, project);
		File jar = saveSelfHelp(false, "pathjar");
		try (JarFile j = new JarFile(jar)) {
			Attributes a = j.getManifest().getMainAttributes();
			assertEquals("helpset.hs", a.getValue("Helpset"));
			assertEquals("SolleNix.Custom.QuickHelp", a.getValue(Attributes.Name.MAIN_CLASS));
			// Class-Path is a space-separated list, compared as a set so that the order of the
			// entries does not matter.
			assertEquals(Set.of("QuickHelp.jar", "jhall.jar", "BrowserLauncher2.jar"), new HashSet<>(Arrays.asList(a.getValue(Attributes.Name.CLASS_PATH).split(" "))));
			assertTrue(j.getEntry("html/intro.html") != null);
		}
		for (String lib : new String[] {"QuickHelp.jar", "jhall.jar", "BrowserLauncher2.jar"}) assertTrue(new File(jar.getParentFile(), lib).isFile(), lib);
		runs(jar);
		UI.closeAll();
		hm = UI.start(tmp.resolve("home").toFile());
		// Reopening the saved jar must restore the options it was saved with.
		UI.open(hm, jar);
		UI.edt(() -> {
			assertTrue(hm.exp.selfhelp.isSelected());
			assertTrue(hm.exp.usepath.isSelected());
		});
	}

	@Test void mergeModeJarRunsAlone() throws Exception {
		UI.open(hm, project);
		File jar = saveSelfHelp(true, "mergejar");
		try (JarFile j = new JarFile(jar)) {
			Attributes a = j.getManifest().getMainAttributes();
			assertEquals("SolleNix.Custom.EmbeddedClassLoader", a.getValue(Attributes.Name.MAIN_CLASS));
			assertEquals("SolleNix.Custom.QuickHelp", a.getValue("HWCEmbeddedCL_MainClass"));
			// Every Class-Path library must be an entry inside the jar itself, more than 1000
			// bytes in size.
			for (String lib : a.getValue(Attributes.Name.CLASS_PATH).split(" ")) assertTrue(j.getEntry(lib).getSize() > 1000, lib);
		}
		File alone = tmp.resolve("alone").toFile();
		alone.mkdirs();
		File copy = new File(alone, jar.getName());
		Files.copy(jar.toPath(), copy.toPath());
		// The copy is alone in its folder, so running it shows it needs no jars beside it.
		assertEquals(1, alone.list().length);
		runs(copy);
		UI.closeAll();
		hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, jar);
		UI.edt(() -> {
			assertTrue(hm.exp.selfhelp.isSelected());
			assertTrue(hm.exp.usemerge.isSelected());
			assertFalse(hm.exp.usepath.isSelected());
		});
	}
}
