/*
 * Holds a shop kind's id, image, name and order number, copied as strings from a fastjson object;
 * any exception while reading, such as from a null object, clears isOk.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class ShopKindInfo implements Serializable{
  public String ShopKind = "";
  public String ShopKindImage = "";
  public String ShopKindName = "";
  public String OrderNum = "";
  public boolean isOk = true;
  public ShopKindInfo(){
  }
  public ShopKindInfo(JSONObject jObj) {
    try {
    	ShopKind = jObj.getString("ShopKind");
    	ShopKindImage = jObj.getString("ShopKindImage");
    	ShopKindName = jObj.getString("ShopKindName");
    	OrderNum = jObj.getString("OrderNum");
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
