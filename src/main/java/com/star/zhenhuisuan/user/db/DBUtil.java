/*
 * Static helpers that each open a fresh DBAdapter, run one statement on tb_area or tb_search_key,
 * and close it again, so no connection outlives a call. Reads turn each cursor row into a data
 * object and keep only those whose isOk flag is set. Search history is stored per searchType.
 * Adding a key first deletes any matching row, so a key appears at most once per type.
 */
package com.star.zhenhuisuan.user.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.star.zhenhuisuan.user.data.ChengshiInfo;
import com.star.zhenhuisuan.user.data.SearchInfo;

import java.util.ArrayList;

public class DBUtil {

	/**
	 * Returns the tb_area rows whose parentIdx equals strParentIdx. The list is empty when nothing
	 * matches or when the query fails, because execQuery yields null on error.
	 */
	public static ArrayList<ChengshiInfo> readChengShiList(
			final Context mContext, final String strParentIdx) {
		ArrayList<ChengshiInfo> arrChengshi = new ArrayList<ChengshiInfo>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();

		String sqlstr = "SELECT * FROM tb_area"
				+ " where parentIdx='" + strParentIdx + "'";

		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				ChengshiInfo info = new ChengshiInfo(cursor);
				if (info.isOk) {
					arrChengshi.add(info);
				}
			}
			cursor.close();
		} else {
			if (cursor != null)
				cursor.close();

		}

		dbAdapter.close();

		return arrChengshi;
	}

	public static ArrayList<SearchInfo> readSearchHistory(
			final Context mContext, final int searchType) {
		ArrayList<SearchInfo> arrList = new ArrayList<SearchInfo>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();

		// Newest entries come first because the rows are sorted by idx in descending order.
		String sqlstr = "SELECT * FROM tb_search_key"
				+ " WHERE searchType = '" + searchType + "' ORDER BY "
				+ "idx" + " DESC ";

		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				SearchInfo info = new SearchInfo(cursor);
				if (info.isOk) {
					arrList.add(info);
				}
			}
			cursor.close();
		} else {
			if (cursor != null)
				cursor.close();
		}

		dbAdapter.close();

		return arrList;
	}

	public static void deleteSearchHistory(final Context mContext,
			final int searchType) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();

		String sqlstr = "DELETE FROM tb_search_key"
				+ " WHERE searchType='" + searchType + "'";

		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}

	public static void addSearchKey(final Context mContext,
			final String searchKey, final int searchType) {
		// Null or empty keys return at once, before the database is opened.
		if (searchKey == null || searchKey.length() < 1) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();

		// search key is user input, so it is bound as an argument
		dbAdapter.getDB().delete("tb_search_key",
				"searchType=? AND searchKey = ?",
				new String[] { String.valueOf(searchType), searchKey });

		// Runs after the delete above, so a repeated key is replaced by a new row rather than
		// stored twice.
		SQLiteStatement stmt = dbAdapter.getDB().compileStatement(
				"INSERT INTO tb_search_key"
						+ " (searchKey,searchType) values (?,?)");
		stmt.bindString(1, searchKey);
		stmt.bindLong(2, searchType);

		stmt.execute();
		stmt.close();

		dbAdapter.close();
	}
}
