/*
 * Hosts a web-based home screen inside a LoadWebView and connects it to native screens. The
 * constructor inflates the layout, then initViews finds the views and registers a HomeJsInterface
 * under the "DkJs" namespace, and setupViews configures the WebView and loads a list URL built
 * from the current user's passport. After each page load, GiftWebViewClient asks the page script
 * for cart count, message count and start logo. onJsLoadEndListener routes each answer to the
 * bottom bar, the title bar, shared preferences or the search screen. Script calls into
 * HomeJsInterface open payment, coin, sign-in, activity and game screens, and share mWebViewPage
 * and versions with reload and game launching.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.GameInfo;
import com.dk.bean.GameResult;
import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.BuyCartActivity;
import com.dk.kiddie.CoinGameActivity;
import com.dk.kiddie.DKActivityActivity;
import com.dk.kiddie.DeltaActivity;
import com.dk.kiddie.MainActivity;
import com.dk.kiddie.PageActivity;
import com.dk.kiddie.R;
import com.dk.kiddie.SearchActivity;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.util.Util;
import com.dk.view.BottomView;
import com.dk.view.DKWebView;
import com.dk.view.LoadWebView;
import com.dk.view.TitleSearchView;
import com.torsavio.util.MAnimUtil;

import java.util.HashMap;

public class HomePage extends AbsLayoutPage {

    /**
     * Wrapper view; the inner WebView it holds (mWebView.mWebView) is the one that script
     * functions run in.
     */
    public LoadWebView  mWebView;
    /**
     * Page value the script reports through setPage; reloadWebView appends it to the URL, and null
     * or empty means a plain reload.
     */
    public String       mWebViewPage;
    private ImageView   img_top;

    private BottomView  mBottomView;
    DownloadManager     mDownloadManager;

    private TitleSearchView mTitleNewView;

    /**
     * Version table read by gotoGame under the key pkg + "_current"; it is only exposed through
     * getVersions, so it stays empty unless a caller fills it.
     */
    private final HashMap<String, Object> versions = new HashMap<String, Object>();

    public HomePage(Context context) {
        super(R.layout.home_page, context);

        // initViews must come first because setupViews configures mWebView, which is only assigned
        // there.
        this.initViews();

        this.setupViews();
    }

    /**
     * Must be called before a cart count arrives, since onJsLoadEndListener calls mBottomView
     * without a null check.
     */
    public void setBottomView(BottomView bottomView) {
        this.mBottomView = bottomView;

        this.mHomeJsInterface.setBottomView(mBottomView);
    }

    @Override
    protected void initViews() {

        super.initViews();
        mWebView = (LoadWebView) findViewById(R.id.home_webview);
        img_top = (ImageView) findViewById(R.id.home_img_top);

        mTitleNewView = (TitleSearchView) findViewById(R.id.home_page_title);
        img_top.setOnClickListener(this);

        // This must follow the findViewById for mWebView, because the HomeJsInterface constructor
        // reads mWebView.mWebView and would throw NullPointerException if mWebView were still
        // null.
        mHomeJsInterface = new HomeJsInterface(mContext);
        mWebView.addJavascriptInterface(mHomeJsInterface, HomeJsNamespace);

        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // Fades the back-to-top image in or out: showTop true runs the animation from 0 to 1 and
        // makes the image visible, false runs it from 1 to 0 and hides it with GONE.
        mWebView.setOnShowTopListener(new DKWebView.OnStateChangeTopListener() {

            @Override
            public void onChange(boolean showTop) {

                float start = 0;
                float end = 1.0f;
                if (!showTop) {
                    start = 1.0f;
                    end = 0;
                }

                Animation anim = MAnimUtil.getInstant(mContext).getApaleAnim(start, end, 300);
                img_top.startAnimation(anim);
                img_top.setVisibility(showTop ? View.VISIBLE : View.GONE);
            }
        });
    }

    public static final String HomeJsNamespace = "DkJs";

    public void setOnBottomClickListener(JsInterface.OnBottomClickListener onBottomClickListener) {
        this.mHomeJsInterface.setOnBottomClickListener(onBottomClickListener);
    }


    /**
     * Dispatches script answers by the exact function string that was passed to runJsFunction.
     * Cart and message counts are shown only for a logged-in, non-temporary user, and data must be
     * a decimal integer string; for example "3" shows 3. An empty start-logo answer keeps the
     * previously saved BG_KEY value. The hot-words answer opens SearchActivity with the raw data.
     */
    private JsInterface.OnJsLoadEndListener onJsLoadEndListener = new JsInterface.OnJsLoadEndListener() {

        @Override
        public void onLoadEnd(String funName, String data) {
            if (funName.equals(JS_CART_NUM)) {
                User user = ConnectionUtil.getInstant(mContext).getUser();
                if (user != null && !user.isTemp()) {
                    mBottomView.showCartNum(Integer.parseInt(data));
                }
            } else if (funName.equals(JS_MSG_NUM)) {
                User user = ConnectionUtil.getInstant(mContext).getUser();
                if (user != null && !user.isTemp()) {
                    mTitleNewView.showMsgNum(Integer.parseInt(data));
                    if (mListener != null) {
                        mListener.onLoadMsgNum(Integer.parseInt(data));
                    }
                }
            } else if (funName.equals(JS_START_LOGO)) {
                if (data != null && !data.equals("")) {
                    SPUtil.getInstant(mContext).save("BG_KEY", data);
                }
            } else if (funName.equals(HOT_WORDS)) {

                Intent intent = new Intent(mContext, SearchActivity.class);
                intent.putExtra("HOT_VAL", data);
                startActivity(intent);
            }
        }

    };
    private OnLoadMsgListener mListener;

    public void setOnLoadMsgListener(OnLoadMsgListener onLoadMsgListener) {
        this.mListener = onLoadMsgListener;
    }


    /**
     * Script call strings; onLoadEnd compares against them with equals, so they must match what
     * runJsFunction sends exactly.
     */
    private static final String HOT_WORDS = "_phone_getHotWords()";

    private final String JS_CART_NUM = "_phone_getCartNum()";
    private final String JS_MSG_NUM = "_phone_getMsgNum()";
    private final String JS_START_LOGO = "_phone_getStartLogo()";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setupViews() {
        // JavaScript must be enabled for the DkJs bridge and for runJsFunction to work.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.requestFocus();
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.setWebViewClient(new GiftWebViewClient());
        mWebView.setRef(true);

        // Loading comes last so that GiftWebViewClient is already installed and its onPageFinished
        // runs for the first page.
        loadWebView();
    }

    /**
     * Result arrives asynchronously in onJsLoadEndListener, which opens the search screen.
     */
    public void goSearch() {
        this.mHomeJsInterface.runJsFunction(mWebView.mWebView, HOT_WORDS, onJsLoadEndListener);
    }

    String mInitUrl;

    /**
     * With no user the passport stays null and is passed through as is. The built URL is kept in
     * mInitUrl so that reloadWebView can reuse it.
     */
    public void loadWebView() {
        User user = ConnectionUtil.getInstant(mContext).getUser();
        String passport = null;
        if (user != null) {
            passport = user.passport;
        }
        mInitUrl = ConnectionUtil.htmlGiftListUrl(mContext, passport);

        mWebView.loadUrl(mInitUrl, true);
    }

    /**
     * An empty page rebuilds the URL, which picks up a changed passport. Otherwise the page is
     * joined with "&": for example, page "2" loads mInitUrl + "&page=2", which expects mInitUrl to
     * already have a query part.
     */
    public void reloadWebView() {
        if (TextUtils.isEmpty(mWebViewPage)) {
            loadWebView();
        } else {
            String initUrl = mInitUrl + "&page=" + mWebViewPage;
            mWebView.loadUrl(initUrl, true);
        }
    }

    public void setRightText(String rightText, View.OnClickListener onClickListener) {
        this.mTitleNewView.showLogin(rightText, onClickListener);
    }

    public void setTitleClickListener(View.OnClickListener onClickListener) {
        this.mTitleNewView.setOnClickListener(onClickListener);
    }

    public void showRight() {
        this.mTitleNewView.showMsgNum(0);
    }

    private OnShowRmbListListener onShowRmbListListener;

    /**
     * Title and URL remembered for the message page; forwardMsgPage sets them, and
     * onActivityResult clears them when the message page returns.
     */
    private String mURLTitle = "";
    private String mUrl = "";

    public class HomeJsInterface extends JsInterface {
        public HomeJsInterface(Context context) {
            super(HomePage.this.getActivity(), mWebView.mWebView);
        }

        /** 支付界面 **/
        @JavascriptInterface
        public void phonePay() {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!showUserLoginIfNot()) {
                        return;
                    }
                    Intent intent = new Intent(mContext, DeltaActivity.class);
                    startActivity(intent);
                }
            });
        }

        /** 获得硬币 **/
        @JavascriptInterface
        public void getCoin() {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!showUserLoginIfNot()) {
                        return;
                    }
                    Intent intent = new Intent(mContext, CoinGameActivity.class);
                    startActivity(intent);
                }
            });
        }

        /** 签到界面 **/
        @JavascriptInterface
        public void daySign() {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!showUserLoginIfNot()) {
                        return;
                    }
                    DialogUtil.getInstant(mContext).showSingleDayDialog(null);
                }
            });
        }

        @JavascriptInterface
        public void gotoRmbList() {

            if (onShowRmbListListener != null) {

                onShowRmbListListener.onShowClick();
            }
        }

        /** 登录后跳转到活动界面 **/
        @JavascriptInterface
        public void gotoLoginActivity(final String url) {
            // Returns early on an empty URL; with a user present, it opens DKActivityActivity on
            // the URL.
            if (url.equals("")) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!showUserLoginIfNot()) {
                        return;
                    }
                    Intent intent = new Intent(mContext, DKActivityActivity.class);
                    intent.putExtra("URL", url);
                    startActivity(intent);
                }
            });
        }

        /**
         * Same as gotoLoginActivity but without the login check.
         */
        @JavascriptInterface
        public void gotoActivity(final String url) {
            if (url.equals("")) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(mContext, DKActivityActivity.class);
                    intent.putExtra("URL", url);
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void playGame() {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (!showUserLoginIfNot()) {
                        return;
                    }
                    // The static root class must be set before PageActivity starts, because that
                    // is how PageActivity picks its first page.
                    PageActivity.mRootPageCls = GameRecomPage.class;
                    Intent intent = new Intent(mContext, PageActivity.class);
                    startActivityForResult(intent, R.id.my_game_recommend_line);
                }
            });
        }

        /**
         * Decides between updating, opening the in-app game page or launching the installed app.
         * The version string loses its dots, so "1.2.3" becomes 123, and this is compared with the
         * stored current value. For example, a stored 122 triggers the update flow. A missing map
         * entry throws inside the try, which leaves both values at 0, so no update is offered.
         */
        @JavascriptInterface
        public void gotoGame(final String gameId, final String pkg, final String cls, final String version) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    User user = ConnectionUtil.getInstant(mContext).getUser();
                    if (user == null) {
                        DialogUtil.getInstant(mContext).showLogin();
                        return;
                    }

                    Integer cVersion = 0;
                    int dVersion = 0;
                    try {
                        cVersion = Integer.parseInt(versions.get(pkg + "_current").toString());
                        dVersion = Integer.parseInt(version.replaceAll("\\.", ""));
                    } catch (Exception e) {
                    }
                    if (cVersion != null && cVersion < dVersion) {
                        DialogUtil.getInstant(mContext).showWait();

                        // On success this reads game.get(0), so the response must contain at least
                        // one game.
                        ConnectionUtil.getInstant(mContext).getGameInfo(user.passport, gameId, new ConnectionUtil.OnDataLoadEndListener() {

                            @Override
                            public void OnLoadEnd(String data) {
                                DialogUtil.getInstant(mContext).dismiss();

                                GameResult result = new GameResult(data);

                                if (!result.isResultSuccess()) {
                                    DialogUtil.getInstant(mContext).showMsg(result.getShowTip());
                                } else {
                                    final GameInfo game = result.game.get(0);
                                    String tip = game.note;
                                    // The Wi-Fi warning is added only when a network is connected
                                    // and it is not Wi-Fi.
                                    if (Util.isNetworkConnected(mContext) && !Util.isWifiConnected(mContext)) {
                                        tip += "\n监测到您没有在wifi环境下，要继续升级吗？";
                                    }
                                    // A value of "1" in isforce is passed as the forced-update
                                    // flag. Cancel launches the installed game, and update
                                    // installs a finished download. A new download starts only
                                    // when the download id is 0, so repeated taps do not queue
                                    // duplicates.
                                    DialogUtil.getInstant(mContext).showGameUp(tip, game.isforce.equals("1"), new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            DialogUtil.getInstant(mContext).dismiss();
                                            switch (v.getId()) {
                                                case R.id.dialog_update_btn_cancel:
                                                    Util.startActivity(mContext, game.pkg, game.cls);
                                                    break;

                                                case R.id.dialog_update_btn_update:
                                                    if (game.isDownloaded()) {
                                                        Util.installAPK(mContext, game.getDownloadDstFile());
                                                    } else {
                                                        long reference = game.getDownloadingId(mContext);
                                                        if (reference == 0) {
                                                            Util.downLoad(mContext, game, mDownloadManager);
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    } else {
                        // The in-app recommend page is used when gameId is empty or "0", when pkg
                        // or cls is empty, or when isPackageInstalled returns an empty value.
                        // Otherwise the external app is started by package and class.
                        boolean inner = false;
                        if (TextUtils.isEmpty(gameId) || "0".equals(gameId)) {
                            inner = true;
                        }
                        if (!inner) {
                            inner = TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls) || TextUtils.isEmpty(Util.isPackageInstalled(pkg, mContext));
                        }
                        if (inner) {
                            PageActivity.mRootPageCls = GameRecomPage.class;
                            Intent intent = new Intent(mContext, PageActivity.class);
                            intent.putExtra("Param_DoingGameId", gameId);
                            startActivityForResult(intent, R.id.my_game_recommend_line);

                        } else {
                            Util.startActivity(mContext, pkg, cls);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void setPage(String page) {
            mWebViewPage = page;
        }
    }

    public HomeJsInterface mHomeJsInterface;

    /**
     * Request code for the gift-detail screen; onActivityResult checks it together with the cart
     * request.
     */
    public static int GiftDetail_Request = 1112;

    public void setOnShowRmbListListener(OnShowRmbListListener onShowRmbListListener) {
        this.onShowRmbListListener = onShowRmbListListener;
    }

    /**
     * Does nothing without a user; otherwise it fetches the message count from the server.
     */
    void refreshPage() {
        User user = ConnectionUtil.getInstant(mContext).getUser();

        if (user != null) {
            refMsgNum(user.passport);
        }
    }

    /**
     * Returning from the message page clears the remembered title and URL. Gift-detail, cart and
     * message returns refresh the count. Gift-detail or cart returning RESULT_OK switches
     * MainActivity to item 1, so the host activity must be a MainActivity.
     */
    @Override
    public void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        if (request == R.id.my_message_line) {
            mURLTitle = "";
            mUrl = "";
        }
        if (request == GiftDetail_Request || request == TabPage2.BuyCart_Request || request == R.id.my_message_line) {
            refreshPage();
        }

        if ((request == GiftDetail_Request || request == TabPage2.BuyCart_Request) && resultCode == Activity.RESULT_OK) {
            ((MainActivity) this.getActivity()).setCurrentItemNoAnim(1);
        }
    }

    public void showMsgNum(int num) {
        mTitleNewView.showMsgNum(num);
    }

    /**
     * A failed response shows 0 and does not notify mListener; only a successful count reaches the
     * listener.
     */
    public void refMsgNum(String passport) {
        ConnectionUtil.getInstant(mContext).getMsgNum(passport, new ConnectionUtil.OnDataLoadEndListener() {

            @Override
            public void OnLoadEnd(String data) {
                Single single = new Single(data);
                if (single.isResultSuccess()) {
                    mTitleNewView.showMsgNum(single.num);
                    if (mListener != null) {
                        mListener.onLoadMsgNum(single.num);
                    }
                } else {
                    mTitleNewView.showMsgNum(0);
                }
            }
        });
    }

    /**
     * Calls the page's reloadGiftList() through a javascript: URL instead of reloading the page.
     */
    public void runJsRefreshPage() {
        if (mWebView != null) {
            mWebView.loadUrl("javascript:reloadGiftList();", false);
        }
    }

    /**
     * Null or empty input is ignored, and no result listener is attached, so any answer is
     * dropped.
     */
    public void runJsInterface(String data) {
        if (mHomeJsInterface != null && data != null && !data.equals("")) {
            mHomeJsInterface.runJsFunction(mWebView.mWebView, data, null);
        }
    }

    /**
     * The request code my_message_line makes onActivityResult clear these fields and refresh the
     * count on return.
     */
    public void forwardMsgPage(String title, String url) {
        this.mUrl = url;
        this.mURLTitle = title;
        PageActivity.mRootPageCls = MsgPage.class;
        Intent intent = new Intent(mContext, PageActivity.class);
        intent.putExtra("TITLE", mURLTitle);
        intent.putExtra("URL", mUrl);
        this.startActivityForResult(intent, R.id.my_message_line);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.home_img_top) {
            mWebView.scrollTop();
        } else {
            if (v.getId() == R.id.title_view_msg) {
                forwardMsgPage(mURLTitle, mUrl);
            }
            if (v.getId() == R.id.title_view_buycat)

            {
                Intent intent = new Intent(mContext, BuyCartActivity.class);
                startActivityForResult(intent, TabPage2.BuyCart_Request);
            }
            // Every click other than the top image reaches this check, so a missing user gets the
            // login dialog even after a screen above was started.
            User user = ConnectionUtil.getInstant(mContext).getUser();
            if (user == null) {
                DialogUtil.getInstant(mContext).showLogin();
            }
        }
    }

    public HashMap<String, Object> getVersions() {
        return versions;
    }

    public static interface OnShowRmbListListener {

        public void onShowClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        User user = ConnectionUtil.getInstant(mContext).getUser();
        if (user != null && user.isTemp()) {
        }
    }

    public static interface OnLoadMsgListener {

        public void onLoadMsgNum(int num);
    }

    /**
     * Runs the three queries after every finished load, including reloads, and their answers
     * arrive in onJsLoadEndListener.
     */
    class GiftWebViewClient extends DKWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mHomeJsInterface.runJsFunction(mWebView.mWebView, JS_CART_NUM, onJsLoadEndListener);
            mHomeJsInterface.runJsFunction(mWebView.mWebView, JS_MSG_NUM, onJsLoadEndListener);
            mHomeJsInterface.runJsFunction(mWebView.mWebView, JS_START_LOGO, onJsLoadEndListener);
        }
    }

    @Override
    public JsInterface getJSInterface() {

        return mHomeJsInterface;
    }

    @Override
    public void notifyPageWebViewResumed() {

        doNotifyWebViewResumed(mHomeJsInterface, mWebView);

    }

    @Override
    public WebView getWeb() {

        return mWebView.mWebView;
    }

    /**
     * Only checks for a missing user, so temporary users pass. When no user exists, it shows the
     * login dialog and returns false so that callers stop.
     */
    public boolean showUserLoginIfNot() {

        User user = ConnectionUtil.getInstant(mContext).getUser();

        if (user == null) {
            DialogUtil.getInstant(mContext).showLogin();
            return false;
        }
        return true;
    }

}
