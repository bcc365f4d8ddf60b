package SolleNix.HelpMaster;

import SolleNix.Custom.AutoCompleter;
import SolleNix.Custom.SolleNixUtils;

import java.awt.Window;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.text.JTextComponent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
* Specialized <code>AutoCompleter</code> class for completing
* for complete path selection (relative to current file's directory).
* Choices can include both maps and documents in current helpset directory.
**/

class PathCompleter extends AutoCompleter
{
   /**
   * Pointer to <code>HelpMaster</code> object.
   **/

   HelpMaster hm;

   /**
   * Constructs a <code>PathCompleter</code> object.
   *
   * @param textcomp the <code>JTextComponent</code> to which this
   * <code>AutoCompleter</code> will be attached
   * @param parent top-level parent <code>Frame</code> or
   * <code>Dialog</code> of specified text component (if any)
   * @param hm pointer to <code>HelpMaster</code> object.
   **/

   PathCompleter(JTextComponent textcomp,Window parent,HelpMaster hm)
   {
      super(textcomp,parent);
      this.hm = hm;
   }

   public String[] getWordMatches(String text,int start)
   {
      // With no save path there is nothing to list, so the array is empty.
      if(hm.savepath == null)
         return new String[0];

      TreeSet<String> hs = new TreeSet<String>();

      // first collect files relative to the save directory, or to the
      // temp directory if the save path is a file

      String fixstring = hm.fixSlash(text);
      // The text is split at the cursor, and a candidate must start with the part before it and
      // end with the part after. For example, "doc/a.html" with start 4 matches both "doc/a.html"
      // and "doc/x/a.html".
      String prefix = fixstring.substring(0,start);
      String suffix = fixstring.substring(start); 
      File helpsetdir = hm.savepath; 

      if(helpsetdir.isFile())
         helpsetdir = hm.temp;

      addMatches(hs,prefix,suffix,helpsetdir,helpsetdir);

      // then add map entries whose path or target matches
 
      Element root = hm.mapxml.getDocumentElement();
      // The map document must have a root element here.
      NodeList mapidlist = root.getElementsByTagName("mapID");
      Element mapid;

      for(int i=0;i<mapidlist.getLength();i++)
      {
         mapid = (Element)mapidlist.item(i);
         String target = mapid.getAttribute("target");
         String path = mapid.getAttribute("url");

         // An entry that matches only by target still adds its url, so every choice is a path.
         if((path.startsWith(prefix) && path.endsWith(suffix)) ||
            (target.startsWith(prefix) && target.endsWith(suffix)))
         {
            hs.add(path);
         }
      }

      return hs.toArray(new String[hs.size()]);
   }

   private void addMatches(Set<String> hs,String prefix,String suffix,
      File comparefile,File base)
   {
      // comparefile must be a readable directory: listFiles returns null otherwise.
      File[] ichildren = comparefile.listFiles();
   
      for(int i=0;i<ichildren.length;i++)
      {
         String relpath = hm.fixSlash(SolleNixUtils.getRelativePath(base,
            ichildren[i]));
   
         // Only files become choices; directories are searched but never offered.
         if(ichildren[i].isFile() && relpath.startsWith(prefix) &&
            relpath.endsWith(suffix))
         {
            hs.add(relpath);
         }
   
         if(ichildren[i].isDirectory())
         {
            // The search descends only into directories that could lead to a match. With prefix
            // "doc/im", "doc" is searched and "src" is not.
            if(relpath.startsWith(prefix) || prefix.startsWith(relpath))
               addMatches(hs,prefix,suffix,ichildren[i],base);
         }
      }
   }
}
