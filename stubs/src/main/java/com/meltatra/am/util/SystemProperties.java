/* Stand-in for the OpenAM server's API: settings read from the JVM's system properties. */
package com.meltatra.am.util;

public class SystemProperties {

	public static String get(String key) {
		return System.getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static boolean getAsBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	/** Sets a default: a property that is already set keeps its value. */
	public static void initializeProperties(String key, String value) {
		if (System.getProperty(key) == null && value != null)
			System.setProperty(key, value);
	}
}
