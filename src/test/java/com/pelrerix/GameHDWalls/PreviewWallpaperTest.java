/*
 * Drives PreviewWallpaper from a real thumbnail tap: the thumbnail sized to the screen width, the
 * author details fetched in the background, and three buttons that download the wallpaper into
 * WALLPAPERS and then view, share or set it. Saved files are named after the title, with spaces as
 * underscores, plus the list position; Halo Master Chief at position 0 gives
 * Halo_Master_Chief_0.jpg. The failure test stops the server and puts a bare 404 server on its
 * port. The last test builds its own photo folder to check which size a save picks.
 */
package com.pelrerix.GameHDWalls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PreviewWallpaperTest extends Harness {

	/**
	 * Intent URIs are checked against this /mnt/sdcard prefix, while the files themselves are
	 * looked up under WALLPAPERS at /sdcard.
	 */
	static final String SAVED = "file:///mnt/sdcard/Game HD Wallpapers/";
	static final String FAILED = "A problem occured while downloading. Please try again !!!";

	/* Opens the preview of a listed photo and waits for its author */
	static PreviewWallpaper preview(ListImages images, int position) throws InterruptedException {
		Intent tapped = tapThumbnail(images, position);
		PreviewWallpaper preview = Robolectric.buildActivity(PreviewWallpaper.class, tapped).setup().get();
		// The author block becoming visible marks the end of the background fetch, after which the
		// buttons are clickable.
		waitFor(() -> preview.findViewById(R.id.author_info).getVisibility() == View.VISIBLE);
		return preview;
	}

	@Test
	public void previewShowsThumbnailThenAuthor() throws Exception {
		Intent tapped = tapThumbnail(openCategory("Halo"), 0);
		List<Runnable> held = new ArrayList<Runnable>();
		// Holding the tasks keeps the screen in its first state, so it can be inspected before the
		// author arrives.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		PreviewWallpaper preview = Robolectric.buildActivity(PreviewWallpaper.class, tapped).setup().get();

		// Until the author is there: the thumbnail (240x160) at the screen's width, and the
		// buttons not yet clickable
		int width = preview.getResources().getDisplayMetrics().widthPixels;
		// The height keeps the thumbnail's 240:160 shape. On a 480 px wide screen it is 480 * 160
		// / 240 = 320.
		assertEquals(width * 160 / 240, preview.findViewById(R.id.preview).getLayoutParams().height);
		assertFalse(preview.findViewById(R.id.saveAs).isClickable());
		assertFalse(preview.findViewById(R.id.shareAs).isClickable());
		assertFalse(preview.findViewById(R.id.setAs).isClickable());
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);

		waitFor(() -> preview.findViewById(R.id.author_info).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, preview.findViewById(R.id.progress1).getVisibility());
		assertEquals(View.GONE, preview.findViewById(R.id.progress2).getVisibility());
		assertEquals("Halo Master Chief", ((TextView) preview.findViewById(R.id.phototitle)).getText().toString());
		assertEquals("Jane Rivers", ((TextView) preview.findViewById(R.id.photouploader)).getText().toString());
		assertNotNull(((BitmapDrawable) preview.findViewById(R.id.buddy_icon).getBackground()).getBitmap());
		TextView link = (TextView) preview.findViewById(R.id.author_url);
		assertTrue(link.getText().toString().matches("http://www\\.flickr\\.com/photos/\\d+@N00/"));
		// Exactly one UnderlineSpan covers the link text.
		assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), UnderlineSpan.class).length);
		assertTrue(preview.findViewById(R.id.saveAs).isClickable());
		assertTrue(preview.findViewById(R.id.shareAs).isClickable());
		assertTrue(preview.findViewById(R.id.setAs).isClickable());

		link.performClick();
		// Tapping the link opens it through ACTION_VIEW, with the link text as the data.
		Intent view = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link.getText().toString(), view.getDataString());
	}

	@Test
	public void saveDownloadsWallpaperOnceAndOpensViewer() throws Exception {
		PreviewWallpaper preview = preview(openCategory("Halo"), 0);
		preview.findViewById(R.id.saveAs).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("File \"Halo_Master_Chief_0.jpg\" saved succesfully.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(WALLPAPERS, "Halo_Master_Chief_0.jpg").length() > 0);
		Intent viewer = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.parse(SAVED + "Halo_Master_Chief_0.jpg"), viewer.getData());

		preview.findViewById(R.id.saveAs).performClick();
		// The second save finds the file already present and shows its toast at once, without a
		// download, so no wait is needed.
		assertEquals("Image already downloaded to phone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareDownloadsThenOffersFile() throws Exception {
		PreviewWallpaper preview = preview(openCategory("Halo"), 2);
		preview.findViewById(R.id.shareAs).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below still gets it.
		waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// In the sample data, position 2 is titled Halo Covenant and position 1 Halo Reach, which
		// gives these file names.
		assertEquals(Uri.parse(SAVED + "Halo_Covenant_2.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(WALLPAPERS, "Halo_Covenant_2.jpg").length() > 0);
	}

	@Test
	public void setAsDownloadsThenAttachesFile() throws Exception {
		PreviewWallpaper preview = preview(openCategory("Halo"), 1);
		preview.findViewById(R.id.setAs).performClick();
		waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals("Set", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals(Uri.parse(SAVED + "Halo_Reach_1.jpg"), attach.getData());
		assertTrue(new File(WALLPAPERS, "Halo_Reach_1.jpg").length() > 0);
	}

	@Test
	public void flickrFailingIsToldAndLeavesNoFile() throws Exception {
		Intent tapped = tapThumbnail(openCategory("Halo"), 2);
		// The port is kept so the 404 server can later take the same address the app was pointed
		// at.
		int port = URI.create(flickr.url()).getPort();
		flickr.stop();

		// No author: the buttons still come on, and a save tells the lost connection, not success
		PreviewWallpaper preview = Robolectric.buildActivity(PreviewWallpaper.class, tapped).setup().get();
		// Without an author the buttons are still enabled once the failed info request has ended.
		waitFor(() -> preview.findViewById(R.id.saveAs).isClickable());
		assertTrue(preview.findViewById(R.id.saveAs).isClickable());
		ShadowToast.reset();
		preview.findViewById(R.id.saveAs).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		// Two toasts are expected: the connection warning, then the download failure as the
		// latest.
		assertTrue(ShadowToast.showedToast("Please Check you internet connection !!!"));
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

		// Flickr without the photo: no empty file stays, nothing is marked saved or offered
		HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Every path answers 404 with no body (length -1), so the download fails on an HTTP status
		// instead of a refused connection.
		notFound.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		notFound.start();
		ShadowToast.reset();
		preview.findViewById(R.id.saveAs).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		// The failed save leaves no partial file behind.
		assertFalse(new File(WALLPAPERS, "Halo_Covenant_2.jpg").exists());
		preview.findViewById(R.id.shareAs).performClick();
		preview.findViewById(R.id.setAs).performClick();
		// Waiting until the latest dialog has closed means both the share and the set attempts
		// have ended.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(preview).getNextStartedActivity());
		notFound.stop(0);
	}

	@Test
	public void backReturnsToListSlidingOut() throws Exception {
		PreviewWallpaper preview = preview(openCategory("Halo"), 0);
		preview.onBackPressed();
		assertTrue(preview.isFinishing());
		assertEquals(R.anim.slide_out_right, shadowOf(preview).getPendingTransitionExitAnimationResourceId());
	}

	/**
	 * Writes one photo in the folder layout that FlickrStandIn reads. Each owner gets a folder
	 * holding owner.properties, with originals=true only for the owner named withoriginals, a
	 * 48x48 buddy icon, and the image named by its title at the given size.
	 */
	static void photo(File folder, String owner, String title, int width, int height) throws Exception {
		File dir = new File(folder, owner);
		dir.mkdirs();
		try (FileWriter properties = new FileWriter(new File(dir, "owner.properties"))) {
			properties.write("originals=" + owner.equals("withoriginals"));
		}
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "buddyicon.jpg"));
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, title + ".jpg"));
	}

	@Test
	public void saveTakesLargestListedSizeOrOriginal() throws Exception {
		// A temporary folder replaces the sample one, so these six photos are the only ones a
		// search can find.
		File folder = Files.createTempDirectory("flickr").toFile();
		photo(folder, "plain", "Halo 1280", 1280, 800);		// Large
		photo(folder, "plain", "Halo 300", 300, 200);		// none of the three: the listed _m
		photo(folder, "plain", "Halo 700", 700, 450);		// Medium 640
		photo(folder, "plain", "Halo 960", 960, 600);		// Medium 800
		photo(folder, "withoriginals", "Halo 400", 400, 250);
		photo(folder, "withoriginals", "Halo 410", 410, 250);
		flickr.stop();
		// The replaced server is the one Harness's @After stops at the end.
		flickr = new flickr.FlickrStandIn(folder);
		flickr.pointSettingsAtIt();

		ListImages images = openCategory("Halo");
		String[] saved = { "Halo_1280_0.jpg", "Halo_300_1.jpg", "Halo_700_2.jpg", "Halo_960_3.jpg", "Halo_400_4.jpg" };
		// Expected saved widths: 1024 (Large) for the 1280 photo, 640 and 800 for the two Medium
		// sizes, 240 when only the listed small image exists, and 400, the original's own width,
		// for the withoriginals owner.
		int[] longEdges = { 1024, 240, 640, 800, 400 };
		for (int position = 0; position < saved.length; position++) {
			PreviewWallpaper preview = preview(images, position);
			ShadowToast.reset();
			preview.findViewById(R.id.saveAs).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			// Removes the viewer intent the save started, so the next position's checks do not see
			// it.
			shadowOf(preview).getNextStartedActivity();
			BufferedImage wallpaper = ImageIO.read(new File(WALLPAPERS, saved[position]));
			// The file name is the assertion message, so a failure names the photo.
			assertEquals(saved[position], longEdges[position], wallpaper.getWidth());
		}
	}
}
