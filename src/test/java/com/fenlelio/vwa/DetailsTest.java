/*
 * Drives the tour details screen under Robolectric against the tour server that the base class
 * proxies to. Some tests reach the screen as a user does, from the audio tours section through its
 * list; others start it directly from a made-up tour. The helpers are static so that
 * FavoritesAndMapTest can reuse them. The checks cover the fields shown, the linked description,
 * when Play shows, the play request and its race, the listing e-mail, and the pages each button
 * opens.
 */
package com.fenlelio.vwa;

import static com.fenlelio.vwa.SearchTest.loaded;
import static com.fenlelio.vwa.SearchTest.rows;
import static com.fenlelio.vwa.SearchTest.section;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlelio.vwa.model.FenlelioTour;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The details screen, the play request and the web pages. */
public class DetailsTest extends HostTest {

	/** The nearby audio tours list of the audio tours section: 1001, then 1002. */
	static TourListActivity audioTours() {
		// click finds a button by the id equal to its label's string resource; next consumes the
		// started intent, checks that it targets TourListActivity and starts that screen.
		SubmenuActivity audio = section(R.string.menu_cat_fenlelio_tours);
		click(audio, R.string.menu_nearby_audio_tours);
		return loaded(next(audio, TourListActivity.class));
	}

	static TourDetailsActivity tapRow(TourListActivity list, int position) {
		ListView lv = rows(list);
		// The row view is built straight from the adapter for that position and passed with the
		// position as both position and id, so no laid-out list child is needed.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		return next(list, TourDetailsActivity.class);
	}

	/**
	 * The image address is on another host than the tours API; the missing-image test expects no
	 * drawable for it. task is passed through as given, e.g. 4 hides Play and the duration.
	 */
	static TourDetailsActivity details(String description, String duration, int task) {
		FenlelioTour yt = new FenlelioTour();
		yt.setId("9");
		yt.setTitle("Made Up");
		yt.setLocation("Nowhere, WA");
		yt.setDescription(description);
		yt.setDuration(duration);
		yt.setLatitude("47.6");
		yt.setLongitude("-122.3");
		yt.setImageUrl("http://elsewhere.example/none.png");
		return start(TourDetailsActivity.class, new Intent().putExtra("yt", yt).putExtra("task", task));
	}

	static String text(TourDetailsActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedRowShowsTheTourItsImageAndTheUpdatePanel() {
		TourDetailsActivity d = tapRow(audioTours(), 0);
		assertEquals("Waterfront Audio Tour", d.getActionBar().getTitle());
		assertEquals("Waterfront Audio Tour", text(d, R.id.tv_title));
		assertEquals("Waterfront, Seattle, WA", text(d, R.id.tv_location));
		// 00:06:05 is 365 seconds as formatIntoHHMMSS gives it: 365 / 3600 is 0 hours, 365 % 3600
		// / 60 is 6 minutes, and 365 % 60 is 5 seconds.
		assertEquals("00:06:05", text(d, R.id.tv_duration));
		assertEquals("A walking audio tour of the piers and the market.", text(d, R.id.tv_desc));
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_play).getVisibility());

		// The image loads off the main thread and the loading label goes away when it is done, so
		// the drawable and the update panel are checked only after that.
		waitFor(() -> d.findViewById(R.id.tv_loading).getVisibility() == View.GONE);
		assertNotNull(((ImageView) d.findViewById(R.id.img_tour)).getDrawable());
		assertEquals(d.getString(R.string.TourDetails_updateListing), text(d, R.id.tv_UpdateInfo));
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_update).getVisibility());
		assertEquals("I found Waterfront Audio Tour with Tour Guide: https://www.tours.example/app",
				d.getDefaultShareIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void descriptionLinksWebAddressesAndPhoneNumbers() {
		TourDetailsActivity d = details("See www.example.com/deck or call (425) 555-0100.", "60", 1);
		List<String> links = new ArrayList<String>();
		Spanned desc = (Spanned) ((TextView) d.findViewById(R.id.tv_desc)).getText();
		for (URLSpan span : desc.getSpans(0, desc.length(), URLSpan.class)) {
			links.add(span.getURL());
		}
		assertEquals(List.of("http://www.example.com/deck", "tel:(425) 555-0100"), links);
	}

	@Test
	public void playIsHiddenForDurationZeroAndTask4AndAMissingImageAsksForAPhoto() {
		// Play shows for a positive duration with task 1; task 4 hides both Play and the duration,
		// and a duration of 0 hides Play.
		assertEquals(View.VISIBLE, details("d", "60", 1).findViewById(R.id.btn_play).getVisibility());
		TourDetailsActivity sponsor = details("d", "60", 4);
		assertEquals(View.GONE, sponsor.findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.GONE, sponsor.findViewById(R.id.tv_duration).getVisibility());
		TourDetailsActivity noAudio = details("d", "0", 1);
		assertEquals(View.GONE, noAudio.findViewById(R.id.btn_play).getVisibility());

		// Once loading ends, no drawable is set and the panel asks for a photo instead of a
		// listing update.
		waitFor(() -> noAudio.findViewById(R.id.tv_loading).getVisibility() == View.GONE);
		assertNull(((ImageView) noAudio.findViewById(R.id.img_tour)).getDrawable());
		assertEquals(noAudio.getString(R.string.TourDetails_updatePhoto), text(noAudio, R.id.tv_UpdateInfo));
	}

	@Test
	public void playRequestsTheTourPlayAndStartsThePlayerOrShowsTheServersError() {
		TourListActivity list = audioTours();
		TourDetailsActivity d = tapRow(list, 0);
		d.findViewById(R.id.btn_play).performClick();
		// The play request runs in the background, so the test polls until a start intent appears,
		// then checks the tracks stored in TourDetailsActivity.play.
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		assertEquals(TourPlayerActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, TourDetailsActivity.play.track.length);
		assertEquals("The Market", TourDetailsActivity.play.track[1].title);
		assertEquals("http://api.tours.example/images/1001-2.png", TourDetailsActivity.play.track[1].imageUrl);

		TourListActivity photoOps = loaded(start(TourListActivity.class, SearchTest.listIntent(1, "5101")));
		TourDetailsActivity gasWorks = tapRow(photoOps, 1);
		gasWorks.findViewById(R.id.btn_play).performClick();
		// The wait keys on the message's start so that an earlier dialog cannot satisfy it; the
		// server's error is shown and no player starts.
		waitFor(() -> latestDialog() != null && latestDialog().isShowing() && dialogMessage().startsWith("Tour"));
		assertEquals("Tour 2002 has no audio.", dialogMessage());
		assertNull(shadowOf(gasWorks).getNextStartedActivity());
	}

	@Test
	public void aPlayTapAfterLeavingAndReturningReplacesTheOpenRequest() {
		List<Runnable> requests = new ArrayList<Runnable>();
		// AsyncTask work is queued in requests instead of running, so the test decides the order
		// in which the two play replies arrive.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ActivityController<TourDetailsActivity> screen = Robolectric.buildActivity(TourDetailsActivity.class,
				new Intent().putExtra("yt", tour()).putExtra("task", 1)).setup();
		TourDetailsActivity d = screen.get();
		d.findViewById(R.id.btn_play).performClick();
		// Leaves the screen and returns between the taps, as a user going to another screen would.
		screen.pause().stop().restart().resume();
		d.findViewById(R.id.btn_play).performClick();
		// The second reply comes first.
		requests.get(1).run();
		idle();
		// idle after each run delivers that task's result on the main looper; across both replies
		// exactly one player start is expected, since the second getNextStartedActivity finds
		// nothing.
		requests.get(0).run();
		idle();
		assertEquals(TourPlayerActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void improveListingMailsTheListingOrSaysNoEmailAppTookIt() {
		TourListActivity list = audioTours();
		TourDetailsActivity waterfront = tapRow(list, 0);
		waterfront.findViewById(R.id.btn_improve).performClick();
		// With nothing registered for ACTION_SENDTO mailto:, the screen reports that no e-mail app
		// took the request.
		assertEquals("No email app accepted the request to send a message.", dialogMessage());

		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.example";
		mailApp.activityInfo.name = "mail.example.Compose";
		shadowOf(waterfront.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
		// The device number 2065550123 appears in the body as (206) 555-0123, formatted for the
		// default locale's country.
		shadowOf((TelephonyManager) waterfront.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("2065550123");

		waterfront.findViewById(R.id.btn_improve).performClick();
		Intent sent = shadowOf(waterfront).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto:", sent.getDataString());
		assertArrayEquals(new String[] { "listings@tours.example" }, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Listing update: Waterfront Audio Tour", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Listing: Waterfront Audio Tour\nName: Waterfront Audio Tour\nLocation: Waterfront, Seattle, WA\n"
				+ "Facebook page: waterfronttour\nSent from Tour Guide\nPhone: (206) 555-0123\n",
				sent.getStringExtra(Intent.EXTRA_TEXT));

		TourDetailsActivity pioneer = tapRow(list, 1);
		// Pioneer Square's listing gives no page, so its body says none given.
		pioneer.findViewById(R.id.btn_improve).performClick();
		assertTrue(shadowOf(pioneer).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
				.contains("Facebook page: none given\n"));
	}

	/**
	 * Consumes the next started intent and checks that it is a VIEW of the address in the given
	 * string resource.
	 */
	private static void assertOpens(android.app.Activity a, int uri) {
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(a.getString(uri), view.getDataString());
	}

	@Test
	public void webPagesOpenTheirAddressesAndAboutNeedsTheNetwork() {
		TourDetailsActivity d = details("d", "60", 1);
		d.doOpenDeals(null);
		assertOpens(d, R.string.uriTourDeals);

		HomeActivity home = start(HomeActivity.class, null);
		shadowOf(home).clickMenuItem(R.id.item_about);
		assertOpens(home, R.string.uriAboutThisApp);
		shadowOf(home).clickMenuItem(R.id.item_privacy);
		assertOpens(home, R.string.uriPrivacyPolicy);
		click(home, R.string.menu_rewards_program);
		assertOpens(home, R.string.uriJoinRewardsProgram);

		// Each row holds a home button, a section button, and the address that section button
		// opens; the photo-ops and things-to-do rows both expect uriAddYourActivity.
		int[][] adds = { { R.string.menu_cat_fenlelio_sponsors, R.string.menu_add_business, R.string.uriAddYourBusiness },
				{ R.string.menu_sponsor_deals, R.string.menu_add_deal, R.string.uriAddYourDeal },
				{ R.string.menu_photoops, R.string.menu_add_photoop, R.string.uriAddYourActivity },
				{ R.string.menu_cat_fenlelio_paid_things_to_do, R.string.menu_add_attraction, R.string.uriAddYourAttraction },
				{ R.string.menu_cat_things_to_do, R.string.menu_add_activity, R.string.uriAddYourActivity } };
		for (int[] add : adds) {
			click(home, add[0]);
			SubmenuActivity s = next(home, SubmenuActivity.class);
			click(s, add[1]);
			assertOpens(s, add[2]);
		}

		// With no active network, About shows the no-connection dialog and starts nothing.
		network(false);
		shadowOf(home).clickMenuItem(R.id.item_about);
		assertEquals(home.getString(R.string.no_net_connection), dialogMessage());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
