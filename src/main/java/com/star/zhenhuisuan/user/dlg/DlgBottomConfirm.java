/*
 * A borderless, title-less dialog with OK and cancel buttons, stretched to the screen width stored
 * in MyGlobal. Either button records the choice in isOK and dismisses the dialog, so the caller
 * reads isOK once the dialog is gone. Back dismisses without touching isOK, which keeps its last
 * value (false on a fresh dialog).
 */
package com.star.zhenhuisuan.user.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.Utils;

public class DlgBottomConfirm extends Dialog {

	private Context context;
	private String strOk;
	private String strCancel;

	/**
	 * Set by the buttons just before dismiss and read by the caller afterwards.
	 */
	public boolean isOK = false;

	Context mContext;

	public DlgBottomConfirm(final Context context, final int theme,
			final String strOk, final String strCancel) {
		super(context, theme);
		this.context = context;
		this.strOk = strOk;
		this.strCancel = strCancel;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Dialog的标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去掉自身的边框
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dlg_bottom_confirm);

		LinearLayout liFrame = (LinearLayout) findViewById(R.id.liFrame);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) liFrame
				.getLayoutParams();
		// Widens the root frame to the full screen width so the buttons span the bottom edge.
		param.width = MyGlobal.getInstance().SCR_WIDTH;
		liFrame.setLayoutParams(param);

		// A custom label replaces the layout's text only when Utils.isValid accepts it. The click
		// handlers are attached either way.
		if (Utils.isValid(strOk)) {
			Button btnOk = (Button) findViewById(R.id.btnOk);
			btnOk.setText(strOk);
		}
		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				isOK = true;
				dismiss();
			}
		});

		if (Utils.isValid(strCancel)) {
			Button btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setText(strCancel);
		}
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				isOK = false;
				dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

}
