/*
 * Provides the settings menu. The usage guide, partnership and about entries each open
 * WebViewActivity with a server HTML page URL and a title, feedback opens FeedbackActivity, and
 * logout asks for confirmation first. The confirmation dialog is given this activity as its click
 * listener, so its buttons come back through the same onClick switch. Confirming posts a logout
 * request, and HandlerCallBack completes the logout only when the server response arrives.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.common.WebViewActivity;
import com.star.zhenhuisuan.user.dlg.BaseDialog;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private BaseDialog dlgBox;
	private Boolean dlgShowFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("设置");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		findViewById(R.id.llGuide).setOnClickListener(this);
		findViewById(R.id.llFeedback).setOnClickListener(this);
		findViewById(R.id.llCooperation).setOnClickListener(this);
		findViewById(R.id.llAbout).setOnClickListener(this);
		findViewById(R.id.llLogout).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.llGuide:
			// it is declared in this case and reused by the later cases; Java scopes it to the
			// whole switch, and each case assigns it before use.
			Intent it=new Intent(mContext,WebViewActivity.class);
			it.putExtra("url", MyHttpConnection.getAbsoluteUrl(2,"genaralAPI/getHtmlData?SysDataKey=function"));
			it.putExtra("title", "使用说明");
			startActivity(it);
			break;
		case R.id.llFeedback:
			it=new Intent(mContext,FeedbackActivity.class);
			startActivity(it);
			break;
		case R.id.llCooperation:
			it=new Intent(mContext,WebViewActivity.class);
			it.putExtra("url", MyHttpConnection.getAbsoluteUrl(2,"genaralAPI/getHtmlData?SysDataKey=combination"));
			it.putExtra("title", "加盟合作");
			startActivity(it);
			break;
		case R.id.llAbout:
			it=new Intent(mContext,WebViewActivity.class);
			it.putExtra("url", MyHttpConnection.getAbsoluteUrl(2,"genaralAPI/getHtmlData?SysDataKey=aboutUs"));
			it.putExtra("title", "关于我们");
			startActivity(it);
			break;
		case R.id.llLogout:	
			String msg = "您确定退出吗？";
			// A new dialog replaces dlgBox on each tap; passing this twice routes its confirm and
			// cancel clicks to the btn_confirm_ok and btn_confirm_no cases below.
			dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
					"dlgConfirm", "退出", msg, "确定", "取消", this, this);
			dlgBox.show();
			break;
		case R.id.btn_confirm_ok:
			dlgShowFlg = false;
			dlgBox.dismiss();
			logout();
			break;
		case R.id.btn_confirm_no:
			dlgShowFlg = false;
			dlgBox.dismiss();
			break;
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;
		
		}
	}
	
	private void logout() {
		// The thread flag blocks a second logout request while one is pending.
		if (!getThread_flag()) {
			setThread_flag(true);
			showWaitingView();

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();

			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);

			con.post(this, MyHttpConnection.logout, params,
					httpHandler);
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		// Local state is cleared only after the server responds. Stored user info is deleted and
		// the shared user object recycled. A local broadcast then asks listeners to switch to tab
		// 0, and this screen closes.
		case MyHttpConnection.logout:
			Utils.deleteUserinfo(mContext);
			myglobal.user.recycle();
			Intent theIntent = new Intent(Utils.BROAD_SET_TAB);
			theIntent.putExtra("tabId", 0);
			LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
			finish();
			break;
		default:
			break;
		}
	}
}
