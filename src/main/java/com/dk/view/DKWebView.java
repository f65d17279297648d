package com.dk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view inside LoadWebView. It tells its listener when the page is scrolled past one
 * screen height, and when it comes back, so a back-to-top button can show.
 */
public class DKWebView extends WebView {

	public interface OnStateChangeTopListener {
		public void onChange(boolean showTop);
	}

	private OnStateChangeTopListener mOnStateChangeTopListener;
	private boolean mShowTop = false;

	public DKWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DKWebView(Context context) {
		super(context);
	}

	public void setOnShowTopListener(OnStateChangeTopListener listener) {
		this.mOnStateChangeTopListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Only a change of state is reported; the listeners animate on every call.
		boolean showTop = t > getHeight();
		if (showTop != mShowTop) {
			mShowTop = showTop;
			if (mOnStateChangeTopListener != null) {
				mOnStateChangeTopListener.onChange(showTop);
			}
		}
	}
}
