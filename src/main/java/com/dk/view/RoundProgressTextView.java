/*
 * Paints a two-colour gradient bar with rounded ends behind the TextView's text, split at a
 * percentage. setProgress stores the value and forces a new layout, onLayout turns it into two
 * clip rectangles that share one edge, and onDraw fills the same rounded rectangle inside each
 * clip before drawing the text.
 */
package com.dk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dk.kiddie.R;

public class RoundProgressTextView extends TextView {

	Paint mPaint;
	RectF leftRect;
	RectF rightRect;
	RectF wholeRect;
	LinearGradient leftGra;
	LinearGradient rightGra;
	/**
	 * Percent of the width given to the left part; only values strictly between 0 and 100 get the
	 * clamping in onLayout.
	 */
	int progress;
	final int roundRadius = 25;
	boolean draw_rect;
	Paint mRightProgressPaint;

	public RoundProgressTextView(Context context) {
		super(context);
		init();
	}

	public RoundProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundProgressTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Four colours with null positions are spaced evenly in the order start, center, center,
	 * start; both gradients are built once here and reused by every draw.
	 */
	void init() {
		int[] leftColor = { getContext().getResources().getColor(R.color.moneytree_info_progress_left_start),
				getContext().getResources().getColor(R.color.moneytree_info_progress_left_center),
				getContext().getResources().getColor(R.color.moneytree_info_progress_left_center),
				getContext().getResources().getColor(R.color.moneytree_info_progress_left_start) };
		int[] rightColor = { getContext().getResources().getColor(R.color.moneytree_info_progress_right_start),
				getContext().getResources().getColor(R.color.moneytree_info_progress_right_center),
				getContext().getResources().getColor(R.color.moneytree_info_progress_right_center),
				getContext().getResources().getColor(R.color.moneytree_info_progress_right_start) };

		leftGra = new LinearGradient(0, 0, 1, 0.01f, leftColor, null, Shader.TileMode.REPEAT);
		rightGra = new LinearGradient(0, 0, 1, 0.01f, rightColor, null, Shader.TileMode.REPEAT);

		mPaint = new Paint();
		mRightProgressPaint = new Paint();

		leftRect = new RectF();
		rightRect = new RectF();
		wholeRect = new RectF();
	}

	public void setProgress(int progress) {

		this.progress = progress;
		// The split is worked out in onLayout, so a new value needs a new layout and drawing.
		requestLayout();
		invalidate();
	}

	public int getProgress() {
		return this.progress;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int width = getWidth();
		// Integer division truncates: on a 200 px view progress 3 gives 6, which is raised to 10
		// below, and progress 98 gives 196, which is lowered to 190.
		int leftProgressWidth = progress * width / 100;
		int height = getHeight();

		if (progress < 100 && progress > 0) {

			if (leftProgressWidth < 10) {
				leftProgressWidth = 10;
			}

			if (leftProgressWidth > width - 10) {
				leftProgressWidth = width - 10;
			}

			draw_rect = true;
		} else {
			draw_rect = false;
		}

		// 根据当前的比例计算出左边进度条的右边的位置
		leftRect.set(0, 0, leftProgressWidth, height);
		rightRect.set(leftProgressWidth, 0, width, height);
		wholeRect.set(0, 0, width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setShader(leftGra);
		mPaint.setAntiAlias(true);
		// Both passes draw the whole rounded rectangle but clip it, so the outer corners stay
		// rounded while the split between the colours is a straight vertical edge; save and
		// restore keep each clip from narrowing the next.
		canvas.save();
		canvas.clipRect(leftRect);
		canvas.drawRoundRect(wholeRect, roundRadius, roundRadius, mPaint);
		canvas.restore();

		canvas.save();
		mPaint.setShader(rightGra);
		canvas.clipRect(rightRect);
		canvas.drawRoundRect(wholeRect, roundRadius, roundRadius,mPaint);
		canvas.restore();

		// Called last so the text is painted over the bar.
		super.onDraw(canvas);
	}

}
