/*
 * Wraps the Tencent SDK to share a link to QQ or Qzone. getInstant keeps one manager and one
 * Tencent instance in static fields and creates them on first use. It also replaces the stored
 * Activity on every call, so a share uses whichever Activity was passed last. Each share method
 * fills the shareParams Bundle and hands it to the SDK on MThreadManager's thread.
 */
package com.dk.util;

import android.app.Activity;
import android.os.Bundle;

import com.dk.kiddie.R;
import com.torsavio.util.MThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QQShareManager {
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private static Tencent mTencent;
	private static Activity mActivity;
	private static QQShareManager manager;
	Bundle shareParams=null;	
	private QQShareManager() {}
	
	public static QQShareManager getInstant(Activity activity){
		if(null==manager){
			manager = new QQShareManager();
		}
		if (null == mTencent) {
			mTencent = Tencent.createInstance(APP_ID,activity.getApplicationContext());
		}
		mActivity = activity;
		return manager;
	}
	
	//QQ分享
	public void shareQQ(final String title, final String imgUrl, final String url, final String summary, String textRead, String taskId,final IUiListener listener){
		shareParams = new Bundle();
		shareParams.putInt("req_type", 1);
		shareParams.putString("title", title);
		shareParams.putString("imageUrl", imgUrl);
		shareParams.putString("targetUrl", url);
		shareParams.putString("summary", summary);
		shareParams.putString("appName", mActivity.getString(R.string.app_name));
		MThreadManager.getInstant().run(new Runnable() {
			@Override
			public void run() {
				mTencent.shareToQQ(mActivity, shareParams, listener);
			}
		});
	}
	
	//qq空间分享
	public void shareQzone(final String title, final String imgUrl, final String url, final String summary, String textRead, String taskId,final IUiListener listener){
		shareParams = new Bundle();
		shareParams.putInt("req_type", 1);
		shareParams.putString("title", title);
		// The Qzone path passes imageUrl as a one-element string list, while shareQQ passes it as
		// a single string.
		ArrayList<String> imgUrls = new ArrayList<String>();
		imgUrls.add(imgUrl);
		shareParams.putStringArrayList("imageUrl", imgUrls);
		shareParams.putString("targetUrl", url);
		shareParams.putString("summary", summary);
		shareParams.putString("appName", mActivity.getString(R.string.app_name));
		MThreadManager.getInstant().run(new Runnable() {
			@Override
			public void run() {
				mTencent.shareToQzone(mActivity, shareParams, listener);
			}
		});
	}
}
