// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager). The client id the app sends to its
// server is a stable id made once and kept in SharedPreferences. deliver is the push service's side:
// a payload sent to this device's client id is handed to the app by a broadcast addressed to its
// package (action ACTION_PAYLOAD, the payload's bytes in EXTRA_PAYLOAD).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {

	public static final String ACTION_PAYLOAD = "com.igexin.sdk.action.PAYLOAD";
	public static final String EXTRA_PAYLOAD = "payload";

	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		getClientid(context);
	}

	public synchronized String getClientid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("push_client", Context.MODE_PRIVATE);
		String id = sp.getString("clientid", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("clientid", id).commit();
		}
		return id;
	}

	/** Hands payload to the app if clientId is this device's; false if it is another device's. */
	public boolean deliver(Context context, String clientId, String payload) {
		if (!getClientid(context).equals(clientId)) {
			return false;
		}
		Intent it = new Intent(ACTION_PAYLOAD);
		it.setPackage(context.getPackageName());
		it.putExtra(EXTRA_PAYLOAD, payload.getBytes(StandardCharsets.UTF_8));
		context.sendBroadcast(it);
		return true;
	}
}
