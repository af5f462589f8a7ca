/*
 * Writes debug-level log lines through android.util.Log, but only while the static enabled flag is
 * true.
 */
package com.lanlador.paysdk.framework.log;

import android.util.Log;

/**
 * 调试日志
 */
public class DebugLog {

	public static boolean enabled = true;

	public static void d(String tag, Object msg) {
		if (enabled) {
			// String.valueOf turns a null msg into the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}
}
