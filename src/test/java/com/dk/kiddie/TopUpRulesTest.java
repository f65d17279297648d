/*
 * Drives the top-up screens as a user would and checks the rules they keep: the order of the input
 * checks, the price for each amount, how a picked voucher changes the total and the order sent to
 * the server, the WeChat path with and without WeChat present, and how orders move between the
 * tabs of the order list. Each test starts from login() and uses the helpers of TopUpTest. Tests
 * that need vouchers or orders make them through the app's own requests before opening the screen
 * under test.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.bean.VoucherChild;
import com.dk.util.ConnectionUtil;
import com.dk.util.WXPay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.dk.kiddie.TopUpTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the top-up jobs: checks and their order, prices, vouchers, payment paths, order tabs. */
public class TopUpRulesTest extends AppTestBase {

	@Test
	public void phoneChecksInOrderAndPriceChoice() {
		DeltaActivity delta = topUp(login());
		View submit = delta.findViewById(R.id.delta_btn_submit);
		submit.performClick();
		// With both fields empty, the phone number is checked first.
		assertEquals("请输入要充值的手机号", toast());
		((TextView) delta.findViewById(R.id.delta_et_phone)).setText("12345678901");
		submit.performClick();
		assertEquals("手机号码不符合规则", toast()); // before the missing amount
		((TextView) delta.findViewById(R.id.delta_et_phone)).setText("13800138000");
		// Each failed check only shows a toast, so no screen is started, as the check after this
		// block confirms.
		submit.performClick();
		assertEquals("请选择要充值的面额", toast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		Button b100 = (Button) delta.findViewById(R.id.delta_btn_five);
		Button b10 = (Button) delta.findViewById(R.id.delta_btn_one);
		TextView price = (TextView) delta.findViewById(R.id.delta_tv_price);
		// Each amount button sets the price line and turns only its own text white. The later
		// click wins, so the quote below is for 10 yuan at 9.9.
		b100.performClick();
		assertEquals("蜂潮价:￥98+50金币", price.getText().toString());
		assertEquals(Color.WHITE, b100.getCurrentTextColor());
		b10.performClick();
		assertEquals("蜂潮价:￥9.9", price.getText().toString());
		assertEquals(Color.WHITE, b10.getCurrentTextColor());
		assertNotEquals(Color.WHITE, b100.getCurrentTextColor());
		submit.performClick();
		DeltaDetailActivity detail = startNext(DeltaDetailActivity.class);
		assertTrue(shown(detail).contains("充值金额:10元, 需支付:￥9.9,"));
	}

	@Test
	public void voucherPickedLowersTotalOrPaysWholePrice() throws Exception {
		MainActivity main = login();
		// Two 10-yuan vouchers are exchanged before the top-up screen opens, so the quote shows
		// their sum, 2 × 10 = 20 yuan.
		vouchers(2);
		DeltaActivity delta = topUp(main);
		DeltaDetailActivity detail = quote(delta, "13800138500", R.id.delta_btn_two);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.delta_detail_lay_voucher).getVisibility());
		assertTrue(shown(detail).contains("优惠券(20元)"));
		detail.findViewById(R.id.delta_detail_btn_djq).performClick();
		VoucherActivity pick = startNext(VoucherActivity.class);
		ListView lv = (ListView) pick.findViewById(R.id.voucher_lv_content);
		// Row 0 of the voucher list is a header, so row 1 is the first voucher and the wait needs
		// more than one child.
		waitUntil(() -> lv.getVisibility() == View.VISIBLE && lv.getChildCount() > 1);
		lv.getChildAt(1).findViewById(R.id.voucher_item_bg_lay).performClick();
		assertTrue(pick.isFinishing());
		// Kept so the second pick can be checked to be a different voucher.
		VoucherChild picked = (VoucherChild) shadowOf(pick).getResultIntent().getSerializableExtra("DATA");
		// The result has to be handed over here or the detail screen never learns the pick. The
		// total then becomes 19.8 − 10 = 9.8 for the 20-yuan top-up.
		returnResult(pick, detail);
		assertTrue(shown(detail), shown(detail).contains("10元话费券优惠券, 优惠券(20元), 实际支付:￥9.8"));

		detail.findViewById(R.id.delta_detail_btn_submit).performClick(); // unpaid: the order waits with 9.80 to pay
		// Alipay gives no paid result in this test, so only the result dialog is awaited and the
		// server's newest order still waits for 9.80.
		payDialog();
		JSONObject o = new JSONObject(call(l -> ConnectionUtil.getInstant(app()).getVoucherOrder(0, 10, passport(), 0, l)))
				.getJSONArray("order").getJSONObject(0);
		assertEquals("13800138500 9.80", o.getString("phone") + " " + o.getString("pay"));
		assertTrue(shown(detail).contains("优惠券(10元)")); // the picked one is spent

		// the other voucher covers a whole 10-yuan top-up: the server answers it paid, no payment runs
		detail.finish();
		// The top-up screen stays open under the finished detail screen, so a second quote can
		// start from it: 10 yuan at 9.9.
		DeltaDetailActivity detail2 = quote(delta, "13800138501", R.id.delta_btn_one);
		detail2.findViewById(R.id.delta_detail_btn_djq).performClick();
		VoucherActivity pick2 = startNext(VoucherActivity.class);
		ListView lv2 = (ListView) pick2.findViewById(R.id.voucher_lv_content);
		// Both voucher rows must be laid out: row 1 is the spent one and row 2 is the one still
		// free.
		waitUntil(() -> lv2.getVisibility() == View.VISIBLE && lv2.getChildCount() > 2);
		assertFalse(lv2.getChildAt(1).findViewById(R.id.voucher_item_bg_lay).isEnabled()); // the one spent
		lv2.getChildAt(1).findViewById(R.id.voucher_item_bg_lay).performClick();
		// A click on a disabled voucher neither picks it nor closes the list.
		assertFalse(pick2.isFinishing());
		lv2.getChildAt(2).findViewById(R.id.voucher_item_bg_lay).performClick();
		assertNotEquals(picked.tid, ((VoucherChild) shadowOf(pick2).getResultIntent().getSerializableExtra("DATA")).tid);
		returnResult(pick2, detail2);
		// Subtracting 10 from 9.9 would go below zero, but the total shows 0.0, and submitting
		// opens the success screen with no payment step.
		assertTrue(shown(detail2).contains("实际支付:￥0.0"));
		detail2.findViewById(R.id.delta_detail_btn_submit).performClick();
		startNext(PaySuccActivity.class);
	}

	@Test
	public void weChatNotInstalledThenPaid() {
		DeltaActivity delta = topUp(login());
		DeltaDetailActivity detail = quote(delta, "13000138600", R.id.delta_btn_one);
		// The expected operator follows the number's prefix: 130 gives China Unicom here, and 133
		// gives China Telecom below.
		assertTrue(shown(detail).contains("运营商:中国联通"));
		detail.findViewById(R.id.delta_detail_btn_wxzf).performClick();
		detail.findViewById(R.id.delta_detail_btn_submit).performClick();
		// With WeChat absent the app shows a toast and closes the detail screen but keeps the
		// top-up screen, so a new quote can follow.
		waitUntil(() -> "请先安装微信后再进行支付".equals(toast()));
		assertTrue(detail.isFinishing());
		assertFalse(delta.isFinishing());

		// From here WeChat counts as present, so the same steps reach the success screen.
		WXPay.setInstalledForTest(true, true);
		DeltaDetailActivity detail2 = quote(delta, "13300138601", R.id.delta_btn_one);
		assertTrue(shown(detail2).contains("运营商:中国电信"));
		detail2.findViewById(R.id.delta_detail_btn_wxzf).performClick();
		detail2.findViewById(R.id.delta_detail_btn_submit).performClick();
		startNext(PaySuccActivity.class);
	}

	@Test
	public void orderTabsByStatusAndCancelMovesOrder() throws Exception {
		MainActivity main = login();
		// Three 10-yuan Alipay orders are made; the middle one is paid in full by a voucher, and
		// the other two stay unpaid.
		order("13800138701", 10, 1, "");
		order("13800138702", 10, 1, vouchers(1)); // paid whole by the voucher
		order("13800138703", 10, 1, "");
		my(main).gotoChargeList();
		VoucherOrderActivity orders = startNext(VoucherOrderActivity.class);
		ViewPager vp = (ViewPager) orders.findViewById(R.id.voucher_order_vp_content);
		waitUntil(() -> shown(orders).contains("13800138703"));
		// The in-progress tab, page 1, lists the unpaid orders newest first.
		assertTrue(shown(page(vp, 1)).matches(".*13800138703.*待支付.*13800138701.*待支付.*"));
		orders.findViewById(R.id.voucher_order_tv_ok).performClick();
		// The paid tab's content is awaited after its tab is clicked, and the click also moves the
		// selection away from the in-progress tab.
		waitUntil(() -> shown(page(vp, 0)).contains("13800138702"));
		assertTrue(shown(page(vp, 0)).endsWith("充值成功]"));
		assertTrue(orders.findViewById(R.id.voucher_order_tv_ok).isSelected());
		assertFalse(orders.findViewById(R.id.voucher_order_tv_ing).isSelected());

		orders.findViewById(R.id.voucher_order_tv_ing).performClick();
		ListView lv = (ListView) page(vp, 1).findViewById(R.id.coin_history_list_lv_content);
		waitUntil(() -> lv.getChildCount() == 2);
		// Row 0 is the newest unpaid order, 13800138703, and cancelling it asks for confirmation
		// first.
		lv.getChildAt(0).findViewById(R.id.vocher_list_item_btn_cancel).performClick();
		View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("[确认取消该订单嘛？, 确定, 取消]", texts(dlg).toString());
		dlg.findViewById(R.id.dialog_del_btn_del).performClick();
		waitUntil(() -> "订单取消成功".equals(toast()));
		// The cancelled order leaves the in-progress list, which goes from 2 rows to 1.
		assertEquals(1, lv.getCount());
		assertFalse(shown(page(vp, 1)).contains("13800138703"));
		orders.findViewById(R.id.voucher_order_tv_cancel).performClick();
		// Page 2 may not exist until the cancel tab is picked, hence the null check before reading
		// it.
		waitUntil(() -> page(vp, 2) != null && shown(page(vp, 2)).contains("13800138703"));
		assertTrue(shown(page(vp, 2)).endsWith("已取消]"));
		// Leaving the order list reports RESULT_OK to the screen that opened it.
		orders.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(orders).getResultCode());
	}
}
