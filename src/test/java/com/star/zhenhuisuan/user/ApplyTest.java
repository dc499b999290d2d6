/*
 * Applies as ambassador, agent and merchant through 我的 and checks the ambassador dashboard,
 * against the replacement server. setUp logs in a fresh user through TestEnv. Each apply test
 * submits a form and confirms the thank-you dialog, then reads the saved row back through mine and
 * reopens the form to find it under review. It then approves the row through admin/approve and
 * reloads 我的 with pause and resume. The shared steps are open, which waits for a screen's form to
 * be revealed, and pickArea, which walks AreaListActivity and returns its result.
 */
package com.star.zhenhuisuan.user;

import static com.star.zhenhuisuan.user.TestEnv.back;
import static com.star.zhenhuisuan.user.TestEnv.busy;
import static com.star.zhenhuisuan.user.TestEnv.dialog;
import static com.star.zhenhuisuan.user.TestEnv.next;
import static com.star.zhenhuisuan.user.TestEnv.ok;
import static com.star.zhenhuisuan.user.TestEnv.post;
import static com.star.zhenhuisuan.user.TestEnv.pull;
import static com.star.zhenhuisuan.user.TestEnv.reg;
import static com.star.zhenhuisuan.user.TestEnv.text;
import static com.star.zhenhuisuan.user.TestEnv.type;
import static com.star.zhenhuisuan.user.TestEnv.waitFor;
import static com.star.zhenhuisuan.user.TestEnv.wode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.common.AreaListActivity;
import com.star.zhenhuisuan.user.common.GridShareActivity;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.wode.FriendActivity;
import com.star.zhenhuisuan.user.wode.GongzuoXingxiangActivity;
import com.star.zhenhuisuan.user.wode.MakeShopActivity;
import com.star.zhenhuisuan.user.wode.RuzhuShangjiaActivity;
import com.star.zhenhuisuan.user.wode.ShenqingDailishangActivity;
import com.star.zhenhuisuan.user.wode.ShenqingRuzhuShangjiaActivity;
import com.star.zhenhuisuan.user.wode.ShenqingXingxiangActivity;
import com.star.zhenhuisuan.user.wode.WodeMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Applying as ambassador, agent and merchant from 我的, and the ambassador's dashboard. */
@RunWith(AppRunner.class)
public class ApplyTest {
	/**
	 * The user logged in by setUp; its UserId and Token sign every direct post, mine included.
	 */
	UserInfo user;

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
		user = TestEnv.login();
	}

	@Test
	public void applyAsAmbassador() throws Exception {
		ActivityController<WodeMainActivity> wode = wode();
		ShenqingXingxiangActivity a = open(wode.get(), R.id.llShenqingXingxiang, ShenqingXingxiangActivity.class);
		type(a, R.id.etName, "王大使");
		type(a, R.id.etMobile, "13912345678");
		a.findViewById(R.id.etArea).performClick();
		pickArea(a, "北京市", "北京市", "东城区");
		assertEquals("北京市北京市东城区", text(a, R.id.etArea));
		a.findViewById(R.id.tvReg).performClick();
		// Submitting shows a dialog with this text, which is confirmed with OK; the form must then
		// be finishing.
		ok(dialog("感谢你的支持"));
		assertTrue(a.isFinishing());
		JSONObject info = mine("getAmbassData").getJSONObject("info");
		// The server row keeps the typed name and the three picked area names joined without
		// separators.
		assertEquals("王大使|北京市北京市东城区", info.getString("RealName") + "|" + info.getString("AmbassArea"));

		ShenqingXingxiangActivity again = open(wode.get(), R.id.llShenqingXingxiang, ShenqingXingxiangActivity.class);
		// Reopened while under review, the screen shows this dialog and still fills the form with
		// the stored name.
		ok(dialog("现在是审核中！"));
		assertEquals("王大使", text(again, R.id.etName));

		// Back from the area picker, the form keeps what was typed and picked.
		ActivityController<ShenqingXingxiangActivity> c = Robolectric.buildActivity(ShenqingXingxiangActivity.class).setup();
		ok(dialog("现在是审核中！"));
		type(c.get(), R.id.etName, "王二");
		c.get().findViewById(R.id.etArea).performClick();
		// Pausing while the picker is open and resuming after its result follows Android's order;
		// the typed name and picked area must survive the resume.
		c.pause();
		pickArea(c.get(), "北京市", "北京市", "朝阳区");
		c.resume();
		waitFor("the form", () -> !busy());
		assertEquals("王二|北京市北京市朝阳区", text(c.get(), R.id.etName) + "|" + text(c.get(), R.id.etArea));

		post("admin/approve", "Kind", "ambass", "UserId", user.UserId);
		// After approval, a pause and resume of 我的 must show the management row and hide the apply
		// row.
		wode.pause().resume();
		waitFor("形象大使管理", () -> wode.get().findViewById(R.id.llGongzuoXingxiang).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, wode.get().findViewById(R.id.llShenqingXingxiang).getVisibility());
	}

	@Test
	public void ambassadorDashboard() throws Exception {
		// The ambassador row is created and approved directly on the server, so this test starts
		// from an approved ambassador.
		post("userAPI/submitAmbass", "UserId", user.UserId, "Token", user.Token, "Mobile", user.Mobile, "RealName", "王大使",
				"Area", "北京市北京市东城区", "ProvinceId", "3", "CityId", "301", "DistId", "30101");
		post("admin/approve", "Kind", "ambass", "UserId", user.UserId);
		// A new user created with this user's FavorKey; the dashboard below counts it as the one
		// friend.
		String friend = TestEnv.user(user.FavorKey).getString("Mobile");

		GongzuoXingxiangActivity g = open(wode().get(), R.id.llGongzuoXingxiang, GongzuoXingxiangActivity.class);
		waitFor("dashboard", () -> g.findViewById(R.id.llMain).getVisibility() == View.VISIBLE);
		// Expected: this user's favour code, one friend, and zero for each of the other three
		// counters.
		assertEquals(user.FavorKey + "|1|0|0|0", text(g, R.id.tvFavorCode) + "|" + text(g, R.id.tvFriendCount) + "|"
				+ text(g, R.id.tvSuppCount) + "|" + text(g, R.id.tvFriendBi) + "|" + text(g, R.id.tvSuppBi));
		waitFor("the QR code", () -> ((ImageView) g.findViewById(R.id.ivQrCode)).getDrawable() instanceof BitmapDrawable);

		g.findViewById(R.id.tvTopRight).performClick();
		assertTrue(next(GridShareActivity.class).getIntent().getStringExtra("linkURL").endsWith("callFriend?UserId=" + user.UserId));
		g.findViewById(R.id.rlFriendCount).performClick();
		FriendActivity f = next(FriendActivity.class);
		// The friend's mobile from index 7 on must appear somewhere on the friend list.
		waitFor("the friend", () -> TestEnv.text(f).contains(friend.substring(7)));
		// Twelve shops for this user, created directly on the server, fill the merchant list
		// opened next.
		for (int i = 0; i < 12; i++)
			post("userAPI/createSupplier", "UserId", user.UserId, "Token", user.Token, "Account", "s" + i + "_" + user.UserId,
					"SuppName", "店" + i, "ShopKind", "1", "ProvinceName", "", "CityName", "北京", "DistName", "东城");
		g.findViewById(R.id.rlSuppCount).performClick();
		RuzhuShangjiaActivity r = next(RuzhuShangjiaActivity.class);
		ListView lv = TestEnv.list(r);
		waitFor("99", () -> lv.getCount() == 12); // header, ten shops, footer
		// Pulled to refresh, the old rows go at once: a scroll before the reply finds no stale row.
		pull(r.findViewById(R.id.lvList));
		// Asserted right after the pull, so the scroll below happens while the refresh is still
		// running.
		assertTrue("refreshing", r.getThread_flag());
		lv.scrollListBy(lv.getHeight() / 3);
		waitFor("99 again", () -> lv.getCount() == 12);
		g.findViewById(R.id.rlMakeShop).performClick();
		next(MakeShopActivity.class);
	}

	@Test
	public void applyAsAgent() throws Exception {
		ActivityController<WodeMainActivity> wode = wode();
		ShenqingDailishangActivity a = open(wode.get(), R.id.llShenqingDailishang, ShenqingDailishangActivity.class);
		type(a, R.id.etName, "李代理");
		type(a, R.id.etMobile, "13912345678");
		// The agent form takes the area as typed text, unlike the ambassador and merchant forms,
		// which use the picker.
		type(a, R.id.etArea, "长沙市岳麓区");
		a.findViewById(R.id.tvReg).performClick();
		ok(dialog("感谢你的支持"));
		assertTrue(a.isFinishing());
		assertEquals("长沙市岳麓区", mine("getAgentData").getJSONObject("info").getString("AgentArea"));

		ShenqingDailishangActivity again = open(wode.get(), R.id.llShenqingDailishang, ShenqingDailishangActivity.class);
		ok(dialog("现在是审核中！"));
		assertEquals("李代理", text(again, R.id.etName));

		post("admin/approve", "Kind", "agent", "UserId", user.UserId);
		wode.pause().resume();
		waitFor("代理商申请 hidden", () -> wode.get().findViewById(R.id.llShenqingDailishang).getVisibility() == View.GONE);
	}

	@Test
	public void applyAsMerchant() throws Exception {
		ActivityController<WodeMainActivity> wode = wode();
		ShenqingRuzhuShangjiaActivity a = open(wode.get(), R.id.llShenqingRuzhuShangjia, ShenqingRuzhuShangjiaActivity.class);
		// The merchant form arrives with the user's own mobile already filled in.
		assertEquals(user.Mobile, text(a, R.id.etMobile));
		type(a, R.id.etShopName, "湘味小馆");
		a.findViewById(R.id.llAddress).performClick();
		pickArea(a, "北京市", "北京市", "朝阳区");
		type(a, R.id.etDetailAddress, "建国路1号");
		type(a, R.id.etName, "赵老板");
		a.findViewById(R.id.tvReg).performClick();
		ok(dialog("感谢你的支持"));
		assertTrue(a.isFinishing());
		JSONObject info = mine("getSupplierData").getJSONObject("info");
		// AddrDetail is the picked area names followed by the typed street address; DistName is
		// the picked district alone.
		assertEquals("湘味小馆|北京市北京市朝阳区建国路1号|朝阳区", info.getString("SuppName") + "|" + info.getString("AddrDetail")
				+ "|" + info.getString("DistName"));

		ShenqingRuzhuShangjiaActivity again = open(wode.get(), R.id.llShenqingRuzhuShangjia, ShenqingRuzhuShangjiaActivity.class);
		ok(dialog("现在是审核中！"));
		assertEquals("湘味小馆", text(again, R.id.etShopName));

		post("admin/approve", "Kind", "supplier", "UserId", user.UserId);
		wode.pause().resume();
		waitFor("已通过商家", () -> "已通过商家".equals(text(wode.get(), R.id.tvShenqingRuzhuShangjia)));
	}

	@Test
	public void formsToastMissingOrWrongFields() throws Exception {
		ActivityController<WodeMainActivity> wode = wode();
		ShenqingXingxiangActivity x = open(wode.get(), R.id.llShenqingXingxiang, ShenqingXingxiangActivity.class);
		// Each reg call must return the toast of the first check still failing, so the fields are
		// filled one at a time.
		assertEquals("请输入您的姓名！", reg(x));
		type(x, R.id.etName, "王大使");
		assertEquals("请输入您的手机号！", reg(x));
		type(x, R.id.etMobile, "1391234");
		assertEquals("输入的手机号不正确！", reg(x));
		type(x, R.id.etMobile, "13912345678");
		assertEquals("请输入您的推广区域", reg(x));

		ShenqingDailishangActivity d = open(wode.get(), R.id.llShenqingDailishang, ShenqingDailishangActivity.class);
		type(d, R.id.etName, "李代理");
		type(d, R.id.etMobile, "13912345678");
		assertEquals("请输入您的推广区域", reg(d));

		ShenqingRuzhuShangjiaActivity s = open(wode.get(), R.id.llShenqingRuzhuShangjia, ShenqingRuzhuShangjiaActivity.class);
		type(s, R.id.etShopName, "湘味小馆");
		assertEquals("请输入您的地址！", reg(s));
		s.findViewById(R.id.llAddress).performClick();
		pickArea(s, "湖南省", "长沙市", "岳麓区");
		assertEquals("请输入您的详细地址！", reg(s));
		type(s, R.id.etDetailAddress, "麓山路1号");
		type(s, R.id.etName, "赵老板");
		type(s, R.id.etMobile, "12345");
		// With area and details filled, the five-digit number is refused as a phone number.
		assertEquals("输入的电话号不正确！", reg(s));
		// None of the refused submissions reached the server: the user still has no supplier row,
		// which the server returns as "{}".
		assertEquals("{}", mine("getSupplierData").getString("info"));
	}

	/** Taps a row and returns the screen it opens, once its load reply has revealed the form. */
	private static <T extends Activity> T open(Activity from, int row, Class<T> cls) throws Exception {
		from.findViewById(row).performClick();
		T a = next(cls);
		// Screens without svMain are waited on through their decor view instead.
		View form = a.findViewById(R.id.svMain) != null ? a.findViewById(R.id.svMain) : a.getWindow().getDecorView();
		// The form counts as ready once it is visible and TestEnv.busy() returns false.
		waitFor(cls.getSimpleName(), () -> form.getVisibility() == View.VISIBLE && !busy());
		return a;
	}

	/** Picks province, city and district in AreaListActivity and hands its result back to the caller. */
	static void pickArea(Activity caller, String... names) throws Exception {
		AreaListActivity p = next(AreaListActivity.class);
		ListView lv = p.findViewById(R.id.lvList);
		for (String n : names) {
			// Each level waits until busy() is false and a row containing the name exists, then
			// clicks the first such row.
			waitFor(n, () -> !busy() && shadowOf(lv).findIndexOfItemContainingText(n) >= 0);
			shadowOf(lv).clickFirstItemContainingText(n);
		}
		// The picker's result goes back to caller through TestEnv.back.
		back(caller, p);
	}

	JSONObject mine(String api) throws Exception {
		// Any userAPI call signed with the test user's UserId and Token, returning the server's
		// JSON reply.
		return post("userAPI/" + api, "UserId", user.UserId, "Token", user.Token);
	}
}
