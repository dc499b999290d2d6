/*
 * Helpers shared by the three page base classes, which implement Page and keep their own dialog
 * and busy flag; this class holds only a main-thread handler. In httpHandler a result message is
 * classified on the main thread and the page's busy flag and dialog are reset. An error toast is
 * shown where needed, and then exactly one of the page's two hooks runs.
 */
package com.star.zhenhuisuan.user.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.star.zhenhuisuan.user.R;

/**
 * BaseActivity、BaseFragmentActivity、BaseFragment 共用的部分：图片选项、提示、图片加载、等待框、网络请求的回调。
 */
final class BaseSupport {

	/** 接收网络请求结果的页面 */
	interface Page {
		void setThread_flag(boolean flag);
		void hideWaitingView();
		void HandlerCallBack(int type, JSONObject jsContentObj);
		void HandlerDone(int type, int state, String response);
	}

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * 图片显示选项，color 为加载中、无地址、失败时的占位颜色（0 为无占位）
	 */
	static DisplayImageOptions imageOptions(int color) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
		// 0 leaves all three placeholders unset; any other value, such as 0xFFEEEEEE, fills each
		// of them with that ARGB color.
		if (color != 0) {
			builder.showImageOnLoading(new ColorDrawable(color))
				.showImageForEmptyUri(new ColorDrawable(color))
				.showImageOnFail(new ColorDrawable(color));
		}
		return builder.build();
	}

	// 可在任意线程调用，提示总在主线程显示
	static void toast(final String msg, final int duration) {
		if (msg == null) return;
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyGlobal.getInstance(), msg, duration).show();
			}
		};
		// On the main thread the toast shows at once; from any other thread it is queued on
		// uiHandler.
		if (Looper.myLooper() == Looper.getMainLooper()) show.run();
		else uiHandler.post(show);
	}

	/**
	 * kind: 0 本地图片或刚上传的图片（不写磁盘缓存），1 照片（设置为仅WIFI显示图片且不在WIFI时不加载），
	 * 2 图标、二维码、头像（总是加载）
	 */
	static void showImage(String url, ImageView iv, DisplayImageOptions opts, int kind) {
		if (iv == null) return;
		if (kind == 0) {
			// The options are copied, so turning off the disk cache affects only this call.
			opts = new DisplayImageOptions.Builder().cloneFrom(opts).cacheOnDisk(false).build();
		} else if (kind == 1 && MyGlobal.picOnlyOnWifi && !MyGlobal.wifiConnected) {
			// The loader then shows the empty-address placeholder from opts, if it has one, so
			// nothing is fetched off Wi-Fi while that setting is on.
			url = null;
		}
		ImageLoader.getInstance().displayImage(url, iv, opts);
	}

	/**
	 * 显示等待框，返回所用的对话框
	 */
	static ProgressDialog showWaiting(Activity act, ProgressDialog dlg) {
		if (act == null || act.isFinishing()) return dlg;
		if (dlg == null) {
			dlg = new ProgressDialog(act);
			dlg.setMessage("请稍候...");
			dlg.setCanceledOnTouchOutside(false);
		}
		if (!dlg.isShowing()) dlg.show();
		return dlg;
	}

	static void hideWaiting(ProgressDialog dlg) {
		if (dlg != null && dlg.isShowing()) dlg.dismiss();
	}

	/**
	 * 解析 MyHttpConnection 的结果（type、state、content），清除忙标志、隐藏等待框后回调：
	 * status 为 "1" 时 HandlerCallBack，否则提示后 HandlerDone。state: 0 服务器拒绝, 1 网络错误, 2 数据错误
	 */
	static Handler httpHandler(final Page page) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int type = msg.getData().getInt("type");
				int state = msg.getData().getInt("state");
				String response = msg.getData().getString("content");
				JSONObject jsContentObj = null;
				// Anything but a network error is parsed, whatever state the sender put in. A JSON
				// object makes state 0, while a parse failure or a null result gives 2.
				if (state != 1) {
					state = 2;
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) state = 0;
					} catch (Exception ex) {
					}
				}
				// Reset before either hook runs, so inside a hook thread_flag already reads false
				// and the dialog is hidden.
				page.setThread_flag(false);
				page.hideWaitingView();
				if (state == 1) {
					toast(MyGlobal.getInstance().getString(R.string.error_msg_network), Toast.LENGTH_SHORT);
				} else if (state == 2) {
					toast(MyGlobal.getInstance().getString(R.string.error_msg_content), Toast.LENGTH_SHORT);
				} else {
					// Only the status "1" counts as success. Any other status, even a missing one,
					// reaches HandlerDone with state 0, after a toast when the message is not
					// blank.
					if ("1".equals(jsContentObj.getString("status"))) {
						page.HandlerCallBack(type, jsContentObj);
						return;
					}
					String message = jsContentObj.getString("message");
					if (Utils.isValid(message)) toast(message, Toast.LENGTH_SHORT);
				}
				page.HandlerDone(type, state, response);
			}
		};
	}
}
