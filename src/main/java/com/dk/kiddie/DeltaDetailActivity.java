/*
 * Shows the top-up order passed in by DeltaActivity and lets the user choose a payment method and,
 * optionally, a voucher before paying. onCreate reads the intent extras, saves the phone number
 * for next time and renders the operator, amount and total. A voucher picked in VoucherActivity
 * (request code 2) arrives through onActivityResult into child. Submit calls getDeltaString with
 * the pay type and voucher code. If the server reports the order already paid, payOk runs at once;
 * otherwise pay starts WXPay or AliPayUtil, whose callbacks onPayed and onResult lead to payOk or
 * payFail. The flags onBack and onResult decide whether closing a dialog or restarting the screen
 * leaves it or clears the voucher.
 */
package com.dk.kiddie;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dk.bean.DAlipay;
import com.dk.bean.User;
import com.dk.bean.VoucherChild;
import com.dk.js.JsInterface;
import com.dk.util.AliPayUtil;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.util.Util;
import com.dk.util.WXPay;
import com.dk.util.WXShareManager;
import com.dk.view.TitleView;
import com.torsavio.util.MBaseActivity;

import java.math.BigDecimal;

public class DeltaDetailActivity extends KBaseActivity implements
		View.OnClickListener, WXShareManager.OnWeiXinPayListener, AliPayUtil.OnAliPayListener {
	@MBaseActivity.Iview(R.id.delta_detail_title_view)
	private TitleView mTitleView;
	
	@MBaseActivity.Iview(R.id.delta_order_tv_location)
	private TextView tv_location;
	
	/**
	 * Despite its id this is a TextView. It shows the amount over an operator-specific background.
	 */
	@MBaseActivity.Iview(R.id.delta_order_img_icon)
	private TextView tv_monry;
	
	@MBaseActivity.Iview(R.id.delta_order_tv_phone)
	private TextView tv_phone;
	@MBaseActivity.Iview(R.id.delta_order_tv_w_money)
	private TextView tv_monery;
	@MBaseActivity.Iview(R.id.delta_detail_img_zfb)
	private ImageView img_zfb;
	@MBaseActivity.Iview(R.id.delta_detail_img_wxzf)
	private ImageView img_wxzf;
	@MBaseActivity.Iview(R.id.delta_detail_btn_zfb)
	private Button btn_zfb;
	@MBaseActivity.Iview(R.id.delta_detail_btn_wxzf)
	private Button btn_wxzf;
	@MBaseActivity.Iview(R.id.delta_detail_btn_djq)
	private Button btn_voucher;
	@MBaseActivity.Iview(R.id.delta_detail_lay_voucher)
	private LinearLayout lay_voucher;
	@MBaseActivity.Iview(R.id.delta_detail_btn_submit)
	private Button btn_submit;
	@MBaseActivity.Iview(R.id.delta_detail_tv_all_price)
	private TextView tv_all;
	@MBaseActivity.Iview(R.id.delta_detail_tv_all_price_with_voucher)
	private TextView tv_price_voucher;
	/**
	 * SharedPreferences key written here and read by DeltaActivity to prefill the phone field.
	 */
	public static final String VOUCHER_PHONE = "VOURCHER_PHONE";
	private String phone;
	/**
	 * Face amount from MONERY. It is sent again to getDeltaString on submit.
	 */
	private int price;
	/**
	 * Latest getDeltaString response. pay, payOk and clearVoucher read it, and its ptype is
	 * overwritten locally before pay runs.
	 */
	private DAlipay aliPay;
	/**
	 * Currently selected payment indicator, switched by setSelected.
	 */
	private ImageView img_pay;
	/**
	 * Voucher total as a string from the RMB extra. It is parsed as a float and reduced in
	 * clearVoucher after a successful response that used a voucher.
	 */
	private String sum_voucher = "";
	/**
	 * When true, dismissing the pay-success or pay-failure dialog leaves the screen. Retry sets it
	 * false, and clearVoucher resets it to true.
	 */
	private boolean onBack = true;
	/**
	 * Voucher chosen in VoucherActivity, or null when none is chosen.
	 */
	VoucherChild child;
	@MBaseActivity.Iview(R.id.delta_detail_tv_voucher_sum)
	private TextView tv_sum;

	/**
	 * Amount to pay from MONERY_Y. It is used for the total and for the net price after a voucher.
	 */
	float money;
	int coin;
	/**
	 * A value of 1 shows the voucher row; any other value hides it.
	 */
	private int showTicket;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delta_detail);
		mTitleView.hiddenLogin();
		mTitleView.hiddenBuyCart();
		mTitleView.hiddenMsg();
		mTitleView.setOnClickListener(this);
		mTitleView.setTitleText("充值支付");
		phone = getIntent().getStringExtra("PHONE");
		// Saves the number so the next DeltaActivity launch starts prefilled.
		SPUtil.getInstant(this).save(VOUCHER_PHONE, phone);
		price = getIntent().getIntExtra("MONERY", 0);
		coin = getIntent().getIntExtra("COIN", 0);
		sum_voucher = getIntent().getStringExtra("RMB");
		showTicket = getIntent().getIntExtra("SHOW", 0);
		money = getIntent().getFloatExtra("MONERY_Y", 0);
		tv_phone.setText(Html
				.fromHtml("<font color='#b0b0b0'>手机号码:</font><font color='#797979'>"
						+ phone + "</font>"));
		tv_monery.setText(Html
				.fromHtml("<font color='#b0b0b0'>充值金额:</font><font color='#797979'>"
						+ price + "元</font>"));

		// Only the exact string "0" shows the label alone. For example, "12.5" rounds half-up to
		// two places and appends the value from Util.getValue in brackets.
		BigDecimal db = new BigDecimal(Float.parseFloat(sum_voucher));
		String sum = "优惠券"
				+ (sum_voucher.equals("0") ? "" : ("("
						+ Util.getValue(db.setScale(2, BigDecimal.ROUND_HALF_UP)
								.floatValue()) + "元)"));
		tv_sum.setText(sum);
		String yys = getIntent().getStringExtra("YYS");
		// The yys codes 1, 2 and 3 pick the operator label, background and text colour. Any other
		// value leaves tv_location and tv_monry's styling untouched.
		if(yys.equals("1")) {
			tv_location.setText(Html
					.fromHtml("<font color='#b0b0b0'>运营商:</font><font color='#797979'>中国移动</font>"));
			tv_monry.setBackgroundResource(R.drawable.yidong);
			tv_monry.setTextColor(0xFF0064B0);
		}
		else if(yys.equals("2")) {
			tv_location.setText(Html
					.fromHtml("<font color='#b0b0b0'>运营商:</font><font color='#797979'>中国联通</font>"));
			tv_monry.setTextColor(0xFFE40407);
			tv_monry.setBackgroundResource(R.drawable.liantong);
		}
		else  if(yys.equals("3")) {
			tv_monry.setBackgroundResource(R.drawable.dianxin);
			tv_location.setText(Html
					.fromHtml("<font color='#b0b0b0'>运营商:</font><font color='#797979'>中国电信</font>"));
			tv_monry.setTextColor(0xFF0064B0);
		}
		tv_monry.setText(""+price);
		img_zfb.setTag(true);
		// Example: money 29.8 and coin 10 give the Util.getValue(29.8) amount followed by "+10"
		// and the coin label, all inside the red span. A coin of 0 adds nothing.
		String ss = "<font color='#797979'>需支付:</font><font color='#c52020'>￥"
				+ Util.getValue(money);
				
		ss = coin > 0 ? (ss+"+"+coin+"金币") : ss; 
		ss+="</font>";
		tv_all.setText(Html
				.fromHtml(ss));
		if (showTicket == 1) {
			lay_voucher.setVisibility(View.VISIBLE);
		} else {
			lay_voucher.setVisibility(View.GONE);
		}
		// The img_zfb method is preselected, so submit never sees both methods unselected unless
		// selection state changes elsewhere.
		setSelected(img_zfb);
	}

	@Override
	public void setListener() {
		btn_zfb.setOnClickListener(this);
		btn_wxzf.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		btn_voucher.setOnClickListener(this);
	}

	@Override
	public void findId() {

	}

	/**
	 * Works like a radio group: it clears the previous indicator's selected flag and image, then
	 * marks img. Submit reads isSelected on both indicators, so this state decides the pay type.
	 */
	private void setSelected(ImageView img) {
		if (img_pay != null) {
			img_pay.setSelected(false);
			img_pay.setImageResource(R.drawable.chose_n);
		}
		img_pay = img;
		img_pay.setSelected(true);
		img_pay.setImageResource(R.drawable.chose_s);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_view_back:
			onBackPressed();
			break;
		case R.id.delta_detail_btn_zfb:
			setSelected(img_zfb);
			break;
		case R.id.delta_detail_btn_wxzf:
			setSelected(img_wxzf);
			break;
		case R.id.delta_detail_btn_djq:
			Intent it = new Intent(DeltaDetailActivity.this,
					VoucherActivity.class);
			it.putExtra("CLICK", true);
			// Request code 2 is the only one onActivityResult handles.
			startActivityForResult(it, 2);
			break;
		case R.id.delta_detail_btn_submit:
			final boolean isAli = img_zfb.isSelected();
			boolean isWX = img_wxzf.isSelected();
			if (!isAli && !isWX) {
				DialogUtil.getInstant(this).showMsg("请选择支付方式");
				break;
			}
			final User user = getLoginUser();
			DialogUtil.getInstant(this).showWait();
			// The voucher's tid, or an empty code when no voucher is chosen.
			String codeString = "";
			if (child != null) {
				codeString = child.tid;
			}
			// Pay type 1 for img_zfb and 3 for img_wxzf. pay branches on ptype 3.
			int payType = 1;
			if (!isAli) {
				payType = 3;
			}
			final int payType2 = payType;
			ConnectionUtil.getInstant(this).getDeltaString(phone, price,
					payType, codeString, user.passport,
					new ConnectionUtil.OnDataLoadEndListener() {

						@Override
						public void OnLoadEnd(String result) {
							aliPay = new DAlipay(result);
							// A payed value of "1" means the server needs no external payment, so
							// payOk runs directly. ptype is copied in from the local choice so pay
							// takes the matching branch.
							if (aliPay.payed != null && aliPay.payed.equals("1")) {
								payOk();
							} else {
								aliPay.ptype = payType2;
								pay(user.wxkey);
							}
						}
					});
			break;
		}
	}

	private User getLoginUser() {
		return ConnectionUtil.getInstant(this).getUser();
	}

	/**
	 * With ptype 3 it checks tensign, WX install and pay support, then registers this activity as
	 * the pay listener and calls wxPay.pay with the tensign fields. Otherwise it passes alisign to
	 * AliPayUtil if the response succeeded. Every failure path dismisses the wait dialog, and the
	 * WX failures also go back. payFail's retry calls this again with the same aliPay response and
	 * sends no new request.
	 */
	private void pay(String wxkey) {
		if (aliPay == null) {
			DialogUtil.getInstant(this).dismiss();
		} else {
			if (aliPay.ptype == 3) {
				if (aliPay.tensign == null) {
					DialogUtil.getInstant(this).dismiss();
					DialogUtil.getInstant(this).showMsg("参数异常");
					onBackPressed();
					return;
				}
				WXPay wxPay = WXPay.getInstant(this, aliPay.tensign.appid);
				if (!wxPay.checkInstall()) {
					DialogUtil.getInstant(this).dismiss();
					DialogUtil.getInstant(this).showMsg("请先安装微信后再进行支付");
					onBackPressed();
				} else if (!wxPay.checkPay()) {
					DialogUtil.getInstant(this).dismiss();
					DialogUtil.getInstant(this).showMsg("当前微信版本不支持支付功能");
					onBackPressed();
				}
				else {
					WXShareManager.getInstant(this, wxkey)
							.setOnWeiXinPayListener(this);
					wxPay.pay(aliPay.tensign.appid, aliPay.tensign.partnerid,
							aliPay.tensign.prepayid, aliPay.tensign.pkg,
							aliPay.tensign.noncestr, aliPay.tensign.timestamp,
							aliPay.tensign.sign);
				}
			} else {
				if (aliPay.isResultSuccess()) {
					AliPayUtil.getInstant(this).pay(aliPay.alisign, this);
				} else {
					DialogUtil.getInstant(this).dismiss();
					DialogUtil.getInstant(this).showMsg(aliPay.getShowTip());
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		// Unless a voucher result has just arrived, a restart clears the voucher and the wait
		// dialog. The onResult flag skips this once and is reset each time.
		if (!onResult) {
			clearVoucher();
			DialogUtil.getInstant(this).dismiss();
		}
		onResult = false;
		super.onRestart();
	}

	/**
	 * Clears the voucher first. With no shareurl it shows the success dialog, whose OK button sets
	 * RESULT_OK, and the dialog's dismissal goes back while onBack is true. With a shareurl it
	 * opens PaySuccActivity and finishes.
	 */
	private void payOk() {
		DialogUtil.getInstant(this).dismiss();
		clearVoucher();
		if (aliPay.shareurl == null || aliPay.shareurl.equals("")) {
			try {
				DialogUtil.getInstant(this).showPaySucc(
						new View.OnClickListener() {
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.dialog_pay_btn_ok:
									setResult(RESULT_OK);
									break;
								}
								DialogUtil.getInstant(
										DeltaDetailActivity.this).dismiss();
							}
						}, onDismissListener);
			} catch (Exception e) {
			}
		} else {
			Intent it = new Intent(this, PaySuccActivity.class);
			it.putExtra("URL", aliPay.shareurl);
			it.putExtra("DATE", aliPay.sharedate);
			startActivity(it);
			finish();
		}
	}

	private void payFail() {
		DialogUtil.getInstant(this).dismiss();
		clearVoucher();
		DialogUtil.getInstant(this).showPayFail(new View.OnClickListener() {
			public void onClick(View v) {
				DialogUtil.getInstant(DeltaDetailActivity.this).dismiss();
				switch (v.getId()) {
				// Setting onBack false keeps the screen open after the dialog closes, and pay is
				// retried with the existing aliPay.
				case R.id.dialog_pay_btn_ok://重新支付
					onBack = false;
					User user = getLoginUser();
					if (user != null) {
						DialogUtil.getInstant(DeltaDetailActivity.this)
								.showWait();
						pay(user.wxkey);
					}
					break;
				}
			}
		}, onDismissListener);
	}

	/**
	 * Calls KBaseActivity's onBackPressed, and only when onBack is true.
	 */
	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(android.content.DialogInterface dialog) {
			if (onBack) {
				DeltaDetailActivity.super.onBackPressed();
			}
		};
	};

	/**
	 * After a successful response that used a voucher, the voucher's money is subtracted from
	 * sum_voucher. For example, 15 minus 5 gives 10, shown as "(10)"; 5 minus 5 gives the label
	 * alone. In every case it resets child, onBack, the button text and the net price.
	 */
	public void clearVoucher() {
		if (aliPay != null && aliPay.isResultSuccess()) {
			if (child != null) {
				float s = Float.parseFloat(sum_voucher) - child.money;
				sum_voucher = s + "";

				BigDecimal db = new BigDecimal(s);
				String sum = "优惠券"
						+ (s <= 0 ? "" : ("("
								+ Util.getValue(db.setScale(2,
										BigDecimal.ROUND_HALF_UP).floatValue())
								+ "元)"));
				tv_sum.setText(sum);
			}
		}
		child = null;
		onBack = true;
		btn_voucher.setText("选择优惠券");
		tv_price_voucher.setText("");
	}

	/**
	 * Set when a voucher result arrives, so the next onRestart keeps that voucher.
	 */
	private boolean onResult = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 2) {
			onResult = true;
			child = (VoucherChild) data.getSerializableExtra("DATA");
			btn_voucher.setText(child.name + "优惠券");
			// Net price is money minus the voucher value, floored at 0. For example, 29.8 minus 5
			// shows 24.8 after rounding half-up to two places, and a voucher of 50 shows 0.
			float tm = money - child.money;
			if (tm < 0) {
				tm = 0;
			}

			Spanned text = Html
					.fromHtml(("<font color='#797979'>实际支付:</font><font color='#c52020'>￥"
							+ new BigDecimal(tm).setScale(2,
									BigDecimal.ROUND_HALF_UP).doubleValue()
							+ "</font>"));
			tv_price_voucher.setText(text);
		}
	}

	@Override
	public void onPayed(boolean success) {
		if (success) {
			payOk();
		} else {
			payFail();
		}
	}

	@Override
	public void onResult(int result) {
		// Any other code is ignored, which leaves the wait dialog showing.
		switch (result) {
		case 0:// 支付成功
			payOk();
			break;
		case 1:// 支付失败
			payFail();
			break;
		case 2:// 确认中
			DialogUtil.getInstant(this).dismiss();
			DialogUtil.getInstant(this).showMsg("付款确认中,请稍后");
			onBackPressed();
			break;
		}
	}

	/**
	 * The web view hooks required by KBaseActivity are left empty, and getWebView returns null.
	 */
	@Override
	public void notifyWebViewResumed() {
	}

	@Override
	public WebView getWebView() {
		return null;
	}

	@Override
	public JsInterface getJSInterface() {
		return null;
	}
}
