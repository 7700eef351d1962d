/*
 * Loads an issue description either from the local SQLite cache or by downloading one or two issue
 * XML documents, and reports the result to the caller's handler. The constructor reads a pair of
 * issue ids from IssueOrientationDB. With no cookie and both ids fully stored, it deserializes the
 * issue and posts a cache message. Otherwise it asks ParallelDownloader for the missing XML files
 * (or, with a cookie, for all of them) as one download group. IssueHandler parses each downloaded
 * document, writing page and special page rows as it goes, and the serialized Issue is then stored
 * in the issues table. When the group's last URL completes or fails, the issue for the first id of
 * the pair is sent as MSG_ISSUERECEIVED (or MSG_ISSUERECEIVEFAILED if none is available), and the
 * thread's looper is quit.
 */
package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueOrientationDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A single-use HandlerThread: every path ends by quitting its looper after one result has been
 * reported to the caller.
 */
public class IssueDownload extends HandlerThread implements Handler.Callback, IOnDownloadToMemoryCompleteListener {

	private static final String LOG_TAG = "IssueDownload";

    /**
     * Codes 16 and 17 go to the caller's handler; 18 and 19 are posted only to
     * mDownloaderEventHandler and handled in handleMessage below.
     */
    public static final int MSG_ISSUERECEIVED = 16;
    public static final int MSG_ISSUERECEIVEFAILED = 17;
    public static final int MSG_CONTENTFROMCACHE = 18;
    public static final int MSG_ISSUE_DOWNLOAD_QUIT = 19;

    /**
     * Handler(Callback) runs in a field initializer, so this handler binds to the looper of the
     * thread running the constructor, not to this HandlerThread; that thread must have a looper,
     * and handleMessage runs on it.
     */
    private Handler mDownloaderEventHandler = new Handler(this);
    private Handler mParentHandler;
    private Issue mIssue = null;
    /**
     * Id of the download group started by the constructor. It stays -1 on the cache path, and
     * download callbacks carrying any other group id are ignored.
     */
    private int mgid=-1;
    /**
     * The first id of the pair. Only a parsed issue with this id becomes mIssue, and it is the id
     * reloaded from the database when the group ends without one.
     */
    private int portraitIssueId;
    /**
     * Shared downloader instance. This object registers as its memory listener before starting a
     * group and unregisters on MSG_ISSUE_DOWNLOAD_QUIT.
     */
    ParallelDownloader mDL;

    /**
     * Chooses between the cache and the network once, at construction, and starts the thread last
     * on both paths.
     */
    public IssueDownload(int id, Handler callerHandler, String cookieStr) {
        super("");
        mParentHandler = callerHandler;
        String cookieString = GalteRoApplication.getInstance().getCookieString();
        Pair<Integer,Integer> dualIssue = IssueOrientationDB.getDualIssueInfo(id);
        boolean allLoaded = false;
        List<String> dualIssueXMLURL = new ArrayList<String>();
        mDL = ParallelDownloader.getInstance();

        // Equal ids mean the pair describes one issue, so one check suffices; otherwise both ids
        // must be stored. Example: pair (7,7) checks 7 once, while (7,8) needs both 7 and 8 to
        // pass.
        if (dualIssue.first.intValue() == dualIssue.second.intValue())
        	allLoaded = checkIssueInDB(dualIssue.first);
        else if (checkIssueInDB(dualIssue.first) && checkIssueInDB(dualIssue.second))
        	allLoaded = true;
        
        // A cookie string forces a network fetch even when everything is cached. The cached issue
        // goes out through a posted message, like on the network path; if loadIssueFromDB returns
        // null, handleMessage reports failure.
        if (allLoaded && cookieString == null) {
        	mIssue = loadIssueFromDB(dualIssue.first);
        	mDownloaderEventHandler.obtainMessage(MSG_CONTENTFROMCACHE).sendToTarget();
        } else {
	        // or request from network
	        
	        portraitIssueId = dualIssue.first;
	        
	        // With a cookie, both XML files are requested whatever the cache holds; without one,
	        // only ids lacking stored data are requested. The list is not empty here, because
	        // without a cookie at least one id failed the cache check.
	        if(cookieString != null) {
	        	dualIssueXMLURL.add(generateIssueContentURL(dualIssue.first));
	        	if (dualIssue.first.intValue() != dualIssue.second.intValue()) {
	        		dualIssueXMLURL.add(generateIssueContentURL(dualIssue.second));
	        	}
	        } else {
	        		if (!checkIssueInDB(portraitIssueId))
	        			dualIssueXMLURL.add(generateIssueContentURL(dualIssue.first));
	        		if (dualIssue.first.intValue() != dualIssue.second.intValue() && !checkIssueInDB(dualIssue.second)) {
	        			dualIssueXMLURL.add(generateIssueContentURL(dualIssue.second));
	        		}
	        }
	        
	        // The listener is registered before the group starts, so callbacks for the group have
	        // a listener to reach.
	        mDL.addMemoryDownloadListener(this);
	        
	        // The same list is passed twice. The callbacks read dmi.user back as a List<String> of
	        // outstanding URLs and remove each finished URL, so the list also counts the remaining
	        // downloads.
	        mgid = mDL.downloadGroupToMemoryWithCookies(
	        		dualIssueXMLURL,
	        		dualIssueXMLURL,
	                GalteRoApplication.getInstance().getCookieString());
        }
        // On the cache path, handleMessage calls getLooper(), which waits until this started
        // thread has created its looper.
        start();
    }
	
	/**
	 * Appends "?id_issue=-" and the id to the global base URL; for example, id 42 gives the base
	 * followed by "?id_issue=-42".
	 */
	private String generateIssueContentURL(int id) {
    	//get the base URL for the request
    	StringBuilder urlb = new StringBuilder(
    			Config.getGlobalUrl(GalteRoApplication.getInstance()));
    	
    	urlb.append("?id_issue=");
    	urlb.append('-');
    	urlb.append(id);
    	
    	return urlb.toString();
	}
    
    /**
     * True only when the issues table has exactly one row with this id and the pages table has at
     * least one row for it. An issue row without pages counts as not loaded, which triggers a
     * download.
     */
    public static boolean checkIssueInDB(int issueId) {
	    boolean ret=true;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
	    Cursor cs = db.query("issues", new String[] {"count()"}, "id="+issueId, null, null, null, null);
	    cs.moveToFirst();
	    ret = ret && cs.getInt(0)==1;
	    cs.close();
	    cs = db.query("pages", new String[] {"count()"}, "iid="+issueId, null, null, null, null);
	    cs.moveToFirst();
	    ret = ret && cs.getInt(0)>0;
	    cs.close();
		return ret;
    }

	/**
	 * Returns null when there is not exactly one issues row for the id, or when fromByteArray
	 * throws IOException. Otherwise it returns the Issue rebuilt from the blob that the completion
	 * listener wrote with asByteArray.
	 */
	public static Issue loadIssueFromDB(int issueId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
	    Issue ret=null;
	    Cursor cs = db.query("issues", new String[] {"value"}, "id="+issueId, null, null, null, null);
	    cs.moveToFirst();
	    // The blob is read before the cursor is closed; the else branch closes the cursor when no
	    // single row matched.
	    if (cs.getCount()==1) {
	    	byte[] contentBin = cs.getBlob(0);
	    	cs.close();
		    ret = new Issue();
		    try {
		    	ret.fromByteArray(contentBin);
		    } catch (IOException ex) {
		    	Log.v(LOG_TAG, "Exception in fromByteArray()", ex);
		    	ret = null;
		    }
	    } else
	    	cs.close();
	    
	    if (ret != null)
	    	Log.v(LOG_TAG, " %%% ret.size  = "+ ret.getPagesSize());
		return ret;
	}
	
    /**
     * Returns an empty string when no single row matches both the issue id and the page id.
     */
    public static String getPageNameById(int magazineId, int issueId, int pageId) {
	    SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
	    Cursor cs = db.query("pages", new String[] {"name"}, "iid="+issueId+" AND id="+pageId, null, null, null, null);
	    String ret="";	
	    cs.moveToFirst();
	    if (cs.getCount()==1) 
	    	ret = cs.getString(0);
	    cs.close();
		return ret;
    }

	/**
	 * Maps a caller index to the stored sequential_page value. Non-negative indices shift up by
	 * one, while -1 and -2 swap: index 0 queries sequential_page 1, and index -1 queries -2. Other
	 * negative values pass through unchanged. Returns -1 when no single page matches.
	 */
	public static int getIdByIndex(int issueId, int pageIndex) {
		if (pageIndex>=0)
			pageIndex++;
		else
			if (pageIndex==-1)
				pageIndex = -2;
			else if (pageIndex==-2)
				pageIndex = -1;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
	    Cursor cs = db.query("pages", new String[] {"id"}, "iid="+issueId+" AND sequential_page="+pageIndex, null, null, null, null);
	    int ret=-1;	
	    cs.moveToFirst();
	    if (cs.getCount()==1) 
	    	ret = cs.getInt(0);
	    cs.close();
		return ret;
    }
	
	/**
	 * Same lookup as getIdByIndex, but the sequential_page value is used as given, without
	 * remapping.
	 */
	public static int getIdBySequentialPage(int issueId, int sequentialPage) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
	    Cursor cs = db.query("pages", new String[] {"id"}, "iid="+issueId+" AND sequential_page="+sequentialPage, null, null, null, null);
	    int ret=-1;	
	    cs.moveToFirst();
	    if (cs.getCount()==1) 
	    	ret = cs.getInt(0);
	    cs.close();
		return ret;
    }
	
	/**
	 * Called for every memory download of the shared downloader; only downloads in this instance's
	 * group are handled. Parse and store exceptions are logged and swallowed, so the group still
	 * finishes and the fallback below can use cached data.
	 */
	@Override
	public void onDownloadToMemoryCompletionListener(
			ParallelDownloader.DownloadMemoryInfo dmi) {
		boolean succ=true;

		if (mgid==dmi.groupId) {
			@SuppressWarnings("unchecked")
			List<String> urls = (List<String>) dmi.user;
			urls.remove(dmi.url);
			
			try {
				SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
					// Decodes the bytes with the platform default charset.
					String xmlStream = new String(dmi.data);
			        Issue result = null;
			        
	    			// The handler writes pages and special pages while parsing, so the whole parse
	    			// runs in one transaction; an exception leaves it unmarked, and endTransaction
	    			// rolls all of those rows back.
	    			db.beginTransaction();
					IssueHandler h = new IssueHandler(db);
					try {
		        	Xml.parse(xmlStream, h);
		        	db.setTransactionSuccessful();
					} finally {
		        	db.endTransaction();
					}

		        	result = h.getIssue();
		    		// When two documents are fetched, only the one matching the first id is kept
		    		// in memory; the other is only stored. A null result (no issue element in the
		    		// document) throws here and is caught below.
		    		if (result.getIssueId() == portraitIssueId) {
		    			mIssue = result;            		
		        		succ = true;
		        	}
		    		
		        	int issueId = result.getIssueId();
		    		// An active report suite with an empty name gets a default built from a fixed
		    		// prefix and the publisher id. This happens before serialization, so the
		    		// stored blob includes it.
		    		if(result.isOmnitureActive() && result.getOmnitureReportSuite().equals("")) {
		    			result.setOmnitureReportSuite("bluetoad"+ result.getPublisherId());
		    		}
		        	
					// Replaces the stored blob in a second transaction: any existing row for this
					// id is deleted, then the newly serialized issue is inserted.
					if (db!=null) {
				    	  db.beginTransaction();
				    	  Cursor cs = db.query("issues", new String[] {"value"}, "id="+issueId, null, null, null, null);
				    	  if (cs!=null) {
				    		  boolean deleteRecord = false;
				    		  cs.moveToFirst();
				    		  if (cs.getCount()==1)
				    			  deleteRecord = true;
				    		  cs.close();
				    		  if (deleteRecord)
				    			  db.delete("issues", "id="+issueId, null);
				    	  } else 
				    		  succ = false;
				    	  // succ turns false only when the query returned a null cursor; in that
				    	  // case the old row stays and nothing is inserted.
				    	  if (succ) {
				    		  ContentValues cv = new ContentValues();
				    		  cv.put("id", result.getIssueId());
				    		  cv.put("value", result.asByteArray());
				    		  db.insert("issues", null, cv);
				    	  }
				      	  db.setTransactionSuccessful();
				    	  db.endTransaction();
					}
		        	
		    } catch (Exception e) {
		    	Log.v(LOG_TAG, "Exception when parsing issues list file from server", e);
			}
			
			// No URLs remain, so the group is complete. If no document produced the first issue,
			// this falls back to the database copy, which may come from this run or from an
			// earlier fetch.
			if (urls.size()==0) {
				if (mIssue==null)
					mIssue = loadIssueFromDB(portraitIssueId);
				if (mIssue!=null)
					mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0, 0, mIssue).sendToTarget();
				else 
					mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
				// Quitting goes through the internal handler, so the listener is removed and the
				// looper stopped inside handleMessage.
				mDownloaderEventHandler.obtainMessage(MSG_ISSUE_DOWNLOAD_QUIT).sendToTarget();
			}
		}
	}

	/**
	 * The failed URL is dropped from the outstanding list in the same way. The last report of the
	 * group delivers whatever issue is in memory or in the cache, so a failed download does not
	 * fail the group when the first issue is still available.
	 */
	@Override
	public void onDownloadToMemoryErrorListener(
			ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId==mgid) {
			@SuppressWarnings("unchecked")
			List<String> urls = (List<String>) dmi.user;
			urls.remove(dmi.url);
			if (urls.size()==0) {
				if (mIssue==null)
					mIssue = loadIssueFromDB(portraitIssueId);
				if (mIssue==null)
					mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
				else
					mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0, 0, mIssue).sendToTarget();
				mDownloaderEventHandler.obtainMessage(MSG_ISSUE_DOWNLOAD_QUIT).sendToTarget();
			}
		}
	}
	
	/**
	 * Runs on the looper of the thread that built this object. The cache case quits without
	 * removing the listener, because none was registered on that path.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean isHandled = true;
		switch (msg.what) {
		case MSG_CONTENTFROMCACHE:
			if (mIssue != null)
				mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0, 0, mIssue).sendToTarget();
			else
				mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
			getLooper().quit();
			break;
		case MSG_ISSUE_DOWNLOAD_QUIT:
			mDL.removeMemoryDownloadListener(this);
			getLooper().quit();
			break;
		default:
			isHandled = false;
			break;
		}
		return isHandled;
	}
    
    /**
     * SAX handler that builds an Issue object and, during parsing, writes a row per page element
     * into pages and per special page into specpages through the given database. The caller wraps
     * the parse in a transaction. cv and interstitialCv are reused and cleared for each element.
     */
    private class IssueHandler extends DefaultHandler {
    	private SQLiteDatabase db;
		private ContentValues cv, interstitialCv;
    	/**
    	 * Counts every started element since startDocument, not only page elements.
    	 */
    	private int pages;    	
    	public IssueHandler(SQLiteDatabase db) {
    		this.db = db;
    		cv = new ContentValues();
    		interstitialCv = new ContentValues();
    	}
    	/**
    	 * Accepts hex with or without a leading '#', so "#ff" and "ff" both give 255. Any other
    	 * input throws NumberFormatException, which aborts the parse and rolls back its rows.
    	 */
    	private int parseHexValue(String av) {
    		String s = av;
    		if (av.startsWith("#"))
    			s = av.substring(1);
    		return Integer.parseInt(s, 16);
    	}
    	
        private Issue mResult = null;
        private ArrayList<Issue.SearchType> mResultSearchTypes = new ArrayList<Issue.SearchType>();
        /**
         * Together with mOpenTag, this tracks nesting: the enclosing tag is pushed on each start
         * and restored on each end.
         */
        private Stack<String> mOpenTags = new Stack<String>();
        private String mOpenTag = null;
        private Issue.Page mResPage = null;
        private Issue.SearchType mResSearchType = null;
        private Issue.Background mResBk = null;
        /**
         * True between the start and end of interstitials, foldouts or barndoors, so device,
         * foldout and barndoor tags inside are stored as special pages.
         */
        private boolean interstitialMode = false;
        
        /**
         * Call after parsing. It finalizes the pages and turns the collected search types into an
         * array, or null when there are none. Returns null when no issue element was seen.
         */
        public Issue getIssue() {
        	if (mResult != null) {
	        	mResult.setPages();
	        	int s = mResultSearchTypes.size();
	        	if (s == 0)
	        		mResult.setSearchTypes(null);
	        	else {
	        		Issue.SearchType[] ps = new Issue.SearchType[s];
	        		mResultSearchTypes.toArray(ps);
	    			mResult.setSearchTypes(ps);
	        	}
        	}
        	return mResult;
        }
        
        @Override
		public void startDocument() throws SAXException {
			pages=0;
            super.startDocument();
		}
        
        @Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			pages++;
        	if (mOpenTag != null) mOpenTags.push(mOpenTag);
        	mOpenTag = localName;
			// The issue element must precede any page, special page, type or background element,
			// because those branches dereference mResult.
			if (localName.equals("issue")) {
				// Each known attribute maps to one setter, and unknown names are ignored. Numeric
				// attributes throw NumberFormatException on bad text, which aborts the parse.
				mResult = new Issue();
	        	int j = attributes.getLength();
	        	for (int i=0; i<j; i++) {
	        		String attrName = attributes.getLocalName(i);
	        		String attrValue = attributes.getValue(i);
	        		if (attrName.equals("bypassed"))
	        			mResult.setByPassed(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("linkWindowsOnZoom"))
	        			mResult.setLinkWindowsOnZoom(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("disable_presentlinks"))
	        			mResult.setDisablePresentlinks(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("disable_autohidelink"))
	        			mResult.setDisableAutohidelink(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("page_slop"))
	        			mResult.setPageSlop(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("show_shadow"))
	        			mResult.setShowShadow(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("disableSeo"))
	        			mResult.setDisableSeo(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("side_arrows"))
	        			mResult.setSideArrows(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("rightToLeft"))
	        			mResult.setRightToLeft(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("Analytics_URL"))
	        			mResult.setAnalyticsURL(attrValue);
	        		else if (attrName.equals("flipSpeed"))
	        			mResult.setFlipSpeed(Integer.parseInt(attrValue));
	        		else if (attrName.equals("thumb_background_color"))
	        			mResult.setThumbBackgroundColor(Integer.parseInt(attrValue, 16));
	        		else if (attrName.equals("thumb_rollover_color"))
	        			mResult.setThumbRolloverColor(Integer.parseInt(attrValue, 16));
	        		else if (attrName.equals("bookmarkActive"))
	        			mResult.setBookmarkActive(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("itemTarget"))
	        			mResult.setItemTarget(attrValue);
	        		else if (attrName.equals("circular"))
	        			mResult.setCircular(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("verticalPosition"))
	        			mResult.setVerticalPosition(attrValue);
	        		else if (attrName.equals("blk_color"))
	        			mResult.setBlkColor(parseHexValue(attrValue));
	        		else if (attrName.equals("autohidelink"))
	        			mResult.setAutohidelink(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("presentlinks"))
	        			mResult.setPresentLinks(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("images_width"))
	        			mResult.setImagesWidth(Integer.parseInt(attrValue));
	        		else if (attrName.equals("images_height"))
	        			mResult.setImagesHeight(Integer.parseInt(attrValue));
	        		else if (attrName.equals("magazineid"))
	        			mResult.setMagazineId(Integer.parseInt(attrValue));
	        		else if (attrName.equals("printerid"))
	        			mResult.setPrinterId(Integer.parseInt(attrValue));
	        		else if (attrName.equals("flipAnimationActive"))
	        			mResult.setFlipAnimationActive(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("flipAudioActive"))
	        			mResult.setFlipAudioActive(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("rollOverAudioActive"))
	        			mResult.setRollOverAudioActive(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("publisherid"))
	        			mResult.setPublisherId(Integer.parseInt(attrValue));
	        		else if (attrName.equals("omnitureActive"))
	        			mResult.setOmnitureActive(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("domain"))
	        			mResult.setDomain(attrValue);
	        		else if (attrName.equals("visitorId"))
	        			mResult.setVisitorId(attrValue);
	        		else if (attrName.equals("issueid"))
	        			mResult.setIssueId(Integer.parseInt(attrValue));
	        		else if (attrName.equals("issueName"))
	        			mResult.setIssueName(attrValue);
	        		else if (attrName.equals("publicationName"))
	        			mResult.setPublicationName(attrValue);
	        		else if (attrName.equals("reverse"))
	        			mResult.setReverse(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("publisher_mail"))
	        			mResult.setPublisherMail(attrValue);
	        		else if (attrName.equals("arrow_flip"))
	        			mResult.setArrowFlip(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("left_pages"))
	        			mResult.setLeftPages(Integer.parseInt(attrValue));
	        		else if (attrName.equals("right_pages"))
	        			mResult.setRightPages(Integer.parseInt(attrValue));
	        		else if (attrName.equals("zoom_type"))
	        			mResult.setZoomType(Integer.parseInt(attrValue));
	        		else if (attrName.equals("contents_type"))
	        			mResult.setContentsType(Integer.parseInt(attrValue));
	        		else if (attrName.equals("advertisers_type"))
	        			mResult.setAdvertisersType(Integer.parseInt(attrValue));
	        		else if (attrName.equals("toolbar_type"))
	        			mResult.setToolbarType(Integer.parseInt(attrValue));
	        		else if (attrName.equals("subscription"))
	        			mResult.setSubscription(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("offline_search"))
	        			mResult.setOfflineSearch(attrValue);
	        		else if (attrName.equals("subscribe_thumb"))
	        			mResult.setSubscribeThumb(attrValue);
	        		else if (attrName.equals("news_icon"))
	        			mResult.setNewsIconUrl(attrValue);
	        		else if (attrName.equals("news"))
	        			mResult.setNewsText(attrValue);
	        		else if (attrName.equals("news_url"))
	        			mResult.setNewsUrl(attrValue);
	        		else if (attrName.equals("iOsHidePP"))
	        			mResult.setHidePresentationPages(Boolean.parseBoolean(attrValue));
	        		else if (attrName.equals("omnitureReportSuite"))
	        			mResult.setOmnitureReportSuite(attrValue);
	        	}
			} else if (localName.equals("page") || localName.equals("left") || localName.equals("right")) {
					// The Page object is kept only as mResPage, to give following special pages
					// their parent id; the page's data goes to the database row.
					mResPage = mResult.new Page();
					mResPage.setPageType(localName);
					cv.clear();
					cv.put("mid", mResult.getMagazineId());
					cv.put("iid", mResult.getIssueId());
					// The type column records the element kind: page is 0, left is -1, right is
					// -2.
					if (localName.equals("page"))
						cv.put("type", 0);
					else if (localName.equals("left"))
						cv.put("type", -1);
					else if (localName.equals("right"))
						cv.put("type", -2);
					int j = attributes.getLength();
					// Stays 0 when the element has no id attribute, and that value is then used in
					// the delete below.
					int pageId=0;
					for (int i=0; i<j; i++) {
						String attrName = attributes.getLocalName(i);
						String attrValue = attributes.getValue(i);
						int iVal; boolean bVal;
						if (attrName.equals("id")) {
							pageId = iVal = Integer.parseInt(attrValue);
							mResPage.setId(iVal);
							cv.put("id", iVal);
						} else if (attrName.equals("url")) {
							cv.put("url", attrValue);
						} else if (attrName.equals("pdf")) {
							cv.put("pdf", attrValue);
						} else if (attrName.equals("thumb")) {
							cv.put("thumb", attrValue);
						} else if (attrName.equals("sequential_page")) {
							iVal = Integer.parseInt(attrValue);
							
							cv.put("sequential_page", iVal);
						} else if (attrName.equals("sequence")) {
							iVal = Integer.parseInt(attrValue);
							cv.put("sequence", iVal);
						} else if (attrName.equals("name")) {
							cv.put("name", attrValue);
						} else if (attrName.equals("width")) {
							iVal = Integer.parseInt(attrValue);
							// Width and height are parsed as integers but stored as floats.
							cv.put("width", Float.valueOf(iVal));
						} else if (attrName.equals("height")) {
							iVal = Integer.parseInt(attrValue);
							cv.put("height", Float.valueOf(iVal));
						} else if (attrName.equals("xml")) {
							cv.put("xml", attrValue);
						} else if (attrName.equals("contentType")) {
							cv.put("contentType", attrValue);
						} else if (attrName.equals("iphoneImage")) {
							cv.put("iphoneImage", attrValue);
						} else if (attrName.equals("cornerMessage")) {
							bVal = Boolean.parseBoolean(attrValue);
							cv.put("cornerMessage", bVal?1:0);
						} else if (attrName.equals("advertiser")) {
							cv.put("advertiser", attrValue);
						} else if (attrName.equals("status")) {
							cv.put("status", attrValue);
						} else if (attrName.equals("hardpage")) {
							bVal = Boolean.parseBoolean(attrValue);
							cv.put("hardpage", bVal?1:0);
						} else if (attrName.equals("rotation")) {
							iVal = Integer.parseInt(attrValue);
							cv.put("rotation", iVal);
						} else if (attrName.equals("closeAudioOnFlip")) {
							bVal = Boolean.parseBoolean(attrValue);
							cv.put("closeAudioOnFlip", bVal?1:0);
						} else if (attrName.equals("type")) {
							// The type attribute is stored as sizetype, because the type column
							// already holds the element kind.
							cv.put("sizetype", attrValue);
						} else if (attrName.equals("hPos")) {
							cv.put("hPos", attrValue);
						} else if (attrName.equals("vPos")) {
							cv.put("vPos", attrValue);
						}
					}
					
					// Removes any row with this page id before replace, so a repeated download of
					// the same issue overwrites its pages instead of adding rows.
					db.delete("pages", "id="+pageId, null);
					if (db.replace("pages", null, cv)<0)
						Log.e("IssueHandler", "Error on inserting record into page table");
			} else if (localName.equals("interstitials") || localName.equals("foldouts") || localName.equals("barndoors"))
				interstitialMode = true;
			else if (localName.equals("slideout") || interstitialMode && 
					(localName.equals("iPhone")||localName.equals("iPad")||localName.equals("Android")||localName.equals("foldout")||localName.equals("barndoor"))) {
				Issue.Page interstitial = mResult.new Page();
				interstitial.setPageType(localName);
				interstitialCv.clear();
				interstitialCv.put("mid", mResult.getMagazineId());
				interstitialCv.put("iid", mResult.getIssueId());
				// The parent is the id of the most recent page element, so a special page needs a
				// preceding page, or mResPage is null here.
				interstitialCv.put("parent", mResPage.getId());
				interstitialCv.put("specpagetype", localName);
				int j = attributes.getLength();
				for (int i = 0; i < j; i++) {
					attributes.getLocalName(i);
					attributes.getValue(i);
					j = attributes.getLength();
					// the inner loop reuses i, so the outer loop runs only once
					for (i = 0; i < j; i++) {
						String attrName = attributes.getLocalName(i);
						String attrValue = attributes.getValue(i);
						int iVal;
						boolean bVal;
						if (attrName.equals("id")) {
							iVal = Integer.parseInt(attrValue);
							interstitial.setId(iVal);
							interstitialCv.put("id", iVal);
						} else if (attrName.equals("url")) {
							interstitial.setPageUrl(attrValue);
							interstitialCv.put("url", attrValue);
						} else if (attrName.equals("pdf")) {
							interstitial.setPagePdfUrl(attrValue);
							interstitialCv.put("pdf", attrValue);
						} else if (attrName.equals("thumb")) {
							interstitial.setPageThumbUrl(attrValue);
							interstitialCv.put("thumb", attrValue);
						} else if (attrName.equals("sequential_page")) {
							iVal = Integer.parseInt(attrValue);
							interstitial.setSequentialPage(iVal);
							interstitialCv.put("sequential_page", iVal);
						} else if (attrName.equals("sequence")) {
							iVal = Integer.parseInt(attrValue);
							interstitial.setSequence(iVal);
							interstitialCv.put("sequence", iVal);
						} else if (attrName.equals("name")) {
							interstitial.setPageName(attrValue);
							interstitialCv.put("name", attrValue);
						} else if (attrName.equals("width")) {
							iVal = Integer.parseInt(attrValue);
							interstitial.setPageWidth(iVal);
							interstitialCv.put("width", Float.valueOf(iVal));
						} else if (attrName.equals("height")) {
							iVal = Integer.parseInt(attrValue);
							interstitial.setPageHeight(iVal);
							interstitialCv.put("height", Float.valueOf(iVal));
						} else if (attrName.equals("xml")) {
							interstitial.setPageDescriptionUrl(attrValue);
							interstitialCv.put("xml", attrValue);
						} else if (attrName.equals("contentType")) {
							interstitial.setContentType(attrValue);
							interstitialCv.put("contentType", attrValue);
						} else if (attrName.equals("iphoneImage")) {
							interstitial.setIPhoneImageUrl(attrValue);
							interstitialCv.put("iphoneImage", attrValue);
						} else if (attrName.equals("cornerMessage")) {
							bVal = Boolean.parseBoolean(attrValue);
							interstitial.setCornerMessage(bVal);
							interstitialCv.put("cornerMessage", bVal?1:0);
						} else if (attrName.equals("advertiser")) {
							interstitialCv.put("advertiser", attrValue);
						} else if (attrName.equals("status")) {
							interstitialCv.put("status", attrValue);
						} else if (attrName.equals("hardpage")) {
							bVal = Boolean.parseBoolean(attrValue);
							interstitialCv.put("hardpage", bVal ? 1 : 0);
						} else if (attrName.equals("rotation")) {
							iVal = Integer.parseInt(attrValue);
							interstitialCv.put("rotation", iVal);
						} else if (attrName.equals("closeAudioOnFlip")) {
							bVal = Boolean.parseBoolean(attrValue);
							interstitialCv.put("closeAudioOnFlip", bVal ? 1 : 0);
						} else if (attrName.equals("type")) {
							interstitialCv.put("sizetype", attrValue);
						} else if (attrName.equals("hPos")) {
							interstitialCv.put("hPos", attrValue);
						} else if (attrName.equals("vPos")) {
							interstitialCv.put("vPos", attrValue);
						}
					}
				}
				if (localName.equals("iPhone") || localName.equals("iPad")) {
				} else if (localName.equals("Android")) {
				}
				// Each special page gets its own replace into specpages, keyed by whatever id
				// attribute it carried.
				if (db.replace("specpages", null, interstitialCv) < 0)
					Log.e("IssueHandler",
							"Error on inserting record into special page table");
			} else if (localName.equals("search_type")) {
				
			} else if (localName.equals("type")) {
				// The search type is filled from attributes here and appended to the list when its
				// end tag arrives.
				mResSearchType = mResult.new SearchType();
				int j = attributes.getLength();
	        	for (int i=0; i<j; i++) {
	        		String attrName = attributes.getLocalName(i);
	        		String attrValue = attributes.getValue(i);
	        		if (attrName.equals("id")) {
	        			mResSearchType.setId(Integer.parseInt(attrValue));
	        		} else if (attrName.equals("name")) {
	        			mResSearchType.setName(attrValue);
	        		} else if (attrName.equals("url")) {
	        			mResSearchType.setUrl(attrValue);
	        		}
	        	}
			} else if (localName.equals("background")) {
				// The background is filled from attributes here and attached to the issue at its
				// end tag.
				mResBk = mResult.new Background();
				int j = attributes.getLength();
	        	for (int i=0; i<j; i++) {
	        		String attrName = attributes.getLocalName(i);
	        		String attrValue = attributes.getValue(i);
					if (attrName.equals("withGradient")) {
						mResBk.setWithGradient(Boolean.parseBoolean(attrValue));
					} else if (attrName.equals("color1")) {
						mResBk.setColor1(parseHexValue(attrValue));
					} else if (attrName.equals("keepStretchRatio")) {
						mResBk.setKeepStretchRatio(Boolean.parseBoolean(attrValue));
					}
	        	}
			}
			super.startElement(uri, localName, qName, attributes);
		}
			
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Only three end tags do work: type appends the pending search type, background
			// attaches mResBk, and the interstitial containers clear interstitialMode.
			if (localName.equals("issue")) {
				
			} else if (localName.equals("page") || localName.equals("left") || localName.equals("right")) {
				
			} else if (localName.equals("interstitials") || localName.equals("foldouts") || localName.equals("barndoors"))
				interstitialMode = false;
			else if (localName.equals("slideout")) {
				
			} else if (localName.equals("search_type")) {
				
			} else if (localName.equals("type")) {
				mResultSearchTypes.add(mResSearchType);
			} else if (localName.equals("background")) {
				mResult.setBackgroundDesc(mResBk);
			}
        	// Restores the enclosing tag as current, or null when leaving the root.
        	if (mOpenTags.size()>0) mOpenTag = mOpenTags.pop();
        	else mOpenTag = null;
            super.endElement(uri, localName, qName);
		}
        
        
    }
}
