/*
 * Checks the wallpaper list for one category. While Flickr is being asked it shows progress and
 * ignores back. It then lists four thumbnails two to a row, saves them under thumbrdroid and keeps
 * the result in ListCategory.imageMap for the next visit. A thumbnail tap records the selection
 * statics and opens PreviewWallpaper. The second test covers a search with no photos and a Flickr
 * that stops answering; both show a toast and keep nothing.
 */
package com.pelrerix.GameHDWalls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ListImagesTest extends Harness {

	@Test
	public void wallpaperListShowsThumbnailsTwoARowAndOpensPreview() throws Exception {
		// Flickr's answer is held back until the screen while it is asked has been seen
		List<Runnable> held = new ArrayList<Runnable>();
		// overrideExecutor makes new AsyncTasks queue their work in held instead of running it,
		// which freezes the screen in its loading state.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ListImages images = openCategory("Halo");
		ListView list = (ListView) images.findViewById(R.id.listViewImages);

		// While Flickr is asked: progress in place of the list, back swallowed
		assertEquals(View.VISIBLE, images.findViewById(R.id.progress0).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// A full down-and-up pair is sent, as a real key press would be, so neither half of the
		// back press can finish the screen.
		images.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		images.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(images.isFinishing());
		// The default executor is restored first, so any task started later runs normally. The
		// held work then runs on the serial executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);

		waitFor(() -> shown(list, 2));
		assertEquals("Halo", ((TextView) images.findViewById(R.id.myTitle)).getText().toString());
		assertEquals(View.GONE, images.findViewById(R.id.progress0).getVisibility());
		// Four photos at two per row give two adapter rows.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(shown(list, 2));
		for (int n = 0; n < 4; n++) {
			assertTrue(new File(WALLPAPERS, "thumbrdroid/Halo_" + n + ".jpg").exists());
		}
		assertEquals(4, ListCategory.imageMap.get("Halo").length);

		// A tap on the right thumbnail of the second row opens its preview
		list.getChildAt(1).findViewById(R.id.image2).performClick();
		// The second row's image2 is position 1 * 2 + 1 = 3.
		assertEquals(3, ListImages.selectedImagePosition);
		assertEquals(ListImages.images[3].getImageUrl(), ListImages.selectedImageURL);
		assertEquals("/sdcard/Game HD Wallpapers/thumbrdroid/Halo_3.jpg", ListImages.selectedImageBitmapPath);
		assertEquals(PreviewWallpaper.class.getName(), shadowOf(images).getNextStartedActivity().getComponent().getClassName());
		Vibrator vibrator = (Vibrator) images.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());

		// Back returns to the categories, sliding out
		images.onBackPressed();
		assertTrue(images.isFinishing());
		assertEquals(R.anim.slide_out_right, shadowOf(images).getPendingTransitionExitAnimationResourceId());

		// Reopening the category takes the kept result: the list is there at once
		ListImages again = Robolectric.buildActivity(ListImages.class).setup().get();
		assertEquals(View.VISIBLE, ((ListView) again.findViewById(R.id.listViewImages)).getVisibility());
		assertEquals(2, ((ListView) again.findViewById(R.id.listViewImages)).getAdapter().getCount());
	}

	@Test
	public void noPhotosOrServiceDownToastsAndKeepsNothing() throws Exception {
		openCategory("Tom Clancy");
		// The sample folder has no photos for this search, so the generic toast appears and
		// nothing is cached.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(ListCategory.imageMap.containsKey("Tom Clancy"));

		// Service down after another category was listed: none of its photos are shown or kept
		ListView halo = (ListView) openCategory("Halo").findViewById(R.id.listViewImages);
		// Halo is listed successfully first, to show that its earlier result does not carry over
		// to Crysis once the service fails.
		waitFor(() -> shown(halo, 2));
		flickr.stop();
		ShadowToast.reset();
		ListImages crysis = openCategory("Crysis");
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		// showedToast searches every toast since the reset, not only the latest, so the service
		// message is found whichever toast came last.
		assertTrue(ShadowToast.showedToast("Service is temporarily unavailable. Please try again later."));
		assertEquals(0, ((ListView) crysis.findViewById(R.id.listViewImages)).getAdapter().getCount());
		assertFalse(ListCategory.imageMap.containsKey("Crysis"));
	}
}
