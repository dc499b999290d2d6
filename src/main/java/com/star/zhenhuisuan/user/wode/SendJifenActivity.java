/*
 * Transfers points from the signed-in user to another phone number after an SMS code check.
 * getCode validates the user's own number and requests a code with getPhoneCode. When that reply
 * arrives, HandlerCallBack starts a 120-second countdown on tvGetCode, driven by countHandler, and
 * getCode refuses further requests while leftTime is above zero. setRegInfo checks the own number,
 * the code, the recipient number and a positive amount, then posts sendJifen. A success reply
 * opens a dialog whose button is handled in onClick and closes the page.
 */
package com.star.zhenhuisuan.user.wode;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.dlg.BaseDialog;

/**
 * 单独页面
 * 积分转赠
 */
public class SendJifenActivity extends BaseActivity implements View.OnClickListener {

    EditText etToMobile, etMobile, etCode, etJifen;
    TextView tvGetCode;

    /**
     * timeLimit is the countdown length in seconds; leftTime is the value the pending tick will
     * show, and it stays above zero while a countdown runs, which is what blocks getCode.
     */
    int timeLimit = 120, leftTime = 0; // 验证码时间限制
    Handler countHandler = new Handler(); // runs the countdown's ticks
    /**
     * Built afresh for each successful transfer and dismissed through the btn_confirm_ok case in
     * onClick.
     */
    private BaseDialog dlgBox;
    private Boolean dlgShowFlg = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_jifen);
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("积分转赠");
        findViewById(R.id.ivTopBack).setOnClickListener(this);

        //赋值
        etMobile = (EditText) findViewById(R.id.etMobile);
        etCode = (EditText) findViewById(R.id.etCode);
        etToMobile = (EditText) findViewById(R.id.etToMobile);
        tvGetCode = (TextView) findViewById(R.id.tvGetCode);
        etJifen = (EditText) findViewById(R.id.etJifen);
        findViewById(R.id.tvGetCode).setOnClickListener(this);
        findViewById(R.id.tvReg).setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvGetCode:
                getCode();
                break;
            case R.id.tvReg:
                setRegInfo();
                break;
            case R.id.btn_confirm_ok:  //转让成功对话框的返回按钮
                dlgShowFlg = false;
                dlgBox.dismiss();
                finish();
                break;
            case R.id.ivTopBack:
                finish();
                break;
        }
    }

    private void getCode() {
        // Blocked while a request is out or the previous code's countdown has not reached zero, so
        // a second code cannot be asked for within 120 seconds.
        if (getThread_flag() || leftTime > 0)
            return;
        String strMobile = etMobile.getText().toString().trim();
        // Empty input and a number the helper rejects get different messages; nothing is sent in
        // either case.
        if (strMobile.length() < 1) {
            shortToast("请输入手机号！");
        } else if (Utils.isMobileNO(strMobile) == false) {
            shortToast("输入的手机号不正确！");
        } else {
            setThread_flag(true);
            showWaitingView();
            MyHttpConnection con = new MyHttpConnection();  //请求发送验证码
            RequestParams params = new RequestParams();
            params.put("Mobile", strMobile);
            params.put("Type", 1);
            con.post(this, MyHttpConnection.getPhoneCode,
                    params, httpHandler);
        }
    }
    //获取验证码成功后开始倒计时
    private void countTime(int time) {
        // Each call shows time and schedules the next call one second later with time - 1:
        // countTime(120) shows 120, then 119, down to 1, and the call with 0 restores the label
        // and schedules nothing, so a full run takes 120 ticks.
        if (time < 1)
            tvGetCode.setText("获取验证码");
        else {
            tvGetCode.setText(Integer.toString(time));
            leftTime = time - 1;
            countHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    countTime(leftTime);
                }
            }, 1000);
        }
    }

    private void setRegInfo() {
        // Checks run in order: own number, code, recipient number, amount. The first failure shows
        // its message and stops; only when all pass is the flag set and the request sent.
        if (getThread_flag())
            return;
        String strMobile = etMobile.getText().toString().trim();
        if (strMobile.length() < 1) {
            shortToast("请输入手机号！");
        } else if (Utils.isMobileNO(strMobile) == false) {
            shortToast("输入的手机号不正确！");
        } else {
            String strCode = etCode.getText().toString().trim();
            if (strCode.length() < 1) {
                shortToast("请输入验证码");
            } else {
                String ToMobile = etToMobile.getText().toString().trim();
                   if(ToMobile.length()<1){
                    shortToast("请填写对方手机号");
                }else if(Utils.isMobileNO(ToMobile)==false){
                    shortToast("填写的对方手机号不正确！");
                }else {
                    String Jifen = etJifen.getText().toString().trim();
                    // The amount must parse to more than zero, so 0, negatives and whatever the
                    // helper yields for unreadable text are rejected; the trimmed text, not the
                    // parsed float, is what goes to the server.
                    if (Utils.getFloatFromString(Jifen) <= 0.0f) {
                        shortToast("请填写转账积分");
                    } else {
                        showWaitingView();
                        // The flag is set only after all checks pass, so a rejected form does not
                        // block a later attempt.
                        setThread_flag(true);
                        MyHttpConnection con = new MyHttpConnection();
                        RequestParams params = new RequestParams();
                        params.put("UserId", myglobal.user.UserId);
                        params.put("Token", myglobal.user.Token);
                        params.put("Mobile", strMobile); //自己的手机号
                        params.put("Code", strCode);  //验证码
                        params.put("ToMobile", ToMobile);  //另一个人的手机号
                        params.put("Jifen", Jifen);   //积分
                        con.post(this, MyHttpConnection.sendJifen,  //通过接口把用户的手机号、验证码、对方手机号、积分传递给服务器
                                params, httpHandler);
                    }
                }
            }
        }
    }

    @Override
    public void HandlerCallBack(int type, JSONObject jsContentObj) {
        switch (type) {
            case MyHttpConnection.sendJifen: {
                String msg = "感谢你的支持!\n我们一定会做的更好的";
                // This activity is passed as the dialog's listener, and the dialog's
                // btn_confirm_ok click lands in onClick, which dismisses it and finishes the page.
                dlgBox = new BaseDialog(this, R.style.Theme_Transparent, "dlgConfirmOk", "积分转让成功", msg, "返回", this);
                dlgBox.show();
                break;
            }
            case MyHttpConnection.getPhoneCode:
                // A new code restarts the countdown: a tick still pending from the last one is
                // dropped, so only one chain runs.
                countHandler.removeCallbacksAndMessages(null);
                countTime(timeLimit);
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Drops the pending tick so the countdown does not outlive the page.
        countHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
