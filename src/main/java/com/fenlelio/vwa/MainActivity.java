/*
 * Shows a splash layout with the action bar hidden and, 2000 ms after each resume, starts
 * HomeActivity and finishes itself. The delayed switch is a Runnable posted on a Handler in
 * onResume and removed in onStop, so leaving the screen before the delay ends cancels the switch.
 * The startup log line includes the app version read from the package manager.
 */
package com.fenlelio.vwa;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;

import com.crashlytics.android.Crashlytics;
import com.fenlelio.vwa.util.MLog;

public class MainActivity extends BaseActivity {
	private static final int SPLASH_DELAY = 2000;
	private Handler messageHandler = new Handler();
	private Runnable timeoutRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MLog.enableLog = false;
		Time now = new Time();
		now.setToNow();
		MLog.d("MLog", "-----------------------------------------");
		MLog.d("MLog", "----- " + getString(R.string.title) + " v" + getApplicationVersionName() + " started at "
				+ now.format("%H.%M.%S") + " -----");
		Crashlytics.start(this);
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		assert actionBar != null;
		actionBar.hide();

		setContentView(R.layout.splash);
	}

	@Override
	protected void onResume() {
		super.onResume();
		enqueueSplashTimeout();
	}

	@Override
	protected void onStop() {
		// Flush the handler
		messageHandler.removeCallbacks(timeoutRunnable);
		super.onStop();
	}

	// Give splash at least 2 seconds before going on
	private void enqueueSplashTimeout() {
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				replaceWithHomeActivity();
			}
		};
		// Posting on resume rather than create restarts the full 2000 ms wait whenever the splash
		// comes back to the foreground after onStop removed the earlier post.
		messageHandler.postDelayed(timeoutRunnable, SPLASH_DELAY);
	}

	private void replaceWithHomeActivity() {
		// flush any messages
		messageHandler.removeCallbacks(timeoutRunnable);
		
		startActivity(new Intent(this, HomeActivity.class));
		// Finishing removes the splash from the back stack, so pressing back in HomeActivity does
		// not return to it.
		finish();
	}

	/**
	 * Get application version name
	 * 
	 * @return String version xxxx
	 */
	public String getApplicationVersionName() {
		// This fallback is returned when the package lookup throws.
		String result = "0.0.0";

		PackageManager pm = getPackageManager();
		PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(this.getPackageName(), 0);
			result = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			MLog.d("MLog", "getApplicationVersionName puked: " + ex.getMessage());
		} catch (Exception e) {
			MLog.d("MLog", "getApplicationVersionName general exception: " + e.getMessage());
		}
		return result;
	}

}
