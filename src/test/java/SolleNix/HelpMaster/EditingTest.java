/*
 * Drives the HelpMaster window through its buttons, tables, trees, dialogs and keys, then checks
 * the XML documents behind them and the files that saving writes. Each test opens a copy of the
 * sample project from its own temp folder, with a separate home folder. The static helpers wrap
 * steps many tests repeat: finding text fields and tool bar buttons, finishing cell and tree
 * edits, answering the node type dialog, dropping a tree selection on part of a row, and focusing
 * and typing into completion fields.
 */
package SolleNix.HelpMaster;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import SolleNix.Custom.TransferHandler2;

/**
 * Editing the help set's trees and tables through the panels' buttons, models and dialogs.
 */
class EditingTest {
	@TempDir Path tmp;

	/**
	 * JUnit runs this after every test, passed or failed, so the next test does not start among
	 * this one's windows.
	 */
	@AfterEach void close() {
		UI.closeAll();
	}

	File project() throws IOException {
		return UI.project(tmp.resolve("sample").toFile());
	}

	/**
	 * The fixed home folder lets editorsTableIsKept start a second time and find what the first
	 * start kept.
	 */
	HelpMaster open(File project) {
		HelpMaster hm = UI.start(tmp.resolve("home").toFile());
		UI.open(hm, project);
		return hm;
	}

	/**
	 * A JTextField is itself a Container, so it is tested first and its insides are never
	 * searched; the field indexes used in the tests follow this depth-first order.
	 */
	static List<JTextField> fields(Container c) {
		List<JTextField> l = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (x instanceof JTextField) l.add((JTextField)x);
			else if (x instanceof Container) l.addAll(fields((Container)x));
		}
		return l;
	}

	static JTable table(Container c) {
		return UI.find(c, JTable.class, null);
	}

	/** Button i of the tool bar beside a table: 0 adds a row, 1 removes the selected rows. */
	static JButton button(Container c, int i) {
		// Further indexes vary by panel: in the views table 2 and 3 move the selected rows up and
		// down, in the map table 2 opens the language dialog.
		return (JButton)UI.find(c, JToolBar.class, null).getComponent(i);
	}

	/** Types value in the cell's editor and ends the edit, answering the dialog it may ask. */
	static void edit(JTable t, int row, int col, String value, String... answer) {
		UI.edt(() -> {
			assertTrue(t.editCellAt(row, col));
			// The editor may be the text field itself or a container holding one; the text goes
			// into whichever it is.
			Component c = t.getEditorComponent();
			((c instanceof JTextField) ? (JTextField)c : UI.find((Container)c, JTextField.class, null)).setText(value);
		});
		// Ending the edit may open a dialog, so the stop is handed to UI.later and the answers are
		// clicked after it.
		UI.later(() -> t.getCellEditor().stopCellEditing());
		for (String a : answer) UI.click(a);
		UI.waitFor(() -> !t.isEditing());
	}

	/** Ends the tree's in-place editing with this text, as typing it and Enter do. */
	static void rename(JTree tree, String text) {
		// The new entry enters in-place editing after the button's action, so its text field
		// exists only once isEditing is true.
		UI.waitFor(() -> tree.isEditing());
		UI.edt(() -> {
			UI.find(tree, JTextField.class, null).setText(text);
			tree.stopEditing();
		});
	}

	/** Answers the "Select node type" dialog. */
	static void pick(String type) {
		JDialog d = UI.dialog();
		// A null type keeps the dialog's own choice, as onlyNodeTypeOfferedIsTaken needs.
		if (type != null) UI.edt(() -> UI.find(d, JRadioButton.class, type).doClick());
		UI.click("OK");
	}

	/** Drops the tree's selection on the upper (-1), middle (0) or lower (1) part of a row, as Swing does. */
	static boolean dnd(JTree tree, int action, int row, int part) {
		return UI.edt(() -> {
			TransferHandler2 h = (TransferHandler2)tree.getTransferHandler();
			// createTransferable is protected in TransferHandler and getMethod finds only public
			// methods, so the handler's class must declare it public.
			Transferable t = (Transferable)h.getClass().getMethod("createTransferable", JComponent.class).invoke(h, tree);
			Rectangle r = tree.getRowBounds(row);
			// The point is the row's middle shifted by part times half the height less 1: a row at
			// y 40, 20 high, gives y 41, 50 and 59 for -1, 0 and 1, inside the parts isIn tells
			// apart. Calling the four-argument importData skips canImport and the drop marker.
			return h.importData(tree, tree, action, t, new Point(r.x + 2, r.y + r.height / 2 + part * (r.height / 2 - 1)));
		});
	}

	/** Gives c the keyboard focus; a real click first makes its window active. */
	static void focus(Component c) throws Exception {
		if (!UI.edt(() -> SwingUtilities.getWindowAncestor(c).isActive())) UI.mouse(c, new Rectangle(0, 0, 4, 4));
		UI.waitFor(() -> {
			if (c.isFocusOwner()) return true;
			// A focus request may not take effect at once, so each poll asks again until c owns
			// the focus.
			c.requestFocusInWindow();
			return false;
		});
	}

	static void key(int id, int code, char ch) {
		UI.edt(() -> {
			// Key events go to the current focus owner, so focus has to be set first.
			Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, code, ch));
		});
	}

	/** The completion list showing now, or null. */
	static JList<?> shownList() {
		for (Window w : Window.getWindows()) {
			// The completion list may be in any window; a list that is not showing is passed over.
			JList<?> list = UI.find(w, JList.class, null);
			if ((list != null) && list.isShowing()) return list;
		}
		return null;
	}

	/** Types text in the emptied field, presses the keys, then Enter. */
	static void complete(JTextField f, String text, int... keys) throws Exception {
		focus(f);
		// The field is emptied first, so the typed text is all of its content.
		UI.edt(() -> f.setText(""));
		for (char ch : text.toCharArray()) key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ch);
		for (int k : keys) key(KeyEvent.KEY_PRESSED, k, KeyEvent.CHAR_UNDEFINED);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
	}

	@Test void tocEntries() throws Exception {
		HelpMaster hm = open(project());
		XMLTreeModel m = hm.tp.tocmodel;
		ControlBar cb = m.cb;
		JTree tree = cb.tree;
		// intro is the first top entry and already has one child, usage.
		Element root = (Element)m.getRoot(), intro = (Element)m.getChild(root, 0);
		UI.edt(() -> {
			tree.setSelectionRow(0);
			// With intro selected, newentrychild adds a child after its existing one, which is why
			// Details is child 1 below.
			cb.newentrychild.doClick();
		});
		rename(tree, "Details");
		UI.edt(() -> {
			tree.setSelectionRow(0);
			// newentry adds a sibling after the selected intro, at root index 1.
			cb.newentry.doClick();
		});
		rename(tree, "Appendix");
		Element details = (Element)m.getChild(intro, 1);
		UI.edt(() -> {
			assertEquals("Details", details.getAttribute("text"));
			assertEquals("Appendix", ((Element)m.getChild(root, 1)).getAttribute("text"));
			// Rows are intro, usage, Details and Appendix; deleting row 3 leaves intro alone at
			// the root and Details on row 2.
			assertEquals(4, tree.getRowCount());
			tree.setSelectionRow(3);
			cb.delentry.doClick();
			assertEquals(1, m.getChildCount(root));
			assertEquals(3, tree.getRowCount());
			tree.setSelectionRow(2);
		});
		JPanel editor = (JPanel)hm.tocpane.getRightComponent();
		List<JTextField> f = fields(editor);
		// Fields are filled in panel order; the checks show each value's attribute, with the paths
		// for target and image stored as ids: html/usage.html as usage and html/new.gif as
		// html_new_gif.
		String[] values = {"fr", "html/usage.html", "html/new.gif", "javax.help.SortMerge", "javax.help.SecondaryWindow", "main"};
		for (int i = 0; i < values.length; i++) {
			JTextField field = f.get(i);
			String value = values[i];
			focus(field);
			UI.edt(() -> field.setText(value));
		}
		// The checks follow a focus move to the tree, as the values are expected once a field
		// loses focus.
		focus(tree);
		UI.edt(() -> {
			UI.find(editor, JCheckBox.class, null).doClick();
			assertEquals("fr", details.getAttribute("xml:lang"));
			assertEquals("usage", details.getAttribute("target"));
			assertEquals("html_new_gif", details.getAttribute("image"));
			assertEquals("javax.help.SortMerge", details.getAttribute("mergetype"));
			assertEquals("true", details.getAttribute("expand"));
			assertEquals("javax.help.SecondaryWindow", details.getAttribute("presentationtype"));
			assertEquals("main", details.getAttribute("presentationname"));
		});
		UI.later(() -> cb.attributes.doClick());
		JDialog d = UI.dialog();
		UI.edt(() -> {
			List<JTextField> a = fields(d);
			// In the attributes dialog for the root, field 0 takes the closed category image and
			// field 3 the language.
			a.get(0).setText("html/closed.gif");
			a.get(3).setText("en");
		});
		UI.click("OK");
		UI.edt(() -> {
			assertEquals("html_closed_gif", root.getAttribute("categoryclosedimage"));
			assertEquals("en", root.getAttribute("xml:lang"));
			tree.clearSelection();
		});
		// With nothing selected the Delete key removes nothing.
		focus(tree);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
		UI.edt(() -> assertEquals(3, tree.getRowCount()));
	}

	/** What is typed for an entry is written to it when a click selects another entry. */
	@Test void typedValueStaysWithItsEntry() throws Exception {
		HelpMaster hm = open(project());
		XMLTreeModel m = hm.tp.tocmodel;
		JTree tree = m.cb.tree;
		Element intro = (Element)m.getChild(m.getRoot(), 0), usage = (Element)m.getChild(intro, 0);
		UI.edt(() -> {
			hm.tocpane.setDividerLocation(200);
			tree.expandRow(0);
			tree.setSelectionRow(0);
		});
		JTextField lang = fields((JPanel)hm.tocpane.getRightComponent()).get(0);
		focus(lang);
		UI.type("fr");
		// A real click selects usage on row 1 while the language field still holds the focus.
		UI.mouse(tree, UI.edt(() -> tree.getRowBounds(1)));
		UI.waitFor(() -> tree.isRowSelected(1) && tree.isFocusOwner());
		UI.edt(() -> {
			assertEquals("fr", intro.getAttribute("xml:lang"));
			// usage keeps an empty language, so the typed text went to intro before the selection
			// moved.
			assertEquals("", usage.getAttribute("xml:lang"));
		});
	}

	@Test void searchEngineIsWrittenBack() throws Exception {
		HelpMaster hm = open(project());
		JTextField engine = hm.mp.searchengine;
		// The engine is written to the fourth data element of the help set.
		Element data = (Element)hm.helpsetxml.getElementsByTagName("data").item(3);
		for (String value : new String[] {"my.pkg.Engine", ""}) {
			focus(engine);
			UI.edt(() -> engine.setText(value));
			focus(hm.mp.helptitle);
			UI.edt(() -> assertEquals(value, data.getAttribute("engine")));
		}
		// getAttribute gives an empty string for a missing attribute too, so only hasAttribute
		// shows that an empty entry removes the attribute.
		UI.edt(() -> assertFalse(data.hasAttribute("engine")));
	}

	@Test void viewsOfEachKind() throws Exception {
		HelpMaster hm = open(project());
		XMLTableModel views = hm.vp.viewmodel;
		for (XMLTreeModel m : new XMLTreeModel[] {hm.tp.tocmodel, hm.ip.indexmodel, hm.gp.glossarymodel}) {
			ControlBar cb = m.cb;
			JTree tree = cb.tree;
			Document first = m.getXMLData();
			int rows = views.getRowCount();
			UI.edt(() -> cb.add.doClick());
			Document added = m.getXMLData();
			UI.edt(() -> {
				// The added view row takes the model's name and data file with 1 appended, in
				// columns 2 and 5, and is the last document, so only prev is enabled.
				assertEquals(cb.name + "1", table(hm.vp).getValueAt(rows, 2));
				assertEquals(cb.data + "1.xml", views.getValueAt(rows, 5));
				assertNotSame(first, added);
				assertTrue(cb.prev.isEnabled() && !cb.next.isEnabled());
				cb.newentry.doClick();
			});
			rename(tree, "Top");
			UI.edt(() -> {
				tree.setSelectionRow(0);
				cb.newentrychild.doClick();
			});
			rename(tree, "Sub");
			UI.edt(() -> {
				Element top = (Element)m.getChild(m.getRoot(), 0);
				assertEquals("Top", top.getAttribute("text"));
				assertEquals("Sub", ((Element)m.getChild(top, 0)).getAttribute("text"));
				cb.prev.doClick();
				// prev and next move the tree between the view documents; del then removes the
				// added view and shows the first again.
				assertSame(first, m.getXMLData());
				assertTrue(!cb.prev.isEnabled() && cb.next.isEnabled());
				cb.next.doClick();
				assertSame(added, m.getXMLData());
				cb.del.doClick();
				assertEquals(rows, views.getRowCount());
				assertSame(first, m.getXMLData());
			});
		}
	}

	@Test void dragMovesAndCopies() throws Exception {
		HelpMaster hm = open(project());
		XMLTreeModel m = hm.tp.tocmodel;
		JTree tree = m.cb.tree;
		Object root = m.getRoot(), intro = m.getChild(root, 0), usage = m.getChild(intro, 0);
		UI.edt(() -> {
			tree.expandRow(0);
			// After expanding, row 0 is intro and row 1 its child usage, which is selected.
			tree.setSelectionRow(1);
		});
		// Dropping usage on its own row is expected to be refused.
		assertFalse(dnd(tree, TransferHandler.MOVE, 1, 0));
		// The upper part of intro's row puts usage before intro at the root, leaving intro
		// childless and two rows.
		assertTrue(dnd(tree, TransferHandler.MOVE, 0, -1));
		UI.edt(() -> {
			assertSame(usage, m.getChild(root, 0));
			assertSame(intro, m.getChild(root, 1));
			assertEquals(0, m.getChildCount(intro));
			assertEquals(2, tree.getRowCount());
			tree.setSelectionRow(1);
		});
		// A copy dropped on the middle of usage's row becomes usage's child, while intro itself
		// stays at root index 1.
		assertTrue(dnd(tree, TransferHandler.COPY, 0, 0));
		UI.edt(() -> {
			Element copy = (Element)m.getChild(usage, 0);
			assertNotSame(intro, copy);
			assertEquals("Introduction", copy.getAttribute("text"));
			assertSame(intro, m.getChild(root, 1));
			tree.expandRow(0);
			assertSame(copy, tree.getPathForRow(1).getLastPathComponent());
		});
	}

	@Test void copyShowsInGenericTab() throws Exception {
		HelpMaster hm = open(project());
		XMLTreeModel m = hm.tp.tocmodel;
		JTree tree = m.cb.tree, gx = hm.gxp.gxmodel.cb.tree;
		UI.edt(() -> {
			// In the generic tree row 0 is the doctype, so row 1 is the toc element and, once that
			// is expanded, row 2 is intro.
			gx.expandRow(1);
			gx.expandRow(2);
			tree.expandRow(0);
			tree.setSelectionRow(1);
		});
		assertTrue(dnd(tree, TransferHandler.COPY, 0, -1));
		UI.edt(() -> {
			Element toc = (Element)m.getRoot(), copy = (Element)m.getChild(toc, 0), intro = (Element)m.getChild(toc, 1);
			// The generic model counts the element taken from the TOC model, so both trees show
			// one document.
			assertEquals(2, hm.gxp.gxmodel.getChildCount(toc));
			List<Object> rows = new ArrayList<>();
			for (int i = 0; i < gx.getRowCount(); i++) rows.add(gx.getPathForRow(i).getLastPathComponent());
			// The copy appears without reloading, and intro stays expanded with its child below
			// it.
			assertEquals(List.of(toc.getOwnerDocument().getDoctype(), toc, copy, intro, m.getChild(intro, 0)), rows, "Generic XML tree rows");
		});
	}

	@Test void genericXmlNodes() throws Exception {
		HelpMaster hm = open(project());
		ControlBar cb = hm.gxp.gxmodel.cb;
		JTree tree = cb.tree;
		Document doc = hm.gxp.gxmodel.getXMLData();
		Element toc = doc.getDocumentElement();
		UI.edt(() -> {
			tree.setSelectionRow(0);
			// Row 0 is the doctype, so this deletes it; row 0 then becomes the root element.
			cb.delentry.doClick();
			assertNull(doc.getDoctype());
			tree.setSelectionRow(0);
		});
		UI.later(() -> cb.newentry.doClick());
		pick("Document Type");
		rename(tree, "toc");
		UI.edt(() -> assertEquals("toc", doc.getDoctype().getName()));
		String[] types = {"Element", "Text", "CDATASection", "Comment", "ProcessingInstruction"};
		String[] names = {"section", "words", "data", "note", "xml-stylesheet"};
		for (int i = 0; i < types.length; i++) {
			// Each new child goes under the root element, after its existing children.
			UI.edt(() -> tree.setSelectionPath(new TreePath(new Object[] {doc, toc})));
			UI.later(() -> cb.newentrychild.doClick());
			pick(types[i]);
			rename(tree, names[i]);
		}
		UI.edt(() -> {
			String nodes = "";
			for (Node n = toc.getFirstChild(); n != null; n = n.getNextSibling()) nodes += n.getNodeType() + (n.getNodeName().startsWith("#") ? n.getNodeValue() : n.getNodeName()) + " ";
			// Each node gives its DOM type number, then its name, or its value when the name
			// starts with #: 1 element, 3 text, 4 CDATA section, 8 comment, 7 processing
			// instruction.
			assertEquals("1tocitem 1section 3words 4data 8note 7xml-stylesheet ", nodes);
			tree.setSelectionPath(new TreePath(new Object[] {doc, toc, toc.getChildNodes().item(1)}));
			// With section selected, a row added to the attribute table and given a name and value
			// becomes an attribute of section.
			hm.gxp.gxam.addRow();
			hm.gxp.gxam.setValueAt("id", 0, 0);
			hm.gxp.gxam.setValueAt("s1", 0, 1);
			assertEquals("s1", ((Element)toc.getChildNodes().item(1)).getAttribute("id"));
			assertEquals(1, hm.gxp.gxam.getRowCount());
		});
	}

	/** Offered "Document Type" alone, the node type dialog must add one on OK, not fail with nothing selected. */
	@Test void onlyNodeTypeOfferedIsTaken() throws Exception {
		HelpMaster hm = open(project());
		ControlBar cb = hm.gxp.gxmodel.cb;
		Document doc = hm.gxp.gxmodel.getXMLData();
		UI.edt(() -> {
			cb.tree.setSelectionRow(0);
			cb.delentry.doClick();
			cb.tree.setSelectionRow(0);
		});
		UI.later(() -> cb.newentry.doClick());
		pick(null);
		UI.edt(() -> assertNotNull(doc.getDoctype()));
	}

	/**
	 * A doctype added without ids is saved; the ids and an instruction's data typed in their
	 * fields are written to the nodes, also to a node that its renaming replaced.
	 */
	@Test void genericDetailsAreWrittenAndSaved() throws Exception {
		File p = project(), toc = new File(p, "toc.xml");
		HelpMaster hm = open(p);
		ControlBar cb = hm.gxp.gxmodel.cb;
		Document doc = hm.gxp.gxmodel.getXMLData();
		Element root = doc.getDocumentElement();
		UI.edt(() -> {
			((JTabbedPane)hm.gxp.getParent()).setSelectedComponent(hm.gxp);
			cb.tree.setSelectionRow(0);
			cb.delentry.doClick();
			cb.tree.setSelectionRow(0);
		});
		UI.later(() -> cb.newentry.doClick());
		pick(null);
		rename(cb.tree, "toc");
		// Deleting the file lets the wait below see only what the save writes.
		Files.delete(toc.toPath());
		UI.perform(hm, "sa");
		UI.waitFor(() -> ProjectTest.read(toc).contains("<toc") && "Ready".equals(hm.message.getText()));
		// A doctype with no public or system id is left out of the saved file.
		assertFalse(ProjectTest.read(toc).contains("DOCTYPE"));
		List<JTextField> f = fields(hm.gxp);
		String[] values = {"-//Test//DTD TOC//EN", "toc.dtd"};
		for (int i = 0; i < 2; i++) {
			// The third and fourth fields take the doctype's public and system ids.
			JTextField field = f.get(i + 2);
			String value = values[i];
			focus(field);
			UI.edt(() -> field.setText(value));
		}
		focus(cb.tree);
		UI.edt(() -> cb.tree.setSelectionPath(new TreePath(new Object[] {doc, root})));
		UI.later(() -> cb.newentrychild.doClick());
		pick("ProcessingInstruction");
		rename(cb.tree, "xml-stylesheet");
		// Field 4 is the instruction's data, set after its renaming.
		focus(f.get(4));
		UI.edt(() -> {
			f.get(4).setText("href=\"toc.css\"");
			cb.tree.setSelectionPath(new TreePath(new Object[] {doc, root}));
		});
		UI.perform(hm, "sa");
		UI.waitFor(() -> ProjectTest.read(toc).contains("<!DOCTYPE toc PUBLIC \"-//Test//DTD TOC//EN\" \"toc.dtd\">")
			&& ProjectTest.read(toc).contains("<?xml-stylesheet href=\"toc.css\"?>"));
	}

	@Test void mapTable() throws Exception {
		HelpMaster hm = open(project());
		JTable t = table(hm.map);
		UI.edt(() -> button(hm.map, 0).doClick());
		// The map has two ids, so the added one is row 2; its columns are language, url and
		// target.
		edit(t, 2, 0, "fr");
		edit(t, 2, 1, "html/new.html");
		edit(t, 2, 2, "new");
		UI.edt(() -> {
			Element id = (Element)hm.mapxml.getElementsByTagName("mapID").item(2);
			assertEquals("fr", id.getAttribute("xml:lang"));
			assertEquals("html/new.html", id.getAttribute("url"));
			assertEquals("new", id.getAttribute("target"));
			t.setRowSelectionInterval(0, 0);
			// Removing row 0 leaves two rows, the first being the id whose target is usage.
			button(hm.map, 1).doClick();
			assertEquals(2, t.getRowCount());
			assertEquals("usage", t.getValueAt(0, 2));
		});
		// Button 2 opens a dialog for the map's root language, so the click is queued and the
		// dialog answered after it.
		UI.later(() -> button(hm.map, 2).doClick());
		JDialog d = UI.dialog();
		UI.edt(() -> UI.find(d, JTextField.class, null).setText("en"));
		UI.click("OK");
		UI.edt(() -> assertEquals("en", hm.mapxml.getDocumentElement().getAttribute("xml:lang")));
	}

	@Test void viewsTable() throws Exception {
		File p = project();
		// more.xml holds one TOC entry, which the new view loads once its data file is set.
		UI.write(new File(p, "more.xml"), "<?xml version=\"1.0\"?>\n<toc version=\"2.0\"><tocitem text=\"More\"/></toc>\n");
		HelpMaster hm = open(p);
		JTable t = table(hm.vp);
		// The project has four views, so the new one is row 4; columns 2, 4 and 5 hold its name,
		// type and data file.
		UI.edt(() -> button(hm.vp, 0).doClick());
		edit(t, 4, 2, "More");
		edit(t, 4, 4, "javax.help.TOCView");
		Element view = (Element)hm.helpsetxml.getElementsByTagName("view").item(4);
		UI.edt(() -> {
			// Before its file is set the view's document has no entries, and next is enabled in
			// the TOC tab, which now has a second TOC view.
			assertFalse(hm.treedata.get(view).getDocumentElement().hasChildNodes());
			assertTrue(hm.tp.tocmodel.cb.next.isEnabled());
		});
		// Setting the data file asks a question, answered Yes, after which the document holds the
		// file's entries.
		edit(t, 4, 5, "more.xml", "Yes");
		// The TOC view made an index view leaves the TOC tab to the other TOC view.
		edit(t, 0, 4, "javax.help.IndexView");
		UI.edt(() -> {
			assertSame(hm.treedata.get(view), hm.tp.tocmodel.getXMLData());
			assertEquals("More", ((Element)hm.treedata.get(view).getDocumentElement().getFirstChild()).getAttribute("text"));
			t.setRowSelectionInterval(4, 4);
			// From TOC, Index, Glossary, Search, More, button 2 moves More above Search with its
			// selection; button 3 moves it back and button 1 removes it along with its document.
			button(hm.vp, 2).doClick();
			assertEquals("More", t.getValueAt(3, 2));
			assertEquals("Search", t.getValueAt(4, 2));
			assertTrue(t.isRowSelected(3));
			button(hm.vp, 3).doClick();
			assertEquals("More", t.getValueAt(4, 2));
			button(hm.vp, 1).doClick();
			assertEquals(4, t.getRowCount());
			assertNull(hm.treedata.get(view));
			// The selected last row stays the last when the index tab removes an earlier view.
			t.setRowSelectionInterval(3, 3);
			hm.ip.indexmodel.cb.del.doClick();
			assertTrue(t.isRowSelected(2));
			// The selection moves with its row to the end, where moving down is disabled.
			assertFalse(button(hm.vp, 3).isEnabled());
		});
	}

	/** Help set files often have line breaks between the views: moving must still reorder them. */
	@Test void moveViewsOfIndentedHelpset() throws Exception {
		File p = project(), hs = new File(p, "helpset.hs");
		// Each view now follows a line break and tab, so whitespace text nodes lie between the
		// view elements.
		UI.write(hs, Files.readString(hs.toPath()).replace("<view>", "\n\t<view>"));
		HelpMaster hm = open(p);
		JTable t = table(hm.vp);
		UI.edt(() -> {
			// Rows start as TOC, Index, Glossary, Search: Index moves to the top, then Glossary
			// moves below Search.
			t.setRowSelectionInterval(1, 1);
			button(hm.vp, 2).doClick();
			assertEquals("Index", t.getValueAt(0, 2));
			t.setRowSelectionInterval(2, 2);
			button(hm.vp, 3).doClick();
			assertEquals("Glossary", t.getValueAt(3, 2));
			// Two rows move down together and keep their order.
			t.setRowSelectionInterval(0, 1);
			button(hm.vp, 3).doClick();
			List<Object> names = new ArrayList<>();
			for (int i = 0; i < 4; i++) names.add(t.getValueAt(i, 2));
			assertEquals(List.of("Search", "Index", "TOC", "Glossary"), names);
			// The selection moves with the two rows, to 1 and 2.
			assertArrayEquals(new int[] {1, 2}, t.getSelectedRows());
		});
	}

	/** Adds the classes to a presentation row's tool bar in the toolbar dialog, then closes it. */
	static void toolbar(JTable t, int row, String... classes) {
		JButton b = UI.edt(() -> {
			// Column 9 edits through a button that opens the toolbar dialog.
			t.editCellAt(row, 9);
			return (JButton)t.getEditorComponent();
		});
		UI.later(() -> b.doClick());
		JDialog d = UI.dialog();
		JTable bt = table(d);
		for (String c : classes) {
			int n = bt.getRowCount();
			UI.edt(() -> button(d, 0).doClick());
			edit(bt, n, 0, c);
		}
		// The dialog is closed as its close box would do it, by a window closing event; the cell's
		// edit is expected to end with it.
		UI.edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		UI.waitFor(() -> !t.isEditing());
	}

	@Test void presentationsTable() throws Exception {
		HelpMaster hm = open(project());
		JTable t = table(hm.pp);
		UI.edt(() -> button(hm.pp, 0).doClick());
		edit(t, 0, 4, "main");
		// Column 4 takes the name and column 5 the size text 400;300.
		edit(t, 0, 5, "400;300");
		UI.edt(() -> t.setValueAt(true, 0, 1));
		toolbar(t, 0, "javax.help.BackAction", "javax.help.HomeAction");
		UI.edt(() -> {
			button(hm.pp, 0).doClick();
			// Editing the toolbar cell without its dialog leaves no toolbar.
			t.editCellAt(1, 9);
			t.getCellEditor().stopCellEditing();
			assertEquals(0, ((Element)hm.helpsetxml.getElementsByTagName("presentation").item(1)).getElementsByTagName("toolbar").getLength());
		});
		toolbar(t, 1, "javax.help.PrintAction");
		UI.edt(() -> {
			assertEquals("true", ((Element)hm.helpsetxml.getElementsByTagName("presentation").item(0)).getAttribute("default"));
			assertEquals("main", t.getValueAt(0, 4));
			assertEquals("400;300", t.getValueAt(0, 5));
			assertEquals(2, t.getRowCount());
			// The toolbar cell shows the action classes joined with semicolons, in the order they
			// were added.
			assertEquals("javax.help.BackAction;javax.help.HomeAction", t.getValueAt(0, 9));
			assertEquals("javax.help.PrintAction", t.getValueAt(1, 9));
		});
	}

	@Test void subhelpsetsAndViewers() throws Exception {
		HelpMaster hm = open(project());
		JTable s = table(hm.shp), v = table(hm.mtp);
		UI.edt(() -> button(hm.shp, 0).doClick());
		edit(s, 0, 0, "more/more.hs");
		UI.edt(() -> button(hm.mtp, 0).doClick());
		edit(v, 0, 0, "text/html");
		edit(v, 0, 1, "javax.help.JHelpContentViewer");
		UI.edt(() -> {
			assertEquals("more/more.hs", ((Element)hm.helpsetxml.getElementsByTagName("subhelpset").item(0)).getAttribute("location"));
			Element r = (Element)hm.helpsetxml.getElementsByTagName("viewerregistry").item(0);
			// The viewer registry is placed under an impl element.
			assertEquals("impl", r.getParentNode().getNodeName());
			assertEquals("text/html", r.getAttribute("viewertype"));
			assertEquals("javax.help.JHelpContentViewer", r.getAttribute("viewerclass"));
		});
	}

	@Test void editorsTableIsKept() throws Exception {
		File home = tmp.resolve("home").toFile();
		HelpMaster hm = UI.start(home);
		UI.perform(hm, "ea");
		JDialog d = UI.dialog();
		JTable t = table(d);
		UI.edt(() -> button(d, 0).doClick());
		edit(t, 0, 0, "/usr/local/bin/htmledit");
		// Typed on the keyboard, and OK clicked while the cell is still being edited.
		UI.mouse(t, UI.edt(() -> t.getCellRect(0, 1, true)));
		UI.type("html htm");
		UI.click("OK");
		UI.closeAll();
		// A fresh start with the same home reads the editors table back.
		Element row = (Element)UI.start(home).editdata.getElementsByTagName("tablerow").item(0);
		assertNotNull(row, "the row is back at the next start");
		assertEquals("/usr/local/bin/htmledit", row.getAttribute("command"));
		assertEquals("html htm", row.getAttribute("extensions"));
	}

	@Test void completion() throws Exception {
		HelpMaster hm = open(project());
		UI.edt(() -> hm.tp.tocmodel.cb.tree.setSelectionRow(0));
		List<JTextField> f = fields((JPanel)hm.tocpane.getRightComponent());
		// The sorted locale names give the completion expected below.
		TreeSet<String> locales = new TreeSet<>();
		for (Locale l : Locale.getAvailableLocales()) locales.add(l.toString());
		// Eight rows show, though the first locale's name is empty.
		focus(f.get(0));
		key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'f');
		UI.waitFor(() -> (shownList() != null) && (shownList().getLastVisibleIndex() - shownList().getFirstVisibleIndex() == 7));
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
		// The first match starts selected, so down, down and up leave the second entry at or above
		// de_C in sorted order, which the check expects.
		complete(f.get(0), "de_C", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_UP);
		// Enter takes the completion html/usage.html.
		complete(f.get(1), "html/u");
		UI.edt(() -> {
			assertEquals(locales.higher(locales.ceiling("de_C")), f.get(0).getText());
			assertEquals("html/usage.html", f.get(1).getText());
		});
	}

	/** Typing into a table cell that is only selected starts its editing and its completion. */
	@Test void completionInACellStartedByTyping() throws Exception {
		HelpMaster hm = open(project());
		JTable t = table(hm.vp);
		UI.edt(() -> ((JTabbedPane)hm.vp.getParent()).setSelectedComponent(hm.vp));
		UI.mouse(t, UI.edt(() -> t.getCellRect(0, 1, true)));
		UI.type("javax.help.N");
		// Typing javax.help.N is expected to select NoMerge first.
		UI.waitFor(() -> (shownList() != null) && "javax.help.NoMerge".equals(shownList().getSelectedValue()));
		// Up selects the entry before it, AppendMerge; the first Enter takes it into the cell and
		// the second ends the edit.
		UI.keys(KeyEvent.VK_UP);
		UI.keys(KeyEvent.VK_ENTER);
		UI.keys(KeyEvent.VK_ENTER);
		UI.waitFor(() -> !t.isEditing());
		assertEquals("javax.help.AppendMerge", UI.edt(() -> t.getValueAt(0, 1)));
	}
}
