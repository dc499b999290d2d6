/*
 * Shows the signed-in user's photo, nickname, gender, birthday and address from myglobal.user and
 * lets the user change the last four, one field per request. Each change goes through another
 * activity started for a result or through a date picker; the chosen value is kept in a field,
 * httpKind records which field is in flight, and one updateUserData post is sent with FieldName
 * and FieldValue. HandlerCallBack then reads httpKind to copy the pending value into
 * myglobal.user, save it with Utils.setUserInfo and refresh the row. The thread flag from
 * BaseActivity gates every post, and httpKind must be set before the post because the callback
 * reads it.
 */
package com.star.zhenhuisuan.user.wode;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.ActionSheet2Activity;
import com.star.zhenhuisuan.user.common.AreaListActivity;
import com.star.zhenhuisuan.user.common.BaseActivity;
import com.star.zhenhuisuan.user.common.EditTextActivity;
import com.star.zhenhuisuan.user.common.MyHttpConnection;
import com.star.zhenhuisuan.user.common.Utils;
import com.star.zhenhuisuan.user.data.ActionItem;
import com.star.zhenhuisuan.user.ui.ScrollViewExt;

import java.util.ArrayList;
import java.util.Calendar;

public class ModifyInfoActivity extends BaseActivity implements View.OnClickListener {
	ScrollViewExt svMain;
	
	ImageView ivPhoto;
	TextView tvUserName, tvUserName1, tvGender, tvBirthday, tvAddress;

	/**
	 * Tells HandlerCallBack which pending value to commit; each new request overwrites it, so it
	 * only means something while the thread flag holds a single post.
	 */
	int httpKind = 0;			// 0:gender, 1:username, 2:birthday, 3:address
	int userSex = 0;			// 1:男，2:女
	String userName = "";
	String AddrDetail = "";
	/**
	 * Birthday parts with a 1-based month, so January is 1; they stay 0 until a stored birthday is
	 * parsed or a date is picked, and setDate treats nYear <= 0 as no birthday yet.
	 */
	int nYear = 0, nMonth = 0, nDay = 0 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_info);
		
		initView();
	}

	private void initView() {
		svMain = (ScrollViewExt) findViewById(R.id.svMain);
		// Kept hidden until setData has filled every row, so the screen is never seen half empty.
		svMain.setVisibility(View.INVISIBLE);
		
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvUserName1 = (TextView) findViewById(R.id.tvUserName1);
		tvGender = (TextView) findViewById(R.id.tvGender);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.llGender).setOnClickListener(this);
		findViewById(R.id.llUserName).setOnClickListener(this);
		findViewById(R.id.llBirthday).setOnClickListener(this);
		findViewById(R.id.llAddress).setOnClickListener(this);
		
		setData();
	}
	
	private void setData()
	{
		showImageByLoader(MyHttpConnection.getAbsoluteUrl(2, myglobal.user.UserImage), ivPhoto, optionsUser, 1);
		
		tvUserName.setText(myglobal.user.UserName);
		tvUserName1.setText(myglobal.user.UserName);
		// Gender is a string code: "1" shows 男, "2" shows 女, and any other value, null included,
		// shows nothing.
		tvGender.setText("2".equals(myglobal.user.Gender) ? "女" : ("1".equals(myglobal.user.Gender) ? "男" : ""));
		tvBirthday.setText(Utils.TimeStampDate(myglobal.user.Birthday, "yyyy-MM-dd"));
		tvAddress.setText(myglobal.user.AddrDetail);
		
		// Birthday holds a timestamp as text; only a value that parses to a positive number is
		// split into parts, so with none the picker opens on today.
		if (Utils.getIntFromString(myglobal.user.Birthday) > 0)
		{
			nYear = Utils.getDateY(Utils.getIntFromString(myglobal.user.Birthday));
			nMonth = Utils.getDateM(Utils.getIntFromString(myglobal.user.Birthday));
			nDay = Utils.getDateD(Utils.getIntFromString(myglobal.user.Birthday));
		}
		
		svMain.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.llGender:
			// Ids 1000 and 1001 are the codes that onActivityResult maps back to gender 1 and 2
			// under request code 421.
			it = new Intent(this, ActionSheet2Activity.class);
			ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
			actionList.add(new ActionItem(1000, "男", 0));
			actionList.add(new ActionItem(1001, "女", 0));
			it.putParcelableArrayListExtra("actionList", actionList);
			it.putExtra("actionList", actionList);
			startActivityForResult(it, 421);
			break;
		case R.id.llUserName:
			// Request code 422 returns the edited nickname as RESULT_TEXT, limited to 10
			// characters by the editor.
			it = new Intent(mContext, EditTextActivity.class);
			it.putExtra("PAGE_TITLE", "修改昵称");
			it.putExtra("TITLE", "昵称");
			it.putExtra("VALUE", myglobal.user.UserName);
			it.putExtra("HINT", "昵称长度不能超过10个子，且不支持持殊字符。");
			it.putExtra("MAX_LENGTH", 10);
			startActivityForResult(it, 422);
			break;
		case R.id.llBirthday:
			setDate(0);
			break;
		case R.id.llAddress:
			// Request code 423 returns the chosen province, city and district as separate extras.
			it = new Intent(mContext, AreaListActivity.class);
			startActivityForResult(it, 423);
			break;
		}
	}
	
	/**
	 * Posts the gender code, 1 or 2, as FieldValue; if another post is already running, the choice
	 * is dropped and the row keeps its old text.
	 */
	private void setGender(int sex)
	{
		if(!getThread_flag())
		{
			setThread_flag(true);
			httpKind = 0;
			userSex = sex;
			
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("UserId", myglobal.user.UserId);
			params.put("Token", myglobal.user.Token);
			params.put("FieldName", "Gender");
			params.put("FieldValue", userSex);
			con.post(mContext, MyHttpConnection.updateUserData, params, httpHandler);
		}
	}
	
	@Override
	public void HandlerCallBack(int type, JSONObject jsContentObj) {
		switch (type) {
		// All four fields share this response type, so httpKind, set just before the post, picks
		// the value to commit; the local user data and the saved info change only after the server
		// answers.
		case MyHttpConnection.updateUserData:					// 用户信息 修改
			if(httpKind ==0)
			{
				myglobal.user.Gender = "" + userSex;
				Utils.setUserInfo(mContext, "Gender", "" + userSex);
				
				tvGender.setText("2".equals(myglobal.user.Gender) ? "女" : ("1".equals(myglobal.user.Gender) ? "男" : ""));
			}
			else if(httpKind == 1)
			{
				myglobal.user.UserName = userName;
				Utils.setUserInfo(mContext, "UserName", userName);
				
				tvUserName.setText(userName);
				tvUserName1.setText(userName);
				
				shortToast("操作成功！");
			}
			else if(httpKind == 2)
			{
				// Rebuilds the text from the fields that onDateSet filled; for example 1990, 3, 7
				// gives "1990-03-07", which is shown and also turned back into a timestamp string
				// for storage.
				String strBirthday = String.format("%4d-%02d-%02d",  nYear, nMonth,  nDay);
				myglobal.user.Birthday = "" + Utils.getTimeFromString(strBirthday);
				Utils.setUserInfo(mContext, "Birthday", "" + Utils.getTimeFromString(strBirthday));
				
				tvBirthday.setText(strBirthday);
			}
			else if(httpKind == 3)
			{
				myglobal.user.AddrDetail = AddrDetail;
				Utils.setUserInfo(mContext, "AddrDetail", AddrDetail);
				tvAddress.setText(AddrDetail);
				
				shortToast("操作成功！");
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 421)
			{
				// The default 0 matches neither id, so a missing extra changes nothing.
				int selected = data.getIntExtra("selected", 0);
		    	if (selected == 1000)
		    		setGender(1);
		    	else if (selected == 1001)
		    		setGender(2);
			}
			else if (requestCode == 422)
			{
				// The name is stored before the guard so the callback can commit it; while a post
				// is running the edit is dropped.
				userName = data.getStringExtra("RESULT_TEXT");
				if (getThread_flag()) return;
				setThread_flag(true);
				httpKind = 1;
				showWaitingView();
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("UserId", myglobal.user.UserId);
				params.put("Token", myglobal.user.Token);
				params.put("FieldName", "UserName");
				params.put("FieldValue", userName);
				con.post(mContext, MyHttpConnection.updateUserData, params, httpHandler);
		    }
			else if (requestCode == 423)		// Address
			{
				// The three names are joined with no separator, and that joined text is both sent
				// and stored.
				AddrDetail = data.getStringExtra("sheng") + data.getStringExtra("shi") + data.getStringExtra("qu");
				
				if (getThread_flag()) return;
				setThread_flag(true);
				httpKind = 3;
				showWaitingView();
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("UserId", myglobal.user.UserId);
				params.put("Token", myglobal.user.Token);
				params.put("FieldName", "AddrDetail");
				params.put("FieldValue", AddrDetail);
				con.post(mContext, MyHttpConnection.updateUserData, params, httpHandler);
			}
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	@SuppressLint("NewApi")
	private void setDate(int type)
	{
		// Only type 0, the birthday, is handled; any other type opens no dialog.
		if (type == 0)		// Start Date
		{
			if (nYear <= 0) setToday(type);
			else
	    	{
				// DatePickerDialog counts months from 0, so the stored 1-based month is lowered by
				// one here and raised again in onDateSet.
				MyDatePicker dialogFragment = new MyDatePicker(type, nYear, nMonth-1 , nDay);
				dialogFragment.show(getFragmentManager(), "date_picker");
	    	}
		}
	}
	
	@SuppressLint("NewApi")
	private void setToday(int type) {
        // Calendar.MONTH is already 0-based, so today's month goes to the picker unchanged.
        final Calendar c = Calendar.getInstance();
        int startYear = c.get(Calendar.YEAR);
        int startMonth = c.get(Calendar.MONTH);
        int startDay = c.get(Calendar.DAY_OF_MONTH);
        
        MyDatePicker dialogFragment = new MyDatePicker(type, startYear, startMonth , startDay);
        dialogFragment.show(getFragmentManager(), "date_picker");
    }
	
	@SuppressLint({ "NewApi", "ValidFragment" })
	public static class MyDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener 
	{
			private int type = 0;
			/**
			 * Used when the framework recreates the picker; type and date come back from the
			 * arguments.
			 */
			public MyDatePicker() {
			}
			@SuppressLint("ValidFragment")
            public MyDatePicker(int nType, int nYear, int nMonth, int nDay) {
				Bundle args = new Bundle();
				// Packed in the order type, year, month, day; onCreateDialog reads the same order.
				args.putIntArray("date", new int[] { nType, nYear, nMonth, nDay });
				setArguments(args);
			}
			
	        @Override
	        public Dialog onCreateDialog(Bundle savedInstanceState) {
	        	int[] date = getArguments().getIntArray("date");
	        	// Type is read back from the arguments, not the constructor, so a fragment the
	        	// framework recreates still knows it.
	        	type = date[0];
	        	DatePickerDialog dialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, date[1], date[2], date[3]);
	            // Create a new instance of DatePickerDialog and return it
	            return dialog;
	        }

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				ModifyInfoActivity a = (ModifyInfoActivity) getActivity();
				// While another post is running, the picked date is dropped and the row keeps its
				// old text. The row text changes only in the callback.
				if(type == 0 && !a.getThread_flag())
				{
					a.nYear = year;
					// Turned back into the 1-based month the activity stores.
					a.nMonth = monthOfYear+1;
					a.nDay = dayOfMonth;
					
					String strBirthday = String.format("%4d-%02d-%02d",  a.nYear, a.nMonth,  a.nDay);
					
					a.setThread_flag(true);
					a.httpKind = 2;
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("UserId", a.myglobal.user.UserId);
					params.put("Token", a.myglobal.user.Token);
					params.put("FieldName", "Birthday");
					params.put("FieldValue", strBirthday);
					con.post(a.mContext, MyHttpConnection.updateUserData, params, a.httpHandler);
				}
			}
	    }
}
