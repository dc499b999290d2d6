/*
 * Application singleton that sets up app-wide services when the process starts. onCreate stores
 * the instance for getInstance, starts the Baidu map SDK (which MapView needs before it is
 * inflated), push and sharing, then loads the user, the screen width and the cache paths, and
 * configures the shared ImageLoader. onTerminate releases the push item. Other code reads the
 * public fields and static paths directly.
 */
package com.star.zhenhuisuan.user.common;

import android.app.Application;
import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mapapi.SDKInitializer;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.star.zhenhuisuan.user.data.PushItem;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.db.DBAdapter;
import com.star.zhenhuisuan.user.main.MainTabActivity;

public class MyGlobal extends Application {

	/**
	 * Null until onCreate runs, so getInstance returns null before then.
	 */
	private static MyGlobal mInstance = null; // Application 类单例模式
	
	public static boolean wifiConnected = true;
	
	public static boolean picOnlyOnWifi = false;
	
	public static String cache_path = "";
		
	public static String temp_path = "";
	
	// 主页面
	public MainTabActivity mainActivity = null;
	

	public UserInfo user = null;

	public int SCR_WIDTH = 0;				
	public int SCR_HEIGHT = 0;		
	public float SCR_DENSITY = 0;
		
	public DBAdapter dbAdp = null;
	
	// 推送信息及所需结构定义
	public PushItem pushInfo = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mInstance = this;
		// 初始化百度地图
		SDKInitializer.initialize(this);
		// 初始化个推消息推送服务
		PushManager.getInstance().initialize(this.getApplicationContext());	
		
		//分享
		ShareSDK.initSDK(this);
		
		// Loads the stored user (all fields "" when logged out) and gives pushInfo a fresh object,
		// so both are non-null once onCreate completes.
		initVariable();

		initImageLoader(getApplicationContext());
	}
	
	
	
	@Override
	public void onTerminate() {
		recycle();
		super.onTerminate();
	}


	
	/**
	 * 初始化全局变量
	 */
	public void initVariable(){

		user = Utils.getUserInfo(this);
		pushInfo = new PushItem();
		SCR_WIDTH = getResources().getDisplayMetrics().widthPixels;
		// Falls back to the internal cache dir when external storage gives none. cache_path adds a
		// trailing separator so that file names can be appended directly, while temp_path has
		// none.
		java.io.File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		temp_path = dir.getAbsolutePath();
		cache_path = temp_path + java.io.File.separator;
	}

	public void recycle() {
		if (pushInfo != null) {
			pushInfo.recycle();
		}
	}

	public static MyGlobal getInstance() {
		return mInstance;
	}

		
	public static void initImageLoader(Context context) {
		// Three download threads at slightly below normal priority, with LIFO order so the newest
		// requests load first. The memory cache is a 2 MB LRU that keeps one size per image, the
		// disk cache holds 50 MB, and file names are MD5 hashes of the URLs.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY - 1)
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
			.memoryCacheSize(2 * 1024 * 1024)
			.memoryCacheSizePercentage(13)
			.discCacheSize(50 * 1024 * 1024)
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.imageDownloader(new BaseImageDownloader(context))
			.imageDecoder(new BaseImageDecoder(false))
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		
	}

}
