/*
 * Shows a shop list for the chosen city, with one tab for each shop kind from
 * Utils.getShopKindList; the pages hold BlankFragment instances, and the single
 * PullToRefreshListView below them holds the list. Changing tab, order or distance filter calls
 * RefreshData, which posts one getSupplierList request at a time; HandlerCallBack appends the
 * returned shops, and scrolling near the end pages on through GetMoreData. reqFor holds the tab,
 * order and distance a request was sent with, so that a reply for an outdated choice is dropped
 * and a new refresh is asked for instead. Three overlay panels (kind grid, order, distance) are
 * tracked by flags that onKeyDown uses for Back, and a local broadcast can switch the tab to the
 * static selShopKind.
 */
package com.star.zhenhuisuan.user.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.AreaListActivity;
import com.star.zhenhuisuan.user.common.BaseFragmentActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.ShopInfo;
import com.star.zhenhuisuan.user.data.ShopKindInfo;
import com.star.zhenhuisuan.user.main.SearchActivity;
import com.star.zhenhuisuan.user.ui.PagerSlidingTabStrip;

import java.util.ArrayList;

public class ShopMainActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	/**
	 * Request code for the area picker; onClick starts the picker with it and onActivityResult
	 * acts only on replies that carry it.
	 */
	public static final int SEL_AREA = 101;
	
	// 当前要显示的商家种类
	public static String selShopKind = "0";
	
	private PagerSlidingTabStrip tabs;  
    private ViewPager pager;
    private MyPagerAdapter adapter;
    /**
     * Index into arrKindList, and so also the pager page; RefreshData takes the ShopKind it sends
     * from this entry, and listKey includes it.
     */
    private int selTab = 0;
	
    /**
     * 0, 1 or 2 for the three order choices; 0 sends no orderFld at all.
     */
    private int orderKind = 0;
    /**
     * 0 to 3; 0 sends no Distance, while 1, 2 and 3 send Distance 3, 2 and 1, shown as 3000米,
     * 2000米 and 1000米.
     */
    private int orderDist = 0;
    
    /**
     * These flags mirror whether the three overlay panels are visible, so onKeyDown can close the
     * topmost one without querying views.
     */
    boolean isViewSelKind = false;
    boolean isViewOrderByKind = false;
    boolean isViewOrderByDist = false;
    
    /**
     * City index and name that the current list was loaded for; onResume compares them with the
     * ones stored in Utils to decide whether to reload.
     */
    private String curAreaIdx = "";
    private String curAreaName = "";
    
    /**
     * Kinds whose ShopKind is "0" come first, then all others, each group in source order; pager
     * pages, tab titles and the grid tags all use indexes into this list.
     */
    private ArrayList<ShopKindInfo> arrKindList = new ArrayList<ShopKindInfo>();
    /**
     * Scratch copy used only inside setArrKindList, and emptied again before that method returns.
     */
    private ArrayList<ShopKindInfo> tmpKindList = new ArrayList<ShopKindInfo>();
    
    LinearLayout llOrderByKind;
    LinearLayout llOrderByDist;
    
	ImageView ivOrderKind1;
    ImageView ivOrderKind2;
    ImageView ivOrderKind3;
    
    View vOrderKind1;
    View vOrderKind2;
    View vOrderKind3;
    
    ImageView ivOrderDist1;
    ImageView ivOrderDist2;
    ImageView ivOrderDist3;
    ImageView ivOrderDist4;
    
    View vOrderDist1;
    View vOrderDist2;
    View vOrderDist3;
    View vOrderDist4;
    
    TextView tvOrderKind;
    TextView tvOrderKind1;
    TextView tvOrderDist;
    
    TextView tvCurArea;
    
    LinearLayout llSelKind;
    LinearLayout llSelKindCont;
    
    LinearLayout llEmpty;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy through the same LocalBroadcastManager.
	 */
	MyBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_main);
		
		// The order matters: setDefTab searches arrKindList, initView needs selTab and the list
		// size for the pager, setGridView needs llSelKindCont from initView, and
		// setOrderKind/setOrderDist need the indicator views and each end in RefreshData. Only the
		// first of those two refreshes starts a request, because the thread flag is still set when
		// the second runs.
		setArrKindList();
		setDefTab();
		initView();
		setGridView();
		setOrderKind();
		setOrderDist();
		initListViewListener();
		
		// 广播, 设置显示标签
		IntentFilter myIntentFilter = new IntentFilter();
		// Only Utils.BROAD_SET_TAB is listened for; the receiver takes the target tab from
		// selShopKind, not from the intent.
		myIntentFilter.addAction(Utils.BROAD_SET_TAB);
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, myIntentFilter);
	}
	
	// 把商家种类放入list中
	private void setArrKindList(){
		// 先大类
		tmpKindList.clear();
		// The top-level kinds are taken first, with "分类" stripped from their names, so they lead
		// the tab row and the grid.
		tmpKindList.addAll(Utils.getShopKindList(this));
		arrKindList.clear();
		for(int i=0; i<tmpKindList.size(); i++){
			if("0".equals(tmpKindList.get(i).ShopKind)){
				tmpKindList.get(i).ShopKindName = tmpKindList.get(i).ShopKindName.replace("分类", "");
				arrKindList.add(tmpKindList.get(i));
			}
		}
		// 再小类
		for(int i=0; i<tmpKindList.size(); i++){
			// Second pass: the remaining kinds follow in their original order; together the two
			// passes add each source entry exactly once.
			if(!"0".equals(tmpKindList.get(i).ShopKind)){
				arrKindList.add(tmpKindList.get(i));
			}
		}
		tmpKindList.clear();
	}
	
	// 设置默认标签
	private void setDefTab(){
		// Picks the first kind whose ShopKind equals selShopKind; when none matches, selTab keeps
		// its previous value (0 on a fresh activity).
		for(int i=0; i<arrKindList.size(); i++){
			if(selShopKind.equals(arrKindList.get(i).ShopKind)){
				selTab = i;
				break;
			}
		}
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTopTitle)).setText("商家");
		findViewById(R.id.ivTopBack).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvCurArea)).setText(Utils.getCityName(this));
		findViewById(R.id.llTopArea).setVisibility(View.VISIBLE);
		findViewById(R.id.llTopArea).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivTopRight)).setImageResource(R.drawable.icon_search_red);
		findViewById(R.id.ivTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.ivTopRight).setOnClickListener(this);
		
		tvCurArea = (TextView)findViewById(R.id.tvCurArea);
		
		llSelKind = (LinearLayout) findViewById(R.id.llSelKind);
		llSelKindCont = (LinearLayout) findViewById(R.id.llSelKindCont);
		
		llOrderByKind = (LinearLayout) findViewById(R.id.llOrderByKind);
        ivOrderKind1 = (ImageView)findViewById(R.id.ivOrderKind1);
        ivOrderKind2 = (ImageView)findViewById(R.id.ivOrderKind2);
        ivOrderKind3 = (ImageView)findViewById(R.id.ivOrderKind3);
        vOrderKind1 = findViewById(R.id.vOrderKind1);
        vOrderKind2 = findViewById(R.id.vOrderKind2);
        vOrderKind3 = findViewById(R.id.vOrderKind3);
        
        llOrderByDist = (LinearLayout) findViewById(R.id.llOrderByDist);
        ivOrderDist1 = (ImageView)findViewById(R.id.ivOrderDist1);
        ivOrderDist2 = (ImageView)findViewById(R.id.ivOrderDist2);
        ivOrderDist3 = (ImageView)findViewById(R.id.ivOrderDist3);
        ivOrderDist4 = (ImageView)findViewById(R.id.ivOrderDist4);
        vOrderDist1 = findViewById(R.id.vOrderDist1);
        vOrderDist2 = findViewById(R.id.vOrderDist2);
        vOrderDist3 = findViewById(R.id.vOrderDist3);
        vOrderDist4 = findViewById(R.id.vOrderDist4);
        
        tvOrderKind = (TextView)findViewById(R.id.tvOrderKind);
        tvOrderKind1 = (TextView)findViewById(R.id.tvOrderKind1);
        tvOrderDist = (TextView)findViewById(R.id.tvOrderDist);
        
        findViewById(R.id.llSelKindBottom).setOnClickListener(this);
        findViewById(R.id.llSelKindTop).setOnClickListener(this);
        findViewById(R.id.ivKindMore).setOnClickListener(this);
        findViewById(R.id.ivKindHide).setOnClickListener(this);
        
        findViewById(R.id.rlOrderByKind).setOnClickListener(this);
        findViewById(R.id.llOrderByKindTop).setOnClickListener(this);
        findViewById(R.id.llOrderByKindBottom).setOnClickListener(this);
        findViewById(R.id.llOrderKind1).setOnClickListener(this);
        findViewById(R.id.llOrderKind2).setOnClickListener(this);
        findViewById(R.id.llOrderKind3).setOnClickListener(this);
        
        findViewById(R.id.rlOrderByDist).setOnClickListener(this);
        findViewById(R.id.llOrderByDistTop).setOnClickListener(this);
        findViewById(R.id.llOrderByDistBottom).setOnClickListener(this);
        findViewById(R.id.llOrderDist1).setOnClickListener(this);
        findViewById(R.id.llOrderDist2).setOnClickListener(this);
        findViewById(R.id.llOrderDist3).setOnClickListener(this);
        findViewById(R.id.llOrderDist4).setOnClickListener(this);
        
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        
        int pageMargin = Utils.convertDipToPixels(this, 4);
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);
        tabs.setIndicatorTxtColor(getResources().getColor(R.color.text_color_black));
		// setCurrentItem runs before the page listener is attached, so the initial tab does not
		// trigger RefreshData from here.
		tabs.setSelectTextColor(selTab);
		
		pager.setCurrentItem(selTab, false);
		
		// The limit equals the number of kinds, so every page stays alive once it has been
		// created.
		pager.setOffscreenPageLimit(arrKindList.size()); 
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int pos) {
				// Every tab switch records the new index, then reloads the list for that kind from
				// page 0.
				selTab = pos;
				RefreshData();
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The distance panel is not closed here, only the kind grid and the order panel.
		hideSelKind();
		hideOrderByKind();
		
		// On the first resume curAreaIdx is empty, so the label is filled from Utils; the check
		// below then usually finds a mismatch and records the current city.
		if(curAreaIdx.length()<1){
			curAreaName = Utils.getCityName(this);
			tvCurArea.setText(curAreaName);
		}
		// A city change made in the area picker is stored in Utils by onActivityResult, which runs
		// before this; here it is noticed, the label is updated and the old list is cleared.
		if(!curAreaIdx.equals(Utils.getCityIdx(this)) || !curAreaName.equals(Utils.getCityName(this))){
			curAreaIdx = Utils.getCityIdx(this);
			curAreaName = Utils.getCityName(this);
			tvCurArea.setText(curAreaName);
			arrItems.clear();
		}
		
		// An empty list triggers a refresh; while an earlier request is still running, RefreshData
		// does nothing.
		if(arrItems==null || arrItems.size()<1){
			arrItems = new ArrayList<ShopInfo>();
			RefreshData();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(myReceiver!=null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llTopArea:
			Intent it = new Intent(mContext, AreaListActivity.class);
			it.putExtra("LEVEL", 1);
			startActivityForResult(it, SEL_AREA);
			break;
		case R.id.ivTopRight:
			it = new Intent(this, SearchActivity.class);
			startActivity(it);
			break;
		case R.id.llSelKindTop:
		case R.id.ivKindHide:
		case R.id.llSelKindBottom:
			hideSelKind();
			break;
		case R.id.ivKindMore:
			showSelKind();
			break;
			
		case R.id.rlOrderByKind:
			showOrderByKind();
			break;
		case R.id.llOrderByKindTop:
		case R.id.llOrderByKindBottom:
			hideOrderByKind();
			break;
		case R.id.llOrderKind1:
			// Choosing the option that is already selected only closes the panel, so no request is
			// sent; any other choice updates the indicators, and setOrderKind reloads.
			if(orderKind==0){
				hideOrderByKind();
				break;
			}
			orderKind = 0;
			setOrderKind();
			hideOrderByKind();
			break;
		case R.id.llOrderKind2:
			if(orderKind==1){
				hideOrderByKind();
				break;
			}
			orderKind = 1;
			setOrderKind();
			hideOrderByKind();
			break;
		case R.id.llOrderKind3:
			if(orderKind==2){
				hideOrderByKind();
				break;
			}
			orderKind = 2;
			setOrderKind();
			hideOrderByKind();
			break;
			
		case R.id.rlOrderByDist:
			showOrderByDist();
			break;
		case R.id.llOrderByDistTop:
		case R.id.llOrderByDistBottom:
			hideOrderByDist();
			break;
		case R.id.llOrderDist1:
			if(orderDist==0){
				hideOrderByDist();
				break;
			}
			orderDist = 0;
			setOrderDist();
			hideOrderByDist();
			break;
		case R.id.llOrderDist2:
			if(orderDist==1){
				hideOrderByDist();
				break;
			}
			orderDist = 1;
			setOrderDist();
			hideOrderByDist();
			break;
		case R.id.llOrderDist3:
			if(orderDist==2){
				hideOrderByDist();
				break;
			}
			orderDist = 2;
			setOrderDist();
			hideOrderByDist();
			break;
		case R.id.llOrderDist4:
			if(orderDist==3){
				hideOrderByDist();
				break;
			}
			orderDist = 3;
			setOrderDist();
			hideOrderByDist();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == SEL_AREA) {
				if (data == null) {
					return;
				}
				// The picked city is stored in Utils only; curAreaName is still the old value at
				// this point, and the following onResume updates it along with the label.
				Utils.setCityName(this, data.getStringExtra("shi"));
				Utils.setCityIdx(this, data.getIntExtra("shiIdx", 0)+"");
				tvCurArea.setText(curAreaName);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void showOrderByKind(){
		isViewOrderByKind = true;
		llOrderByKind.setVisibility(View.VISIBLE);
	}
	
	private void hideOrderByKind(){
		isViewOrderByKind = false;
		llOrderByKind.setVisibility(View.GONE);
	}
	
	private void setOrderKind(){
		// Each branch shows the tick and highlight for one choice and sets both order labels; any
		// other value hides all three ticks and leaves the labels as they were.
		if(orderKind==0){
			ivOrderKind1.setVisibility(View.VISIBLE);
			ivOrderKind2.setVisibility(View.INVISIBLE);
			ivOrderKind3.setVisibility(View.INVISIBLE);
			vOrderKind1.setVisibility(View.VISIBLE);
			vOrderKind2.setVisibility(View.INVISIBLE);
			vOrderKind3.setVisibility(View.INVISIBLE);
			tvOrderKind.setText("综合排序");
			tvOrderKind1.setText("综合排序");
		}else if(orderKind==1){
			ivOrderKind1.setVisibility(View.INVISIBLE);
			ivOrderKind2.setVisibility(View.VISIBLE);
			ivOrderKind3.setVisibility(View.INVISIBLE);
			vOrderKind1.setVisibility(View.INVISIBLE);
			vOrderKind2.setVisibility(View.VISIBLE);
			vOrderKind3.setVisibility(View.INVISIBLE);
			tvOrderKind.setText("评分最高");
			tvOrderKind1.setText("评分最高");
		}else if(orderKind==2){
			ivOrderKind1.setVisibility(View.INVISIBLE);
			ivOrderKind2.setVisibility(View.INVISIBLE);
			ivOrderKind3.setVisibility(View.VISIBLE);
			vOrderKind1.setVisibility(View.INVISIBLE);
			vOrderKind2.setVisibility(View.INVISIBLE);
			vOrderKind3.setVisibility(View.VISIBLE);
			tvOrderKind.setText("人均最低");
			tvOrderKind1.setText("人均最低");
		}else{
			ivOrderKind1.setVisibility(View.INVISIBLE);
			ivOrderKind2.setVisibility(View.INVISIBLE);
			ivOrderKind3.setVisibility(View.INVISIBLE);
			vOrderKind1.setVisibility(View.INVISIBLE);
			vOrderKind2.setVisibility(View.INVISIBLE);
			vOrderKind3.setVisibility(View.INVISIBLE);
		}
		// Always reloads, even when called from onCreate before the list view is set up;
		// RefreshData does not touch lvList.
		RefreshData();
	}
	
	private void showOrderByDist(){
		isViewOrderByDist = true;
		llOrderByDist.setVisibility(View.VISIBLE);
	}
	
	private void hideOrderByDist(){
		isViewOrderByDist = false;
		llOrderByDist.setVisibility(View.GONE);
	}
	
	private void setOrderDist(){
		// The four branches move the tick and bar to the chosen row and set the label shown on the
		// distance button.
		if(orderDist==0){
			ivOrderDist1.setVisibility(View.VISIBLE);
			ivOrderDist2.setVisibility(View.INVISIBLE);
			ivOrderDist3.setVisibility(View.INVISIBLE);
			ivOrderDist4.setVisibility(View.INVISIBLE);
			vOrderDist1.setVisibility(View.VISIBLE);
			vOrderDist2.setVisibility(View.INVISIBLE);
			vOrderDist3.setVisibility(View.INVISIBLE);
			vOrderDist4.setVisibility(View.INVISIBLE);
			tvOrderDist.setText("距离排序");
		}else if(orderDist==1){
			ivOrderDist1.setVisibility(View.INVISIBLE);
			ivOrderDist2.setVisibility(View.VISIBLE);
			ivOrderDist3.setVisibility(View.INVISIBLE);
			ivOrderDist4.setVisibility(View.INVISIBLE);
			vOrderDist1.setVisibility(View.INVISIBLE);
			vOrderDist2.setVisibility(View.VISIBLE);
			vOrderDist3.setVisibility(View.INVISIBLE);
			vOrderDist4.setVisibility(View.INVISIBLE);
			tvOrderDist.setText("3000米");
		}else if(orderDist==2){
			ivOrderDist1.setVisibility(View.INVISIBLE);
			ivOrderDist2.setVisibility(View.INVISIBLE);
			ivOrderDist3.setVisibility(View.VISIBLE);
			ivOrderDist4.setVisibility(View.INVISIBLE);
			vOrderDist1.setVisibility(View.INVISIBLE);
			vOrderDist2.setVisibility(View.INVISIBLE);
			vOrderDist3.setVisibility(View.VISIBLE);
			vOrderDist4.setVisibility(View.INVISIBLE);
			tvOrderDist.setText("2000米");
		}else if(orderDist==3){
			ivOrderDist1.setVisibility(View.INVISIBLE);
			ivOrderDist2.setVisibility(View.INVISIBLE);
			ivOrderDist3.setVisibility(View.INVISIBLE);
			ivOrderDist4.setVisibility(View.VISIBLE);
			vOrderDist1.setVisibility(View.INVISIBLE);
			vOrderDist2.setVisibility(View.INVISIBLE);
			vOrderDist3.setVisibility(View.INVISIBLE);
			vOrderDist4.setVisibility(View.VISIBLE);
			tvOrderDist.setText("1000米");
		}else{
			ivOrderKind1.setVisibility(View.INVISIBLE);
			ivOrderKind2.setVisibility(View.INVISIBLE);
			ivOrderKind3.setVisibility(View.INVISIBLE);
			vOrderKind1.setVisibility(View.INVISIBLE);
			vOrderKind2.setVisibility(View.INVISIBLE);
			vOrderKind3.setVisibility(View.INVISIBLE);
		}
		// Always reloads; as in setOrderKind, whether a request starts depends on the thread flag.
		RefreshData();
	}
	
	private void hideSelKind(){
		isViewSelKind = false;
		llSelKind.setVisibility(View.GONE);
	}
	
	private void showSelKind(){
		isViewSelKind = true;
		llSelKind.setVisibility(View.VISIBLE);
	}
	
	private void setGridView(){
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		llSelKindCont.removeAllViews();
		View v;
		// Builds rows of four names. For example, with 10 kinds, rows start at i = 0, 4 and 8, and
		// the last row shows indexes 8 and 9 with slots 3 and 4 set INVISIBLE so they keep their
		// space.
		for(int i=0; i<arrKindList.size(); i=i+4){
			v = mInflater.inflate(R.layout.list_item_shop_kind_simple, null);
			((TextView)v.findViewById(R.id.tvName1)).setText(arrKindList.get(i).ShopKindName);
			// The tag carries the arrKindList index; the click handler reads it back through
			// toString and getIntFromString.
			v.findViewById(R.id.tvName1).setTag(i);
			v.findViewById(R.id.tvName1).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					byShopKind(Utils.getIntFromString(v.getTag().toString()));
				}});
			
			if(i+1<arrKindList.size()){
				((TextView)v.findViewById(R.id.tvName2)).setText(arrKindList.get(i+1).ShopKindName);
				v.findViewById(R.id.tvName2).setTag(i+1);
				v.findViewById(R.id.tvName2).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						byShopKind(Utils.getIntFromString(v.getTag().toString()));
					}});
			}else{
				v.findViewById(R.id.tvName2).setVisibility(View.INVISIBLE);
			}
			
			if(i+2<arrKindList.size()){
				((TextView)v.findViewById(R.id.tvName3)).setText(arrKindList.get(i+2).ShopKindName);
				v.findViewById(R.id.tvName3).setTag(i+2);
				v.findViewById(R.id.tvName3).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						byShopKind(Utils.getIntFromString(v.getTag().toString()));
					}});
			}else{
				v.findViewById(R.id.tvName3).setVisibility(View.INVISIBLE);
			}
			
			if(i+3<arrKindList.size()){
				((TextView)v.findViewById(R.id.tvName4)).setText(arrKindList.get(i+3).ShopKindName);
				v.findViewById(R.id.tvName4).setTag(i+3);
				v.findViewById(R.id.tvName4).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						byShopKind(Utils.getIntFromString(v.getTag().toString()));
					}});
			}else{
				v.findViewById(R.id.tvName4).setVisibility(View.INVISIBLE);
			}
			
			llSelKindCont.addView(v);
		}
	}
	
	/**
	 * 按种类显示附近商家
	 * @param pos
	 */
	private void byShopKind(int pos){
		hideSelKind();
		// Moving the pager fires the tab strip's page listener, which sets selTab and reloads, so
		// this method needs no reload of its own.
		pager.setCurrentItem(pos, false);
	}
	
	/*------------------------------------------------------------------------------*/
	/*------------------------------相应类型的商家---------------------------------------*/
	/*------------------------------------------------------------------------------*/
	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles and pages come from the same index into arrKindList, which keeps each tab
			// aligned with its kind.
			return arrKindList.get(position).ShopKindName;
		}

		@Override
		public int getCount() {
			return arrKindList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return BlankFragment.newInstance(position, arrKindList.get(position).ShopKind);
		}
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent && null != intent.getAction()){
				// This only acts when the current page's kind differs from selShopKind, so a
				// broadcast for the tab already shown changes nothing.
				if (Utils.BROAD_SET_TAB.equals(intent.getAction()) 
						&& !selShopKind.equals(arrKindList.get(pager.getCurrentItem()).ShopKind)) {
					setDefTab();
					pager.setCurrentItem(selTab, false);
				}
			}
		}
	}
	
	/*------------------------------------------------------------------------------*/
	/*--------------------------默认排序店铺列表------------------------------------------*/
	/*------------------------------------------------------------------------------*/
	
	// 显示上拉加载
	PullToRefreshListView lvList;
	ListView actualListView;
	
	// 分页页数
	// 是否需要加载更多
	int pageNum = 0;
	/**
	 * Set from each reply: true when the page returned 10 or more entries; GetMoreData and the
	 * scroll trigger do nothing while it is false.
	 */
	boolean isMore = true;
	
	// 商家信息
	ShopListAdapter listAdapter = null;
	/**
	 * Shared by the adapter and the item click handler; onResume may replace it with a new list,
	 * and the adapter still works because it reads this field on every call.
	 */
	ArrayList<ShopInfo> arrItems = new ArrayList<ShopInfo>();
	/**
	 * Tab, order and distance of the request in flight. A reply that no longer matches them (a
	 * refresh asked for while it ran was dropped) is not shown; the list is refreshed instead.
	 */
	String reqFor = "";

	/** Tab, order and distance that the list is asked for with, as reqFor keeps them. */
	private String listKey() {
		// For example, tab 2 with order 1 and distance 3 gives "2,1,3"; a reply is used only if
		// this still equals reqFor.
		return selTab + "," + orderKind + "," + orderDist;
	}
	
	/**
     * 初始化上拉刷新列表
     */
	void initListViewListener() {
		llEmpty = (LinearLayout)findViewById(R.id.llEmpty);
		((TextView)findViewById(R.id.tvEmpty)).setText("暂无此类商家，去瞅瞅别的吧");
		
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			// 刷新
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull during a running request just ends the pull animation instead of starting
				// a second request.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});
		// 滑动监听
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Loads more once the last visible row is within three of the end; e.g. 20 rows, first
			// visible 12 and 6 visible gives 12 + 6 + 3 = 21 > 20. An empty list never triggers.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 加载更多
				if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 3) > totalItemCount && isMore && !getThread_flag()) {
					GetMoreData();
				}
			}
		});
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// List positions are one higher than arrItems indexes; the bounds check ignores
				// position 0 and any row past the data.
				int i = pos -1;
				if (i >= 0 && i < arrItems.size()) {
					Intent it = new Intent(mContext, ShopDetailActivity.class);
					it.putExtra("SHOP_IDX", arrItems.get(i).SuppId);
					startActivity(it);
				}
			}
		});
	}
	
	/**
	 * 刷新
	 */
	private void RefreshData() {
		// The thread flag allows one request at a time; a refresh asked for while one is running
		// is dropped, and the running one's reply asks for it again (reqFor).
		if (!getThread_flag()) {
			setThread_flag(true);
			reqFor = listKey();
			// A refresh always restarts at page 0 and empties the list at once, and
			// notifyDataSetChanged removes the old rows before the reply arrives.
			pageNum = 0;
			arrItems.clear();
			if(listAdapter!=null)
				listAdapter.notifyDataSetChanged();
			
			MyHttpConnection con = new MyHttpConnection();
			// Order and distance 0 add no parameter, so the server default applies; each other
			// value adds exactly one orderFld or Distance entry.
			RequestParams params = new RequestParams();
			// 排序方式
			if(orderKind==1)
				params.put("orderFld", "EvalMark");
			if(orderKind==2)
				params.put("orderFld", "Renjun");
			// 筛选范围
			if(orderDist==1)
				params.put("Distance", 3);
			if(orderDist==2)
				params.put("Distance", 2);
			if(orderDist==3)
				params.put("Distance", 1);
			// The kind is read from arrKindList at selTab, the same index that listKey uses.
			params.put("ShopKind", arrKindList.get(selTab).ShopKind);
			params.put("CityId", Utils.getCityIdx(mContext));
			params.put("CityName", Utils.getCityName(mContext));
			params.put("Longitude", Utils.getUserLon(mContext));
			params.put("Latitude", Utils.getUserLat(mContext));
			params.put("page", pageNum);
			con.post(mContext, MyHttpConnection.getSupplierList, params, httpHandler);
			// pageNum was just set to 0, so a refresh always shows the waiting view.
			if (pageNum == 0)
				showWaitingView();
		}
	}

	/**
	 * 获取更多
	 */
	private void GetMoreData() {
		// Uses the same thread flag as RefreshData, so a load-more never overlaps a refresh.
		if (!getThread_flag() && isMore) {
			setThread_flag(true);
			reqFor = listKey();
			// The page is incremented before sending: the first load-more asks for page 1, after
			// page 0 came from RefreshData.
			pageNum++;
			
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			// 排序方式
			if(orderKind==1)
				params.put("orderFld", "EvalMark");
			if(orderKind==2)
				params.put("orderFld", "Renjun");
			// 筛选范围
			if(orderDist==1)
				params.put("Distance", 3);
			if(orderDist==2)
				params.put("Distance", 2);
			if(orderDist==3)
				params.put("Distance", 1);
			params.put("ShopKind", arrKindList.get(selTab).ShopKind);
			params.put("CityId", Utils.getCityIdx(mContext));
			params.put("CityName", Utils.getCityName(mContext));
			params.put("Longitude", Utils.getUserLon(mContext));
			params.put("Latitude", Utils.getUserLat(mContext));
			params.put("page", pageNum);
			con.post(mContext, MyHttpConnection.getSupplierList, params, httpHandler);
		}
	}
	
	// 处理结果
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		// 店铺列表
		case MyHttpConnection.getSupplierList:
			// A reply for an outdated tab, order or distance is discarded unread, and a refresh
			// for the current choice is asked for.
			if (!reqFor.equals(listKey())) {
				RefreshData();
				break;
			}
			// Entries whose ShopInfo reports isOk false are skipped, and the rest are appended
			// after the rows already loaded.
			JSONArray jsArr = jsContentObj.getJSONArray("list");
			for(int i=0; i<jsArr.size(); i++){
				ShopInfo tmp = new ShopInfo((JSONObject)jsArr.get(i));
				if(tmp.isOk){
					arrItems.add(tmp);
				}
			}
			// Counts raw entries, not the kept ones; e.g. 10 entries with 2 rejected adds 8 rows
			// but still allows another page.
			isMore = jsArr.size()>=10;
			
			setAdapter();
			Utils.postRefreshComplete(lvList);
			
			// 显示无记录文字
			if(pageNum==0 && arrItems.size()==0){
				// The empty notice appears only when the first page brought no usable shops; later
				// empty pages leave the loaded rows in view.
				llEmpty.setVisibility(View.VISIBLE);
			}else{
				llEmpty.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	private void setAdapter(){
		// The adapter is created once and attached to the inner ListView; later calls only notify
		// it, since it reads arrItems directly.
		if(listAdapter==null){
			listAdapter = new ShopListAdapter();
			actualListView.setAdapter(listAdapter);
		}else{
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private class ShopListAdapter extends BaseAdapter{

		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount() {
			return arrItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Nothing uses getItem; the click handler reads arrItems by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// New rows inflate list_item_shop and keep their subviews in a ViewHolder tag;
				// recycled rows reuse that holder.
				convertView = mInflater.inflate(R.layout.list_item_shop, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.ivMark = (ImageView) convertView.findViewById(R.id.ivMark);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.ivStar = (ImageView) convertView.findViewById(R.id.ivStar);
				holder.tvDist = (TextView) convertView.findViewById(R.id.tvDist);
				holder.tvPirce = (TextView) convertView.findViewById(R.id.tvPirce);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ShopInfo info = arrItems.get(position);
			
			// The crop size is 140 by 100 times the pixel count of 1 dp; e.g. 3 px per dp asks for
			// 420 by 300.
			showImageByLoader(MyHttpConnection.getCropeImgUrl(info.ShopImage, 
					Utils.convertDipToPixels(mContext, 1)*140, Utils.convertDipToPixels(mContext, 1)*100), holder.ivImage, options, 1);
			holder.tvName.setText(info.Lianxiren+"("+info.SuppName+")");
			holder.tvDist.setText("<"+info.Distance+"km");
			holder.tvPirce.setText("人均 ￥"+info.Renjun+"元");
			// EvalMark is parsed, rounded and clamped to 0–5 before indexing star_list, so that
			// array needs six entries; e.g. "3.6" rounds to 4.
			int star = Math.round(Utils.getFloatFromString(info.EvalMark));
			if(star>5)star = 5;
			if(star<0)star = 0;
			holder.ivStar.setImageResource(ShopInfo.star_list[star]);
			
			// The mark icon is hidden on every row, including recycled ones.
			holder.ivMark.setVisibility(View.GONE);
			
			return convertView;
		}
	}
	
	/**
	 * Holds the six subviews of one list_item_shop row so that getView can reuse them without
	 * repeated findViewById calls.
	 */
	class ViewHolder {
		ImageView ivImage;
		ImageView ivMark;
		TextView tvName;
		ImageView ivStar;
		TextView tvDist;
		TextView tvPirce;
	}
	
	/**
	 * 监听Back键按下事件: 先关闭弹出的选择层, 没有弹出层时不处理返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		// Back closes the kind grid first, then the order-by-kind panel, then the distance panel.
		// Other keys go to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if(isViewSelKind){
				hideSelKind();
			}else if(isViewOrderByKind){
				hideOrderByKind();
			}else if(isViewOrderByDist){
				hideOrderByDist();
			}else{
				// With none of those panels open, false is returned and the key is not consumed
				// here.
				res = false;
			}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	
}
