/*
 * Loads the user's ambassador data on each resume and fills one screen from it. onResume calls
 * getData, which posts the user id and token. The response arrives in HandlerCallBack, which
 * copies six string fields from the JSON and then calls setData to push them into the views. The
 * main layout stays invisible from initView until setData runs, so the screen never shows
 * half-filled fields. The title bar's right text opens a share screen, and three rows open the
 * supplier, friend and shop-making screens.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.GridShareActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;

/**
 * Screen built from one request, getAmbassManageData. It shows the user's code, a QR image, supplier and
 * friend counts and amounts, and offers sharing and links to the related lists.
 */
public class GongzuoXingxiangActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Raw strings copied from the response. Each is set in HandlerCallBack just before setData
	 * reads it, and none is parsed or reformatted on the way.
	 */
	String strQrCode;
	String FavorKey;
	String FriendBi;
	String SuppBi;
	String suppCount;
	String friendCount;
	String fileName;
	
	LinearLayout llMain;
	TextView tvFavorCode;
	ImageView ivQrCode;
	TextView tvSuppCount;	
	TextView tvFriendCount;
	TextView tvSuppBi;
	TextView tvFriendBi;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_gongzuo_xingxiang);
        
        initView();    	        
    }
    
    private void initView() {
    	
    	((TextView)findViewById(R.id.tvTopTitle)).setText("形象大使管理"); 
		((ImageView)findViewById(R.id.ivTopBack)).setImageResource(R.drawable.btn_back_index);
		// Padding of 10, 15, 20 and 15 dp (left, top, right, bottom) is converted to pixels per
		// device, so the clickable area around the back icon grows by the same amount on every
		// screen density.
		findViewById(R.id.ivTopBack).setPadding(Utils.convertDipToPixels(mContext, 10), Utils.convertDipToPixels(mContext, 15), Utils.convertDipToPixels(mContext, 20), Utils.convertDipToPixels(mContext, 15));
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTopRight)).setText("分享");
		findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);
				
    	llMain = (LinearLayout)findViewById(R.id.llMain);
    	// Hidden until the first response arrives; setData is the only place that shows it again.
    	llMain.setVisibility(View.INVISIBLE);
		
		tvFavorCode = (TextView)findViewById(R.id.tvFavorCode);				
		ivQrCode = (ImageView)findViewById(R.id.ivQrCode);
		
		tvSuppCount = (TextView)findViewById(R.id.tvSuppCount);		
		tvFriendCount = (TextView)findViewById(R.id.tvFriendCount);
		tvSuppBi = (TextView)findViewById(R.id.tvSuppBi);
		tvFriendBi = (TextView)findViewById(R.id.tvFriendBi);
		
		findViewById(R.id.rlSuppCount).setOnClickListener(this);							
		findViewById(R.id.rlFriendCount).setOnClickListener(this);
		findViewById(R.id.rlMakeShop).setOnClickListener(this);
    }
    
	@Override
	protected void onResume() {		
		super.onResume();
		
		// Fetched on every resume, so counts and amounts are current again after coming back from
		// the supplier or friend list.
		getData();
	}
	
	private void setData() {
		
		tvFavorCode.setText(FavorKey);
		showImageByLoader(strQrCode, ivQrCode, options, 2);
		
		tvSuppCount.setText(suppCount);		
		tvFriendCount.setText(friendCount);
		
		tvSuppBi.setText(SuppBi);
		tvFriendBi.setText(FriendBi);
		
		llMain.setVisibility(View.VISIBLE);
	}


	private void getData() {
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();		
		
		RequestParams params = new RequestParams();			
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		
		// The request code passed here comes back as the type in HandlerCallBack, and the case
		// there must use the same code.
		con.post(mContext, MyHttpConnection.getAmbassManageData, params, httpHandler);	
	}

	@Override
	public  void HandlerCallBack(int type, JSONObject jsContentObj) {
    	switch (type) {
	    	case MyHttpConnection.getAmbassManageData:
	    	{
	    		// fastjson's getString turns whatever JSON value is stored into text, so numeric
	    		// counts and amounts arrive as strings; an absent key yields null.
	    		strQrCode = jsContentObj.getString("qrUrl");
	    		FavorKey = jsContentObj.getString("FavorKey");					    		
	    		FriendBi = jsContentObj.getString("FriendBi");
	    		SuppBi = jsContentObj.getString("SuppBi");
	    		friendCount = jsContentObj.getString("friendCount");
	    		suppCount = jsContentObj.getString("suppCount");
	    		
	    		setData();
	    	}
	    	break;
	    	
	    	default:
	    	break;
    	}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlSuppCount:
		{
			Intent it = new Intent(mContext, RuzhuShangjiaActivity.class);
			startActivity(it);
		}
		break;
		
		case R.id.rlFriendCount:
		{
			Intent it = new Intent(mContext, FriendActivity.class);
			startActivity(it);
		}
		break;
		
		case R.id.rlMakeShop:
		{
			Intent it = new Intent(mContext, MakeShopActivity.class);
			startActivity(it);
		}
		break;
		
		case R.id.ivTopBack:
			finish();
			break;
			
		case R.id.tvTopRight:
		{
			Intent it = new Intent(mContext, GridShareActivity.class);
			it.putExtra("title", getString(R.string.app_name));
			it.putExtra("content", "真惠算邀请您的加入");
			it.putExtra("imageURL", "https://shop.example/zhenhuisuan/resources/media/logo_icon2.png");
			// The link appends the current UserId as a query parameter. These extra keys must
			// match the ones GridShareActivity reads.
			it.putExtra("linkURL", "https://shop.example/zhenhuisuan/home/callFriend?UserId="+myglobal.user.UserId);
			it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
			startActivity(it);
		}
		break;
		
		default:
	   	break;

    }
		
	}
}
