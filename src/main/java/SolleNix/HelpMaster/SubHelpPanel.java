/*
 * Shows the subhelpset elements of the helpset in a one-column table. Each row edits the location
 * attribute of the subhelpset element at that position under the model's parent node, and edits go
 * straight into the DOM.
 */
package SolleNix.HelpMaster;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.w3c.dom.Element;

class SubHelpPanel extends JPanel {

    XMLTableModel shmodel;

    HelpMaster hm;

    SubHelpPanel(HelpMaster hm) {
        this.hm = hm;
        createSubHelp();
    }

    void createSubHelp() {
        shmodel = new XMLTableModel(new String[] {hm.resourcemanager.getString("shl")}, "subhelpset") {
            public Object getValueAt(int row, int column) {
                if (parentnode != null) {
                    Element e = (Element) parentnode.getElementsByTagName(elementtag).item(row);
                    switch (column) {
                    case 0:
                        return e.getAttribute("location");
                    }
                }
                // Also returned when no parent node is set, which gives blank cells.
                return null;
            }
            public void setValueAt(Object val, int row, int column) {
                if (parentnode != null) {
                    Element e = (Element) parentnode.getElementsByTagName(elementtag).item(row);
                    switch (column) {
                    case 0:
                        // Column 0 is the only column, so an edit rewrites the location attribute
                        // with the value's string form.
                        hm.putAttribute(e, "location", val.toString());
                        break;
                    default:
                        break;
                    }
                }
            }
        };
        JTable table = new JTable(shmodel);
        hm.customizeTable(this, table, null);
    }
}
