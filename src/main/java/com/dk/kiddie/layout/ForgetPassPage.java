/*
 * Lets the user reset a password: one button asks for a verification code for the typed phone
 * number, and another submits the phone, code and new password. The resend path disables its
 * button, calls sendCode with "reset", and on success starts a 60-second countdown run by a
 * Handler that writes the seconds left on the button and re-enables it at zero. The submit path
 * first runs check(), which stores the trimmed inputs into the phone, code and pass fields, then
 * calls forgetPass and goes back on success.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dk.bean.BaseBean;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;

public class ForgetPassPage extends AbsTitlePage {

	private EditText et_phone, et_code, et_pass;
	private Button btn_submit, btn_resend;
	private TextView tv_title;

	String phone = "", code = "", pass = "";
	private int times = 0;
	/**
	 * Set to true after the first successful send and passed to every later sendCode call.
	 */
	private boolean again = false;

	public ForgetPassPage(Context context) {
		super(R.layout.forget_pass, context);
	}

	@Override
	protected void initViews() {
		super.initViews();

		tv_title = (TextView) findViewById(R.id.title_text_tv);
		et_phone = (EditText) findViewById(R.id.forget_pass_et_phone);
		et_code = (EditText) findViewById(R.id.forget_pass_et_code);
		et_pass = (EditText) findViewById(R.id.forget_pass_et_pass);
		btn_submit = (Button) findViewById(R.id.forget_pass_btn_submit);
		btn_resend = (Button) findViewById(R.id.forget_pass_btn_resend);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

		case R.id.forget_pass_btn_resend:
			phone = et_phone.getText().toString().trim();
			if (phone.equals("")) {
				DialogUtil.getInstant(mContext).showMsg("请输入手机号");
				return;
			}
			// Disabled before the request so repeated taps cannot send duplicate requests; it is
			// enabled again on failure or when the countdown reaches zero.
			btn_resend.setClickable(false);
			ConnectionUtil.getInstant(mContext).sendCode("reset", phone, again, new ConnectionUtil.OnDataLoadEndListener() {

				@Override
				public void OnLoadEnd(String result) {
					BaseBean mBaseBean = new BaseBean(result);
					if (mBaseBean.isResultSuccess()) {
						DialogUtil.getInstant(mContext).showMsg("发送成功");
						sendTime();
					} else {
						DialogUtil.getInstant(mContext).showMsg(mBaseBean.getShowTip());
						btn_resend.setClickable(true);
					}
				}
			});
			break;

		case R.id.forget_pass_btn_submit:
			// check() fills phone, code and pass, so it must run before forgetPass reads those
			// fields.
			if (check()) {
				// The wait dialog is dismissed in the callback before the result is examined, on
				// success and on failure alike.
				DialogUtil.getInstant(mContext).showWait();

				ConnectionUtil.getInstant(mContext).forgetPass(phone, pass, code, new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String result) {
						DialogUtil.getInstant(mContext).dismissWait();

						BaseBean mBaseBean = new BaseBean(result);
						if (mBaseBean.isResultSuccess()) {
							DialogUtil.getInstant(mContext).showMsg("修改成功");
							// On success the page closes itself through the back action.
							getActivity().onBackPressed();
						} else {
							DialogUtil.getInstant(mContext).showMsg(mBaseBean.getShowTip());
						}
					}
				});
			}
			break;
		}
	}

	private boolean check() {

		phone = et_phone.getText().toString().trim();
		if (phone.equals("")) {
			DialogUtil.getInstant(mContext).showMsg("请输入手机号");
			return false;
		}
		code = et_code.getText().toString().trim();
		if (code.equals("")) {
			DialogUtil.getInstant(mContext).showMsg("请输入验证码");
			return false;
		}
		pass = et_pass.getText().toString().trim();
		if (pass.equals("")) {
			DialogUtil.getInstant(mContext).showMsg("请输入密码");
			return false;
		}
		return true;
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		tv_title.setText("忘记密码");
		btn_submit.setOnClickListener(this);
		btn_resend.setOnClickListener(this);
	}

	private void sendTime() {
		again = true;
		// Starts a countdown only when none is running, so a second success while times is above
		// zero does not start a second chain of messages. Example: times 60 shows "60", drops to
		// 59 and posts the next tick.
		if (times <= 0) {
			times = 60;
			mHandler.sendEmptyMessage(1);
		}
	}

	// Counts the resend button down once per second, then re-enables it
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (times == 0) {
				btn_resend.setText(R.string.send_code);
				btn_resend.setClickable(true);
			} else {
				if (btn_resend != null) {
					btn_resend.setText("" + times);
				}
				times--;
				// The message code is ignored and each tick posts the next one a second later;
				// after 60 ticks times is 0 and the button text resets.
				mHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	@Override
	public JsInterface getJSInterface() {
		return null;
	}

	@Override
	public void notifyPageWebViewResumed() {

	}

	@Override
	public WebView getWeb() {
		return null;
	}
}
