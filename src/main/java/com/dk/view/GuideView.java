/*
 * Shows a two-step guide inside this LinearLayout. Tapping the first button swaps the first panel
 * for the second, and tapping the second button hides the whole guide. Both steps start an
 * animation built by MAnimUtil's getApaleAnim with arguments 1, 0, 300. The button and panel
 * fields are set in init, which every constructor calls, and onClick relies on them.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dk.kiddie.R;
import com.torsavio.util.MAnimUtil;

@SuppressLint("NewApi")
public class GuideView extends LinearLayout implements View.OnClickListener {

	private Button btn_one, btn_two;
	private RelativeLayout lay_one, lay_two;

	public GuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GuideView(Context context) {
		super(context);
		init();
	}

	/**
	 * The inflated layout must be added before the findViewById lookups, because those lookups
	 * only search this view's own children.
	 */
	private void init() {
		View _view = LayoutInflater.from(getContext()).inflate(
				R.layout.guide, null);
		// The layout is inflated without a parent, so these MATCH_PARENT params make it fill
		// this view both ways.
		this.addView(_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		btn_one = (Button) findViewById(R.id.guid_btn_one);
		btn_two = (Button) findViewById(R.id.guid_btn_two);
		btn_two.setOnClickListener(this);
		btn_one.setOnClickListener(this);
		lay_one = (RelativeLayout) findViewById(R.id.guide_lay_one);
		lay_two = (RelativeLayout) findViewById(R.id.guide_lay_two);

	}

	@Override
	public void onClick(View view) {
		// Any other clicked id reaches the default case and changes nothing.
		switch (view.getId()) {
		// Switches panels: lay_two becomes visible, and lay_one is set GONE and given the
		// animation.
		case R.id.guid_btn_one:
			lay_two.setVisibility(VISIBLE);
			lay_one.setVisibility(GONE);
			lay_one.startAnimation(MAnimUtil.getInstant(getContext())
					.getApaleAnim(1, 0, 300));
			break;

		// Sets this whole view GONE rather than removing it, so it stays in its parent.
		case R.id.guid_btn_two:
			this.startAnimation(MAnimUtil.getInstant(getContext())
					.getApaleAnim(1, 0, 300));
			this.setVisibility(GONE);

			break;

		default:
			break;
		}
	}
}
