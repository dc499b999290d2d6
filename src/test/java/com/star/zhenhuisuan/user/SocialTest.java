/*
 * Robolectric tests of the friend, invitation, favour code, followed shop, message and 我的 screens,
 * run against the stub server that TestEnv starts. Each test begins with a freshly registered user
 * who is logged in, seeds server data through TestEnv.post, and then opens a screen, most often by
 * tapping a row on WodeMainActivity and catching the activity it starts. The main looper is then
 * idled until the rows or views reach the expected state. The paging checks follow one pattern:
 * page 0 holds 10 rows, a pull empties and reloads it, and scrolling to the end sets
 * getThread_flag until the next page arrives.
 */
package com.star.zhenhuisuan.user;

import static com.star.zhenhuisuan.user.TestEnv.list;
import static com.star.zhenhuisuan.user.TestEnv.more;
import static com.star.zhenhuisuan.user.TestEnv.open;
import static com.star.zhenhuisuan.user.TestEnv.rows;
import static com.star.zhenhuisuan.user.TestEnv.text;
import static com.star.zhenhuisuan.user.TestEnv.type;
import static com.star.zhenhuisuan.user.TestEnv.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.main.HomeActivity;
import com.star.zhenhuisuan.user.main.NewsActivity;
import com.star.zhenhuisuan.user.main.TongzhiFragment;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;
import com.star.zhenhuisuan.user.wode.FavorCodeActivity;
import com.star.zhenhuisuan.user.wode.FriendActivity;
import com.star.zhenhuisuan.user.wode.GuanzhuActivity;
import com.star.zhenhuisuan.user.wode.SendSMSActivity;
import com.star.zhenhuisuan.user.wode.SysXiaoxiActivity;
import com.star.zhenhuisuan.user.wode.WodeMainActivity;
import com.star.zhenhuisuan.user.wode.YaoqingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Friends, invitations, favour code, followed shops, messages and the 我的 tab. */
@RunWith(AppRunner.class)
public class SocialTest {
	/**
	 * The logged-in user from setUp; its UserId, Token and FavorKey go into the server posts that
	 * seed each test.
	 */
	UserInfo me;

	@Before
	public void setUp() throws Exception {
		// Starts the server only on the first call and sets the app's URLs; it must run before
		// login, which registers over HTTP.
		TestEnv.server();
		// A fresh user per test, so friend, favour, message and order counts start from what
		// registration alone gives.
		me = TestEnv.login();
	}

	@Test
	public void friendsAndPhoneContacts() throws Exception {
		// Eleven users invited by this user's favour key: one more than a page of 10, so page 1
		// holds exactly one row.
		for (int i = 0; i < 11; i++)
			user(me.FavorKey);
		FriendActivity f = open(R.id.llFriend, FriendActivity.class);
		ListView lv = list(f);
		// Page 0 shows 10 rows while the total line counts all 11 friends.
		TestEnv.waitFor("page 0", () -> text(f, R.id.tv_total).equals("人脉数 11人") && rows(lv, R.id.tv_Name).size() == 10);
		// A pull empties the list: a scroll before its reply is safe, and the rows come back.
		PullToRefreshListView ptr = f.findViewById(R.id.lvList);
		TestEnv.pull(ptr);
		TestEnv.scrollToEnd(lv);
		// The cleared flag proves the refresh reply arrived, rather than rows left from before the
		// pull.
		TestEnv.waitFor("page 0 again", () -> !f.getThread_flag() && rows(lv, R.id.tv_Name).size() == 10);
		// A pull while the next page is on its way leaves that request running.
		TestEnv.scrollToEnd(lv);
		// Reaching the last row asks for page 1, which sets the thread flag until its reply.
		assertTrue("page 1 asked for", f.getThread_flag());
		// Scrolls back up a third of the height at a time, 30 steps at most, so the pull starts
		// from the list's top.
		for (int i = 0; i < 30 && lv.getFirstVisiblePosition() > 0; i++)
			lv.scrollListBy(-lv.getHeight() / 3);
		TestEnv.pull(ptr);
		assertTrue("page 1 still runs", f.getThread_flag());
		// Page 1 adds the eleventh row, so the request that was running during the pull was kept.
		more(lv, R.id.tv_Name, f::getThread_flag);
		assertEquals(11, rows(lv, R.id.tv_Name).size());

		// Registers the Contacts provider under the contacts authority, so the query from
		// SendSMSActivity returns the three fixed rows.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		f.findViewById(R.id.ivTopRight).performClick();
		SendSMSActivity s = TestEnv.next(SendSMSActivity.class);
		assertEquals("手机通讯录", text(s, R.id.tvTopTitle));
		ListView sms = s.findViewById(R.id.lvList);
		TestEnv.waitFor("contacts", () -> sms.getChildCount() == 3);
		// The contacts appear grouped under index letters (B, L, Z); each row shows its letter,
		// name, number and an 邀请 button.
		assertEquals("B | Bob | 13700000003 | 邀请 | L | 李四 | 13700000002 | 邀请 | Z | 张三 | 13700000001 | 邀请 | ",
				shown(sms));
		// Child 2 is the 张三 row, so its invite opens an SMS to 13700000001.
		View invite = sms.getChildAt(2).findViewById(R.id.tv_yaoqing);
		// The button's right edge must stay 24 dp inside the list's right edge; at a density of
		// 1.5 that is 36 px.
		assertTrue("clear of the index bar", invite.getRight() <= sms.getWidth() - 24 * s.getResources().getDisplayMetrics().density);
		invite.performClick();
		assertEquals("smsto:13700000001", shadowOf(s).getNextStartedActivity().getDataString());
		// Of the three names only 李四's row is left by the filter "l", as the SMS address checked
		// below confirms.
		type(s, R.id.etFind, "l");
		TestEnv.waitFor("the filter", () -> sms.getChildCount() == 1);
		sms.performItemClick(sms.getChildAt(0), 0, 0);
		Intent it = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("smsto:13700000002", it.getDataString());
		// The SMS body ends with an invitation link that carries this user's id.
		assertTrue(it.getStringExtra("sms_body").endsWith("callFriend?UserId=" + me.UserId));
	}

	@Test
	public void inviteByMobile() throws Exception {
		YaoqingActivity y = open(R.id.llYaoqing, YaoqingActivity.class);
		y.findViewById(R.id.tvYaoqing).performClick();
		// An empty number is refused with one toast, and a seven-digit number with another.
		assertEquals("请输入好友的手机号！", ShadowToast.getTextOfLatestToast());
		type(y, R.id.etMobile, "1370000");
		y.findViewById(R.id.tvYaoqing).performClick();
		assertEquals("输入的手机号不正确！", ShadowToast.getTextOfLatestToast());
		type(y, R.id.etMobile, TestEnv.mobile());
		y.findViewById(R.id.tvYaoqing).performClick();
		// The screen finishes after a successful reply, and only then is the success toast
		// checked.
		TestEnv.waitFor("操作成功", y::isFinishing);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favourCodeAndQrImage() throws Exception {
		FavorCodeActivity a = open(R.id.llFavorCode, FavorCodeActivity.class);
		// llMain turns visible once the favour code reply is shown.
		TestEnv.waitFor("the code", () -> a.findViewById(R.id.llMain).getVisibility() == View.VISIBLE);
		assertEquals(me.FavorKey, text(a, R.id.tvFavorCode));
		ImageView qr = a.findViewById(R.id.ivQrCode);
		// The QR image arrives later than the code, so its decoded bitmap is waited for
		// separately.
		TestEnv.waitFor("the QR image", () -> qr.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void followedShops() throws Exception {
		// Shops 1 to 10, plus shop 12 favoured below, make 11 followed shops, one more than a
		// page.
		for (int i = 1; i <= 10; i++)
			TestEnv.post("userAPI/setFavor", "UserId", me.UserId, "Token", me.Token, "SuppId", "" + i, "FavorKind", "1");
		ShopDetailActivity d = Robolectric.buildActivity(ShopDetailActivity.class,
				new Intent().putExtra("SHOP_IDX", "12")).setup().get();
		TestEnv.waitFor("the shop", () -> d.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		d.findViewById(R.id.ivFavor).performClick();
		// Waiting for the selected heart and the finished request makes shop 12's favour stored
		// before the list is opened.
		TestEnv.waitFor("the heart", () -> d.findViewById(R.id.ivFavor).isSelected() && !d.getThread_flag());

		GuanzhuActivity g = open(R.id.llGuanzhu, GuanzhuActivity.class);
		ListView lv = list(g);
		TestEnv.waitFor("page 0", () -> rows(lv, R.id.tvName).size() == 10);
		// A pull empties the list: a scroll before its reply is safe, and the rows come back.
		TestEnv.pull(g.findViewById(R.id.lvList));
		TestEnv.scrollToEnd(lv);
		TestEnv.waitFor("page 0 again", () -> !g.getThread_flag() && rows(lv, R.id.tvName).size() == 10);
		more(lv, R.id.tvName, g::getThread_flag);
		assertEquals(11, rows(lv, R.id.tvName).size());
		// The tap at position 1 is expected to open shop 12, the last shop favoured.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals("12", TestEnv.next(ShopDetailActivity.class).getIntent().getStringExtra("SHOP_IDX"));
	}

	@Test
	public void newsTabsAndHomeBadge() throws Exception {
		// Fourteen withdrawals plus the registration's points row make 15 rows on the 通知 tab: 10
		// on page 0 and 5 on page 1.
		String card = TestEnv.addCard(me, "1");
		for (int i = 1; i <= 14; i++)
			TestEnv.post("userAPI/requestMoneyOut", "UserId", me.UserId, "Token", me.Token, "CardId", card, "OutMoney", "1");
		// Sets the 消息 badge flag directly before HomeActivity reads it.
		Utils.setIsXiaoxiBadge(RuntimeEnvironment.getApplication(), true);	// as a push of a finished order leaves it
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivBadge).getVisibility());
		home.findViewById(R.id.rlTopNews).performClick();
		NewsActivity n = TestEnv.next(NewsActivity.class);
		// Opening NewsActivity clears the flag, and the home badge hides in response.
		TestEnv.waitFor("the badge cleared", () -> home.findViewById(R.id.ivBadge).getVisibility() == View.GONE);

		// Both tabs are pager fragments, found by tag through page().
		ListView xiaoxi = list(page(n, 0).getView()), tongzhi = list(page(n, 1).getView());
		// The 消息 tab has only the registration row, and the 通知 tab shows the first 10 of its 15
		// rows.
		TestEnv.waitFor("both tabs", () -> rows(xiaoxi, R.id.tvTitle).size() == 1 && rows(tongzhi, R.id.tvJifen).size() == 10);
		assertEquals("注册赠送|新用户注册赠送积分", rows(xiaoxi, R.id.tvTitle).get(0) + "|" + rows(xiaoxi, R.id.tvCont).get(0));
		n.findViewById(R.id.tab2).performClick();
		assertTrue(n.findViewById(R.id.tab2).isSelected() && !n.findViewById(R.id.tab1).isSelected());
		TongzhiFragment t = (TongzhiFragment) page(n, 1);
		more(tongzhi, R.id.tvJifen, t::getThread_flag);
		assertEquals(15, rows(tongzhi, R.id.tvJifen).size());
		// Rows come newest first: row 0 is a withdrawal of 1 and row 14 is the registration.
		assertEquals("-1", rows(tongzhi, R.id.tvJifen).get(0));
		assertEquals("注册赠送", rows(tongzhi, R.id.tvOrderSource).get(14));
		assertEquals(View.GONE, t.getView().findViewById(R.id.llEmpty).getVisibility());
	}

	@Test
	public void newsPulledWhileScrolled() throws Exception {
		// 13 rows on each tab: the registration's and 12 points payments (消息), 12 withdrawals (通知).
		String card = TestEnv.addCard(me, "1");
		// Each round adds one order paid in points and one withdrawal, for 12 of each.
		for (int i = 0; i < 12; i++) {
			TestEnv.order(me, "1", "1", true);
			TestEnv.post("userAPI/requestMoneyOut", "UserId", me.UserId, "Token", me.Token, "CardId", card, "OutMoney", "1");
		}
		NewsActivity n = Robolectric.buildActivity(NewsActivity.class).setup().get();
		int[] ids = {R.id.tvTitle, R.id.tvJifen};
		for (int pos = 0; pos < 2; pos++) {
			// Selects the tab before reading its page, so the list being pulled is the one that
			// shows.
			n.findViewById(pos == 0 ? R.id.tab1 : R.id.tab2).performClick();
			View v = page(n, pos).getView();
			ListView lv = list(v);
			int id = ids[pos];
			// Page 0 holds 10 of the 13 rows; the pull and the scroll then run before the refresh
			// reply.
			TestEnv.waitFor("page 0", () -> rows(lv, id).size() == 10);
			TestEnv.pull(v.findViewById(R.id.lvList));
			TestEnv.scrollToEnd(lv);	// before the reply: the emptied list was told
			TestEnv.waitFor("refresh", () -> rows(lv, id).size() == 10);
		}
	}

	@Test
	public void systemMessagesClearWodeBadge() throws Exception {
		// One ambassador application, followed by nine admin approvals.
		TestEnv.post("userAPI/submitAmbass", "UserId", me.UserId, "Token", me.Token, "Mobile", me.Mobile,
				"RealName", "王五", "Area", "湖南省长沙市岳麓区", "ProvinceId", "0", "CityId", "0", "DistId", "0");
		for (int i = 0; i < 9; i++)
			TestEnv.post("admin/approve", "Kind", "ambass", "UserId", me.UserId);
		Utils.setIsSysBadge(RuntimeEnvironment.getApplication(), true);
		// A 我的 screen already destroyed (as on rotation) must no longer hear the badge news.
		ActivityController<WodeMainActivity> gone = Robolectric.buildActivity(WodeMainActivity.class).setup();
		// "72" names the main-data reply; svMain turns visible once that reply is shown.
		TestEnv.waitFor("72", () -> gone.get().findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		// This screen is destroyed while the badge flag is still set.
		gone.destroy();
		WodeMainActivity w = Robolectric.buildActivity(WodeMainActivity.class).setup().get();
		assertEquals(View.VISIBLE, w.findViewById(R.id.ivBadge).getVisibility());
		w.findViewById(R.id.llXiaoxi).performClick();
		SysXiaoxiActivity s = TestEnv.next(SysXiaoxiActivity.class);
		TestEnv.waitFor("the badge cleared", () -> w.findViewById(R.id.ivBadge).getVisibility() == View.GONE);
		// The destroyed screen keeps its badge after the flag is cleared, so it no longer receives
		// the news.
		assertEquals("a destroyed 我的 hears no news", View.VISIBLE, gone.get().findViewById(R.id.ivBadge).getVisibility());
		ListView lv = list(s);
		TestEnv.waitFor("page 0", () -> rows(lv, R.id.tvTitle).size() == 10);
		// The approval message comes first, and the item at index 10, on page 1, is 新手指南.
		assertEquals("形象大使申请已通过", rows(lv, R.id.tvTitle).get(0));
		more(lv, R.id.tvTitle, s::getThread_flag);
		assertEquals("新手指南", rows(lv, R.id.tvTitle).get(10));

		// Back on the screen the list reloads; scrolling before the reply finds the old rows gone.
		ActivityController<SysXiaoxiActivity> c = Robolectric.buildActivity(SysXiaoxiActivity.class).setup();
		ListView lv2 = list(c.get());
		TestEnv.waitFor("page 0 again", () -> rows(lv2, R.id.tvTitle).size() == 10);
		// The pause and resume make the list reload, and the scroll happens before the reply.
		c.pause().resume();
		lv2.scrollListBy(lv2.getHeight() / 3);
		TestEnv.waitFor("page 0 on return", () -> rows(lv2, R.id.tvTitle).size() == 10);
	}

	@Test
	public void wodeTabRowsAndFlags() throws Exception {
		// One invited friend and one followed shop give the 1|1 counts; 500 points and 500 分享币
		// come from the server's reply.
		user(me.FavorKey);
		TestEnv.post("userAPI/setFavor", "UserId", me.UserId, "Token", me.Token, "SuppId", "3", "FavorKind", "1");
		ActivityController<WodeMainActivity> c = Robolectric.buildActivity(WodeMainActivity.class).setup();
		WodeMainActivity w = c.get();
		TestEnv.waitFor("72", () -> w.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		assertEquals(me.UserName + "|" + me.FavorKey + "|1|1|500|500", text(w, R.id.tvUserName) + "|" + text(w, R.id.tvFavorKey)
				+ "|" + text(w, R.id.tvRenmai) + "|" + text(w, R.id.tvGuanzhu) + "|" + text(w, R.id.tvJifen) + "|" + text(w, R.id.tvFenxiangbi));
		// For a new user three application rows show, while the 形象大使管理 row stays hidden.
		assertEquals("1011", rowsShown(w));
		TestEnv.waitFor("the avatar", () -> ((ImageView) w.findViewById(R.id.ivPhoto)).getDrawable() instanceof BitmapDrawable);
		int[] ids = {R.id.ivModify, R.id.llFavorCode, R.id.llFriend, R.id.llGuanzhu, R.id.llJifen, R.id.llFenxiangbi, R.id.llOrder,
				R.id.llYaoqing, R.id.llBank, R.id.llXiaoxi, R.id.llShenqingXingxiang, R.id.llGongzuoXingxiang,
				R.id.llShenqingDailishang, R.id.llShenqingRuzhuShangjia, R.id.llSetting, R.id.ivPhoto};
		String[] screens = {"ModifyInfo", "FavorCode", "Friend", "Guanzhu", "Jifen", "Fenxiangbi", "OrderList", "Yaoqing", "BankCard",
				"SysXiaoxi", "ShenqingXingxiang", "GongzuoXingxiang", "ShenqingDailishang", "ShenqingRuzhuShangjia", "Setting", "ActionSheet2"};
		// Each tap must start the activity whose class name is the screen name plus "Activity";
		// the avatar opens ActionSheet2Activity.
		for (int i = 0; i < ids.length; i++) {
			w.findViewById(ids[i]).performClick();
			assertTrue(screens[i], shadowOf(w).getNextStartedActivity().getComponent().getClassName().endsWith("." + screens[i] + "Activity"));
		}

		TestEnv.post("userAPI/submitAgent", "UserId", me.UserId, "Token", me.Token, "Mobile", me.Mobile, "RealName", "王五", "Area", "长沙");
		TestEnv.post("userAPI/submitSupplier", "UserId", me.UserId, "Token", me.Token, "SuppName", "五号店", "Lianxiren", "王五",
				"Mobile", me.Mobile, "CityId", "4", "DistId", "0", "AddrDetail", "");
		TestEnv.post("userAPI/submitAmbass", "UserId", me.UserId, "Token", me.Token, "Mobile", me.Mobile,
				"RealName", "王五", "Area", "长沙", "ProvinceId", "0", "CityId", "0", "DistId", "0");
		for (String kind : new String[] {"ambass", "agent", "supplier"})
			TestEnv.post("admin/approve", "Kind", kind, "UserId", me.UserId);
		// Resuming reloads the rows: after the approvals only 形象大使管理 and the shop row show, and
		// the shop row reads 已通过商家 and opens a /fenxiangSupp page.
		c.pause().resume();
		TestEnv.waitFor("the approvals", () -> rowsShown(w).equals("0101"));
		assertEquals("已通过商家", text(w, R.id.tvShenqingRuzhuShangjia));
		w.findViewById(R.id.llShenqingRuzhuShangjia).performClick();
		assertTrue(shadowOf(w).getNextStartedActivity().getDataString().endsWith("/fenxiangSupp"));
	}

	/** The visibility of 申请形象大使, 形象大使管理, 代理商申请, 商家加盟申请 as 1/0. */
	static String rowsShown(Activity w) {
		// Fixed row order: 申请形象大使, 形象大使管理, 代理商申请, 商家加盟申请, so "1011" hides only the second row.
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] {R.id.llShenqingXingxiang, R.id.llGongzuoXingxiang, R.id.llShenqingDailishang, R.id.llShenqingRuzhuShangjia})
			sb.append(w.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
		return sb.toString();
	}

	/** NewsActivity's page fragment at a position, as its FragmentPagerAdapter tagged it. */
	static Fragment page(NewsActivity n, int pos) throws Exception {
		// A one-element array lets the lambda hand the found fragment back.
		Fragment[] f = new Fragment[1];
		// Waits until the fragment exists and has created its view, since the adapter adds a page
		// before that page's view is built.
		TestEnv.waitFor("page " + pos, () -> (f[0] = n.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos)) != null && f[0].getView() != null);
		return f[0];
	}

	/** The visible texts of the laid-out rows. */
	static String shown(ListView lv) {
		// Joins text(View) for each row; each text already ends with " | ".
		StringBuilder sb = new StringBuilder();
		// Counts only the laid-out children, whereas rows() reads every row the adapter holds.
		for (int i = 0; i < lv.getChildCount(); i++)
			sb.append(text(lv.getChildAt(i)));
		return sb.toString();
	}

	/** The host's contacts, one Phone row per number, as the contacts provider answers a query. */
	public static class Contacts extends ContentProvider {
		/**
		 * Name and number pairs in insertion order; the screen under test does its own ordering
		 * and filtering.
		 */
		static final String[][] ROWS = {{"张三", "13700000001"}, {"李四", "13700000002"}, {"Bob", "13700000003"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Columns follow the requested projection; any column other than the number or the
			// display name gets null, and selection, args and sort order are not read.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : ROWS) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					row[i] = Phone.NUMBER.equals(projection[i]) ? r[1] : Phone.DISPLAY_NAME.equals(projection[i]) ? r[0] : null;
				c.addRow(row);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Reports the phone item type for every URI.
			return Phone.CONTENT_ITEM_TYPE;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing: insert returns null, while delete and update report 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
