/* Stand-in of the Trendit SDK's LogUtils for this project: only the debug switch the driver sets. */
package com.trendit.common;

public class LogUtils {

	private static boolean debug;

	public static void setDebug(boolean debug) {
		LogUtils.debug = debug;
	}

	public static boolean isDebug() {
		return debug;
	}
}
