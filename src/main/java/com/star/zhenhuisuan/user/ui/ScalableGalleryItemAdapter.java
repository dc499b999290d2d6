package com.star.zhenhuisuan.user.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * Adapter of ScalableGallery: one full-size ImageView per image URI ("file://..." or
 * http(s)://...), loaded with Universal Image Loader. It keeps the list object it is given, so
 * the caller can change that list and call notifyDataSetChanged. The mode argument names the
 * caller's display style; "normal" is the only one.
 */
@SuppressWarnings("deprecation")
public class ScalableGalleryItemAdapter extends BaseAdapter {

	/**
	 * Screen that shows the gallery; set by it before the adapter is made.
	 */
	public static Activity parentActivity = null;

	private Context mContext;
	private ArrayList<String> mImages;
	private DisplayImageOptions mOptions;

	public ScalableGalleryItemAdapter(Context context, String mode, ArrayList<String> images) {
		mContext = context;
		mImages = images;
		mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	@Override
	public int getCount() {
		return mImages == null ? 0 : mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		if (convertView instanceof ImageView) {
			iv = (ImageView) convertView;
		} else {
			iv = new ImageView(parentActivity != null ? parentActivity : mContext);
			iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setBackgroundColor(Color.BLACK);
		}
		// 放大过的视图重用时恢复原样
		iv.setScaleX(1f);
		iv.setScaleY(1f);
		iv.setTranslationX(0f);
		iv.setTranslationY(0f);

		String uri = mImages.get(position);
		if (uri != null && uri.startsWith("/")) {
			uri = "file://" + uri;
		}
		ImageLoader.getInstance().displayImage(uri, iv, mOptions);
		return iv;
	}
}
