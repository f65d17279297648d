/*
 * Shows one order's fields as labeled rows. initViews sets the fixed labels once, and
 * setByOrderInfo fills the values for each order. It picks which of the address, coin and discount
 * rows are visible from the order's data. The address block and the receive and pay rows send
 * their clicks to this page.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldenix.pages.AbsPage;
import com.dk.bean.OrderInfo;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;

public class OrderDetailHeader extends AbsPage {

	View mOrderInfoLayout;
	
	TitleDescHorLine mOrderId;
	TitleDescHorLine mOrderTime;
	TitleDescHorLine mOrderStatus;
	TextView mOrderName;
	TextView mOrderPhone;
	TextView mOrderAddr;
	TitleDescHorLine mReceiveWay;
	TitleDescHorLine mPayWay;
	
	TitleDescHorLine mOrderTotalMoney;
	TitleDescHorLine mOrderCoin;
	TitleDescHorLine mOrderActualMoney;
	TitleDescHorLine mOrderSendFee;
	TitleDescHorLine mOrderDiscount;

	public OrderDetailHeader(Context context) {
		super(R.layout.order_detail_header, context);
		initViews();
	}

	@Override
	protected void initViews() {
		super.initViews();

		// Each TitleDescHorLine wraps a row view from this layout; only the title is fixed here,
		// and the value is set per order.
		mOrderId = new TitleDescHorLine(findViewById(R.id.order_detail_id), mContext);
		mOrderTime = new TitleDescHorLine(findViewById(R.id.order_detail_time), mContext);
		mOrderStatus = new TitleDescHorLine(findViewById(R.id.order_detail_status), mContext);
		mOrderId.mTitleView.setText("订单编号");
		mOrderTime.mTitleView.setText("下单时间");
		mOrderStatus.mTitleView.setText("订单状态");
		mOrderName = (TextView) findViewById(R.id.order_detail_name);
		mOrderPhone = (TextView) findViewById(R.id.order_detail_phone);
		mOrderAddr = (TextView) findViewById(R.id.order_detail_address);
		mOrderInfoLayout = findViewById(R.id.order_addr_info_lay);
		//收货方式 支付方式
		mReceiveWay = new TitleDescHorLine(findViewById(R.id.order_receive_way), mContext);
		mPayWay = new TitleDescHorLine(findViewById(R.id.order_pay_way), mContext);
		mReceiveWay.mTitleView.setText("收货方式");
		mPayWay.mTitleView.setText("支付方式");
		mReceiveWay.mImgMore.setVisibility(View.GONE);
		mPayWay.mImgMore.setVisibility(View.GONE);
		//金额
		mOrderTotalMoney = new TitleDescHorLine(findViewById(R.id.order_total_money), mContext);
		mOrderActualMoney = new TitleDescHorLine(findViewById(R.id.order_actual_money), mContext);
		mOrderCoin = new TitleDescHorLine(findViewById(R.id.order_coin), mContext);
		mOrderSendFee = new TitleDescHorLine(findViewById(R.id.order_send_fee), mContext);
		// The discount row gets no fixed title, because setByOrderInfo uses the order's ctip as
		// its title.
		mOrderDiscount = new TitleDescHorLine(findViewById(R.id.order_discount), mContext);
		mOrderTotalMoney.mTitleView.setText("商品总额");
		mOrderCoin.mTitleView.setText("扣除金币");
		mOrderActualMoney.mTitleView.setText("实付款：");
		mOrderSendFee.mTitleView.setText("运费");
		
		mOrderInfoLayout.setOnClickListener(this);
		mReceiveWay.getRootView().setOnClickListener(this);
		mPayWay.getRootView().setOnClickListener(this);
	}

	/**
	 * info must be non-null. Every call rewrites all values and visibilities, so a reused header
	 * never keeps rows from an earlier order.
	 */
	public void setByOrderInfo(OrderInfo info) {
		mOrderId.mDescView.setText(info.orderid);
		mOrderTime.mDescView.setText(info.ctime);
		mOrderStatus.mDescView.setText(info.text);
		
	    mOrderName.setText(info.rname);
	    mOrderPhone.setText(info.rphone);
	    mOrderAddr.setText(info.raddr);
	    
		// rtype 1 means home delivery and shows the recipient block. Any other value hides it and
		// shows the store name as the receive way.
		if (info.rtype == 1) {
			mReceiveWay.mDescView.setText("送货上门");
			mOrderInfoLayout.setVisibility(View.VISIBLE);
		} else {
			mOrderInfoLayout.setVisibility(View.GONE);
			mReceiveWay.mDescView.setText(info.store);
		}
		mPayWay.mDescView.setText(PayWayPage.getPayWayStr(mContext, info.ptype));
		mOrderTotalMoney.mDescView.setText(info.readableTrmb());

		// Hides the coin row when the formatted coin amount is "0.00" or "0"; any other text, such
		// as "1.50", is shown.
		if (info.readableTCoin().equals("0.00") || info.readableTCoin().equals("0")) {
			mOrderCoin.getRootView().setVisibility(View.GONE);
		} else {
			mOrderCoin.getRootView().setVisibility(View.VISIBLE);
			mOrderCoin.mDescView.setText(info.readableTCoin());
		}
		mOrderSendFee.mDescView.setText(info.readableSendFee());
		mOrderActualMoney.mDescView.setText(info.readableTpay());
		// The discount row appears only with a non-empty ctip, which becomes the title, while crmb
		// becomes the value.
		if (TextUtils.isEmpty(info.ctip)) {
			mOrderDiscount.getRootView().setVisibility(View.GONE);
		} else {
			mOrderDiscount.getRootView().setVisibility(View.VISIBLE);
			mOrderDiscount.mDescView.setText(info.crmb);
			mOrderDiscount.mTitleView.setText(info.ctip);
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
