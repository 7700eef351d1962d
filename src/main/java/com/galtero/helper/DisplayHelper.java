/*
 * Lazily created singleton that snapshots the display metrics, visible window frame and status bar
 * height of an activity, and stores a page navigator height set by its callers. init() must run
 * before the getters, since until then every size reads as zero. The metrics and frame returned
 * are the same objects that a later init() refills.
 */
package com.galtero.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Display sizes of the current orientation, read from the activity given to init(). The page
 * navigator height is plain storage (0 = not measured yet).
 */
public class DisplayHelper {

	// small margin in dp
	private static final int SMALL_MARGIN_DP = 4;

	private static DisplayHelper instance = null;

	private DisplayMetrics metrics = new DisplayMetrics();
	private Rect visibleFrame = new Rect();
	private int statusBarHeight;
	private int pageNavigatorHeight;

	private DisplayHelper() {
	}

	public static synchronized DisplayHelper getInstance() {
		if (instance == null)
			instance = new DisplayHelper();
		return instance;
	}

	public void init(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// The visible frame starts below the status bar, so its top offset is taken as the bar's
		// height.
		statusBarHeight = visibleFrame.top;
	}

	public DisplayMetrics getDisplayMetrics() {
		return metrics;
	}

	public int getDisplayWidth() {
		return metrics.widthPixels;
	}

	public int getDisplayHeight() {
		return metrics.heightPixels;
	}

	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	public int getSmallMargin() {
		// Converts dp to pixels with rounding: at density 1.5, 4 * 1.5 + 0.5 = 6.5, which
		// truncates to 6.
		return (int) (SMALL_MARGIN_DP * metrics.density + 0.5f);
	}

	public Rect getVisibleFrame() {
		return visibleFrame;
	}

	public int getPageNavigatorHeight() {
		return pageNavigatorHeight;
	}

	public void setPageNavigatorHeight(int height) {
		pageNavigatorHeight = height;
	}
}
