/*
 * Two lists share the WordAdapter class. The hot words are posted for once in onCreate and filled
 * in when the getSearchWordList case of HandlerCallBack runs. The history is read from the local
 * database on every onResume. Every way to search ends in doSearch: the keyboard search action,
 * the search button, or a tap on a hot word or history row. doSearch stores the key before opening
 * the results. Each adapter holds a reference to its list, so arrHotWords and arrHistory are
 * cleared and refilled in place and never replaced.
 */
package com.star.zhenhuisuan.user.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.data.SearchInfo;
import com.star.zhenhuisuan.user.db.DBUtil;

import java.util.ArrayList;

/**
 * 店铺搜索
 * Keyword box, hot words from getSearchWordList and the local search history. A search opens
 * SearchResultActivity with "searchKey" and keeps this screen under it.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * searchType of the rows in tb_search_key: this app has only the shop search.
	 */
	public static final int SEARCH_TYPE_SHOP = 0;

	EditText etSearch;
	GridView gvHotWord;
	ListView lvHistory;
	TextView tvClear;
	TextView tvHistoryEmpty;
	TextView tvHotTitle;

	/**
	 * Shared by reference with hotAdapter, and arrHistory likewise with historyAdapter. Assigning
	 * a new list here would leave the adapter showing the old one.
	 */
	ArrayList<SearchInfo> arrHotWords = new ArrayList<SearchInfo>();
	ArrayList<SearchInfo> arrHistory = new ArrayList<SearchInfo>();
	WordAdapter hotAdapter = null;
	WordAdapter historyAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		initView();
		getHotWords();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("搜索");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is handled. Returning false for other actions leaves
				// them to the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch(etSearch.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.tvSearch).setOnClickListener(this);

		tvHotTitle = (TextView) findViewById(R.id.tvHotTitle);
		// Hidden until getSearchWordList returns at least one word.
		tvHotTitle.setVisibility(View.GONE);
		gvHotWord = (GridView) findViewById(R.id.gvHotWord);
		hotAdapter = new WordAdapter(arrHotWords, R.layout.list_item_hot_word);
		gvHotWord.setAdapter(hotAdapter);
		gvHotWord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Skips positions outside the list instead of throwing IndexOutOfBoundsException.
				if (position < 0 || position >= arrHotWords.size())
					return;
				String key = arrHotWords.get(position).SearchWord;
				// The tapped word is put in the box as well, so it still shows there when the user
				// comes back from the results.
				etSearch.setText(key);
				doSearch(key);
			}
		});

		tvClear = (TextView) findViewById(R.id.tvClear);
		tvClear.setOnClickListener(this);
		tvHistoryEmpty = (TextView) findViewById(R.id.tvHistoryEmpty);
		lvHistory = (ListView) findViewById(R.id.lvHistory);
		historyAdapter = new WordAdapter(arrHistory, R.layout.list_item_search_history);
		lvHistory.setAdapter(historyAdapter);
		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < 0 || position >= arrHistory.size())
					return;
				String key = arrHistory.get(position).SearchWord;
				etSearch.setText(key);
				doSearch(key);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so a key searched from here shows on return.
		readHistory();
	}

	/**
	 * Clears the list, refills it from tb_search_key rows of the shop type, then redraws. The
	 * empty-history text and the clear link are always shown opposite to each other.
	 */
	private void readHistory() {
		arrHistory.clear();
		arrHistory.addAll(DBUtil.readSearchHistory(mContext, SEARCH_TYPE_SHOP));
		historyAdapter.notifyDataSetChanged();
		if (arrHistory.size() > 0) {
			tvHistoryEmpty.setVisibility(View.GONE);
			tvClear.setVisibility(View.VISIBLE);
		} else {
			tvHistoryEmpty.setVisibility(View.VISIBLE);
			tvClear.setVisibility(View.GONE);
		}
	}

	private void getHotWords() {
		// Returns at once while BaseActivity's thread flag is set. The flag is set before the post
		// goes out.
		if (getThread_flag())
			return;
		setThread_flag(true);
		showWaitingView();
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		// No parameters are sent.
		con.post(mContext, MyHttpConnection.getSearchWordList, params, httpHandler);
	}

	/**
	 * An empty key is refused. Otherwise the key goes to the history first, then the results open.
	 */
	private void doSearch(String searchKey) {
		if (searchKey == null || searchKey.trim().length() < 1) {
			shortToast("请输入搜索关键词！");
			return;
		}
		// Keys from the word lists arrive untrimmed, so the key is trimmed here before it is
		// stored and sent. For example, " ab " is saved and searched as "ab".
		searchKey = searchKey.trim();
		DBUtil.addSearchKey(mContext, searchKey, SEARCH_TYPE_SHOP);
		Intent it = new Intent(mContext, SearchResultActivity.class);
		it.putExtra("searchKey", searchKey);
		startActivity(it);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvSearch:
			doSearch(etSearch.getText().toString().trim());
			break;
		case R.id.tvClear:
			// Removes only the shop-type history. readHistory then empties the list and switches
			// to the empty-history text.
			DBUtil.deleteSearchHistory(mContext, SEARCH_TYPE_SHOP);
			readHistory();
			shortToast("已清除搜索记录");
			break;
		}
	}

	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.getSearchWordList:
			arrHotWords.clear();
			// A reply with no "list" leaves the hot words empty. Entries that fail to parse (isOk
			// false) or have an empty SearchWord are left out. Each element is cast to JSONObject,
			// so a non-object entry would throw.
			JSONArray jsArr = jsContentObj.getJSONArray("list");
			if (jsArr != null) {
				for (int i = 0; i < jsArr.size(); i++) {
					SearchInfo tmp = new SearchInfo((JSONObject) jsArr.get(i));
					if (tmp.isOk && tmp.SearchWord != null && tmp.SearchWord.length() > 0)
						arrHotWords.add(tmp);
				}
			}
			hotAdapter.notifyDataSetChanged();
			// The hot-words title appears only when at least one word was kept.
			tvHotTitle.setVisibility(arrHotWords.size() > 0 ? View.VISIBLE : View.GONE);
			break;
		}
	}

	/**
	 * One adapter for both the hot words and the history: each row shows SearchWord.
	 */
	private class WordAdapter extends BaseAdapter {
		ArrayList<SearchInfo> items;
		int layoutId;
		LayoutInflater mInflater = null;

		public WordAdapter(ArrayList<SearchInfo> items, int layoutId) {
			this.items = items;
			this.layoutId = layoutId;
			// The inflater comes from the enclosing activity's system service.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its inflated layout, and only tvName is set again for the new
			// position.
			if (convertView == null) {
				convertView = mInflater.inflate(layoutId, null);
			}
			((TextView) convertView.findViewById(R.id.tvName))
					.setText(items.get(position).SearchWord);
			return convertView;
		}
	}
}
