/*
 * Talks to Flickr's REST API over HttpURLConnection and turns its JSON answers into small value
 * objects. Every public query goes through callFlickr, which builds the query string from the
 * configured endpoint and key and reads the whole answer as UTF-8 text. parseJSONResponse turns a
 * search answer into FlickrImages, and queryFlickrForInfo turns an info answer into AuthorInfo.
 * Both value types carry the static host format, so building their URLs needs no further calls.
 * The system properties are read once per instance, so changing them only affects instances
 * created afterwards.
 */
package com.pelrerix.GameHDWalls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of Flickr's REST API (JSON, no callback). The endpoint, the static image host and the
 * API key are Java system properties: flickr.rest, flickr.static (a format whose %s is the farm)
 * and flickr.key. They default to Flickr's public addresses and no key.
 */
public class FetchFlickrWallpaper {

	private final String restUrl = System.getProperty("flickr.rest", "https://api.flickr.com/services/rest/");
	private final String staticHost = System.getProperty("flickr.static", "https://farm%s.staticflickr.com");
	private final String apiKey = System.getProperty("flickr.key", "");

	/*
	 * Calls a method of the REST API and returns the answer's JSON text
	 */
	private String callFlickr(String method, String params) throws IOException {
		// params must already be URL-encoded and begin with "&", as the callers below build them.
		// An empty string adds nothing between the key and the format arguments.
		URL url = new URL(restUrl + "?method=" + method + "&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
				+ params + "&format=json&nojsoncallback=1");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		StringBuilder answer = new StringBuilder();
		// getInputStream throws an IOException for an HTTP error status such as 404, so callers
		// see a failure instead of an error body.
		InputStream in = conn.getInputStream();
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			char[] buffer = new char[4096];
			// Reads in chunks of up to 4096 chars until read returns -1 at end of stream. A
			// character split across chunks is decoded by the reader, not by this loop.
			for (int n; (n = reader.read(buffer)) != -1;) {
				answer.append(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return answer.toString();
	}

	/*
	 * True when flickr.test.echo answers with stat ok, false on any failure
	 */
	public boolean queryFlickrForUpness() {
		try {
			// A network error, a non-JSON answer and any stat other than "ok" all end as false.
			return "ok".equals(new JSONObject(callFlickr("flickr.test.echo", "")).optString("stat"));
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Searches photos for the text, with the original's secret where the owner offers it
	 */
	public String queryFlickr(String text) throws IOException {
		// url_m and original_format ask Flickr to add extra fields, including the originalsecret
		// that parseJSONResponse reads. The text is encoded here, so "Tom Clancy" is sent as
		// Tom+Clancy.
		return callFlickr("flickr.photos.search", "&text=" + URLEncoder.encode(text, "UTF-8")
				+ "&extras=url_m,original_format");
	}

	/*
	 * The photos of a search answer, or null when Flickr answered with a failure
	 */
	public FlickrImages[] parseJSONResponse(String json) throws JSONException {
		// A stat fail answer has no photos object, which is how failure is told apart from a
		// search that found nothing (a zero-length array).
		JSONObject photos = new JSONObject(json).optJSONObject("photos");
		if (photos == null) {
			return null;
		}
		JSONArray photoList = photos.getJSONArray("photo");
		FlickrImages[] images = new FlickrImages[photoList.length()];
		for (int i = 0; i < images.length; i++) {
			JSONObject photo = photoList.getJSONObject(i);
			// A missing originalsecret becomes null, which callers can test for. getString also
			// accepts a numeric farm, as the test's "farm":66 shows.
			images[i] = new FlickrImages(photo.getString("id"), photo.getString("title"),
					photo.optString("originalsecret", null), photo.getString("secret"),
					photo.getString("server"), photo.getString("farm"), staticHost);
		}
		return images;
	}

	/*
	 * The size labels of a photo joined as "|Label|Label|...|"
	 */
	public String queryFlickrForSize(String id) throws IOException, JSONException {
		// A fail answer has no sizes object, so getJSONObject throws JSONException here instead of
		// returning null.
		JSONArray sizes = new JSONObject(callFlickr("flickr.photos.getSizes", "&photo_id=" + id))
				.getJSONObject("sizes").getJSONArray("size");
		// With a bar on both sides every label is enclosed, e.g. "|Square|Thumbnail|Small|". An
		// empty size list gives "|".
		StringBuilder labels = new StringBuilder("|");
		for (int i = 0; i < sizes.length(); i++) {
			labels.append(sizes.getJSONObject(i).getString("label")).append("|");
		}
		return labels.toString();
	}

	/*
	 * The owner of a photo, or null when Flickr can't tell
	 */
	public AuthorInfo queryFlickrForInfo(String id) {
		try {
			// Any failure in this chain, network or missing field, is caught below and turned into
			// null. realname alone is optional.
			JSONObject owner = new JSONObject(callFlickr("flickr.photos.getInfo", "&photo_id=" + id))
					.getJSONObject("photo").getJSONObject("owner");
			return new AuthorInfo(owner.getString("nsid"), owner.optString("realname"),
					owner.getString("iconfarm"), owner.getString("iconserver"), staticHost);
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * One photo of a search answer
	 */
	public static class FlickrImages {
		/**
		 * These fields are package-private and read directly by other classes and tests.
		 */
		String id;
		String Title;
		String oSecret;			//Secret of the original, null where the owner offers none

		private String secret, server, farm, host;

		FlickrImages(String id, String title, String oSecret, String secret, String server,
				String farm, String host) {
			this.id = id;
			this.Title = title;
			this.oSecret = oSecret;
			this.secret = secret;
			this.server = server;
			this.farm = farm;
			this.host = host;
		}

		/*
		 * URL of the small (240 px) image, the one with the "_m." suffix
		 */
		public String getImageUrl() {
			// host is a format with one %s, which is filled with farm. For farm 66, server 65535,
			// id 8 and secret ab, this gives the farm66 host followed by "/65535/8_ab_m.jpg".
			return String.format(host, farm) + "/" + server + "/" + id + "_" + secret + "_m.jpg";
		}
	}

	/*
	 * Owner of a photo
	 */
	public static class AuthorInfo {
		private String ownerId, realname, iconFarm, iconServer, host;

		AuthorInfo(String ownerId, String realname, String iconFarm, String iconServer, String host) {
			this.ownerId = ownerId;
			this.realname = realname;
			this.iconFarm = iconFarm;
			this.iconServer = iconServer;
			this.host = host;
		}

		public String getOwnerId() {
			return ownerId;
		}

		public String getRealname() {
			return realname;
		}

		/*
		 * The buddy icon, as Flickr builds its address from iconfarm, iconserver and nsid
		 */
		public String getBuddyURL() {
			// Uses the same host format as the photos, but filled with the owner's iconfarm. The
			// path is iconserver/buddyicons/ownerId.jpg.
			return String.format(host, iconFarm) + "/" + iconServer + "/buddyicons/" + ownerId + ".jpg";
		}
	}
}
