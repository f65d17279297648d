// Stand-in for the Baidu push receiver, which can't be had: the broadcast "com.dk.kiddie.PUSH" carries the push text in the extra "message".
package com.dk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dk.util.Util;

/**
 * Shows each push message as a notification.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.showNotification(context, intent.getStringExtra("message"));
	}
}
