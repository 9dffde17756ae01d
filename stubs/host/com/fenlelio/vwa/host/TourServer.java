/*
 * Stand-in for the tour server's REST API (rest.aspx), which can't be had here. It answers on
 * loopback, only for the host that Constant.SERVICE_DOMAIN names, and computes every answer from
 * the request and the data file tourserver/tours.json:
 *  - method=fenlelio.yodios.get with field/value pairs pageon, keywords, sortby, distance,
 *    latitude, longitude and categories: the matching tours, PAGE_SIZE a page (an unknown
 *    category is an error);
 *  - method=fenlelio.fenlelio.play.get with field yodioid: that tour's play;
 *  - /images/...: a blank PNG of the size and background the query asks for.
 * The app reaches it through the JVM settings http.proxyHost and http.proxyPort.
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.fenlelio.vwa.host.TourServer [-Dexec.args=PORT]
 */
package com.fenlelio.vwa.host;

import com.fenlelio.vwa.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourServer implements HttpHandler {
	public static final int PAGE_SIZE = 3;
	private static final String HOST = Constant.SERVICE_DOMAIN.replace("/", "");
	private static final String BASE = "http://" + Constant.SERVICE_DOMAIN;

	private final HttpServer server;
	private final JSONArray tours;
	private final Set<String> knownCategories = new HashSet<String>();

	private TourServer(int port) throws IOException, JSONException {
		InputStream in = TourServer.class.getResourceAsStream("/tourserver/tours.json");
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			tours = new JSONArray(s.next());
		}
		for (int i = 0; i < tours.length(); i++) {
			knownCategories.add(tours.getJSONObject(i).getString("category"));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on loopback; port 0 takes a free one. */
	public static TourServer start(int port) throws IOException, JSONException {
		return new TourServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		TourServer ts = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Tour server for " + HOST + " on 127.0.0.1:" + ts.getPort()
				+ "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + ts.getPort());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			if (host == null || !host.split(":")[0].equalsIgnoreCase(HOST)) {
				send(ex, 404, "text/plain", ("Unknown host " + host).getBytes(StandardCharsets.UTF_8));
			} else if (uri.getPath().equals("/rest.aspx")) {
				send(ex, 200, "application/json", rest(uri.getRawQuery()).toString().getBytes(StandardCharsets.UTF_8));
			} else if (uri.getPath().startsWith("/images/")) {
				send(ex, 200, "image/png", image(query(uri.getRawQuery())));
			} else {
				send(ex, 404, "text/plain", ("No such path " + uri.getPath()).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The query's parameters; each field's value is the value parameter that follows it. */
	private static Map<String, String> query(String rawQuery) {
		Map<String, String> q = new HashMap<String, String>();
		String field = null;
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (name.equals("field")) {
				field = value;
			} else if (name.equals("value") && field != null) {
				q.put(field, value);
				field = null;
			} else {
				q.put(name, value);
			}
		}
		return q;
	}

	private JSONObject rest(String rawQuery) throws JSONException {
		Map<String, String> q = query(rawQuery);
		String method = q.get("method");
		try {
			if ("fenlelio.yodios.get".equals(method)) {
				return reply(search(q));
			} else if ("fenlelio.fenlelio.play.get".equals(method)) {
				return reply(play(q.get("yodioid")));
			}
			return error("Unknown method: " + method);
		} catch (IllegalArgumentException e) {
			return error(e.getMessage());
		}
	}

	private static JSONObject reply(JSONObject data) throws JSONException {
		return new JSONObject().put("Status", "OK").put("ErrorText", "").put("Data", data);
	}

	private static JSONObject error(String text) throws JSONException {
		return new JSONObject().put("Status", "Error").put("ErrorText", text).put("Data", "");
	}

	private static double number(Map<String, String> q, String field) {
		try {
			return Double.parseDouble(q.get(field));
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Bad value for " + field + ": " + q.get(field));
		}
	}

	/** Great-circle distance in miles. */
	private static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	private JSONObject search(Map<String, String> q) throws JSONException {
		int page = q.containsKey("pageon") ? (int) number(q, "pageon") : 1;
		String keyword = q.get("keywords");
		List<String> categories = q.containsKey("categories") ? List.of(q.get("categories").split(",")) : null;
		boolean located = q.containsKey("latitude") && q.containsKey("longitude");
		double lat = located ? number(q, "latitude") : 0, lng = located ? number(q, "longitude") : 0;
		Double radius = q.containsKey("distance") ? number(q, "distance") : null;

		if (categories != null) {
			for (String c : categories) {
				if (!knownCategories.contains(c)) {
					throw new IllegalArgumentException("Unknown category " + c + ".");
				}
			}
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> distance = new HashMap<JSONObject, Double>();
		for (int i = 0; i < tours.length(); i++) {
			JSONObject t = tours.getJSONObject(i);
			String text = (t.getString("title") + " " + t.getString("description")).toLowerCase();
			double d = located ? miles(lat, lng, t.getDouble("lat"), t.getDouble("lng")) : 0;
			if ((categories == null || categories.contains(t.getString("category")))
					&& (keyword == null || text.contains(keyword.toLowerCase()))
					&& (radius == null || !located || d <= radius)) {
				found.add(t);
				distance.put(t, d);
			}
		}
		if ("2".equals(q.get("sortby")) && located) {
			found.sort(Comparator.comparing(distance::get));
		}

		JSONArray collection = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(found.size(), page * PAGE_SIZE); i++) {
			JSONObject t = found.get(i);
			collection.put(new JSONObject()
					.put("Id", t.getString("id"))
					.put("Title", t.getString("title"))
					.put("Description", t.getString("description"))
					.put("Location", new JSONObject()
							.put("Text", t.getString("location"))
							.put("Latitude", String.valueOf(t.getDouble("lat")))
							.put("Longitude", String.valueOf(t.getDouble("lng")))
							.put("FaceBookId", t.getString("facebook")))
					.put("Duration", t.getString("duration"))
					.put("Ratings", new JSONObject().put("AvgRating", t.getString("rating")))
					.put("ThumbnailImageUrl", BASE + "images/" + t.getString("id") + ".png"));
		}
		return new JSONObject().put("Collection", collection);
	}

	private JSONObject play(String id) throws JSONException {
		for (int i = 0; i < tours.length(); i++) {
			JSONObject t = tours.getJSONObject(i);
			if (t.getString("id").equals(id)) {
				JSONArray tracks = t.getJSONArray("tracks");
				if (tracks.length() == 0) {
					throw new IllegalArgumentException("Tour " + id + " has no audio.");
				}
				JSONArray out = new JSONArray();
				for (int n = 0; n < tracks.length(); n++) {
					JSONObject track = tracks.getJSONObject(n);
					out.put(new JSONObject()
							.put("Audio", new JSONObject().put("AudioPath",
									BASE + "audio/" + id + "/" + (n + 1) + ".mp3?tour=" + id))
							.put("Images", new JSONArray().put(new JSONObject().put("ImagePath",
									BASE + "images/" + id + "-" + (n + 1) + ".png")))
							.put("Duration", track.getString("duration"))
							.put("Title", track.getString("title")));
				}
				return new JSONObject()
						.put("Header", new JSONObject().put("Image",
								new JSONObject().put("ImagePath", BASE + "images/" + id + ".png")))
						.put("Tracks", out);
			}
		}
		throw new IllegalArgumentException("No tour with id " + id + ".");
	}

	/** A blank PNG, w x h pixels (default 100 x 75), white unless bg=black. */
	private static byte[] image(Map<String, String> q) throws IOException {
		int w = q.containsKey("w") ? (int) number(q, "w") : 100;
		int h = q.containsKey("h") ? (int) number(q, "h") : 75;
		BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor("black".equals(q.get("bg")) ? Color.BLACK : Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
