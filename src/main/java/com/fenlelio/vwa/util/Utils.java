package com.fenlelio.vwa.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class Utils {
	private static final String TAG = "MLog";

	/**
	 * Seconds as HH:MM:SS, e.g. 3725 gives "01:02:05".
	 */
	public static String formatIntoHHMMSS(int secsIn) {
		int hours = secsIn / 3600;
		int minutes = (secsIn % 3600) / 60;
		int seconds = secsIn % 60;
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * The device's own phone number, formatted for its country; null when the device has none.
	 */
	public static String getPrettyPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = null;
		try {
			number = tm.getLine1Number();
		} catch (SecurityException e) {
			MLog.w(TAG, "getPrettyPhoneNumber: " + e.getMessage());
		}
		if (number == null || number.length() == 0) {
			return null;
		}
		String pretty = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return pretty != null ? pretty : number;
	}

	/**
	 * Downloads and decodes an image; null when the download or the decoding fails.
	 */
	public static Bitmap getImage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			MLog.w(TAG, "getImage failed for " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The bitmap scaled to width x height; unchanged when either size is not positive (a view not
	 * yet laid out).
	 */
	public static Bitmap scaleBitmap(Bitmap b, int width, int height) {
		if (width <= 0 || height <= 0) {
			return b;
		}
		return Bitmap.createScaledBitmap(b, width, height, true);
	}
}
