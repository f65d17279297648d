/*
 * Moves an ImageView through two chained legs. raiseTop moves it from the start point to the top
 * point while spinning, and its end callback starts falldown. falldown moves it from the top point
 * to the end point, spins it and fades it out over the second half. When the fall ends, the view
 * is hidden and only the listener's onAnimationEnd is called. Call setTopLoc and setEndLoc before
 * startAnim, or those points stay at 0.
 */
package com.dk.view;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class FreeFallAnimation {
	private RotateAnimation rAnimation;
	private TranslateAnimation tAnimation;
	
	// 动画时长(ms)
	int anim_duration = 600;
	float topX, topY;
	float endX, endY;
	float fromX, fromY;
	ImageView imgview;
	public int getSingleAnimDuration(){
		return anim_duration;
	}
	Animation.AnimationListener listener;
	public void setAnimationListener(Animation.AnimationListener listener) {
		this.listener = listener;
	}
	public FreeFallAnimation(ImageView iv,float fromX,float fromY) {
		imgview = iv;
		this.fromX = fromX;
		this.fromY = fromY;
	}
	public void setTopLoc(float topX, float topY) {
		this.topX = topX;
		this.topY = topY;
	}
	public void setEndLoc(float endX, float endY) {
		this.endX = endX;
		this.endY = endY;
	}

	public void startAnim() {
		//先到顶点
		raiseTop();
	}

	private void raiseTop() {
		// 实例化平移动画
		tAnimation =new TranslateAnimation(fromX, topX, fromY, topY);
		tAnimation.setInterpolator(new DecelerateInterpolator());
		tAnimation.setDuration(anim_duration); // 设置动画的播放时间
		tAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				//再落下
				falldown();
			}
		});

		rAnimation =new RotateAnimation(0, 360, //旋转角度
				 RotateAnimation.RELATIVE_TO_SELF,    // 以自身中心，
				 0.5f,                                // 旋转中心的X坐标
				 RotateAnimation.RELATIVE_TO_SELF,    // 以自身中心，
				 0.5f);                               // 旋转中心的Y坐标
		rAnimation.setInterpolator(new DecelerateInterpolator());
		// One turn takes half a leg, 300 ms at the default, and it is set to repeat twice more.
		rAnimation.setDuration(anim_duration / 2); // 设置动画的播放时间
		rAnimation.setRepeatCount(2); // 设置动画的重复次数
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(rAnimation);
		as.addAnimation(tAnimation);
		imgview.startAnimation(as); // 开启动画
	}

	private void falldown(){
		tAnimation =new TranslateAnimation(topX, endX, topY, endY);
		tAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		tAnimation.setDuration(anim_duration); // 设置动画的播放时间
		tAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the view stops it from reappearing at its layout position once the
				// animation no longer applies.
				imgview.setVisibility(View.GONE);
				if(listener!=null)
					listener.onAnimationEnd(animation);
			}
		});

		rAnimation =new RotateAnimation(0, 360, //旋转角度
				 RotateAnimation.RELATIVE_TO_SELF,    // 以自身中心，
				 0.5f,                                // 旋转中心的X坐标
				 RotateAnimation.RELATIVE_TO_SELF,    // 以自身中心，
				 0.5f);                               // 旋转中心的Y坐标
		rAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		rAnimation.setDuration(anim_duration / 2); // 设置动画的播放时间
		rAnimation.setRepeatCount(2); // 设置动画的重复次数
		
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		// The fade waits half a leg and then runs for the rest. At 600 ms it waits 300 and fades
		// for 300. Writing the length as total minus half keeps the two parts summing to the total
		// when the duration is odd, for example 301 gives 150 + 151.
		aa.setDuration(anim_duration - anim_duration/2);
		aa.setStartOffset(anim_duration/2);
		
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(rAnimation);
		as.addAnimation(tAnimation);
		as.addAnimation(aa);
		imgview.startAnimation(as); // 开启动画
	}
}
