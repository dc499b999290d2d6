/*
 * Holds one evaluation record (content, mark, user name and image, pictures, time) copied as
 * strings from a fastjson object.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class EvalInfo implements Serializable{
  public String Content = "";
  public String EvalMark = "";
  public String UserName = "";
  public String UserImage = "";
  public String Pictures = "";
  public String RecTime = "";
  public boolean isOk = true;
  public EvalInfo(){
  }
  public EvalInfo(JSONObject jObj) {
    try {
    	Content = jObj.getString("Content");
    	EvalMark = jObj.getString("EvalMark");
    	UserName = jObj.getString("UserName");
    	UserImage = jObj.getString("UserImage");
    	Pictures = jObj.getString("Pictures");
    	RecTime = jObj.getString("RecTime");
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
