/*
 * Shows two swipeable pages, messages (XIAOXI, page 0) and notices (TONGZHI, page 1), under two
 * header tabs. The newsKind field holds the selection. The launch extra sets it, and tab clicks
 * and page swipes update it. changeTab restyles the header from it, while setTab also moves the
 * pager to match.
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

public class NewsActivity extends FragmentActivity implements View.OnClickListener  {
	/**
	 * Values accepted for the newsKind extra; XIAOXI maps to page 0 and TONGZHI to page 1.
	 */
	public static final int XIAOXI = 1;
	public static final int TONGZHI = 2;
	int newsKind=XIAOXI;
	
	TextView tab1,tab2;
    private MyPagerAdapter adapter;
    private ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		newsKind=getIntent().getIntExtra("newsKind",XIAOXI);
		if(newsKind!=XIAOXI && newsKind!=TONGZHI){
			// finish() does not stop onCreate, so for an unknown kind the views are still set up
			// before the screen closes.
			finish();
		}
		initView();
		setTab();
	}
	
	private void initView(){
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		 tab1=(TextView) findViewById(R.id.tab1);
		 tab1.setText("消息");
		 tab1.setOnClickListener(this);
		 tab2=(TextView) findViewById(R.id.tab2);
		 tab2.setText("通知");
		 tab2.setOnClickListener(this);
		 pager=(ViewPager) findViewById(R.id.pager);
		 adapter=new MyPagerAdapter(getSupportFragmentManager());
		 pager.setAdapter(adapter);
		 pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {				 
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int pos) {
				// Swipes set newsKind from the page index so the header follows the pager; any
				// page other than 1 counts as XIAOXI.
				if(pos==1)
				{
					newsKind=TONGZHI;
				}
				else
				{
					newsKind=XIAOXI;
				}
				changeTab();
			}
		 });
	}
	
	private void setTab()
	{
		if(newsKind==TONGZHI){
			// Moves without animation; changeTab then restyles the header.
			pager.setCurrentItem(1, false);
		}else{
			pager.setCurrentItem(0, false);
		}
		changeTab();
	}
	
	@SuppressWarnings("deprecation")
	private void changeTab()
	{
		// The chosen tab is marked selected with white text, and the other gets red text.
		if(newsKind==TONGZHI){
			tab1.setSelected(false);
			tab1.setTextColor(getBaseContext().getResources().getColorStateList(R.color.text_color_red));
			 tab2.setSelected(true);
			 tab2.setTextColor(getBaseContext().getResources().getColorStateList(R.color.white));
		}else{
			tab1.setSelected(true);
			tab1.setTextColor(getBaseContext().getResources().getColorStateList(R.color.white));
			tab2.setSelected(false);
			tab2.setTextColor(getBaseContext().getResources().getColorStateList(R.color.text_color_red));
		}
	}
	
	 @Override
	protected void onResume() {
		 super.onResume();		 
	}
	 
	public class MyPagerAdapter extends FragmentPagerAdapter {
	    	public MyPagerAdapter(FragmentManager fm) {
	    		super(fm);
	    	}
	    	@Override
	    	public CharSequence getPageTitle(int position) {
	    		// Pages have no titles; the separate header TextViews label them.
	    		return "";
	    	}
	    	@Override
	    	public int getCount() {
	            return 2;
	    	} 
	    	@Override
	    	public Fragment getItem(int position) {
	        	// Position 0 creates XiaoxiFragment and position 1 TongzhiFragment, each given its
	        	// position.
	        	Fragment frag=null;
	        	if(position==0)
	        	{
	        		frag = XiaoxiFragment.newInstance(position);
	        	}
	        	else if(position==1){
	            	frag = TongzhiFragment.newInstance(position);
	            }
	        	return frag;
	    	}
	    }
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tab1:
			// Clicking the tab that is already selected does nothing.
			if(newsKind!=XIAOXI)
			{
				newsKind=XIAOXI;
				setTab();
			}
			break;
		case R.id.tab2:
			if(newsKind!=TONGZHI)
			{
				newsKind=TONGZHI;
				setTab();
			}
			break;
		default:
			break;
		}
	}
}
