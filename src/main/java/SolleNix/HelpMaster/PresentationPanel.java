/*
 * Builds the panel that edits a helpset's presentation elements as a table, one row per
 * presentation element under the model's parent node. The table model reads each column from an
 * attribute, a child element or child text of that element, and writes edits straight back into
 * the DOM, so the table keeps no copy of the data. Language, image and action-class cells get
 * completing text-field editors. The toolbar column opens a modal dialog whose own table edits the
 * helpaction children of that row's toolbar, and the dialog's model is pointed at that toolbar
 * each time editing starts.
 */
package SolleNix.HelpMaster;

import SolleNix.Custom.AutoCompleter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Manages the presentation.
 */
class PresentationPanel extends JPanel {

    /**
     * Model behind the presentation table, created in createPresentations; a row maps to a
     * presentation element by its position among the parent node's descendants.
     */
    XMLTableModel presmodel;

    /**
     * Supplies the column titles, the parent frame for dialogs and completers, the icons, and the
     * attribute and table helpers used below.
     */
    HelpMaster hm;

    /**
     * Construct presentation panel with the given HelpMaster instance.
     * 
     * @param hm The associated HelpMaster instance.
     */
    PresentationPanel(HelpMaster hm) {
        this.hm = hm;
        // The model and editors are built during construction, so presmodel is set before any
        // caller can read it.
        createPresentations();
    }

    void createPresentations() {
        // Column titles come from the resource manager, and the order of these ten titles fixes
        // the indexes the switch statements below rely on: 0 language, 1 to 3 flags, 4 name, 5
        // size, 6 location, 7 title, 8 image, 9 toolbar.
        presmodel = new XMLTableModel
            (new String[] {hm.resourcemanager.getString("lang"), hm.resourcemanager.getString("default"), hm.resourcemanager.getString("displayviews"), hm.resourcemanager.getString("dvi"), hm.resourcemanager.getString("name"), hm.resourcemanager.getString("size"), hm.resourcemanager.getString("location"), hm.resourcemanager.getString("title"), hm.resourcemanager.getString("image"), hm.resourcemanager.getString("toolbar")}, "presentation") {
            // Columns 1 to 3 report Boolean so JTable shows and edits them as check boxes; the
            // other columns keep the default text handling.
            public Class getColumnClass(int column) {
                switch(column) {
                case 1:
                case 2:
                case 3:
                    return Boolean.class;
                default:
                    return Object.class;
                }
            }
            public Object getValueAt(int row, int column) {
                if (parentnode != null) {
                    // Rows are indexed through getElementsByTagName, which lists every matching
                    // descendant in document order, so row 2 is the third presentation element
                    // under parentnode.
                    Element e = (Element) parentnode.getElementsByTagName(elementtag).item(row);
                    switch(column) {
                    case 0:
                        return e.getAttribute("xml:lang");
                    case 1:
                        // An absent attribute reads as an empty string, and Boolean.valueOf gives
                        // false for anything but a case-insensitive "true", so a missing flag
                        // shows as unchecked.
                        return Boolean.valueOf(e.getAttribute("default"));
                    case 2:
                        return Boolean.valueOf(e.getAttribute("displayviews"));
                    case 3:
                        return Boolean.valueOf(e.getAttribute("displayviewimages"));
                    case 4:
                        return getText(e, "name");
                    case 5:
                        e = (Element) e.getElementsByTagName("size").item(0);
                        // Size and location are shown as two attributes joined by a semicolon:
                        // width 640 and height 480 give "640;480". With no size child the case
                        // breaks out and the cell is null.
                        if (e != null) return e.getAttribute("width") + ";" + e.getAttribute("height");
                        break;
                    case 6:
                        e = (Element) e.getElementsByTagName("location").item(0);
                        if (e != null) return e.getAttribute("x") + ";" + e.getAttribute("y");
                        break;
                    case 7:
                        return getText(e, "title");
                    case 8:
                        return getText(e, "image");
                    case 9:
                        e = (Element) e.getElementsByTagName("toolbar").item(0);
                        if (e != null) {
                            StringBuffer sb = new StringBuffer();
                            NodeList nl = e.getElementsByTagName("helpaction");
                            // Action texts are joined with semicolons and no trailing separator.
                            // An action without text still keeps its slot, so Back, an empty
                            // action and Home read "javax.help.BackAction;;javax.help.HomeAction".
                            for (int i = 0; i < nl.getLength(); i++) {
                                // An action whose class is not typed yet has no text.
                                Text t = (Text) ((Element) nl.item(i)).getFirstChild();
                                if (t != null) sb.append(t.getData());
                                if (i < nl.getLength() - 1) sb.append(";");
                            }
                            return sb.toString();
                        }
                    }
                }
                // Also reached when no parent node is set, so a model without data shows empty
                // cells.
                return null;
            }
            public void setValueAt(Object val, int row, int column) {
                if (parentnode != null) {
                    Element e = (Element) parentnode.getElementsByTagName(elementtag).item(row);
                    String xval;
                    // Null stays null instead of becoming the string "null", and the helpers below
                    // receive it unchanged.
                    if (val != null) xval = val.toString(); else xval = null;
                    switch(column) {
                    case 0:
                        hm.putAttribute(e, "xml:lang", xval);
                        break;
                    case 1:
                        hm.putAttribute(e, "default", xval);
                        break;
                    case 2:
                        hm.putAttribute(e, "displayviews", xval);
                        break;
                    case 3:
                        hm.putAttribute(e, "displayviewimages", xval);
                        break;
                    case 4:
                        setText(e, "name", xval);
                        break;
                    case 5:
                        {
                            Element e2 = (Element) e.getElementsByTagName("size").item(0);
                            // An empty text removes the size child. Otherwise the child is created
                            // on demand and appended to the presentation element.
                            if (xval.length() != 0) {
                                if (e2 == null) {
                                    e2 = xmldata.createElement("size");
                                    e.appendChild(e2);
                                }
                                // The limit of 2 keeps everything after the first semicolon in the
                                // second part. Case 2 falls through to case 1 on purpose:
                                // "800;600" sets height 600 and then width 800, while "800" sets
                                // only the width and leaves any existing height unchanged.
                                String[] params = xval.split(";", 2);
                                switch (params.length) {
                                case 2:
                                    e2.setAttribute("height", params[1]);
                                case 1:
                                    e2.setAttribute("width", params[0]);
                                    break;
                                default:
                                    break;
                                }
                            } else if (e2 != null) e.removeChild(e2);
                            break;
                        }
                    case 6:
                        {
                            Element e2 = (Element) e.getElementsByTagName("location").item(0);
                            // Same scheme as size, using x and y: "10;20" sets y to 20 and x to
                            // 10, and an empty text drops the location child.
                            if (xval.length() != 0) {
                                if (e2 == null) {
                                    e2 = xmldata.createElement("location");
                                    e.appendChild(e2);
                                }
                                String[] params = xval.split(";", 2);
                                switch (params.length) {
                                case 2:
                                    e2.setAttribute("y", params[1]);
                                case 1:
                                    e2.setAttribute("x", params[0]);
                                    break;
                                default:
                                    break;
                                }
                            } else if (e2 != null) e.removeChild(e2);
                            break;
                        }
                    case 7:
                        setText(e, "title", xval);
                        break;
                    case 8:
                        setText(e, "image", xval);
                        break;
                    // Column 9 also lands here. The dialog of PopupCellEditor changes the toolbar
                    // directly in the DOM, so the null that editor reports when editing stops
                    // leaves the element as the dialog left it.
                    default:
                        break;
                    }
                }
            }
        };
        JTable table = new JTable(presmodel);
        JTextField tf1 = new JTextField();
        // The completer is built around the field and not kept; the field then becomes the editor
        // of column 0.
        new LangCompleter(tf1, hm.appframe);
        DefaultCellEditor dce1 = new DefaultCellEditor(tf1);
        table.getColumnModel().getColumn(0).setCellEditor(dce1);

        // Second model, for the helpaction children of one toolbar. It has no parent node until
        // PopupCellEditor sets one, and getValueAt returns null until then.
        XMLTableModel btmodel = new XMLTableModel
            (new String[] {hm.resourcemanager.getString("buttonclass"), hm.resourcemanager.getString("image")}, "helpaction") {
            public Object getValueAt(int row, int column) {
                if (parentnode != null) {
                    Element e = (Element) parentnode.getElementsByTagName(elementtag).item(row);
                    switch (column) {
                    case 0:
                        // The action's class name is the element's first child text; an action
                        // with no text yet gives null.
                        Text t = (Text) e.getFirstChild();
                        if (t != null) {
                            return t.getData();
                        }
                        break;
                    case 1:
                        return e.getAttribute("image");
                    }
                }
                return null;
            }
            public void setValueAt(Object val, int row, int column) {
                if (parentnode != null) {
                    Element e = (Element) parentnode.getElementsByTagName(elementtag).item(row);
                    String xval;
                    if (val != null) xval = val.toString(); else xval = null;
                    switch (column) {
                    case 0:
                        setText(e, xval);
                        break;
                    case 1:
                        hm.putAttribute(e, "image", xval);
                        break;
                    }
                }
            }
        };
        JTable btable = new JTable(btmodel);
        JTextField tf2 = new JTextField();
        // The completer offers the fixed list of JavaHelp action classes whatever is typed, and
        // selects the first entry that starts with the text before the caret. With "javax.help.P"
        // and the caret at 12 it returns 4, PrintAction, ahead of PrintSetupAction; when no entry
        // matches it returns -1.
        new AutoCompleter(tf2, hm.appframe) {
                String[] bmatches = new String[] {"javax.help.BackAction", "javax.help.FavoritesAction", "javax.help.ForwardAction", "javax.help.HomeAction", "javax.help.PrintAction", "javax.help.PrintSetupAction", "javax.help.ReloadAction", "javax.help.SeparatorAction"};
                public String[] getWordMatches(String text, int pos) {
                    return bmatches;
                }
                
                public int getWordSelection(String[] matches, String text, int pos) {
                    String subtext = text.substring(0, pos);
                    for (int i = 0; i < matches.length; i++) {
                        if (matches[i].startsWith(subtext)) return i;
                    }
                    return -1;
                }
            };
        DefaultCellEditor dce2 = new DefaultCellEditor(tf2);
        btable.getColumnModel().getColumn(0).setCellEditor(dce2);
        JTextField tf3 = new JTextField();
        // Action images and the presentation image column both use a PathCompleter for their text
        // fields.
        new PathCompleter(tf3, hm.appframe, hm);
        DefaultCellEditor dce3 = new DefaultCellEditor(tf3);
        btable.getColumnModel().getColumn(1).setCellEditor(dce3);

        JTextField tf4 = new JTextField();
        new PathCompleter(tf4, hm.appframe, hm);
        DefaultCellEditor dce4 = new DefaultCellEditor(tf4);
        table.getColumnModel().getColumn(8).setCellEditor(dce4);
        // The toolbar column's editor takes btable with it, so the action table appears inside
        // that editor's dialog rather than in this panel.
        table.getColumnModel().getColumn(9).setCellEditor(new PopupCellEditor(btable, hm.resourcemanager.getString("toolbar")));

        // customizeTable receives this panel for the presentation table, while the dialog's table
        // below is passed with null.
        hm.customizeTable(this, table, null);
    }

    /**
     * Cell editor that edits the toolbar actions in a modal dialog.
     */
    class PopupCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
        JButton edit;
        JDialog dialog;
        XMLTableModel model;
        /**
         * Presentation element of the row being edited; it is set in getTableCellEditorComponent
         * and used after the dialog closes.
         */
        Element presentation;
        /**
         * True when the row had no toolbar and a detached one was made for the dialog; only then
         * does actionPerformed attach it.
         */
        boolean added;

        public PopupCellEditor(JTable table, String name) {
            // The model is kept so that each edit can point it at a different toolbar element.
            model = (XMLTableModel) table.getModel();
            edit = new JButton(hm.helpmastericons.createIcon("accessories-text-editor", 16));
            edit.addActionListener(this);
            // Modal, so setVisible in actionPerformed returns only after the dialog is closed.
            dialog = new JDialog(hm.appframe, name, true);
            
            dialog.add(hm.customizeTable(null, table, null));
            dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Commits a cell still being typed into the DOM before the dialog closes,
                        // so actionPerformed sees the final rows.
                        if (table.isEditing()) table.getCellEditor().stopCellEditing();
                    }
                });
            dialog.pack();
            dialog.setLocationRelativeTo(hm.appframe);
        }

        public void actionPerformed(ActionEvent e) {
            dialog.setVisible(true);
            // A newly made toolbar is appended only when it received at least one action; an
            // untouched new one is dropped and never enters the document.
            if (added && model.getRowCount() > 0) presentation.appendChild(model.parentnode);
            // Ending the edit makes the table pass the null value to setValueAt for column 9,
            // which changes nothing, and the cell is then shown again from the DOM.
            stopCellEditing();
        }

        public Object getCellEditorValue() {
            // The edits are already in the DOM, so no value is handed back.
            return null;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The dialog edits the toolbar of the row's presentation. One is made for it when the
            // presentation has none, and added to it only once the dialog gave it actions.
            presentation = (Element) ((XMLTableModel) table.getModel()).parentnode.getElementsByTagName("presentation").item(row);
            Element toolbar = (Element) presentation.getElementsByTagName("toolbar").item(0);
            added = toolbar == null;
            // The new toolbar comes from the helpset document but is not inserted yet.
            if (added) toolbar = hm.helpsetxml.createElement("toolbar");
            model.setXMLData(toolbar, new Element[0], hm.helpsetxml);
            // The button shows the joined action list from getValueAt, and clicking it opens the
            // dialog.
            if (value != null) edit.setText(value.toString()); else edit.setText(null);
            return edit;
        }
    }
}
