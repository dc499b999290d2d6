// Stand-in for ShareSDK (cn.sharesdk.framework): a share target. There is no social network here:
// share() takes the content and reports onComplete (posted on the main looper) to the listener,
// with the shared fields as the result map.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_SHARE = 1;

	private PlatformActionListener listener;

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public void share(ShareParams params) {
		final PlatformActionListener l = listener;
		final HashMap<String, Object> res = new HashMap<String, Object>(params.fields);
		if (l != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onComplete(Platform.this, ACTION_SHARE, res);
			}
		});
	}

	public static class ShareParams {
		final HashMap<String, Object> fields = new HashMap<String, Object>();

		public void set(String key, Object value) {
			fields.put(key, value);
		}
	}
}
