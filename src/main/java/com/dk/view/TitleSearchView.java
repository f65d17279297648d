/*
 * Title bar with a search area and a two-coloured menu label, both inflated from a layout that
 * fills this LinearLayout; clicks on either one go to a single listener.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dk.kiddie.R;

@SuppressLint("NewApi")
public class TitleSearchView extends LinearLayout {

	private RelativeLayout img_search;
	private TextView img_menu;
	public TitleSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public TitleSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	
	public TitleSearchView(Context context) {
		super(context);
		init();
	}
	
	
	/**
	 * 初始化
	 */
	private void init(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.lay_title_view, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		img_search = (RelativeLayout) findViewById(R.id.lay_title_btn_search);
		img_menu = (TextView) findViewById(R.id.lay_title_img_menu);
		// Html.fromHtml turns the two font tags into spans, so each half of the label gets its own
		// colour.
		img_menu.setText(Html.fromHtml("<font color='#6f6f6f'>商品</font><font color='#614b44'>分类</font>"));
	}
	
	public void showMsgNum(int num){
		
	}
	
	public void showLogin(String sex, OnClickListener listener){
	}
	
	/**
	 * The listener goes to the two children instead of this layout, so callers tell the clicks
	 * apart by view id.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		img_search.setOnClickListener(l);
		img_menu.setOnClickListener(l);
	}
}
