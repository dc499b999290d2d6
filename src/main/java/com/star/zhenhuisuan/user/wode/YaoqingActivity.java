/*
 * Sends an invitation to a friend's mobile number. The tvYaoqing button runs callFriend, which
 * checks the typed number and posts it with the user's UserId and Token. On the callFriend reply,
 * HandlerCallBack toasts and closes the screen. A tap while the thread flag is set does nothing.
 */
package com.star.zhenhuisuan.user.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;

/**
 * 邀请好友
 * Invites a friend by mobile number through 77 callFriend; on success it toasts and closes.
 */
public class YaoqingActivity extends BaseActivity implements View.OnClickListener {

	EditText etMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yaoqing);

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("邀请好友");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		etMobile = (EditText) findViewById(R.id.etMobile);
		findViewById(R.id.tvYaoqing).setOnClickListener(this);
	}

	private void callFriend() {
		if (getThread_flag())
			return;
		// Trimmed first, so a number with surrounding spaces passes and is posted without them,
		// and input made only of spaces counts as empty.
		String strMobile = etMobile.getText().toString().trim();
		if (strMobile.length() < 1) {
			shortToast("请输入好友的手机号！");
		} else if (Utils.isMobileNO(strMobile) == false) {
			shortToast("输入的手机号不正确！");
		} else {
			// The flag and the waiting view are set only on the branch that posts, so a rejected
			// number leaves the form usable.
			setThread_flag(true);
			showWaitingView();
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("Mobile", strMobile);
			con.post(mContext, MyHttpConnection.callFriend, params, httpHandler);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvYaoqing:
			callFriend();
			break;
		case R.id.ivTopBack:
			finish();
			break;
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.callFriend:
			shortToast("操作成功");
			finish();
			break;
		default:
			break;
		}
	}
}
