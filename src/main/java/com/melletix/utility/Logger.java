package com.melletix.utility;

import android.util.Log;

/**
 * Static log helper. Callers pass 0 for progress messages and 10 for errors; any level of 10 or
 * more is written as an error, anything lower as a debug line.
 */
public class Logger {

	/**
	 * Every line carries this one tag, whatever class logs it.
	 */
	private static String TAG = "Logger";

	private static final int ERROR_LEVEL = 10;

	public static void log(String message, int level) {
		// Callers often pass an exception's message, which can be null.
		String text = String.valueOf(message);
		// A level above 10 is still written as an error, not dropped.
		if (level >= ERROR_LEVEL) {
			Log.e(TAG, text);
		} else {
			Log.d(TAG, text);
		}
	}
}
