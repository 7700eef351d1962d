/*
 * Passes progress messages from the FullIssueDownloadProcessor singleton to listeners registered
 * per issue id. The public constructor asks the processor to download an issue and hands it this
 * instance's handler. restart gives a fresh instance's handler to the processor and registers one
 * listener for every queued issue. The handler uses the looper of the thread that created the
 * instance and dispatches by message type to the listener stored for arg1.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FullIssueDownload 
{
	private final String LOG_TAG = "FullIssueDownload";

	/**
	 * Holds one listener per issue id; registering again for an id replaces the previous listener.
	 */
	private HashMap< Integer, IOnLoadingFullIssueListener > mMap = new HashMap< Integer, IOnLoadingFullIssueListener >();

	/*
	 * Handler that receives messages from the FullIssueDownloadProcessor
	 */
	private Handler mLocalHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			// arg1 is always the issue id. arg2 is the page count for MSG_ISSUESTARTED and the page for MSG_ISSUEPAGELOADED.
			// MSG_ISSUEQUEUED reports a size of 0.
			switch ( msg.what )
			{
				case FullIssueDownloadProcessor.MSG_FULLISSUELOADED: // issue completed
					callOnIssueLoadingComplete( msg.arg1 );
					break;
				case FullIssueDownloadProcessor.MSG_ISSUEQUEUED: // issue queued
					callOnIssueLoadingStart( msg.arg1, 0 );
					break;
				case FullIssueDownloadProcessor.MSG_ISSUESTARTED: // issue started with page count
					callOnIssueLoadingStart( msg.arg1, msg.arg2 );
					break;
				case FullIssueDownloadProcessor.MSG_ISSUEPAGELOADED: // page loaded
					callOnIssuePageLoad( msg.arg1, msg.arg2 );
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Used by restart so an instance exists without starting a download.
	 */
	private FullIssueDownload()
	{
	}

	/**
	 * Listeners registered on this instance afterwards receive the messages the processor sends to
	 * its handler.
	 */
	public FullIssueDownload( int magazineId, int id, boolean withMedia )
	{
		FullIssueDownloadProcessor.getInstance().fullDownload( magazineId, id, mLocalHandler, withMedia );
	}

	public static FullIssueDownloadProcessor.IssueQueueInfo[] restart( IOnLoadingFullIssueListener listener )
	{
		// restarts the queued downloads of the processor
		FullIssueDownload download = new FullIssueDownload();

		FullIssueDownloadProcessor processor = FullIssueDownloadProcessor.getInstance();
		// The queue info is read before restart and the same array is returned to the caller; it
		// may be null.
		FullIssueDownloadProcessor.IssueQueueInfo[] issueIds = processor.getQueuedIssuesInfo();

		processor.restart( download.mLocalHandler );

		if ( null != issueIds )
		{
			for ( int i = 0; i < issueIds.length; i++ )
			{
				// The same listener is registered for every queued issue.
				download.registerListener( issueIds[ i ].id, listener );
			}
		}

		return issueIds;

	}

	public void registerListener( int id, IOnLoadingFullIssueListener listener )
	{
		Log.d( LOG_TAG, "   registerListener on full issue downloader" );
		mMap.put( new Integer( id ), listener );
	}

	public void unregisterListener( int id, IOnLoadingFullIssueListener listener )
	{
		Log.d( LOG_TAG, "   uregisterListener on full issue downloader" );
		Integer key = new Integer( id );
		// Compares references, so the entry is removed only when the caller passes the listener
		// currently stored for that id.
		if ( mMap.get( key ) == listener ) // remove unregistered listener
			mMap.remove( key );
		// otherwise forget unregister because someone else already have
		// registered it's own listener
	}

	private void callOnIssueLoadingStart( int id, int size )
	{
		// Scans for the key equal to id and calls at most one listener; nothing happens if none is
		// registered. The same scan is used by the two methods below.
		Set< Integer > keys = mMap.keySet();
		Iterator< Integer > keysIt = keys.iterator();
		while ( keysIt.hasNext() )
		{
			Integer key = keysIt.next();
			if ( key.intValue() == id )
			{
				mMap.get( key ).onIssueLoadingStart( id, size );
				break;
			}
		}
	}

	private void callOnIssueLoadingComplete( int id )
	{
		Log.d( LOG_TAG, "  ISSUE LOADING COMPLETE with id = " + id );
		Set< Integer > keys = mMap.keySet();
		Iterator< Integer > keysIt = keys.iterator();
		while ( keysIt.hasNext() )
		{
			Integer key = keysIt.next();
			if ( key.intValue() == id )
			{
				mMap.get( key ).onIssueLoadingComplete( id );
				break;
			}
		}
	}

	private void callOnIssuePageLoad( int id, int page )
	{
		Log.d( LOG_TAG, " page " + page + "  completed with id " + id );
		Set< Integer > keys = mMap.keySet();
		Iterator< Integer > keysIt = keys.iterator();
		while ( keysIt.hasNext() )
		{
			Integer key = keysIt.next();
			if ( key.intValue() == id )
			{
				mMap.get( key ).onIssuePageLoad( id, page );
				break;
			}
		}
	}

}
