/*
 * Shows an image with optional text drawn over it, centred horizontally at a point fixed on a
 * 440x512 design and rescaled to the view's real size on each layout.
 */
package com.dk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dk.kiddie.R;

public class MoneytreeImage extends ImageView {
	Paint textPaint;
	String text;
	int text_centerx,text_centery;
	final int origin_text_centerx = 254;
	final int origin_text_centery = 418;
	final int origin_full_width = 440;
	final int origin_full_height = 512;
	
	/**
	 * Stores the text and requests a redraw through postInvalidate, which also works off the UI
	 * thread; null removes the text.
	 */
	public void setText(String text){
		this.text = text;
		postInvalidate();
	}
	void init(){
		textPaint = new Paint();
		textPaint.setColor(getContext().getResources().getColor(R.color.moneytree_tree_text_img));
		textPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.moneytree_text_size));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextScaleX(1.2f);
	}
	
	public MoneytreeImage(Context context) {
		super(context);
		init();
	}

	public MoneytreeImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MoneytreeImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = getWidth();
		int height = getHeight();
		// Multiplying before dividing keeps integer precision, e.g. at 220x256 the point is (127,
		// 209); the y value serves as the text baseline.
		text_centerx = width*origin_text_centerx/origin_full_width;
		text_centery = height*origin_text_centery/origin_full_height;
		super.onLayout(changed, left, top, right, bottom);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(text!=null)canvas.drawText(text, text_centerx,text_centery,textPaint);
	}
}
