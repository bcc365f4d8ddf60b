package SolleNix.HelpMaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the main class that loading and editing rest on.
 */
class RulesTest {
	@TempDir Path tmp;
	HelpMaster hm;

	@BeforeEach void start() {
		System.setProperty("java.io.tmpdir", tmp.resolve("temp").toString());
		tmp.resolve("temp").toFile().mkdirs();
		hm = UI.start(tmp.resolve("home").toFile());
	}

	@AfterEach void close() {
		UI.closeAll();
	}

	/**
	 * Autofix quotes unquoted values up to a space, "/>" or ">", and parts quoted values that touch.
	 */
	@Test void autofixRepairsEveryTag() throws Exception {
		File f = tmp.resolve("toc.xml").toFile();
		Files.writeString(f.toPath(), "<toc version=2.0><tocitem text=\"a\"target=intro expand=true/><tocitem text='b' target=usage></tocitem></toc>");
		hm.autoFix(f, null);
		assertEquals("<toc version=\"2.0\"><tocitem text=\"a\" target=\"intro\" expand=\"true\"/><tocitem text='b' target=\"usage\"></tocitem></toc>", Files.readString(f.toPath()));
		hm.db.parse(f);
	}

	/**
	 * A path gets one map id, derived from it; an unknown target is taken for a path.
	 */
	@Test void mapIdsAreMadeOnce() {
		UI.edt(() -> {
			assertEquals("html_a_html", hm.getMapTarget("html/a.html"));
			assertEquals("html_a_html", hm.getMapTarget("html/a.html"));
			assertEquals("html_a_html", hm.getMapTarget("html_a_html"));
			assertEquals("html/a.html", hm.getMapURL("html_a_html"));
			assertEquals("img/b.gif", hm.getMapURL("img/b.gif"));
			assertEquals(2, hm.map.mapmodel.getRowCount());
			assertEquals("img_b_gif", hm.map.mapmodel.getValueAt(1, 2));
		});
	}

	/**
	 * Entries of a jar project that lead out of its folder are not unpacked.
	 */
	@Test void jarEntriesStayInTheirFolder() throws Exception {
		File jar = tmp.resolve("jars/evil.jar").toFile();
		jar.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar))) {
			for (String name : new String[] {"../outside.txt", "inside.txt"}) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(1);
				zos.closeEntry();
			}
		}
		UI.open(hm, jar);
		assertTrue(tmp.resolve("temp/evil.jar/inside.txt").toFile().isFile());
		assertFalse(tmp.resolve("temp/outside.txt").toFile().exists());
	}

	/**
	 * A jar that is checked stays checked when its path changes, in either mode.
	 */
	@Test void changedJarPathStaysChecked() {
		for (javax.swing.JRadioButton mode : new javax.swing.JRadioButton[] {hm.exp.usemerge, hm.exp.usepath}) {
			UI.edt(() -> {
				mode.doClick();
				hm.exp.jtmodel.setValueAt("/opt/lib/other.jar", 0, 1);
				assertEquals(Boolean.TRUE, hm.exp.jtmodel.getValueAt(0, 0));
			});
		}
	}
}
