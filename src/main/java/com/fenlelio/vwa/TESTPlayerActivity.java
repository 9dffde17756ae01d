/*
 * Drives a MediaController against PlayerService. The activity starts the service, binds to it
 * through the application context, and answers each MediaPlayerControl call by forwarding it to
 * the bound service. Until onServiceConnected sets playerService, those calls return zero or false
 * or do nothing. A touch shows the controller, Back stops the service, and onDestroy unbinds only
 * if binding succeeded.
 */
package com.fenlelio.vwa;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

import com.fenlelio.vwa.model.FenlelioPlay;
import com.fenlelio.vwa.service.PlayerService;

public class TESTPlayerActivity extends BaseActivity implements MediaController.MediaPlayerControl {

	private FenlelioPlay play = TourDetailsActivity.play;
	private PlayerService playerService;
	private boolean isBound = false;
	private MediaController mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_player);

		// When a previous instance handed back an object, it is taken as the ServiceConnection to
		// bind with. Otherwise the service is started without binding, so it keeps running until
		// stopService even after this activity unbinds.
		if (getLastNonConfigurationInstance() != null) {
			// Reattaching after configuration change
			conn = (ServiceConnection) getLastNonConfigurationInstance();
		} else {
			// Starting service if not running already, but not binding
			Intent service = new Intent(this, PlayerService.class);
			Log.v("MLog", "Service starting...");
			startService(service);
		}

		// isBound records whether the bind request was accepted, and onDestroy unbinds only in
		// that case.
		isBound = getApplicationContext().bindService(new Intent(this, PlayerService.class),
				conn, Context.BIND_AUTO_CREATE);
		Log.v("MLog", "bindService called...: " + isBound);
		
		setupMediaController();
	}

	private void setupMediaController() {
		mc = new MediaController(this);

		// The first listener serves Next and the second serves Previous. Both do nothing until the
		// service is connected.
		mc.setPrevNextListeners(new View.OnClickListener() {
			// Binded to Next button
			@Override
			public void onClick(View v) {
				if (playerService != null)
					playerService.nextTrack();
			}

		}, new View.OnClickListener() { 
			// Binded to Previous button
			@Override
			public void onClick(View v) {
				if (playerService != null)
					playerService.prevTrack();
			}
		});

		// proxy all MediaPlayerControl calls to the service
		mc.setAnchorView(findViewById(R.id.audio_view));
		// The activity itself is the control, so the controller's queries go through the
		// null-checked methods below.
		mc.setMediaPlayer(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent service = new Intent(this, PlayerService.class);
			stopService(service);
			Log.v("MLog", "Stopping service");
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (isBound){
			Log.v("MLog", "Unbinding from service");
			getApplicationContext().unbindService(conn);
		}
		super.onDestroy();
	}


	/**
	 * Field initializers run at construction, so conn already exists when onCreate uses it, even
	 * though it is declared below.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get the service object
			PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
			playerService = binder.getService();

			Log.v("MLog", "Service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.v("MLog", "Service disconnected");
		}
	};

	/**
	 * Returning false for pause and both seeks tells the controller these actions are unavailable.
	 */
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
	public int getBufferPercentage() {
		return playerService != null ? playerService.getBufferPercentage() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return playerService != null ? playerService.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return playerService != null ? playerService.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		return playerService != null ? playerService.isPlaying() : false;
	}

	@Override
	public void pause() {
		if (playerService != null)
			playerService.pause();
	}

	@Override
	public void seekTo(int pos) {
		if (playerService != null)
			playerService.seekTo(pos);
	}

	@Override
	public void start() {
		if (playerService != null)
			playerService.start();
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mc != null)
			mc.show();
		// Returning false leaves the touch unconsumed after the controller is shown.
		return false;
	}
}
