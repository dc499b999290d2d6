/*
 * Drives the wallet screens of the 我的 tab in Robolectric: points, share coins, withdrawal and the
 * bank-card list, picker and editor. Each test signs in fresh in setUp, seeds accounts, cards or
 * history through direct server posts, then opens activities, types and clicks. It waits on async
 * replies with TestEnv.waitFor and checks the outcome twice, once in the views and once through
 * the server's own data. Activities started for a result are not launched for real. lastForResult
 * drains the queued intent, the test builds the target activity from it, and back hands its result
 * to the caller.
 */
package com.star.zhenhuisuan.user;

import static com.star.zhenhuisuan.user.TestEnv.addCard;
import static com.star.zhenhuisuan.user.TestEnv.back;
import static com.star.zhenhuisuan.user.TestEnv.code;
import static com.star.zhenhuisuan.user.TestEnv.list;
import static com.star.zhenhuisuan.user.TestEnv.mainData;
import static com.star.zhenhuisuan.user.TestEnv.more;
import static com.star.zhenhuisuan.user.TestEnv.open;
import static com.star.zhenhuisuan.user.TestEnv.rows;
import static com.star.zhenhuisuan.user.TestEnv.text;
import static com.star.zhenhuisuan.user.TestEnv.type;
import static com.star.zhenhuisuan.user.TestEnv.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.data.BankCardItem;
import com.star.zhenhuisuan.user.data.UserInfo;
import com.star.zhenhuisuan.user.wode.BankCardActivity;
import com.star.zhenhuisuan.user.wode.BankCardEditActivity;
import com.star.zhenhuisuan.user.wode.FenxiangbiActivity;
import com.star.zhenhuisuan.user.wode.JifenActivity;
import com.star.zhenhuisuan.user.wode.SendJifenActivity;
import com.star.zhenhuisuan.user.wode.TixianActivity;
import com.star.zhenhuisuan.user.wode.WodeMainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Points, share coins, withdrawal and bank cards, from the 我的 tab against the replacement server. */
@RunWith(AppRunner.class)
public class WalletTest {
	/**
	 * The account signed in by setUp; its points and share coins both read 500 before a test
	 * changes them, as the later balance checks show.
	 */
	UserInfo me;

	/**
	 * Applied around every test; the row times asserted below carry an hour of 18 or 19.
	 */
	@Rule
	public final TestRule evening = TestEnv.evening();

	@Before
	public void setUp() throws Exception {
		// Must run before login, since signing in posts to this server.
		TestEnv.server();
		me = TestEnv.login();
	}

	@Test
	public void pointsPageAndTransfer() throws Exception {
		// A second account, so transfers have someone to send to and receive from.
		JSONObject other = user("");
		for (int i = 0; i < 10; i++)
			sendJifen(other, me.Mobile, "1");
		ActivityController<JifenActivity> c = Robolectric.buildActivity(JifenActivity.class).setup();
		JifenActivity a = c.get();
		ListView lv = list(a);
		// Ten incoming transfers of 1 on top of 500 give 510, and ten history rows fill page 0
		// exactly.
		TestEnv.waitFor("balance and page 0", () -> text(a, R.id.tvFenxiangbi).equals("￥510") && rows(lv, R.id.tvJifen).size() == 10);
		// A pull empties the list: a scroll before its reply is safe, and the rows come back.
		TestEnv.pull(a.findViewById(R.id.lvList));
		// getThread_flag reads true while a load is running, so every wait pairs it with the row
		// count.
		TestEnv.scrollToEnd(lv);
		TestEnv.waitFor("page 0 again", () -> !a.getThread_flag() && rows(lv, R.id.tvJifen).size() == 10);
		// Page 1 ends with the account's opening "+500" credit at index 10, after the ten "+1"
		// rows.
		more(lv, R.id.tvJifen, a::getThread_flag);
		assertEquals("+500", rows(lv, R.id.tvJifen).get(10));
		assertTrue(rows(lv, R.id.tvOrderTime).get(0).matches(".* 1[89]:\\d\\d"));

		a.findViewById(R.id.ivTixian).performClick();
		SendJifenActivity s = TestEnv.next(SendJifenActivity.class);
		type(s, R.id.etMobile, me.Mobile);
		// The countdown text being all digits shows the code request got its reply, so code() can
		// read the code.
		s.findViewById(R.id.tvGetCode).performClick();
		TestEnv.waitFor("the code's countdown", () -> text(s, R.id.tvGetCode).matches("\\d+"));
		type(s, R.id.etCode, code(me.Mobile));
		type(s, R.id.etToMobile, other.getString("Mobile"));
		type(s, R.id.etJifen, "110");
		s.findViewById(R.id.tvReg).performClick();
		// The dialog's OK closes the send screen. Pausing and resuming the points page then
		// reloads its balance and history.
		TestEnv.ok(TestEnv.dialog("积分转让成功"));
		assertTrue(s.isFinishing());
		c.pause().resume();
		// 510 − 110 = 400, and the newest row is the outgoing −110.
		TestEnv.waitFor("the new balance and history", () -> text(a, R.id.tvFenxiangbi).equals("￥400") && rows(lv, R.id.tvJifen).get(0).equals("-110"));
		assertEquals("400", mainData(me.UserId, me.Token).getString("Jifen"));
		// The other account sent 10 and got 110: 500 − 10 + 110 = 600.
		assertEquals("600", mainData(other.getString("UserId"), other.getString("Token")).getString("Jifen"));
	}

	@Test
	public void pointsTransferChecksEachField() throws Exception {
		SendJifenActivity s = Robolectric.buildActivity(SendJifenActivity.class).setup().get();
		// Each row fills one more field than the row before, so the click fails at the next check
		// and raises that check's toast. A points value of "0" counts as unfilled.
		String[][] steps = {{"", "", "", "", "请输入手机号！"}, {"1390000", "", "", "", "输入的手机号不正确！"},
				{me.Mobile, "", "", "", "请输入验证码"}, {me.Mobile, "123456", "", "", "请填写对方手机号"},
				{me.Mobile, "123456", "1234", "", "填写的对方手机号不正确！"},
				{me.Mobile, "123456", "13900000000", "0", "请填写转账积分"}};
		// The same activity is reused, so every field is retyped each round, even the empty ones.
		for (String[] st : steps) {
			type(s, R.id.etMobile, st[0]);
			type(s, R.id.etCode, st[1]);
			type(s, R.id.etToMobile, st[2]);
			type(s, R.id.etJifen, st[3]);
			s.findViewById(R.id.tvReg).performClick();
			assertEquals(st[4], ShadowToast.getTextOfLatestToast());
		}
		// All fields now pass the local checks, but code "123456" was never requested, so the
		// server rejects it and no points move.
		type(s, R.id.etToMobile, user("").getString("Mobile"));
		type(s, R.id.etJifen, "10");
		s.findViewById(R.id.tvReg).performClick();
		TestEnv.waitFor("the server's refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("500", mainData(me.UserId, me.Token).getString("Jifen"));
	}

	@Test
	public void shareCoinsPageByPage() throws Exception {
		// Withdrawals need a card, and requestMoneyOut debits share coins at once. That is how the
		// history gets filled.
		String card = addCard(me, "1");
		for (int i = 1; i <= 24; i++)
			TestEnv.post("userAPI/requestMoneyOut", "UserId", me.UserId, "Token", me.Token, "CardId", card, "OutMoney", "" + i);
		FenxiangbiActivity a = open(R.id.llFenxiangbi, FenxiangbiActivity.class);
		ListView lv = list(a);
		// 1 + 2 + … + 24 = 300 is withdrawn, and 500 − 300 = 200.
		TestEnv.waitFor("balance and page 0", () -> text(a, R.id.tvFenxiangbi).equals("￥200") && rows(lv, R.id.tvJifen).size() == 10);
		// Scrolling on near the end asks for one page at a time.
		more(lv, R.id.tvJifen, a::getThread_flag);
		more(lv, R.id.tvJifen, a::getThread_flag);
		List<String> r = rows(lv, R.id.tvJifen);
		// Pages of 10, 10 and 5 rows make 25.
		assertEquals(25, r.size());
		for (int i = 0; i < 24; i++)
			assertEquals("-" + (24 - i), r.get(i));
		assertEquals("+500", r.get(24));
		// This screen formats times with 点 and 分, where the points page uses a colon.
		assertTrue(rows(lv, R.id.tvOrderTime).get(0).matches(".* 1[89]点\\d\\d分"));
	}

	@Test
	public void shareCoinsReloadOnReturn() throws Exception {
		String card = addCard(me, "1");
		for (int i = 1; i <= 9; i++)
			TestEnv.post("userAPI/requestMoneyOut", "UserId", me.UserId, "Token", me.Token, "CardId", card, "OutMoney", "" + i);
		ActivityController<FenxiangbiActivity> c = Robolectric.buildActivity(FenxiangbiActivity.class).setup();
		ListView lv = list(c.get());
		// A child count above 1 makes sure rows have actually been laid out before the count is
		// read.
		TestEnv.waitFor("page 0", () -> !c.get().getThread_flag() && lv.getChildCount() > 1 && rows(lv, R.id.tvJifen).size() == 10);
		// Back on the screen the list empties for its reload: a scroll before the reply is safe.
		c.pause().resume();
		// Scrolling to the end while the reload is pending would otherwise ask for a further page
		// against an empty list.
		TestEnv.scrollToEnd(lv);
		TestEnv.waitFor("page 0 again", () -> !c.get().getThread_flag() && rows(lv, R.id.tvJifen).size() == 10);
	}

	@Test
	public void withdrawToAnotherCard() throws Exception {
		String first = addCard(me, "1");
		addCard(me, "2");
		FenxiangbiActivity f = open(R.id.llFenxiangbi, FenxiangbiActivity.class);
		f.findViewById(R.id.ivTixian).performClick();
		TixianActivity t = TestEnv.next(TixianActivity.class);
		TestEnv.waitFor("the default card", () -> text(t, R.id.tv_bankName).equals("中国工商银行"));
		t.findViewById(R.id.rl_bank).performClick();
		// The picker is asked for with call_type 0 and the current default card's id, so it can
		// preselect that card.
		ShadowActivity.IntentForResult pick = lastForResult(t);
		assertEquals(0, pick.intent.getIntExtra("call_type", -1));
		assertEquals(Integer.parseInt(first), pick.intent.getIntExtra("bank_id", -1));
		BankCardActivity b = Robolectric.buildActivity(BankCardActivity.class, pick.intent).setup().get();
		ListView lv = b.findViewById(R.id.lvList);
		TestEnv.waitFor("cards", () -> lv.getChildCount() == 2);
		// Taps the second card. Its bank shows on the withdrawal screen once 确定 returns the pick.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		b.findViewById(R.id.tvTopRight).performClick();
		back(t, b);
		assertEquals("中国建设银行", text(t, R.id.tv_bankName));
		type(t, R.id.et_money, "120");
		t.findViewById(R.id.tvTopRight).performClick();
		TestEnv.dialog("申请提现成功");
		// 500 − 120 = 380 share coins remain.
		assertEquals("380", mainData(me.UserId, me.Token).getString("Fenxiangbi"));
		// ReasonType "4" selects this account's share-coin history. Its first entry is the newest,
		// the withdrawal just made.
		JSONObject last = TestEnv.post("userAPI/getNotification", "UserId", me.UserId, "Token", me.Token, "page", "0", "ReasonType", "4")
				.getJSONArray("list").getJSONObject(0);
		assertEquals("-120", last.getString("Fenxiangbi"));
	}

	@Test
	public void withdrawNeedsCardAndAmount() throws Exception {
		TixianActivity t = Robolectric.buildActivity(TixianActivity.class).setup().get();
		// With no cards, the add-card panel replaces the bank row and blocks withdrawal.
		TestEnv.waitFor("the add-card panel", () -> t.findViewById(R.id.llBlankCard).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, t.findViewById(R.id.rl_bank).getVisibility());
		t.findViewById(R.id.tvTopRight).performClick();
		assertEquals("请您先添加银行卡", ShadowToast.getTextOfLatestToast());
		t.findViewById(R.id.llBlankCard).performClick();
		// From here the card list opens with call_type 1, not 0 as in the picker.
		assertEquals(1, TestEnv.next(BankCardActivity.class).getIntent().getIntExtra("call_type", -1));

		addCard(me, "3");
		// A new activity is built so its first load sees the card just added.
		TixianActivity t2 = Robolectric.buildActivity(TixianActivity.class).setup().get();
		TestEnv.waitFor("the card", () -> t2.findViewById(R.id.rl_bank).getVisibility() == View.VISIBLE);
		t2.findViewById(R.id.tvTopRight).performClick();
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
		type(t2, R.id.et_money, "600");
		t2.findViewById(R.id.tvTopRight).performClick();
		// 600 exceeds the 500 balance, so the server refuses and the balance stays put.
		TestEnv.waitFor("the server's refusal", () -> "分享币不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("500", mainData(me.UserId, me.Token).getString("Fenxiangbi"));
	}

	@Test
	public void addCardThroughBankPicker() throws Exception {
		Activity wode = Robolectric.buildActivity(WodeMainActivity.class).setup().get();
		wode.findViewById(R.id.llBank).performClick();
		ActivityController<BankCardActivity> c = Robolectric.buildActivity(BankCardActivity.class,
				shadowOf(wode).getNextStartedActivity()).setup();
		BankCardActivity b = c.get();
		TestEnv.waitFor("the empty view", () -> b.findViewById(R.id.llEmpty).getVisibility() == View.VISIBLE);
		b.findViewById(R.id.tvTopRight).performClick();
		BankCardEditActivity e = TestEnv.next(BankCardEditActivity.class);
		// Saving with nothing chosen is refused before any other field is checked.
		e.findViewById(R.id.btSave).performClick();
		assertEquals("请选择银行！", ShadowToast.getTextOfLatestToast());
		e.findViewById(R.id.llBank).performClick();
		ShadowActivity.IntentForResult pick = lastForResult(e);
		BankCardActivity banks = Robolectric.buildActivity(BankCardActivity.class, pick.intent).setup().get();
		ListView lv = banks.findViewById(R.id.lvList);
		TestEnv.waitFor("banks from 81", () -> lv.getChildCount() > 2);
		// The list is opened for the bank choice and returns the tapped bank through 确定.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		banks.findViewById(R.id.tvTopRight).performClick();
		back(e, banks);
		assertEquals("中国农业银行", text(e, R.id.tvBankName));
		// The save checks name, card number and ID in this order. Each round clicks save, sees the
		// toast for the first empty field, then fills it; reordering these rows breaks the
		// expected toasts.
		String[][] fields = {{"" + R.id.etUserName, "李四", "请输入持卡人姓名！"}, {"" + R.id.etCardNum, "6228480011112222", "请输入银行卡号！"},
				{"" + R.id.etIDCard, "110101199001011234", "请输入身份证号！"}};
		for (String[] fd : fields) {
			e.findViewById(R.id.btSave).performClick();
			assertEquals(fd[2], ShadowToast.getTextOfLatestToast());
			type(e, Integer.parseInt(fd[0]), fd[1]);
		}
		e.findViewById(R.id.btSave).performClick();
		TestEnv.waitFor("保存成功！", e::isFinishing);

		// Resuming the card list reloads it, so the card saved in the editor shows up.
		c.pause().resume();
		ListView cards = b.findViewById(R.id.lvList);
		TestEnv.waitFor("the new card", () -> cards.getChildCount() == 1);
		// The row shows the last four digits of the number and 储蓄卡 for a card left at the editor's
		// default type.
		assertEquals("尾号2222 储蓄卡", ((TextView) cards.getChildAt(0).findViewById(R.id.tv_bankContent)).getText().toString());
		assertEquals(View.GONE, b.findViewById(R.id.llEmpty).getVisibility());

		// Tapping a card opens it in the editor, loaded from the server, for changes.
		cards.performItemClick(cards.getChildAt(0), 0, 0);
		BankCardEditActivity edit = TestEnv.next(BankCardEditActivity.class);
		TestEnv.waitFor("the card from 85", () -> text(edit, R.id.etUserName).equals("李四"));
		assertEquals("中国农业银行", text(edit, R.id.tvBankName));
		// Switching to credit and changing the number must both show in the row after reload:
		// 尾号3333 信用卡.
		edit.findViewById(R.id.rbCredit).performClick();
		type(edit, R.id.etCardNum, "6228480011113333");
		edit.findViewById(R.id.btSave).performClick();
		TestEnv.waitFor("保存成功！", edit::isFinishing);
		c.pause().resume();
		TestEnv.waitFor("the edited card", () -> cards.getChildCount() == 1
				&& ((TextView) cards.getChildAt(0).findViewById(R.id.tv_bankContent)).getText().toString().equals("尾号3333 信用卡"));
	}

	@Test
	public void longPressSetsDefaultOrDeletes() throws Exception {
		addCard(me, "1");
		String second = addCard(me, "2");
		// call_type 1 is the management mode that the 我的 tab and the withdrawal screen's add-card
		// panel open.
		Intent it = new Intent().putExtra("call_type", 1);
		BankCardActivity b = Robolectric.buildActivity(BankCardActivity.class, it).setup().get();
		ListView lv = b.findViewById(R.id.lvList);
		// "10" means two rows with the first card checked, which marks it as the default.
		TestEnv.waitFor("cards", () -> checks(lv).equals("10"));
		// Long-press starts the action sheet for result; choose answers it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
		choose(b, "默认银行卡");
		TestEnv.waitFor("the new default", () -> checks(lv).equals("01"));
		// The server must agree that the second card is now the default.
		assertEquals(second, TestEnv.post("userAPI/getDefaultBankCard", "UserId", me.UserId, "Token", me.Token)
				.getJSONObject("info").getString("Id"));
		// Deletes the first card. The remaining 中国建设银行 card keeps its check.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		choose(b, "删除");
		TestEnv.waitFor("one card left", () -> lv.getChildCount() == 1 && checks(lv).equals("1"));
		assertEquals("中国建设银行", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_bankName)).getText().toString());
	}

	@Test
	public void pickerKeepsOneCheckedCard() throws Exception {
		// With no cards, 确定 picks nothing and the picker stays.
		BankCardActivity none = Robolectric.buildActivity(BankCardActivity.class, new Intent().putExtra("call_type", 0)).setup().get();
		// In picker mode an empty list still has to finish loading before 确定 is tried.
		TestEnv.waitFor("the empty list", () -> !none.getThread_flag());
		none.findViewById(R.id.tvTopRight).performClick();
		assertFalse(none.isFinishing());

		String first = addCard(me, "1"), second = addCard(me, "2");
		// bank_id preselects the second card, so "01" is expected.
		Intent it = new Intent().putExtra("call_type", 0).putExtra("bank_id", Integer.parseInt(second));
		BankCardActivity b = Robolectric.buildActivity(BankCardActivity.class, it).setup().get();
		ListView lv = b.findViewById(R.id.lvList);
		TestEnv.waitFor("the preselected card", () -> checks(lv).equals("01"));
		b.findViewById(R.id.tvTopRight).performClick();
		// 确定 returns the checked card as the serializable extra bankCardItem.
		assertEquals(second, ((BankCardItem) shadowOf(b).getResultIntent().getSerializableExtra("bankCardItem")).Id);

		ActivityController<BankCardActivity> c2 = Robolectric.buildActivity(BankCardActivity.class, it).setup();
		BankCardActivity b2 = c2.get();
		ListView lv2 = b2.findViewById(R.id.lvList);
		TestEnv.waitFor("the preselected card", () -> checks(lv2).equals("01"));
		// Taps the first card, then reloads. The tapped choice must outlive the reload and stay
		// the only check.
		lv2.performItemClick(lv2.getChildAt(0), 0, 0);
		c2.pause().resume();
		TestEnv.waitFor("the list reloaded", () -> !b2.getThread_flag());
		TestEnv.waitFor("the tapped card alone", () -> checks(lv2).equals("10"));
		b2.findViewById(R.id.tvTopRight).performClick();
		assertEquals(first, ((BankCardItem) shadowOf(b2).getResultIntent().getSerializableExtra("bankCardItem")).Id);
	}

	// ------------------------------------------------------------------ helpers

	static void sendJifen(JSONObject from, String to, String n) throws Exception {
		// Asks for a code first, so that code() has one for this mobile when the transfer is
		// posted.
		TestEnv.post("userAPI/getPhoneCode", "Mobile", from.getString("Mobile"), "Type", "1");
		TestEnv.post("userAPI/sendJifen", "UserId", from.getString("UserId"), "Token", from.getString("Token"), "Mobile",
				from.getString("Mobile"), "Code", code(from.getString("Mobile")), "ToMobile", to, "Jifen", n);
	}

	/** "1" for each laid-out row whose check mark shows, else "0". */
	static String checks(ListView lv) {
		// Only laid-out rows count, so a long list yields fewer digits than it has cards.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++)
			sb.append(lv.getChildAt(i).findViewById(R.id.iv_check).getVisibility() == View.VISIBLE ? "1" : "0");
		return sb.toString();
	}

	/** Picks an entry in the ActionSheet2Activity the host started and hands its result back. */
	static void choose(Activity host, String title) throws Exception {
		// The sheet is never started for real. It is built from the queued request.
		ShadowActivity.IntentForResult req = lastForResult(host);
		ActionSheet2Activity sheet = Robolectric.buildActivity(ActionSheet2Activity.class, req.intent).setup().get();
		ViewGroup items = sheet.findViewById(R.id.contentLayout);
		// Every button whose text matches is clicked, so a duplicated title would fire twice.
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView bt = items.getChildAt(i).findViewById(R.id.btnSelect);
			if (bt.getText().toString().equals(title))
				bt.performClick();
		}
		// The result only exists once the sheet finishes, so back must wait for it.
		TestEnv.waitFor("the sheet to close", sheet::isFinishing);
		back(host, sheet);
	}

	/** The activity a started last (Robolectric hands them back newest first); older ones are dropped. */
	static ShadowActivity.IntentForResult lastForResult(Activity a) {
		// The first value read is the latest start; the following reads only empty the queue.
		ShadowActivity.IntentForResult last = shadowOf(a).getNextStartedActivityForResult();
		// The empty loop body is deliberate: each getNextStartedActivityForResult call removes one
		// entry until none remain.
		while (shadowOf(a).getNextStartedActivityForResult() != null)
			;
		return last;
	}
}
