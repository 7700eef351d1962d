/*
 * Callback pair for an online search: the results on success, no argument on failure.
 */
package com.galtero.origin;

/**
 * Result of an online search, delivered on the UI thread.
 */
public interface IOnOnlineSearchDataLoadCompleted {
	void OnlineSearchDataLoadCompleted(OnlineSearchResultsPresentation res);

	void OnlineSearchDataLoadFails();
}
