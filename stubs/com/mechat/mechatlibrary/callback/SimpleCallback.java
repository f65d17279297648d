// Stand-in for the MeChat customer-chat SDK, which can't be had: told when a call has been done.
package com.mechat.mechatlibrary.callback;

public interface SimpleCallback {
	void onSuccess();
}
