package com.fenlelio.vwa.util;

import com.fenlelio.vwa.model.CouponInfo;
import com.fenlelio.vwa.model.FacebookUser;
import com.fenlelio.vwa.model.Response;
import com.fenlelio.vwa.model.FenlelioPlay;
import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.model.FenlelioTrack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 	Contains methods for de-serializing JSON strings from web service into POJOs
 * 
 */	
public class JsonService {

	private static String TAG = "MLog";
	
	
	/*
	 * Parses a JSON server response into a workable object.
	 * 
	 * @param jstr JSON-formatted string, as obtained from our web service
	 * @return Response Returns the deserialized POJO.
	 */
	public static Response parse(String jstr) throws Exception {
		JSONObject outer;
		Response res = new Response();
		try {
			outer = new JSONObject(jstr);
			if (outer != null) {
				// Data, ErrorText and Status are all required, and a missing key ends in the
				// generic exception below. getString also accepts an array or object and returns
				// its JSON text, so data may hold a nested list.
				res.data = outer.getString("Data");
				res.errorText = outer.getString("ErrorText");
				// Case-sensitive. Any value other than exactly "OK" gives false.
				res.status = outer.getString("Status").equals("OK") ? true : false;
			}

			return res;
		} catch (Exception e) {
			MLog.e(TAG, "Error in JsonService.parse " + e.getMessage(), e);
			// Callers see only this message. The cause goes to the log.
			throw new Exception("Unexpected response from server.");
		}
	}

	
	/*
	 * Populates a collection of tours.
	 * 
	 * @param jstr JSON-formatted string, as obtained from our web service
	 * @return ArrayList<FenlelioTour> Collection of FenlelioTour objects.
	 */public static ArrayList<FenlelioTour> getFenlelioTours(String jstr) throws Exception {
		JSONArray ja;
		JSONObject obj, obj_loc, obj_inner;
		ArrayList<FenlelioTour> tourList = new ArrayList<FenlelioTour>();
		FenlelioTour yt;
		try {
			obj = new JSONObject(jstr);
			// A missing Collection key, or any tour missing a field, fails the whole call. No
			// partial list is returned.
			ja = obj.getJSONArray("Collection");

			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					yt = new FenlelioTour();

					obj = ja.getJSONObject(i);
					yt.setId(obj.getString("Id"));
					yt.setTitle(obj.getString("Title"));
					yt.setDescription(obj.getString("Description"));

					// Latitude and longitude are kept as the strings sent. FaceBookId is read from
					// Location, not from the tour itself.
					obj_loc = obj.getJSONObject("Location");
					yt.setLocation(obj_loc.getString("Text"));
					yt.setLatitude(obj_loc.getString("Latitude"));
					yt.setLongitude(obj_loc.getString("Longitude"));
					yt.setFacebookPageId(obj_loc.getString("FaceBookId"));

					yt.setDuration(obj.getString("Duration"));

					obj_inner = obj.getJSONObject("Ratings");
					yt.setRating(obj_inner.getString("AvgRating"));

					yt.setImageUrl(obj.getString("ThumbnailImageUrl"));

					tourList.add(yt);
				}
			}
			return tourList;
		} catch (Exception e) {
			MLog.e(TAG, "JsonService.getFenlelioTours " + e.getMessage(), e);
			throw new Exception("Undecipherable response from server.");
		}	
	}

	
	/*
	 * Populates a tour "play" property for the Tour Details screen.
	 * 
	 * @param jstr JSON-formatted string, as obtained from our web service
	 * @return FenlelioPlay Returns a fully populated tour details object.
	 */
	public static FenlelioPlay getFenlelioPlay(String jstr) {
		FenlelioPlay yp = new FenlelioPlay();
		// Unlike getFenlelioTours, errors are only logged. The result may be partly filled, such as
		// imageUrl set with track null, or trailing null entries if a later track fails.
		try {
			JSONObject outer = new JSONObject(jstr);
			
			yp.imageUrl = outer.getJSONObject("Header").getJSONObject("Image").getString("ImagePath");
			
			JSONArray ja = outer.getJSONArray("Tracks");
			
			// The array is sized before filling, so its length always equals the server's track
			// count.
			yp.track = new FenlelioTrack[ja.length()];
			
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					FenlelioTrack track = new FenlelioTrack();
					JSONObject obj_track = ja.getJSONObject(i);
					
					JSONObject obj_inner = obj_track.getJSONObject("Audio");
					// The suffix starts with '&', so it joins correctly only when AudioPath
					// already has a query string.
					track.audioUrl = 
							obj_inner.getString("AudioPath")
							 			+ "&bitrate=1&ref=REFERRAL_ID|www.audiotours.example%2F";
					JSONArray inner_array = obj_track.getJSONArray("Images");
					// Only the first image is used. An empty Images array throws and stops parsing
					// at this track.
					JSONObject inner_obj = inner_array.getJSONObject(0);
					track.imageUrl = inner_obj.getString("ImagePath");
					track.duration = obj_track.getString("Duration");
					track.title = obj_track.getString("Title");
					
					yp.track[i] = track;
				}
			}
		} catch (Exception e) {
			MLog.e(TAG, "JsonService.getFenlelioPlay " + e.getMessage(), e);
		}
		
		return yp;
	}
	
	
	/*
	 * Populates Facebook User POJO via JSON deserialization.
	 * 
	 * @param jstr JSON-formatted string, as obtained from Facebook
	 * @return FacebookUser POJO representing an individual user.
	 */
	public static FacebookUser getFacebookUser(String jstr) {
		FacebookUser fb_user = new FacebookUser();
		JSONObject obj;
		try {
			// Fields are read in order, and the first missing key leaves the rest unset. The user
			// object is never null.
			obj = new JSONObject(jstr);
			fb_user.setFacebookId(obj.getString("id"));
			fb_user.setFirstName(obj.getString("first_name"));
			fb_user.setLastName(obj.getString("last_name"));
			fb_user.setBirthday(obj.getString("birthday"));
			fb_user.setGender(obj.getString("gender"));
			fb_user.setEmail(obj.getString("email"));
		} catch (Exception e) {
			MLog.e(TAG, "Error in JsonService.getFacebookUser " + e.getMessage(), e);
		}
		
		return fb_user;
	}

	
	/*
	 * Getter method to extract Facebook UID from JSON response.
	 * 
	 * @param jstr JSON-formatted string, as obtained from Facebook (me graph)
	 * @return String facebookId UID from Facebook.
	 */
	public static String getFacebookId(String jstr) {
		JSONObject obj = null;
		// Stays null when the input is not JSON or has no id.
		String facebookId = null;
		try {
			obj = new JSONObject(jstr);
			facebookId = obj.getString("id");
		} catch (Exception e) {
			MLog.e(TAG, "JsonService.getFacebookId " + e.getMessage(), e);
		}
		
		return facebookId; 
	}
	
	
	/*
	 * Parses a JSON server response into a workable object for Chompon.
	 * 
	 * @param jstr JSON-formatted string, as obtained from our web service
	 * @return Response Returns the deserialized POJO.
	 */
	public static Response parseChompOn(String jstr) throws Exception {
		JSONObject outer;
		JSONArray array;
		Response res = new Response();
		
		try {
			outer = new JSONObject(jstr);
			if (outer != null) {
				
				// results must be present even on failure, or the whole call throws.
				res.data = outer.getString("results");
				// result is either the string "good" or an array whose first object holds the
				// error text. getString turns an array into its JSON text, which never equals
				// "good".
				res.status = outer.getString("result").equals("good") ? true : false;
				if (!res.status) {
					array = outer.getJSONArray("result");
					res.errorText = array.getJSONObject(0).getString("result");
				}
			}
			
			return res;
		} catch (Exception e) {
			MLog.e(TAG, "Error in JsonService.parseChompOn " + e.getMessage(), e);
			throw new Exception("Bad response from server.");
		}
	}
	
	
	/*
	 * Retrieves the unique UID from the response object obtained from ChompOn Web Service.
	 * 
	 * @param jstr JSON-formatted string, as obtained from chompon web service.
	 * @return String uid ChompOn's UID
	 */
	public static String getChompOnUID(String jstr){
		String uid = null;
		JSONArray array;
		
		try {
			// Expects a top-level array. The UID comes from its first object, and the result is
			// null on an empty array or any parse error.
			array = new JSONArray(jstr);
			uid = array.getJSONObject(0).getString("UID");
		} catch (Exception e) {
			MLog.e(TAG, "JsonService.getFacebookId " + e.getMessage(), e);
		}
		
		return uid;
	}
	

	/*
	 * Retrieves the all coupons for an individual user from the chomp on web server.
	 * 
	 * @param jstr JSON-formatted string, as obtained from chompon web service.
	 * @return ArrayList<CouponInfo> List of coupons objects to be displayed on the MCA screen
	 */
	public static ArrayList<CouponInfo> getChompOnCoupons(String jstr) {
		
		JSONArray obj_array;
		JSONObject obj_c;
		ArrayList<CouponInfo> couponList = new ArrayList<CouponInfo>();
		CouponInfo coupon;
		
		// A bad entry ends the loop, but coupons parsed before it are still returned. The list is
		// never null.
		try {
			obj_array = new JSONArray(jstr);
			for(int i = 0; i < obj_array.length(); i++){
				obj_c = obj_array.getJSONObject(i);
				coupon = new CouponInfo();
					
				coupon.setCouponId(obj_c.getString("ID"));
				// Created and Expires arrive as Unix seconds in string form.
				coupon.setCreateDateUTC(toDateString(obj_c.getString("Created"), "MM/dd/yyyy"));
				coupon.setExpiryDateUTC(toDateString(obj_c.getString("Expires"), "MM/dd/yyyy"));
				coupon.setCouponName(obj_c.getString("Name"));
				coupon.setFinePrint(obj_c.getString("FinePrint"));
				coupon.setStatusText(obj_c.getString("StatusText"));

				couponList.add(coupon);
			}	
			
		} catch (Exception e) {
			MLog.e(TAG, "JsonService.getChompOnCoupons " + e.getMessage(), e);
			
		}
		
		return couponList;
	}
	
	
	/*
	 * Converts a Unix timestamp into human-readable time format (GMT).
	 * @param unixTimestamp Unix timestamp in seconds
	 * @param timeformat String Expression used to properly format date
	 * @return String formated date
	 */
	public static String toDateString(String unixTimestamp, String timeFormat) {
	    // A new formatter is built per call because SimpleDateFormat is not thread-safe.
	    SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    // Seconds to milliseconds: "86400" becomes 86400000 ms, one day after the epoch.
	    // Non-numeric text throws NumberFormatException.
	    long time = Long.parseLong(unixTimestamp) * 1000L;
	    Date dt = new Date(time);
	    return sdf.format(dt);
	}
}
