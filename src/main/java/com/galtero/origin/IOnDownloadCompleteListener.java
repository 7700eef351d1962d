/*
 * Callbacks for file downloads from ParallelDownloader: success, failure, and the case where no SD
 * card is available.
 */
package com.galtero.origin;

/**
 * Results of ParallelDownloader file downloads. Every listener sees every group and filters by
 * the group id; the local file name is null on error.
 */
public interface IOnDownloadCompleteListener {
	void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi);

	void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi);

	void onNoSDCardListener();
}
