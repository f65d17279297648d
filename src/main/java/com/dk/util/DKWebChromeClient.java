package com.dk.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Falls back to the default back when the page can't answer the back call: a script error about
 * _phone_backClick means onJSEnd never comes. Other console messages are left alone.
 */
public class DKWebChromeClient extends WebChromeClient {
	private static final String BACK_FUNCTION = "_phone_backClick";

	public interface OnBackListener {
		public void onJSBack();
	}

	private OnBackListener mOnBackListener;

	public void setOnBackListener(OnBackListener listener) {
		this.mOnBackListener = listener;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (mOnBackListener != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
				&& consoleMessage.message() != null && consoleMessage.message().contains(BACK_FUNCTION)) {
			mOnBackListener.onJSBack();
			return true;
		}
		return super.onConsoleMessage(consoleMessage);
	}
}
