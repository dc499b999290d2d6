/*
 * Shows a paged list of shops from the supplier-list request, ordered by the shop kind passed in
 * the fragment arguments, with pull-to-refresh and load-more on scroll. RefreshData and
 * GetMoreData build the same request and differ only in the page number. Both set the shared busy
 * flag first, and each listener checks that flag before starting another request. HandlerCallBack
 * appends parsed shops to arrItems, which the inner adapter reads directly, then updates isMore
 * and the empty view. onResume starts the first load whenever the list is empty.
 */
package com.star.zhenhuisuan.user.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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
import com.star.zhenhuisuan.user.common.BaseFragment;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.ShopInfo;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;

import java.util.ArrayList;

public class ShopListByKindFragment extends BaseFragment {
	public static final String ARG_POSITION = "position";
	public static final String ARG_SHOP_KIND = "shopkind";
	LinearLayout llEmpty;
	PullToRefreshListView lvList;
	// 业务控制用
	int pageNum = 0;			// 页码
	/**
	 * Set from each reply: a short page clears it, which stops scroll-triggered loading until a
	 * later reply sets it again.
	 */
	boolean isMore = true;		// 是否还有更多
	// 列表图
	ListAdapter adapter = null;
	ListView actualListView;
	/**
	 * Backing list for the adapter and the click listener; a refresh clears it and each reply
	 * appends to it.
	 */
	ArrayList<ShopInfo> arrItems = new ArrayList<ShopInfo>();
	
	private int page_index;
	private int shopKind = ShopListByKindActivity.MINGDIAN;

	/**
	 * The arguments go through a Bundle so they survive the system recreating the fragment;
	 * onCreate reads them back.
	 */
	public static ShopListByKindFragment newInstance(int position, int shopKind) {
		ShopListByKindFragment f = new ShopListByKindFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_SHOP_KIND, shopKind);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page_index = getArguments().getInt(ARG_POSITION);
		// XINDIAN sorts requests by RecTime and any other value by FameNum. A missing argument
		// reads as 0, so it sorts by fame.
		shopKind = getArguments().getInt(ARG_SHOP_KIND);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is wrapped in a FrameLayout that fills its parent, and that wrapper
		// is the view the fragment returns.
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		//	拥有该Fragment的Activity
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		View view = inflater.inflate(R.layout.fragment_shop_list, container, false);
		llEmpty = (LinearLayout) view.findViewById(R.id.llEmpty);
		TextView tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
		tvEmpty.setText("暂无此类商家，去瞅瞅别的吧");
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		// Lets the user keep scrolling while a refresh is running.
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		initListViewListener();
		fl.addView(view);
		return fl;
	}
    void initListViewListener() {
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// When a request is already running, the pull is closed at once instead of
            	// starting a second request.
            	if (getThread_flag()) {
            		Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
            }
        });
        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//判断是否滚动到底部
				if (totalItemCount > 0) {
					// Fires once the last visible row is within three rows of the end: with first
					// 10, 8 visible and 20 in total, 10 + 8 + 3 = 21 > 20 loads more. onScroll
					// runs repeatedly, so the isMore and busy checks keep this to one request at a
					// time.
					if ((firstVisibleItem + visibleItemCount + 3) > totalItemCount) {
						if (isMore && !getThread_flag()) {
							GetMoreData();
						}
					}
				}
			}
		});
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Adapter position 0 maps to no shop, so position 1 is arrItems[0]; the bounds
				// check ignores any position outside the list.
				int i = pos - 1;
				if (i >= 0 && i < arrItems.size()) {
					Intent it = new Intent(mContext, ShopDetailActivity.class);
					it.putExtra("SHOP_IDX", arrItems.get(i).SuppId);
					startActivity(it);
				}
			}
		});
    }
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is listed, so coming back to the fragment keeps the rows it
		// already has.
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<ShopInfo>();
			RefreshData();
		}
	}
	/**
	 * 获取更多
	 */
	private void GetMoreData() {
		if (!getThread_flag()) {
			if (isMore) {
				setThread_flag(true);
				// Incremented before sending, so the first load-more after a refresh asks for page
				// 1.
				pageNum++;
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("orderFld", shopKind == ShopListByKindActivity.XINDIAN ? "RecTime" : "FameNum");
				params.put("CityId", Utils.getCityIdx(mContext));
				params.put("CityName", Utils.getCityName(mContext));
		        params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
		        params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
		        params.put("page", pageNum);
				con.post(mContext, MyHttpConnection.getSupplierList, params, httpHandler);
			}
		}
	}
	/**
	 * 刷新
	 */
	private void RefreshData() {
		if (!getThread_flag()) {
			setThread_flag(true);
			pageNum = 0;
			// The list is emptied and the adapter notified before the reply arrives, so old rows
			// are not mixed with the new first page.
			arrItems.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("orderFld", shopKind == ShopListByKindActivity.XINDIAN ? "RecTime" : "FameNum");
			params.put("CityId", Utils.getCityIdx(mContext));
			params.put("CityName", Utils.getCityName(mContext));
	        params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
	        params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
	        params.put("page", pageNum);
			con.post(mContext, MyHttpConnection.getSupplierList, params, httpHandler);
			if (pageNum == 0) {
				showWaitingView();
			}
		}
	}
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
			case MyHttpConnection.getSupplierList:
				JSONArray jsArr = jsContentObj.getJSONArray("list");
				for (int i = 0; i < jsArr.size(); i++) {
					ShopInfo tmp = new ShopInfo((JSONObject)jsArr.get(i));
					if (tmp.isOk) {
						arrItems.add(tmp);
					}
				}
				// Uses the raw entry count, including entries whose isOk is false: 10 or more
				// means another page may exist, while 7 entries stop load-more.
				isMore = jsArr.size() >= 10;
				setAdapter();
				Utils.postRefreshComplete(lvList);
				// The empty view appears only when the first page came back with no entries; a
				// short later page leaves the list visible.
				if (pageNum == 0 && jsArr.size() == 0) {
					llEmpty.setVisibility(View.VISIBLE);
				} else {
					llEmpty.setVisibility(View.GONE);
				}
				break;
			default: break;
		}
	}
	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter();
			// The first reply creates the adapter and attaches it 100 ms later through a Handler;
			// later replies only notify it, since it reads arrItems directly.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					actualListView.setAdapter(adapter);
				}
			}, 100L);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
        public ListAdapter(){
            mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Rows are recycled: a new row is inflated and its views looked up once, then the
            // ViewHolder kept in the tag is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_shop, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.ivMark = (ImageView) convertView.findViewById(R.id.ivMark);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.ivStar = (ImageView) convertView.findViewById(R.id.ivStar);
                holder.tvDist = (TextView) convertView.findViewById(R.id.tvDist);
                holder.tvPirce = (TextView) convertView.findViewById(R.id.tvPirce);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            ShopInfo info = arrItems.get(position);
            // The image URL asks for a crop of 140 by 100 dp converted to pixels; where 1 dp is 3
            // px that is 420 by 300.
            showImageByLoader(
            	MyHttpConnection.getCropeImgUrl(info.ShopImage, Utils.convertDipToPixels(mContext, 1F) * 140, Utils.convertDipToPixels(mContext, 1F) * 100),
            	holder.ivImage, options, 1);
            holder.tvName.setText(info.Lianxiren + "(" + info.SuppName + ")");
            holder.tvDist.setText("<" + info.Distance + "km");
            holder.tvPirce.setText("人均 ￥" + info.Renjun + "元");
            // The mark string is parsed as a float, rounded and clamped to 0 to 5 before indexing
            // star_list: "4.6" gives 5 and "-1" gives 0.
            int star = Math.round(Utils.getFloatFromString(info.EvalMark));
            if (star > 5) star = 5;
            if (star < 0) star = 0;
            holder.ivStar.setImageResource(ShopInfo.star_list[star]);
			// ShopType 1 shows the new-shop badge, 2 the famous-shop badge, and any other value,
			// null included, hides it; hiding matters for recycled rows that showed a badge
			// before.
			if ("1".equals(info.ShopType)) {
				holder.ivMark.setImageResource(R.drawable.new_shop2);
				holder.ivMark.setVisibility(View.VISIBLE);
			} else if ("2".equals(info.ShopType)) {
				holder.ivMark.setImageResource(R.drawable.famous_shop2);
				holder.ivMark.setVisibility(View.VISIBLE);
			} else {
				holder.ivMark.setVisibility(View.GONE);
			}
            return convertView;
        }
    }
    /**
     * Holds one row's views so that recycled rows skip the findViewById lookups.
     */
    class ViewHolder{
        ImageView ivImage;	//图片
        ImageView ivMark;	//标志
        TextView tvName;	//店名
        ImageView ivStar;	//星级
        TextView tvDist;	//距离
        TextView tvPirce;	//人均
    }
}
