/*
 * Lists, page by page, the entries returned by getRenmaiList below a header with the user's own
 * photo and name from myglobal. onCreate builds the header and calls initListView, which sends the
 * first request and attaches ItemAdapter to arrayFriendItems. HandlerCallBack appends each reply's
 * entries to that same array. page_no, isMore and the busy flag from BaseActivity are shared by
 * the scroll listener, the refresh listener and getData, so one request runs at a time. The
 * top-right button opens SendSMSActivity.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.UserItem;
import com.star.zhenhuisuan.user.ui.ClickEffectImageView;
import com.star.zhenhuisuan.user.ui.RoundedImageView;

import java.util.ArrayList;

public class FriendActivity extends BaseActivity implements View.OnClickListener {
    public static final int SEL_FAVOR = 0;// 收藏商家
    public static final int SEL_RENMAI = 1;// 人脉

    PullToRefreshListView lvList;
    ListView actualListView;
    ItemAdapter adapter = null;

    /**
     * Value sent as "page": 0 after a refresh, and incremented by the scroll listener before each
     * further load.
     */
    int page_no = 0;
    /**
     * Set from each reply, and true only when that reply brought 10 entries or more.
     */
    boolean isMore = true;

    public ArrayList<UserItem> arrayFriendItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favor);

        String title = "人脉";
        ClickEffectImageView ivTopRight = (ClickEffectImageView) findViewById(R.id.ivTopRight);
        ivTopRight.setImageResource(R.drawable.icon_renmai_add);
        ivTopRight.setVisibility(View.VISIBLE);
        ivTopRight.setOnClickListener(this);

        ((TextView) findViewById(R.id.tvTopTitle)).setText(title);
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        initView();
        initListView();
    }

    void initView() {
        RoundedImageView iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
        iv_photo.setVisibility(View.VISIBLE);
        iv_photo.setOval(true);
        // Shows the user's own photo as an oval, from the URL built by getAbsoluteUrl from
        // UserImage, using the shared optionsUser settings.
        ImageLoader.getInstance().displayImage(MyHttpConnection.getAbsoluteUrl(2, myglobal.user.UserImage), iv_photo, optionsUser);
        iv_photo.setOnClickListener(this);

        TextView tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(myglobal.user.UserName);
    }

    void initListView() {
        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
        lvList.setScrollingWhileRefreshingEnabled(true);
        actualListView = lvList.getRefreshableView();

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Uses the same trigger as a three-row margin: first visible 5 plus 4 visible plus
                // 3 gives 12, which exceeds 11 total rows, so a load starts. page_no advances only
                // when the busy flag is clear, so getData never returns early right after the
                // increment.
                if (totalItemCount > 0 && ((firstVisibleItem + visibleItemCount + 3) > totalItemCount) && isMore && !getThread_flag()) {
                    page_no++;
                    getData();
                }
            }
        });

        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull during a running request only closes the indicator; the request keeps
                // the busy flag.
                if (getThread_flag()) {
                    Utils.postRefreshComplete(lvList);
                } else {
                    // A refresh empties the list, tells the adapter and restarts at page 0 before
                    // requesting.
                    arrayFriendItems.clear();
                    adapter.notifyDataSetChanged();
                    page_no = 0;
                    getData();
                }
            }
        });

        // The first request is posted before the adapter exists, and HandlerCallBack checks
        // adapter for null. The adapter wraps this same arrayFriendItems, so entries added before
        // it is set still show once it is attached.
        getData();

        adapter = new ItemAdapter(mContext, arrayFriendItems);
        actualListView.setAdapter(adapter);
    }

    private void getData() {
        if (getThread_flag()) {
            return;
        }
        setThread_flag(true);

        MyHttpConnection con = new MyHttpConnection();
        RequestParams params = new RequestParams();
        params.put("UserId", myglobal.user.UserId);
        params.put("Token", myglobal.user.Token);
        params.put("page", String.valueOf(page_no));

        con.post(mContext, MyHttpConnection.getRenmaiList, params, httpHandler);
    }

    @Override
    public void HandlerCallBack(int type, JSONObject jsContentObj) {
        switch (type) {
            case MyHttpConnection.getRenmaiList:
                // Only the first page's reply updates the total in the header, from its "total"
                // field.
                if (page_no == 0) {
                    String startStr = "人脉数 ";
                    String total = jsContentObj.getString("total");
                    ((TextView) findViewById(R.id.tv_total)).setText(startStr + total + "人");
                }
                JSONArray jsonArray = jsContentObj.getJSONArray("list");
                // Each entry is appended without filtering, so a refresh relies on onRefresh
                // having cleared the array first.
                for (Object obj : jsonArray) {
                    UserItem item = new UserItem((JSONObject) obj);
                    arrayFriendItems.add(item);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // a page shorter than 10 entries is the last one
                if (jsonArray.size() < 10) {
                    isMore = false;
                } else
                    isMore = true;

                Utils.postRefreshComplete(lvList);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 顶部右侧"+"按钮
            case R.id.ivTopRight:
                startActivity(new Intent(mContext, SendSMSActivity.class));
                break;
            case R.id.ivTopBack:
                finish();
                break;
        }
    }

    public class ItemAdapter extends BaseAdapter {
        private ArrayList<UserItem> items;

        public ItemAdapter(Context context, ArrayList<UserItem> objects) {
            // Keeps the same list object as arrayFriendItems, so changes made to that field show
            // after notifyDataSetChanged.
            items = objects;
        }

        public int getCount() {
            return items.size();
        }

        public UserItem getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views are reused but no holder is kept, so each call looks up the photo, name
         * and mobile views again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView != null) {
                v = convertView;
            } else {
                v = vi.inflate(R.layout.list_item_user, null);
            }
            if (v != null && items.get(position) != null) {
                UserItem item = items.get(position);
                RoundedImageView iv_photo = (RoundedImageView) v.findViewById(R.id.iv_photo);
                ImageLoader.getInstance().displayImage(MyHttpConnection.getAbsoluteUrl(2, item.UserImage), iv_photo, optionsUser);
                TextView tv_userName = (TextView) v.findViewById(R.id.tv_Name);
                tv_userName.setText(item.UserName);
                TextView tv_content = (TextView) v.findViewById(R.id.tv_content);
                tv_content.setText(item.Mobile);
            }
            return v;
        }
    }

}
