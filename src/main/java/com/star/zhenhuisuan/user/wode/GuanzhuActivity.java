/*
 * Shows the shops the user follows as a paged, pull-to-refresh list. RefreshData starts over at
 * page 0, and GetMoreData asks for the next page when scrolling nears the end. Both send the user
 * id, token and coordinates, and both set the shared thread flag before posting, so only one
 * request is out at a time. Each response lands in HandlerCallBack, which appends usable rows to
 * arrItems, decides from the page size whether more pages exist, and creates or refreshes the
 * adapter. Tapping a row opens that shop's detail screen.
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
import com.star.zhenhuisuan.user.data.ShopInfo;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;

import java.util.ArrayList;

/**
 * List of followed shops. It is paged from getGzSupplierList, sends the user's stored position, and
 * holds 10 rows per full page.
 */
public class GuanzhuActivity extends BaseActivity implements View.OnClickListener{

	PullToRefreshListView lvList;
	ListView actualListView;
	LinearLayout llEmpty;
		
	/**
	 * Page last requested, with 0 as the first page. GetMoreData raises it before each further
	 * request, so HandlerCallBack reads it as the page the current response belongs to.
	 */
	int pageNum = 0;
	/**
	 * Set from each response: true after a page of at least 10 entries, false otherwise. While it
	 * is false the scroll listener requests nothing more until a refresh response sets it again.
	 */
	boolean isMore = true;	
	
	ShopListAdapter adapter = null; 
	/**
	 * The adapter reads size and rows straight from this field, so replacing the list in onResume
	 * is seen by the adapter without rebinding it.
	 */
	ArrayList<ShopInfo> arrItems = new ArrayList<ShopInfo>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guanzhu);
        initView();
    }

    private void initView() {    	
    	((TextView)findViewById(R.id.tvTopTitle)).setText("关注商家");
		
		findViewById(R.id.ivTopBack).setOnClickListener(this);		
		
		llEmpty = (LinearLayout)findViewById(R.id.llEmpty);
		((TextView)findViewById(R.id.tvEmpty)).setText("暂无此类商家，去瞅瞅别的吧");
		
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
 				// While a request is running, a pull only closes the indicator instead of starting
 				// a second request.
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
 	   	   			// Example: 5 rows above the screen, 8 visible and 15 in total gives 5+8+3 = 16
 	   	   			// > 15, so a page is requested. isMore and the flag stop repeat calls while
 	   	   			// the list keeps scrolling.
 	   	   			if(isMore && !getThread_flag()){
 	   	   				GetMoreData();
 	   	   			}
				}
			}
		});
    	
    	lvList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

		    @Override
		    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		    	// position 0 is the pull-to-refresh header
		    	int index = pos - 1;		    	
		    	// Taps on positions outside the loaded rows are ignored.
		    	if(index >= 0 && index < arrItems.size())
		    	{
		    		Intent it = new Intent(mContext, ShopDetailActivity.class);    		
		       		it.putExtra("SHOP_IDX", arrItems.get(index).SuppId);
		       		startActivity(it);
		    	}	        
		    }
		});
    }
        
	@Override
	protected void onResume() {		
		super.onResume();
		
		// Loads only when nothing is shown yet, so returning from a shop detail keeps the pages
		// already loaded.
		if(arrItems == null || arrItems.size() < 1)
		{
			arrItems = new ArrayList<ShopInfo>();
			RefreshData();
		}
	}
	
	private void RefreshData() {
		if(!getThread_flag())
        {
			setThread_flag(true);
			// A refresh always restarts at page 0, whatever was loaded before.
			pageNum = 0;
    		// Cleared before posting, so the page-0 response replaces the list instead of adding
    		// to it. The adapter is told at once.
    		arrItems.clear();
    		if(adapter != null) adapter.notifyDataSetChanged();
    		
    		MyHttpConnection con = new MyHttpConnection();
    		RequestParams params = new RequestParams();
    		
    		params.put("UserId", myglobal.user.UserId);
    		params.put("Token", myglobal.user.Token);
    		// Coordinates are read through Utils.getUserLon and getUserLat and sent with every
    		// page, so all pages use the same values as long as those do not change.
    		params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
    		params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
    		params.put("page", pageNum);

    		con.post(mContext, MyHttpConnection.getGzSupplierList, params, httpHandler);
    		
    		if(pageNum == 0){
        		showWaitingView();
        	}
        }
	}
	
	private void GetMoreData() {
		if(!getThread_flag() && isMore)
        {
			setThread_flag(true);
			// Raised before posting, so the second page is page 1. The flag set just above keeps a
			// second scroll event from skipping a page.
			pageNum++;
    		
    		MyHttpConnection con = new MyHttpConnection();
    		RequestParams params = new RequestParams();
    		
    		params.put("UserId", myglobal.user.UserId);
    		params.put("Token", myglobal.user.Token);
    		params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
    		params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
    		params.put("page", pageNum);
    		
    		con.post(mContext, MyHttpConnection.getGzSupplierList, params, httpHandler);
        } 
	}

	
	@Override
	public  void HandlerCallBack(int type, JSONObject jsContentObj) {
    	JSONArray jsArr;
    	ShopInfo tmpInfo;
    	
    	switch (type) {
	    	case MyHttpConnection.getGzSupplierList:
	    	{	// 我的关注列表
	    		jsArr = jsContentObj.getJSONArray("list");
	    		
	        	for(int i=0; i<jsArr.size();i++)
	        	{
	        		tmpInfo = new ShopInfo((JSONObject)jsArr.get(i));
	        		// Entries that ShopInfo marks as not ok are dropped, but they still count
	        		// toward the page size tested below.
	        		if(tmpInfo.isOk)
	        			arrItems.add(tmpInfo);	        		
	        	}
	        	
	        	// For example, a page of 10 entries gives true and a page of 7 gives false.
	        	isMore = (jsArr.size() >= 10) ? true: false;	        
	        	
	        	setAdapter();
	        	
	        	Utils.postRefreshComplete(lvList);
	        	
	        	// The empty notice appears only when the first page is empty; an empty later page
	        	// just ends paging.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		
    	case R.id.llTopSearchHint:
			finish();
			break;
     
		default:
	    	break;

    }
	}
	
	/**
	 * Created and attached on the first response. Later responses only notify it, because getCount
	 * and getView always read arrItems.
	 */
	private void setAdapter() {
		if(adapter == null)
		{
		   adapter = new ShopListAdapter();
		   actualListView.setAdapter(adapter);
		} else {
		   adapter.notifyDataSetChanged();
		}
	}
	
	private class ShopListAdapter extends BaseAdapter {
    	LayoutInflater mInflater;

    	public ShopListAdapter(){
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
            
            // Rows are inflated once and recycled. The holder kept in the tag spares repeated
            // findViewById calls on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_shop, null);

                holder = new ViewHolder();
                holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);
                holder.ivMark = (ImageView)convertView.findViewById(R.id.ivMark);
                holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
                holder.ivStar = (ImageView)convertView.findViewById(R.id.ivStar);
                holder.tvDist = (TextView)convertView.findViewById(R.id.tvDist);
                holder.tvPirce = (TextView)convertView.findViewById(R.id.tvPirce);              
                
            
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ShopInfo item = arrItems.get(position);
            // The crop size is 140 by 100 dp, computed as the pixel size of 1 dp times each
            // figure. A device where 1 dp converts to 3 px asks for 420 by 300.
            showImageByLoader(MyHttpConnection.getCropeImgUrl(item.ShopImage, Utils.convertDipToPixels(mContext, 1)*140, Utils.convertDipToPixels(mContext, 1)*100), holder.ivImage, options, 1);
            holder.tvName.setText(item.Lianxiren+"("+item.SuppName+")");
            // Distance is shown as an upper bound, for example "<1.2km", using the string from the
            // response.
            holder.tvDist.setText("<"+item.Distance+"km");
            holder.tvPirce.setText("人均 ￥"+item.Renjun+"元");
            
            // The mark string is parsed as a float and rounded, then clamped to 0..5 so it can
            // index star_list. For example "4.6" gives 5, "7" gives 5 and "-1" gives 0.
            int starnum = Math.round(Utils.getFloatFromString(item.EvalMark));
            starnum = (starnum>5) ? 5:starnum;
            starnum = (starnum<0) ? 0:starnum;
    		holder.ivStar.setImageResource(ShopInfo.star_list[starnum]);
    		// Type "1" shows the new_shop2 badge and "2" the famous_shop2 badge. Any other type
    		// hides it, which also clears a badge left on a recycled row.
    		if("1".equals(item.ShopType)) {
    			holder.ivMark.setVisibility(View.VISIBLE);
				holder.ivMark.setImageResource(R.drawable.new_shop2);
    		} else if("2".equals(item.ShopType)) {
    			holder.ivMark.setVisibility(View.VISIBLE);
				holder.ivMark.setImageResource(R.drawable.famous_shop2);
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
