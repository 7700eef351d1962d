package com.galtero.origin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.galtero.GalteRoApplication;
import com.galtero.db.LocalPreferences;
import com.galtero.structure.Page;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;
import com.cydador.landscapearchitectbusiness.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StatsCollector extends Thread implements LocationListener {

    private final String LOG_TAG = this.getClass().getName().toString();

    public static final String EVENTSOURCE_MENU = "menu";
    public static final String EVENTSOURCE_PAGE = "page";

    // constants - locations of servers
    private final String mStatServerUrl = GalteRoApplication.getInstance().getString(R.string.STATS_COLLECTOR_URL);

    private static final String mHost = "Android";

    // singleton class
    private static StatsCollector mInstance = null;

    /*
     * static members - BEGIN
     */

    private static int mViewerVersion = 7;
    private static final int STATS_SEND_RETRIES = 5;

    // Event codes
    private static final int EVENT_ADVERTISERMENUCLICK = 1;
    private static final int EVENT_ARCHIVEVIEW = 2;
    private static final int EVENT_ARTICLEVIEW = 3;
    private static final int EVENT_AUDIOPAUSE = 4;
    private static final int EVENT_AUDIOPLAY = 5;
    private static final int EVENT_CLICK = 7;
    private static final int EVENT_CONTENTSMENUCLICK = 8;
    private static final int EVENT_EMAILCLICK = 11;
    private static final int EVENT_FAVORITEADDED = 12;
    private static final int EVENT_FULLISSUEDOWNLOAD = 15;
    private static final int EVENT_FULLISSUEREMOVE = 16;
    private static final int EVENT_HELPVIEW = 14;
    private static final int EVENT_NOTEADDED = 19;
    private static final int EVENT_PAGETOPAGECLICK = 20;
    private static final int EVENT_PAGEVIEW = 21;
    private static final int EVENT_REGISTRATIONSUBSCRIPTION_CLICK = 24;
    private static final int EVENT_SEARCH = 25;
    private static final int EVENT_SHARETOEMAILSOCIALNETWORK = 27;
    private static final int EVENT_SINGLEDUALPAGE = 28;
    private static final int EVENT_PHONECALL = 29;
    private static final int EVENT_THUMBMENUCLICK = 30;
    private static final int EVENT_TOOLBARLINKCLICK = 31;
    private static final int EVENT_VIDEOPAUSE = 32;
    private static final int EVENT_VIDEOPLAY = 33;
    private static final int EVENT_ZOOMIN = 35;
    private static final int EVENT_ZOOMOUT = 36;
    private static final int EVENT_ADMENU_EMAILCLICK = 37;
    private static final int EVENT_ADMENU_PAGELINKCLICK = 38;
    
    // slide show events
    private static final int EVENT_SLIDESHOW_PLAY = 40;
    private static final int EVENT_SLIDE_CLICK  = 41;

    /*
     * static members - END
     */

    // variables which should be set only once
    private int mPrinterId = -1;
    private int mPublisherId = -1;
    private int mPublicationId = -1;
    private int mTZOffset = 0;

    /*
    * the strings Builder to build a query
    */
    private StringBuilder mEventQueryBuilder = new StringBuilder();
    private int mIssueId = -1;
    private int pageId = -1; // use current Page Id if possible

    private float mLatitude = 0;
    private float mLongitude = 0;

    // 1 - single
    // 2 - spread
    private int mSinglePageOrSpread = -1;
    private String mViewerVersionCode = "0.0";

    /**
     * this is a container for async posts to the server
     */
    private LinkedBlockingQueue<String> mStatsQueue = new LinkedBlockingQueue<String>(32);

    // variables for GPS position changes updates
    private LocationManager mGPSManager;
    private boolean isLocationSupported;
    private ArrayList<String> mGPSProviderEnabledByUser;
    private ArrayList<String> mGPSProviderAvailable;
    
    // uniqueness
    private int uniqueness;

    private StatsCollector( ) {
        GalteRoApplication app = GalteRoApplication.getInstance();
        mViewerVersion = app.getResources().getInteger(R.integer.viewerversion);

        // this variable stores the time zone offset in minutes
        mTZOffset = TimeZone.getDefault().getRawOffset() / 60000;

        isLocationSupported = false;
        mGPSManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (mGPSManager != null) {
           List <String> providerNames = mGPSManager.getProviders(false);
           if(providerNames != null && providerNames.size() > 0) {
               Iterator <String> provsIt = providerNames.iterator();
               mGPSProviderEnabledByUser = new ArrayList<String>();
               mGPSProviderAvailable = new ArrayList<String>();
               isLocationSupported = true;
               // if provider is disabled then status to be printed is 1 OUT_OF_SERVICE
               // if and only if the status is 2 we do have GPS
               while (provsIt.hasNext()) {
                   String provName = provsIt.next();
                   mGPSManager.requestLocationUpdates(provName, 60000L, 1000.0F, this);
               }
           }
        }

        try {
            mViewerVersionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mViewerVersionCode = "Not Found";
        }
        
        // get the uniqueness id
        resetUniqueness();
    }
    
    public static StatsCollector getInstance() {
        if (mInstance == null) {
            mInstance = new StatsCollector();
            mInstance.start();
        }
        return mInstance;
    }
    
    public void shutdown() {
        mInstance.interrupt();
        if (isLocationSupported) {
            mGPSManager.removeUpdates(this);
        }
        try {
            mInstance.join();
        } catch (InterruptedException e) {};
        mInstance = null;
    }

    public void resetUniqueness() {
        // prepare the unique identifier
        String deviceId = Settings.Secure.getString(GalteRoApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        if ( deviceId != null ) {
            uniqueness = Math.abs(deviceId.hashCode());
        } else {
            uniqueness = Integer.MAX_VALUE;
        }
    }
    
    public void setUniquenessToReaderId( String rid ) {
        uniqueness = Integer.parseInt(rid);
    }

    /*
     * setter for constants - BEGIN
     */

    /**
     * Sets the Constant value to indicate what view user currently use: Spread
     * view or single page view
     */
    public void setSinglePageOrSpread(int orientation) {
        mSinglePageOrSpread = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
    }

    /**
     * Sets the ID of publication
     */
    public void setPublicationId(int publicationId) {
        mPublicationId = publicationId;
    }

    /**
     * Sets the ID of printer
     */
    public void setPrinterId(int printerId) {
        mPrinterId = printerId;
    }

    /**
     * Sets the ID of publisher
     */
    public void setPublisherId(int publisherId) {
        mPublisherId = publisherId;
    }

    /*
     * setter for constants - END
     */

    /*
     * Special setter for different orientations
     */
    /**
     * This method determines the view user currently use
     * and sets the constant
     */
    @SuppressWarnings("deprecation")
    public void setSinglePageOrSpreadByCurrentActivity(Activity currentActivity) {
        Display getOrient = currentActivity.getWindowManager().getDefaultDisplay();
        int rotation = getOrient.getOrientation();
        // for a non-zero rotation the current display dimensions decide
        int orientation = (getOrient.getWidth() < getOrient.getHeight()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        if (rotation == Surface.ROTATION_0) {
            Resources res = currentActivity.getResources();
            Configuration conf = res.getConfiguration();
            orientation = conf.orientation;
            if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                if (getOrient.getWidth() == getOrient.getHeight()) {
                    orientation = Configuration.ORIENTATION_SQUARE;
                } else {
                    if (getOrient.getWidth() < getOrient.getHeight()) {
                        orientation = Configuration.ORIENTATION_PORTRAIT;
                    } else {
                        orientation = Configuration.ORIENTATION_LANDSCAPE;
                    }
                }
            }
        }
        setSinglePageOrSpread(orientation);
    }

    /*
     * Special setters for issue and page
     */
    public void setIssueId(int issueId) {
        mIssueId = issueId;
    }

    public void resetIssueId() {
        mIssueId = -1;
    }

    /**
     * Thread asynchronously posts the metrics to the server. It tries N attempts
     * to push the message to the server. If the connection fails every time
     * or 200 is never received, the message is dropped.
     */
    public void run() {
        while (true) {
            String nextPostArgs;
            try {
                nextPostArgs = mStatsQueue.take();
            } catch (InterruptedException e) {
                return; // it's the only correct way to stop the thread
            }

            // if connection exists ---
            if (ConnectivityMon.getInstance().isConnected()) {
                int httpC = 0;
                int i = 0;
                boolean isSent = false;
                for (i = 0; i < STATS_SEND_RETRIES && isSent == false; i++) {
                    try {
                        // created a new URL for the current request
                        URL url = new URL(mStatServerUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setConnectTimeout(1000);
                        connection.connect();
                        // get the output stream and post the data
                        OutputStream outputStream = connection.getOutputStream();
                        outputStream.write(nextPostArgs.getBytes());
                        outputStream.close();
                        // the response here is implemented in a primitive manner
                        // check the response
                        httpC = connection.getResponseCode();
                        connection.disconnect();
                        // end the current request
                        if (httpC == 200) {
                            Log.d("StatsCollector", "Successfully sent");
                            Log.d("StatsCollector", nextPostArgs);
                            isSent = true;
                        }
                    } catch (Throwable error) {
                        Log.e("StatsCollector", "run()", error);
                    }
                }
            } // else we will proceed with other messages instead
        }
    }

    /*
     * 
     * Main set of public methods
     * All methods offer data to mStatsQueue and return immediately; an event is dropped when the queue is full
     */

    /**
     * Report the click made on link with some args
     */
    public void reportExternalLinkClick(final Link link, final String eventSourceParam) {
        setupEventCode(EVENT_CLICK);
        setupHalfPersistentParameters();
        setupPageId(link.getPageId());
        setupLinkId(link.getId());
        setupEventSource(eventSourceParam);
        setupDestUrl(link.getUrl());
        
        // advertiser id
        if (link.getAdvertiserId() >= 0) {
            mEventQueryBuilder.append("&m6=");
            mEventQueryBuilder.append(link.getAdvertiserId());
        }
        // rollover id
        if (link.getRolloverId() >= 0) {
            mEventQueryBuilder.append("&m38=");
            mEventQueryBuilder.append(link.getRolloverId());            
        }
        
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Report the email click which came from a link on page
     */
    public void reportEmailLinkClick(final EmailLink link) {
        setupEventCode(EVENT_EMAILCLICK);
        setupHalfPersistentParameters();

        setupPageId(link.getPageId());
        setupLinkId(link.getId());

        mEventQueryBuilder.append("&m12=");
        mEventQueryBuilder.append(link.getUrl());

        setupEventSource(EVENTSOURCE_PAGE);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Report the email click which came from Advertise menu
     */
    public void reportAdMenuEmailLinkClick(Link link, int adId) {
        setupEventCode(EVENT_ADMENU_EMAILCLICK);
        setupHalfPersistentParameters();

        setupPageId(link.getPageId());
        setupLinkId(link.getId());

        mEventQueryBuilder.append("&m12=mailto:");
        mEventQueryBuilder.append(link.getUrl());

        setupEventSource(EVENTSOURCE_MENU);

        mEventQueryBuilder.append("&m6=");        
        mEventQueryBuilder.append(link.getAdvertiserId());
        
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * report the event of a link being clicked to go to some other page in this
     * publication
     *
     * For example: link on the front cover page leading to page 1 target page
     * number, dest url - p:1
     */
    public void reportPageLinkClick(final int targetPageNumber, final String eventSourceParam, final int currentPageNumber) {
        setupEventCode(EVENT_PAGETOPAGECLICK);
        setupHalfPersistentParameters();

        setupPageId(currentPageNumber);

        setupEventSource(eventSourceParam);

        setupDestUrl("p:" + targetPageNumber);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Report the link which leads to another place in the issue from Advertise menu
     */
    public void reportAdMenuPageLinkClick(int currentPageNumber, int targetPageNumber, int adId) {
        setupEventCode(EVENT_ADMENU_PAGELINKCLICK);
        setupHalfPersistentParameters();

        setupPageId(currentPageNumber);

        setupEventSource(EVENTSOURCE_MENU);
        setupDestUrl("p:" + targetPageNumber);

        mEventQueryBuilder.append("&m6=");        
        mEventQueryBuilder.append(adId);
        
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

    }

    /**
     * when an article is viewed
     */
    public void reportArticleView(final int articleId, final String eventSource, final int pageId) {
        setupEventCode(EVENT_ARTICLEVIEW);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        setupEventSource(eventSource);

        mEventQueryBuilder.append("&m36=");
        mEventQueryBuilder.append(articleId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Used when the page is added to favorites
     *
     */
    public void reportPageAddToFavorites(int pageId) {
        setupEventCode(EVENT_FAVORITEADDED);
        setupHalfPersistentParameters();
        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Used when an Advertisers Menu is opened. Reported each time Advertisers
     * Menu is open from *any* page
     */
    public void reportAdvertisersMenuOpen(final int pageId) {
        setupEventCode(EVENT_ADVERTISERMENUCLICK);
        setupHalfPersistentParameters();

        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Reported when the user opens Contents menu from *any* page
     */
    public void reportContentsMenuOpen(final int pageId) {
        setupEventCode(EVENT_CONTENTSMENUCLICK);
        setupHalfPersistentParameters();

        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * We use one StringBuilder per StatCollector to add Advertiser IDs from Metric 7
     * extracted from page Page parameter with page object is used NOT to use the PageId from
     * StatsCollector
     */
    private void formMetric7(StringBuilder buf, Page p) {
        ArrayList<Integer> ret = null;
        int j = p.getLinksSize();
        if(j > 0) {
            for(int i = 0; i < j; i ++) {
                Link link = p.getLinkAt(i);
                int id = link.getAdvertiserId();
                if(id >= 0) {
                    if(ret == null) {
                        ret = new ArrayList<Integer>();
                        ret.add(id);
                    } else if(!ret.contains(id)) {
                        ret.add(id);
                    }
                }
            }
        }
        if (ret != null) {
            Iterator <Integer> it = ret.iterator();
            while(it.hasNext()) {
                buf.append("&m7[]=");
                mEventQueryBuilder.append(it.next());
            }
        }
    }

    /**
     * when a page is viewed
     */
    public void reportPageView(Page p, boolean isfirst) {
        setupEventCode(EVENT_PAGEVIEW);
        setupHalfPersistentParameters();

        setupPageId(p.getId());

        LocalPreferences pfs = LocalPreferences.getInstance();

        String contentType = p.getContentType();

        // We use one StringBuilder per StatCollector to add Advertiser IDs from Metric 7
        // extracted from page
        formMetric7(mEventQueryBuilder, p);

        if (contentType != null && !contentType.trim().equals("")) {
            String[] conTypes = contentType.trim().split(":");
            for(int i = 0; i < conTypes.length; i++) {
                mEventQueryBuilder.append("&m11[]="); 
                mEventQueryBuilder.append(conTypes[i]);
            }
        }
        
        //   this is the first page of the issue
        mEventQueryBuilder.append("&m13=");
        if(isfirst  && pfs.isGalleryOpenFromIssueList()) {
            mEventQueryBuilder.append('1');
        } else {
            mEventQueryBuilder.append('0');
        }
        
        //   this is not an interstitial
        mEventQueryBuilder.append("&m17=0");

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }
    
    public void reportInterstitial(Page p) {
        setupEventCode(EVENT_PAGEVIEW);
        setupHalfPersistentParameters();

        setupPageId(p.getId());

        String contentType = p.getContentType();

        // We use one StringBuilder per StatCollector to add Advertiser IDs from Metric 7
        // extracted from page
        formMetric7(mEventQueryBuilder, p);

        if (contentType != null && !contentType.trim().equals("")) {
            String[] conTypes = contentType.trim().split(":");
            for(int i = 0; i < conTypes.length; i++) {
                mEventQueryBuilder.append("&m11[]="); 
                mEventQueryBuilder.append(conTypes[i]);
            }
        }
        
        mEventQueryBuilder.append("&m13=0");
        mEventQueryBuilder.append("&m17=1"); // this is an interstitial

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportIssueRemove(final int printerId, final int publisherId, final int issueId) {
        setupEventCode(EVENT_FULLISSUEREMOVE);

        mEventQueryBuilder.append("&m1=");
        mEventQueryBuilder.append(printerId);
        mEventQueryBuilder.append("&m2=");
        mEventQueryBuilder.append(publisherId);
        mEventQueryBuilder.append("&m4=");
        mEventQueryBuilder.append(mPublicationId);
        mEventQueryBuilder.append("&m10=");
        mEventQueryBuilder.append(mTZOffset);

        try {
            String hostHE = URLEncoder.encode(mHost, "UTF-8");
            mEventQueryBuilder.append("&m16=");
            mEventQueryBuilder.append(hostHE);
        } catch (Exception e) {
            // encoding exception
        }

        mEventQueryBuilder.append("&m18=");
        mEventQueryBuilder.append(issueId);

        if (isLocationSupported && isActiveGPSProviders()) {
            if (Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE) {
                mEventQueryBuilder.append("&m19=");
                mEventQueryBuilder.append(mLatitude);
                mEventQueryBuilder.append(',');
                mEventQueryBuilder.append(mLongitude);
            }
        } // if a provider exists

        mEventQueryBuilder.append("&m31=");
        mEventQueryBuilder.append(mViewerVersion);
        try {
            String viewVerEnc = URLEncoder.encode(mViewerVersionCode, "UTF-8");
            mEventQueryBuilder.append("&m32=");
            mEventQueryBuilder.append(viewVerEnc);
        } catch (Exception e) {
            // encoding exception
        }
        
        // add the uniqueness
        mEventQueryBuilder.append("&uniqueness=");
        mEventQueryBuilder.append(uniqueness);
        
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }


    /**
     * Use when the Full Issue Operation is Complete
     */
    public void reportDownloadIssue(final int printerId, final int publisherId, final int issueId,
            final int nPages) {
        setupEventCode(EVENT_FULLISSUEDOWNLOAD);

        mEventQueryBuilder.append("&m1=");
        mEventQueryBuilder.append(printerId);
        mEventQueryBuilder.append("&m2=");
        mEventQueryBuilder.append(publisherId);
        mEventQueryBuilder.append("&m4=");
        mEventQueryBuilder.append(mPublicationId);

        mEventQueryBuilder.append("&m10=");
        mEventQueryBuilder.append(mTZOffset);

        try {
            String hostHE = URLEncoder.encode(mHost, "UTF-8");
            mEventQueryBuilder.append("&m16=");
            mEventQueryBuilder.append(hostHE);
        } catch (Exception e) {
            // encoding exception
        }

        mEventQueryBuilder.append("&m18=");
        mEventQueryBuilder.append(issueId);

        if (isLocationSupported && isActiveGPSProviders()) {
            if (Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE) {
                mEventQueryBuilder.append("&m19=");
                mEventQueryBuilder.append(mLatitude);
                mEventQueryBuilder.append(',');
                mEventQueryBuilder.append(mLongitude);
            }
        } // if a provider exists

        mEventQueryBuilder.append("&m21=");
        mEventQueryBuilder.append(nPages);

        mEventQueryBuilder.append("&m31=");
        mEventQueryBuilder.append(mViewerVersion);
        try {
            String viewVerEnc = URLEncoder.encode(mViewerVersionCode, "UTF-8");
            mEventQueryBuilder.append("&m32=");
            mEventQueryBuilder.append(viewVerEnc);
        } catch (Exception e) {
            // encoding exception
        }

        // add the uniqueness
        mEventQueryBuilder.append("&uniqueness=");
        mEventQueryBuilder.append(uniqueness);
        
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportArchiveView() {
        setupEventCode(EVENT_ARCHIVEVIEW);
        setupHalfPersistentParameters();
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportSearch(String searchMode, int searchScope, String terms) {
        setupEventCode(EVENT_SEARCH);
        setupHalfPersistentParameters();

        mEventQueryBuilder.append("&m24=");
        mEventQueryBuilder.append(searchMode);

        mEventQueryBuilder.append("&m25=");
        mEventQueryBuilder.append(searchScope);

        try {
            String keywordsHE = URLEncoder.encode(terms, "UTF-8");
            mEventQueryBuilder.append("&m26=");
            mEventQueryBuilder.append(keywordsHE);
        } catch (Exception e) {
            // encoding exception
        }
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportThumbMenuClick(int pageId) {
        setupEventCode(EVENT_THUMBMENUCLICK);
        setupHalfPersistentParameters();

        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportAudioPaused(int pageId, int linkId) {
        setupEventCode(EVENT_AUDIOPAUSE);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        setupLinkId(linkId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportVideoPaused(int pageId, int linkId) {
        Log.v(LOG_TAG, "report video paused");

        setupEventCode(EVENT_VIDEOPAUSE);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        setupLinkId(linkId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportAudioPlay(int pageId, int linkId) {
        setupEventCode(EVENT_AUDIOPLAY);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        setupLinkId(linkId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportVideoPlay(int pageId, int linkId) {
        setupEventCode(EVENT_VIDEOPLAY);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        setupLinkId(linkId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }
    
    public void reportSlidePlay(int pageId, int linkId) {
        Log.d(LOG_TAG, "report slide played");
        
        setupEventCode(EVENT_SLIDESHOW_PLAY);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        setupLinkId(linkId);
        
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }
        
    public void reportSlideUrlClick(int pageId, int linkId, int slideId, String url ){
        Log.d(LOG_TAG, "report slide url click");
        
        setupEventCode(EVENT_SLIDE_CLICK);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        setupLinkId(linkId);
        
        // fix url
        String urlReport;
        if(url.startsWith("http")) {
            urlReport = url;
        } else if(url.contains("@")){
            urlReport = "mailto:"+ url;            
        } else if(url.startsWith("page")){
            urlReport = "p:" + url.substring(9);                
        } else {
            urlReport = "tel:" + url;
        }
        
        mEventQueryBuilder.append("&m33="+ slideId);
        mEventQueryBuilder.append("&m12="+ urlReport);        
                
        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }    
    }

    public void reportZoomIn(int pageId, float zoomX, float zoomY) {
        setupEventCode(EVENT_ZOOMIN);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        mEventQueryBuilder.append("&m9=");
        mEventQueryBuilder.append(zoomX);
        mEventQueryBuilder.append(':');
        mEventQueryBuilder.append(zoomY);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportZoomOut(int pageId, float zoomX, float zoomY) {
        setupEventCode(EVENT_ZOOMOUT);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        mEventQueryBuilder.append("&m9=");
        mEventQueryBuilder.append(zoomX);
        mEventQueryBuilder.append(':');
        mEventQueryBuilder.append(zoomY);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * reports adding a note at the given position of the page
     */
    public void reportAddNoteToIssue(int pageId, int x, int y) {
        setupEventCode(EVENT_NOTEADDED);
        setupHalfPersistentParameters();

        setupPageId(pageId);
        mEventQueryBuilder.append("&m9=");
        mEventQueryBuilder.append(x);
        mEventQueryBuilder.append(':');
        mEventQueryBuilder.append(y);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * when someone calls a phone from Advertisment menu
     */
    public void reportPhoneCall(int advertiserId, String phoneNumber) {
        setupEventCode(EVENT_PHONECALL);
        setupHalfPersistentParameters();

        mEventQueryBuilder.append("&m6=");
        mEventQueryBuilder.append(advertiserId);

        mEventQueryBuilder.append("&m12=");
        mEventQueryBuilder.append(phoneNumber);

        mEventQueryBuilder.append("&m14=menu");

        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void reportNewsClick(String newsUrl) {
        setupEventCode(EVENT_TOOLBARLINKCLICK);
        setupHalfPersistentParameters();

        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

    }

    public void reportShareEvent() {
        setupEventCode(EVENT_SHARETOEMAILSOCIALNETWORK);
        setupHalfPersistentParameters();

        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

    }

    /**
     * when orientation changes
     */
    public void reportOrientationChanged(int orientation) {
        setupEventCode(EVENT_SINGLEDUALPAGE);

        setupPageId(pageId);
        setSinglePageOrSpread(orientation);

        setupHalfPersistentParameters();

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

    }

    /**
     * when help view launch
     */
    public void reportHelpView() {
        setupEventCode(EVENT_HELPVIEW);
        setupHalfPersistentParameters();

        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

    }

    public void reportSubscription() {
        setupEventCode(EVENT_REGISTRATIONSUBSCRIPTION_CLICK);
        setupHalfPersistentParameters();

        setupPageId(pageId);

        try {
            mStatsQueue.offer(mEventQueryBuilder.toString(), 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Sets the current ID of this page The function is necessary for reports
     * which are generated for SOME particular page
     */
    public void setCurrentPageId(int pId) {
        pageId = pId;
    }

    /**
     * Resets the current ID of this page The function is necessary for reports
     * which are generated for SOME particular page
     */
    public void resetCurrentPageId() {
        pageId = -1;
    }

    /**
     * This method must be called in the activity of specific event report
     */
    private void setupHalfPersistentParameters() {
        if (mPrinterId >= 0) {
            mEventQueryBuilder.append("&m1=");
            mEventQueryBuilder.append(mPrinterId);
        }
        if (mPublisherId >= 0) {
            mEventQueryBuilder.append("&m2=");
            mEventQueryBuilder.append(mPublisherId);
        }

        mEventQueryBuilder.append("&m4=");
        mEventQueryBuilder.append(mPublicationId);

        mEventQueryBuilder.append("&m10=");
        mEventQueryBuilder.append(mTZOffset);

        try {
            String hostHE = URLEncoder.encode(mHost, "UTF-8");
            mEventQueryBuilder.append("&m16=");
            mEventQueryBuilder.append(hostHE);
        } catch (Exception e) {
            // encoding exception
        }

        if (mIssueId >= 0) {
            mEventQueryBuilder.append("&m18=");
            mEventQueryBuilder.append(mIssueId);
        }

        if (isLocationSupported && isActiveGPSProviders()) {
            if (Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE) {
                mEventQueryBuilder.append("&m19=");
                mEventQueryBuilder.append(mLatitude);
                mEventQueryBuilder.append(',');
                mEventQueryBuilder.append(mLongitude);
            }
        } // if a provider exists

        mEventQueryBuilder.append("&m29=");
        mEventQueryBuilder.append(mSinglePageOrSpread);

        mEventQueryBuilder.append("&m31=");
        mEventQueryBuilder.append(mViewerVersion);

        try {
            String viewVerEnc = URLEncoder.encode(mViewerVersionCode, "UTF-8");
            mEventQueryBuilder.append("&m32=");
            mEventQueryBuilder.append(viewVerEnc);
        } catch (Exception e) {
            // encoding exception
        }
        
        // add the uniqueness
        mEventQueryBuilder.append("&uniqueness=");
        mEventQueryBuilder.append(uniqueness);
    }

    /**
     * Sets the destination URL to attach to the query, URL-encoded
     */
    private void setupDestUrl(final String dstUrl) {
        try {
            String encUrl = URLEncoder.encode(dstUrl, "UTF-8");
            mEventQueryBuilder.append("&m12=");
            mEventQueryBuilder.append(encUrl);
        } catch (Exception e) {
            // encoding exception
        }
    }

    /**
     * Sets the event source to attach to query, as metric 14
     */
    private void setupEventSource(final String eventSource) {
        mEventQueryBuilder.append("&m14=");
        mEventQueryBuilder.append(eventSource);
    }

    /**
     * The function is used to separate setting event code and, when applicable,
     * page id
     */
    private void setupPageId(int pid) {
        if (pid >= 0) {
            mEventQueryBuilder.append("&m22=");
            mEventQueryBuilder.append(pid);
        }
    }

    private void setupLinkId(int lid) {
        mEventQueryBuilder.append("&m20=");
        mEventQueryBuilder.append(lid);
    }

    private void setupEventCode(int ec) {
        mEventQueryBuilder.setLength(0);
        mEventQueryBuilder.append("e=");
        mEventQueryBuilder.append(ec);
    }

    // notifications from providers are checked by event handler
    public void onLocationChanged(Location location) {
        if (location != null && isLocationSupported) {
            String prov = location.getProvider();
            if(prov != null && !mGPSProviderAvailable.contains(prov)){
                mGPSProviderAvailable.add(prov);
            }
            mLatitude = (float) location.getLatitude();
            mLongitude = (float) location.getLongitude();
        }
    }

    public void onProviderDisabled(String provider) {
        if (mGPSProviderEnabledByUser.contains(provider)) {
            mGPSProviderEnabledByUser.remove(provider);
        }
    }

    public void onProviderEnabled(String provider) {
        if (!mGPSProviderEnabledByUser.contains(provider)) {
            mGPSProviderEnabledByUser.add(provider);
        }        
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.AVAILABLE) {
            if (!mGPSProviderAvailable.contains(provider)) {
                mGPSProviderAvailable.add(provider);
            }
        } else if (mGPSProviderAvailable.contains(provider)) {
            mGPSProviderAvailable.remove(provider);
        }
    }
    
    public boolean isActiveGPSProviders() {
        return mGPSProviderAvailable != null && mGPSProviderAvailable.size() > 0;
    }
}
