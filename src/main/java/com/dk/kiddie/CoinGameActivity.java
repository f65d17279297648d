/*
 * Shows a coin-earning web page in a WebView and exposes three JavaScript bridge calls under the
 * "DkJs" name: one opens the money-tree screen, one opens the lottery screen and one shows the
 * daily sign-in dialog. The title bar shows the current user's coin count, read from the shared
 * ConnectionUtil user. It is refreshed when a started screen returns RESULT_OK and when the
 * sign-in dialog reports through the listener. onCreate must restore the cached user before
 * reading it, since the page URL and coin display depend on it.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dk.bean.BaseBean;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.view.LoadWebView;
import com.dk.view.TitleView;
import com.torsavio.util.MBaseActivity;

/**
 * 赚金币
 */
public class CoinGameActivity extends KBaseActivity implements View.OnClickListener {
	public static final String HomeJsNamespace = "DkJs";
	@MBaseActivity.Iview(R.id.coin_game_wb_content)
	private LoadWebView mWebView;
	@MBaseActivity.Iview(R.id.coin_game_title_view)
	private TitleView mTitleView;
	User user;
	private CoinGameJs mCoinGameJs;
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coin_game);
		mTitleView.setTitleText("赚金币");
		mTitleView.setOnClickListener(this);
		// Runs before the user is read on the next line: after the activity is recreated, the
		// cached user is reloaded from file unless a logout was recorded, so the coin count and
		// game URL still see the login.
		makeSureUser(savedInstanceState);
		user = ConnectionUtil.getInstant(this).getUser();
		mTitleView.hiddenBuyCart();
		mTitleView.hiddenLogin();
		mTitleView.hiddenMsg();
		if (user != null) {
			mTitleView.setCoin(user.coin);
		}
		// 初始化 WebView
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");

		// 初始化 Js 交互
		mCoinGameJs = new CoinGameJs(this);
		mWebView.addJavascriptInterface(mCoinGameJs,HomeJsNamespace);

		// 加载 WebView
		mWebView.setWebViewClient(new DKWebViewClient());
		// With no user, a null passport is passed when building the game URL.
		mWebView.loadUrl(ConnectionUtil.htmlGameUrl(this, user != null ? user.passport : null),false);
	

	}

	private void makeSureUser(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (!(Boolean) SPUtil.getInstant(this).get("LOGOUT", false)) {
				ConnectionUtil mConnectionUtil = ConnectionUtil.getInstant(this);
				if (mConnectionUtil.getUser() == null) {
					User user = (User) BaseBean.loadFromFile(this, "CacheUserBean");
					mConnectionUtil.setUser(user, false);
				}
			}
		}
	}

	private class CoinGameJs extends JsInterface {
		public CoinGameJs(Context context) {
			super(context, mWebView.mWebView);
		}
		@JavascriptInterface
		public void shakeCoin() {
			if (check()) {
				Intent mIntent = new Intent();
				mIntent.setClass(CoinGameActivity.this,MoneyTreeActivity.class);
				// Request code 10001 is not checked in onActivityResult; any RESULT_OK return
				// refreshes the coin count.
				startActivityForResult(mIntent, 10001);
			}
		}

		@JavascriptInterface
		public void cratchCoin() {
			if (check()) {
				startActivity(LatombolaActivity.class);
			}
		}
		@JavascriptInterface
		public void daySign(){
			if (check()) {
				DialogUtil.getInstant(CoinGameActivity.this).showSingleDayDialog(listener);
			}
			
		}
	}




	/**
	 * Starts the given screen for a result (request code 1) rather than plainly, so that its
	 * RESULT_OK return reaches onActivityResult and updates the coins.
	 */
	public void startActivity(Class<?> cls) {
		Intent mIntent = new Intent(this, cls);
		startActivityForResult(mIntent, 1);
	}

	public interface OnSingleDayListener {
		public void onSingle();
	}
	
	/**
	 * Called by the day sign-in dialog; reads the user again from ConnectionUtil so the title
	 * shows the coin count as it is after signing in.
	 */
	private OnSingleDayListener listener = new OnSingleDayListener() {
		
		@Override
		public void onSingle() {
			User user = ConnectionUtil.getInstant(CoinGameActivity.this).getUser();
			mTitleView.setCoin(user.coin);
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_view_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		User mUser = ConnectionUtil.getInstant(this).getUser();
		if (resultCode == RESULT_OK && mUser != null) {
			mTitleView.setCoin(mUser.coin);
		}

	}

	@Override
	public void notifyWebViewResumed() {
		doNotifyWebViewResumed(mCoinGameJs, mWebView);
	}

	@Override
	public WebView getWebView() {
		return mWebView.mWebView;
	}

	@Override
	public JsInterface getJSInterface() {
		return mCoinGameJs;
	}

	@Override
	public void findId() {
		
	}

	@Override
	public void setListener() {
		
	}
}
