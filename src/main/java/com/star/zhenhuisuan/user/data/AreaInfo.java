/*
 * Holds an area id and name read from a fastjson object; the parsing constructor clears isOk when
 * reading throws, for example when the object is null.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class AreaInfo implements Serializable{
  public String Id = "";
  public String AreaName = "";
  public boolean isOk = true;
  public AreaInfo(){
  }
  public AreaInfo(JSONObject jObj) {
    try {
    	Id = jObj.getString("Id");
    	AreaName = jObj.getString("AreaName");
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
