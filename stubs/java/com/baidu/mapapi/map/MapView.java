// Stand-in for the Baidu map SDK (com.baidu.mapapi): the map view. It draws no tiles: a neutral
// background with a grid, the markers and the my-location point at their positions (Web Mercator
// around the map centre), and pans the map when dragged with a finger.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX, lastY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty in this stub, while the Baidu SDK's MapView resumes and pauses its map rendering in
	 * these calls.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Only stops the map's status callbacks here; the SDK's onDestroy releases the whole map.
	 */
	public void onDestroy() {
		map.destroyed = true;
	}

	private double world() {
		return 256 * Math.pow(2, map.status.zoom);
	}

	private double px(double lon) {
		return (lon + 180) / 360 * world();
	}

	private double py(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world();
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawColor(0xFFEDEAE2);
		LatLng t = map.status.target;
		double left = px(t.longitude) - getWidth() / 2.0, top = py(t.latitude) - getHeight() / 2.0;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFD6D0C2);
		for (float x = (float) -(left % 64); x < getWidth(); x += 64) c.drawLine(x, 0, x, getHeight(), paint);
		for (float y = (float) -(top % 64); y < getHeight(); y += 64) c.drawLine(0, y, getWidth(), y, paint);
		paint.setStyle(Paint.Style.FILL);
		MyLocationData me = map.myLocation;
		if (map.myLocationEnabled && me != null) {
			float x = (float) (px(me.longitude) - left), y = (float) (py(me.latitude) - top);
			double metresPerPx = 40075016.7 * Math.cos(Math.toRadians(me.latitude)) / world();
			paint.setColor(0x332A7FFF);
			c.drawCircle(x, y, (float) (me.accuracy / metresPerPx), paint);
			paint.setColor(0xFF2A7FFF);
			c.drawCircle(x, y, 8, paint);
		}
		for (MarkerOptions m : map.markers) {
			if (m.position == null) continue;
			int x = (int) (px(m.position.longitude) - left), y = (int) (py(m.position.latitude) - top);
			Drawable d = null;
			try {
				d = getResources().getDrawable(m.icon.resId, null);
			} catch (Exception e) {
			}
			if (d == null) {
				paint.setColor(0xFFE53935);
				c.drawCircle(x, y - 12, 12, paint);
				continue;
			}
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 48;
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 48;
			d.setBounds(x - w / 2, y - h, x + w / 2, y);
			d.draw(c);
		}
	}

	/**
	 * Only a one-finger drag is handled; pinch and double tap, which zoom the SDK's map, do
	 * nothing here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			lastY = e.getY();
			map.pan(0, null);
			return true;
		case MotionEvent.ACTION_MOVE:
			LatLng t = map.status.target;
			double x = px(t.longitude) - (e.getX() - lastX), y = py(t.latitude) - (e.getY() - lastY);
			lastX = e.getX();
			lastY = e.getY();
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world()))));
			map.pan(1, new LatLng(lat, x / world() * 360 - 180));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			map.pan(2, null);
			return true;
		}
		return super.onTouchEvent(e);
	}
}
