/*
 * Wraps a SharedPreferences file named from a fixed prefix plus the magazine_id string resource,
 * with typed getters and setters for help display, a pending issue download, a one-time PDF
 * performance test, storage choice and a gallery flag. init must be called with a Context before
 * any other method, since prefs and editor stay null until then. Each setter commits through the
 * one shared editor at once.
 */
package com.galtero.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydador.landscapearchitectbusiness.R;

/**
 * Class for work with LocalPreferences.
 * 
 */
public class LocalPreferences 
{
	public static final String PREFEX_NAME = "BlueToadPub_";
	public static final String PERFORMANCE_TEST_EXECUTED = "performanceMeasured";
	public static final String PDF_RENDERING_CAPABLE = "pdfRenderingAllowed";
	public static final String STORAGE_SELECTED = "storageSelected";
	public static final String STORAGE_ON_SD = "storageLocation";
	public static final String DOWNLOAD_ISSUE_WITH_MEDIA = "downloadWithMedia";
	public static final String DOWNLOAD_ISSUE_ID = "downloadIssueId";
	public static final String HELP_IS_VIEW = "DontShowHelp";
	public static final String GALLERYOPENEDFROMISSUELIST = "metric13reporton";
	
	private static LocalPreferences instance = null;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	
	private LocalPreferences() 
	{
	}
	
	public static LocalPreferences getInstance()
	{
		if(instance == null)
			instance = new LocalPreferences();
		return instance;
	}
	
	/**
	 * Calling init again with another Context rebinds prefs and editor; the file name depends only
	 * on the magazine id.
	 */
	public void init(Context context)
	{
		String magid = context.getString(R.string.magazine_id);
		prefs = context.getSharedPreferences(PREFEX_NAME + magid, Context.MODE_PRIVATE);
	    editor = prefs.edit();  	    
	}
	
	public void putHelpDontNextShow(boolean nextDontShow)
	{
	    editor.putBoolean(HELP_IS_VIEW, nextDontShow);		    
	    editor.commit();
	}
	
	public boolean getHelpDontNextShow()
	{
		return prefs.getBoolean(HELP_IS_VIEW, false);
	}
	
	public void putDownloadIssueData(int issueid, boolean isDownloadMedia)
	{
	    editor.putBoolean(DOWNLOAD_ISSUE_WITH_MEDIA, isDownloadMedia);
	    editor.putInt(DOWNLOAD_ISSUE_ID, issueid);	  	    
	    editor.commit();
	}
	
	/**
	 * The stored id is read once: it is removed after reading, so a second call returns -1 until
	 * putDownloadIssueData runs again.
	 */
	public int getDownloadIssueId()
	{
		int result = -1;
		if(prefs.contains(DOWNLOAD_ISSUE_ID))
		{
			result = prefs.getInt(DOWNLOAD_ISSUE_ID, -1);
			editor.remove(DOWNLOAD_ISSUE_ID);
			editor.commit();
		}
		return result;
	}
	
	/**
	 * Consumed the same way as getDownloadIssueId, but each getter removes only its own key, so
	 * both must be called to clear the pair.
	 */
	public boolean getDownloadIssueWithMedia()
	{
		boolean result = false;
		if(prefs.contains(DOWNLOAD_ISSUE_WITH_MEDIA))
		{
			result = prefs.getBoolean(DOWNLOAD_ISSUE_WITH_MEDIA, false);
			editor.remove(DOWNLOAD_ISSUE_WITH_MEDIA);
			editor.commit();
		}
		return result;
	}
		
	/**
	 * Only the key's presence counts; the stored value is ignored.
	 */
	public boolean isPerformanceTestExecuted()
	{
		boolean result = false;
		if(prefs.contains(PERFORMANCE_TEST_EXECUTED))
			result = true;
		return result;
	}
	
	public void putPerformanceTestExecuted(boolean isPdfCapable)
	{
		editor.putBoolean(PERFORMANCE_TEST_EXECUTED, true);
		editor.putBoolean(PDF_RENDERING_CAPABLE, isPdfCapable);
		editor.commit();
	}
	
	public boolean isPdfRenderingAllowed()
	{
		boolean result = false;
		if(prefs.contains(PDF_RENDERING_CAPABLE))
			result = prefs.getBoolean(PDF_RENDERING_CAPABLE, false);
		return result;
	}
	
	public void putStorageUseData(boolean useSDCard)
	{
		editor.putBoolean(STORAGE_SELECTED, true);
		editor.putBoolean(STORAGE_ON_SD, useSDCard);
		editor.commit();
	}
   
	public boolean isStorageSelected()
	{			
		return prefs.getBoolean(STORAGE_SELECTED, false);
	}
		
	/**
	 * Defaults to true, so SD card storage is assumed until putStorageUseData records a choice.
	 */
	public boolean isSDCardUsed()
	{
		return prefs.getBoolean(STORAGE_ON_SD, true);
	}

	public void setGalleryOpenFromIssueList(boolean value)
	{		  
	    editor.putBoolean(GALLERYOPENEDFROMISSUELIST, value);
	    editor.commit();
	}
	
	public boolean isGalleryOpenFromIssueList()
	{
		return prefs.getBoolean(GALLERYOPENEDFROMISSUELIST, false);
	}

}
