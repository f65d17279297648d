/*
 * Static helpers for an Android app: package, device and network queries, launching installs,
 * activities and SMS, queueing game downloads, drawing QR bitmaps, relative time text, clipboard
 * copy and push notifications. A push message goes through showNotification, which parses it and
 * checks the stored passport and corp id. fMain then builds a LaunchActivity intent, and forward
 * posts it under the shared, ever-increasing NOTIFICATION_ID. The time helpers share one
 * minute-precision formatter per thread, so parsing and formatting agree to the minute.
 */
package com.dk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dk.bean.ApplicationBean;
import com.dk.bean.GameInfo;
import com.dk.bean.User;
import com.dk.kiddie.DKActivityActivity;
import com.dk.kiddie.LaunchActivity;
import com.dk.kiddie.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {
	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance. The pattern
	 * stops at minutes, which friendly_time relies on when it compares two formatted strings.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}
	};
	
	/** 获取当前软件版本号 */
	static public String getVersionName(Context mContext) {
		// Any failure, including an unknown package, is swallowed and leaves the empty string as
		// the result.
		String versionName = "";
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	public static String getDeviceId(Context ctx) {
		TelephonyManager TelephonyMgr = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Both a null device id and an absent one come back as "", so callers can test for
		// emptiness instead of null.
		return TelephonyMgr.getDeviceId() == null ? "" : TelephonyMgr
				.getDeviceId();
	}

	public static String getAndroidId(Context ctx) {
		return android.provider.Settings.System.getString(
				ctx.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the installed version name, or "" when the package is not found, so a non-empty
	 * result means installed.
	 */
	static public String isPackageInstalled(String packageName, Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, PackageManager.GET_ACTIVITIES);
			return packageInfo.versionName;
		} catch (NameNotFoundException e) {

			return "";
		}
	}

	public static String getUidFromPassPort(String passport) {
		// Takes the part before the first '.', so "123.abc" gives "123". A passport with no '.'
		// makes indexOf return -1, and substring then throws.
		return passport.substring(0, passport.indexOf("."));
	}

	// 安装apk文件
	public static void installAPK(Context mContext, File f) {
		Intent intent = new Intent();
		// NEW_TASK lets a non-Activity context, such as a service or receiver, start the
		// installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	static public void startActivity(Context context, String packageName,
			String className) {
		try {
			Intent intent = new Intent();
			intent.setClassName(packageName, className);
			// Hands the target the caller's package name under "PKG". Any launch failure, such as
			// a missing class, is printed and swallowed.
			intent.putExtra("PKG", context.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static void toastUser(Context context, String result) {
		// Null or empty text shows no dialog at all.
		if (result != null && !result.equals("")) {
			DialogUtil.getInstant(context).showMsg(result);
		}
	}

	public static void toastNetError(Context context) {
		DialogUtil.getInstant(context).showMsg("网络连接失败");
	}

	public static void debug(String message) {
		Log.e("debug", message);
	}

	/**
	 * 检测当的网络（WLAN、3G/2G）状态
	 * 
	 * @param context
	 *            Context
	 * @return true 表示网络可用
	 */
	public static boolean isNetworkConnected(Context context) {
		// A null context or no active network both report false. A network only counts when it is
		// available, not merely present.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 检测Wifi状态
	 * 
	 * @param context
	 *            Context
	 * @return true 表示Wifi可用
	 */
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Only the Wi-Fi network's connected state counts; mobile data gives false.
			return mWiFiNetworkInfo != null && mWiFiNetworkInfo.isConnected();
		}
		return false;
	}
	/**
	 * Serves as both the notification id and the PendingIntent request code. forward bumps it
	 * after each post, so every notification keeps its own entry and its own intent extras,
	 * starting from 1000.
	 */
	static private int NOTIFICATION_ID = 1000;
	@SuppressLint("NewApi")
	public static void downLoad(Context context, GameInfo gameInfo,
			DownloadManager downloadManager) {
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(gameInfo.url));
		request.setTitle(gameInfo.name + "  下载中..");
		File gameFile = gameInfo.getDownloadDstFile();
		// Deletes a stale file at the destination before the new download is queued to write
		// there.
		if (gameFile.exists())
			gameFile.delete();
		request.setDestinationUri(Uri.fromFile(gameFile));
		long downloadId = downloadManager.enqueue(request);
		
		ApplicationBean appBean = ApplicationBean.newInstance(context);
		// Stores the DownloadManager id as a string under the game id and writes the map to disk,
		// so the id outlives this process.
		appBean.mGameDownloads.put(gameInfo.gameid,Long.toString(downloadId));
		appBean.saveToDisk(context);
	}
	/**
	 * Encodes content as a WIDTH x WIDTH QR code, or returns null if encoding throws.
	 */
	public static Bitmap getBitmap(int WIDTH, String content) {
		try {
			BitMatrix bitMatrix = new MultiFormatWriter().encode(content,
					BarcodeFormat.QR_CODE, WIDTH, WIDTH);
			int w = bitMatrix.getWidth();
			int h = bitMatrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// The pixel array starts at 0 (transparent), so only set modules are painted
					// opaque black and the background stays transparent.
					if (bitMatrix.get(x, y))
						pixels[y * w + x] = 0xff000000;

				}
			}
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixels, 0, w, 0, 0, w, h);
			return bmp;
		} catch (Exception ex) {

		}
		return null;
	}

	public static String getShareMessage(Context context, String yaoBi,
			String downUrl) {
		// Fills the invite code (yaoBi) and download link into a fixed promotional text that
		// includes the app name.
		return "嘿,我正在玩最流行的" + context.getResources().getString(R.string.app_name) + "。可以摇金币兑换手机。" + "免费贴膜、免费移动电源各种拿。推荐你也装一个，注册的时候填我的邀请码"
				+ yaoBi + "，咱俩都能获得100金币。下载地址：" + downUrl;
	}

	public static void sendSMS(Context context, String messageText) {
		// "smsto:" with no number opens the messaging app with only the body prefilled.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", messageText);
		context.startActivity(intent);
	}

	/**
	 * Appends one line to the file at path, creating missing parent directories and the file
	 * first. Any I/O error is swallowed.
	 */
	static public void write(String path, String em) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			PrintWriter pw = new PrintWriter(new FileOutputStream(file, true));
			// "hh" is a 12-hour clock with no date or AM/PM, so the same prefix recurs twice a
			// day.
			SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
			String s = "[" + formatter.format(new Date()) + "]  ";

			pw.write(s + em + "\r\n");
			pw.close();
		} catch (Exception e) {

		}
	}

	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		// A null context or key returns null at once; a missing application info, metadata bundle
		// or key also ends as null.
		if (context == null || metaKey == null) {
			return null;
		}
		try {

			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
		} catch (NameNotFoundException e) {

		}
		return apiKey;
	}
	public static void showNotification(Context context, String pushMsg) {
		String title = "";
		int iHttp = pushMsg.indexOf("http:");
		title = pushMsg.substring(4, iHttp);
		String url = pushMsg.substring(iHttp);
		Notification notification = new Notification();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.lay_notification_push);

		contentView.setTextViewText(R.id.notification_title, title);

		notification.contentView = contentView;
		// AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.when = System.currentTimeMillis();
		notification.icon = R.drawable.ic_launcher;
		// The home tab ("#1" or "#index") is posted to everyone, before any passport or corp id
		// check.
		if (pushMsg.endsWith("#1") || pushMsg.endsWith("#index")) {
			fMain(context, notificationManager, notification, "#1", "", "");
		} else {
			boolean isShopKeeper = false;
			String passport = (String) SPUtil.getInstant(context).get(
					"passport", "");
			// With no stored passport, no notification is posted for any other type.
			if (passport.equals(""))
				return;

			String path = "";
			// The pid value runs to the first '#' or to the end of the URL. In the example, path
			// is "p.C.12" and splits into ["p", "C", "12"]. A pid with fewer than three
			// dot-separated parts throws on the index below.
			int iTrade = url.indexOf("#");
			if (iTrade == -1)
				path = url.substring(url.indexOf("pid=") + 4);
			else
				path = url.substring(url.indexOf("pid=") + 4, iTrade);
			String[] fileParam = path.split("\\.");

			// Segment 1 must equal this build's corpid string; otherwise the message is dropped.
			if (!context.getString(R.string.corpid).equals(fileParam[1]))
				return;

			String uid = fileParam[2];
			// The uid must be the whole part of the passport before its first '.', so a uid of
			// "12" does not match a passport "123.abc".
			if (passport.startsWith(uid + ".")) {
				isShopKeeper = true;
			}
			// Suffixes are tested in order. "#71" and "#72" do not end in "#7", so they reach
			// their own branches. Only "#9" and unknown suffixes pass the URL and title, which
			// opens an external link.
			if (isShopKeeper) {
				if (pushMsg.endsWith("#2")) {
					fMain(context, notificationManager, notification, "#2", "",
							"");
				} else if (pushMsg.endsWith("#3")) {
					fMain(context, notificationManager, notification, "#3", "",
							"");
				} else if (pushMsg.endsWith("#4")) {
					fMain(context, notificationManager, notification, "#4", "",
							"");
				} else if (pushMsg.endsWith("#5")) {
					fMain(context, notificationManager, notification, "#5", "",
							"");
				} else if (pushMsg.endsWith("#6")) {
					fMain(context, notificationManager, notification, "#6", "",
							"");
				} else if (pushMsg.endsWith("#7")) {
					fMain(context, notificationManager, notification, "#7", "",
							"");
				} else if (pushMsg.endsWith("#71")) {
					fMain(context, notificationManager, notification, "#71", "",
							"");
				} else if (pushMsg.endsWith("#72")) {
					fMain(context, notificationManager, notification, "#72", "",
							"");
				} else if (pushMsg.endsWith("#8")
						|| pushMsg.endsWith("#exchange")) {
					fMain(context, notificationManager, notification, "#8", "",
							"");
				} else if (pushMsg.endsWith("#9")) {
					fMain(context, notificationManager, notification, "#9", url,
							title);
				} else if (pushMsg.endsWith("#10")) {
					fMain(context, notificationManager, notification, "#10", "",
							"");
				} else {
					fMain(context, notificationManager, notification, "#9", url,
							title);// 外部链接，url，title
				}
				// Tells other components via broadcast that a message arrived; this only happens
				// for messages meant for this user.
				sendBroad(context);
			}
		}
	}

	private static void sendBroad(Context context) {
		Intent mIntent = new Intent("com.dk.kiddie.yaobao.msg");
		context.sendBroadcast(mIntent);
	}

	private static void fMain(Context context,
			NotificationManager notificationManager,
			Notification notification, String type, String url, String title) {
		// LaunchActivity reads TYPE to choose a page. DATA and TITLE are empty except for link
		// messages.
		Intent notificationIntent = new Intent(context, LaunchActivity.class);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("TYPE", type);
		notificationIntent.putExtra("DATA", url);
		notificationIntent.putExtra("TITLE", title);

		forward(context, notificationManager, notification, notificationIntent);
	}
	public static void gotoOrderPageForResult(Activity context,
			int position,String tag) {
		// Opens the order list in the web page activity, scrolled to position. The caller gets the
		// result in onActivityResult with request code 2.
		Intent intent = new Intent(context, DKActivityActivity.class);
		intent.putExtra("TITLE", "商品订单");

		User user = ConnectionUtil.getInstant(context).getUser();

		String urlMain = ConnectionUtil.htmlUrl(context, user.passport,
				"/sell/orderlist.php");
		// tag is appended as the status filter of the order list URL.
		urlMain += "&status="+tag;
		intent.putExtra("URL", urlMain);
		intent.putExtra("PAGE", position);
		context.startActivityForResult(intent, 2);

	}
	private static void forward(Context context,
			NotificationManager notificationManager,
			Notification notification, Intent intent) {
		// FLAG_UPDATE_CURRENT would replace the extras of any pending intent with the same request
		// code. Using the changing NOTIFICATION_ID keeps earlier notifications pointing at their
		// own type and URL.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notificationManager.notify(NOTIFICATION_ID, notification);
		NOTIFICATION_ID++;
	}
	static ClipboardManager mClipboard;
	@SuppressLint("NewApi")
	public  static void copy(Context context,String data,String tipMessage) {
		// The clipboard service is fetched on the first call and cached statically; later calls
		// reuse it whatever context they pass.
		if (mClipboard == null)

			mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("simple text", data);
        mClipboard.setPrimaryClip(clip);
        Toast.makeText(context,tipMessage, Toast.LENGTH_SHORT).show();
		
	}
	@SuppressLint("UseValueOf")
	public static Object getValue(float yuan) {
		// Returns an Integer for whole amounts and the Float otherwise, so 3.0f gives 3 and 2.5f
		// stays 2.5, for non-negative values.
		int intValue = new Float(yuan).intValue();
		if (yuan > intValue) {
			return yuan;
		} else
			return intValue;
	}

	private static Date toDate(String sdate) {
		Date d = null;
		try {
			// Expects "yyyy-MM-dd HH:mm". An unparseable string yields null.
			d = dateFormatter.get().parse(sdate);
		} catch (ParseException e) {

		}
		return d;
	}

	public static String friendly_time(String sdate) {
		String ftime = "";
		try {
			// A null from toDate makes getTime throw; the catch turns this into "".
			ftime = friendly_time(toDate(sdate).getTime());
		} catch (Exception e) {

		}

		return ftime;
	}

	/**
	 * 将时间转换成友好格式，如：5分钟前，一小时前，昨天，前天等
	 * 
	 * @param lDate
	 * @return 友好格式时间字符串
	 */
	public static String friendly_time(long lDate) {
		long td = 0;
		String ftime = "Unknown";
		// Zero or negative timestamps give "Unknown".
		if (lDate <= 0) {
			return ftime;
		}
		Date time = new Date(lDate);

		Calendar cal = Calendar.getInstance();

		String curDate = dateFormatter.get().format(cal.getTime());
		String paramDate = dateFormatter.get().format(time);

		// Both times fall in the same minute, so the hour difference is 0 and the text becomes at
		// least "1分钟前", because of the max with 1.
		if (curDate.equals(paramDate)) // 格式化到分钟后相同
		{
			td = (int) ((cal.getTimeInMillis() - time.getTime()) / (3600000));
			if (td == 0) {
				td = Math.max((cal.getTimeInMillis() - time.getTime()) / (60000),
						1);

				ftime = td + "分钟前";

			}

			else
				ftime = td + "小时前";
		} else {
			// Day indices count whole days since the epoch in the device's zone, so day boundaries
			// fall at local midnight.
			long preTime = ((time.getTime() + cal.getTimeZone().getOffset(time.getTime())) / 1000 / 3600 / 24);

			// td is the difference in local calendar days. Past 23:00 yesterday seen at 01:00
			// today gives td = 1 ("昨天"), even though only two hours passed.
			td = (int) ((cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / 1000 / 3600 / 24 - preTime);

			// Same local day: shows hours, or minutes below one hour. Two hours earlier gives
			// "2小时前", 30 minutes gives "30分钟前".
			if (td == 0) {
				td = (int) ((cal.getTimeInMillis() - time.getTime()) / (3600000));
				if (td == 0) {
					td = Math
							.max((cal.getTimeInMillis() - time.getTime()) / (60000),
									1);

					ftime = td + "分钟前";

				}

				else
					ftime = td + "小时前";
			} else if (td == 1) {
				ftime = "昨天";
			} else if (td == 2) {
				ftime = "前天";
			} else if ((td > 2) && (td <= 10)) {
				ftime = td + "天前";
			} else if (td > 10) {
				ftime = dateFormatter.get().format(time);

			} else {
				ftime = "";
			}
		}
		return ftime;
	}
	/**
	 * Adds "&passport=<passport>" only when a user is logged in successfully and the URL is
	 * non-empty. It skips this if the URL already ends with that pair, so "a?x=1" becomes
	 * "a?x=1&passport=9.z" and a second call leaves it unchanged.
	 */
	public static String getUrl(Context context, String gameUrl) {
		User user = ConnectionUtil.getInstant(context).getUser();
		if (user != null) {
			if (user.isResultSuccess() && !TextUtils.isEmpty(gameUrl)) {
				if (gameUrl.endsWith("&passport=" + user.passport))
					return gameUrl;
				else
					return gameUrl + "&passport=" + user.passport;
			} else
				return gameUrl;
		} else {
			return gameUrl;
		}
	}
}
