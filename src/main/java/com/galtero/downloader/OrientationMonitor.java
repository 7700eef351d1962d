/*
 * Holds two orientation values in a lazily created singleton and reports whether the last recorded
 * orientation differs from the current one.
 */
package com.galtero.downloader;

import android.content.res.Configuration;

/**
 * Remembers the orientation the issue list was last shown in, so a reload after a rotation can
 * skip work. Written on the UI thread, read from the loader thread.
 */
public class OrientationMonitor {
	private static OrientationMonitor instance;
	/**
	 * Volatile so a value written on one thread is seen by the other without locking.
	 */
	private volatile int currentOrientation = Configuration.ORIENTATION_UNDEFINED;
	private volatile int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

	private OrientationMonitor() {
	}

	/**
	 * Synchronized so two threads asking at once cannot create two instances.
	 */
	public static synchronized OrientationMonitor getInstance() {
		if (instance == null)
			instance = new OrientationMonitor();
		return instance;
	}

	public void setCurrentOrientation(int orientation) {
		currentOrientation = orientation;
	}

	public void setLastOrientation(int orientation) {
		lastOrientation = orientation;
	}

	/**
	 * @return true when the list was shown before (and closed) in another orientation.
	 */
	public boolean isOrientationWasChanged() {
		// Example: last undefined gives false whatever the current value; last portrait with
		// current landscape gives true; both portrait gives false.
		return lastOrientation != Configuration.ORIENTATION_UNDEFINED && lastOrientation != currentOrientation;
	}
}
