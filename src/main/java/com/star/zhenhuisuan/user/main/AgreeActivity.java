/*
 * Shows an HTML string, passed in the intent's "content" extra, in a web view, and closes the
 * screen when the agree button is tapped.
 */
package com.star.zhenhuisuan.user.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;

public class AgreeActivity extends BaseActivity implements View.OnClickListener {
	WebView tvCont;
	String strCont = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree);

		// The extra is read before initView, because initView loads whatever strCont holds at that
		// moment.
		strCont = getIntent().getStringExtra("content");

		initView();
	}

	// ////////////////////////////////////////////////////
	// start of Process
	private void initView() {
		findViewById(R.id.tvAgree).setOnClickListener(this);

		tvCont = (WebView) findViewById(R.id.tvCont);
		// The string is loaded as inline HTML data with an empty base URL, so it is rendered as
		// markup rather than fetched from a URL.
		tvCont.loadDataWithBaseURL("",strCont, "text/html",  "utf8","");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvAgree:
			finish();
			break;
		default:
			break;
		}
	}
	// end of Process
	// ////////////////////////////////////////////////////
}
