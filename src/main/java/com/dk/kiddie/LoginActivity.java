/*
 * Login screen that checks the phone, password and optional verification code, sends them through
 * ConnectionUtil, and on success stores session values with SPUtil and finishes with RESULT_OK.
 * Typing in the phone field shows or hides the code row, and that row's visibility decides both
 * whether a code is required and the needCode flag sent to the server. An SMS receiver registered
 * in onCreate writes into the code field and is unregistered in onDestroy.
 */
package com.dk.kiddie;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.layout.ForgetPassPage;
import com.dk.receiver.MsgReceiver;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.view.TitleView;
import com.torsavio.util.MBaseActivity.Iview;
import com.torsavio.util.MUtil;

public class LoginActivity extends KBaseActivity implements View.OnClickListener, TextWatcher{
	
	@Iview(R.id.login_title_view) private TitleView mTitleView;
	@Iview(R.id.login_btn_submit) private Button btn_ok;
	
	@Iview(R.id.login_et_phone) private EditText et_phone;
	@Iview(R.id.login_et_pass) private EditText et_pass;
	@Iview(R.id.login_tv_forget_pass) private TextView tv_forget;
	@Iview(R.id.login_tv_reg) private TextView tv_reg;
	@Iview(R.id.login_et_code) private EditText et_code;
	@Iview(R.id.login_lay_code) private RelativeLayout lay_code;
	@Iview(R.id.login_btn_code) private Button btn_send;
	
	private MsgReceiver msgReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mTitleView.hiddenBuyCart();
		mTitleView.hiddenLogin();
		mTitleView.hiddenMsg();
		mTitleView.setTitleText("登录");
		// Priority 1000 ranks this receiver high among receivers of the ordered SMS broadcast.
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED"); 
        intentFilter.setPriority(1000); 
        
        msgReceiver = new MsgReceiver();
        registerReceiver(msgReceiver, intentFilter); 
        
        // fill the verification code field from incoming SMS
        msgReceiver.setChangeTextViewValue(et_code);
	}

	@Override
	public void setListener() {
		tv_forget.setOnClickListener(this);
		mTitleView.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		et_phone.addTextChangedListener(this);
		btn_send.setOnClickListener(this);
		tv_reg.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(msgReceiver); 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_submit:
			String phone = et_phone.getText().toString().trim();
			String pass = et_pass.getText().toString().trim();
			
			if (phone.equals("")) {
				DialogUtil.getInstant(this).showMsg("请输入手机号");
			}else if (pass.equals("")) {
				DialogUtil.getInstant(this).showMsg("请输入密码");
			}else {
				String code = et_code.getText().toString().trim();
				// The code is only required while its row is visible; a hidden row lets an empty
				// code through.
				if (lay_code.getVisibility() == View.VISIBLE && code.equals("")) {
					DialogUtil.getInstant(this).showMsg("请输入验证码");
				}else {
					login(phone, pass, code);
				}
			}
			break;
		case R.id.login_tv_forget_pass:
			// PageActivity reads this static field to choose its first page, so it is set before
			// the activity starts.
			PageActivity.mRootPageCls = ForgetPassPage.class;
			startActivity(new Intent(this, PageActivity.class));
			break;
		case R.id.login_btn_code:
			DialogUtil.getInstant(this).sendCode(et_phone, btn_send, "login");
			break;
		case R.id.login_tv_reg:
			Intent regin = new Intent(this, RegActivity.class);
			// Registration is started for a result under LOGIN_REQUEST rather than replacing this
			// screen.
			startActivityForResult(regin, DialogUtil.LOGIN_REQUEST);
			break;
		case R.id.title_view_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	private void login(String username, String pass, String code){
		// Closes the keyboard and shows a wait dialog, which the callback dismisses before
		// handling success or failure.
		MUtil.hiddenInput(this, et_phone);
		DialogUtil.getInstant(this).showWait();
		// Example: a visible code row sends "1" with the typed code; a hidden row sends "0".
		String needCode = "0";
		if (lay_code.getVisibility() == View.VISIBLE) {
			needCode = "1";
		}
		ConnectionUtil.getInstant(this).login(username, pass, needCode, code, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String data) {
				DialogUtil.getInstant(LoginActivity.this).dismissWait();

				// The raw response text is parsed into a User, whose result flag picks the branch.
				User user = new User(data);
				if (user.isResultSuccess()) {
					ConnectionUtil.getInstant(LoginActivity.this).setUser(user, true);
					SPUtil.getInstant(LoginActivity.this).save("LOGOUT", false);
					SPUtil.getInstant(LoginActivity.this).save("passport", user.passport);
					// Saving the phone means a later visit typing the same number keeps the code
					// row hidden.
					SPUtil.getInstant(LoginActivity.this).save("LOGIN_PHONE", username);

					// Sets the result before finish so the caller receives RESULT_OK.
					setResult(RESULT_OK);
					finish();
				}else {
					DialogUtil.getInstant(LoginActivity.this).showMsg(user.getShowTip());
				}
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String str = s.toString().trim();
		// a phone number other than the last logged-in one needs a verification code
		if (str.length() >= 11) {
			if (!SPUtil.getInstant(this).get("LOGIN_PHONE", "").toString().equals(str)) {
				lay_code.setVisibility(View.VISIBLE);
			}else {
				lay_code.setVisibility(View.GONE);
			}
		}else {
			lay_code.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void notifyWebViewResumed() {
		
	}

	@Override
	public WebView getWebView() {
		// This screen has no web content, so both web hooks return null.
		return null;
	}

	@Override
	public JsInterface getJSInterface() {
		return null;
	}

	@Override
	public void onLoginSucc() {
		// Finishes with the same RESULT_OK as a direct successful login.
		setResult(RESULT_OK);
		finish();
	}
}
