/*
 * Robolectric tests for AppSettings. One builds small JPEGs with a set EXIF orientation and checks
 * the turn by where the red half lands. The other resolves each kind of URI against a fake media
 * provider and registered document providers. HappyTest also uses photo, red, MediaProvider and
 * addDocumentProviders, so a change to them reaches both test classes.
 */
package com.torviria.happyfaces;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	/**
	 * The media store: each row's _data is its URI's path, with the asked id appended; a file scan
	 * answers content://media/<the file's path>.
	 */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			// The echo lets an assertion see which URI and which selection reached the provider:
			// the images table with "_id=?" and 42 gives "/media/external/images/media/_id=?42".
			// The row holds one value, so it fits a one-column projection such as _data.
			c.addRow(new Object[] { "/media" + uri.getPath() + (args == null ? "" : "/" + selection + args[0]) });
			return c;
		}
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The method name is not checked, so every call gets the same kind of reply.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + arg));
			return out;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Registers the system's document providers, as a device has them. */
	static void addDocumentProviders(Context context) {
		// The two authorities getPath recognises. Each is registered with the documents-provider
		// interface filter, which DocumentsContract.isDocumentUri looks for when it tells a
		// document URI from a plain content URI.
		for (String authority : new String[] { "com.android.externalstorage.documents", "com.android.providers.media.documents" }) {
			ProviderInfo info = new ProviderInfo();
			info.authority = authority;
			info.packageName = authority;
			info.name = authority + ".Provider";
			shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
			shadowOf(context.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		}
	}

	/** A 40x20 JPEG, red on its left half and blue on its right, with the given EXIF orientation. */
	static File photo(File file, int orientation) throws Exception {
		// Blue fill first, then the left 20 columns are painted red, giving two 20x20 halves.
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) b.setPixel(x, y, Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 keeps the colours close to pure, so the loose thresholds in red still hold
		// after JPEG loss.
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		// The orientation is written into the saved file afterwards, because compress writes no
		// EXIF.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	static boolean red(Bitmap b, int x, int y) {
		// The thresholds are loose to allow for JPEG colour bleed around pure red.
		return Color.red(b.getPixel(x, y)) > 200 && Color.blue(b.getPixel(x, y)) < 60;
	}

	@Test
	public void checkAndFixRotatedPicTurnsByExifOrientation() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// The upright file stays 40 wide, red at the left point (5,10) and not at the right point
		// (35,10).
		Bitmap b = AppSettings.checkAndFixRotatedPic(photo(new File(dir, "n.jpg"), ExifInterface.ORIENTATION_NORMAL).getPath());
		assertEquals(40, b.getWidth());
		assertTrue(red(b, 5, 10) && !red(b, 35, 10));
		// Turned clockwise: the red left half comes to the top.
		b = AppSettings.checkAndFixRotatedPic(photo(new File(dir, "90.jpg"), ExifInterface.ORIENTATION_ROTATE_90).getPath());
		assertEquals(20, b.getWidth());
		assertTrue(red(b, 10, 5) && !red(b, 10, 35));
		// A turn of 180 moves red to the right half and keeps the width at 40.
		b = AppSettings.checkAndFixRotatedPic(photo(new File(dir, "180.jpg"), ExifInterface.ORIENTATION_ROTATE_180).getPath());
		assertEquals(40, b.getWidth());
		assertTrue(red(b, 35, 10) && !red(b, 5, 10));
		// A turn of 270, a quarter turn counter-clockwise, brings the red left half to the bottom.
		b = AppSettings.checkAndFixRotatedPic(photo(new File(dir, "270.jpg"), ExifInterface.ORIENTATION_ROTATE_270).getPath());
		assertEquals(20, b.getWidth());
		assertTrue(red(b, 10, 35) && !red(b, 10, 5));

		File text = new File(dir, "not-a-picture.jpg");
		FileOutputStream out = new FileOutputStream(text);
		out.write("no picture".getBytes());
		out.close();
		// Text bytes fail to decode, which returns null before any EXIF read.
		assertNull(AppSettings.checkAndFixRotatedPic(text.getPath()));
	}

	@Test
	public void getPathServesEachKindOfUri() {
		Context context = RuntimeEnvironment.getApplication();
		addDocumentProviders(context);
		// Registered under the authority "media", so plain content URIs and the images-table
		// lookup for media documents both reach MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		assertEquals("/sdcard/a b.jpg", AppSettings.getPath(context, Uri.fromFile(new File("/sdcard/a b.jpg"))));
		// A plain content URI has no selection args, so the row is just "/media" plus the URI's
		// path.
		assertEquals("/media/external/images/media/7", AppSettings.getPath(context, Uri.parse("content://media/external/images/media/7")));
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/p.jpg",
				AppSettings.getPath(context, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/p.jpg")));
		// The media document "image:42" becomes a query on the images table with "_id=?" and 42,
		// which MediaProvider echoes back.
		assertEquals("/media/external/images/media/_id=?42",
				AppSettings.getPath(context, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")));
	}
}
