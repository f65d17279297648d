/*
 * Caches bitmaps under keys taken from the url's text after its last '/', in a size-bounded LRU
 * memory cache backed by a soft-reference cache that receives every entry the LRU drops. A lookup
 * tries memory first, then a file of that key in the cache folder, then a download through
 * MNetWorkUtil run on MThreadManager worker threads. Results return to the main thread through one
 * handler: code 0 shows a loaded MBitmapItem, and code -2 calls the listener registered for a key.
 * getIntant has to be called before the other methods, because it builds the memory cache, the
 * folder path and the handler.
 */
package com.torsavio.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class MBitmapCacheManager {

	private static MBitmapCacheManager bitmapCacheManager;
	// Static and replaced on every getIntant call, so it holds the context of the most recent
	// caller.
	private static Context mContext;

	// 设置本地下载图片的缓存文件夹文件夹
	private String cacheFolderPath;
	private LruCache<String, Bitmap> mMemoryCache;

	// Items waiting for the single batch loader; they are added by setBitmapFromUrl and taken by
	// nextItem, both under this object's lock.
	private ArrayList<MBitmapItem> mItems = new ArrayList<MBitmapItem>();
	private boolean runnableLoadEnd = true;

	private Handler handler;
	// Holds one listener per key, so a second downLoadImg call for the same key replaces the first
	// listener; the entry is removed once its -2 message is handled.
	private HashMap<String, OnImgLoadEndListener> listeners = new HashMap<String, OnImgLoadEndListener>();
	private ArrayList<String> urls = new ArrayList<String>();
	private boolean threadRunning = false;

	private final static int SOFT_CACHE_CAPACITY = 40;
	// Prefix for addLocalBitmap keys, giving "KEY_0", "KEY_1" and so on.
	private String KEY = "KEY_";
	private int keyCounter = 0;
	// Access-ordered (true), so removeEldestEntry drops the least recently used reference once a
	// put takes the size past 40.
	private LinkedHashMap<String, SoftReference<Bitmap>> softBitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
			SOFT_CACHE_CAPACITY, 0.75f, true) {
		private static final long serialVersionUID = -2645319093145177453L;

		@Override
		public SoftReference<Bitmap> put(String key,
				SoftReference<Bitmap> value) {
			return super.put(key, value);
		}

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, SoftReference<Bitmap>> eldest) {
			if (size() > SOFT_CACHE_CAPACITY) {
				return true;
			}
			return false;
		}
	};

	// load and createHandler build their parts only once, so later calls only swap the stored
	// context.
	public static MBitmapCacheManager getIntant(Context mContext) {
		if (bitmapCacheManager == null) {
			bitmapCacheManager = new MBitmapCacheManager();
		}
		MBitmapCacheManager.mContext = mContext;
		return bitmapCacheManager.load(mContext).createHandler();
	}

	private MBitmapCacheManager load(Context mContext) {
		if (mMemoryCache == null) {
			int memClass = ((ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// Uses one eighth of the app's memory class in bytes; for example, memClass 64 gives
			// 1024*1024*64/8 = 8,388,608 bytes (8 MiB).
			int cacheSize = 1024 * 1024 * memClass / 8;
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Bitmap.getByteCount only exists from API 12, so older systems count the
					// bytes by hand.
					if (MUtil.getAndroidSDKVersion() < 12) {
						return MBitmapCacheManager.this.getByteCount(bitmap);
					}
					return bitmap.getByteCount();

				}

				@Override
				protected void entryRemoved(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					// Every removal moves the old bitmap into the soft cache: eviction,
					// replacement or remove(). It takes the lock getBitmap reads the soft cache
					// under, as a worker thread's putBitmap can evict.
					synchronized (softBitmapCache) {
						softBitmapCache.put(key, new SoftReference<Bitmap>(oldValue));
					}
				}
			};
		}
		if (cacheFolderPath == null || cacheFolderPath.equals("")) {
			cacheFolderPath = MUtil.getCacheFolder(MBitmapCacheManager.mContext);
		}
		return bitmapCacheManager;
	}

	// Width times height times bytes per pixel, with 4 for any config not listed; for example, a
	// 100×50 RGB_565 bitmap counts 100*50*2 = 10,000 bytes.
	private int getByteCount(Bitmap bitmap) {
		Bitmap.Config mConfig = bitmap.getConfig();
		int bytesPerPixel = 4;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (mConfig == Bitmap.Config.ARGB_8888) {
			bytesPerPixel = 4;
		} else if (mConfig == Bitmap.Config.ALPHA_8) {
			bytesPerPixel = 1;
		} else if (mConfig == Bitmap.Config.ARGB_4444) {
			bytesPerPixel = 2;
		} else if (mConfig == Bitmap.Config.RGB_565) {
			bytesPerPixel = 2;
		}
		return width * height * bytesPerPixel;
	}

	private MBitmapCacheManager createHandler() {
		if (handler == null) {
			// Bound to the main looper, as its messages show images, whichever thread calls
			// getIntant first.
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					MBitmapItem mItem;
					String key;
					OnImgLoadEndListener imgEnd;
					// Codes: 0 = item ready to show. -2 = one key done, so notify and drop its
					// listener. The batch threads reopen their own gates (nextItem, nextUrl).
					switch (msg.what) {
					case 0:
						mItem = (MBitmapItem) msg.obj;
						mItem.setImg(mContext, bitmapCacheManager);
						break;
					case -2:
						key = msg.obj.toString();
						imgEnd = listeners.get(key);
						if (imgEnd != null) {
							imgEnd.onDownLoad(key, getBitmap(key));
						}
						listeners.remove(key);
						break;
					default:
						break;
					}
				}
			};
		}
		return bitmapCacheManager;
	}

	// The returned key is the url's text after its last '/', so "a/b/c.png" gives "c.png", and a
	// url with no '/' is used whole. When neither memory nor the cache-folder file has the image,
	// newThread true gives the item its own worker, while false queues it for the shared batch
	// loader.
	public synchronized String setBitmapFromUrl(ImageView iv, String url,
			int errorId, boolean newThread) {
		String key = url.substring(url.lastIndexOf("/") + 1);
		Bitmap mBitmap = getBitmap(key);
		// 缓存里没有，从本地获取
		if (mBitmap == null || mBitmap.isRecycled()) {
			mBitmap = MBitmapUtil.getIntant().getBitmapFromPath(
					cacheFolderPath + key);
			// Does nothing when the file read returned null.
			putBitmap(key, mBitmap);
		}
		if (mBitmap != null && !mBitmap.isRecycled()) {
			iv.setImageBitmap(mBitmap);
		} else {
			MBitmapItem mItem = new MBitmapItem(iv, key, url, errorId);
			if (newThread) {
				MThreadManager.getInstant().run(
						new LoadImgRunnable(mItem, false));
			} else {
				mItems.add(mItem);
				// Only one batch runnable runs at a time. Items added while it loops are picked up
				// by it, and it reopens this gate once the list is empty (nextItem).
				if (runnableLoadEnd) {
					runnableLoadEnd = false;
					MThreadManager.getInstant().run(new LoadImgRunnable(mItem,
							true));
				}
			}
		}
		return key;
	}

	// Runs on the calling thread and returns null for a null or empty url. Unlike the other paths,
	// it does not store what it reads or downloads in the memory cache.
	public Bitmap downLoadBitmapNoThread(String url) {
		Bitmap bitmap = null;
		if (url != null && !url.equals("")) {
			String key = url.substring(url.lastIndexOf("/") + 1);
			bitmap = getBitmap(key);
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = MBitmapUtil.getIntant().getBitmapFromPath(
						cacheFolderPath + key);
			}
			// 联网下载
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = MNetWorkUtil.getInstant().downLoadImg(url,
						cacheFolderPath + key);
			}
		}
		return bitmap;
	}

	public synchronized void downLoadImg(final String url,
			final OnImgLoadEndListener mImgEndListener, boolean newThread) {
		if (url != null && !url.equals("")) {
			final String key = url.substring(url.lastIndexOf("/") + 1);
			// Registered before the lookup so the -2 message, sent in every branch below, finds
			// it.
			listeners.put(key, mImgEndListener);
			Bitmap bitmap = getBitmap(key);
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = MBitmapUtil.getIntant().getBitmapFromPath(
						cacheFolderPath + key);
				putBitmap(key, bitmap);
			}
			// 联网下载
			if (bitmap == null) {
				// Only the batch path queues the url; the newThread path downloads it directly.
				if (!newThread) {
					urls.add(url);
				}
				if (newThread) {
					MThreadManager.getInstant().run(new Runnable() {
						@Override
						public void run() {
							Bitmap mBitmap2 = MNetWorkUtil.getInstant()
									.downLoadImg(url, cacheFolderPath + key);
							putBitmap(key, mBitmap2);
							handler.obtainMessage(-2, key).sendToTarget();
						}
					});
				} else {
					if (!threadRunning) {
						threadRunning = true;
						MThreadManager.getInstant().run(new Runnable() {
							@Override
							public void run() {
								// Each url is taken under the lock, and the gate reopens when
								// nextUrl finds the list empty, so a url added meanwhile is still
								// downloaded by this loop.
								for (String url; (url = nextUrl()) != null;) {
									String urlKey = url.substring(url.lastIndexOf("/") + 1);
									Bitmap mBitmap2 = MNetWorkUtil
											.getInstant().downLoadImg(url,
													cacheFolderPath + urlKey);
									putBitmap(urlKey, mBitmap2);
									handler.obtainMessage(-2, urlKey)
											.sendToTarget();
								}
							}
						});
					}
				}
			} else {// 缓存里存在
				// Even a cached bitmap reaches the listener through the handler, so onDownLoad
				// always runs later on the main thread and never inside this call.
				handler.obtainMessage(-2, key).sendToTarget();
			}
		}
	}

	// In batch mode the item it was built with is also in mItems, so it is loaded through nextItem
	// rather than directly.
	private class LoadImgRunnable implements Runnable {
		private MBitmapItem mItem;
		private boolean mDownList = false;

		public LoadImgRunnable(MBitmapItem mItem, boolean mDownList) {
			this.mItem = mItem;
			this.mDownList = mDownList;
		}

		@Override
		public void run() {
			if (mDownList) {
				for (MBitmapItem mItem2; (mItem2 = nextItem()) != null;) {
					down(mItem2);
				}
			} else {
				down(mItem);
			}
		}
	}

	/**
	 * Takes the batch's next item under the lock setBitmapFromUrl adds under; with none left it
	 * reopens the gate, so a later item starts a new batch.
	 */
	private synchronized MBitmapItem nextItem() {
		runnableLoadEnd = mItems.isEmpty();
		return runnableLoadEnd ? null : mItems.remove(0);
	}

	/**
	 * Takes the url batch's next url under the lock downLoadImg adds under; with none left it
	 * reopens the gate, so a later url starts a new batch.
	 */
	private synchronized String nextUrl() {
		threadRunning = !urls.isEmpty();
		return threadRunning ? urls.remove(0) : null;
	}

	// Stores the result first so the main-thread setImg can read it back by key; a failed download
	// leaves nothing cached, and setImg then shows the error image.
	private void down(MBitmapItem mItem) {
		// 联网下载
		Bitmap bitmap = MNetWorkUtil.getInstant().downLoadImg(mItem.mUrl,
				cacheFolderPath + mItem.mKey);
		putBitmap(mItem.mKey, bitmap);
		handler.obtainMessage(0, mItem).sendToTarget();
	}

	// The key here is the asset path itself, not the text after its last '/'.
	public synchronized String setBitmapFromAssets(ImageView iv, int errorId,
			String url) {
		String key = url;
		Bitmap mBitmap = getBitmap(url);
		if (mBitmap == null || mBitmap.isRecycled()) {
			try {
				mBitmap = BitmapFactory
						.decodeStream(mContext.getAssets().open(url));
				putBitmap(url, mBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mBitmap != null && !mBitmap.isRecycled()) {
			iv.setImageBitmap(mBitmap);
		} else {
			iv.setImageResource(errorId);
			// An empty key tells the caller nothing was cached, and destroyBitmap ignores it.
			key = "";
		}
		return key;
	}

	// Recycles the bitmap and then removes it. The removal moves the recycled bitmap into the soft
	// cache, where getBitmap skips and discards it.
	public void destroyBitmap(String key) {
		if (key == null || "".equals(key))
			return;
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			bitmap.recycle();
		}
		mMemoryCache.remove(key);
	}

	// Ignores a null or empty key and a null value. When the key is already cached, the cached
	// bitmap is kept and the new one is recycled.
	private MBitmapCacheManager putBitmap(String key, Bitmap value) {
		if (key == null || "".equals(key) || value == null)
			return bitmapCacheManager;
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap == null) {
			synchronized (mMemoryCache) {
				mMemoryCache.put(key, value);
			}
		} else {
			value.recycle();
		}
		return bitmapCacheManager;
	}

	// The counter never resets, so each call gets a new key.
	public String addLocalBitmap(Bitmap value) {
		String key = KEY + keyCounter;
		keyCounter++;
		putBitmap(key, value);
		return key;
	}

	// Checks memory, then the soft cache, and removes soft entries whose bitmap was cleared or
	// recycled. A soft hit is returned without being put back into memory.
	public Bitmap getBitmap(String key) {
		if (key == null || "".equals(key)) {
			return null;
		}
		Bitmap bitmap;
		synchronized (mMemoryCache) {
			bitmap = mMemoryCache.get(key);
			if (bitmap != null && !bitmap.isRecycled())
				return bitmap;
		}
		SoftReference<Bitmap> bitmapReference;
		synchronized (softBitmapCache) {
			bitmapReference = softBitmapCache.get(key);
			if (bitmapReference != null) {
				bitmap = bitmapReference.get();
				if (bitmap != null && !bitmap.isRecycled())
					return bitmap;
				else
					softBitmapCache.remove(key);
			}
		}
		return null;
	}

	// Called on the main thread with the bitmap cached under the key, or null if nothing could be
	// read or downloaded.
	public interface OnImgLoadEndListener {
		abstract void onDownLoad(String key, Bitmap bitmap);
	}
}
