package com.peldenix.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.torsavio.util.MAnimUtil;

import java.util.ArrayList;

/**
 * A stack of pages; the first page pushed is the root. Only the top page's view is visible. The
 * stack changes at once; animations only play on the views.
 */
public class PageContainer extends FrameLayout {

    private static final int ANIM_TIME = 300;

    private ArrayList<AbsLayoutPage> mPages = new ArrayList<AbsLayoutPage>();

    public PageContainer(Context context) {
        super(context);
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void pushView(AbsLayoutPage page, boolean animate) {
        pushView(page, animate, false);
    }

    /**
     * With asRoot the stack is emptied first, so page becomes the root.
     */
    public void pushView(AbsLayoutPage page, boolean animate, boolean asRoot) {
        if (asRoot) {
            for (AbsLayoutPage p : mPages) {
                removeView(p.getRootView());
            }
            mPages.clear();
        }
        AbsLayoutPage below = getTopPage();
        page.mContainer = this;
        View v = page.getRootView();
        // A popped page can be pushed again: its view may still be sliding out or have a parent.
        if (v.getAnimation() != null) {
            clearDisappearingChildren();
            v.clearAnimation();
        }
        ViewParent parent = v.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(v);
        }
        v.setVisibility(View.VISIBLE);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPages.add(page);
        page.onPush();
        if (animate) {
            v.startAnimation(MAnimUtil.getInstant(getContext()).getTranAnim(1f, 0f, 0f, 0f, ANIM_TIME));
        }
        if (below != null) {
            hide(below.getRootView(), animate);
        }
    }

    /**
     * Does nothing while only the root is shown. The popped page keeps its listener and state.
     */
    public void popTopView(boolean animate) {
        if (isShowingRootView()) {
            return;
        }
        AbsLayoutPage top = mPages.remove(mPages.size() - 1);
        View shown = getTopPage().getRootView();
        shown.setVisibility(View.VISIBLE);
        if (animate) {
            shown.startAnimation(MAnimUtil.getInstant(getContext()).getTranAnim(-1f, 0f, 0f, 0f, ANIM_TIME));
        }
        remove(top.getRootView(), animate, 1f);
    }

    /**
     * Replaces the top page without showing the page below it in between.
     */
    public void replaceTopView(AbsLayoutPage page, boolean animate) {
        if (!mPages.isEmpty()) {
            AbsLayoutPage top = mPages.remove(mPages.size() - 1);
            remove(top.getRootView(), animate, -1f);
        }
        pushView(page, animate);
    }

    public AbsLayoutPage getTopPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    public boolean isShowingRootView() {
        return mPages.size() <= 1;
    }

    /**
     * True when the back press was used: by the top page itself, or to pop it. False on the root.
     */
    public boolean onBackPressed() {
        AbsLayoutPage top = getTopPage();
        if (top == null) {
            return false;
        }
        if (top.onBackPressed()) {
            return true;
        }
        if (!isShowingRootView()) {
            popTopView(true);
            return true;
        }
        return false;
    }

    public void onResume() {
        AbsLayoutPage top = getTopPage();
        if (top != null) {
            top.onResume();
        }
    }

    public void onPause() {
        AbsLayoutPage top = getTopPage();
        if (top != null) {
            top.onPause();
        }
    }

    // A child hidden or removed while it animates is still drawn until the animation ends.
    private void hide(View v, boolean animate) {
        if (v.getVisibility() == View.VISIBLE) {
            if (animate) {
                v.startAnimation(MAnimUtil.getInstant(getContext()).getTranAnim(0f, -1f, 0f, 0f, ANIM_TIME));
            }
            v.setVisibility(View.GONE);
        }
    }

    private void remove(View v, boolean animate, float toX) {
        if (animate) {
            v.startAnimation(MAnimUtil.getInstant(getContext()).getTranAnim(0f, toX, 0f, 0f, ANIM_TIME));
        }
        removeView(v);
    }

}
