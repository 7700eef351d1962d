/*
 * Fetches the magazine's issue list and then its cover images, reporting to registered listeners
 * at each stage. start() downloads the archive XML into memory. processIssueList parses it inside
 * a database transaction, or falls back to the stored table when the download fails, and then
 * notifies listeners. If the list names a news icon, that image is fetched next and its completion
 * starts the covers; otherwise the covers start directly. Covers download as one group, and each
 * result maps back to its list index by URL. When the finished count reaches the list length, the
 * Issue objects go into the shared IssueCache and listeners receive it.
 */
package com.galtero.downloader;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.CurrentPageHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IssueList;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Issue;
import com.galtero.structure.News;
import com.cydador.landscapearchitectbusiness.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class IssueListDownloader implements IOnDownloadToMemoryCompleteListener,
											IOnDownloadCompleteListener {
	private final String LOG_TAG = getClass().getName().toString();
	private ParallelDownloader pd;
	/**
	 * Group ids of the three stages, each -1 while its stage is not running. The stages run one
	 * after another, and stop() cancels only the first id it finds set, checking the list, then
	 * the icon, then the covers.
	 */
	private int mIssueListGroup;
	private int iconGroup;
	private int coverGroup;
    /**
     * The Handler is bound to the looper of the thread that builds this object. The icon and cover
     * downloads are posted to it rather than started inside a download callback.
     */
    private Handler taskHandler;

    private IssueList mIssuesList;
    private List<IIssueListLoaderListener> loadListeners;
    
    /**
     * mCoverIndex counts covers that have reported, whether loaded or failed. mCoverCount is the
     * number of list items, and when the two are equal the cover stage ends.
     */
    private int mCoverIndex;
    private int mCoverCount;
	IssueCache mIssueCache;
	IssueList.IssueListItem mIssueItem;
    /**
     * Maps each cover URL to its index in mIssuesList.mItems. If two items share a URL, the later
     * index wins.
     */
    Hashtable<String, Integer> mMap;
    private int mMagazineId;
    private String mIssuesListURL;
    /**
     * One slot per list item, filled only when that item's cover loaded, so failed covers stay
     * null.
     */
    Issue ins[];
    FullIssueDownloadProcessor mfid;
    
	// public constants
    public static final int MSG_PROGRESSUPDATE = 21;
    public static final int MSG_LOADINGFINISHED = 22;
	
    public IssueListDownloader() {
		super();
		this.mIssueListGroup = -1;
		this.iconGroup = -1;
		this.coverGroup = -1;
		taskHandler = new Handler();
        mMap = new Hashtable<String, Integer>();
		mMagazineId = -1;
		mIssuesList = null;
		loadListeners = null;
	}

	public void removeListener(IIssueListLoaderListener l) {
		if(loadListeners == null)
			return;
		loadListeners.remove(l);
	}

	public void addListener(IIssueListLoaderListener l) {
		if(loadListeners == null)
			loadListeners = new ArrayList<IIssueListLoaderListener>();
		if(loadListeners.contains(l))
			return;
		loadListeners.add(l);
	}

	
	public void start() {
		Application bt = GalteRoApplication.getInstance();
		pd = ParallelDownloader.getInstance();
		pd.addMemoryDownloadListener(this);
		pd.addListener(this);

		// The magazine id is parsed from a string resource, so a non-numeric value throws
		// NumberFormatException here. The list URL is the archive URL followed by "=" and the id;
		// for example, id 42 gives archiveUrl + "=42".
		mMagazineId = Integer.parseInt(bt.getResources().getString(R.string.magazine_id));
		mIssuesListURL = Config.getArchiveUrl(bt)+"="+mMagazineId;
        // download issues list into memory
        mIssueListGroup = pd.downloadToMemory(mIssuesListURL, null);
	}
	
	public void stop() {
		// Clearing the listeners first means no stage reports anything after stop().
		if(loadListeners != null) {
			loadListeners.clear();
		}
		if(pd!=null) {
			pd.removeMemoryDownloadListener(this);
			pd.removeListener(this);
			if(mIssueListGroup!=-1) {
				pd.removeGroup(mIssueListGroup);
				mIssueListGroup = -1;
			} else if(iconGroup!=-1) {
				pd.removeGroup(iconGroup);
				iconGroup=-1;
			} else if(coverGroup!=-1) {
				pd.removeGroup(coverGroup);
				coverGroup=-1;
			}
		}
	}
	
	// to-file download callback
	@Override
	public void onErrorDownloadListener(DownloadStreamInfo dsi) {
		if(iconGroup != -1 && iconGroup == dsi.groupId)
			processNewsIcon(dsi, false);
		else if(coverGroup != -1 && coverGroup == dsi.groupId)
			processCoverList(dsi, false);
	}

	// to-memory download callback
	@Override
	public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		if(mIssueListGroup != -1)
			if(dmi.groupId == mIssueListGroup)
			processIssueList(dmi, false);

	}

	// to-memory download callback
	@Override
	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {	
		if(mIssueListGroup != -1)
			if(dmi.groupId == mIssueListGroup)
			processIssueList(dmi, true);
	}

	// to-file download callback
	@Override
	public void onDownloadCompleteListener(DownloadStreamInfo dsi) {
		if(iconGroup != -1 && iconGroup == dsi.groupId)
			processNewsIcon(dsi, true);
		else if(coverGroup != -1 && coverGroup == dsi.groupId)
			processCoverList(dsi, true);
	}

	@Override
	public void onNoSDCardListener() {

	}


	private void processIssueList(DownloadMemoryInfo dmi, boolean success) {
		// State is reset before parsing, so a failed parse leaves mIssuesList null and the list
		// group inactive.
		mIssuesList = null;
		mIssueListGroup = -1;
		if(success) {
			// parse XML
			String strResult = new String(dmi.data);
			SQLiteDatabase mDB = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			IssuesListHandler islHandler;
			try {
				islHandler = new IssuesListHandler(mMagazineId, mDB);
				// The deletes for this magazine and whatever the handler does with mDB share one
				// transaction. If parsing throws, setTransactionSuccessful is never reached, so
				// endTransaction rolls back and the previous rows remain.
				mDB.beginTransaction();
				mDB.delete("issuelistheader", "mid="+mMagazineId, null);
				mDB.delete("issuelist", "mid="+mMagazineId, null);
				Xml.parse(strResult, islHandler);
				mDB.setTransactionSuccessful();
				
				
				mIssuesList = islHandler.getIssueList();
			} catch (Exception e) {
				// problem parsing archive'xml from server side
				Log.e(this.getClass().getSimpleName(), "Exception when parsing issues list file from server", e);
			}
			finally {
				mDB.endTransaction();
			}
		}
		else {
			// When the download fails, the list saved earlier in the table is used instead. That
			// list may be null, in which case neither the icon stage nor the cover stage starts.
			Log.e("IssueListDownloader", "No issues list received from server!");
			// at least try to load from DB
			mIssuesList = IssueList.loadFromTable(mMagazineId);
		}
		
		// report issueList download to all listeners
		callLoadListCompleted();

		if(mIssuesList != null) {
			// The news name and URL are stored only when both are non-empty.
			if(mIssuesList.mNews != null && mIssuesList.mNewsUrl != null &&
					!mIssuesList.mNews.equals("") && !mIssuesList.mNewsUrl.equals("") ){
				
				News nn = News.getInstance();
				nn.setMagazineNewsName(mIssuesList.mNews);
				nn.setMagazineNewsUrl(mIssuesList.mNewsUrl);
				
			}
			if(mIssuesList.mNewsIcon != null && !mIssuesList.mNewsIcon.equals("")) {

				News nn = News.getInstance();
				nn.setMagazineNewsIconUrl(mIssuesList.mNewsIcon);

        		// iconGroup is assigned inside the posted runnable, so completion callbacks are
        		// matched only after the runnable has run.
        		taskHandler.post(new Runnable() {

					@Override
					public void run() {
						iconGroup = pd.download(mIssuesList.mNewsIcon, true, 0);
						
					}
        			
        		});
			}
			else {
				// start covers downloading automatically
				taskHandler.post(new Runnable() {

					@Override
					public void run() {
						startCoverLoader();
						
					}
        			
        		});
			}
		}

		
	}

	/**
	 * A loaded icon is decoded into a Bitmap and its file deleted. An undecodable file leaves the
	 * previous icon untouched, while a failed download sets it to null. Either way the cover stage
	 * starts afterwards.
	 */
	private void processNewsIcon(DownloadStreamInfo dsi, boolean success) {
		if(success) {
			File inIcon = new File(dsi.local);
			Bitmap newsIcon = BitmapFactory.decodeFile(dsi.local);
			if(newsIcon!=null) {
				News.getInstance().setMagazineNewsIcon(newsIcon);
			}
			// delete news icon file
			inIcon.delete();
		} else {
			News.getInstance().setMagazineNewsIcon(null);
		}
		iconGroup = -1;
		// start cover list loading here
		taskHandler.post(new Runnable() {
			@Override
			public void run() {
				startCoverLoader();
				
			}
			
		});
	}
	
	/**
	 * Requires a non-null mIssuesList. It empties the shared IssueCache, sizes ins to the item
	 * count, maps each mImg320 URL to its index, and requests all covers as one persistent group.
	 */
	private void startCoverLoader() {
		Log.e(LOG_TAG, " Start cover loading !!!!!!!!!!!!!!!!!!!!!!");

        
    	
    	// start covers download here
    	ArrayList<String> dlst = new ArrayList<String>();
    	mCoverIndex = 0;
    	mCoverCount = mIssuesList.mItems.length;
		mIssueCache = IssueCache.getInstance();
    	mIssueCache.remove();
    	ins = new Issue[mCoverCount];
    	for (int i = 0; i < mCoverCount; i++) {
    		mMap.put(mIssuesList.mItems[i].mImg320, new Integer(i));
    		dlst.add(mIssuesList.mItems[i].mImg320);
    	}

    	mfid = FullIssueDownloadProcessor.getInstance();
    	
        // download covers
   		coverGroup = pd.downloadGroupPersistently(dlst, 0, null);
	}
	private void processCoverList(DownloadStreamInfo dsi, boolean success) {
    	String url = dsi.url;
    	// Failures are counted too, so the stage ends once every cover has reported either way.
    	// For example, with 10 items the tenth callback triggers completion.
    	int nIndex = mMap.get(url);
    	if(success) {
    		ins[nIndex] = new Issue(mIssuesList.mMagazineId, 
    				mIssuesList.mItems[nIndex].mIssueId, 
    				mIssuesList.mItems[nIndex].mIssueName, 
    				dsi.local,
    				mIssuesList.mItems[nIndex].mPubUrl);
    	} else {
    		Log.v("CoverDownloader", "Error loading cover for issue '"+mIssuesList.mItems[nIndex].mIssueName+"'");
    	}

		mCoverIndex++;
		callProgressUpdate(mCoverIndex);

		
		// At completion the cache is filled before listeners are told. The memory listener is then
		// removed, pd is dropped and the URL map is cleared.
		if(mCoverIndex == mCoverCount) {
			completeCoverDownload();
			callLoadCoversCompleted();
			pd.removeMemoryDownloadListener(this);
			pd = null;
			mMap.clear();
			coverGroup = -1;
		}
		
	}
	
    /**
     * Marks each loaded Issue as downloaded when the full-issue processor has it queued or already
     * loaded, and sets its new flag from CurrentPageHelper. Issues go into the cache in list
     * order, items whose cover failed are left out, and ins is released afterwards.
     */
    private void completeCoverDownload() {
    	CurrentPageHelper cph = CurrentPageHelper.getInstance(GalteRoApplication.getInstance());
    	for (int i = 0; i < mCoverCount; i++) {
    		if(ins[i] != null) {
    			if(mfid.isAlreadyQueued(mIssuesList.mItems[i].mIssueId, null)
    			|| mfid.isAlreadyLoaded(mIssuesList.mItems[i].mIssueId)){ 
    				ins[i].setDownloaded(true);
    			} else {
    				ins[i].setDownloaded(false);
    			}
    			ins[i].setNewIssueFlag(cph.isNewIssue(ins[i].getMagazineId(),ins[i].getId()));
    				mIssueCache.put(ins[i]);
    	    	}
		}
    	ins = null;
	}
	
	
	// support callback functions
	private void callLoadListCompleted() {
		// The archive view is reported only when a list exists, but listeners are always called
		// and receive null when there is no list.
		StatsCollector ctr = GalteRoApplication.getStatsCollectorInstance();
		if(this.mIssuesList != null) {
			ctr.setPublicationId(this.mIssuesList.mMagazineId);
			ctr.reportArchiveView();
		}
		if(loadListeners != null)
			for(int i=0; i<loadListeners.size(); i++)
				loadListeners.get(i).onLoadIssueListCompleted(mIssuesList);
	}

	/**
	 * nProgress runs from 1 up to mCoverCount as covers report.
	 */
	private void callProgressUpdate(int nProgress) {
		if(loadListeners != null)
			for(int i=0; i<loadListeners.size(); i++)
				loadListeners.get(i).onUpdateProgress(nProgress);
	}
	/**
	 * Listeners receive the shared IssueCache singleton rather than a copy.
	 */
	private void callLoadCoversCompleted() {
		if(loadListeners != null) {
			IssueCache mIssueCache = IssueCache.getInstance();
			for(int i=0; i<loadListeners.size(); i++)
				loadListeners.get(i).onLoadCoverListCompleted(mIssueCache);
		}
	}

}
