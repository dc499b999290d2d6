/*
 * Holds a record with order number, reason, amount, time and content copied from a fastjson
 * object; any exception during the copy clears isOk.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class XiaoxiInfo implements Serializable{
  public String OrderNum = "";
  public String Reason = "";
  public String ReasonStr = "";
  public String Jifen = "";
  public String RecTime = "";
  public String Content = "";
  /**
   * Three fixed labels at indices 0 to 2, shared by all instances.
   */
  public static final String[] reason={"按系统计算","自商家收益时","积分支付时"};
  
  public boolean isOk = true;
  public XiaoxiInfo(){
  }
  public XiaoxiInfo(JSONObject jObj) {
    try {
    	OrderNum = jObj.getString("OrderNum");
    	Reason = jObj.getString("Reason");
    	ReasonStr = jObj.getString("ReasonStr");
    	Jifen = jObj.getString("Jifen");
    	RecTime = jObj.getString("RecTime");
    	Content = jObj.getString("Content");
    } catch (Exception ex) {
      isOk = false;
    }
  }
 
}
