package com.welmerix.rubix.user.management.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds the logged-in user of the request that the current thread serves (SessionFilter sets it
 * from the HTTP session and recycles it at the end of the request), and masks user names in log
 * text.
 */
public class HttpUtils {

	private static final ThreadLocal<String> LOGIN_INFO = new ThreadLocal<String>();

	private HttpUtils() {
	}

	public static void setLoginInfo(String userName) {
		LOGIN_INFO.set(userName);
	}

	public static String getLoginInfo() {
		return LOGIN_INFO.get();
	}

	public static void recycle() {
		LOGIN_INFO.remove();
	}

	/**
	 * Masks a user name for the logs: the same name always gives the same text, from which the
	 * name can't be read back.
	 */
	public static String encrypt(String userName) {
		if (userName == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(userName.getBytes(StandardCharsets.UTF_8));
			StringBuilder masked = new StringBuilder("user#");
			for (int i = 0; i < 6; i++) {
				masked.append(String.format("%02x", digest[i]));
			}
			return masked.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
