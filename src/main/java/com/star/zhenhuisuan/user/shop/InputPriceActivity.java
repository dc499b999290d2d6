/*
 * A payment-amount screen that turns a typed amount into an order. A SHOP_IDX that Utils.isValid
 * accepts switches it into shop mode, titled with SHOP_USER, with a working back arrow and Back
 * key; otherwise the title is fixed, the back arrow is hidden and Back is kept from super. Submit
 * is enabled only while the amount parses above zero. Submitting sends the user to login when not
 * logged in; otherwise it posts the order. On the createOrder reply, shop mode opens the pay-kind
 * list and closes, while the other mode opens payment confirmation and resets the input.
 */
package com.star.zhenhuisuan.user.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.main.LoginActivity;

/**
 * 扫码_买单
 * 
 */
public class InputPriceActivity extends BaseActivity implements View.OnClickListener {
	Button btSubmit;
	EditText etPrice;
	TextView tvPrice;
	String shopIdx, shopName, shopUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_price);
		shopIdx = getIntent().getStringExtra("SHOP_IDX");
		shopName = getIntent().getStringExtra("SHOP_NAME");
		shopUser = getIntent().getStringExtra("SHOP_USER");

		initView();
	}

	// -------------------画面----------------------------
	// 初期化
	private void initView() {
		if (Utils.isValid(shopIdx)) {
			((TextView) findViewById(R.id.tvTopTitle)).setText(shopUser);
			findViewById(R.id.ivTopBack).setOnClickListener(this);
		} else {
			((TextView) findViewById(R.id.tvTopTitle)).setText("买单");
			findViewById(R.id.ivTopBack).setVisibility(View.GONE);
		}
		findViewById(R.id.btSubmit).setOnClickListener(this);
		btSubmit = (Button) findViewById(R.id.btSubmit);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		etPrice = (EditText) findViewById(R.id.etPrice);
		etPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit; e.g. "12.5" enables submit, while "0" keeps it disabled.
				if (Utils.getFloatFromString(s.toString()) > 0) {
					setEnabled(true);
				} else {
					setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	// ----------------------------事件回调--------------------
	private void setEnabled(boolean enable) {
		btSubmit.setEnabled(enable);
		tvPrice.setTextColor(getResources().getColor(
				enable ? R.color.text_color_red : R.color.text_color_gray));
		// Also mirrors the trimmed input into tvPrice, e.g. " 8 " shows "￥8", red when enabled and
		// gray when not.
		tvPrice.setText("￥" + etPrice.getText().toString().trim());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack: {
			finish();
			break;
		}
		case R.id.btSubmit: {
			getOrderNo();
			break;
		}

		}
	}

	// --------------------服务端请求---------------------------
	// 获取OrderNO
	private void getOrderNo() {
		if (!isLogin()) {
			Intent it = new Intent(mContext, LoginActivity.class);
			startActivity(it);
		} else if (!getThread_flag()) {
			float price = Utils.getFloatFromString(etPrice.getText().toString()
					.trim());
			if (price <= 0) {
				return;
			}
			setThread_flag(true);
			showWaitingView();
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("SuppId", shopIdx);
			params.put("OrderMoney", Float.valueOf(price));
			con.post(mContext, MyHttpConnection.createOrder, params,
					httpHandler);
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		Intent it;
		switch (type) {
		case MyHttpConnection.createOrder: {
			String orderNo = jsContentObj.getString("OrderNum");
			if (Utils.isValid(shopIdx)) {
				it = new Intent(mContext, PayKindListActivity.class);
				it.putExtra("ORDER_NO", orderNo);
				startActivity(it);
				finish();
			} else {
				it = new Intent(mContext, PayConfirmActivity.class);
				it.putExtra("ORDER_NO", orderNo);
				startActivity(it);
				// The screen stays open in this mode, so the field is cleared and
				// setEnabled(false) is called directly to leave submit off and tvPrice reading
				// "￥".
				etPrice.setText("");
				setEnabled(false);
			}
			break;
		}

		}
	}

	// 禁用back硬键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is kept from super only in the no-shop mode, matching the hidden back arrow; with a
		// valid shopIdx it goes to super.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK) && !Utils.isValid(shopIdx)) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
