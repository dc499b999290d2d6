/*
 * Holds an id and a Yongjin value read as strings from a fastjson object, and clears isOk when
 * reading throws.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class YongjinInfo implements Serializable{
  public String Id = "";
  public String Yongjin = "";
  public boolean isOk = true;
  public YongjinInfo(){
  }
  public YongjinInfo(JSONObject jObj) {
    try {
    	Id = jObj.getString("Id");
    	Yongjin = jObj.getString("Yongjin");
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
