/*
 * Robolectric tests that drive the buying screens against the server TestEnv.server prepares
 * before each test. An amount is typed into InputPriceActivity, a way to pay is chosen on
 * PayKindListActivity or its dialog form, and the order ends on PayCompleteActivity, from which
 * reviews and the order list are checked. Balances are read back from the server with
 * TestEnv.mainData after each payment. The refused and cash cases show 500 points and 500 share
 * coins left untouched, and the other balances follow from that. The order and pay helpers hold
 * the click sequence most tests share.
 */
package com.star.zhenhuisuan.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.common.ImageViewActivity;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.dlg.BaseDialog;
import com.star.zhenhuisuan.user.main.LoginActivity;
import com.star.zhenhuisuan.user.shop.InputPriceActivity;
import com.star.zhenhuisuan.user.shop.OrderPingjiaActivity;
import com.star.zhenhuisuan.user.shop.PayCompleteActivity;
import com.star.zhenhuisuan.user.shop.PayConfirmActivity;
import com.star.zhenhuisuan.user.shop.PayKindListActivity;
import com.star.zhenhuisuan.user.shop.PayKindListDlgActivity;
import com.star.zhenhuisuan.user.shop.PingjiaActivity;
import com.star.zhenhuisuan.user.shop.ShopDetailActivity;
import com.star.zhenhuisuan.user.wode.OrderListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Issue 6: amount, order, pay, pay code, payment complete, review, my orders. */
@RunWith(AppRunner.class)
public class BuyTest {
	/**
	 * The rule wraps every test; the pay-time check in myOrders expects an hour of 18 or 19.
	 */
	@Rule
	public final TestRule evening = TestEnv.evening();

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
	}

	/** Types an amount into InputPriceActivity and taps the button. */
	private static void order(InputPriceActivity a, String amount) {
		// The amount goes in before the click because btSubmit stays disabled while etPrice is
		// empty, as paysKnownShopByPoints asserts.
		TestEnv.type(a, R.id.etPrice, amount);
		a.findViewById(R.id.btSubmit).performClick();
	}

	/** Picks a way to pay (row id) on the pay-kind screen once loaded and taps pay. */
	private static void pay(PayKindListActivity a, int row) throws Exception {
		// Blocks until llMain is VISIBLE so the row and btPay clicks land on the loaded screen;
		// payRefusals repeats this wait by hand to press btPay without a row.
		TestEnv.waitFor("36", () -> a.findViewById(R.id.llMain).getVisibility() == View.VISIBLE);
		// row is a view id such as R.id.rlJifen, rlFenxiangbi or rlXianjin; it is selected before
		// btPay, since payRefusals shows that btPay alone is refused.
		a.findViewById(row).performClick();
		a.findViewById(R.id.btPay).performClick();
	}

	@Test
	public void paysKnownShopByPoints() throws Exception {
		UserInfo u = TestEnv.login();
		// SHOP_USER becomes the title, as the next assertion shows; SHOP_IDX names the shop the
		// order is for.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), InputPriceActivity.class)
				.putExtra("SHOP_IDX", "1").putExtra("SHOP_NAME", "湘西米粉馆").putExtra("SHOP_USER", "张老板");
		InputPriceActivity in = Robolectric.buildActivity(InputPriceActivity.class, it).setup().get();
		assertEquals("张老板", TestEnv.text(in, R.id.tvTopTitle));
		assertFalse(in.findViewById(R.id.btSubmit).isEnabled());
		order(in, "12.5");
		// Typing 12.5 shows it as ￥12.5 and enables btSubmit.
		assertEquals("￥12.5", TestEnv.text(in, R.id.tvPrice));
		assertTrue(in.findViewById(R.id.btSubmit).isEnabled());
		PayKindListActivity kinds = TestEnv.next(PayKindListActivity.class);
		// The amount screen closes itself once it hands over to the pay-kind screen.
		assertTrue(in.isFinishing());
		pay(kinds, R.id.rlJifen);
		assertTrue(TestEnv.text(kinds).contains("￥12.5"));
		PayCompleteActivity done = TestEnv.next(PayCompleteActivity.class);
		// 487.5 is 500 less the 12.5 just paid in points; the Jifen balance comes from the server,
		// not the screen.
		assertEquals("487.5", TestEnv.mainData(u.UserId, u.Token).getString("Jifen"));
		// The completion screen fills in after loading, so its text is awaited rather than
		// asserted at once.
		TestEnv.waitFor("40", () -> TestEnv.text(done).contains("积分支付"));
	}

	@Test
	public void payRefusals() throws Exception {
		// No login yet, so the first submit for shop 2 leads to LoginActivity instead of paying.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), InputPriceActivity.class).putExtra("SHOP_IDX", "2");
		order(Robolectric.buildActivity(InputPriceActivity.class, it).setup().get(), "5");
		TestEnv.next(LoginActivity.class);
		UserInfo u = TestEnv.login();
		// The same Intent is reused after logging in; 600 is above the 500 share coins asserted at
		// the end, so that payment must be refused.
		order(Robolectric.buildActivity(InputPriceActivity.class, it).setup().get(), "600");
		PayKindListActivity kinds = TestEnv.next(PayKindListActivity.class);
		TestEnv.waitFor("36", () -> kinds.findViewById(R.id.llMain).getVisibility() == View.VISIBLE);
		kinds.findViewById(R.id.btPay).performClick();
		// Pressing btPay with no row chosen gives this toast at once, with no wait.
		assertEquals("请选择支付方式！", ShadowToast.getTextOfLatestToast());
		pay(kinds, R.id.rlFenxiangbi);
		// The refusal comes back from the server, so its toast is awaited; the screen stays open
		// for another choice.
		TestEnv.waitFor("38", () -> "分享币不足".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(kinds.isFinishing());
		// The refused payment leaves the balance unchanged.
		assertEquals("500", TestEnv.mainData(u.UserId, u.Token).getString("Fenxiangbi"));
	}

	@Test
	public void payCodeTabShopScansThenShareCoins() throws Exception {
		UserInfo u = TestEnv.login();
		// Built with no extras: without SHOP_IDX the title reads 买单 and submitting leads to
		// PayConfirmActivity's pay code instead of the pay-kind list.
		InputPriceActivity in = Robolectric.buildActivity(InputPriceActivity.class).setup().get();
		assertEquals("买单", TestEnv.text(in, R.id.tvTopTitle));
		order(in, "20");
		PayConfirmActivity code = TestEnv.next(PayConfirmActivity.class);
		// The amount field is cleared after submit, unlike the known-shop flow, where the screen
		// finishes.
		assertEquals("", TestEnv.text(in, R.id.etPrice));
		// The order number comes from the Intent that opened the code screen and must match the
		// barcode caption once svMain shows.
		String no = code.getIntent().getStringExtra("ORDER_NO");
		TestEnv.waitFor("39", () -> code.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		assertEquals(no, TestEnv.text(code, R.id.tvBar));
		TestEnv.waitFor("QR image", () -> ((ImageView) code.findViewById(R.id.ivQr)).getDrawable() != null);
		TestEnv.waitFor("barcode image", () -> ((ImageView) code.findViewById(R.id.ivBar)).getDrawable() != null);
		// Posted as shop 2 taking the order; status 1 is the accepting reply, after which the
		// dialog form of the pay-kind screen opens.
		assertEquals("1", TestEnv.post("admin/takeOrder", "OrderNum", no, "SuppId", "2").getString("status"));
		PayKindListDlgActivity dlg = TestEnv.next(PayKindListDlgActivity.class);
		pay(dlg, R.id.rlFenxiangbi);
		TestEnv.next(PayCompleteActivity.class);
		// The code screen does not close as part of the payment itself, so its finishing is
		// polled.
		TestEnv.waitFor("BROAD_PAY_COMPLETE", code::isFinishing);
		// 500 share coins less the 20 paid.
		assertEquals("480", TestEnv.mainData(u.UserId, u.Token).getString("Fenxiangbi"));
	}

	@Test
	public void cashWaitsForShop() throws Exception {
		UserInfo u = TestEnv.login();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), InputPriceActivity.class).putExtra("SHOP_IDX", "3");
		order(Robolectric.buildActivity(InputPriceActivity.class, it).setup().get(), "30");
		// Choosing cash leads to PayConfirmActivity, carrying ORDER_NO and SHOP_IDX, rather than
		// straight to completion.
		pay(TestEnv.next(PayKindListActivity.class), R.id.rlXianjin);
		PayConfirmActivity wait = TestEnv.next(PayConfirmActivity.class);
		String no = wait.getIntent().getStringExtra("ORDER_NO");
		assertEquals("3", wait.getIntent().getStringExtra("SHOP_IDX"));
		int[] n = {0};
		// waitFor keeps calling its condition, so this counter only turns true on its 61st call,
		// giving the waiting screen many rounds in which it must not finish before the shop
		// confirms.
		TestEnv.waitFor("polls", () -> ++n[0] > 60);
		assertFalse(wait.isFinishing());
		// Only the shop's cash confirmation lets the waiting screen move on to
		// PayCompleteActivity.
		assertEquals("1", TestEnv.post("admin/confirmCash", "OrderNum", no).getString("status"));
		PayCompleteActivity done = TestEnv.next(PayCompleteActivity.class);
		TestEnv.waitFor("40", () -> TestEnv.text(done).contains("现金支付"));
		// Points stay at 500 because paying cash does not touch the Jifen balance.
		assertEquals("500", TestEnv.mainData(u.UserId, u.Token).getString("Jifen"));
	}

	@Test
	public void payCompleteListsShops() throws Exception {
		UserInfo u = TestEnv.login();
		// A paid order of 40 at shop 5 made directly through TestEnv.order; the completion screen
		// is then built from its number alone.
		String no = TestEnv.order(u, "5", "40", true);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PayCompleteActivity.class).putExtra("ORDER_NO", no);
		PayCompleteActivity a = Robolectric.buildActivity(PayCompleteActivity.class, it).setup().get();
		ListView lv = TestEnv.list(a);
		TestEnv.waitFor("40", () -> lv.getCount() == 13); // two headers, ten shops, a footer
		assertTrue(TestEnv.text(a).contains("积分支付"));
		assertTrue(TestEnv.text(a).contains("￥40"));
		assertTrue("end of list", TestEnv.scrollToEnd(lv));
		// Scrolling to the end loads page 1, ten more shops: 13 + 10 = 23.
		TestEnv.waitFor("page 1", () -> lv.getCount() == 23);
		// Pulling refreshes the list back to its first page of 13 rows.
		TestEnv.pull(a.findViewById(R.id.lvList));
		TestEnv.scrollToEnd(lv);	// before the reply: the emptied list was told
		TestEnv.waitFor("refresh", () -> lv.getCount() == 13);
		// the shops as the list has them: a row opens its own shop; a reused row shows its badge again
		JSONArray shops = TestEnv.post("userAPI/getOrderDetail", "UserId", u.UserId, "Token", u.Token,
				"OrderNum", no, "CityId", "", "CityName", "", "Longitude", "0.0", "Latitude", "0.0", "page", "0").getJSONArray("list");
		// Position 2 is the first shop after the two headers, so it must open shops[0].
		lv.performItemClick(null, 2, 0);
		assertEquals(shops.getJSONObject(0).getString("SuppId"), TestEnv.next(ShopDetailActivity.class).getIntent().getStringExtra("SHOP_IDX"));
		// Keeps the last plain (ShopType 0) shop and the last other one; the list must hold both
		// kinds for these indices to be valid rows.
		int plain = -1, badge = -1;
		for (int i = 0; i < shops.size(); i++) {
			if ("0".equals(shops.getJSONObject(i).getString("ShopType"))) plain = i;
			else badge = i;
		}
		BaseAdapter ad = (BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Passing the plain row's view as convertView makes the adapter reuse a row whose mark was
		// off.
		View row = ad.getView(badge, ad.getView(plain, null, lv), lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivMark).getVisibility());
		// tvPingjia sends the order and its shop to the review screen.
		a.findViewById(R.id.tvPingjia).performClick();
		Intent review = TestEnv.next(OrderPingjiaActivity.class).getIntent();
		assertEquals(no, review.getStringExtra("ORDER_NO"));
		assertEquals("5", review.getStringExtra("SHOP_IDX"));
	}

	/** OrderPingjiaActivity for a paid order of u at shop. */
	private static OrderPingjiaActivity review(UserInfo u, String shop) throws Exception {
		// Each call makes a new paid order of 10 at the given shop, so every review screen starts
		// on an order of its own.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), OrderPingjiaActivity.class)
				.putExtra("ORDER_NO", TestEnv.order(u, shop, "10", true)).putExtra("SHOP_IDX", shop);
		return Robolectric.buildActivity(OrderPingjiaActivity.class, it).setup().get();
	}

	/** Answers the screen's gallery request with a picture as the host would; waits for 302. */
	private static void galleryPhoto(OrderPingjiaActivity a) throws Exception {
		File f = File.createTempFile("photo", ".png");
		f.deleteOnExit();
		// A blank 8x8 PNG in a temp file, deleted when the JVM exits, is the picture handed back.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		GridView grid = a.findViewById(R.id.gdGallery);
		// The count is taken before answering so the wait can see the single new entry.
		int n = grid.getCount();
		TestEnv.gallery(a, f);
		TestEnv.waitFor("302", () -> grid.getCount() == n + 1);
	}

	@Test
	public void writesReviewWithPhoto() throws Exception {
		UserInfo u = TestEnv.login();
		OrderPingjiaActivity a = review(u, "6");
		a.findViewById(R.id.ivStar4).performClick();
		EditText et = a.findViewById(R.id.etPingjia);
		// The user puts the focus here first, and only then is the review text typed.
		shadowOf(a).setCurrentFocus(et); // the user taps the field (Robolectric keeps the activity's focus apart)
		et.setText("米粉很地道");
		// The counter counts down from 200: five characters typed leave 195.
		assertEquals("还能输入195字", TestEnv.text(a, R.id.tvLimit));
		GridView grid = a.findViewById(R.id.gdGallery);
		// Item 0 of the gallery grid asks for a picture through ActionSheet2Activity, which is
		// built from the started Intent; its option tagged 1001 is then clicked.
		grid.performItemClick(null, 0, 0);
		Intent sheetIt = shadowOf(a).getNextStartedActivityForResult().intent;
		ActionSheet2Activity sheet = Robolectric.buildActivity(ActionSheet2Activity.class, sheetIt).setup().get();
		sheet.findViewById(R.id.contentLayout).findViewWithTag("1001").performClick();
		TestEnv.waitFor("sheet", sheet::isFinishing);
		// TestEnv.back hands the finished sheet's result to the review screen; galleryPhoto then
		// answers the request that follows.
		TestEnv.back(a, sheet);
		galleryPhoto(a);
		// A completion screen for the same order is kept open behind the review, so the test can
		// see it close when the review is sent.
		Intent behind = new Intent(RuntimeEnvironment.getApplication(), PayCompleteActivity.class).putExtra("ORDER_NO", a.getIntent().getStringExtra("ORDER_NO"));
		PayCompleteActivity done = Robolectric.buildActivity(PayCompleteActivity.class, behind).setup().get();
		// Holds the tabId of any BROAD_SET_TAB broadcast; -1 means none arrived.
		int[] tab = {-1};
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				tab[0] = i.getIntExtra("tabId", -1);
			}
		}, new IntentFilter(Utils.BROAD_SET_TAB));
		// tvTopRight submits the review; the BaseDialog shown afterwards is confirmed with
		// TestEnv.ok.
		a.findViewById(R.id.tvTopRight).performClick();
		TestEnv.waitFor("41", () -> ShadowDialog.getLatestDialog() instanceof BaseDialog);
		TestEnv.ok(ShadowDialog.getLatestDialog());
		TestEnv.waitFor("BROAD_PINGJIA_COMPLETE", done::isFinishing);
		// The broadcast asked for tab 0.
		assertEquals(0, tab[0]);
		assertTrue(a.isFinishing());
		// Index 0 of page 0 is the newest review of shop 6, which must hold the text and an
		// uploaded picture path.
		JSONObject e = TestEnv.post("userAPI/getEvaluateList", "SuppId", "6", "SearchType", "0", "page", "0").getJSONArray("evalList").getJSONObject(0);
		assertEquals("米粉很地道", e.getString("Content"));
		assertTrue(e.getString("Pictures").startsWith("upload/images/"));
		// The shop's review list shows the new review too.
		Intent pj = new Intent(RuntimeEnvironment.getApplication(), PingjiaActivity.class).putExtra("SHOP_IDX", "6");
		PingjiaActivity list = Robolectric.buildActivity(PingjiaActivity.class, pj).setup().get();
		TestEnv.waitFor("reviews", () -> TestEnv.text(list).contains("米粉很地道"));
	}

	@Test
	public void reviewRulesAndPhotoDelete() throws Exception {
		UserInfo u = TestEnv.login();
		OrderPingjiaActivity a = review(u, "7");
		// Submitting with nothing typed is refused at once.
		a.findViewById(R.id.tvTopRight).performClick();
		assertEquals("请输入评价内容！", ShadowToast.getTextOfLatestToast());
		TestEnv.type(a, R.id.etPingjia, "  ");
		a.findViewById(R.id.ivStar2).performClick();
		// Two spaces with two stars are still refused; the toast is reset first so the assert sees
		// only the new one.
		ShadowToast.reset();
		a.findViewById(R.id.tvTopRight).performClick();
		assertEquals("请输入评价内容！", ShadowToast.getTextOfLatestToast());
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.etPingjia));
		GridView grid = a.findViewById(R.id.gdGallery);
		grid.performItemClick(null, 0, 0);
		Intent sheet = shadowOf(a).getNextStartedActivityForResult().intent;
		// Answers the sheet request directly with selected 1001 instead of building
		// ActionSheet2Activity, the same choice writesReviewWithPhoto clicks.
		shadowOf(a).receiveResult(sheet, Activity.RESULT_OK, new Intent().putExtra("selected", 1001));
		galleryPhoto(a);
		TestEnv.parcelOnStart();
		// With a photo added, item 0 now opens ImageViewActivity with call_type 1 instead of the
		// sheet.
		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(1, view.getIntExtra("call_type", 0));
		ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
		// tvTopRight in the viewer removes the photo; once the result is back, one grid entry is
		// left.
		v.findViewById(R.id.tvTopRight).performClick();
		TestEnv.back(a, v);
		assertEquals(1, grid.getCount());
	}

	@Test
	public void myOrders() throws Exception {
		UserInfo u = TestEnv.login();
		// Eleven unpaid orders at shop 9 (ten of 1, then one of 3) and a paid order of 25 at shop
		// 8 made last: twelve orders in all.
		for (int i = 0; i < 10; i++) TestEnv.order(u, "9", "1", false);
		String unpaid = TestEnv.order(u, "9", "3", false), paid = TestEnv.order(u, "8", "25", true);
		ActivityController<OrderListActivity> c = Robolectric.buildActivity(OrderListActivity.class).setup();
		OrderListActivity a = c.get();
		ListView lv = TestEnv.list(a);
		// The first page shows ten of the twelve orders.
		TestEnv.waitFor("86", () -> lv.getCount() == 12); // header, ten orders, footer
		String shown = TestEnv.text(a);
		assertTrue(shown, shown.contains(paid) && shown.contains("积分支付：") && shown.contains("25元"));
		// The first row's pay time must fall in hour 18 or 19.
		assertTrue(TestEnv.rows(lv, R.id.tvPayTime).get(0).matches(".* 1[89]:\\d\\d"));
		assertTrue("end of list", TestEnv.scrollToEnd(lv));
		// Page 1 adds the other two orders: 12 + 2 = 14.
		TestEnv.waitFor("page 1", () -> lv.getCount() == 14);
		BaseAdapter ad = (BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Row 0 is the paid order made last; its tvPingjia opens the review for that order and
		// shop 8.
		ad.getView(0, null, lv).findViewById(R.id.tvPingjia).performClick();
		Intent review = TestEnv.next(OrderPingjiaActivity.class).getIntent();
		assertEquals(paid, review.getStringExtra("ORDER_NO"));
		assertEquals("8", review.getStringExtra("SHOP_IDX"));
		// Row 1 is the unpaid order: it has no review button, and tvPay reopens the pay-kind
		// screen for it.
		View row = ad.getView(1, null, lv);
		assertEquals(View.GONE, row.findViewById(R.id.tvPingjia).getVisibility());
		row.findViewById(R.id.tvPay).performClick();
		assertEquals(unpaid, TestEnv.next(PayKindListActivity.class).getIntent().getStringExtra("ORDER_NO"));

		// Back from the pay screen the list reloads; scrolling before the reply finds the old rows gone.
		c.pause().resume();
		// Scrolls up a third of the list's height while the reload is running.
		lv.scrollListBy(-lv.getHeight() / 3);
		TestEnv.waitFor("86 again", () -> lv.getCount() == 12);
	}
}
