package com.star.zhenhuisuan.user.data;

import android.database.Cursor;

import java.io.Serializable;

public class ChengshiInfo implements Serializable{
  public String areaIdx = "";
  public String areaName = "";
  public boolean isOk = true;
  public ChengshiInfo(){
  }
  /**
   * Reads a tb_area row: columns idx and areaName. A missing column gives index -1, getString
   * throws, and isOk becomes false.
   */
  public ChengshiInfo(Cursor cursor) {
    try {
    	areaIdx = cursor.getString(cursor.getColumnIndex("idx"));
    	areaName = cursor.getString(cursor.getColumnIndex("areaName"));
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
