/*
 * Base for the app's Robolectric tests. Before each test class it makes sure the local tour server
 * runs and points the JVM's HTTP proxy at it. The static helpers then start activities, follow the
 * intents one screen starts, run the main looper, toggle the network and read dialogs. tour and
 * play build the fixtures that tests compare against.
 */
package com.fenlelio.vwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.fenlelio.vwa.host.TourServer;
import com.fenlelio.vwa.model.FenlelioPlay;
import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.model.FenlelioTrack;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs each test under Robolectric with the tour server stand-in answering on loopback, reached
 * through the JVM's http proxy settings as the app's requests are.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	/**
	 * Static, so the server is started once per JVM and shared by every subclass; port 0 lets the
	 * system pick a free port.
	 */
	static String serverPort;

	@BeforeClass
	public static void startTourServer() throws Exception {
		if (serverPort == null) {
			serverPort = String.valueOf(TourServer.start(0).getPort());
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", serverPort);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the condition holds, while background work runs. */
	static void waitFor(BooleanSupplier condition) {
		// Up to 500 rounds of idle, check and a 20 ms sleep, about 10 seconds, before the test
		// fails. idle comes first so that posted results are seen; the sleep gives background
		// threads time to run.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start and resume and makes the screen visible; a null intent is
		// allowed.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity that the given one asked for, which must be of the given type. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the intent, so a second call sees the one after it; the call throws a
		// NullPointerException if nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// up gives a connected Wi-Fi network; down leaves no active network at all.
		shadowOf(cm).setActiveNetworkInfo(up ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static void click(Activity a, int buttonTextId) {
		a.findViewById(buttonTextId).performClick();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog, e.g. AlertDialog.BUTTON_POSITIVE. */
	static void press(int which) {
		latestDialog().getButton(which).performClick();
		// Runs what the button posted before the test continues.
		idle();
	}

	static String dialogMessage() {
		AlertDialog d = latestDialog();
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Tour 1001 as the details tests expect it; the duration is in seconds, so 365 shows as
	 * 00:06:05.
	 */
	static FenlelioTour tour() {
		FenlelioTour yt = new FenlelioTour();
		yt.setId("1001");
		yt.setTitle("Waterfront Audio Tour");
		yt.setLocation("Waterfront, Seattle, WA");
		yt.setDescription("d");
		yt.setDuration("365");
		yt.setLatitude("47.6076");
		yt.setLongitude("-122.3426");
		yt.setImageUrl("http://api.tours.example/images/1001.png");
		return yt;
	}

	/**
	 * One track per title, numbered from 1: e.g. play("The Piers") gives audio
	 * .../audio/1001/1.mp3?tour=1001 and image .../images/1001-1.png.
	 */
	static FenlelioPlay play(String... titles) {
		FenlelioPlay play = new FenlelioPlay();
		play.track = new FenlelioTrack[titles.length];
		for (int i = 0; i < titles.length; i++) {
			play.track[i] = new FenlelioTrack();
			play.track[i].title = titles[i];
			play.track[i].audioUrl = "http://api.tours.example/audio/1001/" + (i + 1) + ".mp3?tour=1001";
			play.track[i].imageUrl = "http://api.tours.example/images/1001-" + (i + 1) + ".png";
		}
		return play;
	}
}
