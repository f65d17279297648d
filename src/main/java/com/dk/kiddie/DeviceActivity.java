/*
 * Runs a feedback chat screen whose list, backed by mDevices, shows two local greeting rows
 * followed by the user's past messages and replies, fetched page by page from the server. onCreate
 * wires the title, swipe refresh and input, then calls load(). Each pull-to-refresh moves to the
 * next page and loads again, and convertStrToDevice's rows are inserted after the greetings. The
 * send control is enabled only while the input holds text.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dk.adapter.DeviceAdapter;
import com.dk.bean.Device;
import com.dk.bean.User;
import com.dk.util.ConnectionUtil;
import com.dk.util.Util;
import com.dk.view.DeviceView;
import com.dk.view.LoadimgView;
import com.torsavio.util.MUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceActivity extends Activity implements View.OnClickListener, TextWatcher,
		SwipeRefreshLayout.OnRefreshListener {

	private ImageView lay_back;
	private TextView tv_title;
	private DeviceView deviceView;
	private SwipeRefreshLayout dkSwipeRefreshLayout;
	/**
	 * Page index passed to getDevices; starts at 0 and is raised by onRefresh before each further
	 * load.
	 */
	private int page = 0;
	DeviceAdapter deviceAdapter;
	private LoadimgView loadimgView;
	private RelativeLayout lay_loading;
	User user;
	ArrayList<Device> mDevices = new ArrayList<Device>();
	/**
	 * Insert index for server rows, set in onCreate to the number of greeting rows (2), so fetched
	 * rows always follow the greetings.
	 */
	int start = 0;

	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_device);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		deviceView = (DeviceView) findViewById(R.id.user_device);
		lay_back = (ImageView) findViewById(R.id.title_left_iv);
		tv_title = (TextView) findViewById(R.id.title_text_tv);
		dkSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.device_srl_content);
		dkSwipeRefreshLayout.setOnRefreshListener(this);
		dkSwipeRefreshLayout.setColorSchemeResources(R.color.ref_color, R.color.ref_color, R.color.ref_color,
				R.color.ref_color);
		tv_title.setText("意见反馈");
		loadimgView = (LoadimgView) findViewById(R.id.device_loading);
		lay_loading = (RelativeLayout) findViewById(R.id.device_lay_loading);
		loadimgView.start();
		lay_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		deviceView.addTextChangedListener(this);
		user = ConnectionUtil.getInstant(this).getUser();
		deviceView.setUser(user);
		deviceView.setOnClickListener(this);

		mDevices.add(makeDevice("亲爱的用户,您好,欢迎来到反馈中心。",
				false));
		mDevices.add(makeDevice("为了让您的反馈更快得到回复，您也可咨询客服QQ4000000000反馈问题。",
				false));

		start = mDevices.size();

		deviceAdapter = new DeviceAdapter(this, mDevices);
		deviceAdapter.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Each row's tag is an adapter Item whose message text is copied; returning false
				// leaves the long press unconsumed.
				String msg = ((DeviceAdapter.Item) v.getTag()).mDevice.msg;
				Util.copy(DeviceActivity.this, msg, "文本已复制到剪切板");
				return false;
			}
		});

		deviceView.setAdapter(deviceAdapter);

		load();
	}

	public void load() {
		ConnectionUtil.getInstant(this).getDevices(user.passport, page, 10, 0,
				new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String result) {
						dkSwipeRefreshLayout.setRefreshing(false);
						lay_loading.setVisibility(View.GONE);
						loadimgView.stop();
						ArrayList<Device> list = convertStrToDevice(result);
						// Each page is inserted at start, ahead of rows loaded earlier, so page 1
						// lands at index 2 and pushes page 0's rows down.
						mDevices.addAll(start, list);
						deviceAdapter.notifyDataSetChanged();
						// Only the first load focuses the input, opens the keyboard and scrolls to
						// the last row; later refreshes keep the scroll position.
						if (page == 0) {
							EditText ev = deviceView.getEditText();
							ev.requestFocus();
							ev.requestFocusFromTouch();
							ev.setFocusable(true);
							MUtil.showInput(DeviceActivity.this, ev);
							deviceView.setSelection(mDevices.size() - 1);
						}
					}
				});
	}

	/**
	 * Parses a response such as {ret:"succ", total, list:[{msg, ctime, reply, rtime}]}. Each entry
	 * gives a message row, plus a reply row when reply is non-empty, both carrying the top-level
	 * total; two entries with one reply give three rows. A ret other than "succ" gives an empty
	 * list, and a parse error returns the rows built so far.
	 */
	public ArrayList<Device> convertStrToDevice(String result) {
		ArrayList<Device> devices = new ArrayList<Device>();
		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("ret").equals("succ")) {
				JSONArray jsonArray = json.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					Device device = new Device();
					device.msg = obj.getString("msg");
					device.time = obj.getString("ctime");
					device.total = json.getInt("total");
					devices.add(device);
					String reply = obj.getString("reply");
					String time = obj.getString("rtime");
					if (reply != null && !reply.equals("")) {
						Device device2 = new Device();
						device2.msg = reply;
						device2.isResponse = false;
						device2.time = time;
						device2.total = json.getInt("total");
						devices.add(device2);
					}
				}

			}
		} catch (Exception e) {
		}
		return devices;

	}

	@Override
	public void onClick(View v) {
		// Appends the typed text as a user row (isResponse true) and a local acknowledgement row,
		// refreshes, hides the keyboard and selects the newest row.
		mDevices.add(makeDevice(deviceView.getContent(), true));
		mDevices.add(makeDevice("感谢您的反馈！我们已经记录您的问题，会尽快回复您，请注意查看新留言。", false));
		deviceView.notifyDataSetChanged();
		MUtil.hiddenInput(this, deviceView.et_title);
		deviceView.selected(mDevices.size() - 1);
	}

	/**
	 * Stamps the row with the current time as yyyy-MM-dd HH:mm, using a new formatter on each
	 * call.
	 */
	public Device makeDevice(String content, boolean isResponse) {
		Device device = new Device();
		device.isResponse = isResponse;
		device.msg = content;
		device.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		return device;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty input disables the send child and gives it the inactive background; any text
		// re-enables it.
		if (s.length() == 0) {
			deviceView.setChildClickable(false);
			deviceView.setChildBackground(R.drawable.dialog_reg_btn);
		} else {
			deviceView.setChildClickable(true);
			deviceView.setChildBackground(R.drawable.update_password_btn_bg);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onRefresh() {
		// Each pull asks for the next page; the first pull loads page 1.
		page++;
		load();
	}

}
