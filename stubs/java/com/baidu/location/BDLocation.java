// Stand-in for the Baidu location SDK (com.baidu.location): one fix, taken from the platform's
// android.location.Location as the device reports it.
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final double latitude, longitude;
	private final float radius;

	BDLocation(Location l) {
		latitude = l.getLatitude();
		longitude = l.getLongitude();
		radius = l.hasAccuracy() ? l.getAccuracy() : 0f;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}
}
