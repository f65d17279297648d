/*
 * A broadcast receiver that does nothing until setChangeTextViewValue gives it a view; after that,
 * each received SMS is rebuilt from its PDUs and searched for the code.
 */
package com.dk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the verification code of an incoming SMS (the first run of 4 to 6 digits) into a view.
 */
public class MsgReceiver extends BroadcastReceiver {
	/**
	 * The lookarounds stop a match inside a longer number: "code 1234567" matches nothing, while
	 * "code 12345." gives 12345.
	 */
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");
	private TextView mTextView;

	public void setChangeTextViewValue(TextView textView) {
		this.mTextView = textView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null || mTextView == null)
			return;
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null)
			return;
		String format = bundle.getString("format");
		// A long SMS arrives as several PDUs, so the bodies are joined before matching, and a code
		// split across parts is still found.
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
			if (message != null && message.getMessageBody() != null) {
				body.append(message.getMessageBody());
			}
		}
		Matcher matcher = CODE.matcher(body);
		if (matcher.find()) {
			mTextView.setText(matcher.group());
		}
	}
}
