/*
 * Builds Swing editors for a JTree whose nodes are DOM Elements held by an XMLTreeModel, and gives
 * such a tree drag and drop. The entry editor mirrors the selected node's attributes in a form and
 * writes edits back through hm.putAttribute. The attribute button opens a dialog for the root
 * element's attributes and creates the root if the document has none. The drag handler moves or
 * copies selected paths within the tree and passes dropped files to the model. Typed paths go
 * through hm.getMapTarget before they are stored, and stored values go through hm.getMapURL before
 * they are shown.
 */
package SolleNix.HelpMaster;

import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.TransferHandler2;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TreeUtils
{
	/**
	 * Shared owner that supplies putAttribute, resource strings, icons, the application frame and
	 * the map path conversions used by every method.
	 */
	HelpMaster hm;

	TreeUtils(HelpMaster hm)
	{
		this.hm=hm;
	}

	/**
	 * Refreshes the generic attribute table only when the element it holds equals e, so an edit
	 * made here also shows there; for any other element it does nothing.
	 */
	void updateGenericAttributeTable(Element e)
	{
		if (e.equals(hm.gxp.gxam.gxe))
			hm.gxp.gxam.fireTableDataChanged();
	}

	/**
	 * Builds a form for the selected node's attributes. Each field writes its value when it loses
	 * focus or another node is selected, to the node whose values it shows. With no selection the
	 * edit is dropped.
	 */
	JComponent createEntryEditor(final JTree entries, final boolean useimage)
	{
		// The node whose values the fields show.
		final Element[] shown=new Element[1];
		JLabel ll=new JLabel(hm.resourcemanager.getString("lang"));
		final JTextField lt=new JTextField(20);
		new LangCompleter(lt,hm.appframe);
		lt.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent evt)
			{
				// Reading shown[0] rather than the tree selection sends the text to the node this
				// field displayed even if the selection has just moved; when it is null the typed
				// text is dropped.
				Element k=shown[0];
				if (k!=null)
				{
					hm.putAttribute(k,"xml:lang",lt.getText());
					updateGenericAttributeTable(k);
				}
			}
		});
		lt.setMinimumSize(lt.getPreferredSize());
		JLabel tl=new JLabel(hm.resourcemanager.getString("target"));
		final JTextField tt=new JTextField(20);
		new PathCompleter(tt,hm.appframe,hm);
		tt.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent evt)
			{
				Element k=shown[0];
				if (k!=null)
				{
					// The text is converted with getMapTarget, the reverse of the getMapURL call
					// the selection listener uses to fill this field.
					hm.putAttribute(k,"target",hm.getMapTarget(tt.getText()));
					updateGenericAttributeTable(k);
				}
			}
		});
		tt.setMinimumSize(tt.getPreferredSize());
		JLabel il=new JLabel(hm.resourcemanager.getString("image"));
		final JTextField it=new JTextField(20);
		new PathCompleter(it,hm.appframe,hm);
		it.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent evt)
			{
				Element k=shown[0];
				if (k!=null)
				{
					hm.putAttribute(k,"image",hm.getMapTarget(it.getText()));
					updateGenericAttributeTable(k);
					// Only this listener repaints the tree after writing its attribute.
					entries.repaint();
				}
			}
		});
		it.setMinimumSize(it.getPreferredSize());
		JLabel ml=new JLabel(hm.resourcemanager.getString("mergetype"));
		final JTextField mt=new JTextField(20);
		new MTCompleter(mt,hm.appframe,true);
		mt.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent evt)
			{
				Element k=shown[0];
				if (k!=null)
				{
					hm.putAttribute(k,"mergetype",mt.getText());
					updateGenericAttributeTable(k);
				}
			}
		});
		mt.setMinimumSize(mt.getPreferredSize());
		final JCheckBox cb=new JCheckBox(hm.resourcemanager.getString("expand"));
		// Only a click writes "true" or "false" to the selected element; the selection listener's
		// setSelected does not.
		cb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Unlike the text fields, the checkbox writes to the current selection, not to
				// shown[0]; with nothing selected a click changes no element. Checking the box
				// stores "true" and clearing it stores "false".
				TreePath p=entries.getSelectionPath();
				if (p!=null)
				{
					Element k=(Element)p.getLastPathComponent();
					hm.putAttribute(k,"expand",String.valueOf(cb.isSelected()));
					updateGenericAttributeTable(k);
				}
			}
		});
		JLabel ptl=new JLabel(hm.resourcemanager.getString("prestype"));
		final JTextField ptt=new JTextField(20);
		ptt.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent evt)
			{
				Element k=shown[0];
				if (k!=null)
				{
					hm.putAttribute(k,"presentationtype",ptt.getText());
					updateGenericAttributeTable(k);
				}
			}
		});
		ptt.setMinimumSize(ptt.getPreferredSize());
		JLabel pnl=new JLabel(hm.resourcemanager.getString("presname"));
		final JTextField pnt=new JTextField(20);
		pnt.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent evt)
			{
				Element k=shown[0];
				if (k!=null)
				{
					hm.putAttribute(k,"presentationname",pnt.getText());
					updateGenericAttributeTable(k);
				}
			}
		});
		pnt.setMinimumSize(pnt.getPreferredSize());
		GridBagLayout gbl=new GridBagLayout();
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.insets=new Insets(5,5,5,5);
		gbc.anchor=GridBagConstraints.LINE_START;
		// Labels take RELATIVE width and fields take REMAINDER with weightx 1, so each label and
		// field share a row and the field takes the spare width.
		gbc.gridwidth=GridBagConstraints.RELATIVE;
		gbl.setConstraints(ll,gbc);
		gbl.setConstraints(tl,gbc);
		gbl.setConstraints(il,gbc);
		gbl.setConstraints(ml,gbc);
		gbl.setConstraints(ptl,gbc);
		gbl.setConstraints(pnl,gbc);
		gbc.weightx=1;
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbl.setConstraints(lt,gbc);
		gbl.setConstraints(tt,gbc);
		gbl.setConstraints(it,gbc);
		gbl.setConstraints(mt,gbc);
		gbl.setConstraints(ptt,gbc);
		gbl.setConstraints(pnt,gbc);
		// Only the checkbox gets weighty 1, so it takes the spare height and the rows above keep
		// their size.
		gbc.weighty=1;
		gbl.setConstraints(cb,gbc);
		final JPanel p=new JPanel(gbl);
		p.add(ll);
		p.add(lt);
		p.add(tl);
		p.add(tt);
		// Without useimage the image label and field are created and listened to but never added;
		// the selection listener also skips them.
		if (useimage)
		{
			p.add(il);
			p.add(it);
		}
		p.add(ml);
		p.add(mt);
		p.add(ptl);
		p.add(ptt);
		p.add(pnl);
		p.add(pnt);
		p.add(cb);
		entries.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent evt)
			{
				// The field being typed in writes to the node it shows before that changes.
				hm.leaveField();
				// Fields are cleared first, so when the selection is emptied they stay blank
				// rather than showing the old node.
				lt.setText(null);
				tt.setText(null);
				if (useimage)
					it.setText(null);
				mt.setText(null);
				ptt.setText(null);
				pnt.setText(null);
				TreePath np=evt.getNewLeadSelectionPath();
				// The new lead path is null when the selection is cleared; shown[0] is then null
				// and later focus losses write nothing.
				shown[0]=(np==null) ? null : (Element)np.getLastPathComponent();
				if (np!=null)
				{
					SolleNixUtils.enableContainer(p,true);
					Element k=shown[0];
					lt.setText(k.getAttribute("xml:lang"));
					tt.setText(hm.getMapURL(k.getAttribute("target")));
					if (useimage)
						it.setText(hm.getMapURL(k.getAttribute("image")));
					mt.setText(k.getAttribute("mergetype"));
					// DOM returns an empty string for a missing attribute, and Boolean.valueOf
					// gives true only for "true" in any case, so a missing or other value leaves
					// the box unchecked.
					cb.setSelected(Boolean.valueOf(k.getAttribute("expand")).booleanValue());
					ptt.setText(k.getAttribute("presentationtype"));
					pnt.setText(k.getAttribute("presentationname"));
				}
				else
					SolleNixUtils.enableContainer(p,false);
			}
		});
		// The form starts disabled and is enabled only once a node is selected.
		SolleNixUtils.enableContainer(p,false);
		return(p);
	}

	/**
	 * Each click builds a new panel filled from the root element's current attributes; nothing is
	 * written unless the dialog ends with OK.
	 */
	JButton getAttributeEditor(final JTree data, final String roottag, final boolean useimages)
	{
		JButton attr=new JButton(hm.helpmastericons.createIcon("accessories-text-editor"));
		attr.setToolTipText(hm.resourcemanager.getString("attributestt"));
		attr.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				final JLabel ci=new JLabel(hm.resourcemanager.getString("ci"));
				final JTextField ct=new JTextField(20);
				new PathCompleter(ct,hm.appframe,hm);
				ct.setMinimumSize(ct.getPreferredSize());
				final JLabel oi=new JLabel(hm.resourcemanager.getString("oi"));
				final JTextField ot=new JTextField(20);
				new PathCompleter(ot,hm.appframe,hm);
				ot.setMinimumSize(ot.getPreferredSize());
				final JLabel ti=new JLabel(hm.resourcemanager.getString("ti"));
				final JTextField tt=new JTextField(20);
				new PathCompleter(tt,hm.appframe,hm);
				tt.setMinimumSize(tt.getPreferredSize());
				final JLabel li=new JLabel(hm.resourcemanager.getString("lang"));
				final JTextField lt=new JTextField(20);
				new LangCompleter(lt,hm.appframe);
				lt.setMinimumSize(lt.getPreferredSize());
				// The root is null when the model has no root element; the fields then start
				// empty.
				final Element root=(Element)data.getModel().getRoot();
				if (root!=null)
				{
					if (useimages)
					{
						ct.setText(hm.getMapURL(root.getAttribute("categoryclosedimage")));
						ot.setText(hm.getMapURL(root.getAttribute("categoryopenimage")));
						tt.setText(hm.getMapURL(root.getAttribute("topicimage")));
					}
					lt.setText(root.getAttribute("xml:lang"));
				}
				GridBagLayout gbl=new GridBagLayout();
				GridBagConstraints gbc=new GridBagConstraints();
				gbc.insets=new Insets(5,5,5,5);
				gbc.anchor=GridBagConstraints.FIRST_LINE_START;
				gbc.gridwidth=GridBagConstraints.RELATIVE;
				gbl.setConstraints(ci,gbc);
				gbl.setConstraints(oi,gbc);
				gbl.setConstraints(ti,gbc);
				gbl.setConstraints(li,gbc);
				gbc.weightx=1;
				gbc.gridwidth=GridBagConstraints.REMAINDER;
				gbl.setConstraints(ct,gbc);
				gbl.setConstraints(ot,gbc);
				gbl.setConstraints(tt,gbc);
				gbl.setConstraints(lt,gbc);
				JPanel p=new JPanel(gbl);
				if (useimages)
				{
					p.add(ci);
					p.add(ct);
					p.add(oi);
					p.add(ot);
					p.add(ti);
					p.add(tt);
				}
				p.add(li);
				p.add(lt);
				// Cancel or closing the dialog discards every field; only OK_OPTION writes.
				int result=JOptionPane.showConfirmDialog(hm.appframe,p,hm.resourcemanager.getString("attr"),JOptionPane.OK_CANCEL_OPTION);
				if (result==JOptionPane.OK_OPTION)
				{
					Element k=root;
					// With no root, a new element named roottag with version "2.0" is created and
					// appended to the model's document, and the values are written to it.
					if (k==null)
					{
						Document x=((XMLTreeModel)data.getModel()).getXMLData();
						if (x!=null)
						{
							k=x.createElement(roottag);
							k.setAttribute("version","2.0");
							x.appendChild(k);
						}
					}
					if (useimages)
					{
						hm.putAttribute(k,"categoryclosedimage",hm.getMapTarget(ct.getText()));
						hm.putAttribute(k,"categoryopenimage",hm.getMapTarget(ot.getText()));
						hm.putAttribute(k,"topicimage",hm.getMapTarget(tt.getText()));
					}
					hm.putAttribute(k,"xml:lang",lt.getText());
					data.repaint();
				}
			}
		});
		return(attr);
	}

	void enableDND(final JTree tree, final XMLTreeModel model)
	{
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TransferHandler2(tree)
		{
			public int getSourceActions(JComponent source)
			{
				// Drags from this tree offer both move and copy; the drop side picks which one
				// applies.
				return(TransferHandler.MOVE|TransferHandler.COPY);
			}

			public boolean importData(JComponent source, JComponent destination, int action, final Transferable t, Point xy)
			{
				try
				{
					// The drop is checked again with canImport, so a drop refused while dragging
					// is also refused here.
					if (canImport(source,destination,t.getTransferDataFlavors(),xy)==TransferHandler.NONE)
						return(false);
					// Off any row the row index is -1, getPathForRow returns null, and the drop
					// targets the root.
					int tdi=tree.getRowForLocation(xy.x,xy.y);
					TreePath tdp=tree.getPathForRow(tdi);
					if (tdp==null)
						tdp=new TreePath(model.getRoot());
					int off=-1;
					// off stays -1 when no row is under the point; otherwise it is the position
					// within the row that canImport compares with the row before (-1) and the row
					// after (1).
					if (tdi!=-1)
						off=DragOverlay.isIn(xy,tree.getRowBounds(tdi));
					if (source==tree)
					{
						// Internal drags carry the selected paths as a TreePath array.
						final TreePath[] tpa=(TreePath[])getDefaultData(t);
						if (action==TransferHandler.MOVE)
						{
							// The count is taken before the move, then that many rows starting at
							// the drop row are selected; moving 3 paths onto row 5 selects rows 5
							// to 7.
							int sa=tree.getSelectionPaths().length;
							model.move(tpa,tdp,off);
							tree.setSelectionInterval(tdi,tdi+sa-1);
						}
						if (action==TransferHandler.COPY)
							model.copy(tpa,tdp,off);
						return(true);
					}
					// Drops from elsewhere are accepted only as file lists, which the model adds
					// at the drop position.
					if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					{
						model.add((List)t.getTransferData(DataFlavor.javaFileListFlavor),tdp,off);
						return(false);
					}
				}
				catch (Exception e)
				{
				}
				// Any exception in the import ends up here and the drop reports false.
				return(false);
			}

			public Transferable createTransferable(JComponent c)
			{
				// The string flavor joins the toString text of each selected node with no
				// separator, so nodes "A" and "B" give "AB"; the map flavor comes from
				// makeTransferable.
				TreePath[] tparr=tree.getSelectionPaths();
				StringBuffer sbuff=new StringBuffer();
				for (int i=0;i<tparr.length;i++)
					sbuff.append(tparr[i].getLastPathComponent().toString());
				MapTransferable mt=makeTransferable(c,tparr);
				mt.addFlavor(DataFlavor.stringFlavor,sbuff.toString());
				return(mt);
			}

			public int canImport(JComponent source, JComponent destination, DataFlavor[] df, Point xy)
			{
				if (source==tree)
				{
					// A drop onto a selected row, or onto no row at all, is refused.
					int sri=tree.getRowForLocation(xy.x,xy.y);
					if ((tree.isRowSelected(sri))||(sri==-1))
						return(TransferHandler.NONE);
					// a drop right next to a selected row would leave it in place
					int off=DragOverlay.isIn(xy,tree.getRowBounds(sri));
					// For example, with row 3 selected, pointing at row 4 with off -1 is refused.
					if ((off==-1)&&(tree.isRowSelected(sri-1)))
						return(TransferHandler.NONE);
					if ((off==1)&&(tree.isRowSelected(sri+1)))
						return(TransferHandler.NONE);
					return(TransferHandler.MOVE|TransferHandler.COPY);
				}
				else
				{
					// External drops need the model's elementtag and a file list flavor, and are
					// offered only as copy.
					if (model.elementtag==null)
						return(TransferHandler.NONE);
					for (int i=0;i<df.length;i++)
						if (DataFlavor.javaFileListFlavor.equals(df[i]))
							return(TransferHandler.COPY);
				}
				return(TransferHandler.NONE);
			}
	
			public DragOverlay getOverlay(JComponent source, JComponent destination, DataFlavor[] df,  Point xy)
			{
				// The overlay always comes from DragOverlay.getTreeOverlay with the same fixed
				// flags, whatever the source or flavors.
				return(DragOverlay.getTreeOverlay(tree,xy,false,true));
			}

	    });
	}
}
