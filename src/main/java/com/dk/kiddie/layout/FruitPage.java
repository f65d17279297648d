/*
 * Shows a web page, built from the current user's passport, in a LoadWebView, and exposes a
 * JsInterface to the page's scripts under the name DkJs. The constructor sets up the web view,
 * interface and client and loads at once. The public setters hand a bottom-click listener and a
 * BottomView to that same interface. Tapping the top image scrolls the web view up, and the
 * message icon opens MsgPage inside PageActivity for a result.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.PageActivity;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.view.BottomView;
import com.dk.view.LoadWebView;

public class FruitPage extends AbsTitlePage {

	public static final String NAMESPACE = "DkJs";

	private String mUrl = "";
	private String mURLTitle = "";

	private LoadWebView mWebView;
	private ImageView mImgTop;
	private BottomView mBottomView;
	
	private JsInterface mLocalPageJsInterface;

	public FruitPage(Context context) {
		super(R.layout.local_life, context);
		// mLocalPageJsInterface is created here, and setOnBottomClickListener and setBottomView
		// depend on it.
		initWebView();
	}
	
	public void setOnBottomClickListener(JsInterface.OnBottomClickListener listener) {
		mLocalPageJsInterface.setOnBottomClickListener(listener);
	}

	private void initWebView() {
		mWebView = (LoadWebView) findViewById(R.id.local_life_webview);
		mLocalPageJsInterface = new JsInterface(getActivity(), mWebView.mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// The interface is registered before load() so that scripts on the first page can already
		// call it.
		mWebView.addJavascriptInterface(mLocalPageJsInterface, NAMESPACE);
		mWebView.setWebViewClient(new DKWebViewClient());

		mImgTop = (ImageView) findViewById(R.id.local_life_img_top);
		mImgTop.setOnClickListener(this);

		mWebView.setRef(true);
		load();
	}
	
	public void load() {
		User user = ConnectionUtil.getInstant(getActivity()).getUser();
		// With no logged-in user, a null passport is passed to the URL builder.
		String passport = user != null ? user.passport : null;
		String url = ConnectionUtil.htmlFruitPageUrl(getActivity(), passport);
		mWebView.loadUrl(url, true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setBottomView(BottomView mBottomView) {
		this.mBottomView = mBottomView;
		mLocalPageJsInterface.setBottomView(this.mBottomView);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mTitle.img_buycart_icon.setVisibility(View.GONE);
		mTitle.img_msg_icon.setOnClickListener(this);
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		mTitle.mLeftView.setVisibility(View.INVISIBLE);
		mTitle.mTitleText.setText(R.string.fruit_page);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.local_life_img_top:
			mWebView.scrollTop();
			break;
			
		case R.id.title_view_msg:
			// The static field is set before the activity starts, so PageActivity is given MsgPage
			// as its root page.
			PageActivity.mRootPageCls = MsgPage.class;
            Intent mIntent = new Intent(mContext, PageActivity.class);
            mIntent.putExtra("TITLE", mURLTitle);
            mIntent.putExtra("URL", mUrl);
            startActivityForResult(mIntent, R.id.my_message_line);
			break;
		}
	}
	
	public void reload()
	{
		mWebView.reload();
	}
	
	public void runJsInterface(String strJsFunction)
	{
		// Ignores null or empty function names and a missing interface; otherwise the function
		// runs in the inner WebView with a null third argument.
		if (mLocalPageJsInterface != null && strJsFunction != null && !strJsFunction.equals(""))
			mLocalPageJsInterface.runJsFunction(mWebView.mWebView, strJsFunction, null);
	}

	@Override
	public void notifyPageWebViewResumed() {
		doNotifyWebViewResumed(mLocalPageJsInterface, mWebView);
	}

	@Override
	public WebView getWeb() {
		// This is the inner WebView wrapped by LoadWebView, the same one the JsInterface was built
		// with.
		return mWebView.mWebView;
	}

	@Override
	public JsInterface getJSInterface() {
		return mLocalPageJsInterface;
	}
}
