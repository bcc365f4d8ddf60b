/*
 * Builds a vertical Swing toolbar that edits one XML-backed tree view of a help set. Its upper
 * buttons add, remove and step between view entries in hm.helpsetxml, and its lower buttons
 * insert, nest and delete DOM nodes in the Document shown by the JTree. Each view action finds the
 * current view by matching the model's Document by reference against hm.treedata, then walks the
 * helpset's view elements in document order. Node edits change the DOM first, then fire the
 * matching insert or remove event on this model, and nodeAdded or nodeDeleted repeat that event on
 * the other panel models showing the same Document. A tree selection listener and enableControls
 * keep the button states in line with the selection and the current view.
 */
package SolleNix.HelpMaster;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance adds itself to hm.toolbars when built. When type is null the bar edits arbitrary
 * XML node kinds and has no attributes button; otherwise new entries are entrytag elements.
 */
class ControlBar extends JToolBar {
	
	JTree tree;
	XMLTreeModel treemodel;
	/**
	 * type filters which views prev and next visit and also picks the editing mode. name, label
	 * and data are the base strings for a new view's unique names. xmltag and publicid go to
	 * hm.makeXML, and xmltag also names a root created on demand. entrytag is the element tag for
	 * new entries.
	 */
	String type,name,label,data,xmltag,entrytag,publicid;
	boolean useimages;
	HelpMaster hm;
	
	/**
	 * All of these are created in createControls; every one except add starts disabled until
	 * enableControls or the tree selection listener turns it on.
	 */
	JButton add,del,prev,next,newentry,newentrychild,delentry;
	/**
	 * Created only when type is non-null, and every use of it is guarded by that same check.
	 */
	JButton attributes;
	
	/**
	 * Radio labels for the node-type dialog; index 0 to 5 pairs with rb1 to rb6, and each radio
	 * maps to one DOM factory call in the entry actions.
	 */
	final String[] nodetypes = {"Element","Document Type","Text","CDATASection","Comment","ProcessingInstruction"};
	
	/**
	 * Full form used for typed views; the model is given a back-reference to this bar before the
	 * controls are built.
	 */
	ControlBar(final JTree tree,final XMLTreeModel treemodel,final String type,final String name,final String label,
			final String data,final String xmltag,final String entrytag,final String publicid,final boolean useimages,
			final HelpMaster hm) {
		this.tree=tree;
		this.treemodel=treemodel;
		this.type=type;
		this.name=name;
		this.label=label;
		this.data=data;
		this.xmltag=xmltag;
		this.entrytag=entrytag;
		this.publicid=publicid;
		this.useimages=useimages;
		this.hm=hm;
		
		treemodel.setControlBar(this);
		
		createControls();
	}
	
	/**
	 * Short form: type, xmltag, entrytag and publicid stay null and useimages stays false, which
	 * puts the bar in generic XML mode, where new nodes are chosen from a type dialog and no
	 * attributes button is made.
	 */
	ControlBar(final JTree tree,final XMLTreeModel treemodel,final String name,final String label,final String data,final HelpMaster hm) {
		this.tree=tree;
		this.treemodel=treemodel;
		this.name=name;
		this.label=label;
		this.data=data;
		this.hm=hm;
		
		treemodel.setControlBar(this);
		
		createControls();
	}
	
	/**
	 * Builds the TreePath from the model root down to node by climbing getParentNode and
	 * prepending each ancestor, so the array runs root first. node must be the root or lie under
	 * it, since the climb stops only on reaching the root. Example: for root > a > b, the list
	 * grows [b], then [a, b], then [root, a, b].
	 */
	static TreePath getPathToNode(XMLTreeModel model,Node node) {
		ArrayList<Node> list = new ArrayList<Node>();
		list.add(node);
		
		Node n = node;
		while(!n.equals(model.getRoot())) {
			n=n.getParentNode();
			list.add(0,n);
		}
		
		return new TreePath(list.toArray());
	}
	
	/**
	 * Mirrors an insertion into the other four panel models. A model is notified only if it is not
	 * this bar's own model, which fires its own event, and holds the same Document by equals. A
	 * getIndexOfChild result of -1 means that model does not show the node under that parent, so
	 * no event is sent. Must run after the node is attached, because the index and path are read
	 * from the live DOM.
	 */
	void nodeAdded(Node node) {
		if(!treemodel.equals(hm.tp.tocmodel) && treemodel.getXMLData().equals(hm.tp.tocmodel.getXMLData())) {
			int index = hm.tp.tocmodel.getIndexOfChild(node.getParentNode(),node);
			if(index!=-1) hm.tp.tocmodel.fireTreeNodesInserted(hm.tp.tocmodel,getPathToNode(hm.tp.tocmodel,node).getParentPath(),new int[] {
					index},new Object[] {node});
		}
		if(!treemodel.equals(hm.ip.indexmodel) && treemodel.getXMLData().equals(hm.ip.indexmodel.getXMLData())) {
			int index = hm.ip.indexmodel.getIndexOfChild(node.getParentNode(),node);
			if(index!=-1) hm.ip.indexmodel.fireTreeNodesInserted(hm.ip.indexmodel,getPathToNode(hm.ip.indexmodel,node).getParentPath(),new int[] {
					index},new Object[] {node});
		}
		if(!treemodel.equals(hm.gp.glossarymodel) && treemodel.getXMLData().equals(hm.gp.glossarymodel.getXMLData())) {
			int index = hm.gp.glossarymodel.getIndexOfChild(node.getParentNode(),node);
			if(index!=-1) hm.gp.glossarymodel.fireTreeNodesInserted(hm.gp.glossarymodel,getPathToNode(hm.gp.glossarymodel,node).getParentPath(),new int[] {
					index},new Object[] {node});
		}
		if(!treemodel.equals(hm.gxp.gxmodel) && treemodel.getXMLData().equals(hm.gxp.gxmodel.getXMLData())) {
			int index = hm.gxp.gxmodel.getIndexOfChild(node.getParentNode(),node);
			if(index!=-1) hm.gxp.gxmodel.fireTreeNodesInserted(hm.gxp.gxmodel,getPathToNode(hm.gxp.gxmodel,node).getParentPath(),new int[] {
					index},new Object[] {node});
		}
	}
	
	/**
	 * Counterpart of nodeAdded for removals. It has to run while the node is still attached,
	 * because the index and parent path come from its current position; delentry calls it before
	 * removeChild for that reason.
	 */
	void nodeDeleted(Node node) {
		if(!treemodel.equals(hm.tp.tocmodel) && treemodel.getXMLData().equals(hm.tp.tocmodel.getXMLData())) {
			int index = hm.tp.tocmodel.getIndexOfChild(node.getParentNode(),node);
			if(index!=-1) hm.tp.tocmodel.fireTreeNodesRemoved(hm.tp.tocmodel,getPathToNode(hm.tp.tocmodel,node).getParentPath(),new int[] {
					index},new Object[] {node});
		}
		if(!treemodel.equals(hm.ip.indexmodel) && treemodel.getXMLData().equals(hm.ip.indexmodel.getXMLData())) {
			int index = hm.ip.indexmodel.getIndexOfChild(node.getParentNode(),node);
			if(index!=-1) hm.ip.indexmodel.fireTreeNodesRemoved(hm.ip.indexmodel,getPathToNode(hm.ip.indexmodel,node).getParentPath(),new int[] {
					index},new Object[] {node});
		}
		if(!treemodel.equals(hm.gp.glossarymodel) && treemodel.getXMLData().equals(hm.gp.glossarymodel.getXMLData())) {
			int index = hm.gp.glossarymodel.getIndexOfChild(node.getParentNode(),node);
			if(index!=-1) hm.gp.glossarymodel.fireTreeNodesRemoved(hm.gp.glossarymodel,getPathToNode(hm.gp.glossarymodel,node).getParentPath(),new int[] {
					index},new Object[] {node});
		}
		if(!treemodel.equals(hm.gxp.gxmodel) && treemodel.getXMLData().equals(hm.gxp.gxmodel.getXMLData())) {
			int index = hm.gxp.gxmodel.getIndexOfChild(node.getParentNode(),node);
			if(index!=-1) hm.gxp.gxmodel.fireTreeNodesRemoved(hm.gxp.gxmodel,getPathToNode(hm.gxp.gxmodel,node).getParentPath(),new int[] {
					index},new Object[] {node});
		}
	}
	
	/**
	 * Sets the button states for the given view element. With no Document loaded, the view and
	 * entry buttons are disabled. Otherwise prev is enabled when an earlier view in the helpset
	 * has tree data and a matching type (any type when type is null), and next is enabled when a
	 * later one does, mirroring the searches in prevaction and nextaction.
	 */
	void enableControls(final Element view) {
		if(treemodel.getXMLData()!=null) {
			del.setEnabled(true);
			// In generic mode a top-level node can be added only while the document still lacks a
			// root element or a doctype.
			if(type==null) newentry.setEnabled(treemodel.getXMLData().getDocumentElement()==null ||
					treemodel.getXMLData().getDoctype()==null);
			else newentry.setEnabled(true);
			if(type!=null) attributes.setEnabled(true);
			
			// added records a qualifying view before this one; set records one after it.
			boolean added = false;
			boolean set = false;
			NodeList nl = hm.helpsetxml.getDocumentElement().getElementsByTagName("view");
			for(int i=0;i<nl.getLength();i++) {
				Element e = (Element) nl.item(i);
				if(e==view) {
					// Scans only the views after the current one; the first qualifying view
					// enables next and ends the method.
					for(i++;i<nl.getLength();i++) {
						e = (Element) nl.item(i);
						if(hm.treedata.get(e)!=null) {
							if(type==null || type.equals(hm.vp.viewmodel.getText(e,"type"))) {
								set=true;
								prev.setEnabled(added);
								next.setEnabled(set);
								return;
							}
						}
					}
					// No later qualifying view was found, so control falls through with next left
					// disabled.
					break;
				}
				else if(hm.treedata.get(e)!=null) {
					if(type==null || type.equals(hm.vp.viewmodel.getText(e,"type"))) {
						added=true;
					}
				}
			}
			prev.setEnabled(added);
			next.setEnabled(set);
		}
		else {
			del.setEnabled(false);
			prev.setEnabled(false);
			next.setEnabled(false);
			newentry.setEnabled(false);
			delentry.setEnabled(false);
			if(type!=null) attributes.setEnabled(false);
		}
	}
	
	/**
	 * Builds every action, button, key binding and the selection listener, then lays out the
	 * toolbar. The Insert, Shift+Insert and Delete bindings go into the tree's own focused input
	 * and action maps, so they work while the tree has focus.
	 */
	private void createControls() {
		InputMap im = tree.getInputMap();
		ActionMap am = tree.getActionMap();
		
		// Adds a new view to the helpset and opens an empty data document for it.
		AbstractAction addaction = new AbstractAction(null,hm.helpmastericons.createIcon("list-add")) {
			public void actionPerformed(ActionEvent ae) {
				Element hs = hm.helpsetxml.getDocumentElement();
				// An empty helpset first gets a helpset root with version 2.0, so the view scan
				// and append below have a parent; del, prev and next do the same.
				if(hs==null) {
					hs = hm.helpsetxml.createElement("helpset");
					hs.setAttribute("version","2.0");
					hm.helpsetxml.appendChild(hs);
				}
				ArrayList<String> viewnames = new ArrayList<String>();
				ArrayList<String> viewlabels = new ArrayList<String>();
				ArrayList<String> viewfiles = new ArrayList<String>();
				NodeList nl = hs.getElementsByTagName("view");
				for(int i=0;i<nl.getLength();i++) {
					Element e = (Element) nl.item(i);
					viewnames.add(hm.vp.viewmodel.getText(e,"name"));
					viewlabels.add(hm.vp.viewmodel.getText(e,"label"));
					viewfiles.add(hm.vp.viewmodel.getText(e,"data"));
				}
				
				// Picks the first free set of names. The base values are tried first, then a
				// numeric suffix shared by all three, until no existing view uses the name, label
				// or file. Example: with name, label and data all map and map.xml already taken,
				// the next try is map1 with map1.xml, then map2 with map2.xml.
				String name2 = name;
				String label2 = label;
				String data2 = data + ".xml";
				int num = 1;
				while(viewnames.contains(name2) || viewlabels.contains(label2) || viewfiles.contains(data2)) {
					name2 = name + num;
					label2 = label + num;
					data2 = data + num + ".xml";
					num++;
				}
				
				// The view gets type, name, label and data child elements in that order, each
				// holding one text node.
				Element view = hm.helpsetxml.createElement("view");
				hs.appendChild(view);
				Element e = hm.helpsetxml.createElement("type");
				e.appendChild(hm.helpsetxml.createTextNode(type));
				view.appendChild(e);
				e = hm.helpsetxml.createElement("name");
				e.appendChild(hm.helpsetxml.createTextNode(name2));
				view.appendChild(e);
				e = hm.helpsetxml.createElement("label");
				e.appendChild(hm.helpsetxml.createTextNode(label2));
				view.appendChild(e);
				e = hm.helpsetxml.createElement("data");
				e.appendChild(hm.helpsetxml.createTextNode(data2));
				view.appendChild(e);
				
				// The new Document is keyed by its view element, and hm.lasttreedata receives a
				// separate deep copy of it taken at this point.
				Document dataxml = hm.makeXML(xmltag,publicid);
				
				hm.treedata.put(view,dataxml);
				hm.lasttreedata.put(view,(Document) dataxml.cloneNode(true));
				
				// Switching the model to the new Document makes it the current view.
				treemodel.setXMLData(dataxml);
				
				// The view was appended last in the helpset, so its row is reported as the table's
				// final index.
				hm.vp.viewmodel.fireTableRowsInserted(hm.vp.viewmodel.getRowCount()-1,hm.vp.viewmodel.getRowCount()-1);
			}
		};
		add = new JButton(addaction);
		add.setToolTipText(hm.resourcemanager.format("addtt",new String[] {label}));
		
		// Removes the current view. It finds the view element whose Document is the model's, then
		// that element's position among the helpset's view elements, and removes the table row at
		// that position.
		AbstractAction delaction = new AbstractAction(null,hm.helpmastericons.createIcon("list-remove")) {
			public void actionPerformed(ActionEvent ae) {
				Element hs = hm.helpsetxml.getDocumentElement();
				if(hs==null) {
					hs = hm.helpsetxml.createElement("helpset");
					hs.setAttribute("version","2.0");
					hm.helpsetxml.appendChild(hs);
				}
				
				Document dataxml = treemodel.getXMLData();
				Element view = null;
				// A view is linked to its data by Document reference (==), not by equals.
				for(Map.Entry<Element,Document> entry : hm.treedata.entrySet()) {
					if(entry.getValue()==dataxml) {
						view = entry.getKey();
						break;
					}
				}
				
				if(view!=null) {
					int index = -1;
					NodeList nl = hs.getElementsByTagName("view");
					for(int i=0;i<nl.getLength();i++) {
						Element e = (Element) nl.item(i);
						if(e==view) {
							index = i;
							break;
						}
					}
					hm.vp.viewmodel.removeRow(index);
				}
			}
		};
		del = new JButton(delaction);
		del.setToolTipText(hm.resourcemanager.format("remtt",new String[] {label}));
		del.setEnabled(false);
		
		// Moves to the nearest earlier view that has data and a matching type. The scan up to the
		// current view keeps overwriting found, so the last hit wins. Example: with views A, B, C
		// and current C, both A and B qualify and B is chosen.
		AbstractAction prevaction = new AbstractAction(null,hm.helpmastericons.createIcon("go-previous")) {
			public void actionPerformed(ActionEvent ae) {
				Element hs = hm.helpsetxml.getDocumentElement();
				if(hs==null) {
					hs = hm.helpsetxml.createElement("helpset");
					hs.setAttribute("version","2.0");
					hm.helpsetxml.appendChild(hs);
				}
				
				Document dataxml = treemodel.getXMLData();
				Element view = null;
				for(Map.Entry<Element,Document> entry : hm.treedata.entrySet()) {
					if(entry.getValue()==dataxml) {
						view = entry.getKey();
						break;
					}
				}
				
				if(view!=null) {
					Element found = null;
					NodeList nl = hs.getElementsByTagName("view");
					for(int i=0;i<nl.getLength();i++) {
						Element e = (Element) nl.item(i);
						if(e==view) break;
						if(hm.treedata.get(e)!=null) {
							if(type==null || type.equals(hm.vp.viewmodel.getText(e,"type"))) {
								found=e;
							}
						}
					}
					
					treemodel.setXMLData(hm.treedata.get(found));
				}
			}
		};
		prev = new JButton(prevaction);
		prev.setToolTipText(hm.resourcemanager.format("prevtt",new String[] {label}));
		prev.setEnabled(false);
		
		// Moves to the first later view that has data and a matching type; the model is left
		// unchanged when none exists.
		AbstractAction nextaction = new AbstractAction(null,hm.helpmastericons.createIcon("go-next")) {
			public void actionPerformed(ActionEvent ae) {
				Element hs = hm.helpsetxml.getDocumentElement();
				if(hs==null) {
					hs = hm.helpsetxml.createElement("helpset");
					hs.setAttribute("version","2.0");
					hm.helpsetxml.appendChild(hs);
				}
				
				Document dataxml = treemodel.getXMLData();
				Element view = null;
				for(Map.Entry<Element,Document> entry : hm.treedata.entrySet()) {
					if(entry.getValue()==dataxml) {
						view = entry.getKey();
						break;
					}
				}
				
				if(view!=null) {
					Element found = null;
					NodeList nl = hs.getElementsByTagName("view");
					for(int i=0;i<nl.getLength();i++) {
						Element e = (Element) nl.item(i);
						if(e==view) {
							for(i++;i<nl.getLength();i++) {
								e = (Element) nl.item(i);
								if(hm.treedata.get(e)!=null) {
									if(type==null || type.equals(hm.vp.viewmodel.getText(e,"type"))) {
										found=e;
										break;
									}
								}
							}
							break;
						}
					}
					if(found!=null && found!=view) treemodel.setXMLData(hm.treedata.get(found));
				}
			}
		};
		next = new JButton(nextaction);
		next.setToolTipText(hm.resourcemanager.format("nexttt",new String[] {label}));
		next.setEnabled(false);
		
		// Inserts a new node as the next sibling of the selection, or at the top level when
		// nothing is selected.
		AbstractAction newentryaction = new AbstractAction(null,hm.helpmastericons.createIcon("x-office-document")) {
			public void actionPerformed(ActionEvent ae) {
				// The key binding acts only while the button is enabled.
				if(!newentry.isEnabled()) return;
				Document dataxml = treemodel.getXMLData();
				if(dataxml!=null) {
					TreePath path = tree.getSelectionPath();
					TreePath parentpath;
					Node parent,selected;
					// With no selection the parent is the root element. When there is no root,
					// typed views create an xmltag root with version 2.0, and generic mode inserts
					// directly into the Document.
					if(path==null) {
						parent = dataxml.getDocumentElement();
						if(parent==null) {
							if(entrytag!=null) {
								parent = dataxml.createElement(xmltag);
								((Element) parent).setAttribute("version","2.0");
								dataxml.appendChild(parent);
							}
							else parent = dataxml;
						}
						// The one-element path names the parent, so the event path and the edit
						// path below are built under it.
						parentpath = new TreePath(parent);
						selected = null;
					}
					else {
						// With a selection, the new node shares the selected node's parent.
						parentpath = path.getParentPath();
						parent = (Node) parentpath.getLastPathComponent();
						selected = (Node) path.getLastPathComponent();
					}
					
					Node newnode = null;
					// Typed views always add an entrytag element with placeholder text; generic
					// mode asks for a node kind.
					if(entrytag!=null) {
						newnode = dataxml.createElement(entrytag);
						((Element) newnode).setAttribute("text","New Entry");
					}
					else {
						ButtonGroup bg = new ButtonGroup();
						JRadioButton rb1 = new JRadioButton(nodetypes[0],true);
						JRadioButton rb2 = new JRadioButton(nodetypes[1]);
						JRadioButton rb3 = new JRadioButton(nodetypes[2]);
						JRadioButton rb4 = new JRadioButton(nodetypes[3]);
						JRadioButton rb5 = new JRadioButton(nodetypes[4]);
						JRadioButton rb6 = new JRadioButton(nodetypes[5]);
						
						Box box = Box.createVerticalBox();
						
						// At the top level only the missing kinds are offered: Element if no root
						// exists, and Document Type if no doctype exists.
						if(path==null || path.getLastPathComponent().equals(treemodel.getXMLData().getDocumentElement()) || path.getLastPathComponent().equals(treemodel.getXMLData().getDoctype())) {
							if(treemodel.getXMLData().getDocumentElement()==null) {
								box.add(rb1);
								bg.add(rb1);
							}
							if(treemodel.getXMLData().getDoctype()==null) {
								box.add(rb2);
								bg.add(rb2);
								// rb1 starts selected, but when it is left out of the group the
								// group has no selection, so Document Type becomes the default.
								if(bg.getSelection()==null) rb2.setSelected(true);
							}
						}
						else {
							// Below the root, every kind except Document Type is offered.
							box.add(rb1);
							bg.add(rb1);
							box.add(rb3);
							bg.add(rb3);
							box.add(rb4);
							bg.add(rb4);
							box.add(rb5);
							bg.add(rb5);
							box.add(rb6);
							bg.add(rb6);
						}
						
						int result = JOptionPane.showConfirmDialog(hm.appframe,box,"Select node type",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
						// Cancelling or closing the dialog leaves newnode null, and nothing is
						// inserted.
						if(result==JOptionPane.OK_OPTION) {
							if(bg.getSelection().equals(rb1.getModel())) {
								newnode = dataxml.createElement("generic");
							}
							if(bg.getSelection().equals(rb2.getModel())) {
								newnode = hm.db.getDOMImplementation().createDocumentType("generic",null,null);
							}
							if(bg.getSelection().equals(rb3.getModel())) {
								newnode = dataxml.createTextNode("generic");
							}
							if(bg.getSelection().equals(rb4.getModel())) {
								newnode = dataxml.createCDATASection("generic");
							}
							if(bg.getSelection().equals(rb5.getModel())) {
								newnode = dataxml.createComment("generic");
							}
							if(bg.getSelection().equals(rb6.getModel())) {
								newnode = dataxml.createProcessingInstruction("generic","");
							}
						}
					}
					
					if(newnode!=null) {
						// insert right after the selected node
						if(selected!=null) selected=selected.getNextSibling();
						
						// insertBefore with a null reference appends, so with no selection, or a
						// selection that is the last child, the node goes to the end of parent.
						parent.insertBefore(newnode,selected);
						
						// The index is looked up after insertion, so the event reports where the
						// node actually landed.
						treemodel.fireTreeNodesInserted(treemodel,parentpath,new int[] {treemodel.getIndexOfChild(parent,newnode)},new Object[] {newnode});
					
						nodeAdded(newnode);
						
						// Opens in-place editing on the new node so it can be changed at once.
						tree.startEditingAtPath(parentpath.pathByAddingChild(newnode));
					}
				}
			}
		};
		newentry = new JButton(newentryaction);
		newentry.setToolTipText(hm.resourcemanager.getString("newentrytt"));
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,0),"newentry");
		am.put("newentry",newentryaction);
		newentry.setEnabled(false);
		
		// Appends a new node as the last child of the selected node, or at the top level when
		// nothing is selected.
		AbstractAction newentrychildaction = new AbstractAction(null,hm.helpmastericons.createIcon("x-office-document-template")) {
			public void actionPerformed(ActionEvent ae) {
				Document dataxml = treemodel.getXMLData();
				if(dataxml!=null) {
					TreePath path = tree.getSelectionPath();
					Node parent;
					if(path==null) {
						parent = dataxml.getDocumentElement();
						if(parent==null) {
							if(entrytag!=null) {
								parent = dataxml.createElement(xmltag);
								((Element) parent).setAttribute("version","2.0");
								dataxml.appendChild(parent);
							}
							else parent = dataxml;
						}
						// The top-level parent becomes the path itself, so the next line reads the
						// same node back.
						path = new TreePath(parent);
					}
					parent = (Node) path.getLastPathComponent();
					
					Node newnode = null;
					if(entrytag!=null) {
						newnode = dataxml.createElement(entrytag);
						((Element) newnode).setAttribute("text","New Entry");
					}
					else {
						ButtonGroup bg = new ButtonGroup();
						JRadioButton rb1 = new JRadioButton(nodetypes[0],true);
						JRadioButton rb2 = new JRadioButton(nodetypes[1]);
						JRadioButton rb3 = new JRadioButton(nodetypes[2]);
						JRadioButton rb4 = new JRadioButton(nodetypes[3]);
						JRadioButton rb5 = new JRadioButton(nodetypes[4]);
						JRadioButton rb6 = new JRadioButton(nodetypes[5]);
						
						Box box = Box.createVerticalBox();
						// Children can be any kind except a Document Type.
						box.add(rb1);
						bg.add(rb1);
						box.add(rb3);
						bg.add(rb3);
						box.add(rb4);
						bg.add(rb4);
						box.add(rb5);
						bg.add(rb5);
						box.add(rb6);
						bg.add(rb6);
						
						int result = JOptionPane.showConfirmDialog(hm.appframe,box,"Select node type",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
						if(result==JOptionPane.OK_OPTION) {
							if(bg.getSelection().equals(rb1.getModel())) {
								newnode = dataxml.createElement("generic");
							}
							if(bg.getSelection().equals(rb2.getModel())) {
								newnode = hm.db.getDOMImplementation().createDocumentType("generic",null,null);
							}
							if(bg.getSelection().equals(rb3.getModel())) {
								newnode = dataxml.createTextNode("generic");
							}
							if(bg.getSelection().equals(rb4.getModel())) {
								newnode = dataxml.createCDATASection("generic");
							}
							if(bg.getSelection().equals(rb5.getModel())) {
								newnode = dataxml.createComment("generic");
							}
							if(bg.getSelection().equals(rb6.getModel())) {
								newnode = dataxml.createProcessingInstruction("generic","");
							}
						}
					}
					
					if(newnode!=null) {
						// appendChild puts the node last, so the reported index is the parent's
						// final child index.
						parent.appendChild(newnode);
						
						treemodel.fireTreeNodesInserted(treemodel,path,new int[] {treemodel.getIndexOfChild(parent,newnode)},new Object[] {newnode});
					
						nodeAdded(newnode);
						
						tree.startEditingAtPath(path.pathByAddingChild(newnode));
					}
				}
			}
		};
		newentrychild = new JButton(newentrychildaction);
		newentrychild.setToolTipText(hm.resourcemanager.getString("newentrychildtt"));
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,InputEvent.SHIFT_MASK),"newentrychild");
		am.put("newentrychild",newentrychildaction);
		newentrychild.setEnabled(false);
		
		// Removes the selected node from the DOM and from every tree model showing it.
		AbstractAction delentryaction = new AbstractAction(null,hm.helpmastericons.createIcon("user-trash")) {
			public void actionPerformed(ActionEvent ae) {
				// The key binding acts only while the button is enabled.
				if(!delentry.isEnabled()) return;
				TreePath path = tree.getSelectionPath();
                Node node = (Node) path.getLastPathComponent();
                // The index is taken, and the other models are told, before removeChild, while the
                // node still has its parent.
                int index = treemodel.getIndexOfChild(node.getParentNode(),node);
                nodeDeleted(node);
                node.getParentNode().removeChild(node);
				treemodel.fireTreeNodesRemoved(treemodel,path.getParentPath(),new int[] {index},new Object[] {node});
			}
		};
		delentry = new JButton(delentryaction);
		delentry.setToolTipText(hm.resourcemanager.getString("delentrytt"));
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"delentry");
		am.put("delentry",delentryaction);
		delentry.setEnabled(false);
		
		// Keeps the entry buttons in step with the lead selection. Delete needs any selection, and
		// adding a child needs an Element. In generic mode, adding beside the root or doctype is
		// blocked once both exist.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent tse) {
				TreePath path = tse.getNewLeadSelectionPath();
				if(path!=null) {
					delentry.setEnabled(true);
					if(path.getLastPathComponent() instanceof Element) {
						newentrychild.setEnabled(true);
					}
					else {
						newentrychild.setEnabled(false);
					}
					if(type==null) {
						Object node = path.getLastPathComponent();
						Object root = treemodel.getXMLData().getDocumentElement();
						Object doctype = treemodel.getXMLData().getDoctype();
						// A DOM Document holds at most one root element and one doctype, so a
						// sibling at that level is possible only while one of them is absent.
						if(node.equals(root) || node.equals(doctype)) {
							if(root!=null && doctype!=null) {
								newentry.setEnabled(false);
							}
							else newentry.setEnabled(true);
						}
						else newentry.setEnabled(true);
					}
					else newentry.setEnabled(true);
				}
				else {
					// Without a selection, new entries go to the top level, so generic mode
					// applies the same root-or-doctype test as enableControls; typed views keep
					// their current state.
					delentry.setEnabled(false);
					newentrychild.setEnabled(false);
					if(type==null) {
						if(treemodel.getXMLData()!=null) {
							newentry.setEnabled(treemodel.getXMLData().getDocumentElement()==null ||
									treemodel.getXMLData().getDoctype()==null);
						}
						else newentry.setEnabled(false);
					}
				}
			}
		});
		
		// The attribute editor button comes from hm.tu and starts disabled until enableControls
		// finds data.
		if(type!=null) {
			attributes = hm.tu.getAttributeEditor(tree,xmltag,useimages);
			attributes.setEnabled(false);
		}
		
		// Registers the bar in hm.toolbars and lays the buttons out top to bottom: the view
		// buttons, a separator, then the entry buttons and the optional attributes button.
		hm.toolbars.add(this);
		setOrientation(JToolBar.VERTICAL);
		setFloatable(false);
		add(add);
		add(del);
		add(prev);
		add(next);
		addSeparator();
		add(newentry);
		add(newentrychild);
		add(delentry);
		if(type!=null) {
			add(attributes);
		}
	}
}
