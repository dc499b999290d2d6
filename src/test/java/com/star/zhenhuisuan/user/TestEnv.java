package com.star.zhenhuisuan.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.Server;

/** The replacement server in this JVM, idling the main looper, and what a screen shows. */
public final class TestEnv {
	private static Server server;

	/** Starts the server once and points the app's settings at it. */
	public static synchronized Server server() throws Exception {
		if (server == null) {
			Server.trustSelf();
			server = Server.start(0);
			System.setProperty("app.server_url", server.baseUrl);
			System.setProperty("app.map_url", server.mapUrl);
		}
		return server;
	}

	/** Posts a form to the server (path under server_url, e.g. "admin/lastCode") and returns its reply. */
	public static JSONObject post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(server().baseUrl + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		con.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (InputStream in = con.getInputStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** A new mobile number for each call. */
	public static String mobile() {
		return "139" + String.format("%08d", MOBILES.incrementAndGet());
	}
	private static final AtomicInteger MOBILES = new AtomicInteger((int) (System.nanoTime() % 50000000));

	/** Registers a new user on the server and stores it in the app as a logged-in user. */
	public static UserInfo login() throws Exception {
		String mobile = mobile();
		post("userAPI/getPhoneCode", "Mobile", mobile, "Type", "0");
		String code = post("admin/lastCode", "Mobile", mobile).getString("Code");
		JSONObject info = post("userAPI/register", "Mobile", mobile, "Code", code, "FavorKey", "", "ClientId", "",
				"Longitude", "0", "Latitude", "0").getJSONObject("info");
		MyGlobal app = (MyGlobal) RuntimeEnvironment.getApplication();
		Utils.setUserInfo(app, info);
		app.user = Utils.getUserInfo(app);
		return app.user;
	}

	/** Runs the main looper (and its clock) until cond holds; fails after about 20 s. */
	public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i > 1000) throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/**
	 * Android hands a started screen its extras by value (parceled at the start); Robolectric hands
	 * over the caller's own lists, which MakeShop3 clears right after starting the viewer.
	 */
	public static void parcelOnStart() {
		ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent) {
				if (intent.getExtras() == null)
					return null;
				Parcel p = Parcel.obtain();
				p.writeBundle(intent.getExtras());
				p.setDataPosition(0);
				Bundle b = p.readBundle(intent.getClass().getClassLoader());
				b.size(); // unparcels it, as the caller's own bundle is while the platform prepares the start
				intent.replaceExtras(b);
				p.recycle();
				return null;
			}
		});
	}

	/** Waits for the app to start an activity of the given class and starts it as Android would. */
	public static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(cls.getSimpleName(), () -> {
			Intent it;
			while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (it.getComponent() != null && cls.getName().equals(it.getComponent().getClassName())) {
					found[0] = it;
					return true;
				}
			}
			return false;
		});
		return Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	/** Starts a tab's screen from the Intent that MainTabActivity's addTab put in its TabSpec. */
	public static <T extends Activity> T tab(TabHost host, String tag, Class<T> cls) {
		Intent it = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** The texts of the visible TextViews, in layout order. */
	public static String text(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** Draws the screen into a PNG file. */
	public static File png(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File f = new File("target/screens", name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
