package com.star.zhenhuisuan.user.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;

/**
 * 欢迎页
 * Shown by SplashActivity on the first run of a new version, with no extras. The button goes on
 * to the main tabs and closes this page.
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		findViewById(R.id.btStart).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btStart:
			goMainTab();
			break;
		}
	}

	private void goMainTab() {
		Intent it = new Intent(mContext, MainTabActivity.class);
		startActivity(it);
		finish();
	}
}
