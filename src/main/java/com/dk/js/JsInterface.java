/*
 * Serves as the base object web pages call into through a WebView. Its bridge methods switch to
 * the UI thread with runOnUiThread, start activities, or send requests through ConnectionUtil.
 * They answer the page by building call strings for runJsFunction. A request response passes
 * through loadEnd into OnLoadEnd, which parses a BaseBean. OnLoadEnd then either runs the first
 * part of the page's comma-separated callback or calls finish(), which hands the bean and the
 * second part back to the calling activity. share() stores text that onClick reads later when a
 * share panel button is tapped.
 */
package com.dk.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.dk.bean.BaseBean;
import com.dk.bean.Buycarts;
import com.dk.bean.User;
import com.dk.kiddie.BuyCartActivity;
import com.dk.kiddie.DKActivityActivity;
import com.dk.kiddie.LatombolaActivity;
import com.dk.kiddie.MainActivity;
import com.dk.kiddie.OrderActivity;
import com.dk.kiddie.PhotoViewActivity;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.QQShareManager;
import com.dk.util.Util;
import com.dk.util.WXShareManager;
import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;
import com.mechat.mechatlibrary.MCUserConfig;
import com.mechat.mechatlibrary.bean.MCService;
import com.mechat.mechatlibrary.bean.MCTextMessage;
import com.mechat.mechatlibrary.callback.LifecycleCallback;
import com.mechat.mechatlibrary.callback.UserOnlineCallback;
import com.mechat.mechatlibrary.ui.ConversationActivity;

import java.util.HashMap;
import java.util.Map;

public class JsInterface extends ParentJsInterface implements View.OnClickListener, ConnectionUtil.OnDataLoadEndListener {
	/**
	 * Request code for activities started by gotoUrl and gotoCart.
	 */
	public static final int JSINTERFACE_REQUEST = 100;

	/**
	 * Used by setTab only when the host is exactly MainActivity.
	 */
	private OnBottomClickListener mBottomClickListener;

	protected Activity mContext;
	/**
	 * Share content written by share() and read by onClick().
	 */
	private String mTitle = "", mWord = "", mPic = "", mUrl = "";

	private WebView mWebView;
	private String mCallBack;
	private String mSelfPar;
	/**
	 * Second part of a response callback. It keeps its value until a later callback with two parts
	 * replaces it, because a one-part callback does not clear it.
	 */
	private String nextCallBack = "";

	/**
	 * Last parsed response, returned to the calling activity by finish().
	 */
	private BaseBean bean;

	private PostAgentJsLoadEndListener mPostAgentJsLoadEndListener;

	public WebView getWeb() {
		return mWebView;
	}

	/**
	 * Returns false and shows the login dialog when no user is stored.
	 */
	public boolean check() {
		boolean mResult = true;
		if (ConnectionUtil.getInstant(mContext).getUser() == null) {
			DialogUtil.getInstant(mContext).showLogin();
			mResult = false;
		}
		return mResult;
	}

	public JsInterface(final Context context, WebView web) {
		super(context, web);
		// The cast throws if the WebView was not created with an Activity context.
		mContext = (Activity) context;
		mWebView = web;
		mPostAgentJsLoadEndListener = new PostAgentJsLoadEndListener();
	}

	@JavascriptInterface
	public void doUserShare(String isShowPanel, String type, String title,
			String word, String tip, String picurl, String url) {
		// Bridge methods run on a WebView background thread, so UI work is posted to the main
		// thread.
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				share(isShowPanel, type, title, word, tip, picurl, url);
			}
		});
	}

	@JavascriptInterface
	public void kvGet(String callBack, String key) {
		String value = ConnectionUtil.getInstant(mContext).get(key);
		// The value is inserted unquoted, so it must already be a JS literal. A stored 12 gives
		// cb(12), a stored "\"ab\"" gives cb("ab"), and a missing value gives cb(null).
		runJsFunction(mWebView, callBack + "(" + value + ")", null);
	}

	@JavascriptInterface
	public void kvSet(String key, String value) {
		ConnectionUtil.getInstant(mContext).set(key, value);
	}

	@JavascriptInterface
	public void gotoSellOrderList(String value) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The order page is started for a result with request code 1.
				Util.gotoOrderPageForResult(mContext, 1, value);
			}
		});
	}

	@JavascriptInterface
	public void gotoThumb(String imgs) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, PhotoViewActivity.class);
				intent.putExtra("imgs", imgs);
				mContext.startActivity(intent);
			}
		});
	}

	@JavascriptInterface
	public void setTab(final String mindex, final String autoback,
			final String callback) {
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The class is compared by exact name, so a subclass of MainActivity takes the
				// result-and-finish path. A non-numeric index throws NumberFormatException here.
				if(mContext.getClass().getName()
						.equals(MainActivity.class.getName())){
					if(mBottomClickListener!=null){
						int index = Integer.parseInt(mindex);
						mBottomClickListener.OnClick(index,callback);
					}
				}else{
					// INDEX stays a string for the receiving activity. The activity finishes only
					// when autoback is exactly "true".
					Intent intent = new Intent();
					intent.putExtra("INDEX", mindex);// 序号
					intent.putExtra("TAB", true);
					intent.putExtra("AUTOBACK", autoback);
					intent.putExtra("CALLBACK", callback);
					mContext.setResult(Activity.RESULT_OK, intent);
					if (autoback.equals("true")) {
						mContext.finish();
					}
				}
			}
		});
	}
	
	
	public void setOnBottomClickListener(OnBottomClickListener listener){
		mBottomClickListener = listener;
	}

	@JavascriptInterface
	public void inviteUser() {
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Only logged-in users reach the invite page, opened with PAGE 1.
				if(check()){
					Intent intent = new Intent();
					intent.setClass(mContext, LatombolaActivity.class);
					intent.putExtra("PAGE", 1);
					mContext.startActivity(intent);
				}
			}
		});
	}

	@JavascriptInterface
	public void showLoading() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
			}
		});
	}

	@JavascriptInterface
	public void hideLoading() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).dismiss();
			}
		});
	}

	@JavascriptInterface
	public void gotoUrl(final String url, final String title, final String rText,
			final String rFunc) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, DKActivityActivity.class);
				// The page URL is resolved by Util.getUrl before it is passed on. CLS names the
				// calling activity.
				String uString = Util.getUrl(mContext, url);
				intent.putExtra("URL", uString);
				intent.putExtra("TITLE", title);
				intent.putExtra("RTEXT", rText);
				intent.putExtra("RFUNCATION", rFunc);
				intent.putExtra("CLS", mContext.getClass().getName());
				mContext.startActivityForResult(intent, JSINTERFACE_REQUEST);
			}
		});
	}

	@JavascriptInterface
	public void alert(final String msg) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showMsg(msg);
			}
		});
	}

	@JavascriptInterface
	public void gotoOrder(final String url, final String title) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, OrderActivity.class);
				intent.putExtra("TITLE", title);
				intent.putExtra("URL", url);
				// The request code is the buycart_n layout id, so the result must be matched
				// against that value.
				mContext.startActivityForResult(intent, R.layout.buycart_n);
			}
		});
	}

	@JavascriptInterface
	public void showLoginDlg() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showLogin();
			}
		});
	}

	@JavascriptInterface
	public void setCoinNumber(String val) {
		// A non-numeric value, or no logged-in user, is swallowed by the empty catch and leaves
		// coin unchanged.
		try {
			int num = Integer.parseInt(val);
			ConnectionUtil.getInstant(mContext).getUser().coin = num;
		} catch (Exception e) {

		}
	}

	@JavascriptInterface
	public void gotoCart() {
		Intent intent = new Intent(mContext, BuyCartActivity.class);
		// The cart result returns under JSINTERFACE_REQUEST.
		mContext.startActivityForResult(intent, JSINTERFACE_REQUEST);
	}

	@Override
	public void onClick(View view) {
		// Handles the share panel buttons using the fields from the last share() call. Nothing is
		// shared without a logged-in user.
		User mUser = ConnectionUtil.getInstant(mContext).getUser();
		if (mUser != null) {
			WXShareManager wxShareManager = WXShareManager.getInstant(
					mContext, mUser.wxkey);
			switch (view.getId()) {
			case R.id.dialog_share_weixin_friend:
				wxShareManager.shareImg(mWord, mWord, mUrl, mPic,
						WXShareManager.FGROUP, null);
				break;
			case R.id.dialog_share_weixin_group:
				wxShareManager.shareImg(mTitle, mWord, mUrl, mPic,
						WXShareManager.FRIEND, null);
				break;
			case R.id.dialog_share_qq:
				QQShareManager.getInstant(mContext).shareQQ(mTitle, mPic, mUrl,
						mWord, "", mTitle, null);
				break;
			case R.id.dialog_share_qzone:
				QQShareManager.getInstant(mContext).shareQzone(mTitle, mPic,
						mUrl, mWord, "", mTitle, null);
				break;
			default:
				break;
			}
		}
	}

	public void share(String isShowPanel, String type, String title,
			String word, String tip, String picUrl, String url) {
		mTitle = title;
		mWord = word;
		mPic = picUrl;
		mUrl = url;
		// "1" shows the panel with this object as click handler. Otherwise it shares straight to
		// the named target. An unknown type does nothing. Any failure, such as no user, shows a
		// toast.
		if (isShowPanel.equals("1")) {
			DialogUtil.getInstant(mContext).showShare(null, this, tip);
		} else {
			try {
				User u = ConnectionUtil.getInstant(mContext).getUser();
				WXShareManager wxShareManager = WXShareManager.getInstant(
						mContext, u.wxkey);
				if (type.equals("weixinfriends")) {
					wxShareManager.shareImg(title, mWord, mUrl, mPic,
							WXShareManager.FRIEND, null);
				} else if (type.equals("weixinpublic")) {
					wxShareManager.shareImg(title, mWord, mUrl, mPic,
							WXShareManager.FGROUP, null);
				} else if (type.equals("qq")) {
					QQShareManager.getInstant(mContext).shareQQ(mTitle, mPic,
							mUrl, mWord, "", "", null);
				} else if (type.equals("qzone")) {
					QQShareManager.getInstant(mContext).shareQzone(mTitle, mPic,
							mUrl, mWord, "", "", null);
				}
			} catch (Exception e) {
				Toast.makeText(mContext, "初始化失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@JavascriptInterface
	public void postAgent(final String url, final String params, final String callBack,
			final String selfParams) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The wait dialog shown here is closed in OnLoadEnd. loadEnd binds this request's
				// callback and extra parameters.
				DialogUtil.getInstant(mContext).showWait();
				ConnectionUtil.getInstant(mContext).postAgent(mContext, url,
						Util.getUrl(mContext, params), loadEnd(callBack, selfParams));
			}
		});
	}

	@JavascriptInterface
	public void rsaPost(final String url, final String params, final String callBack,
			final String selfParams) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
				// Same flow as postAgent, but through rsapost.
				ConnectionUtil.getInstant(mContext).rsapost(mContext, url,
						Util.getUrl(mContext, params), loadEnd(callBack, selfParams));
			}
		});
	}

	@JavascriptInterface
	public void showConfimDialog(final String title, final String callback,
			final String selfpar) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showDelDialog(title, "确定",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The delete button gives 1 and cancel gives 0. Any other view id
								// keeps the default 1.
								String flag = "1";
								switch (v.getId()) {
								case R.id.dialog_del_btn_del:
									flag = "1";
									break;
								case R.id.dialog_del_btn_cancel:
									flag = "0";
									break;
								}
								DialogUtil.getInstant(mContext).dismiss();
								// For example, callback onDel with selfpar a"b calls
								// onDel(1,"a\"b").
								runJsFunction(mWebView,
										callback + "(" + flag + ",\""
												+ toJsString(selfpar) + "\")", null);
							}
						});
			}
		});
	}
	
	@JavascriptInterface
	public void saveCart(String mCartData,final String jscallback){
		// Sends the cart for the user's passport. The answer is handled on the UI thread, where
		// success calls cb(1), and failure shows the server tip and calls cb(0).
		ConnectionUtil.getInstant(mContext).postEditBuyCart(ConnectionUtil.getInstant(mContext).getUser().passport
				, mCartData, new ConnectionUtil.OnDataLoadEndListener() {
			@Override
			public void OnLoadEnd(final String ret) {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.getInstant(mContext).dismissWait();
						Buycarts bs = new Buycarts(ret);
						if(bs.isResultSuccess()){
							runJsFunction(mWebView, jscallback+"(1)", null);
						}else{
							DialogUtil.getInstant(mContext).showMsg(bs.getShowTip());
							runJsFunction(mWebView, jscallback+"(0)", null);
						}
					}
				});
			}
		});
	}
	
	@JavascriptInterface
	public void gotoSellService(final String sellId,final String params){
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				User user = ConnectionUtil.getInstant(mContext).getUser();
				doStartCustomerService(sellId, params, user);	
			}
		});
	}
	
	/**
	 * Builds the MeChat channel and user profile, then opens the conversation.
	 */
	private void doStartCustomerService(String sellId, String params,User user) {
		MCOnlineConfig onlineConfig = new MCOnlineConfig();
		if (mContext != null) {
			onlineConfig.setChannel(mContext.getString(R.string.corpid));
		}

		MCUserConfig userConfig = new MCUserConfig();
		Map<String, String> info = new HashMap<String, String>();
		if (user != null) {
			// A nick is preferred over the phone for the display name.
			if (!TextUtils.isEmpty(user.nick)) {
				info.put("appNickName", user.nick);
			} else if (!TextUtils.isEmpty(user.phone)) {
				info.put("appNickName", user.phone);
			}
			info.put("appUserId", Util.getUidFromPassPort(user.passport));
			if(!TextUtils.isEmpty(user.phone)){
				info.put("tel", user.phone);
			}
		} else {
			String did = Util.getDeviceId(mContext);
			// Without a user, the id is the device id, or the current time in milliseconds when
			// that is empty.
			info.put("appUserId", TextUtils.isEmpty(did) ? (System.currentTimeMillis() + "") : did);
		}
		Map<String, String> other = new HashMap<String, String>();
		// A null params value is stored as an empty string.
		other.put("params", params == null ? "" : params);
		userConfig.setUserInfo(mContext, info, other, null);
		startMcCustomerActivity(onlineConfig,sellId);
	}
	
	/**
	 * Hides the loading dialog, then opens the conversation. Once it has loaded, a non-empty msg
	 * is sent. If the user goes offline and no service is returned, msg is left as a leave
	 * message. Otherwise it goes into the conversation. Failures are ignored.
	 */
	private void startMcCustomerActivity(MCOnlineConfig onlineConfig,final String msg){
		hideLoading();
		MCClient.getInstance().startMCConversationActivity(onlineConfig, new LifecycleCallback() {
			
			@Override
			public void onFinishLoadData(final ConversationActivity convActivity) {
				final MCTextMessage mcmsg = new MCTextMessage(msg);
				if(!TextUtils.isEmpty(msg)){
					MCClient.getInstance().letUserOnline(new UserOnlineCallback() {
						
						@Override
						public void onSuccess(boolean online,MCService mcservice) {
							if(!online&&mcservice == null){
								MCClient.getInstance().sendLeaveMessage(mcmsg,null);
							}else{
								convActivity.sendMCMessage(mcmsg);
							}
						}
						
						@Override
						public void onFailure(String error) {
							
						}
					}, onlineConfig);
				}
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
				
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
				
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
				
			}
			
			@Override
			public void onActivityStopped(Activity activity) {
				
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				
			}
		});
	}

	public void finish() {
		// Returns only when a response bean exists and a second callback is pending. Otherwise the
		// activity stays open.
		if (bean != null && nextCallBack != null && !"".equals(nextCallBack)) {
			Intent intent = new Intent();
			intent.putExtra("CALL_BACK", nextCallBack);
			intent.putExtra("PARAMS", mSelfPar);
			intent.putExtra("RESULT", bean);
			mContext.setResult(Activity.RESULT_OK, intent);
			mContext.finish();
		}
	}

	/**
	 * Listener type passed to runJsFunction so work can follow a JS call.
	 */
	public interface OnJsLoadEndListener {
		void onLoadEnd(String methodName, String jsCallBack);
	}

	/**
	 * Closes the wait dialog on the UI thread after a response callback has been run.
	 */
	private class PostAgentJsLoadEndListener implements OnJsLoadEndListener {

		@Override
		public void onLoadEnd(String methodName, String jsCallBack) {
			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DialogUtil.getInstant(mContext).dismissWait();
				}
			});
		}
	}

	/**
	 * Hands the answer of one request to OnLoadEnd with that request's own callback and parameters,
	 * so requests the page makes before an earlier one has answered do not take each other's.
	 */
	private ConnectionUtil.OnDataLoadEndListener loadEnd(final String callBack, final String selfParams) {
		return new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String ret) {
				// finish() also reads mSelfPar, so it must reflect the response being handled.
				mSelfPar = selfParams;
				mCallBack = callBack;
				JsInterface.this.OnLoadEnd(ret);
			}
		};
	}

	@Override
	public void OnLoadEnd(String ret) {
		DialogUtil.getInstant(mContext).dismiss();
		bean = new BaseBean(ret);
		if (!bean.isResultSuccess()) {
			DialogUtil.getInstant(mContext).showMsg(bean.getShowTip());
		} else if (mWebView != null) {
			String[] strs = mCallBack.split(",");
			if (strs.length != 0) {
				String mBackCallMethod = strs[0];
				if (strs.length >= 2) {
					nextCallBack = strs[1];
				}
				if (mBackCallMethod.equals("")) {
					finish();
				} else {
					runJsFunction(mWebView, mBackCallMethod + "(\""+toJsString(ret)+"\",\"" + toJsString(mSelfPar) + "\")",
							mPostAgentJsLoadEndListener);
				}

			}
		}
	}
	
	
	/**
	 * Receives the parsed tab index and callback from setTab.
	 */
	public interface OnBottomClickListener{
		public void OnClick(int mIndex,String mCallback);	
	}

	private static String toJsString(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

}
