// Stand-in for WeChat Pay, which can't be had: WeChat counts as not installed, so nothing is paid.
package com.dk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WXPay {
	private static WXPay mWXPay;
	private static boolean mInstalled = false;
	private static boolean mPaid = false;
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private WXPay() {
	}

	public static WXPay getInstant(Context context, String appId) {
		if (mWXPay == null) {
			mWXPay = new WXPay();
		}
		mWXPay.mContext = context;
		return mWXPay;
	}

	/** For tests only: whether WeChat counts as installed, and what each payment then reports. */
	public static void setInstalledForTest(boolean installed, boolean paid) {
		mInstalled = installed;
		mPaid = paid;
	}

	public boolean checkInstall() {
		return mInstalled;
	}

	public boolean checkPay() {
		return mInstalled;
	}

	/**
	 * The result reaches the listener set on WXShareManager, on the main thread.
	 */
	public void pay(String appid, String partnerid, String prepayid, String pkg, String noncestr,
			String timestamp, String sign) {
		if (!mInstalled)
			return;
		final boolean paid = mPaid;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				WXShareManager.getInstant(mContext, "").setPayResult(paid);
			}
		});
	}
}
