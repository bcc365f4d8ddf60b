/*
 * A small replacement, written for this program, for Apple's com.apple.eio.FileManager, which
 * exists only in Apple's Java for macOS. It holds just the method HelpMaster calls, and opens the
 * URL with macOS's "open" command.
 */
package com.apple.eio;

import java.io.IOException;

public class FileManager {
	
	public static void openURL(String url) throws IOException {
		Runtime.getRuntime().exec(new String[] {"open", url});
	}
}
