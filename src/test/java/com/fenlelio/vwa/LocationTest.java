/*
 * Covers how the screens take location readings, what they do when no provider is on or the
 * location service fails, the watchdog that opens NetworkIssueActivity, and closing the whole app.
 * Readings are pushed through the shadow LocationManager, and time is advanced on the main looper
 * with idleFor. The watchdog tests move the screen below through pause, stop, restart and resume
 * by hand, so results arrive as they would on a device. openScreens opens one screen of each kind
 * so the closing tests can check that all of them finish.
 */
package com.fenlelio.vwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.fenlelio.vwa.model.FenlelioTour;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Location fixes, location service failures, the watchdog and closing the app. */
public class LocationTest extends HostTest {

	/**
	 * The shadow of the application's LocationManager, where the tests set providers and push
	 * readings.
	 */
	static ShadowLocationManager locations() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	static Location fix(String provider, double lat, double lng, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		// Both the wall-clock time and the elapsed-realtime stamp are set to now, so the reading
		// looks as if it was just taken.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/**
	 * Taps a search button and consumes the intent it started.
	 */
	static Intent search(MenuBaseActivity a, int button) {
		click(a, button);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void fixesFromTheHostAreKeptWhenBetterAndSearchesCarryThem() {
		// A last known GPS reading, latitude 47.25 with 5 m accuracy, is in place before home
		// starts.
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 47.25, -122.44, 5));
		HomeActivity home = start(HomeActivity.class, null);
		// The last known location stands in until a fix arrives.
		assertEquals(47.25, home.lat_user(), 1e-9);
		assertFalse(home.isLocationUsable());

		// GPS fixes come at most once per fast interval.
		locations().simulateLocation(fix("gps", 47.61, -122.20, 200));
		idleFor(RegionConstant.HI_POWER_FAST_INTERVAL);
		locations().simulateLocation(fix("gps", 47.98, -122.20, 500));
		idleFor(RegionConstant.HI_POWER_FAST_INTERVAL);
		// Of the two readings pushed one interval apart, only the first is kept, so the latitude
		// stays 47.61.
		assertEquals(47.61, home.lat_user(), 1e-9);
		// The 20 m reading replaces it straight away.
		locations().simulateLocation(fix("gps", 47.60, -122.33, 20));
		idle();
		assertEquals(47.60, home.lat_user(), 1e-9);
		// Close enough: updates stop, and the watchdog stays quiet.
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
		// A full HI_POWER_RUNTIME then passes with no watchdog screen started.
		idleFor(RegionConstant.HI_POWER_RUNTIME);
		assertNull(shadowOf(home).getNextStartedActivity());

		click(home, R.string.menu_cat_things_to_do);
		SubmenuActivity free = next(home, SubmenuActivity.class);
		Intent nearby = search(free, R.string.menu_search_nearby);
		// The nearby search carries the current location as lat_user and lng_user.
		assertEquals(47.60, nearby.getDoubleExtra("lat_user", 0), 1e-9);
		assertEquals(-122.33, nearby.getDoubleExtra("lng_user", 0), 1e-9);

		click(home, R.string.menu_cat_fenlelio_tours);
		SubmenuActivity audio = next(home, SubmenuActivity.class);
		Intent anchored = search(audio, R.string.menu_anchored_search);
		// The anchored search carries RegionConstant's coordinates instead of the device location.
		assertEquals(RegionConstant.LATITUDE, anchored.getDoubleExtra("lat_user", 0), 1e-9);
		assertEquals(RegionConstant.LONGITUDE, anchored.getDoubleExtra("lng_user", 0), 1e-9);
	}

	@Test
	public void withoutAProviderThePromptOpensSettingsOrClosesTheApp() {
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		HomeActivity home = start(HomeActivity.class, null);
		// With GPS off, home asks at start; Yes opens the location settings action and leaves home
		// running, and No finishes the screen.
		assertEquals("Tour Guide needs your location. Turn on a location provider?", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.google.android.gms.location.settings.GOOGLE_LOCATION_SETTINGS",
				shadowOf(home).getNextStartedActivity().getAction());
		assertFalse(home.isFinishing());

		// GPS is still off, so the second home shows the same prompt.
		HomeActivity again = start(HomeActivity.class, null);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
	}

	@Test
	public void connectionFailuresAreResolvedShownOrEndTheApp() {
		HomeActivity home = start(HomeActivity.class, null);
		PendingIntent resolution = PendingIntent.getActivity(home, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
		home.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
		// A failure that carries a resolution starts it for a result under
		// REQUEST_CODE_RESOLUTION.
		assertEquals(LocationActivity.REQUEST_CODE_RESOLUTION, shadowOf(home).getLastIntentSenderRequest().requestCode);
		// The resolution is cancelled: the alert's OK closes the app.
		home.onActivityResult(LocationActivity.REQUEST_CODE_RESOLUTION, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(home.getString(R.string.No_Service_Update), dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());

		HomeActivity recoverable = start(HomeActivity.class, null);
		// SERVICE_VERSION_UPDATE_REQUIRED, which is code 2, gets the error dialog fragment tagged
		// errordialog.
		recoverable.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, null));
		idle();
		assertNotNull(recoverable.getFragmentManager().findFragmentByTag("errordialog"));
		assertEquals("Google Play services is not available (error 2).", dialogMessage());
		// While that dialog is up, failures are not acted on.
		recoverable.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, null));
		assertFalse(recoverable.isFinishing());

		HomeActivity unsupported = start(HomeActivity.class, null);
		// INTERNAL_ERROR shows the unsupported-device message without finishing; a second such
		// failure, after idle, finishes home.
		unsupported.onConnectionFailed(new ConnectionResult(ConnectionResult.INTERNAL_ERROR, null));
		assertEquals("This device is not supported.", dialogMessage());
		assertFalse(unsupported.isFinishing());
		unsupported.onConnectionFailed(new ConnectionResult(ConnectionResult.INTERNAL_ERROR, null));
		idle();
		assertTrue(unsupported.isFinishing());
	}

	/**
	 * Shows the watchdog screen over the given one, as a device does: the screen below stops, and
	 * on return gets the result between onStart and onResume.
	 */
	static NetworkIssueActivity watchdogScreen(ActivityController<? extends Activity> below, String state) {
		// Consumes the for-result start and checks which state the watchdog was given in the STATE
		// extra.
		Intent shown = shadowOf(below.get()).getNextStartedActivityForResult().intent;
		assertEquals(state, shown.getStringExtra(LocationActivity.STATE));
		below.pause().stop();
		return start(NetworkIssueActivity.class, shown);
	}

	static void backFrom(NetworkIssueActivity watchdog, ActivityController<? extends Activity> below) {
		below.restart();
		// receiveResult delivers the watchdog's own intent, result code and result data to the
		// screen below; idle then runs whatever that posted.
		shadowOf(below.get()).receiveResult(watchdog.getIntent(), shadowOf(watchdog).getResultCode(),
				shadowOf(watchdog).getResultIntent());
		below.resume();
		idle();
	}

	@Test
	public void watchdogOnASectionScreenOffersRetryThenOnlyExit() {
		ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = homeScreen.get();
		click(home, R.string.menu_cat_things_to_do);
		Intent toSection = shadowOf(home).getNextStartedActivity();
		// Home is stopped, as it would be under the section screen.
		homeScreen.pause().stop();
		ActivityController<SubmenuActivity> sectionScreen = Robolectric.buildActivity(SubmenuActivity.class, toSection).setup();
		SubmenuActivity section = sectionScreen.get();

		// The watchdog starts exactly at HI_POWER_RUNTIME: nothing one second before, and a start
		// request right after.
		idleFor(RegionConstant.HI_POWER_RUNTIME - 1000);
		assertNull(shadowOf(section).peekNextStartedActivity());
		idleFor(1000);
		// BACK on the watchdog screen leaves the app running; the fixes go on.
		NetworkIssueActivity simple = watchdogScreen(sectionScreen, "No errors");
		simple.onBackPressed();
		backFrom(simple, sectionScreen);
		assertFalse(section.isFinishing());

		idleFor(RegionConstant.HI_POWER_RUNTIME);
		// After BACK the state is still No errors, and the screen offers Retry with the simple
		// message.
		simple = watchdogScreen(sectionScreen, "No errors");
		assertEquals(simple.getString(R.string.networkErrorSimple),
				((TextView) simple.findViewById(R.id.messageArea)).getText().toString());
		assertEquals(View.VISIBLE, simple.findViewById(R.id.buttonRetry).getVisibility());
		simple.findViewById(R.id.buttonRetry).performClick();
		backFrom(simple, sectionScreen);
		// GPS is on: Retry asks for no provider.
		assertNull(section.getFragmentManager().findFragmentByTag("Device Location"));

		idleFor(RegionConstant.HI_POWER_RUNTIME);
		// After Retry, the next watchdog is given Retrying..., shows the terminal message with no
		// Retry, and Exit finishes both the section and home.
		NetworkIssueActivity terminal = watchdogScreen(sectionScreen, "Retrying...");
		assertEquals(terminal.getString(R.string.networkErrorTerminal),
				((TextView) terminal.findViewById(R.id.messageArea)).getText().toString());
		assertEquals(View.GONE, terminal.findViewById(R.id.buttonRetry).getVisibility());
		terminal.doExitButton(null);
		backFrom(terminal, sectionScreen);
		assertTrue(section.isFinishing());
		assertTrue(home.isFinishing());
	}

	@Test
	public void watchdogWaitsTheNetworkProvidersLongerRuntime() {
		// With the network provider on, the watchdog fires at LO_POWER_RUNTIME instead, checked
		// one second on either side.
		locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		HomeActivity home = start(HomeActivity.class, null);
		idleFor(RegionConstant.LO_POWER_RUNTIME - 1000);
		assertNull(shadowOf(home).peekNextStartedActivity());
		idleFor(1000);
		assertEquals(NetworkIssueActivity.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Home, a list, details, a map and a player screen, all open. */
	static List<Activity> openScreens() {
		List<Activity> screens = new ArrayList<Activity>();
		screens.add(start(HomeActivity.class, null));
		ArrayList<FenlelioTour> tours = new ArrayList<FenlelioTour>(List.of(tour()));
		// A favorites list, task 11 and category -1, built from tour() passed in yt_list; the map
		// screen gets a copy of the same intent.
		Intent list = new Intent().putExtra("task", 11).putExtra("category", "-1").putExtra("title", "Favorites")
				.putParcelableArrayListExtra("yt_list", tours);
		screens.add(start(TourListActivity.class, list));
		screens.add(start(TourDetailsActivity.class, new Intent().putExtra("yt", tour()).putExtra("task", 11)));
		screens.add(start(TourMapActivity.class, new Intent(list).putExtra("task", 11)));
		// The player is started with no intent, so its tracks are placed in
		// TourDetailsActivity.play beforehand.
		TourDetailsActivity.play = play("The Piers");
		screens.add(start(TourPlayerActivity.class, null));
		return screens;
	}

	@Test
	public void noNetworkDialogRetriesOrExitsEveryScreen() {
		List<Activity> screens = openScreens();
		HomeActivity home = (HomeActivity) screens.get(0);
		// OK on the no-network dialog sends the retryconnection broadcast, checked as the last one
		// sent.
		home.showNoNetworkConnection("Tour Guide");
		assertEquals(home.getString(R.string.no_net_connection), dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.fenlelio.vwa.retryconnection", sent.get(sent.size() - 1).getAction());

		// Exit is pressed on a section screen, opened as a user does, with the network off.
		click(home, R.string.menu_cat_fenlelio_tours);
		SubmenuActivity section = next(home, SubmenuActivity.class);
		screens.add(section);
		// With the network off, the section's button opens nothing and shows the dialog; its Exit
		// must finish every screen, including the earlier ones.
		network(false);
		click(section, R.string.menu_nearby_audio_tours);
		assertNull(shadowOf(section).getNextStartedActivity());
		press(AlertDialog.BUTTON_NEGATIVE);
		for (Activity screen : screens) {
			assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
		}
	}

	@Test
	public void finishAppClosesEveryOpenScreen() {
		List<Activity> screens = openScreens();
		// clickSource 1 picks the photo-ops button array in SubmenuActivity.
		SubmenuActivity section = start(SubmenuActivity.class, new Intent().putExtra("title", "PhotoOps")
				.putExtra("category", "5101").putExtra("clickSource", 1));
		screens.add(section);
		screens.add(start(NetworkIssueActivity.class, new Intent().putExtra(LocationActivity.STATE, "No errors")));
		section.finishApp();
		// idle lets any looper work from finishApp run before the screens are checked.
		idle();
		for (Activity screen : screens) {
			assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
		}
	}
}
