/*
 * Shows the user's notifications in a pull-to-refresh ListView that loads pages from the server.
 * RefreshData and GetMoreData both post a getNotification request with the user's id, token, page
 * number and ReasonType 0. The base class's thread flag keeps a second request from starting while
 * one is marked in progress. Replies reach HandlerCallBack, which appends parsed entries to
 * arrItems, decides whether more pages exist, and updates the adapter and the empty-state view.
 * ListAdapter draws each entry from arrItems and picks which blocks to show by the entry's Reason.
 */
package com.star.zhenhuisuan.user.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseFragment;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.TongzhiInfo;

import java.util.ArrayList;

/**
 * 消息中的通知
 */
public class TongzhiFragment extends BaseFragment {
	
	ListView actualListView;
	PullToRefreshListView lvList;
	LinearLayout llEmpty;
	
		private int page_index;
		/**
		 * Page last requested: refresh resets it to 0, and each load-more adds 1 before posting.
		 */
		int pageNum = 0; 
		/**
		 * Turns false once a reply holds fewer than 10 entries, which stops load-more until a
		 * refresh sets it true again.
		 */
		boolean isMore=true;
		ListAdapter adapter=null;
		/**
		 * Backing list for the adapter: refresh clears it and each reply appends to it.
		 */
		ArrayList<TongzhiInfo> arrItems = new ArrayList<TongzhiInfo>();
		
	    public static final String ARG_POSITION = "position";
		 
	    /**
	     * 生成fragment实例
	     * @return  fragment实体
	     */
	    public static TongzhiFragment newInstance(int position) {
	    	// The position goes into the arguments bundle, which the framework keeps across
	    	// recreation; onCreate reads it back.
	    	TongzhiFragment f = new TongzhiFragment();
	        Bundle b = new Bundle();
	        b.putInt(ARG_POSITION, position);
	 
	        f.setArguments(b);
	 
	        return f;
	    }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			page_index = getArguments().getInt(ARG_POSITION);
		}

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	// The inflated layout is wrapped in a FrameLayout that fills its parent, and the list
	    	// listeners are attached before the view is returned.
	    	LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    	FrameLayout fl = new FrameLayout(getActivity());
	    	fl.setLayoutParams(params);
	    	View view = inflater.inflate(R.layout.fragment_tongzhi, container, false);
	    	llEmpty=(LinearLayout)view.findViewById(R.id.llEmpty);
	        TextView tvEmpty=(TextView)view.findViewById(R.id.tvEmpty);
	    	tvEmpty.setText("您还没有通知哦~");
	    	lvList=(PullToRefreshListView)view.findViewById(R.id.lvList);
	    	actualListView=lvList.getRefreshableView();
			lvList.setScrollingWhileRefreshingEnabled(true);
			initListViewListener();
			fl.addView(view);

	        return fl;
	    }
		
		void initListViewListener(){
			
			// A pull while a request is flagged only ends the refresh animation; otherwise it
			// reloads from page 0.
			lvList.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// 下啦刷新
					if(getThread_flag())
					{
						Utils.postRefreshComplete(lvList);
					}else RefreshData();

				}
			});
			
			lvList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// 判断第一个可见条目索引值 + 可见条目总数 > 数据集合长度
					// 则加载下一页数据
					if (totalItemCount > 0) {
						// Fires when fewer than 3 rows lie below the visible ones. With first 5,
						// visible 4 and total 11, 5+4+3=12 > 11, so it loads. isMore and the flag
						// stop repeat calls on every scroll event.
						if (firstVisibleItem + visibleItemCount + 3 > totalItemCount&&isMore&&!getThread_flag())
							GetMoreData();
					}
				}
			});
			
		}
		
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	// Loads only when nothing is held, so coming back to the fragment keeps the rows
	    	// already fetched.
	    	if(arrItems==null||arrItems.size()<1)
	    	{
	    		arrItems=new ArrayList<TongzhiInfo>();
	    		
	    		RefreshData();
	    	}
		}

		// 刷新首页
		private  void RefreshData() {
              if(!getThread_flag())
              {
            	// The flag is set first, so pull or scroll events during this request cannot start
            	// another one.
            	setThread_flag(true);
            	pageNum = 0;  
              	isMore=true;
              	// Clearing and notifying here empties the visible list at once instead of leaving
              	// old rows until the reply.
              	arrItems.clear();
              	if(adapter!=null) adapter.notifyDataSetChanged();
              	MyHttpConnection con = new MyHttpConnection();
          		RequestParams params = new RequestParams();
          		params.put("UserId", myglobal.user.UserId);
          		params.put("Token", myglobal.user.Token);
          		params.put("page", pageNum);
          		params.put("ReasonType", 0);
				con.post(mContext, MyHttpConnection.getNotification, params, httpHandler);
          		
          		showWaitingView();
          		// Turns the message badge flag off and sends a local BROAD_COMPLETE_ORDER
          		// broadcast to receivers in this process.
          		Utils.setIsXiaoxiBadge(mContext, false);
          		
          		Intent intent = new Intent(Utils.BROAD_COMPLETE_ORDER);
          		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
          		
              }
			
		}
		
		// 加载更多
		private void GetMoreData() {
			
			if(!getThread_flag()&&isMore)
			{
				setThread_flag(true);
				// pageNum rises before posting, so the first load-more after a refresh asks for
				// page 1.
				pageNum++;
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("UserId", myglobal.user.UserId);
				params.put("Token", myglobal.user.Token);
				params.put("page", pageNum);
				params.put("ReasonType", 0);
				con.post(mContext, MyHttpConnection.getNotification, params, httpHandler);
			}
			
		}
		

		@Override
		public void HandlerCallBack(int type, JSONObject jsContentObj) {
			switch (type) {

			case MyHttpConnection.getNotification:
				// Entries whose parsed isOk is false are dropped, but isMore below counts the raw
				// array, so a page of 10 with some rejects still allows another load.
				JSONArray jsArr=jsContentObj.getJSONArray("list");
				for(int i=0; i< jsArr.size(); i++)
				{
					TongzhiInfo tmp=new TongzhiInfo((JSONObject)jsArr.get(i));
					if(tmp.isOk) arrItems.add(tmp);
				}

				// Fewer than 10 raw entries marks the last page, e.g. 7 entries set isMore to
				// false.
				isMore = jsArr.size() >= 10;

              	setAdapter();

				Utils.postRefreshComplete(lvList);

				// The empty view shows only when page 0 comes back with no entries; any other
				// reply hides it.
				if(pageNum==0&&jsArr.size()==0)
				{
					llEmpty.setVisibility(View.VISIBLE);
				}else llEmpty.setVisibility(View.GONE);
				break;

			}
		}
		
		//设置列表
		private void setAdapter() {
			if(adapter==null)
			{
				adapter = new ListAdapter();
				// The adapter is attached through a Handler 100 ms later. Until then adapter is
				// already non-null, so another reply only calls notifyDataSetChanged, and the
				// later attach still reads the current arrItems.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						actualListView.setAdapter(adapter);
					}
				}, 100);
			}
			else {
				adapter.notifyDataSetChanged();
			}
		}
		
		//列表适配器
		private class ListAdapter extends BaseAdapter {

			LayoutInflater mInflater;

			public ListAdapter() {
				// The fragment must be attached here, since getActivity supplies the inflater.
				mInflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
			}

			public int getCount() {
				return arrItems.size();
			}

			public Object getItem(int position) {
				// No item object is exposed; getView reads arrItems by position directly.
				return null;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				ViewHolder holder;
				// A new row is inflated and its views cached in a ViewHolder tag once; recycled
				// rows take the holder back from the tag.
				if (convertView == null) {

					convertView = mInflater.inflate(R.layout.list_item_tongzhi,
							null);
					holder = new ViewHolder();

					holder.tvOrderNo = (TextView) convertView.findViewById(R.id.tvOrderNo);
					holder.tvOrderSource = (TextView) convertView.findViewById(R.id.tvOrderSource);
					holder.tvJifen = (TextView) convertView.findViewById(R.id.tvJifen);
					holder.tvOrderUser = (TextView) convertView.findViewById(R.id.tvOrderUser);
					holder.tvOrderTime = (TextView) convertView.findViewById(R.id.tvOrderTime);
					holder.tvPhoneTitle=(TextView)convertView.findViewById(R.id.tvPhoneTitle);
					holder.llPhone=(LinearLayout)convertView.findViewById(R.id.llPhone);
					holder.tvOrderUser1 = (TextView) convertView.findViewById(R.id.tvOrderUser1);
					
					holder.llOrder=(LinearLayout)convertView.findViewById(R.id.llOrder);


					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				TongzhiInfo info = arrItems.get(position);

				holder.tvOrderNo.setText(info.OrderNum);
				int reason=Utils.getIntFromString(info.Reason);
				if(reason<1) reason=1;
				holder.tvOrderSource.setText(info.ReasonStr);
				// Adds "+" when Fenxiangbi parses above zero, in front of the raw text; a debit
				// already carries its "-". For example, "5" becomes "+5".
				holder.tvJifen.setText((Utils.getFloatFromString(info.Fenxiangbi)>0? "+" : "")+info.Fenxiangbi);
				// For Reason "2" the supplier's mobile is shown, otherwise the friend's, both
				// passed through Utils.getEncriptPhone.
				holder.tvOrderUser.setText(Utils.getEncriptPhone("2".equals(info.Reason)?info.SuppMobile:info.FriendMobile));
				
				// RecTime is formatted by Utils.TimeStampDate with the pattern yyyy年MM月dd日HH点mm分.
				holder.tvOrderTime.setText(Utils.TimeStampDate(info.RecTime,"yyyy年MM月dd日HH点mm分"));
				holder.tvOrderUser1.setText(Utils.getEncriptPhone(info.FriendMobile));
				
				// Reason "2" shows the order block under the merchant title; "1" shows the phone
				// block under the user title; any other value hides both blocks.
				if("2".equals(info.Reason))
				{
					holder.tvPhoneTitle.setText("推荐商家：");
					holder.llPhone.setVisibility(View.GONE);
					holder.llOrder.setVisibility(View.VISIBLE);
				}
				else if("1".equals(info.Reason))
				{
					holder.llOrder.setVisibility(View.GONE);
					holder.tvPhoneTitle.setText("用户：");
					holder.llPhone.setVisibility(View.VISIBLE);
					holder.llOrder.setVisibility(View.GONE);
				}
				else 
				{
					holder.llOrder.setVisibility(View.GONE);
					holder.llPhone.setVisibility(View.GONE);
					holder.llOrder.setVisibility(View.GONE);
				}

				return convertView;
			}

		}

		/**
		 * Holds one row's view references, so findViewById runs only when the row is first
		 * inflated.
		 */
		class ViewHolder {

			TextView tvOrderNo;
			TextView tvOrderSource;
			TextView tvJifen;
			TextView tvOrderUser;
			TextView tvOrderTime;
			TextView tvPhoneTitle;
			LinearLayout llPhone;
			TextView tvOrderUser1;
			LinearLayout llOrder;
		}



	}
