package com.star.zhenhuisuan.user.sample;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;

/**
 * 路线
 * Opened by MapActivity with the current fix (sLat, sLon), the shop's point (eLat, eLon) and
 * shopName. Marks both points, frames them on the map and shows the straight-line distance.
 */
public class RoutePlanDemo extends BaseActivity implements View.OnClickListener {

	MapView mMapView = null;
	BaiduMap mBaiduMap = null;
	TextView tvDistance;

	double sLat = 0.0;
	double sLon = 0.0;
	double eLat = 0.0;
	double eLon = 0.0;
	String shopName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_plan);

		sLat = getIntent().getDoubleExtra("sLat", 0.0);
		sLon = getIntent().getDoubleExtra("sLon", 0.0);
		eLat = getIntent().getDoubleExtra("eLat", 0.0);
		eLon = getIntent().getDoubleExtra("eLon", 0.0);
		shopName = getIntent().getStringExtra("shopName");
		if (shopName == null)
			shopName = "";

		((TextView) findViewById(R.id.tvTopTitle)).setText("路线");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		tvDistance = (TextView) findViewById(R.id.tvDistance);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		showRoute();
	}

	private void showRoute() {
		LatLng start = new LatLng(sLat, sLon);
		LatLng end = new LatLng(eLat, eLon);

		// 起点：当前位置
		mBaiduMap.addOverlay(new MarkerOptions().position(start).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.icon_marka_small)));
		// 终点：商家
		mBaiduMap.addOverlay(new MarkerOptions().position(end).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)));

		double dist = getDistance(sLat, sLon, eLat, eLon);

		// Centre between the two points, zoomed once the map view has its size so both markers
		// stay inside it.
		LatLng center = new LatLng((sLat + eLat) / 2, (sLon + eLon) / 2);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(center));
		mMapView.post(new Runnable() {
			@Override
			public void run() {
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(getZoom(mMapView.getWidth(), mMapView.getHeight())));
			}
		});

		tvDistance.setText("当前位置到" + shopName + "直线距离约" + getDistanceText(dist));
	}

	/**
	 * Great-circle distance in metres between two points given in degrees.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lon1) - Math.toRadians(lon2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * 6378137.0;
	}

	/**
	 * Under 1 km in whole metres, otherwise in km with two decimals, e.g. "850米", "3.25km".
	 */
	public static String getDistanceText(double dist) {
		if (dist < 1000)
			return Math.round(dist) + "米";
		return String.format("%.2fkm", dist / 1000);
	}

	/**
	 * The closest zoom, 18 down to 3, at which both points fit in a view of width x height with
	 * the shop's marker (drawn above its point) whole, the map being 256 * 2^zoom pixels wide in
	 * Web Mercator.
	 */
	private float getZoom(int width, int height) {
		Drawable mark = getResources().getDrawable(R.drawable.icon_marka);
		double dx = Math.abs(sLon - eLon) / 360;
		double dy = Math.abs(mercatorY(sLat) - mercatorY(eLat));
		double zoom = Math.min(Math.log((width - mark.getIntrinsicWidth()) / (256 * dx)),
				Math.log((height - 2 * mark.getIntrinsicHeight()) / (256 * dy))) / Math.log(2);
		return (float) Math.max(3, Math.min(18, Math.floor(zoom)));
	}

	/** A latitude's place from the top (0) to the bottom (1) of the Web Mercator map. */
	private static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		}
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
		super.onDestroy();
	}
}
