/*
 * Checks favorites and the two map screens. One test saves a tour from the details menu and opens
 * the favorites list from home. The map tests read the GoogleMap inside the map fragment and
 * compare its markers and camera with the list or tour that opened it. Screens are reached as a
 * user reaches them, through the DetailsTest and SearchTest helpers.
 */
package com.fenlelio.vwa;

import static com.fenlelio.vwa.DetailsTest.audioTours;
import static com.fenlelio.vwa.DetailsTest.tapRow;
import static com.fenlelio.vwa.SearchTest.loaded;
import static com.fenlelio.vwa.SearchTest.rowText;
import static com.fenlelio.vwa.SearchTest.rows;
import static com.fenlelio.vwa.SearchTest.section;
import static com.fenlelio.vwa.SearchTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.fenlelio.vwa.model.FenlelioTour;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Favorites and the map. */
public class FavoritesAndMapTest extends HostTest {

	static GoogleMap map(TourMapActivity a) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Marker titles in the order the map lists its markers, so they can be compared with the
	 * list's titles in row order.
	 */
	static List<String> markerTitles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers()) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	@Test
	public void favoritesAreSavedAndListedWithDistances() {
		HomeActivity home = start(HomeActivity.class, null);
		shadowOf(home).clickMenuItem(R.id.item_view_fav);
		// With no favorites saved, the menu item only shows the No records toast and opens
		// nothing.
		assertEquals("No records", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		TourDetailsActivity d = tapRow(audioTours(), 0);
		shadowOf(d).clickMenuItem(R.id.item_set_as_favorite);
		assertEquals("Waterfront Audio Tour is saved as favorite!", ShadowToast.getTextOfLatestToast());

		shadowOf(home).clickMenuItem(R.id.item_view_fav);
		Intent favorites = shadowOf(home).peekNextStartedActivity();
		// Task 11 is the favorites list; peek leaves the intent in place for next to start.
		assertEquals(11, favorites.getIntExtra("task", 0));
		TourListActivity list = next(home, TourListActivity.class);
		// Distances fill in after the rows appear, so the test waits for the first one; the
		// pattern accepts e.g. 0.5 mile or 0.25 mile, meaning under one mile with one or two
		// decimals.
		waitFor(() -> !rowText(list, 0, R.id.tv_distance).isEmpty());
		assertEquals(List.of("Waterfront Audio Tour"), titles(list));
		assertEquals("Waterfront, Seattle, WA", rowText(list, 0, R.id.tv_tour_location));
		assertTrue(rowText(list, 0, R.id.tv_distance).matches("0\\.\\d{1,2} mile"));
	}

	@Test
	public void listMapShowsAMarkerPerTourAroundTheOneNearestTheAverage() {
		SubmenuActivity free = section(R.string.menu_cat_things_to_do);
		click(free, R.string.menu_search_nearby);
		TourListActivity list = loaded(next(free, TourListActivity.class));
		// The nearby search returns four tours, and this list shows the map item.
		waitFor(() -> rows(list).getAdapter().getCount() == 4);
		assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.item_tour_detail_map).isVisible());
		shadowOf(list).clickMenuItem(R.id.item_tour_detail_map);
		TourMapActivity mapScreen = next(list, TourMapActivity.class);

		GoogleMap map = map(mapScreen);
		assertEquals(titles(list), markerTitles(map));
		// The average of the four lies nearest Gas Works Park.
		assertEquals(47.6456, map.getCameraPosition().target.latitude, 1e-9);
		// Zoom is 11 for a list. Marker 2 is the third tour, and tapping its info window opens
		// that tour's details with the tour in the yt extra.
		assertEquals(11.0f, map.getCameraPosition().zoom, 0);
		assertTrue(map.isMyLocationEnabled());

		map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(2));
		Intent details = shadowOf(mapScreen).getNextStartedActivity();
		assertEquals(TourDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Discovery Park Lighthouse", details.<FenlelioTour>getParcelableExtra("yt").getTitle());

		TourListActivity audio = audioTours();
		// The audio tours list hides the map item.
		assertFalse(shadowOf(audio).getOptionsMenu().findItem(R.id.item_tour_detail_map).isVisible());
	}

	@Test
	public void singleTourMapGivesDirectionsOnlyForANearbyTour() {
		// Row 1 of the audio tours is Pioneer Square; its map has one marker centred on that tour,
		// with the tour's location as the subtitle.
		TourDetailsActivity d = tapRow(audioTours(), 1);
		shadowOf(d).clickMenuItem(R.id.item_tour_detail_map);
		TourMapActivity mapScreen = next(d, TourMapActivity.class);
		assertEquals(List.of("Pioneer Square History Walk"), markerTitles(map(mapScreen)));
		assertEquals(47.6015, map(mapScreen).getCameraPosition().target.latitude, 1e-9);
		assertEquals("Pioneer Square, Seattle, WA", mapScreen.getActionBar().getSubtitle());

		shadowOf(mapScreen).clickMenuItem(R.id.item_directions);
		Intent directions = shadowOf(mapScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Directions start at RegionConstant.LATITUDE, LONGITUDE and end at the URI-encoded
		// location text, at zoom 18.
		assertEquals("http://maps.google.com/maps?z=18&saddr=" + RegionConstant.LATITUDE + "," + RegionConstant.LONGITUDE
				+ "&daddr=" + Uri.encode("Pioneer Square, Seattle, WA"), directions.getDataString());
		assertEquals("com.google.android.maps.MapsActivity", directions.getComponent().getClassName());

		TourListActivity byKeyword = loaded(start(TourListActivity.class,
				SearchTest.listIntent(3, "4000").putExtra("keyword", "underground")));
		TourDetailsActivity far = tapRow(byKeyword, 0);
		shadowOf(far).clickMenuItem(R.id.item_tour_detail_map);
		TourMapActivity farMap = next(far, TourMapActivity.class);
		// The keyword search's first tour gets no directions item; the test builds a RoboMenu and
		// calls onCreateOptionsMenu itself to see which items the screen adds.
		Menu menu = new RoboMenu(farMap);
		farMap.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.item_directions));
	}
}
