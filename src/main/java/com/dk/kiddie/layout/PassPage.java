/*
 * Password-change page that takes the old password, a new one and its confirmation, checks them
 * locally, then sends them with the current user's passport to the server. initViews binds the
 * widgets, and setupViews sets the title and routes the submit button to onClick. On submit,
 * check() validates the input and stores the trimmed srcPass and newPass that savePass sends. On
 * success the returned passport replaces the one on the current User and the page goes back;
 * otherwise the server's tip is shown.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;

public class PassPage extends AbsTitlePage{
	Button btn_submit;
	TextView tv_title;
	EditText et_src_pass,et_new_pass,et_confirm_pass;
	public PassPage(Context context) {
		super(R.layout.user_info_update_password, context);
	}
	@Override
	protected void initViews() {
		super.initViews();
		tv_title=(TextView)findViewById(R.id.title_text_tv);
		et_src_pass=(EditText)findViewById(R.id.user_info_update_pass_et_src_pass);
		et_new_pass=(EditText)findViewById(R.id.user_info_update_pass_et_new_pass);
		et_confirm_pass=(EditText)findViewById(R.id.user_info_update_pass_et_confirm_pass);
		btn_submit=(Button)findViewById(R.id.user_info_update_pass_btn_submit);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.user_info_update_pass_btn_submit:
			// check() must run first: it validates the input and also fills srcPass and newPass,
			// which the request below reads.
			if(check()){
				DialogUtil.getInstant(mContext).showWait();
				final User user=ConnectionUtil.getInstant(mContext).getUser();
				ConnectionUtil.getInstant(mContext).savePass(
						user.passport, srcPass, newPass, 
						new ConnectionUtil.OnDataLoadEndListener() {
					
					@Override
					public void OnLoadEnd(String object) {
						DialogUtil.getInstant(mContext).dismiss();
						User user2=new User(object);
						if(user2.isResultSuccess()){
							// The passport on the User from getUser is replaced with the one
							// returned by the server, so later requests from that object carry the
							// new value.
							user.passport=user2.passport;
							DialogUtil.getInstant(mContext).showMsg("修改成功");
							getActivity().onBackPressed();
							// The fields are cleared after going back, so the page is empty if it
							// is opened again.
							et_confirm_pass.setText("");
							et_new_pass.setText("");
							et_src_pass.setText("");
						}else{
							DialogUtil.getInstant(mContext).showMsg(user2.getShowTip());
						}
					}
				});
			}
			break;

		default:
			break;
		}
	}
	/**
	 * These hold the trimmed values from the last check(); newPass is only refreshed when the old
	 * password is non-empty.
	 */
	String srcPass="",newPass="";
	/**
	 * The tests run in order: old password non-empty, new non-empty, confirmation non-empty, then
	 * new equals confirmation. Only the first failure shows a toast. Input is trimmed, so " abc "
	 * and "abc" count as the same.
	 */
	private boolean check() {
		boolean ret=false;
		srcPass=et_src_pass.getText().toString().trim();
		if(srcPass.equals(""))
			Toast.makeText(mContext, R.string.user_info_update_pass_src, Toast.LENGTH_SHORT).show();
		else{
			newPass=et_new_pass.getText().toString().trim();
			if(newPass.equals(""))
				Toast.makeText(mContext, R.string.user_info_update_pass_new, Toast.LENGTH_SHORT).show();
			else{
				String pass2=et_confirm_pass.getText().toString().trim();
				if(pass2.equals(""))
					Toast.makeText(mContext, R.string.user_info_update_pass_new_confrim, Toast.LENGTH_SHORT).show();
				else{
					if(!newPass.equals(pass2))
						Toast.makeText(mContext, R.string.user_info_update_pass_new_not_same, Toast.LENGTH_SHORT).show();
					else{
						ret=true;
					}
				}
			}
			
		}
		return ret;
	}
	@Override
	protected void setupViews() {
		super.setupViews();
		tv_title.setText(R.string.update_password);
		btn_submit.setOnClickListener(this);
	}
	@Override
	public void notifyPageWebViewResumed() {
	}
	@Override
	public WebView getWeb() {
		return null;
	}
	@Override
	public JsInterface getJSInterface() {
		return null;
	}
	
}
