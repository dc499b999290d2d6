package com.star.zhenhuisuan.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.main.MainTabActivity;
import com.star.zhenhuisuan.user.main.SplashActivity;
import com.star.zhenhuisuan.user.wode.WodeMainActivity;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.Server;

/** The replacement server in this JVM, idling the main looper, what a screen shows, and the helpers the tests share. */
public final class TestEnv {
	private static Server server;

	/** Starts the server once and points the app's settings at it. */
	public static synchronized Server server() throws Exception {
		if (server == null) {
			Server.trustSelf();
			server = Server.start(0);
			System.setProperty("app.server_url", server.baseUrl);
			System.setProperty("app.map_url", server.mapUrl);
			System.setProperty("app.barcode_url", server.barcodeUrl);
		}
		return server;
	}

	/**
	 * A rule: while a test runs, the default time zone is one where the clock now reads 18:xx, an
	 * hour that a 12-hour "hh" would show as 06.
	 */
	public static TestRule evening() {
		return (base, description) -> new Statement() {
			@Override
			public void evaluate() throws Throwable {
				TimeZone was = TimeZone.getDefault();
				int offset = ((18 - (int) (System.currentTimeMillis() / 3600000 % 24)) % 24 + 35) % 24 - 11;
				TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
				try {
					base.evaluate();
				} finally {
					TimeZone.setDefault(was);
				}
			}
		};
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

	/** The SMS code the server last sent to mobile (admin/lastCode). */
	public static String code(String mobile) throws Exception {
		return post("admin/lastCode", "Mobile", mobile).getString("Code");
	}

	/** Registers a new user on the server only (not logged in in the app), invited by favorKey ("" for none); its info. */
	public static JSONObject user(String favorKey) throws Exception {
		String m = mobile();
		post("userAPI/getPhoneCode", "Mobile", m, "Type", "0");
		return post("userAPI/register", "Mobile", m, "Code", code(m), "FavorKey", favorKey, "ClientId", "",
				"Longitude", "0", "Latitude", "0").getJSONObject("info");
	}

	/** Registers a new user on the server and stores it in the app as a logged-in user. */
	public static UserInfo login() throws Exception {
		JSONObject info = user("");
		MyGlobal app = (MyGlobal) RuntimeEnvironment.getApplication();
		Utils.setUserInfo(app, info);
		app.user = Utils.getUserInfo(app);
		return app.user;
	}

	/** The server's 72 (getMyMainData) reply for a user. */
	public static JSONObject mainData(String userId, String token) throws Exception {
		return post("userAPI/getMyMainData", "UserId", userId, "Token", token);
	}

	/** Saves a bank card of bank bankId for u on the server; the new card's Id. */
	public static String addCard(UserInfo u, String bankId) throws Exception {
		post("userAPI/saveBankCard", "UserId", u.UserId, "Token", u.Token, "CardId", "", "BankId", bankId,
				"CardNum", "62220202001122" + bankId, "UserName", "张三", "IDCard", "110101199001011234", "CardType", "储蓄卡");
		List<Object> l = post("userAPI/getBankCardList", "UserId", u.UserId, "Token", u.Token).getJSONArray("list");
		return ((JSONObject) l.get(l.size() - 1)).getString("Id");
	}

	/** A new order of u at a shop, paid by points when paid is set; its number. */
	public static String order(UserInfo u, String shop, String money, boolean paid) throws Exception {
		String no = post("userAPI/createOrder", "UserId", u.UserId, "Token", u.Token, "SuppId", shop,
				"OrderMoney", money).getString("OrderNum");
		if (paid) post("userAPI/jifenZhifu", "UserId", u.UserId, "Token", u.Token, "OrderNum", no);
		return no;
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

	/** The launcher against the server, until it has copied the area DB and stored the city (湘西) and the shop kinds (6). */
	public static void launch() throws Exception {
		server();
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor("kinds", () -> Utils.getShopKindList(RuntimeEnvironment.getApplication()).size() > 0);
	}

	/** The 我的 tab from the Intent MainTabActivity put in its TabSpec, once its 72 reply is shown. */
	public static ActivityController<WodeMainActivity> wode() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		Intent it = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("我的")).getContentAsIntent();
		ActivityController<WodeMainActivity> c = Robolectric.buildActivity(WodeMainActivity.class, it).setup();
		waitFor("我的", () -> c.get().findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		return c;
	}

	/** Starts 我的 and taps a row; the screen it opens. */
	public static <T extends Activity> T open(int row, Class<T> cls) throws Exception {
		Activity a = Robolectric.buildActivity(WodeMainActivity.class).setup().get();
		a.findViewById(row).performClick();
		return next(cls);
	}

	/** Hands a finished screen's result back to the screen that started it. */
	public static void back(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Answers the caller's gallery request (ACTION_PICK) with a picture file, as the host's gallery would. */
	public static void gallery(Activity caller, File photo) {
		Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(caller).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** Whether a progress dialog (a request in flight) shows. */
	public static boolean busy() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	/** Waits for the confirmation dialog with this title to show and returns it. */
	public static Dialog dialog(String title) throws Exception {
		waitFor(title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_title) != null
				&& title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_title)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a confirmation dialog's OK button. */
	public static void ok(Dialog d) {
		d.findViewById(R.id.btn_confirm_ok).performClick();
	}

	/** Taps 提交 (tvReg) and returns the toast it shows. */
	public static String reg(Activity a) {
		ShadowToast.reset();
		a.findViewById(R.id.tvReg).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Sets the text of the TextView (or EditText) id, as typing would. */
	public static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** The text of the TextView id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the visible TextViews, in layout order. */
	public static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	/** The texts of the visible TextViews under v, in layout order, each followed by " | ". */
	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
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

	/** The ListView inside the PullToRefreshListView lvList of a screen. */
	public static ListView list(Activity a) {
		return list(a.getWindow().getDecorView());
	}

	/** The ListView inside the PullToRefreshListView lvList under root (a fragment's view). */
	public static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.lvList)).getRefreshableView();
	}

	/** The text of view id in every row the list's adapter holds (headers and footers left out). */
	public static List<String> rows(ListView lv, int id) {
		List<String> out = new ArrayList<>();
		Adapter ad = lv.getAdapter();
		if (ad instanceof HeaderViewListAdapter)
			ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			out.add(((TextView) ad.getView(i, null, lv).findViewById(id)).getText().toString());
		return out;
	}

	/** A finger pulling the list down from its top. */
	public static void pull(PullToRefreshListView v) throws Exception {
		v.getRefreshableView().setSelection(0);
		waitFor("top", () -> v.getRefreshableView().getFirstVisiblePosition() <= 1);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 40; y <= 900; y += 30) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 900, 0));
	}

	/** Scrolls a list as a user would, a third of its height at a time (30 steps at most); whether its last row shows. */
	public static boolean scrollToEnd(ListView lv) {
		for (int i = 0; i < 30 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++)
			lv.scrollListBy(lv.getHeight() / 3);
		return lv.getLastVisiblePosition() == lv.getCount() - 1;
	}

	/** Scrolls to the end as a user would and waits for the page that asks for. */
	public static void more(ListView lv, int id, BooleanSupplier busy) throws Exception {
		int before = rows(lv, id).size();
		scrollToEnd(lv);
		assertTrue("a next page was asked for", busy.getAsBoolean());
		waitFor("the next page", () -> !busy.getAsBoolean());
		assertTrue(rows(lv, id).size() > before);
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
