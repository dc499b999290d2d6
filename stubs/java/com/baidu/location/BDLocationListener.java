// Stand-in for the Baidu location SDK (com.baidu.location): receives fixes (null when there is none).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
