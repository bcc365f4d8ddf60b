/*
 * Drives the HelpMaster window through its tool bar actions and dialogs to check how projects are
 * opened from folders and jars, saved as folders or jars, started anew, and repaired when their
 * help set fails to load. Each test builds the sample project in its own temporary folder, starts
 * the program with a separate home folder, and points java.io.tmpdir at a folder of its own, so
 * jars unpacked by one test never meet another's. A load or save counts as ended once the frame
 * title names the project and the status message reads Ready. The static helpers at the end build
 * broken or jarred copies of the sample and read back files and dialog buttons.
 */
package SolleNix.HelpMaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Opening, saving and starting projects, from the tool bar's actions.
 */
class ProjectTest {
	/**
	 * Root of each test's files; JUnit makes a fresh one for every test and deletes it afterwards.
	 */
	@TempDir Path tmp;

	/**
	 * Jar projects are unpacked and built under java.io.tmpdir; each test gets its own.
	 */
	@BeforeEach void tmpdir() {
		File t = tmp.resolve("tmpdir").toFile();
		t.mkdirs();
		System.setProperty("java.io.tmpdir", t.getPath());
	}

	@AfterEach void close() {
		UI.closeAll();
	}

	/**
	 * The counts come from the sample project: 2 map entries and 4 views, so a change to that
	 * sample moves these numbers.
	 */
	@Test void openFolderShowsEveryTab() throws Exception {
		File project = UI.project(tmp.resolve("sample").toFile());
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, project);
		UI.edt(() -> {
			assertEquals("Sample Help", hm.mp.helptitle.getText());
			assertEquals("helpset.hs", hm.mp.helpsetpath.getText());
			assertEquals("html/intro.html", hm.mp.startpage.getText());
			assertEquals(2, hm.map.mapmodel.getRowCount());
			assertEquals(4, hm.vp.viewmodel.getRowCount());
			assertEquals("Introduction", ((Element)hm.tp.tocmodel.getChild(hm.tp.tocmodel.getRoot(), 0)).getAttribute("text"));
			assertEquals("start", ((Element)hm.ip.indexmodel.getChild(hm.ip.indexmodel.getRoot(), 0)).getAttribute("text"));
			assertEquals("help set", ((Element)hm.gp.glossarymodel.getChild(hm.gp.glossarymodel.getRoot(), 0)).getAttribute("text"));
			assertEquals(project, hm.fvp.fv.getModel().getRoot());
			// The frame title is the program name, a dash and the opened folder's name, here
			// sample.
			assertEquals("HelpMaster - sample", hm.appframe.getTitle());
		});
	}

	@Test void openJarUnpacksItAndReadsItsManifest() throws Exception {
		File project = UI.project(tmp.resolve("sample").toFile());
		Manifest man = new Manifest();
		man.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The help set path checked below, helpset.hs, is the value given here.
		man.getMainAttributes().putValue("Helpset", "helpset.hs");
		// Two Class-Path entries: QuickHelp.jar matches a default row and lib/extra.jar does not,
		// so the table ends with three default rows plus one, four in all.
		man.getMainAttributes().put(Attributes.Name.CLASS_PATH, "QuickHelp.jar lib/extra.jar");
		// An upper-case suffix: the jar filter, load and save all take it for a jar.
		File jar = jar(project, tmp.resolve("HELP.JAR").toFile(), man);
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		// The chooser's dialog is fetched before a file is picked, so the jar filter can be tried
		// on it first.
		UI.perform(hm, "oa");
		JDialog d = UI.dialog();
		UI.edt(() -> {
			JFileChooser jfc = UI.find(d, JFileChooser.class, null);
			jfc.setFileFilter(hm.jarfilter);
			assertTrue(jfc.accept(jar));
			// A non-jar file of the project, such as map.jhm, is rejected by the same filter.
			assertFalse(jfc.accept(new File(project, "map.jhm")));
		});
		UI.choose(jar);
		// The title carries the jar's file name as given, not the path of the unpacked folder.
		UI.waitFor(() -> hm.appframe.getTitle().equals("HelpMaster - HELP.JAR") && "Ready".equals(hm.message.getText()));
		// The jar is unpacked into a folder named exactly like the jar, inside this test's
		// java.io.tmpdir.
		File unpacked = new File(System.getProperty("java.io.tmpdir"), "HELP.JAR");
		assertTrue(new File(unpacked, "html/intro.html").isFile());
		UI.edt(() -> {
			// hm.temp records the unpacked folder, and the file view is rooted there rather than
			// at the jar.
			assertEquals(unpacked, hm.temp);
			assertEquals(unpacked, hm.fvp.fv.getModel().getRoot());
			assertEquals("Sample Help", hm.mp.helptitle.getText());
			assertEquals("helpset.hs", hm.mp.helpsetpath.getText());
			assertEquals(2, hm.map.mapmodel.getRowCount());
			assertEquals("Introduction", ((Element)hm.tp.tocmodel.getChild(hm.tp.tocmodel.getRoot(), 0)).getAttribute("text"));
			assertTrue(hm.exp.selfhelp.isSelected());
			assertTrue(hm.exp.usepath.isSelected());
			// The default rows plus the manifest's entry that was not one; only the Class-Path
			// entries are checked.
			List<String> checked = new ArrayList<>();
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < hm.exp.jtmodel.getRowCount(); i++) {
				rows.add((String)hm.exp.jtmodel.getValueAt(i, 1));
				if ((Boolean)hm.exp.jtmodel.getValueAt(i, 0)) checked.add((String)hm.exp.jtmodel.getValueAt(i, 1));
			}
			assertEquals(List.of("QuickHelp.jar", "jhall.jar", "BrowserLauncher2.jar", "lib/extra.jar"), rows);
			assertEquals(List.of("QuickHelp.jar", "lib/extra.jar"), checked);
		});
	}

	@Test void saveWritesHelpSetMapAndEveryView() throws Exception {
		File project = UI.project(tmp.resolve("sample").toFile());
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, project);
		UI.edt(() -> {
			hm.mp.helptitle.setText("Edited Help");
			// Fires the field's focus-lost listeners directly, so whatever they do when focus
			// leaves runs without a real focus change; the typed title then reaches the saved
			// helpset.hs as checked below.
			for (FocusListener l : hm.mp.helptitle.getFocusListeners()) l.focusLost(new FocusEvent(hm.mp.helptitle, FocusEvent.FOCUS_LOST));
			// Row 0, column 1 of the map table holds the URL, as the saved map.jhm then shows
			// url="html/start.html".
			hm.map.mapmodel.setValueAt("html/start.html", 0, 1);
		});
		// The view files are gone from the disk, so only the save can bring them back.
		for (String view : new String[] {"toc.xml", "index.xml", "glossary.xml"}) Files.delete(new File(project, view).toPath());
		UI.perform(hm, "sa");
		// read gives an empty string while a file is missing or unreadable, so each contains check
		// simply stays false until the save has written that file.
		UI.waitFor(() -> read(new File(project, "helpset.hs")).contains("<title>Edited Help</title>")
			&& read(new File(project, "map.jhm")).contains("url=\"html/start.html\"")
			&& read(new File(project, "toc.xml")).contains("text=\"Introduction\"")
			&& read(new File(project, "index.xml")).contains("text=\"start\"")
			&& read(new File(project, "glossary.xml")).contains("text=\"help set\"")
			&& "Ready".equals(hm.message.getText()));
		// The saved help set and table of contents carry the JavaHelp version 2.0 DTD public
		// identifiers.
		assertTrue(read(new File(project, "helpset.hs")).contains("-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN"));
		assertTrue(read(new File(project, "toc.xml")).contains("-//Sun Microsystems Inc.//DTD JavaHelp TOC Version 2.0//EN"));
		// Saved, so New starts a new project without asking.
		UI.perform(hm, "na");
		UI.waitFor(() -> "HelpMaster".equals(hm.appframe.getTitle()));
	}

	/**
	 * The same opened project is saved as a folder and then as a jar; each Save As moves the
	 * title, and for the folder the file view root, to the new place.
	 */
	@Test void saveAsFolderAndJar() throws Exception {
		File project = UI.project(tmp.resolve("sample").toFile());
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, project);
		File copy = tmp.resolve("copy").toFile();
		UI.perform(hm, "saa");
		UI.choose(copy);
		UI.waitFor(() -> "HelpMaster - copy".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		// The pages come along too.
		for (String name : new String[] {"helpset.hs", "map.jhm", "toc.xml", "index.xml", "glossary.xml", "html/intro.html"}) assertTrue(new File(copy, name).isFile(), name);
		assertTrue(read(new File(copy, "toc.xml")).contains("text=\"Introduction\""));
		UI.edt(() -> assertEquals(copy, hm.fvp.fv.getModel().getRoot()));

		File jar = tmp.resolve("out.jar").toFile();
		UI.perform(hm, "saa");
		UI.choose(jar);
		UI.waitFor(() -> "HelpMaster - out.jar".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		try (JarFile jf = new JarFile(jar)) {
			for (String name : new String[] {"helpset.hs", "map.jhm", "toc.xml", "index.xml", "glossary.xml", "html/usage.html"}) assertTrue(jf.getEntry(name) != null, name);
			// Column 2 of map row 1 in the sample holds usage; it survives both saves into the
			// jar's map.jhm.
			assertTrue(new String(jf.getInputStream(jf.getEntry("map.jhm")).readAllBytes()).contains("target=\"usage\""));
		}
	}

	@Test void newAfterEditAsksToSave() throws Exception {
		File project = UI.project(tmp.resolve("sample").toFile());
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, project);
		UI.edt(() -> hm.map.mapmodel.setValueAt("html/start.html", 0, 1));
		UI.perform(hm, "na");
		JDialog d = UI.dialog();
		assertEquals("Save project", d.getTitle());
		// The buttons are read in their order in the dialog's component tree.
		assertEquals(List.of("Yes", "No", "Cancel"), UI.edt(() -> buttons(d)));
		UI.click("Cancel");
		UI.edt(() -> {
			assertEquals("HelpMaster - sample", hm.appframe.getTitle());
			assertEquals("Sample Help", hm.mp.helptitle.getText());
			assertEquals("html/start.html", hm.map.mapmodel.getValueAt(0, 1));
		});
		// No drops the edit and starts the new project.
		UI.perform(hm, "na");
		UI.click("No");
		UI.waitFor(() -> "HelpMaster".equals(hm.appframe.getTitle()));
		UI.edt(() -> {
			assertEquals(0, hm.map.mapmodel.getRowCount());
			assertEquals("", hm.mp.helptitle.getText());
		});
		// map.jhm still has the original URL, so No wrote nothing to disk.
		assertTrue(read(new File(project, "map.jhm")).contains("url=\"html/intro.html\""));
	}

	/**
	 * Yes to the question goes on only once the jar is saved; a cancelled save chooser keeps the
	 * project and stops the Open.
	 */
	@Test void saveQuestionWaitsForTheSave() throws Exception {
		// An empty manifest is enough to open this jar.
		File jar = jar(UI.project(tmp.resolve("sample").toFile()), tmp.resolve("help.jar").toFile(), new Manifest());
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, jar);
		UI.edt(() -> hm.map.mapmodel.setValueAt("html/start.html", 0, 1));
		UI.perform(hm, "na");
		// Yes saves back into the same jar before the new project starts, as its map.jhm shows
		// afterwards.
		UI.click("Yes");
		UI.waitFor(() -> "HelpMaster".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		try (JarFile jf = new JarFile(jar)) {
			for (String name : new String[] {"helpset.hs", "toc.xml", "html/intro.html"}) assertTrue(jf.getEntry(name) != null, name);
			assertTrue(new String(jf.getInputStream(jf.getEntry("map.jhm")).readAllBytes()).contains("url=\"html/start.html\""));
		}
		// The new project starts with no map rows, so one added row leaves a single row and makes
		// the project unsaved again.
		UI.edt(() -> hm.map.mapmodel.addRow());
		UI.perform(hm, "oa");
		UI.click("Yes");
		JDialog d = UI.dialog();
		// With the new project, Yes leads to a chooser titled Save instead of an in-place save.
		assertEquals("Save", d.getTitle());
		UI.later(() -> UI.find(d, JFileChooser.class, null).cancelSelection());
		UI.waitFor(() -> !d.isShowing());
		UI.edt(() -> {
			// No dialog may be showing once the Save chooser closes, so the Open chooser never
			// followed.
			for (Window w : Window.getWindows()) assertFalse(w.isShowing() && (w instanceof JDialog), "no Open chooser");
			assertEquals(1, hm.map.mapmodel.getRowCount());
		});
	}

	/**
	 * A jar saved from a folder project holds that folder's files, not those of the jar it was
	 * opened from.
	 */
	@Test void jarSavedAsFolderThenJar() throws Exception {
		File jar = jar(UI.project(tmp.resolve("sample").toFile()), tmp.resolve("help.jar").toFile(), new Manifest());
		File folder = tmp.resolve("folder").toFile(), again = tmp.resolve("again.jar").toFile();
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, jar);
		UI.perform(hm, "saa");
		UI.choose(folder);
		UI.waitFor(() -> "HelpMaster - folder".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		// Saving the jar project as a folder removes its unpacked folder from java.io.tmpdir.
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "help.jar").exists());
		// With this page gone from the folder, the next jar can lack it only if it is built from
		// the folder.
		assertTrue(new File(folder, "html/usage.html").delete());
		UI.perform(hm, "saa");
		UI.choose(again);
		UI.waitFor(() -> "HelpMaster - again.jar".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		try (JarFile jf = new JarFile(again)) {
			assertTrue(jf.getEntry("html/intro.html") != null);
			assertTrue(jf.getEntry("html/usage.html") == null);
		}
	}

	/**
	 * Typed into a field with the keyboard: Ctrl+S saves what is typed, closing asks first, and
	 * Ctrl+H shows the help set without touching the field.
	 */
	@Test void shortcutsInAFieldTakeWhatIsTyped() throws Exception {
		File project = UI.project(tmp.resolve("sample").toFile());
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, project);
		JTextField title = hm.mp.helptitle;
		EditingTest.focus(title);
		// Selecting all first makes the typed word replace the title, so the field reads typed.
		UI.edt(() -> title.selectAll());
		UI.type("typed");
		// After the save the extra x makes the field read typedx while helpset.hs still holds
		// typed.
		savedThenClosingAsks(hm, new File(project, "helpset.hs"), "<title>typed</title>", "x");
		EditingTest.focus(title);
		UI.keys(KeyEvent.VK_CONTROL, KeyEvent.VK_H);
		UI.waitFor(() -> HelpTest.showing("typed"));
		// Ctrl+H leaves the field's unsaved x in place: typedx.
		UI.edt(() -> assertEquals("typedx", title.getText()));
	}

	/**
	 * A value typed into a table cell, without Enter, is saved by Ctrl+S and makes closing ask.
	 */
	@Test void cellBeingEditedIsSaved() throws Exception {
		File project = UI.project(tmp.resolve("sample").toFile());
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, project);
		JTable t = EditingTest.table(hm.map);
		UI.edt(() -> ((JTabbedPane)hm.map.getParent()).setSelectedComponent(hm.map));
		// Clicking cell (1, 2), the target of the sample's usage row, starts an edit that appends
		// what is typed: usage becomes usage2.
		UI.mouse(t, UI.edt(() -> t.getCellRect(1, 2, true)));
		UI.type("2");
		// Ctrl+S saves usage2, and the 3 typed afterwards makes the cell usage23.
		savedThenClosingAsks(hm, new File(project, "map.jhm"), "target=\"usage2\"", "3");
		// A button that takes the focus ends the edit too.
		UI.mouse(t, UI.edt(() -> t.getCellRect(1, 2, true)));
		UI.type("4");
		EditingTest.focus(EditingTest.button(hm.map, 0));
		// The second edit appends 4, giving usage234 once the button has taken the focus.
		UI.edt(() -> assertEquals("usage234", t.getValueAt(1, 2)));
	}

	/**
	 * Ctrl+S writes what is typed to the file; more typed then makes closing ask to save, which is
	 * cancelled.
	 */
	static void savedThenClosingAsks(HelpMaster hm, File file, String saved, String more) {
		UI.keys(KeyEvent.VK_CONTROL, KeyEvent.VK_S);
		UI.waitFor(() -> read(file).contains(saved) && "Ready".equals(hm.message.getText()));
		UI.type(more);
		// The closing event goes to the frame as if its close control were used; the unsaved text
		// makes it ask instead of close.
		UI.later(() -> hm.appframe.dispatchEvent(new WindowEvent(hm.appframe, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Save project", UI.dialog().getTitle());
		// Cancel keeps the window and the project open for the rest of the calling test.
		UI.click("Cancel");
	}

	@Test void loadErrorAutofixAndEdit() throws Exception {
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		// The unquoted location makes helpset.hs fail to parse, which raises the Load error
		// dialog.
		File fixed = broken(tmp.resolve("fixed").toFile(), "location=map.jhm");
		UI.perform(hm, "oa");
		UI.choose(fixed);
		JDialog d = UI.dialog();
		assertEquals("Load error", d.getTitle());
		assertEquals(List.of("Autofix", "Edit", "Cancel"), UI.edt(() -> buttons(d)));
		UI.click("Autofix");
		UI.waitFor(() -> "HelpMaster - fixed".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		// Autofix puts quotes around the value and writes the repaired help set back to disk.
		assertTrue(read(new File(fixed, "helpset.hs")).contains("<mapref location=\"map.jhm\"/>"));
		UI.edt(() -> {
			assertEquals("Sample Help", hm.mp.helptitle.getText());
			assertEquals(2, hm.map.mapmodel.getRowCount());
		});

		File edited = broken(tmp.resolve("edited").toFile(), "location=map.jhm");
		// The text to accept is the broken file with its quotes restored and a new title, so the
		// loaded title shows whether the editor's text was used.
		String text = read(new File(edited, "helpset.hs")).replace("location=map.jhm", "location=\"map.jhm\"").replace("Sample Help", "Edited Help");
		UI.perform(hm, "oa");
		UI.choose(edited);
		UI.click("Edit");
		UI.waitFor(() -> hm.fixer.isShowing());
		UI.edt(() -> {
			// The editor opens holding the unrepaired file text.
			assertTrue(hm.fixeditor.getText().contains("location=map.jhm"));
			hm.fixeditor.setText(text);
		});
		UI.click("Accept");
		UI.waitFor(() -> "HelpMaster - edited".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		// Accept writes the editor text to helpset.hs unchanged.
		assertEquals(text, read(new File(edited, "helpset.hs")));
		UI.edt(() -> {
			assertEquals("Edited Help", hm.mp.helptitle.getText());
			assertEquals(2, hm.map.mapmodel.getRowCount());
		});
	}

	@Test void loadErrorCancelAndMissingMap() throws Exception {
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		File cancelled = broken(tmp.resolve("cancelled").toFile(), "location=map.jhm");
		UI.perform(hm, "oa");
		UI.choose(cancelled);
		UI.click("Cancel");
		// Cancel still opens the folder, as the title shows, but loads nothing from it: every
		// model stays empty.
		UI.waitFor(() -> "HelpMaster - cancelled".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		UI.edt(() -> {
			assertEquals("", hm.mp.helptitle.getText());
			assertEquals(0, hm.map.mapmodel.getRowCount());
			assertEquals(0, hm.vp.viewmodel.getRowCount());
			assertEquals(0, hm.tp.tocmodel.getChildCount(hm.tp.tocmodel.getRoot()));
		});

		// This location is quoted, so it parses, but it names a file that does not exist.
		File nomap = broken(tmp.resolve("nomap").toFile(), "location=\"missing.jhm\"");
		UI.perform(hm, "oa");
		UI.choose(nomap);
		JDialog d = UI.dialog();
		assertEquals("Load error", d.getTitle());
		assertEquals(List.of("OK"), UI.edt(() -> buttons(d)));
		// Closing the dialog is a cancel too.
		UI.edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		// Even without its map, the help set's title and table of contents are loaded.
		UI.waitFor(() -> "HelpMaster - nomap".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		UI.edt(() -> {
			assertEquals("Sample Help", hm.mp.helptitle.getText());
			assertEquals("Introduction", ((Element)hm.tp.tocmodel.getChild(hm.tp.tocmodel.getRoot(), 0)).getAttribute("text"));
		});

		// An empty data element is passed over; an empty type is no parse error, so only OK is offered.
		File empty = UI.project(tmp.resolve("empty").toFile()), hs = new File(empty, "helpset.hs");
		UI.write(hs, read(hs).replace("<data>glossary.xml</data>", "<data/>"));
		UI.perform(hm, "oa");
		// No answers a question that Open shows here before its chooser.
		UI.click("No");
		UI.choose(empty);
		UI.waitFor(() -> "HelpMaster - empty".equals(hm.appframe.getTitle()) && "Ready".equals(hm.message.getText()));
		UI.edt(() -> assertEquals("Sample Help", hm.mp.helptitle.getText()));
		UI.write(hs, read(hs).replace("<type>javax.help.GlossaryView</type>", "<type/>"));
		openShowsOkOnly(hm, empty);

		// A file that is no jar is reported, and nothing is loaded.
		File notjar = tmp.resolve("notjar.jar").toFile();
		UI.write(notjar, "text");
		openShowsOkOnly(hm, notjar);
		// The failed jar leaves the last loaded project and its title in place.
		assertEquals("HelpMaster - empty", UI.edt(() -> hm.appframe.getTitle()));
	}

	/**
	 * Opens the file, whose load error offers OK alone, and closes that error.
	 */
	static void openShowsOkOnly(HelpMaster hm, File file) {
		UI.perform(hm, "oa");
		UI.choose(file);
		JDialog d = UI.dialog();
		assertEquals(List.of("OK"), UI.edt(() -> buttons(d)));
		UI.click("OK");
		UI.waitFor(() -> "Ready".equals(hm.message.getText()));
	}

	/**
	 * The sample project with its mapref's location written as given.
	 */
	static File broken(File dir, String location) throws Exception {
		UI.project(dir);
		File hs = new File(dir, "helpset.hs");
		// Only the quoted form location="map.jhm" is replaced; given location=map.jhm, the quotes
		// are dropped.
		UI.write(hs, read(hs).replace("location=\"map.jhm\"", location));
		return dir;
	}

	static File jar(File dir, File jar, Manifest man) throws Exception {
		// The walked paths are closed together with the jar stream by the same try.
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar), man); Stream<Path> files = Files.walk(dir.toPath())) {
			// Only regular files become entries; folders are implied by the entry names.
			for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Entry names are relative to the project folder and always use '/', so
				// sample\html\intro.html on Windows becomes html/intro.html.
				jos.putNextEntry(new ZipEntry(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
				jos.write(Files.readAllBytes(p));
				jos.closeEntry();
			}
		}
		return jar;
	}

	/**
	 * Any failure, a missing file included, yields an empty string instead of an exception, which
	 * polling conditions read as not yet written.
	 */
	static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Collects button texts depth first in component order, so nested panels of a dialog are
	 * searched too, e.g. giving Yes, No, Cancel.
	 */
	static List<String> buttons(Container c) {
		List<String> texts = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (child instanceof JButton) texts.add(((JButton)child).getText());
			if (child instanceof Container) texts.addAll(buttons((Container)child));
		}
		return texts;
	}
}
