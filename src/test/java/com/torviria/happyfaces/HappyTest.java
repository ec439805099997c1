/*
 * Robolectric tests of Happy, the start screen. They cover its first-run tutorial, sliding menu,
 * about page, info panel and outgoing links, the library and camera paths that set
 * AppSettings.original and start Editor, and the screen measures taken at start. Each test starts
 * a fresh Happy with storage mounted and first runs 50 ms of main-looper time. Menu steps idle 250
 * ms, which the tests treat as long enough for a slide to end.
 */
package com.torviria.happyfaces;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HappyTest {
	static final String PARTNER = "de.worldiety.photiety.cewe.mc.de";
	Happy happy;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		happy = Robolectric.buildActivity(Happy.class).setup().get();
		idle(50);
	}

	static void idle(long ms) {
		// Advances the looper's clock, so posted delays and animations finish without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	View view(int id) {
		return happy.findViewById(id);
	}

	void tap(int id) {
		assertTrue(view(id).performClick());
	}

	/** Lets the given activities open the given kind of link, as an installed app would. */
	static void handles(Context context, String link, String pkg) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
		// Matches only this exact action and link, so each link that should resolve needs its own
		// call.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), ri);
	}

	String nextStarted() {
		Intent i = shadowOf(happy).getNextStartedActivity();
		// Gives the data URI where there is one, else the action, else null when nothing was
		// started.
		return i == null ? null : i.getData() == null ? i.getAction() : i.getDataString();
	}

	@Test
	public void tutorialShowsOnFirstStartAndStepsThrough() {
		assertEquals(View.VISIBLE, view(R.id.tutorial).getVisibility());
		// The first start clears the isfirst flag straight away, before the tutorial has been
		// stepped through.
		assertFalse(happy.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("isfirst", true));
		tap(R.id.btNext1);
		assertEquals(View.VISIBLE, view(R.id.step2).getVisibility());
		tap(R.id.btNext2);
		assertEquals(View.VISIBLE, view(R.id.step3).getVisibility());
		tap(R.id.btNext3);
		assertEquals(View.GONE, view(R.id.tutorial).getVisibility());
		// Finishing resets the tutorial to step 1 for the next time it shows.
		assertEquals(View.VISIBLE, view(R.id.step1).getVisibility());
		assertEquals(View.GONE, view(R.id.step3).getVisibility());

		tap(R.id.btMenu);
		idle(250);
		tap(R.id.mnuTutorial);
		idle(250);
		assertEquals(View.VISIBLE, view(R.id.tutorial).getVisibility());
		// Choosing a menu item also slides the menu back off the left edge.
		assertEquals(-view(R.id.menu).getWidth(), view(R.id.menu).getX(), 0f);
		tap(R.id.btNext1);
		// Skipping from step 2 closes the tutorial and resets its steps in the same way.
		tap(R.id.bt_skip);
		assertEquals(View.GONE, view(R.id.tutorial).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.step1).getVisibility());
		assertEquals(View.GONE, view(R.id.step2).getVisibility());

		// A new Happy reads the saved flag and does not show the tutorial.
		Happy again = Robolectric.buildActivity(Happy.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.tutorial).getVisibility());
	}

	@Test
	public void menuSlidesInAndOut() {
		View menu = view(R.id.menu);
		tap(R.id.btMenu);
		idle(250);
		// Open means the menu sits at x 0 and the content is pushed right by the menu's width;
		// closing puts both back.
		assertEquals(0, menu.getX(), 0f);
		assertEquals(menu.getWidth(), view(R.id.content).getX(), 0f);
		tap(R.id.btMenu);
		idle(250);
		assertEquals(-menu.getWidth(), menu.getX(), 0f);
		assertEquals(0, view(R.id.content).getX(), 0f);
	}

	@Test
	public void aboutPageOpensAfterTheMenuClosesAndBackPutsTheScreenBack() {
		WebView web = (WebView) view(R.id.webview);
		TextView title = (TextView) view(R.id.txtSource);
		tap(R.id.btMenu);
		idle(250);
		tap(R.id.mnuAbout);
		// The page is not shown until the menu's slide has ended.
		assertEquals(View.GONE, web.getVisibility());
		idle(250);
		assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
		assertEquals("file:///android_asset/about.htm", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(happy.getString(R.string.STR_MENU_ABOUT), title.getText().toString());
		assertEquals(View.VISIBLE, view(R.id.btBack).getVisibility());
		for (int id : new int[] { R.id.btMenu, R.id.btInfo, R.id.btLib, R.id.btCam }) assertEquals(View.GONE, view(id).getVisibility());
		// The finish callback is called by hand, since the shadow web view loads nothing.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/about.htm");
		assertEquals(View.GONE, view(R.id.loading).getVisibility());

		tap(R.id.btBack);
		assertEquals(View.GONE, web.getVisibility());
		// Back loads a blank page, so the about content does not stay loaded.
		assertEquals("file:///android_asset/blank.htm", shadowOf(web).getLastLoadedUrl());
		assertEquals(happy.getString(R.string.STR_IMAGE_SOURCE), title.getText().toString());
		for (int id : new int[] { R.id.btMenu, R.id.btInfo, R.id.btLib, R.id.btCam }) assertEquals(View.VISIBLE, view(id).getVisibility());

		// Opening and closing the menu again must not bring the web view back.
		tap(R.id.btMenu);
		idle(250);
		tap(R.id.btMenu);
		idle(250);
		assertEquals(View.GONE, web.getVisibility());
	}

	@Test
	public void linksOutOpenTheirPages() {
		tap(R.id.btFeedback);
		Intent chooser = shadowOf(happy).getNextStartedActivity();
		// The feedback mail is wrapped in a chooser.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(happy.getString(R.string.STR_MAIL_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// From here on, starting a link with no handler fails, so each expected link is registered
		// first.
		shadowOf(happy.getApplication()).checkActivities(true);
		handles(happy, "http://www.apps.example/more-apps.html", "com.example.browser");
		tap(R.id.mnuMore);
		assertEquals("http://www.apps.example/more-apps.html", nextStarted());

		// No store app: the web store pages.
		handles(happy, "http://play.google.com/store/apps/details?id=com.torviria.happyfaces", "com.example.browser");
		handles(happy, "http://play.google.com/store/apps/details?id=" + PARTNER, "com.example.browser");
		tap(R.id.btReview);
		assertEquals("http://play.google.com/store/apps/details?id=com.torviria.happyfaces", nextStarted());
		tap(R.id.otherIcon);
		assertEquals("http://play.google.com/store/apps/details?id=" + PARTNER, nextStarted());

		// Once a store app handles store links, those are opened instead of the web pages.
		handles(happy, "market://details?id=com.torviria.happyfaces", "com.example.store");
		handles(happy, "market://details?id=" + PARTNER, "com.example.store");
		tap(R.id.btReview);
		assertEquals("market://details?id=com.torviria.happyfaces", nextStarted());
		tap(R.id.otherIcon);
		assertEquals("market://details?id=" + PARTNER, nextStarted());

		// The partner's app installed: it opens.
		shadowOf(happy.getApplication()).checkActivities(false);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = shadowOf(happy.getPackageManager()).addActivityIfNotPresent(new ComponentName(PARTNER, PARTNER + ".Main"));
		// A launcher entry for the partner package makes the icon start that app instead of a
		// store page, in a new task.
		shadowOf(happy.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PARTNER), ri);
		tap(R.id.otherIcon);
		Intent launch = shadowOf(happy).getNextStartedActivity();
		assertEquals(PARTNER, launch.getComponent().getPackageName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void infoPanelOpensAndCloses() {
		tap(R.id.btInfo);
		assertEquals(View.VISIBLE, view(R.id.info).getVisibility());
		// A tap on the bar inside the panel leaves the panel open.
		tap(R.id.infoBar);
		assertEquals(View.VISIBLE, view(R.id.info).getVisibility());
		tap(R.id.btBackInfo);
		assertEquals(View.GONE, view(R.id.info).getVisibility());
	}

	@Test
	public void photoFromTheLibraryOpensEditor() throws Exception {
		AppSettingsTest.photo(AppSettings.getTempFile(), ExifInterface.ORIENTATION_NORMAL);
		tap(R.id.btLib);
		// Picking from the library deletes the leftover temp file first.
		assertFalse(AppSettings.getTempFile().exists());
		Intent pick = shadowOf(happy).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A cancelled pick starts nothing.
		shadowOf(happy).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(happy).getNextStartedActivity());

		AppSettingsTest.addDocumentProviders(happy);
		AppSettingsTest.photo(new File(Environment.getExternalStorageDirectory(), "picked.jpg"), ExifInterface.ORIENTATION_NORMAL);
		Uri picked = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:picked.jpg");
		// The primary document URI resolves through getPath to the file just written.
		shadowOf(happy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		assertTrue(new File(AppSettings.getWorkUri().getPath()).exists());
		assertEquals(Editor.class.getName(), shadowOf(happy).getNextStartedActivity().getComponent().getClassName());
		// Not mirrored: red stays at the left.
		assertTrue(AppSettingsTest.red(AppSettings.original, 5, 5));

		// Before KitKat the pick comes back as a plain URI, and it is not mirrored either.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		try {
			happy.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "picked.jpg"))));
		} finally {
			// Restored in finally, so later code sees 35 again even if the call throws.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		assertEquals(Editor.class.getName(), shadowOf(happy).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AppSettingsTest.red(AppSettings.original, 5, 5));
	}

	@Test
	public void photoFromTheCameraOpensEditorMirrored() throws Exception {
		// Below target 30 the framework hands the camera a media-store URI of the file.
		Robolectric.setupContentProvider(AppSettingsTest.MediaProvider.class, "media");
		tap(R.id.btCam);
		Intent shot = shadowOf(happy).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The camera is told to write its picture to the temp file.
		assertEquals(AppSettings.getTempFile().getPath(), ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

		AppSettingsTest.photo(AppSettings.getTempFile(), ExifInterface.ORIENTATION_NORMAL);
		// The camera result carries no data, so the photo has to come from the temp file that was
		// named.
		shadowOf(happy).receiveResult(shot, Activity.RESULT_OK, null);
		assertEquals(Editor.class.getName(), shadowOf(happy).getNextStartedActivity().getComponent().getClassName());
		assertEquals(40, AppSettings.original.getWidth());
		// Mirrored: the red left half now sits on the right, and the size is unchanged.
		assertTrue(AppSettingsTest.red(AppSettings.original, 35, 5) && !AppSettingsTest.red(AppSettings.original, 5, 5));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void screenSizesAreTakenAtStart() {
		// 720x1280 pixels at 320 dpi, less a 24dp status bar and a 48dp navigation bar.
		assertEquals(720, AppSettings.screenWidth);
		assertEquals(1280 - 48 - 96, AppSettings.screenHeight);
		// 2.25 and 4 inches give a diagonal of about 4.589, which over 4.8 is about 0.956.
		assertEquals(Math.hypot(2.25, 4) / 4.8, AppSettings.sizeRatio, 1e-5);
		assertEquals(1.125f, AppSettings.layoutScale, 1e-6);
		// For example, 1136 / 2048, about 0.555.
		assertEquals(AppSettings.screenHeight / 2048f, AppSettings.appScale, 1e-6);
		LinearLayout.LayoutParams how = (LinearLayout.LayoutParams) view(R.id.how_to_tut3).getLayoutParams();
		assertEquals(625, how.width);
		assertEquals(450, how.height);
		assertEquals(612, view(R.id.settingsLogo).getLayoutParams().width);
		assertEquals(173, view(R.id.settingsLogo).getLayoutParams().height);
		// The splash keeps its 2:3 shape at the screen's height, which leaves no width short.
		assertEquals(1136 * 200 / 300, view(R.id.splash).getLayoutParams().width);
		// 1136 * 200 / 300 gives a width of 757.
		assertEquals(1136, view(R.id.splash).getLayoutParams().height);
	}
}
