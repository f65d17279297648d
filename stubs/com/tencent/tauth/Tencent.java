// Stand-in for the QQ connect SDK (com.tencent.tauth), which can't be had: QQ is never reached, so every share is cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		if (listener != null)
			listener.onCancel();
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		if (listener != null)
			listener.onCancel();
	}

	/** No QQ result ever arrives here. */
	public static boolean handleResultData(Intent data, IUiListener listener) {
		return false;
	}
}
