/*
 * Sends every error to the log under one tag.
 */
package com.wellaren.util;

import android.util.Log;

/** Writes the app's errors to logcat. */
public final class Logger {
	private static final String TAG = "Forum";

	private Logger() {
	}

	public static void log(Throwable ex) {
		// String.valueOf turns a missing message into the text "null", so the log line always has
		// one.
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}
}
