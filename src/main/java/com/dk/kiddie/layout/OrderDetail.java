/*
 * Shows one order's details and actions. A list carries a header that summarizes the order, one
 * row per gift and a footer with the order's QR code, above a bottom bar of cancel, pay and review
 * buttons. setOrderInfo must be called first: it draws the given order at once, then fetches a
 * fresh copy, and each later refresh runs through reloadOrderInfo into updateByOrderInfo. The
 * adapter, the click handlers and the payment path all read the shared mOrderInfo. Cancel, payment
 * and review results reach the page-end listener with result 1.
 */
package com.dk.kiddie.layout;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.BaseBean;
import com.dk.bean.GiftInfo;
import com.dk.bean.OrderInfo;
import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.ImgLoaderUtil;
import com.dk.util.Util;
import com.dk.util.WXPay;
import com.dk.util.WXShareManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends AbsTitlePage implements AdapterView.OnItemClickListener,
		AbsLayoutPage.OnPageEndListener, WXShareManager.OnWeiXinPayListener {

	private MyOrder mMyOrder;
	ListView mOrderDetailList;
	DetailAdapter mAdapter;
	OrderDetailHeader mOrderDetailHeader;
	OrderDetailFooter mOrderDetailFooter;
	View mCancelView;
	View mConfirmView;

	View mBottomLayout;
	View mBottomPayLayout;
	TextView mBottomMiddleBt;

	/**
	 * Current order, replaced on each successful reload; every view and action reads it.
	 */
	OrderInfo mOrderInfo;

	/**
	 * Button code of the order first passed to setOrderInfo. It is never updated, so every later
	 * reload whose button differs makes MyOrder reload its list.
	 */
	int srcButton;

	public OrderDetail(Context context) {
		super(R.layout.order_detail, context);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mTitle.mTitleText.setText(R.string.order_detail);
		mOrderDetailList = (ListView) findViewById(R.id.order_detail_listview);
		mConfirmView = findViewById(R.id.order_detail_confirm);
		mCancelView = findViewById(R.id.order_detail_cancel);
		mBottomLayout = findViewById(R.id.order_detail_bottom);
		mBottomPayLayout = findViewById(R.id.order_detail_bottom_pay_layout);
		mBottomMiddleBt = (TextView) findViewById(R.id.order_detail_bottom_bt);

		// Header and footer are attached once here; updateByOrderInfo later removes the footer or
		// adds it back, depending on the qrcode.
		mOrderDetailHeader = new OrderDetailHeader(mContext);
		mOrderDetailList
				.addHeaderView(mOrderDetailHeader.getRootView());
		mOrderDetailFooter = new OrderDetailFooter(mContext);
		mOrderDetailList
				.addFooterView(mOrderDetailFooter.getRootView());
		mOrderDetailFooter.getRootView().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mOrderInfo != null) {
							DialogUtil.getInstant(mContext)
									.showErweima(mOrderInfo.qrcode,
											mOrderInfo.qrcode, "",
											new DialogInterface.OnDismissListener() {

												@Override
												public void onDismiss(
														DialogInterface dialog) {
													// Closing the QR dialog refetches the order, so a
													// state change made while the code was shown appears
													// here.
													reloadOrderInfo(false);
												}
											});
						}
					}
				});
		mAdapter = new DetailAdapter(mContext);
		mConfirmView.setOnClickListener(this);
		mCancelView.setOnClickListener(this);
		mOrderDetailList.setOnItemClickListener(this);
		mBottomMiddleBt.setOnClickListener(this);
		mOrderDetailList.setAdapter(mAdapter);
	}

	/**
	 * Sets the bottom bar from mOrderInfo.button: 1 shows the middle button as review, 2 shows the
	 * pay layout with confirm, 4 the pay layout without confirm, and 3 or any other code hides the
	 * whole bar. INVISIBLE keeps a view's space, GONE removes it. Needs a non-null mOrderInfo,
	 * which is dereferenced before the null check below.
	 */
	void updateByOrderInfo() {
		mOrderDetailHeader.setByOrderInfo(mOrderInfo);
		mBottomLayout.setVisibility(View.VISIBLE);
		mBottomPayLayout.setVisibility(View.VISIBLE);
		mCancelView.setVisibility(View.GONE);
		switch (mOrderInfo.button) {
		case 1:// 去评价
			mBottomPayLayout.setVisibility(View.INVISIBLE);
			mBottomMiddleBt.setVisibility(View.VISIBLE);
			mBottomMiddleBt.setText("去评价");
			break;
		case 2:// 立即支付
			mBottomPayLayout.setVisibility(View.VISIBLE);
			mBottomMiddleBt.setVisibility(View.INVISIBLE);
			mConfirmView.setVisibility(View.VISIBLE);
			break;
		case 3:
			mBottomLayout.setVisibility(View.GONE);
			mConfirmView.setVisibility(View.INVISIBLE);
			mBottomMiddleBt.setVisibility(View.INVISIBLE);
			break;
		case 4:
			mBottomPayLayout.setVisibility(View.VISIBLE);
			mBottomMiddleBt.setVisibility(View.INVISIBLE);
			mConfirmView.setVisibility(View.INVISIBLE);
			break;
		default:
			mBottomLayout.setVisibility(View.GONE);
			mConfirmView.setVisibility(View.INVISIBLE);
			mBottomMiddleBt.setVisibility(View.INVISIBLE);
			break;
		}
		// Runs after the switch, so a cancellable order shows cancel and the bar even when its
		// code, for example 3, hid the bar.
		if (mOrderInfo.showCancel()) {
			mCancelView.setVisibility(View.VISIBLE);
			mBottomLayout.setVisibility(View.VISIBLE);
		}
		// Without a qrcode the footer is taken out of the list; a later order or reload with one
		// puts it back.
		if (mOrderInfo != null
				&& !TextUtils.isEmpty(mOrderInfo.qrcode)) {
			if (mOrderDetailList.getFooterViewsCount() == 0) {
				mOrderDetailList.addFooterView(mOrderDetailFooter.getRootView());
			}
			mOrderDetailFooter.setByOrderInfo(mOrderInfo);
		} else {
			mOrderDetailList
					.removeFooterView(mOrderDetailFooter.getRootView());
		}
		// Gift rows are rebuilt from the new mOrderInfo.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the detail for mOrderInfo.orderid with the user's passport, under a wait dialog that
	 * is dismissed when the response arrives. It needs both mOrderInfo and the user to be set.
	 */
	void reloadOrderInfo(boolean reload) {
		final User user = getUser();
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).orderdetail(user.passport,
				mOrderInfo.orderid, new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String data) {
						DialogUtil.getInstant(mContext).dismiss();
						BaseBean bean = new BaseBean(data);
						if (bean.isResultSuccess()) {

							try {
								JSONObject object = new JSONObject(data);
								// On a JSONException mOrderInfo keeps the previous order, so the
								// button check below then compares the old value.
								mOrderInfo = new OrderInfo(object.optString("detail"));
								updateByOrderInfo();
							} catch (JSONException e1) {
								e1.printStackTrace();
								Util.toastUser(mContext, "数据错误");
							}
							// Example: opened with button 2 and reloaded with 1, so the order list
							// behind this page is reloaded.
							if (mOrderInfo.button != srcButton) {
								mMyOrder.reloadOrderList(true, false);
							}
						} else {
							Util.toastUser(mContext, bean.getShowTip());
						}
					}
				});
	}

	/**
	 * info must be non-null. The starting button is captured before anything else, so the reload
	 * can tell whether the status changed; the cached order is drawn at once and then replaced by
	 * the server copy.
	 */
	public void setOrderInfo(OrderInfo info, MyOrder order) {
		mOrderInfo = info;
		srcButton = info.button;
		mMyOrder = order;
		updateByOrderInfo();
		reloadOrderInfo(false);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.order_detail_cancel:
			cancelOrder();
			break;
		case R.id.order_detail_confirm:
			payOrder();
			break;
		case R.id.order_detail_bottom_bt:
			bottomBtAction();
			break;
		}
	}

	/**
	 * Only code 1 has an action. It opens CommentPage with this page as its end listener under
	 * MyOrder.RequestComment, so onPageEnd sees the return.
	 */
	void bottomBtAction() {
		switch (mOrderInfo.button) {
		case 1:// 去评价
			CommentPage page = new CommentPage(mContext);
			page.setOrderInfo(mOrderInfo);
			page.setPageEndListener(this, MyOrder.RequestComment);
			pushView(page, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation; the dialog is dismissed before the cancel request is sent.
	 */
	void cancelOrder() {
		DialogUtil.getInstant(mContext).showConfirmDlg(
				"订单警告",
				"确认取消该订单嘛？",
				"确定",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogUtil.getInstant(mContext).dismiss();
						cancelOrderAction();
					}
				});
	}

	void cancelOrderAction() {
		final User user = getUser();
		ConnectionUtil.getInstant(mContext).cancelorder(user.passport,
				mOrderInfo.orderid, new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String data) {
						Single single = new Single(data);
						if (single.isResultSuccess()) {
							// On success the listener gets result 1, then the user's coin is set
							// from the response's tcoin, the activity result is set to OK and this
							// page is popped.
							if (mPageEndListener != null) {
								mPageEndListener
										.onPageEnd(mRequest, 1, null);
							}
							user.coin = single.tcoin;
							getActivity().setResult(Activity.RESULT_OK);
							Util.toastUser(mContext, "取消订单成功");
							popTopView(true);
						} else {
							Util.toastUser(mContext, single.getShowTip());
						}
					}
				});
	}

	void payOrder() {
		if (mOrderInfo.ptype == 1) {
			// pay type 1 is not paid from this page
		} else if (mOrderInfo.ptype == 2) {// 微信支付
			User user = getUser();
			// Without a payment signature or a user it shows an error; each dismiss first closes
			// any dialog already open.
			if (mOrderInfo.tensign == null || user == null) {
				DialogUtil.getInstant(mContext).dismiss();
				DialogUtil.getInstant(mContext).showMsg("参数异常");
				return;
			}

			WXPay wxPay = WXPay.getInstant(getActivity(), mOrderInfo.tensign.appid);
			if (!wxPay.checkInstall()) {
				DialogUtil.getInstant(getActivity()).dismiss();
				DialogUtil.getInstant(getActivity()).showMsg("请先安装微信后再进行支付");
				return;
			}
			if (!wxPay.checkPay()) {
				DialogUtil.getInstant(getActivity()).dismiss();
				DialogUtil.getInstant(getActivity()).showMsg("当前微信版本不支持支付功能");
				return;
			}
			// Registers this page for the pay result before payment starts, so onPayed receives
			// it.
			WXShareManager.getInstant(mContext, user.wxkey).setOnWeiXinPayListener(this);

			// Every signing field is passed straight from the server's tensign; none is computed
			// here.
			wxPay.pay(mOrderInfo.tensign.appid, mOrderInfo.tensign.partnerid, mOrderInfo.tensign.prepayid, mOrderInfo.tensign.pkg, mOrderInfo.tensign.noncestr, 
					mOrderInfo.tensign.timestamp, mOrderInfo.tensign.sign);

		}
	}

	void handleAlipayResult(OrderInfo info, String result) {
		Log.e("Order", "alipay return: " + result);
	}

	class DetailAdapter extends AbsAdapter {

		public DetailAdapter(Context context) {
			super(context, R.layout.order_detail_item);
		}

		/**
		 * Counts gift rows only, since the ListView counts the header and footer itself; no order
		 * or no gift list gives 0.
		 */
		@Override
		public int getCount() {
			if (mOrderInfo != null && mOrderInfo.gifts != null) {
				return mOrderInfo.gifts.size();
			} else {
				return 0;
			}
		}

		@Override
		public void setItemView(int position, View contentView) {
			ImageView iv = (ImageView) contentView
					.findViewById(R.id.order_detail_item_iv);
			TextView title = (TextView) contentView
					.findViewById(R.id.order_detail_item_title);
			TextView line1 = (TextView) contentView
					.findViewById(R.id.order_detail_item_1);
			TextView line2 = (TextView) contentView
					.findViewById(R.id.order_detail_item_2);
			TextView line3 = (TextView) contentView
					.findViewById(R.id.order_detail_item_3);
			View actView = contentView.findViewById(R.id.order_detail_item_bt);

			GiftInfo info = mOrderInfo.gifts.get(position);
			// Tags the row with its GiftInfo, so onItemClick can find the gift without mapping
			// list positions, which count the header first.
			contentView.setTag(R.string.about_us, info);
			if (info.showBack()) {
				actView.setVisibility(View.VISIBLE);
				// The return button carries its row position, which actAction reads back to find
				// the gift.
				actView.setTag(Integer.valueOf(position));
				actView.setOnClickListener(actAction);
			} else {
				actView.setVisibility(View.INVISIBLE);
			}
			title.setText(info.name);
			line1.setText(info.line1);
			line2.setText(info.line2);
			line3.setText(info.line3);
			//get image
			ImageLoader imageLoader = ImgLoaderUtil.getImageLoader(mContext);
			// Rows are recycled, so any load still pending for this ImageView is cancelled before
			// the new image is requested.
			imageLoader.cancelDisplayTask(iv);
			imageLoader.displayImage(info.pic, iv);
		}

		View.OnClickListener actAction = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = ((Integer) v.getTag()).intValue();
				GiftInfo info = mOrderInfo.gifts.get(position);
				// Shows the gift's return QR code; closing it refetches the order so the changed
				// gift state is drawn.
				DialogUtil.getInstant(mContext).showErweima(info.qrcode, info.qrcode,
						DialogUtil.joinErweimaActTip("退货"),
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								reloadOrderInfo(true);

							}
						});
			}
		};

	}

	/**
	 * Reads the gift from the row tag and opens its goods page at a URL built from the passport,
	 * gift id, jump id and count. Header and footer rows carry no tag, so info is null, the access
	 * throws, and the empty catch leaves the click without effect.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			GiftInfo info = (GiftInfo) view.getTag(R.string.about_us);
			User user = getUser();
			String url = ConnectionUtil.htmlRmbDetailUrl(getActivity(), user.passport, info.giftid, info.jumpid, info.num);
			GoodsDetailpage page = new GoodsDetailpage(mContext);
			page.loadUrl(url);
			pushView(page, true);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPageEnd(int request, int result, Object attach) {
		// A return from CommentPage refetches the order, whose button code changes once it is
		// reviewed, and tells this page's own listener with result 1.
		if (request == MyOrder.RequestComment) {// 评价返回
			reloadOrderInfo(false);
			if (mPageEndListener != null) {
				mPageEndListener.onPageEnd(mRequest, 1, null);
			}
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

	/**
	 * On success the listener gets result 1 and the page closes; on failure only a message shows
	 * and the page stays open for another try.
	 */
	@Override
	public void onPayed(boolean success) {
		DialogUtil.getInstant(mContext).dismiss();
		if (success) {
			DialogUtil.getInstant(mContext).showMsg("支付成功");
			if (mPageEndListener != null) {
				mPageEndListener.onPageEnd(mRequest, 1, null);
			}
			popTopView(true);
		} else {
			DialogUtil.getInstant(mContext).showMsg("支付失败");
		}
	}
}
