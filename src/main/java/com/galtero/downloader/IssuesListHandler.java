/*
 * Parses a magazine's issue archive XML with SAX, writing rows to SQLite while building an
 * in-memory IssueList. The archive element creates the result and its item list and inserts one
 * issuelistheader row. Each issue element becomes an IssueListItem and one issuelist row, and its
 * closing tag appends the item to the list. Both inserts share one ContentValues, which is created
 * in startDocument and cleared before each row. After parsing, getIssueList turns the collected
 * items into an array on the result.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.origin.IssueList;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Xml parser class for downloading of latest magazine issues list.
 *
 */
class IssuesListHandler extends DefaultHandler {
    // =========================================================================
    // Fields
    // =========================================================================
	private final String LOG_TAG = getClass().getName().toString();
	/**
	 * Holds the item built from the most recent opening issue tag; endElement appends it to
	 * mResultList.
	 */
	private IssueList.IssueListItem mCurIssue = null;
	private ArrayList<IssueList.IssueListItem> mResultList = null;
	private IssueList mResult = null;
	/**
	 * Reused for every inserted row; it is created in startDocument, so that callback has to come
	 * before any element.
	 */
	private ContentValues cv;
	private SQLiteDatabase db;
	private int magazineId = -1;
	
    // =========================================================================
    // Constructor
    // =========================================================================

	/**
	 * Constructor
	 * @param magazineId - magazine's id.
	 * @param db - database
	 */
    public IssuesListHandler(int magazineId, SQLiteDatabase db) {
    	this.db = db;
    	this.magazineId = magazineId;
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    public IssueList getIssueList() {
        // Relies on an archive element having been parsed, since that is where mResult and
        // mResultList are created. An empty list gives a null mItems rather than a zero-length
        // array.
        int rlSize = this.mResultList.size();
        if (rlSize > 0) {
        	mResult.mItems = new IssueList.IssueListItem[rlSize];
        	mResultList.toArray(mResult.mItems);
        } else {
        	mResult.mItems = null;
        }
        return mResult;
    }

    // =========================================================================
    // Methods - overrides
    // =========================================================================

    @Override
    public void startDocument() throws SAXException {
    	super.startDocument();
    	cv = new ContentValues();
    }

    /** Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
    	if (localName.equals("archive")) {
    		mResult = new IssueList(magazineId);
    		mResultList = new ArrayList<IssueList.IssueListItem>();
    		int attributeCount = attributes.getLength();
    		// Clearing drops columns left over from the previous row. The defaults below are
    		// written first, so any attribute that is present overwrites them.
    		cv.clear();
    		// push magazine's id
    		cv.put("mid", this.magazineId);
    		// init default values
    		cv.put("reportGeo", 0);
  			cv.put("rightToLeft", 0);
    		// process tag attributes
    		for(int i = 0; i < attributeCount; i++){
    			String attrName = attributes.getLocalName(i);
    			String attrVal = attributes.getValue(i);
    			if (attrName.equals("rightToLeft")){
    				// Boolean.parseBoolean gives true only for "true", ignoring case, so any other
    				// value such as "1" is stored as 0.
    				mResult.mRightToLeft = Boolean.parseBoolean(attrVal);
    				cv.put("rightToLeft", mResult.mRightToLeft? 1 : 0);
    			} else if (attrName.equals("news_icon")){
    				mResult.mNewsIcon = attrVal;
    				cv.put("news_icon", mResult.mNewsIcon);
    			} else if (attrName.equals("news_url")){
    				mResult.mNewsUrl = attrVal;
    				cv.put("news_url", mResult.mNewsUrl);
    			} else if (attrName.equals("news")){
    				mResult.mNews = attrVal;
    				cv.put("news", mResult.mNews);
    			} else if (attrName.equals("name")){
    				mResult.mName = attrVal;
    				cv.put("name", mResult.mName);
    			} else if (attrName.equals("iphone_url")){
    				mResult.mURLIPhone = attrVal;
    				cv.put("iphone_url", mResult.mURLIPhone);
    			} else if (attrName.equals("ipad_url")){
    				mResult.mURLIPad = attrVal;
    				cv.put("ipad_url", mResult.mURLIPad);
    			} else if (attrName.equals("iphone_apple_identifier")){
    				mResult.mIPhoneAppleIdentifier = attrVal;
    				cv.put("iphone_apple_identifier", mResult.mIPhoneAppleIdentifier);
    			} else if (attrName.equals("ipad_apple_identifier")){
    				mResult.mIPadAppleIdentifier = attrVal;
    				cv.put("ipad_apple_identifier", mResult.mIPadAppleIdentifier);
    			} else if (attrName.equals("printerid")){
    				// A non-numeric value makes Integer.parseInt throw NumberFormatException out
    				// of this callback, which stops the parse.
    				mResult.mPrinterId = Integer.parseInt(attrVal);
    				cv.put("printerid", mResult.mPrinterId);
    			} else if (attrName.equals("publisherid")){
    				mResult.mPublisherId = Integer.parseInt(attrVal);
    				cv.put("publisherid", mResult.mPublisherId);
    			} else if (attrName.equals("reportGeo")){
    				mResult.mReportGeo = Boolean.parseBoolean(attrVal);
    				cv.put("reportGeo", mResult.mReportGeo? 1 : 0);
    			}
    		}
    		// SQLiteDatabase.insert returns -1 on failure; the failure is only logged, and parsing
    		// carries on with the in-memory result still being filled.
    		if (db.insert("issuelistheader", null, cv) < 0){
    			Log.e("IssuesListHandler", "Can't insert 'issue list header' table row");
    		}
    	} else if (localName.equals("issue")) {
    		mCurIssue = new IssueList.IssueListItem();
    		int attributeCount = attributes.getLength();
    		// Issue rows default to not deleted, active and left-to-right unless the tag overrides
    		// them; attributes not named in the loop below are ignored.
    		cv.clear();
    		// push magazine's id
    		cv.put("mid", this.magazineId);
    		// init default values
    		cv.put("deleted", 0);
  			cv.put("active", 1);
  			cv.put("rightToLeft", 0);
    		// process tag attributes
    		for(int i = 0; i < attributeCount; i++){
    			String attrName = attributes.getLocalName(i);
    			String attrVal = attributes.getValue(i);
    			if (attrName.equals("rightToLeft")){
    				mCurIssue.mRightToLeft = Boolean.parseBoolean(attrVal);
    				cv.put("rightToLeft", mCurIssue.mRightToLeft? 1 : 0);
    			} else if (attrName.equals("issue_id") || attrName.equals("issueid")) {
    				mCurIssue.mIssueId = Integer.parseInt(attrVal);
    				cv.put("issue_id", mCurIssue.mIssueId);
    			} else if (attrName.equals("order_index")){
    				mCurIssue.mOrderIndex = Integer.parseInt(attrVal);
    				cv.put("order_index", mCurIssue.mOrderIndex);
    			} else if (attrName.equals("issue_name")){
    				mCurIssue.mIssueName = attrVal;
    				cv.put("issue_name", mCurIssue.mIssueName);
    			} else if (attrName.equals("img")){
    				mCurIssue.mImg = attrVal;
    				cv.put("img", mCurIssue.mImg);
    			} else if (attrName.equals("img_320")){
    				mCurIssue.mImg320 = attrVal;
    				cv.put("img_320", mCurIssue.mImg320);
    			} else if (attrName.equals("url")){
    				mCurIssue.mUrl = attrVal;
    				cv.put("url", mCurIssue.mUrl);
    			} else if (attrName.equals("pub_url")){
    				mCurIssue.mPubUrl = attrVal;
    				cv.put("pub_url", mCurIssue.mPubUrl);
    			} else if (attrName.equals("email")){
    				mCurIssue.mEmail = attrVal;
    				cv.put("email", mCurIssue.mEmail);
    			} else if (attrName.equals("deleted")){
    				mCurIssue.mDeleted = Integer.parseInt(attrVal);
    				cv.put("deleted", mCurIssue.mDeleted);
    			} else if (attrName.equals("active")){
    				mCurIssue.mActive = Integer.parseInt(attrVal);
    				cv.put("active", mCurIssue.mActive);
    			} else if (attrName.equals("description")){
    				mCurIssue.mDescription = attrVal;
    				cv.put("description", mCurIssue.mDescription);
    			} else if (attrName.equals("issue_code")){
    				mCurIssue.mIssueCode = attrVal;
    				cv.put("issue_code", mCurIssue.mIssueCode);
    			}
    		}
    		// One row is inserted per opening issue tag, using the columns collected from that
    		// tag's attributes.
    		if (db.insert("issuelist", null, cv) < 0){
    			Log.e("IssuesListHandler", "Can't insert 'issue list' table row");
    		}
    	}
    	super.startElement(uri, localName, qName, attributes);
    }

    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
    	if (localName.equals("issue")){
    		// Items are appended in document order, and getIssueList returns them in that same
    		// order.
    		mResultList.add(mCurIssue);
		}
    	super.endElement(uri, localName, qName);
    }
}
