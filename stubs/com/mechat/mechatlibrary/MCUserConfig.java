// Stand-in for the MeChat customer-chat SDK, which can't be had: who the user is.
package com.mechat.mechatlibrary;

import android.content.Context;

import com.mechat.mechatlibrary.callback.SimpleCallback;

import java.util.Map;

public class MCUserConfig {

	/** Keeps the user's details for the chat; no agent service exists to send them to. */
	public void setUserInfo(Context context, Map<String, String> info, Map<String, String> other,
			SimpleCallback callback) {
		MCClient.getInstance().setUserInfo(info, other);
		if (callback != null)
			callback.onSuccess();
	}
}
