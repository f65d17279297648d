/*
 * Runs a scratch-card screen, or, when started with PAGE 1, a promotion page for sharing. In
 * scratch mode it asks the server for a card. It then resets whichever of two
 * ScratchView/ImageView pairs is current and loads a random prize picture under it. The views
 * report scratching through mHandler, and once at least 30% is scratched a result dialog appears.
 * Closing that dialog, or the share dialog opened from it, calls scratchAgain, which claims the
 * card by its pid and asks for the next one; the next card is shown by flipping to the other pair.
 * A successful share asks the server for a reward only in scratch mode.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dk.bean.Scratch;
import com.dk.bean.Share;
import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.ConnectionUtil.OnDataLoadEndListener;
import com.dk.util.DialogUtil;
import com.dk.util.QQShareManager;
import com.dk.util.Util;
import com.dk.util.WXShareManager;
import com.dk.view.FriendView;
import com.dk.view.ScratchView;
import com.torsavio.util.MBitmapCacheManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

@SuppressLint("NewApi")
public class LatombolaActivity extends AbsActivity implements View.OnClickListener, ScratchView.ScratchViewListener, DialogInterface.OnDismissListener, WXShareManager.OnShareEndListener {

    public static String APP_KEY = "";
    public static String REDIRECT_URL = "";

    public static final String SCOPE = // 应用申请的高级权限
            "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog" + ",invitation_write";

    /**
     * Built during construction on the main thread, so scratch-view messages are handled there.
     * Only FLAG_SCRATCH_VIEW messages are acted on, passing the bundle's "action" int to
     * scratchViewAction.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case FLAG_SCRATCH_VIEW:
                    scratchViewAction(b.getInt("action"));
                    break;
                default:
                    break;
            }
        }
    };

    private ScratchView mScratchView;
    private ScratchView mScratchView2;
    private ImageView giftImageView;
    private ImageView giftImageViewTwo;
    private TextView mGoldTextView, mCloseButton;
    private ViewFlipper viewFlipper;
    private int mCoin;
    public static final int FLAG_SCRATCH_VIEW = 0x1;
    /**
     * Current card: the image and scratch view that the next server result and prize picture go
     * into. forwardNextPage switches these between the two pairs inside viewFlipper.
     */
    private ImageView mTempImageView;
    private ScratchView mTempScratchView;

    private ViewFlipper mainFlipper;
    /**
     * Created only in scratch mode, so it stays null on the promotion page; onDestroy checks for
     * that.
     */
    private SoundPool soundPool;
    /**
     * Maps keys 1 to 3 to the sound ids returned by SoundPool.load in initSound.
     */
    private HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();

    private TextView tv_title, tv_right;
    private User user;
    /**
     * Set from the PAGE extra: 1 means the promotion/share page, and any other value means the
     * scratch card.
     */
    int page = 0;

    private Random random = new Random();
    /**
     * True until the first successful scratch response. That response resets the card already on
     * screen instead of flipping to the next one.
     */
    private boolean first = true;
    /**
     * Picture used under the card and as the QQ share image. It is replaced by a random entry of
     * imgs or, on the promotion page, by the fetched app icon.
     */
    String imgPath = "http://img.cdn.example/icon/3174.png";


    /**
     * Handles every request for a new card (empty pid), both the one from initViews and those from
     * scratchAgain.
     */
    private OnDataLoadEndListener onDataLoadEndListener = new OnDataLoadEndListener() {

        @Override
        public void OnLoadEnd(String result) {
            hideLoadingView();
            scratch = new Scratch(result);
            if (scratch.isResultSuccess()) {
                // The first card is the one already showing, so it is reset in place. Later cards
                // follow a claim and go onto the other flipper page.
                if (first) {
                    againLatombola(scratch.num, scratch.pid);
                    first = false;
                } else {

                    forwardNextPage();
                }

            } else {
                DialogUtil.getInstant(LatombolaActivity.this).showMsg(scratch.getShowTip());
            }

            // The picture list is taken once and never replaced after that. A null list is tried
            // again on the next response.
            if (imgs == null) {
                imgs = scratch.pics;
            }

            if (imgs != null && imgs.size() > 0) {
                // With one picture the index is 0; with, say, 4 pictures it is nextInt(4), one of
                // 0 to 3.
                int index = imgs.size() == 1 ? 0 : random.nextInt(imgs.size());
                imgPath = imgs.get(index);
            }

            // Runs whether or not the request succeeded, so a failed response still reveals the
            // current card with the previous or default picture.
            MBitmapCacheManager.getIntant(LatombolaActivity.this).setBitmapFromUrl(mTempImageView, imgPath, -1, false);
            mTempScratchView.setVisibility(View.VISIBLE);
        }
    };
    private String shareText = "";
    private Scratch scratch;
    private String appName = "";
    private ArrayList<String> imgs;

    /**
     * Receives QQ and Qzone share results. Dialog work is posted with runOnUiThread so it runs on
     * the UI thread.
     */
    private IUiListener SQQListener = new IUiListener() {
        public void onComplete(Object response) {
            runOnUiThread(new Runnable() {
                public void run() {
                    DialogUtil.getInstant(LatombolaActivity.this).dismiss();
                    shareSucceeded();
                }
            });
        }

        // A cancelled share shows nothing and grants no reward.
        public void onCancel() {

        }

        public void onError(UiError e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    DialogUtil.getInstant(LatombolaActivity.this).showMsg("分享失败");
                }
            });
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latombola);
        appName = getString(R.string.app_name);
        user = ConnectionUtil.getInstant(this).getUser();
        initViews();
    }

    private void initSound() {
        // Allows up to 3 simultaneous streams on the music stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);

        soundMap.put(1, soundPool.load(this, R.raw.monery, 1));

        soundMap.put(2, soundPool.load(this, R.raw.end, 1));

        soundMap.put(3, soundPool.load(this, R.raw.start, 1));

    }

    @Override
    public void onBackPressed() {
        if (page == 1) {

        }
        // RESULT_OK is set on every back press, whichever page is showing.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void initViews() {

        mCloseButton = (TextView) findViewById(R.id.title_left_tv);
        mScratchView = (ScratchView) findViewById(R.id.scratch_view);
        mScratchView2 = (ScratchView) findViewById(R.id.scratch_view_two);
        mGoldTextView = (TextView) findViewById(R.id.sum_glod);
        giftImageView = (ImageView) findViewById(R.id.img_latombola_gift);
        giftImageViewTwo = (ImageView) findViewById(R.id.img_latombola_gift_two);
        viewFlipper = (ViewFlipper) findViewById(R.id.vf_latombola_gift);

        mainFlipper = (ViewFlipper) findViewById(R.id.activity_latombola_vf_switch);
        tv_title = (TextView) findViewById(R.id.title_text_tv);
        tv_right = (TextView) findViewById(R.id.title_right_tv);
        mCloseButton.setOnClickListener(this);
        findViewById(R.id.title_left_iv).setOnClickListener(this);
        // A missing PAGE extra defaults to 0, the scratch card.
        page = getIntent().getIntExtra("PAGE", 0);
        if (page == 1) {
            mainFlipper.setDisplayedChild(1);
            FriendView mFriendView = (FriendView) findViewById(R.id.activity_latombola_friend);
            mFriendView.setUser(user);
            mFriendView.setOnClickListener(this);
            mCloseButton.setText(R.string.user_info_friend);
            tv_title.setText(R.string.promote);

            // Fetches share text and icon for the promotion page. On failure shareText stays
            // empty, so getShare falls back to the message built by Util.
            ConnectionUtil.getInstant(this).getShare(user.passport, new OnDataLoadEndListener() {

                @Override
                public void OnLoadEnd(String result) {
                    Share share = new Share(result);
                    if (share.isResultSuccess()) {
                        shareText = share.share;
                        imgPath = share.appicon;
                    }
                }
            });
        } else {
            tv_title.setText(R.string.scratch);
            initSound();
            mScratchView.setActionHandler(mHandler);
            // The first card stays hidden until the first response loads its picture and the
            // listener makes it visible.
            mScratchView.setVisibility(View.GONE);
            mTempScratchView = mScratchView;
            mTempImageView = giftImageView;
            mScratchView2.setActionHandler(mHandler);
            showLoadingView();
            mGoldTextView.setVisibility(View.GONE);
            tv_right.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.gold_exchange_gold), null, null, null);
            tv_right.setCompoundDrawablePadding(4);
            tv_right.setVisibility(View.VISIBLE);
            tv_right.setText("" + user.coin);
            tv_right.setTextColor(getResources().getColor(R.color.main_red_color));

            // An empty pid asks for a new card rather than claiming one.
            ConnectionUtil.getInstant(this).scratch(user.passport, "", onDataLoadEndListener);
        }

    }

    /**
     * Share text priority: the card's own share text, then the promotion page's fetched text, then
     * a message built by Util from user.code and user.down.
     */
    public String getShare() {

        if (scratch != null && scratch.share != null && !scratch.share.equals("")) {
            return scratch.share;
        } else if (shareText != null && !shareText.equals("")) {
            return shareText;
        }
        return Util.getShareMessage(this, user.code, user.down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_seratch_result_btn_next:
                DialogUtil.getInstant(this).dismiss();
                showLoadingView();

                break;
            case R.id.dialog_update_btn_cancel:
                // again is cleared before dismissing, so onDismiss does not start a new round
                // while the share dialog is open. Closing the share dialog restores it and calls
                // scratchAgain with the saved amount.
                again = false;
                DialogUtil.getInstant(this).dismiss();
                DialogUtil.getInstant(this).showShareDialog(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        again = true;
                        scratchAgain(mCoin);
                    }
                }, this, false);

                break;
            case R.id.dialog_share_weixin_group:
            case R.id.friend_share_weixin_group:
                // The second argument is 0 for the group buttons and 1 for the friend buttons. The
                // outcome comes back through onShareEnd.
                WXShareManager.getInstant(LatombolaActivity.this, user.wxkey).shareText(getShare(), 0, LatombolaActivity.this);

                break;
            case R.id.dialog_share_weixin_friend:
            case R.id.friend_share_weixin_friend:

                WXShareManager.getInstant(LatombolaActivity.this, user.wxkey).shareText(getShare(), 1, LatombolaActivity.this);
                break;
            case R.id.dialog_share_qq:
            case R.id.friend_share_qq:

                // On the promotion page no listener is passed, so QQ results there lead to no
                // reward request.
                QQShareManager.getInstant(LatombolaActivity.this).shareQQ(
                        appName,
                        imgPath,
                        user.down, getShare(), "", appName, page == 1 ? null : SQQListener);
                break;
            case R.id.dialog_share_qzone:
            case R.id.friend_share_qzone:
                QQShareManager.getInstant(LatombolaActivity.this).shareQzone(
                        appName,
                        imgPath,
                        user.down, getShare(), "", appName, page == 1 ? null : SQQListener);
                break;
            case R.id.dialog_share_msg:
            case R.id.friend_share_msg:
                Util.sendSMS(this, getShare());
                break;

            case R.id.title_left_iv:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    boolean again = true;

    @Override
    public void scratchViewAction(int isCompleted) {
        // Action 1 counts only once at least 30% of the card is scratched: 0.25 returns, 0.3 shows
        // the result. Other action values are ignored.
        if (1 == isCompleted) {
            if (mTempScratchView.getLotteryInfo().getScratchPercentage() < 0.3)
                return;
            // Uses the amount from the latest scratch response held in scratch.
            showCheckCoinDialog(scratch.num);

        }
    }

    /**
     * 金币刮卡的dialog
     *
     * @param coin
     */

    private void showCheckCoinDialog(int coin) {

        // Scratch messages can keep arriving while the dialog is up; this check keeps it to one
        // dialog.
        if (DialogUtil.getInstant(this).isShowing()) {
            return;
        }
        // Kept for the dismiss handlers that call scratchAgain.
        mCoin = coin;
        String msg = "恭喜您获得" + coin + "枚金币" + "\n" + "听说分享可以提高中奖率哦~";
        String left = "领取";
        // An amount of zero or less gets the no-win text and the retry label. The end sound plays
        // only for a win.
        if (coin > 0) {
            playSound(soundMap.get(2));
        } else {
            msg = "很遗憾没有中奖！" + "\n" + "听说分享可以提高中奖率哦~";
            left = "再刮一次";
        }

        DialogUtil.getInstant(this).showScratch(msg,
                left,
                "分享",
                this);
    }

    /**
     * Claims the current card when it has a pid, then updates the coin count in the title from the
     * reply. It then always requests a new card through onDataLoadEndListener, without waiting for
     * the claim's reply.
     */
    public void scratchAgain(int coin) {
        showLoadingView();
        if (scratch.pid == null || scratch.pid.equals("")) {

        } else {
            ConnectionUtil.getInstant(this).scratch(user.passport, scratch.pid, new OnDataLoadEndListener() {

                @Override
                public void OnLoadEnd(String result) {
                    Scratch s = new Scratch(result);

                    if (s.isResultSuccess()) {
                        user.coin = s.coin;
                        tv_right.setText("" + user.coin);

                    } else {
                        DialogUtil.getInstant(LatombolaActivity.this).showMsg(s.getShowTip());
                    }
                }
            });
        }

        ConnectionUtil.getInstant(this).scratch(user.passport, "", onDataLoadEndListener);


    }

    /**
     * With two flipper children: if child 0 is showing, next is 1 and the second pair is used. If
     * child 1 is showing, next is 2, which wraps to 0 and the first pair.
     */
    private void forwardNextPage() {
        int nextPage = viewFlipper.getDisplayedChild() + 1;
        if (nextPage >= viewFlipper.getChildCount()) {
            nextPage = 0;
            mTempScratchView = mScratchView;
            mTempImageView = giftImageView;
        } else {
            mTempImageView = giftImageViewTwo;
            mTempScratchView = mScratchView2;
        }
        // The chosen card is reset before the flip, so the slide animation shows the fresh card.
        againLatombola(scratch.num, scratch.pid);
        viewFlipper.setInAnimation(this, R.anim.right_in);
        viewFlipper.setOutAnimation(this, R.anim.left_out);
        viewFlipper.setDisplayedChild(nextPage);
    }

    /**
     * Shows success for every share path, then, in scratch mode, asks the server for the share
     * reward. The same shareToWeChat request is used whichever service was shared to. The reply's
     * coin total updates the title, and its num appears in the message.
     */
    private void shareSucceeded() {
        DialogUtil.getInstant(LatombolaActivity.this).showMsg("分享成功");
        if (page != 1) {
            showLoadingView();
            ConnectionUtil.getInstant(this).shareToWeChat(user.passport, new OnDataLoadEndListener() {
                @Override
                public void OnLoadEnd(String result) {
                    hideLoadingView();
                    Single single = new Single(result);
                    if (single.isResultSuccess()) {

                        user.coin = single.coin;
                        tv_right.setText("" + user.coin);
                        DialogUtil.getInstant(LatombolaActivity.this).showMsg("恭喜你获得了" + single.num + "个金币");
                    } else {
                        DialogUtil.getInstant(LatombolaActivity.this).showMsg(single.getShowTip());
                    }
                }
            });
        }
    }

    @Override
    public void setupViews() {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // again is false only while the share dialog opened from the result dialog is pending.
        if (again) {
            scratchAgain(mCoin);
        }

    }

    /**
     * Resets the current card with the amount and pid of the latest response.
     */
    private void againLatombola(int coin, String pid) {
        mTempScratchView.againLottery(coin, pid);

    }

    @Override
    public void findId() {
    }

    @Override
    public void setListener() {

    }

    public void playSound(int sound) {
        // Volume is the music stream's current level over its maximum, e.g. 5 of 15 gives about
        // 0.33 for both channels; it plays with priority 1, no loop and normal rate.
        AudioManager mgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        float volume = streamVolumeCurrent / streamVolumeMax;

        soundPool.play(sound, volume, volume, 1, 0, 1f);
    }

    @Override
    public void onShareEnd(int state) {
        // Other state codes do nothing.
        switch (state) {
            case 0:
                DialogUtil.getInstant(this).dismiss();
                shareSucceeded();
                break;
            case -2:
                DialogUtil.getInstant(this).showMsg("分享失败");
                break;
            case -4:
                DialogUtil.getInstant(this).showMsg("分享拒绝");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The promotion page passes no QQ listener, so its results are not forwarded.
        if (page == 1) {
            return;
        }
        // QQ / QQ空间分享的回调请求码
        if (requestCode == 10103 || requestCode == 10104) {
            // Only RESULT_OK results are handed to Tencent.handleResultData, which reports to
            // SQQListener.
            if (resultCode == RESULT_OK) {
                Tencent.handleResultData(data, SQQListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // soundPool is null when the promotion page was shown, since initSound runs only in
        // scratch mode.
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    public WebView getWebView() {
        // This screen has no web view or JavaScript bridge.
        return null;
    }

    @Override
    public JsInterface getJSInterface() {
        return null;
    }

    @Override
    public void notifyWebViewResumed() {

    }
}
