/*
 * Shows a web page for choosing a local city and returns the choice to the caller. onCreate builds
 * the page URL from the signed-in passport, which is null when there is no user. It titles the
 * screen with the CURRENT_CITY extra or the unknown string and exposes LocalPickJsInterface to the
 * page as DkJs. When the page calls onLocalCitySelected, the activity returns RESULT_OK with an
 * AREA_ID extra and closes. The back icon closes it without setting a result.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.view.LoadWebView;
import com.torsavio.util.MBaseActivity;

/**
 * 同城选择界面
 */
public class LocalCitySelectActivity extends KBaseActivity {

    /**
     * Name under which the page's script reaches the bridge object.
     */
    public static final String NAMESPACE = "DkJs";
    @MBaseActivity.Iview(R.id.activty_wb_content)
    private LoadWebView mWebView;

    @MBaseActivity.Iview(R.id.title_left_iv)
    private View mBackIcon;

    @MBaseActivity.Iview(R.id.title_text_tv)
    private TextView mTitleTv;

    /**
     * 同城选择 js方法类
     */
    private LocalPickJsInterface jsInterface;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_city_select);
        User user = ConnectionUtil.getInstant(this).getUser();
        // No signed-in user gives a null passport, which is still passed on to the URL builder.
        String passport = user != null ? user.passport : null;
        String curCity = getIntent().getStringExtra("CURRENT_CITY");
        String url = ConnectionUtil.htmlLocalPickUrl(this,passport);

        mTitleTv.setText(getString(R.string.local_city_select_title,curCity == null?
                getString(R.string.unknown):curCity));
        // The same bridge object also serves as the back icon's click listener.
        jsInterface =new LocalPickJsInterface(this,mWebView.mWebView);

        mBackIcon.setOnClickListener(jsInterface);


        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the page to call the bridge methods.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        mWebView.addJavascriptInterface(jsInterface, NAMESPACE);
        mWebView.setWebViewClient(new DKWebViewClient());
        mWebView.loadUrl(url, true);
    }

    @Override
    public void findId() {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void notifyWebViewResumed() {
        doNotifyWebViewResumed(jsInterface, mWebView);
    }

    @Override
    public WebView getWebView() {
        return mWebView.mWebView;
    }

    @Override
    public JsInterface getJSInterface() {
        return jsInterface;
    }

    /**
     * 同城选择 js方法类
     */
    private class LocalPickJsInterface extends JsInterface {
        public LocalPickJsInterface(Context context, WebView webView) {
            super(context, webView);
        }

        /**
         * 返回按钮点击
         *
         * @param v
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_left_iv:
                    LocalCitySelectActivity.this.finish();
                    break;
                default:
                    break;
            }
        }

        /**
         * H5回调：同城城市已选择，带回结果并关闭界面
         * @param areaId    选择城市的areaId
         */
        @JavascriptInterface
        public void onLocalCitySelected(final String areaId){
            // WebView calls bridge methods on a background thread, so setting the result and
            // finishing are posted to the UI thread.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra( "AREA_ID",areaId);
                    LocalCitySelectActivity.this.setResult(RESULT_OK,intent);
                    LocalCitySelectActivity.this.finish();
                }
            });
        }

    }
}
