/*
 * Builds Universal Image Loader settings. The shared configuration enables disk caching, decodes
 * RGB_565 bitmaps stretched to the exact target size, holds images in a weak-reference memory
 * cache and caps the disk cache at 100 * 1024 * 1024 = 104,857,600 bytes. Per-call display options
 * pick the placeholder images.
 */
package com.dk.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImgLoaderUtil {

	public static ImageLoaderConfiguration createDefaultImageLoader(Context mContext) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		return new ImageLoaderConfiguration.Builder(mContext)
				.defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache())
				.diskCacheSize(100 * 1024 * 1024).build();
	}

	public static ImageLoader getImageLoader(Context mContext) {
		ImageLoaderConfiguration mLoaderConfiguration = ImgLoaderUtil
				.createDefaultImageLoader(mContext);
		ImageLoader mLoader = ImageLoader.getInstance();
		// Each call builds a fresh configuration and passes it to init on the library's shared
		// singleton.
		mLoader.init(mLoaderConfiguration);
		return mLoader;
	}
	
	public static DisplayImageOptions getImgDisplayOption(int resid) {
		// One resource serves as the empty-URI image, the failure image and the loading image.
		return getImgDisplayOption(resid,resid,resid);
		
	}
	
	public static DisplayImageOptions getImgDisplayOption(int EmptyResid,int FailResid,int LoadingResid) {
		return new DisplayImageOptions.Builder()
		.showImageForEmptyUri(EmptyResid)
		.showImageOnFail(FailResid)
		.showImageOnLoading(LoadingResid)
		.build();
		
	}

}
