/*
 * Lets the user pick a province, then a city and, unless the LEVEL extra is 1, a district,
 * fetching each level's list from the server. RefreshData posts getDistrictList with the parent id
 * of the deepest choice made so far, and HandlerCallBack fills arrItems and the ListView from the
 * reply. Each list tap fills the next of shengIdx/sheng, shiIdx/shi, quIdx/qu and either reloads
 * for the next level or returns the chosen ids and names with RESULT_OK. The top back button
 * clears the deepest choice and reloads, or closes when nothing is chosen.
 */
package com.star.zhenhuisuan.user.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.data.AreaInfo;

import java.util.ArrayList;

/**
 *  选择城市
 */
public class AreaListActivity extends BaseActivity implements View.OnClickListener {

	ListView lvList;
	ShopListAdapter adapter = null;
	ArrayList<AreaInfo> arrItems = new ArrayList<AreaInfo>();
	
	/**
	 * 1 stops at the city level; any other value also asks for the district.
	 */
	int level = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area_list);

		level = getIntent().getIntExtra("LEVEL", 0);

		initView();
	}

	private void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText("城市选择");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		lvList = (ListView)findViewById(R.id.lvList);
		initListViewListener();
	}
	
	/**
	 * Chosen ids and names; an id of 0 or less means that level is not chosen yet.
	 */
	int shengIdx, shiIdx, quIdx;
	String sheng, shi, qu;
	
	void initListViewListener(){
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				if (pos < 0 || pos >= arrItems.size()) {
					return;
				}
				
				if(shengIdx <= 0){  //还没有选择省
					if(level == 1){
						shengIdx = Utils.getIntFromString(arrItems.get(pos).Id);
						sheng = arrItems.get(pos).AreaName;
						
						// 直辖市或者特别行政区
						if(sheng.indexOf("市") >= 0){
							shiIdx = Utils.getIntFromString(arrItems.get(pos).Id);
							shi = arrItems.get(pos).AreaName;
							
							// 城市已选择，返回
							Intent it = new Intent();
							it.putExtra("shengIdx", shengIdx);
							it.putExtra("sheng", sheng);
							it.putExtra("shiIdx", shiIdx);
							it.putExtra("shi", shi);
							setResult(RESULT_OK, it);
							
							finish();
						}
						else{
							RefreshData();
						}
					}
					else{
						// At district level the province never ends the screen, even when its name
						// contains 市.
						shengIdx = Utils.getIntFromString(arrItems.get(pos).Id);
						sheng = arrItems.get(pos).AreaName;
					
						RefreshData();
					}
				}
				else if(shiIdx <= 0){  //还没有选择市
					if(level == 1){
						shiIdx = Utils.getIntFromString(arrItems.get(pos).Id);
						shi = arrItems.get(pos).AreaName;
						
						// 城市已选择，返回
						Intent it = new Intent();
						it.putExtra("shengIdx", shengIdx);
						it.putExtra("sheng", sheng);
						it.putExtra("shiIdx", shiIdx);
						it.putExtra("shi", shi);
						setResult(RESULT_OK, it);
						
						finish();
					}
					else{
						shiIdx = Utils.getIntFromString(arrItems.get(pos).Id);
						shi = arrItems.get(pos).AreaName;
					
						RefreshData();
					}
				}
				else if(quIdx <= 0){  //还没有选择区
					quIdx = Utils.getIntFromString(arrItems.get(pos).Id);
					qu = arrItems.get(pos).AreaName;
					
					// 城市和区都选择了，返回
					Intent it = new Intent();
					it.putExtra("shengIdx", shengIdx);
					it.putExtra("sheng", sheng);
					it.putExtra("shiIdx", shiIdx);
					it.putExtra("shi", shi);
					it.putExtra("quIdx", quIdx);
					it.putExtra("qu", qu);
					setResult(RESULT_OK, it);
					
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume using the current choices, so the list matches the level being
		// picked.
		RefreshData();
	}

	private void RefreshData() {
		// Skips the call while getThread_flag() is true and sets it before posting, so RefreshData
		// does not post again while the flag stays set.
		if (getThread_flag())
			return;

		setThread_flag(true);		
		
		// Empties the list and redraws at once, so stale rows cannot be tapped while the next
		// level loads; taps on an empty list hit the position check and return.
		arrItems.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		// Later puts replace Upid, so the deepest choice wins: shengIdx 11 with shiIdx 0 sends 11,
		// adding shiIdx 1102 sends 1102, and nothing chosen sends 0.
		params.put("Upid", 0);
		if(shengIdx > 0){
			params.put("Upid", shengIdx);
		}
		if(shiIdx > 0){
			params.put("Upid", shiIdx);
		}
		
		con.post(mContext, MyHttpConnection.getDistrictList, params, httpHandler);
		
		showWaitingView();
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch(type){
		case MyHttpConnection.getDistrictList:
			JSONArray jsArr = jsContentObj.getJSONArray("list");
			for(int i = 0; i < jsArr.size(); i++){
				AreaInfo tmp = new AreaInfo((JSONObject)jsArr.get(i));
				// Entries whose AreaInfo reports isOk false are dropped.
				if(tmp.isOk){
					this.arrItems.add(tmp);
				}
			}
			setAdapter();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			backProcess();
			break;
		}
	}
	
	private void backProcess(){
		// Steps back one level, clearing the city first and then the province, and closes only
		// when neither is set; quIdx needs no clearing because choosing a district already
		// finished the screen.
		if(shiIdx > 0){
			shiIdx = 0;
			shi = "";
			RefreshData();
		}
		else if(shengIdx > 0){
			shengIdx = 0;
			sheng = "";
			RefreshData();
		}
		else{
			finish();
		}
	}
	
	private void setAdapter() {
		if (adapter == null) {
			adapter = new ShopListAdapter();
			lvList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rows read arrItems directly, so the adapter shows whatever RefreshData and HandlerCallBack
	 * leave in that list.
	 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			AreaInfo info;

			// Recycled rows reuse the TextView cached in their ViewHolder tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_area, null);

				holder = new ViewHolder();
				holder.tv_Name = (TextView)convertView.findViewById(R.id.tv_Name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			info = arrItems.get(position);
			holder.tv_Name.setText(info.AreaName);

			return convertView;
		}
	}

	class ViewHolder {
		TextView tv_Name;
	}
}
