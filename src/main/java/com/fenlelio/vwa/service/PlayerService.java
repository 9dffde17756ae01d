/*
 * Plays the tracks of the current tour one after another. The tracks come from
 * TourDetailsActivity.play. onStartCommand plays the track at currentPosition, and playTrack
 * prepares it asynchronously. onPrepared then starts the track, and onCompletion moves on through
 * nextTrack until the last track stops the service. Bound clients reach the instance through
 * PlayerBinder.getService. They drive playback with the MediaPlayerControl methods, which forward
 * to the single MediaPlayer. onDestroy releases that player.
 */
package com.fenlelio.vwa.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.MediaController;

import com.fenlelio.vwa.TourDetailsActivity;
import com.fenlelio.vwa.model.FenlelioPlay;

/*
 * PlayerService manages the MediaPlayer and plays the tracks of the current tour one after another.
 * It also serves as the MediaPlayerControl used by the tour details screen.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaController.MediaPlayerControl {

	private String TAG = "MLog";
	/**
	 * Copied from the static field when the service is instantiated, so the tour must be set
	 * before the service starts; later reassignment of the static field is not seen here.
	 */
	private FenlelioPlay play = TourDetailsActivity.play;
	private NotificationManager nm;
	private Handler handler;
	private MediaPlayer mplayer = new MediaPlayer();

	/**
	 * When false, a newly prepared track is paused instead of started.
	 */
	private boolean isPhoneStateIdle = true;
	/**
	 * Index into play.track; nextTrack and prevTrack keep it within 0 to length minus one.
	 */
	private int currentPosition = 0;

	public PlayerService() {}

	private final IBinder binder = new PlayerBinder();

	public class PlayerBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "Service: onCreate callled...");
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.handler = new Handler();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "Service: onStartCommand callled...");
		playTrack(play.track[currentPosition].audioUrl);
		return super.onStartCommand(intent, flags, startId);
	}

	public MediaPlayer getMediaPlayerInstance() {
		return mplayer;
	}

	public void playTrack(String trackUrl) {

		try {
			// reset returns the player to its idle state, so setDataSource is accepted even while
			// another track is playing or prepared.
			mplayer.reset();
			mplayer.setDataSource(PlayerService.this, Uri.parse(trackUrl));
			mplayer.setOnPreparedListener(this); // MediaPlayer's callback that indicates prepareAsync is done
			mplayer.setOnCompletionListener(this);
			// Returns at once; playback begins in onPrepared. A failure before this point is only
			// logged, and the position does not advance.
			mplayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			this.callback_playTrack_error(e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (this.isPhoneStateIdle) {
			mp.start();
		} else {
			mp.pause();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		this.nextTrack();
	}

	private void callback_playTrack_error(Exception e) {
		Log.e(TAG, "playTrack failed: " + e.getMessage());
	}

	public void nextTrack() {
		// play.track.length starts at 1 -- the current position index starts at 0
		currentPosition++;
		// With 3 tracks, finishing index 2 raises the position to 3, which wraps it to 0 and stops
		// the service, so the tour does not loop.
		if (currentPosition >= play.track.length) {
			currentPosition = 0;
			stopSelf();
		} else {
			Log.d(TAG, "@nextTrack - Current Pos: " + currentPosition);
			playTrack(play.track[currentPosition].audioUrl);
		}
	}

	// Returns one track back (skip back one song)
	public void prevTrack() {
		currentPosition--;

		// From index 0 the position drops to -1 and is reset to 0 without replaying, so the
		// current track keeps playing.
		if (currentPosition >= 0) {
			Log.d(TAG, "@prevTrack - Current Pos: " + currentPosition);
			playTrack(play.track[currentPosition].audioUrl);
		} else {
			currentPosition = 0;
		}

	}
	// Implementation of MediaPlayerControl methods:
	// MediaController makes calls to these methods; the MediaPlayer they act on is held by this service

	@Override
	public boolean canPause() {
		return false;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {

		// While the track is preparing or its duration is unknown, getDuration() gives 0.
		if (mplayer != null && mplayer.getDuration() > 0) {
			// 30000 ms into a 120000 ms track gives 25, so this reports playback progress rather
			// than buffered data.
			return (mplayer.getCurrentPosition() * 100) / mplayer.getDuration();
		}

		return 0;
	}

	@Override
	public int getCurrentPosition() {

		if (mplayer != null) {
			return mplayer.getCurrentPosition();
		}

		return 0;
	}

	@Override
	public int getDuration() {

		if (mplayer != null) {
			return mplayer.getDuration();
		}

		return 0;
	}

	@Override
	public boolean isPlaying() {
		if (mplayer != null) {
			return mplayer.isPlaying();
		}

		return false;
	}

	@Override
	public void pause() {
		// Acts only while playing, so a call during preparation does nothing.
		if (mplayer.isPlaying()) {
			mplayer.pause();
		}

	}

	@Override
	public void seekTo(int pos) {
		if (mplayer != null) {
			mplayer.seekTo(pos);
		}
	}

	@Override
	public void start() {
		if (mplayer != null) {
			mplayer.start();
		}

	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Service: onDestroy callled...");
		if (mplayer != null) {
			mplayer.release();
			// After this, the null-checked control methods return their defaults.
			mplayer = null;
		}
		super.onDestroy();
	}
}
