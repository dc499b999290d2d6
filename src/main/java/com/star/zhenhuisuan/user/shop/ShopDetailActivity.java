/*
 * Shows one supplier's details, fetched from the server by the id passed in the starting intent,
 * and lets the user share, favourite, call, map, order from or review it. onCreate binds the views
 * and registers a local receiver. onResume posts the detail request when nothing is loaded yet, or
 * when the favourite state is "-1" and the user is logged in. HandlerCallBack copies the reply
 * into string fields and the review list, then setData fills the views and starts the looping
 * banner through setBannerView and setBannerAdapter. The isFavor flag is shared by onClick,
 * HandlerCallBack and HandlerDone, and onDestroy releases the banner runnable and the receiver.
 */
package com.star.zhenhuisuan.user.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.GridShareActivity;
import com.star.zhenhuisuan.user.common.MapActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.EvalInfo;
import com.star.zhenhuisuan.user.data.ShopInfo;
import com.star.zhenhuisuan.user.dlg.DlgBottomConfirm;
import com.star.zhenhuisuan.user.main.LoginActivity;
import com.star.zhenhuisuan.user.ui.LoopViewPager;
import com.star.zhenhuisuan.user.ui.ScrollViewExt;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

/**
 * Acts as the click listener for every tappable view bound in initView; onClick dispatches on the
 * view id.
 */
public class ShopDetailActivity extends BaseActivity implements View.OnClickListener {

	ScrollViewExt svMain;

	TextView tvAddrDetail;
	TextView tvRemark;
	TextView tvHighEval;
	TextView tvMidEval;
	TextView tvLowEval;

	TextView tvSuppName;
	TextView tvEvalMark;
	TextView tvEvalMark1;
	TextView tvRenjun;
	
	ImageView ivStar;
	ImageView ivStar1;

	LinearLayout llPingjia;
	TextView tvUserName;
	ImageView ivEvalMark;
	TextView tvRecTime;
	TextView tvContent;
	LinearLayout llPictures;
	ImageView ivPicture1;
	ImageView ivPicture2;
	ImageView ivPicture3;

	TextView tvCnt;

	ImageView ivFavor;
	ImageView ivUserImage;

	/**
	 * Supplier id from the starting intent, sent as SuppId in both the detail and the favourite
	 * requests; later screens receive SuppId from the reply instead.
	 */
	String shopIdx;
	/**
	 * Raw strings copied from suppInfo in the detail reply; SuppId stays null until the first
	 * reply, and onResume uses that to decide whether to fetch.
	 */
	String ShopImage;
	String Attachments;
	String SuppName;
	String EvalMark;
	String Renjun;
	String Yongjin;
	String AddrDetail;
	String CityId;
	String Mobile;
	String SuppId;
	String ShopKind;
	String Remark;
	String Lianxiren;
	String IsFavor;
	String Latitude;
	String Longitude;

	/**
	 * Summary copied from evalInfo; average is rounded into an index of ShopInfo.star_list and cnt
	 * decides whether the full review list can be opened.
	 */
	String average;
	String cnt;
	String highEval;
	String midEval;
	String lowEval;

	/**
	 * Reviews parsed from evalList in the reply; only the first one is previewed on this screen.
	 */
	ArrayList<EvalInfo> evalList = new ArrayList<EvalInfo>();

	/**
	 * Local favourite state, set in setData from IsFavor and flipped around each favourite
	 * request.
	 */
	boolean isFavor = false;

	private LoopViewPager vpNotices;
	private BannerAdapter adpVpNotices;
	private CirclePageIndicator mIndicator;
	/**
	 * Image addresses for the banner, the shop image first and then each comma-separated
	 * attachment; BannerAdapter reads this list directly for its count and pages.
	 */
	private ArrayList<String> arrBanner = new ArrayList<String>();

	public final static int SLIDE_CYCLE_MS = 5000; // 轮播图变换间隔5s
	private Handler bHandler = new Handler();
	/**
	 * Reschedules itself every SLIDE_CYCLE_MS until removed, so every start point must remove it
	 * first to avoid running two cycles.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			flyBanner();
			bHandler.postDelayed(this, SLIDE_CYCLE_MS);
		}
	};

	MyBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shop_detail);

		// Null when the extra is absent.
		shopIdx = getIntent().getStringExtra("SHOP_IDX");

		initView();

		// When BROAD_PINGJIA_COMPLETE arrives, MyBroadcastReceiver finishes this screen; the
		// receiver is registered with LocalBroadcastManager, so only broadcasts sent through it
		// within the app reach it.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Utils.BROAD_PINGJIA_COMPLETE);
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
				myIntentFilter);
	}

	private void initView() {
		findViewById(R.id.ivBtnBack).setOnClickListener(this);
		findViewById(R.id.llGoPingjia).setOnClickListener(this);
		findViewById(R.id.ivFeedBack).setOnClickListener(this);
		findViewById(R.id.rlPhone).setOnClickListener(this);
		findViewById(R.id.ivFavor).setOnClickListener(this);
		findViewById(R.id.tvMakeOrder).setOnClickListener(this);
		findViewById(R.id.llAddrDetail).setOnClickListener(this);
		findViewById(R.id.ivShare).setOnClickListener(this);

		svMain = (ScrollViewExt) findViewById(R.id.svMain);

		tvSuppName = (TextView) findViewById(R.id.tvSuppName);
		tvEvalMark = (TextView) findViewById(R.id.tvEvalMark);
		tvEvalMark1 = (TextView) findViewById(R.id.tvEvalMark1);
		tvRenjun = (TextView) findViewById(R.id.tvRenjun);
		ivStar = (ImageView) findViewById(R.id.ivStar);
		ivStar1 = (ImageView) findViewById(R.id.ivStar1);
		tvAddrDetail = (TextView) findViewById(R.id.tvAddrDetail);
		tvRemark = (TextView) findViewById(R.id.tvRemark);
		tvHighEval = (TextView) findViewById(R.id.tvHighEval);
		tvMidEval = (TextView) findViewById(R.id.tvMidEval);
		tvLowEval = (TextView) findViewById(R.id.tvLowEval);

		llPingjia = (LinearLayout) findViewById(R.id.llPingjia);

		tvUserName = (TextView) findViewById(R.id.tvUserName);
		ivEvalMark = (ImageView) findViewById(R.id.ivEvalMark);
		tvRecTime = (TextView) findViewById(R.id.tvRecTime);
		tvContent = (TextView) findViewById(R.id.tvContent);
		llPictures = (LinearLayout) findViewById(R.id.llPictures);
		ivPicture1 = (ImageView) findViewById(R.id.ivPicture1);
		ivPicture2 = (ImageView) findViewById(R.id.ivPicture2);
		ivPicture3 = (ImageView) findViewById(R.id.ivPicture3);

		tvCnt = (TextView) findViewById(R.id.tvCnt);

		ivFavor = (ImageView) findViewById(R.id.ivFavor);
		ivUserImage = (ImageView) findViewById(R.id.ivUserImage);
	}

	private void setData() {
		setBannerView();

		// Any IsFavor other than "1", including "-1", "0" or null, shows as not favourited.
		isFavor = "1".equals(IsFavor);

		tvSuppName.setText(Lianxiren + "(" + SuppName + ")");
		tvEvalMark.setText(EvalMark + "分");
		tvEvalMark1.setText(EvalMark + "分");
		tvRenjun.setText("人均 ￥" + Renjun + "元");
		// The average is parsed and rounded to pick a star image, e.g. "3.6" rounds to 4 and
		// selects star_list[4]; the same image goes on both star views.
		ivStar.setImageResource(ShopInfo.star_list[Math.round(Utils.getFloatFromString(average))]);
		ivStar1.setImageResource(ShopInfo.star_list[Math.round(Utils.getFloatFromString(average))]);
		
		tvAddrDetail.setText(AddrDetail);
		tvRemark.setText(Remark);
		tvHighEval.setText("非常满意(" + highEval + ")");
		tvMidEval.setText("满意(" + midEval + ")");
		tvLowEval.setText("不满意(" + lowEval + ")");

		tvCnt.setText(cnt + "人评价");

		ivFavor.setSelected(isFavor);

		// With no reviews the whole preview block is hidden; otherwise only entry 0 is shown.
		if (evalList.size() < 1)
			llPingjia.setVisibility(View.GONE);
		else {
			EvalInfo info = evalList.get(0);
			// Requests the avatar cropped to a 40dp square, each side being 40 times the pixel
			// size of 1dp.
			showImageByLoader(MyHttpConnection.getCropeImgUrl(
					info.UserImage, 40 * Utils.convertDipToPixels(mContext, 1.0f), 40 * Utils.convertDipToPixels(mContext, 1.0f)),
					ivUserImage, optionsUser, 2);

			tvUserName.setText(info.UserName);
			// Unlike the rounded average above, the review's own mark is parsed as an int and used
			// directly as the index.
			ivEvalMark.setImageResource(ShopInfo.star_list[Utils.getIntFromString(info.EvalMark)]);
			tvRecTime.setText(Utils.TimeStampDate(info.RecTime, "yyyy-MM-dd"));
			if (info.Content.length() < 1)
				tvContent.setVisibility(View.GONE);
			else
				tvContent.setText(info.Content);

			// Splitting an empty string yields one empty element, so the length check on Pictures
			// itself is what hides the row when there are no pictures.
			String pictures[] = info.Pictures.split(",");
			if (info.Pictures.length() < 1 || pictures.length < 1)
				llPictures.setVisibility(View.GONE);
			else {
				LinearLayout.LayoutParams lytParam = (LinearLayout.LayoutParams) llPictures
						.getLayoutParams();
				// Three equal tiles share the screen width minus 40dp, e.g. on a 1080px screen
				// where 40dp is 120px, (1080 - 120) / 3 = 320px per tile; the row height gets the
				// same value so the tiles are square.
				int w = (myglobal.SCR_WIDTH - Utils.convertDipToPixels(
						mContext, 40)) / 3;
				lytParam.height = (myglobal.SCR_WIDTH - Utils.convertDipToPixels(
						mContext, 40)) / 3;
				llPictures.setLayoutParams(lytParam);

				showImageByLoader(MyHttpConnection.getCropeImgUrl(
						pictures[0], w * Utils.convertDipToPixels(mContext, 1.0f), w * Utils.convertDipToPixels(mContext, 1.0f)),
						ivPicture1, options, 1);
				// A missing second or third picture makes its tile INVISIBLE, which keeps its
				// space in the row so the shown pictures keep their positions.
				if (pictures.length > 1)
					showImageByLoader(MyHttpConnection.getCropeImgUrl(
							pictures[1], w * Utils.convertDipToPixels(mContext, 1.0f), w * Utils.convertDipToPixels(mContext, 1.0f)),
							ivPicture2, options, 1);
				else
					ivPicture2.setVisibility(View.INVISIBLE);
				if (pictures.length > 2)
					showImageByLoader(MyHttpConnection.getCropeImgUrl(
							pictures[2], w * Utils.convertDipToPixels(mContext, 1.0f), w * Utils.convertDipToPixels(mContext, 1.0f)),
							ivPicture3, options, 1);
				else
					ivPicture3.setVisibility(View.INVISIBLE);
			}
		}
		// onResume hides the scroll view while loading; it is shown again only after every view
		// above has been filled.
		svMain.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetches only when nothing has been loaded yet, or when the favourite state is "-1" and
		// the user is now logged in, so a login after the first load triggers a reload; otherwise
		// resuming keeps the data already shown.
		if (SuppId == null || SuppId.length() < 1 || ("-1".equals(IsFavor) && isLogin())) {
			svMain.setVisibility(View.INVISIBLE);
			showWaitingView();

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("SuppId", shopIdx);
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			con.post(mContext, MyHttpConnection.getSupplierDetail, params, httpHandler);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Stops the banner cycle so the runnable no longer moves the pager after the activity
			// is destroyed.
			bHandler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (myReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);

		super.onDestroy();
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getSupplierDetail:
			// fastjson's getString returns null for a missing key, so absent fields become null
			// strings.
			JSONObject jsObj = jsContentObj.getJSONObject("suppInfo");
			ShopImage = jsObj.getString("ShopImage");
			Attachments = jsObj.getString("Attachments");
			SuppName = jsObj.getString("SuppName");
			EvalMark = jsObj.getString("EvalMark");
			Renjun = jsObj.getString("Renjun");
			Yongjin = jsObj.getString("Yongjin");
			AddrDetail = jsObj.getString("AddrDetail");
			CityId = jsObj.getString("CityId");
			Mobile = jsObj.getString("Mobile");
			// Once SuppId is set, later onResume calls skip the fetch unless IsFavor is "-1" and
			// the user is logged in.
			SuppId = jsObj.getString("SuppId");
			ShopKind = jsObj.getString("ShopKind");
			Remark = jsObj.getString("Remark");
			Lianxiren = jsObj.getString("Lianxiren");
			IsFavor = jsObj.getString("IsFavor");
			Latitude = jsObj.getString("Latitude");
			Longitude = jsObj.getString("Longitude");

			jsObj = jsContentObj.getJSONObject("evalInfo");
			average = jsObj.getString("average");
			cnt = jsObj.getString("cnt");
			highEval = jsObj.getString("highEval");
			midEval = jsObj.getString("midEval");
			lowEval = jsObj.getString("lowEval");

			// Each entry is appended to evalList in reply order, and setData previews only index
			// 0.
			JSONArray jsArr = jsContentObj.getJSONArray("evalList");
			for (int i = 0; i < jsArr.size(); i++) {
				EvalInfo tmp = new EvalInfo((JSONObject) jsArr.get(i));
				evalList.add(tmp);
			}

			setData();
			ivFavor.setSelected(isFavor);
			break;

		case MyHttpConnection.setFavor:
			ivFavor.setSelected(isFavor);
			break;
		}
	}

	@Override
	public void HandlerDone(int type, int state, String response) {
		// A refused or failed favourite request leaves the icon as it was, so the flag flips back.
		if (type == MyHttpConnection.setFavor)
			isFavor = !isFavor;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivShare:
			// Shares the supplier's display name, written as contact (name), with a fixed logo
			// image and a share page link built from SuppId.
			Intent it = new Intent(mContext, GridShareActivity.class);
			it.putExtra("title", getString(R.string.app_name));
			it.putExtra("content", Lianxiren + "(" + SuppName + ")");
			it.putExtra("imageURL",
					"https://shop.example/zhenhuisuan/resources/media/logo_icon2.png");
			it.putExtra("linkURL","https://shop.example/zhenhuisuan/home/suppFenxiang?SuppId="+SuppId);
			it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
			startActivity(it);
			break;

		case R.id.ivBtnBack:
			finish();
			break;

		case R.id.ivFavor:
			// When the user is not logged in, favourite, feedback and ordering open LoginActivity
			// and stop there; the action runs only on a later tap.
			if (!isLogin()) {
				it = new Intent(mContext, LoginActivity.class);
				startActivity(it);
				break;
			}

			// The state is flipped before the request is sent, and FavorKind carries the new state
			// ("1" or "0"). The setFavor case of HandlerCallBack only mirrors this flag onto the icon; on a
			// refusal or failure HandlerDone flips it back.
			isFavor = !isFavor;
			showWaitingView();
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("SuppId", shopIdx);
			params.put("FavorKind", isFavor ? "1" : "0");
			con.post(mContext, MyHttpConnection.setFavor, params, httpHandler);
			break;

		case R.id.ivFeedBack:
			if (!isLogin()) {
				it = new Intent(mContext, LoginActivity.class);
				startActivity(it);
				break;
			}

			it = new Intent(mContext, FeedBackActivity.class);
			it.putExtra("SHOP_IDX", SuppId);
			it.putExtra("SHOP_NAME", Lianxiren + "(" + SuppName + ")");
			startActivity(it);
			break;

		case R.id.tvMakeOrder:
			if (!isLogin()) {
				it = new Intent(mContext, LoginActivity.class);
				startActivity(it);
				break;
			}

			it = new Intent(mContext, InputPriceActivity.class);
			// Later screens get SuppId from the reply, not shopIdx from the intent.
			it.putExtra("SHOP_IDX", SuppId);
			it.putExtra("SHOP_NAME", SuppName);
			it.putExtra("SHOP_USER", Lianxiren);
			startActivity(it);
			break;

		case R.id.llAddrDetail:
			it = new Intent(mContext, MapActivity.class);
			it.putExtra("call_type", MapActivity.CALL_VIEW);
			it.putExtra("lat", Latitude);
			it.putExtra("lgt", Longitude);
			it.putExtra("detailAddress", AddrDetail);
			it.putExtra("address", Lianxiren + "(" + SuppName + ")");
			startActivity(it);
			break;

		case R.id.rlPhone:
			// Bottom dialog shows the phone number with a cancel label; the number is dialled only
			// if the dialog is dismissed with isOK set.
			final DlgBottomConfirm dlg = new DlgBottomConfirm(mContext,
					R.style.DialogSlideAnim, Mobile, "取消");
			Window window = dlg.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			// The dialog is pinned to the bottom and the dim-behind flag is cleared from its
			// window.
			wlp.gravity = Gravity.BOTTOM;
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(wlp);
			dlg.show();

			// Attaching the listener after show() still works because the dialog can only be
			// dismissed by a later UI event.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (dlg.isOK)
						dialPhone();
				}
			});
			break;

		case R.id.llGoPingjia:
			// When the review count is below one the full review list is not opened and the tap
			// does nothing.
			if (Utils.getIntFromString(cnt) < 1)
				break;

			it = new Intent(mContext, PingjiaActivity.class);
			it.putExtra("SHOP_IDX", SuppId);
			startActivity(it);
			break;
		}
	}

	private void dialPhone() {
		// ACTION_CALL places the call directly instead of opening the dialer, and Android requires
		// the CALL_PHONE permission for it.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ Mobile));
		startActivity(intent);
	}

	private void setBannerView() {
		// Clearing first keeps a repeated setData from adding the same images again.
		arrBanner.clear();
		// ShopImage always takes the first slot and attachments follow in their comma order, e.g.
		// "a.jpg,b.jpg" gives three pages.
		arrBanner.add(ShopImage);
		if (Attachments != null && Attachments.length() > 0) {
			String banners[] = Attachments.split(",");
			for (int i = 0; i < banners.length; i++)
				arrBanner.add(banners[i]);
		}

		if (arrBanner.size() < 1)
			findViewById(R.id.liBanner).setVisibility(View.GONE);
		else {
			findViewById(R.id.liBanner).setVisibility(View.VISIBLE);

			vpNotices = (LoopViewPager) findViewById(R.id.vpNotices);
			mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) vpNotices
					.getLayoutParams();
			// Banner height is a fixed ratio of the screen width, e.g. 0.5466667 × 750 = 410, the
			// same proportion as the 750 by 410 crop BannerAdapter requests.
			param.height = (int) (0.5466667f * myglobal.SCR_WIDTH);
			vpNotices.setLayoutParams(param);

			setBannerAdapter();
		}
	}

	private void setBannerAdapter() {
		adpVpNotices = new BannerAdapter(this);
		vpNotices.setAdapter(adpVpNotices);
		vpNotices.setOffscreenPageLimit(4);
		mIndicator.setViewPager(vpNotices);

		try {
			bHandler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bHandler.postDelayed(runnable, SLIDE_CYCLE_MS);
	}

	private void flyBanner() {
		if (arrBanner.size() < 1)
			return;

		// Moves one page forward with animation on each tick of the runnable.
		if (vpNotices != null)
			vpNotices.setCurrentItem(vpNotices.getCurrentItem() + 1, true);
	}

	/**
	 * Builds one ImageView per banner entry when the pager asks for it; since count and pages come
	 * straight from arrBanner, the list should only change before a new adapter is set.
	 */
	public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {
		private Context context;

		public BannerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return arrBanner.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView childView = new ImageView(this.context);
			String strImgUrl = arrBanner.get(position);
			if (strImgUrl.indexOf("https://") < 0)
				showImageByLoader(MyHttpConnection.getCropeImgUrl(
						strImgUrl, 750 * Utils.convertDipToPixels(mContext, 1.0f),
						410 * Utils.convertDipToPixels(mContext, 1.0f)), childView,
						options, 1);
			else
				showImageByLoader(strImgUrl, childView, options, 1);
			childView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			childView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			// The view returned here is the page key, so isViewFromObject matches a page by
			// comparing it with this same view.
			container.addView(childView, 0);

			return childView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Removes the view that instantiateItem returned for this position.
			container.removeView((View) view);
		}

		@Override
		public int getIconResId(int index) {
			return 0;
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		// 主要是实现onReceive方法
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			} else {
				if (intent.getAction().equals(Utils.BROAD_PINGJIA_COMPLETE)) {
					// The finish is posted to run 50 ms later instead of being called directly
					// inside onReceive.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 50);
				}
			}
		}
	}
}
