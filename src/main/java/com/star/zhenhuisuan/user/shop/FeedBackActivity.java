/*
 * An error-report screen for one shop, whose id and name come from the SHOP_IDX and SHOP_NAME
 * extras. Tapping each of four rows flips a kind flag and redraws all four icons from the flags.
 * The top-right submit requires at least one flag, then opens a confirm dialog whose
 * btn_confirm_ok and btn_confirm_no ids are handled in onClick. OK joins the set flags into a list
 * and posts it with the user's id and token, and the createHeedback reply toasts success and
 * closes the screen.
 */
package com.star.zhenhuisuan.user.shop;

import android.os.Bundle;
import android.view.View;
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
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	ImageView ivKind1, ivKind2, ivKind3, ivKind4;
	String shopIdx, shopName;
	/**
	 * Selection state of the four report kinds; the icons only mirror these through setKindView.
	 */
	boolean kind1, kind2, kind3, kind4;

	/**
	 * Set while the confirm dialog is open, so repeated submit taps don't stack dialogs; both
	 * dialog buttons clear it.
	 */
	private Boolean dlgShowFlg = false;
	private BaseDialog dlgBox;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		shopIdx = getIntent().getStringExtra("SHOP_IDX");
		shopName = getIntent().getStringExtra("SHOP_NAME");

		initView();
	}

	// ----------------画面------------------------------------
	private void initView() {
		((TextView)(findViewById(R.id.tvTopTitle))).setText("报错");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((TextView)(findViewById(R.id.tvTopRight))).setText("提交");
		findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);
		((TextView) findViewById(R.id.tvShopName)).setText(shopName);
		ivKind1 = (ImageView) findViewById(R.id.ivKind1);
		ivKind2 = (ImageView) findViewById(R.id.ivKind2);
		ivKind3 = (ImageView) findViewById(R.id.ivKind3);
		ivKind4 = (ImageView) findViewById(R.id.ivKind4);
		findViewById(R.id.llKind1).setOnClickListener(this);
		findViewById(R.id.llKind2).setOnClickListener(this);
		findViewById(R.id.llKind3).setOnClickListener(this);
		findViewById(R.id.llKind4).setOnClickListener(this);

	}

	/**
	 * Pushes all four flags to the icons' selected state at once, so any single toggle redraws
	 * every row.
	 */
	private void setKindView() {
		ivKind1.setSelected(kind1);
		ivKind2.setSelected(kind2);
		ivKind3.setSelected(kind3);
		ivKind4.setSelected(kind4);

	}

	// ---------------事件回调-------------------------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack: {
			finish();
			break;
		}
		case R.id.tvTopRight: {
			setFeedBack();
			break;
		}
		// The request is posted before the dialog closes; both buttons reset dlgShowFlg so a later
		// submit can open a new dialog.
		case R.id.btn_confirm_ok: {
			setFeedBackConfirm();
			dlgShowFlg = false;
			dlgBox.dismiss();
			break;
		}
		case R.id.btn_confirm_no: {
			dlgShowFlg = false;
			dlgBox.dismiss();
			break;
		}
		case R.id.llKind1: {
			kind1 = !kind1;
			setKindView();
			break;
		}
		case R.id.llKind2: {
			kind2 = !kind2;
			setKindView();
			break;
		}
		case R.id.llKind3: {
			kind3 = !kind3;
			setKindView();
			break;
		}
		case R.id.llKind4: {
			kind4 = !kind4;
			setKindView();
			break;
		}
		}
	}
	
	// -----------------------提交---------------------------------------
	// 提交
	private void setFeedBack() {
		if (!kind1 && !kind2 && !kind3 && !kind4) {
			shortToast("请您先勾选一个项");
		} else {
			if (!dlgShowFlg) {
				dlgShowFlg = true;
				String msg = "感谢您的信息提交，我们会尽快确定！" + "\n" + "祝你生活愉快";
				// This activity is handed to the dialog as both listener arguments, and onClick
				// handles the dialog's confirm and cancel ids.
				dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
						"dlgConfirm", "感谢提交", msg, "确定", "取消", this, this);
				dlgBox.show();
			}
		}
	}

	private void setFeedBackConfirm() {
		// Repeats the empty-selection check before anything is sent.
		if (!kind1 && !kind2 && !kind3 && !kind4) {
			shortToast("请您先勾选一个项");
		} else {
			// Builds the kinds in ascending order, adding a comma only when something precedes it;
			// e.g. kind1 and kind3 give "1,3", and kind4 alone gives "4".
			String strKinds = "";
			if (kind1) {
				if (strKinds.length() > 0) {
					strKinds += ",";
				}
				strKinds += "1";
			}
			if (kind2) {
				if (strKinds.length() > 0) {
					strKinds += ",";
				}
				strKinds += "2";
			}
			if (kind3) {
				if (strKinds.length() > 0) {
					strKinds += ",";
				}
				strKinds += "3";
			}
			if (kind4) {
				if (strKinds.length() > 0) {
					strKinds += ",";
				}
				strKinds += "4";
			}
			showWaitingView();
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("SuppId", shopIdx);
			params.put("HeedbackKind", strKinds);
			// createHeedback identifies this request; HandlerCallBack matches it to show success
			// and close.
			con.post(mContext, MyHttpConnection.createHeedback, params, httpHandler);
		}
	}

	// ---------------------服务端请求--------------------------------
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.createHeedback: {
			shortToast("报错提交成功！");
			finish();
			break;
		}

		default:
			break;
		}
	}
}
