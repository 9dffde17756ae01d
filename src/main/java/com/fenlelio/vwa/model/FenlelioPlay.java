package com.fenlelio.vwa.model;

//
//Top-level POJO that represents 1 Fenlelio play.
//

public class FenlelioPlay {
	public String imageUrl;
	/**
	 * PlayerService reads this by position. It is null if parsing failed before Tracks.
	 */
	public FenlelioTrack[] track;
}
