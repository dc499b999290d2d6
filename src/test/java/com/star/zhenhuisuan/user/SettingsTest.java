/*
 * Robolectric tests that drive the settings pages, feedback, version check, first-run welcome,
 * shared links, push messages, the push alarm and the back key against the server that TestEnv
 * prepares. Each test builds activities, taps their views, and uses TestEnv.waitFor to poll until
 * an asynchronous reply shows up as a toast, a dialog, a started intent or a change in server
 * state. setUp runs before every test and stores the MyGlobal application in app, which the tests
 * read for user, pushInfo and the cache path. The helpers push, started and back are shared by
 * several tests; push needs a logged-in app.user.
 */
package com.star.zhenhuisuan.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.star.zhenhuisuan.user.common.FenxiangNotifyActivity;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.common.WebViewActivity;
import com.star.zhenhuisuan.user.dlg.BaseDialog;
import com.star.zhenhuisuan.user.main.HomeActivity;
import com.star.zhenhuisuan.user.main.LoginActivity;
import com.star.zhenhuisuan.user.main.MainTabActivity;
import com.star.zhenhuisuan.user.main.NewsActivity;
import com.star.zhenhuisuan.user.main.SplashActivity;
import com.star.zhenhuisuan.user.main.WelcomeActivity;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;
import com.star.zhenhuisuan.user.wode.FeedbackActivity;
import com.star.zhenhuisuan.user.wode.SettingActivity;
import com.star.zhenhuisuan.user.wode.SysXiaoxiActivity;
import com.star.zhenhuisuan.user.wode.WodeMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

@RunWith(AppRunner.class)
public class SettingsTest {
	/**
	 * The application cast to MyGlobal, set in setUp before each test; push reads app.user from
	 * it, so a test must log in before pushing.
	 */
	MyGlobal app;

	@Before
	public void setUp() throws Exception {
		// Runs before the application is read, so each test posts to and reads from the server
		// through TestEnv.post.
		TestEnv.server();
		app = (MyGlobal) RuntimeEnvironment.getApplication();
	}

	@Test
	public void settingsPagesAndFeedback() throws Exception {
		TestEnv.login();
		// setup() takes the activity through create, start and resume, so its views exist and can
		// be clicked.
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// rows and titles are parallel arrays: tapping rows[i] must open a WebViewActivity whose
		// top title is titles[i].
		int[] rows = {R.id.llGuide, R.id.llCooperation, R.id.llAbout};
		String[] titles = {"使用说明", "加盟合作", "关于我们"};
		for (int i = 0; i < rows.length; i++) {
			s.findViewById(rows[i]).performClick();
			WebViewActivity w = TestEnv.next(WebViewActivity.class);
			assertEquals(titles[i], TestEnv.text(w, R.id.tvTopTitle));
			// The URL loaded into the WebView is fetched directly, so the page title and the
			// served HTML (an h3 holding the same title) are checked to agree.
			String url = shadowOf((WebView) w.findViewById(R.id.wvMain)).getLastLoadedUrl();
			try (InputStream in = new URL(url).openStream()) {
				assertTrue(url, new String(in.readAllBytes(), "UTF-8").contains("<h3>" + titles[i] + "</h3>"));
			}
		}
		s.findViewById(R.id.llFeedback).performClick();
		FeedbackActivity f = TestEnv.next(FeedbackActivity.class);
		// The content is typed first and the contact is typed after tapping ivQQ, so the
		// submission carries both.
		TestEnv.type(f, R.id.etCont, "希望多些米粉店");
		f.findViewById(R.id.ivQQ).performClick();
		TestEnv.type(f, R.id.etLianxi, "123456789");
		f.findViewById(R.id.tvSubmit).performClick();
		// The submit reply arrives asynchronously; polling stops once a BaseDialog is the latest
		// dialog.
		TestEnv.waitFor("the thanks", () -> ShadowDialog.getLatestDialog() instanceof BaseDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("感谢你的支持", ((TextView) d.findViewById(R.id.tv_confirm_title)).getText().toString());
		// Confirming the thanks dialog must finish the feedback page.
		TestEnv.ok(d);
		assertTrue(f.isFinishing());
	}

	@Test
	public void feedbackRefusals() throws Exception {
		// login returns the user, and its Token is overwritten with "stale", so the local checks
		// pass but the server refuses the submission.
		TestEnv.login().Token = "stale";
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// The local checks run in order and send nothing: empty content gives the first toast, and
		// only after content is typed does the empty contact give the second.
		f.findViewById(R.id.tvSubmit).performClick();
		assertEquals("请输入详细内容！", ShadowToast.getTextOfLatestToast());
		TestEnv.type(f, R.id.etCont, "内容");
		f.findViewById(R.id.tvSubmit).performClick();
		assertEquals("请输入手机号/QQ号！", ShadowToast.getTextOfLatestToast());
		TestEnv.type(f, R.id.etLianxi, "13900000000");
		f.findViewById(R.id.tvSubmit).performClick();
		// The server refusal shows only the login toast; the assertion that follows checks that no
		// thanks dialog appeared.
		TestEnv.waitFor("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog() instanceof BaseDialog);
	}

	@Test
	public void newVersionIsDownloadedAndRefusedUnsigned() throws Exception {
		// The server's current version info is kept so that the finally block can restore it for
		// later tests.
		JSONObject was = TestEnv.post("genaralAPI/checkAPPVersion", "AppType", "0").getJSONObject("info");
		// Sets the server version code one above the installed one (for example installed 5 gives
		// 6), so the app sees a newer version.
		TestEnv.post("admin/setVersion", "VersionCode", "" + (Utils.GetVersionCode(app) + 1), "Version", "9.9.9", "Descript", "新功能");
		try {
			// Building MainTabActivity starts the version check.
			Robolectric.buildActivity(MainTabActivity.class).setup();
			TestEnv.waitFor("发现新版本", () -> ShadowDialog.getLatestDialog() != null);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals("发现新版本", ((TextView) d.findViewById(R.id.tv_confirm_title)).getText().toString());
			assertTrue(((TextView) d.findViewById(R.id.tv_confirm_msg)).getText().toString().contains("9.9.9"));
			// Confirming the dialog starts the download, which is shown in a ProgressDialog.
			TestEnv.ok(d);
			// The refusal is reported with the error_msg_content string; the progress of 100 shows
			// the whole file was downloaded before it was refused.
			String refused = app.getString(R.string.error_msg_content);
			TestEnv.waitFor("the check", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
			// The file name is the last path segment of DownPath, e.g. "/a/b/app.apk" gives
			// "app.apk"; the refused file must not remain in cache_path, and no activity may be
			// started to install it.
			String name = was.getString("DownPath").substring(was.getString("DownPath").lastIndexOf('/') + 1);
			assertFalse(new File(MyGlobal.cache_path, name).exists());
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			// Runs even when an assertion fails, so the raised version never leaks into other
			// tests.
			TestEnv.post("admin/setVersion", "VersionCode", was.getString("VersionCode"), "Version", was.getString("Version"),
					"Descript", was.getString("Descript"));
		}
	}

	@Test
	public void versionNotHigherShowsNothing() throws Exception {
		// Precondition: the server's version code is not above the installed one.
		assertTrue(TestEnv.post("genaralAPI/checkAPPVersion", "AppType", "0").getJSONObject("info").getIntValue("VersionCode")
				<= Utils.GetVersionCode(app));
		Robolectric.buildActivity(MainTabActivity.class).setup();
		// waitFor is used as a 1.5 s wait, so a late version reply would have time to show a
		// dialog before the check.
		long end = System.currentTimeMillis() + 1500;
		TestEnv.waitFor("the version reply", () -> System.currentTimeMillis() > end);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstRunOfNewVersionWelcomesOnce() throws Exception {
		// On a first run the splash goes to WelcomeActivity, isStartNewVersion gives 0, and a
		// non-empty database file exists.
		Robolectric.buildActivity(SplashActivity.class).setup();
		WelcomeActivity w = TestEnv.next(WelcomeActivity.class);
		assertEquals(0, Utils.isStartNewVersion(app));
		assertTrue(app.getDatabasePath(Utils.DB_NAME).length() > 0);
		// The start button opens the main tab and finishes the welcome page.
		w.findViewById(R.id.btStart).performClick();
		TestEnv.next(MainTabActivity.class);
		assertTrue(w.isFinishing());
		// A second splash goes straight to MainTabActivity, so the welcome page shows only once.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void sharedLinkOpensTheShop() throws Exception {
		// The link is resolved to the activity the manifest declares for it and set as an explicit
		// class, so Robolectric can build that activity from it.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zhenhuisuan://goto/supp/2"));
		link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// Saving the current version keeps the splash from taking the first-run path to the
		// welcome page.
		Utils.saveCurrentVersion(app);
		// With the app not yet running, the link goes through splash and main tab before the shop
		// detail, whose text is polled until the shop name arrives.
		Robolectric.buildActivity(FenxiangNotifyActivity.class, link).setup();
		TestEnv.next(SplashActivity.class);
		TestEnv.next(MainTabActivity.class);
		ShopDetailActivity d = TestEnv.next(ShopDetailActivity.class);
		TestEnv.waitFor("the shop", () -> TestEnv.text(d).contains("苗家酸汤鱼"));
		// The app runs now: the link opens the shop at once.
		Robolectric.buildActivity(FenxiangNotifyActivity.class, link).setup();
		// The shop id "2" from the link's last path segment is passed as SHOP_IDX.
		Intent it = started();
		assertEquals(ShopDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("SHOP_IDX"));
	}

	@Test
	public void pushOfACompletedOrder() throws Exception {
		// Only the mobile number is kept from TestEnv.login; the user is then logged in again
		// through LoginActivity with the SMS code that TestEnv.code reads.
		String mobile = TestEnv.login().Mobile;
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestEnv.type(l, R.id.etMobile, mobile);
		l.findViewById(R.id.tvGetCode).performClick();
		// Once the code is requested, tvGetCode shows only digits.
		TestEnv.waitFor("the code", () -> TestEnv.text(l, R.id.tvGetCode).matches("\\d+"));
		TestEnv.type(l, R.id.etCode, TestEnv.code(mobile));
		l.findViewById(R.id.tvLogin).performClick();
		TestEnv.waitFor("login", () -> l.isFinishing());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The badge is hidden before the push; the completed-order push opens the main tab,
		// records its type in pushInfo and shows the badge.
		assertEquals(View.GONE, home.findViewById(R.id.ivBadge).getVisibility());
		push("complateOrder");
		TestEnv.next(MainTabActivity.class);
		assertEquals("complateOrder", app.pushInfo.getMsgType());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivBadge).getVisibility());
		// The push then opens NewsActivity with newsKind 2.
		Intent it = started();
		assertEquals(NewsActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(2, it.getIntExtra("newsKind", 0));
	}

	@Test
	public void pushOfSystemNewsAndShop() throws Exception {
		TestEnv.login();
		// loginByToken sends this device's push client id, so admin/push can address this device.
		TestEnv.post("userAPI/loginByToken", "Mobile", app.user.Mobile, "Token", app.user.Token, "ClientId", Utils.getGetuiClientId(app));
		WodeMainActivity wode = Robolectric.buildActivity(WodeMainActivity.class).setup().get();
		push("sysNotify");
		MainTabActivity m = TestEnv.next(MainTabActivity.class);
		// A system notice shows the badge on the 我的 page and selects tab 3.
		assertEquals(View.VISIBLE, wode.findViewById(R.id.ivBadge).getVisibility());
		assertEquals(3, m.getTabHost().getCurrentTab());
		// Opening SysXiaoxiActivity clears that badge.
		TestEnv.next(SysXiaoxiActivity.class);
		assertEquals(View.GONE, wode.findViewById(R.id.ivBadge).getVisibility());
		// A shop push also lands on tab 3 and leaves the message badge flag false.
		push("setSupp");
		assertEquals(3, TestEnv.next(MainTabActivity.class).getTabHost().getCurrentTab());
		assertFalse(Utils.getIsXiaoxiBadge(app));
	}

	@Test
	public void alarmKeepsPushServiceStarted() throws Exception {
		// create() alone is enough, because the alarm is scheduled while the splash is being
		// created.
		Robolectric.buildActivity(SplashActivity.class).create();
		ShadowAlarmManager.ScheduledAlarm a = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm repeats every 10000 ms.
		assertEquals(10000, a.getIntervalMs());
		// The stored client id is cleared first, so only firing the alarm's PendingIntent and
		// restarting the push service can write clientid again.
		app.getSharedPreferences("push_client", 0).edit().clear().commit();
		a.operation.send();
		TestEnv.waitFor("the push service", () -> app.getSharedPreferences("push_client", 0).contains("clientid"));
	}

	@Test
	public void doubleBackExits() throws Exception {
		MainTabActivity m = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The first back press only shows the exit toast.
		back(m);
		assertEquals("再按一次退出真惠算", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		// Moving the clock 3.1 s lets the first press expire, so the next press again only toasts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		back(m);
		assertFalse(m.isFinishing());
		// A second press inside the time window finishes the activity.
		back(m);
		assertTrue(m.isFinishing());
	}

	/** The server pushes to the logged-in user; the push service delivers it to this device. */
	private void push(String type) throws Exception {
		// admin/push returns the target ClientId and payload; the test hands both to the
		// PushManager on this device and needs deliver to report success.
		JSONObject p = TestEnv.post("admin/push", "UserId", app.user.UserId, "type", type, "value", "1");
		assertTrue(PushManager.getInstance().deliver(app, p.getString("ClientId"), p.getString("payload")));
	}

	private static Intent started() throws InterruptedException {
		// A one-element array lets the lambda keep the intent it polled; getNextStartedActivity
		// removes each intent it returns, so the matching one is kept here.
		Intent[] it = new Intent[1];
		TestEnv.waitFor("an activity", () -> (it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return it[0];
	}

	private static void back(Activity a) {
		// Down then up, as a real key press sends it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
