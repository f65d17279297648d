/*
 * Hosts a web page named by the starting intent, plus a second WebView in a slide-up popup used to
 * pick a gift. The main page drives the native screen through ActivityJsInterface: it opens the
 * popup and its submit bar, shows the cart and share buttons, adds gifts to the cart and finishes
 * with a result. The popup's submit button asks its page for getChooseResult(); the answer returns
 * through onLoadEnd to submit, which sends the add-to-cart request. Results from started screens
 * come back in onActivityResult and become JavaScript calls on the main page or a reload.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.bean.BaseBean;
import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.js.DKActivityJSInterface;
import com.dk.js.JsInterface;
import com.dk.kiddie.layout.TabPage2;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.util.Util;
import com.dk.view.LoadWebView;
import com.dk.view.TitleView;
import com.torsavio.util.MAnimUtil;
import com.torsavio.util.MBaseActivity;

/**
 * 活动
 */
public class DKActivityActivity extends KBaseActivity implements View.OnClickListener, JsInterface.OnJsLoadEndListener,
		SwipeRefreshLayout.OnRefreshListener {
	public static final String NAMESPACE = "DkJs";
	public static final String METHOD_RESULT = "getChooseResult()";
	@MBaseActivity.Iview(R.id.activty_wb_content)
	private LoadWebView mWebView;
	@MBaseActivity.Iview(R.id.activty_title_view)
	private TitleView mTitleView;
	private JsInterface jsInterface;
	@MBaseActivity.Iview(R.id.goods_detail_set_webview)
	private LoadWebView mDetailWebView;
	@MBaseActivity.Iview(R.id.goodsdetail_set)
	private LinearLayout lay_set;
	@MBaseActivity.Iview(R.id.goods_detail_set_lay_webview)
	private RelativeLayout lay_webView;
	@MBaseActivity.Iview(R.id.goods_detail_set_close)
	private Button btn_close;
	@MBaseActivity.Iview(R.id.detail_bottom_main_bt)
	private TextView tv_submit;
	@MBaseActivity.Iview(R.id.detail_bottom_lay)
	private RelativeLayout lay_bottom;
	@MBaseActivity.Iview(R.id.activity_detail_tv_line)
	private TextView tv_line;
	@MBaseActivity.Iview(R.id.detail_bottom_tv)
	private TextView tv_coin;
	@MBaseActivity.Iview(R.id.title_right_share)
	private View mTitleShare;
	private String bClass = "";
	private String mBtnShareCallBack;
	private ActivityJsInterface parentJsObject;
	boolean mNeedReload;
	private boolean mIsCartShow;
	User user;
	private String mGiftId = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity);
		mTitleView.hiddenBuyCart();
		mTitleView.hiddenLogin();
		mTitleView.hiddenMsg();
		mWebView.setRef(true);
		String title = getIntent().getStringExtra("TITLE");
		if (!TextUtils.isEmpty(title)) {
			mTitleView.setTitleText(title);
		} else {
			mTitleView.setTitleText("活动");
		}
		user = ConnectionUtil.getInstant(this).getUser();
		String url = getIntent().getStringExtra("URL");
		// Name of the calling class; submit compares it with BuyCartActivity to decide whether a
		// successful add also sets RESULT_OK and closes the popup.
		bClass = getIntent().getStringExtra("CLS");
		// 初始化 WebView
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.addJavascriptInterface(parentJsObject = new ActivityJsInterface(DKActivityActivity.this,
				mWebView.mWebView), NAMESPACE);
		// The popup page gets its own plain JsInterface under the same name; the submit button
		// later uses it to run getChooseResult() there.
		mDetailWebView.addJavascriptInterface(jsInterface = new JsInterface(this, mWebView.mWebView), NAMESPACE);

		// 加载 WebView
		mWebView.setWebViewClient(new DKWebViewClient());
		mDetailWebView.setWebViewClient(new DKWebViewClient());
		mWebView.loadUrl(url,true);

		mTitleView.setOnClickListener(this);
		mTitleShare.setOnClickListener(this);

	}

	@Override
	public void findId() {

	}

	@Override
	public void setListener() {
		btn_close.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled return while the main page shows the fruit order page ends in finishNeither
		// and skips all other result handling.
		if (resultCode == RESULT_CANCELED && mWebView != null && mWebView.mWebView != null && mWebView.mWebView.getUrl() != null
				&& mWebView.mWebView.getUrl().contains("/fruitneworder.php")) {
			finishNeither(MainActivity.class);
			return;
		}
		// Runs before the null-data check so the cart badge is refreshed from the shared count
		// even when the returning screen sent no data.
		if (mIsCartShow) {
			int buycartNum = ConnectionUtil.buycart_num;
			if (buycartNum > 0) {
				mTitleView.showBuyCart(buycartNum);
			}
		}
		if (data == null) {
			return;
		}
		// 重新加载
		if (data.getBooleanExtra("LOAD", false)) {
			// LOAD is set by onLoginSucc; the page reloads and the same intent is passed on as
			// this screen's result, so a login propagates back through stacked screens of this
			// type.
			mWebView.reload();
			this.setResult(RESULT_OK, data);
			return;
		}
		if (parentJsObject == null) {
			return;
		}
		String callback = data.getStringExtra("CALL_BACK");
		if (callback != null && !callback.equals("")) {
			String params = data.getStringExtra("PARAMS");
			
			BaseBean resultBean = (BaseBean) data.getSerializableExtra("RESULT");
			
			String detail = resultBean.toJson().toString();
			// Backslashes are doubled before quotes are escaped; in the other order the
			// backslashes added for quotes would be doubled too. Example: callback cb, detail
			// {"a":1} and no PARAMS give cb("{\"a\":1}","null"), since String.valueOf turns a
			// missing PARAMS into the text null.
			detail = detail.replace("\\", "\\\\").replace("\"", "\\\"");
			params = String.valueOf(params).replace("\\", "\\\\").replace("\"", "\\\"");
			String func = callback + "(\"" + detail + "\",\"" + params + "\")";

			parentJsObject.runJsFunction(mWebView.mWebView, func, null);
		} else {
			// Without CALL_BACK, a string RESULT (as sent by forwardResult) is handed to
			// execComment, and a function name plus parameter text (as sent by back) are joined
			// into one call.
			String result = data.getStringExtra("RESULT");
			if (result != null && !result.equals("")) {
				parentJsObject.execComment(result);
			}
			String coment = data.getStringExtra("COMENT_B_FUN");
			if (coment != null && !coment.equals("")) {
				String coment_ps = data.getStringExtra("COMENT_B_PARAMS");
				if (coment_ps != null && !coment_ps.equals("")) {
					// Example: COMENT_B_FUN refresh and COMENT_B_PARAMS ('ok') run as
					// refresh('ok'); nothing runs if either part is empty.
					String myJs = coment + coment_ps;
					parentJsObject.runJsFunction(mWebView.mWebView, myJs, null);
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_view_back:
			onBackPressed();
			break;
		case R.id.goods_detail_set_close:
			onBackPressed();
			break;
		case R.id.detail_bottom_main_bt:
			// Passes this activity as the listener, so the page's answer arrives in onLoadEnd and
			// goes on to submit.
			jsInterface.runJsFunction(mDetailWebView.mWebView, METHOD_RESULT, DKActivityActivity.this);
			break;

		case R.id.title_view_buycat:
			Intent mIntent = new Intent(this, BuyCartActivity.class);
			startActivityForResult(mIntent, TabPage2.BuyCart_Request);
			break;
		case R.id.title_right_share:
				// The callback is whatever the page registered with showShare; with none
				// registered the tap does nothing.
				if(!TextUtils.isEmpty(mBtnShareCallBack)){
					parentJsObject.runJsFunction(mWebView.mWebView,mBtnShareCallBack,null);
				}
				break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		DialogUtil.getInstant(DKActivityActivity.this).dismiss();
		super.onResume();
		// A login made while this screen was away shows in the coins and the cart requests.
		user = ConnectionUtil.getInstant(this).getUser();

		// Each startActivity variant below sets mNeedReload; the page reloads on return only when
		// the title is the my-order string, and the flag is cleared only then.
		if (mNeedReload && mWebView != null)
			if (getString(R.string.my_order).equals(mTitleView.getTitleText())) {
				mWebView.reload();
				mNeedReload = false;
			}
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(intent, options);
		mNeedReload = true;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		mNeedReload = true;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		mNeedReload = true;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		mNeedReload = true;
	}

	private class ActivityJsInterface extends DKActivityJSInterface {

		public ActivityJsInterface(Context context, WebView pWebView) {
			super(context, pWebView);
		}

		@JavascriptInterface
		public void phonePay() {
			// Bridge methods are called on a WebView background thread, so work that touches views
			// or starts screens is posted to the UI thread.
			DKActivityActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(DKActivityActivity.this, DeltaActivity.class);
					startActivity(intent);
				}
			});
		}

		@JavascriptInterface
		public void showChildBox(final String url, final String btText, final String bl, String giftId) {
			// mGiftId is stored here, outside the posted runnable, and is read later by submit
			// when the add-to-cart request is sent.
			mGiftId = giftId;
			DKActivityActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					showBox(url);
					setText(btText, bl);
				}
			});
		}

		@JavascriptInterface
		public void setBottomStatus(final String btText, final String bl) {
			DKActivityActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					setText(btText, bl);
				}
			});
		}

		@JavascriptInterface
		public void addGift(final String result, String giftId) {
			mGiftId = giftId;
			DKActivityActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					submit(result);
				}
			});
		}

		@JavascriptInterface
		public void forwardResult(String func, String result) {
			Intent intent = new Intent();
			intent.putExtra("FUNC", func);
			intent.putExtra("RESULT", result);
			DKActivityActivity.this.setResult(RESULT_OK, intent);
			mContext.finish();
		}

		@JavascriptInterface
		public void back(String funcName, String complexResult) {
			// Wraps the value as a quoted argument, e.g. ok becomes ('ok'); onActivityResult above
			// appends it to funcName to form funcName('ok').
			complexResult = "('" + complexResult + "')";
			Intent mIntent = new Intent();
			mIntent.putExtra("COMENT_B_FUN", funcName);
			mIntent.putExtra("COMENT_B_PARAMS", complexResult);
			DKActivityActivity.this.setResult(RESULT_OK, mIntent);
			mContext.finish();
		}

		@JavascriptInterface
		public void showCart(final String showHidden, final String num) {
			DKActivityActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A missing or non-numeric count falls back to 0; a showHidden other than "0"
					// or "1" leaves the cart button and mIsCartShow as they were.
					int mNum = 0;
					try {
						mNum = Integer.parseInt(num);
					} catch (NumberFormatException e) {
					}
					if ("0".equals(showHidden)) {
						mIsCartShow = false;
						mTitleView.hiddenBuyCart();
					} else if ("1".equals(showHidden)) {
						// mIsCartShow also decides whether onActivityResult and submit update the
						// cart badge.
						mIsCartShow = true;
						mTitleView.showBuyCart(mNum);
					}
				}
			});
		}

		@JavascriptInterface
		public void showShare(final String showHidden, final String callback) {
			DKActivityActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ("0".equals(showHidden)) {
						mTitleShare.setVisibility(View.GONE);
					} else if ("1".equals(showHidden)) {
						mTitleShare.setVisibility(View.VISIBLE);
					}
					// Stored even when the flag is neither 0 nor 1, and read when the share button
					// is tapped.
					mBtnShareCallBack = callback;
				}
			});
		}
	}

	/**
	 * An empty button text hides the bottom bar and divider; otherwise they fade in over 300 ms.
	 * With no user the coin count shows 0 and the button's enabled state and background stay as
	 * they were; with a user, bl "1" enables the button and any other value disables it.
	 */
	private void setText(String btText, String bl) {
		if (btText.equals("")) {
			tv_line.setVisibility(View.GONE);
			lay_bottom.setVisibility(View.GONE);
		} else {
			lay_bottom.setVisibility(View.VISIBLE);
			tv_line.setVisibility(View.VISIBLE);
			AlphaAnimation anim = MAnimUtil.getInstant(DKActivityActivity.this).getApaleAnim(0f, 1f, 300);
			lay_bottom.startAnimation(anim);
			if (user == null) {
				tv_coin.setText("0");
				tv_submit.setText(btText);
			} else {
				tv_coin.setText("" + user.coin);
				tv_submit.setText(btText);
				if (bl.equals("1")) {
					tv_submit.setEnabled(true);
					tv_submit.setBackgroundResource(R.drawable.buycart_bt_bg);
				} else {
					tv_submit.setEnabled(false);
					tv_submit.setBackgroundResource(R.drawable.dialog_reg_btn);
				}
			}

		}

	}

	/**
	 * 显示弹出窗口
	 */
	private void showBox(String url) {
		// Only a call made while the popup is hidden loads the URL and animates; a call while it
		// is open is ignored.
		if (lay_set.getVisibility() != View.VISIBLE) {
			mDetailWebView.loadUrl(url,true);
			lay_set.setVisibility(View.VISIBLE);
			AlphaAnimation anim = MAnimUtil.getInstant(DKActivityActivity.this).getApaleAnim(0f, 1f, 300);
			TranslateAnimation animTran = MAnimUtil.getInstant(DKActivityActivity.this).getTranAnim(0f, 0f, 1f, 0f, 300);
			lay_set.startAnimation(anim);
			lay_webView.startAnimation(animTran);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open popup; only when none was open is the bridge told to finish
		// and the screen closed.
		if (!hiddenBox()) {
			parentJsObject.finish();
			super.onBackPressed();
		}
	}

	/**
	 * 关闭弹出窗口，窗口原先显示时返回 true
	 */
	private boolean hiddenBox() {
		boolean isHidden = false;
		if (lay_set.getVisibility() == View.VISIBLE) {
			lay_set.setVisibility(View.GONE);
			tv_line.setVisibility(View.GONE);
			lay_bottom.setVisibility(View.GONE);
			AlphaAnimation anim = MAnimUtil.getInstant(DKActivityActivity.this).getApaleAnim(1f, 0f, 300);
			TranslateAnimation animTran = MAnimUtil.getInstant(DKActivityActivity.this).getTranAnim(0f, 0f, 0f, 1f, 300);
			AlphaAnimation bottom = MAnimUtil.getInstant(DKActivityActivity.this).getApaleAnim(1f, 0f, 400);
			lay_set.startAnimation(anim);
			lay_webView.startAnimation(animTran);
			lay_bottom.startAnimation(bottom);
			isHidden = true;
		}
		return isHidden;
	}

	/**
	 * Only answers to getChooseResult() reach submit; results of other functions are ignored.
	 */
	@Override
	public void onLoadEnd(String func, String result) {
		if (func.equals(METHOD_RESULT)) {
			submit(result);
		}

	}

	private void submit(String result) {
		if (result == null) {
			return;
		}
		// The first five characters are a status prefix and the rest is the payload; results of
		// five characters or fewer are ignored. Example: "succ:42" sends 42 to addCartTwo, while
		// "fail:No stock" shows "No stock". The success test matches only all lower-case or all
		// upper-case succ.
		if (result.length() <= 5) {
			return;
		}
		if (!result.startsWith("succ") && !result.startsWith("SUCC")) {
			DialogUtil.getInstant(this).showMsg(result.substring(5));
		} else {
			String passport = result.substring(5);
			DialogUtil.getInstant(this).showWait();
			// Uses the passport of the user read in onCreate or the last onResume.
			ConnectionUtil.getInstant(this).addCartTwo(user.passport, passport, mGiftId,
					new ConnectionUtil.OnDataLoadEndListener() {
						@Override
						public void OnLoadEnd(String result) {
							DialogUtil.getInstant(DKActivityActivity.this).dismiss();
							Single single = new Single(result);
							if (single.isResultSuccess()) {
								DialogUtil.getInstant(DKActivityActivity.this).showMsg("成功加入购物车");
								// The shared cart count is updated even when the badge is hidden,
								// so it is current when onActivityResult shows the badge later.
								ConnectionUtil.buycart_num = single.num;
								if (mIsCartShow) {
									mTitleView.showBuyCart(single.num);
								}
								// When started from the cart screen, a successful add sets
								// RESULT_OK for it and closes the popup without leaving the page.
								if(bClass!=null&&bClass.equals(BuyCartActivity.class.getName())){
									Toast.makeText(DKActivityActivity.this, "is buycart", Toast.LENGTH_SHORT).show();
									DKActivityActivity.this.setResult(RESULT_OK);
									hiddenBox();
								}
							} else {
								DialogUtil.getInstant(DKActivityActivity.this).showMsg(single.getShowTip());
							}
						}
					});

		}
	}

	@Override
	public void onRefresh() {
		mWebView.reload();
	}

	@Override
	public void notifyWebViewResumed() {
		doNotifyWebViewResumed(parentJsObject, mWebView);
	}

	@Override
	public WebView getWebView() {
		return mWebView.mWebView;
	}

	@Override
	public JsInterface getJSInterface() {
		return parentJsObject;
	}

	@Override
	public void onLoginSucc() {
		if (mWebView != null) {
			String url = mWebView.mWebView.getUrl();
			url = Util.getUrl(DKActivityActivity.this, url);
			mWebView.mWebView.loadUrl(url);
			Intent mIntent = new Intent();
			mIntent.putExtra("LOAD", true);
			setResult(RESULT_OK, mIntent);
		}
	}
}
