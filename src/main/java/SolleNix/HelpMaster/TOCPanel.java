/*
 * Builds the table-of-contents editor from three parts: a tree over the tocitem elements of a TOC
 * document, an editor for the selected entry beside it, and a control bar given the JavaHelp TOC
 * view type and DTD. Tree nodes are DOM elements, and the renderer and cell editor read their text
 * and image attributes. Icons are loaded from files resolved against the helpset's directory. The
 * split pane is stored as hm.tocpane so HelpMaster can reach it, and tocmodel is shared with the
 * control bar and the drag-and-drop support.
 */
package SolleNix.HelpMaster;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Manages the table of contents.
 */
class TOCPanel extends JPanel {
    /**
     * Tree model over tocitem elements; the renderer also asks it for the current document when
     * choosing folder and topic icons.
     */
    XMLTreeModel tocmodel;

    HelpMaster hm;

    /**
     * Constructs a new TOCPanel for the given HelpMaster instance.
     */
    TOCPanel(HelpMaster hm) {
        this.hm = hm;
        createTOC();
    }

    void createTOC() {
        tocmodel = new XMLTreeModel("tocitem", "table of contents", hm);
        JComponent label = tocmodel.getLabel();
        final JTree tree = new JTree(tocmodel);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setEditable(true);
        tree.setRootVisible(false);
        // The model root stays hidden, and root handles let the top-level entries be expanded and
        // collapsed.
        tree.setShowsRootHandles(true);
        hm.tu.enableDND(tree, tocmodel);
        // The strings give ControlBar the JavaHelp TOC view class, its names, the toc file and
        // tocitem element names, and the DTD public identifier for this kind of view.
        ControlBar controlbar = new ControlBar(tree, tocmodel, "javax.help.TOCView", "TOC", "Table Of Contents", "toc", "toc", "tocitem", "-//Sun Microsystems Inc.//DTD JavaHelp TOC Version 2.0//EN", true, hm);

        DefaultTreeCellRenderer cr = new DefaultTreeCellRenderer() {
                public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasfocus) {
                    // The super call sets colours, font and an icon. The text is then replaced by
                    // the element's text attribute, because the Element's own string form is not a
                    // readable label.
                    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasfocus);
                    if (value instanceof Element) {
                        Element node = (Element)value;
                        setText(node.getAttribute("text"));
                        String image = node.getAttribute("image");
                        // A node image is used only when a helpset is loaded, because the
                        // helpset's directory is the base. With a helpset at docs/hs.hs and
                        // getMapURL returning images/a.gif, the icon file is docs/images/a.gif.
                        // The image then overrides the icon set by the super call.
                        if (image != null && image.length() != 0 && hm.helpset != null) {
                            File icon = new File(hm.helpset.getParentFile(), hm.getMapURL(image));
                            if (icon != null) setIcon(new ImageIcon(icon.getPath()));
                        }
                    }
                    return this;
                }
                // Folder and topic icons come from attributes of the document's root element and
                // are resolved the same way. Without the attribute, a loaded document or a
                // helpset, the Swing default icon is used.
                public Icon getOpenIcon() {
                    Document data = tocmodel.getXMLData();
                    if (data != null) {
                        Element root = data.getDocumentElement();
                        if (root != null) {
                            String image = root.getAttribute("categoryopenimage");
                            if (image != null && image.length() != 0 && hm.helpset != null) {
                                File icon = new File(hm.helpset.getParentFile(), hm.getMapURL(image));
                                if (icon != null) return new ImageIcon(icon.getPath());
                            }
                        }
                    }
                    return super.getOpenIcon();
                }
                public Icon getClosedIcon() {
                    Document data = tocmodel.getXMLData();
                    if (data != null) {
                        Element root = data.getDocumentElement();
                        if (root != null) {
                            String image = root.getAttribute("categoryclosedimage");
                            if (image != null && image.length() != 0 && hm.helpset != null) {
                                File icon = new File(hm.helpset.getParentFile(), hm.getMapURL(image));
                                if (icon != null) return new ImageIcon(icon.getPath());
                            }
                        }
                    }
                    return super.getClosedIcon();
                }
                // Leaf entries use the root's topicimage attribute; folders use categoryopenimage
                // and categoryclosedimage above.
                public Icon getLeafIcon() {
                    Document data = tocmodel.getXMLData();
                    if (data != null) {
                        Element root = data.getDocumentElement();
                        if (root != null) {
                            String image = root.getAttribute("topicimage");
                            if (image != null && image.length() != 0 && hm.helpset != null) {
                                File icon = new File(hm.helpset.getParentFile(), hm.getMapURL(image));
                                if (icon != null) return new ImageIcon(icon.getPath());
                            }
                        }
                    }
                    return super.getLeafIcon();
                }
            };
        tree.setCellRenderer(cr);
        tree.setCellEditor(new DefaultTreeCellEditor(tree, cr) {
                public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
                    Component comp = super.getTreeCellEditorComponent(tree, value, selected, expanded, leaf, row);
                    // The editing icon is taken from the renderer, so the row being edited keeps
                    // its node or root-level image instead of the editor's default.
                    editingIcon = ((JLabel)renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, true)).getIcon();
                    if (value != null) {
                        // The text field starts with the text attribute; otherwise it would start
                        // with the element's string form.
                        Element node = (Element)value;
                        ((JTextField)editingComponent).setText(node.getAttribute("text"));
                    }
                    return comp;
                }
            });

        JScrollPane treescroll = new JScrollPane(tree);
        JComponent entryeditor = hm.tu.createEntryEditor(tree, true);
        // Stored on hm so HelpMaster can reach the split pane; configureSplitPane then applies its
        // settings under the key "tocsplit".
        hm.tocpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treescroll, entryeditor);
        hm.configureSplitPane(hm.tocpane, "tocsplit");
        setLayout(new BorderLayout());
        // The model label goes on top, the split pane in the centre and the control bar on the
        // trailing side.
        add(label, BorderLayout.PAGE_START);
        add(hm.tocpane);
        add(controlbar, BorderLayout.LINE_END);
    }

}
