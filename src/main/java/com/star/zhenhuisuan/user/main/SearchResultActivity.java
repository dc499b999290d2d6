/*
 * Lists the shops matching the searchKey extra, fetched from getSupplierList a page at a time for
 * the stored city and position. RefreshData starts again at page 0 on the first resume or on a
 * pull, while GetMoreData asks for the next page as scrolling nears the end; both set
 * BaseActivity's busy flag and do nothing while it is set. Each reply appends its accepted shops
 * to arrItems, which ShopListAdapter reads directly, and decides whether more pages remain.
 * Tapping a row opens ShopDetailActivity with that shop's SuppId.
 */
package com.star.zhenhuisuan.user.main;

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
import com.star.zhenhuisuan.user.data.ShopInfo;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;

import java.util.ArrayList;

/**
 * Shop search results, loaded page by page with getSupplierList for searchKey.
 */
public class SearchResultActivity extends BaseActivity implements
		View.OnClickListener {

	LinearLayout llEmpty;
	ListView actualListView;
	private String searchKey;
	/**
	 * Index of the last page requested; 0 is the first page, reset by RefreshData and raised by
	 * GetMoreData before each further request.
	 */
	int pageNum = 0;
	/**
	 * Whether another page may exist; cleared when a reply holds fewer than 10 entries, which
	 * stops the scroll trigger.
	 */
	boolean isMore = true;
	ShopListAdapter adapter = null;
	PullToRefreshListView lvList;
	ArrayList<ShopInfo> arrItems = new ArrayList<ShopInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		searchKey = getIntent().getStringExtra("searchKey");
		// Without a search key the screen closes; finish() does not return, so initView still runs
		// before it goes.
		if (searchKey == null || searchKey.length() < 1)
			finish();

		initView();
	}

	private void initView() {
		findViewById(R.id.tvTopTitle).setVisibility(View.GONE);

		findViewById(R.id.llTopSearchHint).setVisibility(View.VISIBLE);
		findViewById(R.id.llTopSearchHint).setOnClickListener(this);
		((TextView) findViewById(R.id.etFindTopHint)).setText(searchKey);

		findViewById(R.id.ivTopBack).setOnClickListener(this);

		llEmpty = (LinearLayout) findViewById(R.id.llEmpty);
		((TextView) findViewById(R.id.tvEmpty)).setText("暂无此类商家，去瞅瞅别的吧");
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a request is in flight the pull gesture is simply ended, not queued.
				if (getThread_flag())
					Utils.postRefreshComplete(lvList);
				else
					RefreshData();

			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Loads the next page once the last visible row comes within three of the end: with 20
			// rows, 14 first and 4 visible, 14 + 4 + 3 = 21 > 20 triggers it.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// ListView的view是否处于最后
				if (totalItemCount > 0
						&& (firstVisibleItem + visibleItemCount + 3 > totalItemCount)
						&& isMore) {
					if (getThread_flag())
						return;

					GetMoreData();
				}
			}
		});
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Every position is shifted down by one to index arrItems; position 0 then maps to
				// -1 and is ignored, as are taps past the end of the list.
				position -= 1;
				if (position < 0 || position >= arrItems.size())
					return;
				Intent it = new Intent(mContext, ShopDetailActivity.class);
				it.putExtra("SHOP_IDX", arrItems.get(position).SuppId);
				startActivity(it);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only when nothing is shown yet, so coming back from a shop detail keeps the pages
		// already loaded.
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<ShopInfo>();
			RefreshData();
		}

	}

	private void RefreshData() {
		if (getThread_flag())
			return;
		setThread_flag(true);
		pageNum = 0;
		// Items are cleared and the adapter notified at once, so the list shows no stale rows
		// while page 0 loads.
		arrItems.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("Keyword", searchKey);
		params.put("CityId", Utils.getCityIdx(mContext));
		params.put("CityName", Utils.getCityName(mContext));
		params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
		params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
		params.put("page", pageNum);
		con.post(mContext, MyHttpConnection.getSupplierList, params, httpHandler);
		if (pageNum == 0)
			showWaitingView();
	}

	private void GetMoreData() {
		if (getThread_flag())
			return;
		if (!isMore)
			return;
		setThread_flag(true);
		// pageNum rises before the post, so after page 0 the next call asks for page 1.
		pageNum++;
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("Keyword", searchKey);
		params.put("CityId", Utils.getCityIdx(mContext));
		params.put("CityName", Utils.getCityName(mContext));
		params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
		params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
		params.put("page", pageNum);
		con.post(mContext, MyHttpConnection.getSupplierList, params, httpHandler);
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {

		switch (type) {
		case MyHttpConnection.getSupplierList:
			JSONArray jsArr = jsContentObj.getJSONArray("list");

			for (int i = 0; i < jsArr.size(); i++) {
				ShopInfo tmp = new ShopInfo((JSONObject) jsArr.get(i));
				if (tmp.isOk)
					arrItems.add(tmp);
			}
			// The end-of-data test uses the raw entry count, not the accepted one: with 10 entries
			// of which 2 fail isOk, 8 are added and isMore stays true.
			if (jsArr.size() < 10)
				isMore = false;
			else
				isMore = true;
			setAdapter();

			Utils.postRefreshComplete(lvList);
			// The empty view appears only when page 0 returned no entries at all; any later page
			// hides it.
			if (pageNum == 0) {
				if (jsArr.size() == 0) {
					llEmpty.setVisibility(View.VISIBLE);
				} else {
					llEmpty.setVisibility(View.GONE);
				}
			} else
				llEmpty.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.llTopSearchHint:
			finish();
			break;
		}
	}

	private void setAdapter() {
		// The adapter is created and attached on the first reply; later replies only notify it,
		// since it reads arrItems directly.
		if (adapter == null) {
			adapter = new ShopListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
	}

	private class ShopListAdapter extends BaseAdapter {

		LayoutInflater mInflater = null;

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows inflate list_item_shop and cache their views in a ViewHolder tag; recycled
			// rows reuse that holder.
			if (convertView == null) {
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
			showImageByLoader(MyHttpConnection.getCropeImgUrl(info.ShopImage,
					Utils.convertDipToPixels(mContext, 1.0F) * 140,
					Utils.convertDipToPixels(mContext, 1.0F) * 100),
					holder.ivImage, options, 1);
			holder.tvName.setText(info.Lianxiren + "(" + info.SuppName + ")");
			holder.tvDist.setText("<" + info.Distance + "km");
			holder.tvPirce.setText("人均 ￥" + info.Renjun + "元");
			// EvalMark is rounded and clamped to 0..5 to index star_list: "4.6" gives 5, "4.4"
			// gives 4, and anything above 5 still gives 5.
			int star = Math.round(Utils.getFloatFromString(info.EvalMark));
			if (star > 5)
				star = 5;
			if (star < 0)
				star = 0;
			holder.ivStar.setImageResource(ShopInfo.star_list[star]);
			// ShopType 1 and 2 pick a mark image; any other value hides the mark, which recycled
			// rows need so that an earlier row's mark is not left showing.
			if ("1".equals(info.ShopType)) {
				holder.ivMark.setImageResource(R.drawable.new_shop2);
				holder.ivMark.setVisibility(View.VISIBLE);
			} else if ("2".equals(info.ShopType)) {
				holder.ivMark.setImageResource(R.drawable.famous_shop2);
				holder.ivMark.setVisibility(View.VISIBLE);
			} else
				holder.ivMark.setVisibility(View.GONE);

			return convertView;
		}

	}

	class ViewHolder {
		ImageView ivImage;
		ImageView ivMark;
		TextView tvName;
		ImageView ivStar;
		TextView tvDist;
		TextView tvPirce;
	}

}
