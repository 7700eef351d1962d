package com.galtero.downloader;

/**
 * Common type of the listeners told when a page's special links (rollover, HTML) are loaded;
 * LinkHandler casts it to the one a link needs.
 */
public interface IOnSpecialLinksDownloadListener {
}
