package SolleNix.HelpMaster;

import SolleNix.Custom.AutoCompleter;

import java.awt.Window;

import javax.swing.text.JTextComponent;

/**
* Specialized <code>AutoCompleter</code> class for completing
* for complete merge type class names
**/

class MTCompleter extends AutoCompleter
{
   /**
   * List of recognized merge types.
   **/

   String[] mergetypes;

   /**
   * Constructs a <code>MTCompleter</code> object.
   *
   * @param textcomp the <code>JTextComponent</code> to which this
   * <code>AutoCompleter</code> will be attached
   * @param parent top-level parent <code>Frame</code> or
   * <code>Dialog</code> of specified text component (if any)
   * @param nomerge exclude NoMerge from list of merge types
   **/

   MTCompleter(JTextComponent textcomp,Window parent,boolean nomerge)
   {
      super(textcomp,parent);
      setImmutable(true);

      // When nomerge is true, NoMerge is left out of the choices.
      if(nomerge)
         mergetypes = new String[] {
            "javax.help.UniteAppendMerge",
            "javax.help.SortMerge",
            "javax.help.AppendMerge"
         };
      else
         mergetypes = new String[] {
            "javax.help.UniteAppendMerge",
            "javax.help.SortMerge",
            "javax.help.AppendMerge",
            "javax.help.NoMerge"
         };
   }

   /**
   * @param start current text cursor position
   **/

   public String[] getWordMatches(String text,int start)
   {
      // The same fixed array is returned whatever is typed, and its order decides which entry is
      // picked first. It is the field itself, so a caller that changes it changes the list.
      return mergetypes;
   }

   public int getWordSelection(String[] matches,String text,int start)
   {
      // For example, text "javax.help.S" with start 12 gives index 1 (SortMerge). The prefix
      // "javax.help." gives index 0, and no match gives -1.
      String prefix = text.substring(0,start);

      for(int i=0;i<matches.length;i++)
         if(matches[i].startsWith(prefix))
            return i;

      return -1;
   }
}
