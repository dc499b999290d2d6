/*
 * Holds a system message (id, time, content, title, notify type) copied as strings from a fastjson
 * object; any exception during the copy clears isOk and leaves the later fields at "".
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class SysXiaoxiInfo implements Serializable{
  public String Id = "";
  public String RecTime = "";
  public String Content = "";
  public String Title = "";
  public String NotifyType = "";
  
  public boolean isOk = true;
  public SysXiaoxiInfo(){
  }
  public SysXiaoxiInfo(JSONObject jObj) {
    try {
      Id = jObj.getString("Id");
      RecTime = jObj.getString("RecTime");
      Content = jObj.getString("Content");
      Title = jObj.getString("Title");
      NotifyType = jObj.getString("NotifyType");
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
