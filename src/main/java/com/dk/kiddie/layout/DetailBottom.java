/*
 * Wraps an already-inflated root view as a page for a detail screen's bottom bar. Its constructor
 * runs initViews and setupViews itself, and initViews looks up the info text and the main button's
 * text view. It reports no web view or script interface.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldenix.pages.AbsPage;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;

public class DetailBottom extends AbsPage {

	TextView mInfoTextView;
	TextView mMainTextView;

	public DetailBottom(View root, Context c) {
		super(root, c);
		initViews();
		setupViews();

	}

	@Override
	protected void initViews() {
		super.initViews();
		mInfoTextView = (TextView) findViewById(R.id.detail_bottom_tv);
		mMainTextView = (TextView) findViewById(R.id.detail_bottom_main_bt);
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
