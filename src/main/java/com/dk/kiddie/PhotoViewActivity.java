/*
 * Full-screen image viewer for the comma-separated URL list in the "imgs" extra, one pager page
 * per entry. Each page first shows a default bitmap. initPage downloads the images in order on a
 * background thread, stores each in the bitmap cache and posts its key to mHandler. On the main
 * thread, mHandler records the key in keys and updates the matching page if it is attached. A row
 * of dot images follows the selected page, and tapping a photo or the close button finishes the
 * activity.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dk.js.JsInterface;
import com.dk.view.PhotoViewPager;
import com.torsavio.util.MBaseActivity;
import com.torsavio.util.MBitmapCacheManager;
import com.torsavio.util.MThreadManager;
import com.mechat.photoview.PhotoView;
import com.mechat.photoview.PhotoViewAttacher;

import java.util.ArrayList;

public class PhotoViewActivity extends KBaseActivity implements
		PhotoViewAttacher.OnPhotoTapListener, View.OnClickListener,
		ViewPager.OnPageChangeListener {
	@MBaseActivity.Iview(R.id.photo_view_content)
	private PhotoViewPager mPager;
	@MBaseActivity.Iview(R.id.photo_view_close)
	private Button btn_close;
	@MBaseActivity.Iview(R.id.photo_view_dian)
	private LinearLayout lay_dian;

	
	private ImageView img_curr;
	//保存图片key
	private ArrayList<String> keys = new ArrayList<String>();
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One page per comma-separated entry: "a,b" gives two pages and two dots.
		String[] urls = getIntent().getStringExtra("imgs").split(",");
		setContentView(R.layout.photo_view);
		Bitmap bitmapDefault = BitmapFactory.decodeResource(getResources(), R.drawable.photo_bg);
		// The same default bitmap is shown by every page until its own image is available.
		mPager.setAdapter(new SamplePagerAdapter(urls.length,bitmapDefault));
		mPager.setOnPageChangeListener(this);
		btn_close.setOnClickListener(this);
		initPage(urls);
		initDian(urls.length);
	}

	public void  initPage(final String[] urls){
		MThreadManager.getInstant().run(new Runnable() {
			@Override
			public void run() {
				MBitmapCacheManager cManager = MBitmapCacheManager
						.getIntant(PhotoViewActivity.this);
				for (int i = 0; i < urls.length; i++) {
					//下载图片
					String key = cManager.addLocalBitmap(cManager.downLoadBitmapNoThread(urls[i]));
					// The message carries the page index in what and the cache key in obj, so the
					// handler can locate the page.
					mHandler.obtainMessage(i,key).sendToTarget();
				}
			}
		});
	}
	@Override
	public void notifyWebViewResumed() {
	}
	@Override
	public WebView getWebView() {
		return null;
	}
	@Override
	public JsInterface getJSInterface() {
		return null;
	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = msg.what;
			String key = msg.obj.toString();
			// Only the page of position i, if attached, is updated (instantiateItem tags each page
			// with its position); the others pick the image up in instantiateItem.
			View item = mPager.findViewWithTag(i);
			// Only non-empty keys are recorded and applied.
			if(key!=null&&!key.equals("")){
				keys.add(key);
				// Pages not created yet get their image later from instantiateItem through keys.
				if(item!=null&&item instanceof PhotoView){
					PhotoView view =(PhotoView) item;
					Bitmap temp = MBitmapCacheManager.getIntant(PhotoViewActivity.this).getBitmap(key);
					// A recycled or missing bitmap is skipped, leaving the default image on
					// screen.
					if(temp!=null&&!temp.isRecycled()){
						view.setImageBitmap(temp);
					}
				}
			}
		}
	};


	@Override
	public void onPhotoTap(View view, float x, float y) {
		finish();
	}

	class SamplePagerAdapter extends PagerAdapter {
		private int mMax;
		private Bitmap mDefault;
		public SamplePagerAdapter(int max,Bitmap mDefault) {
			this.mMax = max;
			this.mDefault = mDefault;
		}
		@Override
		public int getCount() {
			return mMax;
		}

		@SuppressLint("NewApi")
		@Override
		public View instantiateItem(ViewGroup container, int position) {

			PhotoView photoView = new PhotoView(container.getContext());
			// The position tag is what mHandler's findViewWithTag looks up.
			photoView.setTag(position);
			photoView.setOnPhotoTapListener(PhotoViewActivity.this);
			Bitmap temp = mDefault;
			// When the key for this position has not arrived, keys.get throws and the default is
			// kept; for example, building page 2 while only keys 0 and 1 exist shows the default
			// bitmap.
			try {
				String key = keys.get(position);
				temp = MBitmapCacheManager.getIntant(PhotoViewActivity.this).getBitmap(key);
			} catch (Exception e) {
				temp = mDefault;
			}
			photoView.setImageBitmap(temp);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
	private void initDian(int size) {
		for (int i = 0; i < size; i++) {
			ImageView dian = new ImageView(this);
			dian.setPadding(5, 0, 5, 0);
			// The first dot starts selected, matching the pager's initial page 0.
			if (i == 0) {
				dian.setImageResource(R.drawable.dian_s);
				img_curr = dian;
			} else {
				dian.setImageResource(R.drawable.dian_n);

			}
			// The dots are added in page order, so the child at index i belongs to page i in
			// onPageSelected.
			lay_dian.addView(dian);
		}
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	@Override
	public void onPageSelected(int position) {
		try {
			// Moves the selected image from the previous dot to the dot at the new position; any
			// failure, such as a position without a dot, is ignored.
			img_curr.setImageResource(R.drawable.dian_n);
			img_curr = (ImageView) lay_dian.getChildAt(position);
			img_curr.setImageResource(R.drawable.dian_s);
		} catch (Exception e) {
		}

	}
}
