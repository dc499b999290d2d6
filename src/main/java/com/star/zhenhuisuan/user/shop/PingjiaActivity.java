/*
 * Shows a shop's customer reviews as a paged, pull-to-refresh list, filtered by one of four rating
 * tabs. Picking a tab, pulling to refresh or scrolling near the end resets or advances page_no and
 * calls getData. getData posts one request at a time, guarded by the thread flag inherited from
 * BaseActivity. HandlerCallBack then appends the reply to arrayPingjiaItems, which ItemAdapter
 * renders. Tapping a review photo opens the full photo set in ImageViewActivity.
 */
package com.star.zhenhuisuan.user.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.star.zhenhuisuan.user.common.ImageViewActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.EvalInfo;
import com.star.zhenhuisuan.user.data.ShopInfo;
import com.star.zhenhuisuan.user.ui.RoundedImageView;

import java.util.ArrayList;

public class PingjiaActivity extends BaseActivity implements View.OnClickListener {
	String SuppId;
	PullToRefreshListView lvList;
	ListView actualListView;
	private TextView tv_satisfaction_great, tv_satisfaction_normal, tv_satisfaction_no, tv_satisfaction_photo;
	/**
	 * Current tab's SearchType. It is sent to the server as-is and starts on the first tab.
	 */
	private String type = "highEval";

	ItemAdapter adapter = null;
	/**
	 * Zero-based page sent with each request. Page 0 also means the tab counts in the header are
	 * refreshed.
	 */
	int page_no = 0;
	/**
	 * SearchType and page of the request in flight. A tab picked while it runs sends nothing, so a
	 * reply that no longer matches is dropped and the page now wanted is asked for.
	 */
	String reqFor = "";
	/**
	 * Cleared when a reply brings fewer than 10 items. This stops scroll paging until a full page
	 * arrives again.
	 */
	boolean isMore = true;
	/**
	 * All reviews loaded so far for the current tab, across pages. Both the adapter and the paging
	 * code read it.
	 */
	public ArrayList<EvalInfo> arrayPingjiaItems = new ArrayList<EvalInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pingjia);

		// Shop id sent as SuppId in every request; taken from the launching intent's SHOP_IDX
		// extra.
		SuppId = getIntent().getStringExtra("SHOP_IDX");

		initView();
		initListView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("评价");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		tv_satisfaction_great = (TextView) findViewById(R.id.tv_satisfaction_great);
		tv_satisfaction_great.setOnClickListener(this);
		tv_satisfaction_normal = (TextView) findViewById(R.id.tv_satisfaction_normal);
		tv_satisfaction_normal.setOnClickListener(this);
		tv_satisfaction_no = (TextView) findViewById(R.id.tv_satisfaction_no);
		tv_satisfaction_no.setOnClickListener(this);
		tv_satisfaction_photo = (TextView) findViewById(R.id.tv_satisfaction_photo);
		tv_satisfaction_photo.setOnClickListener(this);
	}

	private void initListView() {
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		lvList.setScrollingWhileRefreshingEnabled(true);
		actualListView = lvList.getRefreshableView();

		// Load the next page when the list is scrolled close to its end
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the visible rows reach within three of the end and no request is
				// running. For example, 20 rows with 8 visible from row 10 gives 10 + 8 + 3 = 21 >
				// 20, so page 1 is requested. The totalItemCount check keeps an empty list from
				// paging.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount + 3 > totalItemCount && isMore && !getThread_flag()) {
					page_no++;
					getData();
				}
			}
		});

		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// With a request in flight, the pull only stops the spinner and clears the flag;
				// nothing is reloaded.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
					setThread_flag(false);
				} else {
					// Clears the rows and restarts at page 0, so the first reply also refreshes
					// the tab counts.
					arrayPingjiaItems.clear();
					adapter.notifyDataSetChanged();
					page_no = 0;
					getData();
				}
			}
		});

		// Selects the default tab and sends the first request; this is also where the adapter is
		// first created.
		setSelectTab(type);
	}

	/**
	 * Sends nothing while another request runs. Callers that changed page_no or type rely on the
	 * stale-reply check in HandlerCallBack to catch up.
	 */
	private void getData() {
		if (!getThread_flag()) {
			setThread_flag(true);
			// Records type plus page, for example "midEval2", so the reply can be matched to what
			// the screen now wants.
			reqFor = type + page_no;
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("SuppId", SuppId);
			params.put("SearchType", type);
			params.put("page", String.valueOf(page_no));

			// getEvaluateList is matched in HandlerCallBack.
			con.post(mContext, MyHttpConnection.getEvaluateList, params, httpHandler);
		}
	}

	/**
	 * The parameter type is the request id and hides the field of the same name, so the tab is
	 * read as this.type. A reply for an old tab or page is discarded and the current page is
	 * requested instead.
	 */
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		if (type == MyHttpConnection.getEvaluateList) {
			if (!reqFor.equals(this.type + page_no)) {
				getData();
				return;
			}
			// Only the first page of a tab updates the four counts shown on the tab labels.
			if (page_no == 0) {
				JSONObject evalInfo = jsContentObj.getJSONObject("evalInfo");
				tv_satisfaction_great.setText("非常满意(" + evalInfo.getString("highEval")+")");
				tv_satisfaction_normal.setText("满意(" + evalInfo.getString("midEval")+")");
				tv_satisfaction_no.setText("不满意(" + evalInfo.getString("lowEval")+")");
				tv_satisfaction_photo.setText("有图(" + evalInfo.getString("picEval")+")");

			}

			// Each entry becomes one EvalInfo, appended after the rows of earlier pages.
			JSONArray evalList = jsContentObj.getJSONArray("evalList");
			for (Object obj : evalList) {
				EvalInfo item = new EvalInfo((JSONObject) obj);
				arrayPingjiaItems.add(item);
			}
			// A page shorter than 10 items is the last one
			if (evalList.size() < 10) {
				isMore = false;
			} else {
				isMore = true;
			}

			// The first reply can come back before setSelectTab has created the adapter, hence the
			// null check.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			// Stops the pull-to-refresh spinner whether the load came from a pull, a tab or
			// scrolling.
			Utils.postRefreshComplete(lvList);
		}
	}

	@Override
	public void onClick(View v) {
		// Each rating tab sets the search type and reloads through setSelectTab; the back arrow
		// closes the screen.
		switch (v.getId()) {
		case R.id.tv_satisfaction_great:
			type = "highEval";
			setSelectTab(type);
			break;
		case R.id.tv_satisfaction_normal:
			type = "midEval";
			setSelectTab(type);
			break;
		case R.id.tv_satisfaction_no:
			type = "lowEval";
			setSelectTab(type);
			break;
		case R.id.tv_satisfaction_photo:
			type = "picEval";
			setSelectTab(type);
			break;
		case R.id.ivTopBack: {
			finish();
		}
			break;
		default:
			;
		}
	}

	/**
	 * Highlights only the tab matching searchType, empties the list and requests page 0. The
	 * adapter is created once and set again on each tab change.
	 */
	private void setSelectTab(String searchType) {
		tv_satisfaction_great.setSelected("highEval".equals(searchType));
		tv_satisfaction_normal.setSelected("midEval".equals(searchType));
		tv_satisfaction_no.setSelected("lowEval".equals(searchType));
		tv_satisfaction_photo.setSelected("picEval".equals(searchType));
		arrayPingjiaItems.clear();
		page_no = 0;
		getData();

		if (adapter == null)
			adapter = new ItemAdapter();
		actualListView.setAdapter(adapter);
	}

	public class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arrayPingjiaItems.size();
		}

		@Override
		public EvalInfo getItem(int position) {
			return arrayPingjiaItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when given; otherwise a new row is inflated without a
			// parent.
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = null;
			if (convertView != null) {
				v = convertView;
			} else {
				v = vi.inflate(R.layout.list_item_pingjia, null);
			}

			if (v != null) {
				if (arrayPingjiaItems.get(position) != null) {
					EvalInfo item = arrayPingjiaItems.get(position);

					RoundedImageView ivUserPhoto = ((RoundedImageView) v.findViewById(R.id.iv_userPhoto));
					showImageByLoader(
							MyHttpConnection.getCropeImgUrl(item.UserImage, 40 * Utils.convertDipToPixels(mContext, 1), 40 * Utils.convertDipToPixels(mContext, 1)),
							ivUserPhoto, optionsUser, 2);

					TextView tv_userName = ((TextView) v.findViewById(R.id.tv_userName));
					tv_userName.setText(item.UserName);

					ImageView iv_star = ((ImageView) v.findViewById(R.id.iv_star));
					// The review mark, parsed to an int, indexes ShopInfo.star_list to choose the
					// star image.
					iv_star.setImageResource(ShopInfo.star_list[Utils.getIntFromString(item.EvalMark)]);

					TextView tv_recTime = ((TextView) v.findViewById(R.id.tv_recTime));
					tv_recTime.setText(Utils.TimeStampDate(item.RecTime, "yyyy-MM-dd"));

					TextView tv_content = ((TextView) v.findViewById(R.id.tv_content));
					tv_content.setText(item.Content);
					// An empty or whitespace-only review text hides the text view so that it takes
					// no space.
					if (item.Content.trim().equals("")) {
						tv_content.setVisibility(View.GONE);
					} else {
						tv_content.setVisibility(View.VISIBLE);
					}

					// Pictures is a comma-separated list. An empty string splits to one empty
					// entry, so pictures[0] is blank and the photo row is hidden.
					final String[] pictures = item.Pictures.trim().split(",");
					LinearLayout ll_pictures = ((LinearLayout) v.findViewById(R.id.ll_pictures));

					// Square thumbnails, three per row
					LinearLayout.LayoutParams lytParam = (LinearLayout.LayoutParams) v.findViewById(R.id.ll_pictures).getLayoutParams();
					// Each thumbnail gets a third of the screen width less 16dp. The photo row's
					// height is set to that width, so thumbnails are square.
					int w = (myglobal.SCR_WIDTH - Utils.convertDipToPixels(mContext, 16)) / 3;
					lytParam.height = w;
					ll_pictures.setLayoutParams(lytParam);

					RoundedImageView iv_picture1 = ((RoundedImageView) v.findViewById(R.id.iv_picture1));
					if (pictures.length > 0 && !pictures[0].trim().equals("")) {
						ll_pictures.setVisibility(View.VISIBLE);
						showImageByLoader(MyHttpConnection.getCropeImgUrl(pictures[0], w * Utils.convertDipToPixels(mContext, 1), w
								* Utils.convertDipToPixels(mContext, 1)), iv_picture1, options, 1);
						iv_picture1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goGallery(pictures, 0);
							}
						});
					} else {
						ll_pictures.setVisibility(View.GONE);
					}

					RoundedImageView iv_picture2 = ((RoundedImageView) v.findViewById(R.id.iv_picture2));
					// The second and third slots become INVISIBLE rather than GONE, so a lone
					// first photo keeps its one-third width.
					if (pictures.length > 1) {
						iv_picture2.setVisibility(View.VISIBLE);
						showImageByLoader(MyHttpConnection.getCropeImgUrl(pictures[1], w * Utils.convertDipToPixels(mContext, 1), w
								* Utils.convertDipToPixels(mContext, 1)), iv_picture2, options, 1);
						iv_picture2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goGallery(pictures, 1);
							}
						});
					} else {
						iv_picture2.setVisibility(View.INVISIBLE);
					}

					RoundedImageView iv_picture3 = ((RoundedImageView) v.findViewById(R.id.iv_picture3));
					if (pictures.length > 2) {
						iv_picture3.setVisibility(View.VISIBLE);
						showImageByLoader(MyHttpConnection.getCropeImgUrl(pictures[2], w * Utils.convertDipToPixels(mContext, 1), w
								* Utils.convertDipToPixels(mContext, 1)), iv_picture3, options, 1);
						iv_picture3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goGallery(pictures, 2);
							}
						});
					} else {
						iv_picture3.setVisibility(View.INVISIBLE);
					}
				}
			}

			return v;
		}
	}

	/**
	 * Turns the review's picture paths into absolute URLs, skipping empty entries, and opens the
	 * image viewer. The viewer starts at index, the position of the tapped thumbnail.
	 */
	private void goGallery(String[] arrayHYImg, int index) {
		ArrayList<String> arrTemp = new ArrayList<String>();
		for (String path : arrayHYImg) {
			if (path.equals("")) {
				continue;
			}
			String url = MyHttpConnection.getAbsoluteUrl(2, path);
			arrTemp.add(url);
		}

		Intent it = new Intent(mContext, ImageViewActivity.class);
		// The index refers to the list after empty entries are skipped.
		it.putExtra("index", index);
		it.putExtra("call_type", ImageViewActivity.IMAGE_COMMON);
		it.putStringArrayListExtra("images", arrTemp);
		startActivity(it);

		arrTemp.clear();
	}
}
