// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which can't be had: WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	/** 0 done, -2 cancelled or failed, -4 refused. */
	public int errCode;

	public BaseResp(int errCode) {
		this.errCode = errCode;
	}
}
