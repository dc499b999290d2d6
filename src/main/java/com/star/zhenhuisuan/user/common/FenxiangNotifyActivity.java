/*
 * Opens the app from a URI whose host is "goto": the first path segment is the type and the
 * second, if present, the id. If myglobal.mainActivity is set, the target screen opens directly;
 * otherwise SplashActivity starts with startType and id. Any other launch just finishes.
 */
package com.star.zhenhuisuan.user.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.star.zhenhuisuan.user.main.SplashActivity;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;

import java.util.List;

public class FenxiangNotifyActivity extends BaseActivity {

	String type = "";
	String id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		try {
			Uri data = getIntent().getData();
			if (data != null) {
				String host = data.getHost();
				if (host != null && host.equals("goto")) { // 应用协议头
					List<String> params = data.getPathSegments();
					
					type = params.get(0);
					// A URI with only one segment leaves id empty instead of failing.
					try {
						id = params.get(1);
					} catch (Exception e) {
						id = "";
					}
					
					if(myglobal.mainActivity != null){
						showActivity();
					}
					else{
						Intent it = new Intent(FenxiangNotifyActivity.this,
								SplashActivity.class);
						it.putExtra("startType", type);
						it.putExtra("id", id);
						startActivity(it);

						finish();
					}
				} else { // 普通启动
					finish();
				}
			} else { // 普通启动
				finish();
			}
		} catch (Exception e) {
			finish();
		}
	}
	
	void showActivity(){
		// Only "supp" opens a screen, ShopDetailActivity with the id as SHOP_IDX, and every type
		// ends by finishing.
		if("user".equals(type)){
			
		}
		else if("supp".equals(type)){
			Intent it = new Intent(FenxiangNotifyActivity.this, ShopDetailActivity.class);
			it.putExtra("SHOP_IDX", id);
			startActivity(it);
		}
		finish();
	}
}
