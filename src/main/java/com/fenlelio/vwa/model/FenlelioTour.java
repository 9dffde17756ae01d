/*
 * Carries one tour's fields as strings plus a double distance, and flattens them to and from an
 * Android Parcel. writeToParcel and the private Parcel constructor handle the same eleven fields
 * in the same order. CREATOR is how the platform rebuilds an instance from a Parcel, so the write
 * list and the read list must change together. The getters and setters are plain accessors with no
 * checks.
 */
package com.fenlelio.vwa.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tour as the tour API lists it. Parcelable, so lists and extras carry it between screens.
 * Latitude and longitude stay the strings the server sent; distance is in metres, and 0.0 means
 * "not computed".
 */
public class FenlelioTour implements Parcelable {
	private String id;
	private String title;
	private String description;
	private String location;
	private String latitude;
	private String longitude;
	private String facebookPageId;
	private String duration;
	private String rating;
	private String imageUrl;
	/**
	 * Written and read last, with writeDouble and readDouble; a tour built with the no-argument
	 * constructor starts at 0.0.
	 */
	private double distance;

	public FenlelioTour() {
	}

	/**
	 * Reads fields by position: a Parcel holds no names, so any field added, removed or moved here
	 * must match writeToParcel exactly, or every later field is read from the wrong slot.
	 */
	private FenlelioTour(Parcel in) {
		id = in.readString();
		title = in.readString();
		description = in.readString();
		location = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		facebookPageId = in.readString();
		duration = in.readString();
		rating = in.readString();
		imageUrl = in.readString();
		distance = in.readDouble();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(title);
		out.writeString(description);
		out.writeString(location);
		out.writeString(latitude);
		out.writeString(longitude);
		out.writeString(facebookPageId);
		out.writeString(duration);
		out.writeString(rating);
		out.writeString(imageUrl);
		out.writeDouble(distance);
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds only strings and a double, with no file descriptors.
		return 0;
	}

	/**
	 * The platform looks up this public static field by the name CREATOR when unparcelling, e.g. a
	 * tour put in the yt extra; newArray serves typed arrays, such as those behind a parcelable
	 * list.
	 */
	public static final Parcelable.Creator<FenlelioTour> CREATOR = new Parcelable.Creator<FenlelioTour>() {
		public FenlelioTour createFromParcel(Parcel in) {
			return new FenlelioTour(in);
		}

		public FenlelioTour[] newArray(int size) {
			return new FenlelioTour[size];
		}
	};

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getFacebookPageId() {
		return facebookPageId;
	}
	public void setFacebookPageId(String facebookPageId) {
		this.facebookPageId = facebookPageId;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
}
