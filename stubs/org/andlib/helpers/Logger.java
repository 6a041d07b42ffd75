/*
 * Stand-in for the maker's own helper library (org.andlib), which no registry serves:
 * only the calls this app makes, written to android.util.Log.
 */
package org.andlib.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Logger {
	private static final String TAG = "DropSpace";
	private static boolean enabled = true;

	/**
	 * Stops all logging when the app is not debuggable.
	 */
	public static void doNotLogUnlessDebuggable(Context context) {
		enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void v(String message) {
		v(TAG, message);
	}

	public static void v(String tag, String message) {
		if (enabled) Log.v(tag, message);
	}

	public static void i(String message) {
		if (enabled) Log.i(TAG, message);
	}

	public static void e(String message) {
		if (enabled) Log.e(TAG, message);
	}
}
