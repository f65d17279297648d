/*
 * Shows a product page in a main WebView and can slide up a second overlay WebView over it when
 * showDetail is called. The bottom button calls the page's getChooseResult() in whichever WebView
 * is visible, parses the product id from the answer and posts it to the cart service. Sharing
 * first asks the main page's JavaScript for title, picture, URL and text, which land in fields
 * that share() later reads before handing them to WeChat, QQ, Qzone or SMS. A reported share
 * success, from the QQ listener, the WeChat end callback or a broadcast, leads to a server call
 * that credits coins for giftId.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.BuyCartActivity;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.util.QQShareManager;
import com.dk.util.Util;
import com.dk.util.WXShareManager;
import com.dk.view.LoadWebView;
import com.torsavio.util.MAnimUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Acts as page-end listener, so a finished page with id 1 reloads this one, and as WeChat share
 * listener, receiving the share result code in onShareEnd.
 */
public class GoodsDetailpage extends AbsDetailPage implements AbsLayoutPage.OnPageEndListener, WXShareManager.OnShareEndListener {
	private RelativeLayout lay_child_set;
	DetailJsInterface mDetailJsInterface;
	LoadWebView mDetailWebView;
	public static final int Request_Buycart = 10098;
	private LinearLayout lay_set;
	LoadWebView mWebView;
	DetailBottom mDetailBottom;
	String mRootUrl;
	View mShareView;
	private Button btn_close;
	String shareText = "";
	String giftId = "";
	/**
	 * Each animation flag is set when its animation starts and cleared by a runnable posted 500 ms
	 * later, so repeated show or dismiss calls inside that window are ignored.
	 */
	boolean mShowingWebViewAnimation = false;
	boolean mDismissingWebViewAnimation = false;
	/**
	 * The id is kept in mEditGiftId, but handleChooseResultJsRet sends it to addCart only while
	 * isEdit is true.
	 */
	public void setEditGiftState(boolean isEdit,String giftId){
		mEditGiftId = giftId;
		mIsEditState = isEdit;
		updateUIByEditGiftState();
	}

	
	@Override
	public void onCreate(){
		
	}
	
	void updateUIByEditGiftState(){
		mDetailBottom.mMainTextView.setText("加入购物车");
	}
	
	public GoodsDetailpage(Context context) {
		// Defaults for the share title and picture, used until the page's getShareTitle() and
		// getSharePic() results replace them.
		super(R.layout.goodsdetail_webpage, context);
		mTitleVal=mContext.getString(R.string.app_name);
		imgUrl="http://img.kidshop.example/icon/3174.png";
	}
	
	@Override
	public void showDetail(final String url) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDetailWebView.loadUrl(url, true);
				showDetailWebView();
			}

		});
	}

	@Override
	public void onLoginSucc() {
		// Hides the overlay directly, without the dismiss animation, and clears its flag so a
		// later dismiss is not blocked.
		mWebView.reload();
		mDismissingWebViewAnimation=false;
		lay_set.setVisibility(View.GONE);
		notifyPageWebViewResumed();
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void initViews() {
		super.initViews();
		mTitle.mTitleText.setText(R.string.goods_detail);
		mDetailBottom = new DetailBottom(findViewById(R.id.detail_bottom_lay), mContext);
		
		mWebView = (LoadWebView) findViewById(R.id.goodsdetail_webview);
		lay_set = (LinearLayout) findViewById(R.id.goodsdetail_set);
		mDetailWebView = (LoadWebView) findViewById(R.id.goods_detail_set_webview);

		mDetailWebView.setWebViewClient(new DKWebViewClient());
		mDetailWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Registers the bridge only once, so a second initViews call does not add a duplicate
		// object; the overlay page reaches it as DkJs.
		if (mDetailJsInterface == null) {
			mDetailJsInterface = new DetailJsInterface(mContext, mDetailWebView.mWebView);
			mDetailWebView.addJavascriptInterface(mDetailJsInterface, "DkJs");
		}
		
		btn_close=(Button) findViewById(R.id.goods_detail_set_close);
		lay_child_set = (RelativeLayout) findViewById(R.id.goods_detail_set_lay_webview);
		mShareView = findViewById(R.id.title_right_share);
		mShareView.setOnClickListener(this);
		mTitle.img_buycart_icon.setOnClickListener(this);
		mDetailBottom.mMainTextView.setText("加入购物车");
		mDetailBottom.mInfoTextView.setVisibility(View.INVISIBLE);
		mDetailBottom.mMainTextView.setOnClickListener(this);
		btn_close.setOnClickListener(this);
		
		// A tap on the backdrop around the overlay panel acts like the close button.
		lay_set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_close.performClick();
			}
		});

	}

	@Override
	public boolean onBackPressed() {
		boolean handle = false;
		// Back first closes an open overlay and consumes the event; only otherwise does the parent
		// handle it.
		if (lay_set.getVisibility() == View.VISIBLE) {
			btn_close.performClick();
			handle = true;
		} else {
			handle = super.onBackPressed();
		}
		return handle;
	}

	/**
	 * Makes lay_set visible, then starts 300 ms animations on it and on its inner panel.
	 */
	void showDetailWebView() {
		if (mShowingWebViewAnimation == false) {
			mShowingWebViewAnimation = true;
			lay_set.setVisibility(View.VISIBLE);
			lay_set.startAnimation(MAnimUtil.getInstant(mContext).getApaleAnim(0, 1, 300));
			lay_child_set.startAnimation(MAnimUtil.getInstant(mContext).getTranAnim(0, 0, 1, 0, 300));
			lay_set.postDelayed(new Runnable() {

				@Override
				public void run() {
					mShowingWebViewAnimation = false;
				}

				
			}, 500);
		}
	}

	void dismissDetailWebView() {
		if (mDismissingWebViewAnimation == false) {
			mDismissingWebViewAnimation = true;
			// The overlay is hidden before its exit animation starts, and the main page is told
			// right away that it is in front again.
			lay_set.setVisibility(View.GONE);
			notifyPageWebViewResumed();
			lay_set.startAnimation(MAnimUtil.getInstant(mContext).getApaleAnim(1, 0, 300));
			lay_child_set.startAnimation(MAnimUtil.getInstant(mContext).getTranAnim(0, 0, 0, 1, 300));
			lay_set.postDelayed(new Runnable() {

				@Override
				public void run() {
					mDismissingWebViewAnimation = false;
				}

				
			}, 500);
		}
	}

	/**
	 * Receives each JavaScript function's string result tagged with the function's call text, and
	 * stores or acts on it by that tag.
	 */
	private JsInterface.OnJsLoadEndListener onJsLoadEndListener = new JsInterface.OnJsLoadEndListener() {
		@Override
		public void onLoadEnd(String func, String value) {
			if (func.equals(SHARE_PIC)) {
				imgUrl = value;
			}

			if (func.equals(SHARE_URL)) {
				targetId = value;
			}
			if (func.equals(SHARE_TITLE)) {
				mTitleVal=value;
			}
			
			// share text comes as "giftId,text"
			if(func.equals(SHARE_TEXT)){
				// Splits at the first comma: "12,Nice toy" gives giftId "12" and shareText "Nice
				// toy". Without a comma indexOf returns -1, substring throws, and both fields keep
				// their earlier values.
				try{
					int mIndex=value.indexOf(",");
					giftId=value.substring(0,mIndex);
					shareText=value.substring(mIndex+1);
				}catch (Exception e) {
				}
			}

			if (func.equals(CHOOSE_RESULT)) {
				// The wait dialog is closed before parsing, because the success branch may open it
				// again for the cart request.
				DialogUtil.getInstant(mContext).dismiss();
				handleChooseResultJsRet(value);
			}
		}
	};

	private String targetId = "";

	
	private String SHARE_PIC = "getSharePic()";

	private String SHARE_URL = "getShareUrl()";
	
	private String SHARE_TITLE = "getShareTitle()";
	
	private String SHARE_TEXT="getShareText()";

	/**
	 * Fills mTitleVal, imgUrl, targetId, giftId and shareText through onJsLoadEndListener;
	 * whatever these hold when a share target is picked is what share() sends.
	 */
	private void loadShareInfo() {
		mJsInterface.runJsFunction(mWebView.mWebView, SHARE_TITLE, onJsLoadEndListener);
		mJsInterface.runJsFunction(mWebView.mWebView, SHARE_PIC, onJsLoadEndListener);
		mJsInterface.runJsFunction(mWebView.mWebView, SHARE_URL, onJsLoadEndListener);
		mJsInterface.runJsFunction(mWebView.mWebView, SHARE_TEXT, onJsLoadEndListener);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.title_view_buycat:
			// A null from check means no user, and the click is dropped.
			if (check(false) == null) {
				return;
			}
			Intent intent = new Intent(mContext, BuyCartActivity.class);
			getActivity().startActivityForResult(intent, TabPage2.BuyCart_Request);
			break;
		case R.id.detail_bottom_main_bt:
			if (check(false) == null) {
				return;
			}
			addBuyCart();
			break;

		case R.id.title_right_share:
			if (check(true) == null) {
				return;
			}
			// The share values come from the main page's JavaScript, so sharing waits until that
			// page has finished loading.
			if (mWebView.isLoading()) {
				DialogUtil.getInstant(mContext).showMsg("请等待页面加载完毕");
				return;
			}
			loadShareInfo();
			DialogUtil.getInstant(mContext).showShareDialog(null, this,true);
			break;

		// Maps each share dialog button to a share type: 4 SMS, 2 QQ, 3 Qzone, 1 and 0 the two
		// WeChat choices.
		case R.id.dialog_share_msg:
			share(4);
			break;
		case R.id.dialog_share_qq:
			share(2);
			break;

		case R.id.dialog_share_qzone:
			share(3);
			break;
		case R.id.dialog_share_weixin_group:
			share(1);
			break;
		case R.id.dialog_share_weixin_friend:
			share(0);
			break;
			
		case R.id.goods_detail_set_close:
			dismissDetailWebView();
			break;
		}

	}

	/**
	 * Both results are posted to the UI thread before showing a message; only onComplete goes on
	 * to submitShareEnd.
	 */
	private IUiListener SQQListener=new IUiListener() {
		
		@Override
		public void onError(UiError arg0) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					DialogUtil.getInstant(mContext).showMsg("分享失败");
				}
			});
		}
		
		@Override
		public void onComplete(Object arg0) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					DialogUtil.getInstant(mContext).showMsg("分享成功");
					submitShareEnd();
				}
			});
			
		}
		
		@Override
		public void onCancel() {
			
		}
	};
	
	
	private void share(int type){
		
		User user=check(true);
		if(user==null){
			return;
		}
		String url;
		// With no URL from getShareUrl(), the user's down field is shared.
		if (targetId.equals("")) {
			url=user.down;
		}else{
			url=targetId;
		}
		switch(type){
		case 0:
			// Type 0 uses shareText as both title and text and passes 1; type 1 uses mTitleVal as
			// title and passes 0.
			WXShareManager.getInstant(mContext, user.wxkey).shareImg(shareText, shareText, url, imgUrl, 1, this);
			break;
		case 1:
			WXShareManager.getInstant(mContext, user.wxkey).shareImg(mTitleVal, shareText, url, imgUrl, 0, this);
			break;
		case 2:
			QQShareManager.getInstant(getActivity()).shareQQ(mTitleVal, imgUrl, url, shareText, "", mTitleVal, SQQListener);
			break;
		case 3:
			QQShareManager.getInstant(getActivity()).shareQzone(mTitleVal, imgUrl, url, shareText, "", mTitleVal, SQQListener);
			break;
		case 4:
			// The SMS carries only shareText, with no URL or picture.
			Util.sendSMS(mContext, shareText);
			break;
		}
	}
	
	@Override
	public void notifyPageWebViewResumed() {
		doNotifyWebViewResumed(mJsInterface, mWebView);
	}

	private final String CHOOSE_RESULT = "getChooseResult()";

	void runAddBuyCartJs(JsInterface jsInterface, LoadWebView webView) {
		if (webView.isLoading()) {
			DialogUtil.getInstant(mContext).showMsg("请等待页面加载完毕");
		} else {
			// The answer arrives in onJsLoadEndListener under CHOOSE_RESULT, which parses it in
			// handleChooseResultJsRet.
			jsInterface.runJsFunction(webView.mWebView, CHOOSE_RESULT, onJsLoadEndListener);
		}
	}
	
	void addBuyCart() {
		// Asks the WebView the user is looking at, so the overlay's choice wins while it is
		// visible.
		if (lay_set.getVisibility() != View.VISIBLE) {
			runAddBuyCartJs(mJsInterface, mWebView);
		} else {
			runAddBuyCartJs(mDetailJsInterface, mDetailWebView);
		}
	}
	
	public String mEditGiftId;
	boolean mIsEditState;
	void handleChooseResultJsRet(String result){
		// The answer must be longer than 5 characters. A "succ" or "SUCC" prefix with one
		// separator gives the id, e.g. "succ:881" yields pid "881"; anything else shows the text
		// from the sixth character on, e.g. "fail:Sold out" shows "Sold out".
		if (result != null && result.length() > 5) {
			if (result.startsWith("succ") || result.startsWith("SUCC")) {
				String pid = result.substring(5);
				DialogUtil.getInstant(mContext).showWait();
				User user = getUser();
				String editGiftId = null;
				if(mIsEditState){
					editGiftId = mEditGiftId;
				}
				ConnectionUtil.getInstant(mContext).addCart(user.passport, pid, editGiftId,
						new ConnectionUtil.OnDataLoadEndListener() {

							@Override
							public void OnLoadEnd(String response) {
								DialogUtil.getInstant(mContext).dismiss();
								Single single = new Single(response);
								// On success the page-end listener gets mRequest and the shared
								// cart count is updated from the response.
								if (single.isResultSuccess()) {
									if(mPageEndListener!=null){
										mPageEndListener.onPageEnd(mRequest, 0, null);
									}
									ConnectionUtil.buycart_num = single.num;
									DialogUtil.getInstant(mContext).showMsg("成功加入购物车");
								} else {
									Util.toastUser(mContext, single.getShowTip());
								}
							}
						});
			} else {
				Util.toastUser(mContext, result.substring(5));
			}
		}
	}

	@Override
	public LoadWebView getWebView() {
		return mWebView;
	}

	@Override
	public void onShowBottomButton(String number, String day) {
		try {
			// A positive stock enables the button; "0" or less disables it as sold out; a
			// non-numeric value leaves the button as it was.
			if (Integer.parseInt(number) > 0) {
				mDetailBottom.mMainTextView.setText("加入购物车");
				mDetailBottom.mMainTextView.setEnabled(true);
			} else {
				mDetailBottom.mMainTextView.setText("已抢光");
				mDetailBottom.mMainTextView.setEnabled(false);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageEnd(int pageID, int what, Object arg) {
		// Page 1 ending reloads this page and marks the activity result OK for the caller.
		if (pageID == 1) {
			mWebView.reload();
			getActivity().setResult(Activity.RESULT_OK);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public DialogUtil.OnLoginSuccListener getOnLoginSuccListener() {
		return new DialogUtil.OnLoginSuccListener() {
			
			@Override
			public void onSucc(String username) {
				Intent intent = new Intent();
				intent.putExtra("LOAD", true);
				getActivity().setResult(Activity.RESULT_OK,intent);
			}
		};
	}

	@Override
	public void onShareEnd(int errCode) {
		// Code 0 closes the dialog and submits the share for coins; -4 and -2 only show a message;
		// other codes are ignored.
		switch (errCode) {
		case -4:
			DialogUtil.getInstant(getActivity()).showMsg("分享拒绝");
			break;
		case -2:
			DialogUtil.getInstant(getActivity()).showMsg("分享失败");
			break;
		case 0:
			DialogUtil.getInstant(getActivity()).dismiss();
			submitShareEnd();
			break;
		default:
			break;
		}
		
	}

	/**
	 * Credits the share for giftId, the part of the share text before its comma; nothing is sent
	 * when no user is logged in.
	 */
	private void submitShareEnd() {
		DialogUtil.getInstant(mContext).dismiss();
		ConnectionUtil instant = ConnectionUtil.getInstant(mContext);
		final User mUser = instant.getUser();
		if (mUser != null) {
			instant.shareToGift(mUser.passport, giftId, new ConnectionUtil.OnDataLoadEndListener() {

				@Override
				public void OnLoadEnd(String response) {
					isFirst = true;
					Single single = new Single(response);
					if (single.isResultSuccess()) {
						mUser.coin = single.coin;
						DialogUtil.getInstant(mContext).showMsg("恭喜你获得了" + single.num + "个金币");
					} else {
						DialogUtil.getInstant(mContext).showMsg(single.getShowTip());
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10103 / 10104: QQ and Qzone share request codes
		if (requestCode == 10104||requestCode == 10103) {
			if(resultCode == Activity.RESULT_OK){
				Tencent.handleResultData(data, SQQListener);
			}
		}else{
			if (requestCode == TabPage2.BuyCart_Request) {
				if (resultCode == Activity.RESULT_OK) {
					getActivity().setResult(Activity.RESULT_OK, data);
				}
			}
		}
		
		// Runs for every request code: a TAB extra forwards the data to the caller, and an
		// AUTOBACK value of "true" also closes the activity.
		if (data != null) {
			boolean isTab = data.getBooleanExtra("TAB", false);
			if (isTab) {
				getActivity().setResult(Activity.RESULT_OK, data);
				String isback = data.getStringExtra("AUTOBACK");
				if (isback.equals("true")) {
					getActivity().finish();
				}
			}
		}
	}
	
	public class ShareReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isFirst lets only one broadcast trigger the coin request; it is set true again when
			// the server answers.
			if (action.equals("com.action.share.wx")&&isFirst) {
				isFirst = false;
				DialogUtil.getInstant(mContext).dismiss();
				DialogUtil.getInstant(mContext).showMsg("分享成功");
				ConnectionUtil instant = ConnectionUtil.getInstant(mContext);
				final User user = instant.getUser();
				instant.shareToGift(user.passport, giftId, new ConnectionUtil.OnDataLoadEndListener() {
					
					@Override
					public void OnLoadEnd(String response) {
						isFirst = true;
						Single single = new Single(response);
						if(single.isResultSuccess()){
							user.coin = single.coin;
							DialogUtil.getInstant(mContext).showMsg("恭喜你获得了"+single.num+"个金币");
						}else{
							DialogUtil.getInstant(mContext).showMsg(single.getShowTip());
						}
					}
				});
				
			}
			
		}
	}
	
	private boolean isFirst = true;
	
	private String mTitleVal;
	
	private String imgUrl;

	@Override
	public void onSetBottom(String showTip, String isShow) {

		mDetailBottom.mMainTextView.setText(showTip);
		// Only "1" enables the button; any other value disables it while still showing the given
		// text.
		if(isShow.equals("1")){
			mDetailBottom.mMainTextView.setEnabled(true);
		}else{
			mDetailBottom.mMainTextView.setEnabled(false);
		}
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
