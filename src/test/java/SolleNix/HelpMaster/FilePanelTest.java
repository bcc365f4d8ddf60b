/*
 * Drives the file panel of a HelpMaster window opened on a sample project in a fresh temporary
 * folder. It checks the tree order, Refresh, New folder and renaming, Import with its overwrite
 * prompt, Delete, Open through an editor command, and drags inside the tree and onto the table of
 * contents. Each test starts from open(), which builds the project and starts the program with its
 * own home folder, and close() shuts every window afterwards. Helpers turn a File into its
 * TreePath, select rows, find buttons by tooltip and dispatch mouse events, so assertions go by
 * file names rather than row numbers.
 */
package SolleNix.HelpMaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import SolleNix.Custom.FileTree;
import SolleNix.Custom.TransferHandler2;

/**
 * The file panel: the project's files, Refresh, New folder, Import, Delete, Open and dragging.
 */
class FilePanelTest {
	/**
	 * JUnit makes a new folder for each test, so projects and home folders never carry over from
	 * one test to the next.
	 */
	@TempDir Path tmp;
	File project, html;
	HelpMaster hm;

	@BeforeEach void open() throws Exception {
		project = UI.project(tmp.resolve("sample").toFile());
		html = new File(project, "html");
		hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, project);
	}

	@AfterEach void close() {
		UI.closeAll();
	}

	/**
	 * The names the file tree shows under dir (on the event thread).
	 */
	List<String> names(File dir) {
		TreeModel m = hm.fvp.fv.getModel();
		List<String> names = new ArrayList<>();
		// The model's children are File objects in the order the tree shows them, so tests compare
		// whole lists to check the sorting.
		for (int i = 0; i < m.getChildCount(dir); i++) names.add(((File)m.getChild(dir, i)).getName());
		return names;
	}

	TreePath path(File f) {
		// Builds the path recursively from the project root down, so f must lie inside project;
		// for html/intro.html the result is [project, html, intro.html].
		return f.equals(project) ? new TreePath(project) : path(f.getParentFile()).pathByAddingChild(f);
	}

	void select(File... files) {
		// Clearing first makes the call replace the selection; called with no files it leaves
		// nothing selected, as the New folder test needs.
		UI.edt(() -> {
			hm.fvp.fv.clearSelection();
			for (File f : files) hm.fvp.fv.addSelectionPath(path(f));
		});
	}

	JButton button(Container c, String tip) {
		for (Component child : c.getComponents()) {
			// Searches depth first and returns the first button whose tooltip matches exactly, or
			// null if none does.
			if ((child instanceof JButton) && tip.equals(((JButton)child).getToolTipText())) return (JButton)child;
			if (child instanceof Container) {
				JButton b = button((Container)child, tip);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Clicks on the row of f in the file tree, count being the click count.
	 */
	void click(File f, int count) {
		FileTree fv = hm.fvp.fv;
		// Scrolling to the path also expands its parents; without that, getPathBounds returns null
		// for a row inside a collapsed folder.
		fv.scrollPathToVisible(path(f));
		Rectangle r = fv.getPathBounds(path(f));
		int x = r.x + r.width / 2, y = r.y + r.height / 2;
		long when = System.currentTimeMillis();
		// Press, release and click share one time and click count, as a real click does; a count
		// of 2 makes the tree's listeners see a double click. Callers run this through UI.edt.
		fv.dispatchEvent(new MouseEvent(fv, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, x, y, count, false, MouseEvent.BUTTON1));
		fv.dispatchEvent(new MouseEvent(fv, MouseEvent.MOUSE_RELEASED, when, 0, x, y, count, false, MouseEvent.BUTTON1));
		fv.dispatchEvent(new MouseEvent(fv, MouseEvent.MOUSE_CLICKED, when, 0, x, y, count, false, MouseEvent.BUTTON1));
	}

	/**
	 * Clicks Import and picks the files in its chooser; the status line says Ready when it is done.
	 */
	void importFiles(File... files) {
		// Clearing the status line first lets callers wait for a Ready written by this import, not
		// by an earlier one.
		UI.edt(() -> hm.message.setText(""));
		// The click is queued with UI.later rather than run through UI.edt, because it opens a
		// modal chooser and would not return while that shows.
		UI.later(() -> hm.fvp.importfile.doClick());
		JDialog d = UI.dialog();
		JFileChooser jfc = UI.edt(() -> UI.find(d, JFileChooser.class, null));
		UI.later(() -> {
			jfc.setSelectedFiles(files);
			jfc.approveSelection();
		});
		// This waits only for the chooser to close; the copying may still be running, so callers
		// wait on the tree or the status line.
		UI.waitFor(() -> !d.isShowing());
	}

	/**
	 * The transferable that a drag of the file tree's selection carries.
	 */
	Transferable drag() throws Exception {
		TransferHandler h = hm.fvp.fv.getTransferHandler();
		// getMethod finds only public methods, so this depends on the handler's class declaring
		// createTransferable public; in TransferHandler itself it is protected.
		Method m = h.getClass().getMethod("createTransferable", JComponent.class);
		m.setAccessible(true);
		return (Transferable)m.invoke(h, hm.fvp.fv);
	}

	Point center(Rectangle r) {
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	@Test void treeShowsFoldersFirstAndRefreshShowsNewFiles() throws Exception {
		// Folders come first and files follow in name order, so html heads the list ahead of
		// glossary.xml.
		UI.edt(() -> assertEquals(List.of("html", "glossary.xml", "helpset.hs", "index.xml", "map.jhm", "toc.xml"), names(project)));
		UI.write(new File(project, "A.txt"), "a");
		assertTrue(new File(project, "zdir").mkdir());
		UI.edt(() -> button(hm.fvp, "Refresh").doClick());
		// The new entries appear only after Refresh: zdir joins the folders after html, and A.txt
		// heads the files.
		UI.edt(() -> assertEquals(List.of("html", "zdir", "A.txt", "glossary.xml", "helpset.hs", "index.xml", "map.jhm", "toc.xml"), names(project)));
	}

	@Test void newFolderStartsRenamingAndSecondClickRenames() {
		FileTree fv = hm.fvp.fv;
		// a file selected: the folder goes beside it; nothing selected: into the project
		File[][] cases = {{new File(html, "intro.html"), new File(html, "New Folder")}, {null, new File(project, "New Folder")}, {null, new File(project, "New Folder1")}};
		for (File[] c : cases) {
			if (c[0] == null) select();
			else select(c[0]);
			UI.edt(() -> {
				hm.fvp.newfolder.doClick();
				assertTrue(c[1].isDirectory(), c[1].getName());
				assertTrue(fv.isEditing());
				assertEquals(path(c[1]), fv.getEditingPath());
				// Cancelling keeps the default name, so the next case, again in the project, has
				// to take New Folder1.
				fv.cancelEditing();
			});
		}
		File folder = cases[2][1], renamed = new File(project, "pics");
		UI.edt(() -> {
			// A single click only selects the row; a second single click on the already selected
			// row starts editing.
			click(folder, 1);
			assertFalse(fv.isEditing());
			click(folder, 1);
			assertTrue(fv.isEditing());
			assertEquals(folder, fv.getEditingPath().getLastPathComponent());
			// The editor's text field sits inside the tree; stopEditing commits the typed name,
			// which renames the folder on disk.
			UI.find(fv, JTextField.class, null).setText("pics");
			fv.stopEditing();
		});
		assertTrue(renamed.isDirectory());
		assertFalse(folder.exists());
		UI.edt(() -> assertTrue(names(project).contains("pics")));
	}

	/** With real clicks and keys: what is typed after the second click is the new name. */
	@Test void renameKeepsWhatIsTyped() {
		File intro = new File(html, "intro.html");
		FileTree fv = hm.fvp.fv;
		UI.edt(() -> fv.expandPath(path(html)));
		Rectangle row = UI.edt(() -> fv.getPathBounds(path(intro)));
		UI.mouse(fv, row);
		// The pause keeps the two clicks apart, so they are not taken as one double click.
		UI.sleep(1000);
		UI.mouse(fv, row);
		UI.waitFor(() -> fv.isEditing());
		UI.type("abc");
		// Swing's own editor would start the edit anew 1.2 s after the click.
		UI.sleep(1500);
		UI.keys(KeyEvent.VK_ENTER);
		UI.waitFor(() -> new File(html, "abc").isFile() && !intro.exists());
	}

	@Test void importCopiesFilesAndFoldersUnderTheSelection() throws Exception {
		File outside = tmp.resolve("outside").toFile();
		UI.write(new File(outside, "new.html"), "new");
		UI.write(new File(outside, "img/logo.png"), "png");
		// With a file selected, imported files go into that file's folder, html.
		select(new File(html, "intro.html"));
		importFiles(new File(outside, "new.html"), new File(outside, "img"));
		// Folders are copied with their contents, so img brings logo.png with it.
		UI.waitFor(() -> names(html).containsAll(List.of("img", "new.html")) && names(new File(html, "img")).contains("logo.png"));
		assertEquals("new", Files.readString(html.toPath().resolve("new.html")));
		assertEquals("png", Files.readString(html.toPath().resolve("img/logo.png")));
	}

	@Test void importAsksBeforeOverwriting() throws Exception {
		File outside = tmp.resolve("outside").toFile();
		UI.write(new File(outside, "intro.html"), "new intro");
		UI.write(new File(outside, "usage.html"), "new usage");
		UI.write(new File(outside, "new.html"), "new");
		Path intro = html.toPath().resolve("intro.html"), usage = html.toPath().resolve("usage.html");
		// two existing files and a new one: asked once, "don't ask again" answers for the rest of
		// the batch
		select(html);
		importFiles(new File(outside, "intro.html"), new File(outside, "usage.html"), new File(outside, "new.html"));
		// Only the first existing file, intro.html, brings up a dialog; after the box is checked
		// and Yes is clicked, usage.html is overwritten without a second one.
		JDialog d = UI.dialog();
		assertEquals("File exists", d.getTitle());
		JCheckBox dontask = UI.edt(() -> UI.find(d, JCheckBox.class, "Don't ask again"));
		assertNotNull(dontask);
		UI.edt(() -> dontask.doClick());
		UI.click("Yes");
		UI.waitFor(() -> "Ready".equals(hm.message.getText()));
		assertEquals("new intro", Files.readString(intro));
		assertEquals("new usage", Files.readString(usage));
		assertEquals("new", Files.readString(html.toPath().resolve("new.html")));
		// the next batch asks again; a single file gets no check box, and No keeps the file
		UI.write(new File(outside, "intro.html"), "newer intro");
		importFiles(new File(outside, "intro.html"));
		JDialog again = UI.dialog();
		assertNull(UI.edt(() -> UI.find(again, JCheckBox.class, null)));
		UI.click("No");
		UI.waitFor(() -> "Ready".equals(hm.message.getText()));
		// Answering No left the text of the earlier import in place.
		assertEquals("new intro", Files.readString(intro));
	}

	@Test void deleteRemovesSelectedFilesFromTree() {
		File usage = new File(html, "usage.html"), glossary = new File(project, "glossary.xml");
		// The tree of a project opened again starts with nothing to delete.
		select(usage);
		UI.edt(() -> hm.message.setText(""));
		// The project is reopened while usage is still selected, and Delete must come back
		// disabled.
		UI.open(hm, project);
		UI.edt(() -> assertFalse(button(hm.fvp, "Delete the selected files").isEnabled()));
		select(usage, glossary);
		UI.edt(() -> button(hm.fvp, "Delete the selected files").doClick());
		assertFalse(usage.exists());
		assertFalse(glossary.exists());
		UI.edt(() -> {
			assertEquals(List.of("intro.html"), names(html));
			assertFalse(names(project).contains("glossary.xml"));
		});
	}

	@Test void openRunsEditorCommandWithFile() throws Exception {
		File out = tmp.resolve("opened.txt").toFile();
		File script = tmp.resolve("edit.sh").toFile();
		// The script appends its first argument, the path of the opened file, to out as one line
		// per call.
		UI.write(script, "#!/bin/sh\necho \"$1\" >> '" + out.getPath() + "'\n");
		assertTrue(script.setExecutable(true));
		File intro = new File(html, "intro.html"), usage = new File(html, "usage.html");
		UI.edt(() -> {
			// A table row in hm.editdata ties the script to the htm and html extensions.
			Element table = hm.editdata.createElement("table"), row = hm.editdata.createElement("tablerow");
			row.setAttribute("command", script.getPath());
			row.setAttribute("extensions", "htm, html");
			table.appendChild(row);
			hm.editdata.appendChild(table);
		});
		select(intro);
		UI.edt(() -> button(hm.fvp, "Open the selected files").doClick());
		UI.waitFor(() -> out.exists());
		// A double click on usage opens it through the same command, so out ends with two lines in
		// that order.
		UI.edt(() -> click(usage, 2));
		String both = intro.getPath() + "\n" + usage.getPath() + "\n";
		UI.waitFor(() -> {
			try {
				return both.equals(Files.readString(out.toPath()));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test void dragInsideTreeMovesFiles() throws Exception {
		File usage = new File(html, "usage.html");
		select(usage);
		FileTree fv = hm.fvp.fv;
		TransferHandler2 h = (TransferHandler2)fv.getTransferHandler();
		Transferable t = drag();
		UI.edt(() -> {
			// onto its own folder nothing moves
			assertEquals(TransferHandler.NONE, h.canImport(fv, fv, t.getTransferDataFlavors(), center(fv.getPathBounds(path(html)))));
			// below the last row is the project folder itself
			Rectangle last = fv.getRowBounds(fv.getRowCount() - 1);
			// Three row heights below the last row is past every row, however long the tree is.
			Point root = new Point(last.x, last.y + 3 * last.height);
			assertEquals(TransferHandler.MOVE, h.canImport(fv, fv, t.getTransferDataFlavors(), root));
			assertTrue(h.importData(fv, fv, TransferHandler.MOVE, t, root));
		});
		UI.waitFor(() -> names(project).contains("usage.html") && !names(html).contains("usage.html"));
		assertTrue(new File(project, "usage.html").isFile());
		assertFalse(usage.exists());
		// A file that can neither be moved nor copied onto a folder of its name stays.
		File intro = new File(html, "intro.html");
		// A folder named intro.html, holding keep.txt, already stands where the move would put the
		// file.
		UI.write(new File(project, "intro.html/keep.txt"), "k");
		select(intro);
		Transferable t2 = drag();
		UI.edt(() -> {
			Rectangle last = fv.getRowBounds(fv.getRowCount() - 1);
			assertTrue(h.importData(fv, fv, TransferHandler.MOVE, t2, new Point(last.x, last.y + 3 * last.height)));
		});
		// Three dialogs are answered in turn; whatever they offer, intro.html must still be in
		// html afterwards.
		UI.click("Yes");
		UI.click("Yes");
		UI.click("OK");
		UI.sleep(500);
		assertTrue(intro.isFile());
	}

	@Test void dropOnTocAddsEntriesWithNewMapIds() throws Exception {
		UI.write(new File(project, "extra/more.html"), "<html></html>");
		File extra = new File(project, "extra");
		UI.edt(() -> hm.fvp.sync.doClick());
		select(extra);
		Transferable t = drag();
		JTree toc = UI.edt(() -> UI.find(hm.tp, JTree.class, null));
		assertEquals(hm.tp.tocmodel, toc.getModel());
		UI.edt(() -> {
			TransferHandler2 h = (TransferHandler2)toc.getTransferHandler();
			// The drop point lies below the last row of the table of contents, so the entries are
			// added after the root's last child.
			h.importData(hm.fvp.fv, toc, TransferHandler.COPY, t, new Point(5, toc.getHeight() + 50));
			Object root = hm.tp.tocmodel.getRoot();
			Element folder = (Element)hm.tp.tocmodel.getChild(root, hm.tp.tocmodel.getChildCount(root) - 1);
			assertEquals("extra", folder.getAttribute("text"));
			Element file = (Element)hm.tp.tocmodel.getChild(folder, 0);
			assertEquals("more.html", file.getAttribute("text"));
			String target = file.getAttribute("target");
			assertEquals("extra_more_html", target);
			int last = hm.map.mapmodel.getRowCount() - 1;
			// The map gains exactly one row, making three; column 1 holds the file's relative path
			// and column 2 its ID.
			assertEquals(3, hm.map.mapmodel.getRowCount());
			assertEquals(target, hm.map.mapmodel.getValueAt(last, 2));
			assertEquals("extra/more.html", hm.map.mapmodel.getValueAt(last, 1));
		});
	}
}
