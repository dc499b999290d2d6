/*
 * Builds the home screen from two server replies and locally stored data. On each resume it adopts
 * the stored city and requests the banner list and the nearby-shop list, but only while the
 * matching cached list is empty. HandlerCallBack fills the lists as replies arrive: the banner
 * reply runs setData, which builds the banner pager, its auto-slide timer and the shop-kind grid,
 * then reveals the page; the shop reply rebuilds the shop rows. Picking a city clears the shop
 * list so the next resume refetches it, and a local completed-order broadcast refreshes the
 * message badge.
 */
package com.star.zhenhuisuan.user.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.AreaListActivity;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.common.WebViewActivity;
import com.star.zhenhuisuan.user.data.BannerInfo;
import com.star.zhenhuisuan.user.data.ShopInfo;
import com.star.zhenhuisuan.user.data.ShopKindInfo;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;
import com.star.zhenhuisuan.user.shop.ShopMainActivity;
import com.star.zhenhuisuan.user.ui.LoopViewPager;
import com.star.zhenhuisuan.user.ui.ScrollViewExt;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements View.OnClickListener, ScrollViewExt.ScrollViewListener{
	
	/**
	 * Request code for the area picker; onActivityResult matches it to read the chosen city.
	 */
	public static final int SEL_AREA = 101;
	public static final int SLIDE_CYCLE_MS = 5000;
	/**
	 * Filled only by the banner reply; onResume refetches while it is empty, so a reply with no
	 * valid entries leads to a new request on every resume.
	 */
	private ArrayList<BannerInfo> arrBanner = new ArrayList<BannerInfo>();
	private ArrayList<ShopKindInfo> arrKindList = new ArrayList<ShopKindInfo>();
	/**
	 * Emptying this list is the signal for onResume to request shops again, which is how a city
	 * change triggers a reload.
	 */
	private ArrayList<ShopInfo> shopList = new ArrayList<ShopInfo>();
	
	private BannerAdapter adpVpNotices;
	private ImageView ivTop; //标题背景位图
	private LoopViewPager vpNotices; //滚动广告
	private CirclePageIndicator mIndicator; //圆点指示
	private LinearLayout llShopKind; //店铺类型链接

	private LinearLayout llShopList; //附近商家
	TextView tvCurArea;
	ImageView ivBadge;
	
	/**
	 * Empty until the first onResume copies the stored city; its length is the test for that first
	 * load.
	 */
	private String curAreaIdx = "";
	private String curAreaName = "";
	private String guideUrl = ""; //新手指南网址
	private String guideTitle = ""; //新手指南标题
	
	/**
	 * Main-thread handler that drives the banner auto-slide. Callers remove the runnable before
	 * posting it so only one slide chain runs at a time.
	 */
	private Handler bHandler = new Handler();
	/**
	 * This reschedules itself after each step, so it runs until removed. SLIDE_CYCLE_MS is 5
	 * seconds.
	 */
	private Runnable runnable = new Runnable() {
        @Override   
        public void run() {  
            flyBanner();
            bHandler.postDelayed(this, SLIDE_CYCLE_MS);
        }  
   };
   MyBroadcastReceiver myReceiver;
   ScrollViewExt svMain;
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		// The views must be looked up before onResume, which writes the city name into tvCurArea.
		initView();
		
		//广播
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Utils.BROAD_COMPLETE_ORDER); //完成服务返回
		myReceiver = new MyBroadcastReceiver();
		// Paired with the unregister in onDestroy; the receiver holds the activity, so both calls
		// must stay.
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, myIntentFilter);
	}

	private void initView(){
		ivTop = (ImageView) findViewById(R.id.ivTop);
		// The title background starts fully transparent, and setTopBackground raises its alpha as
		// the page scrolls.
		ivTop.setAlpha(0.0f);
		
		svMain = (ScrollViewExt) findViewById(R.id.svMain);
		// Kept hidden until setData runs after the banner reply, so the half-built page is not
		// shown.
		svMain.setVisibility(View.INVISIBLE);
		svMain.setScrollViewListener(this);
		svMain.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Drag moves also update the fade, alongside onScrollChanged. Returning false lets
				// the scroll view still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					setTopBackground(svMain.getScrollY());
				
				return false;
			}
		});
		
		findViewById(R.id.llTopArea).setOnClickListener(this);
		findViewById(R.id.llTopSearch).setOnClickListener(this);
		findViewById(R.id.rlTopNews).setOnClickListener(this);
		findViewById(R.id.llGuide).setOnClickListener(this);
		findViewById(R.id.llNewShop).setOnClickListener(this);
		findViewById(R.id.llFamousShop).setOnClickListener(this);
		
		tvCurArea = (TextView) findViewById(R.id.tvCurArea);
		ivBadge = (ImageView) findViewById(R.id.ivBadge);
		
		llShopList = (LinearLayout) findViewById(R.id.llShopList);
		
		setBadge();
	}
	
	/**
	 * Shows the message badge when the stored flag is set and removes it from layout otherwise;
	 * also called again by the receiver.
	 */
	private void setBadge(){
		if (Utils.getIsXiaoxiBadge(mContext)){
			ivBadge.setVisibility(View.VISIBLE);
		}else{
			ivBadge.setVisibility(View.GONE);
		}
	}
	
	private void setData(){
		// The banner is built before the grid, because the grid's top margin assumes the same
		// banner height of 0.5466667 × screen width.
		setBannerView();
		
		arrKindList.clear();
		arrKindList.addAll(Utils.getShopKindList(mContext));
		setGridView();
		
		guideUrl = "http://www.baidu.com";
		guideTitle="新手指南";
		
		svMain.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// First resume: adopt the stored city without clearing anything.
		if (curAreaIdx.length() < 1){
			curAreaIdx = Utils.getCityIdx(mContext);
			curAreaName = Utils.getCityName(mContext);
			tvCurArea.setText(curAreaName);
		}
		// The stored city differs from the held one, for example held "7" but stored "12". The
		// held values are replaced and the shops cleared, so the block below requests shops for
		// "12".
		if (!(curAreaIdx.equals(Utils.getCityIdx(mContext)) && curAreaName.equals(Utils.getCityName(mContext)))){
			curAreaIdx = Utils.getCityIdx(mContext);
			curAreaName = Utils.getCityName(mContext);
			tvCurArea.setText(curAreaName);
			
			shopList.clear();
		}
		//如果数据为空，则重新获取banner数据
		if (arrBanner == null || arrBanner.size() < 1){
			// A fresh list is allocated because the null test above allows a null field.
			arrBanner = new ArrayList<BannerInfo>();
			
			// The waiting view is shown only for the banner request, whose reply is what reveals
			// the page.
			showWaitingView();
			MyHttpConnection con = new MyHttpConnection();
			con.post(this, MyHttpConnection.getFrontBannerList, null, httpHandler);
		}
		if (shopList == null || shopList.size() < 1){
			shopList = new ArrayList<ShopInfo>();
			
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			// The shop query sends the current city together with the user's stored coordinates.
			params.put("CityId", curAreaIdx);
			params.put("CityName", curAreaName);
			params.put("Longitude", Utils.getUserLon(mContext));
			params.put("Latitude", Utils.getUserLat(mContext));
			con.post(this, MyHttpConnection.getFavorSupplierList, params, httpHandler);
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		JSONArray jsArr;
		switch (type) {
		case MyHttpConnection.getFrontBannerList:
			// Both replies carry a "list" array, and entries whose isOk is false are dropped.
			// Items are appended, which works because each request is made only when its list is
			// empty.
			jsArr = jsContentObj.getJSONArray("list");
			for (int i=0; i<jsArr.size(); i++){
				BannerInfo tmp = new BannerInfo((JSONObject) jsArr.get(i));
				if (tmp.isOk)
					arrBanner.add(tmp);
			}
			
			// Runs even when no banner survived; setBannerView then hides the banner block and the
			// rest of the page still appears.
			setData();
			break;
		case MyHttpConnection.getFavorSupplierList:
			jsArr = jsContentObj.getJSONArray("list");
			for (int i=0; i<jsArr.size(); i++){
				ShopInfo tmp = new ShopInfo((JSONObject) jsArr.get(i));
				if (tmp.isOk)
					shopList.add(tmp);
			}
			// Rebuilds every shop row from shopList.
			setShopList();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override  
    protected void onDestroy() {
		try{
			// Stops the slide chain so the runnable no longer moves the pager after the activity
			// is gone.
			bHandler.removeCallbacks(runnable);
		}catch(Exception e){
			e.printStackTrace();
		}
		//广播
		if (myReceiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		}
    	super.onDestroy();
    }
	 	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.llGuide: //新手指南
			Intent it = new Intent(mContext, WebViewActivity.class);
			// The guide page URL is built from a server-relative path with getAbsoluteUrl and base
			// 2.
			it.putExtra("url", MyHttpConnection.getAbsoluteUrl(2, "genaralAPI/getHtmlData?SysDataKey=function"));
			it.putExtra("title", "新手指南");
			startActivity(it);
			break;
		case R.id.llNewShop: //新店推荐
			it = new Intent(mContext, ShopListByKindActivity.class);
			it.putExtra("shopKind", ShopListByKindActivity.XINDIAN);
			startActivity(it);
			break;
		case R.id.llFamousShop: //名店推荐
			it = new Intent(mContext, ShopListByKindActivity.class);
			it.putExtra("shopKind", ShopListByKindActivity.MINGDIAN);
			startActivity(it);
			break;
		case R.id.llTopArea: //区域搜索
			it = new Intent(mContext, AreaListActivity.class);
			it.putExtra("LEVEL", 1);
			// The choice comes back through onActivityResult with SEL_AREA.
			startActivityForResult(it, SEL_AREA);
			break;
		case R.id.llTopSearch: //店铺搜索
			it = new Intent(mContext, SearchActivity.class);
			startActivity(it);
			break;
		case R.id.rlTopNews: //消息通知
			// Messages need a logged-in user; otherwise the login screen opens instead.
			if (isLogin()){
				it = new Intent(mContext, NewsActivity.class);
				startActivity(it);
			}else{
				it = new Intent(mContext, LoginActivity.class);
				startActivity(it);
			}
			break;
		}
	}

	/**
	 * 页面返回
	 * @param requestCode 传值的请求值
	 * @param resultCode 返回值代码
	 * @param data 返回值
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled or failed picks leave the current city unchanged.
		if (resultCode == RESULT_OK) {
			switch(requestCode){
			case SEL_AREA:
				if (data == null)
					return;
				// The city index arrives as an int extra, defaulting to 0, and is kept as a
				// string, so 35 becomes "35". It is saved to settings, so onResume finds stored
				// and held values equal, and only the cleared shopList triggers the refetch.
				curAreaIdx = "" + data.getIntExtra("shiIdx", 0);
				curAreaName = data.getStringExtra("shi");
				Utils.setCityName(mContext, curAreaName);
				Utils.setCityIdx(mContext, curAreaIdx);
				tvCurArea.setText(curAreaName);
				shopList.clear();
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y,	int oldx, int oldy) {
		// Only the main scroll view drives the title fade.
		switch(scrollView.getId()){
		case R.id.svMain:
			setTopBackground(y);
			break;
		}
	}
	
	public void setTopBackground(float y){
		// The fade starts at the banner height (0.5466667 × width) minus 135dp. For width 1080 and
		// 3 px per dp, that is 590.4 − 405 = 185.4. At y = 235.4, pr is 50 and alpha is 0.5; from
		// y = 285.4 the image is fully opaque.
		if (y <= myglobal.SCR_WIDTH * 0.5466667f - Utils.convertDipToPixels(mContext, 135)){
			ivTop.setAlpha(0.0f);
		}else{
			float pr = y - (myglobal.SCR_WIDTH * 0.5466667f - Utils.convertDipToPixels(mContext, 135));
			if (pr > 100)
				pr = 100f;
			ivTop.setAlpha(pr / 100.0f);
		}
	}
	
	/**
	 * 设置滚动轮播的位图
	 */
	private void setBannerView(){
		// With no banners the block is hidden, and no pager or timer is set up.
		if (arrBanner.size() < 1){
			findViewById(R.id.liBanner).setVisibility(View.GONE);
		}else{
			findViewById(R.id.liBanner).setVisibility(View.VISIBLE);
			vpNotices = (LoopViewPager) findViewById(R.id.vpNotices);
			mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) vpNotices.getLayoutParams();
			// The banner height is tied to the screen width, so a width of 1080 gives 590 px.
			param.height = (int) (myglobal.SCR_WIDTH * 0.5466667f);
			vpNotices.setLayoutParams(param);
			setBannerAdapter();
		}
	}
	
	private void setBannerAdapter(){
		adpVpNotices = new BannerAdapter(this);
		vpNotices.setAdapter(adpVpNotices);
		// Keeps up to four pages on each side alive, so nearby banners are not recreated while
		// sliding.
		vpNotices.setOffscreenPageLimit(4);
		
		mIndicator.setViewPager(vpNotices);

		try{
			// Removing first means a repeated setData does not start a second chain, which would
			// make the banner slide twice as often.
			bHandler.removeCallbacks(runnable);
		}catch(Exception e1){
			e1.printStackTrace();
		}
		bHandler.postDelayed(runnable, SLIDE_CYCLE_MS); 
	}
	
	private void flyBanner(){
		// Guards the timer against an empty list after the adapter was set.
		if (arrBanner.size() < 1)
			return;
		if (vpNotices != null)
			vpNotices.setCurrentItem(vpNotices.getCurrentItem() + 1, true);
	}
	
	/**
	 * viewpage滑动类
	 *
	 */
	public class BannerAdapter extends PagerAdapter implements IconPagerAdapter { 
		private Context context; 
		
		/**
		 * The context is used only to create the page ImageViews.
		 */
		public BannerAdapter(Context c){
			context = c;
		}
	  
		@Override 
		public int getCount() { 
			// Reads arrBanner live, so the page count follows whatever the list holds when the
			// pager asks.
			return arrBanner.size(); 
		} 
	  
		@Override 
		public Object instantiateItem(ViewGroup container, final int position) {

			ImageView childView = new ImageView(context);
			String strImgUrl = arrBanner.get(position).AdvertImage;
			if (strImgUrl.indexOf("https://") < 0){
				showImageByLoader(MyHttpConnection.getCropeImgUrl(strImgUrl, Utils.convertDipToPixels(mContext, 1) * 750, Utils.convertDipToPixels(mContext, 1) * 410), childView, options, 1);
			}else{
				showImageByLoader(strImgUrl, childView, options, 1);
			}
			childView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			childView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			
			// The position is stored as a tag so the shared click listener can read back which
			// banner was tapped.
			childView.setTag(position);
			childView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos = Utils.getIntFromString(v.getTag().toString());
					// Banners without a link ignore taps.
					if (!Utils.isEmpty(arrBanner.get(pos).LinkUrl)){
						Intent it = new Intent(mContext, WebViewActivity.class);
						it.putExtra("url", arrBanner.get(pos).LinkUrl);
						it.putExtra("title", arrBanner.get(pos).AdvertName);
						startActivity(it);
					}
				}
			});
			// Adds the page at index 0 of the container; the pager tracks pages by the returned
			// object, not by child order.
			container.addView(childView, 0); 
			
			return childView; 
		} 

	  
		@Override 
		public void notifyDataSetChanged() { 
			super.notifyDataSetChanged(); 
		} 
	  
		@Override 
		public boolean isViewFromObject(View view, Object object) { 
			// instantiateItem returns the page view itself, so identity with the key object
			// identifies the page.
			return view.equals(object); 
		} 
	  
		@Override 
		public void destroyItem(ViewGroup container, int position, Object object) { 
	  
			// Removes exactly the view that instantiateItem created for this page.
			container.removeView((View) object); 
		} 
	  
		
		@Override
		public int getIconResId(int index) {
			// Returning 0 means no icon for any page, so the circle indicator draws only dots.
			return 0; 
		}
	}
	
	/**
	 * 设置店铺类型链接
	 */
	private void setGridView(){
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		llShopKind = (LinearLayout) findViewById(R.id.llShopKind);
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) llShopKind.getLayoutParams();
		// The top margin is the banner height minus 35dp, so the kind rows overlap the bottom 35dp
		// of the banner; the side margins are 4dp each.
		param.setMargins(Utils.convertDipToPixels(mContext, 4), (int) (myglobal.SCR_WIDTH * 0.5466667f) - Utils.convertDipToPixels(mContext, 35), Utils.convertDipToPixels(mContext, 4), 0);
		llShopKind.setLayoutParams(param);
		
		// Clears earlier rows so that calling setData again does not duplicate them.
		llShopKind.removeAllViews();
		
		// Each inflated row shows four kinds, at indexes i to i+3. Slots past the end are made
		// INVISIBLE, not GONE, to keep the column spacing. With 6 kinds, row two shows indexes 4
		// and 5 and hides slots 3 and 4.
		for (int i=0; i<arrKindList.size(); i+=4){
			View v = mInflater.inflate(R.layout.list_item_shop_kind, null);
			
			// Relative image paths are resolved with getAbsoluteUrl and base 2, while https URLs
			// are used as they are; the same rule repeats for each slot.
			if (arrKindList.get(i).ShopKindImage.indexOf("https://") < 0){
				showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, arrKindList.get(i).ShopKindImage), (ImageView) v.findViewById(R.id.ivImage1), options, 2);
			}else{
				showImageByLoader(arrKindList.get(i).ShopKindImage, (ImageView) v.findViewById(R.id.ivImage1), options, 2);
			}
			((TextView) v.findViewById(R.id.tvName1)).setText(arrKindList.get(i).ShopKindName);
			// The tag carries the list index that byShopKind reads back on click.
			v.findViewById(R.id.ivImage1).setTag(i);
			v.findViewById(R.id.ivImage1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					byShopKind(Utils.getIntFromString(v.getTag().toString()));
				}
			});
			
			if (i + 1 < arrKindList.size()){
				if (arrKindList.get(i + 1).ShopKindImage.indexOf("https://") < 0){
					showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, arrKindList.get(i + 1).ShopKindImage), (ImageView) v.findViewById(R.id.ivImage2), options, 2);
				}else{
					showImageByLoader(arrKindList.get(i + 1).ShopKindImage, (ImageView) v.findViewById(R.id.ivImage2), options, 2);
				}
				((TextView) v.findViewById(R.id.tvName2)).setText(arrKindList.get(i + 1).ShopKindName);
				v.findViewById(R.id.ivImage2).setTag(i + 1);
				v.findViewById(R.id.ivImage2).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						byShopKind(Utils.getIntFromString(v.getTag().toString()));
					}
				});
			}else{
				v.findViewById(R.id.llKind2).setVisibility(View.INVISIBLE);
			}
			
			if (i + 2 < arrKindList.size()){ 
				if (arrKindList.get(i + 2).ShopKindImage.indexOf("https://") < 0){
					showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, arrKindList.get(i + 2).ShopKindImage), (ImageView) v.findViewById(R.id.ivImage3), options, 2);
				}else{
					showImageByLoader(arrKindList.get(i + 2).ShopKindImage, (ImageView) v.findViewById(R.id.ivImage3), options, 2);
				}
				((TextView) v.findViewById(R.id.tvName3)).setText(arrKindList.get(i + 2).ShopKindName);
				v.findViewById(R.id.ivImage3).setTag(i + 2);
				v.findViewById(R.id.ivImage3).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						byShopKind(Utils.getIntFromString(v.getTag().toString()));
					}
				});
			}else{
				v.findViewById(R.id.llKind3).setVisibility(View.INVISIBLE);
			}
			
			if (i + 3 < arrKindList.size()){
				if (arrKindList.get(i + 3).ShopKindImage.indexOf("https://") < 0){
					showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, arrKindList.get(i + 3).ShopKindImage), (ImageView) v.findViewById(R.id.ivImage4), options, 2);
				}else{
					showImageByLoader(arrKindList.get(i + 3).ShopKindImage, (ImageView) v.findViewById(R.id.ivImage4), options, 2);
				}
				((TextView) v.findViewById(R.id.tvName4)).setText(arrKindList.get(i + 3).ShopKindName);
				v.findViewById(R.id.ivImage4).setTag(i + 3);
				v.findViewById(R.id.ivImage4).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						byShopKind(Utils.getIntFromString(v.getTag().toString()));
					}
				});
			}else{
				v.findViewById(R.id.llKind4).setVisibility(View.INVISIBLE);
			}
			
			llShopKind.addView(v);
		}
	}
	
	/**
	 * 根据分类选择对应的项目
	 * @param pos 所选分类
	 */
	private void byShopKind(int pos){
		// The static selection is set before the broadcast so the shop tab can find it once it is
		// switched to. tabId 1 names that tab.
		ShopMainActivity.selShopKind = arrKindList.get(pos).ShopKind;
		//切换成店铺归类
		Intent theIntent = new Intent(Utils.BROAD_SET_TAB);
		theIntent.putExtra("tabId", 1);
		LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
	}
	
	/**
	 * 设置附近商家列表
	 */
	private void setShopList(){
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Clears earlier rows so a repeated reply does not stack duplicate rows.
		llShopList.removeAllViews();
		
		for (int i=0; i < shopList.size(); i++){
			View spView = mInflater.inflate(R.layout.list_item_shop, null);
			
			showImageByLoader(MyHttpConnection.getCropeImgUrl(shopList.get(i).ShopImage, Utils.convertDipToPixels(mContext, 1)*140, Utils.convertDipToPixels(mContext, 1)*100), (ImageView) spView.findViewById(R.id.ivImage), options, 1);
			
			((TextView) spView.findViewById(R.id.tvName)).setText(shopList.get(i).Lianxiren + "(" + shopList.get(i).SuppName + ")");
			((TextView) spView.findViewById(R.id.tvDist)).setText("<" + shopList.get(i).Distance + "km");
			((TextView) spView.findViewById(R.id.tvPirce)).setText("人均 ￥" + shopList.get(i).Renjun + "元");
			
			// The rating string is rounded and clamped to 0..5 to index star_list; "4.6" gives 5
			// and "7" is capped at 5.
			int star = Math.round(Utils.getFloatFromString(shopList.get(i).EvalMark));
			if (star > 5)
				star = 5;
			if (star < 0)
				star = 0;
			((ImageView) spView.findViewById(R.id.ivStar)).setImageResource(ShopInfo.star_list[star]);
			
			// ShopType "1" gets the new-shop mark, "2" the famous-shop mark, and any other value
			// hides the mark.
			if ("1".equals(shopList.get(i).ShopType))
				((ImageView) spView.findViewById(R.id.ivMark)).setImageResource(R.drawable.new_shop2);
			else if ("2".equals(shopList.get(i).ShopType))
				((ImageView) spView.findViewById(R.id.ivMark)).setImageResource(R.drawable.famous_shop2);
			else
				spView.findViewById(R.id.ivMark).setVisibility(View.GONE);
			
			spView.setTag(i);
			spView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos = Utils.getIntFromString(v.getTag().toString());
					// Bounds check, because shopList may be cleared or refilled after these rows
					// were built.
					if (pos < 0 || pos >= shopList.size())
						return;
					
					Intent it = new Intent(mContext, ShopDetailActivity.class);
					it.putExtra("SHOP_IDX", shopList.get(pos).SuppId);
					startActivity(it);
				}
			});
			
			llShopList.addView(spView);
		}
	}

	/**
	 * Listens for completed-order broadcasts and refreshes the badge each time one arrives.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips intents without an action before comparing it.
			if (intent == null || intent.getAction() == null)
				return;
			
			if (intent.getAction().equals(Utils.BROAD_COMPLETE_ORDER)){
				setBadge();
			}
		}
		
	}
	
	/**
	 * A back key-down returns false without reaching the superclass, so the default back handling
	 * does not start here; all other keys pass through normally.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// 返回键按下时不做处理
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			if (keyCode == KeyEvent.KEYCODE_BACK){
				return false;
			}
		return super.onKeyDown(keyCode, event);
	}
}
