/*
 * A feedback panel with a text field, a submit button and a list. On submit, empty text shows a
 * prompt. Otherwise the field is cleared, the text is sent through ConnectionUtil.submitDevice
 * with the user's passport, and the listener registered through setOnClickListener is told.
 * setUser must be called before any non-empty submit, because the passport is read from mUser.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dk.bean.User;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;

/**
 * 意见反馈
 * 
 */
@SuppressLint("NewApi")
public class DeviceView extends LinearLayout implements View.OnClickListener {

	public DeviceView(Context context) {
		super(context);
		init();
	}

	public DeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private ListView listview;
	private String title = "";
	private Button btn_submit;
	public EditText et_title;
	private User mUser;

	/**
	 * Scrolls smoothly to pos, whereas selected jumps there at once.
	 */
	public void setSelection(int pos) {
		if (listview != null) {
			listview.smoothScrollToPosition(pos);
		}
	}

	private void init() {
		View mainView = LayoutInflater.from(getContext()).inflate(R.layout.device, null);
		addView(mainView);
		btn_submit = (Button) mainView.findViewById(R.id.device_btn_submit);
		et_title = (EditText) mainView.findViewById(R.id.device_et_title);
		listview = (ListView) mainView.findViewById(R.id.device_lv_content);
		btn_submit.setOnClickListener(this);
	}

	public void setUser(User user) {
		mUser = user;
	}

	public void addTextChangedListener(TextWatcher watcher) {
		et_title.addTextChangedListener(watcher);
	}

	public void setChildBackground(int resid) {
		btn_submit.setBackgroundResource(resid);
	}

	public void setChildClickable(boolean b) {
		btn_submit.setEnabled(b);
	}

	public EditText getEditText() {
		return et_title;
	}

	private BaseAdapter mAdapter;

	public void setAdapter(BaseAdapter adapter) {
		this.mAdapter = adapter;
		listview.setAdapter(mAdapter);
	}

	public void notifyDataSetChanged() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	public void selected(int pos) {
		listview.setSelection(pos);
	}

	@Override
	public void onClick(View v) {
		// title keeps the last submitted text, so getContent still returns it after the field has
		// been cleared.
		title = et_title.getText().toString();
		if (title.equals("")) {
			DialogUtil.getInstant(getContext()).showMsg("请输入内容");
		}else {
			et_title.setText("");
			//直接调用提交反馈接口
			ConnectionUtil.getInstant(getContext()).submitDevice(title,"","",mUser.passport);
			if(mListener!=null)
				mListener.onClick(v);
		}
	}

	private OnClickListener mListener;
	/**
	 * Stores the listener instead of registering it on this view. It fires only after a non-empty
	 * submit and receives the submit button as v.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.mListener = listener;
	}

	public String getContent() {
		return title;
	}
}
