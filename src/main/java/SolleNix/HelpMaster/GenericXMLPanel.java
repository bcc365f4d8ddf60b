/*
 * Builds the generic XML view: a tree over any DOM document on the left, and on the right a card
 * panel that edits the selected node's attributes, doctype ids or processing-instruction data.
 * GXTreeModel serves each node's DOM children as tree children, skipping blank character data, and
 * applies in-place edits by renaming a node or swapping in a rebuilt copy. GXAttributesModel shows
 * one element's attributes as table rows. After an edit, updateTrees tells the table-of-contents,
 * index and glossary models to refresh when they show the same Document. The model's type field
 * writes what is typed into the view table's element for that document.
 */
package SolleNix.HelpMaster;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * A panel for editing generic XML.
 */
class GenericXMLPanel extends JPanel {

    /**
     * Passed to the model and put into the noxml message shown when no document is loaded.
     */
    static final String genview = "generic view";

    HelpMaster hm;

    GXTreeModel gxmodel;

    GXAttributesModel gxam;

    /**
     * createGX reads hm.tu and hm.resourcemanager and sets hm.gxmlpane, so these must be ready
     * before construction; updateTrees later also reads hm.tp, hm.ip and hm.gp.
     */
    GenericXMLPanel (HelpMaster hm) {

        this.hm = hm;

        createGX ();

    }

    /**
     * For each of the three other tree models that holds this same Document and lists node among
     * its parent's children, fires a structure change on node's parent path so that tree redraws
     * it. The getIndexOfChild check comes first, so ControlBar.getPathToNode only runs for a node
     * that model actually shows.
     */
    void updateTrees (Node node) {

        if (gxmodel.getXMLData().equals (hm.tp.tocmodel.getXMLData()) && hm.tp.tocmodel.getIndexOfChild (node.getParentNode(), node) != -1)
            hm.tp.tocmodel.fireTreeStructureChanged (hm.tp.tocmodel, ControlBar.getPathToNode (hm.tp.tocmodel, node).getParentPath());

        if (gxmodel.getXMLData().equals (hm.ip.indexmodel.getXMLData()) && hm.ip.indexmodel.getIndexOfChild (node.getParentNode(), node) != -1)
            hm.ip.indexmodel.fireTreeStructureChanged (hm.ip.indexmodel, ControlBar.getPathToNode (hm.ip.indexmodel, node).getParentPath());

        if (gxmodel.getXMLData().equals (hm.gp.glossarymodel.getXMLData()) && hm.gp.glossarymodel.getIndexOfChild (node.getParentNode(), node) != -1)
            hm.gp.glossarymodel.fireTreeStructureChanged (hm.gp.glossarymodel, ControlBar.getPathToNode (hm.gp.glossarymodel, node).getParentPath());

    }

    /**
     * Builds the tree with its renderer and editor, the detail cards and the split pane, then lays
     * out the model's label above, the split pane in the centre and the control bar at the right.
     */
    void createGX () {

        gxmodel = new GXTreeModel (hm);

        JComponent label = gxmodel.getLabel();
        JTree gxtree = new JTree (gxmodel);
        gxtree.getSelectionModel().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
        gxtree.setEditable (true);
        gxtree.setRootVisible (false);
        gxtree.setShowsRootHandles (true);

        // Lets nodes be moved by drag and drop, with gxmodel handling the changes.
        hm.tu.enableDND (gxtree, gxmodel);

        ControlBar cb = new ControlBar (gxtree, gxmodel, "genericxml",
                                        "Generic View",
                                        "generic",
                                        hm);

        // Set up renderer and editor.
        final DefaultTreeCellRenderer dtcr = new DefaultTreeCellRenderer() {

            public Component getTreeCellRendererComponent (JTree tree, Object node, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {

                // Config.
                super.getTreeCellRendererComponent (tree, node, sel, expanded, leaf, row, hasFocus);
                // Icons and the default text are cleared, so a node matching none of the branches
                // below, such as the string root used when no document is loaded, renders blank.
                setIcon (null);
                setText (null);

                // Custom rendering.
                if (node instanceof Document) {

                    setForeground (Color.GREEN);
                    setText ("<xml>");

                }

                if (node instanceof Element) {

                    setForeground (Color.BLUE);
                    setText ("<"+((Element)node).getTagName()+">");

                }

                if (node instanceof Attr) {

                    setForeground (Color.YELLOW);
                    setText ("<"+((Attr)node).getName()+">");

                }

                if (node instanceof DocumentType) {

                    setForeground (Color.MAGENTA);
                    DocumentType dt = (DocumentType)node;
                    setText ("<!DOCTYPE "+dt.getName()+">");

                }

                // Blank text nodes never reach here because the model leaves them out of the tree.
                if (node instanceof org.w3c.dom.Text) {

                    setForeground (Color.BLACK);
                    setText (((org.w3c.dom.Text)node).getData());

                }

                // CDATASection is a subtype of Text, so the Text branch has already run for it;
                // this later branch replaces that text with the bracketed form.
                if (node instanceof CDATASection) {

                    setForeground (Color.GRAY);
                    setText ("<![CDATA["+((CDATASection)node).getData()+"]]>");

                }

                if (node instanceof Comment) {

                    setForeground (Color.LIGHT_GRAY);
                    setText ("<!--"+((Comment)node).getData()+"-->");

                }

                if (node instanceof ProcessingInstruction) {

                    setForeground (Color.RED);
                    setText ("<"+((ProcessingInstruction)node).getTarget()+">");

                }

                // Selection.
                if (sel) setForeground (getTextSelectionColor());

                return this;

            }

        };

        gxtree.setCellRenderer (dtcr);
        gxtree.setCellEditor (
            new DefaultTreeCellEditor (gxtree, dtcr) {

            public Component getTreeCellEditorComponent (JTree tree, Object node, boolean sel, boolean expanded,
                    boolean leaf, int row) {

                Component c = super.getTreeCellEditorComponent (tree, node, sel, expanded, leaf, row);

                // No icon sits beside the edit field, matching the renderer, which shows none.
                editingIcon = null;

                if (node != null) {

                    // The field is filled with the bare name or data rather than the bracketed
                    // display text, so what the user commits is exactly what valueForPathChanged
                    // receives as the new name or data.
                    JTextField tf = (JTextField)editingComponent;

                    if (node instanceof Element)
                        tf.setText (((Element)node).getTagName());

                    if (node instanceof DocumentType)
                        tf.setText (((DocumentType)node).getName());

                    // CharacterData covers text, CDATA and comment nodes, whose data is edited
                    // directly.
                    if (node instanceof CharacterData)
                        tf.setText (((CharacterData)node).getData());

                    if (node instanceof ProcessingInstruction)
                        tf.setText (((ProcessingInstruction)node).getTarget());

                }

                return c;

            }

        }
        );

        // This component handles the attributes.
        gxam = new GXAttributesModel();
        JTable gxattable = new JTable (gxam);

        JScrollPane gxscrollpane = new JScrollPane (gxtree);

        JComponent attspanel = hm.customizeTable (null, gxattable, null);

        // These components handle doctypes.
        JLabel l1;
        JLabel l2;
        JTextField tf1;
        JTextField tf2;
        JLabel vlabel;
        GridBagConstraints cgbc;
        GridBagLayout gbl;
        l1 = new JLabel (hm.resourcemanager.getString ("pid"));
        tf1 = new JTextField (20);
        l2 = new JLabel (hm.resourcemanager.getString ("sid"));
        tf2 = new JTextField (20);
        vlabel = new JLabel();
        gbl = new GridBagLayout();
        cgbc = new GridBagConstraints();
        // One constraints object is reused for every component, because
        // GridBagLayout.setConstraints stores a copy; each label gets RELATIVE width and each
        // field REMAINDER width with weightx 1, so a label and its field share a row.
        cgbc.insets = new Insets (5, 5, 5, 5);
        cgbc.anchor = GridBagConstraints.LINE_START;
        cgbc.gridwidth = GridBagConstraints.RELATIVE;
        gbl.setConstraints (l1, cgbc);
        gbl.setConstraints (l2, cgbc);
        cgbc.weightx = 1.0;
        cgbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints (tf1, cgbc);
        gbl.setConstraints (tf2, cgbc);
        // The empty vlabel alone takes the spare height, which keeps the two id rows at the top.
        cgbc.weighty = 1.0;
        gbl.setConstraints (vlabel, cgbc);
        JPanel typezone = new JPanel (gbl);
        typezone.add (l1);
        typezone.add (tf1);
        typezone.add (l2);
        typezone.add (tf2);
        typezone.add (vlabel);

        // These components handle processing instructions.
        JLabel l3 = new JLabel (hm.resourcemanager.getString ("processingdata"));
        JTextField tf3 = new JTextField (20);
        JPanel typezone2 = new JPanel (new FlowLayout (FlowLayout.LEADING, 5, 5));
        typezone2.add (l3);
        typezone2.add (tf3);

        // The doctype or processing instruction whose values the fields show. Leaving a field
        // writes them to it.
        final Node[] shown = new Node[1];
        // Both id fields share this listener, so leaving either one rebuilds the doctype from the
        // current text of both; shown is a one-element array so these anonymous listeners can swap
        // in the replacement node.
        FocusAdapter ids = new FocusAdapter() {

            public void focusLost (FocusEvent e) {

                // Fields left while a processing instruction is shown change nothing here.
                if (! (shown[0] instanceof DocumentType)) return;

                // The DOM cannot change a doctype's ids, so a new doctype of the same name with
                // the two ids replaces it. An empty field gives no id.
                DocumentType odt = (DocumentType)shown[0];
                DocumentType ndt = hm.db.getDOMImplementation().createDocumentType (odt.getName(), tf1.getText().length() == 0 ? null : tf1.getText(), tf2.getText().length() == 0 ? null : tf2.getText());
                // When neither id changed, the document keeps its existing doctype node.
                if (ndt.isEqualNode (odt)) return;

                Document doc = odt.getOwnerDocument();
                doc.replaceChild (ndt, odt);
                // shown now refers to the node in the document, so the next edit replaces that
                // node rather than the detached old one.
                shown[0] = ndt;
                // The index is the doctype's position among the document's children as the model
                // lists them.
                gxmodel.fireTreeNodesChanged (gxmodel, new TreePath (doc), new int[] { gxmodel.getIndexOfChild (doc, ndt) }, new Object[] { ndt });

            }

        };
        tf1.addFocusListener (ids);
        tf2.addFocusListener (ids);
        tf3.addFocusListener (
            new FocusAdapter() {

            public void focusLost (FocusEvent e) {

                // Unlike doctype ids, processing-instruction data can be set in place, so the node
                // itself is updated.
                if (shown[0] instanceof ProcessingInstruction) ((ProcessingInstruction)shown[0]).setData (tf3.getText());

            }

        }
        );

        // Switching between the panels.
        final CardLayout flipper = new CardLayout();
        // CardLayout shows the first card added, so the panel starts on the blank label until
        // something is selected.
        JPanel infozone = new JPanel (flipper);
        infozone.add (new JLabel(), "blank");
        infozone.add (attspanel, "attributes");
        infozone.add (typezone, "doctype");
        infozone.add (typezone2, "pip");

        gxtree.addTreeSelectionListener (
            new TreeSelectionListener() {

            public void valueChanged (TreeSelectionEvent e) {

                // The field being typed in writes to the node it shows before that changes.
                hm.leaveField();

                // Null when the selection is cleared, which brings back the blank card.
                TreePath tp = e.getNewLeadSelectionPath();
                if (tp != null) {

                    if (tp.getLastPathComponent() instanceof Element) {

                        // Pointing the table at the element reloads all of its rows.
                        gxam.setElement ((Element)tp.getLastPathComponent());
                        flipper.show (infozone, "attributes");

                    }
                    if (tp.getLastPathComponent() instanceof DocumentType) {

                        shown[0] = (Node)tp.getLastPathComponent();
                        // A missing id comes back as null and leaves the field empty; an empty
                        // field maps back to a null id when the doctype is rebuilt, so a doctype
                        // with only a system id keeps only a system id.
                        tf1.setText (((DocumentType)tp.getLastPathComponent()).getPublicId());
                        tf2.setText (((DocumentType)tp.getLastPathComponent()).getSystemId());
                        flipper.show (infozone, "doctype");

                    }
                    if (tp.getLastPathComponent() instanceof ProcessingInstruction) {

                        shown[0] = (Node)tp.getLastPathComponent();
                        tf3.setText (((ProcessingInstruction)tp.getLastPathComponent()).getData());
                        flipper.show (infozone, "pip");

                    }
                } else
                    flipper.show (infozone, "blank");

            }

        }
        );

        hm.gxmlpane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, true, gxscrollpane, infozone);
        // Gxmlsplit is the key under which this split pane's settings are handled.
        hm.configureSplitPane (hm.gxmlpane, Idees.gxmlsplit);
        setLayout (new BorderLayout());
        add (label, BorderLayout.PAGE_START);
        add (hm.gxmlpane, BorderLayout.CENTER);
        add (cb, BorderLayout.LINE_END);

    }

    /**
     * Table of one element's attributes, one row per entry of its NamedNodeMap in the map's order;
     * column 0 holds the name and column 1 the value. With no element set it has no rows and its
     * edit methods do nothing.
     */
    class GXAttributesModel extends AbstractTableModel {

        /**
         * Column headers come from the resource manager, so they follow the chosen language.
         */
        String[] cols =
        { hm.resourcemanager.getString ("attribute"),
                        hm.resourcemanager.getString ("value") };
        Element gxe;

        void setElement (Element gxe) {

            this.gxe = gxe;
            fireTableDataChanged();

        }

        /**
         * Adds an empty attribute under the first free name: NewAttribute, else NewAttribute0,
         * NewAttribute1 and so on; if NewAttribute and NewAttribute0 exist, NewAttribute1 is
         * added.
         */
        void addRow () {

            if (gxe != null) {

                // The count before the attribute is added, which is the row reported as inserted.
                int row = getRowCount();
                String a = "NewAttribute";
                if (gxe.hasAttribute (a)) {

                    boolean found = false;
                    int i = 0;
                    while (!found) {

                        found = !gxe.hasAttribute (a + i);
                        if (!found) i++;

                    }

                    gxe.setAttribute (a + i, "");

                } else
                    gxe.setAttribute (a, "");
                fireTableRowsInserted (row, row);

            }

        }

        void removeRow (int row) {

            if (gxe != null) {

                // The Attr is fetched and removed before the row is reported deleted.
                Attr attr = (Attr)gxe.getAttributes().item (row);
                gxe.removeAttributeNode (attr);
                fireTableRowsDeleted (row, row);
                // Other trees may draw attributes, as the glossary tree shows an element's text
                // attribute, so they are told to refresh.
                updateTrees (gxe);

            }

        }

        /**
         * Both names and values are editable; a new name renames the attribute through setValueAt.
         */
        public boolean isCellEditable (int row, int column) {

            return true;

        }

        public String getColumnName (int column) {

            return cols[column];

        }

        public int getRowCount() {

            if (gxe == null) return 0;

            return (gxe.getAttributes().getLength());

        }

        public int getColumnCount() {

            return cols.length;

        }

        public Object getValueAt (int row, int col) {

            if (gxe != null) {

                // The row is an index into the element's attribute map and must be below its
                // length.
                Attr a = (Attr)gxe.getAttributes().item (row);

                switch (col) {

                    case 0:
                        return a.getName();
                    case 1:
                        return a.getValue();

                }

            }

            return null;

        }

        public void setValueAt (Object value, int row, int col) {

            if (gxe != null) {

                Attr a = (Attr)gxe.getAttributes().item (row);

                switch (col) {

                    case 0:

                        // Renaming removes the old attribute and adds one with the new name; a
                        // still holds its value after removal, so the old value is read from it
                        // afterwards.
                        gxe.removeAttributeNode (a);
                        gxe.setAttribute ((String)value, a.getValue());
                        break;

                    case 1:
                        // A value change is made in place on the existing attribute node.
                        a.setValue ((String)value);
                        break;

                }

                updateTrees (gxe);

            }

        }

    }

    /**
     * Tree model over any DOM Document: a node's children are its DOM children without blank
     * character data, worked out again on every call so indexes match the current document. Its
     * label adds a type field tied to the view table.
     */
    class GXTreeModel extends XMLTreeModel {

        GXTreeModel (HelpMaster hm) {

            super (null, genview, hm);

        }

        /**
         * Created by getLabel, so getLabel must run before setTypeText or setXMLData use it.
         */
        JTextField xmltype;

        void setTypeText (String text) {

            xmltype.setText (text);

        }

        JComponent getLabel () {

            JLabel tl = new JLabel (hm.resourcemanager.getString ("type"));
            // Starts disabled with the noxml message until setXMLData finds a view element for a
            // document.
            xmltype = new JTextField (hm.resourcemanager.format ("noxml", new String[] {genview}), 30);
            // Holds the field at its 30-column width when the label panel is narrow.
            xmltype.setMinimumSize (xmltype.getPreferredSize());
            xmltype.getDocument().addDocumentListener (
                new DocumentListener() {

                public void changedUpdate (DocumentEvent e) {

                    changed (e);

                }

                public void insertUpdate (DocumentEvent e) {

                    changed (e);

                }

                public void removeUpdate (DocumentEvent e) {

                    changed (e);

                }

                void changed (DocumentEvent e) {

                    // Each change in the field, including text put there by setXMLData, is written
                    // to the type of the view element that reverseLookup finds for the current
                    // document; with none found nothing is written.
                    String tt = xmltype.getText();
                    Element vpe = reverseLookup (xmldata);
                    if (vpe != null) {

                        hm.vp.viewmodel.setText (vpe, "type", tt);

                        // The view table's row is the element's position among parentnode's
                        // elements with that tag: if vpe is the third such element, cell (2, 4) is
                        // reported updated.
                        NodeList nl = hm.vp.viewmodel.parentnode.getElementsByTagName (hm.vp.viewmodel.elementtag);
                        for (int i = 0;i < nl.getLength();i++) {

                            if (nl.item (i) == vpe) {

                                hm.vp.viewmodel.fireTableCellUpdated (i, 4);
                                return;

                            }

                        }

                    }

                }

            }

            );
            xmltype.setEnabled (false);

            // The inherited label panel uses GridBagLayout; the type label and field are added to
            // it as one more row, label RELATIVE and field REMAINDER.
            JPanel labelpanel = (JPanel)super.getLabel();
            GridBagLayout gbl = (GridBagLayout)labelpanel.getLayout();
            GridBagConstraints cgbc = new GridBagConstraints();
            cgbc.insets = new Insets (5, 5, 5, 5);
            cgbc.anchor = GridBagConstraints.LINE_START;
            cgbc.gridwidth = GridBagConstraints.RELATIVE;
            gbl.setConstraints (tl, cgbc);
            cgbc.weightx = 1.0;
            cgbc.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints (xmltype, cgbc);
            labelpanel.add (tl);
            labelpanel.add (xmltype);

            return labelpanel;

        }

        /**
         * When reverseLookup finds a view element, its label and type fill the two fields and
         * enable them; otherwise both show the noxml message and are disabled.
         */
        public void setXMLData (Document xmldata) {

            this.xmldata = xmldata;

            Element vpe = reverseLookup (xmldata);
            if (vpe != null) {

                xmllabel.setText (hm.vp.viewmodel.getText (vpe, "label"));
                xmllabel.setEnabled (true);
                xmltype.setText (hm.vp.viewmodel.getText (vpe, "type"));
                xmltype.setEnabled (true);

            } else {

                xmllabel.setText (hm.resourcemanager.format ("noxml", new String[] {genview}));
                xmllabel.setEnabled (false);
                xmltype.setText (hm.resourcemanager.format ("noxml", new String[] {genview}));
                xmltype.setEnabled (false);

            }

            // Passes vpe, which is null when no view element refers to the document.
            cb.enableControls (vpe);

            // A structure change from the root makes the tree reload from the new document.
            fireTreeStructureChanged (this, new TreePath (getRoot()));

        }

        /**
         * Lists a node's DOM children, skipping character data that is blank once trimmed; for
         * children [whitespace, <a>, whitespace, <b>] it returns [a, b], so b has index 1 here,
         * not 3. getChild, getChildCount, getIndexOfChild and isLeaf all use this list.
         */
        Object[] getChildren (Object parent) {

            NodeList childlist = ((Node)parent).getChildNodes();

            java.util.List childs = new ArrayList();
            for (int i = 0;i < childlist.getLength();i++) {

                if (childlist.item (i) instanceof CharacterData) {

                    // Comments and CDATA sections with only whitespace are skipped as well as
                    // blank text.
                    String s = ((CharacterData)childlist.item (i)).getData().trim();
                    if (s == null || s.length() == 0)
                        continue;

                }

                childs.add (childlist.item (i));

            }

            return childs.toArray();

        }

        public Object getChild (Object parent, int idx) {

            if (!(parent instanceof Node)) return null;

            return getChildren (parent)[idx];

        }

        public int getChildCount (Object parent) {

            if (!(parent instanceof Node)) return 0;

            return getChildren (parent).length;

        }

        public int getIndexOfChild (Object parent, Object child) {

            if (!(parent instanceof Node)) return -1;

            Object[] children = getChildren (parent);

            for (int i = 0;i < children.length;i++) {

                if (child == children[i]) return i;

            }

            return -1;

        }

        /**
         * With no document the root is the string "null", which the Node checks in the other
         * methods treat as having no children.
         */
        public Object getRoot() {

            if (xmldata != null) return xmldata;

            return "null";

        }

        /**
         * The string root is not a leaf, so the tree treats it as an expandable node.
         */
        public boolean isLeaf (Object node) {

            if (!(node instanceof Node)) return false;

            return (getChildren (node).length == 0);

        }

        /**
         * Applies an edit from the tree: elements, doctypes and processing instructions get the
         * new name, character data gets the new text. Then it fires a change for the node now in
         * the document, refreshes the other trees, and reselects a node that was replaced.
         */
        public void valueForPathChanged (TreePath path, Object newvalue) {

            Node node = (Node)path.getLastPathComponent();
            if (node instanceof Element || node instanceof DocumentType || node instanceof ProcessingInstruction) {

                try {

                    // DOM renameNode renames only elements and attributes, so doctypes and
                    // processing instructions, and elements a DOM will not rename, go to the
                    // fallback below.
                    xmldata.renameNode (node, null, (String)newvalue);

                }
                catch (DOMException exc) {

                    // Renaming failed, so replace the node by a new one with the new name.
                    try {

                        if (node instanceof Element) {

                            // Emulate DOM renameNode
                            Element olde = (Element)node;
                            String newname = (String)newvalue;
                            // Nothing to do
                            if (olde.getTagName().equals (newname)) return;

                            // The new element takes the new name; children are then moved by
                            // repeatedly appending olde's first child, since appending detaches it
                            // from olde, and attributes are copied by name and value.
                            Element newe = xmldata.createElement (newname);
                            // Move children
                            while (olde.getFirstChild() != null) newe.appendChild (olde.getFirstChild());
                            // Copy attributes
                            NamedNodeMap atts = olde.getAttributes();
                            for (int i = 0;i < atts.getLength();i++) {

                                Attr att = (Attr)atts.item (i);
                                newe.setAttribute (att.getName(), att.getValue());

                            }
                            // Replace
                            olde.getParentNode().replaceChild (newe, olde);
                            // node now points at the one that is in the tree, so the event and
                            // updateTrees refer to it.
                            node = newe;

                        }

                        // The new doctype keeps the old public and system ids under the new name.
                        if (node instanceof DocumentType) {

                            DocumentType odt = (DocumentType)node;
                            DocumentType ndt = hm.db.getDOMImplementation().createDocumentType ((String)newvalue, odt.getPublicId(), odt.getSystemId());
                            xmldata.replaceChild (ndt, odt);
                            node = ndt;

                        }

                        // The new processing instruction keeps the old data under the new target.
                        if (node instanceof ProcessingInstruction) {

                            ProcessingInstruction opi = (ProcessingInstruction)node;
                            ProcessingInstruction npi = xmldata.createProcessingInstruction ((String)newvalue, opi.getData());
                            opi.getParentNode().replaceChild (npi, opi);
                            node = npi;

                        }

                    }
                    catch (DOMException d) {}

                }

            }
            if (node instanceof CharacterData) ((CharacterData)node).setData ((String)newvalue);
            // The index is the node's position in its parent's child list as this model builds it.
            fireTreeNodesChanged (this,
                                  path.getParentPath(),
                                  new int[] { getIndexOfChild (node.getParentNode(), node) },
                                  new Object[] { node });
            GenericXMLPanel.this.updateTrees (node);
            // A replacement node is selected, so the detail fields edit the node in the document.
            if (node != path.getLastPathComponent()) cb.tree.setSelectionPath (path.getParentPath().pathByAddingChild (node));

        }

    }

}
