package com.dk.kiddie.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.bean.Version;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.Util;

public class AboutPage extends AbsTitlePage{
	
	/**
	 * These fields are assigned in initViews, which runs inside the superclass constructor; giving
	 * any of them an initializer would reset it after initViews ran, because field initializers
	 * execute only once the super constructor returns.
	 */
	TextView mVersionTv;
	TitleDescHorLine mVersionHorLine;
	TitleDescHorLine mCopyrightHorLine;
	TitleDescHorLine mQQGroupHorLine;
	TitleDescHorLine mPhoneGroupHorLine;
	ImageView mCodeImg;

	public AboutPage(Context context) {
		super(R.layout.about, context);
	}
	
	@Override
	protected void initViews(){
		super.initViews();
		mVersionTv=(TextView) findViewById(R.id.about_version_tv);
		// Each TitleDescHorLine wraps an included row layout and exposes its title, description
		// and arrow views.
		mVersionHorLine=new TitleDescHorLine(findViewById(R.id.about_version_line), mContext);
		mCopyrightHorLine=new TitleDescHorLine(findViewById(R.id.about_copyright_line), mContext);
		mQQGroupHorLine=new TitleDescHorLine(findViewById(R.id.about_lay_qq_group),mContext);
		mPhoneGroupHorLine=new TitleDescHorLine(findViewById(R.id.about_lay_phone),mContext);
		mCodeImg=(ImageView) findViewById(R.id.about_erweima);
		
		mQQGroupHorLine.mTitleView.setText("\u8702\u6f6e\u5ba2\u670dQQ");
		mQQGroupHorLine.mDescView.setText("4001234567");
		// INVISIBLE hides the arrow but keeps its space, so the contact rows stay aligned with the
		// other rows.
		mQQGroupHorLine.mImgMore.setVisibility(View.INVISIBLE);
		
		mPhoneGroupHorLine.mTitleView.setText("\u8702\u6f6e\u5ba2\u670d\u7535\u8bdd");
		mPhoneGroupHorLine.mDescView.setText("400-123-4567");
		mPhoneGroupHorLine.mImgMore.setVisibility(View.INVISIBLE);
		mPhoneGroupHorLine.getRootView().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
				Intent intent = new Intent("android.intent.action.DIAL",Uri.parse("tel:4001234567"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      
	            startActivity(intent);
			}
		});
		mQQGroupHorLine.getRootView().setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Long-pressing copies the group number to the clipboard with a confirmation
				// message; returning false leaves the long press unconsumed.
				Util.copy(mContext, "100000001","QQ\u7fa4\u53f7\u5df2\u590d\u5236\u5230\u526a\u5207\u677f");
				return false;
			}
			
		});
		mTitle.mTitleText.setText("\u5173\u4e8e\u6211\u4eec");
		mVersionHorLine.mTitleView.setText("\u65b0\u7248\u672c\u68c0\u6d4b");
		mCopyrightHorLine.mTitleView.setText("\u7248\u6743\u4fe1\u606f");
		mCopyrightHorLine.mDescView.setText("");
		// Both rows route to this page's onClick, which switches on the row's view id.
		mVersionHorLine.getRootView().setOnClickListener(this);
		mCopyrightHorLine.getRootView().setOnClickListener(this);
		
		User user=getUser();
		// The QR image is generated at the qr_code dimension's pixel size from the user's down
		// field.
		Bitmap bitmap=Util.getBitmap(getResources().getDimensionPixelSize(R.dimen.qr_code), user.down);
		
		mCodeImg.setImageBitmap(bitmap);
		mVersionTv.setText("\u8702\u6f6e "+user.btime);
		// This wait dialog is closed only inside the update callback below.
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).updateApp(new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String result) {	
				DialogUtil.getInstant(mContext).dismissWait();
				// On a failed result mVersionInfo stays null, so the row description stays unset
				// and taps on the row do nothing; isnew equal to "1" marks a newer version, and
				// any other value counts as up to date.
				Version version=new Version(result);
				if(version.isResultSuccess()){
					mVersionInfo=version;						
					if(version.isnew.equals("1"))
					mVersionHorLine.mDescView.setText("\u6709\u65b0\u7248\u672c");
					else mVersionHorLine.mDescView.setText("\u5df2\u662f\u6700\u65b0\u7248\u672c");
				}
				
			}
		}, 1);
	}
	
	/**
	 * Null until an update request succeeds; onClick checks it before use.
	 */
	Version mVersionInfo;
	
	@Override
	public void onClick(View v) {
		// super.onClick handles the title bar's back control before the row ids are checked.
		super.onClick(v);
		switch(v.getId()){
		case R.id.about_version_line:
			if(null!=mVersionInfo){
				if(mVersionInfo.isnew.equals("1"))
				DialogUtil.getInstant(mContext).showUpdate(mVersionInfo);
				else Util.toastUser(mContext, "\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c");
			}
			break;
		case R.id.about_copyright_line:
			pushView(new CopyrightPage(mContext), true);
			break;
		}
	}

	@Override
	public WebView getWeb() {
		// This page has no web view or JavaScript bridge, so both accessors return null and the
		// resume hook does nothing.
		return null;
	}

	@Override
	public JsInterface getJSInterface() {
		return null;
	}

	@Override
	public void notifyPageWebViewResumed() {
		
	}
	
}
