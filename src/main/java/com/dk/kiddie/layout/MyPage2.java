/*
 * Hosts a WebView page for the signed-in user and gives its scripts a JavaScript bridge under the
 * name in NAMESPACE. load builds the page URL from the current user's passport and remembers that
 * user. onResume compares the remembered user with the current one to choose between a fresh load
 * and a plain reload. The title bar's message icon opens a message page in PageActivity. The
 * bridge and setMyNum forward counts to the bottom view supplied through setBottomView.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.js.MyPageJsInterface;
import com.dk.kiddie.PageActivity;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.view.BottomView;
import com.dk.view.LoadWebView;

/**
 * NAMESPACE is the global name page scripts use to call MyPageJsInterface.
 */
public class MyPage2 extends AbsTitlePage {
	public static final String NAMESPACE = "DkJs";

	private User mLastUser;
	private LoadWebView mWebView;
	private String mUrl = "";
	private String mURLTitle = "";
	private MyPageJsInterface mMyPageJsInterface;
	private int page = -1;
	private BottomView mBottomView;

	public MyPage2(Context context) {
		super(R.layout.my_layout2, context);
		// The bridge is created here, so setOnBottomClickListener, setBottomView and
		// runJsInterface work only after construction.
		initWebView();
	}

	public void setOnBottomClickListener(JsInterface.OnBottomClickListener listener) {
		mMyPageJsInterface.setOnBottomClickListener(listener);
	}

	@SuppressLint({ "SetJavaScriptEnabled" })
	private void initWebView() {
		mWebView = (LoadWebView) findViewById(R.id.activty_wb_content);
		// The bridge gets the inner WebView, which it uses for script calls back into the page.
		mMyPageJsInterface = new MyPageJsInterface(getActivity(), mWebView.mWebView, this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.addJavascriptInterface(mMyPageJsInterface, NAMESPACE);
		mWebView.setWebViewClient(new MyPageWebViewClient());
	}

	/**
	 * With no current user nothing is loaded, but mLastUser becomes null, so the next onResume
	 * tries load again.
	 */
	public void load() {
		User user = ConnectionUtil.getInstant(getActivity()).getUser();
		if (user != null) {
			String url = ConnectionUtil.htmlMyPageUrl(getActivity(), user.passport);
			mWebView.loadUrl(url, true);
		}
		mLastUser = user;
	}

	public void setBottomView(BottomView view) {
		mBottomView = view;
		mMyPageJsInterface.setBottomView(mBottomView);
	}

	public void onResume() {
		super.onResume();

		// The checks below reduce to this: when the current user is null or temporary and the
		// remembered one was real, load. When the remembered user was temporary and the current
		// one is real, load. In the remaining cases, load only if the passport changed, otherwise
		// reload.
		if (mLastUser == null) {
			load();
		} else {
			User user = ConnectionUtil.getInstant(getActivity()).getUser();
			if ((user != null && !user.isTemp()) || mLastUser == null || mLastUser.isTemp()) {
				if ((mLastUser != null && !mLastUser.isTemp()) || user == null || user.isTemp()) {
					// a different logged-in account needs a fresh load, otherwise just reload
					if (user != null && mLastUser != null && user.passport != null
							&& !user.passport.equals(mLastUser.passport)) {
						load();
					} else {
						reload();
					}
				} else {
					load();
				}
			} else {
				load();
			}
		}
	}

	protected void initViews() {
		super.initViews();
		mTitle.img_buycart_icon.setVisibility(View.GONE);
		mTitle.img_msg_icon.setOnClickListener(this);
	}

	public void showMsg(int num) {
		mTitle.showMsg(num);
	}

	protected void setupViews() {
		super.setupViews();
		mTitle.mLeftView.setVisibility(View.INVISIBLE);
		mTitle.mTitleText.setText(R.string.tabtext3);
	}
	
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.title_view_msg:
			// The root page class is set in a static field before the intent is sent; the view id
			// R.id.my_message_line serves as the request code.
			PageActivity.mRootPageCls = MsgPage.class;
			Intent intent = new Intent(mContext, PageActivity.class);
			intent.putExtra("TITLE", mURLTitle);
			intent.putExtra("URL", mUrl);
			startActivityForResult(intent, R.id.my_message_line);
		}
	}

	public void reload() {
		mWebView.reload();
	}

	/**
	 * Any result clears the title and URL extras back to their starting values for the next
	 * message-page launch.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mURLTitle = "";
		mUrl = "";
	}

	/**
	 * Maps action ids 4, 5 and 1 to page values 1, 2 and -1; any other id leaves page unchanged.
	 */
	public void performClick(int whatId, String param, String param2) {
		switch (whatId) {
		case 4:
			page = 1;
			break;
		case 5:
			page = 2;
			break;
		case 1:
			page = -1;
			break;
		}
	}

	public void setDeviceNum(int num) {
	}

	public void updateByUserInfo() {
	}

	public void refreshFromNet() {
	}

	/**
	 * A missing or temporary user always shows 0, whatever num is; mBottomView must have been set
	 * by setBottomView first.
	 */
	public void setMyNum(int num) {
		User user = ConnectionUtil.getInstant(getActivity()).getUser();
		if (user != null && !user.isTemp())
			mBottomView.showMyNum(num);
		else
			mBottomView.showMyNum(0);
	}

	/**
	 * Null or empty method names are ignored; the call runs in the inner WebView with no
	 * arguments.
	 */
	public void runJsInterface(String methodName) {
		if (mMyPageJsInterface != null && methodName != null && !methodName.equals(""))
			mMyPageJsInterface.runJsFunction(mWebView.mWebView, methodName, null);
	}

	@Override
	public void notifyPageWebViewResumed() {
	}

	@Override
	public WebView getWeb() {
		return mWebView.mWebView;
	}

	@Override
	public JsInterface getJSInterface() {
		return mMyPageJsInterface;
	}

	private class MyPageWebViewClient extends DKWebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
}
