/*
 * Shows the signed-in user's favour code and its QR image. onCreate hides the main layout and
 * posts UserId and Token. When the getFavorKeyQRCode reply arrives, HandlerCallBack stores
 * FavorKey and qrUrl and calls setData. setData fills the text, hands the URL to the image loader
 * and only then reveals the layout, so the form is never seen empty.
 */
package com.star.zhenhuisuan.user.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;

/**
 * 我的优惠码
 * The user's favour code and its QR image, both from 74 getFavorKeyQRCode.
 */
public class FavorCodeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Both stay null until the reply arrives; setData is called only after they are set.
	 */
	String FavorKey;
	String qrUrl;

	LinearLayout llMain;
	TextView tvFavorCode;
	ImageView ivQrCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favor_code);

		initView();
		getData();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("我的优惠码");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		llMain = (LinearLayout) findViewById(R.id.llMain);
		// Hidden until the getFavorKeyQRCode reply reaches setData.
		llMain.setVisibility(View.INVISIBLE);
		tvFavorCode = (TextView) findViewById(R.id.tvFavorCode);
		ivQrCode = (ImageView) findViewById(R.id.ivQrCode);
	}

	private void getData() {
		// Nothing is posted while the thread flag is already set; the flag is set right before
		// this request goes out.
		if (getThread_flag())
			return;
		setThread_flag(true);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		con.post(mContext, MyHttpConnection.getFavorKeyQRCode, params, httpHandler);
	}

	private void setData() {
		tvFavorCode.setText(FavorKey);
		showImageByLoader(qrUrl, ivQrCode, options, 2);
		llMain.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getFavorKeyQRCode:
			FavorKey = jsContentObj.getString("FavorKey");
			qrUrl = jsContentObj.getString("qrUrl");
			setData();
			break;
		default:
			break;
		}
	}
}
