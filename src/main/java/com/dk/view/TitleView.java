/*
 * Title bar inflated from a layout with a back button, title text, cart and message icons with
 * count badges, and a login button that setCoin turns into a coin display. Each constructor
 * inflates the layout and looks up the children, and every other method only changes their text,
 * colour or visibility.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dk.kiddie.R;

@SuppressLint("NewApi")
public class TitleView extends LinearLayout {

	private ImageView img_back;
	private ImageView img_buycart;
	private Button btn_login;
	private ImageView img_msg;
	private RelativeLayout lay_right;
	private TextView tv_title;
	private TextView tv_msg_num;
	private TextView tv_buycart_num;
	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	
	public TitleView(Context context) {
		super(context);
		init();
	}
	
	
	/**
	 * 初始化
	 */
	private void init(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.title_view, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		img_back = (ImageView) view.findViewById(R.id.title_view_back);
		tv_title = (TextView) view.findViewById(R.id.title_view_title);
		lay_right = (RelativeLayout) view.findViewById(R.id.title_view_right);
		img_buycart = (ImageView) view.findViewById(R.id.title_view_buycat);
		img_msg = (ImageView) view.findViewById(R.id.title_view_msg);
		tv_msg_num = (TextView) view.findViewById(R.id.title_view_msg_num);
		tv_buycart_num = (TextView) view.findViewById(R.id.title_view_buycat_num);
		btn_login = (Button) view.findViewById(R.id.title_view_btn_login);
	}
	
	/**
	 * 设置标题
	 * @param title
	 */
	public void setTitleText(String title){
		tv_title.setText(title);
	}
	/**
	 * 获得标题
	 */
	public String getTitleText(){
		// Returns null rather than an empty string when there is no title view or no text.
		if(tv_title == null || tv_title.getText() == null){
			return null;
		}
		return tv_title.getText().toString();
	}
	
	/**
	 * The four clickable children share this listener in place of the layout itself, so the
	 * handler must switch on view id.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		img_back.setOnClickListener(l);
		img_buycart.setOnClickListener(l);
		img_msg.setOnClickListener(l);
		btn_login.setOnClickListener(l);
	}
	
	/**
	 * 显示msg
	 * @param msgnum
	 */
	public void showMsg(int msgnum){
		img_msg.setVisibility(View.VISIBLE);
		setNum(tv_msg_num, msgnum);
	}

	/**
	 * 显示购物车
	 * @param buycartnum
	 */
	public void showBuyCart(int buycartnum){
		img_buycart.setVisibility(View.VISIBLE);
		setNum(tv_buycart_num, buycartnum);
	}
	
	private void setNum(TextView v,int num){
		// A count of zero or less hides the badge with INVISIBLE, which keeps its space, while the
		// icon stays shown; showMsg(3) shows the badge with the text 3.
		if(num <= 0){
			v.setVisibility(View.INVISIBLE);
		}else{
			v.setVisibility(View.VISIBLE);
			v.setText("" + num);
		}
	}
	
	/**
	 * 隐藏购物车
	 */
	public void hiddenBuyCart(){
		// Unlike the zero-count case, GONE removes both the icon and the badge from the layout.
		img_buycart.setVisibility(View.GONE);
		tv_buycart_num.setVisibility(View.GONE);
	}
	/**
	 * 隐藏消息
	 */
	public void hiddenMsg(){
		img_msg.setVisibility(View.GONE);
		tv_msg_num.setVisibility(View.GONE);
	}
	
	/**
	 * 设置返回按钮的状态
	 * @param visibility
	 */
	public void setBackVisibility(int visibility){
		// Takes a View visibility constant such as VISIBLE or GONE.
		img_back.setVisibility(visibility);
	}
	
	/**
	 * 显示登录按钮
	 */
	public void showLogin(){
		// Only the visibility changes, so any text, colour and icon set by setCoin remain when the
		// button is shown again.
		btn_login.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏登录按钮
	 */
	public void hiddenLogin(){
		btn_login.setVisibility(View.GONE);
	}
	
	/**
	 * 设置金币
	 * @param coin：金币数
	 */
	public void setCoin(int coin){
		// Reuses the login button to show the coin count: red text, with the gold icon on its left
		// and 4 px of padding.
		btn_login.setVisibility(View.VISIBLE);
		btn_login.setTextColor(getResources().getColor(R.color.main_red_color));
		btn_login.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.gold_exchange_gold), null, null, null);				
		btn_login.setCompoundDrawablePadding(4);
		btn_login.setText("" + coin);
	}
}
