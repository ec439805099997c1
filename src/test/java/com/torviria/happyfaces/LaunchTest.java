/*
 * Starts Happy through a launcher intent under Robolectric, checks that the splash hides within 50
 * ms and that the side menu is laid out just off screen, then opens Editor over a blank 300x400
 * photo and checks that its guide shows.
 */
package com.torviria.happyfaces;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: `mvn -B test -Dtest=LaunchTest` starts Happy as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void happyStartsAsLauncherAndEditorOpensOverAPhoto() {
		// An explicit ACTION_MAIN intent with the launcher category, the same kind a home screen
		// sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.torviria.happyfaces", Happy.class.getName());
		Happy happy = Robolectric.buildActivity(Happy.class, launch).setup().get();
		View splash = happy.findViewById(R.id.splash);
		View menu = happy.findViewById(R.id.menu);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Runs the main-looper tasks that fall due within 50 ms, so the splash must already be
		// hidden by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(View.GONE, splash.getVisibility());
		assertTrue(menu.getWidth() > 0);
		// The menu has a width but sits shifted left by exactly that width.
		assertEquals(-menu.getWidth(), menu.getX(), 0f);

		// Editor is built without an intent, so its photo goes into this static field first.
		AppSettings.original = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		Editor editor = Robolectric.buildActivity(Editor.class).setup().get();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.guide).getVisibility());
	}
}
