/*
 * Host tests of several separate public pieces. They cover the JsonService parsers for partner,
 * Facebook and tour replies, UdpClient's target checks and loopback sending, and
 * BaseActivity.OnlineStatus callbacks. They also cover ScaledImageView measuring, favorite
 * deletion in DatabaseHelper, MessageDialogFragment and the result popup of NetworkIssueActivity.
 * Each test builds what it needs. The UDP test depends on UdpClient's static state, which each
 * initUdpClient call replaces.
 */
package com.fenlelio.vwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.view.View.MeasureSpec;

import com.fenlelio.vwa.model.CouponInfo;
import com.fenlelio.vwa.model.FacebookUser;
import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.model.Response;
import com.fenlelio.vwa.service.DatabaseHelper;
import com.fenlelio.vwa.util.JsonService;
import com.fenlelio.vwa.util.UdpClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Reply parsing for partners, the UDP sender and the other public calls. */
public class PartsTest extends HostTest {

	@Test
	public void chompOnRepliesGiveStatusResultsErrorUidAndCoupons() throws Exception {
		// A result of "good" gives status true, and data is handed on to getChompOnUID, which
		// reads the entry's UID from it.
		Response good = JsonService.parseChompOn("{\"result\":\"good\",\"results\":[{\"UID\":\"u-7\"}]}");
		assertTrue(good.status);
		assertEquals("u-7", JsonService.getChompOnUID(good.data));

		// A result given as an array of objects marks failure, and the inner result text becomes
		// errorText.
		Response bad = JsonService.parseChompOn("{\"result\":[{\"result\":\"Unknown user\"}],\"results\":\"\"}");
		assertFalse(bad.status);
		assertEquals("Unknown user", bad.errorText);
		// Without a results key the parse throws, even when result is good.
		try {
			JsonService.parseChompOn("{\"result\":\"good\"}");
			fail("results is required");
		} catch (Exception e) {
			assertEquals("Bad response from server.", e.getMessage());
		}
		// An empty array yields a null UID rather than an exception.
		assertNull(JsonService.getChompOnUID("[]"));

		// A bad entry ends the list; the coupons before it stay.
		List<CouponInfo> coupons = JsonService.getChompOnCoupons("[{\"ID\":\"9\",\"Created\":\"86400\","
				+ "\"Expires\":\"1700000000\",\"Name\":\"Two for one\",\"FinePrint\":\"Weekdays\","
				+ "\"StatusText\":\"Active\"},{\"ID\":\"10\",\"Created\":\"soon\"}]");
		// The second entry's Created of "soon" is not a number, so only the first coupon survives.
		assertEquals(1, coupons.size());
		CouponInfo c = coupons.get(0);
		assertEquals("9", c.getCouponId());
		// Created and Expires are counts of seconds turned into month/day/year strings. 86400
		// seconds is exactly one day, so the created date is the day after the epoch's first day.
		assertEquals("01/02/1970", c.getCreateDateUTC());
		assertEquals("11/14/2023", c.getExpiryDateUTC());
		assertEquals("Two for one", c.getCouponName());
		assertEquals("Weekdays", c.getFinePrint());
		assertEquals("Active", c.getStatusText());
	}

	@Test
	public void facebookRepliesGiveUserAndId() {
		// Each JSON key maps onto the getter of the same field: id, first_name, last_name,
		// birthday, gender and email.
		FacebookUser u = JsonService.getFacebookUser("{\"id\":\"42\",\"first_name\":\"Ada\",\"last_name\":\"Byron\","
				+ "\"birthday\":\"12/10/1815\",\"gender\":\"female\",\"email\":\"ada@mail.example\"}");
		assertEquals("42", u.getFacebookId());
		assertEquals("Ada", u.getFirstName());
		assertEquals("Byron", u.getLastName());
		assertEquals("12/10/1815", u.getBirthday());
		assertEquals("female", u.getGender());
		assertEquals("ada@mail.example", u.getEmail());

		// The first missing field leaves the rest unset.
		FacebookUser partial = JsonService.getFacebookUser("{\"id\":\"43\",\"first_name\":\"Al\",\"email\":\"a@mail.example\"}");
		// last_name is the first absent key here. first_name, read before it, is set, while email
		// stays null even though the reply has it.
		assertEquals("Al", partial.getFirstName());
		assertNull(partial.getEmail());

		assertEquals("42", JsonService.getFacebookId("{\"id\":\"42\"}"));
		// Text that is not JSON yields null instead of throwing.
		assertNull(JsonService.getFacebookId("not json"));
	}

	@Test
	public void tourRepliesFailAsDocumented() throws Exception {
		// A lower-case "ok" is not treated as success. Data comes back as the JSON text of the
		// Data object.
		Response r = JsonService.parse("{\"Status\":\"ok\",\"ErrorText\":\"x\",\"Data\":{\"Collection\":[]}}");
		assertFalse(r.status);
		assertEquals("{\"Collection\":[]}", r.data);
		try {
			// A reply without ErrorText throws, even with an OK status.
			JsonService.parse("{\"Status\":\"OK\",\"Data\":\"\"}");
			fail("ErrorText is required");
		} catch (Exception e) {
			assertEquals("Unexpected response from server.", e.getMessage());
		}
		try {
			// A tour entry without a location makes the whole collection fail with this message.
			JsonService.getFenlelioTours("{\"Collection\":[{\"Id\":\"1\",\"Title\":\"No location\"}]}");
			fail("a tour without a location is refused");
		} catch (Exception e) {
			assertEquals("Undecipherable response from server.", e.getMessage());
		}
		// A track without images stops parsing there; the track array keeps the server's count.
		String track = "{\"Audio\":{\"AudioPath\":\"http://a.example/1.mp3?t=1\"},\"Images\":[%s],"
				+ "\"Duration\":\"9\",\"Title\":\"T\"}";
		// The header has one image. The first track has one image, and the second has an empty
		// Images array, so parsing stops at the second track.
		String play = "{\"Header\":{\"Image\":{\"ImagePath\":\"h.png\"}},\"Tracks\":[" + String.format(track,
				"{\"ImagePath\":\"i.png\"}") + "," + String.format(track, "") + "]}";
		com.fenlelio.vwa.model.FenlelioPlay p = JsonService.getFenlelioPlay(play);
		// The array length follows the two tracks in the reply, and the slot for the unparsed
		// track stays null.
		assertEquals(2, p.track.length);
		// The audio path already has a query, so the extra parameters are joined on with an
		// ampersand.
		assertEquals("http://a.example/1.mp3?t=1&bitrate=1&ref=REFERRAL_ID|www.audiotours.example%2F", p.track[0].audioUrl);
		assertNull(p.track[1]);
	}

	@Test
	public void udpClientRefusesBadTargetsAndDeliversToLoopback() throws Exception {
		// 70000 is above the highest UDP port, 65535, so the call returns a message and UDP stays
		// disabled.
		assertEquals("UDP port 70000 out of range - not enabled.", UdpClient.initUdpClient("127.0.0.1", "70000", false));
		assertFalse(UdpClient.isUdpEnabled());
		assertEquals("UDP port \"\" invalid - not enabled.", UdpClient.initUdpClient("127.0.0.1", "", false));
		// A receiver name that cannot be resolved is refused the same way.
		assertEquals("UDP receiver \"no-such-host.invalid\" invalid - not enabled.",
				UdpClient.initUdpClient("no-such-host.invalid", "9", false));
		// An address ending in .255 is refused unless the broadcast flag is set. With the flag,
		// initUdpClient returns null and enables UDP.
		assertEquals("UDP address \"127.0.0.255\" requires the broadcast flag - not enabled.",
				UdpClient.initUdpClient("127.0.0.255", "9", false));
		assertNull(UdpClient.initUdpClient("127.0.0.255", "9", true));
		assertTrue(UdpClient.isUdpEnabled());

		// Port 0 lets the system pick a free loopback port. The five-second timeout makes a lost
		// datagram fail the test instead of hanging it.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			receiver.setSoTimeout(5000);
			// Calling init again retargets the static client from the broadcast address to the
			// receiver.
			assertNull(UdpClient.initUdpClient("127.0.0.1", String.valueOf(receiver.getLocalPort()), false));
			UdpClient.scheduleSend("lat=47.6");
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			// receive blocks until the scheduled send arrives. The payload is the sent text's
			// bytes.
			receiver.receive(packet);
			assertEquals("lat=47.6", new String(packet.getData(), 0, packet.getLength()));
		}
	}

	/**
	 * Records every status answer, in order, and returns the same value.
	 */
	public static class StatusProbe extends BaseActivity implements BaseActivity.OnlineStatusCallback {
		final List<Boolean> answers = new ArrayList<Boolean>();

		@Override
		public boolean isConnected(Boolean ns) {
			answers.add(ns);
			return ns;
		}
	}

	@Test
	public void onlineStatusIsFalseWithoutNetworkAndSilentAfterRelease() {
		StatusProbe probe = start(StatusProbe.class, null);
		network(false);

		// A null host with the network down answers FALSE exactly once.
		BaseActivity.OnlineStatus.newInstance(probe, null);
		waitFor(() -> probe.answers.size() == 1);
		assertEquals(Boolean.FALSE, probe.answers.get(0));

		BaseActivity.OnlineStatus released = BaseActivity.OnlineStatus.newInstance(probe, "localhost");
		// The task is released before its answer is used. After it finishes and the main looper
		// idles, the count must still be 1.
		released.release();
		waitFor(() -> released.getStatus() == AsyncTask.Status.FINISHED);
		idle();
		assertEquals(1, probe.answers.size());
	}

	@Test
	public void scaledImageViewFitsTheImageKeepingItsRatio() {
		ScaledImageView v = new ScaledImageView(RuntimeEnvironment.getApplication(), null);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		v.setImageDrawable(image);
		// A 200 by 100 image in a 400 by 600 box is limited by width: its scale is 2, giving 400
		// by 200.
		v.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		assertEquals(400, v.getMeasuredWidth());
		assertEquals(200, v.getMeasuredHeight());
		// Less height than the image needs: the height limits the scale.
		v.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		// Here the scale is 50 / 100 = 0.5, so the width becomes 200 × 0.5 = 100.
		assertEquals(100, v.getMeasuredWidth());
		assertEquals(50, v.getMeasuredHeight());
	}

	@Test
	public void deleteFavoriteTourRemovesEveryCopyOfThatTour() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		FenlelioTour a = new FenlelioTour();
		a.setId("1001");
		a.setTitle("A");
		FenlelioTour b = new FenlelioTour();
		b.setId("2001");
		b.setTitle("B");
		// Tour 1001 is stored twice and 2001 once. One delete of 1001 removes both copies, leaving
		// only 2001.
		db.addFavoriteTour(a);
		db.addFavoriteTour(a);
		db.addFavoriteTour(b);
		db.deleteFavoriteTour(a);
		List<FenlelioTour> left = db.getFavoriteFenlelioTours();
		// The database is closed before the asserts, so a failing assert does not leave it open.
		db.closeDB();
		assertEquals(1, left.size());
		assertEquals("2001", left.get(0).getId());
	}

	@Test
	public void messageDialogFragmentHandsOverItsDialogOnce() {
		HomeActivity home = start(HomeActivity.class, null);
		Dialog d = new AlertDialog.Builder(home).setMessage("wrapped").create();
		BaseActivity.MessageDialogFragment f = new BaseActivity.MessageDialogFragment();
		// The dialog is handed in before show, and the fragment then shows that same instance.
		f.setDialog(d);
		f.show(home.getFragmentManager(), "msg");
		idle();
		assertSame(d, f.getDialog());
		assertTrue(d.isShowing());
		// Once the dialog has been handed over, a later onCreateDialog returns null.
		assertNull(f.onCreateDialog(null));
	}

	@Test
	public void popupWithResultReturnsTheShutdownActionAndCloses() {
		NetworkIssueActivity a = Robolectric.buildActivity(NetworkIssueActivity.class,
				new android.content.Intent().putExtra(LocationActivity.STATE, "No errors")).setup().get();
		a.showPopupAndCloseActivityWithResult("t", "m");
		AlertDialog d = latestDialog();
		// The popup cannot be cancelled, so the positive button is the only way out.
		assertFalse(shadowOf(d).isCancelable());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Result code 0 is RESULT_CANCELED, paired with the shutdown action in the result intent.
		assertEquals(0, shadowOf(a).getResultCode());
		assertEquals("com.fenlelio.vwa.shutdown", shadowOf(a).getResultIntent().getAction());
		assertTrue(a.isFinishing());
	}
}
