/*
 * Edits the mapID entries of the map document as a three-column table (language, path and ID),
 * backed by the xml:lang, url and target attributes. An anonymous XMLTableModel subclass finds
 * each row's element by position and reads or writes one attribute per column. The language column
 * and a separate dialog both use locale completion. The dialog's button edits the root element's
 * xml:lang and is passed to hm.customizeTable along with the table.
 */
package SolleNix.HelpMaster;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.w3c.dom.Element;

/**
* <code>MapPanel</code> object for editing map document
**/

class MapPanel extends JPanel
{
   /**
   * Custom table model.
   **/

   XMLTableModel mapmodel;

   /**
   * Pointer to <code>HelpMaster</code> object.
   **/

   HelpMaster hm;

   /**
   * Constructs a <code>MapPanel</code> object for editing a map
   * document.
   *
   * @param hm pointer to <code>HelpMaster</code> object.
   **/

   MapPanel(HelpMaster hm)
   {
      this.hm = hm;
      createMap();
   }

   void createMap()
   {
      // The column headers come from resources; "mapID" is the element tag each row stands for.
      mapmodel = new XMLTableModel(new String[] { hm.resourcemanager.getString("lang"),
         hm.resourcemanager.getString("rp"),
         hm.resourcemanager.getString("id")},"mapID")
      {
public Object getValueAt(int row, int col)
{
   // With no parentnode every cell reads as null and the document is not touched.
   if(parentnode != null)
   {
      // Rows follow document order: row 2 is the third mapID found anywhere under parentnode.
      Element element = (Element)
         parentnode.getElementsByTagName(elementtag).item(row);
   
      // A column outside 0 to 2 falls out of the switch and returns null.
      switch(col)
      {
         case 0:
            return element.getAttribute("xml:lang");
         case 1:
            return element.getAttribute("url");
         case 2:
            return element.getAttribute("target");
      }
   }

   return null;
}

public void setValueAt(Object value, int row, int col)
{
   if(parentnode != null)
   {
      Element element = (Element)
         parentnode.getElementsByTagName(elementtag).item(row);
   
      // A null cell value reaches putAttribute as null rather than as an empty string.
      String text = null;
      
      if(value != null)
         text = value.toString();
   
      switch(col)
      {
         case 0:
            hm.putAttribute(element,"xml:lang",text);
            break;
         case 1:
            hm.putAttribute(element,"url",text);
            break;
         case 2:
            hm.putAttribute(element,"target",text);
      }
   }
}
      };

      JTable table = new JTable(mapmodel);

      // set up text field with language completion for editing language column

      JTextField langfield = new JTextField();
      // The completer offers the sorted names of all available locales while a language cell is
      // edited.
      new LangCompleter(langfield,hm.appframe);
      DefaultCellEditor langeditor = new DefaultCellEditor(langfield);
		// Only the language column gets this editor; the other columns keep the table's default.
		table.getColumnModel().getColumn(0).setCellEditor(langeditor);

      JButton attr =
         new JButton(hm.helpmastericons.createIcon("accessories-text-editor"));
      attr.setToolTipText(hm.resourcemanager.getString("attributestt"));
      attr.addActionListener(new ActionListener() 
      {
public void actionPerformed(ActionEvent event) 
{
   JLabel langlabel = new JLabel(hm.resourcemanager.getString("lang"));
   JTextField lang = new JTextField(20);
   new LangCompleter(lang,hm.appframe);
   lang.setMinimumSize(lang.getPreferredSize());

   // get current values of language attr from root element

   Element rootelement = hm.mapxml.getDocumentElement();

   // The dialog starts with the root's current language, or empty when the map has no root yet.
   if(rootelement != null)
      lang.setText(rootelement.getAttribute("xml:lang"));

   GridBagLayout g = new GridBagLayout();
   GridBagConstraints c = new GridBagConstraints();
   c.insets = new Insets(5,5,5,5);
   c.anchor = GridBagConstraints.FIRST_LINE_START;
   c.gridwidth = GridBagConstraints.RELATIVE;
   g.setConstraints(langlabel,c);

   c.weightx = 1.0;
   c.gridwidth = GridBagConstraints.REMAINDER;
   g.setConstraints(lang,c);

   JPanel p = new JPanel(g);
   p.add(langlabel);
   p.add(lang);

   int retval = JOptionPane.showConfirmDialog(hm.appframe,p,
      hm.resourcemanager.getString("attr"),JOptionPane.OK_CANCEL_OPTION);

   // Cancelling leaves the document untouched; a missing root is created only after OK.
   if(retval == JOptionPane.OK_OPTION)
   {
      if(rootelement == null)
      {
         // A missing root is created as "map" with version 2.0 before the language is written to
         // it.
         rootelement = hm.mapxml.createElement("map");
            rootelement.setAttribute("version","2.0");
         hm.mapxml.appendChild(rootelement);
      }

      hm.putAttribute(rootelement,"xml:lang",lang.getText());
   }
}
      });

      hm.customizeTable(this,table,new JButton[] { attr });
   }
}
