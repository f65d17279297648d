package com.dk.util;

import android.os.Environment;

import java.io.File;

public class AppEnv {

	/**
	 * Folder on external storage that downloaded game apks go to; made when missing.
	 */
	public static File appGameDownloadDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), ".kiddie" + File.separator + "game");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
