/*
 * Second step of a shop-creation flow: takes a NewShopInfo from the "SHOP_INFO" extra and fills
 * three picture slots (shop, membership, ID card) by camera or gallery. Tapping a slot records it
 * in selKind and opens an action sheet with request code 421. Its choice starts the camera or the
 * gallery, and the result file is posted by uploadPhoto. HandlerCallBack stores the returned
 * server path in the field that selKind names. The Next view copies the three paths into shopInfo
 * and opens MakeShop3Activity, while Back reopens MakeShopActivity with the same object.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.crope.ImageUtil;
import com.star.zhenhuisuan.user.crope.InternalStorageContentProvider;
import com.star.zhenhuisuan.user.data.ActionItem;
import com.star.zhenhuisuan.user.data.NewShopInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MakeShop2Activity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Request codes matched in onActivityResult; the action sheet uses the literal 421 rather than
	 * one of these.
	 */
	public static final int REQUEST_CODE_GALLERY = 1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;

	/**
	 * mSrcFile is the camera's output target, created once and then reused; mDestFile is the
	 * gallery copy target, reset on each pick.
	 */
	private File mSrcFile = null;
	private File mDestFile = null;

	ImageView ivShopImage, ivMemberShipPic, ivIDCardPic;
	NewShopInfo	shopInfo;
	/**
	 * Server-side paths, from an upload response or from shopInfo, turned into absolute URLs with
	 * getAbsoluteUrl(2, …) only for display.
	 */
	String	ShopImage, MemberShipPic, IDCardPic;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_shop2);
		shopInfo	= (NewShopInfo)getIntent().getSerializableExtra("SHOP_INFO");
		initView();
	}
	private void initView()
	{
		((TextView) findViewById(R.id.tvTopTitle)).setText("新增商家");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		ivShopImage = (ImageView) findViewById(R.id.ivShopImage);
		ivMemberShipPic = (ImageView) findViewById(R.id.ivMemberShipPic);
		ivIDCardPic = (ImageView) findViewById(R.id.ivIDCardPic);

		ivShopImage.setOnClickListener(this);
		ivMemberShipPic.setOnClickListener(this);
		ivIDCardPic.setOnClickListener(this);

		findViewById(R.id.tvReg).setOnClickListener(this);

		setData();
	}
	
	/**
	 * Restores pictures only when shopInfo exists and its Account passes Utils.isValid; otherwise
	 * the three fields stay null.
	 */
	private void setData() {
		if (shopInfo == null) return;
		if (!Utils.isValid(shopInfo.Account)) return;
		
		ShopImage = shopInfo.ShopImage;
		MemberShipPic = shopInfo.MemberShipPic;
		IDCardPic = shopInfo.IDCardPic;
		
		if (!Utils.isEmpty(ShopImage))
			showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, ShopImage), ivShopImage, options, 0);
		if (!Utils.isEmpty(MemberShipPic))
			showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, MemberShipPic), ivMemberShipPic, options, 0);
		if (!Utils.isEmpty(IDCardPic))
			showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, IDCardPic), ivIDCardPic, options, 0);
	}

	@Override
	public void onClick(View v)
	{
		Intent it;
		switch (v.getId())
		{
		// Proceeds with whatever the three fields hold, including null for a slot never uploaded.
		case R.id.tvReg:
			setImageData();
			break;
		case R.id.ivShopImage:
			// selKind tells HandlerCallBack which slot the next upload response belongs to.
			selKind = 1;
			getPhotoFromCameraOrAlbum();
			break;
		case R.id.ivMemberShipPic:
			selKind = 2;
			getPhotoFromCameraOrAlbum();
			break;
		case R.id.ivIDCardPic:
			selKind = 3;
			getPhotoFromCameraOrAlbum();
			break;
		// Reopens the first step instead of returning to it; picture choices made here are not
		// copied into shopInfo on this path.
		case R.id.ivTopBack:
			it = new Intent(mContext, MakeShopActivity.class);
			it.putExtra("SHOP_INFO", shopInfo);
			startActivity(it);
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Writes the three paths into the shared shopInfo before it is passed on, so the next step's
	 * createSupplier request sends them.
	 */
	private void setImageData() {
			shopInfo.ShopImage = ShopImage;
			shopInfo.MemberShipPic = MemberShipPic;
			shopInfo.IDCardPic = IDCardPic;
			
			Intent it = new Intent(mContext, MakeShop3Activity.class);
			it.putExtra("SHOP_INFO", shopInfo);
			startActivity(it);
			finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only successful results are handled; a cancelled pick leaves selKind set until the next
		// tap overwrites it.
		if (resultCode == RESULT_OK) {
			// The codes 1000 and 1001 are the ActionItem ids given in getPhotoFromCameraOrAlbum.
			if (requestCode == 421) {
				int selected = data.getIntExtra("selected", 0);
				if ( selected == 1000 ) {	// 1000 take photo
					takePicture();
				} else if ( selected == 1001 ) {	// 1001 gallery photo
					openGallery();
				}
			} else if (requestCode == REQUEST_CODE_GALLERY) {
				try
				{
					// The gallery returns a content URI, so its bytes are copied into mDestFile to
					// get a local file path to upload.
					createNewPictureDestFile();

					InputStream inputStream = getContentResolver().openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();

					// 이미지를 업로드한다.
					setThread_flag(true);
					// uploadPath is kept so HandlerCallBack can hand the local file to
					// Utils.DeleteFile once the server replies.
					uploadPath = mDestFile.getPath();
					uploadPhoto(uploadPath);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
				try {
					createNewPictureDestFile();

					// 이미지를 업로드한다.
					setThread_flag(true);
					// The camera wrote to mSrcFile through EXTRA_OUTPUT, so that file is uploaded.
					uploadPath = mSrcFile.getPath();
					uploadPhoto(uploadPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			super.onActivityResult(requestCode, resultCode, data);
		}	
	}


	public void getPhotoFromCameraOrAlbum()
	{
		Intent it = new Intent(this, ActionSheet2Activity.class);
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, "拍 照", 0));
		actionList.add(new ActionItem(1001, "从手机相册选择", 0));

		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);

		startActivityForResult(it, 421);
	}
	public void createNewPictureDestFile() {
		// Fixed name: each gallery pick overwrites the previous copy.
		mDestFile = new File(MyGlobal.temp_path, "temp_photo.jpg");
	}
	/**
	 * Chooses the external storage root when mounted, else the app's files directory; the choice
	 * is made once and kept even if storage state changes.
	 */
	public void createNewSrcFile() {
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
			if ( Environment.MEDIA_MOUNTED.equals(state) ) {
				mSrcFile = new File(Environment.getExternalStorageDirectory(), "wsy_temp.jpg");
			} else {
				mSrcFile = new File(getFilesDir(), "wsy_temp.jpg");
			}
		}
	}
	private void takePicture(){
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			createNewSrcFile();
			
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			// When external storage is not mounted, the camera gets the app provider's content URI
			// instead of a file URI into the private files directory.
			if ( Environment.MEDIA_MOUNTED.equals(state) ) {
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			} else {
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}

			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			/* 카메라 앱이 없으면 무시한다. */
		}
	}
	private void openGallery(){
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}
	private void uploadPhoto(String path)
	{
		showWaitingView();

		MyHttpConnection con = new MyHttpConnection();
		con.param1 = path;
		// Answered in HandlerCallBack under the same request type.
		con.post(this, MyHttpConnection.uploadImage, null, httpHandler);
	}
	/////////////////////////////////
	
	String	uploadPath	= "";
	/**
	 * 0 means no slot is waiting; 1 is the shop image, 2 the membership picture, 3 the ID card.
	 */
	int		selKind	= 0;
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj)
	{
		switch (type)
		{
		case MyHttpConnection.uploadImage:	//image upload
			// The local file is handed for deletion before the slot check, so it happens even when
			// selKind is 0.
			Utils.DeleteFile(uploadPath);
			String filePath = jsContentObj.getString("url");
			// Example: tapping the membership view sets selKind to 2, so the returned url lands in
			// MemberShipPic, is shown in ivMemberShipPic and selKind returns to 0.
			if ( selKind == 1 )
			{
				ShopImage = filePath;
				selKind	= 0;
				showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, ShopImage), ivShopImage, options, 0);
			}
			else if ( selKind == 2 )
			{
				MemberShipPic = filePath;
				selKind	= 0;
				showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, MemberShipPic), ivMemberShipPic, options, 0);
			}
			else if ( selKind == 3 )
			{
				IDCardPic = filePath;
				selKind	= 0;
				showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, IDCardPic), ivIDCardPic, options, 0);
			}
			
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bResult = false;
		// Back behaves like ivTopBack and returns true so the key is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent it = new Intent(mContext, MakeShopActivity.class);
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
