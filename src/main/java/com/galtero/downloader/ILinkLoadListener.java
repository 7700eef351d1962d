/*
 * Per-page result of loading links, with the page id and a left/right flag.
 */
package com.galtero.downloader;

import com.galtero.structure.links.Link;

import java.util.List;

/**
 * Result of LinkDownloader for one page; links may be null or empty.
 */
public interface ILinkLoadListener {
	void onLinksLoaded(int pageId, List<Link> links, boolean isRight);

	void onLinksLoadFails(int pageId);
}
