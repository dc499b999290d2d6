/*
 * Full-screen, swipeable image viewer whose top-right action depends on the "call_type" extra:
 * none for plain viewing, delete in IMAGE_DELETE, and a finish button in the two file-selector
 * modes. The image list comes from the "images" extra, from FileContainer's selected paths, or
 * from one "image_url" extra, and backs the gallery adapter directly. The title shows the total
 * count and the 1-based current position. In delete mode every exit goes through finish(), which
 * returns the trimmed list; the camera mode returns FileContainer's paths plus the new photo as
 * "dynamicImages".
 */
package com.star.zhenhuisuan.user.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.ui.ScalableGallery;
import com.star.zhenhuisuan.user.ui.ScalableGalleryItemAdapter;

import java.util.ArrayList;

public class ImageViewActivity extends BaseActivity implements View.OnClickListener {
	
	ScalableGallery gallery = null;
	int current;
	int totalCount = 0;
	TextView tvTitle = null;
	
	ArrayList<String> arrayImage = new ArrayList<String>(); 
	
	LinearLayout topLayout;
	
	String photo = "";
	String viewName = "";
	boolean bottomShowFlg = true;

	private ScalableGalleryItemAdapter mAdapter;

	public int call_type;
	
	/**
	 * Values of the "call_type" extra, which picks how the list is filled and what the top-right
	 * text does.
	 */
	public static final int IMAGE_COMMON 		= 0;

	public static final int IMAGE_DELETE 			= 1;
	public static final int IMAGE_FILE_SELECTOR_DIR 			= 2;
	public static final int IMAGE_FILE_SELECTOR_CAMERA 			= 3;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_view);

		Intent it = getIntent();
		current = it.getIntExtra("index",0);
		call_type = it.getIntExtra("call_type",IMAGE_COMMON);

		findViewById(R.id.ivTopBack).setOnClickListener(this);

		((TextView)findViewById(R.id.tvTopRight)).setText("删除");
		findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);
		

		switch(call_type){
			case IMAGE_COMMON:
				// The "images" extra must be present here, since addAll throws on a null list.
				arrayImage.addAll(getIntent().getStringArrayListExtra("images"));
				totalCount = arrayImage.size();
				

				findViewById(R.id.tvTopRight).setVisibility(View.GONE);
				break;
			case IMAGE_DELETE:
				arrayImage.addAll(getIntent().getStringArrayListExtra("images"));
				totalCount = arrayImage.size();

				findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);

				break;
			case IMAGE_FILE_SELECTOR_DIR:

				arrayImage.addAll(FileContainer.getSelectedFilePaths());
				for (int i = 0; i < arrayImage.size(); i++) {
					String filePath = arrayImage.get(i);
					arrayImage.set(i, "file://" + filePath);
				}
				totalCount = arrayImage.size();

				findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
				findViewById(R.id.tvTopRight).setEnabled(true);
				findViewById(R.id.tvTopRight).setOnClickListener(this);
				((TextView)findViewById(R.id.tvTopRight)).setText("完成");
				break;
			case IMAGE_FILE_SELECTOR_CAMERA:

				arrayImage.add(it.getStringExtra("image_url"));
				totalCount = 1;

				findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
				findViewById(R.id.tvTopRight).setEnabled(true);
				findViewById(R.id.tvTopRight).setOnClickListener(this);
				((TextView)findViewById(R.id.tvTopRight)).setText("完成");
				break;
		}

		gallery = (ScalableGallery)findViewById(R.id.gallery);
		gallery.parentActivity = this;
		tvTitle = (TextView)findViewById(R.id.tvTopTitle);

		// With 5 images and index 2 this reads "5 中 3".
		tvTitle.setText(totalCount+" 中 "+Integer.toString(current+1));
   	
		updateBanner();
	
		// The adapter must be set by updateBanner before the initial position can be selected.
		gallery.setSelection(current);
		
	}
	
	@Override
	public void onClick(View view) {
		
		switch(view.getId()){
			case R.id.ivTopBack:
				finish();
				break;
			case R.id.tvTopRight:


				if (call_type == IMAGE_DELETE) {

					// The adapter holds this same list, so notifyDataSetChanged shows the removal;
					// removing the last image ends the screen through finish(), which returns the
					// empty list.
					arrayImage.remove(gallery.getSelectedItemPosition());

					totalCount = arrayImage.size();
					mAdapter.notifyDataSetChanged();
					if (totalCount == 0) {
						finish();
					}
					tvTitle.setText(totalCount+" 中 "+Integer.toString(gallery.getSelectedItemPosition()+1));

				} else if (call_type == IMAGE_FILE_SELECTOR_DIR) {

					setResult(Activity.RESULT_OK);
					finish();

				} else if (call_type == IMAGE_FILE_SELECTOR_CAMERA) {

					// The camera photo is added to the list FileContainer returns, and that list
					// goes back to the caller.
					ArrayList<String> arrPath = FileContainer.getSelectedFilePaths();
					String tmpPath = arrayImage.get(0);
					tmpPath = tmpPath.substring("file://".length());

					arrPath.add(tmpPath);

					Intent it = new Intent();
					it.putStringArrayListExtra("dynamicImages" ,arrPath);
					setResult(Activity.RESULT_OK, it);

					finish();
				}
				break;
		default:
			break;
		}
		
	}

	@Override
	public void finish() {

		// Back, deleting the last image and any other close in delete mode all return the current
		// list with RESULT_OK.
		if (call_type == IMAGE_DELETE) {
			Intent it = new Intent();
			it.putStringArrayListExtra("images",arrayImage);
			setResult(Activity.RESULT_OK, it);
		}

		super.finish();
	}

	private void updateBanner() {
		// The adapter's parent activity is a static field, so it is set before the adapter is
		// built.
		ScalableGalleryItemAdapter.parentActivity = this;
		mAdapter = new ScalableGalleryItemAdapter(this,"normal",arrayImage);
		gallery.setAdapter(mAdapter);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			
			}

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {

				// Keeps current and the title in step with swipes, using the count after any
				// deletions.
				current = pos;

				tvTitle.setText(totalCount+" 中 "+Integer.toString(current+1));
				
			}
			
		});
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
				}
		});
	}
}
