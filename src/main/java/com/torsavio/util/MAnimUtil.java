/*
 * Builds Android view animations (scale, alpha and translate), alone or grouped in AnimationSets.
 * The combining methods call the single builders, so a change to getScaleAnim, getApaleAnim or
 * getTranAnim/getTranAnimTwo reaches every set built from it. Every builder except getApaleAnim
 * calls startNow, which sets the animation's start time to the current time.
 */
package com.torsavio.util;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class MAnimUtil {

	public static MAnimUtil animUtil = null;

	/**
	 * The context is not used. The first call creates the one shared instance, and later calls
	 * return it.
	 */
	public static MAnimUtil getInstant(Context mContext) {
		if (animUtil == null) {
			animUtil = new MAnimUtil();
		}
		return animUtil;
	}

	/**
	 * Scales from sFx to sTx horizontally and from sFy to sTy vertically about a pivot given as a
	 * fraction of the view's own size; for example, rx = ry = 0.5 scales about the centre and rx =
	 * ry = 0 about the top-left corner. fillAfter keeps the last frame once it ends.
	 */
	public Animation getScaleAnim(float sFx, float sTx, float sFy, float sTy,
			float rx, float ry, long time, boolean fillAfter) {
		ScaleAnimation animation = new ScaleAnimation(sFx, sTx, sFy, sTy,
				Animation.RELATIVE_TO_SELF, rx, Animation.RELATIVE_TO_SELF, ry);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(time);
		animation.setFillAfter(fillAfter);
		animation.startNow();
		return animation;
	}

	public Animation getScaleApaleAnim(float sFx, float sTx, float sFy,
			float sTy, float rx, float ry, float aFx, float aTx, long time,
			boolean fillAfter) {
		// With false, each child runs its own interpolator instead of one the set imposes on all
		// of them.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(getScaleAnim(sFx, sTx, sFy, sTy, rx, ry,
				time, fillAfter));
		animationSet.addAnimation(getApaleAnim(aFx, aTx, time));
		animationSet.setFillAfter(fillAfter);
		animationSet.startNow();
		return animationSet;
	}

	/**
	 * Fades from opacity sFx to sTx, where 0 is invisible and 1 is opaque; for example, 0.3f to
	 * 1.0f fades in from 30%.
	 */
	public AlphaAnimation getApaleAnim(float sFx, float sTx, long time) {
		// 透明度动画
		AlphaAnimation animation = new AlphaAnimation(sFx, sTx);
		animation.setDuration(time);
		return animation;
	}

	/**
	 * Offsets are fractions of the view's own size; for example, Tx = 1.0 ends one view width to
	 * the right of where the view is laid out, and Ty = -0.5 ends half a height above it.
	 */
	public TranslateAnimation getTranAnim(float Fx, float Tx, float Fy, float Ty,
			int time) {
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, Fx,
				TranslateAnimation.RELATIVE_TO_SELF, Tx,
				TranslateAnimation.RELATIVE_TO_SELF, Fy,
				TranslateAnimation.RELATIVE_TO_SELF, Ty);
		animation.setDuration(time);
		animation.startNow();
		return animation;
	}

	public Animation getTranApaleAnim(float Fx, float Tx, float Fy, float Ty,
			float aF, float aT, int time) {
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animationSet.addAnimation(getApaleAnim(aF, aT, time));
		animationSet.addAnimation(getTranAnim(Fx, Tx, Fy, Ty, time));
		// The end state is not kept, so once the set ends the view shows at its laid-out place and
		// opacity.
		animationSet.setFillAfter(false);
		animationSet.startNow();
		return animationSet;
	}

	/**
	 * Builds the same translation as getTranAnim but returns it typed as a plain Animation.
	 */
	public Animation getTranAnimForTheme(float Fx, float Tx, float Fy,
			float Ty, int time) {
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, Fx,
				TranslateAnimation.RELATIVE_TO_SELF, Tx,
				TranslateAnimation.RELATIVE_TO_SELF, Fy,
				TranslateAnimation.RELATIVE_TO_SELF, Ty);
		animation.setDuration(time);
		animation.startNow();
		return animation;
	}

	/**
	 * Starts at no offset (0 relative to self) and moves to an offset of Fx, Fy pixels; for
	 * example, Fx = 40, Fy = 0 slides 40 pixels right.
	 */
	public Animation getTranAnimTwo(int Fx, int Fy, long time) {
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.ABSOLUTE, Fx,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.ABSOLUTE, Fy);
		animation.setDuration(time);
		animation.startNow();
		return animation;
	}

	public Animation getTranScaleAnim(float sFx, float sTx, float sFy,
			float sTy, int Fx, int Fy, long time, boolean fillAfter) {
		AnimationSet animationSet = new AnimationSet(false);
		// Scales about the centre with the child's own fillAfter off, so the set's fillAfter alone
		// decides whether the end state stays.
		animationSet.addAnimation(getScaleAnim(sFx, sTx, sFy, sTy, 0.5f, 0.5f,
				time, false));
		animationSet.addAnimation(getTranAnimTwo(Fx, Fy, time));
		animationSet.setFillAfter(fillAfter);
		animationSet.startNow();
		return animationSet;
	}

	/**
	 * Combines the scale and pixel move of getTranScaleAnim with a fade from aF to aT, all three
	 * running for the same time.
	 */
	public Animation getTranScaleApaleAnim(float sFx, float sTx, float sFy,
			float sTy, int Fx, int Fy, float aF, float aT, long time,
			boolean fillAfter) {
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(getScaleAnim(sFx, sTx, sFy, sTy, 0.5f, 0.5f,
				time, false));
		animationSet.addAnimation(getTranAnimTwo(Fx, Fy, time));
		animationSet.addAnimation(getApaleAnim(aF, aT, time));
		animationSet.setFillAfter(fillAfter);
		animationSet.startNow();
		return animationSet;
	}

}
