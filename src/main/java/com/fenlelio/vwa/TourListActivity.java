/*
 * Lists tours on screen, taking them either from a list carried in the starting intent (favorites)
 * or from pages fetched from the REST API as the user scrolls. onCreate reads the intent, builds a
 * SearchParameters, and sends page 1 through prepareSearch and the RestClient. requestSucceeded
 * parses each reply into the shared ytList and starts a CalculateDistanceTask; that task refreshes
 * the adapter that showList created for the first page. EndlessScrollListener asks for later pages
 * with the same client and searchArgs. The isLoading flag gates the map menu and the BACK key, and
 * onDestroy stops the client, the distance task and the image loader.
 */
package com.fenlelio.vwa;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fenlelio.vwa.model.Response;
import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.util.JsonService;
import com.fenlelio.vwa.util.MLog;
import com.fenlelio.vwa.util.RestClient;

import java.util.ArrayList;

/**
 * Shows tours either from a list passed in the intent (SEARCH_FAVORITES) or fetched page by page
 * from the REST API. isLoading stays true from the first request until a non-empty first page
 * arrives.
 */
public class TourListActivity extends BaseActivity implements BaseActivity.AlertFragmentCallbacks, RestClient.Callbacks {
	private ListView list;
	private LazyAdapter adapter;
	private ProgressBar pb;

	private int task;
	private String category;
	private String title;
	private String subtitle;
	private String keyword;

	/**
	 * Geocoder coordinates are used only by SEARCH_TOURS_BY_CITY_ZIP. The user coordinates below
	 * feed the other searches, the distance calculation, and the map and detail screens. Both
	 * pairs stay 0.0 when the intent leaves them out.
	 */
	private double lat_geocoder;
	private double lng_geocoder;

	private double lat_user;
	private double lng_user;

	/**
	 * Set true only for the three nearby tasks. SearchParameters uses it to pick the narrow
	 * radius, and it is passed on to the map and detail screens.
	 */
	private boolean isNearby = false;
	private boolean isLoading = false;
	/**
	 * In the REST path this stays null until the first page arrives, because requestSucceeded
	 * treats null as meaning the first response. Only SEARCH_FAVORITES fills it in onCreate.
	 */
	private ArrayList<FenlelioTour> ytList;

	// REST API support
	private RestClient client = null;
	private SearchParameters searchArgs = null;

	private CalculateDistanceTask distTask = null;	// Calculates distance between user and locations

    // Reacts on broadcasted quit message
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered for both actions in onCreate, and either action closes
			// this screen.
			if (intent.getAction().equals("com.fenlelio.vwa.exit")) {
				finish();
			} else if (intent.getAction().equals("SHOW_SEARCH_SCREEN")) {
				finish();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.map_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.item_tour_detail_map:	// Show map for current list
			doOpenTourMap();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the map for current list
	 */
	public void doOpenTourMap() {
		// Before the first page, ytList is still null in the REST path, so the map is refused
		// while loading. Favorites never set isLoading, so their map opens at once.
		if (!isLoading) {
			Intent i = new Intent(getBaseContext(), TourMapActivity.class);
			i.putExtra("task", task);
			i.putExtra("category", category);
			i.putExtra("title", title);
			i.putExtra("subtitle", subtitle);
			i.putExtra("lat_user", lat_user);
			i.putExtra("lng_user", lng_user);
			i.putExtra("isNearby", isNearby);
			i.putParcelableArrayListExtra("yt_list", ytList);
			startActivity(i);
		} else {
			showToast("Loading...");
		}
	}

	// Lifecycle methods ************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {	// Restore activity state
			// Every REST task case below builds a fresh SearchParameters, so the restored value
			// survives only for SEARCH_FAVORITES and for unmatched tasks.
			searchArgs = SearchParameters.restore(savedInstanceState);
		}

		setContentView(R.layout.tour_list);

		// Register broadcast listener for closing current activity
		registerReceiver(receiver, new IntentFilter("com.fenlelio.vwa.exit"));
		// The same receiver object is registered twice, and the single unregisterReceiver call in
		// onDestroy removes both registrations.
		registerReceiver(receiver, new IntentFilter("SHOW_SEARCH_SCREEN"));

		// Get passed-in arguments
		Bundle bundle = getIntent().getExtras();
		// The extras bundle must be present, and it must carry category, because
		// onPrepareOptionsMenu calls equals on it.
		this.task = bundle.getInt("task");
		this.category = bundle.getString("category");
		if (task == Constant.SEARCH_FAVORITES) {
			// The intent must supply this list for favorites. CalculateDistanceTask copies ytList
			// when it is constructed, and copying a null list throws.
			this.ytList = bundle.getParcelableArrayList("yt_list");
		}

		// Setup action bar
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		this.title = bundle.getString("title");
		ab.setTitle(this.title);

		if (bundle.containsKey("subtitle")) {
			this.subtitle = bundle.getString("subtitle");
			ab.setSubtitle(this.subtitle);
		}

		if (bundle.containsKey("keyword")) {
			this.keyword = bundle.getString("keyword");
		}

		if (bundle.containsKey("lat_user")) {
			this.lat_user = bundle.getDouble("lat_user");
		}
		if (bundle.containsKey("lng_user")) {
			this.lng_user = bundle.getDouble("lng_user");
		}

		if (bundle.containsKey("lat_geocoder")) {
			this.lat_geocoder = bundle.getDouble("lat_geocoder");
		}
		if (bundle.containsKey("lng_geocoder")) {
			this.lng_geocoder = bundle.getDouble("lng_geocoder");
		}

		this.list = (ListView) findViewById(R.id.lv_tours);
		this.pb = (ProgressBar) findViewById(R.id.pb);
		this.pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);

		// Use the passed-in list and calculate distances with CalculateDistanceTask
		if (this.task == Constant.SEARCH_FAVORITES) {
			// SEARCH_FAVORITES never creates a RestClient or scroll listener, so client stays null and
			// isLoading stays false.
			distTask = new CalculateDistanceTask(this);
			// onPostExecute is posted to the UI thread, so it runs after onCreate returns; by then
			// showList has created the adapter it refreshes.
			distTask.execute();
			showList(true);				// with distance
			this.pb.setVisibility(View.GONE);

		// Load locations from server
		} else {
			// detect ListView scroll event
			this.list.setOnScrollListener(new EndlessScrollListener());

			client = new RestClient(this, Constant.SERVICE_URL);
			isNearby = false;

			// Define HTTP GET parameters
			switch (task) {
			case Constant.SEARCH_NEARBY_TOURS:
				MLog.d("Task:", "SEARCH_NEARBY_TOURS");
				isNearby = true;
				searchArgs = new SearchParameters(this.task, this.category, isNearby)
						  		 .setLocation("User:", lat_user, lng_user);
				// Page 1 is always requested here. The scroll listener also starts at page 1 and
				// increments when items arrive, so its first request is page 2.
				prepareSearch(client, searchArgs, 1);
				break;

			case Constant.SEARCH_TOURS_BY_CITY_ZIP:
				MLog.d("Task:", "SEARCH_TOURS_BY_CITY_ZIP");
				searchArgs = new SearchParameters(this.task, this.category, isNearby)
				  		 	 	 .setLocation("Geocoder:", lat_geocoder, lng_geocoder);
				// For a city or zip search the keyword is optional and is added only when the
				// intent carried one.
				if (this.keyword != null) {
					searchArgs.setKeyword(this.keyword);
				}
				prepareSearch(client, searchArgs, 1);
				break;

			case Constant.SEARCH_TOURS_BY_KEYWORD:
				MLog.d("Task:", "SEARCH_TOURS_BY_KEYWORD");
				searchArgs = new SearchParameters(this.task, this.category, isNearby)
								 .setKeyword(this.keyword)
								 .setLocation("User:", lat_user, lng_user);
				prepareSearch(client, searchArgs, 1);
				break;

			case Constant.SEARCH_NEARBY_SPONSORS:
				MLog.d("Task:", "SEARCH_NEARBY_SPONSORS");
				isNearby = true;
				searchArgs = new SearchParameters(this.task, this.category, isNearby)
				                 .setLocation("User:", lat_user, lng_user);
				prepareSearch(client, searchArgs, 1);
				break;

			case Constant.SEARCH_NEARBY_TOURS_USING_KEYWORD:
				MLog.d("Task:", "SEARCH_NEARBY_TOURS_USING_KEYWORD");
				isNearby = true;
				// The keyword is required here, since the sponsored-lodging check below calls
				// equals on it.
				searchArgs = new SearchParameters(this.task, this.category, isNearby)
								 .setKeyword(this.keyword)
								 .setLocation("User:", lat_user, lng_user);

				// Restrict search radius for nearby sponsored lodging
				if (this.keyword.equals(getString(R.string.keyword_sponsored_lodging))) {
					// This runs after the constructor has set NARROW_SEARCH for a nearby search,
					// so it replaces that value with REGIONAL_SEARCH.
					searchArgs.setSearchRadius(RegionConstant.REGIONAL_SEARCH);
				}
				prepareSearch(client, searchArgs, 1);
				break;

			case Constant.SEARCH_APPS_USING_KEYWORD:
				MLog.d("Task:", "SEARCH_APPS_USING_KEYWORD");
				// The constructor leaves the radius unset for this task, so prepareSearch sends no
				// distance field.
				searchArgs = new SearchParameters(this.task, this.category, isNearby)
								 .setKeyword(this.keyword)
								 .setLocation("User:", lat_user, lng_user);
				prepareSearch(client, searchArgs, 1);
				break;

			default:
				break;
			}

			client.execute(RestClient.RequestMethod.GET);
			// Only a non-empty response in requestSucceeded clears this flag again.
			this.isLoading = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This makes onPrepareOptionsMenu run again, which hides the map item for
		// CAT_FENLELIO_TOURS.
		invalidateOptionsMenu();	// Refresh the map menu item
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.item_tour_detail_map);
		if (this.category.equals(Constant.CAT_FENLELIO_TOURS)) {
			item.setEnabled(false).setVisible(false);
		} else {
			item.setEnabled(true).setVisible(true);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (searchArgs != null) {
			// Only the query is saved, not the fetched tours or the page number. onCreate
			// therefore fetches from page 1 again after the activity is recreated.
			searchArgs.save(outState);
		}
	}

	/**
	 * Prepare the REST API parameters
	 * @param client		Instance of the RestClient object
	 * @param parms			Search parameters
	 * @param currentPage	Loaded page number
	 */
	private void prepareSearch(RestClient client, SearchParameters parms, int currentPage) {
		// Define HTTP GET parameters
		client.AddParam("method", "fenlelio.yodios.get");

		// Each criterion is written as a "field" entry followed straight away by its "value"
		// entry. For example, a keyword search with a location sends method, pageon, keywords,
		// sortby, distance, latitude, longitude and categories, in that order.
		client.AddParam("field", "pageon");
		client.AddParam("value", String.valueOf(currentPage));

		if (parms.keyword != null) {
			client.AddParam("field", "keywords");
			client.AddParam("value", parms.keyword);

			client.AddParam("field", "sortby");
			client.AddParam("value", "2");
		}

		if (parms.searchRadius != null) {		// search radius
			client.AddParam("field", "distance");
			client.AddParam("value", parms.searchRadius);
		}

		// setLocation always sets latitude and longitude together, so checking latitude alone is
		// enough.
		if (parms.latitude != null) {			// lat & long
			client.AddParam("field", "latitude");
		    client.AddParam("value", parms.latitude);
		    client.AddParam("field", "longitude");
		    client.AddParam("value", parms.longitude);
		}

		// The two sortby blocks are exclusive, so sortby is sent exactly once: after the keywords
		// when there is a keyword, otherwise after the location.
		if (parms.keyword == null) {
			client.AddParam("field", "sortby");
			client.AddParam("value", "2");
		}

		client.AddParam("field", "categories");  	// location categories
		client.AddParam("value", parms.category);
	}

	@Override
	public void requestSucceeded(String jsonResponse) {
		Response res;
		try {
			// A parse failure hides the spinner and closes the screen with the exception's
			// message.
			res = JsonService.parse(jsonResponse);
		} catch (Exception e) {
			pb.setVisibility(View.GONE);
			showPopupAndCloseActivity(getString(R.string.title), e.getMessage());
			return;
		}

		if (res.status == true) {
			ArrayList<FenlelioTour> ytNewList = null;

			try {
				ytNewList = JsonService.getFenlelioTours(res.data);
			} catch (Exception e) {
				pb.setVisibility(View.GONE);
				showPopupAndCloseActivity(getString(R.string.title), e.getMessage());
				return;
			}

			pb.setVisibility(View.GONE);

			// An empty first page closes the screen with a message chosen by task. An empty later
			// page goes to the else branch, adds nothing and clears isLoading.
			Boolean firstRequest = (ytList == null) ? true : false;
			if (ytNewList.isEmpty() && firstRequest) {
				if (task == Constant.SEARCH_TOURS_BY_CITY_ZIP) {
					showPopupAndCloseActivity(getString(R.string.title), getString(R.string.no_geocoder_records));
				} else {
					showPopupAndCloseActivity(getString(R.string.title), getString(R.string.no_records_found));
				}
			} else {
				if (firstRequest) {
					// Later pages are appended to this same list rather than rebuilding the
					// adapter; the adapter is refreshed from CalculateDistanceTask.onPostExecute.
					ytList = ytNewList;
				} else {
					ytList.addAll(ytNewList);
				}
				// Each task copies the whole list. The getDistance() == 0.0 check makes it skip
				// tours that already have a distance set.
				distTask = new CalculateDistanceTask(this);
				distTask.execute();

				if (firstRequest) {
					// SEARCH_APPS_USING_KEYWORD results are shown without distances.
					showList((task == Constant.SEARCH_APPS_USING_KEYWORD) ? false : true);
				}
				MLog.i("MLog", "Total FenlelioTours: " + ytList.size());
				this.isLoading = false;
			}
		} else {
			MLog.e("MLog", "Server responded with error: " + res.errorText);
			pb.setVisibility(View.GONE);
			showPopupAndCloseActivity(getString(R.string.title), "Failed request: " + res.errorText);
		}
	}

	@Override
	public void requestFailed(int responseCode, String errorMsg) {
		pb.setVisibility(View.GONE);

		String msgText;
		switch (responseCode) {
		case TIMEOUT:
			msgText = getString(R.string.msg_TimeoutWarning);			// Timeout
			break;

		case REDIRECTED:
			msgText = getString(R.string.msg_RedirectWarning);			// Redirect
			break;

		default:
			// For example, errorMsg "Not Found" with code 404 gives msg_HttpFailedA + "Not Found
			// (404). " + msg_HttpFailedB.
			msgText = getString(R.string.msg_HttpFailedA)
					  + errorMsg
					  + " (" + responseCode + "). "
					  + getString(R.string.msg_HttpFailedB);
			break;
		}
		MLog.w("MLog", "RestClient execute() returned status " + responseCode);

		// The dialog has only an "OK" button. alertPositiveAction, the positive handler from
		// AlertFragmentCallbacks, finishes the activity.
		DialogFragment newFragment = AlertDialogFragment.newInstance(null, msgText, "OK", null);
		newFragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public void alertPositiveAction(String instance) {
		MLog.v("FragmentAlertDialog", "TourListActivity closing");
		finish();
	}

	@Override
	public void alertNegativeAction(String instance) {
		// Nothing to do
	}

	/**
	 * With a page of 20 rows: the first scroll after the rows appear sees a total of 20, which is
	 * more than previousTotal 0. It clears loading, stores 20 and moves currentPage to 2. When at
	 * most 5 rows remain below the visible ones, page 2 is requested and loading is set again
	 * until the total grows. If a page adds no rows, the total never grows, so no further pages
	 * are requested.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;
        private int currentPage = 1;
        private int previousTotal = 0;
        private boolean loading = true;

        public EndlessScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // Load next portion of records
                pb.setVisibility(View.VISIBLE);		// Show progress bar

                // Reset RestClient instance, define HTTP GET parameters
                client.reset();
				// searchArgs repeats the page-1 criteria, and only the pageon value changes, taken
				// from currentPage.
				prepareSearch(client, searchArgs, this.currentPage);
			    client.execute(RestClient.RequestMethod.GET);
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {			// ignored
        }
	}

	/**
	 * Show list with locations
	 * @param showDistances - show distances for FenlelioTours
	 */
	private void showList(boolean showDistances) {
		String[] imgArray;

		// imgArray lines up with ytList by index. Tours without an image URL leave a null entry.
		imgArray = new String[ytList.size()];
		for (int i = 0; i < imgArray.length; ++i) {
			FenlelioTour yt = ytList.get(i);
			if (yt.getImageUrl() != null) {
				imgArray[i] = yt.getImageUrl();
			}
		}

		adapter = new LazyAdapter(this, imgArray, ytList, showDistances);

		// set a handler for item click
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// open the details of the tapped item
				Intent i = new Intent(TourListActivity.this, TourDetailsActivity.class);
				// position indexes ytList directly, so appended pages can be opened as soon as
				// their rows are shown.
				i.putExtra("yt", TourListActivity.this.ytList.get(position));
				i.putExtra("task", task);
				i.putExtra("isNearby", isNearby);
				i.putExtra("lat_user", lat_user);
				i.putExtra("lng_user", lng_user);
				startActivity(i);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ignore the BACK button while loading
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && isLoading) {
	        return false;
	    }

	    return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onDestroy() {
    	// The receiver is removed first, so a late broadcast cannot call finish on a destroyed
    	// activity.
    	unregisterReceiver(receiver);		// Unregister broadcast receiver

    	if (client != null) {
    	    client.close();
    	    client = null;					// Cleanup reference
    	}

    	searchArgs = null;					// Cleanup reference

    	if (distTask != null) {				// Cancel and release the CalculateDistanceTask
    		// cancel(false) lets the current iteration finish. The loop checks isCancelled before
    		// each tour, and AsyncTask skips onPostExecute for a cancelled task, so the adapter is
    		// not touched after destroy.
    		distTask.cancel(false);
    		distTask = null;
    	}

    	if (adapter != null) {
    		if (adapter.imageLoader != null) {
    			if (adapter.imageLoader.photoLoaderThread != null) {
    				// The image loader thread is stopped only when an adapter was created and its
    				// thread exists.
    				adapter.imageLoader.stopThread();
    			}
    		}
    	}

    	// Cleanup reference
    	if (this.ytList != null) {
    		this.ytList.clear();
    		this.ytList = null;
    	}

        super.onDestroy();
    }

    /**
     * Holds the query used for every page request and is saved across recreation. Search radius
     * comes out as NARROW_SEARCH for nearby searches, WIDE_SEARCH otherwise, and unset for
     * SEARCH_APPS_USING_KEYWORD.
     */
    private static class SearchParameters {
    	private int task;
    	private String category;
    	private String keyword;
    	/**
    	 * The radius and both coordinates are kept as strings because prepareSearch passes them
    	 * straight to AddParam as values.
    	 */
    	private String searchRadius = null;
    	private String latitude = null;
    	private String longitude = null;
    	private boolean isNearby;

        /**
         * Only restore uses this constructor, so it skips the radius logic of the three-argument
         * form.
         */
        public SearchParameters() {}

    	public SearchParameters(int task, String category, boolean isNearby) {
    		this.task = task;
    		this.category = category;
    		this.isNearby = isNearby;

    		// Define radius for REST API search
    		if (this.task != Constant.SEARCH_APPS_USING_KEYWORD) {
    			searchRadius = (this.isNearby == true)? RegionConstant.NARROW_SEARCH : RegionConstant.WIDE_SEARCH;
    		}

    		MLog.d("Search", "Category = \"" +
			           this.category + "\", "
			           + ((this.isNearby == true)? " : nearby " : "") + ", "
			           + "Distance = \"" + searchRadius + "\"");
    	}

        private SearchParameters setKeyword(String keyword) {
        	this.keyword = keyword;
        	MLog.d("Search", "keyword '" + this.keyword + "'");
        	return this;
        }

        private SearchParameters setSearchRadius(String radius) {
        	this.searchRadius = radius;			// override search radius
        	MLog.d("Search", "search radius '" + this.searchRadius + "'");
        	return this;
        }

        private SearchParameters setLocation(String source, double nLatitude, double nLongitude) {
        	// String.valueOf writes the full double, for example 47.5 becomes "47.5".
        	this.latitude = String.valueOf(nLatitude);
        	this.longitude = String.valueOf(nLongitude);
    		MLog.d(source, "lat/long (" + this.latitude + ", " + this.longitude + ")");
        	return this;
        }

        private void save(Bundle b) {           // save activity instance data
            b.putInt("task", task);
            b.putString("category", category);
            b.putString("keyword", keyword);
            b.putString("searchRadius", searchRadius);
            b.putBoolean("isNearby", isNearby);
            b.putString("latitude", latitude);
            b.putString("longitude", longitude);
        }

        private static SearchParameters restore(Bundle b) {
            // The default constructor is used so the saved radius, including a REGIONAL_SEARCH
            // override or a missing value for SEARCH_APPS_USING_KEYWORD, is kept rather than
            // recomputed.
            SearchParameters p = new SearchParameters();
            // Missing keys come back as 0, null or false. This matters only if restore is called
            // on a bundle that save never wrote.
            p.task = b.getInt("task");
            p.category = b.getString("category");
            p.keyword = b.getString("keyword");
            p.searchRadius = b.getString("searchRadius");
            p.isNearby = b.getBoolean("isNearby");
            p.latitude = b.getString("latitude");
            p.longitude = b.getString("longitude");
            return p;
        }
    }

	/**
	 * Class for calculating distances
	 */
	private class CalculateDistanceTask extends AsyncTask<Context, Boolean, Boolean> {
		/**
		 * This field is used only as a non-null check in onPostExecute; the refresh itself goes
		 * through the outer adapter.
		 */
		private TourListActivity activity = null;
		// ytList as it stands when the task is made: later pages and onDestroy change ytList on
		// the UI thread while this task walks its copy.
		private final ArrayList<FenlelioTour> tours = new ArrayList<FenlelioTour>(ytList);

		/**
		 * Creates a new task for calculating distances.
		 * @param activity
		 */
		public CalculateDistanceTask(TourListActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Context... params) {
			Location cur_loc = new Location("");
			// The user coordinates stay 0.0 when the intent carried none, so distances are then
			// measured from 0,0.
			cur_loc.setLatitude(lat_user);
			cur_loc.setLongitude(lng_user);

			for (FenlelioTour yt : tours) {
				if (isCancelled()) {
					break;
				}

				// Only a distance of exactly 0.0 counts as unmeasured, so a tour at the user's
				// exact position is measured again by each new task.
				if (yt.getDistance() == 0.0) {
					Location dest = new Location("");
					// Tour coordinates are strings. parseDouble throws on a null or non-numeric
					// value, which ends doInBackground with an exception.
					dest.setLatitude(Double.parseDouble(yt.getLatitude()));
					dest.setLongitude(Double.parseDouble(yt.getLongitude()));

					// Location.distanceTo gives the straight-line distance in meters as a float.
					yt.setDistance(cur_loc.distanceTo(dest));
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// This runs on the UI thread and clears the outer field, whichever task it currently
			// points to.
			distTask = null;			// task has been completed

			if (activity != null) {		// activity has been specified
				// The adapter already exists here: every task is started in the same UI-thread
				// step that calls showList, or after an earlier first page did.
				adapter.notifyDataSetChanged();
			}
		}
	}
}
