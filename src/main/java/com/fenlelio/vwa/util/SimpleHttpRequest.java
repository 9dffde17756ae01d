package com.fenlelio.vwa.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenlelio.vwa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/*
 * SimpleHttpRequest implements an asynchronous task that is responsible for asynchronous communication with web service.
 */
public class SimpleHttpRequest {

	/**
	 * Must implement Callbacks. It is cast in onPostExecute, and null means results are dropped.
	 */
	private Activity activity = null;
	private AsyncRequest reqHandler = null;
	private int responseCode;
	private String response;
	private String method;

	/**
	 * In milliseconds: 10 s to read, 15 s to connect.
	 */
	private final int READ_TIMEOUT = 10000;
	private final int CONNECT_TIMEOUT = 15000;
	private String TAG = "MLog";

	public interface Callbacks {
		/**
		 * Codes -1 to 5 lie outside the HTTP status range, so requestFailed can carry either these
		 * or a raw HTTP status.
		 */
		public static final int DNS_ERROR = 4;
		public static final int MALFORMED_URL = 5;
		public static final int NO_RESPONSE_CODE = -1;
		public static final int REDIRECTED = 3;
		public static final int SUCCESS = HttpURLConnection.HTTP_OK;
		public static final int STREAM_ERROR = 2;
		public static final int TIMEOUT = 1;

		public void requestFailed(int responseCode, String response);

		public void requestSucceeded(String response);
	}

	public SimpleHttpRequest(Activity callbackActivity) {
		this.activity = callbackActivity;
	}

	
	/*
	 * Instantiates a new AsyncRequest object using constructor injection & calls its execute in method in order to run in background
	 * 
	 * @param url URL to download
	 */
	public void getUrl(String url) {
		// An AsyncTask can execute only once, so each call creates a new one.
		this.reqHandler = new AsyncRequest(this);
		MLog.v(TAG, "Get: " + url);

		this.method = "GET";
		this.reqHandler.execute(url);
	}

	public void release() {
		if (reqHandler != null) {
			// cancel(false) lets a running download finish. Its result then goes to onCancelled
			// instead of onPostExecute, so no callback fires.
			reqHandler.cancel(false);
			reqHandler = null;
		}
		activity = null;
	}

	static class AsyncRequest extends AsyncTask<String, Void, Integer> {

		private SimpleHttpRequest parent;

		public AsyncRequest(SimpleHttpRequest parent) {
			this.parent = parent;
		}

		@Override
		protected Integer doInBackground(String... urls) {
			HttpURLConnection conn = null;
			URL _url = null;

			// Both fields are reset per request so an earlier result cannot be reported again.
			parent.responseCode = Callbacks.NO_RESPONSE_CODE;
			parent.response = null;

			try {
				_url = new URL(urls[0]);
				conn = (HttpURLConnection) _url.openConnection();
				conn.setReadTimeout(parent.READ_TIMEOUT);
				conn.setConnectTimeout(parent.CONNECT_TIMEOUT);
				conn.setRequestMethod(parent.method);
				conn.setDoInput(true);

				conn.connect();

				final int responseCode = conn.getResponseCode();

				MLog.i("HTTP", "response code = " + responseCode);

				// A redirect to another host is reported as an error
				if (!(_url.getHost().equals(conn.getURL().getHost()))) {
					// getURL() gives the address after followed redirects. This check runs before
					// the status check, so a 200 from another host still fails.
					setResponse(Callbacks.REDIRECTED, R.string.msg_Redirected);
				} else if (responseCode == Callbacks.SUCCESS) {
					parent.responseCode = Callbacks.SUCCESS;
					parent.response = convertStreamToString(conn.getInputStream());
				} else {
					setResponse(responseCode, R.string.msg_UnexpectedResponse);
				}

			} catch (MalformedURLException e) {
				setResponse(Callbacks.MALFORMED_URL, R.string.msg_BadUrlParameters);
			} catch (SocketTimeoutException e) {
				setResponse(Callbacks.TIMEOUT, R.string.msg_NetworkTimeout);
			} catch (UnknownHostException e) {
				MLog.v("HTTP", "DNS error", e);
				setResponse(Callbacks.DNS_ERROR, R.string.msg_DnsError);
			} catch (IOException e) {
				MLog.v("HTTP", "Stream open error", e);
				setResponse(Callbacks.STREAM_ERROR, R.string.msg_StreamError);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			MLog.v(parent.TAG, "HTTP status = " + parent.responseCode
					+ (parent.responseCode == Callbacks.SUCCESS ? "" : ": " + parent.response));
			return parent.responseCode;
		}

		
		
		/*
		 * Executes once asynchronous HTTP call has finished.
		 * 
		 * @param result Result obtained as a result of the response from the web service.
		 * @return Void
		 */
		@Override
		protected void onPostExecute(Integer result) {

			// The activity is null after release, so no callback is made.
			Callbacks context = (Callbacks) this.parent.activity;
			if (context != null) {
				if (result == Callbacks.SUCCESS)
					context.requestSucceeded(this.parent.response);
				else
					context.requestFailed(this.parent.responseCode, this.parent.response);
			}

			// Drops the reference so a finished task does not keep the activity alive.
			this.parent = null;
		}

		@Override
		protected void onCancelled(Integer result) {

			// Cancelled requests deliver nothing. The reference is only cleared.
			this.parent = null;
		}

		private void setResponse(int responseCode, int resourceId) {
			// After cancel or release nothing is recorded, so responseCode stays NO_RESPONSE_CODE
			// and response stays null. activity is read once, as release() may clear it meanwhile.
			Activity activity = parent.activity;
			if (activity != null && !this.isCancelled()) {
				parent.responseCode = responseCode;
				parent.response = activity.getString(resourceId);
			}
		}

		
	
		
		/*
		 * Converts input stream into a string.
		 * 
		 * @param is Input Stream to convert
		 * @return String representation of stream contents
		 */
		private String convertStreamToString(java.io.InputStream is) throws IOException {
			// A null stream gives a null response even on SUCCESS.
			if (is == null)
				return null;

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					// readLine strips line breaks, so "a\nb" becomes "ab". JSON bodies still parse
					// after this.
					sb.append(line);
				}
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return sb.toString();
		}



	}

}
