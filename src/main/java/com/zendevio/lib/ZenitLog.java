/*
 * Writes debug-level log lines, prefixing each tag with a fixed namespace.
 */
package com.zendevio.lib;

import android.util.Log;

public class ZenitLog {
	
	private static final String LOG_PREFIX = "debug.zenit.";

	public static void out(String tag, String message){
		Log.d(LOG_PREFIX + tag, message);
	}
}
