/*
 * Stand-in for org.jvnet.libpam.PAM of the patched PAM library (which can't be had). Instead of the
 * machine's PAM service it checks two local files of the service, in the directory the system
 * property "libpam.dir" names (default stubs/pam under the working directory):
 *   <service>.users      lines "userName:SHA-256 hex of the password"
 *   <service>.artifacts  lines "artifactId:issuerId:userName"
 * Blank lines and lines starting with '#' are skipped. It refuses whatever these files don't hold,
 * with PAM's codes: PAM_AUTH_ERR for an unknown user, wrong password or unknown artifact,
 * PAM_PERM_DENIED for an artifact issued to another issuer, PAM_MODULE_UNKNOWN for a service
 * without files, -1 for a file that can't be read. It creates no users, artifacts or keys.
 */
package org.jvnet.libpam;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PAM {

	public static final int PAM_PERM_DENIED = 6;
	public static final int PAM_AUTH_ERR = 7;
	public static final int PAM_MODULE_UNKNOWN = 28;

	private final String serviceName;

	public PAM(String serviceName) throws PAMException {
		this.serviceName = serviceName;
	}

	/**
	 * Signs a user in with a password.
	 */
	public UnixUser authenticate(String userName, String password) throws PAMException {
		String passwordHash = sha256Hex(password == null ? "" : password);
		for (String[] fields : read("users", 2)) {
			if (fields[0].equals(userName)) {
				if (fields[1].equalsIgnoreCase(passwordHash)) {
					return new UnixUser(userName);
				}
				break;
			}
		}
		throw new PAMException("Authentication failure for user " + userName, PAM_AUTH_ERR);
	}

	/**
	 * Signs a user in with an SSO artifact issued to the given issuer and gives the user's name.
	 * The flag of the real library is not used by this stand-in.
	 */
	public String authenticate(String artifactId, String issuerId, boolean flag) throws PAMException {
		for (String[] fields : read("artifacts", 3)) {
			if (fields[0].equals(artifactId)) {
				if (!fields[1].equals(issuerId)) {
					throw new PAMException("Artifact " + artifactId + " was not issued to " + issuerId, PAM_PERM_DENIED);
				}
				return fields[2];
			}
		}
		throw new PAMException("Unknown artifact " + artifactId, PAM_AUTH_ERR);
	}

	/**
	 * Releases the handle. This stand-in holds no native resources.
	 */
	public void dispose() {
	}

	private List<String[]> read(String kind, int fieldCount) throws PAMException {
		File file = new File(System.getProperty("libpam.dir", "stubs/pam"), serviceName + "." + kind);
		if (!file.isFile()) {
			throw new PAMException("No PAM " + kind + " file for service " + serviceName, PAM_MODULE_UNKNOWN);
		}
		List<String[]> entries = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(":", fieldCount);
				if (fields.length == fieldCount) {
					entries.add(fields);
				}
			}
		} catch (IOException e) {
			throw new PAMException("Cannot read " + file, -1, e);
		}
		return entries;
	}

	private static String sha256Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
