/*
 * Sends text and web-page messages to WeChat through the Tencent SDK and relays share and pay
 * results to the listeners set by callers. A single shared instance and a static IWXAPI are
 * created by getInstant, which must run before any share; without an app key the shares do
 * nothing. A web-page share stores its fields and either downloads the thumbnail on a worker
 * thread, with mHandler finishing the send, or sends at once with the launcher icon. setResult and
 * setPayResult deliver outcomes to the most recently set listeners.
 */
package com.dk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.dk.kiddie.R;
import com.torsavio.util.MBitmapCacheManager;
import com.torsavio.util.MThreadManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXShareManager {
	private OnShareEndListener mListener;
	private OnWeiXinPayListener mOnWeiXinPayListener;
	private static WXShareManager mWxShareManager;

	private static IWXAPI wxApi;
	/**
	 * Scene selectors: FRIEND sends to a chat session, and any other value sends to the timeline.
	 */
	public static final int FRIEND = 0;
	public static final int FGROUP = 1;

	public interface OnWeiXinPayListener {
		public void onPayed(boolean success);
	}

	public interface OnShareEndListener {
		public void onShareEnd(int result);
	}

	private WXShareManager() {

	}

	/**
	 * Overwritten by every getInstant call, so dialogs and resources use the context passed most
	 * recently.
	 */
	private static Context mContext;

	public static WXShareManager getInstant(Context context, String wxAppKey) {
		mContext = context;
		if (mWxShareManager == null)
			mWxShareManager = new WXShareManager();
		// The API is created and registered only once, for the first non-empty key; later keys are
		// ignored. Passing "" first leaves sharing off until a real key arrives.
		if (wxApi == null && !wxAppKey.equals("")) {
			wxApi = WXAPIFactory.createWXAPI(context, wxAppKey);
			wxApi.registerApp(wxAppKey);
		}
		return mWxShareManager;
	}

	private String mUrl;
	private String mText;
	private String mContent;
	private int mType;

	public void shareText(String text, int type, OnShareEndListener listener) {
		if (wxApi == null)
			return;
		if (!wxApi.isWXAppInstalled()) {
			DialogUtil.getInstant(mContext).showMsg("请先安装微信后再进行分享");
			return;
		}
		// Each share replaces the listener, so only the latest caller hears the share result.
		mListener = listener;
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		// 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = type ==FRIEND ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;

		// 调用api接口发送数据到微信
		wxApi.sendReq(req);
	}

	/**
	 * Holds the thumbnail source; the download thread sets it and shareImg() reads it on the
	 * handler's thread.
	 */
	Bitmap bitmap = null;
	/**
	 * Built with no Looper argument, it runs handleMessage on the thread that created this
	 * manager, which finishes the share after the download.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			shareImg();
		}
	};

	private void shareImg() {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = mUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = mText;
		msg.description = mContent;
		// A failed download leaves bitmap null, so the launcher icon is used instead.
		if (bitmap == null || bitmap.isRecycled())
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.ic_launcher);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
		// The source is recycled once the 150x150 thumbnail exists, so a later share with no new
		// image reloads the icon. An image already 150x150 is its own thumbnail and is kept.
		if (thumbBmp != bitmap)
			bitmap.recycle();
		msg.setThumbImage(thumbBmp);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = mType == FRIEND ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	public void shareImg(final String text, String content, final String url,final String imgUrl, final int type,
			OnShareEndListener listener) {
		if (wxApi == null)
			return;
		if (!wxApi.isWXAppInstalled()) {
			DialogUtil.getInstant(mContext).showMsg("请先安装微信后再进行分享");
			return;
		}
		mListener = listener;
		// These fields are read later by shareImg(). A second call before a download completes
		// replaces them, and the earlier pending share is sent with the newer values.
		mText = text;
		mContent = content;
		mUrl = url;
		mType = type;
		if (imgUrl != null && !imgUrl.equals("")) {

			MThreadManager.getInstant().run(new Runnable() {

				@Override
				public void run() {
					bitmap = MBitmapCacheManager.getIntant(mContext)
							.downLoadBitmapNoThread(imgUrl);
					mHandler.sendEmptyMessage(1);
				}
			});

		} else {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.ic_launcher);
			shareImg();
		}

	}

	/**
	 * A prefix followed by the current milliseconds makes request ids distinct, for example "text"
	 * plus the millis value.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public void setOnWeiXinPayListener(OnWeiXinPayListener listener) {
		this.mOnWeiXinPayListener = listener;
	}

	public void setPayResult(boolean result) {

		if (mOnWeiXinPayListener != null) {
			mOnWeiXinPayListener.onPayed(result);
		}
	}

	/**
	 * Forwards a share outcome to the listener from the latest share call; nothing happens if none
	 * was set.
	 */
	public void setResult(int result) {

		if (mListener != null) {
			mListener.onShareEnd(result);
		}
	}

}
