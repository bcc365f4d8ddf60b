package SolleNix.Custom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A TransferHandler for drag and drop that tells its subclass which component a drag started in
 * (null for a drag from outside the program) and where the drop is, and paints the subclass's
 * drop marker on the destination while dragging.
 */
public abstract class TransferHandler2 extends TransferHandler {
	/**
	 * The component of this program that the running drag started in.
	 */
	static JComponent dragsource;
	static final DataFlavor localflavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object", "Local object");
	
	protected JComponent component;
	DragOverlay overlay;
	
	public TransferHandler2(JComponent component) {
		this.component = component;
		// A tree tracks the drop row itself, without changing its selection while dragging.
		if (component instanceof JTree) ((JTree)component).setDropMode(DropMode.ON);
		component.addPropertyChangeListener("dropLocation", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getNewValue() == null) setOverlay(null);
			}
		});
	}
	
	/**
	 * Imports data dropped on destination at point xy with the given action.
	 */
	public abstract boolean importData(JComponent source, JComponent destination, int action, Transferable t, Point xy);
	
	/**
	 * The actions that a drop of these flavors on destination at xy allows, or NONE.
	 */
	public abstract int canImport(JComponent source, JComponent destination, DataFlavor[] flavors, Point xy);
	
	/**
	 * The marker to paint on destination for a drop at xy, or null for none.
	 */
	public abstract DragOverlay getOverlay(JComponent source, JComponent destination, DataFlavor[] flavors, Point xy);
	
	public void exportAsDrag(JComponent c, InputEvent e, int action) {
		dragsource = c;
		super.exportAsDrag(c, e, action);
	}
	
	protected void exportDone(JComponent source, Transferable data, int action) {
		dragsource = null;
	}
	
	public boolean canImport(TransferSupport support) {
		if (!support.isDrop()) return false;
		JComponent destination = (JComponent)support.getComponent();
		Point xy = support.getDropLocation().getDropPoint();
		DataFlavor[] flavors = support.getDataFlavors();
		int actions = canImport(dragsource, destination, flavors, xy);
		if (actions != NONE) {
			// When the user's action is not allowed, the allowed one is taken, copy first.
			if ((support.getDropAction() & actions) == 0) {
				int possible = actions & support.getSourceDropActions();
				if (possible == NONE) actions = NONE;
				else support.setDropAction(((possible & COPY) != 0) ? COPY : MOVE);
			}
		}
		setOverlay((actions == NONE) ? null : getOverlay(dragsource, destination, flavors, xy));
		return actions != NONE;
	}
	
	public boolean importData(TransferSupport support) {
		if (!support.isDrop()) return false;
		setOverlay(null);
		return importData(dragsource, (JComponent)support.getComponent(), support.getDropAction(), support.getTransferable(), support.getDropLocation().getDropPoint());
	}
	
	/**
	 * A transferable that gives data back through getDefaultData.
	 */
	public MapTransferable makeTransferable(JComponent c, Object data) {
		MapTransferable t = new MapTransferable();
		t.addFlavor(localflavor, data);
		return t;
	}
	
	/**
	 * The data that makeTransferable was given.
	 */
	public Object getDefaultData(Transferable t) throws UnsupportedFlavorException, IOException {
		return t.getTransferData(localflavor);
	}
	
	/**
	 * Shows the marker, painted by a border wrapped around the destination's own while dragging.
	 */
	void setOverlay(DragOverlay o) {
		if (overlay != null) component.repaint(overlay.bounds);
		overlay = o;
		Border border = component.getBorder();
		if ((o != null) && !(border instanceof OverlayBorder)) {
			component.setBorder(new OverlayBorder(border));
		} else if ((o == null) && (border instanceof OverlayBorder)) {
			component.setBorder(((OverlayBorder)border).inner);
		}
		if (o != null) component.repaint(o.bounds);
	}
	
	class OverlayBorder implements Border {
		Border inner;
		
		OverlayBorder(Border inner) {
			this.inner = inner;
		}
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			if (inner != null) inner.paintBorder(c, g, x, y, width, height);
			if (overlay != null) overlay.paint(g);
		}
		public Insets getBorderInsets(Component c) {
			return (inner != null) ? inner.getBorderInsets(c) : new Insets(0, 0, 0, 0);
		}
		public boolean isBorderOpaque() {
			return false;
		}
	}
	
	/**
	 * A Transferable holding one piece of data per flavor.
	 */
	public static class MapTransferable implements Transferable {
		Map<DataFlavor, Object> data = new LinkedHashMap<DataFlavor, Object>();
		
		public void addFlavor(DataFlavor flavor, Object value) {
			data.put(flavor, value);
		}
		public DataFlavor[] getTransferDataFlavors() {
			return data.keySet().toArray(new DataFlavor[data.size()]);
		}
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return data.containsKey(flavor);
		}
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!data.containsKey(flavor)) throw new UnsupportedFlavorException(flavor);
			return data.get(flavor);
		}
	}
	
	/**
	 * A drop marker: a line between rows or a box around a row.
	 */
	public static class DragOverlay {
		Rectangle bounds;
		boolean fill;
		
		DragOverlay(Rectangle bounds, boolean fill) {
			this.bounds = bounds;
			this.fill = fill;
		}
		
		/**
		 * Where p lies in the row r: -1 its upper quarter, 1 its lower quarter, 0 between.
		 */
		public static int isIn(Point p, Rectangle r) {
			if (p.y < r.y + r.height / 4) return -1;
			if (p.y >= r.y + r.height - r.height / 4) return 1;
			return 0;
		}
		
		/**
		 * The marker for a drop on the tree at p: a box around the row (filled when fill is set),
		 * or, with insert set, a line above or below it for its upper or lower part. No row there
		 * gives null.
		 */
		public static DragOverlay getTreeOverlay(JTree tree, Point p, boolean fill, boolean insert) {
			int row = tree.getRowForLocation(p.x, p.y);
			if (row == -1) return null;
			Rectangle r = tree.getRowBounds(row);
			int part = insert ? isIn(p, r) : 0;
			if (part == 0) return new DragOverlay(r, fill);
			int y = (part < 0) ? r.y : r.y + r.height;
			return new DragOverlay(new Rectangle(r.x, y - 1, tree.getWidth() - r.x, 2), true);
		}
		
		public void paint(Graphics g) {
			Color c = UIManager.getColor("Tree.dropLineColor");
			g.setColor((c != null) ? c : Color.BLACK);
			if (fill) {
				g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			} else {
				g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			}
		}
	}
}
