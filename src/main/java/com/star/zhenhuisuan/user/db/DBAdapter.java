/*
 * Opens the app's SQLite file through a helper whose create and upgrade hooks do nothing, so the
 * tables must already exist in that file. It also offers thin query, insert, delete and raw-SQL
 * helpers over that database. Callers build it, call open before anything else (mDb stays null
 * until then) and call close when done; DBUtil follows this open-query-close pattern on every
 * call. SQL is built by string concatenation, and execQuery and FetchAllData return null instead
 * of throwing when SQLite fails.
 */
package com.star.zhenhuisuan.user.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.star.zhenhuisuan.user.common.Utils;

public class DBAdapter {

	private SQLiteDatabase mDb;
	private static final String DB_PRIMARY_KEY = "id";
	private static final int DB_VERSION = 1;
	private DBHelper mDbHelper;
	private final Context mCtx;

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(final Context context) {
			super(context, Utils.DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {

		}
	}

	public DBAdapter(final Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Returns this so construction and opening can be chained.
	 */
	public DBAdapter open() {
		mDbHelper = new DBHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public SQLiteDatabase getDB() {
		return mDb;
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor FetchAllData(final String tblName) {
		Cursor cursor = null;
		String strQuery = "SELECT * FROM " + tblName;
		try {
			cursor = mDb.rawQuery(strQuery, null);
		} catch (Exception e) {

		}
		return cursor;
	}

	public Cursor FetchRequiredData(final String tblName, final String[] fields) {
		String strQuery = "";
		// Joins the columns and leaves a trailing comma that the next step trims: {"a","b"} gives
		// "a,b," and then "SELECT a,b FROM t". An empty array makes substring throw.
		for (int i = 0; i < fields.length; i++) {
			strQuery += fields[i] + ",";
		}
		strQuery = strQuery.substring(0, strQuery.length() - 1);
		strQuery = "SELECT " + strQuery + " FROM " + tblName;

		return mDb.rawQuery(strQuery, null);
	}

	public long InsertRecord(final String tblName, final String fieldName,
			final String value) {
		ContentValues cv = new ContentValues();
		cv.put(fieldName, value);
		return mDb.insert(tblName, null, cv);
	}

	/**
	 * True only when at least one row whose id column equals rowID was removed.
	 */
	public boolean DeleteRecord(final String tblName, final int rowID) {
		return mDb.delete(tblName, DB_PRIMARY_KEY + "="
				+ Integer.toString(rowID), null) > 0;
	}

	public Cursor execQuery(final String strQuery) {
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(strQuery, null);
		} catch (Exception e) {

		}
		return cursor;
	}

	/**
	 * Failures are logged and swallowed, so callers cannot tell whether the statement ran.
	 */
	public void execRawQuery(final String strQuery) {
		try {
			mDb.execSQL(strQuery);
		} catch (Exception e) {
			Log.w("sampleapp", e.toString());
		}
	}

}
