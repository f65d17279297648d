/*
 * Routes a WebView's page events to the LoadWebView that hosts it and decides where tapped links
 * go. A finished load hides the host's loading indicator, and a load error shows either a
 * no-network message or a generic error message. A tapped link opens a detail screen in
 * WebPageActivity, goes to the system handler for tel: and sms: links, or reloads in the same
 * view.
 */
package com.dk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dk.kiddie.R;
import com.dk.kiddie.WebPageActivity;
import com.dk.kiddie.layout.GiftDetailpage;
import com.dk.kiddie.layout.GoodsDetailpage;
import com.dk.kiddie.layout.HomePage;
import com.dk.view.LoadWebView;

public class DKWebViewClient extends WebViewClient {
	private static final String SMS = "sms:";
	private static final String TEL = "tel:";
	
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.e("aa", "=======onPageFinished");
		super.onPageFinished(view, url);
		// The loading indicator is hidden only when the WebView sits exactly three levels under a
		// LoadWebView; for any other layout this callback does nothing extra.
		if(view.getParent().getParent().getParent() instanceof LoadWebView) {
			LoadWebView loadView = (LoadWebView) (view.getParent().getParent().getParent());
			loadView.hiddenLoading();
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.e("aa", "======onReceivedError");
		if(view.getParent().getParent().getParent() instanceof LoadWebView) {
			LoadWebView loadView = (LoadWebView) (view.getParent().getParent().getParent());
			// Connectivity is checked when the error arrives, so an offline device gets the
			// no-network text rather than the generic error text.
			if(!Util.isNetworkConnected(view.getContext())) {
				loadView.showNoNetWork(view.getContext().getString(R.string.loadwebview_no_net));
			} else {
				loadView.showError(view.getContext().getString(R.string.loadwebview_error));
			}
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.contains("goodsdetail.php")) {
			// Both detail branches set the static WebPageActivity.mRootPageCls before starting the
			// activity, pass the URL in the IntentParam_Url extra and use
			// HomePage.GiftDetail_Request as the request code; the cast requires the view's
			// context to be an Activity.
			WebPageActivity.mRootPageCls = GoodsDetailpage.class;
			// 创建内部Intent
			Intent intent = new Intent(view.getContext(), WebPageActivity.class);
			// 装入参数
			intent.putExtra("IntentParam_Url", url);
			// 启动内部页面
			((Activity)view.getContext()).startActivityForResult(intent, HomePage.GiftDetail_Request);
		} else if(url.contains("giftdetail.php")) {
			WebPageActivity.mRootPageCls = GiftDetailpage.class;
			// 创建内部Intent
			Intent intent = new Intent(view.getContext(), WebPageActivity.class);
			// 装入参数
			intent.putExtra("IntentParam_Url", url);
			// 启动内部页面
			((Activity)view.getContext()).startActivityForResult(intent, HomePage.GiftDetail_Request);
		} else if(url.startsWith(TEL) || url.startsWith(SMS)) {
			// tel: and sms: URIs go to whichever app handles ACTION_VIEW; if none exists, the
			// ActivityNotFoundException is caught and the tap does nothing.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			try {
				view.getContext().startActivity(intent);
	        } catch(ActivityNotFoundException ex) {
        }
		} else {
			view.loadUrl(url);
		}
		// Returning true for every URL stops the WebView from navigating on its own, so ordinary
		// links load only through the explicit loadUrl call.
		return true;
	}
}
