/*
 * Shows the user's messages in a pull-to-refresh ListView filled page by page from the
 * getJifenNotification request. RefreshData restarts at page 0 and GetMoreData asks for the next
 * page, each sending the user's id, token, page and ReasonType 0. Both are gated by the base
 * class's thread flag, so no new request starts while it is set. HandlerCallBack appends each
 * accepted entry to arrItems, works out whether more pages remain, and refreshes the adapter and
 * the empty view. ListAdapter draws a title, content and date for each entry.
 */
package com.star.zhenhuisuan.user.main;

import android.content.Context;
import android.os.Bundle;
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
import com.star.zhenhuisuan.user.data.XiaoxiInfo;

import java.util.ArrayList;

/**
 * 消息中的消息
 */
public class XiaoxiFragment extends BaseFragment {
	
	ListView actualListView;
	PullToRefreshListView lvList;
	LinearLayout llEmpty;
	
		private int page_index;
		/**
		 * Page last requested: RefreshData sets it to 0 before its request, and GetMoreData adds 1
		 * before each of its own.
		 */
		int pageNum = 1; 
		/**
		 * Turns false when a reply holds fewer than 10 entries, which stops load-more until the
		 * next refresh.
		 */
		boolean isMore=true;
		ListAdapter adapter=null;
		/**
		 * Backing list for the adapter: refresh clears it and each reply appends to it.
		 */
		ArrayList<XiaoxiInfo> arrItems = new ArrayList<XiaoxiInfo>();
		
	    public static final String ARG_POSITION = "position";
		 
	    /**
	     * 生成fragment实例
	     * @return  fragment实体
	     */
	    public static XiaoxiFragment newInstance(int position) {
	    	// The position is kept in the arguments bundle and read back into page_index in
	    	// onCreate.
	    	XiaoxiFragment f = new XiaoxiFragment();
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
	    	View view = inflater.inflate(R.layout.fragment_xiaoxi, container, false);
	    	llEmpty=(LinearLayout)view.findViewById(R.id.llEmpty);
	        TextView tvEmpty=(TextView)view.findViewById(R.id.tvEmpty);
	    	tvEmpty.setText("您还没有消息哦~");
	    	lvList=(PullToRefreshListView)view.findViewById(R.id.lvList);
	    	actualListView=lvList.getRefreshableView();
			lvList.setScrollingWhileRefreshingEnabled(true);
			initListViewListener();
			fl.addView(view);

	        return fl;
	    }
		
		void initListViewListener(){
			
			// A pull while a request is flagged only ends the refresh animation; otherwise the
			// list reloads from page 0.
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
						// Fires when fewer than 3 rows lie below the visible ones. With first 0,
						// visible 8 and total 10, 0+8+3=11 > 10, so the next page loads.
						if (firstVisibleItem + visibleItemCount + 3 > totalItemCount&&isMore&&!getThread_flag())
							GetMoreData();
					}
				}
			});
			
		}
		
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	// Loads only while the list is empty, so returning to the fragment keeps fetched rows.
	    	if(arrItems==null||arrItems.size()<1)
	    	{
	    		arrItems=new ArrayList<XiaoxiInfo>();
	    		RefreshData();
	    	}
		}

		// 刷新首页
		private  void RefreshData() {
              if(!getThread_flag())
              {
            	// The flag is set first, so pulls or scrolls during this request cannot start
            	// another one.
            	setThread_flag(true);
              	arrItems.clear();
              	if(adapter!=null) adapter.notifyDataSetChanged();
              	
            	// The reset sits inside this method before the params are built, so every refresh
            	// request asks for page 0.
            	pageNum =0; 
              	MyHttpConnection con = new MyHttpConnection();
          		RequestParams params = new RequestParams();
          		params.put("UserId", myglobal.user.UserId);
          		params.put("Token", myglobal.user.Token);
          		params.put("page", pageNum);
          		params.put("ReasonType",0);
				con.post(mContext, MyHttpConnection.getJifenNotification, params, httpHandler);
          		
          		showWaitingView();
              }
			
		}
		
		// 加载更多
		private void GetMoreData() {
			
			if(isMore&&!getThread_flag())
			{
				setThread_flag(true);
				// pageNum rises before posting, so the page sent matches the counter the reply
				// handler later checks.
				pageNum++;
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("UserId", myglobal.user.UserId);
				params.put("Token", myglobal.user.Token);
				params.put("page", pageNum);
				params.put("ReasonType", 0);
				con.post(mContext, MyHttpConnection.getJifenNotification, params, httpHandler);
			}
			
		}
		

		@Override
		public void HandlerCallBack(int type, JSONObject jsContentObj) {
			switch (type) {

			case MyHttpConnection.getJifenNotification:
				// Entries whose parsed isOk is false are dropped, while isMore below counts every
				// raw entry.
				JSONArray jsArr=jsContentObj.getJSONArray("list");
				for(int i=0; i< jsArr.size(); i++)
				{
					XiaoxiInfo tmp=new XiaoxiInfo((JSONObject)jsArr.get(i));
					if(tmp.isOk) arrItems.add(tmp);
				}
				// Fewer than 10 raw entries marks the last page, e.g. 4 entries set isMore to
				// false.
				isMore = jsArr.size() >= 10;

              	setAdapter();

				Utils.postRefreshComplete(lvList);
				// The empty view shows only for a page-0 reply with no entries; any other reply
				// hides it.
				if(pageNum==0&&jsArr.size()==0)
				{
					llEmpty.setVisibility(View.VISIBLE);
				}else llEmpty.setVisibility(View.GONE);
				break;

			}
		}
		
		//设置列表
		private void setAdapter() {
			// The first reply creates and attaches the adapter at once; later replies only notify
			// it of the changed arrItems.
			if(adapter==null)
			{
				adapter = new ListAdapter();
				actualListView.setAdapter(adapter);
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

			/**
			 * No item object is exposed; getView reads arrItems by position directly.
			 */
			public Object getItem(int position) {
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

					convertView = mInflater.inflate(R.layout.list_item_xiaoxi,
							null);
					holder = new ViewHolder();

					holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
					holder.tvCont = (TextView) convertView.findViewById(R.id.tvCont);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				XiaoxiInfo info = arrItems.get(position);

				holder.tvTitle.setText(info.ReasonStr);
				holder.tvCont.setText(info.Content);
				// The date text comes from Utils.getCustomFormatDate applied to RecTime.
				holder.tvDate.setText(Utils.getCustomFormatDate(info.RecTime));

				return convertView;
			}

		}

		/**
		 * Holds one row's three text views, so findViewById runs only when the row is first
		 * inflated.
		 */
		class ViewHolder {

			TextView tvTitle;
			TextView tvDate;
			TextView tvCont;
			
		}
	

	}
