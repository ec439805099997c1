/*
 * Callback fired when a TouchImage gesture ends as a finger lifts.
 */
package com.torviria.utils;

public interface TouchImageListener {
	public void didStopTouching();
}
