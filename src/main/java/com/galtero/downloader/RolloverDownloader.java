/*
 * Downloads an XML description of the rollovers on one page of an issue into memory and parses it
 * with a SAX handler. The handler fills RolloverLink objects supplied by the caller and inserts
 * rows into the rollover_links and sku_rollover_links tables. It also collects every image URL the
 * XML names and downloads them as one group into a per-page folder. start() registers a
 * memory-download listener and requests the XML, and the parse runs inside that listener.
 * endDocument then either reports completion at once or starts a group download whose listener
 * counts finished files down to zero. Every outcome is posted to mHandler, and handleMessage then
 * calls each registered IOnRolloverLoadedListener with loaded or failed.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.links.RolloverLink;
import com.cydador.landscapearchitectbusiness.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler.Callback lets the download callbacks post plain messages, wherever those callbacks run,
 * which handleMessage then turns into listener calls on the Handler's thread.
 */
public class RolloverDownloader implements Handler.Callback{
	
    /**
     * Receives one rollover_links row per rollover element and one sku_rollover_links row per
     * outermost sku element; the parser handler does the inserts.
     */
    private SQLiteDatabase db;
    private final String LOG_TAG = getClass().getName().toString();
    
    /**
     * Request prefix; the constructor appends the page id to it, so pageId 12 gives this prefix
     * followed by "12".
     */
    private final String rollowerRequest = GalteRoApplication.getInstance().getString(R.string.ROLLOVER_REQUEST);
    private ParallelDownloader mPd;
    /**
     * Group ids returned by ParallelDownloader for the XML request and for the image batch;
     * listeners compare callbacks against them and set them to -1 once their own group is handled.
     */
    private int loadGroupId,loadUrlId;
    private Handler mHandler;
    /**
     * Prefix for image paths: used for rollover images whose path starts with "/pub" and for every
     * SKU image, the latter together with local_path.
     */
    private final String SERVER_NAME = GalteRoApplication.getInstance().getString(R.string.PUBLISHER_WEB);
    /**
     * Set when any image of the batch fails; once true, the last completion no longer posts the
     * completed message, and nothing clears it.
     */
    private boolean error = false;
    /**
     * Message codes posted to mHandler; every message this class sends has arg1 0, and
     * handleMessage notifies listeners only for arg1 0.
     */
    public final int MSG_ROLLOVERDOWNLOADCOMPLETED = 111111;
    public final int MSG_ROLLOVERDOWNLOADFAILED = 111112;
    private int pageId,issueId;
    private String url;
    /**
     * The link being filled right now, taken from rolloverReferences at each rollover start tag
     * and written by the field end tags that follow.
     */
    private RolloverLink rolloverLink;
    private ArrayList<IOnRolloverLoadedListener> mListeners;
    /**
     * The n-th rollover element of the XML fills the n-th entry here, indexed by
     * rolloversReferencesCounter.
     */
    private ArrayList<RolloverLink> rolloverReferences;
    private int rolloversReferencesCounter;
    /**
     * Images of the current batch still outstanding: set to urls.size() when the batch starts and
     * lowered by each matching completion.
     */
    private int resourceNumber;
 
    /**
     * Must run on a thread with a Looper, because new Handler(this) binds to the current thread's
     * Looper; listener calls later arrive on that thread. Nothing is requested until start is
     * called.
     */
    public RolloverDownloader(int issueId,int pageId,SQLiteDatabase	db){
    	mPd = ParallelDownloader.getInstance();
        mHandler = new Handler(this);
        mListeners = new ArrayList<IOnRolloverLoadedListener>();
        this.pageId = pageId;        
        this.issueId = issueId;        
        this.db = db;
        url = rollowerRequest + pageId;
        rolloverReferences = new ArrayList<RolloverLink>();        
    }
    
    /**
     * The listener is registered before the XML is requested, and the method returns the request's
     * group id. Callbacks whose groupId differs from loadUrlId are ignored. The listener removes
     * itself after handling its own group and sets loadUrlId to -1, so a repeated callback for
     * that group is also ignored.
     */
    public int start(){
    	mPd.addMemoryDownloadListener(new IOnDownloadToMemoryCompleteListener() {		
    		@Override
			public void onDownloadToMemoryErrorListener(
					ParallelDownloader.DownloadMemoryInfo dmi) {
				if(loadUrlId == dmi.groupId){
					mPd.removeMemoryDownloadListener(this);
					loadUrlId = -1;
					mHandler.obtainMessage(MSG_ROLLOVERDOWNLOADFAILED, 0, 0, null).sendToTarget();
				}
			}
			
			@Override
			public void onDownloadToMemoryCompletionListener(
					ParallelDownloader.DownloadMemoryInfo dmi) {
				if(loadUrlId == dmi.groupId){
					loadUrlId = -1;
					mPd.removeMemoryDownloadListener(this);
					 // The whole XML response is held in dmi.data and parsed from memory.
					 ByteArrayInputStream is = new ByteArrayInputStream(dmi.data);
					 try {							
						 SAXParserFactory spf = SAXParserFactory.newInstance();
					     SAXParser sp;
					     
							sp = spf.newSAXParser();
						 
					     XMLReader xr = sp.getXMLReader();
					     try {
					    	 // Turning off external entities keeps the parse from loading other
					    	 // files or URLs named in DTD entity declarations.
					    	 xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					    	 xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					     } catch (SAXException e) {
					    	 // the parser does not support switching these features
					     }
					     // If the parse throws, endDocument is never reached, so no images are
					     // requested and the failure message is sent instead.
					     RolloverLinkHandler rollowerLinkHandler = new RolloverLinkHandler(issueId,pageId,db);
					     xr.setContentHandler(rollowerLinkHandler);
					     xr.parse(new InputSource(is));
					} catch (ParserConfigurationException | SAXException | IOException e) {
						mHandler.obtainMessage(MSG_ROLLOVERDOWNLOADFAILED, 0, 0, null).sendToTarget();
					} catch (Exception e) {
						mHandler.obtainMessage(MSG_ROLLOVERDOWNLOADFAILED, 0, 0, null).sendToTarget();
					}
				}
			}		
		});
    	
    	// The application's cookie string goes with the request; the returned id is the group the
    	// listener above waits for.
    	loadUrlId = mPd.downloadToMemoryWithCookies(url, null,GalteRoApplication.getInstance().getCookieString()); 
    	
    	return loadUrlId;
    }
    
    
    public void addRolloverListener(IOnRolloverLoadedListener l){
    	mListeners.add(l);
    }
    
    public void removeRolloverListener(IOnRolloverLoadedListener l){
    	mListeners.remove(l);
    }
    
    /**
     * Copying to an array lets a listener add or remove listeners during dispatch without
     * disturbing the loop. Returns null rather than an empty array when there are none, which is
     * why both dispatch methods test for null.
     */
    private IOnRolloverLoadedListener[] listCopy(ArrayList<IOnRolloverLoadedListener> l) {
        IOnRolloverLoadedListener[] aIL = null;
        int j = l.size();
        if (j > 0) {
            aIL = new IOnRolloverLoadedListener[j];
            l.toArray(aIL);
        }
        return aIL;
    }
    
    /**
     * Reached only from handleMessage, so each registered listener runs on the Handler's thread,
     * once per message and in registration order.
     */
    private void callOnRolloverLinkLoaded(){
    	Log.v(LOG_TAG," callOnRolloverLinkLoaded");
    	IOnRolloverLoadedListener[] current = listCopy(mListeners);
    	if(current != null){
    		for(int i = 0;i < current.length;i++){
    			current[i].onRolloverLinkLoaded();
    		}
    	}
    }
    
    /**
     * Same copy-then-iterate pattern as callOnRolloverLinkLoaded, for the failed outcome.
     */
    private void callOnRolloverLinkLoadFailed(){
    	IOnRolloverLoadedListener[] current = listCopy(mListeners);
    	if(current != null){
    		for(int i = 0;i < current.length;i++){
    			current[i].onRolloverLinkLoadFailed();
    		}
    	}
    }
    
    /**
     * Both codes of this class return true even when arg1 is not 0, so such messages are consumed
     * without notifying anyone; any other code returns false and is left to the Handler.
     */
    @Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch(msg.what){
		case MSG_ROLLOVERDOWNLOADCOMPLETED:
			if(msg.arg1 == 0)
				callOnRolloverLinkLoaded();
			break;
		case MSG_ROLLOVERDOWNLOADFAILED:
			if(msg.arg1 == 0)
				callOnRolloverLinkLoadFailed();
			break;
		default:
			ret = false;
			break;
		
		}
		return ret;
		
	}
    
    /**
     * Six characters other than "GGGGGG" are used as "#rrggbb". Color.parseColor throws
     * IllegalArgumentException on other non-hex text, which ends the whole parse.
     */
    private int parseCustomColor(String color){
        int colorToReturn;
        if (color.length() == 6 && !color.equals("GGGGGG")){
            colorToReturn = Color.parseColor("#" + color);
        }else if(color.equals("G") || color.equals("GGGGGG")){
            colorToReturn =  Color.parseColor("#0066ff");
        }else{
            // left-pad short hex values with zeros up to six digits
            int zeroCounter = 6 - color.length();
            // For "abc", zeroCounter is 3 and the parsed text is "#000abc"; an empty string would
            // become "#000000", though the callers never pass one.
            char[] result = new char[zeroCounter];
            Arrays.fill(result, '0');
            colorToReturn =  Color.parseColor("#" + String.valueOf(result) + color);
        }
        return colorToReturn;
    }
	
    /**
     * SAX handler for one response. It keeps rollover values in cv and SKU values in skuCv. For
     * elements both levels share, such as id, price or description, the skuElement flag picks the
     * target.
     */
    private class RolloverLinkHandler extends DefaultHandler{		
		private String local_path; 
		private int issueId,pageId;
		private SQLiteDatabase db;
		/**
		 * buff is replaced at every start tag and buffering stops at every end tag, so endElement
		 * sees the text of the innermost element; only elements without child elements yield their
		 * own text.
		 */
		private StringBuffer buff = null;	    		 
		private boolean buffering,skuElement;
		private RolloverLink.SKUElement innerSkuElement;
		/**
		 * Set at the first sku start tag of a rollover so that has_sku and setInnerSkuPresent are
		 * applied once; cleared at each rollover end tag.
		 */
		private boolean innerSkuReported;
		private ContentValues cv = new ContentValues();	 
		private ContentValues skuCv = new ContentValues(); 
		/**
		 * Download URLs gathered from the image elements; endDocument requests them as one group.
		 */
		private ArrayList<String> urls;
		/**
		 * Folder name shared by the stored file paths and the group download: "rollover" plus the
		 * page id, for example "rollover12".
		 */
		private String pathFragment;
		private int currentRolloverId;
		/**
		 * Depth of open sku elements: 1 is the outer SKU record, 2 the nested sku element whose
		 * text is the SKU code.
		 */
		private int innetSkuTagCounter = 0;
		RolloverLinkHandler(int issueId,int pageId,SQLiteDatabase db){
			skuElement = false;
			this.issueId = issueId;
			this.pageId = pageId;				
			this.db = db;
		}
		
		public void characters(char[] ch ,int start,int length){
			if(buffering){
				buff.append(ch,start,length);
			}
		}

		public void startElement(String uri,String localName,String qName,Attributes attributes)
		   throws SAXException{
			buffering = true;
			buff = new StringBuffer();
			if(localName.equals("rollovers")){
			}else if(localName.equals("rollover")){
				// Each rollover start takes the next supplied RolloverLink. Clearing cv keeps
				// values of the previous rollover out of this row.
				rolloverLink = rolloverReferences.get(rolloversReferencesCounter);
				cv.clear();
			}else if(localName.equals("footer")){
				for(int i = 0;i < attributes.getLength();i++){
					if(attributes.getLocalName(i).equals("url")){
						cv.put("footerurl", attributes.getValue(i));
					}
				}
			}else if(localName.equals("sku")){
				// sku elements can be nested; only the outermost one starts a new SKU record
				if(innetSkuTagCounter++ == 0){
					skuElement = true;
					skuCv.clear();
					Log.v(LOG_TAG,"start sku element)))))))))))))))))))))))))))");
					// The SKU record is tagged with currentRolloverId, so a rollover's id element
					// must come before its sku elements.
					innerSkuElement = new RolloverLink.SKUElement(issueId,pageId,currentRolloverId);
				}
				if(!innerSkuReported){
					Log.v(LOG_TAG,"REPORTING ABOUT SKU IN ROLLOVER");
					rolloverLink.setInnerSkuPresent(true);
					cv.put("has_sku", "true");
					innerSkuReported = true;
				}
			}
			super.startElement(uri, localName, qName, attributes);
		}
		
		public void startDocument(){
			// Resets the index so the first rollover of this document fills the first supplied
			// object.
			rolloversReferencesCounter = 0;
			urls = new ArrayList<String>();
			pathFragment = "rollover" + pageId;
		}
		public void endDocument(){
			// A response without image URLs completes at once, with no group download.
			if(urls.isEmpty()){
				mHandler.obtainMessage(MSG_ROLLOVERDOWNLOADCOMPLETED, 0, 0, null).sendToTarget();
				return;
			}
			// Registered before the group request starts; it handles only callbacks whose groupId
			// equals loadGroupId.
			mPd.addListener(new IOnDownloadCompleteListener() {

				@Override
				public void onNoSDCardListener() {
				}

				@Override
				public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
					// Only a failure in this group counts: the listener is removed and the failed
					// message is sent instead of the completed one.
					if(loadGroupId == dsi.groupId) {
						error = true;
						mPd.removeListener(this);
						loadGroupId = -1;
						mHandler.obtainMessage(MSG_ROLLOVERDOWNLOADFAILED, 0, 0, null).sendToTarget();
					}
				}

				@Override
				public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
					if(loadGroupId == dsi.groupId) { 
						// Each completion counts one URL: with three URLs, the third completion
						// brings the count to 0 and ends the batch.
						resourceNumber--;
						Log.v(LOG_TAG,"resource number = " + resourceNumber + "  this pageId :" + pageId);
						if(resourceNumber == 0){
							Log.v(LOG_TAG,"\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u00f1\u2013\u2202");
							mPd.removeListener(this);
							loadGroupId = -1;
							// error keeps a completed message from following a failed one for the
							// same batch.
							if(!error){
								mHandler.obtainMessage(MSG_ROLLOVERDOWNLOADCOMPLETED, 0, 0, null).sendToTarget();	
								Log.v(LOG_TAG,"rollover images loaded properly");
							}
						}
					}
				}});
			Log.v(LOG_TAG," list to download = " + urls);
			// The local directory argument is "/" plus pathFragment, the same folder named in the
			// stored file paths, for example "/rollover12".
			loadGroupId = mPd.downloadGroupPersistentlyWithLocal(urls,issueId,null, "/" + pathFragment);
			// The countdown starts at one per collected URL, duplicates included.
			resourceNumber = urls.size();
			
			Log.v(LOG_TAG,"urls length = " + urls.size() + "  %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
			
		}
		public void endElement(String uri,String localName,String qName)
				   throws SAXException{
			buffering = false;
			
			if(localName.equals("rollovers")){
			}else if(localName.equals("rollover")){
				// Clearing the flag lets the next rollover report its own SKUs, and the counter
				// moves on to the next supplied RolloverLink.
				innerSkuReported = false;
				rolloversReferencesCounter++;	
				// The row holds every field collected since this rollover's start tag; the
				// returned row id is not used, and an exception here does not stop the parse.
				try{
					float res = db.insert("rollover_links", null, cv);	
				}catch(Exception e){

				}
			}else if(localName.equals("id")){
				// Outside a sku this is the rollover id, kept in currentRolloverId for later SKU
				// rows; inside, it is the SKU id, stored together with that rollover id. A
				// non-numeric value throws NumberFormatException and ends the parse.
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					int id = Integer.parseInt(str);
					if(!skuElement){
						cv.put("rrollover_id", id);
						rolloverLink.setRolloverId(id);
						currentRolloverId = id;
					}else{
						Log.v(LOG_TAG,"adding sku_id __________________________");
						skuCv.put("sku_rrollover_id", currentRolloverId);
						skuCv.put("sku_rrollover_cku_id", id);
						innerSkuElement.setSkuId(id);
						Log.v(LOG_TAG,"%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					}
				}
			}else if(localName.equals("page_id")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					int page_id = Integer.parseInt(str);
					// A page_id inside a sku is ignored.
					if(!skuElement){
						cv.put("rpid", page_id);
						rolloverLink.setPageId(page_id);
					}
				}
			}else if(localName.equals("outlineColor") ){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){					
					int color = parseCustomColor(str);
					cv.put("outline_color", color);
					rolloverLink.setOutlineColor(color);
				}
			}else if(localName.equals("sticky") ){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					cv.put("sticky",str);
					rolloverLink.setSticky(str.equals("true"));
				}
			}else if(localName.equals("boxfillColor")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){					
					int color = parseCustomColor(str);
					cv.put("boxfillColor", color);
					rolloverLink.setBoxfillColor(color);
				}
			}else if(localName.equals("titleColor")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){					
					int color = parseCustomColor(str);
					cv.put("titleColor", color);
					rolloverLink.setTitleColor(color);
				}
			}else if(localName.equals("descriptionColor")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){					
					int color = parseCustomColor(str);
					cv.put("descriptionColor", color);
					rolloverLink.setDescriptionColor(color);
				}
			}else if(localName.equals("priceColor")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){					
					int color = parseCustomColor(str);
					cv.put("priceColor", color);
					rolloverLink.setPriceColor(color);
				}
			}else if(localName.equals("linksColor")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){					
					int color = parseCustomColor(str);
					cv.put("linksColor", color);
					rolloverLink.setLinksColor(color);
				}
			}else if(localName.equals("shadow") ){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					cv.put("shadow",str);
					rolloverLink.setShadowed(str.equals("true"));
				}
			}else if(localName.equals("price") ){
				String str = buff.toString().trim();
				if(str!=null && !str.equals("")){
					if(!skuElement){
						cv.put("price", str);
						rolloverLink.setPrice(str);	
					}else{
						skuCv.put("sku_price",str);
						innerSkuElement.setPrice(str);
					}
				}
			}else if(localName.equals("imageURL") ){
				// The stored path uses only the file name: the last "/"-separated segment, with
				// '?' removed and spaces turned into '+'. For "/pub/img/shoe 1.jpg" on page 12 it
				// is the external files folder plus "/rollover12/shoe+1.jpg".
				String str = buff.toString().trim();
				// the local file name is the last path segment of the URL
				StringBuffer sBuff = new StringBuffer();
            	StringTokenizer st = new StringTokenizer(str,"/");
            	while(st.hasMoreTokens()){
            		sBuff = new StringBuffer(st.nextToken());
            	}
            	for(int i = 0; i < sBuff.length();i++){
            		if(sBuff.charAt(i) == '?')
            			sBuff.deleteCharAt(i);
            	}
            	String nativeFileName = sBuff.toString();
            	nativeFileName = nativeFileName.replaceAll(" ", "+");
            	String filePathToStore = GalteRoApplication.getExternalFiles() + "/" + pathFragment +"/" + nativeFileName;				
				if(str != null && !str.equals("")){
					if(!skuElement){
						// A rollover image starting with "/pub" gets the server prefix; any other
						// value is downloaded as written.
						if(str.startsWith("/pub")){
							str = SERVER_NAME + str;
						}						
						rolloverLink.setImageUrl(filePathToStore);
						cv.put("imageURL", filePathToStore);
						urls.add(str);
					} else{
						innerSkuElement.setImageUrl(filePathToStore);
						skuCv.put("sku_imageURL",filePathToStore);
						
						// SKU images are always built from SERVER_NAME, local_path and the value,
						// so the sku's local_path element must come before its image elements.
						String urlToDownload = SERVER_NAME + local_path + str;
						Log.v(LOG_TAG,"urlToDownload = " + urlToDownload + "    image for sku");
						urls.add(urlToDownload);	

					}
				}
			} else if(localName.equals("imageURL_large")){
				String str = buff.toString().trim();

            	StringBuffer sBuff = new StringBuffer();
            	StringTokenizer st = new StringTokenizer(str,"/");
            	while(st.hasMoreTokens()){
            		sBuff = new StringBuffer(st.nextToken());
            	}
            	for(int i = 0; i < sBuff.length();i++){
            		if(sBuff.charAt(i) == '?')
            			sBuff.deleteCharAt(i);
            	}
            	String nativeFileName = sBuff.toString();
            	nativeFileName = nativeFileName.replaceAll(" ", "+");
            	String filePathToStore = GalteRoApplication.getExternalFiles() + "/" + pathFragment +"/" + nativeFileName;
				if(str != null && !str.equals("")){
					if(!skuElement){
						if(str.startsWith("/pub")){
							str = SERVER_NAME + str;

						}
						Log.v(LOG_TAG," largeImage = " + str + "   &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
						rolloverLink.setLargeImageUrl(filePathToStore);
						cv.put("large_imageURL", filePathToStore);
						urls.add(str);	
					}else{
						innerSkuElement.setLargeImageUrl(filePathToStore);
						skuCv.put("sku_large_imageURL",filePathToStore);
						
						String urlToDownload = SERVER_NAME + local_path + str;
						urls.add(urlToDownload);	
					}
				}
			}else if(localName.equals("title")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					cv.put("title", str);
					rolloverLink.setTitle(str);
				}
				
			}else if(localName.equals("description")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					if(!skuElement){
						rolloverLink.setRolloverDescription(str);
						cv.put("description", str);
					}else{
						innerSkuElement.setRolloverDescription(str);
						skuCv.put("sku_description", str);
					}
				}				
			}else if(localName.equals("description_long")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					if(!skuElement){
						cv.put("description_long", str);
						rolloverLink.setDescriptionLong(str);
					}else{
						skuCv.put("sku_description_long",str);
						innerSkuElement.setDescriptionLong(str);
					}
				}
			}else if(localName.equals("link_id")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					int link_id = Integer.parseInt(str);
					cv.put("rlink_id", link_id);
					rolloverLink.setLinkId(link_id);
				}
			}else if(localName.equals("featured")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					int featured = Integer.parseInt(str);
					if(!skuElement){
						cv.put("featured", featured);
						rolloverLink.setFeatured(featured);
					}else{
						skuCv.put("sku_featured",featured);
						innerSkuElement.setFeatured(featured);
					}
				}
			}else if(localName.equals("purchase_url")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					cv.put("purchase_url", str);
					rolloverLink.setPurchaseUrl(str);
				}
			}else if(localName.equals("jpg_width")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					float jpg_width = Float.parseFloat(str);
					cv.put("jpg_width", jpg_width);
					rolloverLink.setJpgWidth(jpg_width);
				}
			}else if(localName.equals("jpg_height")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					float jpg_height = Float.parseFloat(str);
					cv.put("jpg_height", jpg_height);
					rolloverLink.setJpgHeight(jpg_height);
				}
			}else if(localName.equals("sku_category_name")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					if(!skuElement){
						cv.put("sku_category_name", str);
						rolloverLink.setSkuCategoryName(str);
					}else{
						skuCv.put("sku_sku_category_name",str);
						innerSkuElement.setSkuCategoryName(str);
					}
					
					
				}
			}else if(localName.equals("brand_name")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					if(!skuElement){
						cv.put("brand_name", str);
						rolloverLink.setBrandName(str);
					}else{
						skuCv.put("sku_brand_name",str);
						innerSkuElement.setBrandName(str);
					}
					
				}
			}else if(localName.equals("sku_category_id")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					int sku_category_id = Integer.parseInt(str);
					if(!skuElement){
						cv.put("sku_category_id", sku_category_id);
						rolloverLink.setSkuCategoryId(sku_category_id);
					}else{
						skuCv.put("sku_sku_category_id",sku_category_id);
						innerSkuElement.setSkuCategoryId(sku_category_id);
					}
				}
			}else if(localName.equals("brand_id")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					int brand_id = Integer.parseInt(str);
					if(!skuElement){
						cv.put("brand_id", brand_id);
						rolloverLink.setBrandId(brand_id);
					}else{
						skuCv.put("sku_brand_id",brand_id);
						innerSkuElement.setBrandId(brand_id);
					}
					
				}
			}else if(localName.equals("footer")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					cv.put("footer", str);
					rolloverLink.setFooter(str);
				}
			}else if(localName.equals("wishlist")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					cv.put("wishlist", str);
					rolloverLink.setWishlist(str);
				}
			}else if(localName.equals("local_path")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					local_path = str;
					
					skuCv.put("sku_local_path",str);
					innerSkuElement.setLocalPath(str);
				}
			}else if(localName.equals("skuUrl")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					skuCv.put("sku_url",str);
					innerSkuElement.setSkuUrl(str);					
				}
			}else if(localName.equals("name")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					skuCv.put("sku_name",str);
					innerSkuElement.setName(str);
				}
			}else if(localName.equals("currency")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					skuCv.put("sku_currency",str);
					innerSkuElement.setCurrency(str);
				}
			}else if(localName.equals("price_desc")){
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					skuCv.put("sku_price_desc",str);
					innerSkuElement.setPriceDesc(str);
				}
			}else if(localName.equals("old_id")){
				Log.v(LOG_TAG,"localName.equals(old_id)");
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					int old_id = Integer.parseInt(str);
					skuCv.put("sku_old_id",old_id);
					innerSkuElement.setOldId(old_id);
				}
			}else if(localName.equals("unit_type")){
				Log.v(LOG_TAG,"localName.equals(unit_type)");
				String str = buff.toString().trim();
				if(str != null && !str.equals("")){
					int unit_type = Integer.parseInt(str);
					skuCv.put("sku_unit_type", unit_type);
					innerSkuElement.setUnitType(unit_type);
				}
			}else if(localName.equals("sku")){
				// closing the outermost sku stores the record; a nested sku carries the sku code
				if(--innetSkuTagCounter == 0){
					float res = 0;
					Log.v(LOG_TAG,"skuCv before inserting __ = " + skuCv.toString() + "      ??????????????????????? + ");
					try{
						// SKU rows are inserted when their sku closes, so they reach the database
						// before their rollover's row, which waits for the rollover end tag. A
						// failed insert is logged, and the SKU is still added to the link.
						res = db.insert("sku_rollover_links", null, skuCv);	
					}catch(Throwable e){
						Log.e(LOG_TAG,"Error inserting link into scuRolloversDatabase; issueId " + issueId + "  pageId " + pageId + "?????!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!????");
						e.printStackTrace();
					}
					Log.v(LOG_TAG,"trup into trup4");
					rolloverLink.addSkuElement(innerSkuElement);
					Log.v(LOG_TAG,"end sku element))))))))))))))))))))))))))) with inserting result = " + res);
					// Later elements of this rollover go back to cv and rolloverLink.
					skuElement = false;
				}else{
					String str = buff.toString().trim();
					if(str != null && !str.equals("")){
						skuCv.put("sku_sku",str);
						innerSkuElement.setSku(str);
					}
				}
			}			
			
			
			super.endElement(uri, localName, qName);
		}
	}


	/**
	 * Append order matters: the first object appended is the one the first rollover element fills.
	 * One object is needed per rollover element, added before the XML is parsed.
	 */
	public void setRolloverToFillWithData(RolloverLink rolloverLinkToFill) {
		rolloverReferences.add(rolloverLinkToFill);
	}  
}
