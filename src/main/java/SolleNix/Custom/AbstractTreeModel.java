/*
 * Keeps tree model listeners in an EventListenerList and, through each fire method, builds one
 * TreeModelEvent and hands it to every listener registered at that moment. Subclasses supply the
 * tree's structure and call these methods after they change it; FileTree's model does so from
 * reload.
 */
package SolleNix.Custom;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeModel that keeps its listeners and tells them about changes; subclasses give the
 * structure.
 */
public abstract class AbstractTreeModel implements TreeModel {
	protected EventListenerList listeners = new EventListenerList();
	
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}
	
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}
	
	public void fireTreeNodesChanged(Object source, TreePath parent, int[] indices, Object[] children) {
		// The one event is shared by all listeners. Indices and children are parallel arrays, one
		// entry per changed child of parent.
		TreeModelEvent e = new TreeModelEvent(source, parent, indices, children);
		// getListeners returns a new array, so a listener that removes itself during dispatch does
		// not disturb this loop.
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) l.treeNodesChanged(e);
	}
	
	public void fireTreeNodesInserted(Object source, TreePath parent, int[] indices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, parent, indices, children);
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) l.treeNodesInserted(e);
	}
	
	public void fireTreeNodesRemoved(Object source, TreePath parent, int[] indices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, parent, indices, children);
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) l.treeNodesRemoved(e);
	}
	
	public void fireTreeStructureChanged(Object source, TreePath path) {
		// Without indices or children, the event tells listeners that everything under path may
		// have changed, so they must read it all again.
		TreeModelEvent e = new TreeModelEvent(source, path);
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) l.treeStructureChanged(e);
	}
}
