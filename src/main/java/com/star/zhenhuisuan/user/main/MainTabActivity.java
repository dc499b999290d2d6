/*
 * Hosts the app's four bottom tabs, each an activity launched by Intent, and registers itself in
 * MyGlobal as the main activity. On creation it reads a startType extra to pick a tab or open a
 * follow-up screen. It also listens for local broadcasts that switch tabs and asks the server for
 * the latest app version. A newer version code brings up a confirm dialog. Accepting downloads the
 * package on a background task into the cache path, checks that the file has this app's package
 * name and signatures, and only then hands it to the system installer.
 */
package com.star.zhenhuisuan.user.main;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.dlg.BaseDialog;
import com.star.zhenhuisuan.user.shop.InputPriceActivity;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;
import com.star.zhenhuisuan.user.shop.ShopMainActivity;
import com.star.zhenhuisuan.user.wode.SysXiaoxiActivity;
import com.star.zhenhuisuan.user.wode.WodeMainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

@SuppressWarnings({"unused","deprecation"})
public class MainTabActivity extends TabActivity implements View.OnClickListener{
	Context mContext;
	TabHost tabHost;
	// isFinish is true for three seconds after a first back press; a second press inside that
	// window closes the screen.
	boolean isFinish=false;
	boolean bFinish=false;
	int selTab=0;
	protected MyGlobal myglobal;
	String startType="";	//complateOrder,sysNotify,setSupp,user,supp
	String id="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		mContext=this;
		startType = getIntent().getStringExtra("startType");
		id=getIntent().getStringExtra("id");
		myglobal = (MyGlobal) getApplicationContext();
		myglobal.mainActivity=this;
		InitView();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Utils.BROAD_SET_TAB);
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, myIntentFilter);
		// startType is null when the extra is absent; every equals call then returns false and no
		// branch runs. All branches except supp require a user with a valid id.
		if("complateOrder".equals(startType))
		{
			if(myglobal.user!=null && Utils.isValid(myglobal.user.UserId))
			{
				Intent it = new Intent(this,NewsActivity.class);
				it.putExtra("newsKind", NewsActivity.TONGZHI);
				startActivity(it);
			}
		}
		else if("sysNotify".equals(startType))
		{
			if(myglobal.user!=null && Utils.isValid(myglobal.user.UserId))
			{
				// Tab 3 is the personal tab; the system message screen opens 500 ms after the
				// switch.
				tabHost.setCurrentTab(3);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent it = new Intent(MainTabActivity.this,SysXiaoxiActivity.class);
						startActivity(it);
					}
				}, 500);
			}
		}
		else if("setSupp".equals(startType))
		{
			if(myglobal.user!=null && Utils.isValid(myglobal.user.UserId))
			{
				tabHost.setCurrentTab(3);
			}
		}
		else if("user".equals(startType))
		{
		}		
		else if("supp".equals(startType))
		{
			// The supp start opens the shop detail for the id extra without any login check.
			Intent it = new Intent(this,ShopDetailActivity.class);
			it.putExtra("SHOP_IDX", id);
			startActivity(it);
		}
		
		// The version check runs on every creation, whatever the start type.
		checkVersion();
	}
		
	private void InitView()
	{
		tabHost = getTabHost();
		// The order of these calls fixes the tab indexes used elsewhere: 0 home, 1 shops, 2 pay, 3
		// personal.
		addTab("首页", R.drawable.selector_tab1, HomeActivity.class);
		addTab("商家", R.drawable.selector_tab2,ShopMainActivity.class);
		addTab("买单", R.drawable.selector_tab3,InputPriceActivity.class);
		addTab("我的", R.drawable.selector_tab4,WodeMainActivity.class);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId) {
				// Selecting tab 3 without a valid user id opens login and puts the host back on
				// tab 0.
				if(tabHost.getCurrentTab()==3 && !Utils.isValid(myglobal.user.UserId))
				{
					Intent it = new Intent(MainTabActivity.this,LoginActivity.class);
					startActivity(it);
					tabHost.setCurrentTab(0);
				}
			}
		});
    }
	
	// Builds one tab. The label text doubles as the tab tag, and the indicator is inflated from
	// tab_indicator with the given icon and title.
	private void addTab(String tagId,int drawableId,Class<?> classId)
	{
	  Intent intent = new Intent(this, classId);
      TabHost.TabSpec spec=tabHost.newTabSpec(tagId);
      View tabIndicator = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tab_indicator, null);
      ImageView icon = (ImageView) tabIndicator.findViewById(R.id.ivTabIcon);
	  icon.setImageResource(drawableId);
	  TextView title = (TextView) tabIndicator.findViewById(R.id.ivTabTitle);
	  title.setText(tagId);
      spec.setIndicator(tabIndicator);
      spec.setContent(intent);
      tabHost.addTab(spec);
	}
	
	private void setTab(int tabId) { 
		tabHost.setCurrentTab(tabId); 
	}
	
	@Override
	protected void onDestroy() {
		myglobal.mainActivity=null;
		// Undoes the registration made in onCreate so the receiver does not outlive the activity.
		if (myReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back presses never reach super.onKeyDown; every other key keeps the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if(isFinish)
			{
				bFinish=true;
				finish();
			}
			else
			{
				Toast.makeText(this, "再按一次退出"+getString(R.string.app_name), Toast.LENGTH_SHORT).show();
				isFinish=true;
				// Clears the exit window after 3000 ms, so a later back press shows the hint again
				// instead of exiting.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						isFinish=false;
					}
				}, 3000);
			}
		}
		else
			res = super.onKeyDown(keyCode, event);
		return res;
	}
	
	/**
	 * 检查最新版本
	 */
	private void checkVersion()
	{
		MyHttpConnection con=new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("AppType", 0);
		// The reply is handled in httpHandler under the checkAPPVersion type.
		con.post(mContext, MyHttpConnection.checkAPPVersion, params, httpHandler);
	}
	
	private BaseDialog dlgBox;
	private Boolean dlgShowFlg = false;
	String newVersion;
	String newVersionCode;
	String DownPath;
	String Descript;
	// state: 0 = success, 1 = network error, 2 = content error
	public Handler httpHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int type=msg.getData().getInt("type");
			int state=msg.getData().getInt("state");
			String response=msg.getData().getString("content");
			JSONObject jsContentObj=null;
			// Any state other than 1 is worked out again. It becomes 0 only when the content
			// parses to a non-null JSON object; otherwise, including when parsing throws, it stays
			// 2.
			if(state!=1) 
			{
				state=2;
				try
				{
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj!=null)state=0;
					else state=2;
				}
				catch(Exception ex)
				{
				}
			}
			if(state==1)
			{
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();	
			}
			else if(state==2)
			{
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			}
			else if(state==0)
			{
				String result=jsContentObj.getString("status");
				String message=jsContentObj.getString("message");
				// Only a status of "1" is acted on; other statuses end here with no toast.
				if(result.equals("1"))
				{
					switch (type) 
					{
					case MyHttpConnection.checkAPPVersion:
						newVersion=jsContentObj.getJSONObject("info").getString("Version");
						newVersionCode=jsContentObj.getJSONObject("info").getString("VersionCode");
						DownPath=jsContentObj.getJSONObject("info").getString("DownPath");
						Descript=jsContentObj.getJSONObject("info").getString("Descript");
						int curVersion=Utils.GetVersionCode(mContext);
						// Compares the installed version code with the server's code parsed from
						// text. For example, installed 5 and server "6" shows the dialog, while
						// "5" or lower does nothing.
						if(curVersion<Utils.getIntFromString(newVersionCode))
						{
							String msgCont=String.format("最新版本：%s\n更新内容：%s", newVersion,Descript);
							// This activity is passed as the dialog's listener; the button ids it
							// reports are handled in onClick below.
							dlgBox = new BaseDialog(MainTabActivity.this, R.style.Theme_Transparent,
									"dlgConfirm", "发现新版本", msgCont, "确定", "取消", MainTabActivity.this,
									MainTabActivity.this);
							dlgBox.show();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirm closes the dialog and starts the download; cancel only closes it.
		case R.id.btn_confirm_ok:
			dlgShowFlg = false;
			dlgBox.dismiss();
			versionUp();
			break;
		case R.id.btn_confirm_no:
			dlgShowFlg = false;
			dlgBox.dismiss();
			break;
		default:
			break;
		}
	}
	
	private void versionUp() {
		String url = DownPath;
		// The local file name is the text after the last slash of DownPath, so a path ending in
		// /pkg/app.apk saves as app.apk under MyGlobal.cache_path.
		fileName = url.substring(url.lastIndexOf('/')+1, url.length());
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("下载中。。。");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		// Progress is a percentage out of 100, fed by onProgressUpdate.
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		DownloadFile downloadFile = new DownloadFile();
		downloadFile.execute(url);
	}
	
	// Accepts the file only when both it and the installed app report at least one signature, its
	// package name equals this app's, and the two signature sets are equal. Set comparison ignores
	// order. Any exception, such as an unreadable archive, returns false.
	private boolean isSignedLikeThisApp(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
			if (installed == null || installed.signatures == null || installed.signatures.length == 0) return false;
			if (!getPackageName().equals(archive.packageName)) return false;
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception ex) {
			return false;
		}
	}
	
	ProgressDialog mProgressDialog;
	String fileName="";
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		/**
		 * The background loop writes these and onProgressUpdate reads them to build the size text.
		 * g_length keeps the raw -1 when the length is unknown.
		 */
		long g_total=0;
		int g_length=0;
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();
				g_length=fileLength;
				// When the server gives no length, 5 MB is assumed for the percentage, so 2.5 MB
				// read shows 50%.
				if(fileLength==-1)fileLength=5*1024*1024;	//默认最大5MB
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(MyGlobal.cache_path+fileName);
				byte data[] = new byte[1024];
				long total = 0;
				int count,icount=0;
				while ((count = input.read(data)) != -1) {
					total += count;
					g_total = total;
					icount++;
					// publishing the progress....
					publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception ex) {
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
			// Sizes are shown in whole KB by integer division, so 3,145,728 bytes shows 3072KB.
			if(g_length==-1)mProgressDialog.setMessage("下载中。。。("+Integer.toString((int)(g_total/1024))+"KB)");
			else mProgressDialog.setMessage("下载中。。。("+Integer.toString((int)(g_total/1024))+"KB/"+Integer.toString(g_length/1024)+"KB)");
		}
		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null)
				mProgressDialog.hide();
			File apkFile = new File(MyGlobal.cache_path, fileName);
			// A file that fails the check is deleted and reported with the content-error toast
			// instead of being installed.
			if (!isSignedLikeThisApp(apkFile)) {
				apkFile.delete();
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			// NEW_TASK starts the installer in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	MyBroadcastReceiver myReceiver;
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null)return;
			if(intent.getAction().equals(Utils.BROAD_SET_TAB)) {
				// The requested tab index defaults to 0 when the extra is absent and is applied
				// 300 ms later through setTab. When the tab changes, this fires the tab-change
				// listener, so tab 3 still goes through the login check.
				selTab=intent.getIntExtra("tabId", 0);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setTab(selTab);
					}
				}, 300);
			}
	    }
	}
}
