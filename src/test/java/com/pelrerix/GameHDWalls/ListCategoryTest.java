/*
 * Checks the category screen. On creation it empties the thumbnail folder but keeps it, shows the
 * title and 19 rows each with its name and drawable. A tap on a row records the category, vibrates
 * for 50 ms and starts ListImages with the slide-in animation. The second test walks back through
 * the exit dialog, No and then Yes, and shows that the Yes intent makes a new ListCategory finish.
 */
package com.pelrerix.GameHDWalls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ListCategoryTest extends Harness {

	@Test
	public void categoryListShowsCategoriesAndOpensOne() throws Exception {
		File thumbnails = new File(WALLPAPERS, "thumbrdroid");
		// A leftover thumbnail is planted, so the asserts after creation show that stale files are
		// removed while the folder itself stays.
		thumbnails.mkdirs();
		File old = new File(thumbnails, "Halo_0.jpg");
		old.createNewFile();

		ListCategory categories = Robolectric.buildActivity(ListCategory.class).setup().get();
		assertTrue(thumbnails.isDirectory());
		assertFalse(old.exists());
		assertEquals("Game HD Wallpapers", ((TextView) categories.findViewById(R.id.myTitle)).getText().toString());

		ListView list = (ListView) categories.findViewById(R.id.categoryMainLayout);
		ListAdapter rows = list.getAdapter();
		// The expected drawables are listed in the same order as categories[], so index i pairs
		// each name with its image.
		assertEquals(19, rows.getCount());
		int[] images = { R.drawable.assassins, R.drawable.batman, R.drawable.battlefield, R.drawable.bioshock,
				R.drawable.callofduty, R.drawable.counters, R.drawable.crysis, R.drawable.farcry, R.drawable.gtav,
				R.drawable.godofwar, R.drawable.halo, R.drawable.hitman, R.drawable.killzone, R.drawable.masseffect,
				R.drawable.maxpayne, R.drawable.medalofhonor, R.drawable.nfs, R.drawable.clancy,
				R.drawable.worldofwarcraft };
		for (int i = 0; i < 19; i++) {
			// getView with a null convertView inflates each row afresh, so all 19 rows are checked
			// even though the list lays out only the visible ones.
			View row = rows.getView(i, null, list);
			assertEquals(categories.categories[i], ((TextView) row.findViewById(R.id.category_heading)).getText().toString());
			ImageView image = (ImageView) row.findViewById(R.id.carousel_image);
			assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
		}

		// Position 10 is Halo, the eleventh category, matching R.drawable.halo at images[10].
		list.performItemClick(null, 10, 10);
		assertEquals("Halo", ListCategory.selectedCategory);
		Vibrator vibrator = (Vibrator) categories.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		assertEquals(ListImages.class.getName(), shadowOf(categories).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.anim.slide_in_left, shadowOf(categories).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void backAsksBeforeExit() {
		ListCategory categories = Robolectric.buildActivity(ListCategory.class).setup().get();
		categories.onBackPressed();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.findViewById(R.id.negativebutton).performClick();
		assertFalse(alert.isShowing());
		// After No the screen keeps running and has started nothing.
		assertFalse(categories.isFinishing());
		assertNull(shadowOf(categories).peekNextStartedActivity());

		categories.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.positivebutton).performClick();
		Intent exit = shadowOf(categories).getNextStartedActivity();
		assertEquals(ListCategory.class.getName(), exit.getComponent().getClassName());
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Only create() is run, so the finishing must already happen during onCreate.
		assertTrue(Robolectric.buildActivity(ListCategory.class, exit).create().get().isFinishing());
	}
}
