// Stand-in for OnekeyShare (cn.sharesdk.onekeyshare), the share UI of ShareSDK. show() hands the
// content to the set platform (ShareSDK.getPlatform), whose outcome goes to the callback; an unknown
// or missing platform is reported as an error. The look settings change nothing here.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

	private final Platform.ShareParams params = new Platform.ShareParams();
	private String platform;
	private PlatformActionListener callback;

	public void setSilent(boolean silent) {}
	public void setTheme(OnekeyShareTheme theme) {}
	public void setDialogMode() {}
	public void disableSSOWhenAuthorize() {}
	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {}

	public void setPlatform(String platform) { this.platform = platform; }
	public void setCallback(PlatformActionListener callback) { this.callback = callback; }

	public void setTitle(String v) { params.set("title", v); }
	public void setTitleUrl(String v) { params.set("titleUrl", v); }
	public void setText(String v) { params.set("text", v); }
	public void setImageUrl(String v) { params.set("imageUrl", v); }
	public void setUrl(String v) { params.set("url", v); }
	public void setComment(String v) { params.set("comment", v); }
	public void setSite(String v) { params.set("site", v); }
	public void setSiteUrl(String v) { params.set("siteUrl", v); }
	public void setVenueName(String v) { params.set("venueName", v); }
	public void setVenueDescription(String v) { params.set("venueDescription", v); }

	public void show(Context context) {
		Platform p = platform == null ? null : ShareSDK.getPlatform(platform);
		if (p == null) {
			if (callback != null) callback.onError(null, Platform.ACTION_SHARE, new IllegalArgumentException("platform " + platform));
			return;
		}
		p.setPlatformActionListener(callback);
		p.share(params);
	}
}
