/*
 * Loads article text for one article or for a whole issue, serving it from the local "articles"
 * SQLite table when rows exist and downloading the contents XML through the shared
 * ParallelDownloader otherwise. Each constructor either hands cached content to its listener at
 * once, inside the constructor, or registers a parser listener, starts a download and then stores
 * the returned group id in that parser. A parser acts only on callbacks carrying its group id,
 * replaces the matching rows in one transaction and reports to the listener. The outer
 * ContentsDownloader unregisters it when its work is done.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.ContentServerPresentation;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentsDownloader
{
	public static interface IContentsListener
	{
		public void onContentLoadCompleted( ArticleLink src, Content c );
		public void onContentLoadFailed( ArticleLink src );
	}

	/**
	 * In contentByXML, key 0 holds the first id of the dual-issue pair and key 1 the second. After
	 * a download the id argument is the first id of the pair, but from cache it is the issueId
	 * passed to the constructor.
	 */
	public static interface IIssueContentListener
	{
		public void onIssueContentLoad( int id, SparseArray< List<Content> > contentByXML );
		public void onIssueContentFails( int id );
	}

	private class ArticleContentParser implements IOnDownloadToMemoryCompleteListener
	{
		private IContentsListener	resultListener;
		private ArticleLink			src;

		/**
		 * Stays -1 until setDownloadGroup is called and is reset to -1 once a callback is handled,
		 * so a repeated callback for the same group is ignored.
		 */
		private int groupId;

		public ArticleContentParser( ArticleLink src, IContentsListener resultListener )
		{
			this.resultListener = resultListener;
			this.src = src;
			groupId = -1;
		}

		public void setDownloadGroup( int groupId )
		{
			this.groupId = groupId;
		}

		@Override
		public void onDownloadToMemoryErrorListener( ParallelDownloader.DownloadMemoryInfo dmi )
		{
			if ( dmi.groupId == groupId )
			{
				groupId = -1;
				mDL.removeMemoryDownloadListener( this );
				if ( null != resultListener )
					resultListener.onContentLoadFailed( src );
			}
		}

		@Override
		public void onDownloadToMemoryCompletionListener( ParallelDownloader.DownloadMemoryInfo dmi )
		{
			if ( dmi.groupId == groupId )
			{
				groupId = -1;
				mDL.removeMemoryDownloadListener( this );

				ContentValues cv = new ContentValues(); // result contains at most 1 upload

				Content ct = null;
				String articleSharedSite = GalteRoApplication.getInstance().getResources().getString( R.string.SHAREDURL_START );
				SQLiteDatabase db = null;
				try
				{
					// The bytes are decoded with the platform default charset.
					String xmlStream = new String( dmi.data );
					ContentXMLHandler h = new ContentXMLHandler( src.getIssueId() );
					Xml.parse( xmlStream, h );

					ContentServerPresentation rawResult = h.getContent();

					db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

					db.beginTransaction();

					// Old rows for this article are deleted first, and the delete and insert share
					// one transaction, so the insert replaces them.
					db.delete( "articles", "issueid=" + src.getIssueId()
							+ " AND articleid=" + src.getId(), null );

					// Only the first parsed element is used. With no elements, ct stays null, the
					// listener gets onContentLoadFailed, and the delete is still committed.
					if ( rawResult.getContentSize() > 0 )
					{
						ContentServerPresentation.Content el = rawResult.getContentAt( 0 );

						ct = new Content( src.getPageId(), el.getArticleId(), new StringBuilder().append( articleSharedSite ).append( el.getArticleTextUrl() ).toString(), el.getTitle(),
								el.getAuthor(), el.getPageIndex(), el.getText() );
						cv.clear();
						cv.put( "issueid", src.getIssueId() );
						cv.put( "articleid", el.getArticleId() );
						cv.put( "title", el.getTitle() );
						cv.put( "pagenumber", el.getPageIndex() );
						cv.put( "note", el.getText() );
						cv.put( "sharedurl", new StringBuilder().append( articleSharedSite ).append( el.getArticleTextUrl() ).toString() );
						cv.put( "author", el.getAuthor() );
						db.insert( "articles", null, cv );
					}
					// Without this mark endTransaction rolls back. Any exception thrown earlier is
					// swallowed by the empty catch and skips it, undoing the delete and the
					// insert.
					db.setTransactionSuccessful();

				}
				catch ( Exception ex )
				{

				}
				finally
				{
					if ( null != db )
						db.endTransaction();
				}
				if ( null != resultListener )
				{
					if ( null != ct )
						resultListener.onContentLoadCompleted( src, ct );
					else
						resultListener.onContentLoadFailed( src );
				}

			}
		}

	}

	/**
	 * contentUrls is the same list object passed to downloadGroupToMemoryWithCookies. Each
	 * finished URL, whether it succeeded or failed, is removed from it, and the parser reports
	 * once it is empty.
	 */
	private class IssueContentParser implements IOnDownloadToMemoryCompleteListener
	{
		private IIssueContentListener				resultListener;		// passed as argument
		private List< String >						contentUrls;		// passed as argument	
		private int									groupId;			// the self groupId
		private Pair< Integer, Integer >			issueIds;			// remembered issueIds
		private SparseArray< List< Content >>		resultData;			// parsed contents by URL index

		/**
		 * Built before any removal, so each URL keeps its original position. Index 0 maps to
		 * issueIds.first and any other index maps to issueIds.second.
		 */
		private Map< String, Integer >				urlsToIndex;

		public IssueContentParser( Pair< Integer, Integer > issueIds, List< String > contentUrls, IIssueContentListener resultListener )
		{
			this.resultListener = resultListener;
			this.contentUrls = contentUrls;
			groupId = -1;
			this.issueIds = issueIds;

			resultData = new SparseArray< List< Content >>( contentUrls.size() );

			urlsToIndex = new HashMap< String, Integer >();
			for ( int q = 0; q < contentUrls.size(); ++q )
			{
				urlsToIndex.put( contentUrls.get( q ), q );
			}
		}

		public void setDownloadGroup( int groupId )
		{
			this.groupId = groupId;
		}

		/**
		 * Fails only when index 0 has no content and there is no second slot with content. Either
		 * orientation alone counts as success.
		 */
		private void callOnDownloadCompleteListener()
		{
			// SparseArray.put with null still adds a key, so a failed URL counts toward size().
			// For example, if the first of two URLs fails and the second parses, size is 2, get(0)
			// is null and get(1) is not, so the load is reported.
			if ( null != resultListener && resultData.size() != 0 )
			{
				if ( resultData.get( 0 ) == null && ( resultData.size() != 2 || resultData.get( 1 ) == null ) )
					resultListener.onIssueContentFails( issueIds.first );
				else
					resultListener.onIssueContentLoad( issueIds.first, resultData );
			}

		}

		@Override
		public void onDownloadToMemoryErrorListener( ParallelDownloader.DownloadMemoryInfo dmi )
		{
			if ( dmi.groupId == groupId )
			{
				int ndx = urlsToIndex.get( dmi.url );
				resultData.put( ndx, null );
				contentUrls.remove( dmi.url ); // just remove file, nothing to write
				// Only the last URL to finish triggers unregistering and the final report.
				if ( contentUrls.size() == 0 )
				{
					mDL.removeMemoryDownloadListener( this );
					callOnDownloadCompleteListener();
				}
			}
		}

		@Override
		public void onDownloadToMemoryCompletionListener( ParallelDownloader.DownloadMemoryInfo dmi )
		{
			if ( dmi.groupId == groupId )
			{
				int ndx = urlsToIndex.get( dmi.url );
				// Rows are stored under the issue id of this URL's slot, not under the first id.
				int issueId = ( ndx == 0 ? issueIds.first : issueIds.second );

				ContentValues cv = new ContentValues(); // result contains multiple uploads

				SQLiteDatabase db = null;
				String articleSharedSite = GalteRoApplication.getInstance().getResources().getString( R.string.SHAREDURL_START );
				try
				{
					String xmlStream = new String( dmi.data );

					ContentXMLHandler h = new ContentXMLHandler( issueId );
					Xml.parse( xmlStream, h );

					ContentServerPresentation rawResult = h.getContent();

					db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
					db.beginTransaction();
					// All rows of this issue are replaced, unlike the single-article parser, which
					// deletes one article.
					db.delete( "articles", "issueid=" + issueId, null );

					int j = rawResult.getContentSize();
					List< Content > currentIssueContent = new ArrayList< Content >();

					if ( j > 0 )
					{
						for ( int i = 0; i < j; i++ )
						{
							ContentServerPresentation.Content el = rawResult.getContentAt( i );
							// The page id is looked up from the issue id and the page index
							// through IssueDownload.
							Content ct = new Content( IssueDownload.getIdBySequentialPage( issueId, el.getPageIndex() ), el.getArticleId(), new StringBuilder().append( articleSharedSite )
									.append( el.getArticleTextUrl() ).toString(), el.getTitle(),
									el.getAuthor(), el.getPageIndex(), el.getText() );

							currentIssueContent.add( ct );

							cv.clear();
							cv.put( "issueid", issueId );
							cv.put( "articleid", el.getArticleId() );
							cv.put( "title", el.getTitle() );
							cv.put( "pagenumber", el.getPageIndex() );
							cv.put( "note", el.getText() );
							cv.put( "sharedurl", new StringBuilder().append( articleSharedSite ).append( el.getArticleTextUrl() ).toString() );
							cv.put( "author", el.getAuthor() );
							db.insert( "articles", null, cv );
						}

					}
					else
					{
						// articleid 0 with pagenumber 0 is the single-row pattern loadContent(int)
						// turns into an empty list, so a later call finds the issue cached instead
						// of downloading again.
						cv.put( "issueid", issueId );
						cv.put( "articleid", 0 );
						cv.put( "pagenumber", 0 );
						db.insert( "articles", null, cv );
					}// placeholder row marks an issue without articles
					// An empty list is stored here and counts as success in
					// callOnDownloadCompleteListener, unlike a null slot.
					resultData.put( ndx, currentIssueContent );
					db.setTransactionSuccessful();

				}
				catch ( Exception ex )
				{
					// A reply that does not parse counts as a failed download of this URL.
					resultData.put( ndx, null );
				}
				finally
				{
					if ( null != db )
						db.endTransaction();
				}

				contentUrls.remove( dmi.url );

				if ( 0 == contentUrls.size() ) // finalize
				{
					mDL.removeMemoryDownloadListener( this );
					// The group id is reset only on this path; the error path leaves it set.
					groupId = -1;
					callOnDownloadCompleteListener();
				}
			}
		}
	};

	/**
	 * Builds the issue contents URL. For issue 42 it is the configured contents URL followed by
	 * "?id_issue=-42&full=1".
	 */
	private String buildIssueContentsUrl( final int issueId )
	{
		StringBuilder urlb = new StringBuilder( Config.getContentsUrl( GalteRoApplication.getInstance() ) );

		urlb.append( "?id_issue=" );
		// the issue id is sent with a leading '-'
		urlb.append( '-' );

		urlb.append( issueId );
		urlb.append( "&full=1" );

		return urlb.toString();
	};

	/**
	 * Set before any parser is registered; the parsers use it to unregister themselves.
	 */
	private ParallelDownloader	mDL;

	/**
	 * Downloads only when loadContent(issueId, articleId) finds no single cached row. Otherwise
	 * the listener is called synchronously.
	 */
	public ContentsDownloader( ArticleLink src, IContentsListener listener )
	{
		Content cachedContent = loadContent( src.getIssueId(), src.getArticleId() );

		if ( null == cachedContent )
		{
			mDL = ParallelDownloader.getInstance();
			ArticleContentParser parser = new ArticleContentParser( src, listener );
			mDL.addMemoryDownloadListener( parser );
			// Builds the contents URL followed by "?id_article=<id>&full=1". The group id is only
			// known after this call returns, so it is set on the parser afterwards.
			int gid = mDL.downloadToMemoryWithCookies( new StringBuilder().append( Config.getContentsUrl( GalteRoApplication.getInstance() ) ).append( "?id_article=" ).append( src.getArticleId() ).append( "&full=1" ).toString(), null, GalteRoApplication.getInstance().getCookieString() );						
			parser.setDownloadGroup( gid );
		}
		else
		{
			if ( null != listener )
			{
				listener.onContentLoadCompleted( src, cachedContent );
			}
		}

	}

	/**
	 * Equal values in the pair mean one issue and one URL; different values mean two. Cache is
	 * used only when every needed id has rows. If one of two is missing, both are downloaded.
	 */
	public ContentsDownloader( int issueId, IIssueContentListener listener )
	{
		List< String > contentXMLURL = new ArrayList< String >();

		SparseArray< List< Content >> cachedResult = new SparseArray< List< Content >>();

		Pair< Integer, Integer > dualIssue = IssueOrientationDB.getDualIssueInfo( issueId );
		boolean singleIssue = ( dualIssue.first.intValue() == dualIssue.second.intValue() );

		mDL = ParallelDownloader.getInstance();

		List< Content > contentsPortrait = loadContent( dualIssue.first );

		if ( singleIssue )
		{
			if ( contentsPortrait != null )
			{
				cachedResult.put( 0, contentsPortrait );

				// Reports with the issueId argument rather than dualIssue.first.
				if ( null != listener )
					listener.onIssueContentLoad( issueId, cachedResult );

			}
			else
			{
				contentXMLURL.add( buildIssueContentsUrl( dualIssue.first ) );
				IssueContentParser parser = new IssueContentParser( dualIssue, contentXMLURL, listener );
				mDL.addMemoryDownloadListener( parser );
				int gid = mDL.downloadGroupToMemoryWithCookies( contentXMLURL, parser, GalteRoApplication.getInstance().getCookieString() );
				parser.setDownloadGroup( gid );
			}
		}
		else
		{
			List< Content > contentsLandscape = loadContent( dualIssue.second );

			if ( contentsPortrait == null || contentsLandscape == null )
			{
				contentXMLURL.add( buildIssueContentsUrl( dualIssue.first ) );
				contentXMLURL.add( buildIssueContentsUrl( dualIssue.second ) );

				IssueContentParser parser = new IssueContentParser( dualIssue, contentXMLURL, listener );
				mDL.addMemoryDownloadListener( parser );
				int gid = mDL.downloadGroupToMemoryWithCookies( contentXMLURL, parser, GalteRoApplication.getInstance().getCookieString() );
				parser.setDownloadGroup( gid );
			}
			else
			{
				cachedResult.put( 0, contentsPortrait );
				cachedResult.put( 1, contentsLandscape );

				if ( null != listener )
					listener.onIssueContentLoad( issueId, cachedResult );
			}
		}

	}

	/**
	 * Returns null when the issue has no rows, which callers treat as not cached. It returns an
	 * empty list for the placeholder row and one Content per row otherwise. Projection indexes: 0
	 * title, 1 author, 2 pagenumber, 3 note, 4 sharedurl, 5 articleid.
	 */
	public static List< Content > loadContent( int issueId )
	{
		ArrayList< Content > ret = null;
		// read from db
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();

		Cursor cursor = db.query( "articles", new String[] { "title", "author", "pagenumber", "note",
				"sharedurl", "articleid" }, "issueid=" + issueId, null, null, null, null );

		int count = cursor.getCount();
		if ( count > 0 )
		{
			cursor.moveToFirst();
			// a single placeholder row means the issue has no articles
			if ( cursor.getInt( 2 ) == 0 && cursor.getInt( 5 ) == 0 && count == 1 )
			{
				cursor.close();
				return new ArrayList< Content >();
			}

			ret = new ArrayList< Content >( count );
			do
			{
				// The argument order matches the parsers: page id, article id, shared URL, title,
				// author, page number, note.
				Content content = new Content( IssueDownload.getIdBySequentialPage( issueId, cursor.getInt( 2 ) ), cursor.getInt( 5 ), cursor.getString( 4 ), cursor.getString( 0 ),
						cursor.getString( 1 ), cursor.getInt( 2 ), cursor.getString( 3 ) );
				ret.add( content );
			}
			while ( cursor.moveToNext() );
		}
		cursor.close();
		return ret;
	}

	/**
	 * Returns a Content only when exactly one row matches; zero or duplicate rows give null.
	 * Projection indexes: 0 title, 1 pagenumber, 2 note, 3 sharedurl, 4 author.
	 */
	public static Content loadContent( int issueId, int articleId )
	{
		Content ret = null;

		// read from db
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();

		Cursor cursor = db.query( "articles", new String[] { "title", "pagenumber", "note", "sharedurl",
				"author" }, "issueid=" + issueId + " AND articleid=" + articleId, null, null, null, null );

		int count = cursor.getCount();
		if ( count == 1 )
		{
			cursor.moveToFirst();
			Content content = new Content( IssueDownload.getIdBySequentialPage( issueId, cursor.getInt( 1 ) ), articleId, cursor.getString( 3 ), cursor.getString( 0 ), cursor.getString( 4 ),
					cursor.getInt( 1 ), cursor.getString( 2 ) );
			ret = content;
		}
		cursor.close();
		return ret;
	}

}
