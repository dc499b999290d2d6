/*
 * Holds one user entry read from a fastjson object; recycle and the no-arg constructor set every
 * field to "".
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class UserItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public static final int LOGIN_MOBILE = 0;
	
	public String FavorTime = "";
    public String Id = "";
    public String IsView = "";
    public String Mobile = "";
    public String UserId = "";
    public String UserImage = "";
    public String UserName = "";
    /**
     * The JSON constructor does not read this field, so it stays "" unless set directly.
     */
    public String UserEngName = "";
    
    public UserItem(){
    	FavorTime = "";
        Id = "";
        IsView = "";
        Mobile = "";
        UserId = "";
        UserImage = "";
        UserName = "";
        UserEngName = "";        
    }
 	/**
 	 * A null object leaves the defaults. Otherwise seven keys are copied in order, and only a
 	 * JSONException is caught, which keeps the fields read before it.
 	 */
 	public UserItem(JSONObject obj) {
 		if (obj != null) {
 			try {
 				FavorTime = obj.getString("FavorTime");
 				Id = obj.getString("Id");
 				IsView = obj.getString("IsView");
 				Mobile = obj.getString("Mobile");
 				UserId = obj.getString("UserId");
 				UserImage = obj.getString("UserImage");
 				UserName = obj.getString("UserName");
 			} catch (JSONException e) {
 				e.printStackTrace();
 			}
 		}
 	}	

 	public void recycle(){
 		FavorTime = "";
 		Id = "";
 		IsView = "";
 		Mobile = "";
 		UserId = "";
 		UserImage = "";
 		UserName = "";
 		UserEngName = "";
 	}    
}
