package com.star.zhenhuisuan.user.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.main.LoginActivity;

/**
 * 选择支付方式
 * Pays the order in "ORDER_NO" by points, share coins or cash. The amount and the order's shop
 * come from getOrderState. Points and share coins end in PayCompleteActivity; cash is confirmed
 * by the shop, so PayConfirmActivity opens with the shop id and waits for it.
 */
public class PayKindListActivity extends BaseActivity implements View.OnClickListener {

	public static final int PAY_JIFEN = MyHttpConnection.jifenZhifu;		// 积分支付
	public static final int PAY_FENXIANGBI = MyHttpConnection.fenxiangbiZhifu;	// 分享币支付
	public static final int PAY_XIANJIN = MyHttpConnection.xianjinZhifu;	// 现金支付

	String orderNo;

	String SuppId;
	String OrderMoney;

	/**
	 * True once a getOrderState reply has filled the order's amount and shop.
	 */
	boolean isLoaded = false;
	/**
	 * The request code of the chosen way to pay; 0 while none is chosen.
	 */
	int selKind = 0;

	LinearLayout llMain;
	TextView tvPrice;
	ImageView ivCheckJifen, ivCheckFenxiangbi, ivCheckXianjin;
	Button btPay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		orderNo = getIntent().getStringExtra("ORDER_NO");
		if (orderNo == null || orderNo.length() < 1) {
			finish();
			return;
		}
		initView();

		if (!isLogin()) {
			goLogin();
		}
	}

	/**
	 * The dialog form shows the same views in its own frame.
	 */
	protected int getLayoutId() {
		return R.layout.activity_pay_kind_list;
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("选择支付方式");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		llMain = (LinearLayout) findViewById(R.id.llMain);
		// Hidden until the getOrderState reply gives the amount.
		llMain.setVisibility(View.INVISIBLE);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		ivCheckJifen = (ImageView) findViewById(R.id.ivCheckJifen);
		ivCheckFenxiangbi = (ImageView) findViewById(R.id.ivCheckFenxiangbi);
		ivCheckXianjin = (ImageView) findViewById(R.id.ivCheckXianjin);
		btPay = (Button) findViewById(R.id.btPay);

		findViewById(R.id.rlJifen).setOnClickListener(this);
		findViewById(R.id.rlFenxiangbi).setOnClickListener(this);
		findViewById(R.id.rlXianjin).setOnClickListener(this);
		btPay.setOnClickListener(this);
		setCheck(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on the way back from LoginActivity.
		if (!isLoaded && isLogin())
			getOrderState();
	}

	private void goLogin() {
		Intent it = new Intent(mContext, LoginActivity.class);
		startActivity(it);
	}

	private void getOrderState() {
		if (getThread_flag())
			return;
		setThread_flag(true);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("OrderNum", orderNo);
		con.post(mContext, MyHttpConnection.getOrderState, params, httpHandler);
	}

	private void setCheck(int kind) {
		selKind = kind;
		ivCheckJifen.setImageResource(kind == PAY_JIFEN ? R.drawable.red_check_checked
				: R.drawable.red_check_default);
		ivCheckFenxiangbi.setImageResource(kind == PAY_FENXIANGBI ? R.drawable.red_check_checked
				: R.drawable.red_check_default);
		ivCheckXianjin.setImageResource(kind == PAY_XIANJIN ? R.drawable.red_check_checked
				: R.drawable.red_check_default);
	}

	/**
	 * Posts the chosen way to pay. All three send the same fields.
	 */
	private void pay() {
		if (!isLogin()) {
			goLogin();
			return;
		}
		if (getThread_flag())
			return;
		if (!isLoaded) {
			getOrderState();
			return;
		}
		if (selKind == 0) {
			shortToast("请选择支付方式！");
			return;
		}
		setThread_flag(true);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("OrderNum", orderNo);
		con.post(mContext, selKind, params, httpHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.rlJifen:
			setCheck(PAY_JIFEN);
			break;
		case R.id.rlFenxiangbi:
			setCheck(PAY_FENXIANGBI);
			break;
		case R.id.rlXianjin:
			setCheck(PAY_XIANJIN);
			break;
		case R.id.btPay:
			pay();
			break;
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		Intent it;
		switch (type) {
		case MyHttpConnection.getOrderState: {
			JSONObject jsObj = jsContentObj.getJSONObject("info");
			if (jsObj == null)
				jsObj = new JSONObject();
			SuppId = jsObj.getString("SuppId");
			OrderMoney = jsObj.getString("OrderMoney");
			isLoaded = true;
			tvPrice.setText("￥" + (OrderMoney == null ? "" : OrderMoney));
			llMain.setVisibility(View.VISIBLE);
			break;
		}
		case PAY_JIFEN:
		case PAY_FENXIANGBI:
			// Paid from the balance: the order is done.
			it = new Intent(mContext, PayCompleteActivity.class);
			it.putExtra("ORDER_NO", orderNo);
			startActivity(it);
			finish();
			break;
		case PAY_XIANJIN:
			// Cash: the shop confirms it, and PayConfirmActivity with SHOP_IDX polls getOrderState
			// until the pay method is set.
			it = new Intent(mContext, PayConfirmActivity.class);
			it.putExtra("ORDER_NO", orderNo);
			it.putExtra("SHOP_IDX", SuppId);
			startActivity(it);
			finish();
			break;
		}
	}
}
