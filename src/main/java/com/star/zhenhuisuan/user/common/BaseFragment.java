package com.star.zhenhuisuan.user.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.star.zhenhuisuan.user.R;

/**
 * Fragment 的基类，成员与 BaseActivity 相同。mContext 为所属的 Activity。
 */
public class BaseFragment extends Fragment {
	protected Context mContext;
	protected MyGlobal myglobal;

	// 图片显示选项：商家图片 / 用户头像
	public DisplayImageOptions options;
	public DisplayImageOptions optionsUser;

	// 是否有请求正在进行
	private boolean thread_flag = false;
	private ProgressDialog waitingDlg = null;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		myglobal = (MyGlobal) activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(new ColorDrawable(0xFFEEEEEE))
			.showImageForEmptyUri(new ColorDrawable(0xFFEEEEEE))
			.showImageOnFail(new ColorDrawable(0xFFEEEEEE))
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
		optionsUser = new DisplayImageOptions.Builder()
			.showImageOnLoading(new ColorDrawable(0xFFDDDDDD))
			.showImageForEmptyUri(new ColorDrawable(0xFFDDDDDD))
			.showImageOnFail(new ColorDrawable(0xFFDDDDDD))
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
	}

	@Override
	public void onDestroy() {
		hideWaitingView();
		super.onDestroy();
	}

	public boolean getThread_flag() {
		return thread_flag;
	}

	public void setThread_flag(boolean flag) {
		thread_flag = flag;
	}

	/**
	 * 显示等待框
	 */
	public void showWaitingView() {
		Activity act = getActivity();
		if (act == null || act.isFinishing()) return;
		if (waitingDlg == null) {
			waitingDlg = new ProgressDialog(act);
			waitingDlg.setMessage("请稍候...");
			waitingDlg.setCanceledOnTouchOutside(false);
		}
		if (!waitingDlg.isShowing()) waitingDlg.show();
	}

	/**
	 * 隐藏等待框
	 */
	public void hideWaitingView() {
		if (waitingDlg != null && waitingDlg.isShowing()) waitingDlg.dismiss();
	}

	public void shortToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	public void longToast(String msg) {
		showToast(msg, Toast.LENGTH_LONG);
	}

	// 可在任意线程调用，提示总在主线程显示
	private void showToast(final String msg, final int duration) {
		if (msg == null || mContext == null) return;
		final Context appContext = mContext.getApplicationContext();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(appContext, msg, duration).show();
		} else {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, msg, duration).show();
				}
			});
		}
	}

	public boolean isLogin() {
		return myglobal != null && myglobal.user != null && Utils.isValid(myglobal.user.UserId);
	}

	/**
	 * kind: 0 本地图片或刚上传的图片（不写磁盘缓存），1 照片（设置为仅WIFI显示图片且不在WIFI时不加载），
	 * 2 图标、二维码、头像（总是加载）
	 */
	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions opts, int kind) {
		if (iv == null) return;
		if (opts == null) opts = options;
		if (kind == 0) {
			opts = new DisplayImageOptions.Builder().cloneFrom(opts).cacheOnDisk(false).build();
		} else if (kind == 1 && MyGlobal.picOnlyOnWifi && !MyGlobal.wifiConnected) {
			url = null;
		}
		ImageLoader.getInstance().displayImage(url, iv, opts);
	}

	/**
	 * 请求成功（status 为 "1"）时调用
	 */
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
	}

	/**
	 * 请求失败时调用（已提示）。state: 0 服务器拒绝, 1 网络错误, 2 数据错误
	 */
	public void HandlerDone(int type, int state, String response) {
	}

	// state: 0 = success, 1 = network error, 2 = content error
	public Handler httpHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) state = 0;
				} catch (Exception ex) {
				}
			}
			setThread_flag(false);
			hideWaitingView();
			if (state == 1) {
				if (mContext != null) shortToast(mContext.getString(R.string.error_msg_network));
			} else if (state == 2) {
				if (mContext != null) shortToast(mContext.getString(R.string.error_msg_content));
			} else {
				if ("1".equals(jsContentObj.getString("status"))) {
					HandlerCallBack(type, jsContentObj);
					return;
				}
				String message = jsContentObj.getString("message");
				if (Utils.isValid(message)) shortToast(message);
			}
			HandlerDone(type, state, response);
		}
	};
}
