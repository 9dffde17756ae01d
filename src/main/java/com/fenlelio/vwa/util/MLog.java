/*
 * Wraps android.util.Log so that every call is dropped unless the static enableLog flag is true.
 * The flag is read on each call, so setting it at run time takes effect from the next message.
 */
package com.fenlelio.vwa.util;

import android.util.Log;

/**
 * The app's switchable logger: each call goes to android.util.Log only while enableLog is true.
 */
public class MLog {
	public static boolean enableLog = false;

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text null before it reaches Log.
		if (enableLog) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (enableLog) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (enableLog) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (enableLog) Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (enableLog) Log.e(tag, String.valueOf(msg), tr);
	}

	public static void v(String tag, String msg) {
		if (enableLog) Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (enableLog) Log.v(tag, String.valueOf(msg), tr);
	}
}
