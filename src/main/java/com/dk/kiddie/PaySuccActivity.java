/*
 * Payment success screen with two share rows. onCreate sets up the title bar, reads the URL and
 * DATE extras from the launching intent and fetches the current user. Each row calls
 * WXShareManager with that URL and the user's wxkey, and does nothing when there is no user. The
 * screen has no web view, so the web-related callbacks return null or do nothing.
 */
package com.dk.kiddie;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.WXShareManager;
import com.dk.view.TitleView;
import com.torsavio.util.MBaseActivity;

public class PaySuccActivity extends KBaseActivity implements View.OnClickListener{
	@MBaseActivity.Iview(R.id.pay_succ_title_view)
	private TitleView mTitleView;
	
	@MBaseActivity.Iview(R.id.paysucc_share_weixin_friend)
	private LinearLayout lay_friend;
	@MBaseActivity.Iview(R.id.paysucc_share_weixin_group)
	private LinearLayout lay_group;
	@MBaseActivity.Iview(R.id.paysucc_tv_more)
	private TextView tv_info;
	
	
	User user;
	private String url="";
	private String date="";
	/**
	 * Used as both title and description of every share.
	 */
	private String shareText = "星果新年话费红包速速抢！";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paysucc);
		mTitleView.hiddenBuyCart();
		mTitleView.hiddenLogin();
		mTitleView.hiddenMsg();
		mTitleView.setTitleText("支付成功");
		// onClick handles the back button by its id title_view_back, reached through this
		// listener.
		mTitleView.setOnClickListener(this);

		url = getIntent().getStringExtra("URL");
		date = getIntent().getStringExtra("DATE");
		// The DATE extra is appended as is; for an absent extra, string concatenation writes
		// "null".
		tv_info.setText("快去和好友一起拿现金红包!活动时间："+date);
		// May be null when nobody is logged in; both share cases check it before using wxkey.
		user = ConnectionUtil.getInstant(this).getUser();
	}
	@Override
	public void findId() {

	}
	@Override
	public void setListener() {
		// The share rows only respond after setListener has run.
		lay_friend.setOnClickListener(this);
		lay_group.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_view_back:
			onBackPressed();
			break;
		case R.id.paysucc_share_weixin_friend:
			if(user!=null){
				// The friend and group cases differ only in the target constant, FRIEND or FGROUP.
				WXShareManager.getInstant(this,user.wxkey).shareImg(shareText,shareText, url, "",WXShareManager.FRIEND, null);
			}
			break;
		case R.id.paysucc_share_weixin_group:
			if(user!=null){
				WXShareManager.getInstant(this,user.wxkey).shareImg(shareText,shareText, url, "",WXShareManager.FGROUP, null);
			}
			break;
		default:
			break;
		}

	}
	@Override
	public void notifyWebViewResumed() {
		
	}
	@Override
	public WebView getWebView() {
		return null;
	}
	@Override
	public JsInterface getJSInterface() {
		return null;
	}

}
