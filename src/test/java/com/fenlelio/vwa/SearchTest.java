/*
 * Drives the app's searches under Robolectric: each test opens a screen, starts a nearby, keyword,
 * city or similar-apps search, lets the started TourListActivity load, then checks the Intent
 * extras, row texts, action-bar subtitle or failure dialog. The static helpers chain together:
 * section reaches a SubmenuActivity from a fresh home screen, search fills and submits a
 * SearchDialog, loaded waits for the progress bar to go, and rows, rowText and titles read the
 * list's adapter. The failure tests point the JVM-wide http.proxyPort at a local redirecting
 * server or a closed port, and restore serverPort in finally because other tests depend on that
 * setting. Some tests also set static state first (previousSearchString, sForceDefaultLocation,
 * the host geocoder's presence), since that state outlives a single test.
 */
package com.fenlelio.vwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlelio.vwa.host.ShadowDeviceGeocoder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The searches from the menu screens, the lists and their failures. */
public class SearchTest extends HostTest {

	/**
	 * Builds a new HomeActivity on each call and clicks the button whose label is the given string
	 * resource. It returns the SubmenuActivity that the click started.
	 */
	static SubmenuActivity section(int homeButton) {
		HomeActivity home = start(HomeActivity.class, null);
		click(home, homeButton);
		return next(home, SubmenuActivity.class);
	}

	static ListView rows(TourListActivity list) {
		return list.findViewById(R.id.lv_tours);
	}

	/** The list once its first reply is in: rows, or a failure dialog. */
	static TourListActivity loaded(TourListActivity list) {
		// Returns once the pb progress bar is GONE. Later pages can still arrive after this, so
		// the nearby test waits again until page two has been appended.
		waitFor(() -> list.findViewById(R.id.pb).getVisibility() == View.GONE);
		return list;
	}

	static String rowText(TourListActivity list, int position, int viewId) {
		ListView lv = rows(list);
		// Builds a fresh row from the adapter instead of reading the ListView's children, so it
		// works for positions that are not laid out on screen. Passing null as the convert view
		// makes the adapter inflate a new row.
		View row = lv.getAdapter().getView(position, null, lv);
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	static List<String> titles(TourListActivity list) {
		List<String> titles = new ArrayList<String>();
		// getCount is read again on each pass, so the result reflects the adapter at call time. An
		// empty adapter gives an empty list.
		for (int i = 0; i < rows(list).getAdapter().getCount(); i++) {
			titles.add(rowText(list, i, R.id.tv_tour_title));
		}
		return titles;
	}

	static Intent listIntent(int task, String category) {
		// Extras for starting TourListActivity directly, without the menus, with the user at the
		// region's fixed coordinates. Callers add keyword or lat_geocoder/lng_geocoder as the task
		// needs; the menus send task 2 for a city search and 3 for a keyword search, as the tests
		// below assert.
		return new Intent().putExtra("task", task).putExtra("category", category).putExtra("title", "T")
				.putExtra("lat_user", RegionConstant.LATITUDE).putExtra("lng_user", RegionConstant.LONGITUDE);
	}

	/** Opens the search dialog with a section button and enters the text. */
	static EditText search(MenuBaseActivity section, int button, String tag, String text) {
		click(section, button);
		// Lets the click add the dialog fragment, so that the lookup by tag finds it.
		idle();
		SearchDialog dialog = (SearchDialog) section.getFragmentManager().findFragmentByTag(tag);
		EditText field = dialog.getDialog().findViewById(R.id.txt_search_text);
		field.setText(text);
		// Submits as the keyboard's Done key would. The field is returned so that a caller can
		// retype and submit again in the same dialog.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return field;
	}

	@Test
	public void nearbySearchListsToursWithin30MilesNearestFirstAndAppendsTheNextPage() {
		SubmenuActivity free = section(R.string.menu_cat_things_to_do);
		click(free, R.string.menu_search_nearby);
		TourListActivity list = loaded(next(free, TourListActivity.class));
		// Page one holds three tours; the scrolled list asks for page two and appends it.
		waitFor(() -> rows(list).getAdapter().getCount() == 4 && !rowText(list, 3, R.id.tv_distance).isEmpty());
		assertEquals(List.of("Kerry Park Viewpoint", "Gas Works Park", "Discovery Park Lighthouse", "Snoqualmie Falls"),
				titles(list));
		assertEquals("W Highland Dr, Seattle, WA", rowText(list, 0, R.id.tv_tour_location));
		assertEquals("Free photo spot with the classic skyline view.", rowText(list, 0, R.id.tv_tour_description));
		// Worked case: the nearest tour is under one mile, so the unit is the singular "mile". The
		// fourth tour is 20 to 29.99 miles, with the plural unit, which keeps it inside the
		// 30-mile radius named in the test.
		assertTrue(rowText(list, 0, R.id.tv_distance).matches("0\\.\\d{1,2} mile"));
		assertTrue(rowText(list, 3, R.id.tv_distance).matches("2\\d(\\.\\d{1,2})? miles"));
		assertEquals("Nearby", list.getActionBar().getSubtitle());
		// True means the list consumes Back while rows are showing. After an HTTP failure the last
		// test expects false.
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void keywordSearchIsPrefilledIgnoresBlankTextAndListsMatches() {
		// The value is static and would otherwise carry over from an earlier test; clearing it
		// makes the dialog open empty and show only its hint.
		MenuBaseActivity.previousSearchString = null;
		SubmenuActivity free = section(R.string.menu_cat_things_to_do);
		// Text of spaces only counts as blank: it toasts the prompt and starts nothing.
		EditText field = search(free, R.string.menu_search_by_keyword, "keyword_search", "   ");
		assertEquals(free.getString(R.string.prompt_enter_keyword), field.getHint().toString());
		assertEquals(free.getString(R.string.prompt_enter_keyword), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(free).getNextStartedActivity());

		field.setText("lighthouse");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// peek, unlike get, leaves the Intent queued, so next can still start the list from it.
		Intent intent = shadowOf(free).peekNextStartedActivity();
		assertEquals(3, intent.getIntExtra("task", 0));
		TourListActivity list = loaded(next(free, TourListActivity.class));
		assertEquals("Keyword: lighthouse", list.getActionBar().getSubtitle());
		assertEquals(List.of("Discovery Park Lighthouse"), titles(list));

		// Reopening the dialog must prefill the last keyword that was submitted.
		click(free, R.string.menu_search_by_keyword);
		idle();
		SearchDialog again = (SearchDialog) free.getFragmentManager().findFragmentByTag("keyword_search");
		assertEquals("lighthouse", ((EditText) again.getDialog().findViewById(R.id.txt_search_text)).getText().toString());
	}

	@Test
	public void photoSearchByCityGeocodesThePlaceAndListsAroundIt() {
		SubmenuActivity photoOps = section(R.string.menu_photoops);
		search(photoOps, R.string.menu_search_photos_by_city, "city_zip_search", "Seattle");
		// The city lookup runs as a task that clears this field when it ends. Waiting on the field
		// keeps the Intent from being read before the geocoder answers.
		waitFor(() -> photoOps.geocoderTask == null);
		Intent intent = shadowOf(photoOps).peekNextStartedActivity();
		assertEquals(2, intent.getIntExtra("task", 0));
		assertEquals("photo", intent.getStringExtra("keyword"));
		// 47.6062 is Seattle's latitude in the host geocoder's place table.
		assertEquals(47.6062, intent.getDoubleExtra("lat_geocoder", 0), 1e-9);
		TourListActivity list = loaded(next(photoOps, TourListActivity.class));
		assertEquals("Location: Seattle", list.getActionBar().getSubtitle());
		// Five photo ops lie within 200 miles of the place, over two pages.
		waitFor(() -> rows(list).getAdapter().getCount() == 5);
	}

	@Test
	public void citySearchReportsPlacesOutsideTheRegionAndGeocoderFailures() {
		SubmenuActivity things = section(R.string.menu_cat_fenlelio_paid_things_to_do);
		// 99201 matches Spokane, which lies outside the app's region, so the search shows
		// location-not-found and starts no list.
		search(things, R.string.menu_search_by_city, "city_zip_search", "99201");
		waitFor(() -> things.geocoderTask == null);
		assertEquals(things.getString(R.string.error_location_not_found), dialogMessage());
		assertNull(shadowOf(things).getNextStartedActivity());

		// With the service absent the host geocoder throws IOException("Service not Available"),
		// and the dialog embeds that message. The finally block turns the service back on so that
		// other tests can still geocode.
		ShadowDeviceGeocoder.setPresent(false);
		try {
			search(things, R.string.menu_search_by_city, "city_zip_search", "Seattle");
			waitFor(() -> things.geocoderTask == null);
		} finally {
			ShadowDeviceGeocoder.setPresent(true);
		}
		assertEquals("The place could not be looked up (Service not Available). Please try again later.", dialogMessage());
		assertNull(shadowOf(things).getNextStartedActivity());
	}

	@Test
	public void neutrinoInTheStayGoDineCitySearchTogglesTestCoordinates() {
		// Starting from false means the first @neutrino submit turns test coordinates on and the
		// second turns them off. Neither submit starts a list.
		LocationActivity.sForceDefaultLocation = false;
		SubmenuActivity stay = section(R.string.menu_cat_fenlelio_sponsors);
		search(stay, R.string.menu_search_by_city, "city_zip_search", "@neutrino");
		assertEquals("Using test coordinates", ShadowToast.getTextOfLatestToast());
		assertTrue(LocationActivity.sForceDefaultLocation);
		search(stay, R.string.menu_search_by_city, "city_zip_search", "@neutrino");
		assertEquals("GPS will be used ", ShadowToast.getTextOfLatestToast());
		assertFalse(LocationActivity.sForceDefaultLocation);
		assertNull(shadowOf(stay).getNextStartedActivity());
	}

	@Test
	public void nearbyKeywordSearchesReachSixtyMilesForLodgingAndThirtyForTheRest() {
		SubmenuActivity stay = section(R.string.menu_cat_fenlelio_sponsors);
		click(stay, R.string.menu_nearby_lodging);
		assertEquals(6, shadowOf(stay).peekNextStartedActivity().getIntExtra("task", 0));
		TourListActivity lodging = loaded(next(stay, TourListActivity.class));
		assertEquals(List.of("Harbor View Lodging", "Capitol Lodging"), titles(lodging));
		assertEquals(stay.getString(R.string.title_nearby_lodging), lodging.getActionBar().getSubtitle());

		click(stay, R.string.menu_nearby_food);
		TourListActivity food = loaded(next(stay, TourListActivity.class));
		assertEquals(List.of("Market Food Hall"), titles(food));
	}

	@Test
	public void similarAppsListsAudioTourAppsWithoutRadiusOrDistances() {
		HomeActivity home = start(HomeActivity.class, null);
		click(home, R.string.menu_similar_apps);
		Intent intent = shadowOf(home).peekNextStartedActivity();
		assertEquals(7, intent.getIntExtra("task", 0));
		// Similar apps is sent as category 4000 with keyword "app". No user position or radius is
		// checked here.
		assertEquals("4000", intent.getStringExtra("category"));
		assertEquals("app", intent.getStringExtra("keyword"));
		TourListActivity list = loaded(next(home, TourListActivity.class));
		assertEquals(List.of("Mountain Loop Drive", "Spokane Falls Walk"), titles(list));
		// Lets the rows settle before reading. The last row's distance text must be empty because
		// this search lists no distances.
		idle();
		assertEquals("", rowText(list, 1, R.id.tv_distance));
	}

	@Test
	public void anEmptyFirstPageClosesTheListWithItsMessage() {
		// "zeppelin" matches no tour, so the first page is empty and the list shows
		// no_records_found. Pressing OK on that dialog finishes the activity.
		TourListActivity list = loaded(start(TourListActivity.class,
				listIntent(3, "5101").putExtra("keyword", "zeppelin")));
		assertEquals(list.getString(R.string.no_records_found), dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());

		TourListActivity byCity = loaded(start(TourListActivity.class,
				listIntent(2, "5101").putExtra("lat_geocoder", 0.0).putExtra("lng_geocoder", 0.0)));
		assertEquals(byCity.getString(R.string.no_geocoder_records), dialogMessage());
	}

	@Test
	public void anErrorStatusShowsTheServersErrorText() {
		// The server rejects category 9999 with Status Error, and the dialog shows its ErrorText
		// after "Failed request: ".
		TourListActivity list = loaded(start(TourListActivity.class, listIntent(1, "9999")));
		assertEquals("Failed request: Unknown category 9999.", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
	}

	@Test
	public void aRedirectToAnotherHostShowsTheRedirectWarning() throws Exception {
		// A network that sends every request to its own sign-in page, as a captive portal does.
		HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		portal.createContext("/", ex -> {
			// Through a proxy the request URI is absolute, so its host is present. The portal's
			// own page answers 200 and every other host gets a 302 to it; length -1 sends no body.
			boolean signIn = ex.getRequestURI().getHost().equals("portal.example");
			ex.getResponseHeaders().set("Location", "http://portal.example/signin");
			ex.sendResponseHeaders(signIn ? 200 : 302, -1);
			ex.close();
		});
		portal.start();
		// Sends the list's request to the portal instead of the tour server.
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		try {
			loaded(start(TourListActivity.class, listIntent(1, "5101")));
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_RedirectWarning), dialogMessage());
		} finally {
			System.setProperty("http.proxyPort", serverPort);
			portal.stop(0);
		}
	}

	@Test
	public void anHttpFailureShowsAnAlertWhoseOkClosesTheListAndBackStaysIgnored() throws Exception {
		// Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
		// so the app's connection fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			TourListActivity list = loaded(start(TourListActivity.class, listIntent(1, "5101")));
			assertEquals("The request failed: The connection failed. (2). Please try again later.", dialogMessage());
			// While the failure alert shows, Back is not consumed; only the alert's OK button
			// finishes the list.
			assertFalse(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(list.isFinishing());
		} finally {
			System.setProperty("http.proxyPort", serverPort);
		}
	}
}
