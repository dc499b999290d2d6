/*
 * Lists system notifications page by page with pull-to-refresh. Each onResume calls RefreshData,
 * which clears the list, requests page 0 and clears the system-news badge through a local
 * broadcast. Scrolling near the end calls GetMoreData for the next page. Every reply appends the
 * entries whose isOk is true to arrItems, which the inner adapter reads. BaseActivity's thread
 * flag lets only one request run at a time.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.star.zhenhuisuan.user.data.SysXiaoxiInfo;

import java.util.ArrayList;

public class SysXiaoxiActivity extends BaseActivity implements View.OnClickListener {
	PullToRefreshListView lvList;

	ListView actualListView;

	/**
	 * Zero-based page index: RefreshData resets it to 0, and GetMoreData raises it before posting.
	 */
	int pageNum = 0;

	/**
	 * Recomputed from each reply's raw list size; once false, scrolling stops fetching until a
	 * refresh reply sets it again.
	 */
	boolean isMore = true;
	LinearLayout llEmpty;
	ShopListAdapter adapter = null;
	/**
	 * Backing list for the adapter; refresh replies and more-page replies both append to it.
	 */
	ArrayList<SysXiaoxiInfo> arrItems = new ArrayList<SysXiaoxiInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_xiaoxi);

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("系统消息");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		llEmpty = (LinearLayout) findViewById(R.id.llEmpty);
		((TextView) findViewById(R.id.tvEmpty)).setText("暂无系统消息，去瞅瞅别的吧");

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);

		initListViewListener();
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// If a request is already running, the pull animation is simply ended instead of
				// starting another load.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page when the end of the list comes near
				if (totalItemCount > 0
						&& firstVisibleItem + visibleItemCount + 3 > totalItemCount
						&& isMore && !getThread_flag()) {
					// For example, with 20 rows, 5 visible from index 13, 13 + 5 + 3 = 21 > 20, so
					// the next page is requested.
					GetMoreData();
				}
			}
		});
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// The click position is shifted down by one because the code counts position 0 as
				// the pull-to-refresh header row.
				int i = pos - 1;
				if (i >= 0 && i < arrItems.size()) {
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen reloads from the first page.
		RefreshData();
	}

	private void RefreshData() {
		if (getThread_flag()) {
			return;
		}
		setThread_flag(true);
		pageNum = 0;
		// Cleared and redrawn before the request, because the reply only appends; without this,
		// old rows would repeat.
		arrItems.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("page", pageNum);
		con.post(mContext, MyHttpConnection.getSysNotificationList, params, httpHandler);
		// pageNum was just set to 0, so the waiting view shows on every refresh.
		if (pageNum == 0) {
			showWaitingView();
		}
		
		// Opening the list clears the system badge flag, and the BROAD_SYS_NEWS broadcast lets
		// receivers update their badge display.
		Utils.setIsSysBadge(mContext, false);
		Intent it = new Intent(Utils.BROAD_SYS_NEWS);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
		
	}

	private void GetMoreData() {
		if (getThread_flag()) {
			return;
		}
		if (!isMore) {
			return;
		}
		setThread_flag(true);
		// The reply to this page is appended after the rows already in arrItems.
		pageNum++;
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("page", pageNum);
		con.post(mContext, MyHttpConnection.getSysNotificationList, params, httpHandler);
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getSysNotificationList:
			
			JSONArray jsArr = jsContentObj.getJSONArray("list");
			for (int i = 0; i < jsArr.size(); i++) {
				SysXiaoxiInfo tmp = new SysXiaoxiInfo((JSONObject) jsArr.get(i));
				// Entries whose isOk is false are dropped but still count toward the page size
				// used below.
				if (tmp.isOk)
					arrItems.add(tmp);
			}

			// A page of 10 or more raw entries is taken to mean more may follow, e.g. 10 gives
			// true even if some were filtered out, and 7 gives false.
			isMore = (jsArr.size() >= 10);
			setAdapter();
			Utils.postRefreshComplete(lvList);

			// The empty view depends on the first page's raw size, not on how many entries passed
			// the isOk filter.
			if (pageNum == 0 && jsArr.size() == 0) {
				llEmpty.setVisibility(View.VISIBLE);
			} else {
				llEmpty.setVisibility(View.GONE);
			}

			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;

		}
	}

	private void setAdapter() {
		// The adapter is created on the first reply; later replies only notify it.
		if (adapter == null) {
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
			// getView reads arrItems directly by position, so this item lookup is not used by the
			// adapter's own code.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Item布局
			if (convertView == null) {
				// Rows are inflated only when no recycled view is offered, and the holder is
				// stored as the view's tag for reuse.
				convertView = mInflater.inflate(
						R.layout.list_item_sys_xiaoxi, null);
				holder = new ViewHolder();

				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				holder.tvCont = (TextView) convertView.findViewById(R.id.tvCont);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 布局对应数据显示
			SysXiaoxiInfo info = arrItems.get(position);
			holder.tvTitle.setText(info.Title);
			holder.tvCont.setText(info.Content);
			// RecTime is formatted for display by Utils.getCustomFormatDate.
			holder.tvDate.setText(Utils.getCustomFormatDate(info.RecTime));
		
			return convertView;
		}

	}

	/**
	 * Holds a row's three TextViews so that recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView tvTitle;
		TextView tvCont;
		TextView tvDate;
	}
}
