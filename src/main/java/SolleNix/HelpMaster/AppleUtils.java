/*
 * Builds one menu bar, shared by every HelpMaster frame, that holds a Windows menu listing each
 * open frame plus an item that opens a new one. setApple creates the bar and the menu and
 * registers the first frame through createEntry. Each frame made from the menu is registered the
 * same way, with the same JMenu and JMenuBar. createEntry keeps each entry's label in step with
 * its frame's title, drops the entry when the frame closes, and moves the shared bar onto
 * whichever frame becomes active.
 */
package SolleNix.HelpMaster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class AppleUtils {

  /**
   * Adds one menu entry that brings hm's frame to the front, and ties the entry's lifetime to that
   * frame.
   */
  static void createEntry(final HelpMaster hm, final JMenu windows, final JMenuBar appmenu) {
   final JMenuItem newentry = new JMenuItem(hm.appframe.getTitle());
   newentry.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ae) {
      hm.appframe.setVisible(true);
     }
    });
   windows.add(newentry);
   MenuListener ttl = new MenuListener() {
     public void menuCanceled(MenuEvent me) { }
     public void menuDeselected(MenuEvent me) { }
     // The label is refreshed each time the menu opens, so a title changed after registration is
     // still shown correctly.
     public void menuSelected(MenuEvent me) {
      newentry.setText(hm.appframe.getTitle());
     }
    };
   windows.addMenuListener(ttl);
   hm.appframe.addWindowListener(new WindowAdapter() {
     public void windowClosed(WindowEvent we) {
      windows.remove(newentry);
      // The title listener must go too, or it would keep reading the title of a closed frame on
      // every menu open.
      windows.removeMenuListener(ttl);
     }
     public void windowActivated(WindowEvent we) {
      // A Swing component sits in one container at a time, so the active frame takes the bar from
      // whichever frame held it before.
      hm.appframe.setJMenuBar(appmenu);
      appmenu.updateUI();
     }
    });
  }

  static void setApple(final HelpMaster hm) {
   JMenuBar appmenu = new JMenuBar();
   final JMenu windows = new JMenu(hm.resourcemanager.getString("windows"));
   JMenuItem newwind = new JMenuItem(hm.resourcemanager.getString("newwindow"));
   newwind.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ae) {
      HelpMaster nhm = new HelpMaster();
      createEntry(nhm, windows, appmenu);
     }
    });
   windows.add(newwind);
   createEntry(hm, windows, appmenu);
   appmenu.add(windows);
   hm.appframe.setJMenuBar(appmenu);
  }

}
