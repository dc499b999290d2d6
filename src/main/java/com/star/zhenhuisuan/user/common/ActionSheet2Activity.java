/*
 * Shows a bottom action sheet built from the ActionItem list in the "actionList" extra and returns
 * the tapped item's Id as the "selected" extra with RESULT_OK. Each row button stores its item's
 * Id as a string tag. A tap records that Id in selected and calls hidePane(201). The cancel
 * button, a tap on secMain and Back all call hidePane(200), which ends with RESULT_CANCELED.
 * hidePane runs an ExpandAnimation on pushLayout and posts the type through handler only when the
 * animation ends, so the activity finishes after the pane's animation.
 */
package com.star.zhenhuisuan.user.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.data.ActionItem;
import com.star.zhenhuisuan.user.ui.ExpandAnimation;

import java.util.ArrayList;

public class ActionSheet2Activity extends BaseActivity implements
		View.OnClickListener {

	ArrayList<ActionItem> actionList;
	LinearLayout pushLayout = null;
	
	/**
	 * Set on the first window-focus change so the opening animation runs once, not on every later
	 * focus gain.
	 */
	boolean bFlag = false;
	int selected = 0;
	
	/**
	 * Receives the type posted by gotoHandler: 200 cancels, 201 returns selected, and any other
	 * type does nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			switch(type){
			case 200:  //取消选择
				setResult(RESULT_CANCELED);
				finish();
				break;
			case 201:
				Intent it = getIntent();
				it.putExtra("selected", selected);
				setResult(RESULT_OK, it);
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actionsheet2_layout);

		this.actionList = getIntent().getParcelableArrayListExtra("actionList");
		
		Button btn = (Button)findViewById(R.id.btnCancel);
		btn.setOnClickListener(this);
		
		findViewById(R.id.secMain).setOnClickListener(this);
		
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		contentLayout.removeAllViews();
		
		// The first row uses the top-rounded layout and the last the bottom-rounded one; with a
		// single item only the top-rounded one is used, since i == 0 is tested first.
		for(int i =0; i < actionList.size(); i++){
			LinearLayout v = (LinearLayout) vi.inflate(R.layout.actionsheet2_button, null);
			
			if(i == 0){
				v = (LinearLayout) vi.inflate(R.layout.actionsheet2_button_top_round, null);
			}
			else if(i == actionList.size() - 1){
				v = (LinearLayout) vi.inflate(R.layout.actionsheet2_button_bottom_round, null);
			}
			Button cc = (Button)v.findViewById(R.id.btnSelect);
			cc.setText(actionList.get(i).title);
			// The Id goes in as text and is read back in the click listener through
			// Utils.getIntFromString.
			cc.setTag(Integer.toString(actionList.get(i).Id));
			cc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected = Utils.getIntFromString((String)v.getTag());
					hidePane(201);
				}
			});
			contentLayout.addView(v);
		}
		
		pushLayout = (LinearLayout)findViewById(R.id.pushLayout);
		// Kept hidden until onWindowFocusChanged can measure it and start the opening animation.
		pushLayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(bFlag){
			return;
		}
		bFlag = true;
		
	    // View heights are known once the window has focus; a negative bottom margin equal to the
	    // pane's height (a 400-pixel pane gets -400) pushes it past the bottom edge as the
	    // starting point for the ExpandAnimation.
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pushLayout.getLayoutParams();
	    params.bottomMargin = pushLayout.getHeight() * -1;
	    pushLayout.setVisibility(View.GONE);
	    
	    ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
	    pushLayout.startAnimation(expandAni);
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
        // Applies a translucent, title-less style over the declared theme so the calling screen
        // stays visible behind the sheet.
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
	}
	
	@Override
	public void onBackPressed() {
		hidePane(200);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.secMain:
			hidePane(200);
			break;
		case R.id.btnCancel:
			hidePane(200);
			break;
		}
	}
	
	void returnResult (int type){
		Intent it = getIntent();
		it.putExtra("selected", type);
		setResult(RESULT_OK, it);
		finish();
	}

	private void gotoHandler(int type){
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Delays the result until the closing animation ends; type is 200 (cancel) or 201 (return
	 * selected).
	 */
	protected void hidePane(final int type) {
		ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
		expandAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				gotoHandler(type);
			}
		});
		pushLayout.startAnimation(expandAni);
	}
}
