/*
 * Checks the helper classes' rules with JUnit 5: paths and extension patterns, XML prefs, language
 * and icon sets, drop row parts, file transfers and Windows arguments. Each test builds its files
 * in a fresh folder from @TempDir.
 */
package SolleNix.Custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the program's jobs rest on in its helper classes.
 */
class CustomTest {
	@TempDir Path tmp;

	@Test void relativePaths() {
		File base = tmp.resolve("foo").toFile();
		// The path is normalized before the prefix test: base/a/../a/b.html becomes base/a/b.html,
		// and cutting off base plus its separator leaves a/b.html in the platform's form.
		assertEquals("a" + File.separator + "b.html", SolleNixUtils.getRelativePath(base, new File(base, "a/../a/b.html")));
		assertEquals("", SolleNixUtils.getRelativePath(base, base));
		// A sibling whose name starts with the base's is not under it.
		assertNull(SolleNixUtils.getRelativePath(base, tmp.resolve("foobar/x.html").toFile()));
		assertNull(SolleNixUtils.getRelativePath(base, null));
	}

	@Test void extensionsLongestFirst() {
		// Each dot starts a pattern: in help.tar.gz the dots at index 4 and 8 give *.tar.gz, then
		// *.gz.
		assertArrayEquals(new String[] {"*.tar.gz", "*.gz"}, SolleNixUtils.extractExtensions("help.tar.gz"));
		assertArrayEquals(new String[0], SolleNixUtils.extractExtensions("README"));
	}

	@Test void prefsAreKeptAndFallBack() {
		File f = tmp.resolve("data/app.prefs").toFile();
		XMLPrefs p = new XMLPrefs(f);
		p.put("windowstate", "6");
		p.putBoolean("copyjars", true);
		p.put("x", "not a number");
		p.put("gone", "1");
		// Putting null removes the key, so the reloaded prefs give the default.
		p.put("gone", null);
		p.save();
		// A fresh instance reads the file back, so these checks see what save wrote, not values
		// held in memory.
		XMLPrefs q = new XMLPrefs(f);
		assertEquals(6, q.getInt("windowstate", 0));
		assertEquals(true, q.getBoolean("copyjars", false));
		// The stored text fails Integer.parseInt, so the default 7 comes back.
		assertEquals(7, q.getInt("x", 7));
		assertNull(q.get("gone", null));
		// This holds only where os.name starts neither with win (with APPDATA set) nor with mac os
		// x, as those take another base folder.
		assertEquals(new File(System.getProperty("user.home"), ".local/share/SolleNix/HelpMaster/HelpMaster.prefs"), XMLPrefs.getDataPath(null, "SolleNix/HelpMaster", "HelpMaster.prefs"));
	}

	@Test void languageFilesFallBackAndAreOffered() throws IOException {
		File folder = tmp.toFile();
		Files.writeString(new File(folder, "messages.properties").toPath(), "ready=Ready\nnoxml=No {0} data\n");
		Files.writeString(new File(folder, "messages_de.properties").toPath(), "ready=Fertig\n", java.nio.charset.StandardCharsets.UTF_8);
		// de_AT has no file of its own; the test expects the de file and de as the selected
		// locale, the base file for keys de lacks, the key itself for an unknown key, and one
		// action per locale that switches to it.
		I18NManager m = new I18NManager("messages", folder, "de_AT");
		assertEquals("Fertig", m.getString("ready"));
		assertEquals("No index data", m.format("noxml", new String[] {"index"}));
		assertEquals("unknown", m.getString("unknown"));
		assertEquals("de", m.getSelectedLocale().toString());
		Action[] locales = m.getAvailableLocales();
		assertEquals("[en, de]", java.util.Arrays.toString(locales));
		locales[0].actionPerformed(null);
		assertEquals("en", m.getSelectedLocale().toString());
	}

	@Test void iconsPaintFromTheSelectedSet() throws IOException {
		assertThrows(IOException.class, () -> new IconSetManager(tmp.toFile(), null, null, null));
		// getClassDirectory needs HelpMaster loaded from a class folder, with the default art
		// beside it under icons/default.
		File source = new File(SolleNixUtils.getClassDirectory(SolleNix.HelpMaster.HelpMaster.class), "icons/default/go-up.png");
		for (String set : new String[] {"big", "small"}) {
			tmp.resolve(set).toFile().mkdirs();
		}
		Files.copy(source.toPath(), tmp.resolve("big/go-up.png"));
		// No set is named missing, and big is expected in its place.
		IconSetManager m = new IconSetManager(tmp.toFile(), null, "missing", null);
		assertEquals("big", m.getSelectedIconSet());
		Icon icon = m.createIcon("go-up");
		assertEquals(22, icon.getIconWidth());
		// The icon made before the switch is expected to follow the selected set, so its width
		// drops to 0 below.
		m.getAvailableIcons()[1].actionPerformed(null);
		assertEquals("small", m.getSelectedIconSet());
		// The set without the art gives a blank icon.
		assertEquals(0, icon.getIconWidth());
		assertEquals(16, m.createIcon("go-up", 16).getIconWidth());
	}

	@Test void dropPartsOfARow() {
		Rectangle row = new Rectangle(0, 40, 100, 20);
		// The row spans y 40 to 59 and a quarter is 5: y 44 is below 45, y 56 is at or past 55,
		// and y 50 lies between.
		assertEquals(-1, TransferHandler2.DragOverlay.isIn(new Point(5, 44), row));
		assertEquals(0, TransferHandler2.DragOverlay.isIn(new Point(5, 50), row));
		assertEquals(1, TransferHandler2.DragOverlay.isIn(new Point(5, 56), row));
	}

	/**
	 * A skipped file counts as done and stays as it was; a folder is never copied into itself.
	 */
	@Test void transfersSkipAndRefuseLoops() throws IOException {
		File folder = tmp.resolve("project").toFile();
		File sub = new File(folder, "sub");
		sub.mkdirs();
		Files.writeString(new File(folder, "a.html").toPath(), "new");
		Files.writeString(new File(sub, "a.html").toPath(), "old");
		FileTree tree = new FileTree(folder, null, FileUtils.getDirectoriesFirstComparator(), true);
		List<String> events = new ArrayList<>();
		tree.addTransferListener(new FileTree.FileTransferListener() {
			public void transferStarted(FileTree.FileTransferEvent e) {
				// Any transfer onto an existing file is aborted, which skips a.html, as sub
				// already holds one.
				if (e.getDestination().exists()) throw new FileTree.AbortTransferException();
			}
			public void transferStopped(FileTree.FileTransferEvent e) {
				events.add(e.getSource().getName() + " " + e.getType() + " " + e.getMore() + " " + e.getSuccess());
			}
		});
		tree.copyFiles(sub, new File[] {new File(folder, "a.html"), folder});
		// Only the skipped file reports back; the folder, parent of the destination, gives no
		// event.
		assertEquals(List.of("a.html 2 false true"), events);
		assertEquals("old", Files.readString(new File(sub, "a.html").toPath()));
		assertEquals(1, sub.list().length);
	}

	@Test void windowsArguments() {
		// With null args, %1 takes the path and %* the empty list, leaving the space before it at
		// the end.
		assertEquals("\"C:\\edit.exe\" \"C:\\h\\a.html\" ", SolleNix.Custom.win.WinUtils.substituteWinArgs("\"C:\\edit.exe\" \"%1\" %*", "C:\\h\\a.html", null));
	}
}
