/*
 * Writes warnings to the Android log under one fixed tag whenever DEBUG is true.
 */
package com.lorsator.gemstoneLishts_WiFi.util;

import android.util.Log;

public class Logger {
	
	public static final Boolean DEBUG = true;
	public static final String TAG = "followspot";

	public static void w(String msg) {
		if (DEBUG) {
			Log.w(TAG, msg);
		}  
	}
}
