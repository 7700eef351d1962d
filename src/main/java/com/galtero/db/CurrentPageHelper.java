/*
 * Keeps the last opened page and authorization preferences for each magazine and issue in a map
 * keyed "mid-issueId", loaded from the current_page table when the singleton is built.
 * postCurrentPage changes the map at once and posts a Runnable through a Handler, which later
 * inserts or updates the database row from the shared updateCacheItem field. getCurrentPage and
 * getCurrentAuthorizationPreferences answer from the map alone, while isNewIssue counts rows in
 * the database.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.AuthorizationProcessor.AuthorizationPreferences;
import com.galtero.downloader.IssueOrientationDB;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for work with last watched page.
 * 
 */
public class CurrentPageHelper {
	private static CurrentPageHelper instance;
	private static String TAG = "CurrentPageHelper";
	
	/**
	 * Writes the pending item's page number and serialized preferences to the row matched by its
	 * mid and issue id, then clears the pending field so a second posted task finds nothing to
	 * write. A failed update is only logged, and the map keeps the new values.
	 */
	private Runnable updateTask = new Runnable()
	{
		public void run()
		{
			if(updateCacheItem != null)
			{
				ContentValues values = new ContentValues();
				values.put("pagenum", updateCacheItem.getPageNumber());
				byte[] storedPrefsArray=null;
				try
				   {	
					storedPrefsArray = updateCacheItem.getAuthPreferences().asByteArray();				
					}
					catch (IOException e)
					{	
					}
				values.put("authprefs", storedPrefsArray);
				
				StringBuffer sb = new StringBuffer();
				sb.append("mid");
				sb.append('=');
				sb.append(String.valueOf(updateCacheItem.getMid()));
				sb.append(" and ");
				sb.append("issueid");
				sb.append('=');
				sb.append(String.valueOf(updateCacheItem.getIssueId()));
				try {
					SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
					db.update("current_page", values, sb.toString(), null);
				}
				catch (Exception ex) {
					Log.e(TAG, "Can't update current page. ERROR: " + ex.getMessage());
			    }
				updateCacheItem = null;
			}
		}
	};
	
	/**
	 * Inserts a row for an item first seen in postCurrentPage; if serializing the preferences
	 * throws IOException, the blob is stored as null.
	 */
	private Runnable insertTask = new Runnable()
	{
		public void run()
		{
			if(updateCacheItem != null)
			{
				ContentValues values = new ContentValues();
				values.put("mid", updateCacheItem.getMid());
		        values.put("issueid", updateCacheItem.getIssueId());
		        values.put("pagenum", updateCacheItem.getPageNumber());
		        byte[] storedPrefsArray=null;
				try
				   {	
					storedPrefsArray = updateCacheItem.getAuthPreferences().asByteArray();				
					}
					catch (IOException e)
					{	
					}
		        values.put("authprefs", storedPrefsArray);
		        try {
		        	SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		        	db.insert("current_page", null, values);
		        }
		        catch (Exception ex) {
					Log.e(TAG, "Can't add current page. ERROR: " + ex.getMessage());
			    }
		        updateCacheItem = null;
			}
		}
	};
    
    private Map<String, CacheItem> cache = new HashMap<String, CacheItem>();
    /**
     * Only one item can wait to be written; a posted task reads this field when it runs, not when
     * it was posted.
     */
    private CacheItem updateCacheItem = null;

    /**
     * Prevent access
     * @param Context context
     */
    private CurrentPageHelper(Context context) {
    	init();
    }
    
    /**
     * Reset the singleton instance
     * 
     * @return void
     */
    public void shutdown()
    {
    	// Drops only the static reference; the next getInstance builds a new helper and reloads
    	// the map from the database.
    	instance = null;
    }
    
    /**
     * Get instance of helper
     * @return CurrentPageHelper instance
     */
    public static CurrentPageHelper getInstance(Context context) {
        if (instance == null)
            instance = new CurrentPageHelper(context);
        return instance;
    } 
    
    /**
     * Load stored current pages into cache
     * @return void
     */
    private void init()
    {    	
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();		
		Cursor cursor = null;
		try {			
			cursor = db.query("current_page", new String[] {"mid", "issueid", "pagenum", "authprefs"}, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					int mid = cursor.getInt(0);
					int issueId = cursor.getInt(1);
					// A blob that fails to deserialize falls back to default preferences, so the
					// stored page number is still cached.
					byte[] ap = cursor.getBlob(3);
					AuthorizationPreferences storedPrefs;
					try
					    {	
						storedPrefs = new AuthorizationPreferences(ap);				
					    }
					catch (IOException e)
						{ 
                          //in case of any error while reading stored values we will simply use default ones
						  storedPrefs = new AuthorizationPreferences();
						}				
					CacheItem item = new CacheItem(mid, issueId, cursor.getInt(2), storedPrefs);
					cache.put(mid + "-" + issueId, item);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "Can't load current pages. ERROR: " + ex.getMessage());
	    }
		finally {
			if (cursor != null) cursor.close();
		}
    }
       
    /**
     * Method for post current page number
     * @param int magazineId	- magazine id
     * @param int issueId - measured issue
     * @param int pageNumber	- number of current opened page
     * @return void
     */
    public void postCurrentPage(int magazineId, int issueId, int pageNumber, AuthorizationPreferences authPrefs)
    {
    	// The entry and row are keyed by the id IssueOrientationDB.getMainIssueId returns, not by
    	// the id passed in.
    	issueId = IssueOrientationDB.getMainIssueId(issueId);
    	String key = magazineId + "-" + issueId;
    	// Null preferences become defaults, so map entries always hold an object to compare and
    	// serialize.
    	if (authPrefs == null) authPrefs = new AuthorizationPreferences();
    	if (cache.containsKey(key)) {
    		CacheItem item = cache.get(key);
    		// A write is posted only when the page or preferences differ; posting page 7 again
    		// with equal preferences does nothing.
    		if(item.getPageNumber() != pageNumber || !authPrefs.equals(item.getAuthPreferences()))
    		{
	    		item.setPageNumber(pageNumber);
	    		item.setAuthorizationPreferences(authPrefs);
	    		updateCacheItem = item;
	    		// The Handler uses the calling thread's Looper, so the write runs later on that
	    		// thread.
	    		Handler updateHandler = new Handler();
	    		updateHandler.post(updateTask);
    		}
    	}
    	else {
    		// The key enters the map at once, so a repeat call before the insert runs takes the
    		// update branch.
    		updateCacheItem = new CacheItem(magazineId, issueId, pageNumber, authPrefs);
    		cache.put(key, updateCacheItem);
    		Handler insertHandler = new Handler();
    		insertHandler.post(insertTask);
    	}
    }
    
    /**
     * Method for get current page number
     * @param int magazineId 	- magazine id
     * @param int issueId - measured issue
     * @return int 	- page number
     */
    public int getCurrentPage(int magazineId, int issueId) 
    {
    	String key = magazineId + "-" + issueId;
    	if (cache.containsKey(key))
    		return cache.get(key).getPageNumber();
    	else return 0;
    }  
    
    public AuthorizationPreferences getCurrentAuthorizationPreferences(int magazineId, int issueId)
    {
    	// Map entries never hold null preferences, so null here means no entry exists for the key.
    	String key = magazineId + "-" + issueId;
    	if (cache.containsKey(key))
    		return cache.get(key).getAuthPreferences();
    	else return null;
    }
    
    public boolean isNewIssue(int magazineId, int issueId) 
    {
    	// Reads the table rather than the map, so an entry added by postCurrentPage counts only
    	// after its insert task has run.
    	SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();    	
    	Cursor cur = db.query("current_page", new String[] {"count()"}, "mid=" + magazineId + " AND "
				+ "issueid=" + issueId, null, null, null, null);
		cur.moveToFirst();
		final int count = cur.getInt(0);
		final boolean isnew = (count == 0);
		cur.close();
		return isnew;
	}
}
