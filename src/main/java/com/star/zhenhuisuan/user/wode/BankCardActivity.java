/*
 * Shows a list of the user's bank cards, or of banks, in one of three modes picked by the
 * call_type extra: choosing a card, managing cards, or choosing a bank. Each onResume rebuilds the
 * view and posts a list request, and HandlerCallBack fills listItems from the reply and refreshes
 * MyListAdapter. In the choosing modes a tap marks a row and the top-right button returns that
 * item as the result. In managing mode a tap opens the edit screen, and a long press opens an
 * action menu whose choice, through onActivityResult, posts a set-default or delete request.
 * selItemPos carries the chosen row across these steps.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.ActionItem;
import com.star.zhenhuisuan.user.data.BankCardItem;
import com.star.zhenhuisuan.user.ui.RoundedImageView;

import java.util.ArrayList;

public class BankCardActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The three call_type values; any other value keeps the default title and 确定 button, and then
	 * taps, the button and the list request all do nothing.
	 */
	public static final int BANK_CARD_SEL = 0; //选择银行卡
	public static final int BANK_CARD_EDIT = 1;//银行卡管理
	public static final int BANK_SEL = 2;//选择银行
	
	LinearLayout llEmpty;
	private int selBankId = 0;//从别的界面传过来的选定的银行卡号
	int call_type=0;
	ListView lvList = null;
	MyListAdapter adapter = null;
	ArrayList<BankCardItem> listItems = new ArrayList<BankCardItem>();
	/**
	 * Index into listItems that the 确定 result and the long-press actions use; HandlerCallBack,
	 * processCheck and the long press all set it.
	 */
	int selItemPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		// Defaults to card selection when the caller gives no call_type; the preselected id is
		// read only in the two choosing modes, so managing mode keeps 0.
		call_type = getIntent().getIntExtra("call_type", BANK_CARD_SEL);
		if(call_type==BANK_CARD_SEL||call_type==BANK_SEL){
			selBankId = getIntent().getIntExtra("bank_id", 0);
		}
		String tv_title="选择银行卡";
		String btntitle="确定";
		if(call_type==BANK_CARD_EDIT){
			tv_title="银行卡管理";
			btntitle="添加";
		}else if(call_type==BANK_CARD_SEL){
			tv_title="选择银行卡";
		}else if(call_type==BANK_SEL){
			tv_title="选择银行";
		}
		((TextView)findViewById(R.id.tvTopTitle)).setText(tv_title);
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		TextView btnOption = ((TextView)findViewById(R.id.tvTopRight));
		btnOption.setVisibility(View.VISIBLE);
		btnOption.setText(btntitle);	
		btnOption.setOnClickListener(this);

		findViewById(R.id.betweenLine).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so coming back from the edit screen refetches the list.
		initView();
		super.onResume();
	}

	private void initView(){
		llEmpty = (LinearLayout)findViewById(R.id.llEmpty);
		((TextView)findViewById(R.id.tvEmpty)).setText("暂无银行卡，添加银行卡");

		lvList = (ListView)findViewById(R.id.lvList);
		// The request starts before the adapter is attached; its reply arrives later in
		// HandlerCallBack, which calls notifyDataSetChanged.
		getData();
		// Created once and kept across resumes, since it reads listItems directly.
		if(adapter==null ){
			adapter = new MyListAdapter();
		}
		lvList.setAdapter(adapter);
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Choosing modes only mark the row here; the result is returned when the top-right
				// button is pressed.
				if(call_type==BANK_CARD_SEL||call_type==BANK_SEL ){
					processCheck(position);
				}else if(call_type==BANK_CARD_EDIT){
					Intent it= new Intent(BankCardActivity.this, BankCardEditActivity.class);
					it.putExtra("call_type", BANK_CARD_EDIT);
					it.putExtra("CardId", listItems.get(position).Id);
					startActivity(it);
				}
			}
		});
		lvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// Only managing mode opens the menu; returning true in every mode consumes the
				// long press so no tap follows it.
				if(call_type==BANK_CARD_EDIT){
					// Stored now because the menu's answer comes back later in onActivityResult,
					// and longClickProcess uses this index.
					selItemPos = position;					
					Intent it = new Intent(mContext, ActionSheet2Activity.class);
					ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
					actionList.add(new ActionItem(1000,"默认银行卡",0));
					actionList.add(new ActionItem(1001,"删除",0));
					it.putParcelableArrayListExtra("actionList", actionList);
					
					it.putExtra("actionList",actionList);
					// 421 must match the case in onActivityResult.
					startActivityForResult(it, 421);//菜单
				}
				return true;  
			}
		});
	}

	private void getData(){
		// While the flag is set this returns at once without fetching; longClickProcess checks and
		// sets the same flag.
		if(getThread_flag())return;
		setThread_flag(true);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();

		if(call_type==BANK_CARD_SEL||call_type==BANK_CARD_EDIT){//银行卡列表
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			con.post(mContext, MyHttpConnection.getBankCardList, params, httpHandler);
		}else if(call_type==BANK_SEL){//银行列表
			// The bank list is requested with no user id or token.
			con.post(mContext, MyHttpConnection.getBankList, params, httpHandler);
		}		
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch(type){
		case MyHttpConnection.getBankCardList://银行卡列表
		case MyHttpConnection.getBankList://银行列表
			// Both replies fill the same list, cleared first so repeated resumes don't add
			// duplicate rows. Example: with selBankId 7 and the second item's Id reading as 7,
			// selItemPos becomes 1.
			listItems.clear();
			JSONArray jsonArray = jsContentObj.getJSONArray("list");
			for (Object obj : jsonArray) {
				BankCardItem item = new BankCardItem((JSONObject) obj);
				// The preselected row is what 确定 returns until another row is tapped.
				if(selBankId==Utils.getIntFromString(item.Id))selItemPos = listItems.size();
				listItems.add(item);
			}
			// The empty view is only shown for the card list (80), never for the bank list.
			if(type==MyHttpConnection.getBankCardList&&listItems.size()<1){
				llEmpty.setVisibility(View.VISIBLE);
			}else llEmpty.setVisibility(View.GONE);
			if(adapter!=null)adapter.notifyDataSetChanged();
			break;
		case MyHttpConnection.setDefaultBankCard://默认卡
		case MyHttpConnection.deleteBankCard://删除卡
			// After either action succeeds the list is fetched again through initView, so the new
			// default mark or the removed card shows.
			shortToast("操作成功！");initView();
			break;
		}
	}

	/**
	 * Leaves exactly one item marked. selBankId takes the tapped item's Id.
	 */
	private void processCheck(int pos){		
		// Clearing the other rows is needed because getView only ever sets isSel to true, never
		// back to false.
		for(int i=0; i<listItems.size(); i++){
			BankCardItem item=listItems.get(i);
			if(i==pos){
				item.isSel = true;
				selBankId = Utils.getIntFromString(item.Id);
			}else {
				item.isSel = false;
			}			
		}
		selItemPos = pos;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:finish();break;
		case R.id.tvTopRight:{
			if(call_type==BANK_CARD_SEL||call_type==BANK_SEL){
				Intent it = new Intent();
				// The tapped row, else the preselected one, else the first; nothing while the list
				// is empty.
				if(listItems.size()<1)break;
				// The whole BankCardItem is returned under bankCardItem, not just its id.
				it.putExtra("bankCardItem", listItems.get(selItemPos));
				setResult(RESULT_OK, it);
				finish();
			}else if(call_type==BANK_CARD_EDIT){
				// Adding opens the edit screen with no call_type or CardId, unlike the row tap in
				// initView, which passes both.
				startActivity(new Intent(this, BankCardEditActivity.class));
			}
			break;
		}
		}
	}
	
	/**
	 * Posts for the card at selItemPos; types other than 1 and 2 post nothing. No waiting view is
	 * shown here, unlike getData.
	 */
	private void longClickProcess(int type){
		if(getThread_flag())return;
		setThread_flag(true);
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("CardId", listItems.get(selItemPos).Id);
		if(type==1){//设置默认银行卡
			con.post(mContext, MyHttpConnection.setDefaultBankCard, params, httpHandler);			
		}else if(type==2){//删除银行卡
			con.post(mContext, MyHttpConnection.deleteBankCard, params, httpHandler);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored, so no request is sent.
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case 421://菜单
				// 1000 and 1001 are the ids given to the two ActionItems in the long-press menu.
				// They map to type 1 (setDefaultBankCard) and type 2 (deleteBankCard).
				int selected = data.getIntExtra("selected",0);
				if(selected==1000){
					longClickProcess(1);
				}else if (selected==1001){
					longClickProcess(2);
				}
				break;
			}
		}
	}

	class MyListAdapter extends BaseAdapter {
		public MyListAdapter() {
		}	
		@Override
		public int getCount() {
			return listItems.size();
		}
		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Row ids are just positions.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = null;
			// Recycled rows are reused, so the image, texts and check mark are set again below for
			// each position.
			if (convertView != null){
				v = convertView;
			}else{	
				v = vi.inflate(R.layout.list_item_bank, null);
			}

			BankCardItem item = (BankCardItem) getItem(position);
			RoundedImageView iv_bank = (RoundedImageView) v.findViewById(R.id.iv_bank);
			ImageLoader.getInstance().displayImage(MyHttpConnection.getAbsoluteUrl(2, item.BankImage), iv_bank, options);
			
			TextView tv_bankName = (TextView) v.findViewById(R.id.tv_bankName);
			tv_bankName.setText(item.BankName);

			TextView tv_bankContent = (TextView) v.findViewById(R.id.tv_bankContent);
			tv_bankContent.setText("尾号"+Utils.getWeihao(item.CardNum)+" "+item.CardType);
			if(call_type==BANK_SEL){
				tv_bankContent.setVisibility(View.GONE);
			}

			// These only add marks: in the choosing modes the row matching selBankId, in managing
			// mode a row whose IsDefault reads as 1.
			if(call_type==BANK_SEL){				
				if(selBankId==Utils.getIntFromString(item.Id)){
					item.isSel = true;
				}
			}else if(call_type==BANK_CARD_SEL ){				
				if(selBankId==Utils.getIntFromString(item.Id)){
					item.isSel = true;
				}
			}else if(call_type==BANK_CARD_EDIT){
				if(Utils.getIntFromString(item.IsDefault)==1){
					item.isSel = true;
				}
			}

			ImageView iv_check = (ImageView) v.findViewById(R.id.iv_check);
			if(item.isSel){
				iv_check.setVisibility(View.VISIBLE);
			}else{
				iv_check.setVisibility(View.INVISIBLE);
			}

			LinearLayout longLine = (LinearLayout) v.findViewById(R.id.ll_line_long);
			LinearLayout shortLine = (LinearLayout) v.findViewById(R.id.ll_line_short);
			// Every row but the last gets the short divider, the last gets the long one; with 3
			// rows, positions 0 and 1 are short and 2 is long.
			if(position < getCount()-1){
				shortLine.setVisibility(View.VISIBLE);
				longLine.setVisibility(View.GONE);
			}else{
				longLine.setVisibility(View.VISIBLE);
				shortLine.setVisibility(View.GONE);
			}
			
			return v;
		}
	}
}
