/*
 * Base for detail pages that render content in a LoadWebView and let that page's JavaScript call
 * back into the app. setupViews, run from the AbsTitlePage constructor, enables JavaScript and
 * installs a client that flags finished loads. loadUrl registers a DetailJsInterface under the
 * DkJs name once, then loads the URL. Bridge methods forward to overridable hooks (showDetail,
 * setNum, onSetBottom, onShowBottomButton) or to gotoCommentPage, which requires a logged-in,
 * non-temporary user via check. The title's back control walks back through web history first and
 * falls through to page-level back only when there is none.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dk.bean.User;
import com.dk.kiddie.DkJsInterface;
import com.dk.kiddie.R;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.view.LoadWebView;

/**
 * 带webView的详情界面
 * 
 * @see DkJsInterface
 */
public abstract class AbsDetailPage extends AbsTitlePage{
	/**
	 * Name under which the bridge is exposed to page scripts, so JavaScript calls it as
	 * DkJs.gotoRmbComment(id) and so on.
	 */
	public static final String JSNamespace="DkJs";
	
	public static final String ActionJsNamespace = "DkJs";
	
	/**
	 * webView加载完毕后的回调
	 */
	class DetailWebViewClient extends DKWebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);			
			// Set on every finished load, not only the first, and never cleared in this class.
			mRootUrlLoaded = true;
		}
	}
	protected boolean mRootUrlLoaded = false;
	
	/**
	 * 注入到当前web页面的javaScript
	 */
	protected class DetailJsInterface extends DkJsInterface{
		public DetailJsInterface(Context context, WebView mWebView){
			super(context, mWebView);
		}
		
		@JavascriptInterface
		public void gotoRmbComment(String giftId){
			// The second argument selects the comment type: "rmb" here, "coin" in gotoGiftComment.
			gotoCommentPage(giftId, "rmb");
		}
		
		@JavascriptInterface
		public void gotoGiftComment(String giftId){
			gotoCommentPage(giftId, "coin");
		}
		
		@JavascriptInterface
		public void showChildBox(String detail){
			showDetail(detail);
		}
		
		@JavascriptInterface
		public void showBottomButton(final String num,final String sec){
			// Nothing happens once the web view is gone; otherwise the loading indicator is hidden
			// and the hook runs on the UI thread.
			if(getWebView() != null){
				getWebView().hiddenLoading();
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						onShowBottomButton(num, sec);
					}
				});
				
			}
		}
		
		@JavascriptInterface
		public void setCartNum(String num){
			// Hides the loading indicator, then parses the count: "3" calls setNum(3), while a
			// non-numeric or null string throws NumberFormatException, which is swallowed so the
			// cart count is left unchanged.
			try{
				getWebView().hiddenLoading();
				setNum(Integer.parseInt(num));
			}catch(Exception e){
				
			}
		}
		
		@JavascriptInterface
		public void setBottom(final String isShow, final String text){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onSetBottom(isShow, text);
				}
			});
		}
	}
	
	/**
	 * Created lazily by loadUrl and reused for every later load, so the bridge object is
	 * registered only once.
	 */
	protected DetailJsInterface mJsInterface;
	public abstract DialogUtil.OnLoginSuccListener getOnLoginSuccListener();

	@Override
	public void onCreate() {		
	}

	public void onDestory() {	
	}
	
	public AbsDetailPage(int titleRes, Context context) {
		super(titleRes, context);
	}
	
	@Override
	@SuppressLint({"SetJavaScriptEnabled","NewApi"})
	protected void setupViews(){
		super.setupViews();
		
		// This runs inside the AbsTitlePage constructor, so a subclass's getWebView must already
		// return a usable view then, before that subclass's own fields are initialized.
		LoadWebView web = getWebView();
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new DetailWebViewClient());		
	}
	
	/**
	 * 将detail应用在当前的webPage上的覆盖层上
	 * @param detail 详情
	 */
	public void showDetail(String detail){
		
	}
	
	/**
	 * 设置购物车数量
	 * @param num 当前用户的购物车数量
	 */
	public void setNum(int num){
		
	}
	
	/**
	 * 底部的按钮的处理
	 */
    public void onSetBottom(String r, String b){
    	
    }
	
	

	public abstract LoadWebView getWebView();

	/**
	 * 显示底部按钮
	 */
	public abstract void onShowBottomButton(String isShow, String url);
	
	@Override
	public void onClick(View v) {
		// Only the title's back views are handled; clicks on any other view are not passed to the
		// superclass here.
		if(v.getId() == R.id.title_left_iv
				|| v.getId() == R.id.title_left){
			// When the web view has history, back navigates within it; otherwise
			// AbsTitlePage.onClick finishes the activity or pops this page.
			if(!onBackPressed()){
				super.onClick(v);
			}
		}
	}
	
	/**
	 * 加载url
	 * javascriptInterface只在首次调用时创建并注入
	 * @param url 指定的url
	 */
	public void loadUrl(String url){
		LoadWebView web = getWebView();
		// addJavascriptInterface takes effect on the next page load, so the bridge is added before
		// loadUrl is called.
		if(mJsInterface == null){
			mJsInterface = new DetailJsInterface(mContext, web.mWebView);
			web.addJavascriptInterface(mJsInterface, JSNamespace);
		}
		getWebView().loadUrl(url, true);
	}
	
	/**
	 * 手动调用返回键
	 */
	@Override
	public boolean onBackPressed(){
		boolean go = false;
		if(getWebView().canGoBack()){
			getWebView().goBack();
			go = true;
		}
		
		return go;
	}
	
	/**
	 * 打开评论列表
	 */
	public void gotoCommentPage(final String giftId, final String typeGoodsName){
		// Posted to the UI thread because this is reached from the JavaScript bridge and builds
		// views.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// check(false) rejects temporary users; when it returns null the login dialog has
				// already been shown and no comment page opens.
				if(check(false) != null){
					new CommentListPage(mContext)
						.reloadList(giftId, typeGoodsName, mContainer);
				}				
			}
		});
	}
	
	/**
	 * 检查当前用户是否登录
	 * @param enableTemp 是否允许临时用户执行当前操作
	 */
	private boolean isCheck(User user, boolean enableTemp){
		// Example: a null user fails; a temporary user passes only when enableTemp is true; any
		// other user passes.
		boolean pass = false;
		if(user != null){
			if(enableTemp){
				pass = true;
			}else if(!user.isTemp()){
				pass = true;
			}
		}
		
		return pass;
	}
	
	/**
	 * 检查当前用户是否登录，若未登录，则弹出登录界面
	 * @param enableTemp 是否允许临时用户执行当前操作
	 * @return 若当前用户已登录 返回该用户数据，否则返回null
	 */
	public User check(boolean enableTemp){
		User user =  getUser();
		if(!isCheck(user, enableTemp)){
			user = null;
			
			// Every failed check shows the login dialog as a side effect, so callers need only
			// test the result for null.
			DialogUtil.getInstant(mContext)
					.showLogin();
		}
		return user; 
	}
	
}
