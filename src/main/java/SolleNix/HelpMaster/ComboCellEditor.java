/*
 * Table cell editor that pairs a text field with a browse button; the field's text is the edited
 * value. The browse button opens a single-file chooser that starts in the directory saved under
 * "comdir" in preferences. After an approved choice it writes the chosen path into the field and
 * saves the chooser's directory back, so the next browse starts there.
 */
package SolleNix.HelpMaster;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

class ComboCellEditor extends AbstractCellEditor implements TableCellEditor {

  JTextField text;
  JButton browse;

  Box editor;
  HelpMaster hm;

  public ComboCellEditor(final boolean quotepath, final HelpMaster hm) {
   this.hm = hm;
   text = new JTextField();
   browse = new JButton(hm.helpmastericons.createIcon("document-open", 16));
   browse.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ae) {
      JFileChooser comchooser = new JFileChooser(hm.hmprefs.get("comdir", null));
      comchooser.setMultiSelectionEnabled(false);
      comchooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      if (comchooser.showOpenDialog(hm.appframe) == JFileChooser.APPROVE_OPTION) {
        String newtext = comchooser.getSelectedFile().getPath();
        // With quotepath set, only a path containing a space is wrapped, so C:\My Files\a.exe
        // becomes "C:\My Files\a.exe" while C:\bin\a.exe stays as it is.
        if (quotepath == true && newtext.indexOf(" ") != -1) {
          newtext = "\"" + newtext + "\"";
         }
        text.setText(newtext);
        // Only an approved choice updates "comdir"; a cancelled dialog leaves both the field and
        // the preference unchanged.
        hm.hmprefs.put("comdir", comchooser.getCurrentDirectory().getPath());
       }
     }
    });
   editor = Box.createHorizontalBox();
   editor.add(text);
   editor.add(browse);
  }

  public Object getCellEditorValue() {
   return text.getText();
  }

  /**
   * A null cell value clears the field rather than showing the text "null".
   */
  public Component getTableCellEditorComponent(JTable jtable, Object obj, boolean isSelected, int row, int column) {
   if (obj != null) {
     text.setText(obj.toString());
    }
   else {
     text.setText(null);
    }
   return editor;
  }

}
