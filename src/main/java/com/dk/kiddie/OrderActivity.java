package com.dk.kiddie;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.dk.js.JsInterface;
import com.dk.kiddie.layout.AbsTitlePage;
import com.dk.kiddie.layout.OrderNewPage;

/**
 * Checkout screen started by the page script's gotoOrder: shows the order form at the "URL" extra
 * under the "TITLE" extra.
 */
public class OrderActivity extends PagerBaseActivity {
	private OrderNewPage mPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_order_parent);
		mPage.setTitle(getIntent().getStringExtra("TITLE"));
		mPage.loadUrl(getIntent().getStringExtra("URL"));
	}

	@Override
	public ViewPager getViewPager() {
		return (ViewPager) findViewById(R.id.create_order_parent_pager);
	}

	/**
	 * init calls this from setContentView, before onCreate goes on, so the page is made here; later
	 * calls return the same page.
	 */
	@Override
	public AbsTitlePage getPage() {
		if (mPage == null) {
			mPage = new OrderNewPage(R.layout.create_order, this);
		}
		return mPage;
	}

	@Override
	public JsInterface getJSInterface() {
		return mPage == null ? null : mPage.getJSInterface();
	}

	@Override
	public WebView getWebView() {
		return mPage == null ? null : mPage.getWeb();
	}
}
