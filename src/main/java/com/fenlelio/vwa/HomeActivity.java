/*
 * Runs the home screen: it fills in the menu fields inherited from MenuBaseActivity, builds the
 * button menu from a resource array and starts an analytics session. A saved-state flag tells a
 * fresh start from recreation after the process was killed, and stored location data is cleared
 * only on a fresh start. Like every menu screen, it closes on the global ACTION_EXIT broadcast
 * (registered in MenuBaseActivity), sent by the Exit button of showNoNetworkConnection. The
 * analytics session is opened in onCreate and onResume and closed and uploaded in onPause.
 */
package com.fenlelio.vwa;

import android.app.ActionBar;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.localytics.android.LocalyticsSession;
import com.fenlelio.vwa.util.MLog;

/**
 * *
 * This activity simply shows the home page with buttons that take
 * the user to the app's features. Also includes the menu items.
 *
 */
public class HomeActivity extends MenuBaseActivity {

	/**
	 * Bundle key written only by onSaveInstanceState. Finding it in onCreate means the activity is
	 * being recreated from saved state.
	 */
	private static final String MAINACTIVITY_RESTARTED = "MainActivity instance restarted";


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Check to see whether onCreate is called because of being killed due to low memory...
        // Or whether from subsequent run...
		boolean firstRun =
				(savedInstanceState == null)
				|| !savedInstanceState.getBoolean(MAINACTIVITY_RESTARTED, false);
        
        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
 		// Converts pixels to dp with rounding, e.g. widthPixels 1080 at density 3.0 gives
 		// (int)(360 + 0.5) = 360 dp. Used only for logging.
 		DisplayMetrics dm = getResources().getDisplayMetrics();
 		float cv = dm.density;
 		String showSize  = getString(R.string.display_size)+", W: "+ (int)(dm.widthPixels/cv+0.5f) + " x H: " + (int)(dm.heightPixels/cv+0.5f) +" dp ";
 		MLog.i(TAG, "*** screen size identified as " + showSize+" ***");
 		MLog.i(TAG,dm.toString());
 		
    
 		setContentView( R.layout.home);
    
    	// menuToInflate, title and categoryId are fields inherited from MenuBaseActivity and must
    	// be set before buildMenu uses them.
    	menuToInflate = R.menu.home_menu;
    	
    	// Assign to base class detail.
    	title = getString(R.string.app_slogan);
    	categoryId = Constant.CAT_FENLELIO_EXPERIENCES;
    	
    	TypedArray targetButtons = getResources().obtainTypedArray(R.array.btns_Main_Menu);
		buildMenu(targetButtons);
		// A TypedArray must be recycled once buildMenu has finished with it.
		targetButtons.recycle();
        
		// Show runtime title.
		ActionBar bar = getActionBar(); assert bar != null;
		// Requires a theme that provides an action bar; otherwise getActionBar() returns null and
		// this line throws.
		bar.setTitle(title);
		
		
		// Instantiate a LocalyticsSession object.
		localyticsSession = new LocalyticsSession(getApplicationContext(),Constant.LOCALYTICS_API_KEY);

		// Call open, tagScreen, and upload ASAP in the First Activity
		localyticsSession.open();	
		// open, tagScreen and upload run in that order so the Home screen view is recorded and
		// sent at once.
		localyticsSession.tagScreen("Home");
		localyticsSession.upload();
		
		// Clear location information from any previously saved...
		// when the app was restarted without Activity state saved.
		if (firstRun) {
			// Skipped on recreation, so location data saved before the process was killed is kept.
			clearLocation();
		}
 		
    } // onCreate()


 	@Override
	protected void onSaveInstanceState(Bundle savedState) {
        // Written before super stores the Bundle, so the flag is saved with the rest of the state.
        savedState.putBoolean(MAINACTIVITY_RESTARTED, true);
        super.onSaveInstanceState(savedState);
    }
	
	
	@Override
	protected void onDestroy()
	{
		// The activity is about to be destroyed.
		MLog.d(TAG,getString(R.string.title)+" ending");
		super.onDestroy();
	}

 	
    
} // class HomeActivity
