/*
 * Shows a pull-to-refresh list of the shops tied to the signed-in user, loaded page by page
 * through the getMySupplierList request. RefreshData starts again from page 0, and GetMoreData
 * asks for the next page when the list nears its end. Both send the user id and token, and the
 * reply arrives in HandlerCallBack, which appends to arrItems, the one list the adapter reads.
 * Both loaders check the thread flag from BaseActivity and set it before posting, so no new
 * request is sent while it is set. Tapping a row opens RuzhuShopInfoActivity with that shop's
 * SuppId.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.ShopInfo;

import java.util.ArrayList;

public class RuzhuShangjiaActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout llEmpty; //列表中没有商家时显示这个
    PullToRefreshListView lvList; //要刷新状态的列表
    ListView actualListView;

    /**
     * Zero-based: RefreshData resets it to 0 and GetMoreData raises it before each request, so the
     * third request asks for page 2.
     */
    int pageNum = 0; //加载到第几页了
    /**
     * Cleared in HandlerCallBack when a reply holds fewer than 10 entries; while false, the scroll
     * listener and GetMoreData send nothing.
     */
    boolean isMore = true; //是否还有更多数据

    ShopListAdapter adapter = null;
    /**
     * Shared by the adapter, the item click handler and the reply handler; indices into it match
     * adapter positions.
     */
    ArrayList<ShopInfo> arrItems = new ArrayList<ShopInfo>(); // 存放加载的数据

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruzhu_shangjia);

        initView();
    }

    private void initView() {

        ((TextView) findViewById(R.id.tvTopTitle)).setText("入驻商家列表");
        findViewById(R.id.ivTopBack).setOnClickListener(this);  //返回上级触发的事件
        ((ImageView) findViewById(R.id.ivTopRight)).setImageResource(R.drawable.plus);
        findViewById(R.id.ivTopRight).setOnClickListener(this);
        findViewById(R.id.ivTopRight).setVisibility(View.VISIBLE);

        llEmpty = (LinearLayout)findViewById(R.id.llEmpty);
        ((TextView)findViewById(R.id.tvEmpty)).setText("暂无此类商家，去瞧瞧别的吧");
        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        // Lets the user keep scrolling during a refresh; the scroll listener still sends no page
        // request while the thread flag is set.
        lvList.setScrollingWhileRefreshingEnabled(true);

        initListViewListener();
    }

    void initListViewListener() {
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // If a request is already out, the pull gesture is ended at once instead of
                // starting a second load.
                if (getThread_flag())
                    Utils.postRefreshComplete(lvList);
                else
                    RefreshData();
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // 如果滚动到底部，且还存在数据
                if (totalItemCount > 0
                        && ((firstVisibleItem + visibleItemCount + 3) > totalItemCount)
                        && isMore && !getThread_flag()) {
                    // Fires when fewer than three rows remain below the view: with first 5,
                    // visible 8 and total 15, 5+8+3=16 > 15, so the next page is requested;
                    // totalItemCount > 0 keeps an empty list from paging.
                    GetMoreData();
                }

            }
        });



        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // 列表头占一个位置
                int i = pos - 1;
                // pos 1 maps to arrItems index 0; the bounds check ignores the header itself and
                // any position past the data.
                if (i >= 0 && i < arrItems.size()) {
                    Intent it = new Intent(mContext, RuzhuShopInfoActivity.class);
                    // The detail page reads this with getStringExtra under the same key, so the
                    // key and the value's type must stay matched.
                    it.putExtra("SHOP_IDX", arrItems.get(i).SuppId);
                    startActivity(it);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads only when nothing is held yet, so coming back from the detail page keeps the
        // already loaded list instead of reloading it.
        if (arrItems == null || arrItems.size() < 1) {
            arrItems = new ArrayList<ShopInfo>();
            RefreshData();
        }
    }

    private void RefreshData() {
        // Returns while a request is outstanding; the flag is set before posting, so a second pull
        // or scroll load is refused.
        if (getThread_flag())
            return;
        setThread_flag(true);

        pageNum = 0;
        // The old rows are cleared and the adapter notified before the request, so stale entries
        // are not shown while page 0 is fetched.
        arrItems.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        MyHttpConnection con = new MyHttpConnection();
        RequestParams params = new RequestParams();
        params.put("UserId", myglobal.user.UserId);
        params.put("Token", myglobal.user.Token);
        params.put("page", pageNum);
        // The request code here must match the case in HandlerCallBack that receives the reply.
        con.post(mContext, MyHttpConnection.getMySupplierList, params,
                httpHandler);
        if (pageNum==0) {
           showWaitingView();
        }
    }
    private void GetMoreData() {
        // Stops when a request is in flight or the last page came back short.
        if (getThread_flag() || isMore==false)
            return;
        setThread_flag(true);

        // The page number is raised before sending, so page 0 from RefreshData is followed by 1, 2
        // and so on.
        pageNum++;
        MyHttpConnection con = new MyHttpConnection();
        RequestParams params = new RequestParams();
        params.put("UserId", myglobal.user.UserId);
        params.put("Token", myglobal.user.Token);
        params.put("page", pageNum);
        con.post(mContext, MyHttpConnection.getMySupplierList, params,
                httpHandler);
    }

    @Override
    public void HandlerCallBack(int type, JSONObject jsContentObj) {
        switch (type) {
            case MyHttpConnection.getMySupplierList: {
                // Entries are appended, not replaced, so a refresh relies on RefreshData having
                // cleared arrItems first; entries whose ShopInfo reports isOk false are dropped.
                JSONArray jsArr = jsContentObj.getJSONArray("list");
                for (int i = 0; i < jsArr.size(); i++) {
                    ShopInfo tmp = new ShopInfo((JSONObject) jsArr.get(i));
                    if (tmp.isOk)
                        arrItems.add(tmp);
                }
                // A full page is taken to be 10 entries: a reply of 7 sets isMore false and stops
                // paging, while 10 leaves it true even if the next page is empty. The count uses
                // the raw reply, not the entries kept after the isOk filter.
                isMore=jsArr.size()>=10;
                setAdapter();
                // Ends the pull-to-refresh animation for both refresh and more-data replies.
                Utils.postRefreshComplete(lvList);
                // The empty notice is shown only when the first page comes back with no entries;
                // any later page hides it.
                if ((pageNum==0)&&(jsArr.size()==0)) {
                    llEmpty.setVisibility(View.VISIBLE);
                }else {
                    llEmpty.setVisibility(View.GONE);
                }
                break;
            }
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivTopBack:
                finish();//点击返回，结束页面返回上级
                break;
            case R.id.ivTopRight:
                // Opens the shop-creation page and finishes this one, so this list is not left on
                // the back stack behind it.
                Intent it=new Intent(mContext,MakeShopActivity.class);
                startActivity(it);
                finish();
                break;
        }
    }

    private void setAdapter() {
        // The adapter is created once, on the first reply; later replies only notify it, because
        // it reads arrItems directly.
        if (adapter == null) {
            adapter = new ShopListAdapter();
            actualListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Reads arrItems directly, so every change to that list must be followed by
     * notifyDataSetChanged, as RefreshData and setAdapter do.
     */
    private class ShopListAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public ShopListAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows carry their ViewHolder in the tag, so the child lookups run only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.list_item_shop_by_me, null);

                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView
                        .findViewById(R.id.ivImage);
                holder.llDai = (LinearLayout)convertView.findViewById(R.id.llDai);  //待审核
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.llYiDai = (LinearLayout)convertView.findViewById(R.id.llYiDai); //已审核
                holder.tvPirce = (TextView) convertView.findViewById(R.id.tvPirce);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ShopInfo info = arrItems.get(position);

            // The crop size is 140 by 100 scaled by what the helper returns for 1 dip; if it
            // returns 3, the request asks for 420 by 300.
            showImageByLoader(MyHttpConnection.getCropeImgUrl(info.ShopImage, 140 * Utils.convertDipToPixels(mContext, 1), 100 * Utils
                    .convertDipToPixels(mContext, 1)), holder.ivImage, options, 1);

            holder.tvName.setText(info.Lianxiren + "(" + info.SuppName + ")");
            holder.tvPirce.setText("人均 "+"￥" +info.Renjun + "元");
            // Only the value "1" shows the reviewed block; any other value, including null, shows
            // the pending one. Both visibilities are set every time because a recycled row may
            // still show the other state.
            if ("1".equals(info.isShenhe)) {
                holder.llDai.setVisibility(View.GONE);
                holder.llYiDai.setVisibility(View.VISIBLE);
            } else {
                holder.llDai.setVisibility(View.VISIBLE);
                holder.llYiDai.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    class ViewHolder {
        ImageView ivImage;
        LinearLayout llDai;
        TextView tvName, tvPirce;
        LinearLayout llYiDai;
    }

}
