/*
 * Downloads whole issues, either one issue or a pair of linked issues, for offline reading on a
 * background looper thread, and keeps the progress in the database tables fullissuequeue,
 * fullissues and fullissuepages. A request enters through fullDownload. Then loadIssueWithAuth
 * either starts a DBIssueLoader at once or first waits for AuthorizationProcessor to supply a
 * cookie, and DBIssueLoader posts the Issue array to the local handler as message 16.
 * handleMessage builds a PageLoadInfo per page from what is already cached, gives the missing
 * image, thumb, PDF and interstitial URLs to ParallelDownloader as one group, and starts a
 * LinkGroupLoader per issue. Download and link callbacks mark page parts loaded; each completed
 * page is written to fullissuepages and counted, and when the count reaches the page-table size
 * the issue moves to fullissues and the next queued issue starts.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton HandlerThread that owns one download at a time. The state in the fields below always
 * describes the issue or issue pair in mIssueData; callbacks from ParallelDownloader and
 * LinkGroupLoader update it, and progress goes to the caller's Handler registered in mHandlers.
 */
public class FullIssueDownloadProcessor extends HandlerThread implements Handler.Callback , IOnOfflineSearchDataLoadCompleted,
			IOnDownloadCompleteListener, LinkGroupLoader.IOnLinkGroupLoadListener, AuthorizationProcessor.IOnAuthPreferencesLoadListener 
{
	/**
	 * Gates only the verbose logs in printKeys and initPageLoadArray; the other log calls in this
	 * class always run.
	 */
	private static final boolean DEBUG = true;
	
	private static final String LOG_TAG = "FullIssueDownloadProcessor";

	/**
	 * Created by getInstance and cleared by stopFullDownloader, so the next getInstance after a
	 * stop builds and starts a new thread.
	 */
	private static FullIssueDownloadProcessor mInstance = null;
	/**
	 * Built in onLooperPrepared on this thread's looper, so it is null until the thread has
	 * started its loop; DBIssueLoader posts message 16 through it.
	 */
	private Handler mLocalHandler;
	/**
	 * Set by stopFullDownloader; once true, handleMessage returns false for every message, and
	 * message 16 checks it again before starting any download.
	 */
	private boolean mStop;
	/**
	 * Issue id to the caller's Handler that receives the MSG_ constants. Entries are removed when
	 * an issue completes, when authorization fails, or on stop.
	 */
	private HashMap<Integer,Handler> mHandlers = new HashMap<Integer,Handler>();

	/**
	 * The issue, or the pair, now being downloaded. Index 0 is the main issue: its id keys the
	 * progress messages and the fullissuequeue row. loadNextIssue sets it to null when the queue
	 * is empty.
	 */
	private Issue mIssueData[] = null;
	
	private ParallelDownloader mTD = ParallelDownloader.getInstance();
	
	/**
	 * Id returned by downloadGroupPersistently for the current download group; 0 means no group,
	 * and both ParallelDownloader callbacks ignore any other group id.
	 */
	private int mCurrentGroup = 0;

	/**
	 * Sent when an issue is done: with the issue id as obj from fullDownload, or with the issue id
	 * in arg1 after a download.
	 */
	public static final int MSG_FULLISSUELOADED = 111;
	public static final int MSG_ISSUEQUEUED = 112;
	public static final int MSG_ISSUESTARTED = 113;
	/**
	 * arg1 is the main issue id and arg2 the running count of completed pages.
	 */
	public static final int MSG_ISSUEPAGELOADED = 114;
	
	
	/**
	 * Pages counted as complete for the current issue or pair, including pages that were already
	 * complete when the download started; increasePageCount compares it with the combined
	 * page-table size.
	 */
	int mCurrentPageCount;
	
	/**
	 * When true, a page's links count only once their media is permanently stored, page ids are
	 * queued for link loading, and LinkGroupLoader runs in PERMANENTLYLOAD mode instead of VERIFY.
	 * PageLoadInfo reads it in its constructor, so it has to be set before initPageLoadArray.
	 */
	private boolean mIsLoadMediaForIssue = true;
	
	/**
	 * Outer key is the issue id. The inner table is keyed 0..n-1 for regular pages, then the left
	 * addon, then the right addon. Because the keys run from 0 with no gaps, keyAt(i) == i and
	 * valueAt(i) is the entry for table index i. It is rebuilt for each issue that starts.
	 */
	private SparseArray<SparseArray<PageLoadInfo>>pageLoadInfoArray = null;
	/**
	 * Media flag per issue id, from the request or from the queue row; message 16 reads it and
	 * then deletes it.
	 */
	private SparseBooleanArray mMediaLoadFlags = new SparseBooleanArray();
	
	/**
	 * Maps each pending page image, thumb and PDF URL to its table index. A URL shared by two
	 * pages is stored twice, and each completion or error removes one copy.
	 */
	private DuplicateKeysMap mPageIndexMap =  new DuplicateKeysMap();
	/**
	 * Same URLs mapped to their issue id; entries are added and removed together with
	 * mPageIndexMap so the two maps stay in step.
	 */
	private DuplicateKeysMap mIssueIdMap =  new DuplicateKeysMap();
	/**
	 * True once every LinkGroupLoader of the current issue has reported completion. volatile, so a
	 * write made on one thread is seen by reads on another.
	 */
	private volatile boolean mIsLinksLoadCompleted = false;
	
	/**
	 * Set to "coupon=<id>" or "reader_id=<id>" from the authorization preferences and passed to
	 * the keyword and link loaders. moveFromQueueToCompleted clears it.
	 */
	private String mCookieString;
	private HashMap<String, Integer> urlOverlapMap = new HashMap<String, Integer>();
	
	/**
	 * One loader per entry of mIssueData, in the same order. onLinksLoadCompleted nulls each entry
	 * as it finishes and drops the array once all are null; stopFullDownloader stops and drops
	 * them.
	 */
	private LinkGroupLoader[] mLinkLoader;
	
	private AuthorizationProcessor mAuthProcessor;
	
	/**
	 * Row returned by getFullIssueIDs. numpages counts regular pages only, without addons, and
	 * coverfilename is the cached file of page 0's image, or null when that image is not cached.
	 */
	public class FullIssueInfo
	{
		public int id;
		public int numpages;
		public String name;
		public String coverfilename;
		public FullIssueInfo(int issueId)
		{
			id = issueId;
		}
	}
	
	/**
	 * Result of getFullIssueLoadInfo: whether a fullissues row exists and whether its interstitial
	 * column is nonzero.
	 */
	public static class FullIssueLoadingInfo
	{
		public boolean isLoad = false;
		public boolean isCoverInterstitialShown = false;
	}
	
	/**
	 * Copy of a fullissuequeue row; -1 in any field means it was not filled from the database.
	 */
	public class IssueQueueInfo
	{
		public int id = -1;
		public int startPage = -1;
		public int numPages = -1;
		public void reset()
		{
			id = -1;
			startPage = -1;
			numPages = -1;
		}
	}
	
	// List-backed map that allows the same key (URL) to be stored more than once
	private static class DuplicateKeysMap
	{	
		/**
		 * Two parallel lists: keys.get(i) belongs with values.get(i), and every put, remove and
		 * clear changes both together.
		 */
		private ArrayList<String> keys = new ArrayList<String>();
		private ArrayList<Integer> values = new ArrayList<Integer>();
		
		
		public DuplicateKeysMap() {
			keys = new ArrayList<String>();
			values = new ArrayList<Integer>();
		}
		
		public void put(String k, Integer o)
		{
			keys.add(k);
			values.add(o);
		}
		
		public void printKeys()
		{
			for (int i = 0; i < keys.size(); i++)
			{
				if (DEBUG)
					Log.v(LOG_TAG, " key at "+ i + " = "+ keys.get(i) + "  value at " + i + 
						" = " + values.get(i));
			}
		}
		
		/**
		 * Returns the values of all entries whose key equals k, in insertion order, or an empty
		 * array when there are none; callers test length rather than null.
		 */
		public Integer[] containsKey(String k)
		{
			ArrayList<Integer> positions = new ArrayList<Integer>();
			for (int i = 0; i < keys.size(); i++)
			{
				if (keys.get(i).equals(k))
				{
					positions.add(values.get(i));
				} 
			}
			Integer[] arr = new Integer[positions.size()];
			positions.toArray(arr);
			return arr;
		}
		
		/**
		 * Removes only the first matching pair and returns its former index, or size() when
		 * nothing matched. For a URL stored twice, each call drops one copy.
		 */
		public int remove(String k)
		{
			int i = 0;
			for (i = 0; i < keys.size(); i++)
			{
				if (keys.get(i).equals(k))
				{
					keys.remove(i);
					values.remove(i);
					break;
				}
			}
			return i;
		}

		/**
		 * Value of the first match, or -1 when absent. Because remove also acts on the first
		 * match, repeated keys are consumed in insertion order.
		 */
		public int get(String k)
		{
			int ret = -1;
			for (int i = 0; i < keys.size(); i++)
			{
				if (keys.get(i).equals(k))
				{
					ret = values.get(i);
					break;
				}
			}
			return ret;
		}
		
		public int size()
		{
			return keys.size();
		}
		
		public void clear()
		{
			keys.clear();
			values.clear();
		}
	}
	
	/**
	 * Load state of one page table entry, tracked as five flags: image, thumb, PDF, interstitial
	 * and links. The constructor sets them from what the file cache and LinkDB already hold, and
	 * the download callbacks set them as parts arrive.
	 */
	private class PageLoadInfo
	{
		private int issueId;
		
		private String mPageImageUrl;
		private String mThumbUrl;
		private String mPDFUrl;
		private boolean mIsInterstitialsLoad;
		private boolean mIsPDFLoad;
		private boolean mIsThumbLoad;
		private boolean mIsImageLoad;
		private boolean mIsLinksLoad;
		private int mPageId;
		private String mInterstitialImage;
		
		private int mInterstitialLinkId;
		
		public int getPageId()
		{
			return mPageId;
		}
		
		/**
		 * True when all three page files are present. If any is missing, handleMessage requests
		 * all three URLs again.
		 */
		public boolean isPageImagesLoad()
		{
			return mIsImageLoad&&mIsThumbLoad&&mIsPDFLoad;
		}
		
		public void setPageImageLoad()
		{
			mIsImageLoad = true;
		}
		
		/**
		 * A file counts as loaded only when the cache knows it and its persistent flag is set; a
		 * temporary cache entry does not count.
		 */
		private void verifyThatPageImageLoad()
		{
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(mPageImageUrl);
			mIsImageLoad =  (fi != null)&&(fi.getPersistentCacheFlag());	
	
		}
		
		/**
		 * Links count as loaded when LinkDB holds a list for the page id. With media loading on,
		 * mediaFilesLoad must also report the linked media as permanently loaded.
		 */
		private void verifyThatLinksLoad()
		{
			List<Link> links = LinkDB.checkLinkDB(mPageId);
			mIsLinksLoad = (links != null);
		
			if (mIsLoadMediaForIssue)
			{
				mIsLinksLoad = mIsLinksLoad&&(LinkDownloader.mediaFilesLoad(issueId, links, LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD));
			} 
		}
		
		public void setLinksListLoad()
		{
			mIsLinksLoad = true;
		}
		
		/**
		 * Tracks only the first interstitial of type "Android" whose loading is not recorded as
		 * failed. Its URL and link id are stored, and it counts as loaded when the image is
		 * persistently cached and its links are in LinkDB. Example: for [Android(failed), Android]
		 * the second one is tracked. A page with none qualifying starts as loaded.
		 */
		private void verifyInterstitials(Issue.Page[] ints)
		{
			FileCache pstCache = GalteRoApplication.getInstance().getFileCacheInstance();
			mIsInterstitialsLoad = true;
			
			mInterstitialImage = null;
			mInterstitialLinkId = -1;
			if (ints != null) {
				for (int i = 0; i < ints.length; i++) {
					String currPageType = ints[i].getPageType();
					if (currPageType.equals("Android"))
					{
						if (!InterstitialPageLoader.isInterstitialLoadingFailed(issueId, mPageId, ints[i].getPageType()))
						{
							mIsInterstitialsLoad = false;
							mInterstitialImage = ints[i].getPageUrl();
							mInterstitialLinkId = ints[i].getId();

							FileCache.CachedFileInfo fi = pstCache.checkFile(mInterstitialImage);
							
							
							if( ((fi != null)&&(fi.getPersistentCacheFlag())) &&  (LinkDB.checkLinkDB(mInterstitialLinkId) != null)) 
							{
								mIsInterstitialsLoad = true;
							}
							return;
						}
					}
				}
			}
			
		}

		public String getInterstitialImageUrls()
		{
			return mInterstitialImage;
		}

		/**
		 * -1 means no interstitial is tracked, so no id matches.
		 */
		public boolean containsInterstitialId(int pageId)
		{
			return (mInterstitialLinkId != -1)&&(mInterstitialLinkId == pageId);
		}
		
		/**
		 * Rechecks the stored image URL together with the given link id, so the interstitial needs
		 * both its image and its links.
		 */
		public void setInterstitialIdLoad(int pageId, String interstitialType)
		{
			checkInterstitial(mInterstitialImage, pageId, interstitialType);	
		}
		
		/**
		 * Marks the interstitial loaded when the URL is persistently cached and either the link id
		 * is -1 or LinkDB holds its links, or when its loading is recorded as failed. It only ever
		 * sets the flag to true.
		 */
		private void checkInterstitial( String url, int interstitialPageId, String interstitialType ) {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(url);
			if ( 
				 ((url != null) && ((fi != null)&&(fi.getPersistentCacheFlag())) && 
				 ((interstitialPageId == -1)||
				  ( (interstitialPageId != -1) && (LinkDB.checkLinkDB(interstitialPageId) != null) ))
				) 
				|| InterstitialPageLoader.isInterstitialLoadingFailed(issueId, mPageId, interstitialType)
			   )
			{	    
				mIsInterstitialsLoad = true;			
			}
		}
		
		public boolean containsInterstitialUrl(String url)
		{
			return (mInterstitialImage == null)?false:mInterstitialImage.equals(url);
		}

		/**
		 * Uses the stored link id, so an arriving image completes the interstitial only if its
		 * links are already stored.
		 */
		public void setInterstitialUrlLoad(String url, String interstitialType)
		{
			checkInterstitial(url, mInterstitialLinkId, interstitialType);	
		}
		

		public boolean isInterstitialLoad() {
			
			return mIsInterstitialsLoad;
		}

		
		/**
		 * The test every callback applies before a page is written to fullissuepages and counted.
		 * The links flag is required even without media loading; in that case LinkDB only has to
		 * hold the list.
		 */
		public boolean isPageWithMediaFullyLoaded()
		{
			return mIsImageLoad&&mIsThumbLoad&&mIsPDFLoad&&mIsInterstitialsLoad&&mIsLinksLoad;			
		}

		public boolean hasNoLinksLoad()
		{
			return !mIsLinksLoad;
		}
		
		
		public String getPDFUrl()
		{
			return mPDFUrl;
		}

		public String getThumbUrl()
		{
			return mThumbUrl;
		}

		private void setThumbLoaded()
		{
			mIsThumbLoad = true;
		}

		private void setPDFLoaded()
		{
			mIsPDFLoad = true;
		}

		private void verifyPDFLoad()
		{
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(mPDFUrl);
			mIsPDFLoad =  (fi != null)&&(fi.getPersistentCacheFlag());	
		}

		private void verifyThumbLoad()
		{
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			FileCache.CachedFileInfo fi = pCache.checkFile(mThumbUrl);
			mIsThumbLoad =  (fi != null)&&(fi.getPersistentCacheFlag());	
		}

		/**
		 * All flags start false and the verify calls then read the cache and LinkDB. A page
		 * complete from an earlier run is therefore fully loaded at construction, and
		 * handleMessage counts it without downloading.
		 */
		public PageLoadInfo(int issueId, int pageId, 
							String pageUrl, String thumbUrl,
							String pdfUrl,Issue.Page[] ints)
		{
			this.issueId = issueId;
			
			mPageImageUrl = pageUrl;
			mThumbUrl = thumbUrl;
			mPDFUrl = pdfUrl;
			
			mIsInterstitialsLoad = false;
			mIsPDFLoad = false;
			mIsThumbLoad = false;
			mIsImageLoad = false;
			mIsLinksLoad = false;
			mPageId = pageId;
			
			mInterstitialImage = null;
			mInterstitialLinkId = -1;
			
			verifyThatPageImageLoad();
			verifyPDFLoad();
			verifyThumbLoad();
			verifyThatLinksLoad();
			verifyInterstitials(ints);
		}
		
		public String getPageImageUrl()
		{
			return mPageImageUrl;
		}

	}

	/**
	 * Starts the thread right away, so onLooperPrepared runs on the new thread and mLocalHandler
	 * exists only after that.
	 */
	private FullIssueDownloadProcessor()
	{
		super("FullIssueDownloadProcessor");
		start();
	}

	/**
	 * Returns the same instance until stopFullDownloader clears it.
	 */
	public static FullIssueDownloadProcessor getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new FullIssueDownloadProcessor();
		}
		return mInstance;
	}

	/**
	 * Binds the local handler to this thread's looper with this object as callback, so messages 16
	 * and 17 are handled on this thread.
	 */
	@Override
	protected void onLooperPrepared()
	{
		Looper ll = getLooper();

		mStop = false;
		
		mLocalHandler = new Handler(ll, this);
		super.onLooperPrepared();
	}

	/**
	 * Detaches from ParallelDownloader and removes the active group, stops each link loader while
	 * holding the array's lock, then quits the looper and drops all handlers. Queue rows stay in
	 * the database, so restart can continue them later.
	 */
	public void stopFullDownloader()
	{
		mTD.removeListener(this);
		if (mCurrentGroup != 0)
			mTD.removeGroup(mCurrentGroup);
		
		if (mLinkLoader != null) {
			synchronized (mLinkLoader) {
				for (int i = 0; i < mLinkLoader.length; i++) {
					if (mLinkLoader[i] != null) {
						mLinkLoader[i].removeListener(this);
						mLinkLoader[i].stop();
					}
				}
			}
			mLinkLoader = null;
		}
		mInstance = null;
		Looper lp = getLooper();
		if (lp != null)
		{
			lp.quit();
		}
		mStop = true;
		mHandlers.clear();
		mInstance = null;
	}

	/**
	 * The caller gets MSG_FULLISSUELOADED or MSG_ISSUEQUEUED, with the id as obj, when the issue
	 * is already finished or already queued. Otherwise its handler and media flag are recorded
	 * before loading starts, because message 16 reads both.
	 */
	public void fullDownload(int magid, int id, Handler parentHandler, boolean isMediaLoad)
	{
		if (isAlreadyLoaded(id))
		{
			// Issue already loaded
			parentHandler.obtainMessage(MSG_FULLISSUELOADED, id).sendToTarget();
		}
		else if (isAlreadyQueued(id, null))
		{
			// Issue already queued
			parentHandler.obtainMessage(MSG_ISSUEQUEUED,id).sendToTarget();
			
		}
		else
		{
			// Load issue
			Integer idi = new Integer(id);
			mHandlers.put(idi, parentHandler);
			
			mMediaLoadFlags.put(id, isMediaLoad);
			
			loadIssueWithAuth(magid, id);
		}
	}
	
	
	/**
	 * Looks up authorization for the issue first and falls back to the magazine's data. Without
	 * either, only an error is logged: nothing starts and the caller gets no message. Free issues
	 * go straight to a DBIssueLoader thread; protected ones wait for AuthorizationProcessor, whose
	 * callback starts the loader.
	 */
	private void loadIssueWithAuth(int magID, int id)
	{
		AuthorizationDB.AuthorizationData authD = 
			AuthorizationDB.checkAuthDB(0, id);
		
		if (authD == null)
			authD = AuthorizationDB.checkAuthDBForMagazineAuthData(magID);
		
		if (authD != null)
		{
			if (!authD.isAuthorizationRequired())
			{	
				new Thread(new DBIssueLoader(id)).start();
			} 
			else
			{
				mAuthProcessor = new AuthorizationProcessor(id, authD.getLogin(), authD.getPassword()); 
				mAuthProcessor.addListener(this);
				mAuthProcessor.start();
				
			}
		}
		else
		{
			Log.e(LOG_TAG, "Attempt to load non-authorized issue???");
		}
		
	}

	/**
	 * When the preferences have neither a coupon nor a reader, mCookieString keeps its earlier
	 * value. The issue is loaded after this either way.
	 */
	@Override
	public void onAuthPreferencesLoad(int issueId,
			AuthorizationProcessor.AuthorizationPreferences prefs)
	{
		mAuthProcessor.removeListener(this);
		
		if (prefs.hasCoupon())
			mCookieString = "coupon=" + prefs.getId();
		else if (prefs.hasReader())
			mCookieString = "reader_id=" + prefs.getId();
	
		
		new Thread(new DBIssueLoader(issueId)).start();
	}

	/**
	 * Drops the handler and media flag, so the caller receives no message for this issue; any
	 * queue row for it is left as it is.
	 */
	@Override
	public void onAuthPreferencesLoadFails(int issueId)
	{
		mAuthProcessor.removeListener(this);
		mMediaLoadFlags.delete(issueId);
		mHandlers.remove(issueId);
	}

	// Restarts the download for the issues which might have left queued
	public void restart(Handler handler)
	{
		// Registers the one handler for every queued issue id, then loadNextIssue starts the first
		// row that the queue query returns.
		IssueQueueInfo iqinfo[] = getQueuedIssuesInfo();
		
		if (iqinfo != null)
		{
			for (int i = 0; i < iqinfo.length; i++)
			{
				Integer idi = new Integer(iqinfo[i].id);
				mHandlers.put(idi, handler);

			}
			loadNextIssue();
		}
	}

	/**
	 * Returns null, not an empty array, when the queue has no rows.
	 */
	public IssueQueueInfo[] getQueuedIssuesInfo()
	{
		IssueQueueInfo result[] = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissuequeue", new String[]
		{ "issue_id", "startpage", "numpages" }, null, null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			int j = cc.getCount();
			if (j > 0)
			{
				result = new IssueQueueInfo[j];
				for (int i = 0; i < j; i++)
				{
					result[i] = new IssueQueueInfo();
					result[i].id = cc.getInt(0);
					result[i].startPage = cc.getInt(1);
					result[i].numPages = cc.getInt(2);

					cc.moveToNext();
				}
			}
			cc.close();
		}
		return result;
	}

	@Override
	public void  onNoSDCardListener()
	{
		
	}
	
	/**
	 * i is a position in the issue's page table. A key at or past the page count makes getPageAt
	 * throw, and the addon at that position is used instead.
	 */
	private Issue.Page getPageByTableIndex(int issueId, int i)
	{
		Issue.Page p = null;
		int issueIndex = 0;
		boolean f = false;
		// Finds the issue's position in mIssueData; if no entry matches, issueIndex stays 0, and
		// the assert below is checked only when assertions are enabled.
		for (int h = 0; h < mIssueData.length; h++)
		{
			if (issueId == mIssueData[h].getIssueId())
			{
				issueIndex = h;
				f = true;
				break;
			}
		}	
		assert f == true;
		
		// Example: with 10 pages and both addons, index 10 makes getPageAt throw and gives the
		// left addon; index 11 also throws, and since 11 > 10 the right addon is used. If there is
		// no left addon, index 10 gives the right addon, which matches initPageLoadArray's
		// numbering.
		int pageKey = pageLoadInfoArray.get(issueId).keyAt(i);
		if (pageKey >= 0)
		{
			try
			{	
				p = mIssueData[issueIndex].getPageAt(pageKey);	
			}	
			catch (Exception e)
			{
				p = mIssueData[issueIndex].getLeftAddon();
				if ((p == null) || (pageKey > mIssueData[issueIndex].getPagesSize()))
					p = mIssueData[issueIndex].getRightAddon();
			}
		}	
		else if (pageKey == -1)
		{
			p =	mIssueData[issueIndex].getLeftAddon();
		}	
		else if (pageKey == -2)
		{
			p =	mIssueData[issueIndex].getRightAddon();	
		}
		return p;
	}
	
	
	/**
	 * A failed page file has one copy of its URL removed from both maps and none of its flags set,
	 * so that page is not counted in this run. A failed interstitial is recorded as failed, which
	 * lets checkInterstitial mark it loaded, so its page can still complete.
	 */
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi)
	{
		if (dsi.groupId != mCurrentGroup)
			return;
		
		boolean f = false;
		
		if (mPageIndexMap.containsKey(dsi.url).length != 0)
		{
			assert(mIssueIdMap.containsKey(dsi.url).length !=0);
			int issueId = mIssueIdMap.get(dsi.url);
			int currentPageIndex = mPageIndexMap.get(dsi.url);
			mPageIndexMap.remove(dsi.url);
			mIssueIdMap.remove(dsi.url);
			
			Log.d(LOG_TAG, "Page image/PDF/thumb not loaded for page index "+currentPageIndex);
			Log.d(LOG_TAG, "Page name: '" + getPageByTableIndex(issueId,currentPageIndex).getPageName());
		} else
		{
			for (int j = 0; j < pageLoadInfoArray.size() && !f; j++)
			{
				SparseArray<PageLoadInfo> parr = pageLoadInfoArray.valueAt(j);
			    int issueId = pageLoadInfoArray.keyAt(j);
			
				for (int i = 0; i < parr.size(); i++)
				{
					PageLoadInfo info = parr.valueAt(i);
					if (info.containsInterstitialUrl(dsi.url))
					{
						Issue.Page ints[] = this.getPageByTableIndex(issueId, i).getInterstitials();
						for (int k = 0; k < ints.length; k++)
						{
							if (ints[k].getPageUrl().equals(dsi.url))
							{
								InterstitialPageLoader.setFailedInterstitial(issueId, info.getPageId(), ints[k].getPageType());
								info.setInterstitialIdLoad(ints[k].getId(), ints[k].getPageType());
								info.setInterstitialUrlLoad(dsi.url, ints[k].getPageType());
								break;
							}
						}
						if (info.isPageWithMediaFullyLoaded()) 
						{
							addPageToFullIssuePagesTable(issueId, i, this.getPageByTableIndex(issueId, i).getPageName());
							// Increase counter of loaded pages
							increasePageCount();   
						}
						f = true;
						break;
					}
				}
			}
			assert(f);
		}
		
		// With no page files pending and all links done, the processor moves on to the next queued
		// issue and detaches. The id is read before loadNextIssue because that call may set
		// mIssueData to null.
		if ((mPageIndexMap.size() == 0) && mIsLinksLoadCompleted)
		{
			Integer idi = new Integer(mIssueData[0].getIssueId());
			loadNextIssue();
			
			mHandlers.remove(idi);
			mTD.removeListener(this);
			mCurrentGroup = 0;
		}
	}
	
	/**
	 * Handles a finished URL in the current group. Page files are matched through the URL maps;
	 * otherwise the URL is looked up as a tracked interstitial image.
	 */
	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi)
	{
		if (dsi.groupId != mCurrentGroup)
			return;
		
		boolean f = false;
		
		if (dsi.groupId == mCurrentGroup)   // check download group
		{
			if (mPageIndexMap.containsKey(dsi.url).length !=0)
			{
				assert(mIssueIdMap.containsKey(dsi.url).length !=0);
				int issueId = mIssueIdMap.get(dsi.url);
				int currentPageIndex = mPageIndexMap.get(dsi.url); 
				
				Log.v(LOG_TAG," current page INDEX = "+currentPageIndex+"  url = "+dsi.url);
				// The index stored for the URL selects the page entry directly, since the inner
				// table's valueAt index equals the table index.
				PageLoadInfo pli = pageLoadInfoArray.get(issueId).valueAt(currentPageIndex);
				if (pli == null)
				{
					try
					{	
						pli = pageLoadInfoArray.get(issueId).valueAt(-1);
					}	
					catch (Exception e)
					{
						e.printStackTrace();
						pli = null;
					}	
					
					if (pli == null)	{
						try
						{	
							pli = pageLoadInfoArray.get(issueId).valueAt(-2);
						}	
						catch (Exception e)
						{
							e.printStackTrace();
							pli = null;
						}
					}
					
					if (pli == null)	{
						pli = pageLoadInfoArray.get(issueId).valueAt(1);
					}
				}
				// Only page image, thumb and PDF URLs reach this branch, so one of these three
				// flags is set; the URL's first map entries are then consumed.
				if (dsi.url.equals(pli.getPageImageUrl()))
				{
					pli.setPageImageLoad();
				}	
				else if (dsi.url.equals(pli.getThumbUrl()))
				{
					pli.setThumbLoaded();
				}	
				else if (dsi.url.equals(pli.getPDFUrl()))
				{
					pli.setPDFLoaded();
				}	
				int number = mPageIndexMap.get(dsi.url);
				mPageIndexMap.remove(dsi.url);
				mIssueIdMap.remove(dsi.url);
				
				// The page is written to fullissuepages and counted once this file makes all five
				// flags true.
				if(pli.isPageWithMediaFullyLoaded())
				{	
					Log.d(LOG_TAG," @@@@@@@@@@@@@@@@@@@@@  = isPageWithMediaFullyLoaded for i "+number+"  url = "+dsi.url);
					addPageToFullIssuePagesTable(issueId, currentPageIndex, this.getPageByTableIndex(issueId, currentPageIndex).getPageName());
					increasePageCount();
				}
			}	
			else
			{
				// The URL is not a pending page file, so it is matched against the interstitial
				// image tracked by each page; the first page that matches takes it.
				for (int j = 0; j < pageLoadInfoArray.size() && !f; j++)
				{
					SparseArray<PageLoadInfo> parr = pageLoadInfoArray.valueAt(j);
				    int issueId = pageLoadInfoArray.keyAt(j);
				
					for (int i = 0; i < parr.size(); i++)
					{
						PageLoadInfo pli = parr.valueAt(i);
						if (pli.containsInterstitialUrl(dsi.url))
						{
							// The image is in the cache before this message comes, so the interstitial's links may have counted the page already.
							boolean wasLoaded = pli.isPageWithMediaFullyLoaded();
							Issue.Page ints[] = this.getPageByTableIndex(issueId, i).getInterstitials();
							for (int k = 0; k < ints.length; k++)
							{
								if (ints[k].getPageUrl().equals(dsi.url))
								{
									pli.setInterstitialUrlLoad(dsi.url, ints[k].getPageType());
									break;
								}
							}
							if(!wasLoaded && pli.isPageWithMediaFullyLoaded())
							{
								Log.v(LOG_TAG, "  !!!!!!!!!!!!!!!!!!!!!!!!!   pli.isPageWithMediaFullyLoaded()");
								addPageToFullIssuePagesTable(issueId, i, this.getPageByTableIndex(issueId, i).getPageName());
								// Increase counter of loaded pages
								increasePageCount();
							}
							
							f = true;
							break;
						}
					}
				}
				assert(f);
			}	
		}	
	}

	/**
	 * Finds the page by id in every issue table and sets its links flag. The wasLoaded check keeps
	 * a page from being written and counted twice when its links arrive after it was already
	 * complete.
	 */
	@Override
	public void onNextPageLinksLoad(int pageId, List<Link> lst)
	{
		boolean f = false;
		for (int h = 0; h < pageLoadInfoArray.size(); h++)
		{
			SparseArray<PageLoadInfo> parr = pageLoadInfoArray.valueAt(h);
		    int iid = pageLoadInfoArray.keyAt(h);
			for (int i = 0, j = parr.size(); i < j; i++)
			{
				PageLoadInfo pli = parr.valueAt(i);
				if (pli.getPageId() == pageId)
				{
					boolean wasLoaded = pli.isPageWithMediaFullyLoaded();
					pli.setLinksListLoad();
					if (!wasLoaded && pli.isPageWithMediaFullyLoaded())
					{
						addPageToFullIssuePagesTable(iid, i, this.getPageByTableIndex(iid, i).getPageName());
						// Increase counter of loaded pages
						increasePageCount();
						
					}
					f = true;
					break;
				}
			}
			assert(f);
		}
	}

	/**
	 * Finds the page that tracks this interstitial link id. setInterstitialIdLoad also requires
	 * the interstitial image in the cache, so whichever of image or links arrives second completes
	 * the interstitial.
	 */
	@Override
	public void onNextInterstitialLinksLoad(boolean success, int intPageId,	List<Link> lst)
	{
		boolean f = false;
		for (int h = 0; h < pageLoadInfoArray.size(); h++)
		{
			SparseArray<PageLoadInfo> parr = pageLoadInfoArray.valueAt(h);
			int iid = pageLoadInfoArray.keyAt(h);
			for (int i = 0; i < parr.size(); i++)
			{
				PageLoadInfo pli = parr.valueAt(i);
				if (pli.containsInterstitialId(intPageId))
				{
					// Interstitial links are loaded again on a resume; a page counted already is not counted twice.
					boolean wasLoaded = pli.isPageWithMediaFullyLoaded();
					Issue.Page ints[] = this.getPageByTableIndex(pageLoadInfoArray.keyAt(h), i).getInterstitials();
					for (int k = 0; k < ints.length; k++)
					{
						if (ints[k].getId() == intPageId)
						{
							pli.setInterstitialIdLoad(intPageId, ints[k].getPageType());
							break;
						}
					}
					if (!wasLoaded && pli.isPageWithMediaFullyLoaded())
					{
						addPageToFullIssuePagesTable(iid, i, this.getPageByTableIndex(iid, i).getPageName());
						// Increase counter of loaded pages
						increasePageCount();
					}
					f = true;
					break;
				}
			}
			
			assert(f);
		}
	}
	
	/**
	 * Matches the finished loader by its position in mIssueData and releases it. The links are
	 * complete only when every slot is null: one slot for a single issue, both for a pair.
	 */
	@Override
	public void onLinksLoadCompleted(int issueId)
	{
		boolean f = false;
		for (int i = 0; i < mLinkLoader.length; i++) {
			if ((mIssueData != null) && (mIssueData[i] != null) && (mIssueData[i].getIssueId() == issueId))
			{
				mLinkLoader[i].removeListener(this);
				mLinkLoader[i] = null;
				f = true;
				break;
			}
		}
		assert(f);
		
		mIsLinksLoadCompleted = (mLinkLoader[0] == null);
		if (mLinkLoader.length == 2)
			mIsLinksLoadCompleted = mIsLinksLoadCompleted && (mLinkLoader[1] == null);
		
		if (mIsLinksLoadCompleted)
			mLinkLoader = null;
	}
	
	/**
	 * Each counted page first bumps the startpage column of the queue row, giving a progress mark
	 * that survives a restart, and then reports the new count. Example: a main issue with 20 pages
	 * and a left addon plus a second issue with 10 pages gives totalPages 21 + 10 = 31.
	 */
	private void increasePageCount() {
		Integer idi = new Integer(mIssueData[0].getIssueId());
		Handler h = mHandlers.get(idi);
		updateQueue();
		
		mCurrentPageCount++;
		if (h != null)
		{	
			h.obtainMessage(MSG_ISSUEPAGELOADED, mIssueData[0].getIssueId(), mCurrentPageCount).sendToTarget();
		}	

		Integer totalPages = pageLoadInfoArray.valueAt(0).size();
		if (pageLoadInfoArray.size() == 2)
			totalPages += pageLoadInfoArray.valueAt(1).size();
		
		
		// The table holds every page plus the addons of both issues.
		if(mCurrentPageCount >= totalPages)
		{	
			if (h != null)
			{
				h.obtainMessage(MSG_FULLISSUELOADED, mIssueData[0].getIssueId(), 0, null).sendToTarget();
				mHandlers.remove(idi);
			}

			moveFromQueueToCompleted();
			loadNextIssue();
			
			
			mTD.removeListener(this);
			mCurrentGroup = 0;
		}
	}

	/**
	 * Returns false when stopped or when the message code is not 16 or 17, and true otherwise.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean rt = true;
		if (mStop)
			return false;
		switch (msg.what)
		{

		// Starts parallel download for the issue
		case 16: 
		{				
			// expecting an array of one or two Issue objects
			boolean isQueued = false;
			Context appContext = GalteRoApplication.getInstance();
			
			Issue[] issueData = (Issue[]) msg.obj;
			
			boolean isDualIssue = (issueData.length == 2);
			
			int magazineId = issueData[0].getMagazineId();
			int mainIssueId = issueData[0].getIssueId();
			
			// Regular pages plus each addon present. Example: a single issue with 24 pages and
			// both addons gives 26; this number is stored as numpages in the queue and sent with
			// MSG_ISSUESTARTED.
			int totalPages = 0;
			if (isDualIssue)
				totalPages = issueData[0].getPagesSize() + issueData[1].getPagesSize();
			else
				totalPages = issueData[0].getPagesSize();
			
			if (!isDualIssue) {
				
				if(issueData[0].getLeftAddon() != null)
					totalPages++;
				if(issueData[0].getRightAddon() != null)
					totalPages++;
			}	
			else {
				if(issueData[0].getLeftAddon() != null)
					totalPages++;
				if(issueData[0].getRightAddon() != null)
					totalPages++;
				if(issueData[1].getLeftAddon() != null)
					totalPages++;
				if(issueData[1].getRightAddon() != null)
					totalPages++;
			}
			
			
			// Download issue offline search keywords, if necessary
			OfflineSearchKeywordsLoader ldr1 = 
				new OfflineSearchKeywordsLoader(issueData[0].getIssueId(), Config.getBaseUrl(appContext)
						+ issueData[0].getOfflineSearch(), appContext, this, mCookieString);
			if (isDualIssue) {
				
				OfflineSearchKeywordsLoader ldr = 
					new OfflineSearchKeywordsLoader(issueData[1].getIssueId(), Config.getBaseUrl(appContext)
							+ issueData[1].getOfflineSearch(), appContext, this, mCookieString);
			}
			// Check if not present on queue
			if (!isAlreadyQueued(mainIssueId, null))
			{
				// Check if queue is not empty
				if (!isDownloadQueueEmpty())
				{	isQueued = true;
					
				}	
				placeOnQueue(magazineId, mainIssueId, totalPages, mMediaLoadFlags.get(mainIssueId));
			
				// Queue is empty, load right away
				if (!isQueued)
				{	
					mCurrentPageCount = 0;
					mIssueData =  issueData;
					mIsLoadMediaForIssue = mMediaLoadFlags.get(mainIssueId);  
				}
			}
			else
			{
			
				mIssueData =  issueData;
				mIsLoadMediaForIssue = mMediaLoadFlags.get(mainIssueId);
				
			}
			
			// The media flag has been read into the queue row or mIsLoadMediaForIssue, so it is
			// dropped here.
			mMediaLoadFlags.delete(mainIssueId);
			
			// arg1 is the main issue id and arg2 the page total including addons.
			Handler h = mHandlers.get(mainIssueId);
			if (h != null)
				h.obtainMessage(MSG_ISSUESTARTED, mainIssueId, totalPages).sendToTarget();
			
			// Not waiting behind another issue: start loading now
			if (!isQueued)
			{
				ArrayList<String> pageUrls = new ArrayList<String>();
				ArrayList<Integer> pageIds = new ArrayList<Integer>();
				
				boolean listenerAdded = false;
				
				// All per-download state is rebuilt here; initPageLoadArray must run after
				// mIsLoadMediaForIssue is set, because PageLoadInfo reads it.
				pageLoadInfoArray = new SparseArray<SparseArray<PageLoadInfo>>();
				initPageLoadArray(mIssueData[0]);
				if (isDualIssue)
					initPageLoadArray(mIssueData[1]);
				
				mCurrentPageCount = 0;
				
				
				mPageIndexMap.clear();
				mIssueIdMap.clear();
				mIsLinksLoadCompleted = false;

				for (int h1 = 0; h1 < pageLoadInfoArray.size(); h1++)
				{
					SparseArray<PageLoadInfo> parr = pageLoadInfoArray.valueAt(h1);
				    int issueId = pageLoadInfoArray.keyAt(h1);
					for (int i = 0, j = parr.size(); i < j; i++)
					{
						PageLoadInfo pli = parr.valueAt(i);
					

						Issue.Page tmPage = getPageByTableIndex(issueId, i);

						if (!pli.isPageWithMediaFullyLoaded() && tmPage != null)
						{
							int pageId = tmPage.getId();

							// If any page file is missing, all three URLs are requested, since the
							// group takes a flat URL list.
							if (!pli.isPageImagesLoad())
							{
								pageUrls.add(tmPage.getIPhoneImageUrl());
								pageUrls.add(tmPage.getPageThumbUrl());
								pageUrls.add(tmPage.getPagePdfUrl());
							}

							if (!pli.isInterstitialLoad())
							{
								String interstitialImageUrls = pli.getInterstitialImageUrls();
								pageUrls.add(interstitialImageUrls);
							}

							// Page ids are collected only when media is loaded, and only for pages
							// whose links are not yet stored.
							if (mIsLoadMediaForIssue && pli.hasNoLinksLoad())
							{
								pageIds.add(pageId);
							}
							// The three page-file URLs are mapped to this table index and issue,
							// so a completion or error for any of them finds the page.
							mIssueIdMap.put(tmPage.getIPhoneImageUrl(),issueId);
							mIssueIdMap.put(tmPage.getPageThumbUrl(),issueId);
							mIssueIdMap.put(tmPage.getPagePdfUrl(),issueId);
						
							mPageIndexMap.put(tmPage.getIPhoneImageUrl(),i);
							mPageIndexMap.put(tmPage.getPageThumbUrl(),i);
							mPageIndexMap.put(tmPage.getPagePdfUrl(),i);
						}
						else if(tmPage != null)
						{	
							// Page entirely loaded already
			
							addPageToFullIssuePagesTable(issueId, i, tmPage.getPageName());
							mCurrentPageCount++;
						}
						
					}
				}
				if(mStop)
				{
					rt = false;
					break;
				}
				// Link loaders start when anything is missing. The downloader listener is added
				// before the group is submitted, so no completion for the group is missed, and the
				// group is tagged with the main issue id.
				if (pageUrls.size() > 0 || pageIds.size() > 0)
				{
					mIsLinksLoadCompleted = false;
					
					mLinkLoader = new LinkGroupLoader[isDualIssue?2:1];
					mLinkLoader[0] = new LinkGroupLoader(mIssueData[0], mCookieString,
									mIsLoadMediaForIssue ? LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD : LinkDownloader.MEDIA_PROCESSING_VERIFY);
					mLinkLoader[0].addListener(this);
					
					if (isDualIssue) {
						mLinkLoader[1] = new LinkGroupLoader(mIssueData[1], mCookieString,
								mIsLoadMediaForIssue ? LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD : LinkDownloader.MEDIA_PROCESSING_VERIFY);
						mLinkLoader[1].addListener(this);
					}
					
					mLinkLoader[0].start();
					if (isDualIssue)
						mLinkLoader[1].start();
					
					
					if (pageUrls.size() != 0)
					{	
						if(!listenerAdded)
						{	
							mTD.addListener(this);
						}
						mCurrentGroup = mTD.downloadGroupPersistently(pageUrls, mainIssueId, null);
					}
					
					Log.i(LOG_TAG, "DL group id=" + mCurrentGroup);
					
				}
				else
				{
					// All of the pages already here:
					// mark full issue as completed and proceed to the next one
					moveFromQueueToCompleted();
					loadNextIssue();
					if (h != null)
						h.obtainMessage(MSG_FULLISSUELOADED, mainIssueId, 0, null).sendToTarget();
				}	
			}
		}
		break;

		// Loads next queued full issue
		case 17:
		{
			// Starts whichever issue the queue now returns first.
			loadNextIssue();
		}
		break;

		default:
			rt = false;
		}
		return rt;
	}

	/**
	 * Example: 12 pages with both addons give keys 0..11, then 12 for the left addon and 13 for
	 * the right; with only a right addon it gets key 12. getPageByTableIndex relies on this
	 * numbering.
	 */
	private void initPageLoadArray(Issue data)
	{		
		int id = data.getIssueId();
		int j = data.getPagesSize();
		SparseArray<PageLoadInfo> pageLoadInfo = new SparseArray<PageLoadInfo>();
		int i = 0;
		for (; i < j; i++)
		{
			Issue.Page tmPage = data.getPageAt(i);
			pageLoadInfo.put(i, new PageLoadInfo(id, tmPage.getId(), tmPage.getIPhoneImageUrl(), tmPage.getPageThumbUrl(),
					tmPage.getPagePdfUrl(), tmPage.getInterstitials()));

		}
	    
		Issue.Page tmPage;
		
		tmPage =data.getLeftAddon();
		if( tmPage != null)
		{
		    pageLoadInfo.put(i++, new PageLoadInfo(id, tmPage.getId(), tmPage.getIPhoneImageUrl(), tmPage.getPageThumbUrl(),
		                tmPage.getPagePdfUrl(), tmPage.getInterstitials())); 
		}
		
		tmPage =data.getRightAddon();
		if( tmPage != null)
		{
		    pageLoadInfo.put(i++, new PageLoadInfo(id, tmPage.getId(), tmPage.getIPhoneImageUrl(), tmPage.getPageThumbUrl(),
		                tmPage.getPagePdfUrl(), tmPage.getInterstitials()));
		   
		}
		
		if (DEBUG)
			Log.v(LOG_TAG, " put issueId = " + id + "  pageLoadInfo = " + pageLoadInfo);
		
		pageLoadInfoArray.put(id, pageLoadInfo);
	}
	
	/**
	 * Returns the cached file name of the page image, or null when the issue is not in the
	 * database or the image is not cached.
	 */
	public String getPageUrlByIdIndex(int issueId, int pageIndex)
	{
		String rt = null;
		Issue ci = IssueDownload.loadIssueFromDB(issueId);
		if (ci != null)
		{
			FileCache.CachedFileInfo cacheData;
			cacheData = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(
				ci.getPageAt(pageIndex).getIPhoneImageUrl());
			rt = (cacheData != null) ? cacheData.getFileName() : null;
		}
		return rt;
	}

	/**
	 * True when fullissues holds at least one row for the id.
	 */
	public boolean isAlreadyLoaded(int id)
	{
		boolean rt = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissues", new String[]
		{ "count()" }, "issue_id=" + id, null, null, null, null);
		cc.moveToFirst();
		if (cc.getInt(0) > 0)
			rt = true;
		cc.close();
		return rt;
	}
	
	/**
	 * isCoverInterstitialShown is read from the first matching row, and only when a row exists.
	 */
	public FullIssueLoadingInfo getFullIssueLoadInfo(int id)
	{
		FullIssueLoadingInfo rt = new FullIssueLoadingInfo();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissues", new String[]
		{ "interstitial" }, "issue_id=" + id, null, null, null, null);
		cc.moveToFirst();
		rt.isLoad = (cc.getCount() > 0);
		if (rt.isLoad)
		{
			int flag = cc.getInt(0); 
			rt.isCoverInterstitialShown = (flag != 0);
		}
		cc.close();
		return rt;	
	}
	
	/**
	 * Only updates an existing fullissues row; for an issue not yet finished nothing is written.
	 */
	public void setCoverInterstitialShownFlag(int issueId)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

		ContentValues cv = new ContentValues();
		if (isAlreadyLoaded(issueId))
		{
			cv.put("interstitial", 1);
			db.update("fullissues", cv, "issue_id=" + issueId, null);
		}
	}

	/**
	 * True only when exactly one queue row matches; outInfo, if given, is filled only then.
	 */
	public boolean isAlreadyQueued(int id, IssueQueueInfo outInfo)
	{
		
		boolean rt = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissuequeue", new String[]
		{ "issue_id", "startpage", "numpages" }, "issue_id=" + id, null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			if (cc.getCount() == 1)
			{
				rt = true;
				if (outInfo != null)
				{
					outInfo.id = cc.getInt(0);
					outInfo.startPage = cc.getInt(1);
					outInfo.numPages = cc.getInt(2);
				}
			}
			cc.close();
		}
		return rt;
	}

	/**
	 * False when the query gives no cursor or the table is empty.
	 */
	public boolean hasFullIssues()
	{
		boolean rt = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissues", new String[]
		{ "count()" }, null, null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			if (cc.getCount() > 0)
			{
				int rows = cc.getInt(0);
				if (rows > 0)
					rt = true;
			}
			cc.close();
		}
		return rt;
	}

	/**
	 * Returns an empty list, never null. An issue that cannot be loaded from the database keeps
	 * name null and numpages 0.
	 */
	public ArrayList<FullIssueInfo> getFullIssueIDs()
	{
		FullIssueInfo rt[] = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissues", new String[]
		{ "issue_id" }, null, null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			int c = cc.getCount();
			if (c > 0)
			{
				rt = new FullIssueInfo[c];
				for (int i = 0; i < c; i++)
				{
					rt[i] = new FullIssueInfo(cc.getInt(0));
					cc.moveToNext();
				}
			}
			cc.close();
			if (rt != null)
			{
				for (int i = 0, j = rt.length; i < j; i++)
				{
					// Add name, cover file name and page count
					Issue ci = IssueDownload.loadIssueFromDB(rt[i].id);
					if (ci == null)
						continue;
		
					FileCache.CachedFileInfo cacheData;
					cacheData = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(
							ci.getPageAt(0).getIPhoneImageUrl());
					rt[i].coverfilename = (cacheData != null) ? cacheData.getFileName() : null;
					rt[i].numpages = ci.getPagesSize();
					rt[i].name = ci.getIssueName();
				}
			}
		}
		int c = (rt != null) ? rt.length : 0;
		ArrayList<FullIssueInfo> rtl = new ArrayList<FullIssueInfo>();
		for (int i = 0; i < c; i++)
		{
			rtl.add(rt[i]);
		}
		return rtl;
	}

	/**
	 * Works on the whole pair that contains the issue. It clears the cache and reports the removal
	 * for each issue, with -1 ids when an issue's data is missing, then deletes pages and offline
	 * search rows for both ids in one transaction. The fullissues and fullissuequeue rows are
	 * deleted by the id passed in.
	 */
	public void removeIssue(int issueId)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		GalteRoApplication app = GalteRoApplication.getInstance();	    
				
		int iid = IssueOrientationDB.getMainIssueId(issueId);
		
		Pair<Integer,Integer> ids = IssueOrientationDB.getDualIssueInfo(iid);
		
		int printerId = -1, publisherId = -1;
		boolean isDualIssue = ids.first.intValue() != ids.second.intValue();
		
		app.getFileCacheInstance().clearIssue(ids.first);
		
		if (isDualIssue)
			app.getFileCacheInstance().clearIssue(ids.second);
		
		Issue data = IssueDownload.loadIssueFromDB(ids.first);
		
		if (data != null)
		{
			printerId = data.getPrinterId();
			publisherId = data.getPublisherId();
		}
		
		GalteRoApplication.getStatsCollectorInstance().reportIssueRemove(printerId, publisherId, ids.first);
		
		if (isDualIssue)
		{
			data = IssueDownload.loadIssueFromDB(ids.second);
			printerId = (data != null) ? data.getPrinterId() : -1;
			publisherId = (data != null) ? data.getPublisherId() : -1;
			GalteRoApplication.getStatsCollectorInstance().reportIssueRemove(printerId, publisherId, ids.second);
		}
		
		db.beginTransaction();
		
		db.delete("fullissuepages", "issue_id=" + ids.first, null);
		if (isDualIssue)
			db.delete("fullissuepages", "issue_id=" + ids.second, null);
		
		db.delete("fullissues", "issue_id=" + issueId, null);
		db.delete("fullissuequeue", "issue_id=" + issueId, null);
		
		db.delete("offline_keywords", "id=" + ids.first, null);
		db.delete("offline", "id=" + ids.first, null);
		if (isDualIssue) {
			db.delete("offline_keywords", "id=" + ids.second, null);
			db.delete("offline", "id=" + ids.second, null);
		}	
		db.setTransactionSuccessful();
		
		db.endTransaction();
	}

	/**
	 * False when the query gives no cursor, so a missing cursor is treated as a non-empty queue.
	 */
	private boolean isDownloadQueueEmpty()
	{
		boolean rt = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissuequeue", new String[]
		{ "issue_id", "startpage" }, null, null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			if (cc.getCount() == 0)
				rt = true;
			cc.close();
		}
		return rt;
	}
	

	/**
	 * New rows start at startpage 0; updateQueue then advances startpage by one per completed
	 * page.
	 */
	private void placeOnQueue(int magazineId, int id, int nPages, boolean isMediaLoad)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		cv.put("issue_id", id);
		cv.put("startpage", 0);
		cv.put("numpages", nPages);

		cv.put("ismediaload", isMediaLoad?1:0);
		cv.put("issuequeue_magid", magazineId);
		
		db.insert("fullissuequeue", null, cv);		
	}

	/**
	 * Takes the first row the queue query returns, restores its media flag for message 16, and
	 * starts it through loadIssueWithAuth. The handler of the current main issue gets
	 * MSG_ISSUESTARTED with that issue's id as obj. An empty queue clears mIssueData.
	 */
	private void loadNextIssue()
	{
		int idnew = -1;
		
		int id = -1;
		Handler h = null;
		if (mIssueData != null) {
			id = IssueOrientationDB.getMainIssueId(mIssueData[0].getIssueId());
			
			h = mHandlers.get(id);
		}
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("fullissuequeue", new String[]
		{ "issue_id", "startpage", "ismediaload", "issuequeue_magid" }, null, null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			if (cc.getCount() > 0)
			{
				idnew = cc.getInt(0);
				int magId = cc.getInt(3);  
				mMediaLoadFlags.put(idnew, cc.getInt(2) != 0);
				loadIssueWithAuth(magId, idnew);      // load another issue from queue
				
				if (h != null)
					h.obtainMessage(MSG_ISSUESTARTED, id).sendToTarget();					
			}
			else
				// No more issues queued
				mIssueData = null;
			cc.close();
		}
		else
			mIssueData = null;
	}

	/**
	 * Advances startpage by one, for example from 4 to 5, or inserts a row with startpage 1 when
	 * the main issue has none.
	 */
	private void updateQueue()
	{
		int idi = IssueOrientationDB.getMainIssueId(mIssueData[0].getIssueId());	
		boolean isInsert = false;
		int currentPage = 1;

		ContentValues cv = new ContentValues();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor cc = db.query("fullissuequeue", new String[]{ "startpage" }, 
								"issue_id=" + idi , null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			if (cc.getCount() == 0)
			{
				isInsert = true;
			} else
				currentPage = cc.getInt(0) + 1;
			
			cc.close();
		}
		cv.put("startpage", currentPage);
		if (!isInsert)
			db.update("fullissuequeue", cv, "issue_id=" + idi, null);
		else
		{
			cv.put("issue_id", idi);
			db.insert("fullissuequeue", null, cv);
		}
		
	}

	/**
	 * Counts the fullissuepages rows of the issue or pair and compares them with the expected
	 * count, regular pages plus addons of each issue, which is also reported to the stats
	 * collector. It then deletes the queue row, inserts a fullissues row with interstitial 0, and
	 * clears the cookie.
	 */
	private boolean moveFromQueueToCompleted()
	{
		Log.i(LOG_TAG, "  MOVE FROM QUEUE TO COMLETED ============================================================");
		
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		boolean isAllLoaded = true;
		
		int idi = IssueOrientationDB.getMainIssueId(mIssueData[0].getIssueId());
		Pair<Integer, Integer> ids = IssueOrientationDB.getDualIssueInfo(idi);
		
		boolean isDualIssue = (ids.first.intValue() != ids.second.intValue());
		
		String dualIssueClause = "issue_id=" + ids.first;
		if (isDualIssue)
			dualIssueClause += " OR issue_id=" + ids.second;
		
		Cursor cc = db.query("fullissuepages", new String[]{ "count()" }, dualIssueClause, null, null, null, null);
		if (cc != null)
		{
			cc.moveToFirst();
			
			int expectedPageCount = mIssueData[0].getPagesSize();
			int realPageCount = cc.getInt(0);
			
			Log.d(LOG_TAG,"!@#$%^&*() count() of full issues table name (a) = "+realPageCount);
			Log.d(LOG_TAG,"!@#$%^&*() mIssueData[0].getPagesSize(); (b) = "+expectedPageCount);
			
			if(mIssueData[0].getLeftAddon() != null )
			{
				expectedPageCount += 1;
				Log.d(LOG_TAG,"!@#$%^&*() leftAddon is present; (b) = "+expectedPageCount);
			}
			
			if(mIssueData[0].getRightAddon() != null )
			{
				expectedPageCount += 1;
				Log.d(LOG_TAG,"!@#$%^&*() rightAddon is present; (b) = "+expectedPageCount);
			}
			
			if (isDualIssue)
			{
				expectedPageCount += mIssueData[1].getPagesSize();
				if(mIssueData[1].getLeftAddon() != null )
					expectedPageCount += 1;
				if(mIssueData[1].getRightAddon() != null )
					expectedPageCount += 1;
			}
			
			if (realPageCount == expectedPageCount)
				isAllLoaded = true;
			
			cc.close();
			
			GalteRoApplication.getStatsCollectorInstance().reportDownloadIssue(mIssueData[0].getPrinterId(), 
					mIssueData[0].getPublisherId(), idi, expectedPageCount);
			
		}
		if (isAllLoaded)
		{
			db.delete("fullissuequeue", "issue_id=" + idi, null);
			cv.put("issue_id", idi);
			cv.put("interstitial", 0);
			
			db.insert("fullissues", null, cv);
			mCookieString = null;
		}
		return isAllLoaded;
	}

	/**
	 * Deletes and then inserts inside one transaction, so each (issue_id, pageidx) keeps a single
	 * row even if a page is added twice; the count in moveFromQueueToCompleted relies on that.
	 */
	private void addPageToFullIssuePagesTable(int id, int pageIndex, String pageName) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		db.beginTransaction();

		db.delete("fullissuepages", "pageidx=" + pageIndex + " AND issue_id=" + id, null);
		cv.put("issue_id", id);
		cv.put("pageidx", pageIndex);
		cv.put("pagename", pageName);

		db.insert("fullissuepages", null, cv);

	    db.setTransactionSuccessful();
	    db.endTransaction();

	}
	
	/**
	 * Runs on its own thread. It resolves the main issue id and its pair, loads one or two Issue
	 * objects from the database, and posts them as message 16 so the download itself runs on the
	 * processor's looper thread.
	 */
	private class DBIssueLoader implements Runnable
	{
		private int issueId;
		
		public DBIssueLoader(int id)
		{
			this.issueId = id;
		}
		
		@Override
		public void run()
		{
			int iid = IssueOrientationDB.getMainIssueId(issueId);
			
			Pair<Integer,Integer> ids = IssueOrientationDB.getDualIssueInfo(iid);
			
			boolean isDualIssue = ids.first.intValue() != ids.second.intValue();
			
			Issue[] data = new Issue[isDualIssue?2:1];
			
			// Load the issue data  from DB		
			data[0] = IssueDownload.loadIssueFromDB(ids.first);
	
			if (isDualIssue)
				data[1] = IssueDownload.loadIssueFromDB(ids.second);
		
			// Forward it to the local handler to queue up for parallel download
			mLocalHandler.obtainMessage(16, 0, 0, data).sendToTarget();
		}
	}

	@Override
	public void onOfflineSearchDataLoadCompleted(
			KeywordsServerPresentation data) {
		
	}

	@Override
	public void onOfflineSearchDataLoadFailed(int issueId) {
		
	}
}
