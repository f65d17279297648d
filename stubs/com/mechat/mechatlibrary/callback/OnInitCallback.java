// Stand-in for the MeChat customer-chat SDK, which can't be had: the result of MCClient.init.
package com.mechat.mechatlibrary.callback;

public interface OnInitCallback {
	void onSuccess(String clientId);

	void onFailed(String failInfo);
}
