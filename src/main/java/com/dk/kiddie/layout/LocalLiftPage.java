/*
 * Shows local-life web content inside a title page, with a script bridge, a back-to-top image and
 * a city button in the title bar. The constructor inflates the layout and calls initWebView, which
 * builds the bridge, wires the scroll-driven top image and the city label, then calls load. load
 * builds the page URL from the signed-in user's passport and mAreaId. Picking a city in
 * LocalCitySelectActivity returns an AREA_ID through onActivityResult, which stores it and loads
 * again. Other code reaches the bridge through getJSInterface, getWeb and runJsInterface.
 */
package com.dk.kiddie.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.js.LocalPageJsInterface;
import com.dk.kiddie.LocalCitySelectActivity;
import com.dk.kiddie.PageActivity;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.view.DKWebView;
import com.dk.view.LoadWebView;
import com.torsavio.util.MAnimUtil;

/**
 * <p>
 * The local life page which consists of webview。
 * </p>
 */
public class LocalLiftPage extends AbsTitlePage {

	/**
	 * Name the bridge object is registered under in the web view, so page scripts address it by
	 * this name.
	 */
	public static final String NAMESPACE = "DkJs";

	private LoadWebView mWebView;

	/** js类成员变量。        */
	private LocalPageJsInterface mLocalPageJsInterface;

	private TextView mTitleTextRight;

	/** 默认的区域ID号 */
	private static final String DEFAULT_AREA_ID = "0";
	/** 获取区域ID号             **/
	private String mAreaId = DEFAULT_AREA_ID;

	private ImageView mImgTop;
	/** 服务接口的URL        */
	private String mUrl = "";
	/** 服务接口URL的TITLE        */
	private String mURLTitle = "";
	/**
	 * Raw city last passed to setLocalCity, possibly null; sent to the city picker as
	 * CURRENT_CITY.
	 */
	private String mCity;

	public LocalLiftPage(Context context) {
		super(R.layout.local_life, context);
		initWebView();
	}

	/**
	 * Delegates to the bridge, which exists as soon as the constructor has returned, because the
	 * constructor runs initWebView.
	 */
	public void setOnBottomClickListener(JsInterface.OnBottomClickListener l) {
		mLocalPageJsInterface.setOnBottomClickListener(l);
	}

	private void initWebView() {
		mWebView = (LoadWebView) findViewById(R.id.local_life_webview);
		// The bridge is given the inner WebView and this page, so it can call back into both.
		mLocalPageJsInterface = new LocalPageJsInterface(getActivity(), mWebView.mWebView, this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// Registered before load() at the end of this method, so the first page loaded can already
		// reach the bridge.
		mWebView.addJavascriptInterface(mLocalPageJsInterface, NAMESPACE);
		mWebView.setWebViewClient(new DKWebViewClient());
		mImgTop = (ImageView) findViewById(R.id.local_life_img_top);
		mImgTop.setOnClickListener(this);
		mWebView.setRef(true);
		mWebView.setOnShowTopListener(new DKWebView.OnStateChangeTopListener() {
			@Override
			public void onChange(boolean showTop) {
				// showTop true gives from 0, to 1; false gives from 1, to 0, so the animation runs
				// in the direction of the change.
				final float from = showTop ? 0 : 1;
				final float to = 1 - from;
				Animation a = MAnimUtil.getInstant(mContext).getApaleAnim(from, to, 300);
				mImgTop.startAnimation(a);
				// Visibility is switched at once; the animation started just above plays on top of
				// the new state.
				mImgTop.setVisibility(showTop ? View.VISIBLE : View.GONE);
			}
		});
		mTitleTextRight = (TextView) findViewById(R.id.title_text_right);
		mTitleTextRight.setBackgroundResource(R.drawable.local_page_locate);
		mTitleTextRight.setVisibility(View.VISIBLE);
		mTitleTextRight.setOnClickListener(this);
		// Starts with the R.string.unknown label until a city is supplied.
		setLocalCity(null);
		load();
	}

	/**
	 * With no user the passport is null and is passed on as such; mAreaId is "0" until a city is
	 * picked.
	 */
	public void load() {
		final User me = ConnectionUtil.getInstant(getActivity()).getUser();
		final String passport = me != null ? me.passport : null;
		final String url = ConnectionUtil.htmlLocalPageUrl(getActivity(), passport, mAreaId);
		mWebView.loadUrl(url, true);
	}

	/**
	 * Null or empty shows the unknown string, while mCity keeps the raw value.
	 */
	public void setLocalCity(String city) {
		mCity = city;
		if (TextUtils.isEmpty(city)) {
			mTitleTextRight.setText(R.string.unknown);
		} else {
			mTitleTextRight.setText(city);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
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
		// INVISIBLE rather than GONE keeps the left view's space in the title layout.
		mTitle.mLeftView.setVisibility(View.INVISIBLE);
		mTitle.mTitleText.setText(R.string.local_life);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.title_view_msg:
				// The static root page class must be set before PageActivity starts, since that
				// activity reads it.
				PageActivity.mRootPageCls = MsgPage.class;
				Intent it = new Intent(mContext, PageActivity.class);
				it.putExtra("TITLE", mURLTitle);
				it.putExtra("URL", mUrl);
				startActivityForResult(it, R.id.my_message_line);
				break;
			case R.id.title_text_right:
				Intent i = new Intent(mContext, LocalCitySelectActivity.class);
				i.putExtra("CURRENT_CITY", mCity);
				// This request code is the one onActivityResult checks for.
				startActivityForResult(i, R.layout.local_city_select);
				break;
			case R.id.local_life_img_top:
				mWebView.scrollTop();
				break;
			default:
				break;
		}
	}

	public void reload() {
		mWebView.reload();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result that has data counts; an empty AREA_ID keeps the current area and
		// skips the reload.
		if (requestCode == R.layout.local_city_select && resultCode == Activity.RESULT_OK && data != null) {
			String aid = data.getStringExtra("AREA_ID");
			if ( ! TextUtils.isEmpty(aid)) {
				mAreaId = aid;
				load();
			}
		}
	}

	public void runJsInterface(String js) {
		// Null or empty script text is ignored rather than sent to the web view.
		if (mLocalPageJsInterface != null && js != null && !js.equals("")) {
			mLocalPageJsInterface.runJsFunction(mWebView.mWebView, js, null);
		}
	}

	@Override
	public void notifyPageWebViewResumed() {
		doNotifyWebViewResumed(mLocalPageJsInterface, mWebView);
	}

	@Override
	public WebView getWeb() {
		return mWebView.mWebView;
	}

	@Override
	public JsInterface getJSInterface() {
		return mLocalPageJsInterface;
	}
}
