/*
 * Shows the user's account home page. On every resume while logged in it posts getMyMainData,
 * stores the returned counts and role flags, fills the views and reveals the scroll view, which
 * stays hidden until then. Click handlers open the account's sub-screens. Changing the avatar
 * chains activity results: action sheet (421), then camera or gallery, then crop, then upload
 * through uploadUserImage, whose reply saves the new image URL in the stored user info and reloads
 * the photo. A local broadcast receiver is registered in onCreate and unregistered in onDestroy,
 * and it refreshes the system-message badge.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.crope.CropImage;
import com.star.zhenhuisuan.user.crope.ImageUtil;
import com.star.zhenhuisuan.user.crope.InternalStorageContentProvider;
import com.star.zhenhuisuan.user.data.ActionItem;
import com.star.zhenhuisuan.user.ui.ScrollViewExt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 我的首页
 */
public class WodeMainActivity extends BaseActivity implements View.OnClickListener {

	ScrollViewExt svMain;
	ImageView ivPhoto;
	TextView tvUserName;
	TextView tvFavorKey;
	TextView tvRenmai;
	TextView tvGuanzhu;
	TextView tvJifen;
	TextView tvFenxiangbi;

	LinearLayout llShenqingXingxiang;
	LinearLayout llGongzuoXingxiang;
	LinearLayout llShenqingRuzhuShangjia;
	LinearLayout llShenqingDailishang;
	TextView tvShenqingRuzhuShangjia;
	View vShenqingRuzhuShangjia;
	View vShenqingDailishang;
	ImageView ivBadge;
	

	/**
	 * Raw strings from the getMyMainData reply; the Is* flags count as set only when equal to "1", and any
	 * other value, including null, counts as not set.
	 */
	String FavorKey;
	String Fenxiangbi;
	String Jifen;
	String guanzhu;
	String renmai;
	String IsSupplier;
	String IsAmbass;
	String IsAgent;
	/**
	 * Listens only for Utils.BROAD_SYS_NEWS and is kept in this field so onDestroy can unregister
	 * the same instance.
	 */
	MyBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_main);
		initView();
		// -----------注册Broadcast消息监听-----------//
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Utils.BROAD_SYS_NEWS);
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
				myIntentFilter);
	}

	private void initView() {
		svMain = (ScrollViewExt) findViewById(R.id.svMain);
		// Stays invisible with the waiting view shown until setData runs. If the user is not
		// logged in, onResume posts no request and the content remains hidden.
		svMain.setVisibility(View.INVISIBLE);
		this.showWaitingView();

		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvFavorKey = (TextView) findViewById(R.id.tvFavorKey);
		tvRenmai = (TextView) findViewById(R.id.tvRenmai);
		tvGuanzhu = (TextView) findViewById(R.id.tvGuanzhu);
		tvJifen = (TextView) findViewById(R.id.tvJifen);
		tvFenxiangbi = (TextView) findViewById(R.id.tvFenxiangbi);

		llShenqingXingxiang = (LinearLayout) findViewById(R.id.llShenqingXingxiang);
		llGongzuoXingxiang = (LinearLayout) findViewById(R.id.llGongzuoXingxiang);
		llShenqingDailishang = (LinearLayout) findViewById(R.id.llShenqingDailishang);
		llShenqingRuzhuShangjia = (LinearLayout) findViewById(R.id.llShenqingRuzhuShangjia);
		vShenqingRuzhuShangjia = findViewById(R.id.vShenqingRuzhuShangjia);
		vShenqingDailishang = findViewById(R.id.vShenqingDailishang);
		
		ivBadge = (ImageView) findViewById(R.id.ivBadge);
		
		tvShenqingRuzhuShangjia = (TextView) findViewById(R.id.tvShenqingRuzhuShangjia);

		findViewById(R.id.ivPhoto).setOnClickListener(this);
		findViewById(R.id.ivModify).setOnClickListener(this);
		findViewById(R.id.llFavorCode).setOnClickListener(this);
		findViewById(R.id.llGuanzhu).setOnClickListener(this);
		findViewById(R.id.llFriend).setOnClickListener(this);
		findViewById(R.id.llJifen).setOnClickListener(this);
		findViewById(R.id.llFenxiangbi).setOnClickListener(this);
		findViewById(R.id.llBank).setOnClickListener(this);
		findViewById(R.id.llOrder).setOnClickListener(this);
		findViewById(R.id.llYaoqing).setOnClickListener(this);
		findViewById(R.id.llShenqingXingxiang).setOnClickListener(this);
		findViewById(R.id.llShenqingDailishang).setOnClickListener(this);
		findViewById(R.id.llShenqingRuzhuShangjia).setOnClickListener(this);
		findViewById(R.id.llSetting).setOnClickListener(this);
		findViewById(R.id.llGongzuoXingxiang).setOnClickListener(this);
		findViewById(R.id.llXiaoxi).setOnClickListener(this);
		
		setBadge();
		

	}
	/**
	 * Badge visibility follows the flag kept by Utils.getIsSysBadge; the receiver calls this again
	 * on each system-message broadcast.
	 */
	private void setBadge(){
		if (mContext != null) {
			boolean flag = Utils.getIsSysBadge(mContext);
			if(flag){
				ivBadge.setVisibility(View.VISIBLE);
			}else{
				ivBadge.setVisibility(View.GONE);
			}
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so counts changed in a sub-screen show up when the user comes
		// back.
		if (isLogin()) {
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			con.post(mContext, MyHttpConnection.getMyMainData, params, httpHandler);
		}
	}

	@Override
	protected void onPause() {
		// Clears the waiting view on pause, whether or not the data or upload reply has arrived.
		hideWaitingView();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	@Override
	public void HandlerCallBack(int msgId, JSONObject jsContentObj) {
		switch (msgId) {
		case MyHttpConnection.getMyMainData:
			// Values are kept as raw strings; the flags are interpreted later by setData and by
			// onClick.
			FavorKey = jsContentObj.getString("FavorKey");// 收藏码
			Fenxiangbi = jsContentObj.getString("Fenxiangbi");// 分享币
			Jifen = jsContentObj.getString("Jifen");// 积分
			guanzhu = jsContentObj.getString("guanzhu");// 关注
			renmai = jsContentObj.getString("renmai");// 人脉
			IsSupplier = jsContentObj.getString("IsSupplier");
			IsAmbass = jsContentObj.getString("IsAmbass");
			IsAgent = jsContentObj.getString("IsAgent");

			setData();
			break;
		case MyHttpConnection.uploadUserImage:
			// The cropped temp file kept in uploadPath is removed once the server confirms the
			// upload.
			Utils.DeleteFile(uploadPath);// 删除路径

			String fileUrl = jsContentObj.getString("url");
			// The URL is written to stored user info first, and myglobal.user is then re-read so
			// the in-memory user matches what was saved.
			Utils.setUserInfo(mContext, "UserImage", fileUrl);
			myglobal.user = Utils.getUserInfo(mContext);
			showImageByLoader(
					MyHttpConnection
							.getAbsoluteUrl(2, myglobal.user.UserImage),
					ivPhoto, optionsUser, 1);
			break;

		default:
			break;
		}
	}

	private void setData() {
		tvFavorKey.setText(FavorKey);
		tvFenxiangbi.setText(Fenxiangbi);
		tvJifen.setText(Jifen);
		tvGuanzhu.setText(guanzhu);
		tvRenmai.setText(renmai);
		// Ambassadors ("1") see the work row in place of the apply row; any other value, including
		// null, shows the apply row.
		if ("1".equals(IsAmbass)) {
			llShenqingXingxiang.setVisibility(View.GONE);
			llGongzuoXingxiang.setVisibility(View.VISIBLE);
		} else {
			llShenqingXingxiang.setVisibility(View.VISIBLE);
			llGongzuoXingxiang.setVisibility(View.GONE);
		}
		// Only the label changes here; onClick checks the same flag to decide between the web page
		// and the application screen.
		if ("1".equals(IsSupplier)) {
			tvShenqingRuzhuShangjia.setText("已通过商家");
		}
		// There is no else branch, so when the flag is not "1" the agent row and its divider keep
		// the visibility they already have.
		if ("1".equals(IsAgent)) {
			llShenqingDailishang.setVisibility(View.GONE);
			vShenqingDailishang.setVisibility(View.GONE);
		}
		tvUserName.setText(myglobal.user.UserName);
		showImageByLoader(
				MyHttpConnection.getAbsoluteUrl(2, myglobal.user.UserImage),
				ivPhoto, optionsUser, 1);
		svMain.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPhoto:
			// 弹出拍照与从相册选择照片对话框
			getPhotoFromCameraOrAlbum();
			break;
		case R.id.ivModify:// 修改资料
			// it is declared in this case and reused by the later cases, because every case shares
			// the switch's one scope.
			Intent it = new Intent(mContext, ModifyInfoActivity.class);
			startActivity(it);
			break;
		case R.id.llFavorCode:
			it = new Intent(mContext, FavorCodeActivity.class);
			startActivity(it);
			break;
		case R.id.llFriend:
			it = new Intent(mContext, FriendActivity.class);
			startActivity(it);
			break;
		case R.id.llGuanzhu:
			it = new Intent(mContext, GuanzhuActivity.class);
			startActivity(it);
			break;
		case R.id.llJifen:
			it = new Intent(mContext, JifenActivity.class);
			startActivity(it);
			break;
		case R.id.llFenxiangbi:
			it = new Intent(mContext, FenxiangbiActivity.class);
			startActivity(it);
			break;
		case R.id.llOrder:
			it = new Intent(mContext, OrderListActivity.class);
			startActivity(it);
			break;
		case R.id.llYaoqing:
			it = new Intent(mContext, YaoqingActivity.class);
			startActivity(it);
			break;
		case R.id.llBank:
			// 银行卡管理
			it = new Intent(mContext, BankCardActivity.class);
			it.putExtra("call_type", BankCardActivity.BANK_CARD_EDIT);
			startActivity(it);
			break;
		case R.id.llXiaoxi:
			// 系统消息管理
			it = new Intent(mContext, SysXiaoxiActivity.class);
			startActivity(it);
			break;
		case R.id.llShenqingXingxiang:
			it = new Intent(mContext, ShenqingXingxiangActivity.class);
			startActivity(it);
			break;
		case R.id.llGongzuoXingxiang:
			it = new Intent(mContext, GongzuoXingxiangActivity.class);
			startActivity(it);
			break;
		case R.id.llShenqingRuzhuShangjia:
			// 申请入驻商家
			if ("1".equals(IsSupplier)) {// 跳到网页
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(MyHttpConnection.getAbsoluteUrl(2,
						"fenxiangSupp")));
				startActivity(intent);
			} else {
				it = new Intent(mContext, ShenqingRuzhuShangjiaActivity.class);
				startActivity(it);
			}
			break;
		case R.id.llShenqingDailishang:
			// 申请代理商
			it = new Intent(mContext, ShenqingDailishangActivity.class);
			startActivity(it);
			break;
		case R.id.llSetting:
			it = new Intent(mContext, SettingActivity.class);
			startActivity(it);
			break;
		}
	}

	public void getPhotoFromCameraOrAlbum() {
		// Ids 1000 and 1001 are the values the action sheet returns in the "selected" extra, which
		// onActivityResult reads under request 421.
		Intent it = new Intent(this, ActionSheet2Activity.class);
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, "拍 照", 0));
		actionList.add(new ActionItem(1001, "从手机相册选择", 0));
		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);
		startActivityForResult(it, 421);
	}

	// Crope Photo
	private File mSrcFile = null;
	private File mDestFile = null;
	/**
	 * Request codes for the gallery, camera and crop steps; they are distinct from 421, which is
	 * used for the action sheet.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

	public void createNewPictureDestFile() {
		// Uses a fixed name, so each new pick or capture overwrites the previous file.
		mDestFile = new File(MyGlobal.temp_path, "pingjia_photo.jpg");
	}

	public void createNewSrcFile() {
		// Created once and then reused. It goes to external storage when it is mounted; otherwise
		// it goes to the app's files directory.
		if (mSrcFile == null) {
			// check external if exist
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mSrcFile = new File(Environment.getExternalStorageDirectory(),
						"wsy_temp.jpg");
			} else {
				mSrcFile = new File(getFilesDir(), "wsy_temp.jpg");
			}
		}
	}

	private void takePicture() {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			createNewSrcFile();
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			// The same storage check as createNewSrcFile decides between a file URI and the
			// internal content provider's URI for the camera output.
			if (Environment.MEDIA_MOUNTED.equals(state))
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			else
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					mImageCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	String uploadPath = "";

	private void uploadPhoto(String thePath) {
		this.showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		// The file path travels in con.param1 and no RequestParams are sent.
		con.param1 = thePath;
		con.post(this, MyHttpConnection.uploadUserImage, null, httpHandler);
	}

	private void startCropImage(String srcPath, String destPath) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcPath);
		intent.putExtra("dest-path", destPath);
		intent.putExtra("scale", true);
		// With aspectX and aspectY both 1, the crop is square.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("originalEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 421) {
				// Defaults to 0, which matches neither action, so a result with no "selected"
				// extra does nothing.
				int selected = data.getIntExtra("selected", 0);
				if (selected == 1000) {// 照相
					takePicture();
				} else if (selected == 1001) {// 打开相册
					openGallery();
				}
			} else if (requestCode == REQUEST_CODE_GALLERY) {
				try {
					// The picked image is copied into mDestFile and then cropped in place, because
					// the source and destination paths are the same.
					createNewPictureDestFile();
					InputStream inputStream = getContentResolver()
							.openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(
							mDestFile);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					startCropImage(mDestFile.getPath(), mDestFile.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
				try {
					createNewPictureDestFile();
					// The camera wrote to mSrcFile, and the crop result goes to mDestFile.
					startCropImage(mSrcFile.getPath(), mDestFile.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
				String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				// Kept in the field so the uploadUserImage reply can delete this file.
				uploadPath = path;
				uploadPhoto(uploadPath);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// A Back key down returns false without reaching super.onKeyDown; other keys and
				// other actions fall through to super.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
    public class MyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Guards against a null intent or action before comparing against BROAD_SYS_NEWS.
        	if (intent != null && intent.getAction() != null) {
    			// 系统消息Action
    			if (intent.getAction().equals(Utils.BROAD_SYS_NEWS)) {
    				setBadge();
    			} 
    		}
        }
    }
}
