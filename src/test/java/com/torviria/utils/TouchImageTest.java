/*
 * Drives TouchImage with synthetic finger events and with direct matrix calls, and judges the
 * results by mapping picture points through its image matrix. Before each test, the view holds a
 * 100x100 bitmap in a laid-out 400x400 view, and its listener counts lifts in a field. event
 * builds the multi-finger MotionEvents, touch dispatches them, and assertMaps checks where a
 * picture point lands. The tests cover panning, pinch scaling and turning, lift reporting,
 * refusing touches when dragging is off, and the pan, zoom and reset calls.
 */
package com.torviria.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageTest {
	TouchImage image;
	int lifts;

	/** A touch with one finger per x, y pair. */
	public static MotionEvent event(int action, float... xy) {
		// Pointer ids follow index order, and the integer division drops an odd trailing value.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are 0, with no meta or button state, precision 1 on both axes,
		// and device, edge flags, source and flags all 0.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	public static float[] values(Matrix m) {
		float[] f = new float[9];
		m.getValues(f);
		return f;
	}

	/**
	 * Pointer actions carry the pointer index in their higher bits, so shifting in 1 marks the
	 * second finger going down or up.
	 */
	static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/** A 100x100 picture in a 400x400 view. */
	@Before
	public void create() {
		image = new TouchImage(RuntimeEnvironment.getApplication());
		image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		image.layout(0, 0, 400, 400);
		image.listener = new TouchImageListener() {
			public void didStopTouching() {
				lifts++;
			}
		};
	}

	void touch(int action, float... xy) {
		image.dispatchTouchEvent(event(action, xy));
	}

	/**
	 * Compares the mapped point within 1e-3 to allow for float rounding.
	 */
	void assertMaps(float x, float y, float toX, float toY) {
		float[] p = { x, y };
		image.getImageMatrix().mapPoints(p);
		assertEquals(toX, p[0], 1e-3);
		assertEquals(toY, p[1], 1e-3);
	}

	@Test
	public void oneFingerPansTwoScaleAndTurnAndLiftsAreTold() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 50);
		assertMaps(0, 0, 30, 40);
		// Moves count from the touch's start, not from the last move.
		touch(MotionEvent.ACTION_MOVE, 20, 20);
		assertMaps(0, 0, 10, 10);
		touch(MotionEvent.ACTION_UP, 20, 20);
		// The single lift is reported exactly once.
		assertEquals(1, lifts);

		image.reset();
		image.setImageBitmap(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(SECOND_DOWN, 0, 0, 100, 0);
		// 100 px apart, then 150: 1.5 times, about the picture's centre.
		touch(MotionEvent.ACTION_MOVE, 0, 0, 150, 0);
		assertEquals(1.5f, image.getZoom(), 1e-4);
		assertMaps(50, 30, 50, 30);
		// Fingers under 10 px apart leave the scale alone.
		touch(MotionEvent.ACTION_MOVE, 0, 0, 5, 0);
		// Because moves count from the touch's start, skipping the scale brings the zoom back to
		// its starting value of 1.
		assertEquals(1f, image.getZoom(), 1e-4);
		// The second finger swung a quarter turn about the first: a quarter turn about the centre.
		touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 100);
		// (0, 0) lies (-50, -30) from the centre (50, 30), a quarter turn takes (x, y) to (-y, x),
		// giving (30, -50), so the point lands at (80, -20).
		assertMaps(0, 0, 80, -20);
		assertMaps(100, 60, 20, 80);
		touch(SECOND_UP, 0, 0, 0, 100);
		// A second finger going up also counts as a lift.
		assertEquals(2, lifts);
		// After a lift the remaining finger does nothing until a new first touch.
		touch(MotionEvent.ACTION_MOVE, 30, 30);
		assertMaps(0, 0, 80, -20);
	}

	@Test
	public void takesNoTouchesWhenItCannotDrag() {
		image.canDrag = false;
		// A false return means the down was not consumed, so the later events change nothing.
		assertFalse(image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
		touch(MotionEvent.ACTION_MOVE, 40, 50);
		touch(MotionEvent.ACTION_UP, 40, 50);
		assertMaps(0, 0, 0, 0);
		assertEquals(0, lifts);
	}

	@Test
	public void matrixCallsChangeTheImageMatrix() {
		image.pan(10, -20);
		// The origin moves opposite to pan's arguments, to (-10, 20), and getPan reports that
		// offset.
		assertEquals(new PointF(-10, 20), image.getPan());
		// Scales about the view's centre, (200, 200).
		image.zoom(2);
		assertEquals(2f, image.getZoom(), 1e-4);
		// Doubling about (200, 200) takes -10 to 200 + 2(-210) = -220 and 20 to 200 + 2(-180) =
		// -160.
		assertMaps(0, 0, -220, -160);
		image.resetPan();
		assertMaps(0, 0, 0, 0);
		assertEquals(2f, image.getZoom(), 1e-4);
		// Halving about (100, 0) takes x 0 to 100 + 0.5(0 - 100) = 50, and the zoom drops to 1.
		image.zoomanchor(0.5f, 100, 0);
		assertMaps(0, 0, 50, 0);
		// The picture's drawn top left stays put.
		image.zoomlefttop(3);
		assertMaps(0, 0, 50, 0);
		// With zoom 1 times 3, (10, 10) lands at (50 + 30, 0 + 30).
		assertMaps(10, 10, 80, 30);
		// The picture's drawn centre, (200, 150), stays put.
		image.zoomcenter(0.5f);
		assertMaps(50, 50, 200, 150);
		// 3 times 0.5 gives 1.5.
		assertEquals(1.5f, image.getZoom(), 1e-4);
		image.reset();
		assertMaps(10, 10, 10, 10);

		Matrix m = new Matrix();
		image.setMatrix(m);
		image.pan(-5, 0);
		// The pan is written into the Matrix passed to setMatrix, so pan(-5, 0) appears in m as a
		// translation of 5.
		assertEquals(5f, values(m)[Matrix.MTRANS_X], 0f);
	}
}
