/*
 * Robolectric host tests of the launch splash, the home screen and the section screens it opens.
 * The buttons helper walks one button column and checks that each label is the string whose
 * resource id equals the button's view id. It returns those ids, so each test compares a column
 * against a list of expected string ids. The section test clicks each home button and reads the
 * extras of the intent it starts. It then starts SubmenuActivity with that same intent and checks
 * the title, category, buttons, column split and menu that result.
 */
package com.fenlelio.vwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The splash, the home screen and the section screens. */
public class MenuTest extends HostTest {

	/**
	 * Returns the view ids of one column's buttons in child order. Every child must be a Button;
	 * any other view throws ClassCastException. A label that differs from the string under the
	 * button's own id fails the assert.
	 */
	private static List<Integer> buttons(MenuBaseActivity a, int container) {
		List<Integer> ids = new ArrayList<Integer>();
		ViewGroup column = a.findViewById(container);
		for (int i = 0; i < column.getChildCount(); i++) {
			Button b = (Button) column.getChildAt(i);
			// Button view ids double as string resource ids, so the expected text is looked up by
			// the button's own id.
			assertEquals(a.getString(b.getId()), b.getText().toString());
			ids.add(b.getId());
		}
		return ids;
	}

	/**
	 * Lists column one top to bottom, then column two, so an expected list must follow that same
	 * order.
	 */
	private static List<Integer> allButtons(MenuBaseActivity a) {
		List<Integer> ids = buttons(a, R.id.buttonContainer);
		ids.addAll(buttons(a, R.id.buttonContainer2));
		return ids;
	}

	@Test
	public void launchShowsSplashThenReplacesItWithHome() {
		// setup() takes the splash through create, start and resume before the checks.
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(splash.getActionBar().isShowing());
		// The first child of the content frame is the splash text, which must read as the app name
		// while the action bar is hidden.
		TextView shown = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(splash.getString(R.string.app_name), shown.getText().toString());

		// After 1900 ms of idle time nothing has been started. The extra 100 ms below brings the
		// home screen, so the handover lands after 1900 ms and by 2000 ms.
		idleFor(1900);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idleFor(100);
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// The splash finishes itself once the home screen is started.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void homeShowsSloganButtonsInTwoColumnsAndItsMenu() {
		HomeActivity home = start(HomeActivity.class, null);
		assertEquals(home.getString(R.string.app_slogan), home.getActionBar().getTitle());
		// Each column holds four buttons, and the order within each column is part of what is
		// checked.
		assertEquals(List.of(R.string.menu_photoops, R.string.menu_cat_things_to_do,
				R.string.menu_cat_fenlelio_paid_things_to_do, R.string.menu_cat_fenlelio_sponsors),
				buttons(home, R.id.buttonContainer));
		assertEquals(List.of(R.string.menu_sponsor_deals, R.string.menu_cat_fenlelio_tours,
				R.string.menu_similar_apps, R.string.menu_rewards_program), buttons(home, R.id.buttonContainer2));

		// The share item carries a ShareActionProvider, and the favorites, privacy and about items
		// must all be visible.
		Menu menu = shadowOf(home).getOptionsMenu();
		assertTrue(menu.findItem(R.id.item_share).getActionProvider() instanceof ShareActionProvider);
		for (int item : new int[] { R.id.item_view_fav, R.id.item_privacy, R.id.item_about }) {
			assertTrue(menu.findItem(item).isVisible());
		}
		// The share intent is an ACTION_SEND carrying fixed subject and text extras.
		Intent share = home.getDefaultShareIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Have a look at Tour Guide", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Tours, sights and deals nearby: https://www.tours.example/app",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eachHomeSectionButtonOpensItsSection() {
		HomeActivity home = start(HomeActivity.class, null);
		// Each row holds the clicked label's string id, the expected category extra, the expected
		// clickSource extra and the expected buttons of the section across both columns. Rows one
		// and two share category 5101 and differ only by clickSource, 1 against 2.
		Object[][] sections = {
				{ R.string.menu_photoops, "5101", 1, List.of(R.string.menu_search_photoops,
						R.string.menu_search_photos_by_city, R.string.menu_add_photoop) },
				{ R.string.menu_cat_things_to_do, "5101", 2, List.of(R.string.menu_client_search_free,
						R.string.menu_search_nearby, R.string.menu_search_by_keyword, R.string.menu_add_activity) },
				{ R.string.menu_cat_fenlelio_paid_things_to_do, "6220", 3, List.of(R.string.menu_client_search_paid,
						R.string.menu_search_nearby, R.string.menu_search_by_city, R.string.menu_search_by_keyword,
						R.string.menu_add_attraction) },
				{ R.string.menu_cat_fenlelio_sponsors, "4100", 4, List.of(R.string.menu_nearby_lodging,
						R.string.menu_nearby_food, R.string.menu_nearby_shops, R.string.menu_client_search_dine,
						R.string.menu_search_by_city, R.string.menu_add_business) },
				{ R.string.menu_cat_fenlelio_tours, "4000", 5, List.of(R.string.menu_nearby_audio_tours,
						R.string.menu_client_search_audio, R.string.menu_search_by_keyword,
						R.string.menu_anchored_search) },
				{ R.string.menu_sponsor_deals, "7001", 6, List.of(R.string.menu_nearby_deals,
						R.string.menu_client_search_deals, R.string.menu_add_deal, R.string.menu_rewards_program) },
		};
		for (Object[] s : sections) {
			// Each click is checked in turn, so only one started intent should be pending per
			// pass.
			click(home, (Integer) s[0]);
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(SubmenuActivity.class.getName(), intent.getComponent().getClassName());
			String label = home.getString((Integer) s[0]);
			// The section title travels as a CharSequence extra equal to the clicked button's
			// label.
			assertEquals(label, intent.getCharSequenceExtra("title").toString());
			assertEquals(s[1], intent.getStringExtra("category"));
			assertEquals(s[2], intent.getIntExtra("clickSource", 0));

			// Starting the section from the home screen's own intent means its title and
			// categoryId come only from those extras.
			SubmenuActivity section = start(SubmenuActivity.class, intent);
			assertEquals(label, section.getActionBar().getTitle());
			assertEquals(s[1], section.categoryId);
			// For example, the paid section has five buttons, so its first column must hold (5 +
			// 1) / 2 = 3 of them and the second 2. The six-button sections split 3 and 3.
			List<Integer> shown = allButtons(section);
			assertEquals(s[3], shown);
			// An odd count puts the extra button in the first column.
			assertEquals((shown.size() + 1) / 2, ((ViewGroup) section.findViewById(R.id.buttonContainer)).getChildCount());
			// Every section keeps the favorites item visible in its options menu.
			assertTrue(shadowOf(section).getOptionsMenu().findItem(R.id.item_view_fav).isVisible());
		}
	}
}
