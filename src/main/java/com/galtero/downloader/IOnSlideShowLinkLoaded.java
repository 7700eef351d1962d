/*
 * Completion and failure callbacks for loading a slideshow link.
 */
package com.galtero.downloader;

/**
 * Told when a slideshow's data and slide images are downloaded.
 */
public interface IOnSlideShowLinkLoaded {
	void onSlideShowLinkLoaded();

	void onSlideShowLinkLoadFailed();
}
