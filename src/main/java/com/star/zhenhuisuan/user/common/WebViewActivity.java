/*
 * Shows one web page: onCreate puts the "title" extra in the top bar and loads the "url" extra,
 * and the back arrow finishes the activity.
 */
package com.star.zhenhuisuan.user.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.star.zhenhuisuan.user.R;

/**
 * 网页显示页面。extras: "url"（要打开的地址），"title"（标题）
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	WebView wvMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		((TextView) findViewById(R.id.tvTopTitle)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		wvMain = (WebView) findViewById(R.id.wvMain);
		// 页面内的链接仍在本页面打开
		wvMain.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		// A missing or blank url leaves the view empty instead of loading anything.
		if (Utils.isValid(url)) wvMain.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;
		}
	}
}
