// Stand-in for uStack's UOpts (not served): the application name and settings read from Java system properties.
package com.untzuntz.ustack.main;

public class UOpts {

	private static String appName = "music";

	public static void setAppName(String name) {
		appName = name;
	}

	public static String getAppName() {
		return appName;
	}

	public static String getString(String name) {
		return System.getProperty(name);
	}

	public static String getString(String name, String def) {
		return System.getProperty(name, def);
	}

}
