package SolleNix.HelpMaster;

import SolleNix.Custom.AutoCompleter;

import java.awt.Window;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.text.JTextComponent;

/**
* Specialized <code>AutoCompleter</code> class for completing
* for complete language attribute target values
**/

class LangCompleter extends AutoCompleter
{
   /**
   * Constructs a <code>LangCompleter</code> object.
   *
   * @param textcomp the <code>JTextComponent</code> to which this
   * <code>AutoCompleter</code> will be attached 
   * @param parent top-level parent <code>Frame</code> or 
   * <code>Dialog</code> of specified text component (if any)
   **/

   LangCompleter(JTextComponent textcomp,Window parent)
   {
      super(textcomp,parent);
      setImmutable(true);
   }

   /**
   * @param start current text cursor position
   **/
   public String[] getWordMatches(String text,int start)
   {
      // The list ignores text and start: it holds every available locale name, deduplicated and
      // sorted by the TreeSet, so the first prefix match is the alphabetically first one.
      Locale[] locales = Locale.getAvailableLocales();
      TreeSet<String> hs = new TreeSet<String>();
   
      for(int i=0;i<locales.length;i++)
         hs.add(locales[i].toString());
   
      return hs.toArray(new String[hs.size()]);
   }

   public int getWordSelection(String[] matches,String text,int start)
   {
      // start must lie between 0 and the text length. The result is the index of the first match,
      // or -1 when none starts with the prefix.
      String prefix = text.substring(0,start);
   
      for(int i=0;i<matches.length;i++)
         if(matches[i].startsWith(prefix))
            return i;
   
      return -1;
   }
}
