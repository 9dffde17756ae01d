/*
 * Stand-in for the Crashlytics crash reporter (not served by any registry): it reports nothing
 * and writes its log calls to the host's log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
	private Crashlytics() {
	}

	public static void start(Context context) {
		Log.v("Crashlytics", "started");
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}
}
