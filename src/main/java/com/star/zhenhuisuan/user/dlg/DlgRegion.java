/*
 * A title-less dialog with three linked wheels for picking a province, city and district from
 * tb_area. The shared field areaCode carries the parent id down the chain: updateProvinceDatas
 * loads parentIdx "0" and calls updateCities, which calls updateAreas. Each step replaces areaCode
 * with the first row of its list, so the next wheel shows that row's children. Scrolling the
 * province or city wheel restarts the chain from that level. On OK the selected names and ids are
 * copied into public fields and isOK is set, and callers read them after the dialog is dismissed.
 */
package com.star.zhenhuisuan.user.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.ChengshiInfo;
import com.star.zhenhuisuan.user.db.DBUtil;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DlgRegion extends Dialog implements View.OnClickListener,
		OnWheelChangedListener {

	private Context context;
	/**
	 * Parent id for the next readChengShiList call. "0" marks the top level and is also the
	 * fallback after an empty level.
	 */
	private String areaCode = "";
	public boolean isOK = false;
	// 所有省
	private ArrayList<ChengshiInfo> mProvinceDatas;

	// 当前省的名称
	public String mProvinceId = "";
	/**
	 * These public id and name fields stay "" until OK is pressed. A wheel whose list is empty
	 * leaves its fields at their previous values.
	 */
	public String mProvinceName = "";

	// 当前区市的名称
	public String mCityId = "";
	public String mCityName = "";
	// 当前地区名称
	public String mDistrictId = "";
	public String mDistrictName = "";

	// 当前市的所有区
	private ArrayList<ChengshiInfo> mDistrictDatas;
	// 当前省的所有市
	private ArrayList<ChengshiInfo> mCitisDatas;

	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;

	MyGlobal myglobal;

	public DlgRegion(final Context context, final int theme) {
		super(context, theme);
		this.context = context;
		myglobal = (MyGlobal) context.getApplicationContext();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Dialog的标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去掉自身的边框
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dlg_region);

		// initViews must run first because updateProvinceDatas sets adapters on the wheels it
		// finds.
		initViews();
		updateProvinceDatas();
	}

	private void initViews() {
		LinearLayout liFrame = (LinearLayout) findViewById(R.id.liFrame);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) liFrame
				.getLayoutParams();
		param.width = myglobal.SCR_WIDTH;
		liFrame.setLayoutParams(param);

		mViewProvince = (WheelView) findViewById(R.id.id_province);
		mViewProvince.setCyclic(false);
		mViewProvince.setVisibleItems(5);
		mViewProvince.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(final WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(final WheelView wheel) {
				// For example, stopping on index 2 sets areaCode to the third province's areaIdx,
				// resets the city wheel to 0 and reloads the cities. That reload then loads the
				// districts of the first city. Positions outside the loaded list are ignored.
				if (wheel.getCurrentItem() >= 0 && mProvinceDatas != null
						&& mProvinceDatas.size() > wheel.getCurrentItem()) {
					mViewCity.setCurrentItem(0);
					areaCode = mProvinceDatas.get(wheel.getCurrentItem()).areaIdx;
					updateCities();
				}
			}
		});

		mViewCity = (WheelView) findViewById(R.id.id_city);
		mViewCity.setCyclic(false);
		mViewCity.setVisibleItems(5);
		mViewCity.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(final WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(final WheelView wheel) {
				// The city wheel keeps its position, and only the districts are reloaded;
				// updateAreas resets that wheel to 0.
				if (wheel.getCurrentItem() >= 0 && mCitisDatas != null
						&& mCitisDatas.size() > wheel.getCurrentItem()) {
					areaCode = mCitisDatas.get(wheel.getCurrentItem()).areaIdx;
					updateAreas();
				}
			}
		});

		mViewDistrict = (WheelView) findViewById(R.id.id_district);
		mViewDistrict.setCyclic(false);
		mViewDistrict.setVisibleItems(5);

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Each level is copied only when its wheel index falls inside its list, so a blank
				// placeholder wheel leaves the earlier values untouched.
				int id = mViewProvince.getCurrentItem();
				if (mProvinceDatas != null && mProvinceDatas.size() > id
						&& id >= 0) {
					mProvinceName = mProvinceDatas.get(id).areaName;
					mProvinceId = mProvinceDatas.get(id).areaIdx;
				}

				id = mViewCity.getCurrentItem();
				if (mCitisDatas != null && mCitisDatas.size() > id && id >= 0) {
					mCityName = mCitisDatas.get(id).areaName;
					mCityId = mCitisDatas.get(id).areaIdx;
				}

				id = mViewDistrict.getCurrentItem();
				if (mDistrictDatas != null && mDistrictDatas.size() > id && id >= 0) {
					mDistrictName = mDistrictDatas.get(id).areaName;
					mDistrictId = mDistrictDatas.get(id).areaIdx;
				}

				isOK = true;
				dismiss();
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				isOK = false;
				dismiss();
			}
		});
	}

	@Override
	public void onClick(final View v) {

	}

	private void updateProvinceDatas() {
		try {
			// Top-level rows are those whose parentIdx is "0".
			areaCode = "0";
			if (mProvinceDatas == null) {
				mProvinceDatas = new ArrayList<ChengshiInfo>();
			} else {
				mProvinceDatas.clear();
			}

			mProvinceDatas = DBUtil.readChengShiList(
					context, areaCode);

			if (mProvinceDatas != null
					&& mProvinceDatas.size() > 0) {
				String[] mProvinceDataNames = new String[mProvinceDatas.size()];
				for (int i = 0; i < mProvinceDatas.size(); i++) {
					// The first province becomes the parent for the city list, which matches the
					// wheel's starting position.
					if (i == 0) {
						areaCode = mProvinceDatas.get(i).areaIdx;
					}
					mProvinceDataNames[i] = mProvinceDatas.get(i).areaName;
				}
				// 设置省份滚轮数据适配器
				mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(
						context, mProvinceDataNames));
			} else {
				// With no provinces, the wheel gets a single null entry, and areaCode "0" makes
				// the lower wheels show blanks.
				areaCode = "0";
				mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(
						context, new String[1]));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Called outside the try, so the lower wheels are rebuilt even after an exception.
		updateCities();
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		try {
			if (mCitisDatas == null) {
				mCitisDatas = new ArrayList<ChengshiInfo>();
			} else {
				mCitisDatas.clear();
			}

			mCitisDatas = DBUtil
					.readChengShiList(context, areaCode);

			// With areaCode "0" the query returns the provinces themselves, so the list is shown
			// only when areaCode converts to a positive number. Otherwise the city wheel shows one
			// blank item and the districts are loaded for "0".
			if (mCitisDatas != null && mCitisDatas.size() > 0
					&& Utils.getIntFromString(areaCode) > 0) {
				String[] mCitisDataNames = new String[mCitisDatas.size()];
				for (int i = 0; i < mCitisDatas.size(); i++) {
					if (i == 0) {
						areaCode = mCitisDatas.get(i).areaIdx;
					}

					mCitisDataNames[i] = mCitisDatas.get(i).areaName;
				}
				// 设置城市滚轮数据适配器
				mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(context,
						mCitisDataNames));
			} else {
				areaCode = "0";
				final String[] ss = { "" };
				mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(context,
						ss));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		updateAreas();
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {

		try {
			if (mDistrictDatas == null) {
				mDistrictDatas = new ArrayList<ChengshiInfo>();
			} else {
				mDistrictDatas.clear();
			}

			mDistrictDatas = DBUtil
					.readChengShiList(context, areaCode);

			// Same guard as in updateCities, applied to the district wheel.
			if (mDistrictDatas != null
					&& mDistrictDatas.size() > 0 && Utils.getIntFromString(areaCode) > 0) {
				String[] mDistrictDataNames = new String[mDistrictDatas.size()];
				for (int i = 0; i < mDistrictDatas.size(); i++) {
					if (i == 0) {
						areaCode = mDistrictDatas.get(i).areaIdx;
					}
					mDistrictDataNames[i] = mDistrictDatas.get(i).areaName;
				}
				// 设置区县滚轮数据适配器
				mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(
						context, mDistrictDataNames));
			} else {
				areaCode = "0";
				final String[] ss = { "" };
				mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(
						context, ss));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The district wheel always restarts at its first row after a reload.
		mViewDistrict.setCurrentItem(0);
	}

	@Override
	public void onChanged(final WheelView wheel, final int oldValue,
			final int newValue) {

	}

	@Override
	public void onBackPressed() {
		// Back closes the dialog without setting isOK or the result fields.
		dismiss();
	}
}
