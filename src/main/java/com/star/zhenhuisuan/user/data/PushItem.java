/*
 * Holds a push message's type and value. setPropertys fills both from the "type" and "value" keys
 * through Utils.getStringFromObj, and recycle clears them for reuse.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.common.Utils;

public class PushItem {
	
	private String msgType = "";
	private String msgVal = "";
	
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getMsgVal() {
		return msgVal;
	}
	public void setMsgVal(String msgVal) {
		this.msgVal = msgVal;
	}	
	
	public void setPropertys(JSONObject obj) {
		// A null object leaves both fields as they were.
		if (obj != null) {
			setMsgType(Utils.getStringFromObj(obj.get("type")));
			setMsgVal(Utils.getStringFromObj(obj.get("value")));
		}
	}	
	
	public void recycle(){
		setMsgType("");
		setMsgVal("");
	}	
}
