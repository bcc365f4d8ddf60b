/*
 * Presents a six-field form for the helpset document held in hm.helpsetxml, and each field is
 * written back to the DOM only when it loses focus. Most listeners first create a "helpset" root
 * with version 2.0 if there is none, then find or create their target element, and remove it when
 * the field is empty. The helpset path and map path fields also load the named file through hm
 * when it exists and differs from the previous value. Labels form a left column and fields stretch
 * to the right.
 */
package SolleNix.HelpMaster;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
* <code>MainPanel</code> object for editing helpset document.
**/

class MainPanel extends JPanel
{
   /**
    * Each field commits its text in its own focus-lost listener, so an edit reaches the document
    * only when focus leaves the field.
    */
   JTextField helpsetpath;
   JTextField mappath;
   JTextField helptitle;
   JTextField startpage;
   JTextField impclass;
   JTextField searchengine;

   /**
   * Pointer to <code>HelpMaster</code> object.
   **/

   HelpMaster hm;

   /**
   * Constructs a <code>MainPanel</code> object for editing a
   * helpset document.
   *
   * @param hm pointer to <code>HelpMaster</code> object.
   **/

   MainPanel(HelpMaster hm)
   {
      // Set before createMain because the labels and every listener read from hm.
      this.hm = hm;
      createMain();
   }

   void createMain()
   {
      JLabel hsplabel = new JLabel(hm.resourcemanager.getString("hsp"));
      helpsetpath = new JTextField(20);

      helpsetpath.addFocusListener(new FocusAdapter() 
      {
public void focusLost(FocusEvent e) 
{
   // path is relative to the save directory, or to the temp directory
   // if the save path is a file

   String path = helpsetpath.getText();

   // Without a save path there is no base directory, so the typed path is ignored and hm.helpset
   // is left as it was.
   if(hm.savepath == null)
      return;

   File helpsetdir = hm.savepath;

   // Example: a save path of /work/app.jar is a file, so "hs.hs" resolves under hm.temp; a save
   // path of the directory /work/help gives /work/help/hs.hs.
   if(helpsetdir.isFile())
      helpsetdir = hm.temp;

   // The previous file is kept so the reload below happens only when the path actually changes.
   File oldhelpset = hm.helpset;

   // An empty field sets hm.helpset to null, which also blocks the map loading in the next
   // listener.
   if(path != null && path.length() != 0)
      hm.helpset = new File(helpsetdir,path);
   else
      hm.helpset = null;

   // A missing file or an unchanged path skips the load, so tabbing through the field without
   // edits does not reload.
   if(hm.helpset != null && hm.helpset.exists()
      && !hm.helpset.equals(oldhelpset))
   {
      hm.loadHelpSet(hm.helpset,-1,true);
   }
}      
      });

      // Minimum equal to preferred keeps GridBagLayout from shrinking the field to nothing when
      // the panel is narrow.
      helpsetpath.setMinimumSize(helpsetpath.getPreferredSize());

      JLabel maplabel = new JLabel(hm.resourcemanager.getString("mp"));
      mappath = new JTextField(20);

      mappath.addFocusListener(new FocusAdapter() 
      {
public void focusLost(FocusEvent e) 
{
   String oldmap = null;
   String map = mappath.getText();
   Element rootelement = hm.helpsetxml.getDocumentElement();

   if(rootelement == null)
   {
      rootelement = hm.helpsetxml.createElement("helpset");
         rootelement.setAttribute("version","2.0");
         hm.helpsetxml.appendChild(rootelement);
   }

   // getElementsByTagName searches all descendants, and only the first "maps" and first "mapref"
   // found are used.
   Element mapselement =
      (Element)rootelement.getElementsByTagName("maps").item(0);

   if(mapselement == null)
   {
      mapselement = hm.helpsetxml.createElement("maps");
      rootelement.appendChild(mapselement);
   }

   Element mapelement =
      (Element)mapselement.getElementsByTagName("mapref").item(0);

   // Read before any change so the map is reloaded only when its location differs.
   if(mapelement != null)
      oldmap = mapelement.getAttribute("location");

   if(mapelement == null)
   {
      mapelement = hm.helpsetxml.createElement("mapref");
      mapselement.appendChild(mapelement);
   }

   // An empty field removes the mapref element, but the "maps" element stays.
   if(map != null && map.length() != 0)
      mapelement.setAttribute("location",map);
   else if(mapelement != null)
      mapselement.removeChild(mapelement);

   // now load the map -- assume path is relative to helpset

   if(hm.savepath == null)
      return;

   // The map path is resolved against the helpset file's directory: helpset /work/help/hs.hs with
   // map "map.jhm" gives /work/help/map.jhm.
   if(map != null && map.length() != 0 && hm.helpset != null &&
      !map.equals(oldmap))
   {
      File mapfile = new File(hm.helpset.getParentFile(),map); 

      if(mapfile.exists())
         hm.loadMap(mapfile,-1,true);
   }
}
      });

      mappath.setMinimumSize(mappath.getPreferredSize());

      JLabel titlelabel = new JLabel(hm.resourcemanager.getString("ht"));
      helptitle = new JTextField(20);

      helptitle.addFocusListener(new FocusAdapter() 
      {
public void focusLost(FocusEvent e) 
{
   Element rootelement = hm.helpsetxml.getDocumentElement();

   if(rootelement == null)
   {
      rootelement = hm.helpsetxml.createElement("helpset");
         rootelement.setAttribute("version","2.0");
         hm.helpsetxml.appendChild(rootelement);
   }

   Node titleelement =
      rootelement.getElementsByTagName("title").item(0);

   String text = helptitle.getText();

   // An empty title removes the title element rather than leaving it empty.
   if(text == null || text.length() == 0)
   {
      if(titleelement != null)
         rootelement.removeChild(titleelement);

      return;
   }

   if(titleelement == null)
   {
      titleelement = hm.helpsetxml.createElement("title");
      rootelement.appendChild(titleelement);
   }

   // The first child of title is expected to be a Text node; an existing one is updated in place
   // below.
   Text textelement = (Text)titleelement.getFirstChild();

   if(textelement == null)
   {
      textelement = hm.helpsetxml.createTextNode(text);
      titleelement.appendChild(textelement);
   }

   textelement.setNodeValue(text);
}
      });

      helptitle.setMinimumSize(helptitle.getPreferredSize());

      JLabel pathlabel = new JLabel(hm.resourcemanager.getString("sp"));
      startpage = new JTextField(20);
      // Offers completions from files under the helpset directory and from the url of each map
      // entry.
      new PathCompleter(startpage,hm.appframe,hm);

      startpage.addFocusListener(new FocusAdapter() 
      {
public void focusLost(FocusEvent e) 
{
   Element rootelement = hm.helpsetxml.getDocumentElement();

   if(rootelement == null)
   {
      rootelement = hm.helpsetxml.createElement("helpset");
         rootelement.setAttribute("version","2.0");
         hm.helpsetxml.appendChild(rootelement);
   }

   Element maps =
      (Element)rootelement.getElementsByTagName("maps").item(0);

   if(maps == null)
   {
      maps = hm.helpsetxml.createElement("maps");
      rootelement.appendChild(maps);
   }

   Element defaultp =
      (Element)maps.getElementsByTagName("homeID").item(0);

   // The field holds a path, and what hm.getMapTarget returns for it is stored as the homeID text;
   // a null or empty result removes homeID.
   String target = hm.getMapTarget(startpage.getText());

   if(target == null || target.length() == 0)
   {
      if(defaultp != null)
         maps.removeChild(defaultp);

      return;
   }

   if(defaultp == null)
   {
      defaultp = hm.helpsetxml.createElement("homeID");
      maps.appendChild(defaultp);
   }

   Text textelement = (Text)defaultp.getFirstChild();

   if(textelement == null)
   {
      textelement = hm.helpsetxml.createTextNode(target);
      defaultp.appendChild(textelement);
   }

   textelement.setNodeValue(target);
}
      });

      startpage.setMinimumSize(startpage.getPreferredSize());

      JLabel implabel = new JLabel(hm.resourcemanager.getString("ic"));
      impclass = new JTextField(20);

      impclass.addFocusListener(new FocusAdapter() 
      {
public void focusLost(FocusEvent e) 
{
   Element rootelement = hm.helpsetxml.getDocumentElement();

   if(rootelement == null)
   {
      rootelement = hm.helpsetxml.createElement("helpset");
         rootelement.setAttribute("version","2.0");
         hm.helpsetxml.appendChild(rootelement);
   }

   Element implelement =
      (Element)rootelement.getElementsByTagName("impl").item(0);

   if(implelement == null)
   {
      implelement = hm.helpsetxml.createElement("impl");
      rootelement.appendChild(implelement);
   }

   Element helpelement =
      (Element)implelement.getElementsByTagName("helpsetregistry").item(0);

   String text = impclass.getText();

   if(text == null || text.length() == 0)
   {
      if(helpelement != null)
         implelement.removeChild(helpelement);

      // impl is removed only when nothing, not even a whitespace text node, remains inside it.
      if(implelement.getChildNodes().getLength() == 0)
         rootelement.removeChild(implelement);

      return;
   }

   if(helpelement == null)
   {
      helpelement = hm.helpsetxml.createElement("helpsetregistry");
      implelement.appendChild(helpelement);
   }

   // The class name is stored as the helpbrokerclass attribute, not as element text.
   helpelement.setAttribute("helpbrokerclass",text);
}
      });

      impclass.setMinimumSize(impclass.getPreferredSize());

      JLabel searchlabel = new JLabel(hm.resourcemanager.getString("se"));
      searchengine = new JTextField(20);

      searchengine.addFocusListener(new FocusAdapter() 
      {
public void focusLost(FocusEvent e) 
{
   Element rootelement = hm.helpsetxml.getDocumentElement();

   // Unlike the other listeners, no root is created here, so the text is dropped when the document
   // is empty.
   if(rootelement == null)
      return;

   // The engine belongs to the data element of the first SearchView, the one the field is read
   // from. An empty field removes the attribute.
   NodeList views = rootelement.getElementsByTagName("view");

   for(int i = 0; i < views.getLength(); i++)
   {
      Element view = (Element)views.item(i);
      Element type = (Element)view.getElementsByTagName("type").item(0);
      Element data = (Element)view.getElementsByTagName("data").item(0);

      // getTextContent must equal the class name exactly, so whitespace around it inside the type
      // element prevents a match.
      if(type != null && data != null && "javax.help.SearchView".equals(type.getTextContent()))
      {
         hm.putAttribute(data,"engine",searchengine.getText());
         return;
      }
   }
}
      });

      searchengine.setMinimumSize(searchengine.getPreferredSize());

      GridBagLayout g = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(5,5,5,5);
      c.anchor = GridBagConstraints.LINE_START;
      // RELATIVE makes each label the next-to-last cell of its row, and REMAINDER makes the
      // following field end it, so each label and field pair forms one row.
      c.gridwidth = GridBagConstraints.RELATIVE;
      g.setConstraints(hsplabel,c);
      g.setConstraints(maplabel,c);
      g.setConstraints(titlelabel,c);
      g.setConstraints(pathlabel,c);
      g.setConstraints(implabel,c);
      g.setConstraints(searchlabel,c);
   
      // Only fields get horizontal weight, so extra width goes to them and labels stay at their
      // preferred width.
      c.weightx = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      g.setConstraints(helpsetpath,c);
      g.setConstraints(mappath,c);
      g.setConstraints(helptitle,c);
      g.setConstraints(startpage,c);
      g.setConstraints(impclass,c);
      // Only the last row takes vertical weight, so extra height collects there and the rows above
      // stay packed at the top.
      c.weighty = 1.0;
      g.setConstraints(searchengine,c);
   
      setLayout(g);
   
      // Order matters: GridBagLayout places RELATIVE and REMAINDER cells in the order components
      // are added.
      add(hsplabel);
      add(helpsetpath);
      add(maplabel);
      add(mappath);
      add(titlelabel);
      add(helptitle);
      add(pathlabel);
      add(startpage);
      add(implabel);
      add(impclass);
      add(searchlabel);
      add(searchengine);
   }
}
