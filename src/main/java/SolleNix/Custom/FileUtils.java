package SolleNix.Custom;

import java.io.File;
import java.util.Comparator;

/**
 * File helpers.
 */
public class FileUtils {
	
	/**
	 * Orders folders before files, and each group by name, ignoring case.
	 */
	public static Comparator<File> getDirectoriesFirstComparator() {
		return new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
				int c = a.getName().compareToIgnoreCase(b.getName());
				return (c != 0) ? c : a.getName().compareTo(b.getName());
			}
		};
	}
}
