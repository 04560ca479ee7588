package org.selvarix.eca.common.util;

/**
 * Logs the messages of the language processors, each as a line on standard output.
 */
public class Logger {

	public Logger() {
	}

	public void log(String message) {
		System.out.println(message);
	}
}
