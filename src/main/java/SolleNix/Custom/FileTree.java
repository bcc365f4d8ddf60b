package SolleNix.Custom;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree of the files under a folder. Its path components are File objects. Renaming a node
 * renames its file, and with drag and drop enabled files are moved inside the tree, copied in
 * from outside and offered as a file list to other programs.
 */
public class FileTree extends JTree {
	File root;
	FileFilter filter;
	Comparator<File> order;
	boolean showFiles;
	FileModel model = new FileModel();
	List<FileTransferListener> transferlisteners = new ArrayList<FileTransferListener>();
	
	/**
	 * filter chooses the files shown (null: all), order sorts each folder (null: by name), and
	 * without showFiles only folders are shown. The root itself is not shown.
	 */
	public FileTree(File root, FileFilter filter, Comparator<File> order, boolean showFiles) {
		this.root = root;
		this.filter = filter;
		this.order = order;
		this.showFiles = showFiles;
		setModel(model);
		setRootVisible(false);
		setShowsRootHandles(true);
		// Renaming starts only where the program asks for it, not by the editor's own clicks and
		// pause, whose timer would start the edit anew and lose what is typed.
		setCellEditor(new DefaultTreeCellEditor(this, (DefaultTreeCellRenderer)getCellRenderer()) {
			public boolean isCellEditable(EventObject e) {
				return !(e instanceof MouseEvent) && super.isCellEditable(e);
			}
		});
	}
	
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		return (value instanceof File) ? ((File)value).getName() : String.valueOf(value);
	}
	
	/**
	 * Reads the folders again, keeping the expanded folders and the selection that still exist.
	 */
	public void reload() {
		TreePath rootpath = new TreePath(root);
		Enumeration<TreePath> expanded = getExpandedDescendants(rootpath);
		List<TreePath> open = (expanded == null) ? new ArrayList<TreePath>() : Collections.list(expanded);
		TreePath[] selection = getSelectionPaths();
		model.children.clear();
		model.fireTreeStructureChanged(model, rootpath);
		for (TreePath p : open) {
			if (((File)p.getLastPathComponent()).isDirectory()) expandPath(p);
		}
		if (selection != null) {
			List<TreePath> kept = new ArrayList<TreePath>();
			for (TreePath p : selection) {
				if (((File)p.getLastPathComponent()).exists()) kept.add(p);
			}
			setSelectionPaths(kept.toArray(new TreePath[kept.size()]));
		}
	}
	
	/**
	 * Drag and drop: inside the tree files are moved, files from elsewhere are copied in, and
	 * dragged out the selected files are a file list.
	 */
	public void enableDND(boolean enable) {
		setDragEnabled(enable);
		setTransferHandler(enable ? new FileTransferHandler() : null);
	}
	
	public void addTransferListener(FileTransferListener l) {
		transferlisteners.add(l);
	}
	
	/**
	 * Copies the files into the folder, then shows the tree anew. Called off the event thread.
	 */
	public void importFiles(File folder, File[] files) {
		copyFiles(folder, files);
	}
	
	/**
	 * Copies the files and folders into the folder, then shows the tree anew. Called off the event
	 * thread. Returns whether every file was copied.
	 */
	public boolean copyFiles(File folder, File[] files) {
		return transfer(folder, files, FileTransferEvent.copy);
	}
	
	/**
	 * Copies a file, or a folder with all it holds, replacing what is there.
	 */
	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	/**
	 * Moves or copies the files into the folder, telling the listeners about each one. A copy
	 * covers every file and folder inside too, a move only the files given. A file that a listener
	 * skips counts as done for the listeners. Returns whether every file was moved or copied, a
	 * skipped one not.
	 */
	boolean transfer(File folder, File[] files, int type) {
		boolean done = true;
		List<File[]> pairs = new ArrayList<File[]>();
		for (File f : files) {
			File to = new File(folder, f.getName());
			// Nothing moves onto itself, and no folder goes into itself.
			if (to.equals(f) || isUnder(to, f)) continue;
			if (type == FileTransferEvent.copy) collect(f, to, pairs);
			else pairs.add(new File[] {f, to});
		}
		for (int i = 0; i < pairs.size(); i++) {
			File from = pairs.get(i)[0], to = pairs.get(i)[1];
			boolean more = i < pairs.size() - 1;
			boolean success = true;
			try {
				for (FileTransferListener l : transferlisteners) l.transferStarted(new FileTransferEvent(from, to, type, more, false));
				if (type == FileTransferEvent.move) {
					success = from.renameTo(to);
				} else if (from.isDirectory()) {
					success = to.isDirectory() || to.mkdirs();
				} else {
					Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (AbortTransferException e) {
				done = false;
			} catch (IOException e) {
				success = false;
			}
			done &= success;
			for (FileTransferListener l : transferlisteners) l.transferStopped(new FileTransferEvent(from, to, type, more, success));
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				reload();
			}
		});
		return done;
	}
	
	static void collect(File from, File to, List<File[]> pairs) {
		pairs.add(new File[] {from, to});
		if (from.isDirectory()) {
			for (File f : from.listFiles()) collect(f, new File(to, f.getName()), pairs);
		}
	}
	
	static boolean isUnder(File f, File folder) {
		String path = SolleNixUtils.getRelativePath(folder, f);
		return (path != null) && (path.length() > 0);
	}
	
	/**
	 * The folder that a drop at xy goes into: the folder there, the folder of the file there, or
	 * the root below the last row.
	 */
	File getDropFolder(Point xy) {
		TreePath p = getPathForLocation(xy.x, xy.y);
		if (p == null) return root;
		File f = (File)p.getLastPathComponent();
		return f.isDirectory() ? f : f.getParentFile();
	}
	
	/**
	 * The selected files without those inside another selected folder.
	 */
	List<File> getSelectedFiles() {
		List<File> files = new ArrayList<File>();
		TreePath[] paths = getSelectionPaths();
		if (paths == null) return files;
		for (TreePath p : paths) {
			boolean inner = false;
			for (TreePath q : paths) {
				if ((q != p) && q.isDescendant(p)) inner = true;
			}
			if (!inner) files.add((File)p.getLastPathComponent());
		}
		return files;
	}
	
	class FileModel extends AbstractTreeModel {
		Map<File, File[]> children = new HashMap<File, File[]>();
		
		File[] getChildren(Object parent) {
			File dir = (File)parent;
			File[] files = children.get(dir);
			if (files == null) {
				files = dir.listFiles(f -> (showFiles || f.isDirectory()) && ((filter == null) || filter.accept(f)));
				if (files == null) files = new File[0];
				Arrays.sort(files, (order != null) ? order : Comparator.comparing(File::getName));
				children.put(dir, files);
			}
			return files;
		}
		public Object getRoot() {
			return root;
		}
		public Object getChild(Object parent, int index) {
			return getChildren(parent)[index];
		}
		public int getChildCount(Object parent) {
			return getChildren(parent).length;
		}
		public boolean isLeaf(Object node) {
			return !((File)node).isDirectory();
		}
		public int getIndexOfChild(Object parent, Object child) {
			return ((parent == null) || (child == null)) ? -1 : Arrays.asList(getChildren(parent)).indexOf(child);
		}
		/**
		 * Renames the file; a name in use or a failed rename leaves it as it is.
		 */
		public void valueForPathChanged(TreePath path, Object value) {
			File f = (File)path.getLastPathComponent();
			File renamed = new File(f.getParentFile(), value.toString());
			if ((value.toString().length() == 0) || renamed.exists() || !f.renameTo(renamed)) return;
			reload();
			setSelectionPath(path.getParentPath().pathByAddingChild(renamed));
		}
	}
	
	class FileTransferHandler extends TransferHandler2 {
		FileTransferHandler() {
			super(FileTree.this);
		}
		public int getSourceActions(JComponent c) {
			return COPY_OR_MOVE;
		}
		public Transferable createTransferable(JComponent c) {
			List<File> files = getSelectedFiles();
			if (files.isEmpty()) return null;
			MapTransferable t = makeTransferable(c, files);
			t.addFlavor(DataFlavor.javaFileListFlavor, files);
			return t;
		}
		public int canImport(JComponent source, JComponent destination, DataFlavor[] flavors, Point xy) {
			if (!Arrays.asList(flavors).contains(DataFlavor.javaFileListFlavor)) return NONE;
			if (source != FileTree.this) return COPY;
			File folder = getDropFolder(xy);
			for (File f : getSelectedFiles()) {
				if (folder.equals(f) || folder.equals(f.getParentFile()) || isUnder(folder, f)) return NONE;
			}
			return MOVE;
		}
		@SuppressWarnings("unchecked")
		public boolean importData(JComponent source, JComponent destination, int action, Transferable t, Point xy) {
			final File folder = getDropFolder(xy);
			final List<File> files;
			try {
				files = (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
			} catch (Exception e) {
				return false;
			}
			final int type = (source == FileTree.this) ? FileTransferEvent.move : FileTransferEvent.copy;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					transfer(folder, files.toArray(new File[files.size()]), type);
				}
			});
			thread.setDaemon(true);
			thread.start();
			return true;
		}
		public DragOverlay getOverlay(JComponent source, JComponent destination, DataFlavor[] flavors, Point xy) {
			return DragOverlay.getTreeOverlay(FileTree.this, xy, false, false);
		}
	}
	
	/**
	 * Told before and after each file of a move or copy.
	 */
	public interface FileTransferListener {
		/**
		 * Throwing AbortTransferException skips the file.
		 */
		void transferStarted(FileTransferEvent e);
		void transferStopped(FileTransferEvent e);
	}
	
	public static class FileTransferEvent {
		public static final int move = 1, copy = 2;
		File source, destination;
		int type;
		boolean more, success;
		
		FileTransferEvent(File source, File destination, int type, boolean more, boolean success) {
			this.source = source;
			this.destination = destination;
			this.type = type;
			this.more = more;
			this.success = success;
		}
		public File getSource() {
			return source;
		}
		public File getDestination() {
			return destination;
		}
		/**
		 * 1 for a move, 2 for a copy.
		 */
		public int getType() {
			return type;
		}
		/**
		 * Whether more files follow in this batch.
		 */
		public boolean getMore() {
			return more;
		}
		public boolean getSuccess() {
			return success;
		}
	}
	
	/**
	 * Thrown from transferStarted to skip that file.
	 */
	public static class AbortTransferException extends RuntimeException {
	}
}
