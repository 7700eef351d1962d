/*
 * Callbacks an issue-list load reports through: the list, progress values, then the cover cache.
 */
package com.galtero.downloader;

import com.galtero.origin.IssueList;

/**
 * Events of IssueListDownloader.
 */
public interface IIssueListLoaderListener {
	void onLoadIssueListCompleted(IssueList list);

	void onUpdateProgress(int progress);

	void onLoadCoverListCompleted(IssueCache cache);
}
