/*
 * Holds process-wide state for the app: it keeps a stack of activities that call addActivity and
 * removeActivity, picks the storage directories, and owns the downloaders, database helper, file
 * cache and statistics collector through paired create and shutdown calls. Most shared objects
 * live in static fields. The static getters return null until onCreate, createDownloaders,
 * createDatabase or createCacheAndFilesDirectories has run, and again after the matching shutdown.
 * finishAll posts a single quit message to a main-thread handler, which finishes every tracked
 * activity from the top down and then opens NoSDCardActivity. The cookie setters store a parameter
 * name and a value, and getCookieString joins them into one string.
 */
package com.galtero;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.DBHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.helper.InterstitialTable;
import com.galtero.helper.SoftBitmapCache;
import com.galtero.origin.FileCache;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.cydador.landscapearchitectbusiness.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class GalteRoApplication extends Application {

        /**
         * Message code the quit handler checks; messages with any other what value are ignored.
         */
        public static final int				MSG_QUIT = 31837;

		private static GalteRoApplication mInstance;

		private static ParallelDownloader mParallelDownloader = null;
		private static CurrentPageHelper mCurrentPageHelper = null;
		private DBHelper mDBHelper = null;
		private static FileCache mLocalCache = null;
		private static StatsCollector mStaticticsCollector = null;
		private String mCookieData = null;
		private String mCookieParam = null;
		/**
		 * Activities in the order they registered, oldest first; the last element is treated as
		 * the top of the stack.
		 */
		private ArrayList<Activity>	mStack = new ArrayList<Activity>();
		
		private static File files;
		private static File cache;
		private static Context context;
		private SoftBitmapCache sbCache;
		private static GalleryBitmapTable galleryBitmapTable;

		public static final boolean							DEBUG_USEPOSITIVEISSUEIDS = false;
		private static String								mName;
		private InterstitialTable 							interstitialTable;
		
		//for background issues list downloader
		private IssuesListTimerDownloader backgroundIssuesListLoader;
		
		//for issues list
		private int issueGalleryPosition = 0;
		//for orientation preference
		private int	previousOrientation = 0;

		/**
		 * Set once by finishAll and never cleared here, so later finishAll calls post no further
		 * quit message.
		 */
		private boolean mIsFinishing = false;
		
		public static GalteRoApplication getInstance() {
	          return mInstance;
	    }
		
		public static ParallelDownloader getParallelDownloaderInstance() {
	          return mParallelDownloader;
	    }

		public void addActivity(Activity activity) {
	    	mStack.add(activity);
	    }
	    
		public void removeActivity(Activity activity) {
	    	mStack.remove(activity);
	    }
	    
		public Activity getLastActivityOnStack() {
			// Throws IndexOutOfBoundsException when no activity is registered.
			return mStack.get(mStack.size() - 1);
		}

		public PageActivity getGalleryActivity() {
	    	// Scans from the oldest entry, so with several PageActivity instances the earliest
	    	// registered one is returned; null when none is tracked.
	    	Iterator<Activity> it = mStack.iterator();
	    	PageActivity	rt = null;
	    	while(it.hasNext()) {
	    		Activity nextAct = it.next();
	    		if (nextAct instanceof PageActivity) {
	    			rt = (PageActivity) nextAct;
	    			break;
	    		}
	    	}
	    	return rt;
		}

		public MagazineActivity getRootActivity() {
	    	// Same scan as getGalleryActivity: the oldest MagazineActivity on the stack, or null
	    	// when none is tracked.
	    	Iterator<Activity> it = mStack.iterator();
	    	MagazineActivity	ret = null;
	    	while(it.hasNext()) {
	    		Activity nextAct = it.next();
	    		if (nextAct instanceof MagazineActivity) {
	    			ret = (MagazineActivity) nextAct;
	    			break;
	    		}
	    	}
	    	return ret;
		}

	    public void unrollParentActivitiesToPageGallery() {
	    	boolean	stop = false;
			// Re-reads the top entry on each pass and stops only once that entry is a
			// PageActivity.
			while (!stop) {
				Activity	last = getLastActivityOnStack();
				if (!(last instanceof PageActivity)) {
					last.finish();
				} else {
					stop = true;
				}
			}
	    }
	    
	    public void finishAll(int exitTextId) {
	    	if (!mIsFinishing) {
	    		mIsFinishing = true;
		        // arg1 carries the message text resource id; -1 means the exit screen keeps its
		        // default text.
		        mQuitHandler.obtainMessage(MSG_QUIT, exitTextId, 0).sendToTarget();
	    	}
	    }

	    public static File getExternalFiles() {
	    	return files;
	    }
	    
	    public static File getExternalCache() {
	    	return cache;
	    }

	    public static Context getContext(){
	        return context;
	    }

	    public void createCacheAndFilesDirectories() {
			File cacheDirectory = null;
			File fileDirectory = null;
	    	LocalPreferences pfs = LocalPreferences.getInstance();
	    	// With the SD card option the directories sit under Android/data/<package
	    	// name>/<magazine_id string>/cache and /files on external storage; otherwise the
	    	// app-private internal cache and files directories are used.
	    	if (pfs.isSDCardUsed()) {
				File sdCard = Environment.getExternalStorageDirectory();
				cacheDirectory = new File(sdCard, 
						"Android/data/" + getPackageName() + "/" + 
						getResources().getString(R.string.magazine_id) + "/cache");
				
				fileDirectory = new File(sdCard, 
						"Android/data/" + getPackageName() + "/" + 
						getResources().getString(R.string.magazine_id) + "/files");
	    	} else {
	    		cacheDirectory = getCacheDir();
	    		fileDirectory = getFilesDir();
	    	}
	    	
			// Missing directories are created before being published to the static fields read by
			// getExternalCache and getExternalFiles.
			if (!cacheDirectory.exists()) {
				cacheDirectory.mkdirs();
	    	}
			
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}
			
			cache = cacheDirectory;			
			files = fileDirectory;
		}

	    @Override
	    public void onConfigurationChanged(Configuration newConfig)
	    {
	        // Orientation is tracked only while the statistics collector exists, between
	        // createDatabase and shutdownDatabase; previousOrientation is not updated otherwise.
	        if(mStaticticsCollector != null )
	        {
	            // Compares against the stored orientation, so configuration changes that leave the
	            // orientation as it was are not reported.
	            if(previousOrientation!=newConfig.orientation)
	            {
	            	mStaticticsCollector.setSinglePageOrSpread(newConfig.orientation);
	                mStaticticsCollector.reportOrientationChanged(newConfig.orientation);
	                previousOrientation = newConfig.orientation;
	            }
	        }
	    }

		@Override 
		public void onCreate() {
			// Static fields are filled here so the static getters work for code that runs after
			// the application object is created.
			context = getApplicationContext();
			
			mInstance = this;
			mName = this.getClass().getName();
			// createCacheAndFilesDirectories reads LocalPreferences, so it depends on this init
			// having run.
			LocalPreferences.getInstance().init(this);
			
			galleryBitmapTable = GalleryBitmapTable.getInstance();
			sbCache = new SoftBitmapCache();
			
			interstitialTable = null;

			//for saving orientation preference
		    previousOrientation = getResources().getConfiguration().orientation;
		}
		
		/**
		 * Must run before shutdownDownloaders, which calls both helpers without null checks.
		 */
		public void createDownloaders() {
			mParallelDownloader = ParallelDownloader.getInstance();
			mCurrentPageHelper = CurrentPageHelper.getInstance(this);
			
			// for background issues list loader
			backgroundIssuesListLoader = IssuesListTimerDownloader.getInstance();
		}
		
		/**
		 * Nulls the static downloader field, so getParallelDownloaderInstance returns null after
		 * this call.
		 */
		public void shutdownDownloaders() {
			// for background issues list loader
			IssuesListTimerDownloader.exit();
			
			mCurrentPageHelper.shutdown();
			mCurrentPageHelper = null;
			mParallelDownloader.shutdown();
			mParallelDownloader = null;
		}
		
		public void createDatabase() {
			mStaticticsCollector = StatsCollector.getInstance();
			mDBHelper = DBHelper.getDBInstance();
		}
		
		/**
		 * Expects getFileCacheInstance and createDatabase to have run, since each helper is shut
		 * down without a null check; it also clears the process-wide default uncaught exception
		 * handler.
		 */
		public void shutdownDatabase() {
			mLocalCache.shutdown();
			mLocalCache = null;
			mDBHelper.shutdown();
			mDBHelper = null;
			mStaticticsCollector.shutdown();
			mStaticticsCollector = null;
	    	Thread.setDefaultUncaughtExceptionHandler(null);
		}
		
		public DBHelper getDatabaseHelper() {
			return mDBHelper;
		}
		
		public FileCache getFileCacheInstance() {
			// Fetched lazily; after shutdownDatabase clears it, the next call fetches it again.
			if (mLocalCache == null) {
				mLocalCache = FileCache.getInstance();
			}
			return mLocalCache;
		}
		
		@Override 
		public void onLowMemory() {
			Log.w(mName, "onLowMemory!");
		}
		
		@Override	
		public void onTerminate() {
			Log.v(mName, "OnTerminate");
		}
		
		public static StatsCollector getStatsCollectorInstance() {
			return mStaticticsCollector;
		}
		
		public void resetCookieString() {
			mCookieParam = null;
			mCookieData = null;
		}

		public void setCouponCookieString(String cookie) {
			mCookieData = cookie;
			mCookieParam = new String("coupon=");
		}
		
		/**
		 * A non-empty reader id is also handed to the statistics collector; null or "" only
		 * changes the cookie.
		 */
		public void setReaderIdCookieString(String cookie) {
			mCookieData = cookie;
			if (cookie != null && !cookie.equals("")) {
				StatsCollector sc = StatsCollector.getInstance();
				sc.setUniquenessToReaderId(cookie);
			}
			mCookieParam = new String("reader_id=");
		}

		public String getCookieString() {
			// Example: setCouponCookieString("A1") gives "coupon=A1" and
			// setReaderIdCookieString("77") gives "reader_id=77"; after resetCookieString it
			// returns null. A null value with a set parameter concatenates to e.g. "coupon=null".
			return	mCookieParam != null ? new String(mCookieParam + mCookieData) : null;
		}

	    /**
	     * Created while the application object is constructed on the main thread, so the
	     * no-argument Handler binds to the main looper and the quit work runs there.
	     */
	    private Handler mQuitHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	    		if (msg.what == MSG_QUIT) {
	    			int stackSize = mStack.size();
	    			int exitTextId = msg.arg1;
	    			if (stackSize > 0) {
	    				// Works on a snapshot array so the loop is unaffected by changes to mStack
	    				// while activities finish, finishing from the newest to the oldest.
	    				Activity[] acts = new Activity[stackSize];
	    				mStack.toArray(acts);
	    				for (int i = stackSize - 1; i >= 0; i--) {
	    					acts[i].finish();
	    				}
	    			}
	    			
	    			Intent exitInt = new Intent(GalteRoApplication.this, NoSDCardActivity.class);
	    			// Required because startActivity is called from the application context, not
	    			// from an activity.
	    			exitInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			if (exitTextId != -1) {
	    				exitInt.putExtra(NoSDCardActivity.KEY_TEXTRESOURCEID, exitTextId);
	    			}
	    			startActivity(exitInt);
	    		}
	    	}
	    };

	    public static GalleryBitmapTable getGalleryBitmapTable() {
	    	return galleryBitmapTable;
	    }
	    
	    public InterstitialTable openInterstitialTable(Issue issue) {
	    	// Created only on the first call after closeInterstitialTable; later calls return the
	    	// existing table even when given a different issue.
	    	if (interstitialTable == null) {
	    		interstitialTable = new InterstitialTable(issue);
	    	}
	    	return interstitialTable;
	    }
	    
	    public InterstitialTable openInterstitialTable() {
	    	return interstitialTable;
	    }
	    
	    public void closeInterstitialTable() {
	    	interstitialTable = null;
	    }
	    
	    public SoftBitmapCache getBitmapCache() {
	    	return sbCache;
	    }


	    //for timer downloader
	    public IssuesListTimerDownloader getIssuesListLoader() {
			return backgroundIssuesListLoader;
		}
	    
	    public void setIssueGalleryPosition(int position) {
	    	// Kept in the application object so the value outlives the activities that show the
	    	// issue list.
	    	issueGalleryPosition = position;
	    }
	    
	    public int getIssueGalleryPosition() {
	    	return issueGalleryPosition;
	    }
}
