/*
 * Stand-in for Flickr, which can't be reached here. A small server on the JDK's HttpServer,
 * started in-process on a free port of 127.0.0.1 by the start and the tests, that answers the
 * REST methods the app calls and serves the images, all computed from a folder of photos and the
 * request. Each subfolder of that folder is an owner: owner.properties gives the realname and
 * originals (true where the owner offers originals), buddyicon.jpg the owner's icon, and every
 * other .jpg file is a photo titled by its file name.
 */
package flickr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class FlickrStandIn {

	/* Flickr's sizes: label, image suffix (null where this server has no such file) and long edge */
	private static final String[][] SIZES = { { "Square", null, "75" }, { "Thumbnail", null, "100" },
			{ "Small", "m", "240" }, { "Medium", "", "500" }, { "Medium 640", "z", "640" },
			{ "Medium 800", "c", "800" }, { "Large", "b", "1024" } };

	private static final Pattern PHOTO_FILE = Pattern.compile("/\\d+/(\\d+)_(\\w+?)(?:_([mzcbo]))?\\.jpg");
	private static final Pattern BUDDY_ICON = Pattern.compile("/\\d+/buddyicons/(.+)\\.jpg");

	static class Owner {
		String nsid, username, realname, iconserver;
		boolean originals;
		File icon;
	}

	static class Photo {
		String id, secret, originalsecret, server, title;
		Owner owner;
		File file;
		int width, height;
	}

	private final HttpServer server;
	private final List<Photo> photos = new ArrayList<Photo>();
	private final Map<String, Owner> owners = new HashMap<String, Owner>();

	public FlickrStandIn(File folder) throws IOException {
		File[] ownerDirs = folder.listFiles(File::isDirectory);
		Arrays.sort(ownerDirs);
		for (File dir : ownerDirs) {
			Properties props = new Properties();
			try (FileReader reader = new FileReader(new File(dir, "owner.properties"))) {
				props.load(reader);
			}
			Owner owner = new Owner();
			owner.username = dir.getName();
			owner.nsid = (10000000 + crc(owner.username) % 90000000) + "@N00";
			owner.realname = props.getProperty("realname", "");
			owner.originals = Boolean.parseBoolean(props.getProperty("originals"));
			owner.iconserver = String.valueOf(1000 + crc(owner.nsid) % 9000);
			owner.icon = new File(dir, "buddyicon.jpg");
			owners.put(owner.nsid, owner);

			File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg") && !name.equals("buddyicon.jpg"));
			Arrays.sort(files);
			for (File file : files) {
				BufferedImage image = ImageIO.read(file);
				Photo photo = new Photo();
				String key = owner.username + "/" + file.getName();
				photo.id = String.valueOf(crc(key));
				photo.secret = Long.toHexString(crc("secret:" + key));
				photo.originalsecret = owner.originals ? Long.toHexString(crc("original:" + key)) : null;
				photo.server = String.valueOf(1000 + crc(photo.id) % 9000);
				photo.title = file.getName().substring(0, file.getName().length() - 4);
				photo.owner = owner;
				photo.file = file;
				photo.width = image.getWidth();
				photo.height = image.getHeight();
				photos.add(photo);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/* Points the app's Flickr settings at this server */
	public void pointSettingsAtIt() {
		System.setProperty("flickr.rest", url() + "/services/rest/");
		System.setProperty("flickr.static", url());
	}

	public void stop() {
		server.stop(0);
	}

	private static long crc(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes());
		return crc.getValue();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		String type = "image/jpeg";
		try {
			if (path.equals("/services/rest/")) {
				// Replies are always bare JSON whatever the format parameter says. Flickr's REST
				// endpoint answers in XML unless format=json is asked for, and wraps JSON in
				// jsonFlickrApi(...) unless nojsoncallback=1.
				body = rest(query(exchange.getRequestURI().getRawQuery())).toString().getBytes("UTF-8");
				type = "application/json";
			} else {
				body = image(path);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static JSONObject fail(int code, String message) throws JSONException {
		return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
	}

	private Photo photo(String id) {
		for (Photo photo : photos) {
			if (photo.id.equals(id)) {
				return photo;
			}
		}
		return null;
	}

	private JSONObject rest(Map<String, String> params) throws JSONException {
		// No api_key is checked, unlike Flickr, which rejects calls without a valid key with code
		// 100.
		String method = String.valueOf(params.get("method"));
		if (method.equals("flickr.test.echo")) {
			JSONObject echo = new JSONObject();
			for (Map.Entry<String, String> param : params.entrySet()) {
				echo.put(param.getKey(), new JSONObject().put("_content", param.getValue()));
			}
			return echo.put("stat", "ok");
		}
		if (method.equals("flickr.photos.search")) {
			return search(params);
		}
		if (!method.equals("flickr.photos.getSizes") && !method.equals("flickr.photos.getInfo")) {
			return fail(112, "Method \"" + method + "\" not found");
		}
		Photo photo = photo(params.get("photo_id"));
		if (photo == null) {
			return fail(1, "Photo not found");
		}
		if (method.equals("flickr.photos.getSizes")) {
			// Each size carries only label, width and height, unlike Flickr, which also gives
			// source and url. Square here keeps the aspect ratio, where Flickr's is a 75x75 crop.
			JSONArray sizes = new JSONArray();
			for (String[] size : SIZES) {
				int edge = Integer.parseInt(size[2]);
				if (Math.max(photo.width, photo.height) >= edge) {
					int[] scaled = scaled(photo, edge);
					sizes.put(new JSONObject().put("label", size[0]).put("width", scaled[0]).put("height", scaled[1]));
				}
			}
			if (photo.originalsecret != null) {
				sizes.put(new JSONObject().put("label", "Original").put("width", photo.width).put("height", photo.height));
			}
			return new JSONObject().put("sizes", new JSONObject().put("size", sizes)).put("stat", "ok");
		}
		Owner owner = photo.owner;
		JSONObject info = new JSONObject().put("id", photo.id).put("secret", photo.secret)
				.put("server", photo.server).put("farm", 1)
				.put("title", new JSONObject().put("_content", photo.title))
				.put("owner", new JSONObject().put("nsid", owner.nsid).put("username", owner.username)
						.put("realname", owner.realname).put("iconserver", owner.iconserver).put("iconfarm", 1));
		return new JSONObject().put("photo", info).put("stat", "ok");
	}

	/* Photos whose titles hold every word of the text, with the extras asked for */
	private JSONObject search(Map<String, String> params) throws JSONException {
		String text = params.containsKey("text") ? params.get("text").trim().toLowerCase() : "";
		if (text.isEmpty()) {
			return fail(3, "Parameterless searches have been disabled.");
		}
		String extras = params.containsKey("extras") ? params.get("extras") : "";
		JSONArray found = new JSONArray();
		// Only titles are matched, unlike Flickr, which also searches descriptions and tags.
		for (Photo photo : photos) {
			boolean matches = true;
			for (String word : text.split("\\s+")) {
				matches &= photo.title.toLowerCase().contains(word);
			}
			if (!matches) {
				continue;
			}
			JSONObject entry = new JSONObject().put("id", photo.id).put("owner", photo.owner.nsid)
					.put("secret", photo.secret).put("server", photo.server).put("farm", 1)
					.put("title", photo.title).put("ispublic", 1).put("isfriend", 0).put("isfamily", 0);
			if (extras.contains("url_m") && Math.max(photo.width, photo.height) >= 500) {
				int[] scaled = scaled(photo, 500);
				entry.put("url_m", url() + "/" + photo.server + "/" + photo.id + "_" + photo.secret + ".jpg")
						.put("width_m", scaled[0]).put("height_m", scaled[1]);
			}
			if (extras.contains("original_format") && photo.originalsecret != null) {
				entry.put("originalsecret", photo.originalsecret).put("originalformat", "jpg");
			}
			found.put(entry);
		}
		// page and per_page are ignored, so every match comes back on one page, even past 100.
		JSONObject page = new JSONObject().put("page", 1).put("pages", 1).put("perpage", 100)
				.put("total", found.length()).put("photo", found);
		return new JSONObject().put("photos", page).put("stat", "ok");
	}

	private static int[] scaled(Photo photo, int edge) {
		double scale = (double) edge / Math.max(photo.width, photo.height);
		return new int[] { (int) Math.round(photo.width * scale), (int) Math.round(photo.height * scale) };
	}

	/* A photo in one of its sizes, the original or a buddy icon; null where there is none */
	private byte[] image(String path) throws IOException {
		Matcher icon = BUDDY_ICON.matcher(path);
		if (icon.matches()) {
			Owner owner = owners.get(icon.group(1));
			return owner == null ? null : Files.readAllBytes(owner.icon.toPath());
		}
		Matcher file = PHOTO_FILE.matcher(path);
		Photo photo = file.matches() ? photo(file.group(1)) : null;
		if (photo == null) {
			return null;
		}
		String suffix = file.group(3) == null ? "" : file.group(3);
		if (suffix.equals("o")) {
			return file.group(2).equals(photo.originalsecret) ? Files.readAllBytes(photo.file.toPath()) : null;
		}
		// Square and Thumbnail have a null suffix, so _s and _t files are never served here,
		// unlike Flickr.
		for (String[] size : SIZES) {
			int edge = Integer.parseInt(size[2]);
			if (suffix.equals(size[1]) && file.group(2).equals(photo.secret)
					&& Math.max(photo.width, photo.height) >= edge) {
				int[] scaled = scaled(photo, edge);
				BufferedImage image = new BufferedImage(scaled[0], scaled[1], BufferedImage.TYPE_INT_RGB);
				image.createGraphics().drawImage(ImageIO.read(photo.file), 0, 0, scaled[0], scaled[1], null);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", out);
				return out.toByteArray();
			}
		}
		return null;
	}
}
