/*
 * Lists the favourite pages stored for the current issue's magazine, fetches a thumbnail for each,
 * and returns the chosen page to the caller. onCreate reads the favorites table into a list and a
 * map from thumbnail URL to index, then asks ParallelDownloader to fetch all thumbnails as one
 * group. Each completion or error callback counts down favoritesThumbsCount, and the list adapter
 * is built only when that count reaches zero. Tapping an entry authorizes that entry's issue if
 * needed, then ends the activity with RESULT_OK and the issueId and pageNum extras. An
 * options-menu edit mode lets checked entries be deleted from both the list and the database.
 */
package com.galtero;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.AuxiliaryAuthProcessor;
import com.galtero.downloader.IssueCache;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Issue;
import com.galtero.structure.MyFavorite;
import com.galtero.ui.adapter.MyFavoriteAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFavoritesActivity extends ManagedActivity implements IOnDownloadCompleteListener
{

	public static final String ISSUEID_KEY = "issueId";

	private ListView lv;
	private MyFavoriteAdapter adapter;

	private Button  deleteBtn;
	private int issueId;
	private int magazineId;

	private ArrayList<MyFavorite> favorites;
	private TextView loadingText;

	private IssueCache issues = IssueCache.getInstance();

	private ParallelDownloader pd;
	/**
	 * Id of the pending thumbnail group, or -1 when none is pending; onDestroy and the callbacks
	 * use it to tell whether this activity still owns a group.
	 */
	private int favGroup = -1; 
	/**
	 * Thumbnails neither finished nor failed yet; the list is shown when this reaches zero.
	 */
	private int favoritesThumbsCount;
	/**
	 * Maps each thumbnail URL to its position in favorites, so download callbacks, which carry the
	 * URL, can find their entry.
	 */
	private HashMap<String, Integer> favoriteThumbToIndex;

	@Override protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.my_favorites );
		lv = (ListView) findViewById( R.id.my_favorite_list );
		loadingText = (TextView) findViewById( R.id.myFavoritesLoading );
		deleteBtn = (Button) findViewById( R.id.my_favorite_delete_btn );
		deleteBtn.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				deleteMyFavorite();
			}
		} );

	// issue id is passed in the intent extras
		issueId = getIntent().getExtras().getInt( ISSUEID_KEY );
		// The starting issue only supplies the magazine id; favorites from every issue of that
		// magazine are listed.
		Issue issue = issues.get( issueId );
		magazineId = issue.getMagazineId();
		adapter = null;

		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		favorites = new ArrayList<MyFavorite>();
		favoriteThumbToIndex = new HashMap<String, Integer>();

		try
		{
			// Columns are read by position: 0 issueid, 1 pagenum, 2 pagename, 3 note, 4 url; rows
			// are ordered by issue and then by page.
			final Cursor cursor = db.query( "favorites", new String[] { "issueid", "pagenum", "pagename", "note", "url" }, "mid=" + magazineId, null, null, null, "issueid,pagenum ASC" );

			while( cursor.moveToNext() )
			{

				// Each row's own issue supplies the id and name shown in its entry.
				issue = issues.get( cursor.getInt( 0 ) );

				// The constructor takes the URL, column 4, before the note, column 3.
				MyFavorite f = new MyFavorite( issue.getId(), issue.getName(), cursor.getInt( 1 ), cursor.getString( 2 ), cursor.getString( 4 ), 
						cursor.getString( 3 ) );
				favorites.add(f);
				favoriteThumbToIndex.put(f.getThumb(), favorites.size() - 1);
			}
		}
		catch (Exception e)
		{
			// A failure stops loading; entries read before it stay in the list and are still
			// shown.
			Log.e( getClass().getName(), "Can't load list of favorite. ERROR: " + e.getMessage() );
		}

		lv.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( android.widget.AdapterView<?> parent, View view, int pos, long id )
			{

				final MyFavorite f = favorites.get( pos );

				authProc = new AuxiliaryAuthProcessor( f.getIssueId(), new AuxiliaryAuthProcessor.IOnAuxiliaryAuthProcessorCompleteListener()
				{
					public void onAuxiliaryAuthProcessorComplete( AuthorizationProcessor.AuthorizationPreferences prefs )
					{
						returnToPageActivity( f );
					}

					public void onAuxiliaryAuthProcessorFail()
					{
						;
					}
				} );

				// If authorization is already loaded, the page opens at once. Otherwise authorize
				// runs and the completion listener returns the page, while a failure leaves the
				// activity open.
				AuthorizationProcessor.AuthorizationPreferences currentAuthPrefs = authProc.checkLoadedPreferences();
				if ( currentAuthPrefs != null )
				{
					returnToPageActivity( f );
				}
				else
				{
					authProc.authorize();
				}
			}
		} );

		favoritesThumbsCount = favorites.size();
		if (favoritesThumbsCount > 0) {
			// populate
			ArrayList<String> favoriteUrls = new ArrayList<String>();
			for(MyFavorite e: favorites) 
			{
				favoriteUrls.add(e.getThumb());
			}
			pd = ParallelDownloader.getInstance();
			pd.addListener(this);
			favGroup = pd.downloadGroup(favoriteUrls, true, issueId);

		} else {
			// With no favorites no download starts and favGroup stays -1, so the adapter is never
			// built and the edit menu does nothing.
			loadingText.setText( R.string.empty );
		}

	}

	private AuxiliaryAuthProcessor authProc;

	private void returnToPageActivity( MyFavorite fav )
	{
		Intent data = new Intent();
		data.putExtra( "issueId", fav.getIssueId() );
		data.putExtra( "pageNum", fav.getPageNumber() );
		setResult( RESULT_OK, data );
		finish();
	}

	@Override
	public void onDestroy() {
		// Only a group still in progress is cancelled; after setFavoritesView, favGroup is already
		// -1 and the listener is removed.
		if (favGroup != -1) 
		{
			pd.removeGroup(favGroup);
			pd.removeListener(this);
			favGroup = -1;
		}
		super.onDestroy();
	}

	@Override
	public void onNoSDCardListener() {
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// A failed thumbnail still counts toward completion, so the list is shown with that entry
		// lacking its image.
		if (favGroup == dsi.groupId) 
		{
			favoritesThumbsCount--;
			if (favoritesThumbsCount == 0) 
			{
				setFavoritesView();
			}
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (favGroup == dsi.groupId) 
		{
			MyFavorite f;

			// The entry is found by its remote URL, while the downloaded file path in dsi.local is
			// what gets decoded.
			int favIndex = favoriteThumbToIndex.get(dsi.url);
			
			f = favorites.get(favIndex);
			
			f.setThumbImage(scaleToWidth(dsi.local, 80));
			favoritesThumbsCount--;
			favoriteThumbToIndex.remove(dsi.local);
			
			if (favoritesThumbsCount == 0) 
			{
				setFavoritesView();
			}
		}
	}

	private void setFavoritesView() {
		// Stops listening before the list is shown, since every thumbnail in the group is
		// accounted for.
		pd.removeListener(this);
		favGroup = -1;
		loadingText.setVisibility( View.GONE );
		adapter = new MyFavoriteAdapter( this, favorites );
		lv.setAdapter( adapter );
	}

	/**
	 * @param width 縦横比を保持してwidthの幅にスケーリングする
	 */
	private static Bitmap scaleToWidth( String thumb, int width )
	{
		return BitmapHelper.loadFromFile(thumb, width, -1, false);
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		boolean result = super.onCreateOptionsMenu( menu );
		menu.add( 0, 0, 0, getString(R.string.edit) );
		return result;
	}

	@Override public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case 0:
				// Ignored until the thumbnails finish and the adapter exists.
				if (adapter != null)
				{
					// The delete button and the adapter's edit mode flip together on each tap.
					deleteBtn.setVisibility( ( deleteBtn.getVisibility() == View.VISIBLE ) ? View.GONE : View.VISIBLE );
					adapter.setEditMode( adapter.isEditMode() ? false : true );
					adapter.notifyDataSetChanged();
				}
				break;
		}
		return true;
	}

	private void deleteMyFavorite()
	{
		// Returns early before the thumbnails finish, because the list is not shown yet.
		if ( favorites == null || adapter == null || favorites.size() <= 0 )
		{
			return;
		}

		// Example result: "mid=3 and ((issueid=12 and pagenum=15) or (issueid=11 and pagenum=4))".
		StringBuffer whereClause = new StringBuffer( "mid" );
		whereClause.append( '=' );
		whereClause.append( String.valueOf( magazineId ) );
		whereClause.append( " and (" );

		boolean added = false;
		MyFavorite f;
		// Walks backwards so that remove(i) does not shift entries not yet visited. The page
		// conditions therefore appear in reverse list order.
		for (int i = favorites.size() - 1;i >= 0; i--)
		{
			f = favorites.get( i );
			if ( f.isCheck() )
			{
				if ( added )
				{
					whereClause.append( " or " );
				}
				else
				{
					added = true;
				}
				whereClause.append( "(issueid=" ).append( f.getIssueId() ).append( " and pagenum=" ).append( f.getPageNumber() ).append( ')' );
				favorites.remove( i );
			}
		}
		whereClause.append( ')' );
		// With nothing checked, the clause ends in "and ()" and is never executed.
		if ( added )
		{
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			// Checked rows were removed from the list during the loop and are removed from the
			// table here; the adapter was built on this same list object, so notifying it
			// refreshes the view.
			db.delete( "favorites", whereClause.toString(), null );
			adapter.notifyDataSetChanged();
		}
	}
}
