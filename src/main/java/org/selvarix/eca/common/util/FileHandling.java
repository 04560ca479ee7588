package org.selvarix.eca.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads local files.
 */
public class FileHandling {

	/**
	 * Gives the file's text (UTF-8), or null when it cannot be read.
	 */
	public static String getStringFromFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
