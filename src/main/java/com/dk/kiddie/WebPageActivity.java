/*
 * Hosts the root page supplied by PageActivity as a title page. When that page is a detail page,
 * it loads the URL passed under IntentParam_Url and is notified on destroy.
 */
package com.dk.kiddie;

import android.os.Bundle;

import com.dk.kiddie.layout.AbsDetailPage;
import com.dk.kiddie.layout.AbsTitlePage;
import com.dk.util.Util;

public class WebPageActivity extends PageActivity {
	public static final String IntentParam_Url = "IntentParam_Url";

	AbsTitlePage page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra(IntentParam_Url);
		page = (AbsTitlePage) mRootPage;
		
		boolean isAbsDetailPage = page instanceof AbsDetailPage;

		// Missing data is an error only for detail pages: other pages run onCreate without a URL.
		if ((url == null || page == null) && isAbsDetailPage) {
			Util.toastUser(this, "内部错误");
			finish();
		} else {
			page.onCreate();

			if (isAbsDetailPage) {
				((AbsDetailPage) page).loadUrl(url);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (page != null && page instanceof AbsDetailPage) {
			((AbsDetailPage) page).onDestory();
		}
		super.onDestroy();
	}

	/**
	 * Forwards the resumed notice to the hosted page.
	 */
	@Override
	public void notifyWebViewResumed() {
		page.notifyPageWebViewResumed();
	}
}
