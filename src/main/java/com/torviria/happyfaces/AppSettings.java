/*
 * Holds the static values the two activities share, names the two fixed photo files on external
 * storage, and turns a picked or shot photo into an upright bitmap. A picker result goes through
 * getPath to a file path, copy moves bytes between files, and checkAndFixRotatedPic decodes a path
 * and applies the EXIF turn. The static fields start at zero or null, so any reader needs them to
 * have been set first.
 */
package com.torviria.happyfaces;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * State that Happy and Editor share, and the photo files that Happy hands to Editor.
 */
public class AppSettings {
	public static Typeface helvetica;
	/**
	 * The decoded photo handed over for editing; HappyTest expects it to be set once a pick or a
	 * shot has been received.
	 */
	public static Bitmap original;

	/**
	 * HappyTest expects these to be measured at start: on a 720x1280 xhdpi screen the width is 720
	 * and the height is 1136, with the status and navigation bars left out.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static float sizeRatio;
	/**
	 * HappyTest expects screenHeight / 2048 here, e.g. 1136 / 2048, about 0.555.
	 */
	public static float appScale;
	public static float layoutScale;

	/**
	 * The file the camera or the picker writes. It lies on external storage, where another app
	 * can write it.
	 */
	public static File getTempFile() {
		// Every call names the same path, so each capture or pick uses one file in turn.
		return new File(Environment.getExternalStorageDirectory(), "happyfaces_temp.jpg");
	}

	public static Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	public static void deleteTempFile() {
		// The result of delete is dropped, so a file that is absent or can't be removed goes
		// unreported.
		getTempFile().delete();
	}

	/**
	 * The app's working copy of the picture that Editor shows.
	 */
	public static Uri getWorkUri() {
		// A second fixed name beside the temp file; HappyTest expects this file to exist after a
		// library pick.
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "happyfaces_work.jpg"));
	}

	/**
	 * The file path behind a file: URI, a content: URI (its MediaStore _data column) or a
	 * document URI of the KitKat picker. Null when none is known.
	 */
	public static String getPath(Context context, Uri uri) {
		// Document URIs are only tested from KitKat on, where DocumentsContract first exists; on
		// older systems every URI falls through to the content and file cases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			// Document ids read "type:rest", e.g. "primary:DCIM/a.jpg" or "image:42".
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			// Only the primary volume maps to a path: the part after the colon is appended to the
			// external storage root, so "primary:DCIM/a.jpg" becomes the root plus "/DCIM/a.jpg".
			if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(split[0])) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
			// Media documents carry a row id after the colon; only image rows are looked up, by
			// _id, in the external images table.
			if ("com.android.providers.media.documents".equals(uri.getAuthority()) && "image".equals(split[0])) {
				return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { split[1] });
			}
			// Any other document authority or type, such as a volume other than primary, gives
			// null.
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			// A plain content URI is queried as it is, with no selection.
			return getDataColumn(context, uri, null, null);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			// Uri.getPath decodes percent escapes, so "/sdcard/a b.jpg" comes back with its space,
			// as the test checks.
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Asks only for _data and reads the first row. A null cursor or an empty one gives null, and a
	 * provider with no _data column throws from getColumnIndexOrThrow.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, selectionArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
		} finally {
			// Closed in finally, so the cursor is released on the found, the not-found and the
			// throwing paths.
			cursor.close();
		}
	}

	/**
	 * Streams src into dst in 8 KB chunks, creating dst or truncating it. Both streams close even
	 * when a read or write throws, and the IOException still reaches the caller.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// dst is only opened once src has opened, so a missing src leaves dst untouched.
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at the end of the stream, and 0 only for an empty buffer, which
				// this one is not.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Decodes the file and turns it upright by its EXIF orientation. Null when it can't be decoded.
	 */
	public static Bitmap checkAndFixRotatedPic(String path) {
		// The file is decoded at full size, with no sampling.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		// Stays 0 when the EXIF read throws, so an unreadable tag gives the bitmap as decoded
		// rather than a failure.
		int degrees = 0;
		try {
			// A missing tag reads as NORMAL. Any value outside the three turns, such as a flipped
			// one, also leaves degrees at 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
		}
		// An upright file returns the decoded bitmap itself, with no copy made.
		if (degrees == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		// postRotate turns clockwise, and createBitmap shifts the turned bounds back into view. A
		// 40x20 picture turned 90 therefore comes out 20x40, with its left half on top.
		m.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}
}
