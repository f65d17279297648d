/*
 * Tab page hosting a LoadWebView that shows the list at ConnectionUtil.htmlRmbListUrl, with a
 * JavaScript bridge exposed as "DkJs". initViews sets up the web view, registers the bridge and
 * calls load(). Through the bridge the page reports the cart count (forwarded to the BottomView),
 * records its current page number for the next load(), and opens DKActivityActivity with a URL,
 * optionally behind a login check. The title-bar cart icon opens BuyCartActivity. After returning
 * from it or from a gift detail, the page's reloadGiftList() script is run if a user is logged in.
 * A scroll-to-top button fades in or out as the web view reports reaching the top.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.BuyCartActivity;
import com.dk.kiddie.DKActivityActivity;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.view.BottomView;
import com.dk.view.DKWebView;
import com.dk.view.LoadWebView;
import com.torsavio.util.MAnimUtil;

public class TabPage2 extends AbsTitlePage {
	public static int GoodsDetail_Request=1110;
	public static int BuyCart_Request=1111;
	
	GoodsDetailpage mDetailPage;

	LoadWebView mWebView;
	String mInitUrl;
	private ImageView img_top;
	private BottomView mBottomView;
	TabPage2JsInterface jsInterface;
	/**
	 * This needs jsInterface, which initViews creates.
	 */
	public void setOnBottomClickListener(JsInterface.OnBottomClickListener obcl){
		jsInterface.setOnBottomClickListener(obcl);
	}
	public TabPage2(Context context, String title,String isFrom) {
		super(R.layout.tab_page2, context);
	}
	public TabPage2(Context context) {
		this(context, null,null);
		mTitle.mLeftView.setVisibility(View.VISIBLE);
		mTitle.mLeftTextView.setVisibility(View.INVISIBLE);
		mTitle.mLeftView.setVisibility(View.INVISIBLE);
		mTitle.mTitleText.setText(R.string.tabtext2);
		mTitle.img_msg_icon.setVisibility(View.GONE);
		mTitle.tv_msg_num.setVisibility(View.GONE);
		mTitle.tv_buycart_num.setVisibility(View.GONE);
		// A tap on the cart icon reaches the title_view_buycat case in onClick.
		mTitle.img_buycart_icon.setOnClickListener(this);
	}
	/**
	 * The update is posted to the UI thread because the JS bridge, which runs on a WebView
	 * background thread, calls this method.
	 */
	public  void setNum(final int num){
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(mBottomView!=null)
					mBottomView.showCartNum(num);
			}
		});
		
	}
    public void runJsInterface(String js){
    	// Null or empty scripts are skipped.
    	if(jsInterface!=null&&js!=null&&!js.equals(""))
			jsInterface.runJsFunction(mWebView.mWebView, js, null);
	}
    
    /**
     * Returns true when a user is logged in; otherwise it opens the login dialog and returns
     * false.
     */
    public boolean showUserLoginIfNot(){
    	User user=ConnectionUtil.getInstant(mContext).getUser();
		boolean ret=true;
		if(user==null){
			DialogUtil.getInstant(mContext).showLogin();
			ret=false;
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tabpage2_img_top:
			mWebView.scrollTop();
			break;
		case R.id.title_right:
		case R.id.title_view_buycat:
			User user=getUser();
			if(user!=null)
				startActivityForResult(new Intent(mContext, BuyCartActivity.class),BuyCart_Request);
			else
				DialogUtil.getInstant(mContext).showLogin();
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The URL is built from the passport, or from null when logged out. If it matches the last
	 * URL, the page reloads, unless JS has reported a page number; then mInitUrl + "&page=" + page
	 * is loaded, for example "...&page=3". A different URL, such as after logging in, becomes the
	 * new mInitUrl and loads from the start.
	 */
	public void load(){
		User user=getUser();
		String passport=null;
		if(user!=null)
			passport=user.passport;
		String url=ConnectionUtil.htmlRmbListUrl(mContext, passport);
		if(url.equals(mInitUrl)){
			if(TextUtils.isEmpty(mWebViewPage))
				mWebView.reload();
			else{
				url=mInitUrl+"&page="+mWebViewPage;
				mWebView.loadUrl(url,true);
			}
		}
		else{
			mInitUrl=url;
			mWebView.loadUrl(mInitUrl,true);
		}
	}
	/**
	 * Set by the bridge's setPage; null or empty makes load() do a plain reload.
	 */
	public String mWebViewPage;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initViews() {
		super.initViews();
		mWebView=(LoadWebView)findViewById(R.id.tabpage2_webview);
		mWebView.setRef(true);
		img_top=(ImageView)findViewById(R.id.tabpage2_img_top);
		img_top.setOnClickListener(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new DKWebViewClient());
		jsInterface=new TabPage2JsInterface(mContext);
		// The bridge is added before load() so that the first page can call DkJs.
		mWebView.addJavascriptInterface(jsInterface, "DkJs");
		load();
		
		//set top listener
		DKWebView.OnStateChangeTopListener topListener=new DKWebView.OnStateChangeTopListener() {
			@Override
			public void onChange(boolean top) {
				// Reaching the top runs the animation from 0 to 1 and shows the button; leaving
				// the top runs it from 1 to 0 and hides it with GONE.
				float from=top?0:1,to=top?1:0;
				Animation anim=MAnimUtil.getInstant(mContext).getApaleAnim(from, to, 300);
				img_top.startAnimation(anim);
				img_top.setVisibility(top?View.VISIBLE:View.GONE);
			}
		};
		mWebView.setOnShowTopListener(topListener);
	}
	
	
	void refreshPage(){
		User user=getUser();
		if(user!=null)
			runJsRefreshPage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from a gift detail or from the cart both refresh the list.
		if(requestCode==HomePage.GiftDetail_Request||requestCode==BuyCart_Request)
			refreshPage();
	}
	public void runJsRefreshPage(){
		if(mWebView!=null){
			// This calls a function defined in the loaded page rather than navigating.
			String url="javascript:reloadGiftList();";
			mWebView.loadUrl(url,false);
		}
	}


	public  void setRightText(String num,View.OnClickListener l){
		
		mTitle.setRightText(num, l);
	}
	public void showRight(){
		
	}

	
	/**
	 * The view is kept here for setNum and also handed to the bridge; until this runs, setNum does
	 * nothing.
	 */
	public void setBottomView(BottomView bottomView) {
		this.mBottomView = bottomView;
		jsInterface.setBottomView(bottomView);
	}
	@Override
	public void notifyPageWebViewResumed() {
		doNotifyWebViewResumed(jsInterface, mWebView);
	}
	@Override
	public WebView getWeb() {
		return mWebView.mWebView;
	}

	@Override
	public JsInterface getJSInterface() {
		return jsInterface;
	}
	
	private class  TabPage2JsInterface extends JsInterface{
		public TabPage2JsInterface(Context context) {
			super(context, mWebView.mWebView);
		}
		@JavascriptInterface
		public void setCartNum(String num){
			// parseInt throws NumberFormatException for non-integer text such as "" or "3.0".
			int total=Integer.parseInt(num);
			setNum(total);
		}
		@JavascriptInterface
		public void setPage(String page){
			mWebViewPage=page;
		}
		
		
		@JavascriptInterface
		public void gotoLoginActivity(final String url){
			if(url.equals(""))
				return;
			// The activity start is posted to the UI thread because bridge calls arrive on another
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(showUserLoginIfNot()){
						Intent intent=new Intent(mContext, DKActivityActivity.class);
						intent.putExtra("URL", url);
						startActivity(intent);
					}
				}
			});
		}

		@JavascriptInterface
		public void gotoActivity(final String url){
			if(url.equals(""))
				return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Intent intent=new Intent(mContext, DKActivityActivity.class);
					intent.putExtra("URL", url);
					startActivity(intent);
				}
			});
		}
	}

}
