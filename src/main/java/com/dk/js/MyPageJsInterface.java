/*
 * Connects the "my page" web content to native screens. Each @JavascriptInterface method is called
 * by the page's script and launches an activity for result. Methods that open a PageActivity first
 * assign the static PageActivity.mRootPageCls, then either call the private startActivity helper
 * or inline the same launch; the others start their own activity class directly. Every launch is
 * posted through the inherited mContext's runOnUiThread, because bridge calls arrive off the main
 * thread. Request codes are the listed resource id values, or 1 for the user info screen.
 */
package com.dk.js;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dk.kiddie.DeviceActivity;
import com.dk.kiddie.PageActivity;
import com.dk.kiddie.R;
import com.dk.kiddie.VoucherActivity;
import com.dk.kiddie.VoucherOrderActivity;
import com.dk.kiddie.layout.AboutPage;
import com.dk.kiddie.layout.LocationPage;
import com.dk.kiddie.layout.MyExchange;
import com.dk.kiddie.layout.MyPage2;
import com.dk.kiddie.layout.UserInfoPage;

public class MyPageJsInterface extends JsInterface {

    /**
     * Kept from construction; none of the methods shown read it.
     */
    private MyPage2 mMyPage2;

    public MyPageJsInterface(Context context, WebView webView, MyPage2 myPage2) {
        super(context, webView);
        mMyPage2 = myPage2;
    }

    @JavascriptInterface
    public void gotoUserInfo() {
        // Set on the bridge thread before the launch is posted; being static, any other method
        // here that also sets it overwrites it.
        PageActivity.mRootPageCls = UserInfoPage.class;
        startActivity(1);
    }

    @JavascriptInterface
    public void gotoAddr() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Here the assignment happens inside the posted runnable, just before the intent
                // is built.
                PageActivity.mRootPageCls = LocationPage.class;
                Intent intent = new Intent(mContext, PageActivity.class);
                mContext.startActivityForResult(intent, R.id.my_message_line);
            }
        });
    }

    @JavascriptInterface
    public void gotoChargeList() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, VoucherOrderActivity.class);
                mContext.startActivityForResult(intent, R.id.my_message_line);
            }
        });
    }

    @JavascriptInterface
    public void gotoGiftList() {
        PageActivity.mRootPageCls = MyExchange.class;
        startActivity(R.id.my_exchange_line);
    }

    @JavascriptInterface
    public void gotoDiscountList() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, VoucherActivity.class);
                mContext.startActivityForResult(intent, R.id.my_game_recommend_line);
            }
        });
    }

    @JavascriptInterface
    public void gotoFeedback() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, DeviceActivity.class);
                mContext.startActivityForResult(intent, R.id.my_online_service_line);
            }
        });
    }

    @JavascriptInterface
    public void gotoAbout() {
        PageActivity.mRootPageCls = AboutPage.class;
        startActivity(R.id.my_about_us_line);
    }

    /**
     * Shared launcher for PageActivity: it posts the start to the UI thread, and requestcode is
     * the value the calling activity later receives in onActivityResult.
     */
    private void startActivity(final int requestcode) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, PageActivity.class);
                mContext.startActivityForResult(intent, requestcode);
            }
        });
    }


}
