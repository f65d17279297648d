/*
 * Creates an order inside a web view whose JavaScript drives the form through a bridge object
 * registered as "DkJs". The page script calls chooseAddr, chooseStore or chooseTicket, each
 * storing the name of a JS callback and opening a picker; the picked value comes back through
 * onChoose, onPageEnd or onActivityResult and is passed to that callback with escaped string
 * arguments. The pay button asks the script for the order data, posts it to the server, and the
 * reply leads to no payment, Alipay or WeChat Pay. Every payment outcome ends in forward, which
 * shows a message and opens the order list.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.LocationChild;
import com.dk.bean.OrderInfo;
import com.dk.bean.ShopInfo;
import com.dk.bean.User;
import com.dk.bean.VoucherChild;
import com.dk.js.JsInterface;
import com.dk.kiddie.KBaseActivity;
import com.dk.kiddie.MainActivity;
import com.dk.kiddie.R;
import com.dk.kiddie.VoucherActivity;
import com.dk.util.AliPayUtil;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.util.Util;
import com.dk.util.WXPay;
import com.dk.util.WXShareManager;
import com.dk.view.LoadWebView;

/**
 *     create order page
 */
@SuppressLint("SetJavaScriptEnabled")
public class OrderNewPage extends AbsTitlePage implements LocationPage.OnChooseLocationListener
													,AbsLayoutPage.OnPageEndListener
													,AliPayUtil.OnAliPayListener{
	private TextView tv_sum;
	private TextView tv_pay;
	private LoadWebView webView;
	/**
	 * Static, so it is shared by all instances; cleared on each pay tap and set once the server
	 * accepts the order, after which a cancelled activity result finishes the activity stack
	 * through finishNeither.
	 */
	public static boolean mNewOrderCreate = false;
	public OrderNewPage(int id, Context context) {
		super(id, context);
	}

	@Override
	protected void initViews() {
		super.initViews();
		tv_sum = (TextView) findViewById(R.id.create_order_sum_price);
		tv_pay = (TextView) findViewById(R.id.create_order_tv_pay);
		webView = (LoadWebView) findViewById(R.id.create_order_wb_content);
		tv_pay.setOnClickListener(this);
	}

	@Override
	protected void setupViews() {
		super.setupViews();


		// JavaScript must be on for the page to call the bridge; the bridge object is created
		// here, so getJSInterface returns null before setupViews runs.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		object = new OrderJsObject(this.getActivity());
		webView.addJavascriptInterface(object, "DkJs");
		webView.setWebViewClient(new DKWebViewClient());
	}


	@Override
	public JsInterface getJSInterface() {
		return object;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()){
			case R.id.create_order_tv_pay:
				mNewOrderCreate = false;
				// The script returns the order data for posting; an empty string means there is
				// nothing to send, so no request is made and no wait dialog appears.
				object.runJsFunction(webView.mWebView, "_phone_gotoOrder()", new JsInterface.OnJsLoadEndListener() {
					@Override
					public void onLoadEnd(String prefix, String data) {
							if (!data.equals("")){
								DialogUtil.getInstant(mContext).showWait();
								String url = "http://"+mContext.getString(R.string.domain)+"/phone/sell.php";
								ConnectionUtil.getInstant(getActivity())
								.postAgent(mContext,url, data,listener);
							}
					}
				});
				break;
		}
	}
	private ConnectionUtil.OnDataLoadEndListener listener = new ConnectionUtil.OnDataLoadEndListener() {
		
		@Override
		public void OnLoadEnd(String str) {
			
			OrderInfo info = new OrderInfo(str);
			if (info.isResultSuccess()) {
				mNewOrderCreate = true;
				User user = getUser();
				user.coin = info.coin;
				// No client payment is needed when the order is already paid or ptype is 0; only
				// ptype 0 shows the created message. For example payed "1" with ptype 1 goes
				// straight to the order list without starting Alipay.
				if (info.payed.equals("1") || info.ptype == 0) {
					if (info.ptype == 0){
						DialogUtil.getInstant(mContext).showMsg("订单创建完成");
					}
					DialogUtil.getInstant(mContext).dismiss();
					Util.gotoOrderPageForResult(getActivity(), 0, "1");
					return;
				}
				// Alipay reports back through onResult; any ptype other than 0 or 1 falls through
				// to WeChat Pay.
				if (info.ptype == 1) {
					AliPayUtil.getInstant(getActivity()).pay(info.alisign, OrderNewPage.this);
					return;
				}
				payWX(user,info);
			} else {
				DialogUtil.getInstant(mContext).dismiss();
				DialogUtil.getInstant(mContext).showMsg(info.getShowTip());
			}
		}
	};
	
	/**
	 * Closes the wait dialog and opens the order list before showing the message.
	 */
	private void show(String msg){
		DialogUtil.getInstant(getActivity()).dismiss();
		Util.gotoOrderPageForResult(getActivity(), 0, "1");
		DialogUtil.getInstant(getActivity()).showMsg(msg);
	}
	
	/**
	 * Set when WeChat Pay is started; if onResume sees it still set, it reports result 1,
	 * otherwise onPayed has already cleared it and reported.
	 */
	private boolean forward = false;
	private void payWX(User user,OrderInfo info){
		WXPay wxpay = WXPay.getInstant(getActivity(), info.tensign.appid);
		// A missing or too old WeChat install skips payment and sends the user to the order list
		// with a message.
		if (!wxpay.checkInstall()) {
			show("请先安装微信后再进行支付");
			DialogUtil.getInstant(mContext).dismiss();
		} else if (!wxpay.checkPay()) {
			show("当前微信版本不支持支付功能");
			DialogUtil.getInstant(mContext).dismiss();
		} else {
			forward = true;
			WXShareManager share = WXShareManager.getInstant(getActivity(),user.wxkey);
			share.setOnWeiXinPayListener(onWeiXinPayListener);
			wxpay.pay(info.tensign.appid, info.tensign.partnerid, info.tensign.prepayid,
					info.tensign.pkg, info.tensign.noncestr, info.tensign.timestamp, info.tensign.sign);
		}
	}
	
	@Override
	public void onResume() {
		if (forward) {
			forward = false;
			DialogUtil.getInstant(mContext).dismiss();
			forward(1);
		}
	}

	public void setTitle(String title) {
		if (title == null)
			title = "创建订单";
		mTitle.mTitleText.setText(title);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url, true);
	}
	/**
	 * Names of JS callbacks stored by the bridge calls; each is empty until the script calls the
	 * matching choose method.
	 */
	private String addrFunction = "";
	private String storeFunction = "";
	private String ticketFunction = "";

	private OrderJsObject object;

	// escapes a value for use inside a single-quoted JavaScript string literal
	static String jsEscape(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public void onChoose(LocationChild child) {
		if (child == null) {
			// empty
			object.runJsFunction(webView.mWebView, addrFunction + "('0','0','0','0')", null);
			return;
		}
		// The parts are joined with no separator, e.g. province "P", city "C", county "K" and addr
		// "1 St" give "PCK1 St".
		String addr = child.province + child.city + child.county + child.addr;
		String args = "'" + jsEscape(child.addrid) + "','" + jsEscape(child.name) + "','" + jsEscape(child.phone) + "','" + jsEscape(addr) + "'";
		object.runJsFunction(webView.mWebView, addrFunction + "(" + args + ")", null);
	}
	@Override
	public void onPageEnd(int id, int type, Object obj) {
		// Id 1 matches the id that chooseStore gives setPageEndListener, and obj is then a
		// ShopInfo.
		if (id == 1){
			ShopInfo info = (ShopInfo) obj;
			String args = "'" + jsEscape(info.sid) + "','" + jsEscape(info.name) + "'";
			object.runJsFunction(webView.mWebView, storeFunction + "(" + args + ")", null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_CANCELED && mNewOrderCreate) {
			((KBaseActivity)getActivity()).finishNeither(MainActivity.class);
		} else {
			if (data != null) {
				// RESULT is put into the call as it is, not quoted or escaped, so it must already
				// be a valid JS expression.
				String preFun = data.getStringExtra("FUNC");
				if (preFun != null && !preFun.equals("")) {
					String result = data.getStringExtra("RESULT");
					object.runJsFunction(webView.mWebView, preFun + "(" + result + ")", null);
				}else{
					String comentFun = data.getStringExtra("COMENT_B_FUN");
					if (comentFun != null && !comentFun.equals("")){
						String comentArgs = data.getStringExtra("COMENT_B_PARAMS");
						if (comentArgs != null && !comentArgs.equals("")){
							// The parameters are appended straight after the name, so they must
							// carry their own brackets: "f" with "(1)" runs "f(1)".
							object.runJsFunction(webView.mWebView, comentFun + comentArgs, null);
						}
					}
					// Request code 1 is the one chooseTicket uses to start the voucher screen; the
					// chosen voucher arrives as the DATA extra.
					if (resultCode == Activity.RESULT_OK && requestCode == 1) {
						VoucherChild coupon = (VoucherChild) data.getSerializableExtra("DATA");
						if (coupon != null) {
							String str = "'" + jsEscape(coupon.tid) + "','" + jsEscape(coupon.name) + "','" + jsEscape(coupon.money) + "'";
							object.runJsFunction(webView.mWebView, ticketFunction + "(" + str + ")", null);
						}
					}
				}
			}
		}
	}
	
	private class OrderJsObject extends JsInterface {

		public OrderJsObject(Context context) {
			// Created in setupViews, after initViews has set webView, so webView.mWebView can be
			// read here.
			super(context, webView.mWebView);
		}
		
		@JavascriptInterface
		public void setBottomData(final String price,final String text) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The price text may contain HTML markup, which is rendered.
					tv_sum.setText(Html.fromHtml(price));
					tv_pay.setText(text);
				}
			});
		}

		@JavascriptInterface
		public void chooseStore(String stores,final String func){
			// The callback name is stored before the picker opens, so onPageEnd knows which
			// function to call.
			storeFunction = func;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ReceiveWayPage page = new ReceiveWayPage(mContext);
					page.setPageEndListener(OrderNewPage.this,1);
					pushView(page, true);
				}
			});
		}

		@JavascriptInterface
		public void chooseAddr(final String defAddr, String func) {
			addrFunction = func;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LocationPage page = new LocationPage(mContext, defAddr);
					page.setOnChooseLocationListener(OrderNewPage.this);
					pushView(page, true);
				}
			});
		}

		@JavascriptInterface
		public void chooseTicket(String args, final String func) {
			// The callback name is stored before the voucher screen starts; its result returns
			// through onActivityResult with request code 1.
			ticketFunction = func;
			Intent intent = new Intent(getActivity(), VoucherActivity.class);
			intent.putExtra("TYPE", 2);
			intent.putExtra("CLICK", true);
			getActivity().startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onResult(int result) {
		DialogUtil.getInstant(mContext).dismiss();
		forward(result);
	}
	private void forward(int result){
		// 0 means success and 2 means the result is still being confirmed; any other value is
		// shown as a failure. The order list opens in every case.
		if (result == 0) {
			DialogUtil.getInstant(mContext).showMsg("支付成功");
		} else if (result == 2) {
			DialogUtil.getInstant(mContext).showMsg("支付结果确认中");
		} else {
			DialogUtil.getInstant(mContext).showMsg("支付失败");
		}
		Util.gotoOrderPageForResult(getActivity(), 0, "1");
	}
	
	private WXShareManager.OnWeiXinPayListener onWeiXinPayListener = new WXShareManager.OnWeiXinPayListener(){
		@Override
		public void onPayed(boolean result) {
			// Clearing forward first keeps onResume from reporting the same payment a second time;
			// true maps to 0 and false to 1.
			forward = false;
			DialogUtil.getInstant(mContext).dismiss();
			forward(result ? 0 : 1);
		}
	};

	@Override
	public WebView getWeb() {
		return webView.mWebView;
	}
	@Override
	public void notifyPageWebViewResumed() {
		doNotifyWebViewResumed(object, webView);
	}
}
