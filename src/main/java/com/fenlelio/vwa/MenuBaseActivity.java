package com.fenlelio.vwa;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ShareActionProvider;

import com.localytics.android.LocalyticsSession;
import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.service.DatabaseHelper;
import com.fenlelio.vwa.util.MLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base activity for the menu screens; relies on the Android Geocoder
 * to do geocode location to latitude/longitude lookups.
 */
public abstract class MenuBaseActivity
        extends LocationActivity
        implements SearchDialog.SearchDialogListener
{
    public static final String TAG = "MLog";

    // Used to decode the menu screen and command set:
    protected static int       menuToInflate = 0;
    /**
     * Static, so the last search text is shared by every menu screen and prefilled into the next
     * search dialog. It is null until the first search finishes.
     */
    protected static String    previousSearchString = null;
    /**
     * This is the most geocoder candidates requested. onPostExecute keeps only the first one that
     * falls inside the search box.
     */
    private static int         geocoderHits = 5;

    protected String           categoryId;
    protected String           searchText;
    protected String           searchKeyword;
    protected String           title;

    // Geographical location returned by the Geocoder:
    protected double           lat_geocoder;
    protected double           lng_geocoder;
    /**
     * Non-null only while a city/zip lookup is running; cleared by the callback and by onDestroy.
     */
    protected GeocoderTask     geocoderTask = null;
    private ProgressDialog     pd;

    protected LocalyticsSession localyticsSession;

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        // menuToInflate is static and starts at 0, so a subclass must set it before the options
        // menu is built. The inflated menu must contain item_share backed by a
        // ShareActionProvider.
        menuInflater.inflate( menuToInflate, menu );

        MenuItem  item = menu.findItem(R.id.item_share);
        ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
        shareActionProvider.setShareIntent(getDefaultShareIntent());

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items still fall through to super, whose return value becomes the result.
        switch (item.getItemId()) {
            case R.id.item_view_fav:
                doViewFav();
                break;
            case R.id.item_privacy:
                doPrivacyPolicy();
                break;
            case R.id.item_about:
                doAbout();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Call to update the share intent
    public Intent getDefaultShareIntent()
    {
        String shareSubject = getString(R.string.shareAppSubject) + getString(R.string.app_name);
        String shareBody    = getString(R.string.shareAppBody)    + getString(R.string.uriShareLink);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        return sharingIntent;
    }

    // Call to view favorites:
    protected void doViewFav()
    {
        // Obtain our list of favorites:
        DatabaseHelper dbh = new DatabaseHelper( getBaseContext() );
        ArrayList<FenlelioTour> yt_list = dbh.getFavoriteFenlelioTours();
        dbh.closeDB();

        // An empty favorites list only shows a toast; the list screen opens only when there is at
        // least one favorite.
        if ( yt_list.size() == 0 ) {
            showToast("No records");
        } else {
            Intent tlIntent = new Intent(this, TourListActivity.class);
            // SEARCH_FAVORITES and the favorites category mark this as the favorites list. The tours
            // themselves travel in the intent as parcelables.
            tlIntent.putExtra("task", Constant.SEARCH_FAVORITES );
            tlIntent.putExtra("category", Constant.CAT_FENLELIO_FAVORITES);
            tlIntent.putExtra("title", "Favorites");
            tlIntent.putExtra("lat_user", lat_user() );
            tlIntent.putExtra("lng_user", lng_user() );
            tlIntent.putParcelableArrayListExtra("yt_list", yt_list);
            startActivity( tlIntent );
        }
    }

    // Call to activate the 'About' menu item:
    protected void doAbout() {
        if (localyticsSession != null) {
            localyticsSession.tagEvent("About clicked");
        }

        if (isNetworkAvailable()) {
            Uri uri = Uri.parse(getString(R.string.uriAboutThisApp));
            Intent tlIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(tlIntent);
        } else {
            showNoNetworkConnection(getString(R.string.title));
        }
    }

    // Call to activate the 'Privacy Policy' menu item:
    protected void doPrivacyPolicy() {
        if (localyticsSession != null) {
            localyticsSession.tagEvent("Privacy clicked");
        }

        if (isNetworkAvailable()) {
            Uri uri = Uri.parse(getString(R.string.uriPrivacyPolicy));
            Intent tlIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(tlIntent);
        } else {
            showNoNetworkConnection(getString(R.string.title));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // receive exit call from spin off activities
        registerReceiver(receiver, new IntentFilter(ACTION_EXIT));
    }

    // ---------------------------------------------------------------------------------------
    // buildMenu: creates up to two vertical columns of buttons and adds them to the containers.
    // *  Uses an xml-defined array of string resource IDs as button texts and button ids.
    // *  Divides the buttons into two groups; the index decides which
    // *  container they're placed in.
    // ---------------------------------------------------------------------------------------
    public void buildMenu( TypedArray resourceContainer)
    {
        ViewGroup container1 = (ViewGroup)findViewById( R.id.buttonContainer );
        ViewGroup container2 = (ViewGroup)findViewById( R.id.buttonContainer2 );
        if (container1 != null) {
            // Divide the buttons defined by our resource elements into two groups. The first
            // 'startCol2' elements are placed in one column; the rest in the other.
            Button newButton;
            // Example: 5 ids with both containers present gives startCol2 = 3, so items 0-2 go to
            // the first column and 3-4 to the second. An odd extra item goes to the first column.
            // With no second container, startCol2 stays at the full length and every button lands
            // in container1.
            int startCol2 = resourceContainer.length();
            if (container2 != null) {
                if (startCol2 % 2 > 0) startCol2 += 1;
                startCol2 /= 2;
            }

            for (int i = 0; i < resourceContainer.length(); i++) {
                int btnTextId = resourceContainer.getResourceId(i, 0);
                if (i < startCol2) {
                    newButton = (Button)getLayoutInflater().inflate(R.layout.simple_button, container1, false);
                    container1.addView(newButton);
                } else {
                    newButton = (Button)getLayoutInflater().inflate(R.layout.simple_button, container2, false);
                    assert container2 != null;
                    container2.addView(newButton);
                }
                newButton.setText(btnTextId);
                // The button id is the string resource id itself, which is what buttonAction
                // switches on.
                newButton.setId(btnTextId);
                newButton.setOnClickListener(buttonAction);
            }
        } else {
            showPopupAndCloseActivity( "buildMenu", "Can't find the menu container!" );
        }
    }

    // Every button invokes this listener
    public View.OnClickListener buttonAction = new View.OnClickListener() {
        @Override
        public void onClick( View button_pushed)
        {
            int pushed_id = button_pushed.getId();
            // Cleared on every click so that only the photo-ops paths carry a keyword into the
            // later geocoder callback.
            searchKeyword = null;

            switch( pushed_id ) {
                // Open a secondary menu where our sponsors get listed.
                case R.string.menu_cat_fenlelio_sponsors:            openSecondaryMenu( button_pushed, Constant.CAT_FENLELIO_SPONSORS, Constant.STAY_GO_DINE ); break;

                // Open a secondary menu for paid things to do.
                case R.string.menu_cat_fenlelio_paid_things_to_do:   openSecondaryMenu( button_pushed, Constant.CAT_FENLELIO_THINGS_TO_DO, Constant.THINGS_TO_DO ); break;

                // Open a secondary menu where sponsor deals get listed.
                case R.string.menu_sponsor_deals:                 openSecondaryMenu( button_pushed, Constant.CAT_FENLELIO_SPECIAL_DEALS, Constant.SPECIAL_DEALS ); break;

                // Photo search by city: set the keyword, then fall through to the city search
                case R.string.menu_search_photos_by_city:   searchKeyword = getString( R.string.keyword_search_photoops );
                // There is no break above. Photo search sets searchKeyword and then runs the same
                // city/zip search, whose callback adds the keyword to the intent.
                case R.string.menu_search_by_city:          searchByCityZip();                  break;

                case R.string.menu_search_by_keyword:       searchByKeyword();                  break;
                case R.string.menu_nearby_audio_tours:      searchNearby();                     break;
                case R.string.menu_nearby_deals:            searchNearby();                     break;
                case R.string.menu_nearby_lodging:          searchNearbyUsingKeyword( getString(R.string.keyword_sponsored_lodging),         getString(R.string.title_nearby_lodging)); break;
                case R.string.menu_nearby_food:             searchNearbyUsingKeyword( getString(R.string.keyword_sponsored_food_and_drink),  getString(R.string.title_nearby_food) );  break;
                case R.string.menu_nearby_shops:            searchNearbyUsingKeyword( getString(R.string.keyword_sponsored_shops),           getString(R.string.title_nearby_shops) ); break;
                case R.string.menu_anchored_search:         searchDestination();                break;

                // These codes select the page in sendEmailAbout; PHOTO_OPS and FREE_THINGS_TO_DO open the
                // same page.
                case R.string.menu_add_business:            sendEmailAbout( Constant.STAY_GO_DINE );      break;
                case R.string.menu_add_deal:                sendEmailAbout( Constant.SPECIAL_DEALS );     break;
                case R.string.menu_add_photoop:             sendEmailAbout( Constant.PHOTO_OPS );         break;
                case R.string.menu_add_attraction:          sendEmailAbout( Constant.THINGS_TO_DO );      break;
                case R.string.menu_add_activity:            sendEmailAbout( Constant.FREE_THINGS_TO_DO ); break;

                case R.string.menu_rewards_program:
                    Uri uri = Uri.parse(getString(R.string.uriJoinRewardsProgram));
                    Intent tlIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(tlIntent);
                break;

                case R.string.menu_photoops:
                    openSecondaryMenu( button_pushed, Constant.CAT_FENLELIO_EXPERIENCES, Constant.PHOTO_OPS ); // nested menu using Things to do
                    break;

                case R.string.menu_cat_things_to_do:
                    openSecondaryMenu( button_pushed, Constant.CAT_FENLELIO_EXPERIENCES, Constant.FREE_THINGS_TO_DO );
                    break;

                case R.string.menu_cat_fenlelio_tours:
                    Intent slIntent = new Intent( MenuBaseActivity.this, SubmenuActivity.class );
                    slIntent.putExtra( "title", getString( R.string.title_audio_tours ) );
                    slIntent.putExtra( "category", Constant.CAT_FENLELIO_TOURS );
                    slIntent.putExtra( "clickSource", Constant.AUDIO_TOURS );
                    startActivity( slIntent );
                break;

                // Similar apps:
                case R.string.menu_similar_apps:
                    // Set before the search so the apps search is sent with the tours category. It
                    // stays set for later searches from this screen.
                    categoryId = Constant.CAT_FENLELIO_TOURS;
                    searchForAppsUsingKeyword( getString( R.string.keyword_similar_apps ), getString( R.string.title_search_photoops ) );
                    break;

                // Client keyword searches:
                case R.string.menu_client_search_audio:
                    searchNearbyUsingKeyword( getString( R.string.keyword_client_search_audio ), getString( R.string.title_client_search_audio ) );
                break;

                case R.string.menu_client_search_dine:
                    searchNearbyUsingKeyword( getString( R.string.keyword_client_search_dine ), getString( R.string.title_client_search_dine ) );
                break;

                case R.string.menu_client_search_paid:
                    searchNearbyUsingKeyword( getString( R.string.keyword_client_search_paid ), getString( R.string.title_client_search_paid ) );
                break;

                case R.string.menu_client_search_free:
                    searchNearbyUsingKeyword( getString( R.string.keyword_client_search_free ), getString( R.string.title_client_search_free ) );
                break;

                case R.string.menu_client_search_deals:
                    searchNearbyUsingKeyword( getString( R.string.keyword_client_search_deals ), getString( R.string.title_client_search_deals ) );
                break;

                case R.string.menu_search_photoops:
                    searchKeyword = getString( R.string.keyword_search_photoops );
                    searchNearbyUsingKeyword( getString( R.string.keyword_search_photoops ), getString( R.string.title_search_photoops ) );
                break;

                case R.string.menu_search_nearby:
                    searchNearby();
                break;

                // Catch unexpected ids and warn
                default:
                    // Ids from buildMenu that have no case here are only logged; the click does
                    // nothing else.
                    MLog.e(TAG, "MenuBaseActivity.onItemClick(): bad actionId = " + pushed_id);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the session closed in onPause. The first resume comes right after the open call
        // in the subclass's onCreate.
        localyticsSession.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Close before upload, so the data just finished is included in the upload.
        localyticsSession.close();
        localyticsSession.upload();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // If we exit the activity while it is running, we need to cancel the async
        // task if it is currently running:
        if ( geocoderTask != null ) {
            // cancel(false) lets a geocoder request that is already running finish. AsyncTask then
            // skips onPostExecute, so no callback reaches this destroyed activity.
            geocoderTask.cancel(false);
            geocoderTask = null;
            // No callback comes to close the progress dialog shown with the task.
            pd.dismiss();
        }
        // Removes the global ACTION_EXIT receiver. super.onDestroy() then removes BaseActivity's
        // separate local CLOSE_APP receiver.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Separate from BaseActivity's private receiver field of the same name, so both receivers stay
     * registered at once.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Finishes this activity when an exit is requested from spin-off activities.
            if (intent.getAction().equals(ACTION_EXIT)) {
                finish();
            }
        }
    }; // receiver

    // Call to open a secondary menu using the passed category.
    public void openSecondaryMenu( View btn, String category, int clickSource) {
        // Requires localyticsSession to be set, since this call is made without a null check.
        localyticsSession.tagEvent("Starting secondary menu for" + category + ", " + clickSource);
        Intent tlIntent = new Intent(btn.getContext(), SubmenuActivity.class);
        // The clicked button's label becomes the submenu title, so btn must be a Button.
        tlIntent.putExtra("title", ((Button) btn).getText() );
        tlIntent.putExtra("category", category);
        tlIntent.putExtra("clickSource", clickSource);
        startActivity(tlIntent);
    }

    // Opens the web page for adding a listing of the given kind:
    // PhotoOp, Activity, Attraction, Business or Deal
    public void sendEmailAbout( int requestCode ) {
        // Codes not listed below, such as SPONSOR_DEALS, fall back to the add-activity page.
        int    sresource = R.string.uriAddYourActivity;
        switch( requestCode ) {
            case Constant.PHOTO_OPS :         sresource = R.string.uriAddYourActivity;   break;
            case Constant.FREE_THINGS_TO_DO : sresource = R.string.uriAddYourActivity;   break;
            case Constant.THINGS_TO_DO :      sresource = R.string.uriAddYourAttraction; break;
            case Constant.STAY_GO_DINE :      sresource = R.string.uriAddYourBusiness;   break;
            case Constant.SPECIAL_DEALS :     sresource = R.string.uriAddYourDeal;       break;
        }

        Intent tlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(sresource)));
        startActivity(tlIntent);
    }

    // Call to start the list view (will be limited by radius) using current user coordinates:
    public void searchNearby() {
        if (isNetworkAvailable()) {
            Intent tlIntent = new Intent(this, TourListActivity.class);
            tlIntent.putExtra("task",     Constant.SEARCH_NEARBY_TOURS );
            tlIntent.putExtra("category", categoryId);
            tlIntent.putExtra("title",    title);
            tlIntent.putExtra("subtitle", getString(R.string.title_nearby_details));
            tlIntent.putExtra("lat_user", lat_user()); // Use the fresh, non-anchored point not the point geocoded for the user's search.
            tlIntent.putExtra("lng_user", lng_user());
            startActivity(tlIntent);
        } else {
            showNoNetworkConnection(getString(R.string.title));
        }
    }

    // Call to start the list view (will be limited by radius) using the region's anchor coordinates:
    public void searchDestination() {
        if (isNetworkAvailable()) {
            Intent tlIntent = new Intent(this, TourListActivity.class);
            tlIntent.putExtra("task",      Constant.SEARCH_NEARBY_TOURS );
            tlIntent.putExtra("category",  categoryId);
            tlIntent.putExtra("title",     title);
            tlIntent.putExtra("subtitle",  getString(R.string.title_nearby_details));
            // The region's fixed anchor replaces the device position here.
            tlIntent.putExtra("lat_user",  RegionConstant.LATITUDE );
            tlIntent.putExtra("lng_user",  RegionConstant.LONGITUDE );
            startActivity( tlIntent );
        } else {
            showNoNetworkConnection( getString( R.string.title ) );
        }
    }

    // Call to start the list view (will be limited by radius) using current user coordinates:
    private void searchNearbyUsingKeyword( String keyword, String subtitle  ) {
        if (isNetworkAvailable()) {
            Intent tlIntent = new Intent(this, TourListActivity.class);
            // SEARCH_NEARBY_TOURS_USING_KEYWORD sends the keyword along with the device position.
            tlIntent.putExtra("task",     Constant.SEARCH_NEARBY_TOURS_USING_KEYWORD );
            tlIntent.putExtra("keyword",  keyword );
            tlIntent.putExtra("category", categoryId);
            tlIntent.putExtra("title",    title);
            tlIntent.putExtra("subtitle", subtitle);
            tlIntent.putExtra("lat_user", lat_user());
            tlIntent.putExtra("lng_user", lng_user());
            startActivity( tlIntent );
        } else {
            showNoNetworkConnection( getString( R.string.title ) );
        }
    }

    // Call to start the list view using a keyword search that returns only apps. Should return
    // apps near the user:
    private void searchForAppsUsingKeyword( String keyword, String subtitle  ) {
        if (isNetworkAvailable()) {
            Intent tlIntent = new Intent(this, TourListActivity.class);
            // This differs from searchNearbyUsingKeyword only in the task code,
            // SEARCH_APPS_USING_KEYWORD.
            tlIntent.putExtra("task",     Constant.SEARCH_APPS_USING_KEYWORD );
            tlIntent.putExtra("keyword",  keyword );
            tlIntent.putExtra("category", categoryId);
            tlIntent.putExtra("title",    title);
            tlIntent.putExtra("subtitle", subtitle);
            tlIntent.putExtra("lat_user", lat_user());
            tlIntent.putExtra("lng_user", lng_user());
            startActivity( tlIntent );
        } else {
            showNoNetworkConnection( getString(R.string.title) );
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // Call to start the search-by-city dialog.
    // -----------------------------------------------------------------------------------------------------------
    public void searchByCityZip( ) {
        if (isNetworkAvailable()) {
            showSearchDialog(getString(R.string.prompt_enter_city_zip), "city_zip_search");
        } else {
            showNoNetworkConnection( getString(R.string.title) );
        }
    }

    // Call to start the search-by-keyword dialog:
    public void searchByKeyword() {
        if (isNetworkAvailable()) {
            showSearchDialog(getString(R.string.prompt_enter_keyword), "keyword_search");
        } else {
            showNoNetworkConnection( getString(R.string.title) );
        }
    }

    // Call to show the search dialog for the keyword or city-zip search:
    private void showSearchDialog(String userHint, String callerTag) {

        // Prepare arguments to pass:
        Bundle args = new Bundle();
        args.putString("Hint", userHint );
        // An empty string, never null, is passed when there is no earlier search.
        args.putString("Previous", (previousSearchString != null ? previousSearchString : "") );

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        FragmentManager fm   = getFragmentManager();
        SearchDialog dialog  = new SearchDialog();

        dialog.setArguments(args);
        // The tag comes back in the result bundle as "Tag" and decides in onFinishSearchDialog
        // which search runs.
        dialog.show(fm, callerTag);
    }

    //------------------------------------------------------------------------------------------
    // Callback called by the SearchDialog when it's done getting the search string from user.
    //------------------------------------------------------------------------------------------
    @Override
    public void onFinishSearchDialog( Bundle resultParams )
    {
        searchText = resultParams.getString("SearchText");
        // A missing tag becomes "failed", which falls to the error branch below.
        String   tag_id      = resultParams.getString("Tag", "failed" );

        // This exact text in the city/zip dialog, only in the sponsors category, toggles the
        // default location instead of searching.
        if ( tag_id.equals("city_zip_search") && categoryId.equals(Constant.CAT_FENLELIO_SPONSORS) && searchText.equals("@neutrino") ) {
            // Special keyboard shortcut for testing/debugging here.
            toggleDefaultLocation();
        } else if ( tag_id.equals("city_zip_search") ) {
            finishSearchByCityZip( searchText );
        } else if ( tag_id.equals("keyword_search") ) {
            finishSearchByKeyword( searchText );
        } else {
            MLog.e( TAG, "onFinishSearchDialog: bad Tag string [" + tag_id + "]");
            showPopup( "onFinishSearchDialog", "bad Tag string [" + tag_id + "]");
        }

        // Stored even when the tag was bad, so the next dialog is prefilled with this text.
        previousSearchString = searchText;
    }

    // Helper function to handle search activity intents:
    private void finishSearchByKeyword( String searchText ) {
        if ( isNetworkAvailable() ) {
            Intent tlintent = new Intent(this, TourListActivity.class);
            tlintent.putExtra("task",     Constant.SEARCH_TOURS_BY_KEYWORD);
            tlintent.putExtra("keyword",  searchText);
            tlintent.putExtra("category", categoryId);
            tlintent.putExtra("title",    title);
            tlintent.putExtra("subtitle", "Keyword: " + searchText);
            tlintent.putExtra("lat_user", lat_user() );
            tlintent.putExtra("lng_user", lng_user() );
            startActivity(tlintent);
        } else {
            showNoNetworkConnection( getString(R.string.title) );
        }
    }

    // Helper function to handle search activity intents:
    private void finishSearchByCityZip( String searchText ) {
        if (isNetworkAvailable()) {
            // Launch the geocoding task and post a progress dlog.
            // When complete, the callback_geocoderTask() will be called.
            pd = android.app.ProgressDialog.show(this, "", "Loading...");
            // The progress dialog shown above is dismissed in callback_geocoderTask, which expects
            // pd to be set by then.
            geocoderTask = new GeocoderTask( searchText );
            geocoderTask.execute();
        } else {
            showNoNetworkConnection( getString(R.string.title) );
        }
    }

    // ---------------------------------------------------------------------------------------
    // Call back from geocoderTask() when it completes. If we were given a valid response
    // then start up the TourListActivity, otherwise, report the unexpected failure.
    // ---------------------------------------------------------------------------------------
    private void callback_geocoderTask( Address anchor, String errorMsg )
    {
        // Clean up an running tasks now before we display any alerts:
        this.geocoderTask = null;
        // The task reference is dropped first, then the progress dialog is closed before any popup
        // or new activity appears.
        if (pd.isShowing()) pd.dismiss();

        if ( anchor != null ) {
            lat_geocoder  = anchor.getLatitude();
            lng_geocoder  = anchor.getLongitude();
            Intent tlIntent = new Intent(this, TourListActivity.class);

            tlIntent.putExtra("task", Constant.SEARCH_TOURS_BY_CITY_ZIP );
            tlIntent.putExtra("category", categoryId);
            tlIntent.putExtra("title", title);
            tlIntent.putExtra("subtitle", "Location: " + searchText );
            // Both the device position and the geocoded point are sent; SEARCH_TOURS_BY_CITY_ZIP marks
            // the city/zip search.
            tlIntent.putExtra("lat_user", lat_user());
            tlIntent.putExtra("lng_user", lng_user());
            tlIntent.putExtra("lat_geocoder", lat_geocoder);
            tlIntent.putExtra("lng_geocoder", lng_geocoder);

            // When searching for photo ops by city,
            // we need to pass the keyword as well:
            if ( searchKeyword != null ) {
                tlIntent.putExtra("keyword", searchKeyword );
            }

            startActivity( tlIntent );
        } else {
            String msg;

            // A null errorMsg with no accepted address means the lookup returned nothing inside
            // the box. A non-null one comes from a geocoder exception.
            if ( errorMsg == null) {
                msg = getString(R.string.error_location_not_found);
            } else {
                msg = getString(R.string.error_geocoding_failed) + errorMsg + getString(R.string.error_try_later);
            }

            showPopup( getString(R.string.title), msg );
        }
    }


    /**
     * Standard asynchronous task wrapper to our address geocoder request
     */
    private class GeocoderTask extends AsyncTask<Context, Void, Boolean> {
        private String	       searchText;
        private List<Address>  addresses;
        private String         errorMsg = null;
        private double         llLat;
        private double         llLong;
        private double         urLat;
        private double         urLong;

        /**
         * The region suffix is appended to every query, and the box is centred on the region
         * anchor, not on the user.
         */
        public GeocoderTask( String searchText ) {
            // Append the region identifier to the end of this search string
            this.searchText = searchText + getString( R.string.search_region );

            // Compute our location search perimeter here, outside of doInBackground().
            double searchDistance = 150.0;
            try {
                // The box size comes from NARROW_SEARCH, in miles; 150 is used only if parsing
                // fails.
                searchDistance = Double.parseDouble(RegionConstant.NARROW_SEARCH);
            } catch ( NumberFormatException nfe ) {
                MLog.w(TAG, "RegionConstant.NARROW_SEARCH conversion failed");
            }

            // Latitudinal range of search:
            double dLat =  searchDistance / 69.0;

            // Longitudinal range of search:
            double dLon =  searchDistance / (69.0 * Math.cos( RegionConstant.LATITUDE * 6.28 / 360.0 ));
            // One degree of latitude is taken as 69 miles, and longitude shrinks by cos(latitude),
            // with 6.28/360 converting degrees to radians approximately. With 30 miles at latitude
            // 47.62: dLat ≈ 0.435, cos ≈ 0.674, dLon ≈ 0.645. The box then spans about
            // 47.19..48.06 and -122.99..-121.70.
            llLat  = RegionConstant.LATITUDE  - dLat;
            llLong = RegionConstant.LONGITUDE - dLon;
            urLat  = RegionConstant.LATITUDE  + dLat;
            urLong = RegionConstant.LONGITUDE + dLon;

            MLog.d( TAG, "geocoder bounds: Lat (" + llLat + " .. " + urLat + "), Long (" + llLong + " .. " + urLong + ")" );
        }

        // This gets run in a separate thread so we don't block the UI. Errors are kept in errorMsg.
        // The result gets validated in onPostExecute():
        @Override
        protected Boolean doInBackground( Context... nullVal ) {
            try {
                Geocoder tryGeo = new Geocoder( MenuBaseActivity.this, Locale.getDefault() );
                // The same box is passed to the geocoder as a hint, and results are filtered
                // against it again in onPostExecute.
                addresses = tryGeo.getFromLocationName( searchText, geocoderHits, llLat, llLong, urLat, urLong );
            } catch (IllegalArgumentException e) {
                errorMsg = e.getMessage();
            } catch (IOException others) {
                errorMsg = others.getMessage();
            }
            // Always returns true. Failure shows only as a null addresses list and, for
            // exceptions, a set errorMsg.
            return true;
        }

        // This gets called when done, so that the caller can deal with the results
        // in one place in the main UI thread.
        @Override
        protected void onPostExecute( Boolean result ) {
            // Scan for a result that is actually near our search regional center:
            Address resultAddress = null;
            // Takes the first candidate strictly inside the box, with the edges excluded. If none
            // qualifies, resultAddress stays null.
            if ( addresses != null && !addresses.isEmpty() ) {
                int  i = 0;
                while( i < addresses.size() ) {
                    Address tryAddress = addresses.get(i);

                	// This runs on the UI thread and overwrites the activity's lat_geocoder and
                	// lng_geocoder with each candidate tried. The callback sets them again from
                	// the accepted address.
                	lat_geocoder = tryAddress.getLatitude();
                	lng_geocoder = tryAddress.getLongitude();
            		boolean addrAccepted = ( llLat < lat_geocoder  && lat_geocoder < urLat )  &&
            		                       ( llLong < lng_geocoder && lng_geocoder < urLong );
					MLog.d( TAG,  searchText + " - geocoder pos: " + lat_geocoder + ", " + lng_geocoder + ", accepted: " + addrAccepted );
	
                    if ( addrAccepted ) {
                    	resultAddress = tryAddress;
                    	break;
                	} else {
                		i = i + 1;
                	}
                }
            }

            // Callback with our result:
            callback_geocoderTask( resultAddress, errorMsg );
        }
    }
}
