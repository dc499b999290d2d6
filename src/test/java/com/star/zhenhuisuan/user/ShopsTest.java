/*
 * Robolectric tests of finding shops: the home page, the shops tab with city, sort, distance and
 * kind filters, the new and famous lists, search with history, hot districts and the region
 * wheels, all against the TestEnv server. The helpers are shared by the tests: tagged finds kind
 * buttons and notices by their view tag, names and count read the tvName rows, list finds the list
 * on a pager page, and pick drives the wheel dialog. Several tests ask for page 1 with
 * setSelection(9), then pull to refresh and scroll to the end before the reply, checking that the
 * emptied list does not ask for another page.
 */
package com.star.zhenhuisuan.user;

import static com.star.zhenhuisuan.user.TestEnv.next;
import static com.star.zhenhuisuan.user.TestEnv.pull;
import static com.star.zhenhuisuan.user.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.star.zhenhuisuan.user.common.AreaListActivity;
import com.star.zhenhuisuan.user.common.WebViewActivity;
import com.star.zhenhuisuan.user.main.AreaActivity;
import com.star.zhenhuisuan.user.main.HomeActivity;
import com.star.zhenhuisuan.user.main.MainTabActivity;
import com.star.zhenhuisuan.user.main.SearchActivity;
import com.star.zhenhuisuan.user.main.SearchResultActivity;
import com.star.zhenhuisuan.user.main.ShopListByKindActivity;
import com.star.zhenhuisuan.user.sample.SampleActivity;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;
import com.star.zhenhuisuan.user.shop.ShopMainActivity;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, finding shops: home, shops tab, new/famous, search, districts. Shop detail: ShopDetailTest. */
@RunWith(AppRunner.class)
public class ShopsTest {
	@Before
	public void setUp() throws Exception {
		TestEnv.launch();
	}

	/** The first view under v (depth first) whose tag equals tag, or null. */
	static View tagged(View v, Object tag) {
		// v itself is checked before its children, and children are searched in order, so the
		// first match depth first wins; for a view that is not a ViewGroup the loop does not run.
		// A call such as tagged(v, 1) boxes 1 to Integer, which equals only an Integer tag.
		if (tag.equals(v.getTag())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = tagged(((ViewGroup) v).getChildAt(i), tag);
			if (f != null) return f;
		}
		return null;
	}

	/** The shop names (tvName) in a list's rows, as its adapter gives them, each followed by '|'. */
	private static String names(ListView lv) {
		// For rows "A" and "B" the result is "A|B|", so startsWith checks both names and their
		// order.
		StringBuilder sb = new StringBuilder();
		for (String name : TestEnv.rows(lv, R.id.tvName))
			sb.append(name).append('|');
		return sb.toString();
	}

	private static int count(ListView lv) {
		// Counts the rows that have a tvName.
		return TestEnv.rows(lv, R.id.tvName).size();
	}

	@Test
	public void home() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// HomeActivity is built from the intent held by the "首页" tab spec, so it gets the same
		// extras as inside the tab.
		ActivityController<HomeActivity> hc = Robolectric.buildActivity(HomeActivity.class,
				shadowOf(shadowOf(main.getTabHost()).getSpecByTag("首页")).getContentAsIntent()).setup();
		HomeActivity home = hc.get();
		ViewGroup shops = home.findViewById(R.id.llShopList);
		// Polls until the shop list has 10 children and a notice tagged 1 exists.
		waitFor("8", () -> shops.getChildCount() == 10 && tagged(home.findViewById(R.id.vpNotices), 1) != null);
		assertTrue(TestEnv.text(home).contains("向师傅(湘西米粉馆) | 人均 ￥15元"));
		// The notice tagged 1 opens a web page with that title.
		tagged(home.findViewById(R.id.vpNotices), 1).performClick();
		assertEquals("新手指南", TestEnv.text(next(WebViewActivity.class), R.id.tvTopTitle));
		home.findViewById(R.id.llGuide).performClick();
		// The guide opens a url ending in the shown query, and famous shops pass shopKind 2.
		assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("url").endsWith("getHtmlData?SysDataKey=function"));
		home.findViewById(R.id.llFamousShop).performClick();
		assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("shopKind", 0));
		// The first shop row must open the first SuppId from the server's list for CityName 湘西.
		shops.getChildAt(0).performClick();
		String first = TestEnv.post("userAPI/getFavorSupplierList", "CityName", "湘西").getJSONArray("list").getJSONObject(0).getString("SuppId");
		assertEquals(first, next(ShopDetailActivity.class).getIntent().getStringExtra("SHOP_IDX"));
		// 丽人 (kind 3) switches to the 商家 tab at that kind.
		ShopMainActivity shopMain = TestEnv.tab(main.getTabHost(), "商家", ShopMainActivity.class);
		// The kind tagged 3 moves the tab host to tab 1 and that tab's pager to item 3.
		tagged(home.findViewById(R.id.llShopKind), 3).performClick();
		waitFor("tab 1", () -> main.getTabHost().getCurrentTab() == 1);
		assertEquals(3, ((ViewPager) shopMain.findViewById(R.id.pager)).getCurrentItem());
		// The city: 湖南省 → 长沙市 in AreaListActivity LEVEL 1.
		home.findViewById(R.id.llTopArea).performClick();
		// AreaListActivity is built from the very intent the home page started for a result.
		Intent req = shadowOf(home).getNextStartedActivityForResult().intent;
		AreaListActivity area = Robolectric.buildActivity(AreaListActivity.class, req).setup().get();
		ListView lv = area.findViewById(R.id.lvList);
		waitFor("provinces", () -> lv.getAdapter() != null && lv.getChildCount() > 0);
		// The tap clears the list while 湖南省's cities load; the user scrolls the rest meanwhile.
		lv.performItemClick(null, 0, 0);
		TestEnv.scrollToEnd(lv);
		waitFor("cities", () -> lv.getAdapter().getCount() == 2 && lv.getChildCount() == 2);
		// Tapping the first city sets the area page's result.
		lv.performItemClick(null, 0, 0);
		// The result is handed back between pause and resume, as on return from the area page, and
		// the home list then reloads for that city.
		hc.pause();
		shadowOf(home).receiveResult(req, Activity.RESULT_OK, shadowOf(area).getResultIntent());
		hc.resume();
		waitFor("长沙", () -> TestEnv.text(home).contains("周老板(岳麓山下湘菜馆)"));
		assertEquals("长沙市", TestEnv.text(home, R.id.tvCurArea));
	}

	@Test
	public void shopsTab() throws Exception {
		ActivityController<ShopMainActivity> c = Robolectric.buildActivity(ShopMainActivity.class).setup();
		ShopMainActivity a = c.get();
		PullToRefreshListView ptr = a.findViewById(R.id.lvList);
		ListView lv = ptr.getRefreshableView();
		waitFor("page 0", () -> count(lv) == 10);
		a.findViewById(R.id.ivTopRight).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The city: AreaListActivity LEVEL 1 hands back 湖南省 / 长沙市.
		a.findViewById(R.id.llTopArea).performClick();
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		// The city picker is asked for LEVEL 1.
		assertEquals(1, req.getIntExtra("LEVEL", 0));
		c.pause();
		// The result carries the same extras AreaListActivity hands back: province and city index
		// and name.
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("shengIdx", 1).putExtra("sheng", "湖南省")
				.putExtra("shiIdx", 101).putExtra("shi", "长沙市"));
		c.resume();
		waitFor("长沙", () -> count(lv) == 10 && names(lv).contains("周老板(岳麓山下湘菜馆)"));
		assertEquals("长沙市", TestEnv.text(a, R.id.tvCurArea));
		// Page 1 for the city adds two rows, making 12.
		lv.setSelection(9);
		waitFor("page 1", () -> count(lv) == 12);
		// After the pull and the scroll the list holds only the refreshed first page of 10.
		pull(ptr);
		TestEnv.scrollToEnd(lv);	// before the reply: the emptied list was told
		waitFor("refresh", () -> count(lv) == 10);
		// Sort option 3 must put the cheapest shop first.
		a.findViewById(R.id.rlOrderByKind).performClick();
		a.findViewById(R.id.llOrderKind3).performClick();
		waitFor("人均最低", () -> names(lv).startsWith("李奶奶(臭豆腐老店)|"));
		// Distance option 4 leaves one shop once no load is in flight.
		a.findViewById(R.id.rlOrderByDist).performClick();
		a.findViewById(R.id.llOrderDist4).performClick();
		waitFor("1000米", () -> !a.getThread_flag());
		assertEquals("罗阿姨(家政保洁中心)|", names(lv));
		// The kind grid: 休闲娱乐 has no shop within 1000 m.
		a.findViewById(R.id.ivKindMore).performClick();
		tagged(a.findViewById(R.id.llSelKindCont), 2).performClick();
		waitFor("休闲娱乐", () -> a.findViewById(R.id.llEmpty).getVisibility() == View.VISIBLE);
		assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(TestEnv.text(a).contains("人均最低 | 1000米 | 暂无此类商家，去瞅瞅别的吧"));
	}

	@Test
	public void kindPickedWhileAPageLoads() throws Exception {
		ShopMainActivity a = Robolectric.buildActivity(ShopMainActivity.class).setup().get();
		ListView lv = TestEnv.list(a);
		// The first kind tag is 全部; the wait ends with page 0 loaded and no load in flight.
		tagged(a.findViewById(R.id.llSelKindCont), 0).performClick();	// 全部
		waitFor("page 0", () -> count(lv) == 10 && !a.getThread_flag());
		// Scrolling to the end starts page 1, asserted through the thread flag.
		TestEnv.scrollToEnd(lv);
		assertTrue("page 1 asked for", a.getThread_flag());
		// A kind picked while page 1 loads must end with only that kind's shops, with no rows from
		// the page still loading.
		tagged(a.findViewById(R.id.llSelKindCont), 2).performClick();	// 休闲娱乐 while page 1 loads
		waitFor("休闲娱乐", () -> !a.getThread_flag());
		assertEquals("石先生(欢唱KTV)|田经理(乾州古城茶楼)|", names(lv));
	}

	@Test
	public void newAndFamous() throws Exception {
		// shopKind 1 opens the pager on its first tab.
		ShopListByKindActivity a = Robolectric.buildActivity(ShopListByKindActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopListByKindActivity.class).putExtra("shopKind", 1)).setup().get();
		ViewPager pager = a.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(a.findViewById(R.id.tab1).isSelected());
		// Polls until the page 0 fragment has a list and the newest shops lead it.
		waitFor("RecTime", () -> list(a, 0) != null && names(list(a, 0)).startsWith("兰小姐(兰心美甲)|石先生(欢唱KTV)|"));
		// The list's parent's parent is its PullToRefreshListView.
		pull((PullToRefreshListView) list(a, 0).getParent().getParent());	// the list's PullToRefreshListView
		TestEnv.scrollToEnd(list(a, 0));	// before the reply: the emptied list was told
		waitFor("refresh", () -> count(list(a, 0)) == 10);
		// tab2 moves the pager to item 1, whose list is ordered by fame.
		a.findViewById(R.id.tab2).performClick();
		assertEquals(1, pager.getCurrentItem());
		waitFor("FameNum", () -> list(a, 1) != null && names(list(a, 1)).startsWith("麻老板(凤凰古城客栈)|吴老板(湘西特产超市)|"));
	}

	/** The shop list of the pager's page pos. */
	private static ListView list(ShopListByKindActivity a, int pos) {
		// A FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>";
		// null comes back while that page or its view is not yet made.
		android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
		return f == null || f.getView() == null ? null : TestEnv.list(f.getView());
	}

	@Test
	public void search() throws Exception {
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity s = c.get();
		GridView hot = s.findViewById(R.id.gvHotWord);
		// Polls until the hot words arrive; the history starts empty.
		waitFor("10", () -> hot.getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, s.findViewById(R.id.tvHistoryEmpty).getVisibility());
		// An empty search only toasts and starts nothing.
		s.findViewById(R.id.tvSearch).performClick();
		assertEquals("请输入搜索关键词！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(s).getNextStartedActivity());
		// The key is passed on trimmed.
		TestEnv.type(s, R.id.etSearch, " 吉首 ");
		s.findViewById(R.id.tvSearch).performClick();
		SearchResultActivity r = next(SearchResultActivity.class);
		assertEquals("吉首", r.getIntent().getStringExtra("searchKey"));
		ListView lv = TestEnv.list(r);
		// First page 10 rows, page 1 adds one, refresh brings back 10.
		waitFor("31", () -> count(lv) == 10);
		lv.setSelection(9);
		waitFor("page 1", () -> count(lv) == 11);
		pull(r.findViewById(R.id.lvList));
		TestEnv.scrollToEnd(lv);	// before the reply: the emptied list was told
		waitFor("refresh", () -> count(lv) == 10);
		// Pause and resume reload the history, which now holds the one search.
		c.pause();
		c.resume();
		assertEquals(1, ((ListView) s.findViewById(R.id.lvHistory)).getAdapter().getCount());
		// Clearing empties the history and shows the empty text again.
		s.findViewById(R.id.tvClear).performClick();
		assertEquals(0, ((ListView) s.findViewById(R.id.lvHistory)).getAdapter().getCount());
		assertEquals(View.VISIBLE, s.findViewById(R.id.tvHistoryEmpty).getVisibility());
	}

	@Test
	public void hotDistrict() throws Exception {
		// The current area is given as the curAreaIdx and curAreaName extras.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), AreaActivity.class)
				.putExtra("curAreaIdx", "10201").putExtra("curAreaName", "吉首市");
		AreaActivity a = Robolectric.buildActivity(AreaActivity.class, it).setup().get();
		GridView gv = a.findViewById(R.id.gvList);
		// Polls until at least two district cells exist.
		waitFor("9", () -> gv.getAdapter() != null && gv.getChildCount() > 1);
		// The second cell, not selected beforehand, is tapped; the page finishes with RESULT_OK
		// and that cell's name as curAreaName.
		TextView second = gv.getChildAt(1).findViewById(R.id.tvName);
		String name = second.getText().toString();
		assertFalse(second.isSelected());
		second.performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(name, shadowOf(a).getResultIntent().getStringExtra("curAreaName"));
	}

	@Test
	public void regionWheels() throws Exception {
		// Each pick returns the toast text of the chosen names followed by their indices.
		SampleActivity a = Robolectric.buildActivity(SampleActivity.class).setup().get();
		// 湖南省 / 湘西州 / 泸溪县, then the province turned to 北京市.
		assertEquals("北京市北京市东城区:::::18,19,20", pick(a, -1, 1, 2, 2));
		// 湖北省 / 武汉市 / 洪山区, then the city turned to 宜昌市.
		assertEquals("湖北省宜昌市西陵区:::::10,15,16", pick(a, 1, -1, 2, -1, 1));
	}

	/** Turns the province, city and district wheels (in that order, -1 leaves one) and taps OK. */
	private static String pick(SampleActivity a, int... items) {
		// Opens the wheel dialog; it must be the latest dialog.
		a.findViewById(R.id.selArea).performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		int[] wheels = {R.id.id_province, R.id.id_city, R.id.id_district};
		// Index i % 3 cycles through the wheels, so a fourth value turns the province again and a
		// fifth the city: pick(a, -1, 1, 2, 2) leaves the province, sets city 1 and district 2,
		// then sets province 2.
		for (int i = 0; i < items.length; i++)
			if (items[i] >= 0) ((WheelView) d.findViewById(wheels[i % 3])).setCurrentItem(items[i]);
		d.findViewById(R.id.btnOk).performClick();
		// Runs the work posted by OK, so its toast exists before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}
}
