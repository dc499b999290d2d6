package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.FileContainer;
import com.star.zhenhuisuan.user.common.FileSelectorActivity;
import com.star.zhenhuisuan.user.common.ImageViewActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.NewShopInfo;

import java.util.ArrayList;

public class MakeShop3Activity extends BaseActivity implements View.OnClickListener	
{
	GridView gridFiles;
	AdpFiles adpFiles;
	NewShopInfo		shopInfo;
	
	// --------------------------------------------------------------------------------
	//
	// Data
	//
	// --------------------------------------------------------------------------------
	ArrayList<String>	arrPaths			= new ArrayList<String>();
	ArrayList<String>	destImagesName		= new ArrayList<String>();

	// value
	int		m_itemWidth					= 0; 
	/**
	 * Comma-joined attachment URLs built by updateAllData and copied into shopInfo.Attachments.
	 */
	String	imgs	= "";
	
	// --------------------------------------------------------------------------------
	//
	// Contents
	//
	// --------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_shop3);
		// Carries the fields from the earlier steps, including the three picture paths set in
		// MakeShop2Activity.
		shopInfo	= (NewShopInfo)getIntent().getSerializableExtra("SHOP_INFO");
		((TextView) findViewById(R.id.tvTopTitle)).setText("新增商家");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		initView();
	}
	/**
	 * Appends the newly delivered images, then writes the merged list back and calls setIntent so
	 * later getIntent calls see every image.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		arrPaths.addAll(intent.getStringArrayListExtra("dynamicImages"));
		intent.putExtra("dynamicImages", arrPaths);
		setIntent(intent);
		updateFileAdp();
	}
	
	// --------------------------------------------------------------------------------
	//
	// View
	//
	// --------------------------------------------------------------------------------
	private void initView()
	{
		// --------------------------------------------------
		//
		// left
		//
		// --------------------------------------------------
		m_itemWidth	= (myglobal.SCR_WIDTH - Utils.convertDipToPixels(this, 60))/3;
		
		// m_itemWidth is a third of the screen width after 60dp of margins, e.g. (1080 - 180) / 3
		// = 300px at 3x density; the add button gets that height to form a square cell.
		LinearLayout ll_gallerButton	= (LinearLayout)findViewById(R.id.ll_gallerButton);
		ViewGroup.LayoutParams lytParam	= ll_gallerButton.getLayoutParams();
		lytParam.height				= m_itemWidth;
		ll_gallerButton.setLayoutParams(lytParam);

		findViewById(R.id.iv_photo1).setOnClickListener(this);

		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// --------------------------------------------------
		//
		// right
		//
		// --------------------------------------------------
		gridFiles = (GridView)findViewById(R.id.gridFiles);
		updateFileAdp();
	}
	
	void updateFileAdp()
	{
		if ( arrPaths == null )
		{
			gridFiles.setVisibility(View.GONE);
		}
		else
		{
			gridFiles.setVisibility(View.VISIBLE);

			// Publishes the current image count in the static FileContainer.m_cSelImages.
			FileContainer.m_cSelImages	= arrPaths.size();
			if ( adpFiles == null )
			{
				adpFiles = new AdpFiles();
			}
			gridFiles.setAdapter(adpFiles);
			adpFiles.notifyDataSetChanged();

			ViewGroup.LayoutParams params;
			params	= gridFiles.getLayoutParams();
			
			// rowCount is size / 3 + 1: 4 images give 2 rows, 3 images give 2, none give 1. With
			// 300px cells at 3x density, 4 images make 600 + 30 + 60 = 690px.
			int	rowCount	= (arrPaths.size() + 3)/3;
			params.height	= m_itemWidth*rowCount + Utils.convertDipToPixels(this, 10)*(rowCount - 1) + Utils.convertDipToPixels(this, 20);
			gridFiles.setLayoutParams(params);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		Intent it;
		switch ( v.getId() )
		{
		case R.id.ivTopBack:
			it = new Intent(mContext, MakeShop2Activity.class);
			it.putExtra("SHOP_INFO", shopInfo);
			startActivity(it);
			finish();
			break;
		case R.id.iv_photo1:
			// The selector's picks come back under "dynamicImages".
			it = new Intent(this, FileSelectorActivity.class);
			startActivityForResult(it, REQUEST_CODE_SELECTOR);
			break;
		case R.id.btn_ok:
			uploadImage();
			break;
		}
		
		// Grid cells carry tags such as "image2" set in getView; the position is parsed out and
		// used only when arrPaths has that index.
		if ( v.getTag() != null )
		{
			String str	= v.getTag().toString();
			if ( str.startsWith("image") )
			{
				int pos	= Utils.getIntFromString(str.substring("image".length()));
				if ( arrPaths != null && arrPaths.size() >= pos + 1 )
					goGallery(pos);
			}
		}
	}
	
	// onClick -> Files -> uploadImage
	private void uploadImage()
	{
		// Fewer than four images shows a toast and nothing is sent.
		if ( arrPaths.size() >= 4 )
		{
			ArrayList<String> arrTemp = new ArrayList<String>();
			for (String file : arrPaths)
			{
				if (file.indexOf("https://") == -1)
					arrTemp.add(file);
			}
			
			// When nothing is left to upload, the shop is sent as createSupplier.
			if ( arrTemp.size() == 0 )
			{
				updateAllData();
				return;
			}
		
			// Only the first local path goes out per request; HandlerCallBack calls uploadImage
			// again for the next one.
			if ( !getThread_flag() )
			{
				setThread_flag(true);
				showWaitingView();
				
				MyHttpConnection con = new MyHttpConnection();
				con.param1 = arrTemp.get(0);
				con.post(this, MyHttpConnection.uploadImage, null, httpHandler);
			}
		}
		else
		{
			shortToast("图片必须四张");
		}
	}
	
	// --------------------------------------------------------------------------------
	//
	// AdpFiles
	//
	// --------------------------------------------------------------------------------
	private class AdpFiles extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public AdpFiles()
		{
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() { return arrPaths.size(); }
		@Override
		public Object getItem(int position) { return null; }
		@Override
		public long getItemId(int position) { return position; }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_1, null);
				// Each cell is a square of m_itemWidth, matching the height math in updateFileAdp.
				convertView.setLayoutParams(new AbsListView.LayoutParams(m_itemWidth, m_itemWidth));
				
				holder = new ViewHolder();
				holder.ivMain = (ImageView) convertView.findViewById(R.id.ivMain);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			String file = arrPaths.get(position);
			if (file.indexOf("https://") != -1)
				ImageLoader.getInstance().displayImage(file, holder.ivMain, options);
			else
				ImageLoader.getInstance().displayImage("file://" + file, holder.ivMain, options);
			// The tag and listener route a tap on the image back to this activity's onClick.
			holder.ivMain.setTag("image" + position);
			holder.ivMain.setOnClickListener(MakeShop3Activity.this);
			
			return convertView;
		}
		
		class ViewHolder
		{
			ImageView ivMain;
		}
	}
	
	void goGallery(int index)
	{
		ArrayList<String> arrTemp = new ArrayList<String>();
		for (String file : arrPaths)
		{
			if (file.indexOf("https://") != -1)
				arrTemp.add(file);
			else
				arrTemp.add("file://" + file);
		}
		
		Intent it = new Intent(this, ImageViewActivity.class);
		it.putExtra("index", index);
		it.putExtra("call_type", ImageViewActivity.IMAGE_DELETE);
		it.putStringArrayListExtra("images", arrTemp);
		
		startActivityForResult(it, REQUEST_CODE_GALLERY);
		arrTemp.clear();
	}
	
	
	// --------------------------------------------------------------------------------
	//
	// onActivityResult
	//
	// --------------------------------------------------------------------------------
	private static final int REQUEST_CODE_GALLERY = 0;
	private static final int REQUEST_CODE_SELECTOR = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( resultCode == RESULT_OK )
		{
			if ( requestCode == REQUEST_CODE_GALLERY )
			{
				arrPaths.clear();
				arrPaths.addAll(data.getStringArrayListExtra("images"));
				for ( int i = 0; i < arrPaths.size(); i++ )
					if ( arrPaths.get(i).indexOf("https://") == -1 )
						arrPaths.set(i, arrPaths.get(i).substring("file://".length()));

				updateFileAdp();
			}
			else if ( requestCode == REQUEST_CODE_SELECTOR )
			{
				// Selector picks are appended to the images already chosen.
				arrPaths.addAll(data.getStringArrayListExtra("dynamicImages"));

				updateFileAdp();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	// --------------------------------------------------------------------------------
	//
	// HandlerCallBack
	//
	// --------------------------------------------------------------------------------
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj)
	{
		switch( type )
		{
		case MyHttpConnection.uploadImage:
			// path of image
			String url = jsContentObj.getString("url");
			
			// store url
			for ( int i = 0; i < arrPaths.size(); i++ )
			{
				// The first local entry is the one uploadImage sent, as it takes arrTemp.get(0) in
				// the same order, so that entry gets the returned URL as long as arrPaths has not
				// changed in between.
				if ( arrPaths.get(i).indexOf("https://") == -1 )
				{
					arrPaths.set(i, MyHttpConnection.getAbsoluteUrl(2, url));
					break;
				}
			}
			
			// remained file exist or not
			boolean flg	= false;
			for ( String file : arrPaths )
				if ( file.indexOf("https://") == -1 )
					flg	= true;
			
			// has remained, continue
			if ( flg )
			{
				uploadImage();
			}
			else
			{
				updateAllData();
			}
			
			break;
		case MyHttpConnection.createSupplier:
			// Success leaves the flow: the result screen opens and this step finishes.
			Intent it = new Intent(mContext, RuzhuShangjiaActivity.class);
			startActivity(it);
			finish();
			break;
		}
	}
	
	private void updateAllData()
	{
		// Does nothing while the thread flag marks a request as running.
		if (!getThread_flag())
		{
			setThread_flag(true);
			
			// imgs is reset so repeated calls do not append twice; getOriginalUrl(2, …) turns each
			// URL back into server form, e.g. entries a, b, c give "a,b,c".
			imgs = "";
			for ( int i = 0; i < arrPaths.size(); i++ )
				imgs += (i == 0 ? "" : ",") + MyHttpConnection.getOriginalUrl(2, arrPaths.get(i));
			shopInfo.Attachments = imgs;
			
			showWaitingView();
			MyHttpConnection con = new MyHttpConnection();
			
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			
			params.put("Account", shopInfo.Account);
			params.put("Password", shopInfo.Password);
			params.put("SuppName", shopInfo.SuppName);
			params.put("ShopKind", shopInfo.ShopKind);
			params.put("Renjun", shopInfo.Renjun);
			params.put("Yongjin", shopInfo.YongjinVlaue);
			// replace removes every occurrence of the character, not only a trailing one, e.g.
			// "广东省" becomes "广东".
			params.put("ProvinceName", shopInfo.Province.replace("省", ""));
			params.put("CityName", shopInfo.City.replace("市", ""));
			params.put("DistName", shopInfo.Dist.replace("区", ""));
			
			params.put("AddrDetail", shopInfo.AddrDetail);
			params.put("Remark", shopInfo.Remark);
			
			params.put("ShopImage", shopInfo.ShopImage);
			params.put("MemberShipPic", shopInfo.MemberShipPic);
			params.put("IDCardPic", shopInfo.IDCardPic);
			params.put("Attachments", shopInfo.Attachments);
			params.put("Lianxiren", shopInfo.Lianxiren);
			params.put("Mobile", shopInfo.Mobile);
			params.put("Phone", shopInfo.Phone);
			
			params.put("Longitude", shopInfo.Longitude);
			params.put("Latitude", shopInfo.Latitude);
			
			con.post(mContext, MyHttpConnection.createSupplier, params, httpHandler);
		}
	}
	
	// --------------------------------------------------------------------------------
	//
	//	KeyDown
	//
	// --------------------------------------------------------------------------------
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
	    	boolean bResult = false;
			// Back mirrors ivTopBack, reopening step two with shopInfo, and consumes the key.
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
			{
				Intent it = new Intent(mContext, MakeShop2Activity.class);
				it.putExtra("SHOP_INFO", shopInfo);
				startActivity(it);
				finish();
				bResult = true;
			}
			else
			{
				bResult = super.onKeyDown(keyCode, event);
			}
			return bResult;
		}
}
