/*
 * Chooses and caches one Config from the Runmode property: file, tm or insta, matched
 * case-insensitively, with an unset value meaning file.
 */
package com.welmerix.rubix.configuration;

public class ConfigFactory {

	private static Config config;

	public static Config getInstance() {
		int mode = mode();
		if (config == null)
			if (mode == 1)
				config = FileConfiguration.getInstance();
			else if (mode == 2)
				config = TMConfiguration.getInstance();
			else if (mode == 3)
			  config = InstaConfiguration.getInstance();
		return config;
	}

	private static int mode() {
    String runModeStr = RubixProperties.Runmode.getValue();
    if (runModeStr == null) {
      return 1;
    }
    else if (runModeStr.equalsIgnoreCase("file")) {
      return 1;
    }
    else if (runModeStr.equalsIgnoreCase("tm")) {
      return 2;
    }
    //instaconfig file
    else if (runModeStr.equalsIgnoreCase("insta")) {
      return 3;
    }
    // Any other value gives 0, which matches no branch, so getInstance returns null and tries
    // again on the next call.
    return 0;
	}

}
