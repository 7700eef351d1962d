/*
 * Shows the table of contents for an issue. onCreate resolves the main issue id and its
 * portrait/landscape pair, then a worker thread loads the Issue for the current orientation from
 * the database. The worker posts back to the UI handler, which starts a ContentsDownloader, and
 * its callback builds the list adapter from the content list and that loaded Issue. The menu, back
 * key, wishlist visibility and touch handling share issueId and the page navigator.
 */
package com.galtero;

import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.structure.Content;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ContentAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.List;

public class ContentsActivity extends ManagedActivity implements ContentsDownloader.IIssueContentListener {
	
	public final static String ISSUEID_KEY = "issueId";
	public final static String PAGEID_KEY = "pageId";
	
	private int issueId;
	private int pageId;
	/**
	 * Portrait id in first and landscape id in second, as LoadIssueRunnable reads them.
	 */
	private Pair<Integer, Integer> issueIds;
	private PageNavigator pageNavigator;

	private int motionCounter;
	
	private ListView lv;
	
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread
	 * rather than the worker.
	 */
	private Handler hLocal = new Handler();
	
	private int orientation;
	
	/**
	 * Written by the worker before it posts the step that starts the contents download.
	 */
	private Issue issue;
	
	/**
	 * Null until onPrepareOptionsMenu runs; kept so setWishListVisibility can change the item
	 * later.
	 */
	private MenuItem wishlistItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contents);
		
		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(this);
		orientation = (dh.getDisplayHeight() > dh.getDisplayWidth())?Config.ORIENTATION_PORTRAIT:Config.ORIENTATION_LANDSCAPE;

		boolean isAnimated =    (((orientation == Config.ORIENTATION_PORTRAIT)&&(getResources().getInteger(R.integer.portrait_menu_autohide) > 100))||
									((orientation == Config.ORIENTATION_LANDSCAPE)&&(getResources().getInteger(R.integer.landscape_menu_autohide) > 100)))
									?true:false;
		
		final Bundle extras = getIntent().getExtras();
		
		// Unlike the advertisers screen, downloads here use the main issue id, and the
		// orientation-specific id only picks which Issue to load.
		issueId = IssueOrientationDB.getMainIssueId(extras.getInt(ISSUEID_KEY));
				
		issueIds = IssueOrientationDB.getDualIssueInfo(issueId);
		
		pageId = extras.getInt(PAGEID_KEY);
		
		pageNavigator = (PageNavigator) findViewById(R.id.contents_buttons);
		pageNavigator.setAnimated(orientation, isAnimated);

		lv = (ListView) findViewById(R.id.content_list);
		
		// The database load runs off the UI thread, and ContentsDownloader starts only after it
		// finishes.
		Thread loadIssue = new Thread(new LoadIssueRunnable(issueIds, orientation));
		loadIssue.start();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void onIssueContentFails(int id) {
	}
	
	@Override
	public void onIssueContentLoad(int id, SparseArray<List<Content>> ict) {
		
		// A null or empty result leaves the list without an adapter.
		if ((ict == null) || (ict.size() == 0)) {
			return;
		}
		
		List<Content> content = ict.get(0);

		// Landscape uses the second list only when exactly two lists arrive; otherwise the first
		// list is used.
		if ((Config.ORIENTATION_LANDSCAPE == orientation) && (ict.size() == 2))
			content = ict.get(1);

	 	ContentAdapter adapter = new ContentAdapter(this, issueId, content, issue);
	 	
		lv.setAdapter(adapter);
		GalteRoApplication.getStatsCollectorInstance().reportContentsMenuOpen(pageId);
	}
	
	public void onBackPressed() {
		Object oIssueId = pageNavigator.getState().get("issueId");
		
		if(oIssueId != null)
			PageNavigator.backToPages(this, pageNavigator.getState(),false,null);
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.page_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rt = super.onPrepareOptionsMenu(menu);

		MenuItem mi = menu.findItem(R.id.mi_audio);
		mi.setVisible(MediaLinksDownloader.hasAudio(issueId));

		mi = menu.findItem(R.id.mi_video);
		mi.setVisible(MediaLinksDownloader.hasVideo(issueId));

		wishlistItem = menu.findItem(R.id.global_wishlist);
		// The wishlist item is hidden when checkWishlistPresence returns 0 and shown for any other
		// value.
		if(this.checkWishlistPresence()==0)
			wishlistItem.setVisible(false);
		else wishlistItem.setVisible(true);
		
		com.galtero.structure.Issue localIssue = IssueCache.getInstance().get(issueId);
		String publisherSite = localIssue.getPublicationUrl();
		if(publisherSite==null || publisherSite.isEmpty())
		{
			MenuItem mip = menu.findItem(R.id.mi_publisher_website);
			mip.setVisible(false);
		}
		
		return rt;
	}
	
	@Override
	public void setWishListVisibility(boolean isVisible) {
		
		// The flag is stored even before the menu exists; the item changes, and the menu is
		// rebuilt, only after onPrepareOptionsMenu has stored it.
		wishlistVisible = isVisible;
		if(wishlistItem != null) {
			wishlistItem.setVisible(isVisible);
			invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return OptionMenuAction.action(this, item);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			motionCounter = 0;
		}
		
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			motionCounter++;
		}
		
		// a tap with little movement brings the navigation buttons back
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Fewer than five move events between down and up count as a tap, which shows the
			// navigator again.
			if (motionCounter < 5)
				pageNavigator.setVisibility(View.VISIBLE);
		}
		
		return ret;
	}	
					
	// Loads the issue for the current orientation off the UI thread, then starts the contents download
	private class LoadIssueRunnable implements Runnable{
		
		private Pair<Integer, Integer> ids;
		private int orientation;
		
		public LoadIssueRunnable(Pair<Integer, Integer> issueIds, int orientation) {
			ids = issueIds;
			this.orientation = orientation;
		}
		
		@Override
		public void run() {
			int id;
			
			// Portrait loads ids.first; every other orientation value loads ids.second.
			if (orientation == Config.ORIENTATION_PORTRAIT) {
				id = ids.first;
			} else {
				id = ids.second;
			}
			
			issue = IssueDownload.loadIssueFromDB(id);
			
			// Posting creates the downloader back on the handler's thread, and it is given the
			// main issueId, not the orientation id loaded above.
			hLocal.post(new Runnable() {

				@Override
				public void run() {
					new ContentsDownloader(issueId, ContentsActivity.this);
				}
			});
		}
	}
}
