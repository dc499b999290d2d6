/*
 * Shows a QR code and barcode for an order, then polls the order's state every two seconds until
 * the server reports it as handled. initView requests the QR image URL and starts the polling
 * runnable. HandlerCallBack shows the codes when the getOrderQRCode reply arrives and judges each
 * getOrderState reply. A qualifying reply sets isComplete, which stops the polling, and opens
 * PayCompleteActivity or PayKindListDlgActivity. This activity also closes itself after a
 * BROAD_PAY_COMPLETE broadcast, which PayCompleteActivity sends when it is created.
 */
package com.star.zhenhuisuan.user.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.ui.ScrollViewExt;

public class PayConfirmActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Delay between order-state polls, also used for the first poll after the page opens.
	 */
	public static final int POLL_CYCLE_MS = 2000;

	// 二维码
	ImageView ivQr;
	// 条形码
	ImageView ivBar;
	ScrollViewExt svMain;
	TextView tvBar;

	MyBroadcastReceiver myReceiver;

	String qrUrl;

	String orderNo;

	/**
	 * Shop index from the launching intent. Whether it is present decides which completion test
	 * HandlerCallBack applies.
	 */
	String shopIdx;

	String PayMethod;
	String SuppId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_confirm);
		orderNo = getIntent().getStringExtra("ORDER_NO");
		shopIdx = getIntent().getStringExtra("SHOP_IDX");
		if (orderNo == null || orderNo.length() < 1) {
			finish();
		}
		initView();

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Utils.BROAD_PAY_COMPLETE);
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(myReceiver, myIntentFilter);
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("付款码");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.rlSubmit).setOnClickListener(this);
		svMain = (ScrollViewExt) findViewById(R.id.svMain);
		ivQr = (ImageView) findViewById(R.id.ivQr);
		ivBar = (ImageView) findViewById(R.id.ivBar);
		tvBar = (TextView) findViewById(R.id.tvBar);

		// Hidden until the getOrderQRCode reply supplies qrUrl; setData makes it visible.
		svMain.setVisibility(View.INVISIBLE);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("OrderNum", orderNo);
		con.post(mContext, MyHttpConnection.getOrderQRCode, params, httpHandler);
		// The first poll runs one cycle after the QR request is sent. From then on the runnable
		// reposts itself.
		bHandler.postDelayed(runnable, POLL_CYCLE_MS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlSubmit:
			// Manual check: it sends the same state request as the poller, and nothing is sent
			// while another request is still running.
			getState();
			break;

		case R.id.ivTopBack:
			finish();
			break;

		default:
			break;
		}
	}

	private void setData() {
		showImageByLoader(qrUrl, ivQr, optionsEmpty,
				1);
		// The barcode image is fetched from a base URL taken from the "app.barcode_url" system
		// property, or the built-in default, with the order number as the message.
		showImageByLoader(System.getProperty("app.barcode_url", "https://app.example/") + "barcode/CreateBarCode?msg="
				+ orderNo, ivBar, optionsEmpty,
				1);
		tvBar.setText(orderNo);
		svMain.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	boolean isComplete = false;

	private Handler bHandler = new Handler();

	// Polls the order state until the payment is complete
	private Runnable runnable = new Runnable() {
		public void run() {
			// Once isComplete is set, this tick does not repost, so the polling ends here.
			if (isComplete) {
				try {
					bHandler.removeCallbacks(runnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				getState();
				bHandler.postDelayed(this, POLL_CYCLE_MS);
			}

		}
	};

	@Override
	protected void onDestroy() {
		try {
			// Removing the pending runnable keeps the poller from firing after the activity is
			// destroyed.
			bHandler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (myReceiver != null) {
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getOrderQRCode:
			qrUrl = jsContentObj.getString("qrUrl");
			setData();
			break;
		case MyHttpConnection.getOrderState:
			JSONObject jsObj = jsContentObj.getJSONObject("info");
			PayMethod = jsObj.getString("PayMethod");
			SuppId = jsObj.getString("SuppId");
			// With a shop index, a PayMethod from 1 to 5 means paid: "3" goes to payComplete and
			// "0" keeps polling. Without a shop index, any SuppId above 0 is enough: "7" goes to
			// shopComplete.
			if(Utils.isValid(shopIdx)&&Utils.getIntFromString(PayMethod)>0&&Utils.getIntFromString(PayMethod)<6){
				payComplete();
			}else if(!Utils.isValid(shopIdx)&&Utils.getIntFromString(SuppId)>0){
				shopComplete();
			}
			break;

		default:
			break;
		}
	}

	private void getState() {
		// Only one state request is sent at a time. A tick that finds one in flight skips its
		// request but still schedules the next tick.
		if (getThread_flag() == false) {
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("OrderNum", orderNo);
			con.post(mContext, MyHttpConnection.getOrderState, params,
					httpHandler);
		}
	}

	private void payComplete() {
		// Set before navigating so the next scheduled tick stops instead of polling again.
		isComplete = true;
		Intent it = new Intent(mContext, PayCompleteActivity.class);
		it.putExtra("ORDER_NO", orderNo);
		startActivity(it);
		finish();
	}
	
	private void shopComplete() {
		isComplete = true;
		Intent it = new Intent(mContext, PayKindListDlgActivity.class);
		it.putExtra("ORDER_NO", orderNo);
		// Unlike payComplete, this activity stays open here. It is closed later by the
		// BROAD_PAY_COMPLETE receiver or by the back button.
		startActivity(it);
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals(Utils.BROAD_PAY_COMPLETE)) {
				// finish() is called 50 ms after the broadcast rather than straight from
				// onReceive.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 50);

			}
		}
	}
}
