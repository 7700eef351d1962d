/*
 * Adds rollover completion and failure callbacks to the shared special-link listener type.
 */
package com.galtero.downloader;

/**
 * Told when the rollover data and images of a page are downloaded.
 */
public interface IOnRolloverLoadedListener extends IOnSpecialLinksDownloadListener {
	void onRolloverLinkLoaded();

	void onRolloverLinkLoadFailed();
}
