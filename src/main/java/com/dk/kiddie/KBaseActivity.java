/*
 * Base for activities hosting a web page that can steer them. Back presses are first offered to
 * the page's _phone_backClick() script. After this activity has started another one, the next
 * onResume calls notifyWebViewResumed, which subclasses can implement with doNotifyWebViewResumed.
 * onActivityResult passes login success to onLoginSucc and forwards tab results to the caller.
 */
package com.dk.kiddie;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dk.js.JsInterface;
import com.dk.util.DKWebChromeClient;
import com.dk.util.DialogUtil;
import com.dk.view.LoadWebView;
import com.torsavio.util.MBaseActivity;

public abstract class KBaseActivity extends MBaseActivity implements DKWebChromeClient.OnBackListener {

	public static String JS_METHOD_PAGE_DISPLAY = "_phone_pageDisplay()";
	/**
	 * Set by every startActivity override and cleared in onResume, so the page is notified only on
	 * returns from activities this one launched.
	 */
	private boolean mHasLaunchedActivity = false;

	@Override
	public void setListener() {

	}

	public abstract JsInterface getJSInterface();

	public abstract WebView getWebView();

	public void onLoginSucc() {

	};

	public abstract void notifyWebViewResumed();

	private DKWebChromeClient dkWebChromeClient;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DialogUtil.LOGIN_REQUEST) {
			if (resultCode == RESULT_OK) {
				onLoginSucc();
			}
		} else {
			// Outside MainActivity, a result with TAB true becomes this activity's own result, and
			// AUTOBACK "true" also closes it, so the result is handed on to this activity's
			// caller.
			if (data != null && data.getBooleanExtra("TAB", false)
					&& !(MainActivity.class.getName().equals(getClass().getName()))) {
				setResult(RESULT_OK, data);
				String autoBack = data.getStringExtra("AUTOBACK");
				if ("true".equals(autoBack)) {
					finish();
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mHasLaunchedActivity) {
			notifyWebViewResumed();
			mHasLaunchedActivity = false;
		}
	}

	void doNotifyWebViewResumed(JsInterface jsInterface, LoadWebView loadWebView) {
		if (jsInterface != null && loadWebView != null && loadWebView.mWebView != null) {
			if (!loadWebView.isLoading()) {
				jsInterface.runJsFunction(loadWebView.mWebView, JS_METHOD_PAGE_DISPLAY, null);
			}
		}
	}

	private void setHasLaunchedActivity() {
		mHasLaunchedActivity = true;
	}

	// 下面是常见用法startActivity，以下不便全部另作覆写，可根据需要覆写下面的方法
	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(intent, options);
		setHasLaunchedActivity();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		setHasLaunchedActivity();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		setHasLaunchedActivity();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		setHasLaunchedActivity();
	}

	@Override
	public void onBackPressed() {
		if (runJs("_phone_backClick()", new JsInterface.OnJsLoadEndListener() {

			@Override
			public void onLoadEnd(String function, String result) {

				// "1|fun|param" hands the call back to the caller, "0|fun|param" runs it here
				try {
					// A null, empty or "1" result runs the native back. Any other unpiped result
					// does nothing, and a malformed piped result such as "1|fun" throws on
					// array[2] and falls back to native back.
					if (result == null || result.equals("") || result.equals("1")) {
						KBaseActivity.super.onBackPressed();
					} else if (result.startsWith("1|")) {
						String[] array = result.split("\\|");
						Intent intent = new Intent();
						intent.putExtra("COMENT_B_FUN", array[1]);
						// Example: "1|close|x" returns COMENT_B_FUN close and COMENT_B_PARAMS
						// ('x').
						intent.putExtra("COMENT_B_PARAMS", "('" + array[2] + "')");
						setResult(RESULT_OK, intent);
						finish();
					} else if (result.startsWith("0|")) {
						String[] array = result.split("\\|");
						runJs(array[1] + "('" + array[2] + "')", null);
					}
				} catch (Exception e) {
					KBaseActivity.super.onBackPressed();
				}
			}
		})) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true when the script could not be run, because there is no interface or web view or
	 * the call threw, so the caller performs the native back itself. The chrome client installed
	 * here lets the page trigger onJSBack.
	 */
	private boolean runJs(String js, JsInterface.OnJsLoadEndListener listener) {
		boolean backControl = true;
		JsInterface jsInterface = getJSInterface();
		WebView mWebView = getWebView();
		if (dkWebChromeClient == null) {
			dkWebChromeClient = new DKWebChromeClient();
		}

		dkWebChromeClient.setOnBackListener(this);

		if (jsInterface != null && mWebView != null) {
			mWebView.setWebChromeClient(dkWebChromeClient);

			try {

				jsInterface.runJsFunction(mWebView, js, listener);
				backControl = false;
			} catch (Exception e) {

			}
		}

		return backControl;
	}

	@Override
	public void onJSBack() {
		super.onBackPressed();

	}

}
