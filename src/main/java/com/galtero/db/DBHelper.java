package com.galtero.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galtero.GalteRoApplication;

/**
 * Class for work with DB;
 * 
 */
public class DBHelper {
	private DBOpenHelper mDBHelper;
	private static DBHelper mInstance = null;
	private SQLiteDatabase mWDB;
	private SQLiteDatabase mRDB;


	/**
	 * Singleton
	 * 
	 * @return DBHelper
	 */
	public static DBHelper getDBInstance() {
		if (mInstance == null) {
			mInstance = new DBHelper();
		}
		return mInstance;
	}

	/**
	 * Get opened readable DB
	 * @return SQLiteDatabase
	 */
	public SQLiteDatabase getReadableDB() {
		return mRDB;
	}

	/**
	 * Get opened writable DB
	 * @return SQLiteDatabase
	 */
	public SQLiteDatabase getWritableDB() {
		return mWDB;
	}

	/**
	 * Close DB
	 * 
	 * @return void
	 */
	public void shutdown() {
		// An SQLiteException while closing is ignored. The singleton is reset either way, so the
		// next getDBInstance opens fresh handles.
		try {
		    mRDB.close();
		    mWDB.close();
		    mDBHelper.close();
		}
		catch (SQLiteException ex) {
			//ignore this exception
		}
		mInstance = null;
	}

	/**
	 * Constructor;
	 * Opens readable and writable DB
	 */
	private DBHelper() {
		mDBHelper = new DBOpenHelper(GalteRoApplication.getInstance());
		mWDB = mDBHelper.getWritableDatabase();
		mRDB = mDBHelper.getReadableDatabase();
	}
}
