/*
 * Spins the image view in place without end to show loading. start builds a fresh rotation each
 * time it is called, and stop cancels the one held in operatingAnim.
 */
package com.dk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class LoadimgView extends ImageView {
	Animation operatingAnim;

	public LoadimgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LoadimgView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public LoadimgView(Context context) {
		super(context);

	}

	/**
	 * @Description:开始播放
	 */
	public void start() {
		// Both pivots are 0.5 relative to the view itself, so the image turns about its own
		// centre.
		operatingAnim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		// With the linear interpolator and INFINITE repeats, the image turns at a steady 359
		// degrees every 2000 ms until it is cancelled.
		operatingAnim
				.setRepeatCount(Animation.INFINITE);
		operatingAnim.setDuration(2000);
		startAnimation(operatingAnim);

	}

	/**
	 * @Description:结束播放
	 */
	public void stop() {
		// If start has never run, the field is null and stop does nothing.
		if (operatingAnim != null)
			operatingAnim.cancel();
	}
}
