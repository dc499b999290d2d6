package com.star.zhenhuisuan.user.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;

/**
 * Receives the alarm that SplashActivity.startDaemonAlarmService repeats every 10 seconds and
 * makes sure the push service is started.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && "com.star.zhenhuisuan.user.alarm.action".equals(intent.getAction())) {
			// 保持推送服务运行
			PushManager.getInstance().initialize(context.getApplicationContext());
		}
	}
}
