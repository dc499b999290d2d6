/*
 * Drives the real account screens under Robolectric against the replacement server through
 * TestEnv: SMS codes, registration, login, start-up login with a stored token, profile edits, the
 * avatar and logout. setUp starts the server and keeps the Application. Most assertions compare
 * its user field with the stored UserInfo read by Utils.getUserInfo. Screens opened for a result
 * are driven by forResult, which builds the started activity from the recorded intent and hands
 * its result back. getCode gets the SMS code through TestEnv.code rather than from the screen, and
 * server-side checks read the user row through loginByToken.
 */
package com.star.zhenhuisuan.user;

import static com.star.zhenhuisuan.user.TestEnv.next;
import static com.star.zhenhuisuan.user.TestEnv.text;
import static com.star.zhenhuisuan.user.TestEnv.type;
import static com.star.zhenhuisuan.user.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.common.AreaListActivity;
import com.star.zhenhuisuan.user.common.EditTextActivity;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.crope.CropImage;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.main.AgreeActivity;
import com.star.zhenhuisuan.user.main.LoginActivity;
import com.star.zhenhuisuan.user.main.MainTabActivity;
import com.star.zhenhuisuan.user.main.RegActivity;
import com.star.zhenhuisuan.user.main.SplashActivity;
import com.star.zhenhuisuan.user.wode.ModifyInfoActivity;
import com.star.zhenhuisuan.user.wode.SendJifenActivity;
import com.star.zhenhuisuan.user.wode.SettingActivity;
import com.star.zhenhuisuan.user.wode.WodeMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Issue 4: SMS code, register, login, auto-login, profile, avatar and logout, against the server. */
@RunWith(AppRunner.class)
public class AccountTest {
	MyGlobal app;

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
		// The running Application as MyGlobal, whose user field the tests read and restartApp
		// resets.
		app = (MyGlobal) RuntimeEnvironment.getApplication();
	}

	@Test
	public void smsCodeStartsCountdown() throws Exception {
		// The same getCode helper runs on the login screen and on SendJifenActivity, so both
		// screens must start the countdown for a registered mobile.
		String mobile = TestEnv.user("").getString("Mobile");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		getCode(login, mobile);
		SendJifenActivity send = Robolectric.buildActivity(SendJifenActivity.class).setup().get();
		getCode(send, mobile);
	}

	@Test
	public void registerWithAgreementAndReferral() throws Exception {
		// An existing user acts as inviter; the FavorKey typed into etThCode must come back as the
		// new user's FavorUserId.
		JSONObject inviter = TestEnv.user("");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvTopRight).performClick();
		RegActivity reg = next(RegActivity.class);
		reg.findViewById(R.id.tvViewAgree).performClick();
		AgreeActivity agree = next(AgreeActivity.class);
		// The agreement is loaded into a WebView as data, so the check reads the last
		// loadDataWithBaseURL content for a closing body tag.
		assertTrue(shadowOf((android.webkit.WebView) agree.findViewById(R.id.tvCont)).getLastLoadDataWithBaseURL().data.contains("</body>"));
		// Ticks the agreement before asking for a code; loginAndRegisterRefusals shows that
		// registering without it only toasts.
		reg.findViewById(R.id.llAgree).performClick();
		String mobile = TestEnv.mobile();
		String code = getCode(reg, mobile);
		type(reg, R.id.etCode, code);
		type(reg, R.id.etThCode, inviter.getString("FavorKey"));
		reg.findViewById(R.id.tvReg).performClick();
		waitFor("registered", reg::isFinishing);
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		UserInfo stored = Utils.getUserInfo(app);
		assertEquals(mobile, stored.Mobile);
		assertEquals(inviter.getString("UserId"), stored.FavorUserId);
		// Registration also logs the user in: the stored user and the Application's in-memory user
		// carry the same token.
		assertEquals(stored.Token, app.user.Token);
	}

	@Test
	public void loginWithSmsCode() throws Exception {
		JSONObject u = TestEnv.user("");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// getCode has already typed the mobile, so only the code is typed here before tapping
		// tvLogin.
		type(login, R.id.etCode, getCode(login, u.getString("Mobile")));
		login.findViewById(R.id.tvLogin).performClick();
		waitFor("logged in", login::isFinishing);
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(u.getString("UserId"), Utils.getUserInfo(app).UserId);
		assertEquals(Utils.getUserInfo(app).Token, app.user.Token);
		assertFalse(Utils.getUserInfo(app).Token.isEmpty());
	}

	/** Field checks and server refusals on the code, login and register forms. */
	@Test
	public void loginAndRegisterRefusals() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvGetCode).performClick();
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.etMobile, "1234567");
		login.findViewById(R.id.tvGetCode).performClick();
		assertEquals("输入的手机号不正确！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.etMobile, TestEnv.mobile());
		login.findViewById(R.id.tvGetCode).performClick();
		// Only this refusal comes from the server, so it is awaited; the two local checks above
		// are asserted at once.
		waitFor("refusal", () -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the button shows its label again rather than a countdown number.
		assertEquals("获取验证码", text(login, R.id.tvGetCode));

		JSONObject u = TestEnv.user("");
		type(login, R.id.etMobile, u.getString("Mobile"));
		login.findViewById(R.id.tvLogin).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		// A wrong code is refused by the server, and the Application's user stays empty, so nobody
		// got logged in.
		type(login, R.id.etCode, "000000");
		login.findViewById(R.id.tvLogin).performClick();
		waitFor("refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals("", app.user.UserId);

		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		reg.findViewById(R.id.tvReg).performClick();
		// The agreement box is not ticked here, so tapping register toasts this before any field
		// is checked.
		assertEquals("请您先阅读并勾选同意该用户协议。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoLoginStoresFreshUser() throws Exception {
		UserInfo u = TestEnv.login();
		// The name is changed on the server directly, so the only way the new name can reach
		// storage is the token login run at start-up.
		TestEnv.post("userAPI/updateUserData", "UserId", u.UserId, "Token", u.Token, "FieldName", "UserName", "FieldValue", "新名字");
		restartApp();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("splash done", splash::isFinishing);
		assertEquals("新名字", Utils.getUserInfo(app).UserName);
		assertEquals(u.UserId, app.user.UserId);
	}

	@Test
	public void refusedTokenLeavesLoggedOutAndWodeTabAsksLogin() throws Exception {
		TestEnv.login();
		// A token the server does not know is written into storage; after the restart the splash
		// must clear both the stored and the in-memory user.
		Utils.setUserInfo(app, "Token", "stale");
		restartApp();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("splash done", splash::isFinishing);
		assertEquals("", app.user.UserId);
		assertEquals("", Utils.getUserInfo(app).UserId);

		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// Picking 我的 while logged out opens LoginActivity, and the tab host falls back to the
		// first tab.
		main.getTabHost().setCurrentTabByTag("我的");
		next(LoginActivity.class);
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void editProfile() throws Exception {
		UserInfo u = TestEnv.login();
		ModifyInfoActivity modify = openModify();

		modify.findViewById(R.id.llGender).performClick();
		// The 女 row in ActionSheet2Activity is clicked; storage and the server keep it as "2", as
		// the asserts below show.
		forResult(modify, ActionSheet2Activity.class, a -> clickText(a.getWindow().getDecorView(), "女"));
		waitFor("gender", () -> "女".equals(text(modify, R.id.tvGender)));

		modify.findViewById(R.id.llUserName).performClick();
		forResult(modify, EditTextActivity.class, a -> {
			// Twelve characters are typed and the screen keeps the first ten, as the expected text
			// shows.
			type(a, R.id.etValue, "一二三四五六七八九十十一");
			a.findViewById(R.id.tvTopRight).performClick();
		});
		waitFor("name", () -> "一二三四五六七八九十".equals(text(modify, R.id.tvUserName)));

		modify.findViewById(R.id.llBirthday).performClick();
		waitFor("date picker", () -> modify.getFragmentManager().findFragmentByTag("date_picker") != null);
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) modify.getFragmentManager().findFragmentByTag("date_picker")).getDialog();
		// DatePicker months start at 0, so (1990, 2, 7) is 7 March 1990, shown as 1990-03-07.
		picker.updateDate(1990, 2, 7);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor("birthday", () -> "1990-03-07".equals(text(modify, R.id.tvBirthday)));

		modify.findViewById(R.id.llAddress).performClick();
		StringBuilder picked = new StringBuilder();
		forResult(modify, AreaListActivity.class, a -> {
			ListView lv = (ListView) a.findViewById(R.id.lvList);
			// Three levels are picked, each taking the first row once the list has rows and the
			// thread flag is off; the names joined in order must equal the address shown.
			for (int level = 0; level < 3; level++) {
				waitFor("areas", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0 && !a.getThread_flag());
				View row = lv.getAdapter().getView(0, null, lv);
				picked.append(((TextView) row.findViewById(R.id.tv_Name)).getText());
				lv.performItemClick(row, 0, 0);
			}
		});
		waitFor("address", () -> picked.toString().equals(text(modify, R.id.tvAddress)));

		UserInfo stored = Utils.getUserInfo(app);
		assertEquals("2", stored.Gender);
		assertEquals("一二三四五六七八九十", stored.UserName);
		assertEquals(picked.toString(), stored.AddrDetail);
		// Storage keeps the birthday as a timestamp, which Utils.TimeStampDate turns back into a
		// day.
		assertEquals("1990-03-07", Utils.TimeStampDate(stored.Birthday, "yyyy-MM-dd"));
		JSONObject row = serverUser(u);
		assertEquals("2", row.getString("Gender"));
		assertEquals("一二三四五六七八九十", row.getString("UserName"));
		assertEquals(picked.toString(), row.getString("AddrDetail"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The server's Birthday is in seconds, hence the * 1000, and is formatted in Asia/Shanghai
		// time so the day matches the one picked.
		day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		assertEquals("1990-03-07", day.format(new Date(row.getLongValue("Birthday") * 1000)));
	}

	@Test
	public void birthdayPickerOutlivesRotation() throws Exception {
		TestEnv.login();
		ActivityController<ModifyInfoActivity> c = Robolectric.buildActivity(ModifyInfoActivity.class).setup();
		c.get().findViewById(R.id.llBirthday).performClick();
		waitFor("date picker", () -> c.get().getFragmentManager().findFragmentByTag("date_picker") != null);
		// recreate() rebuilds the activity as a rotation does, and the dialog fragment found by
		// tag on the new instance must still deliver the date; month 4 is May, hence 1991-05-08.
		ModifyInfoActivity modify = c.recreate().get();
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) modify.getFragmentManager().findFragmentByTag("date_picker")).getDialog();
		picker.updateDate(1991, 4, 8);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor("birthday", () -> "1991-05-08".equals(text(modify, R.id.tvBirthday)));
	}

	@Test
	public void changeAvatarFromGallery() throws Exception {
		UserInfo u = TestEnv.login();
		String before = u.UserImage;
		WodeMainActivity wode = TestEnv.wode().get();
		wode.findViewById(R.id.ivPhoto).performClick();
		forResult(wode, ActionSheet2Activity.class, a -> clickText(a.getWindow().getDecorView(), "从手机相册选择"));

		// A 120 by 80 PNG in the cache dir is the photo that TestEnv.gallery hands to the screen
		// as the gallery pick.
		File photo = new File(app.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		TestEnv.gallery(wode, photo);
		forResult(wode, CropImage.class, a -> a.findViewById(R.id.btnConfirm).performClick());

		// The upload is done once the stored UserImage differs from the old value; it must then
		// match the Application's value and the server's.
		waitFor("uploaded", () -> !before.equals(Utils.getUserInfo(app).UserImage));
		assertEquals(app.user.UserImage, Utils.getUserInfo(app).UserImage);
		assertEquals(app.user.UserImage, serverUser(u).getString("UserImage"));
	}

	@Test
	public void logoutFromSettings() throws Exception {
		UserInfo u = TestEnv.login();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.getTabHost().setCurrentTabByTag("我的");
		// 我的 is the fourth tab, index 3.
		assertEquals(3, main.getTabHost().getCurrentTab());
		WodeMainActivity wode = TestEnv.tab(main.getTabHost(), "我的", WodeMainActivity.class);
		wode.findViewById(R.id.llSetting).performClick();
		SettingActivity setting = next(SettingActivity.class);
		setting.findViewById(R.id.llLogout).performClick();
		TestEnv.ok(ShadowDialog.getLatestDialog());
		waitFor("logged out", () -> setting.isFinishing() && main.getTabHost().getCurrentTab() == 0);
		assertEquals("", Utils.getUserInfo(app).UserId);
		assertEquals("", app.user.Token);
		// After logout the old token no longer logs in: the server answers loginByToken with
		// status "0".
		assertEquals("0", TestEnv.post("userAPI/loginByToken", "Mobile", u.Mobile, "Token", u.Token).getString("status"));
	}

	// ---------------------------------------------------------------- helpers

	interface Act<T> {
		void run(T a) throws Exception;
	}

	/** Starts the screen `from` asked a result of (as Android would), lets act drive it, and hands its result back. */
	private static <T extends Activity> T forResult(Activity from, Class<T> cls, Act<T> act) throws Exception {
		// The next activity the screen started for a result must be cls; it is then built from
		// that same intent so its extras arrive.
		IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), req.intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, req.intent).setup().get();
		act.run(a);
		// The result is handed back through TestEnv.back only after the driven screen is
		// finishing.
		waitFor(cls.getSimpleName() + " result", a::isFinishing);
		TestEnv.back(from, a);
		return a;
	}

	/** The server's row of a user, read through loginByToken. */
	private static JSONObject serverUser(UserInfo u) throws Exception {
		return TestEnv.post("userAPI/loginByToken", "Mobile", u.Mobile, "Token", u.Token).getJSONObject("info");
	}

	/** Taps tvGetCode with the mobile typed, waits for the countdown and returns the code the server sent. */
	private static String getCode(Activity a, String mobile) throws Exception {
		type(a, R.id.etMobile, mobile);
		a.findViewById(R.id.tvGetCode).performClick();
		// Either 120 or 119 counts, because the countdown may already have ticked once before the
		// check runs.
		waitFor("countdown", () -> "120".equals(text(a, R.id.tvGetCode)) || "119".equals(text(a, R.id.tvGetCode)));
		return TestEnv.code(mobile);
	}

	/** Like a new process: the user only in storage, then the Application's onCreate. */
	private void restartApp() {
		app.user = null;
		app.onCreate();
	}

	private ModifyInfoActivity openModify() throws Exception {
		TestEnv.wode().get().findViewById(R.id.ivModify).performClick();
		return next(ModifyInfoActivity.class);
	}

	private static boolean clickText(View v, String s) {
		// Depth-first search of the view tree for a TextView whose text equals s. The first match
		// is clicked and its performClick result returned, which ends the search; a ViewGroup's
		// children are tried in order until one returns true.
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v.performClick();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (clickText(((android.view.ViewGroup) v).getChildAt(i), s)) return true;
		return false;
	}
}
