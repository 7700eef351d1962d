/*
 * Parses an orientations XML response with SAX and stores which issue ids act as the portrait and
 * landscape variants of one issue. Each orientation element records its name and issue_id in a map
 * that is seeded with zero for both orientations. When the closing orientations tag arrives, both
 * ids are copied out and written into the matching issuelist row. The getters return those ids
 * only after that tag has been handled.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Xml parser class for downloading of latest magazine issues orientation info.
 *
 */
public class IssueOrientationHandler extends DefaultHandler{
	/**
	 * Maps an orientation name to its issue id; a later orientation element with the same name
	 * overwrites the earlier value.
	 */
	private HashMap<String, Integer> results;
	private ContentValues cv;
	private SQLiteDatabase db;
	private int magazineId, issueId, landscapeIssueId, portraitIssueId;
	/**
	 * Constructor
	 * @param magazineId - magazine's id.
	 * @param issueId - issue's id.
	 * @param db - database.
	 */
	public IssueOrientationHandler(int magazineId, int issueId, SQLiteDatabase db){
		this.db = db;
		this.magazineId = magazineId;
		this.issueId = issueId;
		results = new HashMap<String, Integer>();
		cv = new ContentValues();
		
		landscapeIssueId = 0; 
		portraitIssueId = 0;
		
		// Seeding both keys makes 0 the stored id for any orientation that the document never
		// names.
		results.put("landscape", 0);
		results.put("portrait", 0);
	}
	
	/**
	 * DefaultHandler.endElement implementation.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("orientations")){
			if (results.containsKey("portrait")) {
				portraitIssueId = results.get("portrait");
			}
			if (results.containsKey("landscape")) {
				landscapeIssueId = results.get("landscape");
			}
			// update record
			cv.put("pIssueId", portraitIssueId);
			cv.put("altIssueId", landscapeIssueId);
			
			// Only the row whose mid and issue_id equal the constructor values is updated; for
			// example, a lone <orientation name="portrait" issue_id="42"/> yields pIssueId 42 and
			// altIssueId 0.
			db.update("issuelist", cv, "mid=" + magazineId + 
					" AND issue_id=" + issueId, null);
		} else if (localName.equals("orientation")){
			
		}
	}
	
	/**
	 * DefaultHandler.startElement implementation
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equals("orientations")){
			cv.clear();
		} else if (localName.equals("orientation")){
			String name = attributes.getValue("name");
			int curIssueId = Integer.parseInt(attributes.getValue("issue_id"));
			// Names other than portrait and landscape are stored here but never read back.
			results.put(name, curIssueId);
		}
	}
	
	public int getPortraitIssueId(){
		return portraitIssueId;
	}
	
	public int getLandscapeIssueId(){
		return landscapeIssueId;
	}
}
