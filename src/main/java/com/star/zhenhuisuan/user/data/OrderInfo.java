/*
 * Holds one order record copied from a fastjson object, with money, times and state all kept as
 * strings, so no number or date parsing happens here.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class OrderInfo implements Serializable{
  public String Id = "";
  public String OrderMoney = "";
  public String OrderNum = "";
  public String PayMethod = "";
  public String PayMoney = "";
  public String PayTime = "";
  public String RecTime = "";
  public String State = "";
  public String SuppId = "";
  public String UserId = "";
  public String ShopImage = "";
  public String SuppName = "";
  public String Lianxiren = "";
  public boolean isOk = true;
  public OrderInfo(){
  }
  /**
   * Keys are read in declaration order, and a key absent from the object yields null. An
   * exception, for example from a null jObj, stops the sequence and clears isOk, leaving the later
   * fields at "".
   */
  public OrderInfo(JSONObject jObj) {
    try {
    	Id = jObj.getString("Id");
    	OrderMoney = jObj.getString("OrderMoney");
    	OrderNum = jObj.getString("OrderNum");
    	PayMethod = jObj.getString("PayMethod");
    	PayMoney = jObj.getString("PayMoney");
    	PayTime = jObj.getString("PayTime");
    	RecTime = jObj.getString("RecTime");
    	State = jObj.getString("State");
    	SuppId = jObj.getString("SuppId");
    	UserId = jObj.getString("UserId");
    	ShopImage = jObj.getString("ShopImage");
    	SuppName = jObj.getString("SuppName");
    	Lianxiren = jObj.getString("Lianxiren");
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
