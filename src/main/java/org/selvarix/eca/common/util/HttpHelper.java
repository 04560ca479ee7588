/*
 * Sends one HTTP request per call through HttpURLConnection. Both get and post go through send,
 * which writes a UTF-8 text/xml body only when content is non-null and then reads the whole reply
 * as UTF-8.
 */
package org.selvarix.eca.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends HTTP requests and gives the response body. An unreachable server or an error status
 * throws a RuntimeException.
 */
public class HttpHelper {

	public static String get(String url) {
		return send(url, "GET", null);
	}

	/**
	 * Sends the content as text/xml in UTF-8.
	 */
	public static String post(String url, String content) {
		return send(url, "POST", content);
	}

	private static String send(String url, String method, String content) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// A null content means no request body, as for get.
			if (content != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(content.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// A status of 400 or more throws before the body is read, and the message carries the
			// status and the URL.
			if (status >= 400) {
				throw new RuntimeException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			// Any I/O failure, such as an unreachable server, surfaces as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
