/*
 * Edits the helpset's viewerregistry entries as a two-column table: mime type maps to the
 * viewertype attribute and viewer class maps to the viewerclass attribute. Each row is found by
 * its position among the viewerregistry elements under parentnode.
 */
package SolleNix.HelpMaster;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.w3c.dom.Element;

/**
* <code>MimeTypePanel</code> object for editing mime type list 
**/

class MimeTypePanel extends JPanel
{
   /**
   * Custom table model.
   **/

   XMLTableModel mtmodel;

   /**
   * Pointer to HelpMaster object.
   **/

   HelpMaster hm;

   /**
   * Constructs a <code>MimeTypePanel</code> object for editing a 
   * helpset document.
   *
   * @param hm pointer to <code>HelpMaster</code> object.
   **/

   MimeTypePanel(HelpMaster hm)
   {
      this.hm = hm;
      createMimeTypes();
   }

   void createMimeTypes()
   {
      mtmodel = new XMLTableModel(new String[] { hm.resourcemanager.getString("mt"),
         hm.resourcemanager.getString("mvc")},"viewerregistry")
      {
public Object getValueAt(int row, int col)
{
   if(parentnode != null)
   {
      // Row n is the nth viewerregistry found anywhere under parentnode, in document order.
      Element element = (Element)
         parentnode.getElementsByTagName(elementtag).item(row);
   
      switch(col)
      {
         case 0:
            return element.getAttribute("viewertype");
         case 1:
            return element.getAttribute("viewerclass");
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
   
      String text = null;
      
      // A null cell value is passed to putAttribute as null.
      if(value != null)
         text = value.toString();
   
      switch(col)
      {
         case 0:
            hm.putAttribute(element,"viewertype",text);
            break;
         case 1:
            hm.putAttribute(element,"viewerclass",text);
      }
   }
}
      };

      JTable table = new JTable(mtmodel);
      // No extra buttons are added, so null is passed in place of a button array.
      hm.customizeTable(this,table,null);
   }
}
