/*
 * Panel for choosing how a built help jar reaches its supporting jars: merged into it, or listed
 * on its manifest Class-Path. A table of candidate jars is backed by one of two XML documents read
 * from the data folder. The radio buttons switch the table between those documents. classpath
 * holds the entries enabled in the current mode, as file names in merge mode and as written paths
 * in path mode, while other keeps the previous mode's list; setClassPath swaps the two.
 * setExecutableOptions rebuilds all of this from the manifest found under a given jar folder.
 */
package SolleNix.HelpMaster;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ExecPanel extends JPanel {

  /**
   * Enabled flags in column 0 are not stored here; they are worked out from classpath on each
   * read.
   */
  XMLTableModel jtmodel;
  JTable jartable;

  JRadioButton usemerge;
  JRadioButton usepath;
  JRadioButton usenone;

  JCheckBox selfhelp;
  JCheckBox copy;

  /**
   * Rows for merge mode; if the file can't be read or parsed, an empty document is used instead.
   */
  Document mergejardata;
  Document jarpathdata;

  /**
   * Entries enabled in the current mode; in merge mode /opt/lib/jhall.jar is kept as jhall.jar.
   */
  ArrayList<String> classpath;
  /**
   * The list saved from the mode that was active before; setClassPath swaps it with classpath.
   */
  ArrayList<String> other;

  HelpMaster hm;

  ExecPanel(HelpMaster hm) {
    this.hm = hm;
    try {
      mergejardata = hm.db.parse(new File(hm.datapath, "mergejardata.xml"));
     }
    catch (Exception e) {
      mergejardata = hm.db.newDocument();
     }
    try {
      jarpathdata = hm.db.parse(new File(hm.datapath, "jarpathdata.xml"));
     }
    catch (Exception e) {
      jarpathdata = hm.db.newDocument();
     }
    classpath = new ArrayList<String>();
    other = new ArrayList<String>();
    createExecutableOptions();
  }

  void createExecutableOptions() {
    selfhelp = new JCheckBox(hm.resourcemanager.getString("selfhelp"));
    selfhelp.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        // Merge mode is selected last, so a checked self help has a jar mode and its table.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
          // Going through the other buttons first makes the merge listener run even when merge was
          // already selected, because setting a selected button again reports no change.
          usepath.setSelected(true);
          usenone.setSelected(true);
          usemerge.setSelected(true);
         }
       }
     });
    usemerge = new JRadioButton(hm.resourcemanager.getString("mergejar"));
    usepath = new JRadioButton(hm.resourcemanager.getString("jarpath"));
    usenone = new JRadioButton();
    copy = new JCheckBox(hm.resourcemanager.getString("copyjars"), hm.hmprefs.getBoolean("copyjars", false));
    copy.setEnabled(false);
    copy.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        hm.hmprefs.putBoolean("copyjars", ie.getStateChange() == ItemEvent.SELECTED);
       }
     });
    ButtonGroup exepathgroup = new ButtonGroup();
    exepathgroup.add(usemerge);
    exepathgroup.add(usepath);
    exepathgroup.add(usenone);

    jtmodel = new XMLTableModel(new String[] { hm.resourcemanager.getString("enabled"), hm.resourcemanager.getString("datap") }, "tablerow") {
      // Seeds default rows when data is present but has no table element or no tablerow inside it.
      // Merge data gets the canonical paths of three bundled jars; any jar whose path can't be
      // resolved is skipped without a message. Path data gets the three bare jar names. A table
      // whose rows were all removed is therefore seeded again the next time this runs.
      public void init() {
        if (xmldata != null) {
          if (parentnode == null || parentnode.getElementsByTagName(elementtag).getLength() == 0) {
            if (parentnode == null) {
              parentnode = xmldata.createElement("table");
              xmldata.appendChild(parentnode);
             }
            if (xmldata == mergejardata) {
              try {
                String path = hm.getFile("../Custom/QuickHelp.jar").getCanonicalPath();
                Element erow = xmldata.createElement("tablerow");
                erow.setAttribute("path", path);
                parentnode.appendChild(erow);
               }
              catch (Exception e) { }
              try {
                String path = hm.getFile("../JavaHelp/jhall.jar").getCanonicalPath();
                Element erow = xmldata.createElement("tablerow");
                erow.setAttribute("path", path);
                parentnode.appendChild(erow);
               }
              catch (Exception e) { }
              try {
                String path = hm.getFile("../BrowserLauncher2/BrowserLauncher2.jar").getCanonicalPath();
                Element erow = xmldata.createElement("tablerow");
                erow.setAttribute("path", path);
                parentnode.appendChild(erow);
               }
              catch (Exception e) { }
             }
            if (xmldata == jarpathdata) {
              Element erow = xmldata.createElement("tablerow");
              erow.setAttribute("path", "QuickHelp.jar");
              parentnode.appendChild(erow);
              erow = xmldata.createElement("tablerow");
              erow.setAttribute("path", "jhall.jar");
              parentnode.appendChild(erow);
              erow = xmldata.createElement("tablerow");
              erow.setAttribute("path", "BrowserLauncher2.jar");
              parentnode.appendChild(erow);
             }
           }
         }
       }
      public Class getColumnClass(int col) {
        switch(col) {
          case 0:
            return Boolean.class;
          default:
            return Object.class;
         }
       }
      public Object getValueAt(int row, int column) {
        if (parentnode != null) {
          Element erow = (Element)parentnode.getElementsByTagName(elementtag).item(row);
          String path = erow.getAttribute("path");
          switch(column) {
            case 0:
              // For the path /opt/lib/jhall.jar, merge mode checks classpath for "jhall.jar" and
              // path mode checks for the full string. With no mode selected, the flag is false.
              if (usemerge.isSelected() && classpath.contains((new File(path)).getName())) {
                return Boolean.TRUE;
               }
              if (usepath.isSelected() && classpath.contains(path)) {
                return Boolean.TRUE;
               }
              return Boolean.FALSE;
            case 1:
              return path;
           }
         }
        return null;
       }
      public void setValueAt(Object newval, int row, int column) {
        if (parentnode != null) {
          Element erow = (Element)parentnode.getElementsByTagName(elementtag).item(row);
          switch(column) {
            case 0: {
              // Ticking or unticking only edits classpath; the XML row itself is left unchanged.
              String fpath = (String)getValueAt(row, 1);
              if (usemerge.isSelected()) {
                String path = (new File(fpath)).getName();
                if (((Boolean)newval).booleanValue()) {
                  classpath.add(path);
                 }
                else {
                  classpath.remove(path);
                 }
               }
              if (usepath.isSelected()) {
                if (((Boolean)newval).booleanValue()) {
                  classpath.add(fpath);
                 }
                else {
                  classpath.remove(fpath);
                 }
               }
              break;
             }
            case 1:
              // Reads the old path before the attribute is overwritten below. An enabled row then
              // swaps its old classpath entry for the new one, so it stays ticked after a rename.
              boolean enabled = ((Boolean)getValueAt(row, 0)).booleanValue();
              if (enabled == true) {
                String fpath = (String)getValueAt(row, 1);
                if (usemerge.isSelected()) {
                  String path = (new File(fpath)).getName();
                  classpath.remove(path);
                 }
                else {
                  classpath.remove(fpath);
                 }
                classpath.add(usemerge.isSelected() ? (new File(newval.toString())).getName() : newval.toString());
               }
              erow.setAttribute("path", newval.toString());
              break;
           }
         }
       }
      public void removeRow(int row) {
        // The path must be read before super.removeRow, since the row can no longer be looked up
        // afterwards.
        String name = (String)getValueAt(row, 1);
        super.removeRow(row);
        if (usemerge.isSelected()) {
          String path = (new File(name)).getName();
          classpath.remove(path);
         }
        else {
          classpath.remove(name);
         }
       }
     };
    jartable = new JTable(jtmodel);
    JComponent jspjartable = hm.customizeTable(null, jartable, null);
    /** Jar/class tooltip **/
    final TableColumn pc = jartable.getColumnModel().getColumn(1);
    pc.setCellRenderer(new DefaultTableCellRenderer() {
      public Component getTableCellRendererComponent(JTable jctable, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(jctable, obj, isSelected, hasFocus, row, column);
        // The tooltip shows the full path, which the column may be too narrow to show.
        setToolTipText(obj.toString());
        return this;
       }
     });
    // Paths are not quoted here. This browse editor is installed only in merge mode; path mode
    // falls back to the table's default editor.
    final ComboCellEditor patheditor = new ComboCellEditor(false, hm);
    jspjartable.setPreferredSize(new Dimension(0, 100));

    usemerge.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        if (ie.getStateChange() == ItemEvent.SELECTED) {
          // Drops any edit in progress so its value is not written into the table that is about to
          // be loaded.
          jartable.removeEditor();
          Element table = mergejardata.createElement("table");
          jtmodel.setXMLData(mergejardata.getDocumentElement(), new Element[] { (Element)table.cloneNode(true) }, mergejardata);
          // Runs after setXMLData so that, on a first switch, the rows it reads are the merge
          // rows; it takes file names because merge mode matches by name.
          setClassPath(true);
          pc.setCellEditor(patheditor);
          copy.setEnabled(false);
         }
       }
     });
    usepath.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        if (ie.getStateChange() == ItemEvent.SELECTED) {
          jartable.removeEditor();
          Element table = jarpathdata.createElement("table");
          jtmodel.setXMLData(jarpathdata.getDocumentElement(), new Element[] { (Element)table.cloneNode(true) }, jarpathdata);
          setClassPath(false);
          pc.setCellEditor(null);
          // Copying jars is offered only in path mode.
          copy.setEnabled(true);
         }
       }
     });
    usenone.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        if (ie.getStateChange() == ItemEvent.SELECTED) {
          jartable.removeEditor();
          // Clears the table but leaves classpath and other untouched.
          jtmodel.setXMLData(null, null, null);
          pc.setCellEditor(null);
         }
       }
     });

    GridBagLayout execgrid = new GridBagLayout();
    GridBagConstraints execgridc = new GridBagConstraints();
    execgridc.insets = new Insets(2, 2, 2, 2);
    execgridc.anchor = GridBagConstraints.LINE_START;
    execgridc.gridwidth = GridBagConstraints.REMAINDER;
    execgridc.weightx = 1.0;
    execgridc.fill = GridBagConstraints.HORIZONTAL;
    execgrid.setConstraints(selfhelp, execgridc);
    execgrid.setConstraints(usemerge, execgridc);
    execgrid.setConstraints(usepath, execgridc);
    execgrid.setConstraints(copy, execgridc);
    // GridBagLayout keeps its own copy of the constraints on each setConstraints call, so the
    // vertical weight and full fill apply only to the table, which takes the spare height. usenone
    // is never added, so it serves only to clear the mode.
    execgridc.weighty = 1.0;
    execgridc.fill = GridBagConstraints.BOTH;
    execgrid.setConstraints(jspjartable, execgridc);
    setLayout(execgrid);
    add(selfhelp);
    add(usemerge);
    add(usepath);
    add(copy);
    add(jspjartable);
  }

  /**
   * When other holds a saved list, classpath and other trade contents, which restores the list of
   * the mode being entered. Otherwise the current list is saved to other, and every row of the
   * newly loaded table becomes enabled. For example, in path mode with classpath [a.jar] and other
   * empty, switching to merge gives other [a.jar] and classpath set to every merge row's file
   * name; switching back swaps them again.
   */
  void setClassPath(boolean useMerge) {
    if (other.size() > 0) {
      ArrayList<String> temp = new ArrayList<String>(classpath);
      classpath.clear();
      classpath.addAll(other);
      other.clear();
      other.addAll(temp);
     }
    else {
      other.addAll(classpath);
      String[] jarpath = new String[jtmodel.getRowCount()];
      for (int i = 0; i < jtmodel.getRowCount(); i++) {
        if (useMerge == true) {
          jarpath[i] = (new File((String)jtmodel.getValueAt(i, 1))).getName();
         }
        else {
          jarpath[i] = (String)jtmodel.getValueAt(i, 1);
         }
       }
      classpath.clear();
      classpath.addAll(Arrays.asList(jarpath));
     }
  }

  void setExecutableOptions(File exejar) {
    classpath.clear();
    other.clear();
    // Clears the table before the manifest decides the mode; unticking selfhelp fires no mode
    // change, since its listener acts only on selection.
    usenone.setSelected(true);
    if (exejar == null) {
      selfhelp.setSelected(false);
      return;
     }

    InputStream inputstream = null;
    try {
      // exejar is treated as an unpacked folder, so the manifest is read as a plain file inside
      // it.
      File manifest = new File(exejar, "META-INF/MANIFEST.MF");
      inputstream = new BufferedInputStream(new FileInputStream(manifest));
      Manifest mf = new Manifest(inputstream);
      Attributes atts = mf.getMainAttributes();
      String helpsetname = atts.getValue("Helpset");
      if (helpsetname != null) {
        selfhelp.setSelected(true);
        File embedded = new File(exejar, "SolleNix/Custom/EmbeddedClassLoader.class");
        // The presence of the embedded loader class marks a merged build; without it, the jar is
        // taken to use path mode.
        if (embedded.exists() == true) {
          usemerge.setSelected(true);
         }
        else {
          usepath.setSelected(true);
         }
        // Cleared again because selecting a mode above runs setClassPath, which fills classpath
        // from the table; the manifest's Class-Path must replace that. "jhall.jar extra.jar"
        // becomes the two entries jhall.jar and extra.jar.
        classpath.clear();
        String ecp = atts.getValue(Attributes.Name.CLASS_PATH);
        if (ecp != null && ecp.length() != 0) {
          classpath.addAll(Arrays.asList(ecp.split(" ")));
         }
        // In path mode, manifest entries missing from the table are appended as new rows. For
        // example, extra.jar gets its own row and shows as ticked because it is in classpath.
        // Merge mode adds no rows, since its entries are bare names.
        if (embedded.exists() == false) {
          ArrayList<String> temp = new ArrayList<String>(classpath);
          for (int i = 0; i < jtmodel.getRowCount(); i++) {
            Object tableval = jtmodel.getValueAt(i, 1);
            if (temp.contains(tableval) == true) {
              temp.remove(tableval);
             }
           }
          for (Iterator iter = temp.iterator(); iter.hasNext(); ) {
            jtmodel.addRow();
            jtmodel.setValueAt(iter.next(), jtmodel.getRowCount() - 1, 1);
           }
         }
       }
      else {
        selfhelp.setSelected(false);
        usenone.setSelected(true);
       }
     }
    catch (IOException ioe) {
      // A missing or unreadable manifest counts as a jar with no self help.
      selfhelp.setSelected(false);
      usenone.setSelected(true);
     }
    finally {
      try {
        // Catching Exception also covers a stream that was never opened and is still null.
        inputstream.close();
       }
      catch (Exception e) { }
     }
  }

}
