/*
 * Lets the user enter a phone number and pick one of up to six top-up amounts, then asks the
 * server for a quote and hands the order to DeltaDetailActivity. onCreate prefills the phone
 * number from SPUtil and loads the amount list. setData binds each VoucherMoney to a button tag,
 * and onClick reads that tag back into mVoucherMoney. Submitting validates the input, calls
 * getDeltaString and starts the detail screen with request code 1. When that screen returns
 * RESULT_OK, this screen closes too.
 */
package com.dk.kiddie;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dk.bean.DAlipay;
import com.dk.bean.User;
import com.dk.bean.VoucherMoney;
import com.dk.bean.VoucherMoneyBase;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.util.Util;
import com.dk.view.TitleView;
import com.torsavio.util.MBaseActivity;
import com.torsavio.util.MUtil;

import java.util.ArrayList;

/**
 * Serves as its own click listener for every button and as the text watcher that toggles the clear
 * icon.
 */
public class DeltaActivity extends KBaseActivity implements View.OnClickListener,
		TextWatcher {
	@MBaseActivity.Iview(R.id.delta_title_view)
	private TitleView mTitleView;
	@MBaseActivity.Iview(R.id.delta_et_phone)
	private EditText et_phone;
	@MBaseActivity.Iview(R.id.delta_img_clear)
	private ImageView img_clear;
	@MBaseActivity.Iview(R.id.delta_btn_submit)
	private Button btn_submit;
	/**
	 * Filled by findId in a fixed order from one to six. Button i shows entry i of the loaded
	 * price list, so the list order decides which amount each button carries.
	 */
	private Button[] btn_prices;// 注意修改个数
	@MBaseActivity.Iview(R.id.delta_tv_price)
	private TextView tv_price;

	/**
	 * HTML template whose PRICE token is replaced in onClick with the formatted amount text.
	 */
	private String price = "<font color='#a8a8a8'>蜂潮价:</font><font color='#c7048c'>￥PRICE</font>";

	/**
	 * Parsed response of getVoucherList, assigned when its callback runs.
	 */
	VoucherMoneyBase base;
	/**
	 * Currently highlighted amount button, null until the first pick. It is kept so its style can
	 * be reset when another amount is chosen.
	 */
	private Button btn_money;
	/**
	 * Normal text colour state list, restored on an amount button when it loses the highlight.
	 */
	ColorStateList color;
	/**
	 * Selected amount. Submit refuses to send a request while it is null.
	 */
	private VoucherMoney mVoucherMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delta);
		mTitleView.hiddenLogin();
		mTitleView.hiddenMsg();
		mTitleView.hiddenBuyCart();
		color = getResources().getColorStateList(R.drawable.money_text_color);
		// The wait dialog stays up until the voucher list callback dismisses it.
		DialogUtil.getInstant(this).showWait();
		User user = ConnectionUtil.getInstant(this).getUser();
		// Prefills the number the detail screen last saved under VOUCHER_PHONE, or an empty string
		// if none was saved. The cursor is then moved to the end of the text.
		String phone = SPUtil.getInstant(this).get(
				DeltaDetailActivity.VOUCHER_PHONE, "").toString();
		et_phone.setText(phone);
		et_phone.setSelection(phone.length());
		ConnectionUtil.getInstant(this).getVoucherList(user.passport,
				new ConnectionUtil.OnDataLoadEndListener() {
					@Override
					public void OnLoadEnd(String result) {
						DialogUtil.getInstant(DeltaActivity.this).dismiss();
						base = new VoucherMoneyBase(result);
						// On failure every amount button is hidden, so nothing can be selected,
						// and the server tip is shown.
						if (base.isResultSuccess()) {
							setData();
						} else {
							hiddenButton();
							DialogUtil.getInstant(DeltaActivity.this).showMsg(
									base.getShowTip());
						}
					}
				});
	}

	private void setData() {
		ArrayList<VoucherMoney> mList = base.price;
		// Example: with 4 entries, buttons 0 to 3 get the fare text, this activity as click
		// listener and the VoucherMoney as tag. Buttons 4 and 5 become INVISIBLE, so they keep
		// their layout space.
		for (int i = 0; i < btn_prices.length; i++) {
			if (i >= mList.size()) {
				btn_prices[i].setVisibility(View.INVISIBLE);
			} else {
				VoucherMoney vm = mList.get(i);
				Button btn = btn_prices[i];
				btn.setText(vm.fare + "元");
				btn.setOnClickListener(this);
				btn.setTag(vm);
			}
		}
		// Requests the soft keyboard for the phone field 300 ms after the buttons are bound.
		et_phone.postDelayed(new Runnable() {
			@Override
			public void run() {
				MUtil.showInput(DeltaActivity.this, et_phone);
			}
		}, 300);
	}

	private void hiddenButton() {
		for (int i = 0; i < btn_prices.length; i++) {
			btn_prices[i].setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setListener() {
		mTitleView.setOnClickListener(this);
		img_clear.setOnClickListener(this);
		et_phone.addTextChangedListener(this);
		btn_submit.setOnClickListener(this);
	}

	@Override
	public void findId() {
		btn_prices = new Button[6];// 注意修改个数
		btn_prices[0] = (Button) findViewById(R.id.delta_btn_one);
		btn_prices[1] = (Button) findViewById(R.id.delta_btn_two);
		btn_prices[2] = (Button) findViewById(R.id.delta_btn_three);
		btn_prices[3] = (Button) findViewById(R.id.delta_btn_four);
		btn_prices[4] = (Button) findViewById(R.id.delta_btn_five);
		btn_prices[5] = (Button) findViewById(R.id.delta_btn_six);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_view_back:
			onBackPressed();
			break;
		case R.id.delta_img_clear:
			et_phone.setText("");
			break;
		case R.id.delta_btn_one:
		case R.id.delta_btn_two:
		case R.id.delta_btn_three:
		case R.id.delta_btn_four:
		case R.id.delta_btn_five:
		case R.id.delta_btn_six:
			// Restores the previous selection's style before the highlight moves to the tapped
			// button.
			if (btn_money != null) {
				btn_money.setTextColor(color);
				btn_money.setBackgroundResource(R.drawable.monery_bg);
			}
			btn_money = (Button) v;
			mVoucherMoney = (VoucherMoney) v.getTag();
			// Builds the rmb value via Util.getValue. A coin of 20 appends "+20" and the coin
			// label, while a coin of 0 or less appends nothing.
			String priceText = Util.getValue(mVoucherMoney.rmb)
					+ (mVoucherMoney.coin <= 0 ? ""
							: ("+" + mVoucherMoney.coin + "金币"));
			tv_price.setText(Html.fromHtml(price.replaceAll("PRICE", priceText)));
			btn_money.setTextColor(Color.WHITE);
			btn_money.setBackgroundResource(R.drawable.monery_bg_sel);
			break;
		case R.id.delta_btn_submit:
			// Checks run in order: empty number, then MUtil.isMobileNO, then amount selection.
			// Each failure shows a message and breaks without sending a request.
			final String phone = et_phone.getText().toString().trim();
			if (phone.equals("")) {
				DialogUtil.getInstant(this).showMsg("请输入要充值的手机号");
				break;
			}
			if (!MUtil.isMobileNO(phone)) {
				DialogUtil.getInstant(this).showMsg("手机号码不符合规则");
				break;
			}
			if (mVoucherMoney == null) {
				DialogUtil.getInstant(this).showMsg("请选择要充值的面额");
				break;
			}
			User user = ConnectionUtil.getInstant(this).getUser();
			DialogUtil.getInstant(this).showWait();
			// Quote request with pay type 0 and an empty voucher code. The extra keys put below
			// must match the ones DeltaDetailActivity reads, including their types: MONERY and
			// COIN as int, MONERY_Y as float, RMB as String.
			ConnectionUtil
					.getInstant(this)
					.getDeltaString(phone, mVoucherMoney.fare, 0, "",
							user.passport, new ConnectionUtil.OnDataLoadEndListener() {
								@Override
								public void OnLoadEnd(String result) {
									DialogUtil.getInstant(DeltaActivity.this)
											.dismissWait();
									DAlipay alipay = new DAlipay(result);
									if (alipay.isResultSuccess()) {
										Intent it = new Intent(
												DeltaActivity.this,
												DeltaDetailActivity.class);
										it.putExtra("PHONE", phone);
										it.putExtra("MONERY", mVoucherMoney.fare);
										it.putExtra("COIN", mVoucherMoney.coin);
										it.putExtra("MONERY_Y", alipay.price);
										it.putExtra("SHOW", alipay.showticket);
										it.putExtra("YYS", alipay.yys);
										it.putExtra("RMB", alipay.ticketrmb);
										startActivityForResult(it, 1);
									} else {
										DialogUtil.getInstant(DeltaActivity.this)
												.showMsg(
														alipay.getShowTip());
									}
								}
							});
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() == 0) {
			img_clear.setVisibility(View.INVISIBLE);
		} else {
			img_clear.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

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
	
	 @Override 
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // DeltaDetailActivity sets RESULT_OK when its pay-success dialog's OK button is pressed.
		 // This screen then goes back as well.
		 if(resultCode == RESULT_OK && requestCode == 1) {
			 onBackPressed();
		 }
	 }
}
