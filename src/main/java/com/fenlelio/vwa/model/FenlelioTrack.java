package com.fenlelio.vwa.model;

//
//Individual track meta-data as defined by the tour API.  Used as collection object by tour details screen.
//
public class FenlelioTrack {
	/**
	 * Already carries the fixed query suffix that JsonService.getFenlelioPlay appends.
	 */
	public String audioUrl;
	public String imageUrl;
	public String duration;
	public String title;
}
