/*
 * Lists the user's orders page by page, with pull-to-refresh and loading on scroll. onResume and
 * each pull call RefreshData, which clears the list and requests page 0; scrolling near the end
 * calls GetMoreData for the next page. Both post getOrderList under the thread flag, and
 * HandlerCallBack appends each parsed order whose isOk is set, works out isMore from the page size
 * and binds the adapter. Each row shows the payment method and the order state and opens the pay
 * or review screen.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.OrderInfo;
import com.star.zhenhuisuan.user.shop.OrderPingjiaActivity;
import com.star.zhenhuisuan.user.shop.PayKindListActivity;

import java.util.ArrayList;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {
	LinearLayout llEmpty;
	PullToRefreshListView lvList;
	ListView actualListView;
	/**
	 * Zero-based page last requested; reset to 0 on refresh and raised by one before each further
	 * request.
	 */
	int pageNum = 0;
	/**
	 * Set anew from every response and read before each load-more, so a short page stops paging
	 * until the next response says otherwise.
	 */
	boolean isMore = true;
	ShopListAdapter adapter = null;
	ArrayList<OrderInfo> arrItems = new ArrayList<OrderInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_list);

		initView();
	}

	private void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText("我的订单");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		llEmpty = (LinearLayout) findViewById(R.id.llEmpty);
		((TextView)findViewById(R.id.tvEmpty)).setText("暂无订单，去瞅瞅别的吧");
		
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
	}

	void initListViewListener() {

		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull during a running request only ends the refresh animation, so the spinner
				// does not stay on.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
					return;
				}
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
				// Loads more once the end is within three rows; for example first visible 8 and 6
				// visible of 16 gives 8 + 6 + 3 = 17 > 16.
				if ((totalItemCount > 0)
						&& (firstVisibleItem + visibleItemCount + 3 > totalItemCount)) {
					if (isMore && !getThread_flag())
						GetMoreData();
				}
			}
		});

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position minus one is the index into arrItems; out-of-range clicks return early,
				// and a valid click does nothing further.
				int nIdx = position - 1;

				if (nIdx < 0 || nIdx >= arrItems.size()) {
					return;
				}
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reloads from page 0 each time the screen returns, so changes made on the pay or review
		// screens show up.
		RefreshData();
	}

	private void RefreshData() {
		if (!getThread_flag()) {
			setThread_flag(true);
			pageNum = 0;
			// Rows are cleared and the adapter told at once, before the request, so old rows do
			// not stay visible while it runs.
			arrItems.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("page", pageNum);
			con.post(mContext, MyHttpConnection.getOrderList, params, httpHandler);
			
			if (pageNum == 0)
				showWaitingView();
		}
	}

	private void GetMoreData() {
		if (!getThread_flag() && isMore) {
			setThread_flag(true);
			// The page is raised before the post, and the response adds its rows after those
			// already held.
			pageNum++;

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("page", pageNum);
			con.post(mContext, MyHttpConnection.getOrderList, params, httpHandler);
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getOrderList: // 会员 我的订单列表
			// Orders whose isOk is false are skipped, so a page can add fewer rows than it
			// returned.
			JSONArray jsArr = jsContentObj.getJSONArray("list");
			for (int i = 0; i < jsArr.size(); i++) {
				OrderInfo tmp = new OrderInfo((JSONObject) jsArr.get(i));
				if (tmp.isOk)
					arrItems.add(tmp);
			}

			// A page of 10 or more rows means more may follow; for example 7 rows ends paging.
			isMore = (jsArr.size() >= 10);
			setAdapter();
			Utils.postRefreshComplete(lvList);
			
			// Counts raw rows, not kept ones, and only on page 0; an empty later page leaves the
			// list showing.
			if(pageNum == 0 && jsArr.size() == 0)
				llEmpty.setVisibility(View.VISIBLE);
			else
				llEmpty.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack: // 返回按钮
			finish();
			break;
		}
	}

	private void setAdapter() {
		if (adapter == null) {
			// Created on the first response and attached once; later responses only notify it.
			adapter = new ShopListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private class ShopListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ShopListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the
			// convertView
			// supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_order, null);

				// Creates a ViewHolder and store references to the
				// children views
				holder = new ViewHolder();
				holder.ivShopPhoto = (ImageView) convertView
						.findViewById(R.id.ivShopPhoto);
				holder.tvShopName = (TextView) convertView
						.findViewById(R.id.tvShopName);
				holder.tvOk = (TextView) convertView.findViewById(R.id.tvOk);
				holder.tvNot = (TextView) convertView.findViewById(R.id.tvNot);
				holder.tvOrderNo = (TextView) convertView.findViewById(R.id.tvOrderNo);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
				holder.tvPayKind = (TextView) convertView.findViewById(R.id.tvPayKind);
				holder.tvPingjia = (TextView) convertView.findViewById(R.id.tvPingjia);
				holder.tvPay = (TextView) convertView.findViewById(R.id.tvPay);
				holder.tvNone = (TextView) convertView.findViewById(R.id.tvNone);
				holder.tvPayTime = (TextView) convertView.findViewById(R.id.tvPayTime);
				holder.tvPayPrice = (TextView) convertView.findViewById(R.id.tvPayPrice);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			OrderInfo info = arrItems.get(position);
			
			// Asks for a crop of 100 by 80 dip, each side scaled from the pixel size of 1 dip.
			String strUrl = MyHttpConnection.getCropeImgUrl(info.ShopImage, Utils.convertDipToPixels(mContext, 1.0F)*100, Utils.convertDipToPixels(mContext, 1.0F)*80);
			showImageByLoader(strUrl, holder.ivShopPhoto, options, 1);
			
			holder.tvShopName.setText(info.Lianxiren + "(" + info.SuppName + ")");
			holder.tvOrderNo.setText(info.OrderNum);
			holder.tvPrice.setText(info.OrderMoney + "元");
			holder.tvPayTime.setText(Utils.TimeStampDate(info.PayTime, "yyyy-MM-dd HH:mm"));
			// PayMethod codes pick the label; codes 1 and 5 show the amount without 元, codes 2 to
			// 4 add it, and any other code blanks both views.
			if("1".equals(info.PayMethod)){
				holder.tvPayKind.setText("积分支付：");
				holder.tvPayPrice.setText(info.OrderMoney);
			}else if("2".equals(info.PayMethod)){
				holder.tvPayKind.setText("现金支付：");
				holder.tvPayPrice.setText(info.OrderMoney + "元");
			}else if("3".equals(info.PayMethod)){
				holder.tvPayKind.setText("支付宝支付：");
				holder.tvPayPrice.setText(info.OrderMoney + "元");
			}else if("4".equals(info.PayMethod)){
				holder.tvPayKind.setText("微信支付：");
				holder.tvPayPrice.setText(info.OrderMoney + "元");
			}else if("5".equals(info.PayMethod)){
				holder.tvPayKind.setText("分享币支付：");
				holder.tvPayPrice.setText(info.OrderMoney);
			}else{
				holder.tvPayKind.setText("");
				holder.tvPayPrice.setText("");
			}
			
			// States 2 and 3 show tvOk; any other state shows tvNot.
			if("2".equals(info.State) || "3".equals(info.State)){
				holder.tvOk.setVisibility(View.VISIBLE);
				holder.tvNot.setVisibility(View.GONE);
			}else{
				holder.tvOk.setVisibility(View.GONE);
				holder.tvNot.setVisibility(View.VISIBLE);
			}
			
			// State 1 shows the pay action, 2 the review action, 3 tvNone, and any other state
			// none of them; every branch sets all three because rows are reused.
			if("1".equals(info.State)){    // 去支付
				holder.tvPay.setVisibility(View.VISIBLE);
				holder.tvPingjia.setVisibility(View.GONE);
				holder.tvNone.setVisibility(View.GONE);
			}else if("2".equals(info.State)){    // 去评价
				holder.tvPay.setVisibility(View.GONE);
				holder.tvPingjia.setVisibility(View.VISIBLE);
				holder.tvNone.setVisibility(View.GONE);
			}else if("3".equals(info.State)){
				holder.tvPay.setVisibility(View.GONE);
				holder.tvPingjia.setVisibility(View.GONE);
				holder.tvNone.setVisibility(View.VISIBLE);
			}else{
				holder.tvPay.setVisibility(View.GONE);
				holder.tvPingjia.setVisibility(View.GONE);
				holder.tvNone.setVisibility(View.GONE);
			}
			
			holder.tvPay.setTag(Integer.valueOf(position));
			// Listeners are set again on each bind and capture this row's position, so a reused
			// row opens the order it now shows.
			holder.tvPay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent it = new Intent(mContext, PayKindListActivity.class);
	        		it.putExtra("ORDER_NO", arrItems.get(position).OrderNum);
	        		startActivity(it);
				} 
			});
			
			holder.tvPingjia.setTag(Integer.valueOf(position));
			holder.tvPingjia.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent it = new Intent(mContext, OrderPingjiaActivity.class);
	        		// The review screen also receives SuppId as SHOP_IDX.
	        		it.putExtra("ORDER_NO", arrItems.get(position).OrderNum);
	        		it.putExtra("SHOP_IDX", arrItems.get(position).SuppId);
	        		startActivity(it);
				} 
			});
			
			return convertView;
		}

	}

	class ViewHolder {
		ImageView ivShopPhoto;
		TextView tvShopName;
		TextView tvOk;
		TextView tvNot;
		TextView tvOrderNo;
		TextView tvPrice;
		TextView tvPayKind;
		TextView tvPingjia;
		TextView tvPay;
		TextView tvNone;
		TextView tvPayTime;
		TextView tvPayPrice;
	}
}
