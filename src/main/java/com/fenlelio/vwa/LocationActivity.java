package com.fenlelio.vwa;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.fenlelio.vwa.util.MLog;

/**
 * Location state is static, so every subclass instance shares the last fix, its timestamp and its
 * provider. The client connects on each start and disconnects on each stop.
 */
public abstract class LocationActivity extends BaseActivity
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		BaseActivity.AlertFragmentCallbacks {
	// Each intent request returns an integer as the passed request code.
	protected static final int REQUEST_CODE_RESOLUTION = 1;
	protected static final int REQUEST_CODE_WATCHDOG = 101;

	private static final float MIN_ACCURACY = 25.0f;
	private static final float OKAY_ACCURACY = 50.0f;
	private static final float OUT_OF_RANGE = 1000.0f;
	private static final String PREVIOUS_RESULT_CODE = "previous result code";
	/**
	 * ONE_SECOND * 60 * 20 = 1,200,000 ms.
	 */
	private static final long sTimeUntilStale = ONE_SECOND * 60 * 20; // 20 minutes
	/**
	 * Read by lat_user and lng_user in every activity; flipped by toggleDefaultLocation.
	 */
	public static Boolean sForceDefaultLocation = false;
	private static String sProviderInUse;
	private static Location sReportedLocation;
	private static long sTimeOfReport;
	private static boolean sReceivingUpdates = false;
	public static String STATE = "state";

	private boolean mIsInResolution;
	private static final String KEY_IN_RESOLUTION = "is_in_resolution";
	private int previousResultCode = -1;
	protected boolean mActiveRequests = true;

	// Argument key for the error code passed to the error dialog
	private static final String DIALOG_ACTION_CODE = "dialog_error";

	// Shared network handler
	private static Handler sHandler;
	/**
	 * Only the activity that created the shared handler clears it in onDestroy; later activities
	 * reuse it.
	 */
	private static Activity sHandlerOwner;

	// Google Apis
	private GoogleApiClient mGoogleApiClient;

	// State notes
	protected static final String EXIT_BUTTON_TEXT = "Exit";
	protected static final String RETRY_BUTTON_TEXT = "Retry";
	protected static final String WATCHDOG_RETRY = "Retrying...";
	protected static final String WATCHDOG_STARTING = "No errors";

	// Used to retry requests and show counts if none are received
	private int reportCount;
	private int reportCountLimit;
	private String watchdogState = WATCHDOG_STARTING;
	private Runnable networkWatchdog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make some attempt to maintain state across activities.
		if (savedInstanceState != null) {
			mIsInResolution = savedInstanceState.getBoolean(KEY_IN_RESOLUTION,
					false);
			previousResultCode = savedInstanceState.getInt(
					PREVIOUS_RESULT_CODE, -1);
		}

		// Prepare the handler for networking events
		if (sHandler == null) {
			// Bound to the looper of the creating thread; onCreate runs on the main thread.
			sHandler = new Handler();
			sHandlerOwner = this;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Create a new location client and connect
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		// If the client is connected
		if (mGoogleApiClient != null) {
			// Disconnect the client
			mGoogleApiClient.disconnect();
		}

		// Stops the watchdog firing while the activity is not visible.
		if (sHandler != null && networkWatchdog != null) {
			sHandler.removeCallbacks(networkWatchdog);
			networkWatchdog = null;
		}

		super.onStop();
	}

	/*
	 * Called when the Activity is going into the background. Parts of the UI
	 * may be visible, but the Activity is inactive.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Make some attempt to maintain state across activities.
		outState.putBoolean(KEY_IN_RESOLUTION, mIsInResolution);
		outState.putInt(PREVIOUS_RESULT_CODE, previousResultCode);
	}

	@Override
	protected void onDestroy() {
		// delete handler so it can't linger
		if (sHandlerOwner == this) {
			sHandler = null;
			sHandlerOwner = null;
		}

		// delete the client to release memory
		mGoogleApiClient = null;
		super.onDestroy();
	}

	/**
	 * Keep trying to get connections for location.
	 */
	private void retryConnecting() {
		MLog.d("MLog", "LocationActivity retryConnecting, mIsInResolution = "
				+ mIsInResolution + ", "
				+ (sReportedLocation != null ? sReportedLocation.toString()
						: "object is null"));
		MLog.d("MLog",
				"On UI thread?  "
						+ (Looper.myLooper() == Looper.getMainLooper()));

		mIsInResolution = false;
		if (!mGoogleApiClient.isConnecting()
				&& !mGoogleApiClient.isConnected()) {
			// if not connected and not trying, try to connect again.
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		MLog.d("MLog", "LocationActivity onConnected, mIsInResolution = "
				+ mIsInResolution + ", "
				+ (sReportedLocation != null ? sReportedLocation.toString()
						: "object is null"));
		previousResultCode = 0;
		startLocationFixes(mActiveRequests);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection has been interrupted.
		MLog.i("MLog",
				"GoogleApiClient connection has been suspended, mIsInResolution: "
						+ mIsInResolution);
		MLog.d("MLog",
				"On UI thread?  "
						+ (Looper.myLooper() == Looper.getMainLooper()));
		retryConnecting();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		int statusCode = result.getErrorCode();
		MLog.d("MLog", "GoogleApiClient connection failed: " + result.toString());
		MLog.d("MLog", "-- code " + resultCodeAsString(statusCode));
		MLog.d("MLog", "-- hasResolution: " + result.hasResolution()
				+ ", mIsInResolution: " + mIsInResolution);

		if (!mIsInResolution) {
			if (result.hasResolution()) {
				// ****** Prompt for user to fix the rut we're in ******//
				try {
					// Start an Activity that tries to resolve the error
					mIsInResolution = true;
					// Set before starting so failures reported while the resolution is pending are
					// ignored; cleared again if the intent can't be sent.
					result.startResolutionForResult(this,
							REQUEST_CODE_RESOLUTION);
				} catch (IntentSender.SendIntentException e) {
					mIsInResolution = false;
					// retry and hope fo the best
					retryConnecting();
				}
			} else {
				// The same non-resolvable code twice in a row ends the app. onConnected resets
				// previousResultCode to 0 (SUCCESS), so only consecutive failures match.
				mIsInResolution = false;
				// This has gone beyond what we can handle.
				if (statusCode == previousResultCode) {
					// Suspect there's fundamental issue that ain't gonna be
					// resolved
					previousResultCode = 0;
					finishApp();
				} else {
					previousResultCode = statusCode;
					if (GooglePlayServicesUtil
							.isUserRecoverableError(statusCode)) {
						MLog.d("MLog", "Showing recovery dialog");
						// Lower potential of a resolution loop
						showErrorDialog(result.getErrorCode());
						// Set after showing the dialog so further failures are ignored until
						// onDialogDismissed or onActivityResult clears it.
						mIsInResolution = true;
					} else {
						showPopup(getString(R.string.app_name),
								"This device is not supported.");
					}
				}
			}
		}
	}

	/**
	 * Show an error dialog returned from Google Play services.
	 */
	private void showErrorDialog(int code) {
		// Create a fragment for the error dialog
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();

		// Pass the activity to the resulting fragment
		dialogFragment.setContext(this);

		Bundle args = new Bundle();
		args.putInt(DIALOG_ACTION_CODE, code);
		dialogFragment.setArguments(args);

		dialogFragment.setCancelable(false);
		// Show the error dialog in the DialogFragment
		dialogFragment.show(getFragmentManager(), "errordialog");
	}

	public void onDialogDismissed() {
		MLog.d("MLog", "LocationActivity dialog dismissed");
		mIsInResolution = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MLog.d("MLog", "LocationActivity onActivityResult, resultCode="
				+ resultCode + ", requestCode=" + requestCode);
		// Both the resolution intent and the Play services error dialog return with this request
		// code.
		if (requestCode == REQUEST_CODE_RESOLUTION) {
			mIsInResolution = false;
			if (resultCode == RESULT_OK) {
				// Make sure the app is not already connected or attempting to
				// connect
				retryConnecting();
			} else {
				// user didn't really mean to collapse the service
				DialogFragment newFragment = AlertDialogFragment.newInstance(
						"UnsatisfiedDependency",
						getString(R.string.No_Service_Update), "OK", null);
				newFragment.show(getFragmentManager(), "Warning");
			}
		}
		// The watchdog screen's buttons return RESULT_OK with the button text as the intent's
		// action; BACK returns RESULT_CANCELED with no intent and leaves the fixes to the reconnect.
		if (requestCode == REQUEST_CODE_WATCHDOG && resultCode == RESULT_OK) {
			locationProviderResult(data.getAction());
		}
	}

	/**
	 * Returns null for codes not listed; used only for logging.
	 */
	private String resultCodeAsString(int statusCode) {
		String status = null;
		switch (statusCode) {
		case ConnectionResult.SUCCESS:
			status = "Operation succeeded";
			break;
		case ConnectionResult.SERVICE_MISSING:
			status = "The required service is missing";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			status = "Google Play Services needs to be updated";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			status = "Google Play Services has been disabled";
			break;
		case ConnectionResult.SIGN_IN_REQUIRED:
			status = "User is not signed in";
			break;
		case ConnectionResult.INVALID_ACCOUNT:
			status = "Invalid Account";
			break;
		case ConnectionResult.RESOLUTION_REQUIRED:
			status = "Resolution required to complete connection";
			break;
		case ConnectionResult.NETWORK_ERROR:
			status = "Network error";
			break;
		case ConnectionResult.INTERNAL_ERROR:
			status = "Internal Error";
			break;
		case ConnectionResult.SERVICE_INVALID:
			status = "The service is invalid";
			break;
		case ConnectionResult.DEVELOPER_ERROR:
			status = "Developer Error";
			break;
		case ConnectionResult.LICENSE_CHECK_FAILED:
			status = "License check failed";
			break;
		case ConnectionResult.CANCELED:
			status = "Cancelled";
			break;
		case ConnectionResult.TIMEOUT:
			status = "Time out";
			break;
		case ConnectionResult.INTERRUPTED:
			status = "Interrupted";
			break;
		case ConnectionResult.API_UNAVAILABLE:
			status = "API unavailable";
			break;
		}
		return status;
	}

	/**
	 * After this, the next startLocationFixes fetches the last known location again, and a
	 * timestamp of 0 makes it stale.
	 */
	protected void clearLocation() {
		sReportedLocation = null;
		sTimeOfReport = 0;
		sProviderInUse = null;
		watchdogState = WATCHDOG_STARTING;
	}

	/**
	 * Takes effect only if called before onConnected, which starts fixes with this flag.
	 */
	protected void retrieveLocationOnly() {
		mActiveRequests = false;
	}

	/**
	 * Usable only with accuracy strictly between 0 and 1000 m, which excludes the placeholder made
	 * in startLocationFixes.
	 */
	protected boolean isLocationUsable() {
		boolean hasLocationFix = false;
		// Check that there's a location fix with meaningful accuracy
		if (sReportedLocation != null
				&& sReportedLocation.getAccuracy() > 0
				&& sReportedLocation.getAccuracy() < OUT_OF_RANGE) {
			hasLocationFix = true;
		}
		return hasLocationFix;
	}

	protected void toggleDefaultLocation() {
		sForceDefaultLocation = !sForceDefaultLocation;
		
		showToast(sForceDefaultLocation ? "Using test coordinates" : "GPS will be used ");
	}

	// Just give me the latitude, if you would
	protected double lat_user() {
		// Falls back to region coordinates when forced or when no fix exists yet.
		return sForceDefaultLocation || sReportedLocation == null ? RegionConstant.LATITUDE
				: sReportedLocation.getLatitude();
	}

	// Just give me the longitude, if you would
	protected double lng_user() {
		return sForceDefaultLocation || sReportedLocation == null ? RegionConstant.LONGITUDE
				: sReportedLocation.getLongitude();
	}

	private void startLocationFixes(boolean requests) {
		MLog.d(
				"MLog",
				"startLocationFixes, requests = " + requests
						+ ", location: "
						+ (sReportedLocation == null ? "unknown" : sReportedLocation.toString()));
		// Ask for just one fix to get bearings if nothing exists
		if (sReportedLocation == null) {
			// Get last known recent location.
			sReportedLocation = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
			// Location just acquired and marked as out of range

			if (sReportedLocation == null) {
				sReportedLocation = new Location("");
				sReportedLocation.setLatitude(RegionConstant.LATITUDE);
				sReportedLocation.setLongitude(RegionConstant.LONGITUDE);
			}

			// The placeholder gets accuracy OUT_OF_RANGE (1000 m), so isLocationUsable rejects it
			// and any real fix with a smaller positive accuracy replaces it in reconcileLocations.
			sReportedLocation.setAccuracy(OUT_OF_RANGE);
			// Makes reportCount < reportCountLimit true below (0 and 0 give a limit of 1), so
			// updates are requested even though the fresh placeholder is not stale.
			reportCountLimit = reportCount + 1;
			MLog.d("LOC", "Initial Location: " + sReportedLocation.toString());
		}

		// requests flag used by subclasses to skip requests for location updates
		// above and
		// make on-demand location requests instead
		if (requests) {
			// Request updates only while fewer reports than the limit have been counted, or when
			// the last fix under OKAY_ACCURACY is over 20 minutes old. sTimeOfReport of 0 always
			// counts as stale.
			if (reportCount < reportCountLimit
					|| sTimeOfReport + sTimeUntilStale < System
							.currentTimeMillis()) {
				// Fall through to building request
				LocationRequest mLocationRequest = LocationRequest.create();

				// Check for devices configuration to get a location
				if (isNetworkLocationAvailable()) {
					mLocationRequest
							.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					mLocationRequest
							.setInterval(RegionConstant.LO_POWER_UPDATE_INTERVAL);
					mLocationRequest
							.setFastestInterval(RegionConstant.LO_POWER_FAST_INTERVAL);
					sProviderInUse = LocationManager.NETWORK_PROVIDER;
					// Network fixes get up to 10 reports before updates stop; GPS gets 8.
					reportCountLimit = RegionConstant.LO_POWER_COUNT_LIMIT;
				} else if (isGpsLocationAvailable()) {
					mLocationRequest
							.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					mLocationRequest
							.setInterval(RegionConstant.HI_POWER_UPDATE_INTERVAL);
					mLocationRequest
							.setFastestInterval(RegionConstant.HI_POWER_FAST_INTERVAL);
					sProviderInUse = LocationManager.GPS_PROVIDER;
					reportCountLimit = RegionConstant.HI_POWER_COUNT_LIMIT;
				} else {
					promptForLocationSettingsPage();
					sProviderInUse = null;
				}
				MLog.d("MLog", "startLocationFixes, using provider: "
						+ sProviderInUse);

				if (sProviderInUse != null) {
					// request periodic updates
					LocationServices.FusedLocationApi
							.requestLocationUpdates(mGoogleApiClient,
									mLocationRequest, this);
					sReceivingUpdates = true;
					// Counting restarts with each new request.
					reportCount = 0;

					// Watch for a fix within the provider's runtime.
					if (sHandler != null) {
						if (networkWatchdog == null) {
							networkWatchdog = new Runnable() {
								@Override
								public void run() {
									locationProviderTimeout();
								}
							};
						}
						sHandler.removeCallbacks(networkWatchdog);
						sHandler.postDelayed(networkWatchdog,
								LocationManager.NETWORK_PROVIDER.equals(sProviderInUse)
										? RegionConstant.LO_POWER_RUNTIME
										: RegionConstant.HI_POWER_RUNTIME);
					}
				}
			}
		}
	}

	/**
	 * NetworkIssueActivity receives the current watchdog state; its answer arrives in
	 * onActivityResult as REQUEST_CODE_WATCHDOG.
	 */
	protected void locationProviderTimeout() {
		MLog.d("MLog", "network inactivity timeout: " + watchdogState);

		Intent i = new Intent(this, NetworkIssueActivity.class);
		i.putExtra(STATE, watchdogState);
		startActivityForResult(i, REQUEST_CODE_WATCHDOG);
	}

	private void locationProviderResult(String action) {
		// Any action other than the retry text, including a null-free unknown value, exits the
		// app.
		if (action.equals(RETRY_BUTTON_TEXT)) {
			watchdogState = WATCHDOG_RETRY;
			// A client that onStop disconnected restarts the fixes in onConnected once onStart's
			// reconnect completes; only a client still connected restarts them here.
			if (mGoogleApiClient.isConnected()) {
				// This runs before onResume, while locationManager is still cleared by onPause, so
				// fetch it now for the provider checks.
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				startLocationFixes(true);
			}
		} else {
			// Exit button clicked
			finishApp();
		}
	}

	/*
	 * Handle results returned to the Activity by the location manager.
	 */
	@Override
	public void onLocationChanged(Location location) {
		MLog.d("LOC", "Reported Location: " + location.toString());

		// Cancel the watchdog, we heard from them
		if (sHandler != null) {
			sHandler.removeCallbacks(networkWatchdog);
		}

		sReportedLocation = reconcileLocations(sReportedLocation, location);
		// Judged on the reconciled location, so a worse new fix cannot undo an earlier close one.
		// Updates stop once this is true or the count passes its limit.
		boolean closeEnough = sReportedLocation.getAccuracy() < OKAY_ACCURACY;
		MLog.d("LOC", "Location received: " + sReportedLocation.toString()
				+ ", closeEnough: " + closeEnough
				+ ", count " + reportCount + " of " + reportCountLimit);

		// Try for a best measure before stopping updates
		if (closeEnough || reportCount > reportCountLimit) {
			// Normalize in case it's been an exiting close accuracy
			reportCount = reportCountLimit;

			// reportCount stays at the limit, so startLocationFixes requests again only after the
			// fix goes stale. Removal needs a connected client; the flag is cleared either way.
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, this);
			}
			sReceivingUpdates = false;
		}
	}

	/**
	 * Take a peek at the details of the proposed location
	 * 
	 * @param current
	 *            The location we already have
	 * @param proposed
	 *            The location some one just suggested
	 * @return New location with better accuracy
	 */
	private Location reconcileLocations(Location current, Location proposed) {
		// Keeps current unless proposed has a positive accuracy lower than current's; an accuracy
		// of 0 means none and is ignored. With current at 1000 m, a 40 m fix replaces it and is
		// counted; a 60 m fix replaces it uncounted. current is dereferenced and must be non-null.
		Location better = current;
		if (proposed != null) {
			// Report what we were given
			MLog.d("LOC", "Old: " + current.getLatitude() + ", "
					+ current.getLongitude() + " :: " + current.getAccuracy());
			MLog.d("LOC", "New: " + proposed.getLatitude() + ", "
					+ proposed.getLongitude() + " :: " + proposed.getAccuracy());
			float accurateR = proposed.getAccuracy();
			// If it has meaningful accuracy, see who can do better
			if (accurateR > 0) {
				if (accurateR < OKAY_ACCURACY) {
					// We like this
					reportCount++;
					// Staleness is measured from the last fix under OKAY_ACCURACY, not from any
					// fix.
					sTimeOfReport = System.currentTimeMillis();
				}
				if (accurateR < current.getAccuracy()) {
					// improvement
					better = proposed;
				}
			}
		}
		return better;
	}

	// Dialog prompt for turning on network reporting and location providers
	private void promptForLocationSettingsPage() {
		DialogFragment newFragment = AlertDialogFragment.newInstance(
				"PromptForProvider",
				getString(R.string.app_name)
						+ getString(R.string.error_enable_reporting), "OK",
				"Cancel");
		newFragment.show(getFragmentManager(), "Device Location");
	}

	public static class ErrorDialogFragment extends DialogFragment {

		/**
		 * Set only through setContext, so dismissal is reported only when it was set.
		 */
		private LocationActivity mActivity;

		public ErrorDialogFragment() {
			super();
		}

		public void setContext(LocationActivity activity) {
			mActivity = activity;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get the error code
			int errorCode = getArguments().getInt(DIALOG_ACTION_CODE);
			// Get the error dialog from Google Play services
			return GooglePlayServicesUtil.getErrorDialog(
					errorCode, getActivity(), REQUEST_CODE_RESOLUTION);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (mActivity != null) {
				mActivity.onDialogDismissed();
			}
			// Dropped after dismissal so the fragment keeps no reference to the activity.
			mActivity = null;
		}
	}

	@Override
	public void alertPositiveAction(String instance) {
		if (instance.equals("PromptForProvider")) {
			// Action string of the Play services location settings screen.
			startActivity(new Intent(
					"com.google.android.gms.location.settings.GOOGLE_LOCATION_SETTINGS"));
		} else if (instance.equals("UnsatisfiedDependency")) {
			finishApp();
		}
	}

	@Override
	public void alertNegativeAction(String instance) {
		finishApp();
	}
}
