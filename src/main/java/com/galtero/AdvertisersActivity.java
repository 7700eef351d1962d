/*
 * Shows the advertiser list for one issue page. onCreate works out the screen orientation and
 * resolves the issue id for it, then starts an AdvertisersDownloader that reports back through the
 * listener methods. On success the list for the orientation is chosen, each advertiser's page
 * number is mapped to a local page id, and the adapter is set on the list view. The menu, back key
 * and touch handling share issueId and the page navigator set up in onCreate.
 */
package com.galtero;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.structure.Advertiser;
import com.galtero.structure.Issue;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.AdvertiserAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.List;

public class AdvertisersActivity extends ManagedActivity implements AdvertisersDownloader.IAdvertisersListener {

	public final static String ISSUEID_KEY = "issueId";
	public final static String PAGEID_KEY = "pageId";

	private int issueId;
	private int pageId;
	
	private List<Advertiser> advertisers;	
	private PageNavigator pageNavigator;

	private int motionCounter;

	private ListView lv;
	
	private final String LOG_TAG = getClass().getName().toString();
	
	private int orientation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisers);

		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(this);
		// Portrait only when the display is strictly taller than wide, so 800x1280 gives portrait
		// while 1280x800, or an exactly square screen, gives landscape.
		orientation = (dh.getDisplayHeight() > dh.getDisplayWidth())?Config.ORIENTATION_PORTRAIT:Config.ORIENTATION_LANDSCAPE;

		// The navigator animates only when the autohide resource for the current orientation is
		// above 100; a value of exactly 100 leaves it static.
		boolean isAnimated =    (((orientation == Config.ORIENTATION_PORTRAIT)&&(getResources().getInteger(R.integer.portrait_menu_autohide) > 100))||
									((orientation == Config.ORIENTATION_LANDSCAPE)&&(getResources().getInteger(R.integer.landscape_menu_autohide) > 100)))
									?true:false;

		
		lv = (ListView) findViewById(R.id.advertiser_list);
		
		final Bundle extras = getIntent().getExtras();
		
		// The stored issueId is the one IssueOrientationDB returns for the passed id, and every
		// later download, query and menu check uses that id rather than the raw extra.
		issueId = IssueOrientationDB.getIssueIdByOrientation(extras.getInt(ISSUEID_KEY), this);
		pageId = extras.getInt(PAGEID_KEY);
		
		pageNavigator = (PageNavigator) findViewById(R.id.advertisers_buttons);
		pageNavigator.setAnimated(orientation, isAnimated);
		
		// Stays null until a successful load callback, and
		// verifyIssueDataAndAdvertisersListLoading tests for that before building the adapter.
		advertisers = null;
		
		// Creating the downloader is the only step that starts loading; results come back through
		// onAdvertisersLoadCompleted or onAdvertisersLoadFail on this activity.
		new AdvertisersDownloader(issueId, this);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAdvertisersLoadFail() {
	}

	@Override
	public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advs,
			SparseArray<List<Advertiser>> advsList){

		if (advsList == null || advsList.size() == 0) {
			return;
		}
		
		// Index 0 is the default list; index 1 is used only in landscape and only when exactly two
		// lists arrive, so a landscape result holding one list still uses index 0.
		advertisers = advsList.get(0);

		if ((orientation == Config.ORIENTATION_LANDSCAPE) && (advsList.size() == 2)) {
			advertisers = advsList.get(1);
		}

		verifyIssueDataAndAdvertisersListLoading();
	}
	
	private void verifyIssueDataAndAdvertisersListLoading() {
		// A null or empty list sets no adapter and sends no stats report.
		if ((advertisers != null) && (advertisers.size() > 0)) {
			// The returned array is parallel to advertisers, one page id per advertiser at the
			// same index.
			int[] advPageIds = getPageIds(advertisers);
	
		 	AdvertiserAdapter adapter = new AdvertiserAdapter(this, issueId, pageId, advertisers, advPageIds);
			lv.setAdapter(adapter);
			GalteRoApplication.getStatsCollectorInstance().reportAdvertisersMenuOpen(pageId);
		}
	}
	
	// Maps each advertiser's sequential page number to the page id stored in the local database
	private int[] getPageIds(List<Advertiser> advList) {
		// Joins the page numbers into a comma-separated list for the IN clause, e.g. pages 3, 7
		// and 12 become "3,7,12".
		StringBuilder sb = new StringBuilder();

		int i, j;

		j = advList.size();
		
		SQLiteDatabase db = GalteRoApplication.getInstance()
				.getDatabaseHelper().getReadableDB();

		int pn, pid;
		String magazineId = getResources().getString(R.string.magazine_id);
		
		for (i = 0; i < j; i++) {
			pn = advList.get(i).getPageNumber();

			sb.append(pn);

			if (i < j - 1) {
				sb.append(',');
			}
		}

		// Rows are limited to this magazine (from the magazine_id resource) and issue, and give
		// (sequential_page, id) pairs read by column index 0 and 1.
		Cursor c = db.query("pages", new String[] { "sequential_page", "id" },
				"mid="+magazineId+" AND iid=" + issueId + " AND sequential_page IN ( " + sb.toString() + " )",
				null, null, null, null);

		// A Java int array starts at zero, so an advertiser whose page has no matching row keeps
		// page id 0.
		int[] rt = new int[j];

		if (c.moveToFirst()) {
			do {
				pn = c.getInt(0);
				pid = c.getInt(1);

				// Every advertiser on the matched page gets the id, so two advertisers on page 7
				// both receive page 7's id.
				for (i = 0; i < j; i++) {
					if (pn == advList.get(i).getPageNumber())
						rt[i] = pid;

				}

			} while (c.moveToNext());
		}

		c.close();

		return rt;
	}

	public void onBackPressed() {
		// When the navigator state holds an issue id, back returns to the page view through
		// PageNavigator; otherwise the default back behaviour runs.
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
		// Audio and video items are shown only when MediaLinksDownloader reports such media for
		// this issue.
		mi.setVisible(MediaLinksDownloader.hasAudio(issueId));

		mi = menu.findItem(R.id.mi_video);
		mi.setVisible(MediaLinksDownloader.hasVideo(issueId));		
		
		Issue localIssue = IssueCache.getInstance().get(issueId);
		String publisherSite = localIssue.getPublicationUrl();
		// The publisher website item is hidden when the cached issue has a null or empty
		// publication URL.
		if(publisherSite==null || publisherSite.isEmpty())
		{
			MenuItem mip = menu.findItem(R.id.mi_publisher_website);
			mip.setVisible(false);
		}
		
		return rt;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return OptionMenuAction.action(this, item);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is passed on first, so the list still scrolls; the counter only watches the
		// gesture.
		boolean ret = super.dispatchTouchEvent(ev);

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			motionCounter = 0;
		}

		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			motionCounter++;
		}

		// a tap with little movement brings the navigation buttons back
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Fewer than five move events between down and up count as a tap, e.g. four moves
			// shows the navigator and five do not.
			if (motionCounter < 5)
				pageNavigator.setVisibility(View.VISIBLE);
		}

		return ret;
	}

}
