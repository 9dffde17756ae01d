/*
 * Gives every activity that extends it a shared way to close the whole app, along with helper
 * dialogs and toasts, location-provider and network checks, and a background reachability test.
 * Each instance registers a local receiver in onCreate and unregisters it in onDestroy, so one
 * finishApp broadcast finishes every live subclass instance. locationManager is only set between
 * onResume (or a watchdog Retry just before it) and onPause, so the location checks return false
 * outside that window. The nested dialog fragment and OnlineStatus report back to the hosting
 * activity through the AlertFragmentCallbacks and OnlineStatusCallback interfaces.
 */
package com.fenlelio.vwa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.fenlelio.vwa.util.MLog;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * This BaseActivity which will be extended by all other activities that need
 * the commonly used features of this aplication
 * 
 */
public class BaseActivity extends Activity
{
	public static final String TAG = Constant.TAG;
	/**
	 * Sent only through LocalBroadcastManager, so it stays inside this process. It is also the
	 * action of the result intent in showPopupAndCloseActivityWithResult.
	 */
	private static final String CLOSE_APP = "com.fenlelio.vwa.shutdown";
	/**
	 * RETRY_CONNECTION and ACTION_EXIT are sent with the global sendBroadcast in
	 * showNoNetworkConnection, not the local manager. Their receivers must therefore use
	 * Context.registerReceiver, as MenuBaseActivity does for ACTION_EXIT.
	 */
	protected static final String RETRY_CONNECTION = "com.fenlelio.vwa.retryconnection";
	protected static final String ACTION_EXIT = "com.fenlelio.vwa.exit";
	protected LocationManager locationManager;
	/**
	 * Milliseconds.
	 */
	protected static final int ONE_SECOND = 1000;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// this allows clean-up of the current activity just before moving into
		// one of the spin-off activities
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(CLOSE_APP));
		// Runs after the receiver is registered. Any failure inside is logged and does not stop
		// onCreate.
		makeActionOverflowMenuShown(); //force to show ActionBar overflow menu button
	} // onCreate()

	
	//this method makes the ActionBar always show its overflow menu button
	private void makeActionOverflowMenuShown() {
        //devices with hardware menu button (e.g. Samsung Note) don't show action overflow menu
        try {
            // Reflection sets ViewConfiguration's private static flag sHasPermanentMenuKey to
            // false. The action bar then behaves as if there is no hardware menu key and shows its
            // overflow button.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing field (NoSuchFieldException) or denied
            // access, is logged here and the default menu behaviour stays.
            MLog.d(TAG, e.getLocalizedMessage());
        }
    }
	
	
	/**
	 * Local receiver shared by every instance; it is tied to this activity by the registration in
	 * onCreate.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			MLog.d(TAG, "receiver "+ context.getClass().getName() + ", => " + intent.getAction());
			// The filter admits only CLOSE_APP, so every delivered broadcast reaches finish().
			if (intent.getAction().equals(CLOSE_APP)) {
				finish();
			}
		} // onReceive
	}; // receiver
		
	@Override
	protected void onResume()
	{
		super.onResume();
		// Fetched again on each resume, because onPause clears it.
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared so that isNetworkLocationAvailable and isGpsLocationAvailable report false while
		// the activity is paused.
		locationManager = null;
	}
	
	@Override
	protected void onDestroy()
	{
		// The activity is about to be destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// Unregisters before super.onDestroy(), matching the registration in onCreate, so a
		// finished activity gets no more CLOSE_APP deliveries.
		super.onDestroy();
	}
	
	/**
	 * Moved up here to keep it as central as possible. Closes the app.
	 */
	protected void finishApp() {
		MLog.d(TAG, "finishApp()");
		// Every registered instance, including the caller, receives this and calls finish().
		// Activities not derived from this class are unaffected.
		Intent i = new Intent(CLOSE_APP);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	public void showPopup(String title, String msg)
	{
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Does nothing beyond the dialog's default dismissal on button press.
				return;				
			}
		})
		.create().show();
	}

	
	public void showPopupAndCloseActivity(String title, String msg){
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseActivity.this.finish();
			}
		})
		.create();
		
		// Back and outside touches can't dismiss the dialog, so the activity finishes only through
		// OK.
		dlg.setCancelable(false);
		dlg.show();
	}
	
	public void showPopupAndCloseActivityWithResult(String title, String msg){
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Return the shutdown action to the calling activity.
				BaseActivity.this.setResult(0, new Intent(CLOSE_APP));

				BaseActivity.this.finish();
			}
		})
		.create();
		
		dlg.setCancelable(false);
		dlg.show();
	}
	
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	public void showNoNetworkConnection(String title)
	{
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(R.string.no_net_connection)
		.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MLog.d(TAG, "No Internet: retrying");
				Intent i = new Intent(RETRY_CONNECTION);
				// Global broadcast; whoever listens for RETRY_CONNECTION decides how to retry.
				sendBroadcast(i);
			}
		})
		.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				MLog.d(TAG, "No Internet: exiting");
				Intent i = new Intent(ACTION_EXIT);
				sendBroadcast(i);
			}
		})
		.create();
		
		dlg.show();
	}
	
	/**
	 * Shows a dialog built elsewhere. setDialog must be called before the fragment is shown.
	 * onCreateDialog hands the dialog over once and clears the field, so a later call, for example
	 * after the fragment is recreated, returns null.
	 */
	public static class MessageDialogFragment extends DialogFragment
	{
		private Dialog dialogToBeWrapped = null;

		
		public void setDialog(Dialog d) {
			dialogToBeWrapped = d;
		} // setDialog()
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{			
			Dialog temp = dialogToBeWrapped;
			dialogToBeWrapped = null;
			
			return temp;
		} // onCreateDialog
		
	} // class MessageDialogFragment
	
	
	/**
	 * A hosting activity of AlertDialogFragment must implement this, because the button handlers
	 * cast getActivity() to it.
	 */
	public interface AlertFragmentCallbacks
	{
		// Callback API needed by a parent activity. 
		// The Activity must implement this to handle callback...
		abstract void alertPositiveAction(String msg);
		abstract void alertNegativeAction(String msg);
	} // interface AlertFragmentCallbacks
	
	
	public static class AlertDialogFragment extends DialogFragment
	{
		
		/**
		 * The instance string is stored and handed back unchanged to both callbacks, so one
		 * activity can tell several of these dialogs apart. A null negativeBtn leaves out the
		 * negative button.
		 */
		public static AlertDialogFragment
		newInstance(String instance, String title, String positiveBtn, String negativeBtn) {
			AlertDialogFragment frag = new AlertDialogFragment();
			
			Bundle args = new Bundle();
			args.putString("instance", instance);
			args.putString("title", title);
			args.putString("OK", positiveBtn);
			args.putString("cancel", negativeBtn);
			frag.setArguments(args);
			
			// The dialog can only be left through its buttons, so a callback always fires.
			frag.setCancelable(false);
			
			return frag;
		} // newInstance()
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Reads from the arguments Bundle, which the framework restores when it recreates the
			// fragment, so the labels and instance survive recreation.
			final String instance  = getArguments().getString("instance");
			String title = getArguments().getString("title");
			String ok = getArguments().getString("OK");
			String cancel = getArguments().getString("cancel");
			
			// The value stored as "title" is shown as the dialog's message, not its title.
			AlertDialog.Builder d = new AlertDialog.Builder(getActivity())
			.setMessage(title)
			.setPositiveButton(ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((AlertFragmentCallbacks)getActivity()).alertPositiveAction(instance);
						}
					});
			
			if ( cancel != null) {
				// The negative button is added only when a cancel label was supplied.
				d.setNegativeButton(cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								((AlertFragmentCallbacks)getActivity()).alertNegativeAction(instance);
							}
						});
			}
			
			return d.create();
		} // onCreateDialog
		
	} // class AlertDialogFragment
	
	
	/**
	 * False when the activity is paused, because locationManager is then null.
	 */
	protected boolean isNetworkLocationAvailable() {
		return (locationManager != null) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	

	protected boolean isGpsLocationAvailable() {
    	return (locationManager != null) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
	

	protected boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active. A non-null result only means a network exists, not that
        // the internet is reachable; OnlineStatus checks that.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        
        return (activeNetwork != null);
	} // isNetworkAvailable()
	
	
	public interface OnlineStatusCallback
	{
		abstract boolean isConnected(Boolean ns);
	} // OnlineStatusCallback
		
	
	/**
	 * Pings a host on a background thread and delivers the Boolean result to the callback on the
	 * UI thread. It starts as soon as newInstance returns.
	 */
	public static class OnlineStatus extends AsyncTask<String, Void, Boolean>
	{
		private OnlineStatusCallback parent;
		
		/**
		 * A null domainName falls back to Constant.GOOGLE_NS. activity must also be an Activity,
		 * because doInBackground casts it to get the connectivity service.
		 */
		public static OnlineStatus newInstance(OnlineStatusCallback activity, String domainName) {
			OnlineStatus statusThingy = new OnlineStatus();
		
			if ( activity == null) {
				throw new IllegalArgumentException("OnlineStatus: activity cannot be null");
			}
			
			if ( domainName == null) {
				domainName = Constant.GOOGLE_NS;
			}
			
			statusThingy.parent = activity;
			
			statusThingy.execute(domainName);
			
			return statusThingy;
		} // newInstance()
		

		public void release()
		{
			// cancel(false) does not interrupt a ping already running. AsyncTask then calls
			// onCancelled instead of onPostExecute, so the callback never fires.
			cancel(false);
			
			parent = null;
		} // release()
		

		@Override
		protected Boolean doInBackground(String... domainNames)
		{
			// Stays false when there is no active network or when the ping fails or throws.
			Boolean successful = false;
			// parent is read once, as release() on the UI thread may clear it meanwhile; a task
			// released before this point checks nothing.
			OnlineStatusCallback caller = parent;
			if (caller == null) {
				return successful;
			}
			
			ConnectivityManager connectivityManager = (ConnectivityManager)
                    ((Activity)caller).getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			
			if (activeNetworkInfo != null) {
				
				// Checks if there is really an active internet connection
				Runtime runtime = Runtime.getRuntime();
				
				try {
					
					// Sends one echo request (-c 1) and blocks until ping exits. Exit status 0
					// means a reply came back, so successful is true; any nonzero status gives
					// false.
					Process ipProcess = runtime.exec("/system/bin/ping -c 1 " + domainNames[0]);
					try {
						successful = (ipProcess.waitFor() == 0);
					} finally {
						// Ends the process and closes its three streams.
						ipProcess.destroy();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return successful;
		} // doInBackground()
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// parent is null when release() ran first, so a released task delivers nothing.
			if ( parent != null ) {
				parent.isConnected(result);
			}
			
			// Dropped so the finished task holds no reference to the activity.
			parent = null;
		} // onPostExecute()
		
		
		@Override
		protected void onCancelled(Boolean result) {
			parent = null;
		} // onCancelled()
		
	} // class OnlineStatus
	
	
} // class BaseActivity
