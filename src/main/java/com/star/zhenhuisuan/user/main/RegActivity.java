/*
 * Collects a mobile number and SMS code, then registers the user once the agreement box is ticked
 * and the number passes Utils.isMobileNO. Each of the three request methods checks the shared busy
 * flag from BaseActivity and returns if it is set; otherwise it sets the flag before posting, so
 * no new request starts while the flag stays set. A code reply starts a countdown, driven by a
 * Handler that reposts itself each second, which blocks new code requests until it reaches zero.
 * Viewing the agreement fetches its text on first use and opens it once the reply arrives.
 */
package com.star.zhenhuisuan.user.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;

/**
 * Registration screen. Requests use getPhoneCode for the SMS code, register for registration
 * and getSystemData for the agreement text. Their replies are dispatched by type in
 * HandlerCallBack.
 */
public class RegActivity extends BaseActivity implements View.OnClickListener {

	EditText etMobile;
	EditText etCode;
	EditText etThCode;
	TextView tvGetCode;
	ImageView ivAgree;
	ScrollView svMain; 
	/**
	 * Length of the resend countdown in one-second ticks; a code reply starts it here, so the
	 * button shows 120 down to 1 before its label returns.
	 */
	int timeLimit = 120;
	/**
	 * Seconds left before another code may be requested; getCode refuses while it is above zero,
	 * and countTime sets it one below the number it shows.
	 */
	int leftTime = 0;
	boolean isAgree = false;
	/**
	 * Cached agreement text; empty until the getSystemData reply fills it, after which viewAgree
	 * opens it without another request.
	 */
	String strAgree = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		
		initView();
	}
	
	private void initView()
	{
		((TextView) findViewById(R.id.tvTopTitle)).setText("快速注册");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		svMain = (ScrollView) findViewById(R.id.svMain);
		
		etMobile = (EditText) findViewById(R.id.etMobile);
		etCode = (EditText) findViewById(R.id.etCode);
		etThCode = (EditText) findViewById(R.id.etThCode);
		tvGetCode = (TextView) findViewById(R.id.tvGetCode);
		ivAgree = (ImageView) findViewById(R.id.ivAgree);
		
		findViewById(R.id.tvGetCode).setOnClickListener(this);
		
		findViewById(R.id.tvReg).setOnClickListener(this);
		
		findViewById(R.id.llAgree).setOnClickListener(this);
		findViewById(R.id.tvViewAgree).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tvGetCode:
			getCode();
			break;
		case R.id.llAgree:
			changeAgree();
			break;
		case R.id.tvViewAgree:
			viewAgree();
			break;
		case R.id.tvReg:
			setRegInfo();
			break;
		case R.id.ivTopBack:
			Intent it = new Intent(mContext, LoginActivity.class);
			startActivity(it);
			finish();
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back opens LoginActivity rather than only closing this screen; the event is still passed
		// to the superclass afterwards.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {

			Intent it = new Intent(mContext, LoginActivity.class);
			startActivity(it);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Toggles the agreement flag and swaps the check image to match; setRegInfo reads only the
	 * flag, not the image.
	 */
	private void changeAgree()
	{
		isAgree = !isAgree;
		if(isAgree)
			ivAgree.setImageResource(R.drawable.red_check_checked);
		else
			ivAgree.setImageResource(R.drawable.red_check_default);
	}
	
	private void getCode()
	{
		// Drops the tap while another request is pending or the countdown is running, so a second
		// code is not requested.
		if(getThread_flag())
			return;
		if(leftTime > 0)
			return;
		String strMobile = etMobile.getText().toString().trim();
		if(strMobile.length() < 1)
			shortToast("请输入手机号！");
		else if(!Utils.isMobileNO(strMobile))
			shortToast("输入的手机号不正确！");
		else
		{
			showWaitingView();
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("Mobile", strMobile);
			params.put("Type", 0);
			con.post(this, MyHttpConnection.getPhoneCode, params, httpHandler);	
		}
			
	}
	
	private void countTime(final int time)
	{
		// Zero ends the countdown: countTime(1) left leftTime at 0, so the next tick lands here
		// and restores the label.
		if(time<1)
			tvGetCode.setText("获取验证码");
		else
		{
			tvGetCode.setText(Integer.toString(time));
			leftTime = time - 1;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
			     public void run() {
			    	 // Reads the field, not the captured parameter, so later ticks follow whatever
			    	 // leftTime holds. A finished screen ticks no more.
			    	 if(!isFinishing()) countTime(leftTime);
			     }
			  }, 1000);
		}
	}
	
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		
			switch(type)
			{
			case MyHttpConnection.getPhoneCode:
				countTime(timeLimit);
				break;
			case MyHttpConnection.register:
				// Stores the returned info, then reads it back so myglobal.user matches the stored
				// copy before the screen closes.
				Utils.setUserInfo(mContext, jsContentObj.getJSONObject("info"));
				myglobal.user = Utils.getUserInfo(mContext);
				shortToast("登录成功！");
				finish();
				break;
			case MyHttpConnection.getSystemData:
				strAgree = jsContentObj.getString("info");
				viewAgree();
				break;
			default:
				break;

			}

	}
	
	private void setRegInfo()
	{
		if(getThread_flag())
			return;
		// The agreement box must be ticked before the mobile number and code are even checked.
		if(!isAgree)
		{
			shortToast("请您先阅读并勾选同意该用户协议。");
			return;
		}
		String strMobile = etMobile.getText().toString().trim();
		if(strMobile.length() < 1)
			shortToast("请输入手机号！");
		else if(!Utils.isMobileNO(strMobile))
			shortToast("输入的手机号不正确！");
		else
		{
			String strCode = etCode.getText().toString().trim();
			if(strCode.length() < 1)
				shortToast("请输入验证码");
			else
			{
				// The etThCode text is optional and, unlike the other fields, is sent untrimmed as
				// FavorKey.
				String strThCode = etThCode.getText().toString();
				
				showWaitingView();
				setThread_flag(true);
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("Mobile", strMobile);
				params.put("Code", strCode);
				params.put("FavorKey", strThCode);
				params.put("ClientId", Utils.getGetuiClientId(mContext));
				params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
				params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
				con.post(this, MyHttpConnection.register, params, httpHandler);	
				
			}
		}
	}
	
	private void viewAgree()
	{
		// An empty strAgree means the text is not loaded yet. The getSystemData reply calls back
		// into this method.
		if(strAgree.length()<1)
		{
			getStrAgree();
		}
		else
		{
			Intent it = new Intent(mContext, AgreeActivity.class);
			it.putExtra("content", strAgree);
			startActivity(it);
		}
	}
	
	private void getStrAgree()
	{
		if(getThread_flag())
			return;
		showWaitingView();
		setThread_flag(true);
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("SysDataKey", "agreement");
		con.post(this, MyHttpConnection.getSystemData, params, httpHandler);			
	}
	
}
