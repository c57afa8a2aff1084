/*
 * Exercises FetchFlickrWallpaper against the Harness's FlickrStandIn on the sample folder: a
 * search, size labels, the owner lookup, Flickr's default static host, and the failure paths. It
 * relies on pointSettingsAtIt having set the system properties before the first
 * FetchFlickrWallpaper is constructed.
 */
package com.pelrerix.GameHDWalls;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.junit.Test;

public class FetchFlickrWallpaperTest extends Harness {

	@Test
	public void parsesPhotosSizeLabelsAndOwners() throws Exception {
		FetchFlickrWallpaper fetch = new FetchFlickrWallpaper();
		assertTrue(fetch.queryFlickrForUpness());

		// Titles hold the words; the original's secret only where the owner offers originals
		FetchFlickrWallpaper.FlickrImages[] halo = fetch.parseJSONResponse(fetch.queryFlickr("Halo"));
		assertEquals(4, halo.length);
		assertEquals("Halo Master Chief", halo[0].Title);
		assertNull(halo[0].oSecret);
		assertNotNull(halo[2].oSecret);
		// The expected prefix is flickr.url(), so the configured static host format resolves to
		// the running server.
		assertTrue(halo[0].getImageUrl().matches(flickr.url() + "/\\d+/" + halo[0].id + "_[0-9a-f]+_m\\.jpg"));

		assertEquals("|Square|Thumbnail|Small|", fetch.queryFlickrForSize(halo[0].id));
		assertEquals("|Square|Thumbnail|Small|Original|", fetch.queryFlickrForSize(halo[2].id));

		FetchFlickrWallpaper.AuthorInfo author = fetch.queryFlickrForInfo(halo[2].id);
		assertEquals("Max Keller", author.getRealname());
		assertTrue(author.getBuddyURL().matches(flickr.url() + "/\\d+/buddyicons/" + author.getOwnerId() + "\\.jpg"));

		// Flickr's own addresses, with the farm in the host
		System.clearProperty("flickr.static");
		FetchFlickrWallpaper.FlickrImages[] photo = new FetchFlickrWallpaper().parseJSONResponse("{\"photos\":{\"photo\":"
				+ "[{\"id\":\"8\",\"secret\":\"ab\",\"server\":\"65535\",\"farm\":66,\"title\":\"Halo\"}]},\"stat\":\"ok\"}");
		assertEquals("https://farm66.staticflickr.com/65535/8_ab_m.jpg", photo[0].getImageUrl());

		// Flickr's failures
		assertNull(fetch.parseJSONResponse("{\"stat\":\"fail\",\"code\":100,\"message\":\"Invalid API Key\"}"));
		// The two lookups fail differently: queryFlickrForInfo turns the failure into null, while
		// queryFlickrForSize lets the JSONException out.
		assertNull(fetch.queryFlickrForInfo("1"));
		try {
			fetch.queryFlickrForSize("1");
			fail();
		} catch (JSONException expected) {
		}
		// Once the server is stopped, the echo call cannot connect, and queryFlickrForUpness turns
		// that into false.
		flickr.stop();
		assertFalse(fetch.queryFlickrForUpness());
	}
}
