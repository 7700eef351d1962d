/*
 * Loads the links of every page in an issue: the right and left addons when present, each regular
 * page, and each page's interstitials. A LinkDownloader is created per page whose stored links are
 * missing or incomplete, and for every interstitial, and is held in one of two tables keyed by
 * page id. Each loader's callback removes its entry and forwards a per-page event. The group
 * completion event fires once both tables are empty and start has finished its loop. Pages already
 * complete in LinkDB get no loader and no per-page event.
 */
package com.galtero.downloader;

import com.galtero.origin.Issue;
import com.galtero.structure.links.Link;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LinkGroupLoader implements ILinkLoadListener {
	private Issue mIssueData;
	/**
	 * Entries leave as their loaders report. Both tables being empty is the completion condition.
	 */
	private Hashtable<Integer, LinkDownloader> mLoaders;
	private Hashtable<Integer, LinkDownloader> mInterstitialLoaders;
	private Hashtable<Integer, String> mInterstitialTypes;
	private boolean mIsRight;
	private int mMediaLinkLoadingMode;
	private int mIssueId;
	private String mCookieString;
	private ArrayList<IOnLinkGroupLoadListener> mListeners;
	/**
	 * True while start's loop runs, so a loader that finishes early cannot report the group as
	 * complete before every loader exists.
	 */
	private boolean mStarting;


	public LinkGroupLoader(Issue issueData, String cookieStr, int mediaLinkLoadingMode) {
		mIssueId = issueData.getIssueId();
		mIssueData = issueData;
		mIsRight = mIssueData.isRightToLeft();
		mCookieString = cookieStr;
		mMediaLinkLoadingMode = mediaLinkLoadingMode;
		mListeners = new ArrayList<IOnLinkGroupLoadListener>();
		mCookieString = cookieStr;
	}

	public void start() {
		int pageId;
		int sz = mIssueData.getPagesSize();
		mLoaders = new Hashtable<Integer, LinkDownloader>(sz); 
		mInterstitialLoaders = new Hashtable<Integer, LinkDownloader>();
		mInterstitialTypes = new Hashtable<Integer, String>();
		Issue.Page p;
		mStarting = true;
		// Indexes -2 and -1 stand for the right and left addons and are skipped when absent. For
		// example, sz 3 visits -2, -1, 0, 1, 2.
		for (int i = -2; i < sz; i++) {
			if (i == -2) {
				p = mIssueData.getRightAddon();
				if (p == null) continue;
			} else if (i == -1) {
				p = mIssueData.getLeftAddon();
				if (p == null) continue;
			} else {
				p = mIssueData.getPageAt(i);
			}
	        pageId = p.getId();
			List<Link> curLinks = LinkDB.checkLinkDB(pageId);
			if (curLinks == null || !LinkDownloader.mediaFilesLoad(mIssueData.getIssueId(), curLinks, mMediaLinkLoadingMode)) {

				LinkDownloader currentLinksLoader = new LinkDownloader(mIssueId, mMediaLinkLoadingMode);
				currentLinksLoader.addListener(this);
				// Registered before start so that a result arriving during start finds its entry.
				mLoaders.put(pageId, currentLinksLoader);
				currentLinksLoader.start(pageId, mIsRight, 0);
			}
			// iarr can be null
	        Issue.Page[] iarr = p.getInterstitials();
	        if (iarr != null) {
		        for (int j = 0; j < iarr.length; j++) {
			        pageId = iarr[j].getId();
					// Interstitials are loaded every time, without a LinkDB check.
					LinkDownloader currentLinksLoader = new LinkDownloader(mIssueId, mMediaLinkLoadingMode);
					currentLinksLoader.addListener(this);
					mInterstitialLoaders.put(pageId, currentLinksLoader);
					mInterstitialTypes.put(pageId, iarr[j].getPageType());
					currentLinksLoader.start(pageId, mIsRight, 0);
		        }
	        }
		}
		mStarting = false;
		// Covers the case where every page was cached and there are no interstitials, since no
		// callback would arrive, and loaders that finished while the loop was still running.
		if (mLoaders.size() == 0 && mInterstitialLoaders.size() == 0) {
			callOnLinksLoadCompleted();
		}
	}

	public  void addListener(IOnLinkGroupLoadListener l){
		mListeners.add(l);
	}
	
	public  void removeListener(IOnLinkGroupLoadListener l){
		mListeners.remove(l);
	}
	
	/**
	 * Must come after start, which creates the tables. Downloads are not cancelled; their later
	 * callbacks just no longer reach this object's listeners.
	 */
	public void stop() {
		mListeners.clear();
		if (mLoaders.size() > 0) {
			Set<Integer> keys = mLoaders.keySet();
			Iterator<Integer> it = keys.iterator();
			while (it.hasNext()) {
				int pageId = it.next();
				LinkDownloader ld = mLoaders.get(pageId);
				if (ld != null) {
					ld.removeListener(this);
				}
			}
			mLoaders.clear();
		}
	}
		

	@Override
	public void onLinksLoaded(int pageId, List<Link> links, boolean isRight) {
		LinkDownloader ld = null;
		// A page id in neither table, such as one reported after stop, only reaches the completion
		// check.
		if (mLoaders.containsKey(pageId)) {
				ld = mLoaders.remove(pageId);
				callOnNextLinkLoad(pageId, links);
		} else if (mInterstitialLoaders.containsKey(pageId)) {
				ld = mInterstitialLoaders.remove(pageId);
				callOnNextInterstitialLinksLoad(true, pageId, links);
		}
		if (ld != null) {
			ld.removeListener(this);
		}
		
		if (mLoaders.size() == 0 && mInterstitialLoaders.size() == 0) {
			callOnLinksLoadCompleted();
		}
	}
	
	@Override
	public void onLinksLoadFails(int pageId) {
		LinkDownloader ld = null;
		if (mLoaders.containsKey(pageId)) {
			ld = mLoaders.remove(pageId);
		} else if (mInterstitialLoaders.containsKey(pageId)) {
			ld = mInterstitialLoaders.remove(pageId);
			// A failed interstitial is recorded with its page type and reported with false and
			// null links. A failed regular page is dropped silently.
			InterstitialPageLoader.setFailedInterstitial(mIssueId, pageId, mInterstitialTypes.get(pageId));
			callOnNextInterstitialLinksLoad(false, pageId, null);
		}
		if (ld != null) {
			ld.removeListener(this);
		}
		if (mLoaders.size() == 0 && mInterstitialLoaders.size() == 0) {
			callOnLinksLoadCompleted();
		}
	}
	
	private void callOnNextLinkLoad(int pageId, List<Link> links) {
		Iterator<IOnLinkGroupLoadListener> it = mListeners.iterator();
		while (it.hasNext()) {
			IOnLinkGroupLoadListener e = it.next();
			e.onNextPageLinksLoad(pageId, links);
		}
	}

	private void callOnNextInterstitialLinksLoad(boolean isOk, int pageId, List<Link> links) {
		Iterator<IOnLinkGroupLoadListener> it = mListeners.iterator();
		while (it.hasNext()) {
			IOnLinkGroupLoadListener e = it.next();
			e.onNextInterstitialLinksLoad(isOk, pageId, links);
		}
	}

	private void callOnLinksLoadCompleted() {
		// start calls this itself after its loop, once mStarting is false.
		if (mStarting) {
			return;
		}
		// A copy: listeners remove themselves in this callback.
		Iterator<IOnLinkGroupLoadListener> it = new ArrayList<IOnLinkGroupLoadListener>(mListeners).iterator();
		while (it.hasNext()) {
			IOnLinkGroupLoadListener e = it.next();
			e.onLinksLoadCompleted(mIssueData.getIssueId());
		}
	}
	

	 /**
	  * onNextInterstitialLinksLoad passes false and null links when an interstitial fails;
	  * onLinksLoadCompleted carries the issue id.
	  */
	 public interface IOnLinkGroupLoadListener {
		 void onNextPageLinksLoad(int pageId, List<Link> links);
		 void onNextInterstitialLinksLoad(boolean isDownloaded, int pageId, List<Link> links);
		 void onLinksLoadCompleted(int issueId);
	}

}
