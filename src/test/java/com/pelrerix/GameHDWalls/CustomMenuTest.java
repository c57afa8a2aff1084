/*
 * Checks each of the three screens that extend CustomMenu. The menu key must show the menu, About
 * must close it and show the about layout, and Exit must lead to the confirmation dialog. The
 * preview screen is built from the intent that a thumbnail tap actually started, so it holds the
 * state a real tap gives it.
 */
package com.pelrerix.GameHDWalls;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CustomMenuTest extends Harness {

	@Test
	public void menuKeyOffersAboutAndExitOnEachScreen() throws Exception {
		ListImages images = openCategory("Halo");
		PreviewWallpaper preview = Robolectric.buildActivity(PreviewWallpaper.class, tapThumbnail(images, 0)).setup().get();
		Activity[] screens = { Robolectric.buildActivity(ListCategory.class).setup().get(), images, preview };
		for (Activity screen : screens) {
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			// getLatestDialog returns the most recently shown dialog, so each lookup finds the
			// dialog that the previous step opened.
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu.isShowing());
			menu.findViewById(R.id.menu_about).performClick();
			assertFalse(menu.isShowing());
			Dialog about = ShadowDialog.getLatestDialog();
			assertTrue(about.isShowing());
			assertNotNull(about.findViewById(R.id.aboutme));
			// Each dialog is closed before the next menu press, so the next getLatestDialog cannot
			// return a dialog left over from this step.
			about.dismiss();

			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			ShadowDialog.getLatestDialog().findViewById(R.id.menu_exit).performClick();
			Dialog alert = ShadowDialog.getLatestDialog();
			assertTrue(alert.isShowing());
			assertNotNull(alert.findViewById(R.id.positivebutton));
			// Yes is not pressed here. Its effect is checked in ListCategoryTest.
			alert.dismiss();
		}
	}
}
