/*
 * Loads one magazine's issue list from two SQLite tables: issuelistheader supplies the
 * magazine-wide fields, and issuelist supplies one IssueListItem per issue. loadFromTable reads
 * the header first and, when no header row exists for the magazine id, returns null without
 * running the issue query. Fields are public and filled directly from cursor columns, with integer
 * flags turned into booleans when nonzero.
 */
package com.galtero.origin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;

import java.util.ArrayList;

public class IssueList {
	/**
	 * One issue row; the constructor's defaults (id -1, order -1, active, not deleted,
	 * left-to-right) remain for any field not read from the table.
	 */
	public static class IssueListItem {
		public String mIssueName;
		public String mImg;
		public String mImg320;
		public String mUrl;
		public String mPubUrl;
		public String mEmail;
		public String mIssueCode;
		public String mDescription; 
		public int mIssueId;
		public int mPortraitIssueId;
		public int mLandscapeIssueId;
		public int mOrderIndex;
		public int mDeleted;
		public int mActive;
		public boolean mRightToLeft;
		public IssueListItem() {
			mIssueId = -1;
			mPortraitIssueId = 0;
			mLandscapeIssueId = 0;
			mOrderIndex = -1;
			mDeleted = 0;
			mActive = 1;
			mRightToLeft = false;
		}
	}
	public boolean mRightToLeft;
	public String mName;
	public String mURLIPhone;
	public String mURLIPad;
	public String mIPhoneAppleIdentifier;
	public String mIPadAppleIdentifier;
	public String mNews;
	public String mNewsIcon;
	public String mNewsUrl;
	public int mMagazineId;
	public int mPrinterId;
	public int mPublisherId;
	public boolean mReportGeo;
	public IssueListItem[] mItems;
	
	/**
	 * Sets only the magazine id; every other field keeps its default until loadFromTable fills it.
	 */
	public IssueList(int magazineId) {
		mRightToLeft = false;
		mMagazineId = -1;
		mPrinterId = -1;
		mPublisherId = -1;
		mReportGeo = false;
		mItems = null;
		mMagazineId = magazineId;
	}
	
	public static IssueList loadFromTable(int magazineId) {
		IssueList ret = null;

		ArrayList<IssueListItem> items = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		// If several header rows match the magazine id, only the first is read.
		Cursor c = db.query("issuelistheader", 
				new String[] {"name", "iphone_url", "ipad_url", "rightToLeft", "iphone_apple_identifier", "ipad_apple_identifier", "printerid", "publisherid", "reportGeo", "news_icon", "news_url", "news"}, 
				"mid=" + magazineId, 
				null, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			ret = new IssueList(magazineId);
			ret.mName = c.getString(0);
			ret.mURLIPhone = c.getString(1);
			ret.mURLIPad = c.getString(2);
			ret.mRightToLeft = c.getInt(3) != 0;
			ret.mIPhoneAppleIdentifier = c.getString(4);
			ret.mIPadAppleIdentifier = c.getString(5);
			ret.mPrinterId = c.getInt(6);
			ret.mPublisherId = c.getInt(7);
			ret.mReportGeo = c.getInt(8) != 0;
			ret.mNewsIcon = c.getString(9);
			ret.mNewsUrl = c.getString(10);
			ret.mNews = c.getString(11);
		}
		c.close();
		
		if (ret != null) {
			// Items are ordered by order_index, so mItems keeps that order; e.g. rows stored with
			// indexes 3, 1, 2 come out as 1, 2, 3.
			c = db.query("issuelist", 
					new String[] {"issue_name", "img", "img_320", "url", "issue_id", "order_index", "deleted", "active", "rightToLeft", "pub_url", "email", "description", "issue_code", "pIssueId", "altIssueId"}, 
					"mid=" + magazineId, 
					null, null, null, "order_index");
			c.moveToFirst();
			if (c.getCount() > 0) {
				items = new ArrayList<IssueListItem>(c.getCount());
				do {
					IssueListItem item = new IssueListItem();
					item.mIssueName = c.getString(0);
					item.mImg = c.getString(1);
					item.mImg320 = c.getString(2);
					item.mUrl = c.getString(3);
					// Column indexes follow the projection array above: index 4 is issue_id, and
					// 13 is pIssueId, stored as mPortraitIssueId.
					item.mIssueId = c.getInt(4);
					item.mOrderIndex = c.getInt(5);
					item.mDeleted = c.getInt(6);
					item.mActive = c.getInt(7);
					item.mRightToLeft = c.getInt(8) != 0;
					item.mPubUrl = c.getString(9);
					item.mEmail = c.getString(10);
					item.mDescription = c.getString(11);
					item.mIssueCode = c.getString(12);
					item.mPortraitIssueId = c.getInt(13);
					item.mLandscapeIssueId = c.getInt(14);
					items.add(item);
				} while (c.moveToNext());
			}
			c.close();
			ret.mItems = new IssueListItem[c.getCount()];
			if (items != null)
				items.toArray(ret.mItems);
		}
		
		return ret;
	}
}
