/*
 * Base page with a title bar whose left control navigates back. The constructor calls initViews
 * and then setupViews, so subclass overrides of both run before the subclass constructor body.
 * setupViews attaches this page as click listener to the first present left view. A left-view
 * click finishes the activity when the container shows its root view, and otherwise pops the top
 * page.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.User;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;

public abstract class AbsTitlePage extends AbsLayoutPage{

	
	public AbsTitlePage(int titleRes, Context context){
		super(titleRes, context);
		initViews();
		setupViews();
	}
	
	/**
	 * Built in initViews; subclasses may use it only after calling super.initViews().
	 */
	TitleEle mTitle;
	@Override
	protected void initViews() {
		super.initViews();
		mTitle = new TitleEle(findViewById(R.id.title_layout), mContext);
	}
	
	@Override
	protected void setupViews() {
		super.setupViews();
		
		if(mTitle.mLeftView != null){
			mTitle.mLeftView.setOnClickListener(this);
		}else if(mTitle.mLeftImageView != null){
			mTitle.mLeftImageView.setOnClickListener(this);
		}else if(mTitle.mLeftTextView != null){
			mTitle.mLeftTextView.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		super.onClick(v);
		
		if(v.getId() == R.id.title_left
				|| v.getId() == R.id.title_left_iv
				|| v.getId() == R.id.title_left_tv){
			if(mContainer.isShowingRootView()){
				Log.e("f", "title page left dismiss activity");
				getActivity().finish();
			}else{
				Log.e("f", "title page left dismiss top page");
				popTopView(true);
			}
		}
	}
	
	/**
	 * 获取用户对象
	 * @return User
	 */
	public User getUser(){
		// Returns the user held by the ConnectionUtil instance for this page's context.
		return ConnectionUtil.getInstant(mContext).getUser();
	}
	
	public void textStyle(){
		
	}
	

}
