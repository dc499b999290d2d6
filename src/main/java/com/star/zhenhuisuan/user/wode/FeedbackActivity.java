/*
 * Collects a feedback text and a contact number, with a two-way choice of whether that number is a
 * phone or a QQ number, and posts them with the stored user id and token as a submitSysHeedback
 * request. The chosen contact kind lives in lianxi, which setCheck sets from the two icons.
 * setFeedback reads it when posting, and HandlerCallBack answers the reply with a thank-you dialog
 * whose confirm button closes the screen.
 */
package com.star.zhenhuisuan.user.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.dlg.BaseDialog;

/**
 * 意见反馈
 *
 */

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	EditText etCont, etLianxi;
	ImageView ivPhone, ivQQ;
	/**
	 * Contact kind sent as RelateMethod: 1 when the QQ icon is selected, and any other value (0 by
	 * default) for the phone icon.
	 */
	int lianxi = 0;

	private BaseDialog dlgBox;
	private Boolean dlgShowFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("意见反馈");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvSubmit).setOnClickListener(this);

		etCont = (EditText) findViewById(R.id.etCont);
		etLianxi = (EditText) findViewById(R.id.etLianxi);
		ivPhone = (ImageView) findViewById(R.id.ivPhone);
		ivQQ = (ImageView) findViewById(R.id.ivQQ);
		findViewById(R.id.ivPhone).setOnClickListener(this);
		findViewById(R.id.ivQQ).setOnClickListener(this);

		// The screen starts with the phone icon selected, so lianxi stays 0 unless the user taps
		// the QQ icon.
		setCheck(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivPhone:
				setCheck(0);
				break;
			case R.id.ivQQ:
				setCheck(1);
				break;
			case R.id.tvSubmit:
				setFeedback();
				break;
			// Confirm button of the thank-you dialog; it exists only after the submitSysHeedback reply,
			// and it closes both the dialog and this screen.
			case R.id.btn_confirm_ok:
				dlgShowFlg = false;
				dlgBox.dismiss();
				finish();
				break;
			case R.id.ivTopBack:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Only 1 counts as QQ. Every other value, such as 0, selects the phone icon, so exactly one
	 * icon is ever marked selected.
	 */
	private void setCheck(int check) {
		lianxi = check;
		if (lianxi == 1) {
			ivPhone.setSelected(false);
			ivQQ.setSelected(true);
		} else {
			ivPhone.setSelected(true);
			ivQQ.setSelected(false);
		}
	}

	private void setFeedback() {
		// The busy flag from BaseActivity blocks a second submit while a request is running. It is
		// set only after both inputs pass their checks, so rejected input leaves it clear.
		if (getThread_flag())
			return;

		String Content = etCont.getText().toString().trim();
		if (Content.length() < 1) {
			shortToast("请输入详细内容！");
			return;
		}
		String RelateNum = etLianxi.getText().toString().trim();
		if (RelateNum.length() < 1) {
			shortToast("请输入手机号/QQ号！");
			return;
		}

		setThread_flag(true);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);

		params.put("Content", Content);
		params.put("RelateMethod", lianxi);
		params.put("RelateNum", RelateNum);// QQ or tel
		con.post(mContext, MyHttpConnection.submitSysHeedback, params, httpHandler);
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
			// submitSysHeedback is the request type posted in setFeedback.
			case MyHttpConnection.submitSysHeedback:
				String msg = "感谢你的支持!\n我们一定会做的更好的";
				dlgBox = new BaseDialog(this, R.style.Theme_Transparent, "dlgConfirmOk", "感谢你的支持",
						msg, "返回", this);
				dlgBox.show();
				break;
			default:
				break;
		}
	}
}
