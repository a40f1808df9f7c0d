/*
 * Writes messages to the Android log under one fixed tag, but only when the caller passes tag 21;
 * calls with any other tag are dropped.
 */
package com.rallator.sdk.tools;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "xdsy_3.3.0";
	private static final boolean isDebug = false;

	public static void e(int sdkTag, String msg) {
		if (sdkTag == 21) {
			Log.e(TAG, msg);
		}
	}

	public static void i(int sdkTag, String msg) {
		if (sdkTag == 21) {
			Log.i(TAG, msg);
		}
	}

	public static void w(int sdkTag, String msg) {
		if (sdkTag == 21) {
			Log.w(TAG, msg);
		}
	}
}
