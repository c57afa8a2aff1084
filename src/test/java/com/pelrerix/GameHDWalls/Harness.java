/*
 * Gives every test class that extends it the same starting state. freshDevice runs before each
 * test: it clears saved files and static state left by earlier tests, then starts a FlickrStandIn
 * on stubs/flickr/sample, which pointSettingsAtIt makes the app use. stopFlickr ends it
 * afterwards. The static helpers walk the real screen flow: openCategory taps a category row and
 * builds the ListImages it started, and tapThumbnail waits for thumbnails and taps one. waitFor
 * advances real time and the main looper together, so background results reach the views.
 */
package com.pelrerix.GameHDWalls;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import flickr.FlickrStandIn;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs each test as on a fresh device: storage at /sdcard, no saved wallpapers or thumbnails, a
 * new process' statics, and Flickr's stand-in serving the sample folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

	static final File WALLPAPERS = new File("/sdcard/Game HD Wallpapers/");
	FlickrStandIn flickr;

	@Before
	public void freshDevice() throws Exception {
		// Points external storage at /sdcard so the app's folders match WALLPAPERS and the paths
		// the tests assert.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		for (File folder : new File[] { WALLPAPERS, new File(WALLPAPERS, "thumbrdroid") }) {
			// Only files are deleted, not subfolders. listFiles gives null when the folder does
			// not exist yet, and the loop condition allows for that.
			File[] saved = folder.listFiles(File::isFile);
			for (int i = 0; saved != null && i < saved.length; i++) {
				saved[i].delete();
			}
		}
		// Statics outlive a test within the JVM, so the cached category results and the
		// running-task count are reset by hand.
		ListCategory.imageMap.clear();
		ListImages.asyncThreadCount = 0;
		flickr = new FlickrStandIn(new File("stubs/flickr/sample"));
		flickr.pointSettingsAtIt();
	}

	@After
	public void stopFlickr() {
		flickr.stop();
	}

	/* Lets background work and the main looper run until done holds */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 1000 rounds of 10 ms real sleep plus 20 ms of looper time, about 10 s real
		// and 20 s simulated. It returns quietly on timeout, so callers still assert afterwards.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/* Opens the category list, taps a category and shows the ListImages it started */
	static ListImages openCategory(String category) throws InterruptedException {
		ListCategory categories = Robolectric.buildActivity(ListCategory.class).setup().get();
		ListView list = (ListView) categories.findViewById(R.id.categoryMainLayout);
		// indexOf gives -1 for a name that is not in categories, and that -1 is then passed on to
		// performItemClick.
		int position = Arrays.asList(categories.categories).indexOf(category);
		list.performItemClick(null, position, position);
		// Robolectric records started intents without launching them, so the next screen is built
		// from that intent by hand.
		return Robolectric.buildActivity(ListImages.class, shadowOf(categories).getNextStartedActivity()).setup().get();
	}

	/* True when the rows' thumbnails are all shown */
	static boolean shown(ListView list, int rows) {
		for (int row = 0; row < rows; row++) {
			View view = list.getChildAt(row);
			// A thumbnail counts as shown only once its ImageView holds a BitmapDrawable. A
			// missing child view means the row is not laid out yet.
			if (view == null || !(((ImageView) view.findViewById(R.id.image1)).getDrawable() instanceof BitmapDrawable)
					|| !(((ImageView) view.findViewById(R.id.image2)).getDrawable() instanceof BitmapDrawable)) {
				return false;
			}
		}
		return true;
	}

	/* Waits for the thumbnails down to position's row, taps it and gives what it started */
	static Intent tapThumbnail(ListImages images, int position) throws InterruptedException {
		ListView list = (ListView) images.findViewById(R.id.listViewImages);
		// Thumbnails sit two to a row. Position 3 is in row 3 / 2 = 1 and is the right image (3 %
		// 2 == 1), so rows 0 and 1 must both be shown first.
		waitFor(() -> shown(list, position / 2 + 1));
		list.getChildAt(position / 2).findViewById(position % 2 == 0 ? R.id.image1 : R.id.image2).performClick();
		return shadowOf(images).getNextStartedActivity();
	}
}
