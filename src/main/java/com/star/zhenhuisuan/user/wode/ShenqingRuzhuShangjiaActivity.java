/*
 * Runs a merchant-join application form. initView posts getSupplierData, and HandlerCallBack
 * stores the reply in fields, then calls setData to fill the inputs and reveal the scroll view.
 * The area row opens AreaListActivity with request 423, and onActivityResult keeps the chosen
 * province, city and district names and ids for setRegInfo to check and post with submitSupplier.
 * Both response dialogs send their confirm click back to onClick, where dlgKind decides whether
 * the screen closes.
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

public class ShenqingRuzhuShangjiaActivity extends BaseActivity implements View.OnClickListener {
	public static final int REQUEST_RICHENG_MAP = 400;

	ScrollView svMain;

	EditText etShopName, etMobile, etDetailAddress, etName;
	TextView etAddress;
	/**
	 * When 0, confirming the dialog finishes the activity. When 1, confirming only dismisses the
	 * dialog and resets this to 0. setData sets 1 for the review notice, while the submit dialog
	 * leaves it at 0.
	 */
	int dlgKind = 0;
	private BaseDialog dlgBox;
	private Boolean dlgShowFlg = false;

	String SuppId, SuppName, AddrDetail,Lianxiren,Mobile,IsOk;
	/**
	 * sheng, shi and qu hold the province, city and district names, set either by the
	 * getSupplierData reply or by the area picker; setRegInfo refuses to submit unless all three
	 * are valid.
	 */
	String sheng, shi, qu, detailAdd, lat, lon;
	/**
	 * Only the area picker result sets these ids; a record loaded from the server leaves them at
	 * 0.
	 */
	int shengIdx = 0, shiIdx = 0, quIdx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shenqing_ruzhu_shangjia);

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("商家加盟申请");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		svMain = (ScrollView) findViewById(R.id.svMain);
		// Kept invisible until setData runs on the load reply, so the form never shows before the
		// stored record can fill it.
		svMain.setVisibility(View.INVISIBLE);

		etMobile = (EditText) findViewById(R.id.etMobile);
		// Prefilled with the logged-in user's number; setData replaces it with the stored supplier
		// number when a record exists.
		etMobile.setText(myglobal.user.Mobile);
		etName = ((EditText) findViewById(R.id.etName));
		etShopName = ((EditText) findViewById(R.id.etShopName));
		etAddress = (TextView) findViewById(R.id.etAddress);
		etDetailAddress = (EditText) findViewById(R.id.etDetailAddress);
		
		findViewById(R.id.tvReg).setOnClickListener(this);
		findViewById(R.id.llAddress).setOnClickListener(this);

		// The reply arrives in HandlerCallBack under getSupplierData, which calls setData.
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		con.post(mContext, MyHttpConnection.getSupplierData, params, httpHandler);
	}

	private void setData() {
		// A valid SuppId means an application already exists; without one the inputs keep their
		// prefilled or empty values.
		if (Utils.isValid(SuppId)) {
			etShopName.setText(SuppName);
			etMobile.setText(Mobile);
			etAddress.setText(sheng+shi+qu);
			etDetailAddress.setText(AddrDetail);
			etName.setText(Lianxiren);
			// An IsOk of "0" shows the review notice with dlgKind 1, so pressing its button keeps
			// the user on the form.
			if("0".equals(IsOk)){
				dlgKind = 1;
				String msg = "现在是审核中！\n我们一定会做的更好的";
				dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
						"dlgConfirmOk", "现在是审核中！", msg,
						"确定", this);
				dlgBox.show();
			}

		}

		// Revealed whether or not a record was found.
		svMain.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		case R.id.llAddress:
			it = new Intent(mContext, AreaListActivity.class);
			// Request code 423 is the branch onActivityResult uses to take the picked names and
			// ids.
			startActivityForResult(it, 423);
			break;
			
		// Both dialogs built in this class pass this listener, so their confirm button lands here.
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
		// While an earlier submit is still pending, further taps do nothing.
		if (getThread_flag()) {
			return;
		}

		// These locals shadow the fields of the same name. The values loaded by getSupplierData are
		// left untouched.
		String SuppName = etShopName.getText().toString().trim();
		if (SuppName.length() < 1) {
			shortToast("请输入您的店名！");
			return;
		}
		// The area is checked through the stored names rather than the etAddress text, so it
		// passes if the names came from the picker or from the loaded record.
		if (!Utils.isValid(sheng) || !Utils.isValid(shi)|| !Utils.isValid(qu)) {
			shortToast("请输入您的地址！");
			return;
		}
		if (!Utils.isValid(etDetailAddress.getText().toString().trim())) {
			shortToast("请输入您的详细地址！");
			return;
		}
		
		String Lianxiren = etName.getText().toString().trim();
		if (Lianxiren.length() < 1) {
			shortToast("请输入您的姓名！");
			return;
		}

		String Mobile = etMobile.getText().toString().trim();
		if (Mobile.length() < 1) {
			shortToast("请输入您的联系方式");
			return;
		}
		// The number passes if either Utils.isPhone or Utils.isMobileNO accepts it.
		if (!Utils.isPhone(Mobile) && !Utils.isMobileNO(Mobile)) {
			shortToast("输入的电话号不正确！");
			return;
		}

		showWaitingView();
		// The flag is set before posting, so a second tap before the reply returns at the check on
		// entry.
		setThread_flag(true);
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("SuppName", SuppName);
		params.put("Mobile", Mobile);
		// The area names are prefixed to the typed detail, e.g. "江苏省" + "南京市" + "鼓楼区" + "中山路1号"
		// sends "江苏省南京市鼓楼区中山路1号".
		params.put("AddrDetail", sheng+shi+qu+etDetailAddress.getText().toString().trim());
		params.put("Lianxiren", Lianxiren);
		params.put("ProvinceId", shengIdx);
		params.put("CityId", shiIdx);
		params.put("DistId", quIdx);
		
		con.post(this, MyHttpConnection.submitSupplier, params, httpHandler);
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getSupplierData:

			JSONObject jsObj;
			try {
				// If "info" is missing or unreadable, an empty object is used. Every field below
				// then reads null, and setData shows a blank form.
				jsObj = jsContentObj.getJSONObject("info");
			} catch (Exception e) {
				jsObj = new JSONObject();
			}
			if (jsObj == null)
				jsObj = new JSONObject();
			// fastjson's getString yields null for an absent key, so a partial reply leaves the
			// matching fields null.
			SuppName = jsObj.getString("SuppName");
			AddrDetail = jsObj.getString("AddrDetail");
			Lianxiren = jsObj.getString("Lianxiren");
			Mobile = jsObj.getString("Mobile");
			SuppId = jsObj.getString("SuppId");
			IsOk = jsObj.getString("IsOk");
			lon = jsObj.getString("Longitude");
			lat = jsObj.getString("Latitude");
			
			sheng = jsObj.getString("ProvinceName");
			shi = jsObj.getString("CityName");
			if (shi != null) {
				// Adds the city suffix only when it is missing: "北京" becomes "北京市", while "上海市"
				// stays unchanged.
				shi = (shi.indexOf("市") > -1) ? shi : shi + "市";
			}
			qu = jsObj.getString("DistName");
			
			setData();

			break;
		case MyHttpConnection.submitSupplier:
			String msg = "感谢你的支持!\n我们一定会做的更好的";
			// dlgKind is 0 here unless a review notice is still open, so confirming this dialog
			// closes the screen.
			dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
					"dlgConfirmOk", "感谢你的支持", msg, "返回", this);
			dlgBox.show();

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, and super is called only for OK results.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_RICHENG_MAP) {
				sheng = data.getStringExtra("sheng");
				shi = data.getStringExtra("shi");
				qu = data.getStringExtra("qu");
				detailAdd = data.getStringExtra("detailAddress");
				// A missing coordinate extra defaults to 0 and is stored as "0.0".
				lat = Double.toString(data.getDoubleExtra("lat", 0));
				lon = Double.toString(data.getDoubleExtra("lgt", 0));
				etAddress.setText(sheng+ shi + qu + detailAdd);
			}
			else if (requestCode == 423) {
				sheng = data.getStringExtra("sheng");
				shi = data.getStringExtra("shi");
				qu = data.getStringExtra("qu");
				shengIdx = data.getIntExtra("shengIdx", 0);
				shiIdx = data.getIntExtra("shiIdx", 0);
				quIdx = data.getIntExtra("quIdx", 0);
				// Only the area names are shown here; the detail address stays in its own field.
				etAddress.setText(sheng + shi + qu);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	

}
