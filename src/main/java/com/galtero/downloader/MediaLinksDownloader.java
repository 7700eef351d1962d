/*
 * Builds the list of audio and video links for one issue on its own looper thread and hands it to
 * registered listeners on the thread that created the object. Once start() has run the looper,
 * onLooperPrepared registers with the shared parallel downloader and posts a start message.
 * handleMessage then reads the richmedia table, and only if the issue has no rows does it download
 * the presence XML, which the completion callback parses with RichMediaXMLHandler. The success
 * step drops entries whose media URL is neither in the file cache nor answers a HEAD request with
 * 200. It then rewrites the table when needed, notifies listeners and calls shutdown.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.cydador.landscapearchitectbusiness.R;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MediaLinksDownloader extends HandlerThread implements IOnDownloadToMemoryCompleteListener, Handler.Callback {
    /**
     * Null while no listener is registered; addListener creates it and removeListener sets it back
     * to null when the last one leaves, so every reader checks for null first.
     */
    private ArrayList<IOnMediaDataLoadFinishListener> listeners = null;

    /**
     * Receives the outcome on the thread that constructed the downloader: either the filtered
     * media list, which may be empty, or a failure with no detail.
     */
    public interface IOnMediaDataLoadFinishListener {
        public void onMediaListReceived(List<MediaDescription> media);
        public void onMediaListReceiveFail();
    }

    /**
     * Group id returned by downloadToMemory for the presence XML; download callbacks for other
     * groups are ignored by comparing against it, and shutdown sets it to -1 after removing the
     * group.
     */
    private int xmlDataGroup;
    private ParallelDownloader pd;
    /**
     * Presence-detection address read from resources; the constructor appends the query, so issue
     * 42 gives the resource URL followed by ?id_issue=-42.
     */
    private StringBuilder detectionUrl = new StringBuilder(GalteRoApplication.getInstance().getResources().getString(R.string.MEDIAPRESENCEDETECT_URL));
    private int issueId;
    private List<MediaDescription> result;
    /**
     * True when result came from the database, in which case the table is rewritten only if
     * verification removed entries.
     */
    private boolean resultCached;
    /**
     * Created in the constructor without a looper argument, so it posts to the looper of the
     * constructing thread; listener callbacks and shutdown run there, not on this HandlerThread.
     */
    private Handler callParentHandler;
    /**
     * Bound to this thread's looper in onLooperPrepared; it is null until start() has run the
     * looper, and the download callbacks use it to move work back onto this thread.
     */
    private Handler localHandler;

    /**
     * Only prepares state; nothing loads until start() is called and the looper fires
     * onLooperPrepared.
     */
    public MediaLinksDownloader(int issueId) {
        super("MediaLinksDownloader");

        detectionUrl.append("?id_issue=");
        detectionUrl.append('-');
        detectionUrl.append(issueId);
        this.issueId = issueId;

        callParentHandler = new Handler();

        result = null;
    }

    /**
     * Appends listener to queue
     * @param l IOnMediaDataLoadFinishListener implementation
     */
    public void addListener(IOnMediaDataLoadFinishListener l) {
        // The first listener creates the list; later ones are added only if not already present,
        // so a listener is not registered twice.
        if (listeners == null) {
            listeners = new ArrayList<IOnMediaDataLoadFinishListener>();
            listeners.add(l);
        } else {
            if (!listeners.contains(l))
                listeners.add(l);
        }
    }

    /**
     * Removes listener from queue. If queue is empty with that operation, the queue is dropped
     * @param l IOnMediaDataLoadFinishListener implementation
     */
    public void removeListener(IOnMediaDataLoadFinishListener l) {
        // Removing the last listener sets the list back to null, which the notify methods check
        // for.
        if (listeners != null)
            if (listeners.contains(l)) {
                listeners.remove(l);
                if (listeners.size() == 0) {
                    listeners = null;
                }
            }
    }

    /**
     * Drops all listeners, removes the pending XML group if one is recorded, unregisters from the
     * parallel downloader and quits this thread's looper, ignoring any error from quit. Because
     * the looper quits, messages still queued on it are discarded.
     */
    public void shutdown() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        if (pd != null) {
            if (xmlDataGroup!=-1) {
                pd.removeGroup(xmlDataGroup);
                xmlDataGroup = -1;
            }
            pd.removeMemoryDownloadListener(this);
        }

        // getLooper waits for the looper while the thread is alive and returns null if the thread
        // never started, in which case the catch absorbs the failed quit.
        Looper l = this.getLooper();
        try {
            l.quit();
        } catch (Throwable t) {}
    }

    /**
     * Each listener receives the same list object, so changes one listener makes to it are seen by
     * the next.
     */
    private void callOnMediaListReceiveListeners() {
        if (listeners != null) {
            for (IOnMediaDataLoadFinishListener el:listeners)
                el.onMediaListReceived(result);
        }
    }

    private void callOnMediaListReceiveFailListeners() {
        if (listeners != null) {
            for (IOnMediaDataLoadFinishListener el:listeners)
                el.onMediaListReceiveFail();
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();

        // Runs on this thread once its looper exists; registering with the downloader before
        // posting the start message puts the completion callback in place before any download is
        // requested.
        Looper lp = this.getLooper();

        pd = GalteRoApplication.getParallelDownloaderInstance();
        pd.addMemoryDownloadListener(this);

        localHandler = new Handler(lp, this);
        localHandler.sendEmptyMessage(MSG_STARTXMLLOADING);
    }

    private static final int MSG_STARTXMLLOADING = 1;
    private static final int MSG_LISTRECEIVEFAILED = 2;
    private static final int MSG_LISTRECEIVESUCCESS = 3;

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            // A null result means no rows for this issue, so the XML is requested; a cached list,
            // even an empty one from the placeholder row, skips the network and goes straight to
            // verification.
            case MSG_STARTXMLLOADING:
                result = checkDB(issueId);
                if (result == null) {
                    xmlDataGroup = pd.downloadToMemory(detectionUrl.toString(), null);
                    resultCached = false;
                }
                else {
                    resultCached = true;
                    localHandler.sendEmptyMessage(MSG_LISTRECEIVESUCCESS);
                }
                break;
            // Runs on this thread and issues blocking HEAD requests through verifyMediaUrl, so the
            // network wait stays off the constructing thread.
            case MSG_LISTRECEIVESUCCESS:
                boolean updateDB = false;
                Iterator<MediaDescription> it = result.iterator();
                while (it.hasNext()) {
                    MediaDescription nextDescr = it.next();
                    // Audio entries are checked by url and video entries by mp4Url; entries of any
                    // other type, such as items outside a video or audio element with type -1, are
                    // kept without a check.
                    if (
                            (
                                    nextDescr.isAudio()
                                            &&
                                            !verifyMediaUrl(nextDescr.getUrl())
                            )
                                    ||
                                    (
                                            nextDescr.isVideo()
                                                    &&
                                                    !verifyMediaUrl(nextDescr.getMp4Url())
                                    )
                            ) {
                        it.remove();
                        updateDB = true;
                    }
                }
                // Freshly downloaded lists are always stored; cached lists are rewritten only if
                // an entry was removed. Example: three cached entries, one fails its check, so the
                // table is replaced with the remaining two.
                if ( (!resultCached) || (resultCached&&updateDB) )
                    addToDB(issueId, result);
                // Notification and shutdown are posted to the constructing thread, so listeners
                // run there and the looper is quit only after they return.
                callParentHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callOnMediaListReceiveListeners();
                        MediaLinksDownloader.this.shutdown();
                    }
                });
                break;
            // Reached on download errors and parse failures; listeners get no list and the
            // downloader shuts down the same way as on success.
            case MSG_LISTRECEIVEFAILED:
                callParentHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callOnMediaListReceiveFailListeners();
                        MediaLinksDownloader.this.shutdown();
                    }
                });
                break;
            default:
                ret = false;
        }

        return ret;
    }

    /**
     * Holds one media link; the XML handler and checkDB fill its private fields directly, which
     * works because both are nested in the same class.
     */
    public static class MediaDescription {
        private int sequentialPage = 0;
        private int linkId;
        private String name;
        private String url;
        private String mp4Url;
        /**
         * 1 marks video and 2 audio; the constructor sets 0, which the placeholder row also uses,
         * and the XML handler stores -1 for items outside video or audio elements.
         */
        private int mediaType;
        private int issueId;
        private boolean isPopup;
        public int getSequentialPage() {
            return sequentialPage;
        }

        public int getLinkId() {
            return linkId;
        }

        public String getUrl() {
            return url;
        }

        public String getMp4Url() {
            return mp4Url;
        }

        public String getName() {
            return name;
        }

        public boolean isPopup() {
            return isPopup;
        }

        public boolean isAudio() {
            return mediaType == 2;
        }

        public boolean isVideo() {
            return mediaType == 1;
        }

        public int getIssueId() {
            return issueId;
        }

        public MediaDescription(int issueId)     {
            mediaType = 0;
            this.issueId = issueId;
            isPopup = false;
        }
    }


    public void onNoSDCardListener() {
    }

    @Override
    public void onDownloadToMemoryErrorListener(
            com.galtero.origin.ParallelDownloader.DownloadMemoryInfo dmi) {
        // Only the group this object requested counts; the failure unregisters this listener and
        // is routed through the looper so the outcome is handled on this thread.
        if (xmlDataGroup == dmi.groupId) {
            pd.removeMemoryDownloadListener(this);
            localHandler.sendEmptyMessage(MSG_LISTRECEIVEFAILED);
        }
    }

    @Override
    public void onDownloadToMemoryCompletionListener(
            com.galtero.origin.ParallelDownloader.DownloadMemoryInfo dmi) {
        // The XML arrives fully in memory in dmi.data and is parsed with external entities turned
        // off. A null list from the handler, meaning no richmedia element was seen, or any
        // exception from the parser or from number parsing counts as failure.
        if (xmlDataGroup == dmi.groupId) {
            pd.removeMemoryDownloadListener(this);

            boolean succ = false;
            try {
                XMLReader xr = SAXParserFactory.newInstance()
                        .newSAXParser().getXMLReader();
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                RichMediaXMLHandler rmHandler = new RichMediaXMLHandler(issueId);
                xr.setContentHandler(rmHandler);
                ByteArrayInputStream xmlStream = new ByteArrayInputStream(dmi.data);
                xr.parse(new InputSource(xmlStream));
                result = rmHandler.getMediaList();
                succ = (result != null);
                xmlStream.close();
            } catch (Exception e) {
                Log.v(getClass().getName(), "Exception on parsing rich media presence XML from server", e);
            }

            if (succ)
                localHandler.sendEmptyMessage(MSG_LISTRECEIVESUCCESS);
            else
                localHandler.sendEmptyMessage(MSG_LISTRECEIVEFAILED);

        }
    }

    /**
     * SAX handler that builds media descriptions from item elements; the enclosing video or audio
     * element sets the type stored on each item.
     */
    private class RichMediaXMLHandler extends DefaultHandler {

        private ArrayList<MediaDescription> media;
        /**
         * Holds -1 outside any video or audio element; endElement restores it when they close.
         */
        private int currentType = -1;
        private int issueId;

        public RichMediaXMLHandler(int issueId) {
            super();
            this.issueId = issueId;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            int j;
            // An item must come after a richmedia element, since media is created only here.
            if (localName.equalsIgnoreCase("richmedia"))
                media = new ArrayList<MediaDescription>();
            else
            if (localName.equalsIgnoreCase("video")) {
                currentType = 1;
            } else if (localName.equalsIgnoreCase("audio")) {
                currentType = 2;
            } else if (localName.equalsIgnoreCase("item")) {
                // Unknown attributes are ignored; url and mp4_url are made absolute with the issue
                // id, and a non-numeric sequential_page or link_id throws NumberFormatException,
                // ending the parse.
                j = attributes.getLength();
                MediaDescription newDescr = new MediaDescription(issueId);
                for (int i=0; i<j; i++) {
                    String attrName = attributes.getLocalName(i);
                    String attrValue = attributes.getValue(i);
                    if (attrName.equals("sequential_page")) {
                        newDescr.sequentialPage = Integer.parseInt(attrValue);
                    }
                    else
                    if (attrName.equals("url")) {
                        newDescr.url = Config.formAbsoluteUrl(issueId, attrValue);
                    }
                    else
                    if (attrName.equals("mp4_url")) {
                        newDescr.mp4Url = Config.formAbsoluteUrl(issueId, attrValue);
                    }
                    else
                    if (attrName.equals("link_id")) {
                        newDescr.linkId = Integer.parseInt(attrValue);
                    }
                    else
                    if (attrName.equals("popup")) {
                        newDescr.isPopup = Boolean.parseBoolean(attrValue);
                    }
                    else
                    if (attrName.equals("name")) {
                        newDescr.name = new String(attrValue);
                    }
                }
                // The type comes from the enclosing element, not from an attribute.
                newDescr.mediaType = currentType;
                media.add(newDescr);
            }

            super.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (
                    localName.equals("video") ||
                            localName.equals("audio")
                    ) {
                currentType = -1;
            }
            super.endElement(uri, localName, qName);
        }

        public List<MediaDescription> getMediaList() {
            return media;
        }

    }

    /**
     * Returns null when the issue has no rows, meaning it was never checked, an empty list when
     * the only row is the placeholder with mediatype 0, and otherwise one description per row.
     * Column indexes follow the projection order, so index 5 is mediatype. Popup is not stored, so
     * loaded entries keep the default false.
     */
    public List<MediaDescription> checkDB(int id) {
        List<MediaDescription> ret = null;

        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor cc = db.query("richmedia",new String[] {
                "sequentialpage",
                "linkid",
                "name",
                "url",
                "mp4url",
                "mediatype"
        }, "issueid="+id, null, null, null, null);
        if (cc.getCount()>0) {
            cc.moveToFirst();

            ret = new ArrayList<MediaDescription>();
            if (cc.getCount()==1 && cc.getInt(5)==0) {
                // single placeholder row: the issue has no media
            }
            else
            do {
                MediaDescription newDescr = new MediaDescription(id);
                newDescr.issueId = id;
                newDescr.sequentialPage = cc.getInt(0);
                newDescr.linkId = cc.getInt(1);
                newDescr.name = cc.getString(2);
                newDescr.url = cc.getString(3);
                newDescr.mp4Url = cc.getString(4);
                newDescr.mediaType =  cc.getInt(5);
                ret.add(newDescr);
            }while (cc.moveToNext());
        }
        cc.close();
        return ret;
    }

    /**
     * Counts rows of type 2 for the issue; the placeholder row has type 0 and does not count, and
     * an issue with no rows also gives false.
     */
    public static boolean hasAudio(int issueId) {
        boolean ret;
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor cc = db.query("richmedia",new String[] {
                "count()"
        }, "issueid="+issueId+" AND mediatype=2", null, null, null, null);
        cc.moveToFirst();
        if (cc.getInt(0)>0)
            ret = true;
        else
            ret = false;
        cc.close();
        return ret;
    }

    /**
     * Same as hasAudio but for type 1 rows.
     */
    public static boolean hasVideo(int issueId) {
        boolean ret;
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor cc = db.query("richmedia",new String[] {
                "count()"
        }, "issueid="+issueId+" AND mediatype=1", null, null, null, null);
        cc.moveToFirst();
        if (cc.getInt(0)>0)
            ret = true;
        else
            ret = false;
        cc.close();
        return ret;
    }

    /**
     * Replaces all rows for the issue inside one transaction. An empty list writes a single
     * placeholder row, so checkDB later returns an empty list instead of null and the XML is not
     * fetched again.
     */
    private void addToDB(int id, List<MediaDescription> list) {
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

        ContentValues cv = new ContentValues();
        db.beginTransaction();

        db.delete("richmedia", "issueid="+id, null);
        if (list.size()==0) {
            // placeholder row marks the issue as checked with no media
            cv.put("issueid", id);
            cv.put("mediatype", 0);
            cv.put("sequentialpage", 0);
            cv.put("linkid", 0);
            db.insert("richmedia", null, cv);
        } else {
            Iterator<MediaDescription> it = list.iterator();
            while (it.hasNext()) {
                MediaDescription e = it.next();
                // The same ContentValues object is reused, so it is cleared before each row.
                cv.clear();
                cv.put("issueid", id);
                cv.put("sequentialpage", e.getSequentialPage());
                cv.put("linkid", e.getLinkId());
                cv.put("name", e.getName());
                cv.put("mediatype", e.mediaType);
                cv.put("url", e.getUrl());
                cv.put("mp4url", e.getMp4Url());
                db.insert("richmedia", null, cv);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns true when the file cache already holds the URL. Otherwise it sends a HEAD request
     * with a five second read timeout and accepts only status 200; any exception, such as a
     * malformed URL, leaves the code at -1 and yields false.
     */
    private boolean verifyMediaUrl(String url) {
        boolean ret = false;
        int rc = -1;
        if (GalteRoApplication.getInstance().getFileCacheInstance().checkFile(url) == null)
            {
            try {
                URL mediaURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) mediaURL.openConnection();
                conn.setAllowUserInteraction(false);
                conn.setDoOutput(false);
                conn.setRequestMethod("HEAD");
                conn.setReadTimeout(5000);
                conn.connect();
                rc = conn.getResponseCode();
                conn.disconnect();
            } catch (Throwable t) {}
            if (rc == 200)
                ret = true;
        } else
            ret = true;
        return ret;
    }
}
