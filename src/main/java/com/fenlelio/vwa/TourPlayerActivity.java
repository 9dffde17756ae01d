package com.fenlelio.vwa;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.localytics.android.LocalyticsSession;
import com.fenlelio.vwa.model.FenlelioPlay;
import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.util.MLog;
import com.fenlelio.vwa.util.Utils;

/**
 * Plays the tracks of TourDetailsActivity.play in order, with one MediaPlayer at a time.
 * playTrack() creates that player and playerCleanup() releases it. The transport controls, the
 * track list and the call-state listener all go through the same track index.
 */
public class TourPlayerActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, BaseActivity.AlertFragmentCallbacks {


	private static final String TAG = "MLog";

	private Thread playerThread = null;
	
	/**
	 * Read from TourDetailsActivity's static fields when the activity is constructed, so they must
	 * be set before this activity is started.
	 */
	private FenlelioPlay	play = TourDetailsActivity.play;
	private FenlelioTour 	yt = TourDetailsActivity.yt;
	
	/**
	 * Static, so one player outlives any single activity instance. Every cleanup path releases it
	 * and sets it back to null, because playTrack() refuses to create a new one while it is set.
	 */
	private static MediaPlayer mplayer;
	private Handler handler;
	
	private volatile int 	trackNumber;
	private Point displaySize;
	private String imgUrl;
	private String trackUrl;
	private ImageView img_view;

	private ProgressBar pb;
	
	private PlayerControls playButtons;
	
	// this handles the onPause/onResume check to see if phone is idle so
	//  we don't resume the media player when it's off hook
	private PhoneStateListener listener;
	private TelephonyManager telephonyManager;
	private boolean isPhoneStateIdle = true;
	
	// Localytics
	private LocalyticsSession localyticsSession;

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItem item;
		
		// menu for ContentList Activity
		item = 	menu.add(0,R.id.ID_ACTION_PLAYLIST,0,"Playlist");
		item.setIcon(R.drawable.list_btn);
		
		return super.onCreateOptionsMenu(menu);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			
			// up button - back to Playlist
			case android.R.id.home:
				playerCleanup();
				finish();
		        break;
		        
			case R.id.ID_ACTION_PLAYLIST:
				doOpenContentList();
				break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
    public void doOpenContentList() {
    	
        // start the TourTrackListActivity
        Intent i = new Intent(this,TourTrackListActivity.class);
        
        i.putExtra("position", trackNumber);
        
        // Request code 101 must match the check in onActivityResult.
        startActivityForResult(i,101);
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
		MLog.d("%%%", "onActivityResult, resultCode=" + resultCode + ", requestCode=" + requestCode + ", mplayer=" + mplayer + ", track #=" + trackNumber);

		// Backing out of the list returns RESULT_CANCELED, so the current track is left alone.
		if (resultCode == RESULT_OK && requestCode == 101) {
			
			Bundle bundle = data.getExtras();
			
			// interrupt the player for changing the track
			if (playButtons.isPlaying())
				playButtons.pause();
			
			// decrement by 1 here since nextTrack() will
			// increment it by 1 to locate properly
			trackNumber = bundle.getInt("position");
			// Picking row 0 stores -1 here, and nextTrack()'s ++ brings it back to 0.
			trackNumber--;
			nextTrack();
		}
	}

	protected void onSaveInstanceState(Bundle outState){
	    super.onSaveInstanceState(outState);
	    
		// Read back under the same key in onCreate.
		outState.putInt("trackNumber", trackNumber);
		MLog.d("%%%", "onSaveInstanceState, track #=" + trackNumber);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
 
		
		if (savedInstanceState != null) {
			// Nothing is played here. Playback starts from the call-state listener or the play
			// button, both of which reach playTrack(trackNumber) through PlayerControls.start().
			trackNumber = savedInstanceState.getInt("trackNumber");
		}
		else {
			trackNumber = 0;
		}
		
		MLog.d("%%%", "onCreate, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

		
		
		// add screen on flag so app won't go to sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		// set the layout
		setContentView(R.layout.tour_player);

		// enable the up button (app icon)
		final ActionBar bar = getActionBar();		
        bar.setTitle(yt.getTitle());
        bar.setDisplayHomeAsUpEnabled(true);


		// register our broadcast receiver
		registerReceiver(receiver, new IntentFilter("com.fenlelio.vwa.exit"));
		registerReceiver(receiver, new IntentFilter("com.fenlelio.vwa.retryconnection"));
		
		
		// get screen size
		displaySize = new Point(0, 0);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Used in playTrack() to request an image sized to the screen.
		display.getSize(displaySize);
		

		// get the number of tracks for our tour
		MLog.i(TAG, "Total tracks: " + play.track.length + ", starting at track # " + trackNumber);
		
		// get image view
		img_view    = (ImageView) 	findViewById(R.id.img_url);

		// get the progress bar
    	pb          = (ProgressBar)findViewById(R.id.progressBar1);


    	// initialize handler
		handler = new Handler();

		
		// initialize playerbuttons
		playButtons = new PlayerControls(this);
		// The first listener is "next" and the second is "prev"; swapping them reverses the
		// buttons.
		playButtons.setPrevNextListeners(	
				// next
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						nextTrack();
					}
				},				
				// prev
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prevTrack();
					}
				}
		);
		playButtons.setAnchorView(findViewById(R.id.audio_view));
		// Attached now, so a touch before the first track is ready can show the controls.
		playButtons.setMediaPlayer(playButtons);

	
		// get device telephony info, so we can keep the audio from blasting
		//  while on the phone
		prepTelephonyManager();
		
		// Localytics
	    localyticsSession = new LocalyticsSession(getApplicationContext(), "YOUR_LOCALYTICS_APP_KEY"); 
	    localyticsSession.open();
	    localyticsSession.tagScreen("Tour Player Screen");
	    localyticsSession.upload();
	}	

	
	private void prepTelephonyManager() {
    	
    	MLog.d("%%%", "setTelephonyManager");
    	telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	// Registering for LISTEN_CALL_STATE in onResume delivers the current state at once. An
    	// idle phone therefore calls start() on every resume, which either resumes the paused
    	// player or starts the current track.
    	listener = new PhoneStateListener() {
    	    @Override
    		public void onCallStateChanged(int state, String incomingNumber) {
    	        String stateString = "N/A";
    	        switch (state) {
	            	case TelephonyManager.CALL_STATE_IDLE:
	            		isPhoneStateIdle = true;
	            		stateString = "Phone is Now Idle";
	            		playButtons.start();
	                	break;
	            	case TelephonyManager.CALL_STATE_OFFHOOK:
	            		// Off-hook only blocks new playback in playTrack() and onPrepared(). The
	            		// pause was already done on RINGING.
	            		isPhoneStateIdle = false;
	            		stateString = "Phone is Now Off The Hook";        
	                	break;
	            	case TelephonyManager.CALL_STATE_RINGING:
	            		isPhoneStateIdle = false;
	            		stateString = "Incoming Call";	            	
	            		playButtons.pause();
	                	break;
    	        }
    	        MLog.i(TAG, "@onCallStateChanged: " + stateString);
    	    }
    	};
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		MLog.d("%%%", "onResume, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);
		
		// Localytics
		localyticsSession.open();

		// add telephony listener for call state changes
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MLog.d("%%%", "onPause, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

		// stop the audio
		if (playButtons.isPlaying())
			playButtons.pause();

		// turn off telephony listener for call state changes
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		
		// Localytics
		localyticsSession.close();
		// Upload comes after close so the closed session is sent.
		localyticsSession.upload();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();

		MLog.d("%%%", "onStop, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

		// clean up mplayer
		if (mplayer != null) {
			
			// Only a playing player is stopped. Reset and release always run.
			if (mplayer.isPlaying()) {
				mplayer.stop();
			}
		
			mplayer.reset();
			mplayer.release();
			mplayer = null;
		}
		
		// clean up playerThread
		if (playerThread != null) {
			playerThread.interrupt();
			playerThread = null;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears only this instance's references; the static fields in TourDetailsActivity keep
		// their values.
		play = null;
		yt = null;

		MLog.d("%%%", "onDestroy, mplayer=" + mplayer + ", playerThread=" + playerThread + ", track #=" + trackNumber);

		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		
		// clean up mplayer
		if (mplayer != null) {

			if (mplayer.isPlaying()) {
				mplayer.stop();
			}
		
			mplayer.reset();
			mplayer.release();
			mplayer = null;
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MLog.d("%%%", "onTouchEvent, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

		boolean rv = super.onTouchEvent(event);
		
		// Touches that nothing else consumed bring up the controls.
		if (!rv && playButtons != null) {
			playButtons.show();
			rv = true;
		}
		
		return rv;
	}

	
	/**
	 * Expects 0 <= trackNumber < play.track.length. It returns silently while a call is active,
	 * and only toasts if a player still exists, so callers must run playerCleanup() first, as
	 * nextTrack() and prevTrack() do.
	 */
	private void playTrack(final int trackNumber) {
		
		MLog.d("%%%", "playTrack, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

		// defer playing if phone is off hook
		if (!isPhoneStateIdle)
			return;
		
		
		if (mplayer != null) {
			showToast("playTrack called with mplayer already set!");
		}
		else {

			// tag the track
			localyticsSession.tagEvent("Playing Track - " + play.track[trackNumber].title);
			
			// show spinning progress bar
			pb.setVisibility(View.VISIBLE);

			trackUrl = play.track[trackNumber].audioUrl;
			// For a 1080x1920 display this appends "?&w=1080&h=1920&bg=black&dpi=72" to the
			// track's imageUrl.
			imgUrl   = play.track[trackNumber].imageUrl + "?&w=" + displaySize.x + "&h=" + displaySize.y + "&bg=black&dpi=72";
			
			// Create a new Runnable to do the image stuff
			Runnable r = new Runnable() {
	
			    public void run() {
			    	
			    	// Runs on playerThread so the image fetch and MediaPlayer.create(), which
			    	// prepares synchronously, stay off the main thread. trackNumber here is the
			    	// method parameter, not the field.
			    	MLog.d("%%%", "playerThread Runnable, mplayer=" + mplayer + ", track #=" + trackNumber);
			    	
			    	// first, try to set image ........
			    	
			    	// get bitmap
			    	Bitmap tBmp = Utils.getImage(imgUrl);
			    	// Falls back to the bundled image so a failed fetch never leaves the view
			    	// empty.
			    	if (tBmp == null) {
			    		// just use default image
			    		tBmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_tour_image);
			    	}
			    	
			    	final Bitmap bmp = tBmp;
			    	
			    	// then, try to play track
			    	MLog.d(TAG, "creating mPlayer on thread " + Thread.currentThread().getId() + ", trackUrl [" + trackUrl + "]");
				
					// create() returns the player prepared, so its prepared event may come before any
					// listener is set. The player is handed to the static mplayer reference on the
					// main thread, only while this thread is still the current playerThread.
					final MediaPlayer created = MediaPlayer.create(TourPlayerActivity.this, Uri.parse(trackUrl));
					final Thread creator = Thread.currentThread();

					// did we get it playing okay?
					if (created != null) {
						// And update the UI
						handler.post(new Runnable() {
							
						    public void run() {
						    	// playerCleanup gave up on this thread: drop its player
						    	if (playerThread != creator) {
						    		created.release();
						    		return;
						    	}
						    	mplayer = created;
						    	// assign callback behaviors
						    	mplayer.setOnPreparedListener(TourPlayerActivity.this);
						    	mplayer.setOnCompletionListener(TourPlayerActivity.this);
						    	mplayer.setOnErrorListener(TourPlayerActivity.this);
						    	// set image etc.
						    	if (bmp != null) {
						    		callback_playTrack_start(bmp);
						    	}
						    	onPrepared(mplayer);
						    }
						});
					}
					else {
						MLog.e(TAG, "Player create failed on #" + trackNumber + " = [" + trackUrl + "]");
						
						// And update the UI
						handler.post(new Runnable() {
							
						    public void run() {
						    	MLog.d(TAG, "playTrack failed");
						    	// true selects the "problem with the audio" message.
						    	if (playerThread == creator) {
						    		callback_playTrack_error(true);
						    	}
						    }
						});
					}
			    }
			};
			
			
			// Start playing the audio in a background thread
			playerThread = new Thread(r);
			playerThread.start();
		}
	}

	
	// -------------------------------------------------------------
	//
	//
	// Mediaplayer callbacks
	//
	//
	// -------------------------------------------------------------

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		MLog.d("%%%", "onPrepared, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);
		
		// don't play if phone is off hook
		if (isPhoneStateIdle) {
			// Start the Media Player
			mplayer.start();
		}
		// unspin our wheel
		pb.setVisibility(View.GONE);
		
		// show our player controls
		playButtons.setMediaPlayer(playButtons);
		playButtons.show();
	}

	
	
	@Override
	public void onCompletion(MediaPlayer mp) {	
		
		MLog.d("%%%", "@onCompletion, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);
		
		MLog.d(TAG, "-----------------------------------------------------");

		// Auto-advance needs a network. Otherwise the current index is kept, and a later
		// retryconnection broadcast replays this track.
		if (isNetworkAvailable())
			nextTrack();
		else
			showNoNetworkConnection(getString(R.string.title));
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		MLog.i(TAG, "MediaPlayer error, what = 0x" + Integer.toHexString(what) + ", extra = 0x" + Integer.toHexString(extra));
		
		// Do our UI update here by running callback in mainline thread
		//  so show 5 mS waiting on mediaplayer cleanup
		handler.postDelayed(new Runnable() {
					
			public void run() {
				callback_playTrack_error(false);
			}
		}, 5);			

		return true;
	}
	

	
	
	// -------------------------------------------------------------
	//
	//
	// callbacks (assumed to run on mainline thread!)
	//
	//
	// -------------------------------------------------------------

	private void callback_playTrack_start(Bitmap bmp) {
		
		MLog.d("%%%", "callback_playTrack, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);
		
		img_view.setImageBitmap(bmp);
	}

	

	private void callback_playTrack_error(boolean createFailed) {
		
		MLog.d("%%%", "callback_playTrack_error(" + createFailed + ")" + ", mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);
		
		// post alert to user, then skip to next track
		String msg = 	(createFailed ? "There was a problem with the audio." : "This audio clip cannot be played.") + 
						"\n\n" +
						"Continue to next audio segment?";
	
		// The dialog's answers arrive in alertPositiveAction (next track) and alertNegativeAction
		// (leave the player).
		AlertDialogFragment newFragment = AlertDialogFragment.newInstance(null, msg, "OK", "cancel");
		newFragment.show(getFragmentManager(), "dialog");		

		// unspin our wheel
		pb.setVisibility(View.GONE);
	}


	@Override
	public void alertPositiveAction(String instance) {
		MLog.d("%%%", "alertPositiveAction, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);
		
		MLog.d(TAG, "@alertPositiveAction - terminating Track # " + trackNumber);
		MLog.d(TAG, "-----------------------------------------------------");

		if (isNetworkAvailable())
			nextTrack();
		else
			showNoNetworkConnection(getString(R.string.title));
	}

	
	@Override
	public void alertNegativeAction(String instance) {
		MLog.d("%%%", "alertNegativeAction, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

		MLog.d(TAG, "@alertNegativeAction - finishing on Track # " + trackNumber);
		
		playerCleanup();
		finish();
	}
	
	// -------------------------------------------------------------
	//
	//
	// Utilities
	//
	//
	// -------------------------------------------------------------

    private void playerCleanup() {
	
    	MLog.d("%%%", "playerCleanup, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);
    	
		// Reset then release, then null so playTrack() can create the next player.
		if (mplayer != null) {
			MLog.d("%%%", "playerCleanup, resetting");
			mplayer.reset();
			MLog.d("%%%", "playerCleanup, releasing");
			mplayer.release();
			mplayer = null;
		}
		
		if (playerThread != null) {
			playerThread.interrupt();
			playerThread = null;
		}
    }

    
    private void nextTrack() {
    	
    	MLog.d("%%%", "nextTrack, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

    	playerCleanup();
    	
		// check to see if we have another track
		if (++trackNumber >= play.track.length) {
			trackNumber = 0;
			
			// terminate ourselves
			finish();
		}
		else {
			MLog.d(TAG, "@nextTrack - Track # " + trackNumber);
			
			// play the next track
			playTrack(trackNumber);
		}
    }

    
    private void prevTrack() {
    	
    	MLog.d("%%%", "prevTrack, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

    	playerCleanup();

		// check to see if we're on the first track
		if (--trackNumber >= 0) {
			MLog.d(TAG, "@prevTrack - Track # " + trackNumber);
			
			// play the previous track
			playTrack(trackNumber);
		}
		else {
			// already on the first track: play it again from the start
			trackNumber = 0;
			playTrack(trackNumber);
		}
    }
	
	// -------------------------------------------------------------
	// PlayerControls implementation 
	// -------------------------------------------------------------
	
	private class PlayerControls extends MediaController implements MediaController.MediaPlayerControl {
		
		public PlayerControls(Context context) {
			super(context);
		}

		@Override
		public void start() {
			
			MLog.d("%%%", "player start(), mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

			// double check to see we have a real mplayer before trying to start it
			//  just in case the transport buttons are glitching out; while playerThread is
			//  still creating one, no second track is started
			if (mplayer != null) {
				mplayer.start();
			}
			else if ((playerThread == null || !playerThread.isAlive()) && trackNumber < play.track.length) {
				playTrack(trackNumber);
			}
		}

		@Override
		public void pause() {			
			
			MLog.d("%%%", "player pause()k, mplayer=" + mplayer + ", playerThread=" + playerThread + ", isPlaying=" + (mplayer!=null ? playButtons.isPlaying() : "----") + ", track #=" + trackNumber);

			// double check to see if player is actually playing
			//  just in case the transport buttons are glitching out
			if (playButtons.isPlaying()) {
				mplayer.pause();
			}
		}

		@Override
		public int getBufferPercentage() {
			// Reports playback progress rather than buffering: 30000 ms of 120000 ms gives 25; 0
			// while the duration is unknown (0).
			return (mplayer != null && mplayer.getDuration() > 0 ? (mplayer.getCurrentPosition() * 100) / mplayer.getDuration() : 0);
		}

		@Override
		public int getCurrentPosition() {
			return (mplayer != null ? mplayer.getCurrentPosition() : 0);
		}

		@Override
		public int getDuration() {
			return (mplayer != null ? mplayer.getDuration() : 0);
		}

		@Override
		public boolean isPlaying() {
			return (mplayer != null ? mplayer.isPlaying() : false);
		}

		@Override
		public void seekTo(int pos) {
			if (mplayer != null) {
				mplayer.seekTo(pos);
			}
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getAudioSessionId() {
			return 0;
		}
	}
	
	
    // -------------------------------------------------------------
    //
    // Broadcast receiver helper
    //
    // -------------------------------------------------------------

    BroadcastReceiver receiver = new BroadcastReceiver() {
        
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
    		MLog.d("%%%", "onReceive(" + intent.getAction() + "), mplayer=" + mplayer + ", track #=" + trackNumber);

    		// terminate Activity
    		if (intent.getAction().equals("com.fenlelio.vwa.exit")) {
    			playerCleanup();
    			finish();
    		}
    		// re-start the current track that didn't complete it's download
    		else if (intent.getAction().equals("com.fenlelio.vwa.retryconnection")) {
    			if (isNetworkAvailable()) {
    				// Stepping back one lets nextTrack()'s increment replay the same track, e.g. 2
    				// becomes 1 and then 2 again.
    				trackNumber--;
    				nextTrack();
    			}
    			else {
    				showNoNetworkConnection(getString(R.string.title));
    			}
    		}
        }
    };    
}
