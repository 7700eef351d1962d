/*
 * Runs one shared pool of four low-priority worker threads that take download groups from a single
 * bounded queue and write each URL's content either to local storage or into memory. Callers queue
 * work through the download* methods, and each call wraps its URLs in a Group and returns that
 * group's id. Workers report back by posting messages to the Handler built in the constructor.
 * handleMessage then hands each result to the registered file or memory listeners on that
 * Handler's looper thread. shutdown empties the queue and interrupts the workers, and the next
 * getInstance call builds a fresh pool.
 */
package com.galtero.origin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class ParallelDownloader implements Handler.Callback{

	
	private final String LOG_TAG = this.getClass().getName().toString();
	
	public static final boolean DEBUGOUTPUT = true;
	/**
	 * Sets the pool size, and also bounds every loop over mThreads in this class.
	 */
	private static final int PARALLELDOWNLOADER_THREADS = 4;
	
	// internal message ids
	public static final int MSG_DOWNLOADCOMPLETED = 201;
	/**
	 * Message ids for worker results; for MSG_DOWNLOADCOMPLETED, the worker must set arg1 to 0 or
	 * the result is dropped in handleMessage.
	 */
	public static final int MSG_ERROR_NOSDCARD = 202;
	public static final int MSG_ERROR_DOWNLOAD = 203;
	
	public static final int MSG_DOWNLOADTOMEMORYCOMPLETED = 204;
	public static final int MSG_DOWNLOADTOMEMORYFAILED = 205;
	
	public static final int MSG_INSUFFICIENTSTORAGE = 206;
	public static final int MSG_UNKNOWNIOERROR = 207;
	/**
	 * One-shot latch shared by the no-SD-card, insufficient-storage and unknown-IO cases:
	 * whichever arrives first is acted on, and all three are ignored afterwards because nothing
	 * resets the flag.
	 */
	private boolean isNoSDCardActivityStarted;
	
	// incapsulate informaion for additional URL 
	public static class AdditionalInformationForDownloader {
		/**
		 * Holds URL slots by index; isSecondPage reads index 1, so the array must hold at least
		 * two entries or that call throws ArrayIndexOutOfBoundsException.
		 */
		private String arr[] = null;
		private String nameToAppend = null;
		
		public AdditionalInformationForDownloader(String arr[], String nameToAppend) {
			this.arr = arr;
			this.nameToAppend = nameToAppend;
		}
		
		public String getUrl(int i) {
			return arr[i];
		}
		
		public String getNameToAppend() {
			return nameToAppend;
		}
		
		public boolean isSecondPage() {
			return arr[ 1 ] != null;
		}
	}

	// java singleton
	private static volatile ParallelDownloader mInstance = null;

	// my env
	private Context mCaller;
	/**
	 * Uses this object as its callback, so messages the workers post here end up in handleMessage.
	 */
	private Handler mLocal;
	/**
	 * Handed to every Group constructor.
	 */
	private Random mRNG;

	// threads
	private ParallelDownload[] mThreads;

	// tasks shared by all download threads
	private LinkedBlockingQueue<Group> mGroups;

	// listeners
	private ArrayList<IOnDownloadCompleteListener> mListeners;

	// listeners for download to memory
	private ArrayList<IOnDownloadToMemoryCompleteListener> mMemListeners;
	
	/**
	 * Sent as msg.obj with MSG_DOWNLOADCOMPLETED and MSG_ERROR_DOWNLOAD.
	 */
	public static class DownloadStreamInfo {
		public String url;
		public String local;
		public int    groupId;
		public Object user;
	}
	
	/**
	 * Sent as msg.obj with the two download-to-memory messages.
	 */
	public static class DownloadMemoryInfo {
		public String url;
		public byte[] data;
		public int    groupId;
		public Object user;
	}

	/**
	 * Handler(this) binds to the looper of whichever thread first calls getInstance, so listener
	 * callbacks run on that thread. The workers start before the constructor returns and all share
	 * mGroups, which holds at most 1024 groups.
	 */
	private ParallelDownloader(Context caller) {
		mRNG = new Random();
		mThreads = new ParallelDownload[PARALLELDOWNLOADER_THREADS];
		mGroups = new LinkedBlockingQueue<Group>(1024);
		mListeners = new ArrayList<IOnDownloadCompleteListener>();
		
		mMemListeners = new ArrayList<IOnDownloadToMemoryCompleteListener>();
		
		mCaller = caller;
		mLocal = new Handler(this);
		isNoSDCardActivityStarted = false;
		GalteRoApplication.getInstance().createCacheAndFilesDirectories();

		for(int i = 0; i < PARALLELDOWNLOADER_THREADS; ++i) {
			mThreads[i] = new ParallelDownload(this, mGroups);
			mThreads[i].setName("ParallelDownload("+i+")");
			mThreads[i].setPriority(Thread.MIN_PRIORITY);
			mThreads[i].start();
		}
	}

	/**
	 * startup sequence 
	 * @return the shared downloader
	 */
	public static ParallelDownloader getInstance() {
		// Created lazily on first use, with the application object as the context.
		if(mInstance == null) {
			mInstance = new ParallelDownloader(GalteRoApplication.getInstance());
		}
		return mInstance;
	}
	
	/**
	 * Only the file listeners are cleared here; memory listeners stay registered.
	 */
	public void shutdown() {
		synchronized(mGroups) {
			mGroups.clear();
		}
		mListeners.clear();
				
		for(int i = 0; i < PARALLELDOWNLOADER_THREADS; ++i) {
			mThreads[i].interrupt();
		}
		mThreads = null;
		mInstance = null;
	}

	/**
	 * downloads a single URL
	 * 
	 * @param url Desired Url
	 * @param isCacheable Determines if the download will be held in the cache
	 * @return group id (for removal, etc.)
	 */
	public int download(String url, boolean isCacheable, int idIssue) {
		// A single URL is wrapped in a one-element list so it goes through the same Group path as
		// batch downloads.
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);
		Group g = new Group(singleUrlList, mRNG, idIssue);
		g.setCacheable(isCacheable);
		// LinkedBlockingQueue.add throws IllegalStateException once 1024 groups are waiting,
		// rather than blocking.
		mGroups.add(g);
		return g.getId();
	}
	/**
	 * Same as the overload above, but attaches a caller object to the group.
	 */
	public int download(String url, boolean isCacheable, int idIssue, Object user) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);
		Group g = new Group(singleUrlList, mRNG, idIssue);
		g.setCacheable(isCacheable);
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}
	
	public int downloadGroup(List<String> urls, boolean isCacheable, int idIssue) {
		Group g = new Group(urls, mRNG, idIssue);
		g.setCacheable(isCacheable);
		mGroups.add(g);
		return g.getId();
	}
	public int downloadGroup(List<String> urls, boolean isCacheable, int idIssue, Object user) {
		Group g = new Group(urls, mRNG, idIssue);
		g.setCacheable(isCacheable);
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Cookie downloads are always marked non-cacheable.
	 */
	public int downloadWithCookies(String url, int idIssue, String cookieString) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);
		Group g = new Group(singleUrlList, mRNG, idIssue);
		g.setCacheable(false);
		g.setCookieString(cookieString);
		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroupWithCookies(List<String> urls, int idIssue, String cookieString) {
		Group g = new Group(urls, mRNG, idIssue);
		g.setCacheable(false);
		g.setCookieString(cookieString);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Marks the group cacheable with temporary caching off.
	 */
	public int downloadPersistently(String url, int idIssue, Object user) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);
		Group g = new Group(singleUrlList, mRNG, idIssue);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroupPersistently(List<String> urls, int idIssue, Object user) {
		Log.v(LOG_TAG, " urls  = " + urls);
		Log.v(LOG_TAG, "        urls.size = " + urls.size()); 

		
		Group g = new Group(urls, mRNG, idIssue);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Also sets a local path fragment and calls setUUID(false) on the group.
	 */
	public int downloadGroupPersistentlyWithLocal(List<String> urls, int idIssue, Object user, String localPathFragment) {
		Group g = new Group(urls, mRNG, idIssue);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		g.setLocalPathFragment(localPathFragment);
		g.setUUID(false);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Memory mode uses issue id -1, and results come back through the MSG_DOWNLOADTOMEMORY*
	 * messages to the memory listeners.
	 */
	public int downloadToMemory(String url, Object user) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);
		Group g = new Group(singleUrlList, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}

	public int downloadToMemoryWithCookies(String url, Object user, String cookieString) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);
		Group g = new Group(singleUrlList, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setCookieString(cookieString);
		mGroups.add(g);
		return g.getId();
	}


	public int downloadGroupToMemory(List<String> urls, Object user) {
		Group g = new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroupToMemoryWithCookies(List<String> urls, Object user, String cookieString) {
		Group g = new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setCookieString(cookieString);
		mGroups.add(g);
		return g.getId();
	}

	/**
	 * removes a group from the queue and cancels it in the running threads
	 * @param idGroup
	 */
	public void removeGroup(int idGroup) {
		// Groups still waiting are removed from the queue; the loop stops after the first id
		// match.
		Iterator<Group> gIt = mGroups.iterator();
	
		while(gIt.hasNext()) {
			Group g = gIt.next();
			if(g.getId() == idGroup) {
				gIt.remove();
				break;
			}
		}
		
		// A group a worker has already taken is no longer in the queue, so each live worker is
		// also asked to cancel it if it is running that id.
		for(int i = 0; i < PARALLELDOWNLOADER_THREADS; ++i) {
			ParallelDownload th = mThreads[i];
			if(th != null) {
				if(th.isAlive()) {
					th.checkGroupAndCancel(idGroup);
				}
			}
		}
	}

	/**
	 * adds a single download listener
	 * @param l
	 */
	public void addListener(IOnDownloadCompleteListener l) {
		// The listener lists are plain ArrayLists. Dispatch copies them to arrays before calling
		// out, so a listener can add or remove itself during a callback.
		mListeners.add(l);
	}

	/**
	 * removes a single download listener
	 * @param l
	 */
	public void removeListener(IOnDownloadCompleteListener l) {
		mListeners.remove(l);
	}
	
	// add listener for download to memory
	public void addMemoryDownloadListener(IOnDownloadToMemoryCompleteListener listener) {
		mMemListeners.add(listener);
	}
	
	public void removeMemoryDownloadListener(IOnDownloadToMemoryCompleteListener listener) {
		mMemListeners.remove(listener);
	}

	/**
	 * incapsulates the events as may be necessary for interruption of non-GUI
	 * threads
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Returns false for unknown message ids, which lets the Handler fall back to its own
		// handleMessage.
		boolean rt = true;
		switch(msg.what) {
		case MSG_DOWNLOADTOMEMORYCOMPLETED:
			DownloadMemoryInfo dmi = (DownloadMemoryInfo)msg.obj;
			callOnDownloadToMemoryCompleted(dmi);
			break;
			
		case MSG_DOWNLOADTOMEMORYFAILED:
			DownloadMemoryInfo infodmi = (DownloadMemoryInfo)msg.obj;
			callOnDownloadToMemoryFailed(infodmi);
			break;
			
		case MSG_DOWNLOADCOMPLETED:
			DownloadStreamInfo ret = (DownloadStreamInfo)msg.obj;
			// A nonzero arg1 suppresses the callback; for example, arg1 = 1 reaches this case and
			// notifies no listener.
			if(msg.arg1 == 0)
				callOnDownloadComplete(ret);
			break;
		case MSG_ERROR_NOSDCARD:
			// If MSG_ERROR_NOSDCARD arrives after MSG_INSUFFICIENTSTORAGE, the latch is already
			// set, so listeners never hear of the missing card.
			if ( isNoSDCardActivityStarted == false ) {
				isNoSDCardActivityStarted = true;
				callOnNoSDCard();
			}
			break;
		case MSG_ERROR_DOWNLOAD:
			DownloadStreamInfo retErr= (DownloadStreamInfo)msg.obj;
			callOnErrorDownload(retErr);
			break;
		case MSG_INSUFFICIENTSTORAGE:
			if ( isNoSDCardActivityStarted == false ) {
				isNoSDCardActivityStarted = true;
				// Passes a string resource to finishAll instead of notifying the listeners.
				GalteRoApplication.getInstance().finishAll( R.string.exit_oninsufficientstorage );
			}
			break;
		case MSG_UNKNOWNIOERROR:
			if ( isNoSDCardActivityStarted == false ) {
				isNoSDCardActivityStarted = true;
				GalteRoApplication.getInstance().finishAll( R.string.exit_unknownioerror );
			}
			break;
			
		
		default:
			rt = false;
		}
		return rt;
	}

	/**
	 * a set of helpful elements for the task-thread
	 */
	public Context getParentContext() {
		// This is the application object passed in by getInstance.
		return mCaller;
	}

	public Handler getLocalHandler() {
		return mLocal;
	}
	/**
	 * Gives workers the shared ConnectivityMon instance.
	 */
	public ConnectivityMon getConnectivityMonitor() {
		return ConnectivityMon.getInstance();
	}

	/**
	 * Returns null rather than an empty array when there are no listeners, so every caller checks
	 * for null before looping.
	 */
	private IOnDownloadCompleteListener[] listCopy(ArrayList<IOnDownloadCompleteListener> l) {
		int j = l.size();
		IOnDownloadCompleteListener[] ret = null;
		if(j > 0) {
			ret = new IOnDownloadCompleteListener[j];
			l.toArray(ret);
		}
		return ret;
	}

	private void callOnDownloadComplete(DownloadStreamInfo info) {
		IOnDownloadCompleteListener[] current = listCopy(mListeners);
		if(current != null) {
			for(int i = 0; i < current.length; ++i) {
				current[i].onDownloadCompleteListener(info);
			}
		}
	}
	private void callOnErrorDownload(DownloadStreamInfo info) {
		IOnDownloadCompleteListener[] current = listCopy(mListeners);
		if(current != null) {
			for(int i = 0; i < current.length; ++i) {
				current[i].onErrorDownloadListener(info);
			}
		}
	}
	
	/**
	 * Each memory-completion callback runs inside its own try/catch, so an exception from one
	 * listener is logged and the remaining listeners are still called.
	 */
	private void callOnDownloadToMemoryCompleted(DownloadMemoryInfo info) {
		int j = mMemListeners.size();
		if ( j > 0 ) {
			IOnDownloadToMemoryCompleteListener[] memListeners = new IOnDownloadToMemoryCompleteListener[j];
			mMemListeners.toArray(memListeners);
			for(int i = 0; i < j; ++i) {
				{
					try {
						
						memListeners[i].onDownloadToMemoryCompletionListener(info);
					}catch(Exception e) {
						e.printStackTrace();
						Log.e(LOG_TAG, "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^  memListeners[i] = "+ memListeners[i]+
						"  info = "+info);
					}
				}
				
			}
		}		
	}
	
	/**
	 * These failure callbacks run without a try/catch, so an exception here leaves handleMessage
	 * and the later listeners are not called.
	 */
	private void callOnDownloadToMemoryFailed(DownloadMemoryInfo info) {
		int j = mMemListeners.size();
		if ( j > 0 ) {
			IOnDownloadToMemoryCompleteListener[] memListeners = new IOnDownloadToMemoryCompleteListener[j];
			mMemListeners.toArray(memListeners);
			for(int i = 0; i < j; ++i) {
				memListeners[i].onDownloadToMemoryErrorListener(info);
			}
		}
	}
	/**
	 * Runs at most once per instance, through the latch check in handleMessage.
	 */
	private void callOnNoSDCard() {
		IOnDownloadCompleteListener[] current = listCopy(mListeners);
		if(current != null) {
			for(int i = 0; i < current.length; ++i) {
				current[i].onNoSDCardListener();
			}
		}
	}
	
	/**
	 * Passes the same value to every worker thread.
	 */
	public void setAdditionalInformationURL(String aiu) {
		for ( int i = 0; i < PARALLELDOWNLOADER_THREADS; ++i ) {
			mThreads[i].setAdditionalInformation( aiu );
		}
	}
	
	/**
	 * Passes the flag to every worker thread.
	 */
	public void setUrlsComparable( boolean isForceBoolean ) {
		for ( int i = 0; i < PARALLELDOWNLOADER_THREADS; ++i ) {
			mThreads[i].setUrlsComparable( isForceBoolean );
		}
		
	}	
}
