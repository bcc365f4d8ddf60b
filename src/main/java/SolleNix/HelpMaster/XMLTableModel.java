/*
 * Presents the elements with one tag name found below a parent element as table rows, and leaves
 * it to subclasses to map them onto columns. setXMLData installs the document, parent and path,
 * runs the init hook and redraws. addRow builds the missing parent chain from path on first use
 * and appends an empty element; removeRow deletes one and records it in removed for listeners.
 * getText and setText read and write the text of an element or of its first child with a given
 * tag.
 */
package SolleNix.HelpMaster;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * XML table model abstract the underlying XML document and provides add and remove operations.
 */
abstract class XMLTableModel extends AbstractTableModel {
  protected String[] columns;
  protected Document xmldata;
  /**
   * Elements for the chain from the document down to the parent; addRow appends those that are
   * missing.
   */
  protected Element[] path;
  /**
   * While null there are no rows, and both getValueAt and removeRow do nothing.
   */
  protected Element parentnode;
  protected String elementtag;
  
  public XMLTableModel(String[] columns, String elementtag) {
    this.columns = columns;
    this.elementtag = elementtag;
  }
  
  void init() {}
  
  public void setXMLData(Element parentnode, Element[] path, Document xmldata)  {
    this.parentnode = parentnode;
    this.path = path;
    this.xmldata = xmldata;
    init();
    fireTableDataChanged();
  }
  
  /**
   * Counts matching descendants at any depth, not only direct children.
   */
  public int getRowCount() {
    if(parentnode != null)
      return parentnode.getElementsByTagName(elementtag).getLength();
    return 0;
  }
  
  public int getColumnCount() {
    return columns.length;
  }
  
  public String getColumnName(int column) {
    return columns[column];
  }

  public boolean isCellEditable(int row, int column) {
    return true;
  }
  
  /**
   * Each path step looks for the first element with that tag anywhere below the current node, and
   * appends the path element itself when none is found. Without a path, no row can be added.
   */
  public void addRow() {
    if(path == null) //Path structure not defined
      return;
 
    if(parentnode == null) {
      Node node = xmldata;
      for(int i = 0; i < path.length; i++) {
        Node findnode = null;
        if(node instanceof Document)
          findnode = ((Document)node).getElementsByTagName(path[i].getTagName()).item(0);
        if(node instanceof Element)
          findnode = ((Element)node).getElementsByTagName(path[i].getTagName()).item(0);
        if(findnode == null) {
          findnode = path[i];
          node.appendChild(findnode);
        }
        node = findnode;
      }
      parentnode = (Element)node;
    }
    
    // The new row's index equals the old count, because the element is appended last: three rows
    // give index 3.
    int row = getRowCount();
    Element newnode = xmldata.createElement(elementtag);
    parentnode.appendChild(newnode);
    
    fireTableRowsInserted(row, row);
  }
  
  // The element of the row that removeRow took out last, for the listeners of the deletion.
  protected Element removed;
  
  public void removeRow(int row) {
    if(parentnode != null) {
      Node node = parentnode.getElementsByTagName(elementtag).item(row);
      try {
        parentnode.removeChild(node);
      } catch(Exception ex) {
      }
      // Listeners are notified once the node is gone, so they see the new row count.
      removed = (Element)node;
      fireTableRowsDeleted(row, row);
    }
  }

  /**
   * Returns the text of the first tag element below element, or null when there is no such element
   * or it has no child.
   */
  protected String getText(Element element, String tag) {
    Node node = element.getElementsByTagName(tag).item(0);
    if(node != null) {
      Text text = (Text)node.getFirstChild();
      if(text != null)
        return text.getData();
    }
    return null;
  }
  
  /**
   * Creates the tag element and its text node when they are missing. Empty data then removes the
   * text node and leaves an empty tag element.
   */
  protected void setText(Element element, String tag, String data) {
    Node node = element.getElementsByTagName(tag).item(0);
    
    if(node == null) {
      node = element.getOwnerDocument().createElement(tag);
      element.appendChild(node);
    }
    Text text = (Text)node.getFirstChild();
    if(text == null) {
      text = element.getOwnerDocument().createTextNode(data);
      node.appendChild(text);
    }
    if(data.length() != 0)
      text.setData(data);
    else
      node.removeChild(text);
  }
  
  protected void setText(Element element, String data) {
    Text text = (Text)element.getFirstChild();
    if(data.length() != 0) {
      if(text == null) {
        text = element.getOwnerDocument().createTextNode(data);
        element.appendChild(text);
      }
      text.setData(data);
    } else if(text != null)
      element.removeChild(text);
  }
}
