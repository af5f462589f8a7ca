/* Stand-in of the Trendit SDK's LogUtils for this project: the debug switch the driver sets (the stand-in logs nothing). */
package com.trendit.common;

public class LogUtils {

	public static void setDebug(boolean debug) {
	}
}
