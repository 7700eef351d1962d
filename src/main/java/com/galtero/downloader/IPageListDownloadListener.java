/*
 * Callbacks for the issue, then each page and thumbnail, with separate left-page events.
 */
package com.galtero.downloader;

import com.galtero.origin.Issue;
import com.galtero.structure.Page;

/**
 * Events of PageListDownloader: the issue, then pages and thumbnails as they complete.
 */
public interface IPageListDownloadListener {
	void onIssueCompleted(Issue issue, boolean adjustedForDualView);

	void onThumbCompleted(Page page, int direction);

	void onPageCompleted(Page page, int direction);

	void onThumbLeftCompleted(Page page);

	void onPageLeftCompleted(Page page);
}
