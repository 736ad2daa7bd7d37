package com.tortalia.hibox.common;

/**
 * Static logging shortcut for library code that has no tag of its own. Every line goes to
 * android.util.Log under one fixed tag.
 */
public class Log {
	private static final String TAG = "hiBox";

	public static void error(String message) {
		android.util.Log.e(TAG, message);
	}

	public static void error(String message, Throwable throwable) {
		android.util.Log.e(TAG, message, throwable);
	}
}
