/*
 * Lets the user crop a picture before it is saved. onCreate decodes the source once into mBitmap,
 * cuts a centered crop of the requested aspect into mCropped, optionally scales it down, and
 * previews it. Confirm writes mCropped; the original button writes mBitmap, scaled the same way
 * when requested. Both write JPEG to the destination and return its path, and onDestroy frees both
 * bitmaps even when they are one object.
 */
package com.star.zhenhuisuan.user.crope;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a picture to a fixed aspect and saves it.
 *
 * In: "image-path" (the picture), "dest-path" (where the result is written as JPEG; may be the
 * same file), "aspectX"/"aspectY" (the aspect of the crop, taken from the middle of the picture;
 * 0 keeps the whole picture), "scale" (true: the result is scaled down to at most
 * OUTPUT_MAX_SIZE px on its longer side), "originalEnabled" (true: a "原图" button saves the
 * whole picture instead).
 * Out: RESULT_OK with "image-path" = dest-path, or RESULT_CANCELED.
 */
public class CropImage extends BaseActivity implements View.OnClickListener {

	// 解码时长边的上限, 避免大照片占用过多内存
	private static final int DECODE_MAX_SIZE = 2048;
	private static final int OUTPUT_MAX_SIZE = 640;

	private String mImagePath;
	private String mDestPath;
	private boolean mScale;
	private int mAspectX;
	private int mAspectY;

	/**
	 * mCropped may be the very same object as mBitmap when no crop or scaling was needed.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mCropped = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		Intent it = getIntent();
		mImagePath = it.getStringExtra("image-path");
		mDestPath = it.getStringExtra("dest-path");
		mScale = it.getBooleanExtra("scale", false);
		mAspectX = it.getIntExtra("aspectX", 0);
		mAspectY = it.getIntExtra("aspectY", 0);
		boolean originalEnabled = it.getBooleanExtra("originalEnabled", false);
		// With no destination, the source file itself is overwritten.
		if (mDestPath == null)
			mDestPath = mImagePath;

		((TextView) findViewById(R.id.tvTopTitle)).setText("裁剪图片");
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(this);
		Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setText("确定");
		btnConfirm.setOnClickListener(this);
		Button btnOriginal = (Button) findViewById(R.id.btnOriginal);
		btnOriginal.setText("原图");
		btnOriginal.setOnClickListener(this);
		btnOriginal.setVisibility(originalEnabled ? View.VISIBLE : View.GONE);

		mBitmap = loadBitmap(mImagePath);
		// A missing or unreadable source ends the screen as canceled before any button can be
		// used.
		if (mBitmap == null) {
			shortToast("无法读取图片");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Cropping comes before scaling, so the 640 px limit applies to the cropped size.
		mCropped = cropCenter(mBitmap, mAspectX, mAspectY);
		if (mScale)
			mCropped = scaleDown(mCropped, OUTPUT_MAX_SIZE);

		((ImageView) findViewById(R.id.ivCrop)).setImageBitmap(mCropped);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btnConfirm:
			saveAndReturn(mCropped);
			break;
		case R.id.btnOriginal:
			// scaleDown never recycles mBitmap, so both the preview and the original stay usable
			// if saving fails and the user tries again.
			saveAndReturn(mScale ? scaleDown(mBitmap, OUTPUT_MAX_SIZE) : mBitmap);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		// 界面已不再显示这些位图
		((ImageView) findViewById(R.id.ivCrop)).setImageBitmap(null);
		// mCropped is not recycled when it is mBitmap, so the same bitmap is never recycled twice.
		if (mCropped != null && mCropped != mBitmap)
			mCropped.recycle();
		if (mBitmap != null)
			mBitmap.recycle();
		mCropped = null;
		mBitmap = null;
		super.onDestroy();
	}

	private void saveAndReturn(Bitmap bitmap) {
		if (bitmap == null || mDestPath == null) {
			shortToast("保存失败");
			return;
		}
		FileOutputStream out = null;
		try {
			File dest = new File(mDestPath);
			if (dest.getParentFile() != null)
				dest.getParentFile().mkdirs();
			out = new FileOutputStream(dest);
			// Quality is 90. A false return from compress is turned into an IOException, so both
			// kinds of failure share the toast and leave the screen open.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
				throw new IOException("compress failed");
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			shortToast("保存失败");
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		Intent it = new Intent();
		it.putExtra("image-path", mDestPath);
		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * Decodes the file, sampled down so its longer side is near DECODE_MAX_SIZE, and turns it
	 * upright as its EXIF orientation says.
	 */
	private Bitmap loadBitmap(String path) {
		if (path == null || !new File(path).isFile())
			return null;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size, so a huge file costs no pixel memory before the
		// sample size is chosen.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;

		int sample = 1;
		// The sample doubles until the longer side fits. For a 4000x3000 photo, 4000 > 2048, so
		// the sample becomes 2 and the bitmap is 2000x1500.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > DECODE_MAX_SIZE)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null)
			return null;

		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations are applied; any other value, or an unreadable EXIF
			// block, leaves the bitmap as decoded.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				degrees = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				degrees = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				degrees = 270;
		} catch (IOException e) {
		}
		if (degrees != 0) {
			Matrix m = new Matrix();
			m.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), m, true);
			// createBitmap can return the same bitmap, so the old one is freed only when a new one
			// was made.
			if (rotated != bitmap)
				bitmap.recycle();
			bitmap = rotated;
		}
		return bitmap;
	}

	/**
	 * The largest aspectX:aspectY rectangle in the middle of the picture.
	 */
	private Bitmap cropCenter(Bitmap src, int aspectX, int aspectY) {
		int w = src.getWidth();
		int h = src.getHeight();
		if (aspectX <= 0 || aspectY <= 0)
			return src;

		int cropW = w;
		// The long cast keeps width times aspectY from overflowing int. For example, 2000x1500 at
		// 1:1 gives cropH 2000, which is too tall, so the crop becomes 1500x1500 at offset (250,
		// 0).
		int cropH = (int) ((long) w * aspectY / aspectX);
		if (cropH > h) {
			cropH = h;
			cropW = (int) ((long) h * aspectX / aspectY);
		}
		if (cropW < 1)
			cropW = 1;
		if (cropH < 1)
			cropH = 1;
		if (cropW == w && cropH == h)
			return src;
		return Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
	}

	private Bitmap scaleDown(Bitmap src, int maxSize) {
		int w = src.getWidth();
		int h = src.getHeight();
		int longer = Math.max(w, h);
		if (longer <= maxSize)
			return src;
		// Both sides shrink in the same ratio, so 2000x1000 with maxSize 640 becomes 640x320;
		// Math.max keeps a very thin side from reaching 0.
		int dstW = Math.max(1, w * maxSize / longer);
		int dstH = Math.max(1, h * maxSize / longer);
		Bitmap scaled = Bitmap.createScaledBitmap(src, dstW, dstH, true);
		// A derived copy such as the crop is freed once it is scaled, but mBitmap is kept, since
		// onDestroy recycles it.
		if (scaled != src && src != mBitmap)
			src.recycle();
		return scaled;
	}
}
