package com.welmerix.rubix.util;

import com.welmerix.rubix.configuration.RubixProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches this machine's JConsoleServlet for the shutdown and rebalance MBeans: the redirect
 * ports it is served on, and the call of one of its URLs.
 */
public class RubixJConsoleUtil {

	/**
	 * The ports of jconsole.redirect.ports, separated by ';', in the order they are tried.
	 */
	public static List<Integer> getRedirectPorts() {
		List<Integer> redirectPorts = new ArrayList<Integer>();
		for (String port : RubixProperties.JConsoleRedirectPorts.getStringArray(";")) {
			if (!port.trim().isEmpty()) {
				redirectPorts.add(Integer.valueOf(port.trim()));
			}
		}
		return redirectPorts;
	}

	/**
	 * Sends a GET to the URL and returns the body of the answer. An answer other than 200 throws
	 * IOException.
	 */
	public static String invokeURL(String urlString) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		try {
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("URL " + urlString + " answered " + responseCode);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
