/*
 * Collects app-wide constants: menu titles and their index codes, server category ids, search task
 * ids, the REST endpoint, analytics, database and preference names, and UDP settings. The private
 * constructor always throws, so the class can never be instantiated.
 */
package com.fenlelio.vwa;

/**
 *
 * This class has application-wide constants and objects that will be used by
 * many (if not all) other classes. Note: It is made non-instantiable.
 */

public class Constant{
	
	public static final String TAG = "MLog";
	/**
	 * Positions line up with the codes below, e.g. menuTitles[PHOTO_OPS] is "PhotoOps" and
	 * menuTitles[SPECIAL_DEALS] is "Special Deals".
	 */
	public static final String[] menuTitles = {"", "PhotoOps", "Free Things To Do", "Things To See/Do", "Stay/Go/Dine/Shop", "", "Special Deals"};
	public static final int PHOTO_OPS = 1, FREE_THINGS_TO_DO = 2, THINGS_TO_DO = 3, STAY_GO_DINE = 4, SPONSOR_DEALS = 5, SPECIAL_DEALS = 6; 
	
	/**
	 * Category ids are strings and are compared as text, not numbers.
	 */
	public static final String CAT_FENLELIO_TOURS = "4000";
	public static final String CAT_FENLELIO_FAVORITES = "-1";	
	public static final String CAT_FENLELIO_EXPERIENCES = "5101";
	public static final String CAT_FENLELIO_SPONSORS = "4100";
	public static final String CAT_FENLELIO_THINGS_TO_DO = "6220";
	public static final String CAT_FENLELIO_SPECIAL_DEALS = "7001";
	
	// Search task IDs
    public static final int
            SEARCH_NEARBY_TOURS = 1,
            SEARCH_TOURS_BY_CITY_ZIP = 2,
            SEARCH_TOURS_BY_KEYWORD = 3,
            SEARCH_NEARBY_SPONSORS = 4,
            AUDIO_TOURS = 5,
            SEARCH_NEARBY_TOURS_USING_KEYWORD = 6,
            SEARCH_APPS_USING_KEYWORD = 7,
            SEARCH_FAVORITES = 11;
    /**
     * Codes 8 to 10 are not used by the search ids above, so this value does not clash with any of
     * them.
     */
    public static final int SHOW_OBJECT_IN_MAP = 10;
	
	// REST Service //
	public static final String SERVICE_DOMAIN = "api.tours.example/"; 
    /**
     * SERVICE_DOMAIN must end with "/" for this concatenation to produce the ".../rest.aspx" path.
     */
    public static final String SERVICE_URL = "http://" + SERVICE_DOMAIN + "rest.aspx"; 

    // Search categories
    public static final String
            KEYWORD_SEARCH = "keyword_search",
            CITY_ZIP_SEARCH = "city_zip_search";

    // Used to ascertain whether internet connection exists before a search.
	public static final String GOOGLE_NS = "8.8.8.8";
	
	/**
	 * Declared as a boxed Boolean, so it is unboxed wherever it is tested.
	 */
	public static final Boolean UDP_BROADCAST = true;
	// For UDP byte broadcast - Change to the subnet ip of the machine listening for UDP packets
	public static final String UDP_TARGET_IP = "192.168.0.255", UDP_TARGET_PORT = "64999";
	
	// Localyticsstuff
	public static final String LOCALYTICS_API_KEY = "YOUR_LOCALYTICS_API_KEY";
	
	// Database stuff
	public static final String DATABASE_NAME = "vwa.sqlite";
	public static final int DATABASE_VERSION = 1; 

	// Shared Preferences
	public static final String PREFS_NAME = "VwaPrefsFile";
	
	// Test Access
	public static final String TEST_ACCESS_WORD = "YOUR_TEST_ACCESS_WORD";
	
	/**
	 * Also blocks instantiation through reflection, which could get around the private modifier
	 * alone.
	 */
	private Constant(){
		 throw new UnsupportedOperationException("This class is non-instantiable");
	}
}
