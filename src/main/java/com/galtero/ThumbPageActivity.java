/*
 * Loads an issue from the database on a worker thread and hands it back to the UI thread through
 * hLocal. The destroyed flag stops that hand-off once the activity is gone. Thumbnails come from
 * the shared ParallelDownloader in two groups, page 0 alone and then all the rest. The download
 * callbacks tell the groups apart by comparing group ids, and onDestroy cancels whichever group is
 * still pending and removes the listener. Preview limits from authorization data restrict both the
 * pages the issue exposes and the pages a tap may open.
 */
package com.galtero;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ThumbColumnAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;

/**
 * Shows the thumbnails of an issue's pages, where the user chooses a page for reading.
 * The first thumbnail is downloaded first to determine the thumb size, then all other thumbnails
 * are downloaded and the view is updated as they arrive.
 * A click on a thumbnail opens the corresponding page in PageActivity.
 */
public class ThumbPageActivity extends ManagedActivity implements IOnDownloadCompleteListener {
	private final String LOG_TAG = this.getClass().getName().toString();
	
	public static final String ISSUEID_KEY = "issueId";
	public static final String PAGEID_KEY = "pageId";
	public static final String AUTHPREFS_KEY = "authorizationPreferences";
	
	private Issue issue;
	private int issueId;
	private int pageId;
	private AdapterView<ThumbColumnAdapter> thumbsView;
	private ThumbColumnAdapter adapter;
	private PageNavigator pageNavigator;
	private int motionCounter;
	private ParallelDownloader mThumbImagesLoader;
	/**
	 * -1 means no group is pending; onDestroy only removes ids above 0.
	 */
	private int testThumbGroupId = -1;
	private int thumbGroupId = -1;
	private int pageCount;
	/**
	 * Comes from the intent and narrows the issue's pages in onIssueCompleted; the click handler
	 * instead asks AuthorizationPreferencesStore for the current data.
	 */
	private AuthorizationProcessor.AuthorizationPreferences mAuthPrefs;

	private Handler hLocal = new Handler();
	/**
	 * Set in onDestroy and checked by the posted callback, so onIssueCompleted never runs on a
	 * torn-down activity.
	 */
	private boolean destroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.thumbs);

		DisplayHelper dh = DisplayHelper.getInstance();
		int orientation;
		// Orientation is derived from the display size; a square display counts as landscape.
		if (dh.getDisplayHeight() > dh.getDisplayWidth())
			orientation = Configuration.ORIENTATION_PORTRAIT;
		else
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		
		// The navigator animates only when the autohide integer for the current orientation
		// exceeds 100.
		boolean isAnimated = ((orientation == Configuration.ORIENTATION_PORTRAIT && getResources().getInteger(R.integer.portrait_menu_autohide) > 100) ||
				(orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getInteger(R.integer.landscape_menu_autohide) > 100)) ;
		
		thumbsView = (AdapterView<ThumbColumnAdapter>)findViewById(R.id.page_thumbs);
		thumbsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.v("ThumbPageActivity", "AdapterView click " + view + ", " + position);
				
				AdapterView<ThumbColumnAdapter> pthumbsView = (AdapterView<ThumbColumnAdapter>)parent;
				ThumbColumnAdapter padapter = (ThumbColumnAdapter)pthumbsView.getAdapter();
				// Returns null when the tap did not land on a page, and then the tap is ignored.
				Issue.Page page = padapter.getClickedItemPage();
				if (page == null)
					return;
				
				// Content dissemination limits
				AuthorizationPreferencesStore  authPrefs = AuthorizationPreferencesStore.getInstance();
				AuthorizationProcessor.AuthorizationPreferences  currentAuthData = authPrefs.getCurrentAuthorizationPreferences(issueId);
				int pageIndex = issue.getIndexByPageId(page.getId());
				
				// Without authorization data, or with a coupon or reader, there are no preview limits.
				// Otherwise only the preview indices open; previewBegin is 1-based, e.g. begin 2 and
				// pages 5 allow indices 1 to 5.
				if(currentAuthData == null || currentAuthData.isEmpty() || currentAuthData.hasCoupon() || currentAuthData.hasReader()) {						
					startPageActivity(issueId, pageIndex, true);
				} else {
					//the given page outside of allowed boundaries
					if (page == null || pageIndex < currentAuthData.getPreviewBegin() - 1 || 
							pageIndex >= currentAuthData.getPreviewPages() + currentAuthData.getPreviewBegin() - 1)	{
						// Shown for pages outside the preview window, e.g. begin 2 with 5 pages
						// rejects index 0 and indices 5 and up.
						Toast.makeText(GalteRoApplication.getContext(), "Page is unreachable", Toast.LENGTH_SHORT).show();
					} else {
						startPageActivity(issueId, pageIndex, true);
					}
				}
			}			
		});

		Bundle extras = getIntent().getExtras();
		
		issueId = extras.getInt(ISSUEID_KEY);
		pageId = extras.getInt(PAGEID_KEY);
		// Content dissemination limits
		mAuthPrefs = (AuthorizationProcessor.AuthorizationPreferences) extras.getParcelable(AUTHPREFS_KEY);
		
		// pageNavigator
		pageNavigator = ((PageNavigator)findViewById(R.id.thumbs_buttons));
		pageNavigator.setAnimated(orientation, isAnimated);
		
		thumbGroupId = -1;
		
		// The issue is read from the database off the UI thread; onIssueCompleted follows through
		// hLocal.
		new Thread(loadIssue).start();
	}

	/**
	 * Passes a page index, not a page id, and finishes this activity, so Back from the page does
	 * not return here.
	 */
	private void startPageActivity(int issueId, int pageIndex, boolean reportPgJump) {
		Intent i = new Intent(this, PageActivity.class);
		i.putExtra("issueId", issueId);
		i.putExtra("pageNum", pageIndex);
		i.putExtra("isPageJumpReportSent", reportPgJump);
		i.putExtra("PageJumpSource", "menu");
		startActivity(i);
		this.finish();
	}
	
	@Override
	public void onDestroy() {
		destroyed = true;
		if (adapter != null)
			adapter.shutdown();
		// mThumbImagesLoader is set in onIssueCompleted before any group id turns positive, so
		// these removals have a loader.
		if(testThumbGroupId > 0) {
			mThumbImagesLoader.removeGroup(testThumbGroupId);
			testThumbGroupId = -1;
		}
		if(thumbGroupId > 0) {
			mThumbImagesLoader.removeGroup(thumbGroupId);
			thumbGroupId = -1;
		}
		if(mThumbImagesLoader != null) {
			mThumbImagesLoader.removeListener(this);
		}
		super.onDestroy();
	}

	private Runnable loadIssue = new Runnable() {
		
		@Override
		public void run() {
			 
			issue = IssueDownload.loadIssueFromDB(issueId);

			// hLocal was built while the activity was being constructed on the main thread, so
			// this callback runs on the main thread.
			hLocal.post(new Runnable() {
				
				@Override
				public void run() {
					if (!destroyed)
						onIssueCompleted(issue);	
				}
			});
			
		}
	};

	public void onIssueCompleted(Issue result) {
		
		// Content dissemination limits
		if (mAuthPrefs != null && !mAuthPrefs.isEmpty() && !mAuthPrefs.hasReader() && !mAuthPrefs.hasCoupon() ) {
			// The 1-based preview begin becomes a 0-based start, e.g. begin 3 with 4 pages gives
			// setPageLimits(2, 4).
			result.setPageLimits(mAuthPrefs.getPreviewBegin() - 1, mAuthPrefs.getPreviewPages());
		}

		// Pages plus each add-on present, e.g. 20 pages with both add-ons gives 22; it sizes the
		// URL list in startAllThumbLoading.
		pageCount = result.getPagesSize();
		if(result.getLeftAddon() != null)
			pageCount++;
		if(result.getRightAddon() != null)
			pageCount++;
		
		adapter = new ThumbColumnAdapter(this, thumbsView, result);
		
		thumbsView.setAdapter(adapter);
		
		// Page 0's thumbnail is fetched on its own first. If it loads, its pixel size sets the thumb
		// size for every cell; if it fails, the placeholder size stays.
		String testThumbUrl = result.getPageAt(0).getPageThumbUrl();
		
		// Start loading the first thumb to determinate it's size.
		// Then, when complete, start loading all other thumbs.
		GalteRoApplication.getStatsCollectorInstance().reportThumbMenuClick(pageId);
		mThumbImagesLoader = GalteRoApplication.getParallelDownloaderInstance();
		mThumbImagesLoader.addListener(this);
		// result travels as the download's user object and comes back as downloadInfo.user when
		// the test thumbnail completes.
		testThumbGroupId = mThumbImagesLoader.download(testThumbUrl, true, issueId, result);

	}
	

	private void startAllThumbLoading(Issue issue) {
	    
		Issue.Page leftAddon = issue.getLeftAddon();
		Issue.Page rightAddon = issue.getRightAddon();
		// URLs are queued as left add-on, pages 1 onward, then right add-on.
		ArrayList<String> thumbUrls = new ArrayList<String>(pageCount);
		if(leftAddon != null) {
			String thumbUrl = leftAddon.getPageThumbUrl();
			thumbUrls.add(thumbUrl);
		}
		
		Log.v(LOG_TAG, " issue pages size = " + issue.getPagesSize());
		// Starts at 1 because page 0 was the test download, whether it loaded or failed.
		for (int i = 1; i < issue.getPagesSize(); i++) {
			Issue.Page page = issue.getPageAt(i);
			// Null pages are skipped, so the group can hold fewer URLs than pageCount.
			if (page != null) {
				String thumbUrl = page.getPageThumbUrl();
				thumbUrls.add(thumbUrl);
			}
		}
		if(rightAddon != null) {
			String thumbUrl = rightAddon.getPageThumbUrl();
			thumbUrls.add(thumbUrl);
		}
		// Replaces the pending id, so the callbacks now route arrivals to the second branch of
		// onDownloadCompleteListener.
		thumbGroupId	= mThumbImagesLoader.downloadGroup(thumbUrls, true, issueId);
	}

	@Override
	public void onNoSDCardListener() {
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo downloadInfo) {
		// A failed test thumbnail still starts the full load, so one bad page does not stop the
		// rest.
		if (downloadInfo.groupId == testThumbGroupId) {
			testThumbGroupId = -1;
			startAllThumbLoading(issue);
		}
		// Refreshes the adapter after every error, whichever group it came from.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo downloadInfo) {
		if (downloadInfo.groupId == testThumbGroupId) {
			testThumbGroupId = -1;
			BitmapFactory.Options o1=new  BitmapFactory.Options();
			// inJustDecodeBounds reads only outWidth and outHeight from the file without
			// allocating pixels.
			o1.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(downloadInfo.local, o1);
			adapter.setThumbSize(o1.outWidth, o1.outHeight);

			adapter.setItem(downloadInfo.url, downloadInfo.local);
			adapter.notifyDataSetChanged();
			
			startAllThumbLoading((Issue)downloadInfo.user);
		} else if (downloadInfo.groupId == thumbGroupId) {
			adapter.setItem(downloadInfo.url, downloadInfo.local);

			// Redraws only when the arriving thumbnail sits in the visible range, instead of once
			// for every download.
			int pos = adapter.getPositionByUrl(downloadInfo.url);
			if(thumbsView.getFirstVisiblePosition() <= pos && pos <= thumbsView.getLastVisiblePosition())
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setWishListVisibility(boolean isVisible) {
		// The flag is kept for when the menu is built later; if the item already exists, it is
		// updated and the menu is rebuilt.
		wishlistVisible = isVisible;
		if (wishlistItem != null) {
			wishlistItem.setVisible(isVisible);
			invalidateOptionsMenu();
		}		
	}

	@Override
	public void onBackPressed() {
		// An issueId in the navigator's state means there is a page view to return to; otherwise
		// Back behaves as usual.
		Object issueId = pageNavigator.getState().get("issueId");
		if (issueId != null) {
			PageNavigator.backToPages(this, pageNavigator.getState(), false, null);	
		} else
			super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.page_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retVal = super.onPrepareOptionsMenu(menu);
		
		MenuItem am = menu.findItem(R.id.mi_audio);
		// The audio and video items appear only when the issue has such media links.
		am.setVisible(MediaLinksDownloader.hasAudio(issueId));
		
		MenuItem vm = menu.findItem(R.id.mi_video);
		vm.setVisible(MediaLinksDownloader.hasVideo(issueId));
		
		// Wishlist menu
		wishlistItem = (MenuItem) menu.findItem(R.id.global_wishlist);
		// A presence count of zero hides the wishlist item.
		long wishlistPresence = checkWishlistPresence();
		if (wishlistPresence == 0) {
			wishlistItem.setVisible(false);
		} else {
			wishlistItem.setVisible(true);
		}

		// Publisher Website menu
		com.galtero.structure.Issue localIssue = IssueCache.getInstance().get(issueId);
		String publisherSite = localIssue.getPublicationUrl();
		if (publisherSite == null || publisherSite.isEmpty()) {
			MenuItem pw = (MenuItem)menu.findItem(R.id.mi_publisher_website);
			pw.setVisible(false);
		}
		
		return retVal;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return OptionMenuAction.action(this, item);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event is dispatched first. MOVE events are counted from the last DOWN, and an UP
		// after fewer than 5 moves counts as a tap that shows the navigator.
		boolean ret = super.dispatchTouchEvent(event);
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			motionCounter = 0;
		}
		if(event.getAction() == MotionEvent.ACTION_MOVE) {
			motionCounter++;
		}
		if(event.getAction() == MotionEvent.ACTION_UP && motionCounter < 5) {
			pageNavigator.setVisibility(View.VISIBLE);
		}
		return ret;
	}
}
