// Stand-in for the MeChat customer-chat SDK, which can't be had: whether an agent can take the user.
package com.mechat.mechatlibrary.callback;

import com.mechat.mechatlibrary.bean.MCService;

public interface UserOnlineCallback {
	void onSuccess(boolean online, MCService service);

	void onFailure(String error);
}
