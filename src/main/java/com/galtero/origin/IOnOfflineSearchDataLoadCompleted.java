/*
 * Callback pair reporting whether an issue's offline-search keyword data loaded, with only the
 * issue id on failure.
 */
package com.galtero.origin;

/**
 * Result of loading an issue's offline-search keywords.
 */
public interface IOnOfflineSearchDataLoadCompleted {
	void onOfflineSearchDataLoadCompleted(KeywordsServerPresentation data);

	void onOfflineSearchDataLoadFailed(int issueId);
}
