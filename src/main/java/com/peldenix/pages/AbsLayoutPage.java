package com.peldenix.pages;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

/**
 * A full page shown in a PageContainer. mContainer is set when the page is pushed.
 */
public abstract class AbsLayoutPage extends AbsPage {

    protected PageContainer mContainer;
    protected OnPageEndListener mPageEndListener;
    protected int mRequest;

    public AbsLayoutPage(int layoutResId, Context context) {
        super(layoutResId, context);
    }

    /**
     * Only stored; the page calls the listener itself, and nothing clears it.
     */
    public void setPageEndListener(OnPageEndListener l, int requestCode) {
        mPageEndListener = l;
        mRequest = requestCode;
    }

    public PageContainer getContainer() {
        return mContainer;
    }

    public void pushView(AbsLayoutPage page, boolean animate) {
        mContainer.pushView(page, animate);
    }

    public void popTopView(boolean animate) {
        mContainer.popTopView(animate);
    }

    // May run more than once on the same page.
    public void onCreate() {
    }

    public void setIntentData(Intent data) {
    }

    /**
     * Called by the container each time the page is pushed.
     */
    public void onPush() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLoginSucc() {
    }

    /**
     * True when the page handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public interface OnPageEndListener {
        void onPageEnd(int requestCode, int resultCode, Object data);
    }

}
