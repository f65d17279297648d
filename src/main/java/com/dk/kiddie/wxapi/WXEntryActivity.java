package com.dk.kiddie.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dk.util.WXShareManager;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat opens this with the result of a share; the code (0 done, -2 failed, -4 refused) goes to
 * the listener of the last share.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		WXShareManager.getInstant(this, "").setResult(resp.errCode);
	}
}
