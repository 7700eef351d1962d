/*
 * Displays one magazine issue as a swipeable gallery of page images, with a navigator bar,
 * favorites, a media deck and interstitial screens. onCreate resolves the issue and start page,
 * then either opens a help screen or starts a PageListDownloader. The downloader calls back
 * onIssueCompleted, which builds a portrait or landscape adapter and selects the start page, and
 * then onPageCompleted for each page, which feeds the adapter and decodes bitmaps off the main
 * thread. Results from child activities run on a worker thread that waits on pageListLatch until
 * the page list is ready, then posts its work to the UI thread. Gallery selection drives reload,
 * which updates navigator state, trims cached pages and requests neighbours.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IPageListDownloadListener;
import com.galtero.downloader.InterstitialPageLoader;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.LinkDownloader;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.downloader.PageListDownloader;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.helper.DisplayHelper;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.helper.InterstitialTable;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.LandscapePageAdapter;
import com.galtero.ui.adapter.PageAdapter;
import com.galtero.ui.adapter.PortraitPageAdapter;
import com.galtero.ui.layer.LayerViewFactory;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.LandscapeMediaDeck;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.PortraitMediaDeck;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Acts both as the listener for its own PageListDownloader callbacks and as the container that
 * media deck code asks for the deck. Gallery positions and issue indexes are different numbering
 * schemes, so code here converts between them through the adapter.
 */
public class PageActivity extends ManagedActivity implements IPageListDownloadListener, IMediaDeckContainer {

	protected static final String TAG = "PageActivity";
    /**
     * Keys are read from the launching intent and from the bundle written by onSaveInstanceState,
     * so both sources must use the same names.
     */
    public static final String ISSUEID_KEY = "issueId";
    public static final String PAGENUM_KEY = "pageNum";
    public static final String PAGEID_KEY = "pageId";
    public static final String IS_CONTENTS_PRESENT = "isContentsPresent";
    public static final String IS_ADVERTISERS_PRESENT = "isAdvertisersPresent";
    /**
     * Request codes for startActivityForResult. REQUESTHELP_CODE is handled directly in
     * onActivityResult, and every other code goes through OnActivityResultProcessor.
     */
    public static final int REQUESTPAGE_CODE = 100;
    public static final int REQUESTISSUE_CODE = 101;
    public static final int RESUESTSEARCH_CODE = 102;
    public static final int REQUESTHELP_CODE = 103;
    public static final int REQUESTINTERSTITIAL_CODE = 104;
    
    
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    public static final int DIALOG_ADD_FAVORITE = 1024;
    public static final int DIALOG_PAGE_LOCATOR = 1025;
    public static final int DIALOG_NOCONNECTION_WARN = 1026;
    
    protected static final long WAIT_HIDE_MENUBAR = 2000;
    protected static final long WAIT_UPDATE_TIME = 500;
    /**
     * onPageCompleted prefetches pages at offsets 1 up to DEPTH - 1, so with 4 it requests the
     * next three pages.
     */
    public static final int DEPTH = 4;
    
    /**
     * Lets the anonymous listeners in onCreate reach the activity, because inside them "this"
     * means the listener.
     */
    private PageActivity mParent = this;
    
    /**
     * Time of the last single tap, or -1 before any tap. A second tap that comes less than 250 ms
     * later is treated as a double tap.
     */
    private long lastTouchTime = -1;
    
    public static final String PAGE_JUMP_SOURCE_KEY = "PageJumpSource";
    public static final String REPORT_PAGE_JUMP_KEY = "isPageJumpReportSent";
    
    /**
     * Backing array shared with the adapter and sized to countPage. onPageLeftCompleted writes the
     * left addon into its first slot, or into its last slot for right-to-left issues.
     */
    private Page[] pages;
    /**
     * Both trackers are reset to null and -1 on every gallery selection change.
     */
    private Page[] currentPages = new Page[2];
    private int[] currentPageIndexes = new int[2];
    private int magazineId;
    private int issueId;
    /**
     * Number of issue pages plus any extra gallery slots for addons. It is computed in
     * onIssueCompleted and used as the length of pages.
     */
    private int countPage;
    /**
     * Current gallery position, which is not an issue index; convert it with adapter.getIssueIndex
     * and adapter.getPosition.
     */
    private int position;
    private OnePageGallery gallery;
    private boolean pageIsUnreachable;
    private PageNavigator pageNavigator;

    private PageAdapter adapter;

    /**
     * Computed once in onCreate by comparing the display height with its width, not read from the
     * Configuration.
     */
    private int orientation;
    
    private PageListDownloader downloader;
    
    /**
     * The most recent result worker. The worker clears it when its posted work runs, and onDestroy
     * interrupts it.
     */
    private OnActivityResultProcessor asyncActivityResultThread;
    
    /**
     * Opened per issue in onIssueCompleted. It records which page indexes have already shown their
     * interstitial.
     */
    private InterstitialTable interstitialTable;
    
    /**
     * issue page's id used as start page
     */
    
    ArrayList<Integer> startPageIds;
    /**
     * Issue index to open at. -1 selects the left addon, and in onIssueCompleted any other
     * negative value selects the right addon.
     */
    private int startPageInIssue;
    
    /**
     * Issue index from before a page-locator jump, or -1 when there is none; backToPage returns to
     * it.
     */
    private int oldPageIndex;
    
    private EditText addFavoriteNote;
    private Dialog addFavoriteDlg;
    /**
     * Page index that the add-favorite dialog saves when Done is pressed.
     */
    private int addFavoritePageNumber;
    
    /**
     * Set from the downloader in onIssueCompleted. When it is true, a landscape device uses the
     * single-page PortraitPageAdapter instead of spreads.
     */
    private boolean isAdjustedForDualView;

    /**
     * Indicate that loading interstitial in cover was happen or not.
     */
    private boolean coverInterstitialShown;
    
    /**
     * Consulted when a page arrives without a large file, to decide whether to show the
     * no-connection dialog.
     */
    private ConnectivityMon connectivityMonitor;
    
    /**
     * Parameters of audio or video link 
     */
    private int mAudioVideoLinkType;
    private int mAudioVideoLinkId;
    private int mAudioVideoLinkPageId;
    /**
     * Set by setAudioVideoLinkData; onPause reads it, reports playback, stores the link in
     * preferences for onResume and then clears the flag.
     */
    private boolean mExternalProgramStarted = false;
    
    /**
     * A non-zero landscape_single_pages resource forces single-page adapters in landscape.
     */
    private boolean landscapeSinglePages;
    
    /**
     * Counted down once the page list is ready, which releases waiting result workers. It is null
     * while the help screen is open and is recreated when that screen returns.
     */
    private CountDownLatch pageListLatch;
    
    /**
     * Set by setAddFavoriteParameters. When a favorite is then saved with a non-blank note, one
     * add-note stat is reported and the flag is cleared.
     */
    private boolean mAddFavoriteFlag = false;
    private int mFavoritePageId;
    private int mFavoriteClickX;
    private int mFavoriteClickY;


    private MediaDeck deck;
    /**
     * When true, onIssueCompleted reports a page-link click for the start page, using
     * pageJumpSource as the source.
     */
    private boolean isPageJumpReportSent;
    private String pageJumpSource;

    /**
     * Keeps preferences of authorizations for current issue.
     */
    private AuthorizationProcessor.AuthorizationPreferences mAuthPrefs;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Display metrics must be initialised before the orientation and deck sizes below are
        // derived from them.
        super.onCreate(savedInstanceState);
        
        DisplayHelper.getInstance().init(this);
        
        DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
                
        // A square display has equal height and width, so it counts as landscape here.
        orientation = dm.heightPixels > dm.widthPixels ? 
        		Configuration.ORIENTATION_PORTRAIT : 
        			Configuration.ORIENTATION_LANDSCAPE;
        
        boolean isAnimated = true;	
        
        // An autohide resource value above 100 for the current orientation selects the pages
        // layout with an animated navigator. Anything else selects pages1, and the navigator is
        // not animated.
        if (orientation == Configuration.ORIENTATION_PORTRAIT && getResources().getInteger(R.integer.portrait_menu_autohide) > 100) {
            setContentView(R.layout.pages);
        } else if(orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getInteger(R.integer.landscape_menu_autohide) > 100) {
        	setContentView(R.layout.pages);
        } else {
            setContentView(R.layout.pages1);
            isAnimated = false;
        }
        
        // The caller receives RESULT_OK unless a later path changes it.
        setResult(RESULT_OK);
        
        /**
         *  Proceed data to send to Stats
         */
	    StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
        // Clears the issue and page ids held by the stats collector so that this session starts
        // fresh.
        scr.resetIssueId();
        scr.resetCurrentPageId();
        
        connectivityMonitor = ConnectivityMon.getInstance();
        
        gallery = (OnePageGallery) findViewById(R.id.page_gallery);
        
        // Every selection change, including the one caused by setSelection in onIssueCompleted,
        // clears the current-page trackers and calls reload for the new position.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                adapter.setOnItemSeleted(true);
                position = pos;

                currentPages[1] =
                        currentPages[0] = null;
                currentPageIndexes[1] =
                        currentPageIndexes[0] = -1;
                
                reload(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Distinguishes a single tap, which may show the navigator, from a double tap, which opens
        // the zoomed view.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            	boolean showBar = true;
            	
                PageViewLayout layout = adapter.getHolder().getPageLayout();

				int x = adapter.getClickX();
				int y = adapter.getClickY();
				
				// A click point of (0,0) is treated as no recorded touch, so the navigator bar
				// stays hidden for that tap.
				if (x == 0 && y == 0)
					showBar = false;
				
				// The link hit test runs before the stored point is reset, so the point of this
				// tap is not reused for the next one.
				boolean linkHit = layout.getLinksLayer().hit(x, y);
				adapter.setLastClickPoint(0, 0);

				Log.v(TAG, " link hit = " + linkHit);

				boolean disallowZoom;

				// A double_click_zooming resource of 0 turns double-tap zoom off, so every tap
				// takes the single-tap branch.
				if (mParent.getResources().getInteger(R.integer.double_click_zooming) == 0)
					disallowZoom = true;
				else
					disallowZoom = false;
				
				long thisTime;
				thisTime = System.currentTimeMillis();
				
				// Double tap: this tap comes less than 250 ms after the last recorded single tap.
				if ((thisTime - lastTouchTime) < 250 && !disallowZoom) {
                    position = pos;

                    // Holds the tapped page id and, in landscape two-page mode, the id of the
                    // facing page; -1 means there is no second page. If the adapter reports no
                    // click, both entries stay 0.
                    int[] pageIds = new int[2];
                    PageAdapter adapter = (PageAdapter) parent.getAdapter();
                    int pageId1,pageId2 = -1;
                    
                    Issue.Page page;
                    Issue issue = downloader.getIssue();

                    if (adapter.isClickOccured()) {
                        // The adapter returns -1 for the left addon slot and -2 for the right
                        // addon slot instead of a page index.
                        int issueIndex = adapter.getIssueIndex(position);
                        /*
                         * if there is clicked event and it wasn't 
                         * the first page of dual view open dual view
                         */
                        if (issueIndex >= 0) {
                            page = issue.getPageAt(issueIndex);
                        } else if (issueIndex == -1 && issue.getLeftAddon() != null) {
                            page = issue.getLeftAddon();
                        } else if (issueIndex == -2 && issue.getRightAddon() != null) {
                            page = issue.getRightAddon();
                        } else {
                            page = null;
                        }
                        
                    	pageId1 = page.getId();
                        
                        // In landscape two-page mode, the second page is issueIndex + 1. Without a
                        // left addon, the first and last positions show a single page. With a left
                        // addon, right-to-left issues and the last position show a single page.
                        if (Configuration.ORIENTATION_LANDSCAPE == orientation
                        		&& !isAdjustedForDualView) {
                        	if (!downloader.isLeft()) {
                                if (!(position == 0)
                                		&& position != adapter.getCount() - 1) {
                                	Issue.Page page2 = issue.getPageAt(issueIndex + 1);
                                	if (page2 != null)
                                		pageId2 = page2.getId();
                                }
                        	} else {
                        			if (!downloader.isRightToLeft()
                        					&& position != adapter.getCount() - 1) {
                        				pageId2 = issue.getPageAt(issueIndex + 1)
        	                                .getId();
                        			}
                            }
                        } 
                        
                        pageIds[0] = pageId1;
                        pageIds[1] = pageId2;
                        
                        // Reports the zoom together with the tap coordinates.
                        StatsCollector.getInstance().reportZoomIn(
                                pageId1, x, y);
                    }
                    
                    // Hands the page ids to LargePDFActivity, and this activity then finishes.
                    createLargeImageActivity(PageActivity.this.adapter.getIssueIndex(pos), pageIds);
                } else {
                	// Only single taps update lastTouchTime. The navigator appears only for a real
                	// touch point that did not land on a link.
                	lastTouchTime = thisTime;
                	
                	if (!linkHit && showBar)
                		pageNavigator.setVisibility(View.VISIBLE);
                }
            }
        });

        landscapeSinglePages = getResources().getInteger(R.integer.landscape_single_pages) == 0 ? false : true;
        
        Bundle b = getIntent().getExtras();
        
        // A saved instance state takes priority over the launching intent extras for the issue id.
        issueId = savedInstanceState != null && savedInstanceState.containsKey(ISSUEID_KEY)
                ? savedInstanceState.getInt(ISSUEID_KEY)
                        : b.getInt(ISSUEID_KEY);
        
        /* Move to next level order navigation*/
        issueId = IssueOrientationDB.getMainIssueId(issueId);
        
        // Starts in spread mode; onIssueCompleted replaces this with the downloader's value.
        isAdjustedForDualView = false;
        
        // Authorization preferences are looked up after the main-issue mapping, so they belong to
        // the issue that is actually loaded.
        mAuthPrefs = AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId);
        
        // The issue must already be in IssueCache. Otherwise the activity finishes, and the return
        // keeps the rest of setup from running.
        com.galtero.structure.Issue issue = IssueCache.getInstance().get(issueId);
        
        if (issue != null) {
        	magazineId = issue.getMagazineId();
        } else {
        	finish();
        	return;
        }
        
        // A saved page index is used as it is. A page index from the intent that is negative in
        // landscape becomes 0, while in portrait a negative value still selects an addon.
        if (savedInstanceState != null && savedInstanceState
                .containsKey(PAGENUM_KEY)) {
            startPageInIssue = savedInstanceState.getInt(PAGENUM_KEY);
        } else {
            startPageInIssue = b.getInt(PAGENUM_KEY);
            if (startPageInIssue < 0 && orientation == Configuration.ORIENTATION_LANDSCAPE)
                startPageInIssue = 0;
        }

        /**
         * Report page jump, that has been made
         * using link menu.
         */
        isPageJumpReportSent = b.getBoolean(REPORT_PAGE_JUMP_KEY, false);
        // The jump source is read only when the launching intent asked for a page-jump report.
        if (isPageJumpReportSent) {
        	pageJumpSource = b.getString(PAGE_JUMP_SOURCE_KEY);
        }
        
        addFavoriteDlg = null;
        
        // Seeds the navigator state with the issue and start page. reload and the result handlers
        // update these keys later.
        pageNavigator = (PageNavigator) findViewById(R.id.pages_buttons);
        pageNavigator.setAnimated(orientation, isAnimated);
        pageNavigator.getState().set(ISSUEID_KEY, issueId);
        pageNavigator.getState().set(PAGENUM_KEY, startPageInIssue);

        // The deck takes half the screen: half the width and the full height beside pages_layout
        // in landscape, or the full width and half the height aligned to the bottom in portrait.
        deck = (MediaDeck) findViewById(R.id.deck);
        LayoutParams deckLayoutParams;
		if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			deckLayoutParams = new LayoutParams(DisplayHelper.getInstance().getDisplayWidth() / 2, LayoutParams.MATCH_PARENT);
			deck.setBrotherView(findViewById(R.id.pages_layout));
		} else {
			deckLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayHelper.getInstance().getDisplayHeight() / 2);
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		deck.setLayoutParams(deckLayoutParams);
        
        // No earlier page to return to yet, so backToPage does nothing until the page locator sets
        // a value.
        oldPageIndex = -1;
        
        // Created before any loading starts, so result workers can wait on it.
        pageListLatch = new CountDownLatch(1);
        
        /*
         * Check current issue in configuration to help.
         * If it was open then start loader, else show help.
         * If help is called from unconnected mode then not started loader.
         */
        if ( !Config.getInstance().isShowHelp(issueId) && 
        		!LocalPreferences.getInstance().getHelpDontNextShow() 
        			&& ConnectivityMon.getInstance().isConnected() ) {
        	// The help screen opens when the issue has not been flagged as showing help, the user
        	// has not opted out and the device is online. The page list loader then waits for
        	// REQUESTHELP_CODE in onActivityResult.
        	Intent intent = new Intent(this, HelpActivity.class);
        	intent.putExtra(HelpActivity.EXTRA_ISSUE_ID, issueId);
        	startActivityForResult(intent, REQUESTHELP_CODE);
        	// Dropped while help is open; onActivityResult creates a fresh latch before starting
        	// the loader.
        	pageListLatch = null;
        } else {
        	// Otherwise the issue loads right away.
        	startPageListLoader();
        }

    }

    @Override
    public void onBackPressed() {
        // The deck is closed before the default back handling finishes the activity.
        if (deck != null) {
            deck.externalDeckClose();
        }
        super.onBackPressed();
    }

    @Override
	protected void onDestroy() {
    	// Closes a visible deck, resets the browser dialog state, stops the result worker and the
    	// downloader, detaches the gallery, frees bitmaps and clears the issue news shared through
    	// the News singleton.
    	if (deck != null && deck.isShown()) {
    		deck.externalDeckClose();
    	}
    	
        WebAction.resetOpenInBrowserDialog();
        
    	// Interrupting a worker that is still waiting on the latch makes it return without posting
    	// anything.
    	if (asyncActivityResultThread != null) {
    		try {
    			asyncActivityResultThread.interrupt();
    		} catch (Throwable thr) {}
    	}
    	
        // The activity unregisters from the downloader before stopping its loads.
        if (downloader != null) {
            downloader.removeListener(this);
            downloader.removeFromDownloadListeners();
            downloader.stopPagesLoad();
        }

        // Clearing the adapter and listeners leaves the gallery holding no callbacks into this
        // activity.
        gallery.setAdapter(null);
        gallery.setOnItemClickListener(null);
        gallery.setOnItemSelectedListener(null);
        
        // Drops every decoded page bitmap held by the application-wide table.
        GalteRoApplication.getGalleryBitmapTable().purgeAllBitmaps();
        
        // Clears the issue-specific news icon, text and URLs held by the News singleton.
        News nn = News.getInstance();
        nn.setIssueNewsIcon((Bitmap)null);
        nn.setIssueNewsIconUrl(null);
        nn.setIssueNewsText(null);
        nn.setIssueNewsUrl(null);
        
        System.gc();
        
		super.onDestroy();
	}

	public void setChildClickResult(boolean allowInterception) {
		// Passes the flag straight to the gallery, which decides whether a child view's click may
		// be intercepted.
		gallery.setChildClickResult(allowInterception);
	}
    
    /**
     * Called by the downloader once the issue's page list is known. It fills the navigator state,
     * applies preview limits, builds the adapter, selects the start page, records start-page ids
     * for stats, releases the latch and checks the cover interstitial.
     */
    public void onIssueCompleted(final Issue issue, boolean isAdjustedForDualView) {
        String[] mSearchURL = null;
        String[] mSearchName = null;
        
    	// Names and URLs are copied into parallel arrays at matching indexes. Both arrays stay
    	// null when the issue has no search types.
    	Issue.SearchType []sTypes = issue.getSearchTypes(); 
        if ( sTypes != null ) {
        	int size = sTypes.length;
        	mSearchName = new String[size];
        	mSearchURL = new String[size];
        	
        	for (int i = 0; i < size; i++) {
        		Issue.SearchType el = sTypes[i];
        		mSearchName[i] = new String(el.getName());
        		mSearchURL[i] = new String(el.getUrl());
        	}
        }
        
        /* Update limits if it need,
         */
        
        if ( mAuthPrefs != null 
        		&& !mAuthPrefs.isEmpty() 
        			&& !mAuthPrefs.hasCoupon() 
        				&& !mAuthPrefs.hasReader() ) {
        	
        	// Preview-only access (preferences present, with no coupon and no reader) limits the
        	// pages to a window. The preview begin value is 1-based, so for example begin 3 with 5
        	// pages becomes setPageLimits(2, 5).
        	issue.setPageLimits(mAuthPrefs.getPreviewBegin() - 1, 
        			mAuthPrefs.getPreviewPages());
        	
        	// If the limits removed the left addon but the downloader still reports one, the flag
        	// is reset so the adapters below do not reserve a slot for it.
        	if ( issue.getLeftAddon() == null 
            		&& downloader.isLeft() ) {
            	downloader.resetLeftFlag();
        	}
        }
        
        pageNavigator.getState().set(SearchActivity.BUNDLE_KEY_SEARCH_NAMES, mSearchName);
        pageNavigator.getState().set(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS, mSearchURL);
        
        // Each flag is true only when the loaded list exists and is non-empty. The contents and
        // advertisers are each loaded twice for this.
        pageNavigator.getState().set(IS_CONTENTS_PRESENT, 
        		ContentsDownloader.loadContent(issueId) != null && ContentsDownloader.loadContent(issueId).size() > 0);
        pageNavigator.getState().set(IS_ADVERTISERS_PRESENT, 
        		AdvertisersDownloader.loadAdvertisers(issueId) != null && 
        		AdvertisersDownloader.loadAdvertisers(issueId).getAdvertisersSize() > 0);
        // Buttons are rebuilt after the state is filled, so they reflect the search, contents and
        // advertisers flags.
        pageNavigator.reInitButton();
        // The issue id is taken from the loaded issue, replacing the requested one.
        issueId = issue.getIssueId();
        countPage = issue.getPagesSize();
        this.isAdjustedForDualView = isAdjustedForDualView;

        // Landscape spreads add two slots and use LandscapePageAdapter, so a 20-page issue gets 22
        // entries. Portrait, single-page landscape and dual-adjusted issues add one slot only when
        // there is a left addon.
        if (!isAdjustedForDualView && !landscapeSinglePages) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            	// There is separate adapter for landscape view so 
            	// page left isn't shared for pages
                countPage += 2;
                pages = new Page[countPage];
                adapter = new LandscapePageAdapter(PageActivity.this, issueId, 
                		pages, downloader.isLeft(), downloader.isRightToLeft());
            } else {
            	if (downloader.isLeft()) {
            		countPage++;
            	}
                pages = new Page[countPage];
                adapter = new PortraitPageAdapter(PageActivity.this, issueId, 
                		pages, downloader.isLeft(), downloader.isRightToLeft());
            }
        } else {
        	// There is a dual pages issue but single 
        	// pages were opened.
        	if (downloader.isLeft()) {
        		countPage++;
        	}
            pages = new Page[countPage];
            adapter = new PortraitPageAdapter(PageActivity.this, issueId, 
            		pages, downloader.isLeft(), downloader.isRightToLeft());
        }

        // Setting the adapter replaces whatever pages a previous issue had shown.
        gallery.setAdapter(adapter);

        // Converts the start page from an issue index into a gallery position.
        position = adapter.getPosition(startPageInIssue);

        if ( Configuration.ORIENTATION_LANDSCAPE == orientation 
        		&& !isAdjustedForDualView ) {
            // The start index is read back from the position, because in spreads the position may
            // cover a different page than the one requested.
            startPageInIssue = adapter.getIssueIndex(position);
            
            // In spreads both visible pages are added as start pages, so each is reported as an
            // entry view. The cover pairs with the left addon, and any other page pairs with the
            // page after it.
            if (startPageInIssue == 0 && issue.getLeftAddon() != null) {
            	// Got issue besides first page has left addon.
            	addStartPageId(issue.getLeftAddon().getId());
            } else if (startPageInIssue > 0 && startPageInIssue + 1 < issue.getPagesSize()) {
            	addStartPageId(issue.getPageAt(startPageInIssue + 1).getId());
            }
            
            // -1 here means the spread holding the left addon and page 0, so both of their ids are
            // added.
            if (startPageInIssue >= 0) {
            	addStartPageId(issue.getPageAt(startPageInIssue).getId());
            }  else if (startPageInIssue == -1 && issue.getLeftAddon() != null) {
            	addStartPageId(issue.getPageAt(0).getId());
            	addStartPageId(issue.getLeftAddon().getId());
            }
        }  else {
        	// Single-page mode adds exactly one start id, the left addon's id when the index is
        	// -1.
        	if (issue.getLeftAddon() != null && startPageInIssue == -1) {
        		addStartPageId(issue.getLeftAddon().getId());
        	} else {
        		addStartPageId(issue.getPageAt(startPageInIssue).getId());
        	}
        }

        // Selecting the position fires onItemSelected, which calls reload and starts loading the
        // visible pages.
        gallery.setSelection(position);
        
        // The page for the jump report is chosen by index: a non-negative index is a real page, -1
        // is the left addon and other negatives are the right addon. A missing addon skips the
        // report.
        if (isPageJumpReportSent) {
        	Issue.Page reportPage;
        	if (startPageInIssue >= 0) {
        		reportPage = issue.getPageAt(startPageInIssue);
        	} else if (startPageInIssue == -1) {
        		reportPage = issue.getLeftAddon();
        	}  else {
        		reportPage = issue.getRightAddon();
        	}
        	
        	if (reportPage != null) {
        		StatsCollector.getInstance()
        		.reportPageLinkClick(startPageInIssue,
        				pageJumpSource, reportPage.getId());
        	}
        }
        
        /* Page list is loaded, release waiting activity result processors
         */
        pageListLatch.countDown();
        
        // If page 0's interstitial has not been viewed for this issue, the cover interstitial is
        // considered.
        interstitialTable = GalteRoApplication.getInstance().openInterstitialTable(issue);
        if ( !interstitialTable.checkThatInterstitialViews(0) ) {
        	showCoverInterstitialIfNeed(issue);
        }
    }
    
    /**
     * Acts only when the page's gallery position is on screen. In that case it may launch the
     * page's pending interstitial, then purges bitmaps outside the visible range and starts
     * decoding this page.
     */
    private void smartGalleryUpdate(Page page) {
        int pageIndexByIssueHash = downloader.getIssue().getIndexByPageId(page.getId());
        int galleryStart = gallery.getFirstVisiblePosition();
        int galleryEnd = gallery.getLastVisiblePosition();
        // Maps the page id to its issue index, and that index to a gallery position, which is
        // compared with the visible range.
        int galleryPosition = adapter.getPosition(pageIndexByIssueHash);
        
		if ( galleryStart <= galleryPosition && galleryPosition <= galleryEnd ) {
			int pageIndex = downloader.getIssue().getIndexByPageId(page.getId());
			/*
			 * Check if onscreen not shown interstitial decide and show it.
			 */
			if ( page.getInterstitial() != null && !coverInterstitialShown 
					&& !interstitialTable.checkThatInterstitialViews(pageIndex) ) {
				// Skips the cover position when the full-issue download has already shown its
				// interstitial, so the cover interstitial is not shown twice.
				FullIssueDownloadProcessor.FullIssueLoadingInfo ili = FullIssueDownloadProcessor.getInstance()
						.getFullIssueLoadInfo(issueId);
				if (!(galleryPosition == 0 &&
						ili.isCoverInterstitialShown)) {
					// TODO replace hardcoded strings in key names
					Intent intent = new Intent(PageActivity.this, InterstitialActivity.class);
					// False because this is a regular page interstitial;
					// showCoverInterstitialIfNeed passes true for the cover.
					intent.putExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", false);
					intent.putExtra("InterstitialActivity_key_Issue_Id", issueId);
					intent.putExtra("InterstitialActivity_key_Interstitial", page.getInterstitial());
					intent.putExtra("InterstitialActivity_key_pageIndex", pageIndex);
					startActivityForResult(intent, REQUESTINTERSTITIAL_CODE);
				}
			}
			// Purging before decoding frees memory for the new bitmap.
			GalteRoApplication.getGalleryBitmapTable().purgeUnusedBitmaps(galleryStart, galleryEnd);
			// The constructor does the work: it either posts a cached bitmap at once or starts a
			// decode thread.
			new BitmapAsyncDecoder(gallery, page, galleryPosition);
		}
	}
    
    @Override
	public void onPageCompleted(Page page, int direction) {
    	
		// Direction 0 is the page that was asked for. If it has no large file while the device is
		// offline, the warning dialog opens, and that dialog finishes the activity.
		if ( page.getLargeFileName() == null && direction == 0 
					&& !connectivityMonitor.isConnected() ) {
			showDialog(DIALOG_NOCONNECTION_WARN);
		} else {
			int localDirection = direction;
			// A page that needs reloading is requested again. Offsets above 1 fall back to 0, so
			// direction 3 becomes checkPage(number, 0), while direction 1 still targets number +
			// 1.
			if (page.isRequiredReload()) {
				if (direction > 1) {
					localDirection = 0;
				}
				checkPage(page.getNumber(), localDirection);
			}
			
			// The adapter receives the page before the display refresh, so the decoder's
			// notifyDataSetChanged finds it.
			adapter.setPage(page);
			smartGalleryUpdate(page);
			
			int pageNumber = page.getNumber();
			// Prefetches offsets 1 to DEPTH - 1 after a direct request, or when the page number is
			// twice the current position. For example, page 10 at position 5 triggers loads of 11,
			// 12 and 13.
			if (direction == 0 || position * 2 == pageNumber) {
				for(int i = 1; i < DEPTH; i++) {
					checkPage(pageNumber, i);
				}
			} 
		}
	}

	@Override
	public void onPageLeftCompleted(Page left) {
		if ( left.getLargeFileName() == null && !connectivityMonitor.isConnected()) {
			showDialog(DIALOG_NOCONNECTION_WARN);
		} else {
			// The left addon goes into the first slot, or into the last slot for right-to-left
			// issues, after the display update.
			int i = downloader.isRightToLeft() ? pages.length - 1 : 0;
			smartGalleryUpdate(left);
			pages[i] = left;
		}
	}
    
    /**
     * Thumbnail callbacks are part of the listener interface but are ignored by this screen.
     */
    @Override
	public void onThumbCompleted(Page page, int direction) {
	}
    
    @Override
	public void onThumbLeftCompleted(Page page) {
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Returning from help starts the page list loader with a fresh latch, because onCreate
        // deferred it.
        if ( REQUESTHELP_CODE == requestCode ) {
        	pageListLatch = new CountDownLatch(1);
        	startPageListLoader();
        } else {
        	// Any other result is handled on a worker, so it runs only after the page list exists.
        	// A new worker replaces the reference to an earlier one.
        	asyncActivityResultThread = new OnActivityResultProcessor(requestCode, resultCode, data);
        	asyncActivityResultThread.start();
        }
        
    }
    
    /**
     * Waits on pageListLatch off the main thread, then posts the result handling to the thread
     * that created it, where adapter and gallery may be used.
     */
    private class OnActivityResultProcessor extends Thread {
    	private int requestCode;
    	private int resultCode;
    	private Intent data;
    	
    	private Handler postHandler;
    	
    	public OnActivityResultProcessor(int requestCode, int resultCode, Intent data) {
    		super();
    		this.requestCode = requestCode;
    		this.resultCode = resultCode;
    		this.data = data;
    		// The Handler binds to the looper of the constructing thread, which is the one running
    		// onActivityResult.
    		postHandler = new Handler();
    	}
    	
    	@Override
    	public void run() {
    		try {
				// Interruption from onDestroy ends the worker quietly, and nothing is posted.
				pageListLatch.await();
			} catch (InterruptedException e) {
				return;
			}
    		
    		postHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Clears the reference so that onDestroy no longer interrupts a worker that
					// has already finished.
					asyncActivityResultThread = null;
					
					if (REQUESTPAGE_CODE == requestCode) {
		                if (resultCode == RESULT_CANCELED) {
		                    Log.e(getClass().getName(), "Can't receive result!");
		                } else if (data != null) {
		                    Bundle b = data.getExtras();
		                    // A page pick inside the same screen moves the gallery to the chosen
		                    // issue index.
		                    issueId = b.getInt(ISSUEID_KEY);
		                    position = adapter.getPosition(b.getInt(PAGENUM_KEY));
		                    System.gc();
		                    gallery.setSelection(position);
		                }
		            } else if (REQUESTISSUE_CODE == requestCode) {
		                if (resultCode == RESULT_CANCELED) {
		                    Log.e(getClass().getName(), "Can't receive result!");
		                    
		                } else if (data != null) {
		                    
		                    System.gc();
		                    
		                    Bundle b = data.getExtras();
		                    
		                    // Switching to another issue closes its interstitial table, reloads
		                    // the authorization preferences and replaces the downloader.
		                    // onIssueCompleted then rebuilds the whole gallery.
		                    int newIssueId = b.getInt(ISSUEID_KEY);
		                    if ( newIssueId != PageActivity.this.issueId ) {
		                    	PageActivity.this.interstitialTable = null;
		                    	GalteRoApplication.getInstance().closeInterstitialTable();
		                    }
		                    
		                    PageActivity.this.issueId = newIssueId;
		                    PageActivity.this.startPageInIssue = b.getInt(PAGENUM_KEY);
		                    
		                    PageActivity.this.mAuthPrefs = AuthorizationPreferencesStore.getInstance()
		                    		.getCurrentAuthorizationPreferences(PageActivity.this.issueId);
		                    
		                    if (PageActivity.this.downloader != null) {
		                        PageActivity.this.downloader.removeFromDownloadListeners();
		                        PageActivity.this.downloader.stopPagesLoad();
		                    }
		                    
		                    PageActivity.this.downloader = new PageListDownloader(PageActivity.this);
		                    PageActivity.this.downloader.addListener(PageActivity.this);
		                    PageActivity.this.downloader.start(PageActivity.this.issueId, orientation);

		                }
		            } else if (RESUESTSEARCH_CODE == requestCode) {
		                if (resultCode == RESULT_OK) {
		                    // A missing issue id or page index falls back to -1.
		                    PageActivity.this.issueId = data.getIntExtra(SearchActivity.RESULT_KEY_ISSUEID, -1);
		                    int pageIdx = data.getIntExtra(SearchActivity.RESULT_KEY_PAGEINDEX, -1);
		                    
		                    PageActivity.this.mAuthPrefs = AuthorizationPreferencesStore.getInstance()
		                    		.getCurrentAuthorizationPreferences(PageActivity.this.issueId);
		                    
		                    Log.i(getClass().getName(), "Search result selected " + PageActivity.this.issueId + "/" + pageIdx);
		                    System.gc();
		                    
		                    Log.i(getClass().getName(), "Search result selected after qc()" + PageActivity.this.issueId + "/" + pageIdx);
		                    
		                    // Stored so that onIssueCompleted opens at the found page once the new
		                    // page list arrives.
		                    startPageInIssue = pageIdx;
		                            
		                    // TODO: temporary create IssueDownloadListener directly
		                    new IssueDownload(PageActivity.this.issueId, new Handler() {
		                
		                        @Override
		                        public void handleMessage(Message msg) {
		                            switch (msg.what) {
		                            // Only MSG_ISSUERECEIVED restarts the page list for the search
		                            // result, and it marks the jump to be reported with source
		                            // "menu". MSG_ISSUERECEIVEFAILED is ignored.
		                            case IssueDownload.MSG_ISSUERECEIVED:
		                                if (downloader != null) {
		                                    downloader.removeFromDownloadListeners();
		                                    downloader.stopPagesLoad();
		                                }
		                                PageActivity.this.downloader = new PageListDownloader(PageActivity.this);
		                                PageActivity.this.downloader.addListener(PageActivity.this);
		                                PageActivity.this.downloader.start(issueId, orientation);
		                                // Marks the jump so that onIssueCompleted reports it with
		                                // the "menu" source.
		                                isPageJumpReportSent = true;
		                                pageJumpSource = "menu";
		                                pageNavigator.getState().set(ISSUEID_KEY, issueId);
		                                pageNavigator.getState().set(PAGENUM_KEY, startPageInIssue);
		                                break;
		                            case IssueDownload.MSG_ISSUERECEIVEFAILED:
		                                break;
		                            default:
		                                super.handleMessage(msg);
		                                break;
		                            }
		                        }
		                    }, GalteRoApplication.getInstance().getCookieString());
		                }
		            } 
		            else if ( REQUESTINTERSTITIAL_CODE == requestCode ) {
						if ( resultCode == RESULT_OK) {
							// Marks the page index returned by the interstitial screen as viewed,
							// using 0 when the extra is missing.
							int pageIndex = data.getIntExtra("InterstitialActivity_key_pageIndex", 0);
							InterstitialTable interstitialTable = GalteRoApplication.getInstance().openInterstitialTable();
							if ( interstitialTable != null ) {
								interstitialTable.setInterstitialViews(pageIndex);
							}
						}
						// Any interstitial result clears the cover flag, so smartGalleryUpdate may
						// show page interstitials again.
						if ( coverInterstitialShown ) {
							coverInterstitialShown = false;
						}
		            }
				}
    		});
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.v("PageActivity","1111!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!   onCreateOptionsMenu" + wishlistItem);
    	// Items are shown or hidden per issue in onPrepareOptionsMenu.
    	getMenuInflater().inflate(R.menu.page_menu, menu);
    	return true;
    }
    
    @Override    
    public boolean onOptionsItemSelected(MenuItem item) {    	
        // All menu handling is delegated to OptionMenuAction.
        return OptionMenuAction.action(this, item);    
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	Log.v("PageActivity","1111!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!   onPrepareOptionsMenu = " + wishlistItem);
    	
    	// Shows audio and video items only when the issue has those media, shows the wishlist item
    	// only when the wishlist has entries, and hides the publisher website item when the issue
    	// has no publication URL.
    	boolean rt = super.onPrepareOptionsMenu(menu);
    	
    	MenuItem mi = menu.findItem(R.id.mi_audio);
    	mi.setVisible(MediaLinksDownloader.hasAudio(issueId));
    	
    	mi = menu.findItem(R.id.mi_video);
    	mi.setVisible(MediaLinksDownloader.hasVideo(issueId));
    	
    	// The item is kept so that setWishListVisibility can toggle it later without a menu
    	// rebuild.
    	wishlistItem = menu.findItem(R.id.global_wishlist);
    	if ( checkWishlistPresence() == 0 ) {
    		wishlistItem.setVisible(false);
    	} else {
    		wishlistItem.setVisible(true);
    	}
    	
    	// The current issue is read from IssueCache to get its publication URL.
    	com.galtero.structure.Issue localIssue = IssueCache.getInstance().get(issueId);
    	
	    String publisherSite =  localIssue.getPublicationUrl();
    	if (publisherSite == null || publisherSite.isEmpty()) {
    		menu.findItem(R.id.mi_publisher_website).setVisible(false);
    	}
    	
    	return rt;
    }
    
    @Override
    public void setWishListVisibility(boolean visibility ) {
    	// The wanted visibility is always recorded. The menu is refreshed only once the item is
    	// known from onPrepareOptionsMenu.
    	wishlistVisible = visibility;
    	if (wishlistItem != null) {
    		wishlistItem.setVisible(visibility);
    		invalidateOptionsMenu();
    	}
    }
    

    @Override
	public void openOptionsMenu() {
	    Log.v("PageActivity"," openOptionsMenu");

    	super.openOptionsMenu();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		if (adapter != null) {
	        // Saves the issue index rather than the gallery position, because onCreate and
	        // onIssueCompleted convert it back through the new adapter.
	        int indexInIssue = adapter.getIssueIndex(position);
	        outState.putInt(ISSUEID_KEY, issueId);
	        outState.putInt(PAGENUM_KEY, indexInIssue);
	        super.onSaveInstanceState(outState);
		}
    }
    
    /**
     * The page ids reach the zoomed view through the static LayerViewFactory.mPageIds field rather
     * than through the intent, and this activity finishes after starting it.
     */
    private void createLargeImageActivity(int issueIndex, int[] pageIds) {
        Intent largeImageIntent =
                new Intent(this, LargePDFActivity.class);
        
        largeImageIntent.putExtra("largeViewIssueId", issueId);
        
        largeImageIntent
                .putExtra("largeViewPageNumber", issueIndex);
        
        LayerViewFactory.mPageIds = pageIds;
        startActivity(largeImageIntent);
        finish();
    }
    
    
    private void reload(int position) {
        // Marks issueIndex as current in the navigator and in CurrentPageHelper, frees adapter
        // pages outside a window around it and asks the downloader for the pages that are now
        // visible.
        int issueCount = downloader.getIssue().getPagesSize();
        int issueIndex = adapter.getIssueIndex(position);
        
        // Graphic thumbnails ahead and behind the current issue index
        int min = Math.max(issueIndex - 4, 0);
        // Keeps four pages either side. For index 10 in a 30-page issue, min is 6 and max is 14,
        // so pages 0 to 5 and 14 to 29 are cleared.
        int max = Math.min(issueIndex + 4, issueCount);
        
        pageNavigator.getState().set(PAGENUM_KEY, issueIndex);
        // A negative index here means an addon slot: -1 takes its id from getLeftAddon and
        // any other negative value from getRightAddon, instead of getPageAt.
        pageNavigator.getState().set(PAGEID_KEY,
                issueIndex >= 0
              ? downloader.getIssue().getPageAt(issueIndex).getId()
              : issueIndex == -1
              ? downloader.getIssue().getLeftAddon().getId()
              : downloader.getIssue().getRightAddon().getId()
        );
        
        // Clears only when some pages lie before the window.
        if (min > 0) {
            adapter.clear(0, min);
        }
        
        if (max < issueCount - 1) {
            adapter.clear(max, issueCount);
        }

        // Persists the current page together with the magazine and issue, so the reading position
        // can be restored.
        CurrentPageHelper.getInstance(this).postCurrentPage(magazineId, issueId, issueIndex, mAuthPrefs);
        /*
         * for landscape orientation 
         * for several pages (issueIndex == 0)
         * if right pages is preloaded then preloading left page for updating page in the adapter.
         */
        				
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !isAdjustedForDualView) {
            // In landscape spreads, -1 is the left addon slot: it loads the addon if one exists
            // and, for left-to-right issues, page 0 beside it. Otherwise it loads the current
            // page, and it also loads the left addon for the first spread of a right-to-left
            // issue.
            if (issueIndex == -1) {
            	if (downloader.isLeft()) {
            		downloader.loadPageLeft();
            	}
                if (!downloader.isRightToLeft()) {
                	checkPage(0, 0);
                }
            } else {
            	int i = !downloader.isRightToLeft() ? 1 : -1;
            	
                checkPage(issueIndex, 0);
                
                if (issueIndex == 0 && i == -1 && downloader.isLeft()) {
                	downloader.loadPageLeft();
                }
            }
        } else {
        	// Single-page mode loads the left addon for -1, and the page itself otherwise.
        	if (issueIndex == -1) {
        		downloader.loadPageLeft();
        	} else {
        		checkPage(issueIndex, 0);
        	}
        }
    }

    private void checkPage(int issueIndex, int direct) {
        // Target index is the base page plus the offset. Out-of-range targets, such as -1 or one
        // past the last page, are ignored.
        int index = issueIndex + direct;
        if (index < 0 || index >= downloader.getIssue().getPagesSize()){
            /**
             * return if page number is incorrect
             */
            return;
        }
        Page page = adapter.getPage(index);
        // Asks the downloader when the page is missing or in state 0, and in landscape it asks
        // every time. An already loaded portrait page at offset 0 is only refreshed on screen.
        if ((page == null || page.getState() == 0) || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            downloader.loadPage(issueIndex, direct);            
        } else if(direct == 0) {
            smartGalleryUpdate(page);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // The add-favorite dialog is rebuilt each time, since cancel and done both remove it
        // rather than dismiss it.
        case DIALOG_ADD_FAVORITE:
            addFavoriteDlg = new Dialog(this);
            addFavoriteDlg.setContentView(R.layout.add_favorite_dlg);
            addFavoriteDlg.setTitle(getString(R.string.add_favorite));
            
            addFavoriteNote =
                    (EditText) addFavoriteDlg.findViewById(R.id.add_favorite_comment);
            
            Button cancel =
                    (Button) addFavoriteDlg.findViewById(R.id.add_favorite_cencel);
            
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeDialog(DIALOG_ADD_FAVORITE);
                }
            });
            
            Button done =
                    (Button) addFavoriteDlg.findViewById(R.id.add_favorite_done);
            
            done.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Done inserts a favorites row with the magazine, issue, page index, note,
                    // page name and small image URL, then marks the page as a favorite in both the
                    // page and the downloader. An insert failure is only logged, and the dialog is
                    // closed and the add reported either way.
                    Page page = adapter.getPage(addFavoritePageNumber);
                    ContentValues values = new ContentValues();
                    
                    values.put("mid", magazineId);
                    values.put("issueid", issueId);
                    values.put("pagenum", addFavoritePageNumber);
                    values.put("note", addFavoriteNote.getText().toString());
                    values.put("pagename", page.getName());
                    values.put("url", page.getSmallUrl());
                    
                    try {
                        GalteRoApplication.getInstance().getDatabaseHelper()
                                .getWritableDB().insert("favorites", null, values);
        
                        page.setFavorite(true);
                        downloader.setFavorite(addFavoritePageNumber, true);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "Can't add favorite. ERROR: "
                                + e.getMessage());
                    }
                    removeDialog(DIALOG_ADD_FAVORITE);
                    
                    GalteRoApplication.getStatsCollectorInstance().reportPageAddToFavorites(page.getId());
                    // The note stat is sent only for a flagged favorite whose note is not blank.
                    if (mAddFavoriteFlag && !addFavoriteNote.getText().toString().trim().equals("")) {
                    	mAddFavoriteFlag = false;
                    	GalteRoApplication.getStatsCollectorInstance().
                    	reportAddNoteToIssue(mFavoritePageId, mFavoriteClickX, mFavoriteClickY);
                    }
                }
            });
            dialog = addFavoriteDlg;
            break;
        case DIALOG_PAGE_LOCATOR:
        {
            // No dialog is built while the issue is not loaded.
            Issue issue = downloader.getIssue();
            
            if (issue == null) {
                dialog = null;
                break;
            }
            
            CharSequence items[];
            
            // Portrait lists one entry per page. Landscape lists spreads: the cover, then pairs
            // (2i-1, 2i), then the last page alone. For 10 pages that gives six entries: p0,
            // p1-p2, p3-p4, p5-p6, p7-p8, p9.
            if (adapter instanceof PortraitPageAdapter) {
                int c = issue.getPagesSize();
                items = new CharSequence[c];
                
                for (int i = 0; i < c; i++) {
                    items[i] = issue.getPageAt(i).getPageName();
                }
            } else {
                int c = issue.getPagesSize() / 2 + 1;
                int last = c - 1;
                items = new CharSequence[c];
                
                for (int i = 0; i < c; i++) {
                    if (i == 0) {
                        items[i] = issue.getPageAt(i).getPageName();
                    } else if (i == last) {
                        items[last] =
                                issue.getPageAt(issue.getPagesSize() - 1).getPageName();
                    } else {
                        items[i] =
                                issue.getPageAt(2 * i - 1).getPageName() + " - "
                                        + issue.getPageAt(2 * i).getPageName();
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setItems(items,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int item) {
                            // A landscape entry maps back to the first page of its spread: item 0
                            // stays 0, and item 3 becomes page 5.
                            if (!(adapter instanceof PortraitPageAdapter)) {
                                item = item == 0 ? 0 : 2 * item - 1;
                            }
                            // The current page is remembered so that backToPage can undo the jump.
                            oldPageIndex = adapter.getIssueIndex(position);
                            position = adapter.getPosition(item);
                            gallery.setSelection(position);
                            removeDialog(DIALOG_PAGE_LOCATOR);
                            StatsCollector.getInstance().reportPageLinkClick(item, "menu", downloader.getIssue().getPageAt(item).getId());
                        }
                        
                    });
            
            dialog = builder.create();
            
            break;
        }
        
        case DIALOG_NOCONNECTION_WARN: {
            // Confirming the no-connection warning closes the whole activity, since the page
            // cannot be shown offline.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.noconnection_alert);
            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(DIALOG_NOCONNECTION_WARN);
                    PageActivity.this.finish();
            }});
            
            dialog = builder.create();
            break;
        }
        
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    public void setAudioVideoLinkData(int type, int linkId, int pageId) {
    	mAudioVideoLinkType = type;
    	mAudioVideoLinkId = linkId;
    	mAudioVideoLinkPageId = pageId;
    	// The flag tells onPause to report playback of this link and to save it for onResume.
    	mExternalProgramStarted = true;
    }
    
    @Override
    protected void onPause() {

	    /**
	     * Proceed data to send to Stats
	     */
	    SharedPreferences p = getPreferences(MODE_PRIVATE);
	    // Without an adapter no issue is shown yet, so there is nothing to record.
	    SharedPreferences.Editor ed = p.edit();
    	
    	if (adapter == null) {    	
	    	super.onPause();
	    	return;
    	}
    	
	    adapter.getIssueIndex(position);
	    // Saves the clicked link in the activity preferences and reports playback start for video
	    // or audio types. Otherwise it stores false, so onResume reports nothing.
	    if (mExternalProgramStarted) {
		    mExternalProgramStarted = false;
		    StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
	        ed.putBoolean("isAudioVideoLinkClicked", true);
		    ed.putInt("linkType", mAudioVideoLinkType);
		    ed.putInt("linkId", mAudioVideoLinkId);
		    ed.putInt("pageId", mAudioVideoLinkPageId);
		    // 2 - video link, 5 - audio link
		    switch(mAudioVideoLinkType) {
		    	case 2: {
		    		scr.reportVideoPlay(mAudioVideoLinkPageId, mAudioVideoLinkId);
		    		break;
		    	}
		    	case 5: {
		    		scr.reportAudioPlay(mAudioVideoLinkPageId, mAudioVideoLinkId);
		    		break;
		    	}
		    }
	    }
	    else {
	        ed.putBoolean("isAudioVideoLinkClicked", false);
	    }
	    // commit writes synchronously, so the values are there when onResume reads them.
	    ed.commit();
	        
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
	    SharedPreferences p = getPreferences(MODE_PRIVATE);
	    // After returning from an external player, it reports the pause for the saved link and
	    // then clears all of this activity's preferences. The default link type 1 matches neither
	    // case, so nothing is reported for it.
	    boolean extf = p.getBoolean("isAudioVideoLinkClicked", false);
	    if (extf) {

	        StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
    	    int linkType = p.getInt("linkType", 1);
    	    int linkId = p.getInt("linkId", -1);
    	    int pageId = p.getInt("pageId", -1);
    	    // 2 - video link, 5 - audio link
    	    switch(linkType) {
    	    	case 2: {
					scr.reportVideoPaused(pageId, linkId);
					break;
    	    	}
    	    	case 5: {
					scr.reportAudioPaused(pageId, linkId);
					break;
    	    	}
    	    }
	        SharedPreferences.Editor ed = p.edit();
	        ed.clear();
	        ed.commit();
	    }
    	super.onResume();
    }
    
    public void setAddFavoriteParameters(int pageid, int x, int y) {
    	// Remembers the page and touch point used for the add-note stat in the add-favorite
    	// dialog.
    	mAddFavoriteFlag = true;
    	mFavoritePageId = pageid;
    	mFavoriteClickX = x;
    	mFavoriteClickY = y;
    }
    
    public void favoriteActionOnPage(int index) {
        // Toggles the favorite: an existing one is deleted by magazine, issue and page index,
        // while a new one opens the dialog. An index with no loaded page does nothing.
        Page page = adapter.getPage(index);
        
        if (page != null) {
            if (page.isFavorite()) {
                StringBuffer whereClause = new StringBuffer("mid");
                whereClause.append('=');
                whereClause.append(String.valueOf(magazineId));
                whereClause.append(" and ");
                whereClause.append("issueid");
                whereClause.append('=');
                whereClause.append(String.valueOf(issueId));
                whereClause.append(" and ");
                whereClause.append("pagenum");
                whereClause.append(" = ");
                whereClause.append(String.valueOf(index));
                
                SQLiteDatabase db =
                    GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
                db.delete("favorites", whereClause.toString(), null);
                page.setFavorite(false);
                adapter.notifyDataSetChanged();
            } else {
                addFavoritePageNumber = index;
                showDialog(DIALOG_ADD_FAVORITE);
            }
        }
    }
    
    private void pageViewReporting(Page p) {
    	// Reports a page view. It counts as an entry view only the first time each start page id
    	// is shown.
    	boolean reportEnterPage = false;
    	int pageId = p.getId();
    	StatsCollector stCollector = StatsCollector.getInstance();
    	if ( startPageIds != null && startPageIds.contains(pageId) ) {
    		reportEnterPage = true;
    		// Boxing makes this call remove(Object) instead of remove(int index), so the id value
    		// is removed rather than the element at that position.
    		startPageIds.remove(new Integer(pageId));
    		if ( startPageIds.size() == 0 ) {
    			startPageIds = null;
    		}
    	}
    	stCollector.reportPageView(p, reportEnterPage);
    	
    	// Once every start page has been seen, the gallery is no longer treated as opened from the
    	// issue list.
    	if ( startPageIds == null ) {
    		LocalPreferences.getInstance().setGalleryOpenFromIssueList(false);
    	}
    }
    
    public static void jumpToPage(PageActivity current, int n, String source) {
		// Moves the gallery before looking up the page id. An index outside the issue shows a
		// toast and skips the stats report.
		int pi = current.adapter.getPosition(n);
		int pageId = -1;
		current.gallery.setSelection(pi);

		try {
			pageId = current.downloader.getIssue().getPageAt(n).getId();
		} catch (IndexOutOfBoundsException ex) {
			Toast.makeText(GalteRoApplication.getContext(), "Page is unreachable", Toast.LENGTH_SHORT).show();
		}

		if (current.downloader != null && current.downloader.getIssue() != null
				&& pageId != -1) {
			StatsCollector.getInstance().reportPageLinkClick(n, source,
			pageId);
		}
	}

    @Override
    public MediaDeck getDeck() {
    	// Whatever its concrete subclass, the deck found in onCreate is returned.
    	if (deck instanceof PortraitMediaDeck 	|| deck instanceof LandscapeMediaDeck	) {
    		return deck;
    	} else if	(deck instanceof GalleryLandscapeDeck) {
    		return deck;
    	} else {
    		return deck;
    	}
    }

    public void showMediaDeck() {
    	// Reuses the existing layout params, resets them to half the screen for the orientation
    	// and makes the deck visible.
    	LayoutParams deckLayoutParams = (LayoutParams) deck.getLayoutParams();
		if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			deckLayoutParams.width = DisplayHelper.getInstance().getDisplayWidth() / 2;
			deckLayoutParams.height = LayoutParams.MATCH_PARENT;
		} else {
			deckLayoutParams.width = LayoutParams.MATCH_PARENT;
			deckLayoutParams.height = DisplayHelper.getInstance().getDisplayHeight() / 2 ;
		}
		deck.setLayoutParams(deckLayoutParams);
		deck.setVisibility(View.VISIBLE);
    }

    @Override
	public void showMediaDeck(float screenSize) {
		// Sizes the deck as a fraction of the screen, for example 0.4 of a 1280-pixel width gives
		// 512 pixels. In landscape the deck is cast to GalleryLandscapeDeck to choose the left or
		// right edge.
		LayoutParams deckLayoutParams = new LayoutParams((int) (DisplayHelper.getInstance().getDisplayWidth()*(screenSize)),
                LayoutParams.MATCH_PARENT);

		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			deckLayoutParams = new LayoutParams((int) (DisplayHelper.getInstance().getDisplayWidth()*(screenSize)),
					LayoutParams.MATCH_PARENT);
			
			if (((GalleryLandscapeDeck) deck).isDeckAppearsFromLeftSide()) {
				deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		} else {
			deckLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (DisplayHelper.getInstance().getDisplayHeight()*(screenSize)));
			
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		deck.setLayoutParams(deckLayoutParams);
		deck.setVisibility(View.VISIBLE);
	}

	public void backToPage() {
        // jump back
        if (oldPageIndex >= 0
                && oldPageIndex != adapter.getIssueIndex(position)) {
            
            position = adapter.getPosition(oldPageIndex);
            gallery.setSelection(position);
        }
    }
    
	private void startPageListLoader() {
    	// A fresh downloader reports to this activity through onIssueCompleted and the page
    	// callbacks.
    	downloader = new PageListDownloader(this);
    	
    	getResources().getInteger(R.integer.landscape_single_pages);
    	
    	downloader.addListener(this);
    	downloader.start(issueId, orientation);
        
	}
	
	/**
	 * Decodes a page's large image file off the main thread and places it in the gallery bitmap
	 * table. A bitmap that is already cached is handled at once without a thread.
	 */
	private class BitmapAsyncDecoder extends Thread {
		private int pos;
    	/**
    	 * Created during construction, so it posts back to the looper of the thread that built the
    	 * decoder.
    	 */
    	private Handler resultHandler = new Handler();
    	private OnePageGallery gallery;
    	private Page page;
    	private Bitmap result; 
    	
    	/**
    	 * Checks visibility again because the gallery may have scrolled during decoding. A visible
    	 * page is stored, displayed and reported as viewed, while a bitmap for a page that is no
    	 * longer visible is recycled.
    	 */
    	private class PostDecodeProcessor implements Runnable {
    		public void run() {
    			int currentGStart = gallery.getFirstVisiblePosition();
    			int currentGEnd = gallery.getLastVisiblePosition();
    			
    			if (result != null) {
    				if ( pos >= currentGStart && pos <= currentGEnd ) {
		                GalleryBitmapTable gbtInst = GalteRoApplication.getGalleryBitmapTable();
		    			gbtInst.purgeUnusedBitmaps(currentGStart, currentGEnd);
		    			gbtInst.addBitmap(pos, page.getLargeFileName(), result);
		    			adapter.notifyDataSetChanged();
		    			pageViewReporting(page);
    				} else {
    		    		Log.v(
    		    				BitmapAsyncDecoder.class.getSimpleName(),
    		    				"Decoding file for page which not diplays\n[" + pos + ",'" + page.getLargeFileName() + "']"
    		    		);
    		    		result.recycle();
    		        }
    			} else {
    				Log.v(
    						BitmapAsyncDecoder.class.getSimpleName(),
    						"Fail when decoding file for\n[" + pos + ",'" + page.getLargeFileName() + "']"
    				);
    			}
            }
    	}
    	
        public BitmapAsyncDecoder(OnePageGallery pageViewGallery, Page pageToView, int position) {
        	pos = position;
        	gallery = pageViewGallery;
        	page = pageToView;
        	String name = page.getLargeFileName();
    		// A page with no large file is only logged, and no decode happens.
    		if (name == null) {
    			Log.v(
    					BitmapAsyncDecoder.class.getSimpleName(),
    					"Page without loaded image file at position " + position
    			);
    		} else {
	        	result = GalteRoApplication.getGalleryBitmapTable()
	        			.getBitmap(name);
		        // A cached bitmap is processed synchronously on the calling thread, and the thread
		        // is never started.
		        if (result != null) {
			        	(new PostDecodeProcessor()).run();
		        		Log.v(
		        				BitmapAsyncDecoder.class.getSimpleName(),
		        				"Bitmap already decoder for\n[" + pos + ",'" + name + "']"
		        		);
		        } else {
		        	start();
		        }
    		}
        }
    	
        @Override
        public void run()
        {
        	String name = page.getLargeFileName();
        	// decodeFile returns null for a missing or unreadable file, which PostDecodeProcessor
        	// then logs.
        	result = BitmapFactory.decodeFile(name);
            resultHandler.post(new PostDecodeProcessor());
        }
    }
	
	private void addStartPageId(Integer id) {
		// The list is created lazily and set back to null by pageViewReporting once it empties.
		// Duplicate ids are kept.
		if (startPageIds == null) {
			startPageIds = new ArrayList<Integer>();
		}
		startPageIds.add(id);
	}
	
	/**
	 * Decides to show cover interstitial. 
	 * @param issue
	 */
	private void showCoverInterstitialIfNeed(final Issue issue) {
		FullIssueDownloadProcessor fidp = FullIssueDownloadProcessor.getInstance();
		FullIssueDownloadProcessor.FullIssueLoadingInfo loadInfo = fidp.getFullIssueLoadInfo(issueId);
		final Issue.Page p0 = issue.getPageAt(0);
		// If the full-issue download already showed the cover interstitial, page 0 is just marked
		// as viewed. Otherwise the first page's interstitial is loaded, and on a non-null result
		// InterstitialActivity opens with the cover flag set.
		if ( loadInfo.isCoverInterstitialShown && loadInfo.isLoad ) {
			interstitialTable.setInterstitialViews(0);
		} else {
			// Loading first page and check should we show it.
			new InterstitialPageLoader(issueId, p0.getId(), 
					issue.isRightToLeft(), 
					LinkDownloader.MEDIA_PROCESSING_VERIFY, 
					p0.getInterstitials(), new InterstitialPageLoader.IOnInterstitialPageLoadListener() {

					@Override
					public void onInterstitialPageLoadSuccess(int pageId, Page result) {
						if ( result != null ) {
							Intent intent = new Intent(PageActivity.this, InterstitialActivity.class);
							intent.putExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", true);
							intent.putExtra("InterstitialActivity_key_Issue_Id", issue.getIssueId());
							intent.putExtra("InterstitialActivity_key_Interstitial", result);
							intent.putExtra("InterstitialActivity_key_pageIndex", 0);
							// The flag stops smartGalleryUpdate from launching page interstitials
							// until the result from this activity clears it.
							coverInterstitialShown = true;
							startActivityForResult(intent, REQUESTINTERSTITIAL_CODE);
						}
						
					}
			});
		}
	}
}
