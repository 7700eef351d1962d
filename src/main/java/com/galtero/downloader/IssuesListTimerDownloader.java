/*
 * Runs a background looper thread that downloads a magazine's issue list as XML and rewrites that
 * magazine's rows in the local database from it. It then fetches the news icon, the orientation
 * data for each issue and the issue covers, and reports progress to registered listeners on the
 * main looper. A load begins with a start message handled on this thread, and the XML result is
 * parsed on the same thread. When the download or the parse fails, the list stored in the table is
 * used instead. The result fields are shared between the download callbacks and the posted
 * runnables; a load ends when every cover has reported and no orientation download is left in the
 * map, and then the next load is scheduled after the configured number of hours.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IssueList;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.cydador.landscapearchitectbusiness.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *Singleton that handles issues list loading or updating.
 */
public class IssuesListTimerDownloader extends HandlerThread implements Handler.Callback, IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener {

    //Debug properties
    private static final String LOG_TAG = "IssuesListTimerDownloader";
    
    //Constants
    private static final int MSG_STARTISSUELOAD = 0x04;  
    
    //State variables
    public enum Status { IDLE, LOAD }
    
    //Static members
    private static IssuesListTimerDownloader instance;
    
    //Callback variables
    private List<IOnIssuesListDownloadCompleteListener> listeners;
    /**
     * Handler on this thread's own looper; it stays null until onLooperPrepared runs, which is why
     * load waits on the latch before using it.
     */
    private Handler localHandler;
    /**
     * Handler on the application's main looper, used only to deliver listener callbacks there.
     */
    private Handler parentHandler;
    /**
     * Counted down once, after localHandler exists; later awaits return at once.
     */
    private CountDownLatch latch;
    
    //Loading-specific stuff
    private Status state;
    private ParallelDownloader loader;  //Parallel loader itself
    private int coversGroup;            //Load group for issue covers
    private int iconGroup;              //Load group for news icon
    private int xmlGroup;               //Load group for issues list xml
    private SparseIntArray mapGIDToIndex; //Download group identifiers to issue indices mapping
    /**
     * Number of cover callbacks counted for the current list, or the item count when the cover
     * stage is cut short by the orientation flag.
     */
    private int resultCoverIndex;
    private IssueList resultIssueList;
    /**
     * True only when the current list came from parsing the server XML, false when it was read
     * back from the table.
     */
    private boolean resultIssuesListFromServer;
    
    //Miscellaneous
    private GalteRoApplication app;
    private float updateHours;          //Count of hours to next issue list update
    private int magazineId;             //our magazine
    /**
     * Issue count from the previous successful parse. It is kept across parses and read by
     * IssuesListHandler.endElement to order new entries; it is zero until the first parse ends.
     */
    private int issuesNumber;
    
    //Constructor
    private IssuesListTimerDownloader() {
        super("IssuesListTimerDownloader");
        latch = new CountDownLatch(1);
        state = Status.IDLE;
        coversGroup = -1;
        xmlGroup = -1;
        mapGIDToIndex = new SparseIntArray();
        app = GalteRoApplication.getInstance();
        parentHandler = new Handler(app.getMainLooper());
        // Both values are parsed from string resources, so a non-numeric resource throws
        // NumberFormatException and construction fails.
        magazineId = Integer.parseInt(app.getResources().getString(R.string.magazine_id));
        updateHours = Float.parseFloat(app.getResources().getString(R.string.ISSUESLISTUPDATETIME));
        // The thread starts here, but localHandler is created later in onLooperPrepared on the new
        // thread, not before the constructor returns.
        start();
    }
    
    /**
     * Lazily creates the single instance; after exit, the next call builds and starts a fresh
     * thread.
     */
    public static IssuesListTimerDownloader getInstance() {
        if (instance == null) {
            instance = new IssuesListTimerDownloader();
        }
        return instance;
    }
    
    /**
     * Quitting the looper ends the thread and drops queued messages, including a pending timed
     * update. Clearing instance lets getInstance create a new downloader.
     */
    public static void exit() {
        if (instance != null) {
            Looper looper = instance.getLooper();
            if (looper != null) {
                looper.quit();
            }
        }
        instance = null;
    }
    
    public interface IOnIssuesListDownloadCompleteListener {
        /***
         * Handles the completion of issues list loading.
         * @param issuesListFromServer if true -> issues list was loaded from server, if false -> from local storage
         * @param issuesList - actual loaded issues list
         * @param coverIndex - count of covers processed so far
         */
        void onLoadIssueListCompleted(boolean issuesListFromServer, IssueList issuesList, int coverIndex);
    }    
    
    /**
     * The list is created on first use; a listener already present (by equals) is not added twice.
     */
    public void addListener(IOnIssuesListDownloadCompleteListener l) {
        if (listeners == null) {
            listeners = new ArrayList<IOnIssuesListDownloadCompleteListener>();
        }
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }
    
    /**
     * The list is set back to null when the last listener leaves; posted notifications check for
     * null at run time.
     */
    public void removeListener(IOnIssuesListDownloadCompleteListener l) {
        if (listeners == null || !listeners.contains(l)) {
            return;
        }
        listeners.remove(l);
        if (listeners.size() == 0) {
            listeners = null;
        }
    }
    
    /**
     * Blocks the caller until the looper thread has built localHandler; an interrupt ends the wait
     * without being rethrown. The start message is ignored by handleMessage unless the state is
     * IDLE.
     */
    public void load() {
        Message m;
        try {
            latch.await();
        } catch (InterruptedException ex) {
        }            
        m = localHandler.obtainMessage(MSG_STARTISSUELOAD);
        m.sendToTarget();
    }
    
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // This object is the callback, so start messages are handled by handleMessage on this
        // thread.
        localHandler = new Handler(getLooper(), this);       
        latch.countDown();
    }
    
    private void callOnIssuesListLoadCompleteListeners() {
        // Listeners run on the main looper, with the results as they are now: read later, two
        // covers could both report the last step.
        final boolean fromServer = resultIssuesListFromServer;
        final IssueList list = resultIssueList;
        final int coverIndex = resultCoverIndex;
        // The loop below reads the listener list when the runnable runs on the main looper, so
        // listeners added or removed in between are taken into account.
        parentHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    if (listeners == null) {
                        return;
                    }
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onLoadIssueListCompleted(fromServer, list, coverIndex);
                    }
                }
            });
    }
    
    /**
     * setUpdateInterval posts this runnable with a delay. It turns the timer into an ordinary
     * start message, so timed and manual loads pass the same IDLE check.
     */
    private Runnable updateIssuesListRunnable = 
            new Runnable() {                
                @Override
                public void run() {
                    localHandler.obtainMessage(MSG_STARTISSUELOAD).sendToTarget();                                                
                }
            };
    
    private void setUpdateInterval() {
        state = Status.IDLE;
        // Example: 1.5 hours gives 5,400,000 ms. Setting IDLE first lets the delayed start
        // message, or a manual load, begin a new load.
        long issuesListUpdateInterval = (long)(updateHours * 3600000);
        localHandler.postDelayed(updateIssuesListRunnable, issuesListUpdateInterval);
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        
        // A start message arriving while the state is LOAD is ignored. Removing the pending timed
        // runnable keeps a second timed load from queuing behind this one.
        if (MSG_STARTISSUELOAD == msg.what && state == Status.IDLE) {
            state = Status.LOAD;
            localHandler.removeCallbacks(updateIssuesListRunnable);
            // The request URL is the archive URL followed by '=' and the magazine id; for example,
            // id 42 appends "=42".
            StringBuilder url = new StringBuilder(Config.getArchiveUrl(app));
            url.append('=');
            url.append(magazineId);
            loader = GalteRoApplication.getParallelDownloaderInstance();
            loader.addMemoryDownloadListener(this);
            // The group id is kept so that memory callbacks can tell the list XML apart from
            // orientation downloads. Returning false lets Handler run its own handleMessage too.
            xmlGroup = loader.downloadToMemory(url.toString(), null);
        }
        return false;
    }

    @Override
    public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        // The group is cleared at once, so a second callback with the same id is not treated as
        // the list again. Parsing and database work are posted to this thread.
        if (xmlGroup == dmi.groupId ) {
            xmlGroup = -1;
            final String issueListXml = new String(dmi.data);

            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
                    // isOk becomes true only after the handler is built. Any exception from the
                    // deletes, the parse or a number attribute turns it back to false.
                    boolean isOk = false;
                    try {
                        IssuesListHandler islHandler = new IssuesListHandler(magazineId, db);
                        isOk = true;
                        //Delete the previous issue list header and items
                        db.beginTransaction();
                        // Deletes and inserts share one transaction. If parsing throws (for
                        // example parseInt on a non-numeric issue_id), setTransactionSuccessful is
                        // skipped and endTransaction rolls back, so the previous rows remain for
                        // the fallback read below.
                        try
                        {
                            db.delete("issuelistheader", "mid=" + magazineId, null);
                            db.delete("issuelist", "mid=" + magazineId, null);
                            Xml.parse(issueListXml, islHandler);
                            db.setTransactionSuccessful();
                            resultIssueList = islHandler.getIssueList();
                            resultCoverIndex = 0;  //No covers downloaded yet;
                            resultIssuesListFromServer = true;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    } catch (Exception ex) {
                        isOk = false;
                        Log.e(getClass().getSimpleName(), 
                                "Exception when parsing issues list file from server", ex);
                    }
                    if (!isOk) {
                        // Fallback to whatever the table holds for this magazine; the result may
                        // be null.
                        resultIssueList = IssueList.loadFromTable(magazineId);
                        resultIssuesListFromServer = false;
                        resultCoverIndex = 0;
                    }
                    // A null list or null items counts as zero items, so a list without issues
                    // equals resultCoverIndex 0 and skips the cover stage.
                    int itemCount = (resultIssueList != null && resultIssueList.mItems != null)
                            ? resultIssueList.mItems.length : 0;
                    // With the orientation flag set, the covers are treated as all done and the
                    // state returns to IDLE. Neither branch below then runs, so no next update is
                    // scheduled on this path.
                    if (OrientationMonitor.getInstance().isOrientationWasChanged()) {
                        resultCoverIndex = itemCount;
                        state = Status.IDLE;
                    }
                    callOnIssuesListLoadCompleteListeners();
                    // A list loaded from the table after a parse failure goes through the same
                    // cover load, which completes it and schedules the next update.
                    if (resultIssueList != null && resultCoverIndex != itemCount) {
                        startCoversAndOrientationDataLoad();
                    } else if (state == Status.LOAD) {
                        setUpdateInterval();
                    }
                }
            });
        } else if (mapGIDToIndex.indexOfKey(dmi.groupId) >= 0) {
            // Orientation result: the map gives the index of the issue whose id built the request
            // URL.
            int i = mapGIDToIndex.get(dmi.groupId);
            int issueId = resultIssueList.mItems[i].mIssueId;
            String issueListXml = new String(dmi.data);
            SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
            IssueOrientationHandler orHandler = new IssueOrientationHandler(magazineId, issueId, db);
            // Any parse or database exception is caught and dropped. Without
            // setTransactionSuccessful, endTransaction rolls back, and the item's portrait and
            // landscape ids stay as they were.
            db.beginTransaction();
            try
            {
                Xml.parse(issueListXml, orHandler);
                db.setTransactionSuccessful();
                resultIssueList.mItems[i].mPortraitIssueId = orHandler.getPortraitIssueId();
                resultIssueList.mItems[i].mLandscapeIssueId = orHandler.getLandscapeIssueId();
            }
            catch (Exception ex)
            {
            }
            finally
            {
                db.endTransaction();
            }
            // The entry is removed whether or not parsing succeeded, so each orientation download
            // counts once toward completion.
            mapGIDToIndex.delete(dmi.groupId);
            checkLoadCompleted();
        }
    }

    @Override
    public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        // The list download failed, so the list is read from the table on this thread.
        if (xmlGroup == dmi.groupId) {
            xmlGroup = -1;
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    resultIssueList = IssueList.loadFromTable(magazineId);
                    resultIssuesListFromServer = false;
                    resultCoverIndex = 0;
                    // Here the next update is scheduled and the state set to IDLE before the cover
                    // stage starts, so this path accepts a new start message while covers are
                    // still loading.
                    setUpdateInterval();   
                    callOnIssuesListLoadCompleteListeners();
                    if (resultIssueList != null) {
                        startCoversAndOrientationDataLoad();
                    }                            
                }
            });
        } else if (mapGIDToIndex.indexOfKey(dmi.groupId) >= 0 ) {
            // A failed orientation download is still removed from the map so that completion can
            // be reached; the item keeps its previous orientation ids.
            mapGIDToIndex.delete(dmi.groupId);
            checkLoadCompleted();
        }   
    }
    
    private void checkLoadCompleted() {
        // Both conditions are needed. Example: with 4 items and 4 cover callbacks but one
        // orientation download pending, nothing happens until that last download calls here again.
        if (resultCoverIndex == resultIssueList.mItems.length && mapGIDToIndex.size() == 0) {
            //All covers and orientation data loaded -> schedule next update
            loader.removeListener(this);
            // Both listener kinds are unregistered so that later downloads on the shared loader
            // stop reaching this object; handleMessage and the cover stage register them again on
            // the next load.
            loader.removeMemoryDownloadListener(this);
            coversGroup = -1;
            setUpdateInterval();   
        }
    }
    
    private void startCoversAndOrientationDataLoad() {      
        // Registers for stream callbacks, which carry the icon and the covers; checkLoadCompleted
        // removes this registration.
        loader.addListener(this);
        // News name and URL are set only when both are present and non-empty.
        if(resultIssueList.mNews != null && resultIssueList.mNewsUrl != null && !resultIssueList.mNews.equals("") && !resultIssueList.mNewsUrl.equals("")) {
            News nn = News.getInstance();
            nn.setMagazineNewsName(resultIssueList.mNews);
            nn.setMagazineNewsUrl(resultIssueList.mNewsUrl);
        }       
        
        // Without an icon URL the cover stage starts directly. Otherwise onErrorDownloadListener
        // starts it once the icon download reports, whether it succeeded or failed.
        if(resultIssueList.mNewsIcon == null || resultIssueList.mNewsIcon.equals("")) {
            continueCoversAndOrientationDataLoad();
        } else {
            News nn = News.getInstance();
            nn.setMagazineNewsIconUrl(resultIssueList.mNewsIcon);
            iconGroup = loader.download(resultIssueList.mNewsIcon, false, -1);
        }        
    }
    
    private void continueCoversAndOrientationDataLoad() {
        IssueList.IssueListItem[] items = resultIssueList.mItems;
        StatsCollector sctr = StatsCollector.getInstance();
        sctr.setPublicationId(resultIssueList.mMagazineId);
        // An archive view is reported for the list's magazine id each time this stage runs,
        // including for lists read from the table.
        sctr.reportArchiveView();
        if (items != null) {            
            int j = items.length;
            List<String> itemCovers = new ArrayList<String>(j);
            String orientationBaseUrl = app.getResources().getString(R.string.ISSUE_ORIENTATION_URL);
            // Cleared first so that groups left over from an earlier load don't count toward this
            // one.
            mapGIDToIndex.clear();
            for (int i = 0; i < j; i++) {
                itemCovers.add(items[i].mImg320);
                int issueId = items[i].mIssueId;
                // One orientation request per issue, for example the base URL plus "?id_issue=17".
                // The map lets the callback find the item index.
                final int orId = loader.downloadToMemory(orientationBaseUrl + "?id_issue=" + issueId, null);
                mapGIDToIndex.put(orId, i);
            } 
            
            // This check runs after the orientation downloads are queued, so those downloads still
            // report and update the map.
            if (OrientationMonitor.getInstance().isOrientationWasChanged()) {
                resultCoverIndex = j; //To stop load immediately
                state = Status.IDLE;
                callOnIssuesListLoadCompleteListeners();
                return;
            }
            // All covers go in one group. Each file's callback carries this group id and advances
            // resultCoverIndex by one. With null items, no covers are queued.
            coversGroup = loader.downloadGroupPersistently(itemCovers, 0, null);
        }
    }

    /**
     * SAX handler that builds an IssueList from the archive and issue elements. It inserts one
     * header row per archive and one issuelist row per issue inside the caller's transaction,
     * reusing a single ContentValues that is cleared for each element.
     */
    private class IssuesListHandler extends DefaultHandler {

        private ArrayList<IssueList.IssueListItem> mResultList = null;
        private IssueList.IssueListItem mCurIssue = null;
        private IssueList mResult = null;
        private int magazineId = -1;
        private SQLiteDatabase db;
        private ContentValues cv;

        public IssuesListHandler(int magazineId, SQLiteDatabase db) {
            this.db = db;
            this.magazineId = magazineId;
        }

        /**
         * Copies the items in the order built by endElement; an empty list gives null items, which
         * callers count as zero. mResult and mResultList exist only after an archive element has
         * been seen.
         */
        public IssueList getIssueList() {
            int rlSize = mResultList.size();
            if (rlSize > 0) {
                mResult.mItems = new IssueList.IssueListItem[rlSize];
                mResultList.toArray(mResult.mItems);

            } else {
                mResult.mItems = null;
            }
            return mResult;
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // Created once per document and reused for every row.
            cv = new ContentValues();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("archive")) {
                mResult = new IssueList(magazineId);
                mResultList = new ArrayList<IssueList.IssueListItem>();
                int j = attributes.getLength();
                cv.clear();
                // Defaults are written before the attributes, so the row has mid, reportGeo and
                // rightToLeft even when those attributes are absent; a matching attribute
                // overwrites them. Booleans are stored as 1 or 0.
                cv.put("mid", magazineId);
                cv.put("reportGeo", 0);
                cv.put("rightToLeft", 0);
                for (int i = 0; i < j; i++) {
                    String attrName = attributes.getLocalName(i);
                    String attrValue = attributes.getValue(i);
                    if (attrName.equals("rightToLeft")) {
                        mResult.mRightToLeft = Boolean.parseBoolean(attrValue);
                        cv.put("rightToLeft", mResult.mRightToLeft ? 1 : 0);
                    } else if (attrName.equals("news_icon")) {
                        mResult.mNewsIcon = attrValue;
                        cv.put("news_icon", attrValue);
                    } else if (attrName.equals("news_url")) {
                        mResult.mNewsUrl = attrValue;
                        cv.put("news_url", attrValue);
                    } else if (attrName.equals("news")) {
                        mResult.mNews = attrValue;
                        cv.put("news", attrValue);
                    } else if (attrName.equals("name")) {
                        mResult.mName = attrValue;
                        cv.put("name", attrValue);
                    } else if (attrName.equals("iphone_url")) {
                        mResult.mURLIPhone = attrValue;
                        cv.put("iphone_url", attrValue);
                    } else if (attrName.equals("ipad_url")) {
                        mResult.mURLIPad = attrValue;
                        cv.put("ipad_url", attrValue);
                    } else if (attrName.equals("iphone_apple_identifier")) {
                        mResult.mIPhoneAppleIdentifier = attrValue;
                        cv.put("iphone_apple_identifier", attrValue);
                    } else if (attrName.equals("ipad_apple_identifier")) {
                        mResult.mIPadAppleIdentifier = attrValue;
                        cv.put("ipad_apple_identifier", attrValue);
                    } else if (attrName.equals("printerid")) {
                        // A non-numeric value throws here and aborts the whole parse and the
                        // transaction.
                        mResult.mPrinterId = Integer.parseInt(attrValue);
                        cv.put("printerid", mResult.mPrinterId);
                    } else if (attrName.equals("publisherid")) {
                        mResult.mPublisherId = Integer.parseInt(attrValue);
                        cv.put("publisherid", mResult.mPublisherId);
                    } else if (attrName.equals("reportGeo")) {
                        mResult.mReportGeo = Boolean.parseBoolean(attrValue);
                        cv.put("reportGeo", mResult.mReportGeo ? 1 : 0);
                    }
                }
                // A failed insert returns -1 and is only logged; the parse continues.
                if (db.insert("issuelistheader", null, cv) < 0) {
                    Log.e("IssuesListHandler", "Can't insert 'issue list header' table row");
                }
            }
            else if (localName.equals("issue")) {
                mCurIssue = new IssueList.IssueListItem();
                int j = attributes.getLength();
                cv.clear();
                // Issue row defaults: deleted 0, active 1, and zero for rightToLeft, altIssueId
                // and pIssueId. No attribute here sets altIssueId or pIssueId.
                cv.put("mid", magazineId);
                cv.put("deleted", 0);
                cv.put("active", 1);
                cv.put("rightToLeft", 0);
                cv.put("altIssueId", 0);
                cv.put("pIssueId", 0);
                for (int i = 0; i < j; i++) {
                    String attrName = attributes.getLocalName(i);
                    String attrValue = attributes.getValue(i);

                    if (attrName.equals("rightToLeft")) {
                        mCurIssue.mRightToLeft = Boolean.parseBoolean(attrValue);
                        cv.put("rightToLeft", mCurIssue.mRightToLeft ? 1 : 0);
                    } else if (attrName.equals("issue_id")
                            || attrName.equals("issueid")) {
                        mCurIssue.mIssueId = Integer.parseInt(attrValue);
                        cv.put("issue_id", mCurIssue.mIssueId);
                    } else if (attrName.equals("order_index")) {
                        mCurIssue.mOrderIndex = Integer.parseInt(attrValue);
                        cv.put("order_index", mCurIssue.mOrderIndex);
                    } else if (attrName.equals("issue_name")) {
                        mCurIssue.mIssueName = attrValue;
                        cv.put("issue_name", attrValue);
                    } else if (attrName.equals("img")) {
                        mCurIssue.mImg = attrValue;
                        cv.put("img", attrValue);
                    } else if (attrName.equals("img_320")) {
                        mCurIssue.mImg320 = attrValue;
                        cv.put("img_320", attrValue);
                    } else if (attrName.equals("url")) {
                        mCurIssue.mUrl = attrValue;
                        cv.put("url", attrValue);
                    } else if (attrName.equals("pub_url")) {
                        mCurIssue.mPubUrl = attrValue;
                        cv.put("pub_url", attrValue);
                    } else if (attrName.equals("email")) {
                        mCurIssue.mEmail = attrValue;
                        cv.put("email", attrValue);
                    } else if (attrName.equals("deleted")) {
                        mCurIssue.mDeleted = Integer
                                .parseInt(attrValue);
                        cv.put("deleted", mCurIssue.mDeleted);
                    } else if (attrName.equals("active")) {
                        mCurIssue.mActive = Integer
                                .parseInt(attrValue);
                        cv.put("active", mCurIssue.mActive);
                    } else if (attrName.equals("description")) {
                        mCurIssue.mDescription = attrValue;
                        cv.put("description", attrValue);
                    } else if (attrName.equals("issue_code")) {
                        mCurIssue.mIssueCode = attrValue;
                        cv.put("issue_code", attrValue);
                    }
                }
                // As with the header, a failed insert is only logged.
                if (db.insert("issuelist", null, cv) < 0) {
                    Log.e("IssuesListHandler", "Can't insert 'issue list' table row");
                }
            }
        }        

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals("issue")) {
                // Issues up to the previous count are appended, and later ones go to the front.
                // Example: previous count 3, now A to E: A, B, C give [A,B,C]; D gives [D,A,B,C];
                // E gives [E,D,A,B,C]. On the first parse the count is 0, so all are appended.
                if (mResultList.size() >= issuesNumber && issuesNumber != 0) {
                    mResultList.add(0, mCurIssue);
                } else {
                    mResultList.add(mCurIssue);
                }
            }
            super.endElement(uri, localName, qName);
        }

        @Override
        public void endDocument() {
            // Stores this document's issue count for ordering in the next parse.
            issuesNumber = mResultList.size();
        }
    }

    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // Success and failure are handled alike: a cover counts either way, and the icon stage
        // moves on either way.
        onErrorDownloadListener(dsi);
    }

    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // Only the icon and cover groups are handled; other stream downloads on the shared loader
        // are ignored.
        if (coversGroup == dsi.groupId || iconGroup == dsi.groupId ) {
            if (iconGroup == dsi.groupId) {
                iconGroup = -1;

                // The local path is used only when it is non-blank. A decodable bitmap is stored
                // in News, and the file is then deleted in either case, so the icon is kept only
                // in memory.
                boolean localImageFileExists = dsi.local != null && !dsi.local.trim().equals("");

                if (localImageFileExists) {

                    File iconFile = new File(dsi.local);

                    Bitmap newsIcon = BitmapFactory.decodeFile(dsi.local);
                    if (newsIcon != null) {
                        News.getInstance().setMagazineNewsIcon(newsIcon);
                    }
                    iconFile.delete();  
                }
                // The cover stage starts whether or not the icon could be decoded.
                continueCoversAndOrientationDataLoad();
            } else {
                // Each cover callback adds one, notifies the listeners with the new count and then
                // checks for completion.
                ++resultCoverIndex;
                callOnIssuesListLoadCompleteListeners();
                checkLoadCompleted();
            }
        }        
    }

    /**
     * The no-SD-card callback is ignored.
     */
    @Override
    public void onNoSDCardListener() {
    }    
}
