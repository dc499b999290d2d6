/*
 * Runs the image-ambassador application form. onResume posts getAmbassData until the form has been
 * shown once, and the reply fills the fields and reveals the scroll view through setData. Tapping
 * the area text opens AreaListActivity with request 423, and the picked names and ids come back in
 * onActivityResult. setRegInfo checks name, mobile and area, then posts submitAmbass. The reply
 * dialog's confirm button returns to onClick, where dlgKind decides whether to finish.
 */
package com.star.zhenhuisuan.user.wode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.AreaListActivity;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.dlg.BaseDialog;

public class ShenqingXingxiangActivity extends BaseActivity implements View.OnClickListener {
	ScrollView svMain;

	EditText etMobile, etName;
	TextView etArea;
	/**
	 * When 0, the dialog's confirm button finishes the activity. When 1, the button only dismisses
	 * the dialog and resets this to 0.
	 */
	int dlgKind = 0;
	private BaseDialog dlgBox;
	private Boolean dlgShowFlg = false;

	String Id, AmbassMobile, AmbassArea,IsOk,RealName,UserId,RecTime;
	String sheng, shi, qu;
	/**
	 * These ids are set only by the area picker result and stay 0 when the area text came from the
	 * loaded record.
	 */
	int shengIdx = 0, shiIdx = 0, quIdx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shenqing_xingxiang);

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("申请形象大使");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		svMain = (ScrollView) findViewById(R.id.svMain);
		// Besides hiding an unfilled form, this visibility is the loaded-once marker that onResume
		// checks.
		svMain.setVisibility(View.INVISIBLE);

		etMobile = (EditText) findViewById(R.id.etMobile);
		etName = ((EditText) findViewById(R.id.etName));
		etArea = (TextView) findViewById(R.id.etArea);

		findViewById(R.id.tvReg).setOnClickListener(this);
		// The area is filled by picking, not typing; the tap goes to onClick's etArea case.
		findViewById(R.id.etArea).setOnClickListener(this);
	}

	private void setData() {
		// A valid Id means the user has already applied, so the stored name, mobile and area are
		// shown.
		if (Utils.isValid(Id)) {
			etName.setText(RealName);
			etMobile.setText(AmbassMobile);
			etArea.setText(AmbassArea);
			// An IsOk of "0" sets dlgKind 1, so dismissing the notice leaves the user on the form.
			if("0".equals(IsOk)){
				dlgKind = 1;
				String msg = "现在是审核中！\n我们一定会做的更好的";
				dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
						"dlgConfirmOk", "现在是审核中！", msg,
						"确定", this);
				dlgBox.show();
			}

		}

		svMain.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Loaded once: the form shows after the first response, so the return from the area
		// picker keeps the picked area and the typed name and phone.
		if (svMain.getVisibility() == View.VISIBLE)
			return;
		// The reply is handled in HandlerCallBack under getAmbassData.
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		con.post(mContext, MyHttpConnection.getAmbassData, params, httpHandler);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvReg:
			setRegInfo();
			break;
		case R.id.etArea:
			it = new Intent(mContext, AreaListActivity.class);
			// Request code 423 matches the branch in onActivityResult.
			startActivityForResult(it, 423);
			break;
		// Both dialogs pass this listener, so their confirm button arrives here.
		case R.id.btn_confirm_ok:
			dlgShowFlg = false;
			dlgBox.dismiss();
			if (dlgKind == 0)
				finish();
			else
				dlgKind = 0;
			break;
		}
	}

	private void setRegInfo() {
		if (getThread_flag()) {
			return;
		}

		String RealName = etName.getText().toString().trim();
		if (RealName.length() < 1) {
			shortToast("请输入您的姓名！");
			return;
		}

		String Mobile = etMobile.getText().toString().trim();
		if (Mobile.length() < 1) {
			shortToast("请输入您的手机号！");
			return;
		}
		//匹配手机正则
		if (!Utils.isMobileNO(Mobile)) {
			// Only Utils.isMobileNO is consulted here, so the number must satisfy that check
			// alone.
			shortToast("输入的手机号不正确！");
			return;
		}

		// The area is checked by its displayed text, which comes either from the loaded AmbassArea
		// or from the picker names.
		String Area = etArea.getText().toString().trim();
		if (Area.length() < 1) {
			shortToast("请输入您的推广区域");
			return;
		}

		showWaitingView();
		// Set before posting so repeated taps return early until the flag is cleared.
		setThread_flag(true);
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("Mobile", Mobile);
		// The displayed area text is sent as Area, alongside the picker ids.
		params.put("Area", Area);
		params.put("RealName", RealName);
		params.put("ProvinceId", shengIdx);
		params.put("CityId", shiIdx);
		params.put("DistId", quIdx);
		con.post(this, MyHttpConnection.submitAmbass, params, httpHandler);
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getAmbassData:

			JSONObject jsObj;
			try {
				// If "info" is missing or unreadable, an empty object makes every field null, so
				// Id is invalid and the form stays blank.
				jsObj = jsContentObj.getJSONObject("info");
			} catch (Exception e) {
				jsObj = new JSONObject();
			}
			if (jsObj == null)
				jsObj = new JSONObject();
			// getString returns null for absent keys, which setData tolerates through the Id
			// check.
			UserId = jsObj.getString("UserId");
			AmbassArea = jsObj.getString("AmbassArea");
			AmbassMobile = jsObj.getString("AmbassMobile");
			Id = jsObj.getString("Id");
			IsOk = jsObj.getString("IsOk");
			RealName = jsObj.getString("RealName");
			RecTime = jsObj.getString("RecTime");
			setData();

			break;
		case MyHttpConnection.submitAmbass:
			String msg = "感谢你的支持!\n我们一定会做的更好的";
			// dlgKind is normally 0 here, so confirming this dialog closes the screen.
			dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
					"dlgConfirmOk", "感谢你的支持", msg, "返回", this);
			dlgBox.show();

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 423) {
				// The names are kept only to build the displayed text; the ids are what setRegInfo
				// posts.
				sheng = data.getStringExtra("sheng");
				shi = data.getStringExtra("shi");
				qu = data.getStringExtra("qu");
				shengIdx = data.getIntExtra("shengIdx", 0);
				shiIdx = data.getIntExtra("shiIdx", 0);
				quIdx = data.getIntExtra("quIdx", 0);
				etArea.setText(sheng + shi + qu);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
