/*
 * Adds setLocalCity, which passes a city from the page to the LocalLiftPage given at construction,
 * running on the UI thread. It also has a private helper that starts PageActivity for a result
 * with a given request code.
 */
package com.dk.js;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dk.kiddie.PageActivity;
import com.dk.kiddie.layout.LocalLiftPage;

public class LocalPageJsInterface extends JsInterface {
	/**
	 * Receives the city from setLocalCity.
	 */
	private LocalLiftPage mLocalPage;
	

	public LocalPageJsInterface(Context context, WebView web,  LocalLiftPage localLiftPage) {
		super(context, web);
		mLocalPage = localLiftPage;
	}
	
	
	@JavascriptInterface
	public void setLocalCity(final String city){
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mLocalPage.setLocalCity(city);
				
			}
		});
	}
	
	private void startActivity(final int requestCode){
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mContext.startActivityForResult(new Intent(mContext,PageActivity.class) , requestCode);
				
			}
		});
	}
	


}
