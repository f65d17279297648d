/*
 * Registration form with phone, SMS code, password, an optional invite code and an agreement
 * checkbox. For the activity's lifetime an SMS_RECEIVED broadcast receiver is registered, and it
 * is given the code field to fill. The send-code button delegates to DialogUtil. Submit validates
 * with checkReg and calls ConnectionUtil.reg behind a wait dialog. On success it stores the user
 * and login preferences and finishes with RESULT_OK; otherwise it shows the server's tip.
 */
package com.dk.kiddie;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.receiver.MsgReceiver;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.view.TitleView;
import com.torsavio.util.MBaseActivity;
import com.torsavio.util.MUtil;

public class RegActivity extends KBaseActivity implements View.OnClickListener {

	@MBaseActivity.Iview(R.id.reg_et_phone)
	private EditText et_phone;
	@MBaseActivity.Iview(R.id.reg_et_code)
	private EditText et_code;
	@MBaseActivity.Iview(R.id.reg_et_pass)
	private EditText et_pass;
	@MBaseActivity.Iview(R.id.reg_et_vist_code)
	private EditText et_vist_code;
	@MBaseActivity.Iview(R.id.reg_reg_cb)
	private CheckBox cb_pro;

	@MBaseActivity.Iview(R.id.reg_btn_code)
	private Button btn_send;
	@MBaseActivity.Iview(R.id.reg_btn_submit)
	private Button btn_ok;

	@MBaseActivity.Iview(R.id.reg_tv_pro)
	private TextView tv_pro;
	@MBaseActivity.Iview(R.id.reg_btn_has)
	private Button btn_login;

	@MBaseActivity.Iview(R.id.reg_title_view)
	private TitleView mTitleView;

	/**
	 * Filled by checkReg just before submit and read by the reg call and its callback; each holds
	 * a trimmed field value, and only reg_more_code may be left empty.
	 */
	String regPhone = "";
	String regCode = "";
	String reg_pass;
	String reg_more_code = "";
	

	private MsgReceiver msgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);

		mTitleView.hiddenBuyCart();
		mTitleView.hiddenLogin();
		mTitleView.hiddenMsg();
		mTitleView.setTitleText("注册");
		// 注册短信监听器
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Registered in onCreate and unregistered in onDestroy; the two must stay paired, since
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		msgReceiver = new MsgReceiver();
		// 注册消息接收器
		registerReceiver(msgReceiver, filter);
		//收到短信后填入验证码输入框
		msgReceiver.setChangeTextViewValue(et_code);
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 销毁时取消注册消息接收器
		unregisterReceiver(msgReceiver);
		
	}

	@Override
	public void setListener() {
		mTitleView.setOnClickListener(this);
		// The agreement text opens ProActivity; accepting it is still required through cb_pro in
		// checkReg.
		tv_pro.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
	}

	@Override
	public void notifyWebViewResumed() {
	}
	@Override
	public WebView getWebView() {
		return null;
	}
	@Override
	public JsInterface getJSInterface() {
		return null;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_view_back:
			onBackPressed();
			break;
		case R.id.reg_btn_has:
			finish();
			break;
		case R.id.reg_tv_pro:
			startActivity(new Intent(RegActivity.this, ProActivity.class));
			break;
		case R.id.reg_btn_submit:
			if (checkReg()) {
				// The request is asynchronous; the callback dismisses the wait dialog before
				// either outcome is handled.
				MUtil.hiddenInput(this, et_phone);
				DialogUtil.getInstant(this).showWait();
				ConnectionUtil.getInstant(this).reg(regPhone, reg_pass, regCode,
						reg_more_code, new ConnectionUtil.OnDataLoadEndListener() {
							@Override
							public void OnLoadEnd(String result) {
								DialogUtil.getInstant(RegActivity.this)
										.dismissWait();
								// The raw result string is parsed into a User, and isResultSuccess
								// picks the branch.
								User temp = new User(result);

								if (temp.isResultSuccess()) {
									ConnectionUtil.getInstant(RegActivity.this)
											.setUser(temp, true);
									// The phone saved as LOGIN_PHONE is the same regPhone that was
									// sent in the request.
									SPUtil.getInstant(RegActivity.this).save("LOGOUT",
											false);
									SPUtil.getInstant(RegActivity.this).save(
											"passport", temp.passport);
									SPUtil.getInstant(RegActivity.this)
											.save("LOGIN_PHONE", regPhone);
									// RESULT_OK lets an activity that started this one for a
									// result know that registration succeeded.
									setResult(RESULT_OK);
									finish();
								} else {
									DialogUtil.getInstant(RegActivity.this)
											.showMsg(temp.getShowTip());
								}
							}
						});
			}
			break;
		case R.id.reg_btn_code:
			// DialogUtil.sendCode reads the phone field and drives btn_send itself; "reg" is
			// passed through unchanged.
			DialogUtil.getInstant(this).sendCode(et_phone,btn_send,"reg");
			break;
		default:
			break;
		}
	}

	/**
	 * Checks phone, code, password and then the agreement, stopping at the first failure with its
	 * message. With both phone and code empty, only the phone prompt appears. Values are trimmed,
	 * so a field holding only spaces counts as empty. The invite code is read last and is never
	 * checked.
	 */
	private boolean checkReg() {
		regPhone = et_phone.getText().toString().trim();
		if (regPhone.equals("")) {
			DialogUtil.getInstant(RegActivity.this).showMsg("请输入手机号");
			return false;
		}
		regCode = et_code.getText().toString().trim();
		if (regCode.equals("")) {
			DialogUtil.getInstant(RegActivity.this).showMsg("请输入验证码");
			return false;
		}
		reg_pass = et_pass.getText().toString().trim();
		if (reg_pass.equals("")) {
			DialogUtil.getInstant(RegActivity.this).showMsg("请输入密码");
			return false;
		}

		if (!cb_pro.isChecked()) {
			DialogUtil.getInstant(RegActivity.this).showMsg(
					"请详细阅读星果服务协议");
			return false;
		}
		reg_more_code = et_vist_code.getText().toString().trim();
		return true;
	}

	@Override
	public void findId() {
	}
}
