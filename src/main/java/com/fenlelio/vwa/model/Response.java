package com.fenlelio.vwa.model;

//
//Entire response to include Data object that can either be a raw string or array

public class Response {
	/**
	 * True only when the status field equalled "OK", or "good" for ChompOn.
	 */
	public boolean status;
	public String data;
	public String errorText;
}
