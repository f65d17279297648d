/*
 * Shows a message dialog that closes by itself. create builds a non-cancelable window with a
 * transparent, undimmed background and the text. show plays a scale-in animation, and when that
 * ends it schedules dismissal after the given delay, 2000 ms by default. dismiss cancels any
 * pending timed dismissal and plays a scale-out animation before the real Dialog dismissal. show
 * and dismiss both use main_layout, which only create assigns.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dk.kiddie.R;

public class CustomToast extends Dialog {
	
	
	public CustomToast(Context context) {
		super(context);
	}

	public CustomToast(Context context, int theme) {
		super(context, theme);
	}
	
	protected CustomToast(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@SuppressLint("InflateParams")
	public static CustomToast create(Context context, String msg) {

		CustomToast dialog = new CustomToast(context);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		LayoutInflater inflater = LayoutInflater.from(context);
		View lay_content = inflater.inflate(R.layout.custom_toast_layout, null);
		dialog.main_tv = (TextView) lay_content.findViewById(R.id.custom_toast_tv);
		dialog.main_layout = lay_content.findViewById(R.id.custom_dialog_layout);
		
		dialog.main_tv.setText(msg);

		dialog.main_tv.setVisibility(View.VISIBLE);

		dialog.setCancelable(false);

		dialog.setContentView(lay_content);
		return dialog;
	}

	@Override
	public void show() {
		show(Default_ShowTime);
	}
	final int Default_ShowTime  = 2000;
	
	public void show(final int showTime) {

		super.show();
		Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.scale_in);
		in.setAnimationListener(new AnimationEndListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				main_layout.postDelayed(delay_dismiss_runnable , showTime);
			}

		});
		main_layout.startAnimation(in);
	}

	Runnable delay_dismiss_runnable = new Runnable() {

		@Override
		public void run() {
			dismiss();
		}
	};
	
	/**
	 * Set on the first dismiss and never cleared, so every later dismiss call on this instance
	 * does nothing.
	 */
	boolean dismissing = false;

	@Override
	public void dismiss() {
		if(!dismissing){
			dismissing = true;
			dismissWithAnim();
		}
	}

	public void dismissWithAnim() {
		// Stops the timed runnable so that an early dismiss is not followed by a second, scheduled
		// one.
		main_layout.removeCallbacks(delay_dismiss_runnable);
		Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.scale_out);
		out.setAnimationListener(new AnimationEndListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Calls Dialog's own dismiss, skipping the guarded override, to close the window
				// once the scale-out has finished.
				CustomToast.super.dismiss();
			}

		});
		main_layout.startAnimation(out);
	}

	View main_layout;
	TextView main_tv;
}
