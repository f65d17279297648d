/*
 * Shows the shopping cart as a web page in a LoadWebView, with a native title bar and bottom bar
 * around it. Clicks on the back icon, the edit/done title button, the select-all checkbox and the
 * pay button all go to one BuyCartJsInterface. That object drives the page by calling its _phone_*
 * functions through runJsFunction. It is also exposed to the page as DkJs, and the page calls back
 * setCartTotal to update the bottom bar and selection, showRmCartDialog to confirm a removal, and
 * gotoShop to leave. Starting another activity sets mNeedReload so that onResume reloads the page.
 * Any activity result also reloads it, and each reload resets the title button and shows the info
 * bar.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dk.bean.Buycarts;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.view.LoadWebView;
import com.torsavio.util.MBaseActivity;

public class BuyCartActivity extends KBaseActivity {

    /**
     * Name under which the page's scripts see the bridge object.
     */
    public static final String NAMESPACE = "DkJs";
    @MBaseActivity.Iview(R.id.title_text_tv)
    private TextView mTitleTv;
    @MBaseActivity.Iview(R.id.activty_wb_content)
    private LoadWebView mWebView;
    @MBaseActivity.Iview(R.id.title_left_iv)
    private View mBackIcon;
    @MBaseActivity.Iview(R.id.title_right_tv)
    private TextView mTitleRightTv;
    @MBaseActivity.Iview(R.id.title_right_loading)
    private View mTitleRightLoading;
    @MBaseActivity.Iview(R.id.buycart_check)
    private ImageView mImgSelAll;
    @MBaseActivity.Iview(R.id.buycart_go_pay)
    private View mBuyCartGoPay;
    @MBaseActivity.Iview(R.id.buycart_info_textview)
    private TextView mBuyCartInfoTv;
    /**
     * Set by both startActivity overrides and cleared after the reload in onResume.
     */
    boolean mNeedReload;

    private BuyCartJsInterface jsInterface;
    /**
     * The title button's text doubles as the edit state: this text means not editing, and
     * mTitleRightTextOk means editing.
     */
    private String mTitleRightTextChange = "修改数量";
    private String mTitleRightTextOk = "完成";
    /**
     * Last info HTML received in setCartTotal; none of the code shown reads it.
     */
    private String mBuyCartInfo;
    /**
     * Last count parsed in setCartTotal, also copied into ConnectionUtil.buycart_num.
     */
    private int mCartNum;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buycart_n);

        User user = ConnectionUtil.getInstant(this).getUser();

        // Without a user there is no passport for the cart URL, so the activity closes before any
        // view is wired.
        if (user == null) {
            finish();
            return;
        }

        String url = ConnectionUtil.htmlBuyCartUrl(this, user.passport);

        mTitleTv.setText(R.string.buycart);
        mTitleRightTv.setText(mTitleRightTextChange);

        jsInterface = new BuyCartJsInterface(this, mWebView.mWebView);
        mBackIcon.setOnClickListener(jsInterface);
        mImgSelAll.setOnClickListener(jsInterface);
        mBuyCartGoPay.setOnClickListener(jsInterface);
        mTitleRightTv.setOnClickListener(jsInterface);

        ((View) mBuyCartInfoTv.getParent()).setVisibility(View.GONE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // Registered before loadUrl, so the page's scripts find DkJs as soon as they run.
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
    public void onLoginSucc() {

    }

    @Override
    public void notifyWebViewResumed() {

    }

    /**
     * Flips only the native checkbox; callers tell the page separately.
     */
    private void toggleSelAllState() {
        mImgSelAll.setSelected(!mImgSelAll.isSelected());
    }

    private void doRemoveItem() {
        DialogUtil.getInstant(BuyCartActivity.this).dismiss();
        // Closes the confirm dialog and shows a wait indicator before asking the page to remove
        // the item.
        DialogUtil.getInstant(BuyCartActivity.this).showWait();
        jsInterface.runJsFunction(mWebView.mWebView, "_phone_removeCartItem()", null);
    }

    private void gotoOrderNew() {
        User user = ConnectionUtil.getInstant(this).getUser();
        // A missing or temporary user gets the login dialog instead of the order page.
        if (user == null || user.isTemp()) {
            DialogUtil.getInstant(BuyCartActivity.this).showLogin();
        } else {
            jsInterface.runJsFunction(mWebView.mWebView, "_phone_gotoOrder()", null);
        }
    }

    private class BuyCartJsInterface extends JsInterface {

        public BuyCartJsInterface(
                Context context, WebView webView) {
            super(context, webView);
        }

        /**
         * Handles clicks from the four native views registered in onCreate; these arrive on the UI
         * thread, unlike the bridge methods.
         */
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.title_left_iv:
                    finish();
                    break;
                case R.id.title_right_tv:
                    // Comparing with mTitleRightTextChange tells whether editing starts now or
                    // ends now.
                    if (mTitleRightTextChange.equals(mTitleRightTv.getText())) {
                        runJsFunction(mWebView.mWebView, "_phone_startEditCart()", null);
                        mTitleRightTv.setText(mTitleRightTextOk);
                        ((View) mBuyCartInfoTv.getParent()).setVisibility(View.GONE);
                    } else {

                        // Ending an edit takes three hops. The page returns the edited cart as the
                        // value of _phone_endEditCart, and that value is posted to the server with
                        // the user's passport. The server reply then decides whether the page gets
                        // _phone_afterSaveCart(1), or (0) together with a message.
                        runJsFunction(mWebView.mWebView,
                                "_phone_endEditCart()",
                                new OnJsLoadEndListener() {
                                    @Override
                                    public void onLoadEnd(String jsName,
                                                          final String value) {

                                        ConnectionUtil mUtil = ConnectionUtil.getInstant(BuyCartActivity.this);
                                        String passport = mUtil.getUser().passport;

                                        mUtil.postEditBuyCart(passport, value, new ConnectionUtil.OnDataLoadEndListener() {
                                            @Override
                                            public void OnLoadEnd(final String ret) {
                                                // The server callback moves to the UI thread because
                                                // it touches views and dialogs.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        DialogUtil.getInstant(BuyCartActivity.this).dismissWait();

                                                        Buycarts carts = new Buycarts(ret);
                                                        if (carts.isResultSuccess()) {
                                                            runJsFunction(mWebView.mWebView, "_phone_afterSaveCart(1)", null);
                                                        } else {
                                                            DialogUtil.getInstant(BuyCartActivity.this).showMsg(carts.getShowTip());

                                                            runJsFunction(mWebView.mWebView, "_phone_afterSaveCart(0)", null);
                                                        }

                                                        // The title returns to the non-editing text, and the
                                                        // info bar reappears, whether or not the save
                                                        // succeeded.
                                                        mTitleRightTv.setText(mTitleRightTextChange);
                                                        ((View) mBuyCartInfoTv.getParent()).setVisibility(View.VISIBLE);
                                                    }
                                                });


                                            }
                                        });
                                    }
                                });
                    }
                    break;
                case R.id.buycart_go_pay:
                    gotoOrderNew();
                    break;
                case R.id.buycart_check:
                    // The page is told the opposite of the current native state: a selected box
                    // sends 0 to clear all, an unselected box sends 1, and then the native box
                    // flips to match.
                    if (mImgSelAll.isSelected()) {
                        runJsFunction(mWebView.mWebView, "_phone_selectCartAll(0)", null);
                    } else {
                        runJsFunction(mWebView.mWebView, "_phone_selectCartAll(1)", null);
                    }

                    toggleSelAllState();
                    break;

                default:
                    break;
            }
        }

        @JavascriptInterface
        public void gotoShop() {
            // Returns to the caller with RESULT_OK and the extras INDEX "1", TAB true, AUTOBACK
            // "true" and an empty CALLBACK; what happens next is up to the activity that started
            // this one.
            Intent intent = new Intent();
            intent.putExtra("INDEX", "1");
            intent.putExtra("TAB", true);
            intent.putExtra("AUTOBACK", "true");
            intent.putExtra("CALLBACK", "");
            mContext.setResult(RESULT_OK, intent);
            finish();
        }


        @JavascriptInterface
        public void setCartTotal(final String query, final String info, final String cartNum, final String isHide) {
            // Stored on the bridge thread; the view updates below are posted to the UI thread.
            mBuyCartInfo = info;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (info != null) {
                        mBuyCartInfoTv.setText(Html.fromHtml(info));
                    } else {
                        mBuyCartInfoTv.setText("");
                    }

                    // A query of "0" or "1" forces the native checkbox off or on, toggling only
                    // when the state differs; any other value leaves it alone.
                    if ("0".equals(query) && mImgSelAll.isSelected()) {
                        toggleSelAllState();
                    } else if ("1".equals(query) && !mImgSelAll.isSelected()) {
                        toggleSelAllState();
                    }
                    // isHide "0" shows the edit button and the info bar, and "1" hides them, with
                    // INVISIBLE keeping the title's layout; any other value changes nothing.
                    if ("0".equals(isHide)) {
                        mTitleRightTv.setVisibility(View.VISIBLE);
                        ((View) mBuyCartInfoTv.getParent()).setVisibility(View.VISIBLE);
                    } else if ("1".equals(isHide)) {
                        mTitleRightTv.setVisibility(View.INVISIBLE);
                        ((View) mBuyCartInfoTv.getParent()).setVisibility(View.GONE);
                    }

                    try {
                        // A non-numeric cartNum leaves both the field and
                        // ConnectionUtil.buycart_num unchanged.
                        mCartNum = Integer.parseInt(cartNum);
                        ConnectionUtil.buycart_num = mCartNum;
                    } catch (NumberFormatException e) {

                    }
                }
            });
        }

        @JavascriptInterface
        public void showRmCartDialog() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the delete button is given a listener, and confirming runs
                    // doRemoveItem.
                    DialogUtil.getInstant(BuyCartActivity.this)
                            .showDel("确定从购物车中删除该商品?", "删除", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doRemoveItem();
                                }
                            });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Reloads only after this activity has itself launched another one through
            // startActivity, then resets the title and info bar to the non-editing state.
            if (mNeedReload) {
                mWebView.reload();

                mTitleRightTv.setText(mTitleRightTextChange);
                ((View) mBuyCartInfoTv.getParent()).setVisibility(View.VISIBLE);

                mNeedReload = false;
            }
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        // The flag is set after the super call and is consumed the next time this activity
        // resumes.
        mNeedReload = true;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        mNeedReload = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mWebView != null) {
            // Reloads on every result, whatever the request or result code.
            mWebView.reload();
            mTitleRightTv.setText(mTitleRightTextChange);
            ((View) mBuyCartInfoTv.getParent()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public WebView getWebView() {
        // Returns the inner WebView held by LoadWebView, the one the bridge was attached to.
        return mWebView.mWebView;
    }

    @Override
    public JsInterface getJSInterface() {
        return jsInterface;
    }
}
