/*
 * Keeps a record, in the SQLite table newcache, of downloaded files stored under the application's
 * external files folder (persistent) or external cache folder (temporary). CachedFileInfo
 * describes one file: it derives the local name from the URL or from a name-based UUID, builds the
 * full path and checks the file on disk against a recorded size. storeFileInCache writes a row
 * keyed by URL through replace, and checkFile reads it back, returning the entry only if the file
 * still exists with the recorded size. clearTemporaries, clearIssue and drop remove rows,
 * getInstance hands out one shared instance, and isFreeSpaceOnStorage reports free space on either
 * storage.
 */
package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.io.File;
import java.util.StringTokenizer;
import java.util.UUID;

public class FileCache {
	
	private final String LOG_TAG = getClass().getName().toString();
	
	public class CachedFileInfo {
		private int id;
		private String mURL;
		private boolean mPersistent;
		private String mNativeFileName;
		/**
		 * Size in bytes, where -1 means unknown: while it is negative, isCacheable is false and
		 * verifyFile takes the size from disk instead of comparing.
		 */
		private long mSize;
		/**
		 * Subdirectory below the storage root, either empty or starting with '/'; every path puts
		 * it between the root and the file name.
		 */
		private String localPathFragment;
		
		public CachedFileInfo(int issueId, boolean toPersistentCache, String url, String nativeFileName) {
			localPathFragment = "";
			mPersistent = toPersistentCache;
			mSize = -1;
			id = -1;
			id = issueId;
			mURL = url;
			mNativeFileName = nativeFileName;
		}
		public CachedFileInfo(int issueId, boolean toPersistentCache, String url, String extension, String localPathFragment, boolean uuid) {
			String str = "";
			this.localPathFragment = "";
			mPersistent = toPersistentCache;
			mSize = -1;
			id = -1;
			id = issueId;
			mURL = url;
			this.localPathFragment = localPathFragment;
			
			if(!uuid)
			{
				StringTokenizer st = new StringTokenizer(url, "/");

				do
				{
					if(localPathFragment.equals(""))				// with no local path fragment the token before the last
						str = mNativeFileName;						// is kept as a prefix of the file name
						mNativeFileName = st.nextToken();			// the file name itself is the last token of the url
				}while(st.hasMoreTokens());
				
			  
				
				StringBuffer sb = new StringBuffer(str + mNativeFileName);
				
				for(int i = 0 ; i < sb.length(); i++)
				{
					if(sb.charAt(i) == '?')
						sb.deleteCharAt(i);
				}
				mNativeFileName = sb.toString();
				
				if(extension != null)
					mNativeFileName = mNativeFileName.concat(extension);
			}
			else
			{
				mNativeFileName = UUID.nameUUIDFromBytes(url.getBytes()).toString();
			}
			
			// A non-empty fragment's directory is created below the external files folder if it is
			// missing; mkdir makes only the last level, so the parent must already exist.
			if (!localPathFragment.equals("") && !new File(GalteRoApplication.getExternalFiles().getAbsolutePath()+localPathFragment).exists()) 
			{
				new File(GalteRoApplication.getExternalFiles().getAbsolutePath()+localPathFragment).mkdir();
				Log.v(LOG_TAG, "Making dir!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
		}
		/**
		 * Entry with no issue (-1), temporary storage and an already known file name.
		 */
		public CachedFileInfo(String url, String nativeFileName) {
			this(-1, false, url, nativeFileName);
		}
		public boolean getPersistentCacheFlag() { return mPersistent; }
		public String getUrl() {
			return mURL;
		}
		public boolean isCacheable() { return mSize >= 0; }
		protected void setFileSize(long size) { mSize = size; }
		
		/**
		 * Persistent files go under the external files folder and temporary ones under the
		 * external cache folder, with the fragment appended, e.g. root + "/mag".
		 */
		private String getCachePath(){
			File path = mPersistent ? GalteRoApplication.getExternalFiles() : GalteRoApplication.getExternalCache();
			return path.getAbsolutePath() + localPathFragment;
		}
		
		/**
		 * The size is reset to -1 first, so a missing file leaves the entry uncacheable.
		 */
		public void updateFileSize() {
			File f = new File(getCachePath() + "/" + mNativeFileName);
			mSize = -1;
			if (f.exists()) {
				mSize = f.length();
			}
		}
		
		/**
		 * Check that regarded file is present and has correct size
		 * @return true if file exists in local cache
		 */
		public final boolean verifyFile() {
			File f = new File(getCachePath() + "/" + mNativeFileName);
			boolean ret = false;
			
			if (f.exists()) {
				ret = true;
				// With no recorded size, the file is accepted and its current length becomes the
				// size; otherwise the length must match exactly.
				if (mSize < 0) {
					updateFileSize();
				} else {
					if (f.length() != mSize) {
						ret = false;
					}
				}
			}
			return ret;
		}
		public long getFileSize() { return mSize; }
		public int getIssueId() { return id; }
		public void setIssueId(int id) { this.id = id; }
		/**
		 * The name below the cache root: the local path fragment, which starts with '/', then the
		 * file name.
		 */
		protected String getShortFileName() { return (localPathFragment + "/" + mNativeFileName).substring(1); }
		public String getFileName() {
				return getCachePath() + "/" + mNativeFileName;
		}
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("Issue "); ret.append(id); ret.append("\n");
			ret.append("URL ["); ret.append(mURL); ret.append("]\n");
			ret.append("Localfile ["); ret.append(mNativeFileName); ret.append("]\n");
			ret.append("Size "); ret.append(mSize); ret.append(" bytes\n");
			ret.append("In "); ret.append(mPersistent ? "persistent" : "temporary"); ret.append("cache\n");
			return ret.toString();
		}
	}
	
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static FileCache inst = null;
	/**
	 * Filesystem statistics for the two storage roots, refreshed by restat before each free-space
	 * check.
	 */
	private StatFs tempCacheStat;
	private StatFs persistentCacheStat;
	
	protected FileCache() {
		String cachePath = GalteRoApplication.getExternalCache().getAbsolutePath();
		tempCacheStat = new StatFs(cachePath);
		persistentCacheStat = new StatFs(GalteRoApplication.getExternalFiles().getAbsolutePath());
	}
	
	public static FileCache getInstance() {
		if (inst == null) {
			inst = new FileCache();
		}
		return inst;
	}
	public void shutdown() {
	}
	
	/**
	 * Free space is available blocks times block size, computed in long arithmetic, and the file
	 * must fit strictly below it; with 1000 free blocks of 4096 bytes, a 4096000-byte file gives
	 * false and a 4095999-byte file gives true.
	 */
	public boolean isFreeSpaceOnStorage(long fileSize, boolean isOnPersistentCache) {
		long freeBlocks;
		long blockSize;
		if (isOnPersistentCache) {
			persistentCacheStat.restat(GalteRoApplication.getExternalFiles().getAbsolutePath());
			freeBlocks = persistentCacheStat.getAvailableBlocks();
			blockSize = persistentCacheStat.getBlockSize();
		} else {
			tempCacheStat.restat(GalteRoApplication.getExternalCache().getAbsolutePath());
			freeBlocks = tempCacheStat.getAvailableBlocks();
			blockSize = tempCacheStat.getBlockSize();
		}
		return fileSize < freeBlocks * blockSize;
	}
	
	public void storeFileInCache(CachedFileInfo fileInfo) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		// Entries whose size is still -1 are not recorded at all.
		if (fileInfo.isCacheable()) {
			ContentValues cv = new ContentValues();
			cv.put("resource_url", fileInfo.getUrl());
			cv.put("filename", fileInfo.getShortFileName());
			cv.put("persist", fileInfo.getPersistentCacheFlag() ? 1 : 0);
			
			// The size is re-read from disk just before writing, so filesize matches the file now
			// present, or is -1 if the file has vanished.
			fileInfo.updateFileSize();
			
			cv.put("filesize", fileInfo.getFileSize());
			cv.put("issueid", fileInfo.getIssueId());
			
			// Persistent entries are expected to belong to an issue and temporary ones to have
			// none; a mismatch is only logged, and the row is still written.
			if (fileInfo.getIssueId() == -1 && fileInfo.getPersistentCacheFlag() || fileInfo.getIssueId() > 0 && !fileInfo.getPersistentCacheFlag()) {
				Log.e("FileCache", "Logical error on file writing\n" + fileInfo.toString());
			}
			// Stays -1 if replace throws, so the failure message below is logged in that case too.
			long debugRt = -1;
			try
			{
				debugRt = db.replace("newcache", null, cv);
			}
			catch(Exception ex)
			{
				Log.e(LOG_TAG, " Failed to close DB propely");
			}
			if (debugRt < 0) {
				Log.e("FileCache", "Replace failed on cache update!");
			}
		}
	}
	
	/**
	 * Returns null when there is no database, no row, or a file that fails verifyFile.
	 */
	public CachedFileInfo checkFile(String url) {
		CachedFileInfo ret = null;
		
		SQLiteDatabase db  = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		if (db != null) {
			// Rows are sorted by issueid ascending, so the first row read has the lowest issue id.
			Cursor c = db.query("newcache", 
					new String[] {"filename", "filesize", "persist", "issueid"}, 
					"resource_url=?", new String[] {String.valueOf(url)}, null, null, "issueid");
			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0) {
					int issueId;
					boolean inPersistentCache;
					String nativeFileName;
					
					issueId = c.getInt(3);
					inPersistentCache = (c.getInt(2) != 0);
					nativeFileName = c.getString(0);
					if (issueId >= 0) {
						ret = new CachedFileInfo(issueId, inPersistentCache, url, nativeFileName);
					} else {
						if (c.getCount() == 1) {
							ret = new CachedFileInfo(url, nativeFileName );
						} else {
							c.moveToNext();
							ret = new CachedFileInfo( issueId, inPersistentCache, url, nativeFileName );
						}
					}
					// Once a size is recorded, verifyFile compares lengths, so a file of any other
					// length is rejected.
					ret.setFileSize(c.getLong(1));
					if (!ret.verifyFile()) {
						ret = null;	// Wrong file info. Invalid!
					}
				}
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * Deletes the files named in persist=0 rows, then those rows, then every entry in the external
	 * cache folder; File.delete does not remove non-empty subdirectories.
	 */
	public void clearTemporaries() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		Cursor c = db.query("newcache", 
				new String[] {"issueid", "resource_url", "filename"}, 
				"persist=0", 
				null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				do {
					String cachedFileName = c.getString(2);
			        File cachedFile = new File(cachedFileName);

			        if(cachedFile.exists())
			            cachedFile.delete();
									
				} while (c.moveToNext());
			}
			c.close();
		}
		
		db.delete("newcache", "persist=0", null);
		
		File cacheDirectory = GalteRoApplication.getExternalCache();
		File[] arrayFiles = cacheDirectory.listFiles();
		
		// listFiles returns null when the folder is missing or unreadable.
		if(arrayFiles != null)
			for(int i=0; i<arrayFiles.length;i++)
				arrayFiles[i].delete();
			
	}
	
	/**
	 * Deletes the files of the issue's persist=1 rows before the rows themselves, because the file
	 * names are read from those rows.
	 */
	public void clearIssue(int issueId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		Cursor c = db.query("newcache", 
				new String[] {"resource_url", "filename"}, 
				"persist=1 AND issueid=" + issueId, 
				null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				do {
					String cachedFileName = c.getString(1);
			        // The row holds the name below the files folder, where persistent files live.
			        File cachedFile = new File(GalteRoApplication.getExternalFiles(), cachedFileName);

			        if(cachedFile.exists())
			            cachedFile.delete();
									
				} while (c.moveToNext());
			}
			c.close();
		}
		
		db.delete("newcache", "persist=1 AND issueid=" + issueId, null);
	}
	
	/**
	 * Removes only the URL's row and leaves the file on disk; if no row was deleted, the entry's
	 * details are logged as an error.
	 */
	public void drop(CachedFileInfo info) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		int n = db.delete("newcache", "resource_url=?", new String[] {String.valueOf(info.getUrl())});
		if (n <= 0) {
			Log.e("FileCache", "Error on removing single file from cache");
			Log.e("FileCache", info.toString());
		}
	}
}
