/*
 * Receives a WeChat payment result: onCreate hands its launching intent to the WeChat API with
 * this activity as the handler, then finishes without showing anything.
 */
package com.dk.kiddie.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dk.util.WXShareManager;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat opens this with the result of a payment; only code 0 counts as paid.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// A failed payment and a refused one both reach the shared manager as false.
		WXShareManager.getInstant(this, "").setPayResult(resp.errCode == 0);
	}
}
