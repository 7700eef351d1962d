/*
 * Fetches the advertiser lists for an issue, or for both issues of a dual issue, and hands them to
 * an IAdvertisersListener as two SparseArrays keyed 0 and 1. The constructor looks up the issue
 * pair and serves lists from the advertisers table at once when every needed list is cached.
 * Otherwise it queues one URL per issue as a single ParallelDownloader group and registers this
 * object for memory downloads. Each completion or error callback for that group removes its URL
 * from the pending list, and a completed download is parsed by the inner SAX handler, saved back
 * to the table and converted into app Advertiser objects. When the pending list becomes empty the
 * object unregisters and reports completion, or failure if no list succeeded.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Advertiser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdvertisersDownloader 
    implements IOnDownloadToMemoryCompleteListener {
    
    /**
     * Receives the outcome: key 0 holds the first issue of the pair and key 1 the second, failed
     * downloads leave their key absent, and a list with no advertisers maps to null in rapp.
     */
    public static interface IAdvertisersListener {
        void onAdvertisersLoadCompleted( 
                SparseArray<AdvertisersServerPresentation>  rserver, SparseArray<List<Advertiser>> rapp );
        void onAdvertisersLoadFail();
    }
    
    private static final String LOG_TAG = "AdvertisersDownloader";

    /**
     * URLs still awaited from the current download group; the list becoming empty marks the end of
     * the load.
     */
    private List<String> advertiserXMLURL;
    private SparseArray<AdvertisersServerPresentation> resultServer;
    private SparseArray<List<Advertiser>> resultApp;
    /**
     * Issue pair read from IssueOrientationDB; first and second are equal for a single issue.
     */
    private Pair<Integer, Integer>  dualIssue;
    /**
     * Maps each queued URL to its result key, 0 for dualIssue.first and 1 for dualIssue.second.
     */
    private Map<String, Integer> urlToNdx;
    private ParallelDownloader pd = ParallelDownloader.getInstance();
    /**
     * Group id returned by the downloader; callbacks that carry any other group id are ignored.
     */
    private int advertiserListGroup;
    
    /**
     * When the needed lists are cached, the listener is called before the constructor returns and
     * nothing is downloaded. Otherwise the listener is passed to the downloader as the group's
     * user object and is cast back from dmi.user in the callbacks.
     */
    public AdvertisersDownloader(int issueId, IAdvertisersListener listener) {

        dualIssue = IssueOrientationDB.getDualIssueInfo(issueId);
        boolean singleIssue = dualIssue.first.intValue() == dualIssue.second.intValue();
        
        resultServer = new SparseArray<AdvertisersServerPresentation>();
        resultApp = new SparseArray<List<Advertiser>>();
        advertiserXMLURL = new ArrayList<String>();
        
        // The first issue's cache is read in both branches; the second issue's cache is read only
        // when the pair differs.
        AdvertisersServerPresentation cachedListPortrait = loadAdvertisers(dualIssue.first);
        
        // First check if we already have data cached
        urlToNdx = new HashMap<String, Integer>();
        if(singleIssue) {
            if(cachedListPortrait != null) {
                // Cached list available
                resultServer.put(0, cachedListPortrait);
                resultApp.put(0, generateList(cachedListPortrait));
                if(listener != null) {
                    listener.onAdvertisersLoadCompleted(resultServer, resultApp);
                }
            } else {
                // Download single issue list
                pd.addMemoryDownloadListener(this);
                advertiserXMLURL.add( generateAdvertiserXMLURL(dualIssue.first));
                urlToNdx.put(advertiserXMLURL.get(0), 0);
                advertiserListGroup = pd.downloadGroupToMemoryWithCookies(advertiserXMLURL,
                        listener, GalteRoApplication.getInstance().getCookieString());

            }
        } else {
            AdvertisersServerPresentation cachedListLanscape = loadAdvertisers(dualIssue.second);
            // A dual issue is served from cache only when both lists are cached; if either one is
            // missing, both are downloaded again, including the cached one.
            if(cachedListLanscape != null && cachedListPortrait != null) {
                // Both advertisers 
                resultServer.put(0, cachedListPortrait);
                resultApp.put(0, generateList(cachedListPortrait));
                resultServer.put(1, cachedListLanscape);
                resultApp.put(1, generateList(cachedListLanscape));
                if(listener != null) {
                    listener.onAdvertisersLoadCompleted(resultServer, resultApp);
                }
            } else {
                // Download both lists of the dual issue
                pd.addMemoryDownloadListener(this);
                advertiserXMLURL.add( generateAdvertiserXMLURL(dualIssue.first));
                advertiserXMLURL.add( generateAdvertiserXMLURL(dualIssue.second));
                urlToNdx.put(advertiserXMLURL.get(0), 0);
                urlToNdx.put(advertiserXMLURL.get(1), 1);
                advertiserListGroup = pd.downloadGroupToMemoryWithCookies(advertiserXMLURL,
                        listener, GalteRoApplication.getInstance().getCookieString());
            }
        }
    }
    
    /**
     * Builds the list URL from the configured advertisers endpoint; for id 42 the query becomes
     * ?id_issue=-42, with a minus sign written before the id.
     */
    private String generateAdvertiserXMLURL(int id){
        StringBuilder urlb = new StringBuilder(Config
                .getAdvertisersUrl(GalteRoApplication.getInstance()));
        urlb.append('?').append("id_issue=");
        urlb.append('-').append(id);
        return urlb.toString();
    }
    
    /**
     * Reads the serialized list cached for one issue id; returns null when the table does not hold
     * exactly one row for it or when deserializing the blob throws.
     */
    public static AdvertisersServerPresentation loadAdvertisers( int issueId ) {
        AdvertisersServerPresentation ret = null;
        SQLiteDatabase db = GalteRoApplication
                .getInstance().getDatabaseHelper().getReadableDB();        
        Cursor cc = db.query("advertisers", new String[] {
                "value"
                }, "id=" + issueId, null, null, null, null);
        
        if (cc.getCount() == 1) {
            cc.moveToFirst();
            byte[] contentBin = cc.getBlob(0);
            ret = new AdvertisersServerPresentation(issueId);
            try {
                ret.fromByteArray(contentBin);
            } catch (IOException ex) {
                Log.v(LOG_TAG, "Exception in fromByteArray()", ex);
                ret = null;
            }
            catch(Exception e) {
                Log.e(LOG_TAG, " exception");
                ret = null;
            }
        }
        cc.close();
        return ret;
    }
    
    
    @Override
    public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        
        // Only downloads from this object's group are handled; errors from other groups pass
        // through untouched.
        if( advertiserListGroup == dmi.groupId ) {
            IAdvertisersListener listener = (IAdvertisersListener) dmi.user;
            
            int ndx = urlToNdx.get(dmi.url);
            // Drops any result held at this key, so a failed URL never contributes a list.
            resultServer.remove(ndx);
            resultApp.remove(ndx);
            advertiserXMLURL.remove(dmi.url);
            // Only the last outstanding URL reports. For a dual issue where one list fails and the
            // other succeeds, completion is still reported with only key 0 or key 1 present.
            if(advertiserXMLURL.size() == 0) {
                pd.removeMemoryDownloadListener(this);
                if(listener != null) {
                    if( resultServer.size() == 0 ) {
                        listener.onAdvertisersLoadFail();
                    } else {
                        listener.onAdvertisersLoadCompleted(resultServer, resultApp);
                    }
                }
            }
        }
    }

    @Override
    public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        if( advertiserListGroup == dmi.groupId ) {
            IAdvertisersListener listener = (IAdvertisersListener) dmi.user;
                
            int ndx = urlToNdx.get(dmi.url);
            // Key 0 maps to the first issue id and any other key to the second; a single issue
            // only ever uses key 0.
            int issueId = ndx==0 ? dualIssue.first : dualIssue.second;
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = null;
            try{
                AdvertisersXMLHandler h = new  AdvertisersXMLHandler(issueId);
                
                // The bytes are decoded with the platform default charset before SAX parsing.
                String xmlStream = new String(dmi.data);
                
                Xml.parse(xmlStream, h);
                AdvertisersServerPresentation res = h.getAdvertisers();          
                db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
                // Delete and insert run in one transaction so the cached row is replaced as a
                // whole. If asByteArray or the insert throws, the finally block calls
                // endTransaction without a successful mark and the change is rolled back.
                db.beginTransaction();
                db.delete("advertisers", "id="+issueId, null);            
                cv.put("id", issueId);
                cv.put("value", res.asByteArray());
                db.insert("advertisers", null, cv);
                db.setTransactionSuccessful();
                
                // Reached only when parsing and storing did not throw, so a list recorded here was
                // also written to the table.
                resultServer.put(ndx, res);
                resultApp.put(ndx, generateList(res));
           }
           catch(Exception e){
               // a failed parse or store leaves this list without a result
           } finally {
               if(db != null) {
                   db.endTransaction();
               }
           }
            // The URL is removed whether or not processing succeeded, so a bad response still
            // counts toward the end of the load.
            advertiserXMLURL.remove( dmi.url );
            if(advertiserXMLURL.size() == 0) {
                pd.removeMemoryDownloadListener(this);
                if(listener != null) {
                    if( resultServer.size() == 0 ) {
                        listener.onAdvertisersLoadFail();
                    } else {
                        listener.onAdvertisersLoadCompleted(resultServer, resultApp);
                    }
                }
            }
        }
    }
    
    /**
     * Converts the server presentation into app Advertiser objects in the same order, and returns
     * null rather than an empty list when advs is null or empty. Only each advertiser's first link
     * is used: with links (ad_id 5, page 12) then (ad_id 9, page 30) the result gets id 5 and page
     * 12; with no links both are -1.
     */
    private List<Advertiser> generateList(AdvertisersServerPresentation advs) {
        List<Advertiser> ret = null;
        if(advs != null && advs.getAdvertisersSize() > 0) {
            int sz = advs.getAdvertisersSize();
            ret = new ArrayList<Advertiser>();
            for(int i=0; i<sz; ++i) {
                 AdvertisersServerPresentation.Advertiser el = advs.getAdvertiserAt(i);
                 int advId = -1;
                 int advPageNo = -1;
                 
                 if(el.getLinksSize() >0) {
                     AdvertisersServerPresentation.Advertiser.Link lk = el.getLinkAt(0);
                     advId = lk.getAdId();
                     advPageNo = lk.getInternalPageNo();
                 }
                 ret.add(new Advertiser(advId, el.getTitle(), advPageNo, el.getUrl(), el.getEmail(), el.getPhone() ));
            }
        }
        return ret;
    }
    
    /**
     * SAX handler that builds one AdvertisersServerPresentation. The advertisers root creates the
     * result and a top-level list, a container swaps in its own list, each advertiser collects its
     * links, and end tags attach each finished object to its parent. Elements are matched on
     * localName, and a non-numeric internal_page_no, type or ad_id makes Integer.parseInt throw
     * out of the parse, which the completion callback catches.
     */
    private class AdvertisersXMLHandler extends DefaultHandler {
        private AdvertisersServerPresentation mResult = null;
        private AdvertisersServerPresentation.Advertiser mSingle = null;
        private AdvertisersServerPresentation.Container mResContainer = null;
        
        private ArrayList<AdvertisersServerPresentation.Advertiser> mAdvertisers = null;
        private ArrayList<AdvertisersServerPresentation.Advertiser> mTopAdvertisers = null;
        private AdvertisersServerPresentation.Advertiser.Link mSingleLink = null;
        private ArrayList<AdvertisersServerPresentation.Advertiser.Link> mLinks = null;
        private int issueId;
        
        
        public AdvertisersXMLHandler( int issueId ) {
            this.issueId = issueId;
        }
        public AdvertisersServerPresentation getAdvertisers() {
            return mResult;
        }
        
        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }
        
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            if (localName.equals("advertisers")) {
                mResult = new AdvertisersServerPresentation(issueId);
                mAdvertisers = new ArrayList<AdvertisersServerPresentation.Advertiser>();
            }
            else if (localName.equals("container")) {
                // Inner objects are created from their enclosing instance, so container and
                // advertiser tags are expected inside the advertisers root and link tags inside an
                // advertiser.
                mResContainer = mResult.new Container();
                // The outer list is parked in one slot and restored at the container's end tag,
                // which covers one level of container nesting.
                mTopAdvertisers = mAdvertisers;
                mAdvertisers = new ArrayList<AdvertisersServerPresentation.Advertiser>();
                String attrName;
                String attrValue;
                int j = attributes.getLength();
                
                for (int i = 0; i < j; ++i) {
                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);
                    if (attrName.equals("title")) {
                        mResContainer.setTitle(attrValue);
                    }
                }
            }
            else if (localName.equals("advertiser")) {
                mSingle = mResult.new Advertiser();
                mLinks = new ArrayList<AdvertisersServerPresentation.Advertiser.Link>();
                String attrName;
                String attrValue;
                int j = attributes.getLength();
                for (int i = 0; i < j; ++i) {
                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);
                    if (attrName.equals("title")) {
                        mSingle.setTitle(attrValue);
                    } else if (attrName.equals("url")) {
                        mSingle.setUrl(attrValue);
                    }

                    else if (attrName.equals("phone")) {
                        mSingle.setPhone(attrValue);
                    }

                    else if (attrName.equals("email")) {
                        mSingle.setEmail(attrValue);
                    }
                }
               
            }
            else if (localName.equals("link")) {
                mSingleLink = mSingle.new Link();
                String attrName;
                String attrValue;
                int j = attributes.getLength();
                for (int i = 0; i < j; ++i) {
                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);
                    if (attrName.equals("internal_page_no")) {
                        // Numeric attributes are parsed to int, e.g. internal_page_no="12" gives
                        // page 12; other attribute names are ignored.
                        mSingleLink.setInternalPageNo(Integer.parseInt(attrValue));
                    }
                    else if (attrName.equals("url")) {
                        mSingleLink.setUrl(attrValue);
                    }
                    else if (attrName.equals("type")) {
                        mSingleLink.setType(Integer.parseInt(attrValue));
                    }
                    else if (attrName.equals("ad_id")) {
                        mSingleLink.setAdId(Integer.parseInt(attrValue));
                    }
                    else if (attrName.equals("description")) {
                        mSingleLink.setDescription(attrValue);
                    }
                }
            }  
           super.startElement(uri, localName, qName, attributes);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (localName.equals("advertisers")) {
                mResult.setAdvertisers(mAdvertisers);
                mAdvertisers = null;
            }
            else if (localName.equals("container")) {
                // The container receives the advertisers collected inside it, and the outer list
                // is restored so later advertisers land at top level again.
                mResContainer.setAdvertisers(mAdvertisers);
                mAdvertisers = mTopAdvertisers;
                mTopAdvertisers = null;
                mResult.setContainer(mResContainer);
                mResContainer = null;
            } else if(localName.equals("advertiser")) {
                mSingle.setLinks(mLinks);
                mLinks = null;
                // Appended to whichever list is current: the container's list inside a container,
                // the top-level list otherwise.
                mAdvertisers.add(mSingle);
                mSingle = null;
            } else if(localName.equals("link")) {
                mLinks.add(mSingleLink);
                mSingleLink = null;
            }
            super.endElement(uri, localName, qName);
        }

        
    }
    
    
}
