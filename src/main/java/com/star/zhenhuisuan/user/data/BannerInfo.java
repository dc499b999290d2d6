/*
 * Holds one banner advert record copied from a fastjson object: id, name, image and link, each
 * kept as the string the object holds.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class BannerInfo implements Serializable{
  public String Id = "";
  public String AdvertName = "";
  public String AdvertImage = "";
  public String LinkUrl = "";
  public boolean isOk = true;
  public BannerInfo(){
  }
  public BannerInfo(JSONObject jObj) {
    try {
    	Id = jObj.getString("Id");
    	AdvertName = jObj.getString("AdvertName");
    	AdvertImage = jObj.getString("AdvertImage");
    	LinkUrl = jObj.getString("LinkUrl");
    } catch (Exception ex) {  
      isOk = false;
    }
  }
}
