// Stand-in for the Baidu map SDK (com.baidu.mapapi): the map controller behind a MapView. It keeps
// the map state, the markers and the my-location data, and reports state changes to the listener
// as a pan would: start, change, finish (posted on the main looper for set/animate calls).
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final MapView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private OnMapStatusChangeListener listener;
	// Until the code moves it, the map shows the SDK's default centre (Beijing) at city zoom.
	MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
	final ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	boolean myLocationEnabled = false;
	MyLocationData myLocation = null;
	boolean destroyed = false;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
		listener = l;
	}

	public void setMapStatus(MapStatusUpdate u) {
		moveTo(u.applyTo(status));
	}

	public void animateMapStatus(MapStatusUpdate u) {
		moveTo(u.applyTo(status));
	}

	private void moveTo(final MapStatus s) {
		status = s;
		view.postInvalidate();
		main.post(new Runnable() {
			public void run() {
				if (listener == null || destroyed) return;
				listener.onMapStatusChangeStart(s);
				listener.onMapStatusChange(s);
				listener.onMapStatusChangeFinish(s);
			}
		});
	}

	/** A finger pan on the view: 0 = start, 1 = move, 2 = finish (main thread). */
	void pan(int phase, LatLng target) {
		if (target != null) status = new MapStatus(target, status.zoom);
		view.invalidate();
		if (listener == null || destroyed) return;
		if (phase == 0) listener.onMapStatusChangeStart(status);
		else if (phase == 1) listener.onMapStatusChange(status);
		else listener.onMapStatusChangeFinish(status);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.postInvalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
		view.postInvalidate();
	}

	public void addOverlay(OverlayOptions options) {
		if (options instanceof MarkerOptions) markers.add((MarkerOptions) options);
		view.postInvalidate();
	}

	public void clear() {
		markers.clear();
		view.postInvalidate();
	}
}
