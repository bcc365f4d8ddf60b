/*
 * Shows the view elements of a help set in an editable table and keeps the application's explorer
 * models in step with edits to them. The table model reads and writes each view's lang, mergetype,
 * name, label, type, data and image directly on the XML elements. Edits to type and data go
 * through hasTypeChanged and hasDataChanged, which create or load a document for the view in
 * hm.treedata and repoint any explorer model that was showing the view's old document. When a view
 * is deleted, getReplacement picks another view for each explorer that showed it. Move up and move
 * down buttons reorder the view elements in the tree, and after most changes the controls of all
 * four explorers are refreshed through enableControls.
 */
package SolleNix.HelpMaster;

import SolleNix.Custom.AutoCompleter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The view panel.
 */
class ViewPanel extends JPanel {

  /**
   * Table model over the view elements; getReplacement also walks its parentnode to find other
   * views.
   */
  XMLTableModel viewmodel;
  /**
   * Shared application state read throughout: the helpset file, the treedata and lasttreedata maps
   * keyed by view element, and the explorer models updated here.
   */
  HelpMaster hm;

  ViewPanel(HelpMaster hm) {
    this.hm = hm;
 
    createViews();
  }
  
  /**
   * The code here compares types by index: 0 TOC, 1 index, 2 search, 3 glossary, so the order must
   * not change. The type cell editor also offers the types in this order.
   */
  static final String[] viewtypes = {
      "javax.help.TOCView",
      "javax.help.IndexView",
      "javax.help.SearchView",
      "javax.help.GlossaryView",
  };
  
  /**
   * Loads the file named by a view's new data value and points explorers at the result. Nothing
   * happens unless all of these hold: the new value is non-empty and differs from the old one, a
   * helpset is open, a save path is set, and the file exists.
   */
  void hasDataChanged(Element view, String oldData, String newData, String type) {
    File datafile = null;
    
    // Without an open helpset there is no folder to resolve the name against, so datafile stays
    // null and the load is skipped.
    if(newData != null && newData.length() != 0 && hm.helpset != null &&
        !newData.equals(oldData)) {
      //Data file to check for existence
      datafile = new File(hm.helpset.getParentFile(), newData);
    }
    
    // The confirm dialog appears only when the view already has a document. Any answer other than
    // No, closing the dialog included, reloads.
    if(hm.savepath != null && datafile != null && datafile.exists() && 
        (hm.treedata.get(view) == null ||
        JOptionPane.showConfirmDialog(hm.appframe, hm.resourcemanager.getString("replacedata"),
        hm.resourcemanager.getString("fileexists"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.NO_OPTION)) {
      
      if(viewtypes[0].equals(type))  {
        // Keeps the view's document from before the load. After loadXML the new document is read
        // back from treedata, and each explorer that was showing the old one is pointed at it.
        Document data = hm.treedata.get(view);
        hm.loadXML(hm.resourcemanager.getString("loadtoc"), view, datafile, -1, true);
        if(data == hm.tp.tocmodel.getXMLData())
          hm.tp.tocmodel.setXMLData(hm.treedata.get(view));
        if(data == hm.gxp.gxmodel.getXMLData())
          hm.gxp.gxmodel.setXMLData(hm.treedata.get(view));
      } else if(viewtypes[1].equals(type)) {
        Document data = hm.treedata.get(view);
        hm.loadXML(hm.resourcemanager.getString("loadind"), view, datafile, -1, true);
        if(data == hm.ip.indexmodel.getXMLData())
          hm.ip.indexmodel.setXMLData(hm.treedata.get(view));
        if(data == hm.gxp.gxmodel.getXMLData())
          hm.gxp.gxmodel.setXMLData(hm.treedata.get(view));
      } else if(viewtypes[2].equals(type)) {
        //Nothing to do for search view
      } else if(viewtypes[3].equals(type)) {
        Document data = hm.treedata.get(view);
        hm.loadXML(hm.resourcemanager.getString("loadglo"), view, datafile, -1, true);
        if(data == hm.gp.glossarymodel.getXMLData())
          hm.gp.glossarymodel.setXMLData(hm.treedata.get(view));
        if(data == hm.gxp.gxmodel.getXMLData())
          hm.gxp.gxmodel.setXMLData(hm.treedata.get(view));
      } else {
        // Any other type is still loaded, with the general message, and only the global explorer
        // is repointed.
        Document data = hm.treedata.get(view);
        hm.loadXML(hm.resourcemanager.getString("loadgen"), view, datafile, -1, true);
        if(data == hm.gxp.gxmodel.getXMLData())
          hm.gxp.gxmodel.setXMLData(hm.treedata.get(view));
      }
    }
  }
  
  /**
   * Reacts to an edit of a view's type; oldType is the value read before the cell was written. An
   * unchanged type returns at once. A view with no document yet gets an empty one with the type's
   * root element and public identifier, and a deep copy of it goes into lasttreedata. An explorer
   * that shows nothing takes the new document.
   */
  void hasTypeChanged(Element view, String oldType, String newType, String data) {
    Document treedata = hm.treedata.get(view);
    if(newType != null) {
      if(newType.equals(oldType))
        return;
      // A document is created only when treedata is null, so changing to another type keeps the
      // view's existing document.
      if(newType.equals(viewtypes[0]) && treedata == null) { //TOC View
        Document xmldata = hm.makeXML("toc", "-//Sun Microsystems Inc.//DTD JavaHelp TOC Version 2.0//EN");
        hm.treedata.put(view, xmldata);
        hm.lasttreedata.put(view, (Document)xmldata.cloneNode(true));
        if(hm.tp.tocmodel.getXMLData() == null)
          hm.tp.tocmodel.setXMLData(xmldata);
      }
      if(newType.equals(viewtypes[1]) && treedata == null) { //Index View
        Document xmldata = hm.makeXML("index", "-//Sun Microsystems Inc.//DTD JavaHelp Index Version 2.0//EN");
        hm.treedata.put(view, xmldata);
        hm.lasttreedata.put(view, (Document)xmldata.cloneNode(true));
        if(hm.ip.indexmodel.getXMLData() == null)
          hm.ip.indexmodel.setXMLData(xmldata);
      }
      if(newType.equals(viewtypes[3]) && treedata == null) { //Glossary View
        Document xmldata = hm.makeXML("index", "-//Sun Microsystems Inc.//DTD JavaHelp Index Version 2.0//EN");
        hm.treedata.put(view, xmldata);
        hm.lasttreedata.put(view, (Document)xmldata.cloneNode(true));
        if(hm.gp.glossarymodel.getXMLData() == null)
          hm.gp.glossarymodel.setXMLData(xmldata);
      }
    }
    // treedata was read before any new document was stored, so this compares the view's previous
    // document. The explorer that showed it gets another view of the old type. Each matching
    // branch returns before the control refresh at the end.
    if(oldType != null) {
      if(oldType.equals(viewtypes[0]) && treedata == hm.tp.tocmodel.getXMLData()) { //TOC View
        Element nview = getReplacement(view, oldType);
        hm.tp.tocmodel.setXMLData(hm.treedata.get(nview));
        return;
      } else if(oldType.equals(viewtypes[1]) && treedata == hm.ip.indexmodel.getXMLData()) { //Index View
        Element nview = getReplacement(view, oldType);
        hm.ip.indexmodel.setXMLData(hm.treedata.get(nview));
        return;
      } else if(oldType.equals(viewtypes[2])) { //Search View
        //Nothing to do for search view
        return;
      } else if(oldType.equals(viewtypes[3]) && treedata == hm.gp.glossarymodel.getXMLData()) { //Glossary View
        Element nview = getReplacement(view, oldType);
        hm.gp.glossarymodel.setXMLData(hm.treedata.get(nview));
        return;
      }
    }
    // Reached only when no explorer was repointed above. Refreshes the controls of all four
    // explorers for the documents they now show.
    hm.tp.tocmodel.cb.enableControls(hm.tp.tocmodel.reverseLookup(hm.tp.tocmodel.getXMLData()));
    hm.ip.indexmodel.cb.enableControls(hm.ip.indexmodel.reverseLookup(hm.ip.indexmodel.getXMLData()));
    hm.gp.glossarymodel.cb.enableControls(hm.gp.glossarymodel.reverseLookup(hm.gp.glossarymodel.getXMLData()));
    hm.gxp.gxmodel.cb.enableControls(hm.gxp.gxmodel.reverseLookup(hm.gxp.gxmodel.getXMLData()));
  }
  
  /**
   * Finds another view to take over from view. It returns the nearest earlier view whose type
   * equals newType, else the first later one, else null; a null newType matches any view. For
   * views A TOC, B index, C TOC, asking for C with the TOC type gives A, and asking for A gives C.
   * When view has already been removed from the tree the loop never meets it, so the last matching
   * view is returned.
   */
  Element getReplacement(Element view, String newType) {
    Element prev = null;

    NodeList nl = viewmodel.parentnode.getElementsByTagName("view");
    for(int i = 0; i < nl.getLength(); i++) {
      Element element = (Element)nl.item(i);
      if(element == view) {
        if(prev != null)
          return prev;
        // Reached only when there was no earlier match. If no later view matches, the loop ends
        // and prev, still null, is returned.
        for(i = i + 1; i < nl.getLength(); i++) {
          element = (Element)nl.item(i);
          if(newType == null || newType.equals(viewmodel.getText(element, "type")))
            return element;
        }
      } else if(newType == null || newType.equals(viewmodel.getText(element, "type")))
        prev = element;
    }
    return prev;
  }

  /**
   * Builds the table model, its listener, the cell editors and the move buttons, then hands the
   * table to hm.customizeTable. The constructor calls this after hm is set, because every step
   * reads hm.
   */
  void createViews() {
    //Create the view table
    viewmodel = new XMLTableModel(new String[] {
        hm.resourcemanager.getString("lang"),
        hm.resourcemanager.getString("mergetype"),
        hm.resourcemanager.getString("name"),
        hm.resourcemanager.getString("label"),
        hm.resourcemanager.getString("type"),
        hm.resourcemanager.getString("data"),
        hm.resourcemanager.getString("image"),
    }, "view") {
      public boolean isCellEditable(int row, int column) {
        return true;
      }
      
      public Object getValueAt(int row, int column) {
        if(parentnode != null) {
          // Row n is the nth view element below parentnode in document order. removeRow and the
          // move buttons use the same indexing.
          Element view = (Element)parentnode.getElementsByTagName(elementtag).item(row);
          
          switch(column) {
          case 0:
            return view.getAttribute("xml:lang");
          case 1:
            return view.getAttribute("mergetype");
          case 2:
            return getText(view, "name");
          case 3:
            return getText(view, "label");
          case 4:
            return getText(view, "type");
          case 5:
            return getText(view, "data");
          case 6:
            return getText(view, "image");
          }
        }
        return null;
      }
      
      public void setValueAt(Object value, int row, int column) {
        if(parentnode != null) {
          Element view = (Element)parentnode.getElementsByTagName(elementtag).item(row);

          String svalue = value != null ? value.toString() : null;
          switch(column) {
          case 0:
            hm.putAttribute(view, "xml:lang", svalue);
            break;
          case 1:
            hm.putAttribute(view, "mergetype", svalue);
            break;
          case 2:
            setText(view, "name", svalue);
            break;
          case 3:
            //Need to fix explorers labels if tree data matches the changing one 
            setText(view, "label", svalue);
            String type = (String)getValueAt(row, 4);
            Document treedata = hm.treedata.get(view);
            // The global explorer gets the new label for any type; a typed explorer gets it only
            // when the type matches and it shows this view's document.
            if(treedata == hm.gxp.gxmodel.getXMLData())
              hm.gxp.gxmodel.setLabelText(svalue);
            if(viewtypes[0].equals(type)) {
              if(treedata == hm.tp.tocmodel.getXMLData())
                hm.tp.tocmodel.setLabelText(svalue);
            } else if(viewtypes[1].equals(type)) {
              if(treedata == hm.ip.indexmodel.getXMLData())
                hm.ip.indexmodel.setLabelText(svalue);
            } else if(viewtypes[2].equals(type)) {
              //Not used by search view
            } else if(viewtypes[3].equals(type)) {
              if(treedata == hm.gp.glossarymodel.getXMLData())
                hm.gp.glossarymodel.setLabelText(svalue);
            }
            break;
          case 4:
            {
              // The old type must be read before setText overwrites it. Otherwise hasTypeChanged
              // would see old and new as equal and return.
              type = (String)getValueAt(row, 4);
              setText(view, "type", svalue);
              String data = (String)getValueAt(row, 5);
              hasTypeChanged(view, type, svalue, data);
              if(hm.treedata.get(view) == hm.gxp.gxmodel.getXMLData())
                hm.gxp.gxmodel.setTypeText(svalue);
            }
            break;
          case 5:
            {
              // Same order as for the type: the old data is read first so that hasDataChanged can
              // tell a real change.
              String data = (String)getValueAt(row, 5);
              setText(view, "data", svalue);
              type = (String)getValueAt(row, 4);
              hasDataChanged(view, data, svalue, type);
            }
            break;
          case 6:
            setText(view, "image", svalue);
            break;
          }
        }
      }     
    };
    // Keeps the explorers pointed at existing documents after rows change, and refreshes their
    // controls on every event while a view list is loaded.
    viewmodel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        if(viewmodel.parentnode != null) {
          // removeRow fires this event once the node is removed, and keeps the deleted view
          // element, whose type can still be read.
          if(e.getType() == TableModelEvent.DELETE) {
            for(int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
              Element view = viewmodel.removed;
              // The view's entries are dropped from both maps. data is the document that explorers
              // may still be showing.
              Document data = hm.treedata.remove(view);
              hm.lasttreedata.remove(view);

              //Reassign the global xml data node if it was deleted
              String type = viewmodel.getText(view, "type");
              if(data == hm.gxp.gxmodel.getXMLData()) {
                // The view is already out of the tree, so getReplacement returns the last
                // remaining view (of any type, for the global explorer), or null when none is
                // left.
                Element nview = getReplacement(view, null);
                hm.gxp.gxmodel.setXMLData(hm.treedata.get(nview));
              }
              if(type != null) {
                if(type.equals(viewtypes[0]) && data == hm.tp.tocmodel.getXMLData()) { //TOC View
                  Element nview = getReplacement(view, type);
                  hm.tp.tocmodel.setXMLData(hm.treedata.get(nview));
                } else if(type.equals(viewtypes[1]) && data == hm.ip.indexmodel.getXMLData()) { //Index View
                  Element nview = getReplacement(view, type);
                  hm.ip.indexmodel.setXMLData(hm.treedata.get(nview));
                } else if(type.equals(viewtypes[2])) { //Search View
                  //Nothing to do for search view
                } else if(type.equals(viewtypes[3]) && data == hm.gp.glossarymodel.getXMLData()) { //Glossary View
                  Element nview = getReplacement(view, type);
                  hm.gp.glossarymodel.setXMLData(hm.treedata.get(nview));
                }
              }
            }
          }
          if(e.getType() == TableModelEvent.INSERT) {
            //Setup the global xml data file if not already for new explorers
            if(hm.gxp.gxmodel.getXMLData() == null) {
              NodeList nl = viewmodel.parentnode.getElementsByTagName(viewmodel.elementtag);
              Element view = (Element)nl.item(e.getFirstRow());
              Document data = hm.treedata.get(view);
              hm.gxp.gxmodel.setXMLData(data);
            }
          }
          hm.tp.tocmodel.cb.enableControls(hm.tp.tocmodel.reverseLookup(hm.tp.tocmodel.getXMLData()));
          hm.ip.indexmodel.cb.enableControls(hm.ip.indexmodel.reverseLookup(hm.ip.indexmodel.getXMLData()));
          hm.gp.glossarymodel.cb.enableControls(hm.gp.glossarymodel.reverseLookup(hm.gp.glossarymodel.getXMLData()));
          hm.gxp.gxmodel.cb.enableControls(hm.gxp.gxmodel.reverseLookup(hm.gxp.gxmodel.getXMLData()));
        }
      }
    });
    final JTable views = new JTable(viewmodel);
    
    JTextField langfield = new JTextField();
    new LangCompleter(langfield, hm.appframe);
    final DefaultCellEditor langeditor = new DefaultCellEditor(langfield);
    views.getColumnModel().getColumn(0).setCellEditor(langeditor);
    
    JTextField mergefield = new JTextField();
    new MTCompleter(mergefield, hm.appframe, false);
    final DefaultCellEditor mergeeditor = new DefaultCellEditor(mergefield);
    views.getColumnModel().getColumn(1).setCellEditor(mergeeditor);
    
    JTextField typefield = new JTextField();
    // Offers every view type whatever was typed. The selected entry is the first that starts with
    // the text left of the caret: for example, javax.help.I with the caret at the end picks index
    // 1. An empty prefix picks 0, and no match gives -1.
    new AutoCompleter(typefield, hm.appframe) {
      public String[] getWordMatches(String text, int currentcaret) {
        return viewtypes;
      }

      public int getWordSelection(String[] words, String text, int currentcaret) {
        String prefix = text.substring(0, currentcaret); 
        for(int i = 0; i < words.length; i++) {
          if(words[i].startsWith(prefix)) {
            return i;
          }
        }
        return -1;
      }
    };
    final DefaultCellEditor typeeditor = new DefaultCellEditor(typefield);
    views.getColumnModel().getColumn(4).setCellEditor(typeeditor);
    
    JTextField datafield = new JTextField();
    // The data and image cells get path completion; the other columns use plain text fields apart
    // from lang, mergetype and type.
    new PathCompleter(datafield, hm.appframe, hm);
    final DefaultCellEditor dataeditor = new DefaultCellEditor(datafield);
    views.getColumnModel().getColumn(5).setCellEditor(dataeditor);

    JTextField imagefield = new JTextField();
    new PathCompleter(imagefield, hm.appframe, hm);
    final DefaultCellEditor imageeditor = new DefaultCellEditor(imagefield);
    views.getColumnModel().getColumn(6).setCellEditor(imageeditor);

    final JButton moveup = new JButton(hm.helpmastericons.createIcon("go-up"));
    moveup.setToolTipText(hm.resourcemanager.getString("moveuptt"));
    moveup.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int[] rows = views.getSelectedRows();
        // Rows come in ascending order, so a selected block at rows 2 and 3 moves to rows 1 and 2,
        // and the view that was at row 1 ends up at row 3.
        for(int i = 0; i < rows.length; i++) {
          Element movingnode = (Element)viewmodel.parentnode.getElementsByTagName(viewmodel.elementtag).item(rows[i]);
          // Inserting a node that is already in the tree moves it, so each selected view swaps
          // places with the view before it. The button is enabled only when row 0 is not
          // selected, so rows[i] - 1 is never negative.
          viewmodel.parentnode.insertBefore(movingnode, viewmodel.parentnode.getElementsByTagName(viewmodel.elementtag).item(rows[i] - 1));
        }
        // The full-table change clears the JTable selection, so the moved rows are selected again
        // one place higher.
        viewmodel.fireTableDataChanged();
        for(int i = 0; i < rows.length; i++) {
          views.addRowSelectionInterval(rows[i] - 1, rows[i] - 1);
        }
        hm.tp.tocmodel.cb.enableControls(hm.tp.tocmodel.reverseLookup(hm.tp.tocmodel.getXMLData()));
        hm.ip.indexmodel.cb.enableControls(hm.ip.indexmodel.reverseLookup(hm.ip.indexmodel.getXMLData()));
        hm.gp.glossarymodel.cb.enableControls(hm.gp.glossarymodel.reverseLookup(hm.gp.glossarymodel.getXMLData()));
        hm.gxp.gxmodel.cb.enableControls(hm.gxp.gxmodel.reverseLookup(hm.gxp.gxmodel.getXMLData()));
      }
    }); 
    moveup.setEnabled(false);
    final JButton movedown = new JButton(hm.helpmastericons.createIcon("go-down"));
    movedown.setToolTipText(hm.resourcemanager.getString("movedowntt"));
    movedown.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int[] rows = views.getSelectedRows();
        // The lowest row moves first, so each row passes a view that is not selected.
        for(int i = rows.length - 1; i >= 0; i--) {
          Element movingnode = (Element)viewmodel.parentnode.getElementsByTagName(viewmodel.elementtag).item(rows[i]);
          // Moves the node to sit after the next view, or to the end when that is the last child.
          this.insertAfter(viewmodel.parentnode, movingnode, viewmodel.parentnode.getElementsByTagName(viewmodel.elementtag).item(rows[i] + 1));
        }
        // As with move up, the selection is rebuilt one place lower after the full-table change
        // clears it.
        viewmodel.fireTableDataChanged();
        for(int i = 0; i < rows.length; i++) {
          views.addRowSelectionInterval(rows[i] + 1, rows[i] + 1);
        }
        hm.tp.tocmodel.cb.enableControls(hm.tp.tocmodel.reverseLookup(hm.tp.tocmodel.getXMLData()));
        hm.ip.indexmodel.cb.enableControls(hm.ip.indexmodel.reverseLookup(hm.ip.indexmodel.getXMLData()));
        hm.gp.glossarymodel.cb.enableControls(hm.gp.glossarymodel.reverseLookup(hm.gp.glossarymodel.getXMLData()));
        hm.gxp.gxmodel.cb.enableControls(hm.gxp.gxmodel.reverseLookup(hm.gxp.gxmodel.getXMLData()));
      }
      
      // Appends explicitly when next has no following sibling, instead of calling insertBefore
      // with a null reference.
      void insertAfter(Node parent, Node node, Node next) {
        Node insert = next.getNextSibling();
        if(insert == null)
          parent.appendChild(node);
        else
          parent.insertBefore(node, insert);
      }
    });
    movedown.setEnabled(false);
    
    // Keeps the buttons in line with the selection: up is disabled when row 0 is selected and down
    // when the last row is, which keeps both move loops inside the list. Selected rows come in
    // ascending order, so checking the first and last is enough.
    views.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        int[] rows = views.getSelectedRows();
        moveup.setEnabled(rows.length != 0 && rows[0] != 0);
        movedown.setEnabled(rows.length != 0 && rows[rows.length - 1] != views.getRowCount() - 1);
      }
    });
    hm.customizeTable(this, views, new JButton[] {moveup, movedown});
  }
}
