package com.dk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings kept in SharedPreferences. A value is read with the type of its default and
 * saved with the type of the value.
 */
public class SPUtil {
	private static final String NAME = "kiddie";
	private static SPUtil mSPUtil;
	private SharedPreferences mPreferences;

	private SPUtil(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SPUtil getInstant(Context context) {
		if (mSPUtil == null) {
			mSPUtil = new SPUtil(context);
		}
		return mSPUtil;
	}

	/**
	 * Returns the stored value as a Boolean or Integer when defValue is one, else as
	 * a String; defValue when the key is missing.
	 */
	public Object get(String key, Object defValue) {
		if (defValue instanceof Boolean) {
			return mPreferences.getBoolean(key, (Boolean) defValue);
		} else if (defValue instanceof Integer) {
			return mPreferences.getInt(key, (Integer) defValue);
		}
		return mPreferences.getString(key, defValue == null ? null : defValue.toString());
	}

	public void save(String key, Object value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.commit();
	}
}
