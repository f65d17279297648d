/*
 * Renders an order's QR code as a bitmap sized by the qr_code dimension, with an HTML tip beneath
 * it. The constructor calls initViews itself, so the views are ready right after construction.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenix.pages.AbsPage;
import com.dk.bean.OrderInfo;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.Util;

public class OrderDetailFooter extends AbsPage {
	public ImageView mFooterImageView;
	public TextView mFooterTextView;

	public OrderDetailFooter(Context context) {
		super(R.layout.order_detail_footer, context);
		initViews();
	}

	@Override
	protected void initViews() {
		super.initViews();

		mFooterImageView = (ImageView) findViewById(R.id.order_detail_footer_img);
		mFooterTextView = (TextView) findViewById(R.id.order_detail_footer_tv);
	}

	/**
	 * A null info leaves the footer as it was. qrtip goes through Html.fromHtml, so it may contain
	 * markup; an empty or null tip gives empty text.
	 */
	public void setByOrderInfo(OrderInfo info) {
		if (info != null) {
			int imageWidth = (int) mContext.getResources().getDimension(
					R.dimen.qr_code);
			Bitmap bitmap = Util
					.getBitmap(imageWidth, info.qrcode);
			mFooterImageView.setImageBitmap(bitmap);
			String tip = "";
			if (!TextUtils.isEmpty(info.qrtip)){
				tip = info.qrtip;
			}
			mFooterTextView.setText(Html.fromHtml(tip));
		}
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
