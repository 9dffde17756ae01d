/*
 * Declares track playback controls: play by index, stop, pause, and skipping.
 */
package com.fenlelio.vwa.service;

public interface PlayerInterface {

	public void playFile(int position);
	public void stop();
	public void pause();
	public void skipForward();
	public void skipBack();
	
}
