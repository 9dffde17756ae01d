package com.fenlelio.vwa;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.fenlelio.vwa.model.Response;
import com.fenlelio.vwa.model.FenlelioPlay;
import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.service.DatabaseHelper;
import com.fenlelio.vwa.util.JsonService;
import com.fenlelio.vwa.util.MLog;
import com.fenlelio.vwa.util.RestClient;
import com.fenlelio.vwa.util.Utils;

import java.util.regex.Pattern;

/**
 * Activity to show details from a single YT Object, populated
 * from a previously loaded Activity.
 */
public class TourDetailsActivity extends BaseActivity implements BaseActivity.AlertFragmentCallbacks, RestClient.Callbacks {
	private static final String TAG = "MLog";
	/**
	 * Static so other activities can read them. play is filled only after a successful play
	 * request, and yt is replaced on every onCreate.
	 */
	public static FenlelioPlay play;
	public static FenlelioTour yt;
	private LocalyticsSession localyticsSession;
    private RestClient client;
	private ProgressDialog pd;
	private int task;
	private double lat_user, lng_user;
	private boolean isNearby;
	private Thread getImageThread = null;
	private Handler handler;

	// closes this screen on exit or when the search screen is requested
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fenlelio.vwa.exit")) {
				finish();
			} else if (intent.getAction().equals("SHOW_SEARCH_SCREEN")) {
				finish();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tour_detail_menu, menu);
		
		MenuItem item = menu.findItem(R.id.item_share);
		ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
		
		shareActionProvider.setShareIntent(getDefaultShareIntent());
		
		return true;
	}

	/**
	 * Relies on yt being set in onCreate, which runs before the options menu is built.
	 */
	public Intent getDefaultShareIntent(){
		String shareBody = getString(R.string.shareItemBody);
		
		shareBody = shareBody.replace("~~app~~", getString(R.string.app_name));
		shareBody = shareBody.replace("~~item~~", yt.getTitle());
		shareBody = shareBody.replace("~~url~~", getString(R.string.uriShareLink));
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shareAppSubject) + getString(R.string.app_name));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		
		return sharingIntent;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.item_tour_detail_map:
			doOpenTourMap();
			break;
		case R.id.item_set_as_favorite:
			doSaveAsFavorite();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void doOpenTourMap() {
		Intent i = new Intent(getBaseContext(), TourMapActivity.class);
		i.putExtra("task", Constant.SHOW_OBJECT_IN_MAP);
		i.putExtra("yt", yt);
		i.putExtra("isNearby", isNearby);
		i.putExtra("lat_user", lat_user);
		i.putExtra("lng_user", lng_user);
		startActivity(i);
	}

	private void doSaveAsFavorite() {
		DatabaseHelper helper = new DatabaseHelper(getBaseContext());
		// Only a positive result counts as saved. The helper is closed on both paths.
		long status = helper.addFavoriteTour(yt);
		if (status > 0) {
			showToast(yt.getTitle() + " is saved as favorite!");
		} else {
			MLog.e("MLog", "Fav failed with code " + status);
		}
		
		helper.closeDB();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_details);
		
		this.registerReceiver(receiver, new IntentFilter("com.fenlelio.vwa.exit")); //Register for Exit Intent
		this.registerReceiver(receiver, new IntentFilter("SHOW_SEARCH_SCREEN")); //Register for Search Intent
		
		Bundle bundle = getIntent().getExtras();
		
		handler = new Handler();

		// save specifics about what kind of list to create based on User Choice
		task = bundle.getInt("task");
		yt = bundle.getParcelable("yt");
	
		// Missing keys leave the defaults false and 0.0, which are then passed on to the map
		// screen.
		if (bundle.containsKey("isNearby"))
			isNearby = bundle.getBoolean("isNearby");
		
		if (bundle.containsKey("lat_user"))
			lat_user = bundle.getDouble("lat_user");
		
		if (bundle.containsKey("lng_user"))
			lng_user = bundle.getDouble("lng_user");
		
		// set heading to name of facility
		ActionBar ab = getActionBar();
		assert (ab != null);
		ab.setTitle(yt.getTitle());
        ab.setDisplayHomeAsUpEnabled(true); //Enable the back button

		// populate details
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(yt.getTitle());

		// Starts a background download; the result reaches the views later on the UI thread.
		setTourImage(); //Asynchronous image set
		
		TextView tv_location = (TextView) findViewById(R.id.tv_location);
		tv_location.setText(yt.getLocation());

		// Set Tour Duration
		TextView tv_duration = (TextView) findViewById(R.id.tv_duration);
		// The duration must be an integer string or parseInt throws. "0" hides the play controls
		// further down.
		String duration = Utils.formatIntoHHMMSS(Integer.parseInt(yt
				.getDuration()));
		tv_duration.setText(duration);

		TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
		tv_desc.setText(yt.getDescription());

		// Linkify text view to let users open web and emails
		Linkify.addLinks(tv_desc, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

		// "+" followed by 7 to 15 digits, optionally separated by single spaces
		Pattern phonePattern = Pattern.compile("\\+(?:[0-9] ?){6,14}[0-9]");
		// The mask call above clears existing URL spans, so it must stay before these pattern
		// calls or the phone links would be lost.
		Linkify.addLinks(tv_desc, phonePattern, "tel:");

		// "+", one to three digits, a dot, four to fourteen digits and an optional extension
		phonePattern = Pattern
				.compile("\\+[0-9]{1,3}\\.[0-9]{4,14}(?:x.+)?");
		Linkify.addLinks(tv_desc, phonePattern, "tel:");

		// "+", one or two digits, a space, then ten digits optionally separated by dots
		phonePattern = Pattern.compile("\\+\\d{1,2} (?:\\d\\.?){9}\\d");
		Linkify.addLinks(tv_desc, phonePattern, "tel:");

		// One pair of small brackets, three numbers, one space, three numbers,
		// one hyphen, four numbers.
		phonePattern = Pattern.compile("\\(\\d{3}\\) \\d{3}-\\d{4}");
		Linkify.addLinks(tv_desc, phonePattern, "tel:");

		// Optional "1-", three numbers, a dot or hyphen,
		// three numbers, a dot or hyphen, four numbers
		phonePattern = Pattern.compile("(?:1-)?\\d{3}[-.]\\d{3}[-.]\\d{4}");
		Linkify.addLinks(tv_desc, phonePattern, "tel:");

		tv_desc.setLinksClickable(true);
		
		// Hidden until the image result decides which update text to show.
		View view = findViewById(R.id.ll_update);
		if (view != null){
			view.setVisibility(View.INVISIBLE);
			Button btnImprove = (Button) findViewById(R.id.btn_improve);
			btnImprove.getBackground().setColorFilter(getResources()
					.getColor(R.color.btn_color_primary), PorterDuff.Mode.MULTIPLY);
		}

		Button btnPlay = (Button) findViewById(R.id.btn_play);
		if (yt.getDuration().equals("0")) {
			btnPlay.setVisibility(View.GONE);
			tv_duration.setVisibility(View.GONE);
		}

		// The tour searches keep the play button, SEARCH_NEARBY_SPONSORS hides it, and any other
		// task leaves it as set above.
		if (task == Constant.SEARCH_TOURS_BY_CITY_ZIP || task == Constant.SEARCH_NEARBY_TOURS
				|| task == Constant.SEARCH_TOURS_BY_KEYWORD){
			// play button stays visible for these tasks
		}else if (task == Constant.SEARCH_NEARBY_SPONSORS){
			btnPlay.setVisibility(View.GONE);
			tv_duration.setVisibility(View.GONE);
		}	
		
		localyticsSession = new LocalyticsSession(this.getApplicationContext(), "YOUR_LOCALYTICS_APP_KEY"); 
        localyticsSession.open();
		localyticsSession.tagScreen("Tour Details Screen - " + yt.getTitle());
		localyticsSession.upload();
	} 

	@Override
	public void onResume() {
		super.onResume();
	    localyticsSession.open();
	}

	@Override
	public void onPause() {
		super.onPause();
	    localyticsSession.close();
		localyticsSession.upload();
	}

	@Override
	public void onStop() {
		// Dismissed here so the dialog window is not leaked when the activity leaves the screen.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
		
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		if (client != null){
			client.close();
			client = null;
		}
		
		// Clearing the field makes a late image callback skip all view updates.
		if (getImageThread != null){
			getImageThread.interrupt();
			getImageThread = null;
		}

		//unregister exit receiver
		unregisterReceiver(receiver);
		
		super.onDestroy();
	}
	
	/*
	 * Compose an email to submit a new photo or an update to the listing
	 */
	public void doSubmitNewPhoto(View v) {
		String phoneNumber = Utils.getPrettyPhoneNumber(this);
		MLog.d(TAG, "phone number string: [" + phoneNumber + "]");
		String recipients[] = { getString(R.string.improveEmailRecipient) };
		final Intent intent = new Intent(Intent.ACTION_SENDTO);

		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.improveEmailSubject) + yt.getTitle());
		String body = getString(R.string.improveEmailBody);
		body = body.replace("~~attraction~~", yt.getTitle());
		body = body.replace("~~name~~", yt.getTitle());
		body = body.replace("~~location~~", yt.getLocation());
		String facebookPageId = yt.getFacebookPageId();
		// A missing id or one shorter than 5 characters is replaced by the default text.
		if (facebookPageId == null || facebookPageId.length() < 5){
			facebookPageId = getString(R.string.improveEmailFacebookDefault);
		}
		body = body.replace("~~facebook~~", facebookPageId);
		body = body.replace("~~title~~", getString(R.string.title));
		
		if (phoneNumber != null){
			body = body + "Phone: " + phoneNumber + "\n";	
		}
					
		intent.putExtra(Intent.EXTRA_TEXT, body);

		// Without a matching app, startActivity would throw ActivityNotFoundException.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			showPopup(getString(R.string.title), "No email app accepted the request to send a message.");
		}
	}
	
	private void setTourImage() {

		ImageView view = (ImageView) findViewById(R.id.img_tour);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		
		// Cap the requested image width at 800 px
		int maxWidth;
		// Example: a 1080 px wide screen requests 800x600, and a 720 px screen requests 720x540
		// (height is 3/4 of width).
		if (screenWidth <= 800){
			maxWidth = screenWidth;
		}else{
			maxWidth = 800;
		}
		
		int height = (int)Math.round(maxWidth * 0.75);

		final String imageUrl = yt.getImageUrl() + "?w=" + maxWidth + "&h=" + height + "&bg=white";
		MLog.v("MLog", "Tour Image: " + imageUrl + " on W:" + screenWidth + "x H:" + screenHeight + " screen");

		// retrieve and set image from YT URL in background thread
		getImageThread = new Thread(){
			@Override
			public void run(){
				final Bitmap b = Utils.getImage(imageUrl);
				handler.post(new Runnable(){
					@Override
					public void run(){
						callback_setTourImage(b);
					}
				});
			}
		};
		getImageThread.start();
		
	}

	/**
	 * Called from a background thread as a Runnable on the UI thread.
	 * @param b The Image downloaded from the remote URL
	 */
	private void callback_setTourImage(Bitmap b){
		// Runs only while the download is still wanted, since onDestroy clears getImageThread.
		if (getImageThread != null){
			findViewById(R.id.tv_loading).setVisibility(View.GONE);
			ImageView img_tour = (ImageView) findViewById(R.id.img_tour);
			
			if (b != null){
				MLog.v("MLog", "Retrieved Image W: " + b.getWidth() + " x H:" + b.getHeight());

				int currentBitmapWidth = b.getWidth();
				int currentBitmapHeight = b.getHeight();
				int viewWidth = img_tour.getWidth();
				// Keeps the bitmap's ratio at the view's current width. Example: view 720, bitmap
				// 800x600 gives 540.
				int newHeight = (int)Math.floor((double)viewWidth*currentBitmapHeight/currentBitmapWidth);
				Bitmap newbitMap = Utils.scaleBitmap(b, viewWidth, newHeight);
				img_tour.setImageBitmap(newbitMap);
			}else{
				img_tour.setBackgroundColor(getResources().getColor(R.color.black_text));
			}
			
			View ll_update = findViewById(R.id.ll_update);
			
			// SEARCH_APPS_USING_KEYWORD never shows the update panel. Its text asks for a photo
			// when the download gave no image.
			if (task != Constant.SEARCH_APPS_USING_KEYWORD && ll_update != null) {
				TextView tv = (TextView) findViewById(R.id.tv_UpdateInfo);
				tv.setText(b == null? getString(R.string.TourDetails_updatePhoto) : getString(R.string.TourDetails_updateListing));
				findViewById(R.id.tv_separator).setVisibility(View.VISIBLE);
				ll_update.setVisibility(View.VISIBLE);
			}
		}
		getImageThread = null;
	}
	
	/**
	 * YT API call to stream content
	 * @param v (ignore)
	 */
	public void doPlayTour(View v) {
		localyticsSession.tagEvent("Playing Tour - " + yt.getTitle());

		if (isNetworkAvailable()){
			// The progress dialog stays up until requestSucceeded or requestFailed dismisses it.
			pd = ProgressDialog.show(this, "", "Loading...");
			// A request still open from an earlier tap is closed, so only this one answers.
			if (client != null) {
				client.close();
			}
			client = new RestClient(this, Constant.SERVICE_URL);
			prepareSearch(client);
			client.execute(RestClient.RequestMethod.GET);
		}else{
			showNoNetworkConnection(getString(R.string.title));
		}	
	}
	
	/**
	 * Prepare a GET Search Request
	 * @param client
	 */
	private void prepareSearch(RestClient client) {
		client.AddParam("method", "fenlelio.fenlelio.play.get");
		client.AddParam("field", "yodioid");
		client.AddParam("value", yt.getId());
	}
	
	public void doFacebook() {

	}

	/**
	 * Open the deals URI in a viewer
	 * 
	 * @param v
	 */
	public void doOpenDeals(View v) {		
		Uri uri = Uri.parse(getString(R.string.uriTourDeals)); 
		Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		startActivity(intent);
	}

	@Override
	public void requestSucceeded(String jsonResponse) {
		// The client is released first, so every later request builds a new one.
		client.close();
		client = null;

		if (pd != null && pd.isShowing())
			pd.dismiss();
		
		Response res;	
		try {
			// An unparsable reply closes the screen, while an error reported by the server only
			// shows a popup.
			res = JsonService.parse(jsonResponse);
		} catch (Exception e) {
			showPopupAndCloseActivity(getString(R.string.title), e.getMessage());
			return;
		}
		
		if (!res.status) {
			showPopup(TAG, res.errorText);
		} else {	
			// Stored in the static field for the player screen to read.
			play = JsonService.getFenlelioPlay(res.data);			
			MLog.d(TAG, play.track.length + " tracks found");
			startActivity(new Intent(this, TourPlayerActivity.class));
		}
	}

	@Override
	public void requestFailed(int responseCode, String errorMsg) {
		client.close();
		client = null;
		
		if (pd != null && pd.isShowing())
			pd.dismiss();
		
		String message;
		
		// TIMEOUT and REDIRECTED have their own messages. Any other code is shown together with its
		// number.
		switch (responseCode) {
		case TIMEOUT:
			message = getString(R.string.msg_TimeoutWarning);
			break;
		case REDIRECTED:
			message = getString(R.string.msg_RedirectWarning);
			break;
		default:
			message = getString(R.string.msg_HttpFailedA)+errorMsg+" ("+responseCode+"). "+getString(R.string.msg_HttpFailedB);
		}
		
		MLog.w(TAG, "RestClient execute() returned status " + responseCode);
		
		DialogFragment newFragment = AlertDialogFragment.newInstance(null, message, "OK", null);
        newFragment.show(getFragmentManager(), "dialog");
	}
    
    @Override
    public void alertPositiveAction(String instance) {
        MLog.v("FragmentAlertDialog", "TourListActivity closing");
        finish();
    }

    @Override
    public void alertNegativeAction(String instance) {
    
    }
    
}
