/*
 * Lets the user rate an order with one to five stars, write a text review and attach photos, then
 * posts the review to the server. A photo comes from the camera or the gallery, chosen in an
 * action sheet; it is uploaded from a local file, and the path the server returns is added to
 * ImageArr, which feeds the photo grid. Server replies come back through HandlerCallBack by
 * request type. A successful review opens a dialog whose OK button broadcasts completion and
 * closes the screen. The thread flag is set before each request and is checked before a submit or
 * an add-photo tap starts.
 */
package com.star.zhenhuisuan.user.shop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.ImageViewActivity;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.crope.ImageUtil;
import com.star.zhenhuisuan.user.crope.InternalStorageContentProvider;
import com.star.zhenhuisuan.user.data.ActionItem;
import com.star.zhenhuisuan.user.dlg.BaseDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as the click listener for the back and submit buttons, the stars and the buttons of the
 * thanks dialog.
 */
public class OrderPingjiaActivity extends BaseActivity implements
		View.OnClickListener {
	ImageView ivStar1, ivStar2, ivStar3, ivStar4, ivStar5;
	EditText etPingjia;
	TextView tvLimit;
	
	public static final int REQUEST_CODE_GALLERY = 0x1; // 相册
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2; // 拍照
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3; // 裁剪
	/**
	 * Request code for the image viewer, which returns the remaining images under "images" after
	 * deletions.
	 */
	public static final int REQUEST_CODE_IMAGE_DELETE = 0x4; 

	private GridView mGridView;
	private GalleryImageGridAdapter mAdapter;

	private File mSrcFile = null;
	private File mDestFile = null;
	String uploadPath = "";

	/**
	 * Server paths of the uploaded photos, in upload order; the grid shows one more cell than this
	 * list holds, for adding a photo.
	 */
	private ArrayList<String> ImageArr = new ArrayList<String>();

	private BaseDialog dlgBox;
	/**
	 * Set true when the thanks dialog opens and false when either of its buttons is pressed.
	 */
	private Boolean dlgShowFlg = false;

	/**
	 * 0 means no star chosen yet, and setPingjia refuses to submit in that case.
	 */
	int mark = 0; // 几颗星

	String shopIdx, orderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_order_pingjia);

		// Sent unchanged as SuppId and OrderNum in the review request.
		shopIdx = getIntent().getStringExtra("SHOP_IDX");
		orderNo = getIntent().getStringExtra("ORDER_NO");

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("写评价");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		((TextView) findViewById(R.id.tvTopRight)).setText("提交");
		findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);

		ivStar1 = (ImageView) findViewById(R.id.ivStar1);
		ivStar1.setOnClickListener(this);
		ivStar2 = (ImageView) findViewById(R.id.ivStar2);
		ivStar2.setOnClickListener(this);
		ivStar3 = (ImageView) findViewById(R.id.ivStar3);
		ivStar3.setOnClickListener(this);
		ivStar4 = (ImageView) findViewById(R.id.ivStar4);
		ivStar4.setOnClickListener(this);
		ivStar5 = (ImageView) findViewById(R.id.ivStar5);
		ivStar5.setOnClickListener(this);

		tvLimit = (TextView) findViewById(R.id.tvLimit);

		etPingjia = (EditText) findViewById(R.id.etPingjia);
		etPingjia.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows 200 minus the current length, so 30 typed characters reads 170.
				tvLimit.setText("还能输入"
						+ (200 - etPingjia.getText().toString().length()) + "字");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		mGridView = (GridView) findViewById(R.id.gdGallery);
		// Builds the grid at once so that the empty list still shows the add cell.
		setGridView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivStar1:
			mark = 1;
			setMark();
			break;
		case R.id.ivStar2:
			mark = 2;
			setMark();
			break;
		case R.id.ivStar3:
			mark = 3;
			setMark();
			break;
		case R.id.ivStar4:
			mark = 4;
			setMark();
			break;
		case R.id.ivStar5:
			mark = 5;
			setMark();
			break;

		// These ids come from the BaseDialog built in HandlerCallBack, which receives this
		// activity as its listener.
		case R.id.btn_confirm_ok: {
			dlgShowFlg = false;
			dlgBox.dismiss();
			pingjiaComplete();
			break;
		}
		case R.id.btn_confirm_no: {
			dlgShowFlg = false;
			dlgBox.dismiss();
			break;
		}
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvTopRight:
			setPingjia();
			break;

		}
	}

	/**
	 * Sends two local broadcasts, the completion notice and a switch to tab 0, then closes the
	 * screen.
	 */
	private void pingjiaComplete() {
		Intent theIntent = new Intent(Utils.BROAD_PINGJIA_COMPLETE);
		LocalBroadcastManager.getInstance(OrderPingjiaActivity.this)
				.sendBroadcast(theIntent);

		Intent theIntent1 = new Intent(Utils.BROAD_SET_TAB);
		theIntent1.putExtra("tabId", 0);
		LocalBroadcastManager.getInstance(OrderPingjiaActivity.this)
				.sendBroadcast(theIntent1);

		finish();
	}

	/**
	 * Selects every star up to mark; with mark 3, stars 1 to 3 are selected and 4 and 5 are
	 * cleared.
	 */
	private void setMark() {
		ivStar1.setSelected(mark >= 1);
		ivStar2.setSelected(mark >= 2);
		ivStar3.setSelected(mark >= 3);
		ivStar4.setSelected(mark >= 4);
		ivStar5.setSelected(mark >= 5);
	}

	private void setPingjia() {
		// A pending request makes the tap do nothing, with no message.
		if (getThread_flag()) {
			return;
		} else {
			if (mark == 0 || etPingjia.getText().toString().trim().isEmpty()) {
				shortToast("请输入评价内容！");
				return;
			}

			showWaitingView();
			// The flag is set before the post so that repeated taps while waiting are ignored.
			setThread_flag(true);

			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("SuppId", shopIdx);
			params.put("OrderNum", orderNo);
			params.put("EvalMark", mark);
			params.put("Content", etPingjia.getText().toString().trim());
			String str = "";
			// Joins the paths with commas, so ["a.jpg","b.jpg"] becomes "a.jpg,b.jpg" and no
			// photos send an empty string.
			for (int i = 0; i < ImageArr.size(); i++) {
				if (i > 0) str += ",";
				str += ImageArr.get(i);
			}
			params.put("Pictures", str);
			con.post(mContext, MyHttpConnection.setEvaluate, params,
					httpHandler);
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
	    case MyHttpConnection.uploadImage:
	    {
	    	// The local copy is removed once the server has answered its upload, and then the
	    	// returned url is shown in the grid.
	    	Utils.DeleteFile(uploadPath); // 删除已上传的图片
	    	
			String filePath = jsContentObj.getString("url"); 
				    	
			ImageArr.add(filePath);
			
			setGridView();

	        break;
	    }
			
		case MyHttpConnection.setEvaluate:
			dlgShowFlg = true;
			String msg = "感谢您的支持！\n我们一定会做的更好的";
			dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
					"dlgConfirmOk", "感谢您的支持", msg, "返回首页", this);
			dlgBox.show();

			break;

		case MyHttpConnection.createHeedback:
			shortToast("报错提交成功！");
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so backing out of the image viewer leaves ImageArr
		// unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		// 421 is the action sheet; the ids 1000 and 1001 match the items built in
		// getPhotoFromCameraOrAlbum.
		if (requestCode == 421) {
			int selected = data.getIntExtra("selected", 0);

			if (selected == 1000) {
				takePicture();

			} else if (selected == 1001) {
				openGallery();
			}
		} else {
			if (requestCode == REQUEST_CODE_GALLERY) {
				// Copies the picked image into the fixed temp file, so each pick overwrites the
				// previous copy, then uploads that file.
				try {
					createNewPictureDestFile();
					InputStream inputStream = getContentResolver()
							.openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(
							mDestFile);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					setThread_flag(true);
					uploadPath = mDestFile.getPath();
					uploadPhoto(uploadPath);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) { // 拍照取照片
				// The camera wrote the photo to the EXTRA_OUTPUT location given in takePicture, so
				// the upload reads mSrcFile.
				try {
					createNewPictureDestFile();
					setThread_flag(true);
					uploadPath = mSrcFile.getPath();
					uploadPhoto(uploadPath);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == REQUEST_CODE_IMAGE_DELETE) {
				// update photo arr
				ImageArr.clear();
				// Replaces the list with what the viewer kept; each entry is passed through
				// getOriginalUrl with the same type 2 that getAbsoluteUrl used when the viewer
				// list was built.
				ImageArr.addAll(data.getStringArrayListExtra("images"));

				for (int i = 0; i < ImageArr.size(); i++) {
					ImageArr.set(
							i,
							MyHttpConnection.getOriginalUrl(2,
									ImageArr.get(i)));
				}
				setGridView();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the two-item action sheet; its choice returns to onActivityResult under code 421.
	 */
	public void getPhotoFromCameraOrAlbum() {
		Intent it = new Intent(OrderPingjiaActivity.this,
				ActionSheet2Activity.class);

		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, "拍 照", 0));
		actionList.add(new ActionItem(1001, "从手机相册选择", 0));

		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);

		startActivityForResult(it, 421);

	}

	/**
	 * Uses one fixed file name in MyGlobal.temp_path, so only one gallery copy exists at a time.
	 */
	public void createNewPictureDestFile() {
		mDestFile = new File(MyGlobal.temp_path,
				"pingjia_photo.jpg");
	}

	/**
	 * Created once and reused; it goes in the external storage root when that is mounted,
	 * otherwise in the app's files folder.
	 */
	public void createNewSrcFile() {
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mSrcFile = new File(Environment.getExternalStorageDirectory(),
						"wsy_temp.jpg");
			} else {
				mSrcFile = new File(this.getFilesDir(), "wsy_temp.jpg");
			}
		}
	}

	/**
	 * If no camera app can take the intent, the ActivityNotFoundException is caught and nothing
	 * happens.
	 */
	private void takePicture() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		try {
			createNewSrcFile();
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			} else {
				// Without external storage the camera writes through the internal content provider
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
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

	/**
	 * The file path travels in con.param1 with no request params, and the reply arrives in
	 * HandlerCallBack under uploadImage.
	 */
	private void uploadPhoto(String path) {
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		con.param1 = path;
		con.post(this, MyHttpConnection.uploadImage, null, httpHandler);
	}

	/**
	 * Three cells per row with four 10dp gaps; for a 1080px screen where 10dp is 30px, the cell is
	 * (1080-120)/3 = 320px.
	 */
	private void setGridView() {
		int CELL_SIZE = (int) ((myglobal.SCR_WIDTH - Utils.convertDipToPixels(
				this, 10) * 4) / 3.0f);

		mAdapter = new GalleryImageGridAdapter(this, CELL_SIZE);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// The cell at ImageArr.size() is the add cell, and any lower position is a photo.
				if (position != ImageArr.size()) {
					ArrayList<String> arrTemp = new ArrayList<String>();
					for (String path : ImageArr) {
						// Empty paths are skipped when building the viewer's list of absolute
						// urls.
						if (!path.equals("")) {
							String url = MyHttpConnection.getAbsoluteUrl(2,
									path);
							arrTemp.add(url);
						}
					}
					Intent it = new Intent(mContext, ImageViewActivity.class);
					it.putExtra("index", position);
					it.putExtra("call_type", ImageViewActivity.IMAGE_DELETE);
					it.putStringArrayListExtra("images", arrTemp);

					startActivityForResult(it, REQUEST_CODE_IMAGE_DELETE);

					arrTemp.clear();
				} else {
					// The add cell is ignored while a request is pending; otherwise the keyboard
					// is hidden before the action sheet opens.
					if (getThread_flag()) {
						return;
					} else {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								OrderPingjiaActivity.this.getCurrentFocus()
										.getWindowToken(), 0);
						getPhotoFromCameraOrAlbum();
					}
				} // end if
			}
		});

		// set height
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridView
				.getLayoutParams();
		// Rows = ceil((n+1)/3), each cell plus a gap, minus the last gap; with 2 photos that is 1
		// row, 350-30 = 320px, and with 3 photos 2 rows, 700-30 = 670px.
		params.height = (int) ((Utils.convertDipToPixels(this, 10) + CELL_SIZE)
				* Math.ceil((ImageArr.size() + 1) / 3.0f) - Utils
				.convertDipToPixels(this, 10));
		mGridView.setLayoutParams(params);
	}

	/**
	 * Reads ImageArr from the activity directly, so the grid matches the list only after
	 * setGridView rebuilds it.
	 */
	public class GalleryImageGridAdapter extends BaseAdapter {
		Context mContext;
		int IMAGECELL_SIZE;
		private LayoutInflater inflater = null;

		public GalleryImageGridAdapter(Context context, int imageSize) {
			mContext = context;
			IMAGECELL_SIZE = imageSize;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// One extra position for the add cell.
			return ImageArr.size() + 1;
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

			View vi = convertView;
			final ViewHolder holder;
			if (convertView == null) {
				// Inflated with a null parent; the ViewHolder keeps the frame so later binds can
				// resize it.
				vi = inflater.inflate(R.layout.item_img_album, null);

				holder = new ViewHolder();
				holder.reFrame = (RelativeLayout) vi.findViewById(R.id.reFrame);
				holder.ivThumb = (ImageView) vi.findViewById(R.id.ivThumb);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			((ImageView) vi.findViewById(R.id.ivThumb)).setImageBitmap(null);

			if (position < ImageArr.size()) {
				showImageByLoader(MyHttpConnection.getAbsoluteUrl(2,
						ImageArr.get(position)), (ImageView) vi
						.findViewById(R.id.ivThumb), options, 0);
			} else {
				((ImageView) vi.findViewById(R.id.ivThumb))
						.setImageResource(R.drawable.pic_add);
			}

			// Each bind makes the frame a square of the computed cell size.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.reFrame
					.getLayoutParams();
			params.width = IMAGECELL_SIZE;
			params.height = IMAGECELL_SIZE;
			holder.reFrame.setLayoutParams(params);

			return vi;
		}
	}

	/**
	 * Caches the frame and thumbnail of a cell in its tag.
	 */
	class ViewHolder {
		RelativeLayout reFrame;
		ImageView ivThumb;
	}
}
