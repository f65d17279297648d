/*
 * Title-bar helper over an existing view. It binds the left, centre and right widgets, and
 * switches the right side between three exclusive states: the icon layout (showRight), plain text
 * (setRightText) and a spinner (showRightLoading). showBuy and showMsg switch to the icon layout
 * and show a badge number only when it is positive. Pages such as TabPage2 change the public
 * fields directly.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldenix.pages.AbsPage;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;

public class TitleEle extends AbsPage{
	/**
	 * 左边 
	 */
	public  View mLeftView;
	public  TextView mLeftTextView;
	public  ImageView mLeftImageView;
	/**
	 * 右边
	 */
	public  View mRightView;
	public  TextView mRightTextView,mRightNumView;
	public  ImageView img_buycart_icon,img_msg_icon;
	public  TextView tv_buycart_num,tv_msg_num;
	
	/**
	 * 中间
	 */
	public  TextView mTitleText;

	private ProgressBar right_loading;

	private RelativeLayout right_lay;

	public TitleEle(View view, Context context) {
		super(view, context);
		initViews();
		setupViews();
	}

	@SuppressLint("CutPasteId")
	@Override
	protected void initViews() {
		super.initViews();
		mLeftView=findViewById(R.id.title_left);
		mRightView=findViewById(R.id.title_right);
		mTitleText=(TextView)findViewById(R.id.title_text_tv);
		// This binds the same id as tv_buycart_num below, so both fields refer to one TextView.
		mRightNumView=(TextView)findViewById(R.id.title_view_buycat_num);
		mLeftImageView=(ImageView)findViewById(R.id.title_left_iv);
		
		//buycart
		img_buycart_icon=(ImageView)findViewById(R.id.title_view_buycat);
		img_msg_icon=(ImageView)findViewById(R.id.title_view_msg);
		
		mLeftTextView=(TextView)findViewById(R.id.title_left_tv);	
		tv_buycart_num=(TextView)findViewById(R.id.title_view_buycat_num);
		tv_msg_num=(TextView)findViewById(R.id.title_view_msg_num);
		mRightTextView=(TextView)findViewById(R.id.title_right_tv);
		// right_lay binds the same id as mRightView.
		right_lay=(RelativeLayout)findViewById(R.id.title_right);
		right_loading=(ProgressBar)findViewById(R.id.title_right_loading);
	}

	public void setRightText(String num,View.OnClickListener l){
		right_lay.setVisibility(View.GONE);
		mRightTextView.setVisibility(View.VISIBLE);
		mRightTextView.setText(num);
		right_loading.setVisibility(View.GONE);
		mRightTextView.setOnClickListener(l);
		// parseInt serves as a number test, and the red colour is set before it. Text like "120"
		// parses, so it stays red with the gold drawable and 4px padding. Text like "Edit" throws,
		// and the catch switches to white with no drawable.
		try{
			mRightTextView.setTextColor(getResources().getColor(R.color.main_red_color));
			Integer.parseInt(num);
			Drawable drawable=getResources().getDrawable(R.drawable.gold_exchange_gold);
			mRightTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			mRightTextView.setCompoundDrawablePadding(4);
		}catch(Exception e){
			mRightTextView.setTextColor(Color.WHITE);
			mRightTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mRightTextView.setCompoundDrawablePadding(0);
		}
	}
	
	public void showBuy(int num){
		showRight();
		// A count of zero or less hides the badge with INVISIBLE, so its space in the layout is
		// kept.
		if(num<=0)
			tv_buycart_num.setVisibility(View.INVISIBLE);
		else{
			tv_buycart_num.setVisibility(View.VISIBLE);
			tv_buycart_num.setText(""+num);
		}
	}
	public void showMsg(int num){
		showRight();
		if(num<=0)
			tv_msg_num.setVisibility(View.INVISIBLE);
		else{
			tv_msg_num.setVisibility(View.VISIBLE);
			tv_msg_num.setText(""+num);
		}
	}
	
	public void showRight(){
		right_lay.setVisibility(View.VISIBLE);
		mRightTextView.setVisibility(View.GONE);
		right_loading.setVisibility(View.GONE);
	}
	/**
	 * Only the spinner is left visible; the icon layout and the text are both hidden.
	 */
	public void showRightLoading(){
		right_lay.setVisibility(View.GONE);
		mRightTextView.setVisibility(View.GONE);
		right_loading.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	public void notifyPageWebViewResumed() {
	
	}

	@Override
	public WebView getWeb() {
		return null;
	}

	@Override
	public JsInterface getJSInterface() {
		return null;
	}

}
