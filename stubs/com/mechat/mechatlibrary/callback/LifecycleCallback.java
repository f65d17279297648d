// Stand-in for the MeChat customer-chat SDK, which can't be had: the life cycle of the chat screen.
package com.mechat.mechatlibrary.callback;

import android.app.Application;

import com.mechat.mechatlibrary.ui.ConversationActivity;

public interface LifecycleCallback extends Application.ActivityLifecycleCallbacks {
	/** The chat screen is ready to send messages. */
	void onFinishLoadData(ConversationActivity activity);
}
