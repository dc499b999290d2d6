package com.star.zhenhuisuan.user.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.igexin.sdk.PushManager;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.main.MainTabActivity;

/**
 * 推送消息接收
 * The push service hands a payload {"type":..., "value":...} to this receiver. It is kept in
 * MyGlobal.pushInfo, the badge of its type is set and shown, and the main tabs open with the type
 * as startType (complateOrder, sysNotify, setSupp).
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		byte[] payload = intent.getByteArrayExtra(PushManager.EXTRA_PAYLOAD);
		if (payload == null) return;
		MyGlobal myglobal = (MyGlobal) context.getApplicationContext();
		try {
			myglobal.pushInfo.setPropertys(JSON.parseObject(new String(payload, "UTF-8")));
		} catch (Exception e) {
			return;
		}
		String type = myglobal.pushInfo.getMsgType();
		if ("complateOrder".equals(type)) {
			// 新通知：首页消息角标
			Utils.setIsXiaoxiBadge(context, true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Utils.BROAD_COMPLETE_ORDER));
		} else if ("sysNotify".equals(type)) {
			// 新系统消息：我的角标
			Utils.setIsSysBadge(context, true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Utils.BROAD_SYS_NEWS));
		} else if (!"setSupp".equals(type)) {
			return;
		}
		Intent it = new Intent(context, MainTabActivity.class);
		it.putExtra("startType", type);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
}
