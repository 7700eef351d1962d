/*
 * List of search hits kept as an array. setResults with a null or empty list clears it, so
 * getResultCount() reads 0 and getResultAt throws. Search is an inner class, so hits are created
 * through an instance, as res.new Search(...).
 */
package com.galtero.origin;

import java.util.ArrayList;

/**
 * Search hits: parsed from the online search reply, or built by SearchActivity from the offline
 * keywords.
 */
public class OnlineSearchResultsPresentation {

	private Search[] mResults = null;

	public int getResultCount() {
		return mResults==null?0:mResults.length;
	}

	public Search getResultAt(int i) {
		return mResults[i];
	}

	public void setResults(ArrayList<Search> results) {
		if (results == null || results.size() == 0)
			mResults = null;
		else {
			mResults = new Search[results.size()];
			results.toArray(mResults);
		}
	}

	/*** SEARCH CLASS ***/

	public class Search {
		private int mIssueId;
		private int mPageIndex;
		private String mText;
		private String mTitle;
		private String mPicUrl;
		private String mIssueName;
		private String mPublicationName;
		/**
		 * false unless setOfflineResult marks the hit; the constructor does not set it, so offline
		 * hits need an explicit call.
		 */
		private boolean mOfflineResult = false;

		/**
		 * pageIndex is 1-based; picUrl is the full URL of the page image.
		 */
		public Search(int issueId, int pageIndex, String text, String title, String picUrl, String issueName,
				String publicationName) {
			mIssueId = issueId;
			mPageIndex = pageIndex;
			mText = text;
			mTitle = title;
			mPicUrl = picUrl;
			mIssueName = issueName;
			mPublicationName = publicationName;
		}

		public int getIssueId() {
			return mIssueId;
		}

		public int getPageIndex() {
			return mPageIndex;
		}

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			// Text is the only content field with a setter; issue, page index, names and picture
			// URL are fixed when the hit is constructed.
			mText = text;
		}

		public String getPicUrl() {
			return mPicUrl;
		}

		public String getIssueName() {
			return mIssueName;
		}

		public boolean isOfflineResult() {
			return mOfflineResult;
		}

		public void setOfflineResult(boolean offline) {
			mOfflineResult = offline;
		}
	}
}
