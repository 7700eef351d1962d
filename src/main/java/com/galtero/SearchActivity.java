/*
 * Runs a text search over issues and hands the chosen hit back to the caller as an activity
 * result. A click reads the text and the two spinners. When connected, it starts an online search
 * with this activity as listener. Otherwise, and whenever the online search reports failure, it
 * scans the local offline keyword tables on a worker thread. Both paths fill mSR and call
 * setListView, which shows the hits and, on a tap, checks authorization before returning the issue
 * id and a zero-based page index. mOfflineThread holds the current worker, and starting a new scan
 * or destroying the activity interrupts and joins the old one.
 */
package com.galtero;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.AuxiliaryAuthProcessor;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.OnlineSearch;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.IOnOnlineSearchDataLoadCompleted;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.origin.OnlineSearchResultsPresentation.Search;
import com.galtero.origin.ParallelDownloader;
import com.galtero.ui.adapter.SearchResultsAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class provides search activity.
 * Also here we search offline issues.
 */
public class SearchActivity extends ManagedActivity implements IOnOnlineSearchDataLoadCompleted {

    /**
     * Intent extra keys the caller may supply: an issue id, and parallel arrays of search names
     * and URL parts. The search button does nothing until search names arrive, since its handler
     * returns while searchTypes is null.
     */
    public static String BUNDLE_KEY_ISSUEID = "bundleKeyIssueId";
    public static String BUNDLE_KEY_SEARCH_NAMES = "bundleKeySearchNames";
    public static String BUNDLE_KEY_SEARCH_URLPARTS = "bundleKeySearchUrlParts";
    /**
     * Result extra keys filled by returnToPageActivity together with RESULT_OK.
     */
    public static String RESULT_KEY_ISSUEID = "SearchActivityResultIssueId";
    public static String RESULT_KEY_PAGEINDEX = "SearchActivityResultPageidx";
    public static final int THUMBNAIL_WIDTH = 80;

    private final String LOG_TAG = getClass().getName().toString();

    private SearchResultsAdapter searchResultsAdapter = null;
    /**
     * Hits currently shown. Each online completion or offline scan replaces the whole list, and
     * the list tap handler reads it by position.
     */
    private ArrayList<Search> mSR;
    private ConnectivityMon mCMon;
    private ParallelDownloader mDL;

    /**
     * Issue searched when the area spinner is not at position 1; stays 0 when the extra is
     * missing.
     */
    private int issueId = 0;
    private String[] searchTypes = null;
    private String[] searchURLParts = null;
    /**
     * The download group is removed in onDestroy only when this is non-zero.
     */
    private int mDLGroupId = 0;

    /**
     * Search text, mode word and one-based area, saved when an online search starts and reported
     * to the statistics collector when it completes.
     */
    private String mSearchText;
    private String mSearchMode;
    private int mSearchArea;

    private ImageButton searchButton;
    private EditText searchText;
    private ListView searchResults;
    private TextView searchInProgressText;
    private TextView searchNoResultsFoundText;
    Spinner searchInSpinner;
    Spinner searchModeSpinner;

    /**
     * Worker thread of the latest offline scan, or null. Posted results compare against it so that
     * output from a replaced scan is dropped.
     */
    private Thread mOfflineThread = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screens wider than 480 pixels get the search800 layout; a width of 480 or less uses the
        // plain layout.
        if (dm.widthPixels > 480)
            setContentView(R.layout.search800);
        else 
            setContentView(R.layout.search);

        mDL = ParallelDownloader.getInstance();
        mCMon = ConnectivityMon.getInstance();

        Bundle extras = getIntent().getExtras();
        // getExtras() is dereferenced directly, so the caller has to start this activity with
        // extras.
        if (extras.containsKey(BUNDLE_KEY_ISSUEID))
            issueId = extras.getInt(BUNDLE_KEY_ISSUEID);

        // Both arrays are taken only when both keys are present, so names and URL parts always
        // come from the same caller.
        if (extras.containsKey(BUNDLE_KEY_SEARCH_NAMES)
                && extras.containsKey(BUNDLE_KEY_SEARCH_URLPARTS)) {
            searchTypes = extras
                    .getStringArray(BUNDLE_KEY_SEARCH_NAMES);
            searchURLParts = extras
                    .getStringArray(BUNDLE_KEY_SEARCH_URLPARTS);
        }

        searchInSpinner = (Spinner) findViewById(R.id.select_search_in);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.searchIssueTypes,
                android.R.layout.simple_spinner_item);

        // The URL parts are then loaded from resources. The click handler indexes this array by
        // the area spinner position, so each spinner entry needs a matching entry here.
        searchURLParts = getResources().getStringArray(R.array.searchIssueURLParts);

        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchInSpinner.setAdapter(adapter2);

        searchModeSpinner = (Spinner) findViewById(R.id.select_mode);
        ArrayAdapter<CharSequence> searchModeSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.search_mode,
                android.R.layout.simple_spinner_item);
        searchModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchModeSpinner.setAdapter(searchModeSpinnerAdapter);

        searchText = (EditText) findViewById(R.id.search_text);
        searchButton = (ImageButton) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                String text = searchText.getText().toString().trim();
                // no searching if no search text given or issue type unknown
                if (text.length() <= 0 || searchTypes == null)
                    return;

                int area = searchInSpinner.getSelectedItemPosition();
                int mode = searchModeSpinner.getSelectedItemPosition();
                String smode = "";
                // Maps the mode position to the word sent online: 0 gives all, 1 gives any, 2
                // gives phrase; any other position sends an empty string.
                switch (mode) {
                    case 0:
                        smode = "all";
                        break;
                    case 1:
                        smode = "any";
                        break;
                    case 2:
                        smode = "phrase";
                        break;
                    default:
                        break;
                }

                // Clears the previous hits before the progress text for the new search appears.
                searchResults.setAdapter(null);

                searchInProgressText.setVisibility(View.VISIBLE);
                searchNoResultsFoundText.setVisibility(View.GONE);
                if (mCMon.isConnected()) {
                    mSearchMode = smode;
                    // Stored one-based, so the first area position is reported as 1.
                    mSearchArea = area + 1;
                    mSearchText = text;
                    // Start online search
                    new OnlineSearch(issueId, searchURLParts[area], smode,
                            text, SearchActivity.this, SearchActivity.this);
                } else {
                    // When offline, the handler goes straight to the local scan, and the progress
                    // text stays until that scan posts its result.
                    OnlineSearchDataLoadFails();
                }
            }
        });
        // These views are looked up after the click listener is set. The listener reads them only
        // when clicked, and by then onCreate has assigned them.
        searchInProgressText = (TextView) findViewById(R.id.searchInProgress);
        searchNoResultsFoundText = (TextView) findViewById(R.id.searchNoResultsFound);
        searchResults = (ListView) findViewById(R.id.search_result);
        // Sets the default result, so leaving with back returns RESULT_CANCELED unless a hit was
        // chosen.
        setResult(RESULT_CANCELED);
    }


    @Override
    protected void onDestroy() {
        // Interrupts the offline worker and waits for it, so the worker stops reading views and
        // the database before teardown. An interrupted join is ignored.
        if (mOfflineThread != null && mOfflineThread.isAlive()) {
            mOfflineThread.interrupt();
            try {
                mOfflineThread.join();
            } catch (InterruptedException e) {
                ;
            }
            mOfflineThread = null;
        }
        // Shuts down the adapter created by setListView, if a result list was ever shown.
        if (searchResultsAdapter != null)
            searchResultsAdapter.shutdown();
        if (mDLGroupId != 0)
            mDL.removeGroup(mDLGroupId);
        super.onDestroy();
    }


    @Override
    public void OnlineSearchDataLoadCompleted(OnlineSearchResultsPresentation res) {
        // Called when the online search returns. A count above zero copies every hit into a fresh
        // mSR and shows the list; otherwise the no-results text appears. The search is reported to
        // statistics in both cases.
        Log.i(getClass().getName(), "Search completed, " + res.getResultCount() + " pages found");
        // Report to statistics collector
        GalteRoApplication.getStatsCollectorInstance().reportSearch(mSearchMode, mSearchArea, mSearchText);
        searchInProgressText.setVisibility(View.GONE);
        if (res.getResultCount() > 0) {
            int j = res.getResultCount();
            mSR = new ArrayList<Search>();
            for (int i = 0; i < j; i++)
                mSR.add(res.getResultAt(i));
            setListView();
        } else {
            searchNoResultsFoundText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Binds mSR to the list and installs the tap handler. It is called only after mSR has been
     * filled with at least one hit.
     */
    private void setListView() {
        searchResultsAdapter = new SearchResultsAdapter(this, R.layout.search_result_item, mSR);
        searchResults.setAdapter(searchResultsAdapter);
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long rowId) {
                // The tapped row is looked up in mSR by position, so mSR must still be the list
                // the adapter was built from.
                final Search e = mSR.get(pos);
                final int dstIssueId = e.getIssueId();
                // Authorize first
                AuxiliaryAuthProcessor authProc =
                        new AuxiliaryAuthProcessor(dstIssueId,
                                new AuxiliaryAuthProcessor.IOnAuxiliaryAuthProcessorCompleteListener() {
                                    public void onAuxiliaryAuthProcessorComplete(AuthorizationProcessor.AuthorizationPreferences prefs) {
                                        // A page is blocked when preview-only preferences exist (no
                                        // coupon, no reader) and its index is at least previewBegin +
                                        // previewPages. For example, begin 1 and 5 pages blocks page 6 and later.
                                        if (!prefs.isEmpty() && !prefs.hasCoupon() && !prefs.hasReader() && (prefs.getPreviewBegin() + prefs.getPreviewPages() <= e.getPageIndex())) {
                                            Toast.makeText(SearchActivity.this,
                                                    "Page is unreachable", Toast.LENGTH_SHORT).show();
                                        } else {
                                            returnToPageActivity(e);
                                        }
                                    }
                                    // A failed authorization does nothing, leaving the user on the
                                    // result list.
                                    public void onAuxiliaryAuthProcessorFail() {
                                    }
                                });

                // Preferences that are already loaded are applied at once with the same preview
                // rule. Null means none are loaded yet, so authorize() runs and the listener above
                // decides when it completes.
                AuthorizationProcessor.AuthorizationPreferences currentAuthPrefs = authProc.checkLoadedPreferences();
                if (currentAuthPrefs != null) {
                    if (!currentAuthPrefs.isEmpty() && !currentAuthPrefs.hasCoupon() && !currentAuthPrefs.hasReader() && (currentAuthPrefs.getPreviewBegin() + currentAuthPrefs.getPreviewPages() <= e.getPageIndex())) {
                        Toast.makeText(SearchActivity.this,
                                "Page is unreachable", Toast.LENGTH_SHORT).show();
                    } else {
                        returnToPageActivity(e);
                    }
                } else {
                    authProc.authorize();
                }
            }
        });
        // Scrolls to the first hit and gives the list focus.
        searchResults.setSelection(0);
        searchResults.requestFocus();
    }


    private void returnToPageActivity(Search sResults) {
        Intent res = new Intent();
        // Pass result data back to the calling activity
        res.putExtra(RESULT_KEY_ISSUEID, sResults.getIssueId());
        // Page indices in hits are one-based and the result is zero-based, so a hit on page 6
        // returns 5.
        res.putExtra(RESULT_KEY_PAGEINDEX, sResults.getPageIndex() - 1);
        setResult(RESULT_OK, res);
        finish();
    }


    /**
     * Called when online search fails or the device is offline. Begins searching through offline issues
     * using the selected search area and mode.
     */
    @Override
    public void OnlineSearchDataLoadFails() {
        Log.i(getClass().getName(), "Online search completed, no pages found");
        // Search offline issues
        final Handler offlineResultsHandler = new Handler();
        // Only one scan runs at a time. A running scan is interrupted and joined before the new
        // one starts, and any post it already queued is ignored because mOfflineThread no longer
        // matches it.
        if (mOfflineThread != null && mOfflineThread.isAlive()) {
            mOfflineThread.interrupt();
            try {
                mOfflineThread.join();
            } catch (InterruptedException e) {
                ;
            }
        }
        mOfflineThread = new Thread(new Runnable() {
            public void run() {
                OnlineSearchResultsPresentation tmp;
                int l_issueId, pageIndex;
                String fullUrl;
                String[] textWords, searchWords;
                Cursor cc, cc2;
                // Kept so the posted result can check that this scan is still the current one.
                final Thread currentThread = Thread.currentThread();
                boolean isWordFound[], isWordsFound;
                int i, j, k;
                String issueName, publicationName;
                GalteRoApplication app = GalteRoApplication.getInstance();
                boolean searchRes = true;
                // Perform the search
                String searchSourceText = searchText.getText().toString().trim();
                // Empty text skips the database and ends in the no-results post.
                if (searchSourceText.length() == 0)
                    searchRes = false;
                // Search words are split on single whitespace characters, and the keyword text
                // below is split the same way.
                searchWords = searchSourceText.split("\\s");
                // selected search mode
                int searchMode = searchModeSpinner.getSelectedItemPosition();
                if (searchRes) {
                    SQLiteDatabase db = app.getDatabaseHelper().getReadableDB();
                    int searchArea = searchInSpinner.getSelectedItemPosition();
                    // Area position 1 searches every offline issue; any other position limits the
                    // query to issueId. Rows come back ordered by id.
                    cc = db.query("offline", new String[]{"id", "issuename", "pubname"},
                            searchArea == 1 ? null : "id=" + issueId, null,
                            null, null, "id");

                    // A null cursor or one with no rows ends the scan with no results.
                    if (cc != null) {
                        cc.moveToFirst();
                        if (cc.getCount() == 0) {
                            searchRes = false;
                        }
                    } else
                        searchRes = false;
                    if (searchRes) {
                        // mSR is replaced here on the worker before any result is posted.
                        mSR = new ArrayList<Search>();
                        do {
                            l_issueId = cc.getInt(0);
                            issueName = cc.getString(1);
                            publicationName = cc.getString(2);
                            // Fetches every page row of this issue. Column 3 holds the keyword
                            // text that is matched against the search words.
                            cc2 = db.query("offline_keywords", new String[]{"pageidx", "picurl", "title", "keywords"},
                                    "id=" + l_issueId, null, null, null, null);
                            if (cc2 != null) {
                                cc2.moveToFirst();
                                if (cc2.getCount() > 0) {
                                    // One flag per search word, reset for each page; j keeps the
                                    // word count.
                                    isWordFound = new boolean[searchWords.length];
                                    tmp = new OnlineSearchResultsPresentation();
                                    j = searchWords.length;
                                    do {
                                        // An interrupt ends the page loop. The checks after it
                                        // then end the issue loop and skip posting.
                                        if (Thread.currentThread().isInterrupted())
                                            break;
                                        isWordsFound = true;
                                        String text = cc2.getString(3);

                                        // split with whitespace
                                        textWords = text.split("\\s");
                                        Arrays.fill(isWordFound, false);
                                        switch(searchMode) {
                                            // All: every search word must equal some keyword,
                                            // ignoring case. For the search red tree and keywords
                                            // Tree red oak, both flags turn true and the page
                                            // matches.
                                            case 0: //All
                                                for (i = 0; i < textWords.length && !currentThread.isInterrupted(); i++) {
                                                    String word = textWords[i];
                                                    for (k = 0; k < searchWords.length; k++) {
                                                        if (word.equalsIgnoreCase(searchWords[k]))
                                                            isWordFound[k] = true;
                                                    }
                                                }
                                                isWordsFound = true;
                                                for (i = 0; i < searchWords.length; i++)
                                                    isWordsFound = (isWordsFound && isWordFound[i]) ? true : false;
                                                break;

                                            // Any: one set flag is enough, so the search red tree
                                            // matches the keywords red oak.
                                            case 1: //Any
                                                for (i = 0; i < textWords.length && !currentThread.isInterrupted(); i++) {
                                                    String word = textWords[i];
                                                    for (k = 0; k < searchWords.length; k++) {
                                                        if (word.equalsIgnoreCase(searchWords[k]))
                                                            isWordFound[k] = true;
                                                    }
                                                }
                                                isWordsFound = false;
                                                for (i = 0; i < j; i++)
                                                    isWordsFound = (isWordsFound || isWordFound[i]) ? true : false;
                                                break;

                                            // Phrase: k counts consecutive matches of the search
                                            // words in order, and reaching the last word ends the
                                            // scan as a match. For red tree, the keywords a red
                                            // tree match at positions 1 and 2.
                                            case 2: //Phrase
                                                k = -1;
                                                boolean phraseFound = false;
                                                for (i = 0; i < textWords.length && !currentThread.isInterrupted(); i++) {
                                                    String word = textWords[i];
                                                    if (word.equalsIgnoreCase(searchWords[k+1])) {
                                                        k++;
                                                        isWordFound[k] = true;
                                                        if (k == searchWords.length-1) {
                                                            phraseFound = true;
                                                            break;
                                                        }
                                                    } else
                                                        k = -1;
                                                }
                                                isWordsFound = phraseFound;
                                                break;
                                        }

                                        if (currentThread.isInterrupted())
                                            break;
                                        // A matching page becomes an offline hit. Its URL is
                                        // looked up with a zero-based index, one below the stored
                                        // pageidx.
                                        if (isWordsFound) {
                                            pageIndex = cc2.getInt(0);
                                            fullUrl = FullIssueDownloadProcessor.getInstance().getPageUrlByIdIndex(l_issueId, pageIndex-1);
                                            // Search is an inner class, so it is created through
                                            // an OnlineSearchResultsPresentation instance; tmp
                                            // fills that role for the current issue.
                                            Search e = tmp.new Search(l_issueId, pageIndex, "", cc2.getString(2), fullUrl, issueName, publicationName);
                                            e.setText(text);
                                            e.setOfflineResult(true);
                                            mSR.add(e);
                                        }
                                    } while (cc2.moveToNext());
                                }
                                cc2.close();
                                if (currentThread.isInterrupted())
                                    break;
                            }

                        } while (cc.moveToNext());
                    }
                    if (cc != null)
                        cc.close();
                    // No matches across all issues turns into the no-results case.
                    if (mSR == null || mSR.size() == 0)
                        searchRes = false;
                }
                // An interrupted scan posts nothing; the scan that replaced it posts its own
                // outcome.
                if (currentThread.isInterrupted())
                    return;
                if (searchRes && (mSR.size() != 0)) {
                    offlineResultsHandler.post(new Runnable() {
                        public void run() {
                            // Runs on the handler thread. A scan replaced in the meantime is
                            // dropped here, and the field is cleared only for the current scan.
                            if (mOfflineThread != currentThread)
                                return;
                            mOfflineThread = null;
                            searchInProgressText.setVisibility(View.GONE);
                            searchNoResultsFoundText.setVisibility(View.GONE);
                            setListView();
                        }
                    });
                }
                else {
                    offlineResultsHandler.post(new Runnable() {
                        public void run() {
                            if (mOfflineThread != currentThread)
                                return;
                            mOfflineThread = null;
                            searchInProgressText.setVisibility(View.GONE);
                            searchNoResultsFoundText.setVisibility(View.VISIBLE);
                        }
                    });

                }
            }
        });
        mOfflineThread.start();
    }
}//END: Class SearchActivity
