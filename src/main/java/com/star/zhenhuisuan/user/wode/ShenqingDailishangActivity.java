/*
 * Shows the agent application form and, on each resume, loads the user's existing application from
 * the server before revealing the form. HandlerCallBack stores the getAgentData fields, and
 * setData fills the form from them and shows a dialog when the application is still pending
 * review. Submitting validates the fields, posts them with submitAgent and shows a thank-you
 * dialog. dlgKind records which dialog is open, which decides whether its OK button closes the
 * screen or only dismisses the dialog.
 */
package com.star.zhenhuisuan.user.wode;

import android.os.Bundle;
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
import com.star.zhenhuisuan.user.dlg.BaseDialog;

public class ShenqingDailishangActivity extends BaseActivity implements
		View.OnClickListener {
	ScrollView svMain;
	
	EditText etMobile, etName, etArea;
	
	/**
	 * Values of the stored application from the last getAgentData response; a valid Id means an
	 * application already exists.
	 */
	String UserId, Id, RealName, AgentMobile,
		AgentAreaId, AgentArea, IsOK, RecTime;

	/**
	 * 0 means OK closes the screen, as after a submit. 1 marks the pending-review notice, after
	 * which OK only dismisses the dialog and resets this to 0.
	 */
	int dlgKind = 0;
	private BaseDialog dlgBox;
	private Boolean dlgShowFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shenqing_dailishang);

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("代理商申请");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		svMain = (ScrollView) findViewById(R.id.svMain);
		// Kept invisible until setData runs, so the form is not shown before the server data
		// arrives.
		svMain.setVisibility(View.INVISIBLE);

		etMobile = (EditText) findViewById(R.id.etMobile);
		etName = (EditText) findViewById(R.id.etName);
		etArea = (EditText) findViewById(R.id.etArea);

		findViewById(R.id.tvReg).setOnClickListener(this);

	}

	private void setData() {

		if (Utils.isValid(Id)) {
			etName.setText(RealName);
			etMobile.setText(AgentMobile);
			etArea.setText(AgentArea);
			// IsOK "0" is treated as pending review and switches dlgKind to 1 before the dialog
			// opens.
			if ("0".equals(IsOK)) {
				dlgKind = 1;
				String msg = "现在是审核中！\n我们一定会做的更好的";
				dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
						"dlgConfirmOk", "现在是审核中！", msg, "确定", this);
				dlgBox.show();
			}
		} 
		svMain.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the record is reloaded and the pending-review notice can
		// reappear each time the screen returns.
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);

		con.post(mContext, MyHttpConnection.getAgentData,
				params, httpHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvReg:
			setRegInfo();
			break;
		case R.id.btn_confirm_ok:
			dlgShowFlg = false;
			dlgBox.dismiss();
			if (dlgKind == 0) {
				finish();
			} else {
				dlgKind = 0;
			}
			break;
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;
		}
	}

	private void setRegInfo() {
		if (!getThread_flag()) {
			// This local RealName shadows the field of the same name; the request sends the typed
			// value, not the stored one.
			String RealName = etName.getText().toString().trim();
			if (RealName.length() < 1) {
				shortToast("请输入您的姓名！");
				return;
			}
			
			String Mobile = etMobile.getText().toString().trim();
			if (Mobile.length() < 1) {
				shortToast("请输入您的手机号！");
				return;
			} else if (!Utils.isMobileNO(Mobile)) {
				shortToast("输入的手机号不正确！");
				return;
			}
			String Area = etArea.getText().toString().trim();
			if (Area.length() < 1) {
				shortToast("请输入您的推广区域");
				return;
			}

			// The waiting view and thread flag are set only after all three checks pass, so a
			// rejected input leaves no request pending.
			showWaitingView();
			setThread_flag(true);

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			
			params.put("Mobile", Mobile);
			params.put("Area", Area);
			params.put("RealName", RealName);

			con.post(this, MyHttpConnection.submitAgent, params, httpHandler);

		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		JSONObject jsObj;
		
		switch (type) {
		case MyHttpConnection.submitAgent:
			String str = "感谢你的支持!\n我们一定会做的更好的";
			dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
					"dlgConfirmOk", "感谢你的支持", str, "返回", this);
			dlgBox.show();
			break;
		case MyHttpConnection.getAgentData:
			// fastjson's getJSONObject returns null for a missing key, handled below, while a
			// non-object value throws and is caught here. Either way the getString calls then
			// yield null instead of failing.
			try {
				jsObj = jsContentObj.getJSONObject("info");
			} catch (Exception e) {
				jsObj = new JSONObject();
			}
			if (jsObj == null)
				jsObj = new JSONObject();

			AgentArea = jsObj.getString("AgentArea");
			AgentAreaId = jsObj.getString("AgentAreaId");
			AgentMobile = jsObj.getString("AgentMobile");
			Id = jsObj.getString("Id");
			IsOK = jsObj.getString("IsOK");
			RealName = jsObj.getString("RealName");
			RecTime = jsObj.getString("RecTime");
			UserId = jsObj.getString("UserId");
			setData();
			break;
		default:
			break;
		}
	}
}
