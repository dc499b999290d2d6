/*
 * Holds a search term built either from a database row or from a fastjson object. Each constructor
 * fills a different subset of fields: searchType is set only from the cursor and CallNum only from
 * JSON.
 */
package com.star.zhenhuisuan.user.data;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class SearchInfo implements Serializable{
  public String Id = "";
  public String SearchWord = "";
  public String searchType = "";
  public String CallNum = "";
  public boolean isOk = true;
  public SearchInfo(){
  }
  /**
   * The cursor must already be positioned on a row. The columns "idx", "searchKey" and
   * "searchType" are looked up by name, and any exception clears isOk.
   */
  public SearchInfo(Cursor cursor) {
	    try {
	    	Id = cursor.getString(cursor.getColumnIndex("idx"));
	    	SearchWord = cursor.getString(cursor.getColumnIndex("searchKey"));
	    	searchType = cursor.getString(cursor.getColumnIndex("searchType"));
	    } catch (Exception ex) {
	      isOk = false;
	    }
	  }  
  public SearchInfo(JSONObject jObj) {
    try {
    	Id = jObj.getString("Id");
    	SearchWord = jObj.getString("SearchWord");
    	CallNum = jObj.getString("CallNum");
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
