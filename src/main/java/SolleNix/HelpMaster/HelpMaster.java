/*
 * Runs a Swing editor for JavaHelp projects. It loads a project folder, or a jar that it first
 * extracts to a temporary folder, and parses the helpset, its map and each view's XML file into
 * DOM documents that the tabbed panels edit in place. The fields helpsetxml, mapxml and treedata
 * hold the live documents, and lasthelpset, lastmap and lasttreedata hold deep copies taken at the
 * last load or save; checkSave compares the two sets to decide whether to ask about saving.
 * Loading, saving and building the search database run on daemon threads from tf and reach the GUI
 * through invokeLater, invokeAndWait and setMessage, which shows a busy state over the window.
 * Saving writes every document back and, for a jar project, rewrites the manifest and packs the
 * working folder into the jar.
 */
package SolleNix.HelpMaster;

import SolleNix.Custom.EmbeddedClassLoader;
import SolleNix.Custom.FileTree;
import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.I18NManager;
import SolleNix.Custom.IconSetManager;
import SolleNix.Custom.LocalEntityResolver;
import SolleNix.Custom.QuickHelp;
import SolleNix.Custom.XMLPrefs;
import SolleNix.LAFManager.LAFComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.compress.java.util.jar.Pack200.Packer;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

/**
 * A utility for JavaHelp developers
 */

public class HelpMaster {
	/**
	 * Shared parser for every helpset, map, view and preference file. The constructor gives it a
	 * resolver that maps each JavaHelp public id to a DTD file under the application folder.
	 */
	DocumentBuilder db;
	/**
	 * Live documents that the panels edit directly. init, load and the failure paths replace them,
	 * so anything holding on to an element must be refreshed through setAllData or the set*Data
	 * methods.
	 */
	Document helpsetxml, mapxml;
	/**
	 * appdir is the folder holding this class and is the base for all bundled resources. savepath
	 * is the chosen project folder or jar. temp is the extraction folder and is non-null only for
	 * a jar project. helpset is the .hs file last loaded or saved.
	 */
	File appdir, savepath, temp, helpset;
	I18NManager resourcemanager;
	IconSetManager helpmastericons;
	QuickHelp hmhelp;
	XMLPrefs hmprefs;
	/**
	 * Folder for the preferences file, editdata.xml, mergejardata.xml and jarpathdata.xml.
	 */
	File datapath;
	/**
	 * Table of commands and file extensions edited through the ea action and written to
	 * editdata.xml in datapath.
	 */
	Document editdata;
	JFrame appframe;
	/**
	 * tocpane, indexpane, glossarypane and gxmlpane are read by the look-and-feel listener and by
	 * exit, but this class never assigns them.
	 */
	JSplitPane toppane, filepane, mainpane, tocpane, indexpane, glossarypane, gxmlpane;
	/**
	 * Every toolbar built here or by customizeTable, so that a change of look and feel or icon set
	 * can call updateUI on each of them.
	 */
	ArrayList<JToolBar> toolbars;
	/**
	 * Maps each view element of the live helpset to its parsed data file. The map is synchronized
	 * because load and save threads use it; iteration holds the map's own lock, as checkSave and
	 * SaveRunnable do.
	 */
	Map<Element, Document> treedata;
	
	FileViewPanel fvp;
	ExecPanel exp;
	MainPanel mp;
	MapPanel map;
	ViewPanel vp;
	PresentationPanel pp;
	SubHelpPanel shp;
	MimeTypePanel mtp;
	TreeUtils tu;
	TOCPanel tp;
	IndexPanel ip;
	GlossaryPanel gp;
	GenericXMLPanel gxp;
	
	JButton createdb, viewhelp;
	/**
	 * The running indexer process, or null. While it is non-null, the dba action offers to stop it
	 * and checkSave asks before the project is replaced.
	 */
	Process dbp;
	FileFilter
		dirfilter = new FileFilter() {
			@Override public boolean accept(File file) {
				return file.isDirectory();
			}
			@Override public String getDescription() {
				return "Directories";
			}
		},
		jarfilter = new FileFilter() {
			@Override public boolean accept(File file) {
				// Directories stay visible so the chooser can navigate. The suffix test ignores
				// case, as load and save do.
				return file.isDirectory() || file.getName().toLowerCase().endsWith(".jar");
			}
			@Override public String getDescription() {
				return "Jar Files (*.jar) and Directories";
			}
		};
	/**
	 * Daemon threads, so a load, save or indexing thread still running never keeps the JVM alive
	 * once the frame is gone.
	 */
	ThreadFactory tf = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	};
	/**
	 * Snapshots from the last load or save. checkSave compares them to the live documents with
	 * isEqualNode.
	 */
	Document lasthelpset, lastmap;
	Map<Element, Document> lasttreedata = Collections.synchronizedMap(new HashMap<Element, Document>());
	
	JLabel message;
	
	/**
	 * One modal dialog, reused for every manual repair of a file that will not parse. The File
	 * being edited is kept in the text area's document under the "stream" property.
	 */
	JDialog fixer;
	JTextArea fixeditor;
	
	/**
	 * Results of loadError, autoFix and startFixer. They equal the button indices of the
	 * three-button repair dialog, and loadError shifts the indices of its shorter dialogs onto
	 * them. For example, in the Edit/Cancel dialog index 0 plus 1 gives edit.
	 */
	static final int
		autofix = 0, edit = 1, cancel = 2;
	
	/**
	 * When set, getFile looks for bundled resources in a flat macsupport folder.
	 */
	final boolean apple = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
	
	/**
	 * Creates a new instance of this class with a privately configured EntityResolver for JavaHelp DTD's
	 */
	public HelpMaster() {
		// XMLPrefs decides where the preferences file lives, and its folder becomes datapath.
		File prefsfile = XMLPrefs.getDataPath(null, "SolleNix/HelpMaster", "HelpMaster.prefs");
		datapath = prefsfile.getParentFile();
		// Only the parent is made here, so that a folder in the old home location can still be
		// renamed into datapath's place below.
		if (!datapath.exists()) datapath.getParentFile().mkdirs();
		File old = new File(System.getProperty("user.home"), "SolleNix/HelpMaster");
		// If an old data folder exists and cannot be moved, it stays in use and the preferences
		// file is read from inside it.
		if (old.exists() && !old.renameTo(datapath)) {
			datapath = old;
			prefsfile = new File(datapath, "HelpMaster.prefs");
		}
		datapath.mkdirs();
		hmprefs = new XMLPrefs(prefsfile);
		XMLPrefs.importPrefs(Preferences.userRoot(), "SolleNix/HelpMaster", hmprefs, true);
		appdir = SolleNixUtils.getClassDirectory(getClass());
		// On Windows a native helper library is loaded from next to the Custom package. Any
		// failure is ignored, so the program runs without it.
		if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
			File dll = new File(appdir, "../Custom/win/WinUtils.dll");
			try {
				System.load(dll.getPath());
			} catch (Throwable t) {}
		}
		LAFComponent lafs = new LAFComponent(new File(datapath.getParentFile(), "LookandFeel"), hmprefs.get("locale", null), hmprefs.get("looknfeel", null));
		
		resourcemanager = new I18NManager("messages", new File(appdir, "language"), hmprefs.get("locale", null));
		
		appframe = new JFrame();
		// The empty listeners make the glass pane take mouse events, so while setMessage shows it
		// the components below get no clicks.
		appframe.getGlassPane().addMouseListener(new MouseAdapter() {});
		appframe.getGlassPane().addKeyListener(new KeyAdapter() {});
		// Without an icon set the window cannot be built. The constructor shows an error, disposes
		// the frame and returns, leaving the other fields unset.
		try {
			helpmastericons = new IconSetManager(new File(appdir, "icons"), null, hmprefs.get("iconset", null), null);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(appframe, resourcemanager.getString("badicons"), resourcemanager.getString("inf"), JOptionPane.ERROR_MESSAGE);
			appframe.dispose();
			return;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			db = dbf.newDocumentBuilder();
			LocalEntityResolver ler = new LocalEntityResolver();
			// The version 1.0 and version 2.0 public ids of each kind both resolve to the same 2.0
			// DTD file.
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 1.0//EN", getFile("../JavaHelp/dtd/helpset_2_0.dtd"));
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN", getFile("../JavaHelp/dtd/helpset_2_0.dtd"));
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp Map Version 1.0//EN", getFile("../JavaHelp/dtd/map_2_0.dtd"));
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp Map Version 2.0//EN", getFile("../JavaHelp/dtd/map_2_0.dtd"));
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp TOC Version 1.0//EN", getFile("../JavaHelp/dtd/toc_2_0.dtd"));
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp TOC Version 2.0//EN", getFile("../JavaHelp/dtd/toc_2_0.dtd"));
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp Index Version 1.0//EN", getFile("../JavaHelp/dtd/index_2_0.dtd"));
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp Index Version 2.0//EN", getFile("../JavaHelp/dtd/index_2_0.dtd"));
			ler.storeDTD("-//Sun Microsystems Inc.//DTD JavaHelp Favorites Version 2.0//EN", getFile("../JavaHelp/dtd/favorites_2_0.dtd"));
			db.setEntityResolver(ler);
		} catch (ParserConfigurationException e) {}
		// The map must exist before init, because init clears it.
		treedata = Collections.synchronizedMap(new HashMap<Element, Document>());
		
		init();
		try {
			// A missing or unreadable editdata.xml gives an empty document with no root.
			editdata = db.parse(new File(datapath, "editdata.xml"));
		} catch (Exception e2) {
			editdata = db.newDocument();
		}
		
		toolbars = new ArrayList<>();
		JToolBar jtb = new JToolBar();
		toolbars.add(jtb);
		
		// The platform's menu modifier is used for every shortcut below, for example Ctrl on
		// Windows.
		int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		JComponent c = (JComponent)appframe.getContentPane();
		
        Action na = new AbstractAction(null, helpmastericons.createIcon("document-new")) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Nothing is reset if the user cancels the save prompt.
				if (checkSave()) {
					init();
					fvp.setFileTree(null);
					exp.setExecutableOptions(null);
					// The old extraction folder is deleted while temp still names it, before the
					// fields are cleared.
					if (temp != null) deleteTree(temp);
					savepath = null;
					temp = null;
					helpset = null;
					// Refreshes every panel from the new empty documents, then disables the
					// actions that need a saved location.
					setAllData();
					
					appframe.setTitle(resourcemanager.getString("apptitle"));
					createdb.getAction().setEnabled(false);
					viewhelp.getAction().setEnabled(false);
				}
			}
		};
		na.putValue(Action.SHORT_DESCRIPTION,resourcemanager.getString("newtt"));
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcut),"na");
        c.getActionMap().put("na",na);
        JButton newdoc = new JButton(na);
		
        Action oa = new AbstractAction(null, helpmastericons.createIcon("document-open")) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				JFileChooser jfc;
				if (checkSave()) {
					jfc = new JFileChooser(hmprefs.get("lastdir", null));
					jfc.addChoosableFileFilter(dirfilter);
					jfc.addChoosableFileFilter(jarfilter);
					jfc.setMultiSelectionEnabled(false);
					jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					if (jfc.showOpenDialog(appframe) == JFileChooser.APPROVE_OPTION) {
						final File file = jfc.getSelectedFile();
						// Loading runs off the event thread because load calls invokeAndWait,
						// which fails when called on the event thread. It can also take a while to
						// unpack a jar.
						tf.newThread(	new Runnable() {
											public void run() {
												load(file);
											}
									}).start();
						// The chooser's folder is remembered at once, while the load is still
						// running.
						hmprefs.put("lastdir", jfc.getCurrentDirectory().getPath());
					}
				}
			}
		};
		oa.putValue(Action.SHORT_DESCRIPTION,resourcemanager.getString("opentt"));
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcut),"oa");
        c.getActionMap().put("oa",oa);
        JButton opendoc = new JButton(oa);
		
        Action sa = new AbstractAction(null, helpmastericons.createIcon("document-save")) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				save(false);
			}
		};
		sa.putValue(Action.SHORT_DESCRIPTION,resourcemanager.getString("savett"));
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcut),"sa");
        c.getActionMap().put("sa",sa);
        JButton savedoc = new JButton(sa);
		
        Action saa = new AbstractAction(null, helpmastericons.createIcon("document-save-as")) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				save(true);
			}
		};
		saa.putValue(Action.SHORT_DESCRIPTION,resourcemanager.getString("saveastt"));
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcut | InputEvent.SHIFT_MASK),"saa");
        c.getActionMap().put("saa",saa);
        JButton saveasdoc = new JButton(saa);
        
        JButton exit = new JButton(helpmastericons.createIcon("system-log-out"));
        exit.setToolTipText(resourcemanager.getString("exittt"));
        exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				exit();
			}
		});
        
        Icon dbi = helpmastericons.createIcon("folder-saved-search");
        // One action both starts and stops the search database build. A running dbp makes a second
        // click ask whether to stop it.
        Action dba = new AbstractAction(null, dbi) {
        	Icon exiticon = helpmastericons.createIcon("process-stop");
			@Override
			public void actionPerformed(ActionEvent ae) {
				// An index can only be built from files on disk, so a project that was never saved
				// is ignored.
				if (savepath == null) return;
				if (dbp != null) {
					if (JOptionPane.showConfirmDialog(appframe, resourcemanager.getString("dbstop"), resourcemanager.getString("dbstatus"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						dbp.destroy();
					return;
				}
				putValue(SMALL_ICON, exiticon);
				putValue(SHORT_DESCRIPTION, resourcemanager.getString("stopdbtt"));
				
				// For a jar project the indexer runs in the extraction folder; for a folder
				// project it runs in the folder itself.
				final File dir = savepath.isFile() ? temp : savepath;
				Element root = helpsetxml.getDocumentElement();
				if (root == null) {
					root = helpsetxml.createElement("helpset");
					root.setAttribute("version", "2.0");
					helpsetxml.appendChild(root);
				}
				// Finds the first view whose type text is javax.help.SearchView and records its
				// position among the view elements. If there is none, a view named and labelled
				// "Search" is appended.
				NodeList nodes = root.getElementsByTagName("view");
				Element view = null, type;
				int viewindex = -1;
				for (int n = 0; n < nodes.getLength(); n++) {
					Element e = (Element)nodes.item(n);
					type = (Element)e.getElementsByTagName("type").item(0);
					if ((type != null) && (((Text)type.getFirstChild()).getData().equals("javax.help.SearchView"))) {
						view = e;
						viewindex = n;
						break;
					}
				}
				if (view == null) {
					view = helpsetxml.createElement("view");
					root.appendChild(view);
					type = helpsetxml.createElement("type");
					view.appendChild(type);
					type.appendChild(helpsetxml.createTextNode("javax.help.SearchView"));
					Element name = helpsetxml.createElement("name");
					view.appendChild(name);
					name.appendChild(helpsetxml.createTextNode("Search"));
					Element label = helpsetxml.createElement("label");
					view.appendChild(label);
					label.appendChild(helpsetxml.createTextNode("Search"));
				}
				// A missing data element or empty data gets the default database folder name
				// JavaHelpSearch, so the indexer always has a -db argument.
				Element data = (Element)view.getElementsByTagName("data").item(0);
				if (data == null) {
					data = helpsetxml.createElement("data");
					view.appendChild(data);
				}
				Text text = (Text)data.getFirstChild();
				if (text == null) {
					text = helpsetxml.createTextNode("JavaHelpSearch");
					data.appendChild(text);
				}
				// Keeps the view table in step: a newly appended view is reported as an inserted
				// last row, an existing one as an update of its row.
				if (viewindex == -1) {
					vp.viewmodel.fireTableRowsInserted(vp.viewmodel.getRowCount(), vp.viewmodel.getRowCount());
				} else {
					vp.viewmodel.fireTableRowsUpdated(viewindex, viewindex);
				}
				
				final String dbname = text.getData();
				// An empty or missing xml:lang adds no -locale option.
				final String l = view.getAttribute("xml:lang");
				Runnable r = new Runnable() {
					public void run() {
						try {
							File search = new File(dir, dbname);
							// The old database folder is removed first, without reporting a
							// failure to delete it.
							if (search.exists()) deleteTree(search, false);
							List<String> cmd = new ArrayList<>();
							// Builds the indexer command from the running JRE's java, jhall.jar on
							// the class path, the -db name, an optional -locale and every
							// top-level entry of dir except the database folder. For example, a
							// folder with html, helpset.hs and JavaHelpSearch ends the command
							// with html and helpset.hs.
							cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
							cmd.add("-cp");
							cmd.add(getFile("../JavaHelp/jhall.jar").getPath());
							cmd.add("com.sun.java.help.search.Indexer");
							cmd.add("-db");
							cmd.add(dbname);
							if ((l != null) && (l.length() > 0)) {
								cmd.add("-locale");
								cmd.add(l);
							}
							File[] dira = dir.listFiles();
							for (int i = 0; i < dira.length; i++) {
								if (!dira[i].getName().equals(dbname)) cmd.add(dira[i].getName());
							}
							// The working directory is dir, so the relative names in the command
							// resolve inside the project.
							dbp = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]), null, dir);
							SolleNixUtils.readOutput(dbp, null);
							// Exit code 0 counts as success. Any other code, a thrown exception or
							// a process stopped through destroy counts as failure.
							if (dbp.waitFor() == 0) {
								SwingUtilities.invokeLater(new Inform(resourcemanager.getString("searchsuccess")));
							} else {
								SwingUtilities.invokeLater(new Inform(resourcemanager.getString("searchfailure")));
							}
						} catch (Exception e) {
							SwingUtilities.invokeLater(new Inform(resourcemanager.getString("searchfailure")));
						}
						// Reloads the file view so that the new database folder appears.
						if (fvp.fv != null) fvp.fv.reload();
					}
					// Runs on the event thread. dbp is cleared and the icon and tooltip are
					// restored only after the message is shown, so the action keeps offering to
					// stop until then.
					class Inform implements Runnable {
						String m;
						Inform(String s) {m = s;}
						public void run() {
							JOptionPane.showMessageDialog(appframe, m, resourcemanager.getString("createdbtt"), JOptionPane.INFORMATION_MESSAGE);
							dbp = null;
							putValue(SMALL_ICON, dbi);
							putValue(SHORT_DESCRIPTION, resourcemanager.getString("createdbtt"));
						}
					}
				};
				tf.newThread(r).start();
			}
		};
		dba.putValue(Action.SHORT_DESCRIPTION,resourcemanager.getString("createdbtt"));
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcut),"da");
        c.getActionMap().put("da",dba);
		// Enabled only by load or a finished save, once a location exists.
		dba.setEnabled(false);
		createdb = new JButton(dba);
		
        Action va = new AbstractAction(null, helpmastericons.createIcon("video-display")) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (savepath == null) return;
				try {
					// setDefaultUseCaches changes the default for later URL connections, so a jar
					// rewritten by a save is read afresh rather than from a cached copy.
					if (savepath.isFile()) new URL("jar:" + savepath.toURI().toURL() + "!/").openConnection().setDefaultUseCaches(false);
					// QuickHelp is loaded through a class loader over the project location, so the
					// helpset path from the main panel resolves inside the project. Any failure is
					// ignored and nothing is shown.
					EmbeddedClassLoader ecl = new EmbeddedClassLoader(new URL[] {savepath.toURI().toURL()}, getClass().getClassLoader());
					String hsname = mp.helpsetpath.getText();
					QuickHelp qh = (QuickHelp)ecl.loadClass("SolleNix.Custom.QuickHelp").getConstructor(new Class[] {ClassLoader.class, String.class, Locale.class, boolean.class}).newInstance(new Object[] {ecl, hsname, null, true});
					qh.show();
				} catch (Exception e) {}
			}
		};
		va.putValue(Action.SHORT_DESCRIPTION, resourcemanager.getString("viewhelptt"));
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_H, shortcut),"va");
        c.getActionMap().put("va",va);
		// A text field would take Ctrl+H for Backspace before the window does, so the text
		// fields' keymap holds the action too.
		JTextComponent.getKeymap(JTextComponent.DEFAULT_KEYMAP).addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_H, shortcut), va);
		va.setEnabled(false);
		viewhelp = new JButton(va);
		
        Action ea = new AbstractAction(null, helpmastericons.createIcon("utilities-terminal")) {
			public void actionPerformed(ActionEvent ae) {
				// Each row is the row-th "tablerow" element under the table's parent node, with
				// the command and extensions columns held as attributes of that element.
				XMLTableModel xtm = new XMLTableModel(new String[] {resourcemanager.getString("command"), resourcemanager.getString("extensions")}, "tablerow") {
					public Object getValueAt(int row, int col) {
						if (parentnode != null) {
							Element e = (Element)parentnode.getElementsByTagName(elementtag).item(row);
							switch (col) {
								case 0:
									return e.getAttribute("command");
								case 1:
									return e.getAttribute("extensions");
								default:
									break;
							}
						}
						return null;
					}
					public void setValueAt(Object value, int row, int col) {
						if (parentnode != null) {
							Element e = (Element)parentnode.getElementsByTagName(elementtag).item(row);
							switch (col) {
								case 0:
									e.setAttribute("command", value.toString());
									break;
								case 1:
									e.setAttribute("extensions", value.toString());
									break;
								default:
									break;
							}
						}
					}
				};
				Element d = editdata.createElement("table");
				// The detached table element is passed as a clone, so the original is never
				// inserted into editdata.
				xtm.setXMLData(editdata.getDocumentElement(), new Element[] {(Element)d.cloneNode(true)}, editdata);
				JTable jt = new JTable(xtm);
				JComponent jp = customizeTable(null, jt, null);
				ComboCellEditor editor = new ComboCellEditor(true, HelpMaster.this);
				jt.getColumnModel().getColumn(0).setCellEditor(editor);
				JOptionPane.showMessageDialog(appframe, jp, resourcemanager.getString("editingprefs"), JOptionPane.PLAIN_MESSAGE);
				// A quick click on OK may close the dialog before the cell has lost the focus.
				if (jt.isEditing()) jt.getCellEditor().stopCellEditing();
				try {
					// Nothing is written while editdata has no root element.
					if (editdata.getDocumentElement() != null) {
						Transformer t = TransformerFactory.newInstance().newTransformer();
						OutputStream os = new FileOutputStream(new File(datapath, "editdata.xml"));
						t.transform(new DOMSource(editdata), new StreamResult(os));
						os.close();
					}
				} catch (Exception e) {}
			}
		};
		ea.putValue(Action.SHORT_DESCRIPTION, resourcemanager.getString("openfileedittt"));
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_E, shortcut),"ea");
        c.getActionMap().put("ea",ea);
		JButton editdatas = new JButton(ea);
		
		final JPopupMenu laip = new JPopupMenu(resourcemanager.getString("lai"));
		lafs.setFrame(appframe);
		laip.add(lafs.getLookAndFeelMenu(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The popup is not in the frame's component tree, so its UI is updated here.
					// Divider sizes are set to 5 again because a new look and feel may change
					// them.
					SwingUtilities.updateComponentTreeUI(laip);
					filepane.setDividerSize(5);
					toppane.setDividerSize(5);
					mainpane.setDividerSize(5);
					tocpane.setDividerSize(5);
					indexpane.setDividerSize(5);
					glossarypane.setDividerSize(5);
					gxmlpane.setDividerSize(5);
					for (JToolBar t : toolbars) {
						t.updateUI();
					}
					hmprefs.put("looknfeel", lafs.getCurrentLookAndFeel());
				}
			}));
		Action[] icons = helpmastericons.getAvailableIcons();
		// The icon set menu appears only when more than one set is available. The item whose text
		// matches the stored set starts selected.
		if (icons.length > 1) {
			JMenu imenu = new JMenu(resourcemanager.getString("iconsmenu"));
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					for (JToolBar t : toolbars) {
						t.updateUI();
					}
				}
			};
			ButtonGroup group = new ButtonGroup();
			for (int n = 0; n < icons.length; n++) {
				JRadioButtonMenuItem jrbmi = (JRadioButtonMenuItem)imenu.add(new JRadioButtonMenuItem(icons[n]));
				jrbmi.addActionListener(al);
				group.add(jrbmi);
				if (jrbmi.getText().equals(hmprefs.get("iconset", null))) jrbmi.setSelected(true);
			}
			laip.add(imenu);
		}
		Action[] locales = resourcemanager.getAvailableLocales();
		if (locales.length > 1) {
			JMenu lmenu = new JMenu(resourcemanager.getString("languagemenu"));
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The language menu only informs the user; exit stores the selected locale,
					// which takes effect at the next start.
					JOptionPane.showMessageDialog(appframe, resourcemanager.getString("needrestart"), resourcemanager.getString("restart"), JOptionPane.INFORMATION_MESSAGE);
				}
			};
			ButtonGroup group = new ButtonGroup();
			for (int n = 0; n < locales.length; n++) {
				JRadioButtonMenuItem jrbmi = (JRadioButtonMenuItem)lmenu.add(new JRadioButtonMenuItem(locales[n]));
				jrbmi.addActionListener(al);
				group.add(jrbmi);
				if (locales[n].toString().equals(hmprefs.get("locale", null))) jrbmi.setSelected(true);
			}
			laip.add(lmenu);
		}
		JButton lai = new JButton(helpmastericons.createIcon("preferences-desktop-theme"));
		lai.setToolTipText(resourcemanager.getString("lai"));
		lai.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Opens the popup directly below the button that was clicked.
				laip.show((JComponent)ae.getSource(), 0, ((JComponent)ae.getSource()).getHeight());
			}
		});
		try {
			// The application's own help. If it cannot be created, hmhelp stays null and the help
			// button does nothing.
			hmhelp = new QuickHelp(new File(appdir, "help"), true, "HelpMaster", resourcemanager.getSelectedLocale(), true);
			hmhelp.getHelpBroker().enableHelpKey(appframe.getContentPane(), "html_introduction_html", null);
		} catch (Exception e) {}
		JButton help = new JButton(helpmastericons.createIcon("help-browser"));
		help.setToolTipText(resourcemanager.getString("helpbrowsertt"));
		help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (hmhelp != null) hmhelp.show();
			}
		});
		
		jtb.add(newdoc);
		jtb.add(opendoc);
		jtb.add(savedoc);
		jtb.add(saveasdoc);
		jtb.add(exit);
		jtb.add(createdb);
		jtb.add(viewhelp);
		jtb.add(editdatas);
		jtb.add(lai);
		jtb.add(help);
		
		JTabbedPane jtp = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		mp = new MainPanel(this);
		jtp.addTab(resourcemanager.getString("main"), mp);
		map = new MapPanel(this);
		jtp.addTab(resourcemanager.getString("mi"), map);
		vp = new ViewPanel(this);
		jtp.addTab(resourcemanager.getString("dv"), vp);
		pp = new PresentationPanel(this);
		jtp.addTab(resourcemanager.getString("pw"), pp);
		shp = new SubHelpPanel(this);
		jtp.addTab(resourcemanager.getString("sh"), shp);
		mtp = new MimeTypePanel(this);
		jtp.addTab(resourcemanager.getString("mv"), mtp);
		
		JTabbedPane jtp2 = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		tu = new TreeUtils(this);
		tp = new TOCPanel(this);
		jtp2.addTab(resourcemanager.getString("toc"), tp);
		ip = new IndexPanel(this);
		jtp2.addTab(resourcemanager.getString("index"), ip);
		gp = new GlossaryPanel(this);
		jtp2.addTab(resourcemanager.getString("glossary"), gp);
		gxp = new GenericXMLPanel(this);
		jtp2.addTab(resourcemanager.getString("gxml"), gxp);
		
		mainpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, jtp, jtp2);
		mainpane.setBorder(null);
		configureSplitPane(mainpane, "mainsplit");
		
		fvp = new FileViewPanel(this);
		exp = new ExecPanel(this);
		
		filepane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, fvp, exp);
		filepane.setBorder(null);
		configureSplitPane(filepane, "filesplit");
		toppane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, filepane, mainpane);
		configureSplitPane(toppane, "topsplit");
		
		createMessageScreen();
		appframe.setTitle(resourcemanager.getString("apptitle"));
		Image ic = Toolkit.getDefaultToolkit().createImage(getClass().getClassLoader().getResource("SolleNix/HelpMaster/HelpMaster.png"));
		appframe.setIconImage(ic);
		// Closing goes through exit, so unsaved changes are checked first.
		WindowAdapter wa = new WindowAdapter() {
			public void windowClosing(WindowEvent e) {exit();}
			public void windowStateChanged(WindowEvent e) {
				// The window's bounds are stored at the moment it becomes maximized. exit stores
				// bounds only when the window is not maximized, so the stored bounds stay the ones
				// from before.
				if (e.getNewState() == JFrame.MAXIMIZED_BOTH) {
					hmprefs.putInt("x", appframe.getX());
					hmprefs.putInt("y", appframe.getY());
					hmprefs.putInt("w", appframe.getWidth());
					hmprefs.putInt("h", appframe.getHeight());
				}
			}
		};
		appframe.addWindowListener(wa);
		appframe.addWindowStateListener(wa);
		appframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		appframe.add(jtb, BorderLayout.PAGE_START);
		appframe.add(toppane, BorderLayout.CENTER);
		int x = hmprefs.getInt("x", 0),
			y = hmprefs.getInt("y", 0),
			w = hmprefs.getInt("w", 0),
			h = hmprefs.getInt("h", 0);
		// All four stored values at 0 mean no bounds were ever saved; the window is then packed
		// and centred.
		if ((x != 0) || (y != 0) || (w != 0) || (h != 0)) {
			appframe.setBounds(x, y, w, h);
			appframe.validate();
		} else {
			appframe.pack();
			appframe.setLocationRelativeTo(null);
		}
		// exit stores the state as a string, and it is read back here as an int.
		int state = hmprefs.getInt("windowstate", Frame.NORMAL);
		appframe.setExtendedState(state);
		// Shown once its place is set, so the window system keeps that place.
		appframe.setVisible(true);
		
		// The fixer dialog needs appframe as its owner.
		createFixer();
		
		// Runs last, because it fills panels that must already exist.
		setAllData();
	}
	
	void configureSplitPane(JSplitPane jsp, String property) {
		jsp.setDividerSize(5);
		// A stored location of 0 is taken to mean none was saved, and the default divider position
		// is kept.
		int loc = hmprefs.getInt(property, 0);
		if (loc != 0) jsp.setDividerLocation(loc);
	}
	
	void init() {
		// Each snapshot is a deep clone of a fresh document, so checkSave finds no change right
		// after new or load.
		helpsetxml = makeXML("helpset", "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN");
		lasthelpset = (Document)helpsetxml.cloneNode(true);
		mapxml = makeXML("map", "-//Sun Microsystems Inc.//DTD JavaHelp Map Version 2.0//EN");
		lastmap = (Document)mapxml.cloneNode(true);
		treedata.clear();
		lasttreedata.clear();
	}

	/**
	 * Creates an empty XML Document with the specified attributes.
	 */
	Document makeXML(String root, String id) {
		// With a null argument the document has no root element and no doctype.
		if ((root == null) || (id == null)) return db.newDocument();
		DOMImplementation di = db.getDOMImplementation();
		// The doctype's system id is built from the root name plus "_2_0.dtd", so "map" and
		// "helpset" each get their own DTD name.
		Document d = di.createDocument(null, root, di.createDocumentType(root, id, "http://java.sun.com/products/javahelp/" + root + "_2_0.dtd"));
		d.getDocumentElement().setAttribute("version", "2.0");
		return d;
	}

	/**
	 * Convenience method to add/remove non-empty Strings to/from Elements.
	 */
	void putAttribute(Element elem, String attrib, String value) {
		// An empty value removes the attribute rather than storing "", which keeps unused optional
		// attributes out of the written XML.
		if ((value == null) || (value.length() == 0)) {
			elem.removeAttribute(attrib);
		} else {
			elem.setAttribute(attrib, value);
		}
	}
	
	/**
	 * Hands the value still being typed in the focused field on, as leaving the field does: its
	 * focus listeners are told, but for the caret, which keeps showing. A table cell being edited
	 * is stopped, as Enter does.
	 */
	void leaveField() {
		Component f = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// Finds the table whether the focus is on the table itself or on an editor component
		// inside one of its cells.
		Component t = (f instanceof JTable) ? f : SwingUtilities.getAncestorOfClass(JTable.class, f);
		if ((t != null) && ((JTable)t).isEditing()) ((JTable)t).getCellEditor().stopCellEditing();
		if (!(f instanceof JTextComponent)) return;
		for (FocusListener l : f.getFocusListeners()) {
			if (l != ((JTextComponent)f).getCaret()) l.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
		}
	}
	
	/**
	 * Whether to save an unsaved project.
	 */
	boolean promptForSave() {
		// Yes returns once the save thread has finished, and false when the save chooser is
		// cancelled. Meanwhile a secondary loop keeps the event thread showing the save's messages
		// and dialogs. Closing the dialog counts as cancel.
		switch (JOptionPane.showOptionDialog(appframe, resourcemanager.getString("checksave"), resourcemanager.getString("saveproject"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null)) {
			case JOptionPane.YES_OPTION:
				final Thread saving = save(false);
				// A null thread means the save location chooser was cancelled, so the action that
				// asked is cancelled too.
				if (saving == null) return false;
				final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
				tf.newThread(new Runnable() {
					public void run() {
						try {
							saving.join();
						} catch (InterruptedException e) {}
						// Posted, so the loop is left only after it was entered.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								loop.exit();
							}
						});
					}
				}).start();
				// Blocks here while still dispatching events, until the thread above posts
				// loop.exit.
				loop.enter();
				return true;
			case JOptionPane.NO_OPTION:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Checks to see if the current project has been saved.
	 * @return true if there are no modifications not yet saved, or if modifications were saved.
	 * @return false if the user chooses to cancel when prompted.
	 */
	boolean checkSave() {
		// Commits the value being typed first, so the comparison below sees it in the DOM.
		leaveField();
		// A running indexer must be stopped before the project can change. Declining cancels the
		// whole action.
		if (dbp != null) {
			if (JOptionPane.showConfirmDialog(appframe, resourcemanager.getString("dbstop"), resourcemanager.getString("dbstatus"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				dbp.destroy();
			} else {
				return false;
			}
		}
		if (!helpsetxml.isEqualNode(lasthelpset)) return promptForSave();
		if (!mapxml.isEqualNode(lastmap)) return promptForSave();

		synchronized (treedata) {
			for (Map.Entry<Element, Document> entry : treedata.entrySet()) {
				// A view with no snapshot gives null, which isEqualNode treats as different, so
				// the user is asked.
				if (!entry.getValue().isEqualNode(lasttreedata.get(entry.getKey()))) return promptForSave();
			}
		}
		return true;
	}
	
	/**
	 * Load the JavaHelp project at the specified location.
	 */
	void load(final File file) {
		// The previous jar's extraction folder is deleted before anything else is read.
		if (temp != null) {
			setMessage(resourcemanager.getString("deltemp"));
			deleteTree(temp);
		}
		savepath = null;
		temp = null;
		helpset = null;
		File dir = null;
		if (file.isDirectory()) {
			dir = file;
		} else {
			ZipFile zipfile = null;
			try {
				setMessage(resourcemanager.getString("unpack"));
				zipfile = new ZipFile(file);
				File tempdir = new File(System.getProperty("java.io.tmpdir"));
				// A jar is extracted into a folder named after the jar in the system temporary
				// directory.
				dir = new File(tempdir, file.getName());
				dir.mkdirs();
				Enumeration<? extends ZipEntry> entries = zipfile.entries();
				ZipEntry entry;
				while (entries.hasMoreElements()) {
					entry = entries.nextElement();
					File entryfile = new File(dir, entry.getName());
					// Skips entries whose names resolve outside the extraction folder, for example
					// "../x".
					if (!isWithin(dir, entryfile)) continue;
					InputStream is = zipfile.getInputStream(entry);
					if (entry.isDirectory()) {
						entryfile.mkdirs();
					} else {
						entryfile.getParentFile().mkdirs();
						entryfile.createNewFile();
						OutputStream os = null;
						try {
							os = new FileOutputStream(entryfile);
							int b = is.read();
							while (b != -1) {
								os.write(b);
								b = is.read();
							}
						} finally {
							try {
								os.close();
							} catch (Exception e) {}
						}
					}
				}
			} catch (IOException i) {
				// An IOException is not a parse error, so the dialog offers only OK and the rest
				// of the load is stopped.
				loadError(file, i, -1);
			} finally {
				try {
					zipfile.close();
				} catch (Exception e) {}
			}
			// A file that is no archive leaves nothing to load.
			if (dir == null) {
				setMessage(resourcemanager.getString("ready"));
				return;
			}
		}
		setMessage(resourcemanager.getString("hssearch"));
		File[] content = dir.listFiles();
		File hsfile = null;
		// Only the top level is searched, and the first file ending in .hs, in any case, wins.
		// Without one the location opens as an empty project.
		for (int n = 0; n < content.length; n++) {
			if (content[n].isFile() && content[n].getName().toLowerCase().endsWith(".hs")) {
				hsfile = content[n];
				break;
			}
		}
		savepath = file;
		// temp is set only for a jar, which tells later code where the editable files are.
		if (savepath.isFile()) temp = dir;
		
		// Clears and refreshes all panels before the helpset is parsed, so nothing from the
		// previous project remains.
		init();
		setAllData();
		if (hsfile != null) loadHelpSet(hsfile, -1, false);

		setMessage(resourcemanager.getString("loadfm"));
		final File loaddir = dir;
		try {
			// load runs on a worker thread, so each GUI step is handed to the event thread and
			// awaited before the next message is shown.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					fvp.setFileTree(loaddir);
				}
			});
		} catch (InterruptedException i) {
		} catch (InvocationTargetException i) {}
		
		setMessage(resourcemanager.getString("loadxo"));
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					exp.setExecutableOptions(loaddir);
				}
			});
		} catch (InterruptedException i) {
		} catch (InvocationTargetException i) {}
		
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					appframe.setTitle(resourcemanager.getString("apptitle") + " - " + savepath.getName());
					createdb.getAction().setEnabled(true);
					viewhelp.getAction().setEnabled(true);
				}
			});
		} catch (InterruptedException i) {
		} catch (InvocationTargetException i) {}
		setMessage(resourcemanager.getString("ready"));
	}
	
	void createMessageScreen() {
		message = new JLabel(resourcemanager.getString("ready"));
		message.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(0,5,0,5)));
		appframe.add(message, BorderLayout.PAGE_END);
	}
	
	void setMessage(final String m) {
		Runnable r = new Runnable() {
			public void run() {
				// Only the exact "ready" text ends the busy state. Any other message shows the
				// glass pane and a wait cursor and turns the message red.
				if (resourcemanager.getString("ready").equals(m)) {
					appframe.getGlassPane().setVisible(false);
					appframe.setCursor(null);
					message.setForeground(null);
				} else {
					appframe.getGlassPane().setVisible(true);
					appframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					message.setForeground(Color.RED);
				}
				message.setText(m);
			}
		};
		// Runs at once on the event thread and is queued otherwise, so it can be called from load
		// and save threads.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
	
	void createFixer() {
		fixeditor = new JTextArea();
		fixeditor.setCaretColor(Color.RED);
		fixeditor.setLineWrap(true);
		fixeditor.setWrapStyleWord(true);
		JButton saveandquit = new JButton(resourcemanager.getString("accept"));
		saveandquit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// JTextComponent.read stores the File passed to it under this document property,
				// so the accept button writes back to the file that was read.
				File f = (File)fixeditor.getDocument().getProperty("stream");
				Writer w = null;
				try {
					w = new BufferedWriter(new FileWriter(f));
					fixeditor.write(w);
				} catch (Exception e) {} finally {
					try {
						w.close();
					} catch (Exception e) {}
				}
				// startFixer reads this property after the modal dialog closes to tell accept from
				// discard.
				fixeditor.putClientProperty("closeaction", "accept");
				fixer.dispose();
			}
		});
		JButton discard = new JButton(resourcemanager.getString("discard"));
		discard.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				fixeditor.putClientProperty("closeaction", "discard");
				fixer.dispose();
			}
		});
		JPanel jp = new JPanel();
		jp.add(saveandquit);
		jp.add(discard);
		fixer = new JDialog(appframe, resourcemanager.getString("edit"), true);
		fixer.getContentPane().add(new JScrollPane(fixeditor));
		fixer.getContentPane().add(jp, BorderLayout.PAGE_END);
	}
	
	int startFixer(final File file, SAXParseException e) {
		Reader r = null;
		boolean fix = false;
		try {
			r = new BufferedReader(new FileReader(file));
			fixeditor.read(r, file);
			r.close();
			
			int offset = fixeditor.getLineStartOffset(e.getLineNumber()-1);
			int column = e.getColumnNumber()-1;
			fixeditor.setCaretPosition(offset+column);
			
			fixer.setSize(600, 300);
			fixer.setLocationRelativeTo(appframe);
			// Modal, so this blocks until accept, discard or closing the window. Closing leaves
			// closeaction null and counts as cancel.
			fixer.setVisible(true);
			if ("accept".equals(fixeditor.getClientProperty("closeaction"))) fix = true;
			fixeditor.putClientProperty("closeaction", null);
		} catch (Exception exception) {
		} finally {
			try {
				r.close();
			} catch (Exception exception) {}
		}
		// edit tells the caller to parse the file again, and cancel tells it to give up.
		return fix ? edit : cancel;
	}
	
	int autoFix(final File file, SAXParseException e) {
		Reader r = null;
		Writer w = null;
		try {
			StringBuffer buffer = new StringBuffer();
			r = new BufferedReader(new FileReader(file));
			int read = r.read();
			while (read != -1) {
				buffer.append((char)read);
				read = r.read();
			}
			r.close();
			
			// Walks every "<...>" span and repairs its attributes. For example, <a href=x.html>
			// gets quotes to become <a href="x.html">, and <a b="1"c="2"> gets a space after "1".
			int start = buffer.indexOf("<");
			while (start != -1) {
				int first = start, last = buffer.indexOf(">", start)+1;
				StringBuffer tag = new StringBuffer(buffer.substring(first, last));
				int tstart = tag.indexOf("=");
				while (tstart != -1) {
					String tsub = tag.substring(tstart+1);
					int delim = tsub.startsWith("\"") || tsub.startsWith(" \"") ? '\"' : tsub.startsWith("\'") || tsub.startsWith(" \'") ? '\'' : -1;
					if (delim == -1) {
						tag.insert(tstart+1, '\"');
						// The unquoted value ends at the first space, "/>" or ">" after the "=".
						// An opening quote is placed after the "=" and a closing quote after the
						// value.
						tsub = tsub.substring(0, tsub.indexOf(" ") != -1 ? tsub.indexOf(" ") : tsub.indexOf("/>") != -1 ? tsub.indexOf("/>") : tsub.indexOf(">") != -1 ? tsub.indexOf(">") : -1);
						if (!tsub.endsWith("\"")) tag.insert(tstart+2+tsub.length(), '\"');
					} else {
						String rest = tsub.substring(tsub.indexOf(delim, 1)+1);
						// A quoted value followed directly by more text gets a space after its
						// closing quote.
						if (!rest.startsWith(" ") && !rest.startsWith("/>") && !rest.startsWith(">")) tag.insert(tstart+tsub.indexOf(delim, 1)+2, ' ');
					}
					tstart = tag.indexOf("=", tstart+1);
				}
				buffer.replace(first, last, tag.toString());
				// The next search starts one past the current "<", within the already repaired
				// buffer.
				start = buffer.indexOf("<", start+1);
			}
			w = new BufferedWriter(new FileWriter(file));
			w.write(buffer.toString());
			w.close();
		} catch (Exception exception) {
			// Always reports autofix, even when the rewrite failed, so the next attempt offers
			// only Edit and Cancel.
			return autofix;
		} finally {
			try {
				r.close();
			} catch (Exception exception) {}
			try {
				w.close();
			} catch (Exception exception) {}
		}
		return autofix;
	}
	
	int loadError(final File file, final Exception e, int attempt) {
		final String[] options;
		// Only a parse error can be repaired, so any other failure offers OK alone.
		if (!(e instanceof SAXParseException)) {
			options = new String[] {resourcemanager.getString("ok")};
		} else if (attempt == autofix) {
			options = new String[] {resourcemanager.getString("edit"), resourcemanager.getString("cancel")};
		} else {
			options = new String[] {resourcemanager.getString("autofix"), resourcemanager.getString("edit"), resourcemanager.getString("cancel")};
		}
		final int[] status = new int[1];
		Runnable r = new Runnable() {
			public void run() {
				// The options array decides the buttons, and the returned index is a position in
				// it.
				status[0] = JOptionPane.showOptionDialog(appframe, resourcemanager.format("badfileformat", new String[] {file.getPath(), e.getMessage()}), resourcemanager.getString("loaderror"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, null);
			}
		};
		// This may be called on the event thread or from a load thread. Off the event thread it
		// waits for the dialog's answer.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e2) {}
		}
		// Closing the dialog counts as cancel.
		if (status[0] == JOptionPane.CLOSED_OPTION) return cancel;
		// The OK-only dialog's index 0 plus 2 gives cancel, so a non-parse error ends the load of
		// that file.
		if (!(e instanceof SAXParseException)) status[0] = status[0] + 2;
		// After a failed autofix the dialog lacks the Autofix button, so each index is shifted by
		// one to match the constants.
		if (attempt == autofix) status[0] = status[0] + 1;
		switch (status[0]) {
			case autofix:
				attempt = autoFix(file, (SAXParseException)e);
				break;
			case edit:
				attempt = startFixer(file, (SAXParseException)e);
				break;
			case cancel:
			default:
				attempt = cancel;
				break;
		}
		return attempt;
	}
	
	/**
	 * Loads the map, view, and generic (toc, index, favorite, etc.) XML data tree files referenced in the helpset.
	 */
	void loadHelpSet(File helpsetfile, int attempt, boolean refresh) {
		setMessage(resourcemanager.getString("loadhs"));
		try {
			// Set before parsing, so setMainData can show the helpset's path even when parsing
			// fails.
			helpset = helpsetfile;
			helpsetxml = db.parse(helpsetfile);
			lasthelpset = (Document)helpsetxml.cloneNode(true);
			File tdfile = null;
			Element root = helpsetxml.getDocumentElement();
			if (root != null) {
				NodeList nodes;
				// Only the first mapref under the first maps element is loaded, relative to the
				// helpset's folder.
				Element e = (Element)root.getElementsByTagName("maps").item(0);
				if (e != null) {
					e = (Element)e.getElementsByTagName("mapref").item(0);
					if (e != null) {
						String s = e.getAttribute("location");
						if ((s != null) && (s.length() != 0)) tdfile = new File(helpsetfile.getParentFile(), s);
					}
				}
				if (tdfile != null) loadMap(tdfile, -1, false);
				nodes = root.getElementsByTagName("view");
				String data, type;
				for (int n = 0; n < nodes.getLength(); n++) {
					e = (Element)nodes.item(n);
					Element dele = (Element)e.getElementsByTagName("data").item(0);
					Element tele = (Element)e.getElementsByTagName("type").item(0);
					// Views of TOC, index or glossary type load into their own panels. A search
					// view is skipped because its data names a database folder, not an XML file. A
					// view of any other type, or with no type, falls through to the generic load
					// below.
					if ((tele != null) && (dele != null)) {
						// An empty data element gives "", which is skipped.
						data = dele.getTextContent();
						type = ((Text)tele.getFirstChild()).getData();
						if ((data == null) || (data.length() == 0)) continue;
						if (type.equals("javax.help.TOCView")) {
							loadXML(resourcemanager.getString("loadtoc"), e, new File(helpsetfile.getParentFile(), data), -1, false);
							continue;
						}
						if (type.equals("javax.help.IndexView")) {
							loadXML(resourcemanager.getString("loadind"), e, new File(helpsetfile.getParentFile(), data), -1, false);
							continue;
						}
						if (type.equals("javax.help.SearchView")) continue;
						if (type.equals("javax.help.GlossaryView")) {
							loadXML(resourcemanager.getString("loadglo"), e, new File(helpsetfile.getParentFile(), data), -1, false);
							continue;
						}
					}
					if (dele != null) {
						data = dele.getTextContent();
						if ((data != null) && (data.length() != 0)) loadXML(resourcemanager.getString("loadgen"), e, new File(helpsetfile.getParentFile(), data), -1, false);
					}
				}
				// The tree panels are filled only once every view file has been read.
				setTOCData();
				setIndexData();
				setGlossaryData();
				setGenericData();
			}
		} catch (Exception e) {
			// A parse failure is retried with the chosen repair, passing the attempt code on.
			// Cancel leaves an empty helpset with a fresh snapshot.
			int loaded = loadError(helpsetfile, e, attempt);
			switch (loaded) {
				case edit:
				case autofix:
					loadHelpSet(helpsetfile, loaded, false);
					break;
				case cancel:
					helpsetxml = makeXML("helpset", "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN");
					lasthelpset = (Document)helpsetxml.cloneNode(true);
					break;
			}
		}
		// Runs in every case, so the main panel always matches whatever helpsetxml now holds.
		setMainData();
		// load passes false because it sets the "ready" message itself when it finishes.
		if (refresh) setMessage(resourcemanager.getString("ready"));
	}
	
	/**
	 * Loads the specified map.
	 */
	void loadMap(File mapfile, int attempt, boolean refresh) {
		setMessage(resourcemanager.getString("loadmap"));
		try {
			mapxml = db.parse(mapfile);
			// The snapshot is taken right after parsing, so checkSave sees a freshly loaded map as
			// unchanged.
			lastmap = (Document)mapxml.cloneNode(true);
		} catch (Exception e) {
			int loaded = loadError(mapfile, e, attempt);
			switch (loaded) {
				case edit:
				case autofix:
					loadMap(mapfile, loaded, false);
					break;
				case cancel:
					mapxml = makeXML("map", "-//Sun Microsystems Inc.//DTD JavaHelp Map Version 2.0//EN");
					lastmap = (Document)mapxml.cloneNode(true);
					break;
			}
		}
		setMapData();
		if (refresh) setMessage(resourcemanager.getString("ready"));
	}
	
	/**
	 * Loads the specified XML data tree's file.
	 */
	void loadXML(String message, Element view, File path, int attempt, boolean refresh) {
		setMessage(message);
		try {
			Document doc = db.parse(path);
			treedata.put(view, doc);
			lasttreedata.put(view, (Document)doc.cloneNode(true));
		} catch (Exception e) {
			int loaded = loadError(path, e, attempt);
			switch (loaded) {
				case edit:
				case autofix:
					loadXML(message, view, path, loaded, false);
					break;
				case cancel:
				// On cancel the view gets no entry in treedata, so it is not saved and its file
				// stays as it is.
				default:
					break;
			}
		}
		if (refresh) setMessage(resourcemanager.getString("ready"));
	}
	
	/**
	 * Sets data for all components.
	 */
	void setAllData() {
		setMainData();
		setMapData();
		setTOCData();
		setIndexData();
		setGlossaryData();
		setGenericData();
	}
	
	/**
	 * Sets all GUI components to the values parsed from the loaded HelpSet.
	 */
	void setMainData() {
		Element hs = helpsetxml.createElement("helpset");
		hs.setAttribute("version", "2.0");
		// Each model gets the helpset root, a detached helpset element and the document. The
		// element is cloned for each model so that no two share one node.
		vp.viewmodel.setXMLData(helpsetxml.getDocumentElement(), new Element[] {(Element)hs.cloneNode(true)}, helpsetxml);
		pp.presmodel.setXMLData(helpsetxml.getDocumentElement(), new Element[] {(Element)hs.cloneNode(true)}, helpsetxml);
		shp.shmodel.setXMLData(helpsetxml.getDocumentElement(), new Element[] {(Element)hs.cloneNode(true)}, helpsetxml);
		Element impl = helpsetxml.createElement("impl");
		// The mime type model works on the first impl element, which may be null, and gets both a
		// helpset and an impl element.
		mtp.mtmodel.setXMLData((Element)helpsetxml.getDocumentElement().getElementsByTagName("impl").item(0), new Element[] {(Element)hs.cloneNode(true), (Element)impl.cloneNode(true)}, helpsetxml);
		
		Node n;
		Element root = helpsetxml.getDocumentElement(), e, e2;
		Text text;
		String s;
		// The fields are cleared first, so values from a previous project never remain when an
		// element is missing.
		mp.helptitle.setText(null);
		mp.startpage.setText(null);
		mp.impclass.setText(null);
		mp.searchengine.setText(null);
		mp.helpsetpath.setText(null);
		mp.mappath.setText(null);
		
		if (root != null) {
			n = root.getElementsByTagName("title").item(0);
			if (n != null) {
				text = (Text)n.getFirstChild();
				if (text != null) mp.helptitle.setText(text.getData());
			}
			e = (Element)root.getElementsByTagName("maps").item(0);
			if (e != null) {
				n = e.getElementsByTagName("homeID").item(0);
				if (n != null) {
					text = (Text)n.getFirstChild();
					// The home ID is a map target shown as its URL. getMapURL adds a map entry
					// when the target is not yet in the map.
					if (text != null) mp.startpage.setText(getMapURL(text.getData()));
				}
			}
			e = (Element)root.getElementsByTagName("impl").item(0);
			if (e != null) {
				e = (Element)e.getElementsByTagName("helpsetregistry").item(0);
				if (e != null) mp.impclass.setText(e.getAttribute("helpbrokerclass"));
			}
			NodeList nl = root.getElementsByTagName("view");
			for (int i = 0; i < nl.getLength(); i++) {
				e = (Element)nl.item(i);
				e2 = (Element)e.getElementsByTagName("data").item(0);
				Element tele = (Element)e.getElementsByTagName("type").item(0);
				if ((tele != null) && (e2 != null)) {
					// The engine attribute of the first search view that has both type and data
					// fills the search engine field.
					if (((Text)tele.getFirstChild()).getData().equals("javax.help.SearchView")) {
						mp.searchengine.setText(e2.getAttribute("engine"));
						break;
					}
				}
			}
			e = (Element)root.getElementsByTagName("maps").item(0);
			if (e != null) {
				e = (Element)e.getElementsByTagName("mapref").item(0);
				if (e != null) {
					s = e.getAttribute("location");
					mp.mappath.setText(s);
				}
			}
		}
		// The helpset's path relative to the project folder, or to the extraction folder for a
		// jar. An unsaved project leaves the field empty.
		File p = savepath != null ? (savepath.isFile() ? temp : savepath) : null;
		s = p != null ? SolleNixUtils.getRelativePath(p, helpset) : null;
		if (s != null) mp.helpsetpath.setText(s);
	}
	
	/**
	 * Sets the map panel to the values parsed from the loaded map xml.
	 */
	void setMapData() {
		Element el = mapxml.createElement("map");
		el.setAttribute("version", "2.0");
		map.mapmodel.setXMLData(mapxml.getDocumentElement(), new Element[] {(Element)el.cloneNode(true)}, mapxml);
	}
	
	/**
	 * Iterates through views with the specified view type and returns the first data tree Document associated with a view of that type.
	 * If type is null, the first data tree Document is returned.
	 */
	Document getFirst(String type) {
		Element root = helpsetxml.getDocumentElement();
		if (root != null) {
			NodeList nodes = root.getElementsByTagName("view");
			for (int n = 0; n < nodes.getLength(); n++) {
				Element view = (Element)nodes.item(n);
				Element tele = (Element)view.getElementsByTagName("type").item(0);
				// A null type matches the first view of any type that has a loaded document, so
				// the generic panel may show the same document as the TOC panel.
				if (type == null) {
					Document doc = treedata.get(view);
					if (doc != null) return doc;
				}
				if ((tele != null) && (((Text)tele.getFirstChild()).getData().equals(type))) {
					Document doc = treedata.get(view);
					if (doc != null) return doc;
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets the first TOCView document and loads its data into the TOC panel.
	 */
	void setTOCData() {
		tp.tocmodel.setXMLData(getFirst("javax.help.TOCView"));
	}
	
	/**
	 * Gets the first IndexView document and loads its data into the index panel.
	 */
	void setIndexData() {
		ip.indexmodel.setXMLData(getFirst("javax.help.IndexView"));
	}
	
	/**
	 * Gets the first GlossaryView document and loads its data into the glossary panel.
	 */
	void setGlossaryData() {
		gp.glossarymodel.setXMLData(getFirst("javax.help.GlossaryView"));
	}
	
	/**
	 * Gets the first data tree document and loads its data into the generic xml panel.
	 */
	void setGenericData() {
		gxp.gxmodel.setXMLData(getFirst(null));
	}
	
	/**
	 * Saves the current project at the current savepath, asking for a location if there is none or if saveas is set.
	 * @return the thread that saves, or null when the location chooser is cancelled.
	 */
	Thread save(boolean saveas) {
		leaveField();
		if (saveas || (savepath == null)) {
			JFileChooser jfc = new JFileChooser(hmprefs.get("lastdir", null));
			jfc.addChoosableFileFilter(dirfilter);
			jfc.addChoosableFileFilter(jarfilter);
			jfc.setMultiSelectionEnabled(false);
			jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			if (jfc.showSaveDialog(appframe) == JFileChooser.APPROVE_OPTION) {
				File newsavepath = jfc.getSelectedFile();
				// A new name chosen with the jar filter, or ending in .jar, becomes an empty jar
				// file, with .jar appended if it is missing; any other new name becomes a folder.
				// For example, "help" with the jar filter gives "help.jar". An existing file or
				// folder is used as it is.
				if (!newsavepath.exists()) {
					if ((jfc.getFileFilter() == jarfilter) || newsavepath.getName().toLowerCase().endsWith(".jar")) {
						if (!newsavepath.getName().toLowerCase().endsWith(".jar")) newsavepath = new File(newsavepath.getParentFile(), newsavepath.getName() + ".jar");
						try {
							newsavepath.createNewFile();
						} catch (IOException i) {}
					} else {
						newsavepath.mkdirs();
					}
				}
				hmprefs.put("lastdir", jfc.getCurrentDirectory().getPath());
				return save(newsavepath);
			}
			return null;
		}
		return save(savepath);
	}
	
	/**
	 * Helper method to save an XML document to a file.
	 */
	private void saveXML(LinkedHashMap<File, Exception> errors, Transformer trans, String message, File xmlfile, Document doc) {
		// A null document is skipped without an error, as when a view has no loaded data.
		if (doc == null) return;
		setMessage(message);
		OutputStream os = null;
		try {
			os = new FileOutputStream(xmlfile);
			DOMSource ds = new DOMSource(doc);
			StreamResult sr = new StreamResult(os);
			DocumentType dt = doc.getDoctype();
			// The transformer is shared, so its properties are cleared and the doctype is set for
			// each document. This keeps one file's doctype from carrying into the next. A null id
			// is left out.
			trans.setOutputProperties(null);
			if (dt != null) {
				Properties props = new Properties();
				if (dt.getPublicId() != null) props.setProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
				if (dt.getSystemId() != null) props.setProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
				trans.setOutputProperties(props);
			}
			trans.transform(ds, sr);
		} catch (Exception e) {
			// Errors are collected per file, so one failed file does not stop the others from
			// being written.
			errors.put(xmlfile, e);
		} finally {
			try {os.close();} catch (Exception e) {}
		}
	}
	
	File getFile(String relativepath) {
		// With the apple flag set, only the file name is kept. For example,
		// "../JavaHelp/jhall.jar" becomes appdir/macsupport/jhall.jar.
		if (apple) return new File(appdir, "macsupport/" + (new File(relativepath)).getName());
		return new File(appdir, relativepath);
	}
	
	Thread save(File newsavepath) {
		// Each save gets its own SaveRunnable, whose constructor takes its snapshot on the calling
		// thread before the worker starts.
		Thread t = tf.newThread(new SaveRunnable(newsavepath));
		t.start();
		return t;
	}
	
	void mergeJar(File sourcejar, File targetdir) {
		JarFile jf = null;
		try {
			jf = new JarFile(sourcejar);
			Enumeration<? extends ZipEntry> entries = jf.entries();
			ZipEntry entry;
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				// The source jar's manifest and directory entries are not copied; files overwrite
				// any of the same name in targetdir.
				if (!entry.getName().equals("META-INF/MANIFEST.MF") && !entry.isDirectory()) {
					File outfile = new File(targetdir, entry.getName());
					// Entries whose names resolve outside targetdir are skipped.
					if (!isWithin(targetdir, outfile)) continue;
					if (!outfile.exists()) {
						outfile.getParentFile().mkdirs();
						outfile.createNewFile();
					}
					OutputStream os = null;
					InputStream is = null;
					try {
						os = new BufferedOutputStream(new FileOutputStream(outfile));
						is = new BufferedInputStream(jf.getInputStream(entry));
						int i = is.read();
						while (i != -1) {
							os.write(i);
							i = is.read();
						}
					} finally {
						try {is.close();} catch (Exception e) {}
						try {os.close();} catch (Exception e) {}
					}
				}
			}
		} catch (Exception e) {} finally {
			try {jf.close();} catch (Exception e) {}
		}
	}
	
	void deleteTree(File path) {
		deleteTree(path, true);
	}
	
	void deleteTree(File path, boolean report) {
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			// Children are deleted first, because File.delete removes only empty folders. Failures
			// below the top are never reported.
			for (int i = 0; i < files.length; i++) deleteTree(files[i], false);
		}
		// Only a failure to delete the top path is reported, and the message is shown on the event
		// thread.
		if (!path.delete() && report) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(appframe, resourcemanager.format("cannotdelete", new String[] {path.getPath()}), resourcemanager.getString("delerr"), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}
	
	void zipTree(File root, File[] files, JarOutputStream jos) throws IOException {
		InputStream is;
		for (int n = 0; n < files.length; n++) {
			if (files[n].isFile()) {
				is = null;
				try {
					is = new BufferedInputStream(new FileInputStream(files[n]));
					// Entry names are relative to root and use '/' on every platform. For example,
					// root/html/a.html becomes "html/a.html". Folders add no entries of their own
					// and are recursed into.
					jos.putNextEntry(new ZipEntry(fixSlash(SolleNixUtils.getRelativePath(root, files[n]))));
					int i = is.read();
					while (i != -1) {
						jos.write(i);
						i = is.read();
					}
				} finally {
					try {is.close();} catch (Exception e) {}
					try {jos.closeEntry();} catch (Exception e) {}
				}
			} else {
				zipTree(root, files[n].listFiles(), jos);
			}
		}
	}
	
	/**
	 * Fixes paths for use in zip files.
	 */
	String fixSlash(String path) {
		return path.replace(File.separatorChar, '/');
	}
	
	/**
	 * Whether the file resolves to a location inside the base directory.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String b = base.getCanonicalPath();
		String f = file.getCanonicalPath();
		// Canonical paths resolve ".." and links. The separator is appended to the base before the
		// prefix test, so a sibling "/tmp/ab" is not counted as inside "/tmp/a".
		return f.equals(b) || f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}
	
	void exit() {
		// Cancelling the save prompt, or declining to stop the indexer, keeps the application
		// open.
		if (!checkSave()) return;

		try {
			// The exec panel's merge-jar and jar-path tables are written to datapath only when
			// they have a root element.
			if (exp.mergejardata.getDocumentElement() != null) {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				OutputStream os = new FileOutputStream(new File(datapath, "mergejardata.xml"));
				t.transform(new DOMSource(exp.mergejardata), new StreamResult(os));
				os.close();
			}
		} catch (Exception e) {}
		try {
			if (exp.jarpathdata.getDocumentElement() != null) {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				OutputStream os = new FileOutputStream(new File(datapath, "jarpathdata.xml"));
				t.transform(new DOMSource(exp.jarpathdata), new StreamResult(os));
				os.close();
			}
		} catch (Exception e) {}
		
		if (temp != null) {
			setMessage(resourcemanager.getString("deltemp"));
			deleteTree(temp, false);
		}
		// The bounds stored when the window was maximized are kept, so the next start restores the
		// normal size.
		if (appframe.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
			hmprefs.putInt("x", appframe.getX());
			hmprefs.putInt("y", appframe.getY());
			hmprefs.putInt("w", appframe.getWidth());
			hmprefs.putInt("h", appframe.getHeight());
		}
		hmprefs.put("windowstate", String.valueOf(appframe.getExtendedState()));
		hmprefs.putInt("gxmlsplit", gxmlpane.getDividerLocation());
		hmprefs.putInt("glossarysplit", glossarypane.getDividerLocation());
		hmprefs.putInt("indexsplit", indexpane.getDividerLocation());
		hmprefs.putInt("tocsplit", tocpane.getDividerLocation());
		hmprefs.putInt("mainsplit", mainpane.getDividerLocation());
		hmprefs.putInt("filesplit", filepane.getDividerLocation());
		hmprefs.putInt("topsplit", toppane.getDividerLocation());
		hmprefs.put("iconset", helpmastericons.getSelectedIconSet());
		hmprefs.put("locale", resourcemanager.getSelectedLocale().toString());
		// All values put above are written to the file only at this point.
		hmprefs.save();
		
		appframe.dispose();
	}
	
	/**
	 * Gets the target of the specified URL relative to the current map.
	 * If url is already in the current map, its target is returned.
	 * If there is no corresponding target, a new one is generated and added to the current map.
	 */
	String getMapTarget(String url) {
		if ((url == null) || (url.length() == 0)) return null;
		url = fixSlash(url);
		Element root = mapxml.getDocumentElement();
		NodeList nodes = root.getElementsByTagName("mapID");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element)nodes.item(i);
			String id = e.getAttribute("target");
			// An existing entry whose url or target equals the given text is reused.
			if (url.equals(e.getAttribute("url")) || url.equals(id)) return id;
		}
		int row = map.mapmodel.getRowCount();
		Element mapID = mapxml.createElement("mapID");
		mapID.setAttribute("url", url);
		// A new target replaces '/' and '.' with '_'. For example, "html/intro.html" becomes
		// "html_intro_html", and the map table is told a row was added at its old row count.
		String id = url.replace('/', '_').replace('.', '_');
		mapID.setAttribute("target", id);
		root.appendChild(mapID);
		map.mapmodel.fireTableRowsInserted(row, row);
		return id;
	}
	
	String getMapURL(String target) {
		if ((target == null) || (target.length() == 0)) return null;
		String fixed = fixSlash(target);
		Element root = mapxml.getDocumentElement();
		NodeList nodes = root.getElementsByTagName("mapID");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element)nodes.item(i);
			String id = e.getAttribute("target");
			String url = e.getAttribute("url");
			// Accepts either a URL or a target and returns the entry's URL.
			if (fixed.equals(url) || fixed.equals(id)) return url;
		}
		int row = map.mapmodel.getRowCount();
		Element mapID = mapxml.createElement("mapID");
		mapID.setAttribute("url", fixed);
		mapID.setAttribute("target", fixed.replace('/', '_').replace('.', '_'));
		root.appendChild(mapID);
		map.mapmodel.fireTableRowsInserted(row, row);
		// When no entry matched, the input is returned unchanged, not the slash-fixed text, after
		// an entry with that URL has been added.
		return target;
	}
	
	JComponent customizeTable(JPanel panel, final JTable table, JButton[] buttons) {
		JComponent component = new JScrollPane(table);
		// A button that takes the focus ends the editing of a cell, as Enter does.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		JButton addrow = new JButton(helpmastericons.createIcon("list-add"));
		final JButton remrow = new JButton(helpmastericons.createIcon("list-remove"));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				remrow.setEnabled(table.getSelectedRowCount() != 0);
			}
		});

		JToolBar jtb = new JToolBar(SwingConstants.VERTICAL);
		// The side toolbar is registered so that icon and look-and-feel changes also refresh it.
		toolbars.add(jtb);
		jtb.setFloatable(false);
		addrow.setToolTipText(resourcemanager.getString("addrowtt"));
		addrow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (table.getModel() instanceof XMLTableModel) {
					((XMLTableModel)table.getModel()).addRow();
				}
				if (table.getModel() instanceof GenericXMLPanel.GXAttributesModel) {
					((GenericXMLPanel.GXAttributesModel)table.getModel()).addRow();
				}
			}
		});
		remrow.setToolTipText(resourcemanager.getString("remrowtt"));
		remrow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				int start = table.getSelectedRow();
				int i = table.getSelectedRowCount();
				// Removes at the first selected row, then reads the selection again. It stops
				// after as many removals as rows were selected, or when nothing remains selected.
				while ((start != -1) && (i > 0)) {
					if (table.getModel() instanceof XMLTableModel) {
						((XMLTableModel)table.getModel()).removeRow(start);
					}
					if (table.getModel() instanceof GenericXMLPanel.GXAttributesModel) {
						((GenericXMLPanel.GXAttributesModel)table.getModel()).removeRow(start);
					}
					start = table.getSelectedRow();
					i--;
				}
			}
		});
		remrow.setEnabled(false);

		jtb.add(addrow);
		jtb.add(remrow);
		if ((buttons != null) && (buttons.length > 0)) {
			for (int i = 0; i < buttons.length; i++) {
				jtb.add(buttons[i]);
			}
		}
		// A given panel is reused with a new BorderLayout; otherwise a new one is made. Either way
		// the panel, holding the scroll pane and toolbar, is returned.
		if (panel == null) {
			panel = new JPanel(new BorderLayout());
		} else {
			panel.setLayout(new BorderLayout());
		}
		panel.add(component, BorderLayout.CENTER);
		panel.add(jtb, BorderLayout.LINE_END);
		return panel;
	}
	
	/**
	 * Instantiates the class on the event thread.
	 */
	public static void main(String[] args) {
		// The property is set before any Swing component is created, which is when it is read.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				HelpMaster master = new HelpMaster();
				if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")) AppleUtils.setApple(master);
			}
		});
	}

	/**
	 * One save of the project to one location. The constructor runs on the calling thread and
	 * takes copies of the documents and the exec panel's options, so the worker writes a fixed
	 * state while the user keeps editing.
	 */
	class SaveRunnable implements Runnable {
		File newsavepath;
		String hst, mpath;
		Document hxml, mxml;
		boolean selfhelp, usemerge, usepath, copy;
		HashSet<String> classpath;
		Element mroot, pad;
		SaveRunnable(File savepath) {
			newsavepath = savepath;
			hst = mp.helpsetpath.getText();
			mpath = mp.mappath.getText();
			// With no map path, the live helpset gets a maps/mapref pointing to map.jhm before it
			// is cloned, so the saved helpset refers to the map file that run writes.
			if ((mpath == null) || (mpath.length() == 0)) {
				Element root = helpsetxml.getDocumentElement();
				if (root == null) {
					root = helpsetxml.createElement("helpset");
					root.setAttribute("version", "2.0");
					helpsetxml.appendChild(root);
				}
				Element maps = (Element)root.getElementsByTagName("maps").item(0);
				if (maps == null) {
					maps = helpsetxml.createElement("maps");
					root.appendChild(maps);
				}
				Element mapref = (Element)maps.getElementsByTagName("mapref").item(0);
				if (mapref == null) {
					mapref = helpsetxml.createElement("mapref");
					maps.appendChild(mapref);
				}
				mapref.setAttribute("location", "map.jhm");
			}
			hxml = (Document)helpsetxml.cloneNode(true);
			mxml = (Document)mapxml.cloneNode(true);
			selfhelp = exp.selfhelp.isSelected();
			usemerge = exp.usemerge.isSelected();
			usepath = exp.usepath.isSelected();
			copy = exp.copy.isSelected();
			// A copy of the chosen class path entries. run adds manifest entries to this set
			// without touching the panel's own set.
			classpath = new HashSet<>(exp.classpath);
			mroot = exp.mergejardata.getDocumentElement();
			pad = exp.jarpathdata.getDocumentElement();
		}
		public void run() {
			LinkedHashMap<File, Exception> errors = new LinkedHashMap<>();
			File dir = newsavepath;
			// A jar is built from a folder: the existing extraction folder if there is one,
			// otherwise a new folder named after the jar in the system temporary directory.
			if (dir.isFile()) {
				dir = temp;
				if (dir == null) {
					dir = new File(System.getProperty("java.io.tmpdir"), newsavepath.getName());
					dir.mkdirs();
				}
			}
			try {
				Transformer trans = TransformerFactory.newInstance().newTransformer();
				// Save As carries the project's other files, such as its pages, to the new place,
				// unless that place lies inside the project.
				File root = (savepath == null) ? null : (savepath.isFile() ? temp : savepath);
				// A null relative path means dir is not under the old project folder, so copying
				// cannot recurse into its own output.
				if ((root != null) && !newsavepath.equals(savepath) && (SolleNixUtils.getRelativePath(root, dir) == null)) FileTree.copy(root, dir);

				if ((hst == null) || (hst.length() == 0)) {
					hst = "helpset.hs";
					mp.helpsetpath.setText(hst);
				} else {
					if (!hst.toLowerCase().endsWith(".hs")) {
						hst += ".hs";
						mp.helpsetpath.setText(hst);
					}
				}
				File hsfile = new File(dir, hst);
				saveXML(errors, trans, resourcemanager.getString("savehs"), hsfile, hxml);
				// The snapshot moves to the written clone only when the file was saved. Edits made
				// during the save still differ from it, and a failed file keeps prompting.
				if (!errors.containsKey(hsfile)) lasthelpset = hxml;
				
				if ((mpath == null) || (mpath.length() == 0)) {
					mpath = "map.jhm";
					mp.mappath.setText(mpath);
				}
				// The map path is relative to the helpset's folder, as loadHelpSet reads it.
				File mapfile = new File(hsfile.getParentFile(), mpath);
				saveXML(errors, trans, resourcemanager.getString("savemap"), mapfile, mxml);
				if (!errors.containsKey(mapfile)) lastmap = mxml;

				if (hxml.getDocumentElement() != null) {
					synchronized (treedata) {
						// The keys are the live helpset's view elements, so a view's data path is
						// read as it is now. Views with empty data are skipped.
						for (Map.Entry<Element, Document> entry : treedata.entrySet()) {
							Element element = entry.getKey();
							Element data = (Element)element.getElementsByTagName("data").item(0);
							Element type = (Element)element.getElementsByTagName("type").item(0);
							if (data != null) {
								String path = null, viewtype = null;
								Text text = (Text)data.getFirstChild();
								if (text != null) path = text.getData();
								if ((path == null) || (path.length() == 0)) continue;
								if (type != null) {
									text = (Text)type.getFirstChild();
									if (text != null) viewtype = text.getData();
								}
								File xmlfile = new File(hsfile.getParentFile(), path);
								Document xmlval = entry.getValue();
								// Cloned under the map's lock, so the document written is the one
								// that becomes the snapshot.
								if (xmlval != null) xmlval = (Document)xmlval.cloneNode(true);
								boolean generic = true;
								if ("javax.help.TOCView".equals(viewtype)) {
									generic = false;
									saveXML(errors, trans, resourcemanager.getString("savetoc"), xmlfile, xmlval);
								}
								if ("javax.help.IndexView".equals(viewtype)) {
									generic = false;
									saveXML(errors, trans, resourcemanager.getString("saveind"), xmlfile, xmlval);
								}
								if ("javax.help.GlossaryView".equals(viewtype)) {
									generic = false;
									saveXML(errors, trans, resourcemanager.getString("saveglo"), xmlfile, xmlval);
								}
								if (generic) saveXML(errors, trans, resourcemanager.getString("savegen"), xmlfile, xmlval);
								// Only files written without error update their snapshot.
								if (!errors.containsKey(xmlfile) && (xmlval != null)) lasttreedata.put(element, xmlval);
							}
						}
					}
				}
				
				if (newsavepath.isFile()) {
					if (selfhelp) {
						setMessage(resourcemanager.getString("makex"));
						Manifest man = new Manifest();
						File mf = new File(dir, "META-INF/MANIFEST.MF");
						// An existing manifest in the folder is read first, so its other
						// attributes are kept.
						if (mf.exists()) {
							InputStream is = null;
							try {
								is = new BufferedInputStream(new FileInputStream(mf));
								man.read(is);
							} catch (IOException i) {} finally {
								try {
									is.close();
								} catch (Exception e) {}
							}
						}
						Attributes attrib = man.getMainAttributes();
						attrib.put(Attributes.Name.MANIFEST_VERSION, "1.0");
						// The Helpset attribute names the .hs file at the top of the jar.
						attrib.putValue("Helpset", hsfile.getName());

						String s = attrib.getValue(Attributes.Name.CLASS_PATH);
						HashSet<String> paths = new HashSet<String>();
						if ((s != null) && (s.length() > 0)) {
							// The existing Class-Path entries are split on spaces, so rows that
							// are no longer chosen can be removed from them below.
							paths.addAll(Arrays.asList(s.split(" ")));
						}
						if (usemerge) {
							// The embedded class loader's classes are merged into the jar's
							// folder. Each chosen merge jar is packed with Pack200 into the folder
							// under its own file name, with line number, local variable and source
							// file attributes stripped.
							mergeJar(getFile("../Custom/EmbeddedClassLoader.jar"), dir);
							if (mroot != null) {
								NodeList nodes = mroot.getElementsByTagName("tablerow");
								
								Packer packer = Pack200.newPacker();
								Map p = packer.properties();
								p.put("pack.code.attribute.LineNumberTable", Packer.STRIP);
								p.put("pack.code.attribute.LocalVariableTable", Packer.STRIP);
								p.put("pack.code.attribute.LocalVariableTypeTable", Packer.STRIP);
								p.put("pack.class.attribute.SourceFile", Packer.STRIP);

								for (int i = 0; i < nodes.getLength(); i++) {
									File path = new File(((Element)nodes.item(i)).getAttribute("path"));
									String name = path.getName();
									if (classpath.contains(name)) {
										OutputStream os = null;
										JarFile jf = null;
										try {
											File outfile = new File(dir, path.getName());
											if (!outfile.exists()) {
												outfile.getParentFile().mkdirs();
												outfile.createNewFile();
											}
											os = new BufferedOutputStream(new FileOutputStream(outfile));
											jf = new JarFile(path);
											packer.pack(jf, os);
										} catch (Exception e) {
										} finally {
											try {
												jf.close();
											} catch (Exception e) {}
											try {
												os.close();
											} catch (Exception e) {}
										}
									} else {
										// A merge row whose jar is not chosen is dropped from the
										// manifest's class path.
										paths.remove(name);
									}
								}
								// The jar starts through the embedded class loader, which is given
								// QuickHelp as the class to run.
								attrib.put(Attributes.Name.MAIN_CLASS, "SolleNix.Custom.EmbeddedClassLoader");
								attrib.putValue("HWCEmbeddedCL_MainClass", "SolleNix.Custom.QuickHelp");
							}
						}
						if (usepath) {
							if (pad != null) {
								NodeList nodes = pad.getElementsByTagName("tablerow");
								for (int i = 0; i < nodes.getLength(); i++) {
									String path = ((Element)nodes.item(i)).getAttribute("path");
									// Rows of the jar path table that are not chosen are dropped
									// from the manifest's class path.
									if (!classpath.contains(path)) paths.remove(path);
								}
							}
							attrib.put(Attributes.Name.MAIN_CLASS, "SolleNix.Custom.QuickHelp");
							if (copy && (mroot != null)) {
								String name;
								Iterator<String> si = classpath.iterator();
								while (si.hasNext()) {
									String cpn = si.next();
									name = new File(cpn).getName();
									NodeList nodes = mroot.getElementsByTagName("tablerow");
									for (int i = 0; i < nodes.getLength(); i++) {
										File path = new File(((Element)nodes.item(i)).getAttribute("path"));
										// Each chosen class path entry is copied from the merge
										// row with the same file name to a path relative to the
										// new jar's folder. This happens only if nothing is there
										// yet and the source is not the same file.
										File lib = new File(newsavepath.getParentFile(), cpn);
										if (!lib.exists()) {
											if (path.exists() && path.getName().equals(name) && !path.getCanonicalFile().equals(lib.getCanonicalFile())) {
												lib.getParentFile().mkdirs();
												FileTree.copy(path, lib);
												break;
											}
										}
									}
								}
							}
						}
						// Chosen entries and the remaining manifest entries are joined with
						// spaces. HashSet iteration fixes no order.
						StringBuilder sb = new StringBuilder();
						classpath.addAll(paths);
						Iterator<String> it = classpath.iterator();
						while (it.hasNext()) {
							sb.append(it.next());
							if (it.hasNext()) sb.append(" ");
						}
						if (sb.length() != 0) {
							attrib.put(Attributes.Name.CLASS_PATH, sb.toString());
						}

						if (!mf.exists()) {
							mf.getParentFile().mkdirs();
							mf.createNewFile();
						}
						FileOutputStream mfos = new FileOutputStream(mf);
						try {
							man.write(mfos);
						} finally {
							mfos.close();
						}
					} else {
						// Without the self-help option, the attributes that make the jar start the
						// help viewer are removed from an existing manifest.
						File mm = new File(dir, "META-INF/MANIFEST.MF");
						if (mm.exists()) {
							Manifest man = new Manifest();
							InputStream is = null;
							try {
								is = new BufferedInputStream(new FileInputStream(mm));
								man.read(is);
							} catch (IOException i) {} finally {
								try {
									is.close();
								} catch (Exception e) {}
							}
							Attributes attrib = man.getMainAttributes();
							attrib.remove("Helpset");
							attrib.remove(Attributes.Name.MAIN_CLASS);
							attrib.remove("HWCEmbeddedCL_MainClass");
							FileOutputStream mmfos = new FileOutputStream(mm);
							man.write(mmfos);
							mmfos.close();
						}
					}

					setMessage(resourcemanager.getString("pack"));
					JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(newsavepath)));
					try {
						// The whole folder, manifest included, is written over the jar file as
						// ordinary entries.
						zipTree(dir, dir.listFiles(), jos);
					} finally {
						jos.close();
					}
				}
				setMessage(resourcemanager.getString("loadfm"));

				// After Save As, the new location becomes the project and the file tree is
				// reloaded from it. Otherwise the existing tree view is only refreshed. A folder
				// project gives up the extraction of a jar, so a later jar is built from its files.
				if (!newsavepath.equals(savepath)) {
					savepath = newsavepath;
					if (savepath.isFile()) {
						temp = dir;
					} else if (temp != null) {
						// A folder project no longer needs the old jar's extraction folder.
						deleteTree(temp);
						temp = null;
					}
					final File loadpath = dir;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							fvp.setFileTree(loadpath);
						}
					});
					// Only after Save As does the project's helpset become the newly written file.
					helpset = hsfile;
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							fvp.fv.reload();
						}
					});
				}
				// The title and the location-dependent actions are updated on the event thread
				// once a save completes.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						appframe.setTitle(resourcemanager.getString("apptitle") + " - " + savepath.getName());
						createdb.getAction().setEnabled(true);
						viewhelp.getAction().setEnabled(true);
					}
				});
			} catch (final Exception e) {
				// Any exception thrown during the save is shown, and the thread waits until the
				// dialog is closed.
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(appframe, e.getMessage(), resourcemanager.getString("saveerr"), JOptionPane.ERROR_MESSAGE);
						}
					});
				} catch (InterruptedException i) {
				} catch (InvocationTargetException i) {}
			} finally {
				// Per-file errors are listed with paths relative to the save folder, each followed
				// by its exception. The "ready" message is always set at the end, which ends the
				// busy state.
				if (errors.size() > 0) {
					final StringBuilder sb = new StringBuilder(resourcemanager.getString("cannotsave"));
					for (Map.Entry<File, Exception> entry : errors.entrySet()) {
						sb.append("\n" + SolleNixUtils.getRelativePath(dir, entry.getKey()) + "\n<" + entry.getValue() + ">");
					}
					final JTextArea jta = new JTextArea(sb.toString());
					jta.setEditable(false);
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(appframe, new JScrollPane(jta), resourcemanager.getString("saveerr"), JOptionPane.ERROR_MESSAGE);
							}
						});
					} catch (InterruptedException i) {
					} catch (InvocationTargetException i) {}
				}
				setMessage(resourcemanager.getString("ready"));
			}
		}
	}
}
