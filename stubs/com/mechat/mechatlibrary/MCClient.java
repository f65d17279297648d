// Stand-in for the MeChat customer-chat SDK, which can't be had: no agent is ever online, so messages are left.
package com.mechat.mechatlibrary;

import android.content.Context;
import android.content.Intent;

import com.mechat.mechatlibrary.bean.MCTextMessage;
import com.mechat.mechatlibrary.callback.LifecycleCallback;
import com.mechat.mechatlibrary.callback.OnInitCallback;
import com.mechat.mechatlibrary.callback.SimpleCallback;
import com.mechat.mechatlibrary.callback.UserOnlineCallback;
import com.mechat.mechatlibrary.ui.ConversationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MCClient {
	private static MCClient mClient = new MCClient();
	private Context mContext;
	private LifecycleCallback mLifecycleCallback;
	private Map<String, String> mUserInfo = new HashMap<String, String>();
	private List<MCTextMessage> mLeftMessages = new ArrayList<MCTextMessage>();

	public static MCClient getInstance() {
		return mClient;
	}

	public static void init(Context context, String appKey, OnInitCallback callback) {
		mClient.mContext = context.getApplicationContext();
		if (callback != null)
			callback.onSuccess(UUID.randomUUID().toString());
	}

	/** Opens the chat screen; the callback hears its life cycle and when it is ready. */
	public void startMCConversationActivity(MCOnlineConfig config, LifecycleCallback callback) {
		mLifecycleCallback = callback;
		Intent intent = new Intent(mContext, ConversationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public LifecycleCallback getLifecycleCallback() {
		return mLifecycleCallback;
	}

	public void letUserOnline(UserOnlineCallback callback, MCOnlineConfig config) {
		callback.onSuccess(false, null);
	}

	/** Keeps a message for when an agent is back. */
	public void sendLeaveMessage(MCTextMessage message, SimpleCallback callback) {
		mLeftMessages.add(message);
		if (callback != null)
			callback.onSuccess();
	}

	public List<MCTextMessage> getLeftMessages() {
		return mLeftMessages;
	}

	void setUserInfo(Map<String, String> info, Map<String, String> other) {
		mUserInfo.clear();
		mUserInfo.putAll(info);
		mUserInfo.putAll(other);
	}
}
