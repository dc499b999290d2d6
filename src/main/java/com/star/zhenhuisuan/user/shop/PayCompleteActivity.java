/*
 * Shows the result page after an order is paid: a header with the payment method, amount and shop
 * photo, followed by a paged list of shops that the server returns for the same order. On creation
 * it broadcasts BROAD_PAY_COMPLETE, which makes PayConfirmActivity close itself. It also closes
 * itself shortly after a BROAD_PINGJIA_COMPLETE broadcast. RefreshData and GetMoreData post the
 * same getOrderDetail request, differing only in pageNum. HandlerCallBack appends the replies to
 * arrItems. setAdapter then redraws the list and, for page 0 only, fills the header.
 * getThread_flag is the guard that keeps to one request in flight: requests are sent only while it
 * is false, and each send sets it.
 */
package com.star.zhenhuisuan.user.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.ShopInfo;

import java.util.ArrayList;

public class PayCompleteActivity extends BaseActivity implements View.OnClickListener {

	private String orderNo;

	PullToRefreshListView lvList;
	ListView actualListView;
	ImageView ivPayMode;
	ImageView ivPhoto;
	TextView tvKind;
	TextView tvPrice;

	/**
	 * Header values parsed from the "info" object of the page-0 reply and read by setAdapter and
	 * by the tvPingjia click.
	 */
	String OrderMoney;
	String PayMethod;
	String ShopImage;
	String SuppId;

	/**
	 * Zero-based page index sent as "page". HandlerCallBack and setAdapter read it to tell a
	 * first-page reply from a later one.
	 */
	int pageNum = 0;
	/**
	 * Cleared when a page returns fewer than 10 raw entries, which stops the scroll listener from
	 * asking for more.
	 */
	boolean isMore = true;

	ShopListAdapter adapter = null;
	/**
	 * Rows shown by ShopListAdapter. Position i here is list position i+2 because of the two
	 * header rows.
	 */
	ArrayList<ShopInfo> arrItems = new ArrayList<ShopInfo>();

	MyBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_complete);
		orderNo = getIntent().getStringExtra("ORDER_NO");
		if (orderNo == null || orderNo.length() < 1) {
			finish();
		}
		// PayConfirmActivity registers for this action and finishes 50 ms after it arrives, so the
		// confirm page does not stay behind this one.
		Intent theIntent = new Intent(Utils.BROAD_PAY_COMPLETE);
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(theIntent);
		initView();

		// The receiver is registered here and unregistered in onDestroy, so its lifetime matches
		// this activity's.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Utils.BROAD_PINGJIA_COMPLETE);
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(myReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		if (myReceiver != null) {
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("消费成功");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvPingjia).setOnClickListener(this);

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a request is running, the pull gesture only ends the refresh animation so
				// the indicator does not hang, and it sends nothing.
				if (getThread_flag())
					Utils.postRefreshComplete(lvList);
				else
					RefreshData();
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page when within 3 rows of the end. totalItemCount includes the
				// headers: with 2 headers and 10 shops (12 rows) and 8 visible, first=1 gives 12,
				// which is not above 12; first=2 gives 13, so it loads.
				if (totalItemCount > 0
						&& (firstVisibleItem + visibleItemCount + 3 > totalItemCount)
						&& isMore && getThread_flag() == false) {
					GetMoreData();
				}
			}
		});

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// pos counts two headers, PullToRefresh's own and the one added at the end of this
				// method, so shop i sits at pos i+2.
				final int i = pos - 2;
				if (i >= 0 && i < arrItems.size()) {
					Intent it = new Intent(mContext, ShopDetailActivity.class);
					it.putExtra("SHOP_IDX", arrItems.get(i).SuppId);
					startActivity(it);
				}
			}
		});

		// 初始化headerview
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is added after the PullToRefresh list's own header, which gives the two-row
		// offset used in onItemClick.
		View hv = inflater.inflate(R.layout.layout_pay_complete_header, null);
		tvKind = (TextView) hv.findViewById(R.id.tvPayMode);
		ivPayMode = (ImageView) hv.findViewById(R.id.ivPayMode);
		ivPhoto = (ImageView) hv.findViewById(R.id.ivPhoto);
		tvPrice = (TextView) hv.findViewById(R.id.tvPrice);
		actualListView.addHeaderView(hv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only while the list is empty, so coming back from ShopDetailActivity keeps the
		// current pages. If the first page produced no accepted shops, every resume reloads.
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<ShopInfo>();
			RefreshData();
		}
	}

	private void RefreshData() {
		if (getThread_flag() == false) {
			setThread_flag(true);
			pageNum = 0;
			// The list is cleared and the adapter notified before the request goes out, so old
			// rows disappear at once rather than after the reply.
			arrItems.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("OrderNum", orderNo);
			params.put("CityId", Utils.getCityIdx(mContext));
			params.put("CityName", Utils.getCityName(mContext));
			params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
			params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
			params.put("page", pageNum);
			con.post(mContext, MyHttpConnection.getOrderDetail, params,
					httpHandler);
			if (pageNum == 0)
				showWaitingView();
		}
	}

	private void GetMoreData() {
		if (getThread_flag() == false && isMore) {
			setThread_flag(true);
			// The page is advanced before sending, so the reply handler sees the index of the page
			// it is appending. Requests go out only while isMore is true and nothing is in flight.
			pageNum++;

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("OrderNum", orderNo);
			params.put("CityId", Utils.getCityIdx(mContext));
			params.put("CityName", Utils.getCityName(mContext));
			params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
			params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
			params.put("page", pageNum);
			con.post(mContext, MyHttpConnection.getOrderDetail, params,
					httpHandler);
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getOrderDetail:
			// Only the page-0 reply is read for the order summary. Later pages are expected to
			// carry just the "list" array.
			if (pageNum == 0) {
				JSONObject jsObj = jsContentObj.getJSONObject("info");
				OrderMoney = jsObj.getString("OrderMoney");
				PayMethod = jsObj.getString("PayMethod");
				ShopImage = jsObj.getString("ShopImage");
				SuppId = jsObj.getString("SuppId");
			}

			JSONArray jsArr = jsContentObj.getJSONArray("list");
			for (int i = 0; i < jsArr.size(); i++) {
				ShopInfo tmp = new ShopInfo((JSONObject) jsArr.get(i));
				// Entries whose ShopInfo reports isOk false are skipped, but the isMore test below
				// still counts them.
				if (tmp.isOk)
					arrItems.add(tmp);
			}
			// Ten entries is treated as a full page. A reply of 10 keeps paging on; a reply of 7
			// ends it.
			isMore = jsArr.size() >= 10;

			setAdapter();

			Utils.postRefreshComplete(lvList);

			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvPingjia:
			// SuppId is known only after the first getOrderDetail reply. Before that it is passed
			// as null.
			Intent it = new Intent(mContext, OrderPingjiaActivity.class);
			it.putExtra("ORDER_NO", orderNo);
			it.putExtra("SHOP_IDX", SuppId);
			startActivity(it);
			break;

		case R.id.ivTopBack:
			finish();
			break;

		default:
			break;
		}
	}

	private void setAdapter() {

		// The adapter is created once, on the first reply. Later replies only notify it, because
		// it reads arrItems directly.
		if (adapter == null) {
			adapter = new ShopListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// Header widgets are set only with page 0, so loading more pages leaves them untouched.
		if (pageNum == 0) {
			// Codes 1 to 5 each set a label and icon. Any other value leaves whatever the header
			// layout shows by default.
			if ("1".equals(PayMethod)) {
				tvKind.setText("积分支付");
				ivPayMode.setImageResource(R.drawable.icon_jifen_pay);
			} else if ("2".equals(PayMethod)) {
				tvKind.setText("现金支付");
				ivPayMode.setImageResource(R.drawable.icon_money_pay);
			}
			if ("3".equals(PayMethod)) {
				tvKind.setText("支付宝支付");
				ivPayMode.setImageResource(R.drawable.btn_alipay);
			}
			if ("4".equals(PayMethod)) {
				tvKind.setText("微信支付");
				ivPayMode.setImageResource(R.drawable.btn_weixin);
			}
			if ("5".equals(PayMethod)) {
				tvKind.setText("分享币支付");
				ivPayMode.setImageResource(R.drawable.btn_jifen);
			}
			tvPrice.setText("￥" + OrderMoney);
			// The photo is requested cropped to a square 60 times the pixel value returned for 1
			// dip.
			showImageByLoader(MyHttpConnection.getCropeImgUrl(
					ShopImage,
					Utils.convertDipToPixels(mContext, 1) * 60,
					Utils.convertDipToPixels(mContext, 1) * 60),
					ivPhoto, 
					options, 
					1);
		}
	}

	/**
	 * Finishes 50 ms after a BROAD_PINGJIA_COMPLETE broadcast, which is sent when the review flow
	 * completes.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals(Utils.BROAD_PINGJIA_COMPLETE)) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 50);

			}
		}
	}

	/**
	 * 绑定店家列表数据适配器
	 *
	 */
	private class ShopListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public ShopListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Headers are not counted here. The ListView adds them itself, so adapter positions
			// start at the first shop.
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Nothing in this class calls getItem; the click handler indexes arrItems itself.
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
				// A new row is inflated only when there is no recycled view. Recycled rows reuse
				// the ViewHolder stored as the tag.
				convertView = mInflater.inflate(R.layout.list_item_shop, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.ivImage);
				holder.ivMark = (ImageView) convertView
						.findViewById(R.id.ivMark);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holder.ivStar = (ImageView) convertView
						.findViewById(R.id.ivStar);
				holder.tvDist = (TextView) convertView
						.findViewById(R.id.tvDist);
				holder.tvPirce = (TextView) convertView
						.findViewById(R.id.tvPirce);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ShopInfo info = arrItems.get(position);

			// Thumbnail cropped to 140 by 100 times the pixel value returned for 1 dip.
			showImageByLoader(MyHttpConnection.getCropeImgUrl(
					info.ShopImage,
					Utils.convertDipToPixels(mContext, 1) * 140,
					Utils.convertDipToPixels(mContext, 1) * 100), 
					holder.ivImage,
					options, 
					1);

			holder.tvName.setText(info.Lianxiren + "(" + info.SuppName + ")");
			holder.tvDist.setText("<" + info.Distance + "km");
			holder.tvPirce.setText("人均 ￥" + info.Renjun + "元");
			// The rating is rounded and clamped to 0 to 5 because it indexes ShopInfo.star_list.
			// For example "4.6" becomes 5, and a negative value becomes 0.
			int star = Math.round(Utils
					.getFloatFromString(info.EvalMark));
			if (star > 5)
				star = 5;
			if (star < 0)
				star = 0;
			holder.ivStar.setImageResource(ShopInfo.star_list[star]);

			// Made visible first because a recycled row may have been hidden by an earlier shop
			// with no badge type.
			holder.ivMark.setVisibility(View.VISIBLE);
			if ("1".equals(info.ShopType)) {
				holder.ivMark.setImageResource(R.drawable.new_shop2);
			} else if ("2".equals(info.ShopType)) {
				holder.ivMark.setImageResource(R.drawable.famous_shop2);
			} else {
				holder.ivMark.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Caches one row's child views so getView does not repeat findViewById on recycled rows.
	 */
	class ViewHolder {
		ImageView ivImage;
		ImageView ivMark;
		TextView tvName;
		ImageView ivStar;
		TextView tvDist;
		TextView tvPirce;
	}

}
