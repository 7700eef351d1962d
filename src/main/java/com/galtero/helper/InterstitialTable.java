/*
 * Per-issue record, keyed by page index, of interstitials already shown; any index never marked
 * reads as false.
 */
package com.galtero.helper;

import android.util.SparseBooleanArray;

import com.galtero.origin.Issue;

/**
 * Page indexes of one issue whose interstitial was already shown in this session (0 = cover).
 */
public class InterstitialTable {

	private SparseBooleanArray viewed;

	public InterstitialTable(Issue issue) {
		// The page count is only an initial capacity; the array grows for other indexes.
		viewed = new SparseBooleanArray(issue.getPagesSize());
	}

	public boolean checkThatInterstitialViews(int pageIndex) {
		return viewed.get(pageIndex);
	}

	public void setInterstitialViews(int pageIndex) {
		viewed.put(pageIndex, true);
	}
}
