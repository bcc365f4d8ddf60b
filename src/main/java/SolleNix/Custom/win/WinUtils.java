package SolleNix.Custom.win;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for Windows, reading file associations through reg.exe.
 */
public class WinUtils {
	
	/**
	 * The command that the verb (such as "open") runs for files with the extension (".txt"), or
	 * null when there is none. Its environment variables are expanded.
	 */
	public static String getFileAssociation(String extension, String verb) throws IOException {
		String type = queryDefault("HKCR\\" + extension);
		if (type == null) return null;
		String command = queryDefault("HKCR\\" + type + "\\shell\\" + verb + "\\command");
		return (command == null) ? null : expand(command);
	}
	
	/**
	 * Puts the value of each environment variable (%SystemRoot%) into the command, as Windows
	 * does for an expandable registry value; an unknown name stays as it is.
	 */
	static String expand(String command) {
		Matcher m = Pattern.compile("%([^%\\s\"]+)%").matcher(command);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = System.getenv(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement((value == null) ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * The default value of a registry key, or null.
	 */
	static String queryDefault(String key) throws IOException {
		Process p = Runtime.getRuntime().exec(new String[] {"reg", "query", key, "/ve"});
		String value = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				int i = line.indexOf("REG_");
				if (i == -1) continue;
				int start = line.indexOf(' ', i);
				if (start != -1) value = line.substring(start).trim();
			}
		}
		return ((value == null) || (value.length() == 0)) ? null : value;
	}
	
	/**
	 * Puts the path into an association's command: %1 and %L stand for the path, %2 to %9 for the
	 * further arguments and %* for all of them (args may be null).
	 */
	public static String substituteWinArgs(String command, String path, String[] args) {
		if (args == null) args = new String[0];
		StringBuilder all = new StringBuilder();
		for (String a : args) all.append((all.length() == 0) ? "" : " ").append(a);
		String s = command.replace("%1", path).replace("%L", path).replace("%l", path).replace("%*", all.toString());
		for (int i = 2; i <= 9; i++) s = s.replace("%" + i, (i - 2 < args.length) ? args[i - 2] : "");
		return s;
	}
}
