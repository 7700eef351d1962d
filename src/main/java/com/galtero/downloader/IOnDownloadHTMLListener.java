/*
 * Adds HTML-link completion and failure callbacks to the shared special-link listener type.
 */
package com.galtero.downloader;

/**
 * Told when the HTML resource of an HTML link is stored.
 */
public interface IOnDownloadHTMLListener extends IOnSpecialLinksDownloadListener {
	void onHtmlLinkLoaded();

	void onHtmlLinkLoadFailed();
}
