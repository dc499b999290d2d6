/*
 * Loads one shop's details for the id passed in the SHOP_IDX extra and shows them in a read-only
 * form. initView binds the views, hides the scroll view, reads the shop kind list and posts
 * getSupplierDetail with the user id and token. The reply arrives in HandlerCallBack, which copies
 * the suppInfo and evalInfo fields into string fields and calls setData. setData swaps the kind
 * code for its name and only then makes the form visible.
 */
package com.star.zhenhuisuan.user.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.ShopKindInfo;

import java.util.ArrayList;

public class RuzhuShopInfoActivity extends BaseActivity implements View.OnClickListener {

    ScrollView svMain;
    TextView etAccount, etSuppName, tvAddrDetail,
            etRenjun, etRemark, etMobile, etPhone, etLianxiren, tvYongjin, tvShopKind;
    /**
     * Each holds text copied from the reply; fastjson's getString gives null for a missing key,
     * and setText shows null as empty text.
     */
    String shopIdx, SuppId, Account, ShopImage, SuppName, AddrDetail, CityId, Renjun, Remark, Yongjin, Mobile, ShopKind, Lianxiren, Phone, IsFavor,
    average, cnt, highEval, midEval, lowEval, EvalMark;
    /**
     * Loaded in initView before the request goes out, so setData can map the kind code when the
     * reply arrives.
     */
    private ArrayList<ShopKindInfo> arrKindList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruzhu_shop_info);

        // getStringExtra returns the value only if the list page put it as a String; otherwise
        // shopIdx is null.
        shopIdx = getIntent().getStringExtra("SHOP_IDX");
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("入驻商家详情");
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        svMain = (ScrollView) findViewById(R.id.svMain);
        etAccount = (TextView) findViewById(R.id.etAccount);
        etSuppName = (TextView) findViewById(R.id.etSuppName);
        tvAddrDetail = (TextView) findViewById(R.id.tvAddrDetail);
        etRenjun = (TextView) findViewById(R.id.etRenjun);
        etRemark = (TextView) findViewById(R.id.etRemark);
        tvYongjin = (TextView) findViewById(R.id.tvYongjin);
        tvShopKind = (TextView) findViewById(R.id.tvShopKind);
        etLianxiren = (TextView) findViewById(R.id.etLianxiren);
        etMobile = (TextView) findViewById(R.id.etMobile);
        etPhone = (TextView) findViewById(R.id.etPhone);
        // Kept hidden until setData fills it, so the user does not see the empty form while the
        // request runs.
        svMain.setVisibility(View.INVISIBLE);

        arrKindList.addAll(Utils.getShopKindList(this));

        showWaitingView();
        MyHttpConnection con = new MyHttpConnection();
        RequestParams params = new RequestParams();
        // shopIdx selects the shop; the user id and token go with it, as on the list page.
        params.put("SuppId", shopIdx);
        params.put("UserId", myglobal.user.UserId);
        params.put("Token", myglobal.user.Token);
        // The request code must match the case in HandlerCallBack.
        con.post(mContext, MyHttpConnection.getSupplierDetail, params,
                httpHandler);
    }

    private void setData() {
        // 把分类编号换成分类名称
        for (int i = 0; i < arrKindList.size(); i++) {
            // Compares the code from the reply with each kind's ShopKind and stops at the first
            // match; if none matches, the raw code stays and is what tvShopKind shows.
            if (ShopKind.equals(arrKindList.get(i).ShopKind)) {
                ShopKind = arrKindList.get(i).ShopKindName;
                break;
            }
        }
        etAccount.setText(Account);
        etSuppName.setText(SuppName);
        tvAddrDetail.setText(AddrDetail);
        etRenjun.setText(Renjun);
        etRemark.setText(Remark);
        tvYongjin.setText(Yongjin);
        tvShopKind.setText(ShopKind);
        etLianxiren.setText(Lianxiren);
        etMobile.setText(Mobile);
        etPhone.setText(Phone);
        // Shown only now, after every field has been set.
        svMain.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void HandlerCallBack(int type, JSONObject jsContentObj) {
        switch (type) {
            case MyHttpConnection.getSupplierDetail: {
                // The shop fields come from the suppInfo object; jsObj is then reused for evalInfo
                // below, so each block must finish reading before the reassignment.
                JSONObject jsObj = jsContentObj.getJSONObject("suppInfo");
                Account = jsObj.getString("Account");
                ShopImage = jsObj.getString("ShopImage");
                SuppName = jsObj.getString("SuppName");
                EvalMark = jsObj.getString("EvalMark");
                Renjun = jsObj.getString("Renjun");
                Yongjin = jsObj.getString("Yongjin");
                AddrDetail = jsObj.getString("AddrDetail");
                CityId = jsObj.getString("CityId");

                Mobile = jsObj.getString("Mobile");
                SuppId = jsObj.getString("SuppId");
                ShopKind = jsObj.getString("ShopKind");
                Remark = jsObj.getString("Remark");
                Lianxiren = jsObj.getString("Lianxiren");
                IsFavor = jsObj.getString("IsFavor");
                Phone = jsObj.getString("Phone");
                jsObj = jsContentObj.getJSONObject("evalInfo");
                average = jsObj.getString("average");
                cnt = jsObj.getString("cnt");
                highEval = jsObj.getString("highEval");
                midEval = jsObj.getString("midEval");
                lowEval = jsObj.getString("lowEval");
                // setData runs inside the reply handler, after both objects have been read.
                setData();
                break;
            }
        }
    }

}
