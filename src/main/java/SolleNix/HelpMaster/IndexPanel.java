/*
 * Builds the index editor: a tree over an XML tree model of "indexitem" elements sits in a split
 * pane beside an entry editor, with the model's label above and a control bar on the right. The
 * model is created first because the label, the tree, drag-and-drop and the control bar all take
 * that same instance. A custom renderer and editor show each element's "text" attribute with no
 * icon. The split pane is stored on the shared HelpMaster object and configured under the
 * "indexsplit" key.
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
* <code>IndexPanel</code> object for editing index entries
**/

class IndexPanel extends JPanel
{
   /**
   * Custom tree model.
   **/

   XMLTreeModel indexmodel;

   /**
   * Pointer to <code>HelpMaster</code> object.
   **/

   HelpMaster hm;

   /**
   * Constructs an <code>IndexPanel</code> object for editing an index
   * document.
   *
   * @param hm pointer to <code>HelpMaster</code> object.
   **/

   IndexPanel(HelpMaster hm)
   {
      // hm must be set before createIndex runs, since every step there reads from it.
      this.hm = hm;
      createIndex();
   }

   /**
   * Creates the GUI and index document model.
   **/

   void createIndex()
   {
      // Built before everything else because the label, tree, drag-and-drop setup and control bar
      // are all handed this one model.
      indexmodel = new XMLTreeModel("indexitem","index",hm);
      JComponent label = indexmodel.getLabel();
      JTree tree = new JTree(indexmodel);
      tree.getSelectionModel().setSelectionMode(
         TreeSelectionModel.SINGLE_TREE_SELECTION);
      tree.setEditable(true);
      // With the root hidden but root handles shown, the top-level index items appear as the
      // outermost expandable rows.
      tree.setRootVisible(false);
      tree.setShowsRootHandles(true);
      hm.tu.enableDND(tree,indexmodel);

      ControlBar bar = new ControlBar(
         tree,indexmodel,"javax.help.IndexView","Index","Index",
         "index","index","indexitem",
         "-//Sun Microsystems Inc.//DTD JavaHelp Index Version 2.0//EN",
         false,hm);

      // use a custom cell renderer/editor to view text attribute

      DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer()
      {
         public Component getTreeCellRendererComponent(JTree tree,
            Object value, boolean sel, boolean expanded, boolean leaf, 
            int row, boolean hasfocus)
         {
            // The super call sets selection colors, font and a default text; the icon and text set
            // afterwards override that default.
            super.getTreeCellRendererComponent(tree,value,sel,
               expanded,leaf,row,hasfocus);

            // Cleared for every node, leaf or folder, so rows show text only.
            setIcon(null);
   
            // A value that is not an Element keeps the default text from the super call.
            if(value instanceof Element)
               setText(((Element)value).getAttribute("text"));

            return this;
         }
      };

      tree.setCellRenderer(renderer);

      DefaultTreeCellEditor editor =
         new DefaultTreeCellEditor(tree,renderer)
      {
public Component getTreeCellEditorComponent(JTree tree, Object value,
   boolean isSelected, boolean expanded, boolean leaf, int row)
{
   Component c = super.getTreeCellEditorComponent(tree,value,
      isSelected,expanded,leaf,row);
   
   // The renderer always clears its icon, so this sets a null editing icon and the row keeps its
   // look while being edited.
   editingIcon = ((JLabel)renderer.getTreeCellRendererComponent(tree,
      value,isSelected,expanded,leaf,row,true)).getIcon();
   
   // The field is filled with the element's "text" attribute so editing starts from what the row
   // shows; a non-null value must be an Element or the cast throws.
   if(value != null)
   {
      Element element = (Element)value;
      ((JTextField)editingComponent).setText(element.getAttribute("text"));
   }

   return c;
}
      };

      tree.setCellEditor(editor);

      JScrollPane treepane = new JScrollPane(tree);
      JComponent xmlpanel = hm.tu.createEntryEditor(tree,false);
      // Kept on the shared HelpMaster object so configureSplitPane can set it up under the
      // "indexsplit" key.
      hm.indexpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,
         treepane,xmlpanel);
      hm.configureSplitPane(hm.indexpane,"indexsplit");

      // add to parent panel

      setLayout(new BorderLayout());
      // The model's label goes on top, the split pane fills the center, and the control bar sits
      // on the trailing edge.
      add(label,BorderLayout.PAGE_START);
      add(hm.indexpane);
      add(bar,BorderLayout.LINE_END);
   }
}
