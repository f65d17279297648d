/*
 * Wraps one root view and its Context so a page can find its views, read resources and start
 * activities through its host activity. doNotifyWebViewResumed lets a subclass tell its web page
 * it is shown again, through its script bridge and only once loading has finished.
 */
package com.peldenix.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.dk.js.JsInterface;
import com.dk.kiddie.KBaseActivity;
import com.dk.view.LoadWebView;

/**
 * A part of a screen built around one root view, either inflated from a layout or wrapped. The
 * constructors do not call initViews/setupViews; subclasses call them.
 */
public abstract class AbsPage implements View.OnClickListener {

    protected Context mContext;
    private View mRootView;

    public AbsPage(View root, Context context) {
        mContext = context;
        mRootView = root;
    }

    public AbsPage(int layoutResId, Context context) {
        mContext = context;
        // With a null parent the root's own layout attributes are dropped, so whoever adds the
        // view supplies its layout params.
        mRootView = LayoutInflater.from(context).inflate(layoutResId, null);
    }

    protected void initViews() {
    }

    protected void setupViews() {
    }

    public View findViewById(int id) {
        // Returns null instead of throwing when the page was built around a null root.
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    public View getRootView() {
        return mRootView;
    }

    public Activity getActivity() {
        // Throws ClassCastException when the page was built with a context that is not an
        // Activity, such as the application context.
        return (Activity) mContext;
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public int getResourceColor(int colorResId) {
        return getResources().getColor(colorResId);
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mContext);
    }

    // Through the activity, so its overrides run and the result comes back to its top page.
    public void startActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Empty default; a subclass overrides it for the views it gives this page as their click
     * listener.
     */
    @Override
    public void onClick(View v) {
    }

    protected void doNotifyWebViewResumed(JsInterface jsInterface, LoadWebView loadWebView) {
        // Does nothing if the bridge, the wrapper or its web view is missing.
        if (jsInterface != null && loadWebView != null && loadWebView.mWebView != null) {
            // While the page is still loading, no display call is made.
            if (!loadWebView.isLoading()) {
                jsInterface.runJsFunction(loadWebView.mWebView,
                        KBaseActivity.JS_METHOD_PAGE_DISPLAY, null);
            }
        }
    }

    public abstract void notifyPageWebViewResumed();

    public abstract WebView getWeb();

    public abstract JsInterface getJSInterface();

}
