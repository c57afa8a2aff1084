/*
 * Checks the splash screen: a TransitionDrawable background and logo with a 2000 ms fade,
 * ListCategory started about 2.5 s after onCreate, and the splash finishing. A second test shows
 * that nothing is started when back ends the splash early. The main looper is driven by hand, and
 * the clock is read around create so the bounds hold however long the animation frames took.
 */
package com.pelrerix.GameHDWalls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void splashFadesLogoInThenOpensCategories() {
		// The clock is read before and after create because the launch delay starts inside
		// onCreate, somewhere between start and created.
		long start = SystemClock.uptimeMillis();
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).create();
		SplashScreen splash = controller.get();
		long created = SystemClock.uptimeMillis();
		RelativeLayout layout = (RelativeLayout) splash.findViewById(R.id.splash);
		ImageView logo = (ImageView) layout.getChildAt(0);
		assertTrue(layout.getBackground() instanceof TransitionDrawable);
		assertTrue(logo.getDrawable() instanceof TransitionDrawable);
		assertEquals(2000, logo.getAnimation().getDuration());

		// Showing it runs the animations' frames, which moves the clock on; onCreate ran between
		// start and created
		controller.start().resume().visible();
		// Idles until 2490 ms after start, which is at most 2490 ms after the delay began, so the
		// launch cannot have come yet. max(0, ...) covers showing having already moved the clock
		// past that point.
		long left = start + 2490 - SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, left)));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// Idles until 2510 ms after created, which is at least 2510 ms after the delay began, so a
		// launch due at 2500 ms must have fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2510 - SystemClock.uptimeMillis()));
		assertEquals(ListCategory.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDuringSplashOpensNothing() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		// Idling well past the launch time shows that back cancels the pending start, rather than
		// only delaying it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(splash).peekNextStartedActivity());
	}
}
