/*
 * Shows one issue page, or a landscape pair of pages, at large size, rendered from page images and
 * optionally per-page PDF files. onCreate starts a PageListDownloader; onIssueCompleted decides
 * between one and two pages and requests them; the page callbacks fill mPages and, once every slot
 * has arrived, startPerformanceMeasure picks usePdf and calls startSourceLoad. startSourceLoad
 * takes files from the FileCache and queues the rest as one ParallelDownloader group.
 * onDownloadCompleteListener counts arrivals until every needed file is local. A worker thread
 * then decodes the bitmaps and posts the PDFViewLayout setup to the main-thread handler, while a
 * MediaDeck panel is sized to part of the screen.
 */
package com.galtero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.IPageListDownloadListener;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.PageListDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.pdf.PDF;
import com.galtero.structure.Issue;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.layer.PDFViewLayout;
import com.galtero.ui.mediadeck.MediaDeck;
import com.cydador.landscapearchitectbusiness.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Silences the lint warning about the Handler field and the anonymous Runnables posted to it,
 * which keep references to this Activity.
 */
@SuppressLint("HandlerLeak")
public class LargePDFActivity extends Activity implements
        IPageListDownloadListener, IOnDownloadCompleteListener, IMediaDeckContainer{

    /**
     * Fully qualified class name, used as the tag for the verbose log written after the layout
     * receives its sources.
     */
    private final String LOG_TAG = this.getClass().getName().toString();

    /**
     * startPerformanceMeasure copies this into usePdf, so on that path PDF files are fetched
     * alongside the large images; startPerformanceTest can set usePdf from a timing instead.
     */
    private static final boolean ALWAYS_USE_PDF_RENDERING = true;

    /**
     * Intent extra keys read in onCreate; a page number of -1 makes onIssueCompleted load the
     * issue's left addon page instead of an indexed page.
     */
    public static final String ISSUEID_KEY = "largeViewIssueId";
    public static final String PAGENUM_KEY = "largeViewPageNumber";

    /**
     * Application-wide downloader; when it is null, onCreate finishes the Activity at once.
     */
    private ParallelDownloader mDownloader = GalteRoApplication.getParallelDownloaderInstance();

    private PDFViewLayout mPDFLayout;
    /**
     * Holds one or two pages; the decode runnable may swap them, and the two path arrays below
     * stay index-aligned with it.
     */
    private Page mPages[];
    private String mSourceLargeImageFiles[];
    private String mSourcePDFFiles[];
    /**
     * Number of needed files known to be local so far, counting cache hits in startSourceLoad and
     * finished downloads; decoding starts when it equals the expected total.
     */
    private int mFileCount;
    /**
     * Id of the pending source download group, or -1 when none; onDestroy removes the group only
     * while it is non-negative.
     */
    private int mSourceLoadGroup = -1;
    /**
     * Download group for a PDF used to time rendering; its completion runs startPerformanceTest.
     */
    private int testPdfLoadGroup = -1;


    private int issueId;
    /**
     * Position of the first shown page in the issue; onIssueCompleted may lower it by one so a
     * dual view starts on an odd index.
     */
    private int pageIndex;
    private PageListDownloader pageLoader;
    /**
     * True when the resource integer is 1, which forces single pages even in landscape.
     */
    private boolean singlePageInLandscape;
    /**
     * Taken from the issue; with two pages the decode runnable reverses their order.
     */
    private boolean isRightToLeft;
    private MediaDeck deck = null;
    /**
     * Created during Activity construction on the UI thread, so runnables posted here run on the
     * main looper; background threads use it for all view work.
     */
    private Handler localHandler = new Handler();
    private ProgressBar waitBar;
    /**
     * Derived from the display metrics rather than the configuration: for example 1280x800 gives
     * landscape.
     */
    private int orientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singlePageInLandscape = getResources().getInteger(R.integer.landscape_single_pages) == 1;

        setContentView(R.layout.pagepdf);

        waitBar = (ProgressBar) findViewById(R.id.pdf_wait);
        waitBar.setVisibility(View.VISIBLE);

        // DisplayHelper must be initialised with this Activity before its metrics and display
        // sizes are read here and in the deck methods.
        DisplayHelper.getInstance().init(this);
        DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
        orientation = (dm.widthPixels > dm.heightPixels) ?
                        Configuration.ORIENTATION_LANDSCAPE :
                        Configuration.ORIENTATION_PORTRAIT;

        if (mDownloader != null) {
            mDownloader.addListener(this);

            // Assumes the launching intent carries extras; getInt returns 0 for a missing key.
            Bundle extras = getIntent().getExtras();
            issueId = extras.getInt(ISSUEID_KEY);
            pageIndex = extras.getInt(PAGENUM_KEY);
            mPDFLayout = (PDFViewLayout)findViewById(R.id.pdfViewArea);
            pageLoader = new PageListDownloader(this);
            pageLoader.addListener(this);
            // Starts loading the issue; the flow continues in onIssueCompleted.
            pageLoader.start(issueId, orientation);
        } else {
            finish();
        }
    }

    public void setChildClickResult(boolean allowInterception) {
        // mPDFLayout is assigned only when the downloader exists, so this relies on onCreate
        // having taken that branch.
        mPDFLayout.setChildClickResult(allowInterception);
    }

    /**
     * Chosen by startPerformanceMeasure or startPerformanceTest, then read by startSourceLoad, the
     * decode runnable and the download callback to decide whether PDF files count toward
     * completion.
     */
    private boolean usePdf;
    /**
     * Must run only after every slot of mPages is filled, since it reads each page's URLs.
     */
    private void startSourceLoad() {
        initDeck();

        ArrayList<String> loadUrls = new ArrayList<String>(mPages.length);
        FileCache fc = GalteRoApplication.getInstance().getFileCacheInstance();
        mFileCount = 0;
        mSourceLargeImageFiles = new String[mPages.length];
        mSourcePDFFiles = new String[mPages.length];
        String url;
        FileCache.CachedFileInfo info;
        // For each page, a cached large image or PDF is recorded and counted, otherwise its URL is
        // queued; for example two pages with usePdf and one cached image give mFileCount 1 and
        // three queued URLs.
        for (int pageNum = 0; pageNum < mPages.length; pageNum++){
            url = mPages[pageNum].getLargeUrl();
            info = fc.checkFile(url);
            if (info == null){
                loadUrls.add(mPages[pageNum].getLargeUrl());
            }
            else{
                mSourceLargeImageFiles[pageNum] = info.getFileName();
                mFileCount++;
            }
            if (usePdf){
                url = mPages[pageNum].getPdfUrl();
                info = fc.checkFile(url);
                if (info == null) {
                    loadUrls.add(url);
                } else {
                    mSourcePDFFiles[pageNum] = info.getFileName();
                    mFileCount++;
                }
            }
        }

        // All missing files go into one group so a single group id identifies them in the download
        // callbacks.
        if (loadUrls.size() > 0){
            mSourceLoadGroup = mDownloader.downloadGroup(loadUrls, true, -1);
        }
        else{
            // in case if we already have all content
            boolean execDecoding = !usePdf && mFileCount==mSourceLargeImageFiles.length ||
                                    usePdf && mFileCount == mSourceLargeImageFiles.length + mSourcePDFFiles.length;
            if (execDecoding){
                // Decoding runs off the UI thread because BitmapFactory.decodeFile reads and
                // decodes whole files.
                new Thread(decodePageBitmapsAndSetupView).start();
            }
        }
    }
    /**
     * Written on the worker thread and read inside the runnable that the worker posts to the main
     * handler.
     */
    private Bitmap[] pageBitmaps;

    /**
     * Runs on a worker thread once every needed file is local; it prepares links and bitmaps there
     * and hands the view setup to the main thread.
     */
    private final Runnable decodePageBitmapsAndSetupView = new Runnable(){
        @Override
        public void run() {
            final ArrayList<List<Link>> pdfLinks = new ArrayList<List<Link>>(mPages.length);
            final int[] pageIds = new int[mPages.length];
            pageBitmaps = new Bitmap[mPages.length];

            // For right-to-left issues the pair is reversed before use; the image and PDF paths
            // are swapped with their pages so each index still refers to the same page, and the
            // links built below follow the new order.
            if (isRightToLeft && (mPages.length == 2)) {
                Page swapPage = mPages[0];
                mPages[0] = mPages[1];
                mPages[1] = swapPage;

                String swapName = mSourceLargeImageFiles[0];
                mSourceLargeImageFiles[0] = mSourceLargeImageFiles[1];
                mSourceLargeImageFiles[1] = swapName;

                if (usePdf) {
                    swapName = mSourcePDFFiles[0];
                    mSourcePDFFiles[0] = mSourcePDFFiles[1];
                    mSourcePDFFiles[1] = swapName;
                }
            }

            for (int i = 0; i < mPages.length; i++){
                pdfLinks.add(mPages[i].getLinksAsList());
                pageIds[i] = mPages[i].getId();
                // BitmapFactory.decodeFile returns null for a file it cannot decode, so an array
                // slot can be null.
                pageBitmaps[i] = BitmapFactory.decodeFile(mSourceLargeImageFiles[i]);
            }
            setProgressBarInvisible();
            // Layout calls must happen on the main thread, so the view setup is posted to
            // localHandler.
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Stays null when PDF rendering is off, so the layout then gets only bitmaps
                    // and links.
                    PDF[] pdfData = (PDF[]) null;
                    mPDFLayout.setParentActivity(LargePDFActivity.this);

                    if (usePdf) {
                        pdfData = new PDF[mPages.length];
                        for (int i = 0; i < mPages.length; i++) {
                            pdfData[i] = new PDF(new File(mSourcePDFFiles[i]));
                        }
                    }

                    // The first page's large-view width and height are passed for the whole set.
                    mPDFLayout.setSrc(pageBitmaps, pdfData, pdfLinks, mPages[0].getLargeViewWidth(), mPages[0].getLargeViewHeight());

                    Log.v(LOG_TAG, "  mPages[0].getLargeViewWidth() = " + mPages[0].getLargeViewWidth() + "  mPages[0].getLargeViewHeight() = " + mPages[0].getLargeViewHeight());
                }
            });
        }
    };

    @Override
    protected void onDestroy(){
        StatsCollector stc = StatsCollector.getInstance();
        WebAction.resetOpenInBrowserDialog();

        // Reports a zoom-out event for the first page with zero values when pages were loaded.
        if (mPages != null && stc != null) {
            if (mPages[0] != null)
                stc.reportZoomOut(mPages[0].getId(), 0.0F, 0.0F);
            if (mPages.length == 2) {
                Page page = mPages[1];
            }
        }

        // pageLoader is already null once startPerformanceMeasure has run, so this cleanup applies
        // only if the Activity closes before its pages arrive.
        if (pageLoader != null){
            pageLoader.removeListener(this);
            pageLoader.removeFromDownloadListeners();
            pageLoader.stopPagesLoad();
            pageLoader = null;
        }
        if (mDownloader != null){
            mDownloader.removeListener(this);
            // Cancels any still-pending source downloads so later callbacks do not reach a
            // destroyed Activity.
            if (mSourceLoadGroup >= 0){
                mDownloader.removeGroup(mSourceLoadGroup);
                mSourceLoadGroup = -1;
            }
        }

        // Lets the layout release its page resources before the Activity goes away.
        if (mPDFLayout != null)
        mPDFLayout.recycle();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Reopens PageActivity at the page CurrentPageHelper stores for this issue's magazine, but
        // only while the issue is still in IssueCache.
        if (mPages != null && mPages[0] != null){
            int issueId = mPages[0].getIssueId();
            IssueCache iCache = IssueCache.getInstance();
            Issue is = iCache.get(issueId);
            if (is != null){
                Intent intent = new Intent(this, PageActivity.class);
                intent.putExtra("issueId", mPages[0].getIssueId());
                intent.putExtra("pageNum", CurrentPageHelper.getInstance(this).getCurrentPage(is.getMagazineId(), issueId));
                startActivity(intent);
            }
        }
        // Closes an open media deck before the default back handling finishes this Activity.
        if (deck != null){
            deck.externalDeckClose();
        }
        super.onBackPressed();
    }

    private int numPages;
    @Override
    public void onIssueCompleted(com.galtero.origin.Issue issue, boolean adjustedForDualView) {
        int countPage = issue.getPagesSize();
        isRightToLeft = issue.isRightToLeft();
        // Dual view applies only in landscape, when the issue is not already adjusted for it and
        // the resource setting allows two pages.
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && !adjustedForDualView && !singlePageInLandscape) {
            // dual view starts on an odd page index
            if (pageIndex > 1 && ((pageIndex & 0x1) == 0)) {
                pageIndex--;
            }
            if (issue.getLeftAddon() == null) {
                // Without a left addon, the first and last pages show alone: with 10 pages, index
                // 9 gives 1 page and index 3 gives pages 3 and 4.
                numPages = ((pageIndex == 0) || (pageIndex == (countPage - 1))) ? 1 : 2;
            } else {
                // With a left addon, only the first page shows alone for right-to-left issues and
                // only the last page for left-to-right ones.
                if (issue.isRightToLeft()) {
                    numPages = (pageIndex == 0) ? 1 : 2;
                } else {
                    numPages = (pageIndex == (countPage - 1)) ? 1 : 2;
                }
            }
        } else {
            numPages = 1;
        }

        mPages = new Page[numPages];

        // The expected page ids are recorded so the completion callbacks can put each arriving
        // page in the right slot whatever order they come in.
        pageLoad[0] = false;
        if (pageIndex == -1){
            // Index -1 selects the issue's left addon as the single page.
            pageId[0] = issue.getLeftAddon().getId();
        }else{
            pageId[0] = issue.getPageAt(pageIndex).getId();
        }
        if (numPages == 2){
            pageLoad[1] = false;
            pageId[1] = issue.getPageAt(pageIndex + 1).getId();
        }
        if (pageIndex == -1){
            pageLoader.loadPageLeft();
        } else {
            pageLoader.loadPage(pageIndex,0);
        }
        if (numPages == 2){
            // Second request for the pair; its result is matched to slot 1 by id in
            // onPageCompleted.
            pageLoader.loadPage(pageIndex, 1);
        }
    }

    private int[] pageId = new int[2];
    private boolean[] pageLoad = new boolean[2];
    @Override
    public void onPageCompleted(Page page, int page_ID) {
        int id = page.getId();
        if (numPages == 2){
            if (pageId[0] == id){
                pageLoad[0] = true;
                mPages[0] = page;
            }
            else if (pageId[1] == id) {
                pageLoad[1] = true;
                mPages[1] = page;
            }
            if (pageLoad[0] && pageLoad[1]){
                startPerformanceMeasure();
            }
        }
        else{
            mPages[0] = page;
            startPerformanceMeasure();
        }

    }

    @Override
    public void onPageLeftCompleted(Page left) {
        int id = left.getId();
        if (numPages == 2){
            if (pageId[0] == id){
                pageLoad[0] = true;
                mPages[0] = left;
            }
            else if (pageId[1] == id) {
                pageLoad[1] = true;
                mPages[1] = left;
            }
            if (pageLoad[0] && pageLoad[1]){
                startPerformanceMeasure();
            }
        }
        else{
            mPages[0] = left;
            startPerformanceMeasure();
        }
    }

    @Override
    public void onThumbCompleted(Page page, int page_ID) {
    }

    @Override
    public void onThumbLeftCompleted(Page left) {
    }

    @Override
    public void onNoSDCardListener() {
    }

    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // A failure in either tracked group hides the progress bar and closes the Activity, since
        // the view cannot be built without the file.
        if (((testPdfLoadGroup != -1) && (dsi.groupId == testPdfLoadGroup)) ||
            ((mSourceLoadGroup != -1) && (dsi.groupId == mSourceLoadGroup)))
        {
            setProgressBarInvisible();
            finish();
        }
    }

    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // Completions are dispatched by group id; downloads from other groups fall through to the
        // final return.
        if (dsi.groupId == testPdfLoadGroup){
            testPdfLoadGroup = -1;
            PDF testPDF = new PDF(new File(dsi.local));
            startPerformanceTest(testPDF);
        }
        else if (dsi.groupId == mSourceLoadGroup){
            // The downloaded URL is matched against each page's large-image URL first and then its
            // PDF URL, and the local path goes into the matching slot.
            int j = mPages.length;
            for (int i = 0; i < j; i++) {
                if (dsi.url.equals(mPages[i].getLargeUrl())) {
                    mSourceLargeImageFiles[i] = dsi.local;
                    mFileCount++;
                } else if (usePdf && dsi.url.equals(mPages[i].getPdfUrl())) {
                    mSourcePDFFiles[i] = dsi.local;
                    mFileCount++;
                }
            }
            // Same completion test as in startSourceLoad: page count, or twice it when PDFs are
            // used.
            boolean execDecoding = !usePdf && mFileCount==mSourceLargeImageFiles.length ||
                                    usePdf && mFileCount == mSourceLargeImageFiles.length + mSourcePDFFiles.length;
            if (execDecoding){
                // The group is cleared before decoding starts so onDestroy does not try to remove
                // a finished group.
                mSourceLoadGroup = -1;
                new Thread(decodePageBitmapsAndSetupView).start();
            }
        }
        else{
            return;
        }
    }


    /**
     * In landscape the deck takes the right half at full height, for example 640 px on a 1280 px
     * display; in portrait it takes the bottom half at full width.
     */
    private void initDeck() {
        RelativeLayout.LayoutParams deckLayoutParams;

        deck = (MediaDeck) findViewById(R.id.maindeck);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deckLayoutParams = new RelativeLayout.LayoutParams(DisplayHelper.getInstance().getDisplayWidth() / 2, LinearLayout.LayoutParams.MATCH_PARENT);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayHelper.getInstance().getDisplayHeight()/2);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(deckLayoutParams);
        // The PDF view area is passed as the deck's sibling view.
        deck.setBrotherView(findViewById(R.id.pdfViewArea));
    }

    @Override
    public MediaDeck getDeck() {
        return deck;
    }


    /**
     * Reuses the deck's current layout params and resets them to half the screen, so the alignment
     * rule from initDeck is kept.
     */
    @Override
    public void showMediaDeck() {
        RelativeLayout.LayoutParams deckLayoutParams;
        deckLayoutParams = (RelativeLayout.LayoutParams) deck.getLayoutParams();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deckLayoutParams.width = DisplayHelper.getInstance().getDisplayWidth() / 2;
            deckLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            deckLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            deckLayoutParams.height = DisplayHelper.getInstance().getDisplayHeight()/2;
        }

        deck.setLayoutParams(deckLayoutParams);
        deck.setVisibility(View.VISIBLE);
    }

    /**
     * screenSize is a fraction of the display: 0.3 on a 1280 px wide landscape gives 384 px, with
     * the cast truncating any fraction of a pixel.
     */
    @Override
    public void showMediaDeck(float screenSize) {
        RelativeLayout.LayoutParams deckLayoutParams;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deckLayoutParams = new RelativeLayout.LayoutParams((int) (DisplayHelper.getInstance().getDisplayWidth() * screenSize), LinearLayout.LayoutParams.MATCH_PARENT);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (DisplayHelper.getInstance().getDisplayHeight() * screenSize));
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        deck.setLayoutParams(deckLayoutParams);
        deck.setVisibility(View.VISIBLE);
    }

    public void setProgressBarVisible(){
        // Posted so it can be called from any thread; bringToFront keeps the bar above the page
        // view.
        localHandler.post(new Runnable(){
            @Override
            public void run() {
                waitBar.bringToFront();
                waitBar.setVisibility(View.VISIBLE);
            }
        });
    }
    public void setProgressBarInvisible(){
        localHandler.post(new Runnable(){
            @Override
            public void run() {
                waitBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    public Handler getLocalHandler(){
        return localHandler;
    }

    /**
     * Called once every page slot is filled: it detaches the page loader, takes usePdf from the
     * constant and starts fetching the page files.
     */
    private void startPerformanceMeasure(){
        LocalPreferences prefs = LocalPreferences.getInstance();

        prefs.isPerformanceTestExecuted();
        pageLoader.removeFromDownloadListeners();
        pageLoader.removeListener(this);
        pageLoader = null;
        usePdf = ALWAYS_USE_PDF_RENDERING;

        startSourceLoad();
    }

    /**
     * Times a render of page 0 of the test PDF on a worker thread, with the size clamped to the
     * display; under 3000 ms selects PDF rendering, so 2500 ms gives true.
     */
    private void startPerformanceTest(final PDF testInput) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                DisplayHelper dh = DisplayHelper.getInstance();
                PDF.Size scrSize = new PDF.Size();

                testInput.getPageSize(0, scrSize);
                scrSize.width = Math.min(scrSize.width, dh.getDisplayWidth());
                scrSize.height = Math.min(scrSize.height, dh.getDisplayHeight());

                long startTime = System.currentTimeMillis();
                testInput.renderPage(0, 1000, 0, 0, 0, scrSize, 2000);
                long endTime = System.currentTimeMillis();

                usePdf = (endTime - startTime < 3000);

                // Saving the choice and starting the source load are posted to the main thread,
                // where startSourceLoad touches the deck view.
                localHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        LocalPreferences prefs = LocalPreferences.getInstance();

                        Log.i("LargePDFActivity", "Large page view is rendered from " + (usePdf ? "PDF file" : "JPEG image"));
                        prefs.putPerformanceTestExecuted(usePdf);
                        startSourceLoad();
                    }
                });

            }
        }).start();
    }
}
