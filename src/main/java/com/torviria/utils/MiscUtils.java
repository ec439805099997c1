/*
 * Works out the screen's physical diagonal: each axis is turned into inches by its own dpi, then
 * the two are joined by Pythagoras.
 */
package com.torviria.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class MiscUtils {
	/**
	 * The display's diagonal in inches: its width over xdpi and its height over ydpi.
	 */
	public static double getScreenInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		double x = dm.widthPixels / dm.xdpi;
		double y = dm.heightPixels / dm.ydpi;
		// For example, 720x1280 at 320 dpi both ways gives 2.25 and 4 inches, a diagonal of about
		// 4.59.
		return Math.sqrt(x * x + y * y);
	}
}
