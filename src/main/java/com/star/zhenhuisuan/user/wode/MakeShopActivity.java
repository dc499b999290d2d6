/*
 * Collects the fields for a new merchant account, lets the user pick a commission rate and a
 * merchant category from dialogs and an address from MapActivity, then asks the server whether the
 * login name can be created before moving on to MakeShop2Activity with the filled NewShopInfo. A
 * NewShopInfo passed in under "SHOP_INFO" prefills the form and marks the area as accepted. Server
 * replies arrive in HandlerCallBack keyed by request mark: the commission list reopens the picker,
 * the area check sets isArea, and the account check opens the next screen and closes this one.
 * Submit only goes through after an address has been picked and has passed the area check.
 */
package com.star.zhenhuisuan.user.wode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MapActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.NewShopInfo;
import com.star.zhenhuisuan.user.data.ShopKindInfo;
import com.star.zhenhuisuan.user.data.YongjinInfo;

import java.util.ArrayList;

/*
 * description:新增商家的页面.
 * 
 */
public class MakeShopActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Bound in initView; setMainInfo reads them on submit.
	 */
	EditText		 	etAccount,
						etPassword,
						etSuppName,
						etRenjun,
						etRemark,
						etLianxiren,
						etMobile,
						etPhone;
	
	/**
	 * Labels show the dialog and map choices; setMainInfo copies the commission and category
	 * labels into shopInfo as display names.
	 */
	TextView 			tvYongjin,
						tvShopKind,
						tvAddrDetail;	
	
	/**
	 * Ids picked in the dialogs (the category's ShopKind, the commission's Id); the labels hold
	 * only display text, and submit needs shopKind to be non-empty.
	 */
	String				shopKind,
						yongjin;
	
	/**
	 * Categories offered in the dialog, with any whose ShopKind is "0" left out; tmpKindList is
	 * only a scratch buffer for setData and is emptied afterwards.
	 */
	private ArrayList<ShopKindInfo> arrKindList = new ArrayList<ShopKindInfo>();
	private ArrayList<ShopKindInfo> tmpKindList = new ArrayList<ShopKindInfo>();
	/**
	 * Filled only by the getYongjinList reply.
	 */
	private ArrayList<YongjinInfo>  yongjinList = new ArrayList<YongjinInfo>();

	/**
	 * Request code for MapActivity, matched in onActivityResult.
	 */
	public static final int REQUEST_RICHENG_MAP = 400;
	
	/**
	 * Address parts and coordinates from the map result or the prefilled draft; lat and lon are
	 * strings parsed again at submit.
	 */
	String sheng,
		   shi,
		   qu,
		   detailAdd,
		   lat,
		   lon;
	
	/**
	 * Incoming draft, null when the intent has no extra; each submit replaces it with a new
	 * object, and that object is what goes to the next screen.
	 */
	NewShopInfo shopInfo;
	
	/**
	 * Submit is blocked while false; areaErrMsg keeps the last rejection message and stays empty
	 * until a check fails.
	 */
	private boolean isArea = false;
	private String areaErrMsg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_shop);

		shopInfo = (NewShopInfo)getIntent().getSerializableExtra("SHOP_INFO");
		
		initView();
	}

	/*
	 * 初始化界面控件
	 */
	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("新增商家");

		
		findViewById(R.id.ivTopBack).setOnClickListener(this);	
		
		etAccount     = (EditText) findViewById(R.id.etAccount);
		etPassword    = (EditText) findViewById(R.id.etPassword);
		etSuppName    = (EditText) findViewById(R.id.etSuppName);	
		tvAddrDetail  = (TextView) findViewById(R.id.tvAddrDetail);	
		etRenjun      = (EditText) findViewById(R.id.etRenjun);	
		etRemark      = (EditText) findViewById(R.id.etRemark);	
		tvYongjin     = (TextView) findViewById(R.id.tvYongjin);	
		tvShopKind    = (TextView) findViewById(R.id.tvShopKind);	
		etLianxiren  = (EditText) findViewById(R.id.etLianxiren);	
		etMobile      = (EditText) findViewById(R.id.etMobile);	
		etPhone       = (EditText) findViewById(R.id.etPhone);			

		findViewById(R.id.llYongjin).setOnClickListener(this);
		findViewById(R.id.llShopKind).setOnClickListener(this);
		findViewById(R.id.llCity).setOnClickListener(this);
		findViewById(R.id.tvReg).setOnClickListener(this);
		
		setData();
	}
	
	
	/*
	 * 页面赋值
	 */
	private void setData(){
		// Prefills only when the draft has a valid Account; tvShopKind and tvYongjin are set
		// twice, so tvYongjin ends up showing YongjinVlaue.
		if(shopInfo!= null && Utils.isValid(shopInfo.Account)){
			etAccount.setText(shopInfo.Account);
			etPassword.setText(shopInfo.Password);
			etSuppName.setText(shopInfo.SuppName);
			tvAddrDetail.setText(shopInfo.AddrDetail);
			etRenjun.setText(shopInfo.Renjun);
			etRemark.setText(shopInfo.Remark);
			tvYongjin.setText(shopInfo.Yongjin);
			tvShopKind.setText(shopInfo.ShopKindName);
			etLianxiren.setText(shopInfo.Lianxiren);
			etMobile.setText(shopInfo.Mobile);
			etPhone.setText(shopInfo.Phone);
			tvShopKind.setText(shopInfo.ShopKindName);
			tvYongjin.setText(shopInfo.YongjinVlaue);
			
			shopKind = shopInfo.ShopKind;
			yongjin  = shopInfo.Yongjin;
			sheng    = shopInfo.Province;
			shi      = shopInfo.City;
			qu       = shopInfo.Dist;
			lat      = shopInfo.Latitude;
			lon      = shopInfo.Longitude;
			detailAdd= shopInfo.DetailAdd;
			// A prefilled address counts as inside an open area without a new check.
			isArea = true;
		}
		
		//初始化商家列表
		tmpKindList.clear();
		tmpKindList.addAll(Utils.getShopKindList(this));        	
    	arrKindList.clear();
    	// For categories with ShopKind "0", "1", "2", arrKindList ends up holding "1" and "2".
    	for(int i=0;i<tmpKindList.size();i++){
    		if(!"0".equals(tmpKindList.get(i).ShopKind))
    			arrKindList.add(tmpKindList.get(i));
    	}
    	tmpKindList.clear();		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.ivTopBack:
			this.finish();
			break;	
		case R.id.llYongjin:
			setYongjin();
			break;
		case R.id.llShopKind:
			setShopKind();
			break;
		case R.id.tvReg:
			setMainInfo();
			break;		
		case R.id.llCity:
			it = new Intent(mContext, MapActivity.class);
			it.putExtra("lat", lat);
			it.putExtra("lgt", lon);
			it.putExtra("address", sheng != null ? sheng+shi+qu : null);
			it.putExtra("detailAddress", detailAdd);
			// The chosen address comes back through onActivityResult.
			startActivityForResult(it, REQUEST_RICHENG_MAP);
			break;
		}
	}	

	/*
	 * 处理Http返回消息
	 */
	@Override
	public void HandlerCallBack(int mark, JSONObject jsContentObj) {
		String state;
		Intent it;
		
		switch (mark) {

    		// Entries whose isOk is false are dropped. setYongjin is then called again only when
    		// entries were kept, so the dialog opens; an empty list asks no more.
    		case MyHttpConnection.getYongjinList:
    			JSONArray jsArr = jsContentObj.getJSONArray("list");
    			// Cleared first so repeated replies do not append duplicates.
    			yongjinList.clear();
    			for (int i = 0; i < jsArr.size(); i++) {
    				YongjinInfo tmp = new YongjinInfo((JSONObject) jsArr.get(i));
    				if(tmp.isOk){
    					yongjinList.add(tmp);
    				}
    			}
    			if(yongjinList.size()>=1)
    				setYongjin();
    			break;
    		case MyHttpConnection.getCreatableSupp:
    			// The reply body is not read; getting this mark alone opens MakeShop2Activity with
    			// the shopInfo built in setMainInfo and closes this form.
    			it = new Intent(mContext, MakeShop2Activity.class);
    			it.putExtra("SHOP_INFO", shopInfo);
    			startActivity(it);
    			this.finish();
    			break;
    		case MyHttpConnection.isOkAmbassArea:
    			state = jsContentObj.getString("state");
    			// State "1" means the area is open; any other state toasts the message now and
    			// keeps it for later submit attempts.
    			if("1".equals(state)){
    				isArea = true;
    			}else{
    				isArea = false;
    				shortToast(jsContentObj.getString("message"));
    				areaErrMsg = jsContentObj.getString("message");
    			}
    			break;
		}
	}

	/*
	 * 选择商家佣金信息
	 */
	private void setYongjin(){
		
		// With a loaded list, the picker shows at once. With an empty list, it requests the list
		// and returns, and the getYongjinList reply calls back in here if it has entries.
		if(yongjinList.size()>=1){
		}else{
    		showWaitingView();
    		MyHttpConnection con = new MyHttpConnection();
    		RequestParams params = new RequestParams();
    		params.put("UserId", myglobal.user.UserId);
    		params.put("Token", myglobal.user.Token);
    		con.post(mContext, MyHttpConnection.getYongjinList, params, httpHandler);	
    		return;
		}
		
		// The dialog shows each entry's Yongjin text, and a pick stores that entry's Id in
		// yongjin.
		String[] items = new String[yongjinList.size()];
		for(int i=0;i<yongjinList.size();i++){			
			items[i]= yongjinList.get(i).Yongjin;
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setTitle("请选择佣金黄金比例");

		ab.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes yongjinList directly because items was built in the same order.
				yongjin = yongjinList.get(which).Id;
				tvYongjin.setText(yongjinList.get(which).Yongjin);
			}
		});
		ab.show();
	}
	
	/*
	 * 选择商家所属
	 */
	private void setShopKind(){
		
		// With no categories stored, the dialog has no items, shopKind stays unset and submit
		// stops at the category check.
		String[] items = new String[arrKindList.size()];
		for(int i=0;i<arrKindList.size();i++){			
			items[i]= arrKindList.get(i).ShopKindName;
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setTitle("请选择商家类别");

		ab.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				shopKind = arrKindList.get(which).ShopKind;
				tvShopKind.setText(arrKindList.get(which).ShopKindName);
			}
		});
		ab.show();
	}
	
	/*
	 * 验证数据
	 */
	private void setMainInfo(){
		// The checks run in this order; the first failure toasts and returns, leaving the partly
		// filled object in shopInfo.
		shopInfo = new NewShopInfo();
		
		shopInfo.Account = etAccount.getText().toString().trim();
		if(Utils.isEmpty(shopInfo.Account)){
			shortToast("请输入登录名！");
			return ;
		}
		
		shopInfo.Password = etPassword.getText().toString().trim();
		if(Utils.isEmpty(shopInfo.Password)){
			shortToast("请输入登录密码！");
			return ;
		}

		// The commission is not checked and stays null if never chosen.
		shopInfo.Yongjin     = yongjin;
		shopInfo.YongjinVlaue= tvYongjin.getText().toString();
		
		shopInfo.SuppName = etSuppName.getText().toString().trim();
		if(Utils.isEmpty(shopInfo.SuppName)){
			shortToast("请输入商家名称！");
			return ;
		}
		
		shopInfo.ShopKind = shopKind;
		shopInfo.ShopKindName = tvShopKind.getText().toString();
		if(Utils.isEmpty(shopInfo.ShopKind)){
			shortToast("请选择商家类别！");
			return ;
		}
		
		shopInfo.Lianxiren = etLianxiren.getText().toString().trim();
		
		shopInfo.Mobile = etMobile.getText().toString().trim();
		// The mobile number is optional; it is checked for format only when it is valid as a
		// non-empty value.
		if((Utils.isValid(shopInfo.Mobile))&&!(Utils.isMobileNO(shopInfo.Mobile))){
			shortToast("输入的联系人手机号不正确！");
			return;
		}
		
		shopInfo.Phone = etPhone.getText().toString().trim();
		
		shopInfo.Renjun = etRenjun.getText().toString().trim();
		shopInfo.Remark = etRemark.getText().toString();  
		
		shopInfo.Province = sheng;
		shopInfo.City  = shi;
		shopInfo.Dist    = qu;
		shopInfo.Latitude = lat;
		shopInfo.Longitude = lon;
		// Plain string joining, so a part that was never set appears as "null".
		shopInfo.AddrDetail = sheng+shi+qu+detailAdd;
		shopInfo.DetailAdd = detailAdd;
		// If lat or lon parses below 0.1, it counts as no address; for example, the map's default
		// coordinate of 0 becomes "0.0" and fails here.
		if(Utils.getFloatFromString(lon)<0.1F || Utils.getFloatFromString(lat)<0.1F){
			shortToast("请输入地址！");
			return;
		}
		
		//验证地址是否在开放地区
		if(!isArea){
			shortToast(areaErrMsg);
			return ;
		}
		
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);	
		params.put("Account", shopInfo.Account);	
		// Only Account is sent; the rest of shopInfo goes on through the intent in
		// HandlerCallBack.
		con.post(mContext, MyHttpConnection.getCreatableSupp, params, httpHandler);
	}
	
	/*
	 * 地址回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super.onActivityResult is reached only for RESULT_OK results.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_RICHENG_MAP) {

				sheng = data.getStringExtra("sheng");
				shi = data.getStringExtra("shi");
				qu = data.getStringExtra("qu");
				detailAdd = data.getStringExtra("detailAddress");
				
				// A missing coordinate becomes "0.0", which setMainInfo rejects.
				lat = Double.toString(data.getDoubleExtra("lat", 0));
				lon = Double.toString(data.getDoubleExtra("lgt", 0));
				
				tvAddrDetail.setText(sheng + shi + qu + detailAdd);	
				
				// isArea is not reset here, so it keeps its old value until the isOkAmbassArea
				// reply arrives.
				showWaitingView();
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("UserId", myglobal.user.UserId);
				params.put("Token", myglobal.user.Token);
				
				// The names are sent with 省, 市 and 区 removed; replace drops every occurrence of
				// the character, not only a trailing one.
				params.put("ProvinceName", sheng.replace("省", ""));                              
				params.put("CityName", shi.replace("市", ""));                                  
				params.put("DistName", qu.replace("区", ""));                                        
				con.post(mContext, MyHttpConnection.isOkAmbassArea, params, httpHandler);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
	

	
}
