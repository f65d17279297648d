/*
 * Native bridge for a parent web page that opens native pickers (address screen, city dialog,
 * day/time dialog) and reports the choice back. It does so by building a JavaScript call string
 * from the callback name and extra argument the page supplied. Every call into the page goes
 * through runJsFunction, which records the expression under a quote-stripped tag and wraps it in
 * DkJs.onJSEnd so the page echoes the result back; onJSEnd then finds the tag and hands the value
 * to any listener on the UI thread. The city flow is split in two: showCity stores the callback in
 * fields, and onChoose reads them later.
 */
package com.dk.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dk.kiddie.PageActivity;
import com.dk.kiddie.R;
import com.dk.kiddie.WebPageActivity;
import com.dk.kiddie.layout.LocationPage;
import com.dk.kiddie.layout.MsgPage;
import com.dk.util.DialogUtil;
import com.dk.view.BottomView;

import java.util.HashMap;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ParentJsInterface implements DialogUtil.OnCityChooseListener {

    /**
     * Callback name and extra argument from the latest showCity, read by onChoose; an empty
     * mCityPar means no second argument is passed.
     */
    private String mCityFun;
    private String mCityPar;
    private WebView mWebView;
    private Activity mContext;
    /**
     * Pending JS calls keyed by their quote-stripped text; runJsFunction adds entries and only
     * onJSEnd reads them, so repeating an expression overwrites the earlier entry.
     */
    private HashMap<String, Item> tags;
    private BottomView mBottomView;
    private static final String EMPTY = "";
    private final static String QUOTE = "\"";
    private final static String SINGLE_QUOTE = "'";

    public ParentJsInterface(Context context, WebView webView) {
        mCityFun = EMPTY;
        mCityPar = EMPTY;
        tags = new HashMap<String, Item>();
        // The cast requires an Activity; any other Context fails here with ClassCastException.
        mContext = (Activity) context;
        mWebView = webView;
    }

    @JavascriptInterface
    public void gotoMsg() {
        PageActivity.mRootPageCls = MsgPage.class;
        Intent intent = new Intent(mContext, PageActivity.class);
        intent.putExtra("TITLE", EMPTY);
        intent.putExtra("URL", EMPTY);
        mContext.startActivityForResult(intent, R.id.my_message_line);
    }


    /**
     * 选择地址
     *
     * @param defAddr  默认的选中的地址id
     * @param function h5的回调函数
     * @param apiPar   h5的回调函数的参数
     */
    @JavascriptInterface
    public void cAddr(final String defAddr, final String function, final String apiPar) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Static field, so it is set immediately before this launch.
                WebPageActivity.mRootPageCls = LocationPage.class;
                Intent intent = new Intent(mContext, WebPageActivity.class);
                // The default address id, page callback name and argument travel as the CID, CFUN
                // and CPAR extras; request code 0 identifies this launch in onActivityResult.
                intent.putExtra("CID", defAddr);
                intent.putExtra("CFUN", function);
                intent.putExtra("CPAR", apiPar);
                mContext.startActivityForResult(intent, 0);
            }
        });
    }

    @JavascriptInterface
    public void showCity(String function, String apiPar) {
        mCityFun = function;
        mCityPar = apiPar;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The chosen place comes back through onChoose on this object, which reads the
                // fields just stored.
                DialogUtil.getInstant(mContext).showCity(ParentJsInterface.this, null);
            }
        });
    }


    @Override
    public void onChoose(String province, String city, String district) {
        DialogUtil.getInstant(mContext).dismiss();
        // Builds callback('province-city-district') and adds the stored argument if there is one:
        // with mCityFun "f", the choice P/C/D and mCityPar "x", the call is f('P-C-D','x'); with
        // an empty mCityPar it is f('P-C-D').
        String finalFunCall = mCityFun + "('" + province + "-" + city + "-" + district;
        if (!mCityPar.equals(EMPTY)) {
            finalFunCall = finalFunCall + "','" + mCityPar;
        }
        finalFunCall += "')";
        // No listener is given, so onJSEnd drops the page's echo of the result.
        runJsFunction(mWebView, finalFunCall, null);
    }

    @JavascriptInterface
    public void showTimeDialog(final String startHour, final String otherStartHour, final String closeHour, final String function, final String params) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showChoose(startHour, otherStartHour, closeHour, function, params);
            }
        });
    }

    private void showChoose(String startHour, String otherStartHour, String closeHour, final String function, final String params) {
        // Any button click dismisses the dialog, but only the OK button sends a choice to the
        // page.
        DialogUtil.getInstant(mContext).showChoose(startHour, otherStartHour, closeHour, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.getInstant(mContext).dismiss();
                if (v.getId() == R.id.dialog_choose_btn_ok) {

                    // The two wheels are stored as view tags on the OK button under these id keys;
                    // the first holds the day and the second the time.
                    WheelView wv1 = (WheelView) v.getTag(R.id.about_bottom_text);
                    WheelView wv2 = (WheelView) v.getTag(R.id.about_copyright_line);
                    String day = ((ArrayWheelAdapter<String>) wv1.getViewAdapter()).getItemText(wv1.getCurrentItem()).toString();
                    String time = ((ArrayWheelAdapter<String>) wv2.getViewAdapter()).getItemText(wv2.getCurrentItem()).toString();

                    // For function "cb", day "d" and time "t": empty params gives cb('d','t') and
                    // params "p" gives cb('d','t','p'). The separator is added only for non-empty
                    // params, while params itself is appended either way.
                    String jsFunction = function + "('" + day + "','" + time;

                    if (!params.equals(EMPTY)) {
                        jsFunction += "','";
                    }

                    jsFunction += params + "')";

                    runJsFunction(mWebView, jsFunction, null);

                }
            }
        });
    }

    /**
     * Strips both quote kinds so the tag can sit inside single quotes in the loaded URL;
     * replaceAll takes the double quote as a regex, which matches it literally.
     */
    private String removeQuotes(String js) {
        return js.replaceAll(QUOTE, EMPTY).replace(SINGLE_QUOTE, EMPTY);
    }

    /**
     * Synchronized with onJSEnd, so the tags map is never written and read at the same time.
     */
    public synchronized void runJsFunction(WebView webView, String JS, JsInterface.OnJsLoadEndListener listener) {
        // Example: JS f('a') is stored under tag f(a), and the page is sent
        // javascript:DkJs.onJSEnd(f('a'),'f(a)'). The page evaluates f('a') first, then passes its
        // result and the tag back.
        tags.put(removeQuotes(JS), new Item(JS, listener));
        webView.loadUrl("javascript:DkJs.onJSEnd(" + JS + ",'" + removeQuotes(JS) + "')");
    }

    @JavascriptInterface
    public synchronized void onJSEnd(final String value, String tag) {
        final Item item = tags.get(tag);
        if (item != null) {
            if (item.mListener != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.mListener.onLoadEnd(item.mJsName, value);
                    }
                });

            }
        }
    }

    private class Item {
        public String mJsName;
        public JsInterface.OnJsLoadEndListener mListener;

        public Item(String jsName, JsInterface.OnJsLoadEndListener listener) {
            this.mJsName = jsName;
            this.mListener = listener;
        }
    }

    public void setBottomView(BottomView bottomView) {
        mBottomView = bottomView;
    }

    @JavascriptInterface
    public void setPersonalBadge(String num) {
        try {
            if (mBottomView != null) {
                // A non-numeric count throws NumberFormatException, which is swallowed, so the
                // badge keeps its old number; with no BottomView set the count is not parsed at
                // all.
                final int count = Integer.parseInt(num);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBottomView.showMyNum(count);
                    }
                });
            }
        } catch (NumberFormatException e) {
        }
    }

}
