/*
 * Draws a bar that fills from the left edge over the full view height, in proportion to progress
 * out of 100. setProgress clamps the value to 0..100 and requests a redraw.
 */
package com.dk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GameProgress extends View {

	public GameProgress(Context context) {
		super(context);
		init();
	}

	public GameProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	Paint mProgressPaint;
	RectF mProgressRect;
	void init(){
		mProgressRect = new RectF(0 , 0 , 0 , 0);
		mProgressPaint = new Paint();
		mProgressPaint.setColor(0xff88c997);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a 300 px wide view at progress 40 gives a 120 px bar. The float cast avoids
		// integer truncation.
		float width = (float) getMeasuredWidth() * mCurProgress / (float) Max_Progress;
		int height = getMeasuredHeight();
		mProgressRect.bottom = height;
		mProgressRect.right = width;
		canvas.drawRect(mProgressRect, mProgressPaint );
	}
	final int Max_Progress = 100;
	int mCurProgress;
	
	public void setProgress(int progress){
		if(progress < 0)
			progress = 0;
		// Clamps the value, for example -5 becomes 0 and 150 becomes 100.
		mCurProgress = progress <= Max_Progress ? progress : Max_Progress;
		// postInvalidate lets callers that are not on the UI thread update the bar.
		postInvalidate();
	}
}
