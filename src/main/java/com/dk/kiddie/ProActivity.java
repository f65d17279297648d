/*
 * Shows the user agreement: a title bar with a back icon, and a web view that loads the bundled
 * asset pro.html with JavaScript enabled and UTF-8 as the default text encoding. The back icon is
 * the only view with a click listener, so onClick just performs the normal back action.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class ProActivity extends Activity implements View.OnClickListener {

	private ImageView img_back;
	private TextView tv_title;
	private WebView mWeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro);
		tv_title = (TextView) findViewById(R.id.title_text_tv);
		tv_title.setText("用户协议");
		img_back = (ImageView) findViewById(R.id.title_left_iv);
		img_back.setOnClickListener(this);
		mWeb = (WebView) findViewById(R.id.pro_wb_pro);
		mWeb.getSettings().setJavaScriptEnabled(true);
		mWeb.getSettings().setDefaultTextEncodingName("utf-8");
		mWeb.loadUrl("file:///android_asset/pro.html");

	}

	@Override
	public void onClick(View v) {
		super.onBackPressed();

	}

}
