package com.star.zhenhuisuan.user.shop;

import com.star.zhenhuisuan.user.R;

/**
 * 选择支付方式 as a dialog (the manifest gives it the dialog theme). Opened by
 * PayConfirmActivity once a shop has taken the order's pay code; it pays exactly as
 * PayKindListActivity does.
 */
public class PayKindListDlgActivity extends PayKindListActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_pay_kind_list_dlg;
	}
}
