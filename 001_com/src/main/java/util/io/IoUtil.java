/*
 * Shared constants for the newline and the platform's path separator.
 */
package util.io;

import java.io.File;

public class IoUtil {
	public static final String NEW_LINE = "\n";
	public static final String PATH_SEPARATOR = File.separatorChar + "";

}
