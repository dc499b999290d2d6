/*
 * Lets the user pick an area from a list supplied by the server, then returns that choice to the
 * caller. onCreate stores the caller's current area id and name. onResume posts a request for the
 * area list when none is loaded yet. HandlerCallBack fills arrList from the reply and attaches a
 * GridAdapter. Tapping a cell passes its position to result, which sends the area id and name back
 * with RESULT_OK and closes the screen.
 */
package com.star.zhenhuisuan.user.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.AreaInfo;

import java.util.ArrayList;

public class AreaActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Backing list for the grid: only HandlerCallBack adds to it, and the adapter and result read
	 * it by position.
	 */
	private ArrayList<AreaInfo> arrList = new ArrayList<AreaInfo>();
	private GridView mGridView;
	private GridAdapter mAdapter;
	
	private String curAreaIdx = "";
	private String curAreaName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area);
		
		// These hold the caller's current selection, which getView uses to highlight the matching
		// cell.
		curAreaIdx = getIntent().getStringExtra("curAreaIdx");
		curAreaName = getIntent().getStringExtra("curAreaName");
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is fetched only while it is empty, so resuming after a load keeps the existing
		// items instead of requesting them again and appending duplicates.
		if (arrList==null || arrList.size()<1) {
			arrList = new ArrayList<AreaInfo>();
			
			showWaitingView();
			MyHttpConnection con = new MyHttpConnection();
			// the list of all areas
			con.post(AreaActivity.this, MyHttpConnection.getHotDistrictList, null, httpHandler);			
		}
	}
	
	//////////////////////////////////////////////////////
	//start of Http Connection Callback
	@Override
	public void HandlerCallBack(int type, final JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getHotDistrictList:
			// Entries whose AreaInfo has isOk false are dropped, so grid positions can differ from
			// positions in the response array.
			JSONArray jsArr = jsContentObj.getJSONArray("list");
			for (int i=0; i<jsArr.size(); i++) {
				AreaInfo tmp = new AreaInfo((JSONObject)jsArr.get(i));
				if (tmp.isOk) arrList.add(tmp);
			}
			
			setData();
			break;
		default:			
			break;
		}
	}
	// end of Http Connection Callback
	// ////////////////////////////////////////////////////
	
	//////////////////////////////////////////////////////
	//start of Process
	private void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText("选择区域");
		
		findViewById(R.id.ivTopBack).setOnClickListener(this);
	}
	
	private void setData() {
		setGridView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;
		}
	}
	
	// end of Process
	//////////////////////////////////////////////////////
	
	//////////////////////////////////////////////////////
	//start of Process
	private void setGridView() {
		mGridView = (GridView)findViewById(R.id.gvList);
		mAdapter = new GridAdapter();
	    mGridView.setAdapter(mAdapter);
	}
	
	public class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public GridAdapter() {
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;

			final AreaInfo data = arrList.get(position);
			ViewHolder holder = null;			
			// Rows are reused: a view is inflated only when none is recycled, and its TextView is
			// cached in a ViewHolder tag so it is not looked up again.
			if(convertView==null) {
				vi = inflater.inflate(R.layout.grid_item_area, null);
				holder = new ViewHolder();

				holder.tvName = (TextView)vi.findViewById(R.id.tvName);
				vi.setTag(holder);
			} else
				holder=(ViewHolder)vi.getTag();

			holder.tvName.setText(data.AreaName);
			// A cell is selected if its id equals curAreaIdx or its name contains curAreaName; the
			// else branch clears a selection left over on a recycled view.
			if (data.Id.equals(curAreaIdx) || data.AreaName.indexOf(curAreaName)>-1)
				holder.tvName.setSelected(true);
			else
				holder.tvName.setSelected(false);
			// The position is stored in the view's tag, and the click handler reads it back as a
			// string and parses it into an int.
			holder.tvName.setTag(position);
			holder.tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result(Utils.getIntFromString(v.getTag().toString()));
				}
			});
			
			return vi;
		}

		class ViewHolder {
			public TextView tvName;
		}
	}
	
	private void result(int pos) {
		// A parsed position outside the list, such as 5 with 3 items, returns without setting a
		// result.
		if (pos<0 || pos>=arrList.size()) return;
		
		Intent it = new Intent();
		// These use the same extra keys as the incoming intent, so the caller can pass the result
		// back in on its next launch.
		it.putExtra("curAreaIdx", arrList.get(pos).Id);
		it.putExtra("curAreaName", arrList.get(pos).AreaName);
		setResult(RESULT_OK, it);
		finish();
	}
	// end of Process
	// ////////////////////////////////////////////////////
}
