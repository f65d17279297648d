package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dk.kiddie.R;

/**
 * A DKWebView with a loading overlay, an error overlay with a refresh button, and pull to refresh.
 * The layout's root holds the swipe layout that holds the web view, so the web view's third parent
 * is this view (DKWebViewClient finds it that way).
 */
public class LoadWebView extends FrameLayout {
	public DKWebView mWebView;
	private DKSwipeRefreshLayout mSwipeLayout;
	private View mLoadingLayout;
	private LoadimgView mLoadingImg;
	private View mErrorLayout;
	private TextView mErrorText;
	private volatile boolean mLoading = false;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public LoadWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadWebView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.loadwebview, this, true);
		mSwipeLayout = (DKSwipeRefreshLayout) findViewById(R.id.loadwebview_swipe_ly);
		mWebView = (DKWebView) findViewById(R.id.loadwebview_wb);
		mLoadingLayout = findViewById(R.id.loadwebview_lay_loading);
		mLoadingImg = (LoadimgView) findViewById(R.id.loadwebview_img_loading);
		mErrorLayout = findViewById(R.id.loadwebview_error_layout);
		mErrorText = (TextView) findViewById(R.id.loadwebview_tv_error);
		mLoadingLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.GONE);
		mSwipeLayout.setWebView(mWebView);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner shows the reload; it stops with hiddenLoading or an error.
				mLoading = true;
				mErrorLayout.setVisibility(View.GONE);
				mWebView.reload();
			}
		});
		findViewById(R.id.loadwebview_btn_error_refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
	}

	public WebSettings getSettings() {
		return mWebView.getSettings();
	}

	@SuppressLint("JavascriptInterface")
	public void addJavascriptInterface(Object obj, String name) {
		mWebView.addJavascriptInterface(obj, name);
	}

	public void setWebViewClient(WebViewClient client) {
		mWebView.setWebViewClient(client);
	}

	/**
	 * With showLoading the loading overlay stays until the page finishes or fails; without it the
	 * loading state is left as it is (a "javascript:" url never finishes).
	 */
	public void loadUrl(String url, boolean showLoading) {
		if (showLoading) {
			showLoading();
		}
		mWebView.loadUrl(url);
	}

	public void reload() {
		showLoading();
		mWebView.reload();
	}

	public boolean isLoading() {
		return mLoading;
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void goBack() {
		mWebView.goBack();
	}

	/** Turns pull to refresh on or off. */
	public void setRef(boolean enable) {
		mSwipeLayout.setRef(enable);
	}

	public void setOnShowTopListener(DKWebView.OnStateChangeTopListener listener) {
		mWebView.setOnShowTopListener(listener);
	}

	public void scrollTop() {
		mWebView.scrollTo(0, 0);
	}

	private void showLoading() {
		mLoading = true;
		mErrorLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mLoadingImg.start();
	}

	/**
	 * Ends the loading state. It may be called from script on a non-UI thread, so the views are
	 * changed on the UI thread.
	 */
	public void hiddenLoading() {
		mLoading = false;
		Runnable hide = new Runnable() {
			@Override
			public void run() {
				mLoadingImg.stop();
				mLoadingLayout.setVisibility(View.GONE);
				mSwipeLayout.setRefreshing(false);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			hide.run();
		} else {
			mHandler.post(hide);
		}
	}

	public void showNoNetWork(String msg) {
		showErrorLayout(msg, R.drawable.loadwebview_error_no_net_bg);
	}

	public void showError(String msg) {
		showErrorLayout(msg, R.drawable.loadwebview_error_tv_bg);
	}

	private void showErrorLayout(String msg, int background) {
		mLoading = false;
		mLoadingImg.stop();
		mLoadingLayout.setVisibility(View.GONE);
		mSwipeLayout.setRefreshing(false);
		mErrorText.setText(msg);
		mErrorText.setBackgroundResource(background);
		mErrorLayout.setVisibility(View.VISIBLE);
	}
}
