/*
 * Shows the user's points balance above a paged, pull-to-refresh history of point records. Every
 * resume and every pull calls RefreshData, which empties the list and asks for page 0. Scrolling
 * near the end calls GetMoreData for the next page. Both send ReasonType 0 and set the shared
 * thread flag, so only one request is out at a time. HandlerCallBack appends usable records,
 * decides from the page size whether more remain, and on page 0 also writes the balance. The
 * adapter binds each record into a shared notification row layout and hides the parts this screen
 * does not use.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.star.zhenhuisuan.user.data.XiaoxiInfo;

import java.util.ArrayList;

/**
 * Points screen. It shows the balance and a paged history from getJifenNotification, always sent with
 * ReasonType 0.
 */
public class JifenActivity extends BaseActivity implements View.OnClickListener{
	
	ListView actualListView;
	PullToRefreshListView lvList;
	LinearLayout llEmpty;
	/**
	 * Holds the balance text; it is written only from a page-0 response.
	 */
	TextView tvFenxiangbi;
	
	/**
	 * Starts at 1, but RefreshData sets it to 0 before the first request. The first page is
	 * therefore page 0, and GetMoreData then asks for 1, 2 and so on.
	 */
	int pageNum = 1;
	/**
	 * Set from each response: true after a page of at least 10 entries, false otherwise. While it
	 * is false the scroll listener asks for nothing more.
	 */
	boolean isMore = true;	
	
	ListAdapter adapter = null; 
	ArrayList<XiaoxiInfo> arrItems = new ArrayList<XiaoxiInfo>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jifen);
        initView();
    }

    private void initView() {    	
    	((TextView)findViewById(R.id.tvTopTitle)).setText("当前积分");
		
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.ivTixian).setOnClickListener(this);
		
		llEmpty = (LinearLayout)findViewById(R.id.llEmpty);
		((TextView)findViewById(R.id.tvEmpty)).setText("您还没有消息哦~");
		
		tvFenxiangbi = (TextView)findViewById(R.id.tvFenxiangbi);
		
		lvList  = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		initListViewListener();
    }
        
    void initListViewListener()
    {
    	lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
 			@Override
 			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
 				// A pull during a running request only closes the indicator; the request already
 				// out will refill the list.
 				if(getThread_flag()){
 					Utils.postRefreshComplete(lvList);
		        } else {
		        	RefreshData();
		        }
 			}
		});

    	lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page when close to the end of the list
				if(totalItemCount > 0 && firstVisibleItem+visibleItemCount+3 > totalItemCount) {
 	   	   			// Example: 12 rows above, 6 visible and 20 in total gives 12+6+3 = 21 > 20, so
 	   	   			// the next page is requested once. The flag blocks repeats until the request
 	   	   			// completes.
 	   	   			if(isMore && !getThread_flag()){
 	   	   				GetMoreData();
 	   	   			}
				}
			}
		});
    }
    
    
	@Override
	public void onResume() {		
		super.onResume();
		
		// Reloads on every resume, so the balance and the list are fetched again after
		// returning from SendJifenActivity.
		RefreshData();
	}
	
	private void RefreshData() {
		if(!getThread_flag())
        {
			setThread_flag(true);
			
			// Emptied before page 0 is requested, so the response starts a fresh list instead of
			// adding to old rows. The adapter is told at once.
			arrItems.clear();
			if(adapter != null) adapter.notifyDataSetChanged();
			// Set after the clear and before the post, so the response is handled as page 0, which
			// also updates the balance.
			pageNum = 0;
    		
    		MyHttpConnection con = new MyHttpConnection();
    		RequestParams params = new RequestParams();
    		
    		params.put("UserId", myglobal.user.UserId);
    		params.put("Token", myglobal.user.Token);
    		params.put("page", pageNum);
    		params.put("ReasonType", 0);
  			
    		con.post(mContext, MyHttpConnection.getJifenNotification, params, httpHandler);
    		
    		// The waiting view is shown only for a full reload; later pages load behind the list
    		// without it.
    		showWaitingView();        
        }
	}
	
	private void GetMoreData() {
		if(isMore && !getThread_flag())
        {
			setThread_flag(true);
			// Raised before posting, so the request and its response both use the new page number.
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
	public  void HandlerCallBack(int type, JSONObject jsContentObj) {
    	JSONArray jsArr;
    	XiaoxiInfo tmpInfo;
    	
    	switch (type) {
	    	case MyHttpConnection.getJifenNotification:
	    	{
	    		jsArr = jsContentObj.getJSONArray("list");
	        	for(int i=0; i<jsArr.size();i++)
	        	{
	        		tmpInfo = new XiaoxiInfo((JSONObject)jsArr.get(i));
	        		// Records that XiaoxiInfo marks as not ok are skipped, yet they still count
	        		// toward the page size tested next.
	        		if(tmpInfo.isOk)
	        			arrItems.add(tmpInfo);	        		
	        	}
	        	
	        	// Ten or more entries means a further page may exist. For example, 10 gives true
	        	// and 4 gives false.
	        	isMore = (jsArr.size() >= 10) ? true: false;	        
	        	
	        	setAdapter();
	        	
	        	Utils.postRefreshComplete(lvList);
	        	
	        	if(pageNum == 0)
	        	{
	        		// Only the first page updates the balance, so later pages never overwrite it.
	        		// The value is shown after a "￥" prefix exactly as the response gives it.
	        		tvFenxiangbi.setText("￥" + jsContentObj.getString("Jifen"));
	        	}
	        	
	        	// The empty notice needs both page 0 and no entries; an empty later page only
	        	// stops paging.
	        	if(pageNum == 0 && jsArr.size() == 0)
		    		llEmpty.setVisibility(View.VISIBLE);
		    	else
		    		llEmpty.setVisibility(View.GONE);
	    		    		
	    	}
	    	break;
	    	
	    	default:
	    	break;
    	}
	}
	
	private void setAdapter() {
		if(adapter == null)
		{
		   adapter = new ListAdapter();
		   actualListView.setAdapter(adapter);  
		} else {
		   adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
    	
		case R.id.ivTixian:
		{
			Intent it = new Intent(mContext, SendJifenActivity.class);
	      	startActivity(it);
		}
		break;
     
		default:
	    	break;

    }
	}	
	
	private class ListAdapter extends BaseAdapter {
    	LayoutInflater mInflater;

    	public ListAdapter(){
    		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

        public int getCount() {
            return arrItems.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // The row layout holds more parts than a point record fills. Each bind therefore sets
            // or hides every part it touches, so a recycled row carries nothing over.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_tongzhi, null);
                
                holder = new ViewHolder();
                holder.tvOrderNo = (TextView) convertView.findViewById(R.id.tvOrderNo);
                holder.tvOrderSource = (TextView) convertView.findViewById(R.id.tvOrderSource);  
                holder.tvJifenTitle = (TextView) convertView.findViewById(R.id.tvJifenTitle);
                holder.tvJifen = (TextView) convertView.findViewById(R.id.tvJifen);
                holder.tvOrderUser = (TextView) convertView.findViewById(R.id.tvOrderUser);                
                holder.tvTimeTitle = (TextView) convertView.findViewById(R.id.tvTimeTitle);   
                holder.tvOrderTime = (TextView) convertView.findViewById(R.id.tvOrderTime);                
                holder.tvPhoneTitle = (TextView) convertView.findViewById(R.id.tvPhoneTitle);
                holder.llPhone = (LinearLayout) convertView.findViewById(R.id.llPhone);
                holder.tvOrderUser1 = (TextView) convertView.findViewById(R.id.tvOrderUser1);
                holder.llTime = (LinearLayout) convertView.findViewById(R.id.llTime);
                holder.llOrder = (LinearLayout) convertView.findViewById(R.id.llOrder);
            
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            XiaoxiInfo infoItem = arrItems.get(position);           
            
            // The order block is hidden and both title labels are rewritten on every bind, to fit
            // point records into this row layout.
            holder.llOrder.setVisibility(View.GONE);
            holder.tvJifenTitle.setText("积分：");
            holder.tvPhoneTitle.setText("状态：");
            
            holder.tvOrderNo.setText(infoItem.OrderNum);
            holder.tvOrderSource.setText(infoItem.ReasonStr);
            
            // A positive value gets "+" put in front, for example "5" becomes "+5"; a debit
            // already carries its "-".
            holder.tvJifen.setText((Utils.getFloatFromString(infoItem.Jifen)>0? "+":"")+infoItem.Jifen);
            
            // Cleared and the phone line hidden, so a recycled row never shows text from an
            // earlier binding.
            holder.tvOrderUser.setText("");
            holder.llPhone.setVisibility(View.GONE);
            holder.tvTimeTitle.setText("记录时间：");
            // RecTime is formatted by Utils.TimeStampDate with the pattern "yyyy-MM-dd HH:mm", to
            // the minute.
            holder.tvOrderTime.setText(Utils.TimeStampDate(infoItem.RecTime, "yyyy-MM-dd HH:mm"));
 
            return convertView;
       }
     }
	
   class ViewHolder {
	   TextView tvOrderNo, tvOrderSource, 
	   		tvJifenTitle, tvJifen, tvOrderUser, tvTimeTitle, tvOrderTime, tvPhoneTitle, tvOrderUser1; 
	   LinearLayout llPhone, llTime, llOrder;
   }

}
