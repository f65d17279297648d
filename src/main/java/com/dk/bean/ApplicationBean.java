/*
 * Holds app-wide settings, including a map of game downloads, as one JSON-backed bean stored in
 * the default shared preferences under SPKey_AppJson. newInstance builds a single shared instance
 * from the stored text on its first call. reloadFromDisk refills that instance from storage and
 * saveToDisk writes it back.
 */
package com.dk.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peldenix.bean.MapBean;
import com.peldenix.bean.annotation.AdfJsonColumn;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationBean extends BaseBean {
	public static final String SPKey_AppJson = "SPKey_AppJson";

	static ApplicationBean mAppBean;

	@AdfJsonColumn
	public MapBean mGameDownloads;

	private ApplicationBean(String content) {
		super(content);
		// Ensures the map is never null, even on a first run when the stored text is empty.
		if (mGameDownloads == null) {
			mGameDownloads = new MapBean();
		}
	}

	public static ApplicationBean newInstance(Context context) {
		if (mAppBean == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String content = sp.getString(SPKey_AppJson, "");

			mAppBean = new ApplicationBean(content);
		}
		return mAppBean;
	}

	public void reloadFromDisk(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String content = sp.getString(SPKey_AppJson, "");
		try {
			fromJson(new JSONObject(content));
		} catch (JSONException e) {
			// For text that is not valid JSON, such as the empty default, fromJson is never
			// reached and the bean keeps its current values.
			e.printStackTrace();
		}
	}

	public void saveToDisk(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SPKey_AppJson, this.toString());
		editor.commit();
	}
}
