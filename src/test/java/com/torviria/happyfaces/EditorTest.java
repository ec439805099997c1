/*
 * Robolectric tests of Editor. Each test starts the same way: Happy is driven through a library
 * pick of a flat-coloured 300x400 PNG, and the Editor intent it starts is then launched. The tests
 * tap buttons and feed in touches and accelerometer readings. They wait in settle for the
 * background work that Done, Shuffle, Save, Mail and Post start, then read results from layer
 * matrices, drawn pixels, saved files, dialogs and started intents. settle polls the loading view,
 * so work that is running has to keep that view shown until it ends.
 */
package com.torviria.happyfaces;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torviria.utils.TouchImage;
import com.torviria.utils.TouchImageTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	/**
	 * A flat colour, so any saved-photo pixel outside the head and the glasses can be compared
	 * with it.
	 */
	static final int PHOTO = Color.rgb(90, 120, 160);
	ActivityController<Editor> controller;
	Editor editor;
	SensorManager sensors;

	/** Happy picks a 300x400 photo from the library and opens Editor over it. */
	@Before
	public void open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage as a device has it.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added so that getDefaultSensor finds one, both for the readings that
		// shake sends and for Editor's listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Happy happy = Robolectric.buildActivity(Happy.class).setup().get();
		Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		b.eraseColor(PHOTO);
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The library button is tapped first, so the result below answers the request it starts.
		happy.findViewById(R.id.btLib).performClick();
		// The photo's file URI is delivered as if the picker returned it; Happy then starts
		// Editor, whose intent is taken next.
		shadowOf(happy).receiveResult(shadowOf(happy).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		controller = Robolectric.buildActivity(Editor.class, shadowOf(happy).getNextStartedActivity()).setup();
		editor = controller.get();
	}

	View view(int id) {
		return editor.findViewById(id);
	}

	TouchImage layer(int id) {
		return (TouchImage) view(id);
	}

	void tap(int id) {
		assertTrue(view(id).performClick());
	}

	/** Waits for Editor's worker and lets its result land on the main thread. */
	void settle() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s, each letting posted main-thread work run; the
		// assert then fails if loading is still shown.
		for (int i = 0; i < 500 && view(R.id.loading).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, view(R.id.loading).getVisibility());
	}

	String alert() {
		// Reads only the newest dialog, so an earlier one's text is lost once another shows.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	int pixel(int id, float x, float y) {
		// Reads at bitmap coordinates rather than screen ones, and the casts fail if the layer
		// holds another kind of drawable.
		return ((BitmapDrawable) layer(id).getDrawable()).getBitmap().getPixel((int) x, (int) y);
	}

	@Test
	public void dragAndPinchMoveTheGuideAndLayersButNotThePhoto() {
		// The photo layer's starting matrix is kept to show that touches leave it as it was.
		float[] base = TouchImageTest.values(layer(R.id.base).matrix);
		float[] guide = TouchImageTest.values(layer(R.id.guide).matrix);
		View panel = view(R.id.touchPanel);
		panel.dispatchTouchEvent(TouchImageTest.event(MotionEvent.ACTION_DOWN, 100, 100));
		panel.dispatchTouchEvent(TouchImageTest.event(MotionEvent.ACTION_MOVE, 130, 150));
		panel.dispatchTouchEvent(TouchImageTest.event(MotionEvent.ACTION_UP, 130, 150));
		// A one-finger drag of 30 across and 50 down moves the guide, head and glasses together by
		// exactly that, from the guide's starting translation.
		for (int id : new int[] { R.id.guide, R.id.head, R.id.glasses }) {
			assertEquals(guide[Matrix.MTRANS_X] + 30, layer(id).getPan().x, 1e-3);
			assertEquals(guide[Matrix.MTRANS_Y] + 50, layer(id).getPan().y, 1e-3);
		}
		panel.dispatchTouchEvent(TouchImageTest.event(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index in the action marks a second finger, 100 px to the right of the first.
		// The move then sets it at 100,300, which is 200 px straight below.
		panel.dispatchTouchEvent(TouchImageTest.event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		panel.dispatchTouchEvent(TouchImageTest.event(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
		for (int id : new int[] { R.id.guide, R.id.head, R.id.glasses }) {
			float[] f = TouchImageTest.values(layer(id).matrix);
			// Twice as far apart and a quarter turn: the scale now lies in the skew terms.
			assertEquals(0, f[Matrix.MSCALE_X], 1e-3);
			// Compared by absolute value, since the sign of the skew term depends on which way the
			// turn goes.
			assertEquals(2 * guide[Matrix.MSCALE_X], Math.abs(f[Matrix.MSKEW_Y]), 1e-3);
		}
		// An exact compare: the photo layer must not move at all.
		assertArrayEquals(base, TouchImageTest.values(layer(R.id.base).matrix), 0f);
	}

	@Test
	public void doneLaysARandomHeadAndGlassesOverTheFace() throws Exception {
		tap(R.id.btDone);
		// Done changes the controls at once and shows loading before the worker has finished.
		assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
		assertEquals(View.GONE, view(R.id.touchPanel).getVisibility());
		assertEquals(View.GONE, view(R.id.guide).getVisibility());
		assertEquals(View.GONE, view(R.id.btDone).getVisibility());
		// After Done, the head and the glasses can no longer be dragged.
		assertFalse(layer(R.id.head).canDrag || layer(R.id.glasses).canDrag);
		for (int id : new int[] { R.id.head, R.id.glasses, R.id.btShuffle, R.id.panelShare }) assertEquals(View.VISIBLE, view(id).getVisibility());
		assertEquals(editor.getString(R.string.STR_SAVE), ((TextView) view(R.id.txtTitle)).getText().toString());
		settle();

		Set<Integer> heads = new HashSet<Integer>(), glasses = new HashSet<Integer>();
		BitmapFactory.Options small = new BitmapFactory.Options();
		// At a sample size of 16, pixel (48,35) stands for the full-size point (768,560) read from
		// the head layer. Each of the 37 head assets adds its colour there to the set.
		small.inSampleSize = 16;
		for (int i = 1; i <= 37; i++) heads.add(BitmapFactory.decodeStream(editor.getAssets().open("elements/head_" + i + ".png"), null, small).getPixel(48, 35));
		// Likewise, (48,55) stands for (768,880) on the glasses layer, over all 21 glasses assets.
		for (int i = 1; i <= 21; i++) glasses.add(BitmapFactory.decodeStream(editor.getAssets().open("elements/glasses_" + i + ".png"), null, small).getPixel(48, 55));
		// Whatever the random pick, the head shown must match one of the assets at that point.
		assertTrue(heads.contains(pixel(R.id.head, 768, 560)));
		assertTrue(glasses.contains(pixel(R.id.glasses, 768, 880)));
	}

	@Test
	public void shuffleAndShakePickAgainOnlyAfterDone() throws Exception {
		// Editor listens while it is resumed and stops while it is paused.
		assertTrue(shadowOf(sensors).hasListener(editor));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(editor));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(editor));

		// Before Done, even a change of 50 in 150 ms, well past the shake speed, starts no work.
		shake(0, 0);
		shake(150, 50);
		assertEquals(View.GONE, view(R.id.loading).getVisibility());

		tap(R.id.btDone);
		settle();
		int head = pixel(R.id.head, 768, 560);
		// Up to ten shuffles until the probed head pixel changes, since a random pick can repeat a
		// head with the same colour there.
		for (int i = 0; i < 10 && pixel(R.id.head, 768, 560) == head; i++) {
			tap(R.id.btShuffle);
			assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
			settle();
		}
		assertNotEquals(head, pixel(R.id.head, 768, 560));
	}

	/** Waits ms on the wall clock, which Editor reads, then hands it an accelerometer reading of x, 0, 0. */
	void shake(long ms, float x) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setValues(new float[] { x, 0, 0 }).setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).build());
	}

	@Test
	public void shakeRules() throws Exception {
		tap(R.id.btDone);
		settle();
		// A first reading at 0 sets the baseline that the next reading is measured against.
		shake(0, 0);
		// After Done: a change of 9 in 150 ms or more is a speed of 600 or less, under the 650 that counts.
		shake(150, 9);
		assertEquals(View.GONE, view(R.id.loading).getVisibility());
		// 40 in 150 ms (up to 600 ms) is a shake.
		shake(150, 49);
		assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
		settle();
		// Within 2.5 s of the last shake, a hard shake does nothing.
		shake(0, 49);
		shake(150, 89);
		assertEquals(View.GONE, view(R.id.loading).getVisibility());
		// 2.4 s more takes the gap past 2.5 s since the last shake, but this reading stays at 89,
		// so it counts as no shake.
		shake(2400, 89);
		// Readings within 100 ms of the last one are left out.
		shake(10, 1000);
		assertEquals(View.GONE, view(R.id.loading).getVisibility());
		// This comes 150 ms after the kept reading of 89 and changes by 40, the same shake speed
		// as before, now more than 2.5 s after the last shake.
		shake(140, 129);
		assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
		settle();
	}

	static boolean near(int a, int b) {
		// Each channel must be within 7, to allow for JPEG rounding.
		return Math.abs(Color.red(a) - Color.red(b)) < 8 && Math.abs(Color.green(a) - Color.green(b)) < 8 && Math.abs(Color.blue(a) - Color.blue(b)) < 8;
	}

	/** The pixel of the saved photo under the head layer's point x, y as the screen shows them. */
	int photoPixel(Bitmap saved, float x, float y) {
		float[] p = { x, y };
		// Maps the head layer's point to the screen, then the photo layer's inverse takes that
		// screen point into photo pixels.
		layer(R.id.head).matrix.mapPoints(p);
		Matrix toPhoto = new Matrix();
		layer(R.id.base).matrix.invert(toPhoto);
		toPhoto.mapPoints(p);
		return saved.getPixel(Math.round(p[0]), Math.round(p[1]));
	}

	@Test
	public void saveWritesThePhotoWithHeadAndGlassesAtItsOwnScale() throws Exception {
		tap(R.id.btDone);
		settle();
		File dir = new File(Environment.getExternalStorageDirectory(), "CEWE");
		tap(R.id.btSave);
		settle();
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		// One file per save, named with a fixed prefix followed by digits.
		assertTrue(saved[0].getName().matches("fih\\d+\\.jpg"));
		// The saved path must also reach the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
		assertEquals(editor.getString(R.string.STR_SAVE_SUCCESS), alert());

		// Where the screen shows the head's top edge over the photo, the saved photo has it too:
		// the head just inside the edge, the photo just outside.
		Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
		// Saved at the photo's own width of 300, not at the screen's size.
		assertEquals(300, out.getWidth());
		assertTrue(near(pixel(R.id.head, 768, 230), photoPixel(out, 768, 230)));
		assertTrue(near(PHOTO, photoPixel(out, 768, 170)));

		// With storage gone, Save reports that there is no disk at once, shows no loading and
		// writes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(R.id.btSave);
		assertEquals(editor.getString(R.string.STR_NO_DISK), alert());
		assertEquals(View.GONE, view(R.id.loading).getVisibility());
		assertEquals(1, dir.listFiles().length);
	}

	@Test
	public void mailSendsThePicture() throws Exception {
		tap(R.id.btDone);
		settle();
		tap(R.id.btMail);
		settle();
		// The mail copy goes in a hidden folder inside the app's external files area.
		File file = new File(editor.getExternalFile(), "cewe_email.jpg");
		assertTrue(file.getPath().endsWith("/Android/data/com.torviria.happyfaces/files/.faceinhole/cewe_email.jpg"));
		assertTrue(file.exists());
		Intent mail = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpeg", mail.getType());
		assertEquals(editor.getString(R.string.STR_EMAIL_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(file), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// With activity checks on and nothing to take the send intent, starting it fails, and
		// Editor shows its mail failure message.
		shadowOf(editor.getApplication()).checkActivities(true);
		tap(R.id.btMail);
		settle();
		assertEquals(editor.getString(R.string.STR_EMAIL_FAIL), alert());
	}

	void shareTarget(String pkg, String activity) {
		ResolveInfo ri = new ResolveInfo();
		// Registers an activity that answers a JPEG send intent, as an installed share app would.
		ri.activityInfo = shadowOf(editor.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, activity));
		shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), ri);
	}

	@Test
	public void postSharesToTheFacebookTargetsOnly() throws Exception {
		tap(R.id.btDone);
		settle();
		// Only a non-matching target is present, so Post shows its failure message and starts
		// nothing.
		shareTarget("com.example.mail", "com.example.mail.Send");
		tap(R.id.btFB);
		settle();
		assertEquals(editor.getString(R.string.STR_FB_FAIL), alert());
		assertNull(shadowOf(editor).getNextStartedActivity());

		shareTarget("com.facebook.katana", "com.facebook.katana.Share");
		// A target whose activity name holds the service's name is taken too, while the mail
		// target stays out.
		shareTarget("com.example.share", "com.example.share.FacebookPost");
		tap(R.id.btFB);
		settle();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(editor.getString(R.string.STR_CHOOSE_APP), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The first match becomes the chooser's main intent, carrying the post message as text and
		// subject and the fb copy as stream. The remaining matches go in as initial intents.
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", first.getPackage());
		assertEquals(editor.getString(R.string.STR_FB_POST_MESSAGE), first.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(editor.getString(R.string.STR_FB_POST_MESSAGE), first.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(new File(editor.getExternalFile(), "cewe_fb.jpg")), first.getParcelableExtra(Intent.EXTRA_STREAM));
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, others.length);
		assertEquals("com.example.share", ((Intent) others[0]).getPackage());
	}

	@Test
	public void printPanelOpensThePartnerAndHides() {
		tap(R.id.btPrint);
		assertEquals(View.VISIBLE, view(R.id.printScreen).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.printinfo).getVisibility());
		tap(R.id.printScreen);
		assertEquals(View.GONE, view(R.id.printScreen).getVisibility());
		tap(R.id.btPrint);
		// Choosing the partner row closes the panel and opens the partner's store page.
		tap(R.id.rowCewe);
		assertEquals(View.GONE, view(R.id.printScreen).getVisibility());
		assertEquals("market://details?id=de.worldiety.photiety.cewe.mc.de", shadowOf(editor).getNextStartedActivity().getDataString());
	}

	@Test
	public void backFinishes() {
		tap(R.id.btBack);
		assertTrue(editor.isFinishing());
	}
}
