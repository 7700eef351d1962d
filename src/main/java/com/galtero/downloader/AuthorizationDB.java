/*
 * Stores and reads rows of the auth table, one row per issueid, each holding a login, password,
 * coupon id, free-access flag and the magazine id it was written for. Magazine-wide credentials
 * sit under the reserved issueid CURRENT_MAGAZINE_AUTHDATA, and per-issue rows use the real issue
 * id. The fill methods replace a row by deleting and then inserting in one transaction. The check
 * methods return null unless exactly one row matches, and otherwise wrap the values in
 * AuthorizationData.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtero.GalteRoApplication;

public class AuthorizationDB {
    /**
     * Reserved issueid value that holds magazine-wide credentials rather than a real issue.
     */
    public static final int CURRENT_MAGAZINE_AUTHDATA = 111;
    private static String LOG_TAG = " AuthDB ";

    /**
     * Selects the row by the reserved id alone, so the magazineId argument does not change the
     * result; the returned issueId is always the reserved value.
     */
    public static AuthorizationData checkAuthDBForMagazineAuthData(int magazineId) {
        AuthorizationData ret = new AuthorizationData();
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper()
                .getReadableDB();
        Cursor cc = db.query("auth", new String[] {
                "login", "password", "couponid", "isfree"
        }, "issueid=" + CURRENT_MAGAZINE_AUTHDATA, null, null, null, null);
        Log.v(LOG_TAG, " cc count = " + cc.getCount());

        if (cc.getCount() == 1) {
            cc.moveToFirst();
            ret.login = cc.getString(0);
            ret.password = cc.getString(1);
            ret.couponId = cc.getString(2);
            ret.issueId = CURRENT_MAGAZINE_AUTHDATA;
            int iaf = cc.getInt(3);
            // Any nonzero isfree value counts as free access.
            ret.isAccessFree = iaf == 0 ? false : true;
            Log.v(LOG_TAG, " ret login = " + ret.login);
        } else {
            ret = null;
        }
        cc.close();
        return ret;
    }

    /**
     * The returned issueId is read from magazineid_forauth, so getIssueId gives the magazine id
     * stored with the row rather than the issueId argument; magazineId plays no part in the query.
     */
    public static AuthorizationData checkAuthDB(int magazineId, int issueId) {
        AuthorizationData ret = new AuthorizationData();
        SQLiteDatabase db = GalteRoApplication
                .getInstance().getDatabaseHelper().getReadableDB();
        Cursor cc = db.query("auth", new String[] {
                "login", "password", "couponid", "isfree", "magazineid_forauth"
        }, "issueid=" + issueId, null, null, null, null);
        if (cc.getCount() == 1) {
            cc.moveToFirst();
            ret.login = cc.getString(0);
            ret.password = cc.getString(1);
            ret.couponId = cc.getString(2);
            ret.issueId = cc.getInt(4);
            int iaf = cc.getInt(3);
            ret.isAccessFree = iaf == 0 ? false : true;
        } else {
            ret = null;
        }
        cc.close();
        return ret;
    }

    /**
     * Writes a row that requires authorization (isfree 0) with the given credentials, replacing
     * any existing row for the issue.
     */
    public static void fillAuthDB(int magazineId, int issueId, String login, String password,
            String coupon) {
        Log.v(LOG_TAG, "   fillAuthDB full");
        SQLiteDatabase db = GalteRoApplication
                .getInstance().getDatabaseHelper().getWritableDB();
        ContentValues cv = new ContentValues();
        db.beginTransaction();
        // Replacing keeps the single-row rule, for the reserved id too.
        db.delete("auth", "issueid=" + issueId, null);
        cv.put("magazineid_forauth", magazineId);
        cv.put("issueid", issueId);
        cv.put("login", login);
        cv.put("password", password);
        cv.put("couponid", coupon);
        cv.put("isfree", 0);
        db.insert("auth", null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same replacement as fillAuthDB but under the reserved id, so there is one set of
     * magazine-wide credentials at a time.
     */
    public static void fillAuthDBWithMagazineAuthData(int magazineId, String login, String password,
            String coupon) {
        Log.v(LOG_TAG, "   fillAuthDB for magazine");
        SQLiteDatabase db = GalteRoApplication
                .getInstance().getDatabaseHelper().getWritableDB();
        ContentValues cv = new ContentValues();
        db.beginTransaction();
        db.delete("auth", "issueid=" + AuthorizationDB.CURRENT_MAGAZINE_AUTHDATA, null);
        cv.put("magazineid_forauth", magazineId);
        cv.put("issueid", AuthorizationDB.CURRENT_MAGAZINE_AUTHDATA);
        cv.put("login", login);
        cv.put("password", password);
        cv.put("couponid", coupon);
        cv.put("isfree", 0);
        db.insert("auth", null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.v(LOG_TAG, " Filling full issue database");
    }

    /**
     * Marks an issue as free, with empty credentials and isfree 1, so isAuthorizationRequired
     * returns false for it.
     */
    public static void fillAuthDB(int magazineId, int issueId) {
        Log.v(LOG_TAG, "   fillAuthDB simple");
        SQLiteDatabase db = GalteRoApplication
                .getInstance().getDatabaseHelper().getWritableDB();
        ContentValues cv = new ContentValues();
        db.beginTransaction();
        db.delete("auth", "issueid=" + issueId, null);
        cv.put("magazineid_forauth", magazineId);
        cv.put("issueid", issueId);
        cv.put("login", "");
        cv.put("password", "");
        cv.put("couponid", "");
        cv.put("isfree", 1);
        db.insert("auth", null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes outside a transaction; when no row matches, the table is unchanged.
     */
    public static void clearAuthDB(int issueId) {
        SQLiteDatabase db = GalteRoApplication
                .getInstance().getDatabaseHelper().getWritableDB();
        db.delete("auth", "issueid=" + issueId, null);
    }

    /**
     * Fields are written directly by AuthorizationDB through nested-class access, since there are
     * no setters.
     */
    public static class AuthorizationData {
        private String login;
        private String password;
        private String couponId;
        private int issueId;
        private boolean isAccessFree = false;

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }

        public String getCouponId() {
            return couponId;
        }

        public int getIssueId() {
            return issueId;
        }

        /**
         * Inverse of the stored isfree flag; a fresh instance defaults to requiring authorization.
         */
        public boolean isAuthorizationRequired() {
            return !isAccessFree;
        }
    }
}
