// Stand-in for the Baidu map SDK (com.baidu.mapapi): its start-up call. The stand-in map needs no
// key or native library, so there is nothing to register.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
