/*
 * Stand-in for the device's geocoder service, which Robolectric doesn't provide for the bounded
 * Geocoder.getFromLocationName that the city/zip search calls. It answers from a small list of
 * place names and zip codes: a query matches a place by the name or zip before its first comma.
 * The bounds are a hint, as on a device; they don't filter. With the service set absent it fails
 * as a device without one does. Registered for every run in robolectric.properties.
 */
package com.fenlelio.vwa.host;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

	// name, zip code, latitude, longitude; Spokane lies outside the app's region box.
	private static final Object[][] PLACES = {
			{ "Seattle", "98101", 47.6062, -122.3321 },
			{ "Bellevue", "98004", 47.6101, -122.2015 },
			{ "Tacoma", "98402", 47.2529, -122.4443 },
			{ "Everett", "98201", 47.9790, -122.2021 },
			{ "Spokane", "99201", 47.6588, -117.4260 },
	};

	private static boolean present = true;

	/** Sets whether the device has a geocoder service. */
	public static void setPresent(boolean isPresent) {
		present = isPresent;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
			double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws IOException {
		if (locationName == null) {
			throw new IllegalArgumentException("locationName == null");
		}
		if (!present) {
			throw new IOException("Service not Available");
		}
		String key = locationName.split(",")[0].trim();
		List<Address> found = new ArrayList<Address>();
		for (Object[] place : PLACES) {
			if (found.size() < maxResults && (key.equalsIgnoreCase((String) place[0]) || key.equals(place[1]))) {
				Address a = new Address(Locale.getDefault());
				a.setLocality((String) place[0]);
				a.setPostalCode((String) place[1]);
				a.setAdminArea("WA");
				a.setLatitude((Double) place[2]);
				a.setLongitude((Double) place[3]);
				found.add(a);
			}
		}
		return found;
	}
}
