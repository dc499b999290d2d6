/*
 * Shows the user's withdrawal request screen. On resume, while no card has been chosen, it asks
 * the server for the default bank card and shows either that card or an add-card row. The user can
 * pick another card through BankCardActivity (request code 916) or open card management.
 * Submitting checks for a card id and a positive amount, then posts requestMoneyOut; a success
 * reply opens a dialog whose confirm button closes the screen. CardId is the shared state:
 * getData's trigger, the submit check and the picker read it, while setData and onActivityResult
 * write it.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.BankCardItem;
import com.star.zhenhuisuan.user.dlg.BaseDialog;
import com.star.zhenhuisuan.user.ui.RoundedImageView;

public class TixianActivity extends BaseActivity implements View.OnClickListener {
	private Boolean dlgShowFlg = false;
	/**
	 * Created only when the requestMoneyOut reply arrives, so it is non-null by the time its
	 * confirm button is clicked.
	 */
	private BaseDialog dlgBox;//自定义AleartDiolag
	
	private RoundedImageView iv_bank;
	private TextView tv_bankName,tv_bankContent;
	private LinearLayout llBlankCard;
	private RelativeLayout rl_bank;
	private EditText et_money;
	private int bankId = 0;
	/**
	 * Id of the chosen card; it stays empty until a card is loaded or picked, and submit refuses
	 * to post while Utils.isValid rejects it.
	 */
	private String CardId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tixian);
		initView();
	}
	/**
	 * 控件初始化
	 * */
	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("申请提现");// 设置标题
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		TextView btnOption = (TextView) findViewById(R.id.tvTopRight);
		btnOption.setVisibility(View.VISIBLE);
		btnOption.setText("提交");
		btnOption.setOnClickListener(this);
		
		findViewById(R.id.rl_bank).setOnClickListener(this);
		
		iv_bank = (RoundedImageView)  findViewById(R.id.iv_bank);
		tv_bankName = (TextView)  findViewById(R.id.tv_bankName);
		tv_bankContent = (TextView)  findViewById(R.id.tv_bankContent);
		et_money = (EditText)  findViewById(R.id.et_money);
		
		rl_bank = (RelativeLayout)findViewById(R.id.rl_bank);
		llBlankCard = (LinearLayout)findViewById(R.id.llBlankCard);
		llBlankCard.setOnClickListener(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Android delivers onActivityResult before onResume, so a card picked with request 916 has
		// already set CardId here and is not overwritten by the default card. Coming back from
		// card management with no card still chosen fetches again.
		if(!Utils.isValid(CardId)){
			getData();
		}
	}
	
	/**
	 * 设置数据
	 * */
	private void setData(BankCardItem beanitem) {
		// Null is passed from HandlerDone for the default-card request and switches to the
		// add-card row. In both cases the outer ll_all container is made visible only once the
		// server has answered.
		if (beanitem != null) {
			ImageLoader.getInstance().displayImage(MyHttpConnection.getAbsoluteUrl(2, beanitem.BankImage), iv_bank, options);
			tv_bankName.setText(beanitem.BankName);
			tv_bankContent.setText("尾号"+ Utils.getWeihao(beanitem.CardNum)+" "+beanitem.CardType);
			bankId = Utils.getIntFromString(beanitem.BankId);
			CardId = beanitem.Id;
			
			llBlankCard.setVisibility(View.GONE);
			rl_bank.setVisibility(View.VISIBLE);
		}else{
			llBlankCard.setVisibility(View.VISIBLE);
			rl_bank.setVisibility(View.GONE);
		}
		findViewById(R.id.ll_all).setVisibility(View.VISIBLE);
	}
	/**
	 * 请求服务器信息
	 * */
	private void getData() {
		// Posts only when getThread_flag() is false, and sets the flag before posting so a second
		// call made meanwhile sends nothing.
		if (!this.getThread_flag()) {
			this.setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			con.post(mContext, MyHttpConnection.getDefaultBankCard, params, httpHandler);
		}
	}
	@Override
	public void HandlerCallBack(int msgId, JSONObject jsContentObj) {
		if(msgId == MyHttpConnection.getDefaultBankCard){
			// The card fields are read from the reply's nested "info" object.
			BankCardItem beanitem = new BankCardItem(jsContentObj
				.getJSONObject("info"));
			setData(beanitem);
		}else if(msgId == MyHttpConnection.requestMoneyOut){
			// 申请成功提示
			String summary = "感谢你的支持\n我们一定会做的更好";
			dlgBox = new BaseDialog(this, R.style.Theme_Transparent,
					"dlgConfirmOk", "申请提现成功", summary, "返回首页", this);
			// 显示自定提示框
			dlgBox.show();
		}
	}
	@Override
	public void HandlerDone(int msgId, int resultCode, String msgInfo) {
		if(msgId == MyHttpConnection.getDefaultBankCard){
			// For the default-card request this callback takes the no-card layout.
			setData(null);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.rl_bank:{
			Intent it = new Intent(mContext,BankCardActivity.class);
			it.putExtra("call_type", BankCardActivity.BANK_CARD_SEL);
			// The current CardId goes as an int under "bank_id"; the chosen card returns through
			// onActivityResult with the same code 916.
			it.putExtra("bank_id", Utils.getIntFromString(CardId));
			startActivityForResult(it, 916);
			break;
		}
		case R.id.llBlankCard:{
			// 跳到银行卡管理页面
			Intent it = new Intent(mContext,BankCardActivity.class);
			it.putExtra("call_type", BankCardActivity.BANK_CARD_EDIT);
			startActivity(it);
			break;
		}
		
		// Confirm button of the success dialog built for the requestMoneyOut reply; it closes this screen.
		case R.id.btn_confirm_ok:
			dlgShowFlg = false;
			dlgBox.dismiss();
			finish();
			break;
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvTopRight:
			if(!Utils.isValid(CardId)){
				shortToast("请您先添加银行卡");
				break;
			}
			// An amount of 0 or less, for example "0" or "-5", is rejected by the check below
			// before any request is built.
			Double money = Utils.getDoubleFromString(et_money.getText().toString().trim());
			if(money <=0){
				shortToast("请输入金额");
				break;
			}
			// Same guard as getData; while a request is pending, pressing submit again sends
			// nothing.
			if(!this.getThread_flag()){
				this.setThread_flag(true);
				this.showWaitingView();
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("UserId", myglobal.user.UserId);
				params.put("Token", myglobal.user.Token);
				params.put("CardId", CardId);
				params.put("OutMoney", money);
				con.post(mContext, MyHttpConnection.requestMoneyOut, params, httpHandler);
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Unlike setData, this only refreshes the card views and CardId; it does not switch
			// the visibility of the card and add-card rows.
			if(requestCode == 916){
				BankCardItem beanitem = (BankCardItem)data.getSerializableExtra("bankCardItem");
				if(beanitem != null){
					// 设置数据
					ImageLoader.getInstance().displayImage(MyHttpConnection.getAbsoluteUrl(2, beanitem.BankImage), iv_bank, options);
					tv_bankName.setText(beanitem.BankName);
					tv_bankContent.setText("尾号"+ Utils.getWeihao(beanitem.CardNum)+" "+beanitem.CardType);
					bankId = Utils.getIntFromString(beanitem.BankId);
					CardId = beanitem.Id;
					
				}else{
					// Shown when the picker returns RESULT_OK without a "bankCardItem" extra.
					shortToast("数据错误！");
				}
				
			}
		}
	}

	
}
