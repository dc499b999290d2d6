/*
 * Shows new shops and famous shops as two pages of a ViewPager under two custom tabs, page 0 for
 * XINDIAN and page 1 for MINGDIAN. shopKind holds the current kind and is kept in step by the
 * intent extra, tab taps and page swipes; changeTab then restyles both tabs from it. Each page is
 * a ShopListByKindFragment given its position and kind.
 */
package com.star.zhenhuisuan.user.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.star.zhenhuisuan.user.R;

public class ShopListByKindActivity extends FragmentActivity implements View.OnClickListener {

	public static final int XINDIAN = 1;
	public static final int MINGDIAN = 2;
	private MyPagerAdapter adapter;
	private ViewPager pager;
	TextView tab1;
	TextView tab2;
	
	int shopKind = MINGDIAN;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_list_by_kind);
		shopKind = getIntent().getIntExtra("shopKind", MINGDIAN);
		// Any value other than XINDIAN or MINGDIAN closes the screen; a missing extra defaults to
		// MINGDIAN.
		if(shopKind != MINGDIAN && shopKind !=XINDIAN)
			finish();
		initView();
		setTab();
	}

	private void initView() {
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		tab1 = (TextView) findViewById(R.id.tab1);
		tab1.setText("新店");
		tab1.setOnClickListener(this);
		tab2 = (TextView) findViewById(R.id.tab2);
		tab2.setText("名店");
		tab2.setOnClickListener(this);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int pos) {
				// A swipe updates shopKind from the page index so that the tab styling follows the
				// pager.
				if(pos == 1)
					shopKind = MINGDIAN;
				else 
					shopKind = XINDIAN;
				changeTab();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}});
	}
	
	private void setTab()
	{
		// Switches pages without animation, then restyles the tabs to match shopKind.
		if(shopKind == MINGDIAN)
			pager.setCurrentItem(1,false);
		else 
			pager.setCurrentItem(0,false);
		changeTab();
	}
	
	private void changeTab()
	{
		// The active tab is marked selected and drawn white; the other is unselected and drawn
		// red.
		if(shopKind == MINGDIAN)
		{
			tab1.setSelected(false);
			tab1.setTextColor(this.getBaseContext().getResources().getColorStateList(R.color.text_color_red));
			tab2.setSelected(true);
			tab2.setTextColor(this.getBaseContext().getResources().getColorStateList(R.color.white));
		}
		else 
		{
			tab1.setSelected(true);
			tab1.setTextColor(this.getBaseContext().getResources().getColorStateList(R.color.white));
			tab2.setSelected(false);
			tab2.setTextColor(this.getBaseContext().getResources().getColorStateList(R.color.text_color_red));
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tab1:
			// Tapping the tab that is already active does nothing.
			if(shopKind != XINDIAN)
			{
				shopKind = XINDIAN; setTab();
			}
			break;
		case R.id.tab2:
			if(shopKind != MINGDIAN)
			{
				shopKind = MINGDIAN; setTab();
			}
			break;
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
	    public MyPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position) {
	        // Titles are empty because the labels come from tab1 and tab2.
	        return "";
	    }
	    
	    
	        @Override
	        public int getCount() {
	            // Two pages, one per kind, matching the two tabs.
	            return 2 ;             
	        }

	        @Override
	        public Fragment getItem(int position) {
	            Fragment frag = null;
	            if (position == 0)
	            	frag = ShopListByKindFragment.newInstance(position, XINDIAN);
	            else if (position == 1)
	            	frag = ShopListByKindFragment.newInstance(position, MINGDIAN);
	            return frag;
	        }
	    
	}
}
