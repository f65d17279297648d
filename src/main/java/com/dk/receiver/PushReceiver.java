// Stand-in for the Baidu push receiver, which can't be had: the broadcast "com.dk.kiddie.PUSH" carries the push text in the extra "message",
// and "com.dk.kiddie.PUSH_BIND" carries the push service's bind answer in the extras "user_id" and "channel_id".
package com.dk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dk.util.ConnectionUtil;
import com.dk.util.SPUtil;
import com.dk.util.Util;

/**
 * Shows each push message as a notification; a bind answer is sent to the server with the stored passport.
 */
public class PushReceiver extends BroadcastReceiver {
	public static final String ACTION_BIND = "com.dk.kiddie.PUSH_BIND";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_BIND.equals(intent.getAction())) {
			ConnectionUtil.getInstant(context).bindUser((String) SPUtil.getInstant(context).get("passport", ""),
					intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"), null);
			return;
		}
		Util.showNotification(context, intent.getStringExtra("message"));
	}
}
