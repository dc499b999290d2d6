// Stand-in for the Baidu location SDK (com.baidu.location): the location client. On start() and on
// each requestLocation() it hands the platform's own best last known location (over the enabled
// providers), or null when there is none, to the registered listeners, posted on the main looper,
// once per request and only while the client is started.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void registerLocationListener(BDLocationListener l) {
		if (l != null && !listeners.contains(l)) listeners.add(l);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) return;
		started = true;
		deliver();
	}

	public void requestLocation() {
		if (started) deliver();
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
	}

	private void deliver() {
		main.post(new Runnable() {
			public void run() {
				if (!started) return;
				Location l = lastKnown();
				BDLocation loc = l == null ? null : new BDLocation(l);
				for (BDLocationListener bl : new ArrayList<BDLocationListener>(listeners)) {
					if (!started) return;
					bl.onReceiveLocation(loc);
				}
			}
		});
	}

	/** The newest fix of the enabled providers; of two within a minute, the more accurate one. */
	private Location lastKnown() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return null;
		Location best = null;
		for (String p : lm.getProviders(true)) {
			Location l;
			try {
				l = lm.getLastKnownLocation(p);
			} catch (SecurityException e) {
				continue;
			}
			if (l == null) continue;
			long dt = l.getTime() - (best == null ? 0 : best.getTime());
			if (best == null || dt > 60000
					|| (dt > -60000 && l.hasAccuracy() && (!best.hasAccuracy() || l.getAccuracy() < best.getAccuracy())))
				best = l;
		}
		return best;
	}
}
