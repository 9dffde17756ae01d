/*
 * Stand-in for the Localytics analytics SDK (not served by any registry): a session that only
 * logs what the app would record and upload.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

public class LocalyticsSession {
	private static final String TAG = "Localytics";
	private boolean open;

	public LocalyticsSession(Context context, String appKey) {
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	public void upload() {
		Log.v(TAG, "upload");
	}

	public void tagScreen(String screen) {
		Log.v(TAG, "screen: " + screen + (open ? "" : " (session closed)"));
	}

	public void tagEvent(String event) {
		Log.v(TAG, "event: " + event + (open ? "" : " (session closed)"));
	}
}
