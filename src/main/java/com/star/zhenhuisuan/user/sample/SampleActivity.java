/*
 * A test screen with two buttons. One opens the region picker dialog, anchored to the bottom
 * without dimming, and toasts the chosen names and ids when it closes with a confirmed choice. The
 * other opens LoginActivity. Back key presses are kept from reaching the base handling.
 */
package com.star.zhenhuisuan.user.sample;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.dlg.DlgRegion;
import com.star.zhenhuisuan.user.main.LoginActivity;

/**
 * 样本Activity
 * 
 */
public class SampleActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sample);

		// 初始化
		findViewById(R.id.selArea).setOnClickListener(this);
		findViewById(R.id.goReg).setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a Back key-down returns false without calling super, so the base Back handling is
		// skipped; every other key goes to super.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			// 禁用back硬键
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.selArea:
			final DlgRegion dlg = new DlgRegion(mContext,
					R.style.DialogSlideAnim);
			Window window = dlg.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.BOTTOM;
			// Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
			wlp.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND); // 去黑
			window.setAttributes(wlp);
			dlg.show();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// isOK separates a confirmed choice from a plain dismissal; e.g. names A, B, C
					// with ids 1, 2, 3 toast "ABC:::::1,2,3".
					if (dlg.isOK) {
						longToast(dlg.mProvinceName + dlg.mCityName + dlg.mDistrictName
								+ ":::::" + dlg.mProvinceId + "," + dlg.mCityId
								+ "," + dlg.mDistrictId);
					}
				}
			});
			break;

		case R.id.goReg:
			it = new Intent(mContext, LoginActivity.class);
			startActivity(it);
			break;

		}

	}
}
