/*
 * Host tests of TourPlayerActivity, its track list and the PlayerService and TESTPlayerActivity
 * pair. A ShadowMediaPlayer create listener records every player made. Each track URL used is
 * registered as TRACK_MS of media, so a player's data source shows which track it holds, and
 * idling one track's length ends that track. player() fills TourDetailsActivity's statics before
 * building the activity. prepared() waits on the set-up thread read by reflection. playlist() and
 * back() replay the pause, stop, result and resume order of a trip to the list. After each test
 * the one controller is torn down, unless a test did so itself and cleared it.
 */
package com.fenlelio.vwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;

import com.fenlelio.vwa.model.FenlelioPlay;
import com.fenlelio.vwa.service.PlayerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The tour player, its track list, its interruptions and the service player. */
public class PlayerTest extends HostTest {
	/**
	 * Every registered track lasts this long, so idleFor(TRACK_MS) plays one track to its end.
	 */
	static final int TRACK_MS = 1000;
	/**
	 * The create listener runs on the player's set-up thread while the test thread reads this
	 * list, hence a copy-on-write list.
	 */
	final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
	/**
	 * Set by player() and torn down after each test unless a test nulls it first.
	 */
	ActivityController<TourPlayerActivity> controller;
	/**
	 * Kept from playlist() so back() delivers the list's result against that same request.
	 */
	Intent playlistRequest;

	/** The host's part: the device's media for the tracks, and its record of created players. */
	@Before
	public void registerMedia() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void closePlayer() {
		if (controller != null) {
			// Pausing, stopping and destroying runs the activity's teardown, so its players are
			// released between tests.
			controller.pause().stop().destroy();
		}
	}

	/**
	 * The data source a player receives for a track's URL. Equal sources mean the same track.
	 */
	static DataSource source(FenlelioPlay play, int track) {
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(play.track[track].audioUrl));
	}

	/**
	 * A track left out here has no media, so its player cannot play.
	 */
	static void media(FenlelioPlay play, int... tracks) {
		for (int t : tracks) {
			ShadowMediaPlayer.addMediaInfo(source(play, t), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		}
	}

	TourPlayerActivity player(FenlelioPlay play) {
		// Both statics are set before setup, so the activity finds the tour and play when it is
		// created.
		TourDetailsActivity.yt = tour();
		TourDetailsActivity.play = play;
		controller = Robolectric.buildActivity(TourPlayerActivity.class).setup();
		return controller.get();
	}

	/**
	 * Waits for the player of the given track and its set-up; MediaPlayer.create has prepared it, so
	 * it plays once handed over, with no prepared event.
	 */
	MediaPlayer prepared(FenlelioPlay play, int track) throws InterruptedException {
		// This waits until the newest player holds the track. It then joins the set-up thread,
		// when there is one, and idles the main looper so posted start work runs.
		waitFor(() -> !players.isEmpty() && source(play, track).equals(shadowOf(last()).getDataSource()));
		Thread setUp = ReflectionHelpers.getField(controller.get(), "playerThread");
		if (setUp != null) {
			setUp.join();
		}
		idle();
		assertTrue(last().isPlaying());
		return last();
	}

	MediaPlayer last() {
		return players.get(players.size() - 1);
	}

	/**
	 * Returns the shown bitmap, or null with no drawable. Tests compare bitmaps by identity to
	 * notice a new track image.
	 */
	static Object image(Activity a) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.img_url)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	static void controllerButton(MediaController mc, String name) {
		mc.show();
		// The controller's buttons are framework views, found by their id names in the android
		// package, such as next or prev.
		mc.findViewById(Resources.getSystem().getIdentifier(name, "id", "android")).performClick();
		idle();
	}

	@Test
	public void playerPlaysTheTracksInOrderWithTheirImagesThenEnds() throws InterruptedException {
		FenlelioPlay play = play("The Piers", "The Market", "The Ferry Dock");
		media(play, 0, 1, 2);
		TourPlayerActivity p = player(play);
		assertEquals("Waterfront Audio Tour", p.getActionBar().getTitle());
		prepared(play, 0);
		waitFor(() -> image(p) != null);
		Object firstImage = image(p);

		// One track length ends track 0, and the player moves to track 1 with a new image.
		idleFor(TRACK_MS);
		prepared(play, 1);
		waitFor(() -> image(p) != firstImage);
		MediaController controls = ReflectionHelpers.getField(p, "playButtons");
		// Next, prev and next again must each make a fresh player of the right track.
		controllerButton(controls, "next");
		prepared(play, 2);
		controllerButton(controls, "prev");
		prepared(play, 1);
		controllerButton(controls, "next");
		prepared(play, 2);

		// The end of the last track finishes the activity.
		idleFor(TRACK_MS);
		assertTrue(p.isFinishing());
	}

	@Test
	public void nextWhileTheFirstTrackLoadsKeepsOnlyTheNextTracksPlayer() throws InterruptedException {
		FenlelioPlay play = play("The Piers", "The Market");
		media(play, 0, 1);
		Semaphore firstCreated = new Semaphore(0);
		// The first creation blocks on the semaphore, so the first track is still loading on its
		// thread when next is pressed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			if (players.size() == 1) {
				firstCreated.acquireUninterruptibly();
			}
		});
		TourPlayerActivity p = player(play);
		Thread loading = ReflectionHelpers.getField(p, "playerThread");
		waitFor(() -> players.size() == 1);
		// A touch while the first track loads brings up the controls.
		p.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		controllerButton(ReflectionHelpers.getField(p, "playButtons"), "next");
		MediaPlayer second = prepared(play, 1);
		// Releasing the block lets the stale load finish. Its player must end up in END while the
		// second keeps playing.
		firstCreated.release();
		loading.join();
		idle();
		assertTrue(second.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	/** Opens the playlist as a user does: the player stops while the list shows. */
	TourTrackListActivity playlist(TourPlayerActivity p) {
		// The player is paused and stopped as when the list covers it, and the started request is
		// kept for the result.
		shadowOf(p).clickMenuItem(R.id.ID_ACTION_PLAYLIST);
		controller.pause().stop();
		playlistRequest = shadowOf(p).getNextStartedActivityForResult().intent;
		return start(TourTrackListActivity.class, playlistRequest);
	}

	/** Returns to the player with the list's result, delivered between onStart and onResume. */
	Thread back(TourPlayerActivity p, TourTrackListActivity tracks, int resultCode) {
		// The result comes after onRestart and before onResume. The set-up thread is read before
		// resuming, so the caller joins the thread that exists at that point.
		controller.restart();
		shadowOf(p).receiveResult(playlistRequest, resultCode, shadowOf(tracks).getResultIntent());
		Thread setUp = ReflectionHelpers.getField(p, "playerThread");
		controller.resume();
		return setUp;
	}

	@Test
	public void playlistPicksTheTrackToPlayWithOnePlayer() throws InterruptedException {
		FenlelioPlay play = play("The Piers", "The Market", "The Ferry Dock", "The Aquarium");
		media(play, 0, 1, 2, 3);
		TourPlayerActivity p = player(play);
		prepared(play, 0);
		TourTrackListActivity tracks = playlist(p);
		ListView lv = tracks.findViewById(R.id.lv_tracks);
		assertEquals("The Ferry Dock", lv.getAdapter().getItem(2));
		// Clicking row 2 picks the third track, and the list finishes itself.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		assertTrue(tracks.isFinishing());
		Thread pick = back(p, tracks, Activity.RESULT_OK);
		prepared(play, 2);
		pick.join();
		// The pick and the resume together must create exactly one player for track 2.
		assertEquals(1, players.stream().filter(mp -> source(play, 2).equals(shadowOf(mp).getDataSource())).count());

		// BACK out of the list restarts the current track.
		tracks = playlist(p);
		tracks.onBackPressed();
		back(p, tracks, Activity.RESULT_CANCELED);
		prepared(play, 2);
		// The test tears down itself and clears the controller so closePlayer skips it. Every
		// player ever created must then be in END.
		controller.pause().stop().destroy();
		controller = null;
		for (MediaPlayer mp : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		}
	}

	@Test
	public void ringingPausesAndIdleResumes() throws InterruptedException {
		FenlelioPlay play = play("The Piers");
		media(play, 0);
		TourPlayerActivity p = player(play);
		MediaPlayer mp = prepared(play, 0);
		TelephonyManager tm = (TelephonyManager) p.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call state pauses the same player, and the idle state resumes it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse(mp.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertTrue(mp.isPlaying());
	}

	@Test
	public void aTrackThatCannotPlayAsksToGoOnToTheNext() throws InterruptedException {
		FenlelioPlay play = play("The Piers", "The Market", "The Ferry Dock");
		// Track 0 has no media, so the first load fails and the activity asks whether to continue.
		media(play, 1, 2);
		TourPlayerActivity p = player(play);
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		assertEquals("There was a problem with the audio.\n\nContinue to next audio segment?", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		MediaPlayer second = prepared(play, 1);

		// A playback error on the second track gives a different message. The negative answer
		// finishes the activity.
		shadowOf(second).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idleFor(5);
		assertEquals("This audio clip cannot be played.\n\nContinue to next audio segment?", dialogMessage());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(p.isFinishing());
	}

	@Test
	public void completionOfflineOffersRetryWhichReplaysTheTrack() throws InterruptedException {
		FenlelioPlay play = play("The Piers", "The Market");
		media(play, 0, 1);
		TourPlayerActivity p = player(play);
		MediaPlayer first = prepared(play, 0);
		network(false);
		// Completing a track while offline shows the no-connection message instead of moving on.
		shadowOf(first).invokeCompletionListener();
		assertEquals(p.getString(R.string.no_net_connection), dialogMessage());
		network(true);
		press(AlertDialog.BUTTON_POSITIVE);
		// Retry, with the network back, replays track 0 on a new player.
		assertNotSame(first, prepared(play, 0));
	}

	/** The player service for the play, which TESTPlayerActivity's bindService then reaches. */
	static ServiceController<PlayerService> playerService(FenlelioPlay play) {
		TourDetailsActivity.play = play;
		Context app = RuntimeEnvironment.getApplication();
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
		// The created service's binder is registered for its component, so the activity's
		// bindService reaches this instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, PlayerService.class), service.get().onBind(null));
		return service;
	}

	@Test
	public void servicePlayerPlaysTracksBackToBackUnderTheActivitysControls() {
		FenlelioPlay play = play("The Piers", "The Market", "The Ferry Dock");
		media(play, 0, 1, 2);
		ServiceController<PlayerService> service = playerService(play);

		TESTPlayerActivity t = start(TESTPlayerActivity.class, null);
		assertEquals(PlayerService.class.getName(), shadowOf(t).getNextStartedService().getComponent().getClassName());
		// The activity only asks for the service. startCommand delivers that start, which begins
		// track 0.
		service.startCommand(0, 1);
		idle();
		assertTrue(t.isPlaying());
		assertEquals(source(play, 0), shadowOf(service.get().getMediaPlayerInstance()).getDataSource());

		MediaController mc = ReflectionHelpers.getField(t, "mc");
		// Next and prev swap the service's player between tracks 1 and 0.
		controllerButton(mc, "next");
		assertEquals(source(play, 1), shadowOf(service.get().getMediaPlayerInstance()).getDataSource());
		controllerButton(mc, "prev");
		assertEquals(source(play, 0), shadowOf(service.get().getMediaPlayerInstance()).getDataSource());
		t.pause();
		assertFalse(t.isPlaying());
		t.start();

		// From track 0, one track length moves to track 1. Two more end tracks 1 and 2, after
		// which the service stops itself.
		idleFor(TRACK_MS);
		assertEquals(source(play, 1), shadowOf(service.get().getMediaPlayerInstance()).getDataSource());
		idleFor(TRACK_MS);
		idleFor(TRACK_MS);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// BACK stops the service.
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(shadowOf(t).getNextStoppedService());
	}

	@Test
	public void serviceControlsShowForATrackOfUnknownDuration() {
		FenlelioPlay play = play("Harbour Radio");
		// A duration of 0 gives a track of unknown length. The touch still shows the controls, and
		// the buffer percentage reads 0.
		ShadowMediaPlayer.addMediaInfo(source(play, 0), new ShadowMediaPlayer.MediaInfo(0, 0));
		ServiceController<PlayerService> service = playerService(play);
		TESTPlayerActivity t = start(TESTPlayerActivity.class, null);
		service.startCommand(0, 1);
		t.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(0, t.getBufferPercentage());
	}
}
