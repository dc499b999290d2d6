/*
 * The same shared page base as for ordinary screens, but built on the support library's
 * FragmentActivity so it can host fragments. onCreate sets the context, MyGlobal and two image
 * option sets, and the rest forwards to BaseSupport. Results posted to httpHandler clear
 * thread_flag and hide the waiting dialog, then call HandlerCallBack or HandlerDone on the main
 * thread.
 */
package com.star.zhenhuisuan.user.common;

import android.support.v4.app.FragmentActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 含 Fragment 页面的基类（与 BaseActivity 相同）：全局对象、网络请求的回调、等待框、提示、图片加载。
 */
public class BaseFragmentActivity extends FragmentActivity implements BaseSupport.Page {
	protected Context mContext;
	protected MyGlobal myglobal;

	// 图片显示选项：商家图片 / 用户头像
	public DisplayImageOptions options;
	public DisplayImageOptions optionsUser;

	// 是否有请求正在进行
	private boolean thread_flag = false;
	private ProgressDialog waitingDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		myglobal = (MyGlobal) getApplicationContext();
		options = BaseSupport.imageOptions(0xFFEEEEEE);
		optionsUser = BaseSupport.imageOptions(0xFFDDDDDD);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a showing dialog from outliving the activity's window.
		hideWaitingView();
		super.onDestroy();
	}

	public boolean getThread_flag() {
		return thread_flag;
	}

	public void setThread_flag(boolean flag) {
		thread_flag = flag;
	}

	/**
	 * 显示等待框
	 */
	public void showWaitingView() {
		// The dialog is created on the first call and reused after that, so repeated calls never
		// stack dialogs on this page.
		waitingDlg = BaseSupport.showWaiting(this, waitingDlg);
	}

	/**
	 * 隐藏等待框
	 */
	public void hideWaitingView() {
		BaseSupport.hideWaiting(waitingDlg);
	}

	public void shortToast(String msg) {
		BaseSupport.toast(msg, Toast.LENGTH_SHORT);
	}

	public void longToast(String msg) {
		BaseSupport.toast(msg, Toast.LENGTH_LONG);
	}

	public boolean isLogin() {
		return myglobal != null && myglobal.user != null && Utils.isValid(myglobal.user.UserId);
	}

	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions opts, int kind) {
		// A null opts falls back to the shop image options; kind picks the caching rule in
		// BaseSupport.showImage.
		BaseSupport.showImage(url, iv, opts == null ? options : opts, kind);
	}

	/**
	 * 请求成功（status 为 "1"）时调用
	 */
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
	}

	/**
	 * 请求失败时调用（已提示）。state: 0 服务器拒绝, 1 网络错误, 2 数据错误
	 */
	public void HandlerDone(int type, int state, String response) {
	}

	public Handler httpHandler = BaseSupport.httpHandler(this);
}
