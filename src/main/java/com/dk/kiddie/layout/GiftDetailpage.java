/*
 * Shows a gift's details in a web view, with a bottom bar that switches between an exchange
 * button, a countdown and a sold-out label, depending on the stock and wait values passed to
 * onShowBottomButton. Tapping the button runs the page's getTakeTip() script. jsLoadEndListener
 * routes its reply to showTip, whose confirm dialog runs getChooseResult().
 * handleChooseResultJsRet then sends the chosen number to the server and updates the shown coins.
 * The countdown shares mStartTime and mStartTimeLeft with mTimeChange, which reposts itself on
 * mBottomGrayTv once a second until the wait runs out.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.DKActivityActivity;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.Util;
import com.dk.view.LoadWebView;

import java.util.Locale;

public class GiftDetailpage extends AbsDetailPage{

    LoadWebView mWebView;
    DetailBottom mDetailBottom;
    String mRootUrl;
    TextView mBottomGrayTv; // 显示时间
    long mStartTime; // 当前view刷新的时间
    int mStartTimeLeft; // 剩余等待秒数
    /**
     * Each tick works out the remaining seconds from the wall time elapsed since showWaitTime,
     * instead of decrementing, so late ticks cause no drift. For example, with 90 seconds left and
     * 2500 ms elapsed, integer division gives 90 - 2 = 88. At zero it stops reposting and shows
     * the exchange button.
     */
    Runnable mTimeChange = new Runnable() {
        @Override
        public void run() {
            int left = (int)(mStartTimeLeft - (System.currentTimeMillis() - mStartTime) / 1000);
            Log.e("f", "timechange:" + mStartTimeLeft + "," + mStartTime + "," + left);
            if (left <= 0) {
                showExchangeBottom();
            } else {
                updateShowTime(left);
                mBottomGrayTv.postDelayed(mTimeChange, 1000);
            }
        }
    };
    /**
     * These are counts of seconds. MaxHour is 360000, which is 100 hours, the first value whose
     * hour field would need three digits.
     */
    int OneMinute = 60;
    int OneHour = OneMinute * 60;
    int MaxHour = OneHour * 100;


    @Override
    protected void initViews() {
        super.initViews();

        mTitle.mTitleText.setText(R.string.gift_detail);
        User user = getUser();
        mDetailBottom = new DetailBottom(this.findViewById(R.id.detail_bottom_lay), mContext);
        mWebView = (LoadWebView) findViewById(R.id.giftdetail_webview);
        mBottomGrayTv = (TextView) findViewById(R.id.gift_waittime);
        // With no user the coin count is hidden. The login listener makes it visible again.
        if (user == null) {
            mDetailBottom.mInfoTextView.setVisibility(View.INVISIBLE);
        } else {
            mTitle.mRightTextView.setText(user.coin + "");
            mDetailBottom.mInfoTextView.setText(user.coin + "");
        }

        // The title's coin text is filled in above but stays hidden. The coin count is shown only
        // in the bottom bar.
        mTitle.mRightTextView.setVisibility(View.GONE);
        mDetailBottom.mMainTextView.setText("立即兑换");
        mDetailBottom.mMainTextView.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void updateShowTime(int left) {
        String time;
        // Splits the seconds into hours, minutes and seconds. For example, 3725 gives h=1, leaving
        // 125, then m=2, leaving 5, so "01:02:05". Waits of 100 hours or more are capped at the
        // fixed text.
        if (left >= MaxHour) {
           time = "99:99:99";
        } else {
            int h = left / OneHour;
            left = left - h * OneHour;
            int m = left / OneMinute;
            left = left- m * OneMinute;
            time = String.format(Locale.getDefault(),
                    "%02d:%02d:%02d", h, m, left);
        }
        mBottomGrayTv.setText(time);
    }

    /**
     * 显示倒计时, 每秒刷新一次
     * @param left 剩余等待秒数
     */
    void showWaitTime(int left) {
        mDetailBottom.getRootView().setVisibility(View.INVISIBLE);
        mBottomGrayTv.setVisibility(View.VISIBLE);
        // These two values are the base that mTimeChange measures elapsed time against.
        mStartTime = System.currentTimeMillis();
        mStartTimeLeft = left;

        // Removing any pending tick first keeps a second call from starting a second chain that
        // ticks alongside the first.
        mBottomGrayTv.removeCallbacks(mTimeChange);
        updateShowTime(left);
        mBottomGrayTv.postDelayed(mTimeChange, 1000);
    }

    void showExchangeBottom() {
        mDetailBottom.getRootView().setVisibility(View.VISIBLE);
        mBottomGrayTv.setVisibility(View.INVISIBLE);
        // The text colour is set here and in showNoNum but not in showWaitTime, so a countdown
        // keeps whichever colour was set last.
        mBottomGrayTv.setTextColor(getResources().getColor(R.color.main_red_color));
    }

    void showNoNum() {
        // A running countdown would overwrite the text and later bring the button back.
        mBottomGrayTv.removeCallbacks(mTimeChange);
        mDetailBottom.getRootView().setVisibility(View.INVISIBLE);
        mBottomGrayTv.setVisibility(View.VISIBLE);
        mBottomGrayTv.setTextColor(Color.WHITE);
        mBottomGrayTv.setText("已抢光");
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    protected void setupViews() {
        super.setupViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.detail_bottom_main_bt:
                // The exchange flow goes on only when check returns a user.
                User user = check(false);
                if (user != null) {
                    // The page script can only be run after the web view has finished loading.
                    if (mWebView.isLoading()) {
                        DialogUtil.getInstant(mContext).showMsg("请等待页面加载完毕");
                    } else {
                        mJsInterface.runJsFunction(mWebView.mWebView, TAKE_TIP, jsLoadEndListener);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static final String CHOOSE_RESULT = "getChooseResult()";
    public static final String TAKE_TIP = "getTakeTip()";
    /**
     * One listener serves both script calls and tells them apart by the exact function-name string
     * passed back.
     */
    private JsInterface.OnJsLoadEndListener jsLoadEndListener = new JsInterface.OnJsLoadEndListener() {
        @Override
        public void onLoadEnd(String name, String data) {
            if (name.equals(CHOOSE_RESULT)) {
                DialogUtil.getInstant(mContext).dismiss();
                // 得到选中的编号或者报错信息
                handleChooseResultJsRet(data);
            } else if (name.equals(TAKE_TIP)) {
                showTip(data);
            }
        }
    };

    public void showTip(final String data) {
        // The dialog is built on the UI thread whatever thread delivers the script result.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text splits at its first comma. For example, "A,B,C" gives title "A" and
                // description "B,C". If there is no comma, or the comma comes first, no dialog
                // appears and the exchange cannot go on.
                int i = data.indexOf(",");
                if (i > 0) {
                    String title = data.substring(0, i);
                    String description = data.substring(i + 1, data.length());
                    DialogUtil.getInstant(mContext).showGiftAgainDialog(title, description, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { // 确定
                            doExchange();
                        }
                    });
                }
            }
        });
    }

    void doExchange() {
        if (mWebView.isLoading()) {
            DialogUtil.getInstant(mContext).showMsg("请等待页面加载完毕");
        } else {
            mJsInterface.runJsFunction(mWebView.mWebView, CHOOSE_RESULT, jsLoadEndListener);
        }
    }

    void handleChooseResultJsRet(String data) {
        // Data of five characters or fewer is ignored, because both branches below drop the first
        // five characters.
        if (data == null || data.length() <= 5) {
            return;
        }
        // FAIL + msg, SUCC + num
        // SUCCg00010004
        if (data.startsWith("succ") || data.startsWith("SUCC")) {
            // 请求兑换号码
            data = data.substring(5);
            final String num = data;
            DialogUtil.getInstant(mContext).showWait();

            final User user = getUser();
            // The request carries the user's passport and the number chosen on the page. The reply
            // is handled in the callback below.
            ConnectionUtil.getInstant(mContext).exchangeGift(user.passport, num,
                    new ConnectionUtil.OnDataLoadEndListener() {
                @Override
                public void OnLoadEnd(String result) {
                    DialogUtil.getInstant(mContext).dismiss();
                    final Single single = new Single(result);
                    if (single.isResultSuccess()) {
                        // Reloads the page so it shows the state after the exchange.
                        mWebView.reload();
                        // A positive tid marks a coupon result. The dialog's button then opens the
                        // coupon URL in DKActivityActivity, and otherwise pushes the MyExchange
                        // page.
                        String tip = single.tid > 0 ? "快去我的优惠券里查看吧~" : "快去我的兑换里查看吧~";
                        DialogUtil.getInstant(mContext).showExchange(tip, true,
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (single.tid > 0) {
                                    // 查询兑换后为优惠券
                                    Intent intent = new Intent(mContext, DKActivityActivity.class);
                                    intent.putExtra("TITLE", "优惠券");
                                    intent.putExtra("URL", single.url);
                                    intent.putExtra("CLS", mContext.getClass().getName());
                                    mContext.startActivity(intent);
                                } else {
                                    MyExchange view = new MyExchange(mContext);
                                    pushView(view, true);
                                }
                            }
                        });
                        // The coin balance from the server replaces the local one, and the bottom
                        // bar shows the new value.
                        user.coin = single.coin;
                        mDetailBottom.mInfoTextView.setText(user.coin + "");
                        // Tells the host activity's caller that an exchange was made.
                        getActivity().setResult(Activity.RESULT_OK);
                    } else {
                        // Only this exact tip text opens the login dialog. Any other failure text
                        // is shown in the exchange dialog.
                        if (single.getShowTip().equals("仅注册用户可兑换")) {
                            DialogUtil.getInstant(mContext).showLogin();
                        } else {
                            DialogUtil.getInstant(mContext).showExchange(single.getShowTip(), false, null);
                        }
                    }
                }
            });
        } else {
            // Any prefix other than "succ" or "SUCC" counts as a failure, and the text after the
            // fifth character is shown as a toast.
            data = data.substring(5);
            Util.toastUser(mContext, data);
        }
    }

    @Override
    public LoadWebView getWebView() {
        return mWebView;
    }

    @Override
    public void onShowBottomButton(String num, String wait) {
        // If stock is positive the button shows, whatever the wait. With no stock, a positive wait
        // starts the countdown, and otherwise the bar shows sold out. A non-numeric value leaves
        // the bar as it was.
        try {
            int num1 = Integer.parseInt(num);
            int left = Integer.parseInt(wait);
            if (num1 > 0) {
               showExchangeBottom();
            } else {
                if (left > 0) {
                    showWaitTime(left);
                } else {
                    showNoNum();
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }



    @Override
    public DialogUtil.OnLoginSuccListener getOnLoginSuccListener() {
        return new DialogUtil.OnLoginSuccListener() {
            @Override
            public void onSucc(String data) {
                // After login this shows the coin count that initViews hid for a missing user, and
                // fills in the new balance.
                User user = getUser();
                mDetailBottom.mInfoTextView.setVisibility(View.VISIBLE);
                mTitle.mRightTextView.setText(user.coin + "");
                mDetailBottom.mInfoTextView.setText(user.coin + "");
            }
        };
    }

    public GiftDetailpage(Context c) {
        super(R.layout.giftdetail_webpage, c);
    }

    @Override
    public void notifyPageWebViewResumed() {
        doNotifyWebViewResumed(mJsInterface, mWebView);
    }

    @Override
    public WebView getWeb() {
        return mWebView.mWebView;
    }

    @Override
    public JsInterface getJSInterface() {
        return mJsInterface;
    }
}
