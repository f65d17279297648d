package com.dk.kiddie.layout;

import android.content.Context;
import android.webkit.WebView;

import com.dk.js.JsInterface;
import com.dk.kiddie.R;

public class CopyrightPage extends AbsTitlePage {


	public CopyrightPage(Context context) {
		super(R.layout.copyright, context);
	}
	@Override
	protected void initViews() {
		super.initViews();
		mTitle.mTitleText.setText("版权信息");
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
