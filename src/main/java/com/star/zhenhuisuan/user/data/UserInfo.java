/*
 * Holds the user's profile and session token as public strings. The no-arg constructor and recycle
 * both set every field to "", while the JSON constructor copies each field from the key of the
 * same name.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Unlike most records in this package it does not implement Serializable, so it cannot be passed
 * where a Serializable is required.
 */
public class UserInfo{
	public static final int LOGIN_MOBILE = 0;
	
	public String UserId = "";
	public String UserName = "";
	public String UserImage = "";
	/**
	 * The token arrives in the same JSON as the profile, and recycle clears it along with the
	 * rest.
	 */
	public String Token = "";
	public String Gender = "";
	public String AddrDetail = "";
	public String Address = "";
	public String Province = "";
	public String City = "";
	public String Dist = "";
	public String FavorKey = "";
	public String FavorUserId = "";
	public String Fenxiangbi = "";
	public String IsAgent = "";
	public String IsAmbass = "";
	public String IsManager = "";
	public String Jifen = "";	
	public String Money = "";
	public String SupplierNum = "";
	public String Mobile = "";
	public String Birthday = "";
	
	public UserInfo(){
		UserId = "";
		UserName = "";
		UserImage = "";
		Token = "";
		Gender = "";
		AddrDetail = "";
		Address = "";
		Province = "";
		City = "";
		Dist = "";
		FavorKey = "";
		FavorUserId = "";
		Fenxiangbi = "";
		IsAgent = "";
		IsAmbass = "";
		IsManager = "";
		Jifen = "";		
		Money = "";
		SupplierNum = "";
		Mobile = "";
		Birthday = "";
	}

	/**
	 * A null object leaves all fields at "". Keys are read in declaration order and a missing key
	 * stores null, so code comparing fields with "" must allow for null.
	 */
	public UserInfo(JSONObject obj) {
		if (obj != null) {
			try {
				UserId = obj.getString("UserId");
				UserName = obj.getString("UserName");
				UserImage = obj.getString("UserImage");
				Token = obj.getString("Token");
				Gender = obj.getString("Gender");
				AddrDetail = obj.getString("AddrDetail");
				Address = obj.getString("Address");
				Province = obj.getString("Province");
				City = obj.getString("City");
				Dist = obj.getString("Dist");
				FavorKey = obj.getString("FavorKey");
				FavorUserId = obj.getString("FavorUserId");
				Fenxiangbi = obj.getString("Fenxiangbi");
				IsAgent = obj.getString("IsAgent");
				IsAmbass = obj.getString("IsAmbass");
				IsManager = obj.getString("IsManager");				
				Jifen = obj.getString("Jifen");				
				Money = obj.getString("Money");
				SupplierNum = obj.getString("SupplierNum");
				Mobile = obj.getString("Mobile");
				Birthday = obj.getString("Birthday");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Resets every field the constructors set back to "", so one instance can be reused.
	 */
	public void recycle(){
		UserId = "";
		UserName = "";
		UserImage = "";
		Token = "";
		Gender = "";
		AddrDetail = "";
		Address = "";
		Province = "";
		City = "";
		Dist = "";
		FavorKey = "";
		FavorUserId = "";
		Fenxiangbi = "";
		IsAgent = "";
		IsAmbass = "";
		IsManager = "";
		Jifen = "";			
		Money = "";
	    SupplierNum = "";
	    Mobile = "";
	    Birthday = "";
	}
}
