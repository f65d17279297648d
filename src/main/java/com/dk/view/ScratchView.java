/*
 * Implements a scratch card: an offscreen cover bitmap is drawn over the TextView's text, and
 * finger strokes erase it to reveal that text. Touch events first forward their action to an
 * optional external handler, then extend a path that is drawn onto the cover with a clearing
 * paint. Each move sends a numbered message to a background Looper thread, which counts fully
 * transparent pixels for the newest message and stores the fraction in the LotteryInfo set by
 * againLottery.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.bean.LotteryInfo;
import com.dk.kiddie.R;
import com.dk.util.LotteryManage;
import com.torsavio.util.MBitmapCacheManager;
import com.torsavio.util.MUtil;

/**
 * 刮刮卡
 * 
 */
public class ScratchView extends TextView
{
	private LotteryInfo info;
	private int width;
	private int height;
	private float x; 	//当前触碰的点的X
	private float y; 	//当前触碰的点的Y
	private float ox; 	//上一个触碰的点的X
	private float oy; 	//上一个触碰的点的Y

	private Paint mPaint;
	
	private Path mPath;
	
	private Bitmap mBitmap;

	private MyThread mThread;
	
	private int color = 0xFFD6D6D6;
	
	private Context mContext;
	
	/**
	 * Cache key of the cover image; it stays empty until againLottery stores the key returned when
	 * the image is first added.
	 */
	String bgKey = "";
	
	public ScratchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
		init(attrs);
	}
	
	private Handler actionHandler;
	public void setActionHandler(Handler actionHandler){
		this.actionHandler = actionHandler;
	}
	
	/**
	 * 再刮一次
	 * @param coin
	 */
	@SuppressLint("NewApi")
	public void againLottery(int coin, String pid){
		// Restarting the counter means the first move of the new round sends message 1.
		messageCount = 0;
		info = LotteryManage.getLottery(coin, pid);
		
		Bitmap bitmap = MBitmapCacheManager.getIntant(mContext).getBitmap(bgKey);
		// A missing or recycled cached image is decoded again from the resource and registered
		// under a new key.
		if(bitmap == null || bitmap.isRecycled()){
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.latombola_coverage);
			bgKey = MBitmapCacheManager.getIntant(mContext).addLocalBitmap(bitmap);
		}
		
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The cover is scaled to the full offscreen bitmap and painted over whatever was scratched
		// in the previous round.
		RectF dst = new RectF(0, 0, tempCanvas.getWidth(), tempCanvas.getHeight());
		
		tempCanvas.drawBitmap(bitmap, src, dst, null);
		setText(info.getText());
	}
	
	public LotteryInfo getLotteryInfo(){
		return info;
	}
	
	private void init(AttributeSet attrs)
	{
		TypedArray mTypedArray = mContext.obtainStyledAttributes(attrs,R.styleable.scratch);
		
		width = getResources().getDimensionPixelSize(R.dimen.scratchWidth);
		height = getResources().getDimensionPixelSize(R.dimen.scratchHeight);
		
		mTypedArray.recycle();
		
		mPath = new Path();

		mPaint = new Paint();
		mPaint.setColor(mContext.getResources().getColor(R.color.view_color));
		mPaint.setAlpha(0);
		// DST_IN keeps the destination only as opaque as the source, so with alpha 0 every pixel
		// under the stroke becomes fully transparent, which is the value the counter looks for.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(50);

		// Size comes from dimens, not from the view; the counter reads rows using width as the
		// stride.
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		tempCanvas = new Canvas();
		tempCanvas.setBitmap(mBitmap);
		
		mThread = new MyThread();
		mThread.start();
	}

	// The view is detached when its screen is destroyed; quitting the counting thread's Looper
	// ends the thread, which would otherwise keep the view and its bitmap.
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(mHandler != null){
			mHandler.getLooper().quit();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawBitmap(mBitmap, 0, 0, null);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		
		if(action == MotionEvent.ACTION_DOWN){
			// Without network, a press only shows a toast: the path is not reset and no action is
			// forwarded.
			if (!MUtil.isNetworkConnected(getContext())) {
				Toast.makeText(getContext(), R.string.network_not_connection,
						Toast.LENGTH_SHORT).show();
				return super.onTouchEvent(event);
			}
		}
		if(actionHandler != null){
			// Message what 1 carries the raw action code under the key action, and it is sent for
			// every event that reaches here, not only down and move.
			Message msg = new Message();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putInt("action", action);
			msg.setData(bundle);
			actionHandler.sendMessage(msg);
		}
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				touchDown(event);
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				touchMove(event);
				break;
			}
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * 触碰移动时响应
	 * @param event
	 */
	private void touchMove(MotionEvent event)
	{
		x = event.getX();
		y = event.getY();
		// The control point lies midway between the last and current points, so a move from 10 to
		// 30 puts it at 20; the whole path since the press is redrawn each time, which is harmless
		// because cleared pixels stay cleared.
		mPath.quadTo((x + ox) / 2, (y + oy) / 2, x, y);
		tempCanvas.drawPath(mPath, mPaint);
		ox = x;
		oy = y;
		invalidate();
		computeScale();
	}

	/**
	 * 触碰屏幕时响应
	 * @param event
	 */
	private void touchDown(MotionEvent event)
	{
		ox = x = event.getX();
		oy = y = event.getY();
		mPath.reset();
		mPath.moveTo(ox, oy);
	}

	private int messageCount;
	private void computeScale() {
		Message msg = mHandler.obtainMessage(0);
		msg.obj = ++messageCount;
		mHandler.sendMessage(msg);
	}

	Canvas tempCanvas;
	private Handler mHandler;
	class MyThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();

			Looper.prepare();
			mHandler = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					// 只处理最新的一条消息
					if((Integer)msg.obj == messageCount){
						synchronized (mBitmap) {
							//统计有多少个像素被刮开
							if(pixels == null){
								pixels = new int[mBitmap.getWidth() * mBitmap.getHeight()];
							}
							// The pixel buffer is allocated once and then refilled under a lock on
							// the bitmap.
							mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
						}
						int length = pixels.length;
						int wipeAwayNum = 0;
						for (int i = 0; i < length; i++) {
							if(pixels[i] == 0){
								wipeAwayNum = wipeAwayNum + 1;
							}
						}
						//刮开比例
						double scratchPercentage = ((double)wipeAwayNum / (double)length);
						info.setScratchPercentage(scratchPercentage);
					}
				}
			};
			Looper.loop();
		}
	}
	private int[] pixels;

	public interface ScratchViewListener
	{
		void scratchViewAction(int eventAction);
	}

	private ScratchViewListener scratchViewListener;

}
