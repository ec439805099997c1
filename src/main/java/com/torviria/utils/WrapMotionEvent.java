/*
 * Wraps a MotionEvent and passes action, coordinate and pointer-count reads through unchanged. The
 * constructor is protected, so code outside the package or its subclasses builds one only through
 * wrap.
 */
package com.torviria.utils;

import android.view.MotionEvent;

/**
 * Gives TouchImage one type to read touches through; each call hands on to the wrapped event.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		// This is the raw action, pointer index bits included, so a reader has to mask it to tell
		// kinds apart.
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}
}
