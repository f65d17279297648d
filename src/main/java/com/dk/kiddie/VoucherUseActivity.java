/*
 * Shows a fixed voucher-usage screen whose title bar hides the cart, login and message items. Any
 * click delivered to this activity goes back.
 */
package com.dk.kiddie;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dk.js.JsInterface;
import com.dk.view.TitleView;
import com.torsavio.util.MBaseActivity;

/**
 * 优惠券使用
 * */
public class VoucherUseActivity extends KBaseActivity implements View.OnClickListener {
	
	@MBaseActivity.Iview(R.id.voucher_use_title_view)
	private TitleView mTitleView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_use);
		mTitleView.hiddenBuyCart();
		mTitleView.hiddenLogin();
		mTitleView.hiddenMsg();
		mTitleView.setTitleText("优惠券使用");
	}

	@Override
	public void findId() {

	}

	@Override
	public void setListener() {
		mTitleView.setOnClickListener(this);
	}

	/**
	 * Only the title view is given this listener, and any click it delivers goes back.
	 */
	@Override
	public void onClick(View view) {
		onBackPressed();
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

}
