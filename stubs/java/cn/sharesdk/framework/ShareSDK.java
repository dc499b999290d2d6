// Stand-in for ShareSDK (cn.sharesdk.framework): start-up and the platform registry.
package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {

	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	public static synchronized void initSDK(Context context) {
		if (!platforms.isEmpty()) return;
		for (Platform p : new Platform[] { new Wechat(), new WechatMoments(), new QQ(), new QZone(), new SinaWeibo() })
			platforms.put(p.getName(), p);
	}

	/** The platform of that name, or null before initSDK or for an unknown name. */
	public static synchronized Platform getPlatform(String name) {
		return platforms.get(name);
	}
}
