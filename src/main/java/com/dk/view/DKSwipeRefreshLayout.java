package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class DKSwipeRefreshLayout extends SwipeRefreshLayout {

	public DKSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DKSwipeRefreshLayout(Context context) {
		super(context);
	}

	public WebView mWebView;
	boolean mRef = false;
	// The refresh gesture is intercepted only after setRef(true); mWebView must be set by then.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!mRef)
			return false;
		boolean res = super.onInterceptTouchEvent(ev);
		// Once the refresh layout takes the gesture, the WebView gets a cancel copy so it ends its
		// own touch without taking it as a tap.
		if(res){
			//给WebView发送取消事件
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			mWebView.onTouchEvent(cancel);
		}
		return res;
	}

	public void setWebView(WebView webView) {
		this.mWebView = webView;
	}

	// The refresh drag only runs while the WebView is at the top, scrollY 0 or 1.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mWebView!=null){
			//不是在顶部就打回
			if(mWebView.getScrollY() > 1)
				return false;
		}
		//事件继续执行
		return super.onTouchEvent(event);
	}

	public void setRef(boolean b) {
		this.mRef = b;
	}
}
