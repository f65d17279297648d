// Stand-in for the QQ connect SDK (com.tencent.tauth), which can't be had: the result of a QQ share.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
