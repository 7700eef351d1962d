/*
 * Loads an issue record from the local database on a background thread, choosing the portrait or
 * landscape variant of a dual issue, then downloads page images, their links and interstitial
 * pages and reports finished pages to registered listeners. Each page in flight is tracked in two
 * sparse maps: download group id to page id, and page id to a PageLoadInfo holding three
 * completion flags. The image result arrives through the ParallelDownloader callbacks, links
 * through ILinkLoadListener and interstitials through the interstitial loader callback, and
 * whichever of the three finishes last triggers the listener notification. loadPage and
 * loadPageLeft do nothing until start has loaded the issue, and an optional news icon download is
 * waited for before listeners hear that the issue is complete.
 */
package com.galtero.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.galtero.GalteRoApplication;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the callback target for three loaders at once, so every completion is matched back to a
 * page through the two maps below.
 */
public class PageListDownloader implements IOnDownloadCompleteListener,
		ILinkLoadListener, InterstitialPageLoader.IOnInterstitialPageLoadListener {

	private final String LOG_TAG = getClass().getName().toString();
	
	
	/**
	 * Created on the first addListener call; until then it is null, and every call* helper checks
	 * for that.
	 */
	private List<IPageListDownloadListener> listeners;
	/**
	 * Shared application-wide downloader: callbacks arrive for its groups in general, so this
	 * class filters them by group id against mGroupIdToPageIdMap and iconGroup.
	 */
	private ParallelDownloader multiLoader = GalteRoApplication.getParallelDownloaderInstance();
	private Issue issue;
	private Context context;
	/**
	 * True once the loaded issue has a left addon page; resetLeftFlag clears it.
	 */
	private boolean left;
	/**
	 * Indexed by page index and sized to the page count in reloadFavorites, so it is null until
	 * the issue loads; the left addon page's flag is kept in leftFavorite under index -1 instead.
	 */
	private boolean[] favorites;
	private boolean rightToLeft;
	private boolean leftFavorite;
	/**
	 * Holds the requested id until loadIssue replaces it with the main id and then, for a dual
	 * issue, the orientation-specific id.
	 */
	private int issueId;
	private int orientation;
	/**
	 * Set to false in loadIssue and passed along with every onIssueCompleted call.
	 */
	private boolean issueIdAdjustedByOrientation;
	
	/**
	 * Key is the group id returned by ParallelDownloader.download; an entry means an image
	 * download this object still waits on.
	 */
	private SparseIntArray mGroupIdToPageIdMap = new SparseIntArray();
	/**
	 * An entry exists from loadPage or loadPageLeft until the page is reported, replaced as
	 * current page, or cleared by stopPagesLoad.
	 */
	private SparseArray<PageLoadInfo> mPageIdToPageLoadMap = new SparseArray<PageLoadInfo>();

	private boolean isHtmlLink = false;
	private boolean isRolloverLinkOnPage = false;
	/** Indicates, whether icon image phase is on
	 *  True, while waiting on news icon image download
	 */
	private boolean isIconLoadingPhase;
	/** Group id of download for news icon (used when isIconLoadingPhase is true). */
	private int iconGroup;
	
	/**
	 * Passed as the user object of a download and returned in dsi.user, so the completion callback
	 * knows the page index, scroll direction, full-image versus thumbnail, and whether it is the
	 * left addon page.
	 */
	private class PageData {
		
		private int index;
		private int direction;
		private boolean full;
		private boolean left;
		
		public PageData(int index, int direction, boolean full) {
			this.index = index;
			this.direction = direction;
			this.full = full;
			// Only loadPageLeft sets this, together with index -1.
			this.left = false;
		}
		
		public int getIndex() {
			return index;
		}
		
		public int getDirection() {
			return direction;
		}
		
		public boolean isFull() {
			return full;
		}

		public boolean isLeft() {
			return left;
		}

		public void setLeft(boolean left) {
			this.left = left;
		}

	}

	/**
	 * Per-page load state; the page is reported to listeners only once the image, links and
	 * interstitial flags are all true.
	 */
	private class PageLoadInfo {
		private Page mPage = null;
		private PageData mPageData = null;
		private List<Link> mLinks = null;
		private boolean mPageLoadComplete = false;
		private boolean mLinksLoadComplete = false;
		private boolean mInterstitialLoadComplete = false;
		/**
		 * Kept so stopPagesLoad can detach this object from a links load still in progress.
		 */
		private LinkDownloader mLinksLoader = null;
		private InterstitialPageLoader mInterstitialLoader = null;
		private Page mInterstitial = null;	
		private ArrayList<String> rolloverImagesOnPage = null;
		
		/**
		 * Marks the page requested with direction 0; loadPage drops the previous one before adding
		 * a new one, so at most one entry carries it.
		 */
		private boolean mIsCurrentPage = false;
		
	}
	
	/**
	 * Registers with the shared downloader at once, so callbacks keep arriving until
	 * removeFromDownloadListeners is called; context is later cast to Activity in
	 * onDownloadCompletion.
	 */
	public PageListDownloader(Context context) {
		this.context = context;
		listeners = null;
		issue = null;
		left = false;
		favorites = null;
		isIconLoadingPhase = false;
		iconGroup = -1;
		multiLoader.addListener(this);
	}

	public void removeFromDownloadListeners() {
		multiLoader.removeListener(this);
	}

	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addListener(IPageListDownloadListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<IPageListDownloadListener>();
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(IPageListDownloadListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * If an issue is already loaded it is reported synchronously on the calling thread and issueId
	 * is ignored, though orientation is still stored; otherwise loading runs on a new thread.
	 */
	public void start(int issueId, int orientation) {
		this.orientation = orientation;
		if (issue != null) {
			callIssueCompleted(issue);
		} else {
			this.issueId = issueId;
			new Thread(loadIssue).start();
		}
	}

	/**
	 * A page without interstitials counts as complete at once; otherwise a loader is created with
	 * this object as its callback.
	 */
	private void setupInterstitialLoader(PageLoadInfo pli, Issue.Page page) {
		Issue.Page [] interstitials =  page.getInterstitials();
		if (interstitials == null) {
			pli.mInterstitialLoadComplete = true;
		} else {
			pli.mInterstitialLoadComplete = false;
			pli.mInterstitialLoader = new InterstitialPageLoader(issue.getIssueId(),
					page.getId(), issue.isRightToLeft(), LinkDownloader.MEDIA_PROCESSING_VERIFY, interstitials, this);
		}		
	}
	
	/**
	 * Results for pages no longer tracked, for example dropped by loadPage or stopPagesLoad, are
	 * only logged.
	 */
	public void onInterstitialPageLoadSuccess(int parentPageId, Page result) {
		PageLoadInfo pli = mPageIdToPageLoadMap.get(parentPageId);
		if (pli == null) {
			Log.w("PageListDownloader", "Error in onInterstitialPageLoadSuccess(...) - no PageLoadInfo element for completed download");
		} else {
			pli.mInterstitial = result;
			pli.mInterstitialLoader = null;
			pli.mInterstitialLoadComplete = true;
			verifyPageCompletionbyLinksAndInterstitials(pli, parentPageId);
		}

	}

	/**
	 * Target index is current + direction, e.g. current 4 with direction -1 loads page 3;
	 * out-of-range indexes and calls before the issue has loaded do nothing.
	 */
	public void loadPage(int current, int direction) {
		if (issue != null) {
			int index = current + direction;
			if ((index >= 0) && (index < issue.getPagesSize())) {
				
				int pageId = issue.getPageAt(index).getId();
				
				//  Removes information about previous current (i.e. foremost page)
				// in not-completed download list
				if (direction == 0) {
					for (int i = 0; i < mPageIdToPageLoadMap.size(); ++i) {
						if (mPageIdToPageLoadMap.valueAt(i).mIsCurrentPage) {
							int prevCurrentPageId = mPageIdToPageLoadMap.keyAt(i);
							Log.d("PageListDownloader", "Previous current page found, id " + prevCurrentPageId);
							mPageIdToPageLoadMap.delete(prevCurrentPageId);
							
							for (int groupIdx = 0; groupIdx < mGroupIdToPageIdMap.size(); ++groupIdx) {
								if (mGroupIdToPageIdMap.valueAt(groupIdx) == prevCurrentPageId) {
									int groupId = mGroupIdToPageIdMap.keyAt(groupIdx);
									Log.d("PageListDownloader", "Group for previous current page found - " + groupId);
									mGroupIdToPageIdMap.delete(groupId);
									multiLoader.removeGroup(groupId);
									break;
								}
							}
							
							break;
						}
					}
				}

	   
				// A page already in flight is not requested again, so repeated calls for it are
				// harmless.
				if (mPageIdToPageLoadMap.indexOfKey(pageId) < 0) {
					PageLoadInfo pli = new PageLoadInfo();
					pli.mIsCurrentPage = (direction == 0);
					mPageIdToPageLoadMap.put(pageId, pli);
					// The returned group id keys mGroupIdToPageIdMap, which is how
					// onDownloadCompletion finds this page again.
					int g = multiLoader.download(issue.getPageAt(index).getIPhoneImageUrl(),
									true, -1, new PageData(index, direction, true));
					mGroupIdToPageIdMap.put(g, pageId);
					// Links load in parallel with the image; both feed the same PageLoadInfo.
					pli.mLinksLoader = new LinkDownloader(issue.getIssueId(), LinkDownloader.MEDIA_PROCESSING_VERIFY);
					pli.mLinksLoader.addListener(this);
					pli.mLinksLoader.start(pageId, issue.isRightToLeft(), index);
					setupInterstitialLoader(pli, issue.getPageAt(index));
				} else {
					Log.v(getClass().getSimpleName() , "Page with index " + index + " already in dl queue");
				}
			}
		}
	}

	/**
	 * Reads the left addon's id directly, so it expects an issue that has a left addon page (see
	 * isLeft); no links are loaded for it, so that flag starts true.
	 */
	public void loadPageLeft() {
		if (issue != null) {
			int direction = 0;
			PageData dataLeft = new PageData(-1, direction, true);
			dataLeft.setLeft(true);
			int pageId = issue.getLeftAddon().getId();			
			if (mPageIdToPageLoadMap.indexOfKey(pageId) < 0) {
				PageLoadInfo pli = new PageLoadInfo();
				pli.mLinksLoadComplete = true;
				mPageIdToPageLoadMap.put(pageId, pli);
				int g = multiLoader.download(issue.getLeftAddon().getIPhoneImageUrl(),
						true, -1, dataLeft);
				mGroupIdToPageIdMap.put(g, pageId);
				setupInterstitialLoader(pli, issue.getLeftAddon());
			} else {
				Log.v(getClass().getSimpleName(), "Left page already in dl queue");
			}
		}
	}
	
	
	/**
	 * Runs on the thread started by start. If the dual-issue pair holds two different ids,
	 * portrait takes the first and landscape the second, e.g. pair (10, 11) in landscape loads
	 * issue 11; any other orientation keeps the main id.
	 */
	private Runnable loadIssue = new Runnable() {
		public void run() {
			int initialIssueId = IssueOrientationDB.getMainIssueId(issueId);  
			Pair<Integer, Integer> dualIssueIds = IssueOrientationDB.getDualIssueInfo(initialIssueId);
			boolean isDualIssue =  (dualIssueIds.first.intValue() != dualIssueIds.second.intValue()); 
			issueId = initialIssueId;
			issueIdAdjustedByOrientation = false;
			if (isDualIssue)  {
				switch(orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					issueId = dualIssueIds.first;
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					issueId = dualIssueIds.second;
					break;
				default:
					break;
				}
				
			}
			
			issue = IssueDownload.loadIssueFromDB(issueId);

			Log.v(LOG_TAG, "issue after load from db = " + issue);
        
			StatsCollector releaseStats = GalteRoApplication.getStatsCollectorInstance();
			// The loaded issue is used without a null check, so the database load must find it.
			releaseStats.setPrinterId(issue.getPrinterId());
			releaseStats.setPublisherId(issue.getPublisherId());
			releaseStats.setIssueId(issue.getIssueId());
			
			left = issue.getLeftAddon() != null;
			rightToLeft = issue.isRightToLeft();
			// Needs issue set above, since favorites are sized from its page count.
			reloadFavorites();

			News news = News.getInstance();
			// Clears any icon left from a previously opened issue before the new one is fetched.
			news.setIssueNewsIcon(null);
			
			String newsText = issue.getNewsText();
			if ((newsText != null) && (!newsText.equals(""))) {
				news.setIssueNewsText(newsText);
			}

			String newsUrl = issue.getNewsUrl();
			if ((newsUrl != null) && (!newsUrl.equals(""))) {
				news.setIssueNewsUrl(newsUrl);
			}
			
			String newsIconUrl = issue.getNewsIconUrl();			
			// The icon is fetched only while connected; issue completion is then deferred to
			// checkIconDownloadCompleted. Otherwise completion is posted to loadHandler so
			// listeners run on the handler's thread rather than this background thread.
			if ((newsIconUrl != null) && (!newsIconUrl.equals("")) 
					&& (ConnectivityMon.getInstance().isConnected())) {
				news.setIssueNewsIconUrl(newsIconUrl);
				isIconLoadingPhase = true;
				iconGroup = multiLoader.download(newsIconUrl, true, -1);
				
			} else {
				loadHandler.post(new Runnable() {
					
					@Override
					public void run() {
						callIssueCompleted(issue);
					}
				});
			}
			
	        
		}

	};	

	
	/**
	 * MSG_ISSUERECEIVED is ignored and MSG_ISSUERECEIVEFAILED is only logged.
	 */
	protected Handler loadHandler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case IssueDownload.MSG_ISSUERECEIVED:
	            break;
	        case IssueDownload.MSG_ISSUERECEIVEFAILED:
	            Log.e("PageListDownloader.pagesLoadHandler", "Issue receive failed.");
	            break;
	        default:
	            super.handleMessage(msg);
	            break;
	        }
	    }
	};

	/**
	 * Passes the orientation flag from loadIssue to each listener.
	 */
	private void callIssueCompleted(Issue issue) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; ++i) {
				listeners.get(i).onIssueCompleted(issue, issueIdAdjustedByOrientation);
			}
		}
	}

	/**
	 * Thumbnail callbacks fire only when PageData.full is false; loadPage and loadPageLeft create
	 * PageData with full set to true, so those calls lead to page callbacks.
	 */
	private void callThumbCompleted(Page page, int direction) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; ++i) {
				listeners.get(i).onThumbCompleted(page, direction);
			}
		}
	}

	private void callPageCompleted(Page page, int direction) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; ++i) {
				listeners.get(i).onPageCompleted(page, direction);
			}
		}
	}

	private void callThumbLeftCompleted(Page page) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; ++i) {
				listeners.get(i).onThumbLeftCompleted(page);
			}
		}
	}

	private void callPageLeftCompleted(Page page) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; ++i) {
				listeners.get(i).onPageLeftCompleted(page);
			}
		}
	}

	
	public boolean isLeft() {
		return left;
	}
	
	public void resetLeftFlag() {
		left = false;
	}

	public boolean isRightToLeft() {
		return rightToLeft;
	}

	/**
	 * Index -1 addresses the left addon page; other indexes outside the favorites array are
	 * ignored. Requires the issue to be loaded so favorites is not null.
	 */
	public void setFavorite(int issuePageIndex, boolean value) { 
		if (issuePageIndex == -1) {
			leftFavorite = value;
		} else if ((issuePageIndex >= 0) && (issuePageIndex < favorites.length)) {
			favorites[issuePageIndex] = value;
		}
	}
	
	/**
	 * Listeners are cleared first so nothing is reported afterwards; then link loaders are
	 * detached, interstitial loaders stopped and every tracked group removed from the shared
	 * downloader. Any throwable in that loop is swallowed so both maps are still cleared.
	 */
	public void stopPagesLoad() {
		if (listeners != null) {
			listeners.clear();
		}
		try {
			for (int i = 0; i < mPageIdToPageLoadMap.size(); ++i) {
				PageLoadInfo pli = mPageIdToPageLoadMap.valueAt(i);
				if (pli != null) {
					if (pli.mLinksLoader != null) {
						pli.mLinksLoader.removeListener(this);
					}
					if (pli.mInterstitialLoader != null) {
						 pli.mInterstitialLoader.stop();
					}
				}
			}
			
			for (int i = 0; i < mGroupIdToPageIdMap.size(); ++i) {
				multiLoader.removeGroup(mGroupIdToPageIdMap.keyAt(i));
			}
		} catch (Throwable e) {
			
		}
		
		mGroupIdToPageIdMap.clear();
		mPageIdToPageLoadMap.clear();
	}

	/**
	 * A failed download takes the same path as a successful one, so the page is still marked
	 * image-complete and reported. The icon check runs first; the icon group is not in the group
	 * map, so onDownloadCompletion then ignores it.
	 */
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		checkIconDownloadCompleted(dsi, false);
		onDownloadCompletion(dsi, false);
	}

	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		checkIconDownloadCompleted(dsi, true);
		onDownloadCompletion(dsi, true);
	}

	/**
	 * Link type 19 or 12 marks the page for required reload, but only if the image has already
	 * arrived and mPage exists. Null links still set the links flag, so a failed links load does
	 * not block the page.
	 */
	public void onLinksLoaded(int pageId, List<Link> links, boolean isRightToLeft) {
		PageLoadInfo pli = mPageIdToPageLoadMap.get(pageId);
		if (pli == null) {
			Log.w("PageListDownloader", "Error in onLinksLoaded(...) - no PageLoadInfo element for completed download");
		} else {
			if (links != null && pli != null && pli.mPage != null) {
				for (Link link : links) {
					if (link.getType() == 19 || link.getType() == 12)
						pli.mPage.setRequiredReload(true);
				}
			}
			pli.mLinksLoadComplete = true;
			LinkDownloader linkDownloader = pli.mLinksLoader;
			if (linkDownloader != null) {
				linkDownloader.removeListener(this);
			}	
			Link.adjustPageLinksByIssue(links, issue);
			pli.mLinks = links;
			verifyPageCompletionbyLinksAndInterstitials(pli, pageId);
		}
	}

	/**
	 * Treated as a load with no links, so the page can still complete.
	 */
	public void onLinksLoadFails(int pageId) {
		onLinksLoaded(pageId, null, false);
	}

	public void onNoSDCardListener() {

	}

	/**
	 * Groups not in the map, such as the icon or other users of the shared downloader, are
	 * ignored. A Page is built from the issue's metadata for the left addon or the indexed page,
	 * and the local file name is stored as large or small according to the full flag.
	 */
	private void onDownloadCompletion(ParallelDownloader.DownloadStreamInfo dsi, boolean isImageLoaded) {
		if (mGroupIdToPageIdMap.indexOfKey(dsi.groupId) < 0) {
			return;
		}
			
		PageData pageData = (PageData)dsi.user;
		String fileName = dsi.local;

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager()
			.getDefaultDisplay().getMetrics(metrics);
	
		boolean fullImage = pageData.isFull();
			
		Page page = null;
		if (pageData.isLeft()) {
			Issue.Page p = issue.getLeftAddon();
			page = new Page(issue.getIssueId(), p.getId(), p.getSequentialPage(), 
					p.getPageName());
			page.setLargeUrl(p.getIPhoneImageUrl());
			page.setSmallUrl(p.getPageThumbUrl());
			page.setPdfUrl(p.getPagePdfUrl());
			page.setLargeViewHeight(p.getPageHeight());
			page.setLargeViewWidth(p.getPageWidth());
			page.setContentType(p.getContentType());
			page.setFavorite(leftFavorite);
		} else {
			Issue.Page p = issue.getPageAt(pageData.getIndex());
			page = new Page(issue.getIssueId(), p.getId(), p.getSequentialPage(),
					p.getPageName());
			page.setLargeUrl(p.getIPhoneImageUrl());
			page.setSmallUrl(p.getPageThumbUrl());
			page.setPdfUrl(p.getPagePdfUrl());
			page.setLargeViewHeight(p.getPageHeight());
			page.setLargeViewWidth(p.getPageWidth());
			page.setContentType(p.getContentType());
			page.setFavorite(favorites[pageData.getIndex()]);			
		}
		// The number is the page index, -1 for the left addon page.
		page.setNumber(pageData.getIndex());

		if (fullImage) {
			page.setLargeFileName(fileName);
		} else {
			page.setSmallFileName(fileName);
		}
		
		// Starts true and is cleared while links or interstitials are pending; in that case the
		// later links or interstitial callback reports the page through
		// verifyPageCompletionbyLinksAndInterstitials.
		boolean pageLoadCompleted = true;
		PageLoadInfo pli = null;

		if (mGroupIdToPageIdMap.indexOfKey(dsi.groupId) >= 0) {
			int pageId = mGroupIdToPageIdMap.get(dsi.groupId);
			pli = mPageIdToPageLoadMap.get(pageId);
			
			if (pli != null) {
				pli.mPage = page;
				pli.mPageLoadComplete = true;
				pli.mPageData = pageData;  
								
				if (pli.mInterstitialLoadComplete) {
					pli.mPage.setInterstitial(pli.mInterstitial);
				} else {
					pageLoadCompleted = false;
				}
				
				if (!pli.mPageLoadComplete) {
					pageLoadCompleted = false;
				}
				
				if (pli.mLinksLoadComplete) {
					pli.mPage.setLinks(pli.mLinks);
				} else {
					pageLoadCompleted = false;
				}
				
				// Both entries are removed so later callbacks for this page or group find nothing
				// to do.
				if (pageLoadCompleted) {
					mPageIdToPageLoadMap.delete(pageId);
					mGroupIdToPageIdMap.delete(dsi.groupId);		
				}
			}
		}
		
		// pli is null when the page entry was already dropped; callPageLoadComplition then does
		// nothing.
		if (pageLoadCompleted) {
			callPageLoadComplition(pli);
		}
	}
	
	/**
	 * Chooses the callback from the full and left flags: full left goes to onPageLeftCompleted,
	 * full indexed to onPageCompleted with its direction.
	 */
	private void callPageLoadComplition(PageLoadInfo pli) {
		if ((pli != null) && (pli.mPageData != null)) {
			PageData pageData = pli.mPageData;
			if (pageData.isFull()) {
				if (pageData.isLeft()) {
					callPageLeftCompleted(pli.mPage);
				} else {
					callPageCompleted(pli.mPage, pageData.getDirection());
				}
			} else {
				if (pageData.isLeft()) {
					callThumbLeftCompleted(pli.mPage);
				} else {
					callThumbCompleted(pli.mPage, pageData.getDirection());
				}
			}
		}
	}
	
	/**
	 * Called when links or interstitials finish; it reports only if the image has also arrived,
	 * because mPage and mPageData are set only then.
	 */
	private void verifyPageCompletionbyLinksAndInterstitials(PageLoadInfo pli, int pageId) {
		if (pli.mLinksLoadComplete && pli.mPageLoadComplete &&
				pli.mInterstitialLoadComplete) {
			Log.d("PageListDownloader", "Page image, links and interstitials completed!");
			pli.mPage.setLinks(pli.mLinks);
			pli.mPage.setInterstitial(pli.mInterstitial);
			PageData pageData = pli.mPageData;
			boolean fullImage = pageData.isFull();
			if (fullImage) {
				if (pageData.isLeft()) {
					callPageLeftCompleted(pli.mPage);
				} else {
					callPageCompleted(pli.mPage, pageData.getDirection());
				}
			} else {
				if (pageData.isLeft()) {
					callThumbLeftCompleted(pli.mPage);
				} else {
					callThumbCompleted(pli.mPage, pageData.getDirection());
				}
			}
			mPageIdToPageLoadMap.remove(pageId);
		}
	}
	
	public Issue getIssue() {
		return issue;
	}

	/**
	 * Rebuilds the flags from favorites rows matching the issue's magazine and issue ids; pagenum
	 * -1 sets leftFavorite, any other value indexes the array. Any exception, including a page
	 * number out of range, is logged and leaves the remaining flags false.
	 */
	protected void reloadFavorites() {
		favorites = new boolean[issue.getPagesSize()];
		
		Arrays.fill(favorites, false);

		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		try {
			Cursor cursor = db.query("favorites", new String[] {"pagenum"},
					"mid=" + issue.getMagazineId() + " and issueid=" + issue.getIssueId(), 
					null, null, null, "issueid,pagenum ASC");
			while(cursor.moveToNext()) {
				int number = cursor.getInt(0);
				if (number == -1) {
					leftFavorite = true;
				} else {
					favorites[number] = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Can't load list of favorite. ERROR: " + e.getMessage());
		}
	}
	
	/**
	 * Acts only during the icon phase and only for iconGroup. On success the file is decoded into
	 * the news icon and then deleted; on failure the icon stays null. Either way the phase ends
	 * and listeners hear the issue is complete, on the downloader's callback thread.
	 */
	private void checkIconDownloadCompleted(ParallelDownloader.DownloadStreamInfo dsi, boolean success) {
		if (isIconLoadingPhase && (dsi.groupId == iconGroup)) {
			if (success) {
				Bitmap iconImage = BitmapFactory.decodeFile(dsi.local);
				if (iconImage != null) {
					News.getInstance().setIssueNewsIcon(iconImage);
				}
				
				(new File(dsi.local)).delete();
			}
			isIconLoadingPhase = false;
			
			
			callIssueCompleted(issue);
		}
		
	
	}
}
