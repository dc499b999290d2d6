/*
 * Edits a single value on its own screen: the caller passes the page title, field label, starting
 * value, hint, input kind and maximum length as extras. The submit button returns the trimmed text
 * as "RESULT_TEXT" with RESULT_OK.
 */
package com.star.zhenhuisuan.user.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.star.zhenhuisuan.user.R;

public class EditTextActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Values for the "EIDT_KIND" extra, which is read under that spelling.
	 */
	public final static int EDIT_TEXT = 0;
	public final static int EDIT_PHONE = 1;
	public final static int EDIT_NUMBER = 2;
	public final static int EDIT_DECIMAL = 3;
	
	String pageTitle, title, value, hint;
	EditText etValue;
	
	int maxLength = 0;
	int editKind = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);
		
		pageTitle = getIntent().getStringExtra("PAGE_TITLE");
		title = getIntent().getStringExtra("TITLE");
		value = getIntent().getStringExtra("VALUE");
		hint = getIntent().getStringExtra("HINT");
		editKind = getIntent().getIntExtra("EIDT_KIND", 0);
		
		// 0, the default, means no length limit.
		maxLength = getIntent().getIntExtra("MAX_LENGTH", 0);
		
		initView();
	}

	private void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText(pageTitle);
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTopRight)).setText("提交");
		findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);
		
		((TextView)findViewById(R.id.tvTitle)).setText(title);
		etValue = (EditText)findViewById(R.id.etValue);
		etValue.setText(value);
		((TextView)findViewById(R.id.tvHint)).setText(hint);
		// EIDT_KIND picks the keyboard and what the field accepts; EDIT_TEXT keeps the layout's.
		if(editKind == EDIT_PHONE)
			etValue.setInputType(InputType.TYPE_CLASS_PHONE);
		else if(editKind == EDIT_NUMBER)
			etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
		else if(editKind == EDIT_DECIMAL)
			etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		// A zero or negative length adds no filter, so input length is not limited here.
		if(maxLength > 0){
			InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
			etValue.setFilters(filters);
		}
		
		findViewById(R.id.ivClear).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivClear:
			etValue.setText("");
			break;
		case R.id.ivTopBack:
			// Leaves without setResult, so the caller receives RESULT_CANCELED.
			finish();
			break;
		case R.id.tvTopRight:
			Intent it = new Intent();
			// Leading and trailing spaces are dropped, so " 138 " comes back as "138", and a
			// cleared field returns an empty string.
			it.putExtra("RESULT_TEXT", etValue.getText().toString().trim());
			setResult(RESULT_OK, it);
			finish();
			break;
		}
	}

}
