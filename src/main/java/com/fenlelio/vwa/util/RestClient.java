package com.fenlelio.vwa.util;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fenlelio.vwa.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * RestClient implements a "controller" object used to simplify calling one of the REST getters defined in SimpleHttpRequest.
 * 
 */
public class RestClient {

	/**
	 * The activity given to the constructor must implement this. It is cast on the error path here
	 * and in SimpleHttpRequest.
	 */
	public interface Callbacks extends SimpleHttpRequest.Callbacks {
	}

	public enum RequestMethod {
		GET, POST
	};

	private String TAG = "MLog";

	private ArrayList<NameValuePair> params;

	private String url = null;
	private Activity activity = null;
	private SimpleHttpRequest request = null;

	public RestClient(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	
	/*
	 * Appends passed in name and value to value pairs.
	 * 
	 * @param name Param name
	 * @param value Param value
	 */
	public void AddParam(String name, String value) {
		// Created lazily. Null and empty both mean no query string.
		if (params == null)
			this.params = new ArrayList<NameValuePair>();

		this.params.add(new BasicNameValuePair(name, value));
	}

	public void reset() {
		this.params = null;
		// Cancels any pending request. Release also clears its activity, so no callback arrives.
		if (request != null)
			request.release();
		request = null;
	}

	
	/*
	 * Executes HttpRequest using GET and VIA name value pairs 
	 * 
	 * @param method Method to use in calling web service.
	 */
	public void execute(RequestMethod method) {
		String combinedParams = "";

		switch (method) {
		case GET:
			try {
				if (params != null && !params.isEmpty()) {
					Boolean first = true;
					for (NameValuePair p : params) {
						// Only values are URL-encoded, not names. For example, q with value "a b"
						// becomes ?q=a+b.
						combinedParams += ((first) ? "?" : "&") + p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						first = false;
					}
				}
				Crashlytics.log(Log.VERBOSE, TAG, url + combinedParams);

				// A new request is created on every GET. A previous one is not cancelled here, so
				// call reset first.
				request = new SimpleHttpRequest(this.activity);
				request.getUrl(url + combinedParams);
			} catch (UnsupportedEncodingException e) {
				final String message = activity.getString(R.string.msg_BadUrlParameters);
				MLog.v(TAG, message);
				Crashlytics.log(Log.ERROR, TAG, "RestClient.Execute: bad URL parameters");
				((RestClient.Callbacks) activity).requestFailed(SimpleHttpRequest.Callbacks.MALFORMED_URL, message);
			}

			break;
		case POST:
			// POST requests are not sent
			break;
		}

	}

	public void close() {

		if (request != null) {
			request.release();
		}

		request = null;
		params = null;
		// After close, later requests deliver no callbacks because the activity reference is gone.
		activity = null;
	}

}
