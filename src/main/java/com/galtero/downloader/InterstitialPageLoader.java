/*
 * Loads an interstitial page for a parent page. The constructor picks the first page of type
 * "Android" from the given array and skips the work if an earlier failure for that issue, parent
 * page and type is on record. Otherwise it starts the image download through the shared
 * ParallelDownloader. When that download group completes, the links are requested through a
 * LinkDownloader. On link success a Page is built from the source page, the image file and the
 * links, and the failure record is deleted. An image or link failure records itself in the
 * "interstitials" table instead. Finishing paths report through onInterstitialPageLoadSuccess,
 * with a null page unless the links loaded.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;

import java.io.File;
import java.util.List;

public class InterstitialPageLoader implements ILinkLoadListener, IOnDownloadCompleteListener {
	private final String LOG_TAG = getClass().getName().toString();
	private String imageFN;
	private LinkDownloader ld;
	private ParallelDownloader pd;
	private IOnInterstitialPageLoadListener listener;
	private com.galtero.structure.Page result;
	/**
	 * Id of the image download group while it is pending, and -1 when there is none. stop() and
	 * both download callbacks check this value before acting on a group.
	 */
	private int interstitialImageLoadGroup = -1;
	/**
	 * The parent page id keys the failure table and is what the listener receives. The links, by
	 * contrast, are loaded for androidSource's own id.
	 */
	private int parentPageId;
	private int issueId;
	private Issue.Page androidSource;
	private int mediaProcMode;
	private boolean isRTL;
	
    public InterstitialPageLoader(int issueId, int pageId, boolean isRTL, int mediaProcMode, Issue.Page[] pa, IOnInterstitialPageLoadListener listener) {
    	this.listener = listener;
    	this.parentPageId = pageId;
    	this.issueId = issueId;
    	this.isRTL = isRTL;
    	this.mediaProcMode = mediaProcMode;
    	// to do choose proper Android page
    	boolean androidFound = false;
    	int androidIndex = -1;
    	// The pa != null test in the loop condition makes a null array behave like an empty one,
    	// so the not-found branch reports completion with a null result.
    	for(int i=0; pa != null && i<pa.length; i++) {
    		if(pa[i].getPageType().equals("Android")) {
    			androidFound = true;
    			androidIndex = i;
    			break;
    		}
    	}
    	if(!androidFound) {
    		callCompletionListeners();
    		return;
    	} else {
    		androidSource = pa[androidIndex];
    		// A recorded failure short-circuits the load, so the page is not fetched again until
    		// removeFailedInterstitial or clearIssueInterstitialFailingFlags deletes its row.
    		if(isInterstitialLoadingFailed(issueId, pageId, androidSource.getPageType())) {
    			Log.d("InterstitialPageLoader", "Previous interstitial loading failed for page id "+pageId);
    			callCompletionListeners();
    			return;
    		}
    	}
    	// Both listeners are registered before the download starts. The group id that download()
    	// returns is kept so that callbacks from the shared downloader, which arrive for other
    	// groups too, can be filtered.
    	pd = GalteRoApplication.getParallelDownloaderInstance();
		pd.addListener(this);
		
		ld = new LinkDownloader(issueId, mediaProcMode);
		ld.addListener(this);
		
		interstitialImageLoadGroup = pd.download(androidSource.getPageUrl(), true, issueId);
    }

    /**
     * Detaches from both downloaders and cancels the image group if it is still pending. The
     * listener is not notified, and afterwards the object holds no downloader references.
     */
    public void stop() {
    	if(pd != null) {
    		pd.removeListener(this);
    		if(interstitialImageLoadGroup != -1) {
    			pd.removeGroup(interstitialImageLoadGroup);
    			interstitialImageLoadGroup = -1;
    		}
    	}
    	if(ld != null) {
    		ld.removeListener(this);
    	}
    	pd = null;
    	ld = null;
    }
    
    // links are loaded for interstitial page
	@Override
	public void onLinksLoaded(int pageId, List<Link> linkList, boolean isRight) {
		// The load is over, so this object unsubscribes. The page built below takes
		// androidSource's id, sequential number and name, with the downloaded file as its large
		// image.
		pd.removeListener(this);
		ld.removeListener(this);

		
		result = new com.galtero.structure.Page(
				issueId, 
				androidSource.getId(),
				androidSource.getSequentialPage(),
				androidSource.getPageName());
		result.setLargeUrl(androidSource.getPageUrl());
		result.setLargeFileName(imageFN);
		
		result.setLinks(linkList);

		// remove interstitial page from un-loaded
		removeFailedInterstitial(issueId, parentPageId, androidSource.getPageType());
		
		callCompletionListeners();
		
		
	}

	// page image and links loading fails
	@Override
	public void onLinksLoadFails(int pageId) {
		
		// register interstitial load fail
		setFailedInterstitial(issueId, parentPageId, androidSource.getPageType());
		// remove image
		if(imageFN!=null) {
			File f = new File(imageFN);
			f.delete();
			imageFN = null;
		}
		Log.d("InterstitialPageLoader", "Links load fails for page id "+parentPageId);
		
		callCompletionListeners();

	}

	// parallel downloader event 2
	@Override
	public void onErrorDownloadListener(
			ParallelDownloader.DownloadStreamInfo dsi) {
		// Only the group started by the constructor is handled. The id is reset to -1 first, so a
		// second event for the same group is ignored.
		if(interstitialImageLoadGroup == dsi.groupId) {
			Log.d("InterstitialPageLoader", "Image load fails for page id "+parentPageId);
			interstitialImageLoadGroup = -1;
			// register interstitial load fail
			
			setFailedInterstitial(issueId, parentPageId, androidSource.getPageType());
			
			callCompletionListeners();
		}
	}

	// parallel downloader event 3
	@Override
	public void onNoSDCardListener() {
		// nothing to do
	}

	// parallel downloader event 4
	@Override
	public void onDownloadCompleteListener(
			ParallelDownloader.DownloadStreamInfo dsi) {
		// imageFN becomes the local path reported by the downloader. The links are then requested
		// for the source page id, and either onLinksLoaded or onLinksLoadFails ends the load.
		if(interstitialImageLoadGroup == dsi.groupId) {
			interstitialImageLoadGroup = -1;
			imageFN = dsi.local;
			Log.d("InterstitialPageLoader", "Image ok for page id "+parentPageId);
			// try to load links for page
			ld.start(androidSource.getId(), isRTL, 0);
		}
	}
    
	/**
	 * Reports to the single listener, if one is set. result is null on every path except
	 * onLinksLoaded.
	 */
	private void callCompletionListeners() {
		if(listener != null )
			listener.onInterstitialPageLoadSuccess(parentPageId, result);
	}
	
	/**
	 * Called when the loader finishes, on failure as well as success despite the name. A null page
	 * means no interstitial is available.
	 */
	public static interface IOnInterstitialPageLoadListener {
		public void onInterstitialPageLoadSuccess(int parentPageId, Page result);
	}
	

	/*
	 * Functions for keeping interstitials, which fail to load.
	 * We will keep the list of pages to avoid loading them all over again
	 */
	public static boolean isInterstitialLoadingFailed(int issueId, int pageId, String pageType) {
		// Counts matching rows in "interstitials", and any count above zero means a failure is on
		// record. The issue and page ids are concatenated into the SQL, while the type goes
		// through a bound argument.
		boolean ret;
		SQLiteDatabase mDB = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor c = mDB.query("interstitials", new String[]{"count()"}, 
				"issueid="+issueId+" AND parentpage="+pageId+" AND type=?", 
				new String[]{String.valueOf(pageType)}, null, null, null);
		c.moveToFirst();
		int ct = c.getInt(0);
		c.close();
		if(ct>0)
			ret = true;
		else
			ret = false;
		return ret;
	}
	
	public static void setFailedInterstitial(int issueId, int pageId, String pageType) {
		SQLiteDatabase mDB = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		// Checking first keeps one row per issue, parent page and type. For example, two failures
		// for issue 5, page 3, type "Android" leave a single row.
		boolean isFailed = isInterstitialLoadingFailed(issueId, pageId, pageType);
		if(!isFailed) { // to avoid duplicates
			ContentValues cv = new ContentValues();
			cv.put("issueid", issueId);
			cv.put("parentpage", pageId);
			cv.put("type", pageType);
			mDB.insert("interstitials", null, cv);
		}
	}

	public static void removeFailedInterstitial(int issueId, int pageId, String pageType) {
		SQLiteDatabase mDB = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		mDB.delete("interstitials", 
				"issueid="+issueId+" AND parentpage="+pageId+" AND type=?", new String[]{String.valueOf(pageType)});
	}
	
	/**
	 * Drops every failure record of the issue, so each of its interstitials is attempted again on
	 * the next load.
	 */
	public static void clearIssueInterstitialFailingFlags(int issueId) {
		SQLiteDatabase mDB = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		mDB.delete("interstitials", 
				"issueid="+issueId, null);
	}

}
