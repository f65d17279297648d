// Stand-in for the MeChat customer-chat SDK, which can't be had: a chat screen that lists the messages sent.
package com.mechat.mechatlibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.bean.MCTextMessage;
import com.mechat.mechatlibrary.callback.LifecycleCallback;

public class ConversationActivity extends Activity {
	private TextView mMessages;
	private LifecycleCallback mCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessages = new TextView(this);
		setContentView(mMessages);
		mCallback = MCClient.getInstance().getLifecycleCallback();
		if (mCallback != null) {
			mCallback.onActivityCreated(this, savedInstanceState);
			mCallback.onFinishLoadData(this);
		}
		// Messages left while no agent is online, the one this screen was opened with among them.
		for (MCTextMessage message : MCClient.getInstance().getLeftMessages()) {
			show(message);
		}
	}

	public void sendMCMessage(MCTextMessage message) {
		show(message);
	}

	private void show(MCTextMessage message) {
		mMessages.append(message.getContent() + "\n");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mCallback != null)
			mCallback.onActivityStarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCallback != null)
			mCallback.onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCallback != null)
			mCallback.onActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mCallback != null)
			mCallback.onActivityStopped(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCallback != null)
			mCallback.onActivitySaveInstanceState(this, outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCallback != null)
			mCallback.onActivityDestroyed(this);
	}
}
