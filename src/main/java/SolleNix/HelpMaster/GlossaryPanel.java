/*
 * Builds the glossary editor: a tree whose element nodes are labelled and edited by their text
 * attribute, with drag and drop, a control bar, and an entry editor for the selected item beside
 * the tree in a split pane. GenericXMLPanel.updateTrees refreshes glossarymodel when the generic
 * view edits the same document.
 */
package SolleNix.HelpMaster;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;

/**
 * A panel for editing glossaries.
 */
class GlossaryPanel extends JPanel {

    XMLTreeModel glossarymodel;

    HelpMaster hm;

    GlossaryPanel (HelpMaster hm) {

        this.hm = hm;

        createGlossary();

    }

    void createGlossary () {

        // Read by GenericXMLPanel to refresh this tree after generic-view edits.
        glossarymodel = new XMLTreeModel ("indexitem", "glossary", hm);

        JComponent label = glossarymodel.getLabel();

        JTree glossarytree = new JTree (glossarymodel);
        glossarytree.getSelectionModel().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
        glossarytree.setEditable (true);
        glossarytree.setRootVisible (false);
        glossarytree.setShowsRootHandles (true);

        hm.tu.enableDND (glossarytree, glossarymodel);

        ControlBar cb = new ControlBar (glossarytree, glossarymodel, "javax.help.GlossaryView",
                                        "Glossary",
                                        "Glossary",
                                        "glossary",
                                        "index",
                                        "indexitem",
                                        "-//Sun Microsystems Inc.//DTD JavaHelp Index Version 2.0//EN",
                                        false,
                                        hm);

        // Set up renderer and editor.
        final DefaultTreeCellRenderer dtcr = new DefaultTreeCellRenderer() {

            public Component getTreeCellRendererComponent (JTree tree, Object node, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {

                super.getTreeCellRendererComponent (tree, node, sel, expanded, leaf, row, hasFocus);

                // Icons are cleared; elements show their text attribute instead of the default
                // text.
                setIcon (null);

                if (node instanceof Element) {

                    Element e = (Element)node;
                    setText (e.getAttribute ("text"));

                }

                return this;

            }

        };

        glossarytree.setCellRenderer (dtcr);
        glossarytree.setCellEditor (new DefaultTreeCellEditor (glossarytree, dtcr) {

            public Component getTreeCellEditorComponent (JTree tree, Object node, boolean sel, boolean expanded,
                    boolean leaf, int row) {

                Component c = super.getTreeCellEditorComponent (tree, node, sel, expanded, leaf, row);

                // The icon is taken from the renderer, which clears it, so none appears beside the
                // edit field.
                editingIcon = ((JLabel)dtcr.getTreeCellRendererComponent (tree, node, sel, expanded, leaf, row, true)).getIcon();

                if (node != null) {

                    // Every node edited in this tree must be an Element; the field is filled with
                    // its text attribute.
                    Element e = (Element)node;

                    ((JTextField)editingComponent).setText (e.getAttribute ("text"));

                }

                return c;

            }

        }
                                   );

        JScrollPane scrollpane = new JScrollPane (glossarytree);

        // The editor on the right follows the tree's selection.
        JComponent attspanel = hm.tu.createEntryEditor (glossarytree, false);

        hm.glossarypane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, true, scrollpane, attspanel);
        // Glossarysplit is the key for this split pane's settings.
        hm.configureSplitPane (hm.glossarypane, Idees.glossarysplit);
        setLayout (new BorderLayout());
        add (label, BorderLayout.PAGE_START);
        add (hm.glossarypane, BorderLayout.CENTER);
        add (cb, BorderLayout.LINE_END);

    }

}
