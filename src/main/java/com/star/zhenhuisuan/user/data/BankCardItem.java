/*
 * Holds one bank card record as public strings. The no-arg constructor fills it with empty values,
 * the other constructor fills it from a fastjson object, and recycle returns every field,
 * including isSel, to its empty state so the instance can be reused.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class BankCardItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public static final int LOGIN_MOBILE = 0;
	
	public String BankId = "";
    public String BankImage = "";
    public String BankName = "";
    public String CardNum = "";
    public String CardType = "";
    public String IDCard = "";
    public String IsDefault = "";
    public String RecTime = "";
    public String UserId = "";
    public String UserName = "";
    public String Id = "";
    /**
     * Selection flag that is set only in code and never read from JSON; both the no-arg
     * constructor and recycle reset it to false.
     */
    public Boolean isSel = false;
	
    public BankCardItem(){
    	BankId = "";
        BankImage = "";
        BankName = "";
        CardNum = "";
        CardType = "";
        IDCard = "";
        IsDefault = "";
        RecTime = "";
        UserId = "";
        UserName = "";
        Id = "";
        isSel = false;
    }    

 	/**
 	 * A null object leaves every field at its empty default. For a non-null object each key is
 	 * read in turn, and a missing key stores null instead of "".
 	 */
 	public BankCardItem(JSONObject obj) {
 		if (obj != null) {
 			try {
 				BankId = obj.getString("BankId");
 				BankImage = obj.getString("BankImage");
 				BankName = obj.getString("BankName");
 				CardNum = obj.getString("CardNum");
 				CardType = obj.getString("CardType");
 				IDCard = obj.getString("IDCard");
 				IsDefault = obj.getString("IsDefault");
 				RecTime = obj.getString("RecTime");
 				UserId = obj.getString("UserId");
 				UserName = obj.getString("UserName");
 				Id = obj.getString("Id");

 			} catch (JSONException e) {
 				e.printStackTrace();
 			}
 		}
 	}	
	
 	public void recycle(){
 		BankId = "";
        BankImage = "";
        BankName = "";
        CardNum = "";
        CardType = "";
        IDCard = "";
        IsDefault = "";
        RecTime = "";
        UserId = "";
        UserName = "";
        Id = "";
        isSel = false;
 	}
}
