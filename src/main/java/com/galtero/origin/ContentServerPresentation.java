/*
 * Holds the parsed contents of one issue as an array copied from a list. A null or empty list
 * leaves no contents, so getContentSize() gives 0. Content is an inner class, so entries are
 * created through an instance, as presentation.new Content().
 */
package com.galtero.origin;

import java.util.ArrayList;

/**
 * Table of contents of one issue as the contents XML gives it: one Content per article.
 */
public class ContentServerPresentation {

	private Content[] mContents = null;
	private int mIssueId;

	public ContentServerPresentation(int issueId) {
		mIssueId = issueId;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public int getContentSize() {
		return mContents==null?0:mContents.length;
	}

	public Content getContentAt(int i) {
		// Throws when no contents were set, because the array is then null, or when i is outside
		// 0..getContentSize()-1.
		return mContents[i];
	}

	public void setContents(ArrayList<Content> contents) {
		if (contents == null || contents.size() == 0)
			mContents = null;
		else {
			mContents = new Content[contents.size()];
			// toArray fills the presized array in list order, so index i is the i-th content as
			// parsed.
			contents.toArray(mContents);
		}
	}

	/*** CONTENT CLASS ***/

	public class Content {
		private int mArticleId;
		private int mPageIndex;
		/**
		 * Text fields start empty rather than null, so callers can use them without a null check
		 * until a setter passes null.
		 */
		private String mArticleTextUrl = "";
		private String mTitle = "";
		private String mAuthor = "";
		private String mText = "";

		public int getArticleId() {
			return mArticleId;
		}

		public void setArticleId(int id) {
			mArticleId = id;
		}

		/**
		 * Sequential page of the article, 1-based.
		 */
		public int getPageIndex() {
			return mPageIndex;
		}

		public void setPageIndex(int index) {
			mPageIndex = index;
		}

		/**
		 * Relative; callers put R.string.SHAREDURL_START in front of it.
		 */
		public String getArticleTextUrl() {
			return mArticleTextUrl;
		}

		public void setArticleTextUrl(String url) {
			mArticleTextUrl = url;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getAuthor() {
			return mAuthor;
		}

		public void setAuthor(String author) {
			mAuthor = author;
		}

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			mText = text;
		}
	}
}
