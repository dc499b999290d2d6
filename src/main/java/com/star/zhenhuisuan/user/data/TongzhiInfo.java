/*
 * Holds a record with order number, reason, amount, mobiles and time read from a fastjson object,
 * and clears isOk when reading throws.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class TongzhiInfo implements Serializable{
  public String OrderNum = "";
  public String Reason = "";
  public String ReasonStr = "";
  public String Fenxiangbi = "";
  public String FriendMobile = "";
  public String SuppMobile = "";
  public String RecTime = "";
  /**
   * Four labels with an empty string at index 0. The array is static but not final, so all
   * instances share it and it can be reassigned.
   */
  public static String[] reason={"","邀请用户消费收益","推荐商家入驻收益","分享币支付"};
  
  public boolean isOk = true;
  public TongzhiInfo(){
  }
  public TongzhiInfo(JSONObject jObj) {
    try {
    	OrderNum = jObj.getString("OrderNum");
    	Reason = jObj.getString("Reason");
    	ReasonStr = jObj.getString("ReasonStr");
    	Fenxiangbi = jObj.getString("Fenxiangbi");
    	FriendMobile = jObj.getString("FriendMobile");
    	SuppMobile = jObj.getString("SuppMobile");
    	RecTime = jObj.getString("RecTime");
    } catch (Exception ex) {
      isOk = false;
    }
  }
 
}
