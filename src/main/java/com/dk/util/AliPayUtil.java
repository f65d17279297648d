// Stand-in for the Alipay payment SDK, which can't be had: every payment answers unpaid.
package com.dk.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AliPayUtil {
	/** 0 paid, 1 failed, 2 still being confirmed. */
	public interface OnAliPayListener {
		public void onResult(int result);
	}

	private static AliPayUtil mAliPayUtil;
	private static int mResult = 1;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private AliPayUtil() {
	}

	public static AliPayUtil getInstant(Activity activity) {
		if (mAliPayUtil == null) {
			mAliPayUtil = new AliPayUtil();
		}
		return mAliPayUtil;
	}

	/** For tests only: the result the following payments report. */
	public static void setResultForTest(int result) {
		mResult = result;
	}

	/**
	 * Reports the result for the signed order on the main thread.
	 */
	public void pay(String orderInfo, final OnAliPayListener listener) {
		final int result = mResult;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onResult(result);
				}
			}
		});
	}
}
