/*
 * Shows the device's phone contacts in an indexed, searchable list and opens the messaging app
 * with a prefilled invitation for the tapped number. onCreate wires the views, then getData reads
 * number and name rows into arrMemberItems and hands off to initMyPhoneBookArray. That method
 * turns each UserEngName into a sort key, sorts the list and runs performFilter with empty text.
 * performFilter copies matching entries into arrFilteredMemberItems, the same list object the
 * CustomListAdapter displays, so it must refill that list in place and then notify the adapter.
 * Both a row tap and the row's invite button go through callFriend to invokeSMS.
 */
package com.star.zhenhuisuan.user.wode;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.UserItem;
import com.star.zhenhuisuan.user.ui.IndexableListView;
import com.star.zhenhuisuan.user.ui.StringMatcher;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SendSMSActivity extends BaseActivity implements
		View.OnClickListener {
	IndexableListView lvList;
	EditText searchText;
	CustomListAdapter adapter = null;

	/**
	 * Every contact read from the provider; after initMyPhoneBookArray it is sorted in place and
	 * is never shown directly, only copied from by performFilter.
	 */
	ArrayList<UserItem> arrMemberItems = new ArrayList<UserItem>();
	/**
	 * Subset currently displayed; the adapter keeps a reference to this exact object, so it is
	 * cleared and refilled rather than reassigned.
	 */
	ArrayList<UserItem> arrFilteredMemberItems = new ArrayList<UserItem>();
	/**
	 * Search text after the same name conversion that is applied to contacts, kept from the latest
	 * performFilter call.
	 */
	String key = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_renmai_sms);
		((TextView) findViewById(R.id.tvTopTitle)).setText("手机通讯录");
		findViewById(R.id.ivTopBack)
		.setOnClickListener(SendSMSActivity.this);

		searchText = (EditText) findViewById(R.id.etFind);
		searchText.setHint("搜索");

		lvList = (IndexableListView) findViewById(R.id.lvList);
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// pos indexes the filtered list because that is what the adapter shows; the upper
				// bound check skips a position past the end of the current filtered list.
				if (arrFilteredMemberItems.size() >= 0 && pos < arrFilteredMemberItems.size()) {
					callFriend(arrFilteredMemberItems.get(pos).Mobile);
				}
			}
		});

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering runs on every change, including deletions, and always uses the whole
				// current text.
				performFilter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		getData();
	}
	
	private void callFriend(String mobile){
		// The invitation text ends with the signed-in user's UserId as a query parameter, so each
		// message identifies the inviting user.
		String message="来这里，算对了！真惠算，专业O2O平台，https://share.example/zhenhuisuan//home/callFriend?UserId="+myglobal.user.UserId;
		invokeSMS(mobile,message);
	}
	
    /**
     * Opens whatever app handles an smsto: URI, with the number prefilled and the text in the
     * sms_body extra, using request code 21. Returns true once the intent is started and false if
     * starting it throws, for example when no app can handle it.
     */
    private boolean invokeSMS(String phoneNumber, String message){
        boolean sent = false;
        try{
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"+phoneNumber));
            smsIntent.putExtra("sms_body", message);
            startActivityForResult(smsIntent,21);

            sent = true;
        } catch (Exception e) {
        }
        return sent;
    }

	/**
	 * Only a callFriend response is handled, with a toast and closing the screen; every other
	 * response type is ignored.
	 */
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		case MyHttpConnection.callFriend:
			shortToast("操作成功");
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads synchronously inside onCreate, between showWaitingView here and hideWaitingView at the
	 * end of performFilter.
	 */
	@SuppressWarnings("deprecation")
	private void getData() {
		showWaitingView();
		
      
	        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	        // Projection order fixes the column indexes used below: 0 is the number and 1 is the
	        // display name.
	        String[] projection = new String[] {
	            Phone.NUMBER,
	            Phone.DISPLAY_NAME,
	        };
	        
	        String where = null; 
    	    String[] selectionArgs = null;
    	    String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	 
	        // The Phone table has one row per phone number, so a contact with two numbers becomes
	        // two entries with the same name. managedQuery leaves closing the cursor to the
	        // activity lifecycle.
	        Cursor contactCursor = managedQuery(uri, projection, where, selectionArgs, sortOrder);
	 
	        // A null or empty cursor leaves arrMemberItems empty; the list then shows nothing, but
	        // initMyPhoneBookArray still runs to attach the adapter and hide the waiting view.
	        if (contactCursor != null) {
	        	if (contactCursor.moveToFirst()) {
			        do {
			        	String name = contactCursor.getString(1);
			            UserItem pi = new UserItem();
			            pi.UserName = name;
			            pi.UserEngName = Utils.getENameFromCName(name);
			            pi.Mobile = contactCursor.getString(0);
			            arrMemberItems.add(pi);
			        }
			        while (contactCursor.moveToNext());
				}

			}

		initMyPhoneBookArray();
	}

	/**
	 * The adapter is created and attached here, before any filtering, so performFilter has an
	 * adapter to notify once onCreate has run.
	 */
	public void initMyPhoneBookArray() {
		adapter = new CustomListAdapter(SendSMSActivity.this,
				arrFilteredMemberItems);
		adapter.setShowHbCheck(true);
		lvList.setAdapter(adapter);

		for (int i = 0; i < arrMemberItems.size(); i++) {
			UserItem info = arrMemberItems.get(i);
			// The conversion is applied a second time to the already converted name; the result
			// becomes the row's sort and section key.
			String engName = Utils.getENameFromCName(info.UserEngName);
			// A blank key becomes "#". A key whose first character StringMatcher matches to none
			// of A to Z, or whose check throws, becomes "*". Otherwise the full converted name is
			// kept, not just its first letter.
			if (engName.trim().equals("")) {
				engName = "#";
			} else {
				try {
					String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
					boolean isAlive = false;
					for (int j = 0; j < mSections.length(); j++) {
						if (StringMatcher.match(
								String.valueOf(engName.charAt(0)),
								String.valueOf(mSections.charAt(j)))) {
							isAlive = true;
							break;
						}
					}
					if (!isAlive) {
						engName = "*";
					}
				} catch (Exception e) {
					engName = "*";
				}
			}
			arrMemberItems.get(i).UserEngName = engName;
		}

		// Sorting after the key rewrite replaces the provider's display-name order and places "#"
		// and "*" entries by the collator relative to letter keys. Collections.sort is stable, so
		// entries with equal keys keep query order.
		sortArrayByPinyin(arrMemberItems);

		performFilter("");
	}

	/**
	 * Rebuilds the visible list from scratch. An empty key keeps every contact; otherwise a
	 * contact stays when its converted name or its number starts with the converted key. Contacts
	 * keyed "#" or "*" can therefore only match through their number or an empty search.
	 */
	public void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();
		key = Utils.getENameFromCName(s.toString().trim());
		for (int i = 0; i < arrMemberItems.size(); i++) {
			if (key.length() == 0 || arrMemberItems.get(i).UserEngName.startsWith(key) || arrMemberItems.get(i).Mobile.startsWith(key)) {
				UserItem info = arrMemberItems.get(i);
				arrFilteredMemberItems.add(info);
			}
		}

		// Without this the ListView would keep drawing the old contents of the shared list.
		adapter.notifyDataSetChanged();
		// Also ends the waiting view started in getData, which stays up until the first filter
		// completes.
		hideWaitingView();

	}

	/**
	 * Compares UserEngName with a default-locale Collator, so ordering follows the device
	 * language's rules instead of raw character codes.
	 */
	public void sortArrayByPinyin(ArrayList<UserItem> arrItems) {
		Comparator<UserItem> myComparator = new Comparator<UserItem>() {
			private final Collator collator = Collator.getInstance();

			public int compare(UserItem object1, UserItem object2) {
				return collator.compare(object1.UserEngName,
						object2.UserEngName);
			}
		};

		Collections.sort(arrItems, myComparator);

	}

	/**
	 * Adapter over the shared filtered list. Each row shows the name, the number and an invite
	 * button, plus a letter header on the first row of each run of keys sharing a first character.
	 * The SectionIndexer side lets IndexableListView jump to a section.
	 */
	private class CustomListAdapter extends BaseAdapter implements
			SectionIndexer {

		private ArrayList<?> arrListItem = null;
		private Context mContext;
		/**
		 * Section 0 is "#" and sections 1 to 26 are A to Z; getSections and getPositionForSection
		 * both index into this string.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private boolean isShowHbCheck = true;

		public CustomListAdapter(Context con, ArrayList<?> arrItem) {
			arrListItem = arrItem;
			mContext = con;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;

			if (arrListItem.get(position) == null)
				return null;

			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item_sms,
					null);

			if (v != null && arrListItem.get(position) != null) {
				final UserItem item = (UserItem) arrListItem.get(position);

				TextView tvName = (TextView) v
						.findViewById(R.id.tv_userName);
				TextView tvMobile = (TextView) v
						.findViewById(R.id.tv_mobile);
				TextView tvYaoqing = (TextView) v
						.findViewById(R.id.tv_yaoqing);

				tvName.setText(item.UserName);
				tvMobile.setText(item.Mobile);
				tvYaoqing.setTag(position);
				// The listener captures this row's item, so a tap invites that contact's number.
				tvYaoqing.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						callFriend(item.Mobile);
					}
				});

				// 设置索引导航的显示
				if (position == 0) {
					v.findViewById(R.id.loAlpha)
							.setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.tvAlpha))
							.setText(String.valueOf(item.UserEngName
									.charAt(0)));
				} else {
					// After the first row, a header appears only where StringMatcher finds that
					// the first character differs from the previous row's; otherwise the header is
					// hidden.
					UserItem prevItem = (UserItem) arrListItem
							.get(position - 1);
					String preName = prevItem.UserEngName;
					String curName = item.UserEngName;
					if (!StringMatcher.match(
							String.valueOf(preName.charAt(0)),
							String.valueOf(curName.charAt(0)))) {
						v.findViewById(R.id.loAlpha).setVisibility(
								View.VISIBLE);
						((TextView) v.findViewById(R.id.tvAlpha))
								.setText(String.valueOf(item.UserEngName
										.charAt(0)));
					} else {
						v.findViewById(R.id.loAlpha).setVisibility(
								View.GONE);
					}
				}

			}

			return v;
		}

		public int getCount() {
			return arrListItem.size();
		}

		public Object getItem(int position) {
			return arrListItem.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void free() {
			arrListItem.removeAll(arrListItem);
			mContext = null;
		}

		// //////Indexable/////////
		public int getPositionForSection(int section) {
			// Searches from the requested section backward. The first row whose key starts with
			// that section's letter wins, section 0 instead looks for a key starting with a digit
			// 0 to 9, and with no match anywhere the result is row 0. For example, a request for
			// section 3 ("C") with no C keys but some B keys returns the first B row.
			int count = getCount();

			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < count; j++) {
					UserItem item = (UserItem) arrListItem.get(j);
					String name = item.UserEngName;
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(
									String.valueOf(name.charAt(0)),
									String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)),
								String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			return 0;
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		/**
		 * Returns the 27 single-character strings of mSections in order, used as the index labels.
		 */
		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		public boolean isShowHbCheck() {
			return isShowHbCheck;
		}

		public void setShowHbCheck(boolean isShowHbCheck) {
			this.isShowHbCheck = isShowHbCheck;
		}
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

	/**
	 * invokeSMS starts the messaging app with request code 21, so returning from it never
	 * satisfies the check below and the screen stays open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 913 closes this screen.
		if(resultCode == RESULT_OK && requestCode == 913){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears both lists; because the adapter holds the filtered list itself, it becomes empty
		// too.
		super.onDestroy();
		arrFilteredMemberItems.clear();
		arrMemberItems.clear();
	}

}
