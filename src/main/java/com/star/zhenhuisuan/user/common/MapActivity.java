/*
 * Lets the user pick or view a location on a Baidu map. The intent supplies a starting point,
 * address texts and a call_type. In edit mode, every finished map move stores the map centre in
 * addressPoi, and getAddress fills in the province, city and district; "确定" returns these with the
 * coordinates as the result. In view mode, a marker is shown and the route button opens
 * RoutePlanDemo from the device position to the target. A LocationClient reports the device
 * position every second into sLat/sLon, and on the first fix it centres the map there when no
 * usable target was passed in.
 */
package com.star.zhenhuisuan.user.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.sample.RoutePlanDemo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MapActivity extends BaseActivity implements
		OnGetGeoCoderResultListener, View.OnClickListener {

	/**
	 * Values for the "call_type" intent extra, which decides which controls onCreate shows.
	 */
	public static int CALL_EDIT = 0;
	public static int CALL_VIEW = 1;
	EditText etDetailAddress;
	TextView tvAddress;

	int call_type = CALL_EDIT;

	GeoCoder mSearch = null;
	BaiduMap mBaiduMap = null;
	MapView mMapView = null;
	TextView tvQueding = null;
	String path = "";
	/**
	 * Coordinate whose address is shown and returned on confirm; set from the intent, the first
	 * location fix or the map centre after each move.
	 */
	LatLng addressPoi = null;

	/**
	 * Stays true until the first location fix has been used to centre the map, so the recentring
	 * happens at most once.
	 */
	boolean startFlg = false;

	String sheng = "";
	String shi = "";
	String qu = "";

	/**
	 * Device position from the location listener; both stay 0.0 until the first fix, which keeps
	 * the route button inert.
	 */
	double sLon = 0.0;
	double sLat = 0.0;
	/**
	 * Target position parsed from the "lat"/"lgt" extras.
	 */
	double eLon = 0.0;
	double eLat = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		String lat = getIntent().getStringExtra("lat");
		String lgt = getIntent().getStringExtra("lgt");
		String address = getIntent().getStringExtra("address");
		String detailAdress = getIntent().getStringExtra("detailAddress");
		call_type = getIntent().getIntExtra("call_type", CALL_EDIT);
		setTitle("地理编码功能");

		tvAddress = (TextView) findViewById(R.id.tv_address);
		if (address != null) {
			tvAddress.setText(address);
		}

		etDetailAddress = (EditText) findViewById(R.id.et_detailAddress);
		if (detailAdress != null) {
			etDetailAddress.setText(detailAdress);
		}
		etDetailAddress.setHint("请输入详细地址");

		// 在用View获取组件之前需要先调用SDKInitializer.initialize(Context context);方法进行注册
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		// 初始化地理编码检索
		mSearch = GeoCoder.newInstance();

		mSearch.setOnGetGeoCodeResultListener(this);

		mBaiduMap
				.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

					// 地图状态发生变化前调用此函数
					@Override
					public void onMapStatusChangeStart(MapStatus arg0) {
					}

					// 地图状态发生变化结束
					@Override
					public void onMapStatusChangeFinish(MapStatus point) {
						// target is the map centre once the gesture or animation ends, so the
						// address follows whatever point sits in the middle of the view.
						addressPoi = point.target;

						getAddress();
					}

					// 地图状态发生变化时调用此函数
					@Override
					public void onMapStatusChange(MapStatus arg0) {
					}
				});

		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.0f);// 设置地图缩放级数为16级
		mBaiduMap.setMapStatus(msu);

		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		eLat = Utils.getFloatFromString(lat);
		eLon = Utils.getFloatFromString(lgt);

		// 定位初始化
		startFlg = true;
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);// 不打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a new location every 1000 ms, so onReceiveLocation runs repeatedly and keeps
		// sLat/sLon current.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();

		// The > 1.0 test treats any unparsed or non-positive coordinate as "no target". For
		// example, lat "0" gives 0.0, the map is not moved here, and the first location fix
		// centres it on the user instead.
		if (eLat > 1.0 && eLon > 1.0) {
			addressPoi = new LatLng(eLat, eLon);

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(addressPoi);
			mBaiduMap.animateMapStatus(u);

			// 如果是只读
			if (call_type == CALL_VIEW) {
				// 增加地图上的预览标志
				LatLng position = new LatLng(eLat, eLon);
				MarkerOptions oo = new MarkerOptions().position(position).icon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.icon_marka_small));
				mBaiduMap.addOverlay(oo);
			}

		}

		// View mode hides the address editor and centre marker, and shows the info panel and the
		// route button; edit mode instead shows the "确定" confirm button.
		if (call_type == CALL_VIEW) {
			findViewById(R.id.tvTopTitle).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvTopTitle)).setText("位置");
			ImageView ivReturn = (ImageView) findViewById(R.id.ivTopBack);
			ivReturn.setVisibility(View.VISIBLE);
			ivReturn.setOnClickListener(this);

			findViewById(R.id.ll_address).setVisibility(View.GONE);
			findViewById(R.id.ivMarker).setVisibility(View.GONE);

			((TextView) findViewById(R.id.tvName)).setText(address);
			((TextView) findViewById(R.id.tvAddress)).setText(detailAdress);
			findViewById(R.id.llInfo).setVisibility(View.VISIBLE);

			findViewById(R.id.ivBtnRoad).setOnClickListener(this);

		} else {

			findViewById(R.id.tvTopTitle).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvTopTitle)).setText("位置");
			findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvTopRight)).setText("确定");
			findViewById(R.id.tvTopRight).setOnClickListener(this);

			ImageView ivReturn = (ImageView) findViewById(R.id.ivTopBack);
			ivReturn.setVisibility(View.VISIBLE);
			ivReturn.setOnClickListener(this);
		}

	}

	/**
	 * The point is read on the calling thread. Reverse geocoding runs on a new thread, and the
	 * reply is applied back on the main thread through runOnUiThread, only while the map still
	 * shows its point: a late reply for an earlier point is dropped. Any network or JSON failure
	 * is swallowed, and path, sheng, shi and qu keep their earlier values.
	 */
	private void getAddress() {
		final double lat = addressPoi.latitude;
		final double ln = addressPoi.longitude;
		new Thread() {// 开辟线程进行网络请求

			@Override
			public void run() {

				HttpGet httpGet = new HttpGet(
						System.getProperty("app.map_url", "http://api.map.baidu.com/") + "geocoder/v2/?ak=YOUR_BAIDU_AK&location="
								+ lat + "," + ln + "&output=json&pois=0");// 拼接访问地址

				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient
							.execute(httpGet);// 获取相应

					String str = EntityUtils.toString(httpResponse
							.getEntity());// 获取JSON字符串

					final JSONObject obj = new JSONObject(str)
							.getJSONObject("result");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Compares with the coordinates captured at request time, so if the
							// map has since moved, this reply is ignored.
							if (addressPoi.latitude != lat || addressPoi.longitude != ln)
								return;
							try {
								// These fields are read later by onClick when confirming.
								path = obj.getString("formatted_address");

								sheng = obj.getJSONObject("addressComponent")
										.getString("province");
								shi = obj.getJSONObject("addressComponent").getString(
										"city");
								qu = obj.getJSONObject("addressComponent").getString(
										"district");

								// Clears the province when it equals the city, so the text is not
								// doubled. For example, province "A", city "A", district "B"
								// displays "AB", not "AAB".
								if(sheng == null || sheng.equals(shi)){
									sheng = "";
								}
								tvAddress.setText(sheng + shi + qu);
							} catch (Exception e) {

							}
						}
					});

				} catch (Exception e) {

				}
			}
		}.start();

	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		mMapView.onDestroy();
		// Releases the geocoder and stops the location client, both started in onCreate.
		mSearch.destroy();
		mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * 根据地址取的点完成之后的回调函数
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		}
	 
		// Clearing removes every overlay, including the preview marker from view mode, before one
		// marker is placed at the result.
		mBaiduMap.clear();
		mBaiduMap.addOverlay(new MarkerOptions().position(result.getLocation())
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_marka)));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result
				.getLocation()));
		String strInfo = String.format("纬度：%f 经度：%f",
				result.getLocation().latitude, result.getLocation().longitude);
		Toast.makeText(this, strInfo, Toast.LENGTH_LONG).show();

	}

	/**
	 * 根据取得的坐标(经纬度)处理对应的 地址信息的逻辑
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		}

		mBaiduMap.clear();
		mBaiduMap.addOverlay(new MarkerOptions().position(result.getLocation())
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_marka)));

		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result
				.getLocation()));
		Toast.makeText(this, result.getAddress(), Toast.LENGTH_LONG).show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvTopRight:

			// An empty detail address blocks confirmation, and the activity stays open.
			if (etDetailAddress.getText().toString().length() < 1) {
				shortToast("请输入详细地址！");
				return;
			}

			Intent it = new Intent();

			it.putExtra("address", tvAddress.getText().toString());
			it.putExtra("detailAddress", etDetailAddress.getText().toString());
			// Coordinates are returned as doubles, unlike the "lat"/"lgt" string extras this
			// activity reads.
			it.putExtra("lat", addressPoi.latitude);
			it.putExtra("lgt", addressPoi.longitude);
			it.putExtra("sheng", sheng);
			it.putExtra("shi", shi);
			it.putExtra("qu", qu);
			setResult(RESULT_OK, it);

			finish();
			break;
		case R.id.ivTopBack:
			finish();
			break;

		case R.id.ivBtnRoad:

			// Needs both a target and at least one location fix; until then sLat/sLon are 0.0 and
			// the tap does nothing.
			if (eLat > 1.0 && eLon > 0.0 && sLat > 0.0
					&& sLon > 0.0) {

				Intent it2 = new Intent(mContext, RoutePlanDemo.class);
				it2.putExtra("sLat", sLat);
				it2.putExtra("sLon", sLon);

				it2.putExtra("eLat", eLat);
				it2.putExtra("eLon", eLon);
				// The incoming "address" extra is passed on as the destination name.
				it2.putExtra("shopName", getIntent().getStringExtra("address"));

				startActivity(it2);
			}
			break;
		default:
			break;
		}

	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location == null || mMapView == null)
				return;

			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			if (locData != null) {
				mBaiduMap.setMyLocationData(locData);

			}

			sLon = location.getLongitude();
			sLat = location.getLatitude();

			// Re-reads the intent target on each fix; a value below 1.0 on either axis means there
			// is no target, and the user's own position becomes addressPoi.
			String lat = getIntent().getStringExtra("lat");
			String lgt = getIntent().getStringExtra("lgt");

			double x = Utils.getFloatFromString(lat);
			double y = Utils.getFloatFromString(lgt);
			// 在初次进入主页面时，需要获取地理位置信息并移动到用户所在位置。

			if ((startFlg == true && (x < 1.0 || y < 1.0))) {// 是否为第一次进入页面

				startFlg = false;

				addressPoi = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLng(addressPoi);
				mBaiduMap.animateMapStatus(u);

				getAddress();

			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Created with the activity instance, so it exists before onCreate registers it with
	 * mLocClient.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * Created and started in onCreate, stopped in onDestroy.
	 */
	LocationClient mLocClient;

}
