/*
 * A bottom tab bar built from an inflated layout. Four tab cells and a cart cell share one click
 * handler. It restores the previously selected cell to a white background and its normal icon,
 * then gives the clicked cell a grey background, its selected icon and a highlight text colour. An
 * optional listener can veto a selection by returning false. Public methods show or hide two count
 * badges and a "new" marker, and init starts with all of them hidden.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dk.kiddie.R;

@SuppressLint("NewApi")
public class BottomView extends LinearLayout implements View.OnClickListener {

	public BottomView(Context context) {
		super(context);
		init();
	}

	public BottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private RelativeLayout[] lays = new RelativeLayout[4];
	private RelativeLayout lay_buycart;
	private RelativeLayout lay_current;
	private TextView tv_num;
	private TextView tv_buycart;
	private ImageView img_new;
	/**
	 * Each cell's tag is parsed as an integer and used as the index into these arrays. Every
	 * clickable cell, the cart cell included, must therefore carry a tag from 0 to 3, or setImg
	 * throws.
	 */
	private int[] norimgs = new int[]{R.drawable.ybtm_n,R.drawable.shg_n,R.drawable.jbhy_n,R.drawable.wdyb_n};
	private int[] selimgs = new int[]{R.drawable.ybtm_s,R.drawable.shg_s,R.drawable.jbhy_s,R.drawable.wdyb_s};
	
	private void init() {
		View mainView = LayoutInflater.from(getContext()).inflate(R.layout.lay_bottom_view, null);
		addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		lays[0] = (RelativeLayout) mainView.findViewById(R.id.bottom_view_lay_ybtm);
		lays[1] = (RelativeLayout) mainView.findViewById(R.id.bottom_view_lay_bdsh);
		lays[2] = (RelativeLayout) mainView.findViewById(R.id.bottom_view_lay_jbhy);
		lays[3] = (RelativeLayout) mainView.findViewById(R.id.bottom_view_lay_my);
		lay_buycart = (RelativeLayout) mainView.findViewById(R.id.bottom_view_lay_buycart);
		for (RelativeLayout lay : lays) {
			lay.setOnClickListener(this);
		}
		lay_buycart.setOnClickListener(this);
		// The first tab counts as current from the start, but no highlight is drawn until the
		// first click.
		lay_current = lays[0];

		tv_num = (TextView) mainView.findViewById(R.id.bottom_view_tv_num);
		tv_buycart = (TextView) mainView.findViewById(R.id.bottom_view_tv_buycart);
		
		img_new = (ImageView) mainView.findViewById(R.id.bottom_view_img_new);
		hiddenNew();
		showMyNum(0);
		showCartNum(0);
	}

	/**
	 * Goes through the normal click path, so the listener veto and the highlighting both apply. A
	 * pos outside 0..3 throws.
	 */
	public void performClick(int pos) {
		lays[pos].performClick();
	}

	private void setImg(View lay,int[] imgs,int textColor){
		RelativeLayout rl_lay = (RelativeLayout) lay;
		int pos = Integer.parseInt(rl_lay.getTag().toString());
		// Relies on the cell structure: child 0 of the cell is a LinearLayout whose child 0 is the
		// icon and whose child 1 is the label.
		LinearLayout ll_lay = (LinearLayout) rl_lay.getChildAt(0);
		((TextView) ll_lay.getChildAt(1)).setTextColor(textColor);
		((ImageView) ll_lay.getChildAt(0)).setImageResource(imgs[pos]);
	}
	
	@Override
	public void onClick(View v) {
		// When the listener returns false, the old selection, its highlight and the "new" marker
		// all stay as they are.
		if(mListener!=null&&!mListener.onClick(v))
			return;
		if (lay_current != null) {
			lay_current.setBackgroundColor(Color.WHITE);
			setImg(lay_current, norimgs,getResources().getColor(R.color.bootom_view_text_color_n));
		}
		
		hiddenNew();
		v.setBackgroundColor(0xffe8e8e8);

		//bdsh使用单独的选中文字颜色
		if(v.getId()==R.id.bottom_view_lay_bdsh)
			setImg(v, selimgs,getResources().getColor(R.color.bootom_view_text_color_foot_h));
		else
			setImg(v, selimgs,getResources().getColor(R.color.bootom_view_text_color_h));
			
		// The clicked view becomes the cell that the next click restores to normal.
		lay_current = (RelativeLayout) v;
	}

	public void showMyNum(int num) {
		// A count of zero or less hides the badge instead of showing 0. For example, 3 shows "3"
		// and -1 hides it.
		if (num <= 0) {
			tv_num.setVisibility(View.GONE);
		} else {
			tv_num.setVisibility(View.VISIBLE);
			tv_num.setText("" + num);
		}
	}

	public void showCartNum(int num) {
		if (num <= 0) {
			tv_buycart.setVisibility(View.GONE);
		} else {
			tv_buycart.setVisibility(View.VISIBLE);
			tv_buycart.setText("" + num);
		}
	}
	
	public void showNew(){
		img_new.setVisibility(View.VISIBLE);
	}
	
	public void hiddenNew(){
		img_new.setVisibility(View.GONE);
	}

	public interface OnBottomViewChildClickListener{
		boolean onClick(View v);
	}
	private OnBottomViewChildClickListener mListener;
	public void setOnBottomViewChildClickListener(
			OnBottomViewChildClickListener listener) {
		this.mListener = listener;
	}
	
}
