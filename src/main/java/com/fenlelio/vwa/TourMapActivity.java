/*
 * Shows one tour, or a list of tours, as markers on a Google map built from the launching intent's
 * extras, and opens the tour details screen when a marker's info window is tapped. onCreate reads
 * the task and user position, then addMarkerToMap places the markers and picks a camera target. In
 * list mode markerList is filled in the same order as ytList, so a tapped marker's index maps back
 * to its tour. One broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * closes the screen on either of two actions.
 */
package com.fenlelio.vwa;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.util.MLog;

import java.util.ArrayList;

public class TourMapActivity extends BaseActivity {
	private GoogleMap googleMap;
	private ProgressDialog pd;
	private Context ctx;
	private final double emptyLocation = -1000;

	private double lat_geocoder;
	private double lng_geocoder;
	private double lat_user;
	private double lng_user;
	private int lat;
	private int lng;
	private int task;
	private String subtitle;
	private String category;
	private ArrayList<FenlelioTour> ytSponsorList, ytList;
	private FenlelioTour yt;
	private boolean isNearby = false;

    /**
     * In list mode entry i is the marker for ytList entry i; the info window handler relies on
     * this to find the tapped tour.
     */
    ArrayList<Marker> markerList;

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		// The directions item is offered only for a single tour (SHOW_OBJECT_IN_MAP) shown as
		// nearby, because doGetDirection needs yt and the user position.
		if (task == Constant.SHOW_OBJECT_IN_MAP){
			if (isNearby){
				getMenuInflater().inflate(R.menu.direction_menu, menu);
				result = super.onCreateOptionsMenu(menu);
			}
		}
		return result;
	}
	
	/**
	 * Home closes the screen and directions opens the maps app; either way the event still goes on
	 * to super.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
        case R.id.item_directions:
          doGetDirection();
          break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_map);
		// Both filters are attached to the same receiver object, which onDestroy unregisters.
		registerReceiver(receiver, new IntentFilter("com.fenlelio.vwa.exit"));
		registerReceiver(receiver, new IntentFilter("SHOW_SEARCH_SCREEN"));
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		googleMap = mapFragment.getMap();
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		Bundle extras = getIntent().getExtras();
        
        // task selects single-tour mode (SHOW_OBJECT_IN_MAP) or list mode here, in addMarkerToMap,
        // in the menu and in the click handler.
        this.task = extras.getInt("task");
        ActionBar ab =  getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        if (extras.containsKey("title"))
        ab.setTitle(extras.getString("title"));
        if (extras.containsKey("subtitle")){
        subtitle = extras.getString("subtitle");
        ab.setSubtitle(subtitle);
        }
		
        // If these keys are absent the user coordinates stay 0.0, and those zeros are what get
        // forwarded to details and put into the directions URL.
        if (extras.containsKey("lat_user"))
        lat_user = extras.getDouble("lat_user");
        if (extras.containsKey("lng_user"))
        lng_user = extras.getDouble("lng_user");
        if (extras.containsKey("isNearby"))
        isNearby = extras.getBoolean("isNearby");

        // addMarkerToMap runs afterward and issues its own camera move to a marker.
        if (task == Constant.SEARCH_NEARBY_TOURS || task == Constant.SEARCH_NEARBY_SPONSORS){
			centerMapOnMyLocation();
		}
        
        addMarkerToMap();
	}

	private void addMarkerToMap() {
        // Clearing first keeps the map's markers matched one-to-one with the new markerList.
        googleMap.clear();
        markerList = new ArrayList<Marker>();
        ActionBar ab = getActionBar();
		Double cLat = 0.0;
		Double cLng = 0.0;
		if (task == Constant.SHOW_OBJECT_IN_MAP){
			Bundle extras = getIntent().getExtras();
			yt = extras.getParcelable("yt");
			ab.setTitle(yt.getTitle());
			ab.setSubtitle(yt.getLocation());
			// Coordinates are stored as strings and parsed here; a non-numeric value throws
			// NumberFormatException.
			LatLng latlng = new LatLng(Double.parseDouble(yt.getLatitude()), Double.parseDouble(yt.getLongitude()));
			Marker marker = googleMap.addMarker(new MarkerOptions().position(latlng).title(yt.getTitle())
					.snippet(yt.getLocation())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_tour)));
			markerList.add(marker);
		} else {
	        Bundle extras = getIntent().getExtras();
	        ytList = extras.getParcelableArrayList("yt_list");
			for (FenlelioTour yt : ytList) {
				Double lat = Double.parseDouble(yt.getLatitude());
				Double lng = Double.parseDouble(yt.getLongitude());
				cLat += lat;
				cLng += lng;
				LatLng latlng = new LatLng(lat, lng);
				Marker marker = googleMap.addMarker(new MarkerOptions().position(latlng).title(yt.getTitle())
						.snippet(yt.getLocation())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_tour)));
				markerList.add(marker);
			}
			// cLat and cLng become the mean of all tour coordinates; for tours at latitudes 10 and
			// 20, cLat is 15.
			cLat /= ytList.size();
			cLng /= ytList.size();
		}
		
		// Center the camera on the marker closest to the average position
		LatLng center;
		int index = 0;
		int count = markerList.size();
		// With a single marker, as in single-tour mode where cLat and cLng stay 0, the search is
		// skipped and index 0 is used.
		if (count > 1){
			// The start value exceeds any possible degree sum (at most 180 + 360), so the first
			// marker always sets closest.
			Double temp, closest=200000.0;
			for (int zi = 0; zi < count; zi++){
				center = markerList.get(zi).getPosition();
				// Manhattan distance in degrees: with mean (15, 5), a marker at (10, 4) scores 6
				// and one at (20, 7) scores 7, so the first wins; strict < keeps the earlier
				// marker on ties.
				temp = Math.abs(cLat-center.latitude) + Math.abs(cLng-center.longitude);
				if (temp < closest){
					closest = temp;
					index = zi;
				}
			}
		}
		
		center = markerList.get(index).getPosition();
		
		// Jump straight to zoom 9.5, then zoom in to ZOOM_LEVEL over 2000 ms for a short zoom-in
		// effect.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 9.5F));
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(RegionConstant.ZOOM_LEVEL), 2000, null);

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
    			Intent i = new Intent(TourMapActivity.this, TourDetailsActivity.class);
    			if (task == Constant.SHOW_OBJECT_IN_MAP) {
		        	i.putExtra("yt", yt);
		        } else {
	        		// indexOf gives the marker's position, which equals its tour's position in
	        		// ytList.
	        		i.putExtra("yt", ytList.get(markerList.indexOf(marker)));
		        }
		        // The details screen receives the same mode, nearby flag and user position this
		        // screen was started with.
		        i.putExtra("task", task);
				i.putExtra("isNearby", isNearby);
				i.putExtra("lat_user", lat_user);
				i.putExtra("lng_user", lng_user);
				startActivity(i);
            }
        });
		
		MLog.d("MLog","Google Map opened.");
	}
	
	/**
     * Center on the current location
     */
    private void centerMapOnMyLocation() {
      googleMap.setMyLocationEnabled(true);
      // getMyLocation can return null before a fix, in which case the camera is left alone.
      Location location = googleMap.getMyLocation();
      if (location != null) {
        LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 20));
      }
    }

    public void doGetDirection(){
    	// The start is the user's coordinates and the destination is the tour's location text,
    	// URI-encoded.
    	String geoUri = "http://maps.google.com/maps?z=18&saddr="+lat_user+","+lng_user+"&daddr="+Uri.encode(yt.getLocation());
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(geoUri));
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.addCategory(Intent.CATEGORY_LAUNCHER );
    	// The intent is aimed explicitly at the Google Maps app's activity.
    	intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
    	startActivity(intent);
    }

	@Override
	protected void onDestroy() {
		// Stops the 2000 ms zoom if the screen closes while it is still running.
		googleMap.stopAnimation();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Both actions close this screen the same way.
			if (intent.getAction().equals("com.fenlelio.vwa.exit")) {
				finish();
			} else if (intent.getAction().equals("SHOW_SEARCH_SCREEN")) {
				finish();
			}
		}
	};
	
}
