/*
 * Sends requests to a remote server and reports each outcome to an Android Handler as a Bundle
 * carrying the request type, a state code and the response text. Each instance holds one request's
 * state (type, handler, params, relIdx), while the HTTP client, context and MyGlobal reference are
 * static and overwritten by every call. post maps a request-type constant to an endpoint through
 * getAbsoluteUrl, or branches to HttpFileUpload for the upload types, which read param1 to param4
 * that callers must set first. Every success and failure path ends in gotoHandler.
 */
package com.star.zhenhuisuan.user.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class MyHttpConnection {

	/**
	 * Values put under the "state" key: OK when the client reports success, ERROR_SERVER from any
	 * failure callback, ERROR_CONTENT when post gets a null context or an upload file fails the
	 * check.
	 */
	public final static int NET_RESULT_OK = 0;
	public final static int NET_RESULT_ERROR_SERVER = 1;
	public final static int NET_RESULT_ERROR_CONTENT = 2;

	
	public final static String version = "1.0.0";
	/**
	 * The base URL comes from the app.server_url system property, falling back to the default.
	 * Every URL below is built from it once, at class initialisation, so the property must be set
	 * before this class is first used.
	 */
	public final static String server_url = System.getProperty("app.server_url", "https://shop.example/app/");
	/**
	 * Base for the type 1 endpoints built by getAbsoluteUrl; type 2 endpoints hang off server_url
	 * directly.
	 */
	public final static String server_api_url = server_url + "userAPI/";
	public final static String server_resource_url = "";
	
	public final static String appicon_url = server_url + "resources/media/logo_icon2.png";

	public final static String server_upload_url = server_url + "genaralAPI/uploadFile";
	public final static String server_user_photo_upload_url = server_url + "userAPI/uploadUserImage";

	
	public final static String server_zhifubao_callback_url = server_url + "genaralAPI/rechargeNotify";
	public final static String server_weixin_callback_url = server_url + "genaralAPI/weixinPayNotice";
	
	/**
	 * Callers append the id value after the trailing "=".
	 */
	public final static String yaoqing_url = server_url + "home/callFriend?UserId=";
	public final static String shangjia_url = server_url + "home/suppFenxiang?SuppId=";

	/**
	 * Request types. post's switch maps each one to an endpoint, and gotoHandler echoes the value
	 * under "type" so one Handler can tell responses apart.
	 */
	public static final int getPhoneCode = 1;
	public static final int register = 2;
	public static final int login = 3;
	public static final int getSystemData = 4;
	public static final int loginByToken = 5;
	public static final int getShopKindList = 6;
	public static final int getFrontBannerList = 7;
	public static final int getFavorSupplierList = 8;
	public static final int getHotDistrictList = 9;
	public static final int getSearchWordList = 10;
	public static final int checkAPPVersion = 11;
	
	public static final int getSupplierList = 31;
	public static final int getSupplierDetail = 32;
	public static final int getEvaluateList = 33;
	public static final int createHeedback = 34;
	public static final int createOrder = 35;
	public static final int getOrderState = 36;
	public static final int jifenZhifu = 37;
	public static final int fenxiangbiZhifu = 38;
	public static final int getOrderQRCode = 39;
	public static final int getOrderDetail = 40;
	public static final int setEvaluate = 41;
	public static final int setFavor = 42;
	public static final int getNotification = 43;
	public static final int getJifenNotification = 44;
	public static final int xianjinZhifu = 45;
	public static final int getMyMainData = 72;
	public static final int updateUserData = 73;
	public static final int getFavorKeyQRCode = 74;
	public static final int getGzSupplierList = 75;
	public static final int getRenmaiList = 76;
	public static final int callFriend = 77;
	public static final int getDefaultBankCard = 78;
	public static final int requestMoneyOut = 79;
	public static final int getBankCardList = 80;
	public static final int getBankList = 81;
	public static final int setDefaultBankCard = 82;
	public static final int deleteBankCard = 83;
	public static final int saveBankCard = 84;
	public static final int getBankCardData = 85;
	public static final int getOrderList = 86;
	public static final int sendJifen = 87;

	public static final int submitAmbass = 88;
	public static final int submitAgent = 89;
	public static final int submitSupplier = 90;
	public static final int getAmbassData = 91;
	public static final int getSupplierData = 92;
	public static final int getAgentData = 93;
	public static final int submitSysHeedback = 94;
	public static final int getAmbassManageData = 95;
	public static final int getYongjinList = 96;
	public static final int getCreatableSupp = 97;

	public static final int createSupplier = 98;
	public static final int getMySupplierList = 99;
	public static final int getSysNotificationList = 100;

	public static final int getDistrictList = 101;
	public static final int logout = 102;
	public static final int getPayTradeNumber = 103;
	public static final int isOkAmbassArea = 104;

	/**
	 * Upload types skip the shared client and go through HttpFileUpload, which takes its arguments
	 * from param1 to param4.
	 */
	public static final int uploadImage = 302;
	public static final int uploadUserImage = 303;
	/**
	 * When set to 1, URLs, params, request types and responses are written with Log.w.
	 */
	public static int isDebug = 0;
	public static String file_cache_path = "";
	/**
	 * Shared by every instance. The arguments are: no fix for missing-response exceptions, HTTP
	 * port 80 and HTTPS port 443. Timeout and user agent set in post stay on this client for later
	 * calls from any instance.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

	/**
	 * Static and reassigned from the context's application on each request. HttpFileUpload reads
	 * user.Token and user.UserId from it.
	 */
	static MyGlobal myglobal = null;

	/**
	 * Static, so it holds the context of whichever instance made the latest call.
	 */
	static Context mContext = null;
	Handler mHandler = null;
	/**
	 * Callbacks read req_type, mHandler and relIdx when they fire, not when the request starts.
	 * The values reported are therefore those set by the most recent call on this instance.
	 */
	int req_type = 0;
	int retryCount = 0;
	public boolean bRefresh = false;
	/**
	 * For uploads, param1 is the file path and param2 to param4 are passed on to HttpFileUpload as
	 * new name, type and group flag.
	 */
	public String param1 = "", param2 = "", param3 = "", param4 = "", param5 = "";
	/**
	 * Echoed back under "relIdx". Only the five-argument post sets it, so a later four-argument
	 * post on the same instance reports the earlier value.
	 */
	public String relIdx = "";
	RequestParams mParams = null;
	Header[] headers = null;

	MyHttpConnection mCon = null;
	long startTime, endTime;

	public MyHttpConnection() {
	}

	/**
	 * Uses the context-taking get overload so the supplied headers go with the request.
	 */
	public void getWithHeader(Context context, int type, RequestParams params, Handler handler, Header[] _headers) {
		mContext = context;
		req_type = type;
		mHandler = handler;
		mParams = params;
		mCon = this;
		headers = _headers;

		myglobal = (MyGlobal) mContext.getApplicationContext();

		String full_url = "";
		if (isDebug == 1)
			Log.w("<HTTP>", "full_url(GET)" + full_url);

		client.get(mContext, full_url, headers, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] responseHeaders, byte[] _response) {
				// The body is decoded with the platform default charset.
				String response = new String(_response);
				if (isDebug == 1)
					Log.w("<HTTP>", "req_type:" + req_type);
				if (isDebug == 1)
					Log.w("<HTTP>", "response:" + response);
				gotoHandler(NET_RESULT_OK, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
				// Status code, body and error are dropped; the Handler only receives ERROR_SERVER
				// with empty content.
				gotoHandler(NET_RESULT_ERROR_SERVER, "");
			}
		});
	}	
	
	public void get(Context context, int type, RequestParams params, Handler handler) {

		mContext = context;
		req_type = type;
		mHandler = handler;
		mParams = params;
		mCon = this;

		myglobal = (MyGlobal) mContext.getApplicationContext();

		String full_url = "";

		// Unlike getWithHeader, no context or headers are attached to this request.
		client.get(full_url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] responseHeaders, byte[] _response) {
				String response = new String(_response);
				if (isDebug == 1)
					Log.w("<HTTP>", "req_type:" + req_type);
				if (isDebug == 1)
					Log.w("<HTTP>", "response:" + response);
				gotoHandler(NET_RESULT_OK, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
				gotoHandler(NET_RESULT_ERROR_SERVER, "");
			}
		});
	}

	/**
	 * Stores the caller's tag before delegating, so gotoHandler can return it with the result.
	 */
	public void post(Context context, int type, RequestParams _params, Handler handler, String _relIdx) {
		relIdx = _relIdx;
		post(context, type, _params, handler);
	}

	public void post(Context context, int type, RequestParams _params, Handler handler) {

		mContext = context;
		req_type = type;
		mHandler = handler;
		RequestParams params = null;
		// A null argument becomes an empty RequestParams, so the debug log's toString and the post
		// call always get an object.
		if (_params == null)
			params = new RequestParams();
		else
			params = _params;

		mParams = params;
		mCon = this;

		// The request is refused when the context is null, because the MyGlobal cast below needs
		// the application context.
		if (mContext == null) {
			gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		} else {
			myglobal = (MyGlobal) mContext.getApplicationContext();

			String full_url = "";

			// Example: login gives getAbsoluteUrl(1, "login"), which is server_url +
			// "userAPI/login". checkAPPVersion uses type 2, giving server_url +
			// "genaralAPI/checkAPPVersion".
			switch (type) {
			case getPhoneCode:
				full_url = getAbsoluteUrl(1, "getPhoneCode");
				break;
			case register:
				full_url = getAbsoluteUrl(1, "register");
				break;
			case login:
				full_url = getAbsoluteUrl(1, "login");
				break;
			case getSystemData:
				full_url = getAbsoluteUrl(1, "getSystemData");
				break;
			case loginByToken:
				full_url = getAbsoluteUrl(1, "loginByToken");
				break;
			case getShopKindList:
				full_url = getAbsoluteUrl(1, "getShopKindList");
				break;
			case getFrontBannerList:
				full_url = getAbsoluteUrl(1, "getFrontBannerList");
				break;
			case getFavorSupplierList:
				full_url = getAbsoluteUrl(1, "getFavorSupplierList");
				break;
			case getHotDistrictList:
				full_url = getAbsoluteUrl(1, "getHotDistrictList");
				break;
			case getSearchWordList:
				full_url = getAbsoluteUrl(1, "getSearchWordList");
				break;
			case checkAPPVersion:
				full_url = getAbsoluteUrl(2, "genaralAPI/checkAPPVersion");
				break;
			case getSupplierList:
				full_url = getAbsoluteUrl(1, "getSupplierList");
				break;
			case getSupplierDetail:
				full_url = getAbsoluteUrl(1, "getSupplierDetail");
				break;
			case getEvaluateList:
				full_url = getAbsoluteUrl(1, "getEvaluateList");
				break;

			case createHeedback:
				full_url = getAbsoluteUrl(1, "createHeedback");
				break;
			case createOrder:
				full_url = getAbsoluteUrl(1, "createOrder");
				break;
			case getOrderState:
				full_url = getAbsoluteUrl(1, "getOrderState");
				break;
			case jifenZhifu:
				full_url = getAbsoluteUrl(1, "jifenZhifu");
				break;
			case fenxiangbiZhifu:
				full_url = getAbsoluteUrl(1, "fenxiangbiZhifu");
				break;
			case getOrderQRCode:
				full_url = getAbsoluteUrl(1, "getOrderQRCode");
				break;

			case getOrderDetail:
				full_url = getAbsoluteUrl(1, "getOrderDetail");
				break;
			case setEvaluate:
				full_url = getAbsoluteUrl(1, "setEvaluate");
				break;
			case setFavor:
				full_url = getAbsoluteUrl(1, "setFavor");
				break;
			case getNotification:
				full_url = getAbsoluteUrl(1, "getNotification");
				break;
			case getJifenNotification:
				full_url = getAbsoluteUrl(1, "getJifenNotification");
				break;
			case xianjinZhifu:
				full_url = getAbsoluteUrl(1, "xianjinZhifu");
				break;
			case getMyMainData:
				full_url = getAbsoluteUrl(1, "getMyMainData");
				break;
			case updateUserData:
				full_url = getAbsoluteUrl(1, "updateUserData");
				break;
			case getFavorKeyQRCode:
				full_url = getAbsoluteUrl(1, "getFavorKeyQRCode");
				break;
			case getGzSupplierList:
				full_url = getAbsoluteUrl(1, "getGzSupplierList");
				break;
			case getRenmaiList:
				full_url = getAbsoluteUrl(1, "getRenmaiList");
				break;
			case callFriend:
				full_url = getAbsoluteUrl(1, "callFriend");
				break;
			case getDefaultBankCard:
				full_url = getAbsoluteUrl(1, "getDefaultBankCard");
				break;
			case requestMoneyOut:
				full_url = getAbsoluteUrl(1, "requestMoneyOut");
				break;
			case getBankCardList:
				full_url = getAbsoluteUrl(1, "getBankCardList");
				break;
			case getBankList:
				full_url = getAbsoluteUrl(1, "getBankList");
				break;
			case setDefaultBankCard:
				full_url = getAbsoluteUrl(1, "setDefaultBankCard");
				break;
			case deleteBankCard:
				full_url = getAbsoluteUrl(1, "deleteBankCard");
				break;
			case saveBankCard:
				full_url = getAbsoluteUrl(1, "saveBankCard");
				break;
			case getBankCardData:
				full_url = getAbsoluteUrl(1, "getBankCardData");
				break;
			case getOrderList:
				full_url = getAbsoluteUrl(1, "getOrderList");
				break;
			case sendJifen:
				full_url = getAbsoluteUrl(1, "sendJifen");
				break;

			case submitAmbass:
				full_url = getAbsoluteUrl(1, "submitAmbass");
				break;
			case submitAgent:
				full_url = getAbsoluteUrl(1, "submitAgent");
				break;
			case submitSupplier:
				full_url = getAbsoluteUrl(1, "submitSupplier");
				break;
			case getAmbassData:
				full_url = getAbsoluteUrl(1, "getAmbassData");
				break;
			case getSupplierData:
				full_url = getAbsoluteUrl(1, "getSupplierData");
				break;
			case getAgentData:
				full_url = getAbsoluteUrl(1, "getAgentData");
				break;

			case submitSysHeedback:
				full_url = getAbsoluteUrl(1, "submitSysHeedback");
				break;

			case getAmbassManageData:
				full_url = getAbsoluteUrl(1, "getAmbassManageData");
				break;
			case getYongjinList:
				full_url = getAbsoluteUrl(2, "genaralAPI/getYongjinList");
				break;
			case getCreatableSupp:
				full_url = getAbsoluteUrl(1, "getCreatableSupp");
				break;

			case createSupplier:
				full_url = getAbsoluteUrl(1, "createSupplier");
				break;
			case getMySupplierList:
				full_url = getAbsoluteUrl(1, "getMySupplierList");
				break;
			case getSysNotificationList:
				full_url = getAbsoluteUrl(1, "getSysNotificationList");
				break;

			case getDistrictList:
				full_url = getAbsoluteUrl(2, "genaralAPI/getDistrictList");
				break;
			case logout:
				full_url = getAbsoluteUrl(1, "logout");
				break;
			case getPayTradeNumber:
				full_url = getAbsoluteUrl(2, "genaralAPI/getPayTradeNumber");
				break;
			case isOkAmbassArea:
				full_url = getAbsoluteUrl(1, "isOkAmbassArea");
				break;

			// Returns early: the upload builds its own client and request, so the timeout, user
			// agent and post below are skipped.
			case uploadImage:
				HttpFileUpload(server_upload_url, param1, param2, param3, param4);
				return;
			case uploadUserImage:
				HttpFileUpload(server_user_photo_upload_url, param1, param2, param3, param4);
				return;
			}

			if (isDebug == 1)
				Log.w("<HTTP>", "full_url:" + full_url);
			if (isDebug == 1)
				Log.w("<HTTP>", "post_params:" + params.toString());

			// 30,000 ms, set on the static client, so later GETs inherit it too.
			client.setTimeout(30000);

			client.setUserAgent("weisanyun");
			client.post(full_url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
					gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}

				@Override
				public void onSuccess(int statusCode, Header[] responseHeaders, byte[] _response) {
					String response = new String(_response);
					if (isDebug == 1)
						Log.w("<HTTP>", "req_type:" + req_type);
					if (isDebug == 1)
						Log.w("<HTTP>", "response:" + response);
					gotoHandler(NET_RESULT_OK, response);
				}
			});
		}
	}

	/**
	 * Precondition: filePath must be non-empty and pass Utils.checkAlreadyDowned, or the Handler
	 * gets ERROR_CONTENT and nothing is sent.
	 */
	private void HttpFileUpload(String urlString, final String filePath,
			final String newFileName, final String fileType, final String isGroup) {

		if (filePath == null || filePath.equals("")
				|| !Utils.checkAlreadyDowned(filePath)) {
			gotoHandler(NET_RESULT_ERROR_CONTENT, "");
			return;
		}

		File uploadFile = new File(filePath);
		RequestParams params = new RequestParams();

		try {
			// The part is named "file" and sent as image/png. The file name is a double,
			// milliseconds plus a random 0–1000, printed by Double.toString. For example,
			// 1000000000000 + 250.5 gives "1.0000000002505E12.png".
			params.put("file", uploadFile, "image/png",
					(System.currentTimeMillis() + Math.random() * (1000)) + ".png");
			// Only the user-photo upload adds Token and UserId. It relies on myglobal, which post
			// assigned just before calling this method.
			if (req_type == uploadUserImage) {
				params.put("Token", myglobal.user.Token);
				params.put("UserId", myglobal.user.UserId);
			}

			// A fresh client per upload, so the shared client's 30-second timeout does not apply
			// here.
			AsyncHttpClient upload_client = new AsyncHttpClient();
			upload_client.setUserAgent("weisanyun");
			upload_client.post(urlString, params, new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody,
								Throwable error) {
							gotoHandler(NET_RESULT_ERROR_SERVER, "");
						}

						@Override
						public void onSuccess(int statusCode, Header[] responseHeaders, byte[] _response) {
							String response = new String(_response);
							if (isDebug == 1)
								Log.w("<HTTP>", "req_type:" + req_type);
							if (isDebug == 1)
								Log.w("<HTTP>", "response:" + response);
							gotoHandler(NET_RESULT_OK, response);
						}
					});
		} catch (FileNotFoundException e) {
		}

	}

	/**
	 * Type 1 prefixes server_api_url, type 2 prefixes server_url, and any other type returns "".
	 * Example: (1, "logout") gives server_url + "userAPI/logout".
	 */
	public static String getAbsoluteUrl(int type, String relativeUrl) {
		String full_url = "";
		if (type == 1)
			full_url = server_api_url + relativeUrl;
		else if (type == 2)
			full_url = server_url + relativeUrl;
		return full_url;
	}

	/**
	 * Inverse of getAbsoluteUrl. replace removes every occurrence of the base, and an unknown type
	 * returns "".
	 */
	public static String getOriginalUrl(int type, String full_url) {
		String relativeUrl = "";
		if (type == 1)
			relativeUrl = full_url.replace(server_api_url, "");
		else if (type == 2)
			relativeUrl = full_url.replace(server_url, "");
		return relativeUrl;
	}

	/**
	 * Example: ("a.png", 100, 80) gives server_url + "genaralAPI/getCropImage?url=" + server_url +
	 * "a.png&w=100&h=80". The inner URL is inserted without encoding.
	 */
	public static String getCropeImgUrl(String relativeUrl, int w, int h) {
		return String.format("%s?url=%s&w=%d&h=%d", server_url
				+ "genaralAPI/getCropImage", server_url + relativeUrl, w, h);
	}

	/**
	 * Does nothing when no Handler was given. relIdx starts as "", so the "relIdx" key is present
	 * unless a caller passed null.
	 */
	private void gotoHandler(int state, String content) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("type", req_type);
			b.putInt("state", state);
			b.putString("content", content);
			if (relIdx != null)
				b.putString("relIdx", relIdx);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

	}
}
