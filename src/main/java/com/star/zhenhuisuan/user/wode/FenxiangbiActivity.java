/*
 * Shows the user's share-coin balance and a paged list of coin records fetched with
 * getNotification requests, reloading from page 0 each time the screen resumes or the list is
 * pulled down. RefreshData and GetMoreData both post through the busy flag from BaseActivity, so
 * only one request runs at a time. HandlerCallBack appends parsed TongzhiInfo rows to arrItems,
 * updates isMore and the empty view, and sets the balance text on page 0. ListAdapter reads
 * arrItems directly, so the list view and the handler share that one array.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.star.zhenhuisuan.user.data.TongzhiInfo;

import java.util.ArrayList;

/**
 * 当前分享币
 *
 */

public class FenxiangbiActivity extends BaseActivity implements View.OnClickListener {

	LinearLayout llEmpty;
	PullToRefreshListView lvList;
	ListView actualListView;
	TextView tvFenxiangbi;

	/**
	 * Index of the last page requested: RefreshData resets it to 0 and GetMoreData increments it
	 * before posting.
	 */
	int pageNum = 0;
	/**
	 * Becomes false once a reply brings fewer than 10 records, which stops further page loads
	 * until the next refresh resets it.
	 */
	boolean isMore = true;
	ListAdapter adapter = null;
	ArrayList<TongzhiInfo> arrItems = new ArrayList<TongzhiInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fenxiangbi);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("当前分享币");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		llEmpty = (LinearLayout) findViewById(R.id.llEmpty);
		((TextView) findViewById(R.id.tvEmpty)).setText("您还没有分享币记录哦~");
		tvFenxiangbi = (TextView) findViewById(R.id.tvFenxiangbi);
		findViewById(R.id.ivTixian).setOnClickListener(this);

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a request is running, a pull only closes the indicator; otherwise the list
				// starts over from page 0.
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

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Loads the next page when the last visible row is within three rows of the end.
				// With firstVisibleItem 5, visibleItemCount 4 and totalItemCount 11, 5+4+3 = 12 >
				// 11 starts a load, while a totalItemCount of 20 does not.
				if (totalItemCount > 0
						&& ((firstVisibleItem + visibleItemCount + 3) > totalItemCount) && isMore
						&& !getThread_flag()) {
					GetMoreData();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so returning from
		// TixianActivity reloads both the list and the balance.
		RefreshData();
	}

	private void RefreshData() {
		if (getThread_flag())
			return;

		setThread_flag(true);
		pageNum = 0;
		isMore = true;
		// Old rows are dropped before the request, so each refresh rebuilds the list from page 0.
		// The adapter is told at once.
		arrItems.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("page", pageNum);
		params.put("ReasonType", -1);
		con.post(mContext, MyHttpConnection.getNotification, params, httpHandler);
		showWaitingView();
	}

	private void GetMoreData() {
		if (getThread_flag() || !isMore)
			return;

		setThread_flag(true);
		// The page number advances before the post, so the reply is handled as that page and never
		// as page 0.
		pageNum++;
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("page", pageNum);
		params.put("ReasonType", -1);
		con.post(mContext, MyHttpConnection.getNotification, params, httpHandler);
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
			case MyHttpConnection.getNotification:
				JSONArray jsArr = jsContentObj.getJSONArray("list");
				for (int i = 0; i < jsArr.size(); i++) {
					TongzhiInfo tmp = new TongzhiInfo((JSONObject) jsArr.get(i));
					// Records whose TongzhiInfo reports isOk false are dropped, but they still
					// count toward the page size checked below.
					if (tmp.isOk)
						arrItems.add(tmp);
				}
				// The raw reply size decides paging: 10 or more records mean more may follow,
				// while 7 records mark the last page.
				isMore = jsArr.size() >= 10;
				setAdapter();
				Utils.postRefreshComplete(lvList);

				// The empty view shows only when the first page brings no records at all; any page
				// with records hides it.
				if (pageNum == 0 && jsArr.size() == 0) {
					llEmpty.setVisibility(View.VISIBLE);
				} else
					llEmpty.setVisibility(View.GONE);

				// The balance is taken only from the first page's reply, from its Fenxiangbi
				// field, and shown after a ￥ sign.
				if (pageNum == 0) {
					tvFenxiangbi.setText("￥" + jsContentObj.getString("Fenxiangbi"));
				}

				break;
			default:
				break;
		}
	}

	/**
	 * The adapter is created on the first reply but attached to the list 100 ms later through a
	 * Handler on this thread. Every later reply only notifies it that arrItems changed.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					actualListView.setAdapter(adapter);
				}
			}, 100);
		} else
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivTixian:
				Intent it = new Intent(mContext, TixianActivity.class);
				startActivity(it);
				break;
			case R.id.ivTopBack:
				finish();
				break;
			default:
				break;
		}
	}

	private class ListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position; getView reads rows from arrItems by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and their views cached in a ViewHolder tag, and recycled
			// rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_tongzhi, null);
				holder = new ViewHolder();
				holder.tvOrderNo = (TextView) convertView.findViewById(R.id.tvOrderNo);
				holder.tvOrderSource = (TextView) convertView.findViewById(R.id.tvOrderSource);
				holder.tvJifen = (TextView) convertView.findViewById(R.id.tvJifen);
				holder.tvOrderUser = (TextView) convertView.findViewById(R.id.tvOrderUser);
				holder.tvOrderTime = (TextView) convertView.findViewById(R.id.tvOrderTime);

				holder.tvPhoneTitle = (TextView) convertView.findViewById(R.id.tvPhoneTitle);
				holder.llPhone = (LinearLayout) convertView.findViewById(R.id.llPhone);
				holder.tvOrderUser1 = (TextView) convertView.findViewById(R.id.tvOrderUser1);
				holder.llOrder = (LinearLayout) convertView.findViewById(R.id.llOrder);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			TongzhiInfo info = arrItems.get(position);
			holder.tvOrderNo.setText(info.OrderNum);

			holder.tvOrderSource.setText(info.ReasonStr);

			// Values above 0 get a "+" prefix, so "5" shows as "+5"; a debit already carries its "-".
			holder.tvJifen.setText((Utils.getFloatFromString(info.Fenxiangbi) > 0f ? "+" : "")
					+ info.Fenxiangbi);
			// Reason "2" shows SuppMobile here and any other reason shows FriendMobile, both
			// passed through Utils.getEncriptPhone.
			holder.tvOrderUser.setText(Utils
					.getEncriptPhone("2".equals(info.Reason) ? info.SuppMobile : info.FriendMobile));
			holder.tvOrderTime.setText(Utils.TimeStampDate(info.RecTime, "yyyy年MM月dd日 HH点mm分"));


			holder.tvOrderUser1.setText(Utils.getEncriptPhone(info.FriendMobile));
			// Reason decides which detail block shows. "2" sets the merchant title and shows
			// llOrder, "1" sets the user title and shows llPhone, and any other value hides both.
			// Each branch sets the visibility of both blocks, which matters because rows are
			// recycled.
			if ("2".equals(info.Reason)) {
				holder.tvPhoneTitle.setText("推荐商家：");
				holder.llPhone.setVisibility(View.GONE);
				holder.llOrder.setVisibility(View.VISIBLE);
			} else if ("1".equals(info.Reason)) {
				holder.llOrder.setVisibility(View.GONE);
				holder.tvPhoneTitle.setText("用户：");
				holder.llPhone.setVisibility(View.VISIBLE);
				holder.llOrder.setVisibility(View.GONE);
			} else {
				holder.llOrder.setVisibility(View.GONE);
				holder.llPhone.setVisibility(View.GONE);
				holder.llOrder.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Caches the views of one row so that getView skips repeated findViewById calls on recycled
	 * rows.
	 */
	class ViewHolder {
		LinearLayout llOrder;
		TextView tvOrderNo, tvOrderSource, tvJifen, tvOrderUser, tvOrderTime, tvPhoneTitle,
				tvOrderUser1;
		LinearLayout llPhone;
	}
}
