/*
 * Callbacks for ParallelDownloader downloads held in memory, one for success and one for failure.
 */
package com.galtero.origin;

/**
 * Results of ParallelDownloader downloads to memory; the data is null on error.
 */
public interface IOnDownloadToMemoryCompleteListener {
	void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi);

	void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi);
}
