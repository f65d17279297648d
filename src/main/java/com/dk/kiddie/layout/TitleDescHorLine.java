/*
 * Binds the title, description and "more" image of an existing row view once, in the constructor,
 * so callers can fill them through the public fields; it has no web view or bridge, so those hooks
 * return null or do nothing.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldenix.pages.AbsPage;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;

public class TitleDescHorLine extends AbsPage{
	public TextView mTitleView,mDescView;
	public View mImgMore;
	public TitleDescHorLine(View view, Context context) {
		super(view, context);
		// initViews is called here directly; the public fields stay null until it runs.
		initViews();
	}

	@Override
	protected void initViews() {
		super.initViews();
		mTitleView=(TextView)findViewById(R.id.hor_line_title);
		mDescView=(TextView)findViewById(R.id.hor_line_desc);
		mImgMore=findViewById(R.id.hor_line_more_img);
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
