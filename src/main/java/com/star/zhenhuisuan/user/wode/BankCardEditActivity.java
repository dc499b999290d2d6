/*
 * Edits one bank card. onCreate chooses add or edit mode from the intent, initView wires the form,
 * and in edit mode getData posts for the card; HandlerCallBack hands the reply to setData. Tapping
 * the bank row opens the picker for a result, which onActivityResult copies into BankId and
 * BankName. btSave runs saveCard, which checks the fields and posts them together with whatever
 * CardId onCreate left. A save reply toasts and closes the screen.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.BankCardItem;

/**
 * 添加/编辑银行卡
 * Without extras a new card is added. With call_type BANK_CARD_EDIT and "CardId" the card is
 * loaded through 85 and edited. The bank is picked in BankCardActivity's BANK_SEL mode; the card
 * is saved through 84.
 */
public class BankCardEditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the bank picker; onActivityResult acts only on a RESULT_OK reply that
	 * carries this code.
	 */
	private static final int SEL_BANK = 918;

	/**
	 * saveCard posts these strings as CardType, and setData compares a loaded card's CardType
	 * against them.
	 */
	public static final String CARD_TYPE_DEBIT = "储蓄卡";
	public static final String CARD_TYPE_CREDIT = "信用卡";

	int call_type = 0;
	String CardId = "";
	/**
	 * The picked bank's Id (a row of 81); "" until a bank is picked or loaded.
	 */
	String BankId = "";
	String BankName = "";

	TextView tvBankName;
	EditText etUserName, etCardNum, etIDCard;
	RadioGroup rgCardType;
	RadioButton rbDebit, rbCredit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_card_edit);

		// Any call_type other than BANK_CARD_EDIT leaves CardId "" and the screen in add mode,
		// including a missing extra, which reads as 0.
		call_type = getIntent().getIntExtra("call_type", 0);
		if (call_type == BankCardActivity.BANK_CARD_EDIT) {
			CardId = getIntent().getStringExtra("CardId");
			// Turning null into "" means the later checks and the posted CardId always get a
			// string.
			if (CardId == null)
				CardId = "";
		}
		// Must run after CardId is settled, because the title depends on it, and before getData,
		// whose reply fills the views looked up here.
		initView();

		if (Utils.isValid(CardId))
			getData();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText(Utils.isValid(CardId) ? "编辑银行卡" : "添加银行卡");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		tvBankName = (TextView) findViewById(R.id.tvBankName);
		etUserName = (EditText) findViewById(R.id.etUserName);
		etCardNum = (EditText) findViewById(R.id.etCardNum);
		etIDCard = (EditText) findViewById(R.id.etIDCard);
		rgCardType = (RadioGroup) findViewById(R.id.rgCardType);
		rbDebit = (RadioButton) findViewById(R.id.rbDebit);
		rbCredit = (RadioButton) findViewById(R.id.rbCredit);
		rbDebit.setChecked(true);

		findViewById(R.id.llBank).setOnClickListener(this);
		findViewById(R.id.btSave).setOnClickListener(this);
	}

	private void getData() {
		// Skipped while the thread flag is set; the flag is set just before the post, so a call
		// made while it is still on sends nothing.
		if (getThread_flag())
			return;
		setThread_flag(true);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("CardId", CardId);
		con.post(mContext, MyHttpConnection.getBankCardData, params, httpHandler);
	}

	private void setData(BankCardItem item) {
		// A loaded card names its bank in BankId, while a picker row carries it in Id (see
		// onActivityResult); null is stored as "".
		BankId = item.BankId == null ? "" : item.BankId;
		BankName = item.BankName == null ? "" : item.BankName;
		tvBankName.setText(BankName);
		etUserName.setText(item.UserName);
		etCardNum.setText(item.CardNum);
		etIDCard.setText(item.IDCard);
		// Any CardType other than the credit string, null included, shows as a debit card.
		if (CARD_TYPE_CREDIT.equals(item.CardType))
			rbCredit.setChecked(true);
		else
			rbDebit.setChecked(true);
	}

	/**
	 * Checks bank, name, card number and ID card in that order and shows only the first failure.
	 */
	private void saveCard() {
		if (getThread_flag())
			return;
		if (!Utils.isValid(BankId)) {
			shortToast("请选择银行！");
			return;
		}
		String UserName = etUserName.getText().toString().trim();
		if (UserName.length() < 1) {
			shortToast("请输入持卡人姓名！");
			return;
		}
		String CardNum = etCardNum.getText().toString().trim();
		if (CardNum.length() < 1) {
			shortToast("请输入银行卡号！");
			return;
		}
		String IDCard = etIDCard.getText().toString().trim();
		if (IDCard.length() < 1) {
			shortToast("请输入身份证号！");
			return;
		}
		// Read from the group, so anything but rbCredit checked, including no button checked,
		// posts the debit string.
		String CardType = rgCardType.getCheckedRadioButtonId() == R.id.rbCredit ? CARD_TYPE_CREDIT
				: CARD_TYPE_DEBIT;

		// Set only after every field check passes, so a failed check leaves the form usable for
		// another try.
		setThread_flag(true);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("UserId", myglobal.user.UserId);
		params.put("Token", myglobal.user.Token);
		params.put("CardId", CardId);		// "" = 新卡
		params.put("BankId", BankId);
		params.put("CardNum", CardNum);
		params.put("UserName", UserName);
		params.put("IDCard", IDCard);
		params.put("CardType", CardType);
		con.post(mContext, MyHttpConnection.saveBankCard, params, httpHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.llBank: {
			// 选择银行
			Intent it = new Intent(mContext, BankCardActivity.class);
			it.putExtra("call_type", BankCardActivity.BANK_SEL);
			// The current bank goes to the picker as an int under bank_id, converted from the
			// string BankId by Utils.getIntFromString.
			it.putExtra("bank_id", Utils.getIntFromString(BankId));
			startActivityForResult(it, SEL_BANK);
			break;
		}
		case R.id.btSave:
			saveCard();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request code or a missing intent leaves the chosen bank
		// unchanged.
		if (resultCode == RESULT_OK && requestCode == SEL_BANK && data != null) {
			// A bank row from 81: its Id is the bank's id.
			BankCardItem item = (BankCardItem) data.getSerializableExtra("bankCardItem");
			if (item != null) {
				BankId = item.Id == null ? "" : item.Id;
				BankName = item.BankName == null ? "" : item.BankName;
				tvBankName.setText(BankName);
			}
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getBankCardData:
			setData(new BankCardItem(jsContentObj.getJSONObject("info")));
			break;
		case MyHttpConnection.saveBankCard:
			shortToast("保存成功！");
			// Finishes without calling setResult.
			finish();
			break;
		}
	}
}
