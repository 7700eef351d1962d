/*
 * Callbacks for a full-issue download: start with page count, each page, completion.
 */
package com.galtero.downloader;

/**
 * Progress of a full-issue (offline) download.
 */
public interface IOnLoadingFullIssueListener {
	void onIssueLoadingStart(int issueId, int numPages);

	void onIssuePageLoad(int issueId, int pageIndex);

	void onIssueLoadingComplete(int issueId);
}
