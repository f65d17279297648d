/*
 * Static helpers with no shared state: storage paths and folder creation, soft keyboard control, a
 * file MD5, a network check and a mobile-number pattern test. createFolder is the one the others
 * build on; getCacheFolder here and MNetWorkUtil.downLoadFile use it.
 */
package com.torsavio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MUtil {

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * External storage root without a trailing separator, or "" when it is not mounted.
     */
    public static String getSDPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sd = Environment.getExternalStorageDirectory();
            if (sd != null) {
                return sd.getAbsolutePath();
            }
        }
        return "";
    }

    public static boolean createFolder(String path) {
        File folder = new File(path);
        // An existing folder counts as success; mkdirs also makes missing parents and gives false
        // when a plain file holds the path or creation fails.
        if (folder.isDirectory()) {
            return true;
        }
        return folder.mkdirs();
    }

    /**
     * The app's external cache folder, ending with the separator so a file name can be appended.
     * Gives "" when no such folder can be had.
     */
    public static String getCacheFolder(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir can give null when external storage is unavailable, so callers must
        // handle the empty result before appending a name.
        if (dir == null || !createFolder(dir.getAbsolutePath())) {
            return "";
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static void hiddenInput(Context context, EditText et) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the EditText's window token, so the field must be attached to a window.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    public static void showInput(Context context, EditText et) {
        // Focus comes first, since the input method only opens for the focused view.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, 0);
    }

    /**
     * Lower-case hex MD5 of the file's contents.
     */
    public static String getFileMD5String(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Null only when the platform lacks MD5; read errors are thrown instead.
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // b & 0xff turns each signed byte into 0-255, e.g. -1 into 255, printed as ff; the 16
            // digest bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network, or a null context, gives false; otherwise the network's available
            // flag decides.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * Mainland mobile number: 11 digits, "1" then 3-9.
     */
    public static boolean isMobileNO(String mobile) {
        // matches needs the whole string to fit, so a leading + or country code, spaces or a
        // twelfth digit all fail.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

}
