/*
 * Signs a user in with a mobile number and an SMS code. Taps arrive in onClick. getCode checks the
 * number and posts a code request. setLoginInfo checks the number and the code and posts a login
 * request that also carries the client id and location. Both requests set the inherited thread
 * flag, so repeat taps return early while it is set. Replies come back through HandlerCallBack,
 * which either starts a countdown on the code button or stores the returned user and closes the
 * screen.
 */
package com.star.zhenhuisuan.user.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	ScrollView svMain;
	EditText etMobile, etCode;
	TextView tvGetCode;
	/**
	 * Countdown length in one-second ticks, started after a code request succeeds. leftTime holds
	 * the next value to show and stays above zero while a countdown runs, which blocks new code
	 * requests.
	 */
	int timeLimit=120;
	int leftTime=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}
	
	private void initView(){
		((TextView) findViewById(R.id.tvTopTitle)).setText("登录");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTopRight)).setText("快速注册");
		findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);
		svMain = (ScrollView) findViewById(R.id.svMain);
		etMobile = (EditText) findViewById(R.id.etMobile);
		etCode = (EditText) findViewById(R.id.etCode);
		tvGetCode = (TextView) findViewById(R.id.tvGetCode);
		findViewById(R.id.tvGetCode).setOnClickListener(this);
		findViewById(R.id.tvLogin).setOnClickListener(this);
		findViewById(R.id.tvReg).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvTopRight:
		// Both the header link and the register button open registration and also close this
		// screen.
		case R.id.tvReg:
			it = new Intent(mContext, RegActivity.class);
			startActivity(it);
			finish(); 
			break;
		case R.id.tvGetCode:
			getCode();
			break;
		case R.id.tvLogin:
			setLoginInfo();
			break;
		default:
			break;
		}
	}
	private void getCode() {
		if (getThread_flag())return;
		// A countdown is still running, so another code cannot be requested yet.
		if(leftTime>0)return;
		String strMobile=etMobile.getText().toString().trim();
		if (strMobile.length()<1){
			shortToast("请输入手机号！");
			return;
		}
		if (!Utils.isMobileNO(strMobile)) {
			shortToast("输入的手机号不正确！");
			return;
		}
		showWaitingView();
		setThread_flag(true);
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("Mobile", strMobile);		//手机号
		params.put("Type",1);
		// getPhoneCode is matched in HandlerCallBack, which starts the countdown.
		con.post(this, MyHttpConnection.getPhoneCode, params, httpHandler);
	}
	
	/**
	 * Counts down by rescheduling itself every second on a new Handler. countTime(120) shows 120
	 * and sets leftTime to 119, and the next tick shows 119. countTime(1) shows 1 and sets
	 * leftTime to 0, so the following call restores the label and code requests are allowed again.
	 */
	private void countTime(int time){
		if(time<1){
			tvGetCode.setText("获取验证码");
		}else{
			tvGetCode.setText(Integer.toString(time));
			leftTime=time-1;
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					countTime(leftTime);
				}
			}, 1000);
		}
	}
	
	private void setLoginInfo(){
		if (getThread_flag())return;
		String strMobile=etMobile.getText().toString().trim();
		if (strMobile.length()<1){
			shortToast("请输入手机号！");
			return;
		}
		if (!Utils.isMobileNO(strMobile)) {
			shortToast("输入的手机号不正确！");
			return;
		}
		String strCode=etCode.getText().toString().trim();
		if(strCode.length()<1){
			shortToast("请输入验证码");
			return;
		}
		showWaitingView();
		setThread_flag(true);
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("Mobile", strMobile);		//手机号
		params.put("Code",strCode);
		// Besides the number and the code, the request carries the push client id and the stored
		// longitude and latitude from Utils.
		params.put("ClientId", Utils.getGetuiClientId(mContext));
		params.put("Longitude", Utils.getUserLon(mContext));
		params.put("Latitude", Utils.getUserLat(mContext));
		// login is matched in HandlerCallBack, which stores the returned user info.
		con.post(this, MyHttpConnection.login, params, httpHandler);
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getPhoneCode:
			countTime(timeLimit);
			break;
		case MyHttpConnection.login:
			// The returned info object is saved first, and the global user is then read back from
			// storage, so both hold the same data.
			Utils.setUserInfo(mContext,jsContentObj.getJSONObject("info"));
			myglobal.user=Utils.getUserInfo(mContext);
			shortToast("登录成功！");
			finish();
			break;
		default:
			break;
		}
	}
}
