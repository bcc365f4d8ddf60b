/*
 * Presents a DOM document as a Swing tree whose nodes are only the elements carrying one chosen
 * tag name, and edits that document in place when nodes are renamed, moved, copied or imported
 * from files. setXMLData swaps the document, refreshes the label field and the ControlBar, and
 * redraws the whole tree. move, copy and add change the DOM first, then fire the matching tree
 * events and report nodes to the ControlBar. setControlBar and getLabel must run before
 * setXMLData, which uses the control bar and the text field they set.
 */
package SolleNix.HelpMaster;

import SolleNix.Custom.AbstractTreeModel;
import SolleNix.Custom.SolleNixUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLTreeModel extends AbstractTreeModel
{ Document xmldata;
  String elementtag;
  HelpMaster hm;
  /**
   * uititle is kept in labeltype and substituted into the "noxml" message shown when no entry in
   * hm.treedata owns the document.
   */
  public XMLTreeModel(String elementtag, String uititle, HelpMaster hm) { super(); this.elementtag=elementtag; this.labeltype=uititle; this.hm=hm; }
  ControlBar cb;
  void setControlBar(ControlBar cb) { this.cb=cb; }
  JTextField xmllabel;
  void setLabelText(String text) { xmllabel.setText(text); }
  String labeltype;
  /**
   * Builds a panel with a caption and an editable field for the current document's label; it
   * creates xmllabel, so it must be called once before setLabelText or setXMLData.
   */
  JComponent getLabel()
  { JLabel uititlelabel=new JLabel(hm.resourcemanager.getString("label"));
    xmllabel=new JTextField(hm.resourcemanager.format("noxml",new String[]{labeltype}),30);
    xmllabel.setMinimumSize(xmllabel.getPreferredSize());
    // Every change to the field, including text set by setXMLData, is written to the "label"
    // attribute of the element owning the current document.
    xmllabel.getDocument().addDocumentListener(new DocumentListener() { public void changedUpdate(DocumentEvent e) { changed(e); } public void insertUpdate(DocumentEvent e) { changed(e); } public void removeUpdate(DocumentEvent e) { changed(e); } void changed(DocumentEvent e)
    { String text=xmllabel.getText(); 
      Element xmlnode=reverseLookup(xmldata);
      // Without an owning element there is nothing to store, as when the field shows the "noxml"
      // message.
      if (xmlnode==null) return; 
      hm.vp.viewmodel.setText(xmlnode,"label",text);
      // The row number is the element's position among all elements of the view model's tag below
      // its parent node, in document order; column 3 of that row is redrawn.
      NodeList children=hm.vp.viewmodel.parentnode.getElementsByTagName(hm.vp.viewmodel.elementtag); 
      for (int i=0; i<children.getLength(); i++) if (children.item(i)==xmlnode) { hm.vp.viewmodel.fireTableCellUpdated(i,3); break; } 
      } });
    // Stays disabled until setXMLData finds an owner for a loaded document.
    xmllabel.setEnabled(false);
    GridBagLayout gl=new GridBagLayout(); GridBagConstraints gbc=new GridBagConstraints(); gbc.insets=new Insets(5,5,5,5); gbc.anchor=GridBagConstraints.LINE_START;
    gbc.gridwidth=GridBagConstraints.RELATIVE; gl.setConstraints(uititlelabel,gbc); gbc.weightx=1.0; gbc.gridwidth=GridBagConstraints.REMAINDER; gl.setConstraints(xmllabel,gbc);
    JPanel pp=new JPanel(gl); pp.add(uititlelabel); 
    pp.add(xmllabel); 
    return(pp); }

  /**
   * Scans hm.treedata by identity and returns the first element mapped to this exact document, or
   * null when none is.
   */
  Element reverseLookup(Document xmldata)
  { for (Map.Entry<Element,Document> me:hm.treedata.entrySet()) { if (me.getValue()==xmldata) return(me.getKey()); } return(null); }

  /**
   * The field is assigned before the label text is set, so the field's listener already resolves
   * the new owner when setText triggers it.
   */
  public void setXMLData(Document xmldata)
  { this.xmldata=xmldata; Element element=reverseLookup(xmldata); 
    // With an owner the field shows its stored label and becomes editable; otherwise it shows the
    // noxml message and is locked.
    if (element!=null) { xmllabel.setText(hm.vp.viewmodel.getText(element,"label")); xmllabel.setEnabled(true); }
    else { xmllabel.setText(hm.resourcemanager.format("noxml",new String[]{labeltype})); xmllabel.setEnabled(false); }
    // The control bar receives the owner, possibly null.
    cb.enableControls(element);
    // Fired even when the root is the "null" placeholder, so views rebuild from scratch.
    fireTreeStructureChanged(this,new TreePath(getRoot())); }

  public Document getXMLData() { return(xmldata); }

  /**
   * Only direct children are scanned, so tagged elements nested inside other elements stay hidden;
   * a new array is built on every call, making getChild and getIndexOfChild linear in the child
   * count.
   */
  private Element[] getChildElements(Element pnode,String elementtag)
  { NodeList children=pnode.getChildNodes(); ArrayList<Element> aelements=new ArrayList<Element>();
    for (int i=0; i<children.getLength(); i++) 
    { if ((children.item(i) instanceof Element)&&(((Element)children.item(i)).getTagName().equals(elementtag))) aelements.add((Element)children.item(i)); }
    return(aelements.toArray(new Element[aelements.size()])); }

  /**
   * Without a document the root is the string "null", which getChildCount reports as childless
   * while isLeaf reports it as not a leaf.
   */
  public Object getRoot() { if (xmldata!=null) return(xmldata.getDocumentElement()); else return("null"); }
  public Object getChild(Object parent, int index) { if (!(parent instanceof Element)) return(null); return(getChildElements((Element)parent,elementtag)[index]); }
  public int getChildCount(Object parent) { if (!(parent instanceof Element)) return(0); return(getChildElements((Element)parent,elementtag).length); }
  public boolean isLeaf(Object node) { if (!(node instanceof Element)) return(false); return(getChildElements((Element)node,elementtag).length==0); }

  /**
   * Edited text goes to the "text" attribute, the same one importFile fills with a file name.
   */
  public void valueForPathChanged(TreePath path, Object newValue)
  { Element xmlnode=(Element)path.getLastPathComponent();
    xmlnode.setAttribute("text",newValue.toString()); 
    // The index is counted among the tag-filtered siblings, matching what getChild returns.
    fireTreeNodesChanged(this,path.getParentPath(),new int[]{getIndexOfChild(xmlnode.getParentNode(),xmlnode)},new Object[]{xmlnode}); }

  public int getIndexOfChild(Object parent,Object child) 
  { if (!(parent instanceof Element)) return(-1);
    Element[] nodelist=getChildElements((Element)parent,elementtag);
    for (int i=0; i<nodelist.length; i++) if (nodelist[i].equals(child)) return(i); 
    return(-1); }

  /**
   * position 0 puts each source inside the destination as its last child, 1 right after it and -1
   * right before it; only the first source is compared with the destination.
   */
  public void move(TreePath[] sources, TreePath destination, int position) 
  { if (sources[0].equals(destination)) return;
    Node dnode=(Node)destination.getLastPathComponent(); // InBefAfter
    for (int i=0; i<sources.length; i++)
    { Node snode=(Node)sources[i].getLastPathComponent(); // Move
      // delete from old location
      fireTreeNodesRemoved(this,sources[i].getParentPath(),new int[]{getIndexOfChild(snode.getParentNode(),snode)},new Object[]{snode});
      // The removal event was fired while the node was still attached, since its index can only be
      // computed from its old parent.
      cb.nodeDeleted(snode);
      snode.getParentNode().removeChild(snode);
      // insert at new location
      switch (position)
      {
      case 0: dnode.appendChild(snode); break;
      // insertBefore with a null sibling appends at the end; each source lands directly after
      // dnode, so sources A then B end up as dnode, B, A.
      case 1: dnode.getParentNode().insertBefore(snode,dnode.getNextSibling()); break;
      // Placed before dnode, the sources keep their given order.
      case -1: dnode.getParentNode().insertBefore(snode,dnode);
      }
      // firetreenodesinserted
      if (position==0) 
       fireTreeNodesInserted(this,destination,new int[]{getIndexOfChild(snode.getParentNode(),snode)},new Object[]{snode});
      else
       fireTreeNodesInserted(this,destination.getParentPath(),new int[]{getIndexOfChild(snode.getParentNode(),snode)},new Object[]{snode});
      cb.nodeAdded(snode);
    } 
  }

  /**
   * Same placement as move, but each source is deep-cloned with attributes and descendants, so the
   * original stays put and no removal is reported.
   */
  public void copy(TreePath[] sources, TreePath destination, int position) 
  { if (sources[0].equals(destination)) return;
    Node dnode=(Node)destination.getLastPathComponent(); // InBefAfter
    for (int i=0; i<sources.length; i++) 
    { Node snode=(Node)sources[i].getLastPathComponent();
      Node node=snode.cloneNode(true); // make a copy of snode
      switch (position)
      { // insert at new location
      case 0: dnode.appendChild(node); break;
      case 1: dnode.getParentNode().insertBefore(node,dnode.getNextSibling()); break;
      case -1: dnode.getParentNode().insertBefore(node,dnode);
      }
      // firetreenodesinserted
      if (position==0) 
       fireTreeNodesInserted(this,destination,new int[]{getIndexOfChild(node.getParentNode(),node)},new Object[]{node});
      else
       fireTreeNodesInserted(this,destination.getParentPath(),new int[]{getIndexOfChild(node.getParentNode(),node)},new Object[]{node});
      cb.nodeAdded(node);
    }
  }

  /**
   * When hm.savepath is a file rather than a directory, relative paths are computed against
   * hm.temp instead.
   */
  public void add(List filelist, TreePath destination, int position)
  { if (hm.savepath==null) return; File source=hm.savepath; if (source.isFile()) source=hm.temp;
    // insert at new location
    TreePath insertpath; Node node;
    // At the root level, and for position 0, new nodes are appended inside the destination;
    // otherwise they go into its parent before or after the destination node.
    if (destination.getPathCount()<=1) { insertpath=destination; node=null; }
    else 
    { if (position==0) { insertpath=destination; node=null; }
      else { insertpath=destination.getParentPath(); node=(Node)destination.getLastPathComponent();  }
    }
    for (Iterator i=filelist.iterator(); i.hasNext(); )
    { File file=(File)i.next();
      importFile(source,file,insertpath,node,position); 
    } }

  /**
   * A file with no relative path to the base is skipped, along with a directory's whole subtree.
   */
  private void importFile(File targetfile, File adddata, TreePath destination, Node node, int position)
  { String target=SolleNixUtils.getRelativePath(targetfile,adddata); if (target==null) return;
    Element xmlnode=xmldata.createElement(elementtag); xmlnode.setAttribute("text",adddata.getName());
    // Only files, not directories, get a "target", taken from hm.getMapTarget for the relative
    // path.
    if (adddata.isFile()) xmlnode.setAttribute("target",hm.getMapTarget(target));
    if (node!=null)
    { switch (position)
      {
      case -1: ((Node)destination.getLastPathComponent()).insertBefore(xmlnode,node); break;
      // add passes a null node whenever position is 0, so this case is not reached from there.
      case 0: break;
      case 1: ((Node)destination.getLastPathComponent()).insertBefore(xmlnode,node.getNextSibling()); break;
      }
    }
    else ((Node)destination.getLastPathComponent()).appendChild(xmlnode);
    // A node added directly under the root triggers a full structure refresh instead of an insert
    // event and is not reported to the control bar.
    if (destination.getPathCount()<=1) 
    { fireTreeStructureChanged(this,destination);
      // Each other panel model showing the same document and listing the new node is refreshed
      // from the node's parent path as well.
      if ((!this.equals(hm.tp.tocmodel))&&(getXMLData().equals(hm.tp.tocmodel.getXMLData()))&&(hm.tp.tocmodel.getIndexOfChild(xmlnode.getParentNode(),xmlnode)!=-1))
       hm.tp.tocmodel.fireTreeStructureChanged(hm.tp.tocmodel,ControlBar.getPathToNode(hm.tp.tocmodel,xmlnode).getParentPath());
      if ((!this.equals(hm.ip.indexmodel))&&(getXMLData().equals(hm.ip.indexmodel.getXMLData()))&&(hm.ip.indexmodel.getIndexOfChild(xmlnode.getParentNode(),xmlnode)!=-1))
       hm.ip.indexmodel.fireTreeStructureChanged(hm.ip.indexmodel,ControlBar.getPathToNode(hm.ip.indexmodel,xmlnode).getParentPath());
      if ((!this.equals(hm.gp.glossarymodel))&&(getXMLData().equals(hm.gp.glossarymodel.getXMLData()))&&(hm.gp.glossarymodel.getIndexOfChild(xmlnode.getParentNode(),xmlnode)!=-1))
       hm.gp.glossarymodel.fireTreeStructureChanged(hm.gp.glossarymodel,ControlBar.getPathToNode(hm.gp.glossarymodel,xmlnode).getParentPath());
      if ((!this.equals(hm.gxp.gxmodel))&&(getXMLData().equals(hm.gxp.gxmodel.getXMLData()))&&(hm.gxp.gxmodel.getIndexOfChild(xmlnode.getParentNode(),xmlnode)!=-1))
       hm.gxp.gxmodel.fireTreeStructureChanged(hm.gxp.gxmodel,ControlBar.getPathToNode(hm.gxp.gxmodel,xmlnode).getParentPath());
    }
    else
    { // firetreenodesinserted
      fireTreeNodesInserted(this,destination,new int[]{getIndexOfChild(xmlnode.getParentNode(),xmlnode)},new Object[]{xmlnode});
      cb.nodeAdded(xmlnode);
    }
    // A directory's children are appended under the new node in listFiles order; their path has at
    // least two components, so they always take the insert-event branch.
    if (adddata.isDirectory())
    { File[] children=adddata.listFiles();
      for (int i=0; i<children.length; i++) importFile(targetfile,children[i],destination.pathByAddingChild(xmlnode),null,position);
    } }
}
