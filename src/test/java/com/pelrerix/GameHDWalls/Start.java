/*
 * Drives the app's launch path end to end under Robolectric. It first readies external storage and
 * the Flickr endpoints, then resolves and starts whichever activity the manifest marks as
 * launcher. It advances the main looper so the splash's delayed work can run, and finally builds
 * the activity the splash started and prints its title and list rows to standard output.
 */
package com.pelrerix.GameHDWalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import flickr.FlickrStandIn;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: does the host's part under Robolectric (README). It starts the manifest's launcher
 * activity with storage at /sdcard and Flickr pointed at the stand-in, lets the splash run and
 * prints the category screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		// This runs before any activity is built, so the flickr.rest and flickr.static properties
		// already hold this server's address when app code first runs.
		new FlickrStandIn(new File("stubs/flickr/sample")).pointSettingsAtIt();

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		Activity splash = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// Robolectric's paused looper runs posted tasks only when idled. 2500 ms of simulated time
		// lets posts delayed up to that long fire, including whatever starts the next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		// Robolectric records started activities without launching them, so the splash's intent is
		// replayed into a new ListCategory built here.
		Activity categories = Robolectric.buildActivity(ListCategory.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		System.out.println("Title: " + ((TextView) categories.findViewById(R.id.myTitle)).getText());
		ListAdapter rows = ((ListView) categories.findViewById(R.id.categoryMainLayout)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println((i + 1) + ". " + rows.getItem(i));
		}
	}
}
