/*
 * Shows the files under a chosen folder as an editable drag-and-drop tree, with a vertical toolbar
 * to refresh, create a folder, import, open and delete. createFileView builds the buttons and
 * listeners once, and setFileTree attaches those same listeners to each new FileTree it puts in
 * fv. Every button handler works on whatever tree fv holds at the time, and each returns early
 * while fv is null. Opening a file looks up a command in the "tablerow" elements of hm.editdata by
 * extension and runs it on a worker thread from hm.tf, falling back to the platform's own way of
 * opening files. The transfer listener asks before overwriting, can remember the answer for the
 * rest of a batch, retries failed moves as copy-then-delete, and lists failed non-move transfers
 * when the batch ends.
 */
package SolleNix.HelpMaster;

import SolleNix.Custom.FileTree;
import SolleNix.Custom.FileUtils;
import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.X.XUtils;
import SolleNix.Custom.win.WinUtils;

import com.apple.eio.FileManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
class FileViewPanel extends JPanel {
	JScrollPane scrollfileview;
	/**
	 * Null while no folder is shown, which is why every action checks it first.
	 */
	FileTree fv;
	
	JButton sync;
	JButton newfolder;
	JButton importfile;
	
	/**
	 * These listeners are created once and added again to every tree that setFileTree builds, so
	 * their state carries over from one tree to the next.
	 */
	TreeSelectionListener treeselection;
	MouseListener treeclick;
	FileTree.FileTransferListener ftl;
	
	HelpMaster hm;
	
	FileViewPanel(HelpMaster hm) {
		this.hm=hm;
		
		createFileView();
	}
	
	/**
	 * Must run before setFileTree, which uses scrollfileview and the three toolbar buttons created
	 * here.
	 */
	void createFileView() {
		JLabel flabel=new JLabel(hm.resourcemanager.getString("pf"));
		
		scrollfileview=new JScrollPane();
		
		sync=new JButton(hm.helpmastericons.createIcon("view-refresh"));
		sync.setToolTipText(hm.resourcemanager.getString("synctt"));
		sync.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(fv!=null) {
					fv.reload();
				}
			}
		});
		// Stays disabled until setFileTree installs a folder tree.
		sync.setEnabled(false);
		
		newfolder=new JButton(hm.helpmastericons.createIcon("folder-new"));
		newfolder.setToolTipText(hm.resourcemanager.getString("newfoldertt"));
		newfolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(fv==null) return;
				
				TreePath selectedpath=fv.getSelectionPath();
				File selected;
				// With nothing selected, the folder goes into hm.savepath, or into hm.temp when
				// savepath is a file, and the tree path starts at the model root.
				if(selectedpath==null) {
					selected=hm.savepath;
					if(selected.isFile()) selected=hm.temp;
					selectedpath=new TreePath(fv.getModel().getRoot());
				} else {
					selected=(File)selectedpath.getLastPathComponent();
					// A selected file means the new folder is made next to it, so both the target
					// folder and the tree path move up one level.
					if(selected.isFile()) {
						selected=selected.getParentFile();
						selectedpath=selectedpath.getParentPath();
					}
				}
				
				File folder=new File(selected, "New Folder");
				// Tries "New Folder", then "New Folder1", "New Folder2" and so on, trying at most
				// 99 numbered names. For example, if "New Folder" and "New Folder1" exist, the
				// loop ends with "New Folder2".
				int num=1;
				while(folder.exists()&&num<100) {
					folder=new File(selected, "New Folder"+num);
					num++;
				}
				folder.mkdir();
				
				// The tree is reloaded first so the new folder's node exists before rename editing
				// starts on it.
				fv.reload();
				fv.startEditingAtPath(selectedpath.pathByAddingChild(folder));
			}
		});
		newfolder.setEnabled(false);
		
		importfile=new JButton(hm.helpmastericons.createIcon("folder-drag-accept"));
		importfile.setToolTipText(hm.resourcemanager.getString("importfilett"));
		importfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(fv==null) return;
				// The chooser opens in the folder remembered from the last import; with no stored
				// value it gets null and uses its default folder.
				JFileChooser choose=new JFileChooser(hm.hmprefs.get("lastimportdir", null));
				choose.setMultiSelectionEnabled(true);
				choose.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				if(choose.showOpenDialog(hm.appframe)==JFileChooser.APPROVE_OPTION) {
					TreePath selectedpath=fv.getSelectionPath();
					Object selected;
					if(selectedpath==null) {
						File savepath=hm.savepath;
						if(savepath.isFile()) savepath=hm.temp;
						selected=savepath;
					} else {
						selected=selectedpath.getLastPathComponent();
					}
					// Only a File node can be an import target; a selected file is replaced by its
					// parent folder.
					if(selected instanceof File) {
						File target=((File)selected);
						if(target.isFile()) target=target.getParentFile();
						final File p=target;
						final File[] selections=choose.getSelectedFiles();
						
						// The copy runs on a worker thread so the event thread is not held up. The
						// target and selections are copied into final locals for the inner class.
						hm.tf.newThread(new Runnable() {
							public void run() {
								fv.importFiles(p, selections);
							}
						}).start();
					}
					// The browsed folder is stored even when no File target was found.
					hm.hmprefs.put("lastimportdir", choose.getCurrentDirectory().getPath());
				}
			}
		});
		importfile.setEnabled(false);
		
		final JButton edit=new JButton(hm.helpmastericons.createIcon("window-new"));
		edit.setToolTipText(hm.resourcemanager.getString("openfilett"));
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(fv==null) return;
				TreePath[] paths=fv.getSelectionPaths();
				for(int i=0; i<paths.length; i++) launch(paths[i]);
			}
		});
		edit.setEnabled(false);
		
		final JButton delete=new JButton(hm.helpmastericons.createIcon("user-trash"));
		delete.setToolTipText(hm.resourcemanager.getString("deletett"));
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(fv==null) return;
				// Any rename in progress is ended before the selected nodes are deleted and the
				// tree is reloaded.
				fv.stopEditing();
				TreePath[] paths=fv.getSelectionPaths();
				for(int i=0; i<paths.length; i++) {
					Object obj=paths[i].getLastPathComponent();
					if(obj instanceof File) hm.deleteTree((File)obj);
				}
				fv.reload();
			}
		});
		delete.setEnabled(false);
		
		treeselection=new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// Open and delete are usable only while something is selected.
				if(e.getNewLeadSelectionPath()==null) {
					edit.setEnabled(false);
					delete.setEnabled(false);
				} else {
					edit.setEnabled(true);
					delete.setEnabled(true);
				}
			}
		};
		
		treeclick=new MouseAdapter() {
			// Holds the row of the last single click. A second single click on the same row starts
			// renaming and resets this to -1, so a third click does not rename again. For example,
			// clicking row 3 stores 3, and clicking row 3 again starts editing.
			int selection=-1;
			
			@Override public void mouseClicked(MouseEvent e) {
				int row=fv.getRowForLocation(e.getX(), e.getY());
				TreePath path=fv.getPathForLocation(e.getX(), e.getY());
				if(row!=-1) {
					switch(e.getClickCount()) {
					case 1:
						if(selection==row) {
							fv.startEditingAtPath(path);
							selection=-1;
						} else selection=row;
						break;
					case 2:
						launch(path);
						break;
					}
				}
			}
		};
		
		ftl=new FileTree.FileTransferListener() {
			// noask is -1 while no answer is remembered; otherwise it holds the dialog result to
			// use for the rest of the batch. fail collects the sources of failed non-move
			// transfers until the batch ends.
			int noask=-1;
			ArrayList<File> fail=new ArrayList<File>();
			@Override public void transferStarted(final FileTree.FileTransferEvent fte) {
				// Only a file that would land on an existing destination prompts.
				if(fte.getSource().isFile()&&fte.getDestination().exists()) {
					// A one-element array lets the Runnable hand the dialog result back.
					final int[] choice={-1};
					if(noask==-1) {
						Runnable main=new Runnable() {
							public void run() {
								JLabel msg=new JLabel(hm.resourcemanager.format("overwrite", new String[]{"\""+fte.getDestination().getName()+"\""}));
								JCheckBox dontask=new JCheckBox(hm.resourcemanager.getString("dontask"));
								Box vbox=Box.createVerticalBox();
								vbox.add(msg);
								// The "don't ask" box is offered only when more transfers follow
								// in this batch.
								if(fte.getMore()) vbox.add(dontask);
								choice[0]=JOptionPane.showConfirmDialog(hm.appframe, vbox, hm.resourcemanager.getString("fileexists"), JOptionPane.YES_NO_OPTION);
								if(dontask.isSelected()) noask=choice[0];
							}
						};
						// Off the event thread, invokeAndWait holds the transfer thread until the
						// user answers. If it throws, choice stays -1 and the transfer is aborted.
						if(SwingUtilities.isEventDispatchThread()) main.run();
						else {
							try {
								SwingUtilities.invokeAndWait(main);
							} catch(Exception e) {
							}
						}
					} else choice[0]=noask;
					// Any answer other than Yes, including closing the dialog, aborts this file by
					// throwing.
					if(choice[0]!=JOptionPane.YES_OPTION) throw new FileTree.AbortTransferException();
				}
				if(fte.getType()==FileTree.FileTransferEvent.copy) {
					hm.setMessage(hm.resourcemanager.format("copying", new String[]{fte.getSource().getName()}));
				}
			}
			@Override public void transferStopped(final FileTree.FileTransferEvent fte) {
				if(!fte.getSuccess()) {
					// A failed move is retried as a copy into the destination's folder followed by
					// deleting the source once all of it was copied, on a separate thread.
					if(fte.getType()==FileTree.FileTransferEvent.move) {
						final Runnable o=new Runnable() {
							public void run() {
								if(fv.copyFiles(fte.getDestination().getParentFile(), new File[]{fte.getSource()}))
									hm.deleteTree(fte.getSource());
							}
						};
						hm.tf.newThread(o).start();
					} else {
						fail.add(fte.getSource());
					}
				}
				if(!fte.getMore()) {
					// The remembered answer is cleared after the last file of a batch, so the
					// next batch asks again.
					noask=-1;
					// All failures of the batch are shown in one dialog, whose message follows the
					// type of the last event. The list is then cleared so the next batch starts
					// empty.
					if(!fail.isEmpty()) {
						Runnable main=new Runnable() {
							public void run() {
								JLabel msg=new JLabel();
								if(fte.getType()==FileTree.FileTransferEvent.copy) {
									msg.setText(hm.resourcemanager.getString("cannotcopy"));
								}
								if(fte.getType()==FileTree.FileTransferEvent.move) {
									msg.setText(hm.resourcemanager.getString("cannotmove"));
								}
								JList list=new JList(fail.toArray());
								Box vbox=Box.createVerticalBox();
								vbox.add(msg);
								vbox.add(new JScrollPane(list));
								JOptionPane.showMessageDialog(hm.appframe, vbox, hm.resourcemanager.getString("transfererr"), JOptionPane.ERROR_MESSAGE);
							}
						};
						if(SwingUtilities.isEventDispatchThread()) main.run();
						else {
							try {
								SwingUtilities.invokeAndWait(main);
							} catch(Exception e) {
							}
						}
						fail.clear();
					}
					hm.setMessage(hm.resourcemanager.getString("ready"));
				}
			}
		};
		
		JToolBar fvbar=new JToolBar(JToolBar.VERTICAL);
		// The toolbar is also registered in hm.toolbars.
		hm.toolbars.add(fvbar);
		fvbar.setFloatable(false);
		fvbar.add(sync);
		fvbar.add(newfolder);
		fvbar.add(importfile);
		fvbar.add(edit);
		fvbar.add(delete);
		
		this.setLayout(new BorderLayout());
		this.add(flabel, BorderLayout.PAGE_START);
		this.add(fvbar, BorderLayout.LINE_END);
		this.add(scrollfileview, BorderLayout.CENTER, 0);
	}
	
	/**
	 * Null empties the view and disables the tree-wide buttons. A path that is not a directory
	 * leaves the current tree in place.
	 */
	void setFileTree(File f) {
		if(f==null) {
			fv=null;
			scrollfileview.setViewportView(fv);
			scrollfileview.validate();
			sync.setEnabled(false);
			newfolder.setEnabled(false);
			importfile.setEnabled(false);
			return;
		}
		if(f.isDirectory()) {
			fv=new FileTree(f, null, FileUtils.getDirectoriesFirstComparator(), true);
			fv.setEditable(true);
			fv.enableDND(true);
			fv.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			fv.addTreeSelectionListener(treeselection);
			// The new tree starts with nothing selected.
			treeselection.valueChanged(new TreeSelectionEvent(fv, (TreePath)null, false, null, null));
			fv.addMouseListener(treeclick);
			fv.addTransferListener(ftl);
			
			scrollfileview.setViewportView(fv);
			scrollfileview.validate();
			sync.setEnabled(true);
			newfolder.setEnabled(true);
			importfile.setEnabled(true);
		}
	}
	
	/**
	 * Picks the command of the first "tablerow" entry that matches. Extensions are tried in the
	 * order extractExtensions returns them, and rows are tried in document order.
	 */
	void launch(TreePath p) {
		Object o=p.getLastPathComponent();
		if(o instanceof File) {
			File f=(File)o;
			String command=null;
			String[] exts=SolleNixUtils.extractExtensions(f.getName());
			Element documentelement=hm.editdata.getDocumentElement();
			if(documentelement!=null) {
				NodeList table=documentelement.getElementsByTagName("tablerow");
				outer: for(int cext=0; cext<exts.length; cext++) {
					// Each extension string from extractExtensions is compared without its first
					// two characters.
					String ext=exts[cext].substring(2);
					for(int row=0; row<table.getLength(); row++) {
						Element entry=(Element)table.item(row);
						String entryext=entry.getAttribute("extensions");
						// The indexOf test is a quick filter, and an exact match against a
						// comma-separated item confirms it. An item counts if it equals ext either
						// as written or without its first character. For example, with ext "txt"
						// and the attribute "doc,.txt", ".txt" minus its first character equals
						// "txt".
						if(entryext.indexOf(ext)!=-1) {
							String[] extslist=entryext.split(","); 
							for(int cmp=0; cmp<extslist.length; cmp++) {
								if(ext.equals(extslist[cmp])||ext.equals(extslist[cmp].substring(1))) {
									command=entry.getAttribute("command");
									break outer;
								}
							}
						}
					}
				}
			}
			// Starts even when no command was found, so Launch can use the platform fallback.
			hm.tf.newThread(new Launch(f, exts, command)).start();
		}
	}
	
	class Launch implements Runnable {
		File f;
		String[] exts;
		String command;
		
		Launch(File f, String[] exts, String command) {
			this.f=f;
			this.exts=exts;
			this.command=command;
		}
		
		public void run() {
			String path=f.getPath();
			// A configured command gets the file path as its only argument and runs in the file's
			// folder. Failures are ignored and no fallback is tried.
			if(command!=null) {
				try {
					SolleNixUtils.readOutput(Runtime.getRuntime().exec(new String[]{command, path}, null, f.getParentFile()), null);
				} catch(Exception e) {
				}
				return;
			}
			if(System.getProperty("os.name").toLowerCase().startsWith("win")) {
				// Tries the Windows "open" association of each extension in turn. It stops at the
				// first one that launches, and skips extensions with no association or one that
				// throws.
				for(int l=0; l<exts.length; l++) {
					try {
						String command=WinUtils.getFileAssociation(exts[l].substring(1), "open");
						if(command==null) continue;
						String pathcmd=WinUtils.substituteWinArgs(command, path, null);
						SolleNixUtils.readOutput(Runtime.getRuntime().exec(pathcmd, null, f.getParentFile()), null);
						return;
					} catch(Throwable t) {
					}
				}
			} else if(System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
				try {
					// On Mac OS X the file's URL is handed to FileManager.openURL.
					FileManager.openURL(f.toURI().toURL().toString());
				} catch(Throwable t) {
				}
			} else {
				try {
					// Any other system uses XUtils.open, and errors are ignored.
					SolleNixUtils.readOutput(XUtils.open(f), null);
				} catch(Throwable t) {
				}
			}
		}
	}
}
