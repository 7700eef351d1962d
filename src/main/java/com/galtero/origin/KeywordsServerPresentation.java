/*
 * Keyword data of one issue for offline search: issue and publication names plus a per-page array
 * copied from a list. A null or empty list leaves no pages, so getPagesSize() reads 0 and
 * getPageAt throws. PageKeywords is an inner class, created through an instance, as data.new
 * PageKeywords().
 */
package com.galtero.origin;

import java.util.ArrayList;

/**
 * Offline-search keywords of one issue: issue and publication name, and the words of each page.
 * It matches the "offline" and "offline_keywords" tables.
 */
public class KeywordsServerPresentation {

	private int mIssueId;
	private String mIssueName = "";
	private String mPublicationName = "";
	private PageKeywords[] mPages = null;

	public KeywordsServerPresentation(int issueId) {
		mIssueId = issueId;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public String getIssueName() {
		return mIssueName;
	}

	public void setIssueName(String name) {
		mIssueName = name;
	}

	public String getPublicationName() {
		return mPublicationName;
	}

	public void setPublicationName(String name) {
		mPublicationName = name;
	}

	public int getPagesSize() {
		return mPages==null?0:mPages.length;
	}

	public PageKeywords getPageAt(int i) {
		// i is a 0-based array position, independent of the 1-based page index stored in each
		// entry.
		return mPages[i];
	}

	public void setPages(ArrayList<PageKeywords> pages) {
		if (pages == null || pages.size() == 0)
			mPages = null;
		else {
			mPages = new PageKeywords[pages.size()];
			// toArray fills the presized array in list order, so positions follow the order of the
			// list given.
			pages.toArray(mPages);
		}
	}

	/*** PAGE KEYWORDS CLASS ***/

	public class PageKeywords {
		private int mPageIndex;
		/**
		 * Strings start empty, not null, so a page read without a picture, title or keywords still
		 * gives usable values.
		 */
		private String mPicUrl = "";
		private String mTitle = "";
		private String mKeywords = "";

		/**
		 * 1-based, as stored in offline_keywords.pageidx.
		 */
		public int getPageIndex() {
			return mPageIndex;
		}

		public void setPageIndex(int index) {
			mPageIndex = index;
		}

		public String getPicUrl() {
			return mPicUrl;
		}

		public void setPicUrl(String url) {
			mPicUrl = url;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		/**
		 * Whitespace-separated words of the page.
		 */
		public String getKeywords() {
			return mKeywords;
		}

		public void setKeywords(String keywords) {
			mKeywords = keywords;
		}
	}
}
