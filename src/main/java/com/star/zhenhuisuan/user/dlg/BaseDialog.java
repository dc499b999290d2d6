/*
 * Shows a themed confirm dialog with no title bar and no border. dlgType picks the layout in
 * onCreate. The constructors only store the texts and listeners, which are applied when the dialog
 * is created. The one-button constructor passes null for the cancel text and listener.
 */
package com.star.zhenhuisuan.user.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.Utils;

/**
 * 提示框。"dlgConfirm"：确定、取消两个按钮；"dlgConfirmOk"：只有确定按钮。
 * 按钮的 id 为 btn_confirm_ok / btn_confirm_no，点击交给调用者传入的监听器，由调用者关闭对话框。
 */
public class BaseDialog extends Dialog {

	private String dlgType;
	private String strTitle;
	private String strMessage;
	private String strOk;
	private String strCancel;
	private View.OnClickListener okListener;
	private View.OnClickListener cancelListener;

	// 只有确定按钮
	public BaseDialog(Context context, int theme, String dlgType, String title, String message,
			String strOk, View.OnClickListener okListener) {
		this(context, theme, dlgType, title, message, strOk, null, okListener, null);
	}

	// 确定、取消两个按钮
	public BaseDialog(Context context, int theme, String dlgType, String title, String message,
			String strOk, String strCancel, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		super(context, theme);
		this.dlgType = dlgType;
		this.strTitle = title;
		this.strMessage = message;
		this.strOk = strOk;
		this.strCancel = strCancel;
		this.okListener = okListener;
		this.cancelListener = cancelListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Dialog的标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去掉自身的边框
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Any other dlgType, null included, gets the two-button layout.
		if ("dlgConfirmOk".equals(dlgType)) {
			setContentView(R.layout.dlg_confirm_ok);
		} else {
			setContentView(R.layout.dlg_confirm);
		}
		// Outside touches are ignored. Nothing here calls dismiss, so the dialog stays open after
		// a button tap unless the listener closes it.
		setCanceledOnTouchOutside(false);

		((TextView) findViewById(R.id.tv_confirm_title)).setText(strTitle);
		((TextView) findViewById(R.id.tv_confirm_msg)).setText(strMessage);

		// When Utils.isValid rejects a label, the button keeps the text from the layout.
		Button btnOk = (Button) findViewById(R.id.btn_confirm_ok);
		if (Utils.isValid(strOk)) {
			btnOk.setText(strOk);
		}
		// With a null okListener the tap does nothing.
		btnOk.setOnClickListener(okListener);

		Button btnNo = (Button) findViewById(R.id.btn_confirm_no);
		// When the chosen layout has no btn_confirm_no, findViewById gives null, and the cancel
		// text and listener go unused.
		if (btnNo != null) {
			if (Utils.isValid(strCancel)) {
				btnNo.setText(strCancel);
			}
			btnNo.setOnClickListener(cancelListener);
		}
	}
}
