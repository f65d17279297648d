/*
 * Exposes two JavaScript bridge methods that let the web page show a toast or a message dialog.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.dk.js.JsInterface;
import com.dk.util.DialogUtil;

public class DkJsInterface extends JsInterface {

	Context mContext;
	public DkJsInterface(Context context, WebView webView) {
		super(context, webView);
		mContext = context;
	}

	/**
	 * Bridge calls arrive off the main thread, so the work is posted to the UI thread; the context
	 * must be an Activity or the cast fails.
	 */
	@JavascriptInterface
	public void showToast(final String content) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
			}
		});
	}
	@JavascriptInterface
	public void showDialog(final String msg) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				DialogUtil.getInstant(mContext).showMsg(msg);
			}
		});
	}

}
