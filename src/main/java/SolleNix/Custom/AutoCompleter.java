package SolleNix.Custom;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Offers words for a text field in a list below it while the user types. Up and Down move in the
 * list, Enter or a click puts the chosen word in the field, Escape closes the list.
 */
public abstract class AutoCompleter {
	protected JTextComponent field;
	protected Window parent;
	boolean immutable;
	String[] words;
	JList<String> list = new JList<String>();
	Popup popup;
	
	/**
	 * parent is the top-level window of the field, used while the field is in none.
	 */
	public AutoCompleter(JTextComponent field, Window parent) {
		this.field = field;
		this.parent = parent;
		list.setFocusable(false);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int i = list.locationToIndex(e.getPoint());
				if (i != -1) {
					list.setSelectedIndex(i);
					accept();
				}
			}
		});
		final KeyAdapter keys = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!isPopupVisible()) return;
				int i = list.getSelectedIndex();
				switch (e.getKeyCode()) {
					case KeyEvent.VK_DOWN:
						select(Math.min(i + 1, list.getModel().getSize() - 1));
						e.consume();
						break;
					case KeyEvent.VK_UP:
						select(Math.max(i - 1, 0));
						e.consume();
						break;
					case KeyEvent.VK_ENTER:
						if (i != -1) {
							accept();
							e.consume();
						}
						break;
					case KeyEvent.VK_ESCAPE:
						hidePopup();
						e.consume();
						break;
				}
			}
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if ((c == KeyEvent.CHAR_UNDEFINED) || (c == '\n') || (c == 27) || e.isControlDown()) return;
				// After the field has handled the key, so the text and caret are up to date.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						update();
					}
				});
			}
		};
		field.addKeyListener(keys);
		// A table that edits in the field hands it the keys typed into the cell, but not to its
		// key listeners, so the table gets the same listener. The list closes when the field
		// leaves the table.
		field.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				Container table = field.getParent();
				if (table == null) hidePopup();
				else if ((table instanceof JTable) && !Arrays.asList(table.getKeyListeners()).contains(keys)) table.addKeyListener(keys);
			}
		});
		field.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				hidePopup();
			}
		});
	}
	
	/**
	 * The words to offer for the text with the caret at caret.
	 */
	public abstract String[] getWordMatches(String text, int caret);
	
	/**
	 * The index of the word to select first, or -1 for none: here the first word that starts
	 * with the text before the caret.
	 */
	public int getWordSelection(String[] matches, String text, int caret) {
		String prefix = text.substring(0, caret);
		for (int i = 0; i < matches.length; i++) {
			if (matches[i].startsWith(prefix)) return i;
		}
		return -1;
	}
	
	/**
	 * true: the word list does not change with the text, so it is asked for only once.
	 */
	public void setImmutable(boolean immutable) {
		this.immutable = immutable;
		words = null;
	}
	
	/**
	 * Shows the words for the field's text now, or hides the list when there are none.
	 */
	void update() {
		if (!field.isShowing()) return;
		String text = field.getText();
		int caret = Math.min(field.getCaretPosition(), text.length());
		if (!immutable || (words == null)) words = getWordMatches(text, caret);
		if ((words == null) || (words.length == 0)) {
			hidePopup();
			return;
		}
		list.setListData(words);
		list.setVisibleRowCount(Math.min(words.length, 8));
		// Rows take the height of a line of text, not that of the first word, which may be empty.
		list.setFixedCellHeight(list.getCellRenderer().getListCellRendererComponent(list, " ", 0, false, false).getPreferredSize().height);
		select(getWordSelection(words, text, caret));
		hidePopup();
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(Math.max(field.getWidth(), scroll.getPreferredSize().width), scroll.getPreferredSize().height));
		Point p = field.getLocationOnScreen();
		Window owner = SwingUtilities.getWindowAncestor(field);
		popup = PopupFactory.getSharedInstance().getPopup((owner != null) ? owner : parent, scroll, p.x, p.y + field.getHeight());
		popup.show();
	}
	
	void select(int i) {
		if (i < 0) {
			list.clearSelection();
		} else {
			list.setSelectedIndex(i);
			list.ensureIndexIsVisible(i);
		}
	}
	
	boolean isPopupVisible() {
		return popup != null;
	}
	
	void hidePopup() {
		if (popup != null) popup.hide();
		popup = null;
	}
	
	/**
	 * Puts the selected word in the field and closes the list.
	 */
	void accept() {
		String word = list.getSelectedValue();
		hidePopup();
		if (word != null) field.setText(word);
	}
}
