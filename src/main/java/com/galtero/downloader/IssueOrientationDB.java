/*
 * Static lookups in the issuelist table that relate an issue to its portrait and landscape
 * variants. All three methods read stored ids by the same rule: a negative value stands for its
 * absolute value, and zero means the queried issue itself. getIssueIdByOrientation and
 * getMainIssueId accept a match on issue_id or on altIssueId stored positive or negated.
 */
package com.galtero.downloader;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.galtero.GalteRoApplication;
import com.galtero.helper.DisplayHelper;

public class IssueOrientationDB {
	public static Pair<Integer, Integer> getDualIssueInfo(int issueId) {
		SQLiteDatabase mDB = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Pair<Integer,Integer> ret = null;
		Cursor cc = mDB.query("issuelist",
				new String[]{"pIssueId", "altIssueId"},
				"issue_id="+issueId,
				null, null, null, null);
		// A pair is built only when exactly one row matches; otherwise null is returned. For
		// example, issue 7 with pIssueId -12 and altIssueId 0 gives the pair (12, 7).
		if(cc.getCount()==1) {
			cc.moveToFirst();
			int ppid = cc.getInt(0); // portrait issue id
			int plid = cc.getInt(1); // landscape issue id
			if(ppid==0)
				ppid = issueId;
			else if(ppid<0)
				ppid = -ppid;
			if(plid==0)
				plid = issueId;
			else if(plid<0)
				plid = -plid;

			ret = new Pair<Integer, Integer>(ppid, plid);			
		}
		cc.close();
		return ret;
	}

	public static int getIssueIdByOrientation(int issueId, Activity activity) {
		int ret = issueId;
		DisplayHelper dh = DisplayHelper.getInstance();
		SQLiteDatabase mDB = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = mDB.query("issuelist",
				new String[]{"issue_id", "altIssueId"},
				"issue_id="+issueId+" OR altIssueId="+issueId+" OR altIssueId="+(-issueId),
				null, null, null, null);
		boolean isPortrait;
		dh.init(activity); 
		// Orientation comes from the display size. Height greater than width counts as portrait,
		// so a square display counts as landscape. Portrait then takes issue_id and landscape
		// takes altIssueId.
		if(dh.getDisplayHeight() > dh.getDisplayWidth())
			isPortrait = true;
		else 
			isPortrait = false;

		// With several matching rows only the first is read, and with none the given id is
		// returned unchanged.
		cc.moveToFirst();
		if(cc.getCount()>0) {
			int ppid = cc.getInt(0); // portrait issue id
			int plid = cc.getInt(1); // landscape issue id
			ret = isPortrait?ppid:plid;
			if(ret < 0)
				ret = -ret;
			else if(ret==0)
				ret = issueId;
		}
		cc.close();
		return ret;
	}

	public static int getMainIssueId(int issueId) {
		int ret = issueId;
		SQLiteDatabase mDB = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = mDB.query("issuelist",
				new String[]{"issue_id"},
				"issue_id="+issueId+" OR altIssueId="+issueId+" OR altIssueId="+(-issueId),
				null, null, null, null);
		cc.moveToFirst();
		if(cc.getCount()>0) {
			// For example, querying issue 30 stored as altIssueId -30 in the row with issue_id 25
			// returns 25.
			int ppid = cc.getInt(0); // main issue id
			ret = ppid;
			if(ret < 0)
				ret = -ret;
			else if(ret==0)
				ret = issueId;
		}
		cc.close();
		return ret;
	}

	
}
