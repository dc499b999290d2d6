/*
 * Runs startup work in parallel behind a splash screen and leaves only once four steps have
 * reported: locating the user and resolving a city name, token login, fetching the shop kind list,
 * and a two-second minimum delay. Each step adds one to apiCnt and calls nextPage. nextPage
 * compares the count with readyApiCnt, then opens the welcome screen for a new version or the main
 * tabs otherwise. Before these steps start, it schedules a repeating broadcast alarm and copies
 * the bundled database into the app's database path. The startType and id extras from the
 * launching intent are passed on to the main tabs.
 */
package com.star.zhenhuisuan.user.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.push.AlarmReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SplashActivity extends BaseActivity {
	/**
	 * Number of completion reports needed before leaving; onCreate sets it to 4.
	 */
	int readyApiCnt = 0;
	int apiCnt = 0;
	int isStartNewVersion = 0;
	float lat = 0f;
	float lon = 0f;
	String cityName = "";
	/**
	 * Makes only the first location callback, or the first fallback, start login and the city
	 * step, because the client keeps reporting.
	 */
	boolean isLocFirst = true;
	
	String startType = "";
	String id = "";
	
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		startType = this.getIntent().getStringExtra("startType");
		id = this.getIntent().getStringExtra("id");
		
		readyApiCnt = 4;
		apiCnt = 0;
		// Read before copyDB, which uses it to decide whether to overwrite the database.
		isStartNewVersion = Utils.isStartNewVersion(mContext);
		// 开启进程守护服务
		startDaemonAlarmService();
		// 初始化本地数据库
		copyDB();
		// 获取城市和城市id / 自动登录 / 获取商家种类
		if (Utils.getGPSState(mContext)) {
			mLocationClient = new LocationClient(this);		//声明LocationClient类
			mLocationClient.registerLocationListener(myListener);	//注册监听函数
			LocationClientOption option = new LocationClientOption();
			// Network-based location only, in bd09ll coordinates, repeated every 1000 ms; the
			// listener stops the client after the first fix.
			option.setOpenGps(false);
			option.setCoorType("bd09ll");	// 设置坐标类型
			option.setScanSpan(1000);
			mLocationClient.setLocOption(option);
			mLocationClient.start();
			mLocationClient.requestLocation();
		} else {
			// Without GPS, a fixed default city is stored with the 市 suffix removed and an empty
			// city id, and the location step counts as done at once; login still runs.
			cityName = "湘西市";
			cityName = cityName.replace("市", "");
        	Utils.setCityName(mContext, cityName);
			Utils.setCityIdx(mContext, "");
			autoLogin();	//自动登录
			isLocFirst = false;
			apiCnt++;
		}
		getShopKind();
		// Counts as one step after 2000 ms, so the splash stays up at least two seconds even if
		// every request finishes earlier.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				apiCnt++;
				nextPage();
			}
		}, 2000L);
	}
	private void nextPage() {
		// Calls made before the count reaches readyApiCnt do nothing; the call that reaches it
		// chooses the next screen.
		if(readyApiCnt <= apiCnt) {
			if (isStartNewVersion > 0) goWelcome();
			else {
				Utils.putBooleanPreferences(mContext, "IS_AUTO_RELOGIN", false);
				goMainTab();
			}
		}
	}
	private void goMainTab() {
		Intent it = new Intent(mContext, MainTabActivity.class);
		it.putExtra("startType", startType);
		it.putExtra("id", id);
		startActivity(it);
		// finish removes the splash from the back stack, so Back does not return to it.
		finish();
	}
	private void goWelcome() {
		// Saving the current version first means the next launch is no longer treated as new.
		Utils.saveCurrentVersion(mContext);
		Intent it = new Intent(mContext, WelcomeActivity.class);
		startActivity(it);
		finish();
	}
	/**
	 * 自动登录
	 */
	private void autoLogin() {
    	// Only a stored user with a valid token logs in by request; otherwise the login step
    	// counts as done immediately.
    	if (myglobal.user != null && Utils.isValid(myglobal.user.Token)) {
        	MyHttpConnection con = new MyHttpConnection();
        	RequestParams params = new RequestParams();
        	params.put("Mobile", myglobal.user.Mobile);
        	params.put("Token", myglobal.user.Token);
        	params.put("ClientId", Utils.getGetuiClientId(mContext));
	        params.put("Longitude", Double.valueOf(Utils.getUserLon(mContext)));
	        params.put("Latitude", Double.valueOf(Utils.getUserLat(mContext)));
			con.post(this, MyHttpConnection.loginByToken, params, httpHandler);
			// The stored UserId is cleared while the login request runs. The loginByToken reply
			// writes the new user info.
			Utils.setUserInfo(mContext,"UserId", "");
			myglobal.user.UserId = "";
    	} else {
    		apiCnt++;
    		nextPage();
    	}
	}
	public void copyDB() {
		String p = getFilesDir().getAbsolutePath();
		// Builds the databases folder from the files folder path by dropping its last five
		// characters, so a path ending in files becomes the app folder; the folder is created if
		// missing.
		File dir1 =new File(p.substring(0, p.length() - 5) + "/databases/");
		if (!dir1.exists()) {
			dir1.mkdirs();
		}
		AssetManager assetManager = this.getResources().getAssets();
		File outfile = getDatabasePath(Utils.DB_NAME);
		// The asset is copied on a new version or when no database file exists yet, so a normal
		// start keeps the existing file.
		if (isStartNewVersion != 0 || !outfile.exists()) {
			try {
				InputStream is = assetManager.open(Utils.ASSETS_NAME, AssetManager.ACCESS_STREAMING);
				is.available();
				outfile.createNewFile();
				FileOutputStream fo = new FileOutputStream(outfile);
				int length = 102400;
				byte[] tempdata = new byte[length];
				// 每次读取的上限为上一次实际读到的字节数
				while ((length = is.read(tempdata, 0, length)) != -1) {
					fo.write(tempdata, 0, length);
				}
				is.close();
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/** 
	 * 停止定位
	 */
	public void stopListener() {
		// The client is set to null after stopping, so a second call does nothing.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
	}

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
            	if (isLocFirst) {
                	// The first fix stores the position that later requests send, stops further
                	// updates, then starts login and the city lookup; the lookup thread reports
                	// the location step.
                	Utils.setUserLocation(SplashActivity.this, (float)location.getLatitude(), (float)location.getLongitude());
                	stopListener();
                	autoLogin();
                	lat = (float)location.getLatitude();
                	lon = (float)location.getLongitude();
                	getAddress();
                	isLocFirst = false;
                }
            } else {
            	// A null location gets the same default city as the no-GPS path and counts the
            	// location step here, since no city lookup runs.
            	if (isLocFirst) {
            		cityName = "湘西市";
                	cityName = cityName.replace("市", "");
                	Utils.setCityName(mContext, cityName);
    				Utils.setCityIdx(mContext, "");
                	autoLogin();
                	isLocFirst = false;
                	apiCnt++;
            		nextPage();
            	}
            }
        }
    }
    // 根据坐标获取地址
    private void getAddress() {
    	new Thread() {
    		public void run() {
                // Reverse-geocodes the saved coordinates on a background thread; the endpoint base
                // comes from the app.map_url system property when it is set.
                HttpGet httpGet = new HttpGet(System.getProperty("app.map_url", "http://api.map.baidu.com/") + "geocoder/v2/?ak=YOUR_BAIDU_AK&location=" +
                		lat + "," + lon + "&output=json&pois=0");
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
                    JSONObject obj = JSONObject.parseObject(EntityUtils.toString(httpResponse.getEntity()));
                    obj = obj.getJSONObject("result");
                    // The city from result.addressComponent.city has the 市 suffix removed; an
                    // empty value falls back to the default city.
                    cityName = obj.getJSONObject("addressComponent").getString("city");
                    if (cityName.length() < 1) cityName = "湘西市";
                    cityName = cityName.replace("市", "");
                	Utils.setCityName(mContext, cityName);
    				Utils.setCityIdx(mContext, "");
                } catch (Exception e) {
                	cityName = "湘西市";
                	cityName = cityName.replace("市", "");
                	Utils.setCityName(mContext, cityName);
    				Utils.setCityIdx(mContext, "");
                }
				// Counted on the main thread, where the other steps count, so no step is lost
				// and only one of them moves on.
				runOnUiThread(new Runnable() {
					public void run() {
						apiCnt++;
						nextPage();
					}
				});
			}
    	}.start();
    }
	// 获取商家种类
	private void getShopKind() {
    	MyHttpConnection con = new MyHttpConnection();
		// No parameters are sent; the reply arrives in HandlerCallBack under getShopKindList.
		con.post(this, MyHttpConnection.getShopKindList, null, httpHandler);
	}
    @Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
			case MyHttpConnection.loginByToken:
				// Stores the returned user info, then reloads myglobal.user from what was just
				// stored.
				Utils.setUserInfo(mContext, jsContentObj.getJSONObject("info"));
				myglobal.user = Utils.getUserInfo(mContext);
				apiCnt++;
				nextPage();
				Utils.putBooleanPreferences(mContext, "IS_AUTO_RELOGIN", false);
				break;
			case MyHttpConnection.getShopKindList:
				Utils.setShopKindList(mContext, jsContentObj.getJSONArray("list"));
				apiCnt++;
				nextPage();
				break;
			default:
		        break;
		}
	}
    @Override
	public void HandlerDone(int type, int state, String response) {
		switch (type) {
			case MyHttpConnection.loginByToken:
				apiCnt++;
				nextPage();
				break;
			case MyHttpConnection.getShopKindList:
				apiCnt++;
				nextPage();
				break;
			default:
				break;
		}
	}
	// 开启进程守护服务
	void startDaemonAlarmService() {
		// 使用Alarm定时器每10秒发送一次广播
    	Intent it = new Intent(mContext, AlarmReceiver.class);
		it.setAction("com.star.zhenhuisuan.user.alarm.action");
		// Request code 0 and no flags: later calls with an equal intent get the existing
		// PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, it, 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		int PERIOD = 10 * 1000;	// 10秒
		// ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device; the first broadcast
		// comes 10 s from now, then one every PERIOD ms.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime + 10 * 1000, PERIOD, sender);
		
	}
}
