/*
 * Robolectric tests of the shop detail page (favourite, error report, phone, map and route, share,
 * link to reviews) and of its review list, against the TestEnv server. detail opens
 * ShopDetailActivity for a shop id and waits until the page is filled, and server32 reads the same
 * shop straight from the server, with or without a user, so the page can be compared with server
 * data. signIn logs a user in on the server from outside the app, which leaves the app holding a
 * token the server refuses. setUp runs TestEnv.launch before each test.
 */
package com.star.zhenhuisuan.user;

import static com.star.zhenhuisuan.user.TestEnv.next;
import static com.star.zhenhuisuan.user.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.common.GridShareActivity;
import com.star.zhenhuisuan.user.common.ImageViewActivity;
import com.star.zhenhuisuan.user.common.MapActivity;
import com.star.zhenhuisuan.user.common.MyGlobal;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.main.LoginActivity;
import com.star.zhenhuisuan.user.sample.RoutePlanDemo;
import com.star.zhenhuisuan.user.shop.FeedBackActivity;
import com.star.zhenhuisuan.user.shop.PingjiaActivity;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;
import com.star.zhenhuisuan.user.wode.GuanzhuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Issue 5: the shop detail (favourite, 报错, phone, map and route, share, reviews link) and the reviews. */
@RunWith(AppRunner.class)
public class ShopDetailTest {
	@Before
	public void setUp() throws Exception {
		TestEnv.launch();
	}

	/** ShopDetailActivity as a list row starts it, once 32 has filled it. */
	private static ActivityController<ShopDetailActivity> detail(String suppId) throws Exception {
		// The shop id travels as the SHOP_IDX extra.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("SHOP_IDX", suppId);
		ActivityController<ShopDetailActivity> c = Robolectric.buildActivity(ShopDetailActivity.class, it).setup();
		// svMain turns visible once the detail reply has filled the page.
		waitFor("32", () -> c.get().findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		return c;
	}

	private static JSONObject server32(UserInfo u, String suppId) throws Exception {
		// Logged out, empty UserId and Token are sent; with a user, the reply carries that user's
		// IsFavor.
		return TestEnv.post("userAPI/getSupplierDetail", "SuppId", suppId, "UserId", u == null ? "" : u.UserId,
				"Token", u == null ? "" : u.Token);
	}

	@Test
	public void detailAndFavourite() throws Exception {
		ActivityController<ShopDetailActivity> c = detail("1");
		ShopDetailActivity a = c.get();
		// The review counts are read from the server logged out, to be compared with the page.
		JSONObject ev = server32(null, "1").getJSONObject("evalInfo");
		String text = TestEnv.text(a);
		// The expected text is the page's texts in order as TestEnv.text joins them, with the mark
		// taken from the server.
		assertTrue(text, text.contains("向师傅(湘西米粉馆) | " + server32(null, "1").getJSONObject("suppInfo").getString("EvalMark") + "分 | 人均 ￥15元 | 地址： | 湖南省湘西土家族苗族自治州吉首市人民北路12号"));
		assertTrue(text, text.contains(ev.getString("cnt") + "人评价 | ＞ | 非常满意(" + ev.getString("highEval") + ")"));
		// The notice pager holds three pages.
		assertEquals(3, ((android.support.v4.view.ViewPager) a.findViewById(R.id.vpNotices)).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llPingjia).getVisibility());
		// The review row opens PingjiaActivity for the same shop id.
		a.findViewById(R.id.llGoPingjia).performClick();
		assertEquals("1", next(PingjiaActivity.class).getIntent().getStringExtra("SHOP_IDX"));
		// Logged out, the heart asks for a login; back logged in, 32 is asked again.
		a.findViewById(R.id.ivFavor).performClick();
		next(LoginActivity.class);
		c.pause();
		UserInfo u = TestEnv.login();
		c.resume();
		waitFor("32 again", () -> a.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.ivFavor).performClick();
		// Polls until the heart is selected, then the server must report IsFavor "1".
		waitFor("42", () -> a.findViewById(R.id.ivFavor).isSelected());
		assertEquals("1", server32(u, "1").getJSONObject("suppInfo").getString("IsFavor"));
		// The favourites list must now include the shop.
		GuanzhuActivity g = Robolectric.buildActivity(GuanzhuActivity.class).setup().get();
		waitFor("75", () -> TestEnv.text(g).contains("向师傅(湘西米粉馆)"));
		// A second tap removes the favourite, and the server reports IsFavor "0".
		a.findViewById(R.id.ivFavor).performClick();
		waitFor("42 off", () -> !a.findViewById(R.id.ivFavor).isSelected());
		assertEquals("0", server32(u, "1").getJSONObject("suppInfo").getString("IsFavor"));
	}

	@Test
	public void refusedFavouriteKeepsTheHeart() throws Exception {
		UserInfo u = TestEnv.login();
		ShopDetailActivity a = detail("3").get();
		// Logging in again on the server replaces the token, so the app's stored token is refused.
		signIn(u.Mobile);	// on another phone: the server refuses this one's token
		a.findViewById(R.id.ivFavor).performClick();
		// Waits until TestEnv reports no request in flight; the refused tap must leave the heart
		// unselected.
		waitFor("42 refused", () -> !TestEnv.busy());
		assertFalse(a.findViewById(R.id.ivFavor).isSelected());
		// signed in here again, a tap adds the shop
		MyGlobal app = (MyGlobal) RuntimeEnvironment.getApplication();
		// The new info is saved first and then read back into app.user, so the next request uses
		// the new token.
		Utils.setUserInfo(app, signIn(u.Mobile));
		app.user = Utils.getUserInfo(app);
		a.findViewById(R.id.ivFavor).performClick();
		waitFor("42", () -> !TestEnv.busy());
		assertTrue(a.findViewById(R.id.ivFavor).isSelected());
		// The server must report the favourite for the new session.
		assertEquals("1", server32(app.user, "3").getJSONObject("suppInfo").getString("IsFavor"));
	}

	/** Signs the user of mobile in on the server with an SMS code; its info. */
	private static JSONObject signIn(String mobile) throws Exception {
		// A code is requested with Type "1" and then used to log in with an empty ClientId and
		// zero coordinates; the reply's info object is returned.
		TestEnv.post("userAPI/getPhoneCode", "Mobile", mobile, "Type", "1");
		return TestEnv.post("userAPI/login", "Mobile", mobile, "Code", TestEnv.code(mobile), "ClientId", "",
				"Longitude", "0", "Latitude", "0").getJSONObject("info");
	}

	@Test
	public void feedBack() throws Exception {
		TestEnv.login();
		// The error-report button opens FeedBackActivity headed with the shop name.
		detail("2").get().findViewById(R.id.ivFeedBack).performClick();
		FeedBackActivity f = next(FeedBackActivity.class);
		assertEquals("龙大姐(苗家酸汤鱼)", TestEnv.text(f, R.id.tvShopName));
		// Submitting with no kind ticked only toasts.
		f.findViewById(R.id.tvTopRight).performClick();
		assertEquals("请您先勾选一个项", ShadowToast.getTextOfLatestToast());
		// Two kinds are ticked, and the confirm dialog is accepted.
		f.findViewById(R.id.llKind1).performClick();
		f.findViewById(R.id.llKind3).performClick();
		f.findViewById(R.id.tvTopRight).performClick();
		TestEnv.ok(ShadowDialog.getLatestDialog());
		// The page finishes once the reply arrives, with a success toast.
		waitFor("34", () -> f.isFinishing());
		assertEquals("报错提交成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void phoneMapAndRoute() throws Exception {
		ShopDetailActivity a = detail("1").get();
		// Cancel in the phone dialog starts nothing; idle runs the work the click posted.
		a.findViewById(R.id.rlPhone).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btnCancel).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.rlPhone).performClick();
		d = ShadowDialog.getLatestDialog();
		// The OK button shows the shop's number and starts ACTION_CALL with the matching tel: URI.
		assertEquals("13907430001", ((Button) d.findViewById(R.id.btnOk)).getText().toString());
		d.findViewById(R.id.btnOk).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13907430001", call.getDataString());
		// The device knows where it is; the map shows the shop and the route from here.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(28.3000);
		here.setLongitude(109.7300);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		a.findViewById(R.id.llAddrDetail).performClick();
		MapActivity m = next(MapActivity.class);
		assertTrue(TestEnv.text(m).contains("位置 | 向师傅(湘西米粉馆) | 湖南省湘西土家族苗族自治州吉首市人民北路12号"));
		// Runs posted map work before the route button is tapped.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		m.findViewById(R.id.ivBtnRoad).performClick();
		RoutePlanDemo r = next(RoutePlanDemo.class);
		assertEquals("当前位置到向师傅(湘西米粉馆)直线距离约2.00km", TestEnv.text(r, R.id.tvDistance));
		// Both markers show whole inside the map view: the shop's 812 red pixels and the start's 316.
		View map = r.findViewById(R.id.bmapView);
		// The map is drawn into an ARGB bitmap, and only pixels exactly equal to 0xFFE53935 are
		// counted; 812 + 316 = 1128, so a marker cut off by the view edge changes the count.
		Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bmp));
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		assertEquals(812 + 316, Arrays.stream(px).filter(c -> c == 0xFFE53935).count());
	}

	@Test
	public void share() throws Exception {
		// The share grid's btnWeixin must end in the success toast.
		detail("1").get().findViewById(R.id.ivShare).performClick();
		GridShareActivity s = next(GridShareActivity.class);
		s.findViewById(R.id.btnWeixin).performClick();
		waitFor("分享", () -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reviews() throws Exception {
		// Ten more high marks for 苗家酸汤鱼 (seeded: a 5 with two pictures and a 2), so the list pages.
		UserInfo u = TestEnv.login();
		// Each pass places an order at shop 2 through TestEnv.order and rates it 4 with no
		// pictures, adding ten reviews.
		for (int i = 0; i < 10; i++) {
			String no = TestEnv.order(u, "2", "1", true);
			TestEnv.post("userAPI/setEvaluate", "UserId", u.UserId, "Token", u.Token, "OrderNum", no, "EvalMark", "4",
					"Content", "好吃" + i, "Pictures", "");
		}
		// The server's page 0 of high reviews gives the counts the page is checked against.
		JSONObject ev = TestEnv.post("userAPI/getEvaluateList", "SuppId", "2", "SearchType", "highEval", "page", "0")
				.getJSONObject("evalInfo");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PingjiaActivity.class).putExtra("SHOP_IDX", "2");
		PingjiaActivity p = Robolectric.buildActivity(PingjiaActivity.class, it).setup().get();
		ListView lv = TestEnv.list(p);
		int high = ev.getIntValue("highEval");
		// The first page shows 10 rows.
		waitFor("33", () -> TestEnv.rows(lv, R.id.tv_content).size() == 10);
		// The filter heading shows the server's high and low counts, with 0 for the middle mark.
		assertTrue(TestEnv.text(p).startsWith("评价 | 非常满意(" + high + ") | 满意(0) | 不满意(" + ev.getString("lowEval") + ") | 有图("));
		// Selecting row 9, the last of 10, loads page 1, after which the rows number the whole
		// high count.
		lv.setSelection(9);
		waitFor("page 1", () -> TestEnv.rows(lv, R.id.tv_content).size() == high);
		// A pull empties the list and reloads it; scrolling to the end before the reply must not
		// ask for another page, and the wait ends with no load in flight and 10 rows.
		TestEnv.pull(p.findViewById(R.id.lvList));
		TestEnv.scrollToEnd(lv);	// before the reply: the emptied list was told
		waitFor("refresh", () -> !p.getThread_flag() && TestEnv.rows(lv, R.id.tv_content).size() == 10);
		// 不满意 tapped while page 1 is loading.
		TestEnv.scrollToEnd(lv);
		assertTrue("page 1 asked for", p.getThread_flag());
		// After the low filter the list holds exactly lowEval rows, headers and footers excluded,
		// led by the seeded low review.
		p.findViewById(R.id.tv_satisfaction_no).performClick();
		waitFor("lowEval", () -> !p.getThread_flag());
		assertTrue(p.findViewById(R.id.tv_satisfaction_no).isSelected());
		assertEquals(ev.getIntValue("lowEval"), lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
		assertEquals("上菜太慢了。", TestEnv.rows(lv, R.id.tv_content).get(0));
		// The photo filter is polled until a row beyond the header exists.
		p.findViewById(R.id.tv_satisfaction_photo).performClick();
		waitFor("picEval", () -> !p.getThread_flag() && lv.getChildCount() > 1);
		// The first review row sits right after the header views.
		View row = lv.getChildAt(lv.getHeaderViewsCount());
		TestEnv.parcelOnStart();
		// Tapping the second picture opens ImageViewActivity titled with that picture's position
		// and the picture count.
		row.findViewById(R.id.iv_picture2).performClick();
		ImageViewActivity img = next(ImageViewActivity.class);
		assertEquals("2 中 2", TestEnv.text(img, R.id.tvTopTitle));
	}
}
