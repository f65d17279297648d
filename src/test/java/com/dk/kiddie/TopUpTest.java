package com.dk.kiddie;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.js.MyPageJsInterface;
import com.dk.kiddie.layout.HomePage;
import com.dk.util.AliPayUtil;
import com.dk.util.ConnectionUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.Consumer;

import server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Phone top-up and vouchers (J42-J46), each run as a user runs it against the server replacement. */
public class TopUpTest extends AppTestBase {

	/** A temporary user from the quick registration at start, on the main screen. */
	static MainActivity login() {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		return startNext(MainActivity.class);
	}

	/** Home H5 DkJs.phonePay(): the top-up screen with its price buttons loaded. */
	static DeltaActivity topUp(MainActivity main) {
		((HomePage.HomeJsInterface) shadowOf(main.getWebView()).getJavascriptInterface("DkJs")).phonePay();
		final DeltaActivity delta = startNext(DeltaActivity.class);
		waitUntil(() -> ((Button) delta.findViewById(R.id.delta_btn_one)).getText().length() > 0);
		return delta;
	}

	/** Number, amount button, submit: the quote opens the payment screen. */
	static DeltaDetailActivity quote(DeltaActivity delta, String phone, int button) {
		((EditText) delta.findViewById(R.id.delta_et_phone)).setText(phone);
		delta.findViewById(button).performClick();
		delta.findViewById(R.id.delta_btn_submit).performClick();
		return startNext(DeltaDetailActivity.class);
	}

	/** The "my" tab's H5 bridge. */
	static MyPageJsInterface my(MainActivity main) {
		main.findViewById(R.id.bottom_view_lay_my).performClick();
		idle();
		return (MyPageJsInterface) shadowOf(main.getWebView()).getJavascriptInterface("DkJs");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_view_tv_msg)).getText().toString();
	}

	static String shown(View v) {
		return texts(v).toString().replace("\n", " ");
	}

	static String shown(Activity a) {
		return shown(a.getWindow().getDecorView());
	}

	/** The pay result dialog once it shows ("支付成功" or "支付失败"). */
	static View payDialog() {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dlg_pay_title) != null);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Hands a finished activity's result to the one that started it, as Android would. */
	static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static String call(Consumer<ConnectionUtil.OnDataLoadEndListener> request) {
		final String[] r = new String[1];
		request.accept(x -> r[0] = x);
		waitUntil(() -> r[0] != null);
		return r[0];
	}

	static String passport() {
		return ConnectionUtil.getInstant(app()).getUser().passport;
	}

	/** A top-up order made with the app's own request (ptype 1 Alipay, 3 WeChat; tid "" for none). */
	static JSONObject order(String phone, int fare, int ptype, String tid) throws Exception {
		return new JSONObject(call(l -> ConnectionUtil.getInstant(app()).getDeltaString(phone, fare, ptype, tid, passport(), l)));
	}

	/**
	 * n vouchers worth 10 yuan (catalogue item 3001) by the app's exchange request, after the server gives the
	 * account the registration and coins an exchange needs; returns the last voucher's tid.
	 */
	static String vouchers(int n) throws Exception {
		return vouchers("3001", n);
	}

	static String vouchers(String item, int n) throws Exception {
		Method find = StubServer.class.getDeclaredMethod("find", String.class);
		find.setAccessible(true);
		Object a = find.invoke(server, passport());
		Field f = a.getClass().getDeclaredField("utype");
		f.setAccessible(true);
		f.set(a, 1);
		f = a.getClass().getDeclaredField("coin");
		f.setAccessible(true);
		f.set(a, (Integer) f.get(a) + 500 * n);
		return new JSONObject(call(l -> ConnectionUtil.getInstant(app()).exchangeGift(passport(), item + ":" + n, l))).getString("tid");
	}

	/** The view of pager page i (the pager keeps its children in the order it made them). */
	static View page(ViewPager vp, int i) throws Exception {
		Field f = ViewPager.LayoutParams.class.getDeclaredField("position");
		f.setAccessible(true);
		for (int c = 0; c < vp.getChildCount(); c++) {
			if (f.getInt(vp.getChildAt(c).getLayoutParams()) == i) {
				return vp.getChildAt(c);
			}
		}
		return null;
	}

	/** Scrolls a list to its last row and stops there, as a user does to load the next page. */
	static void scrollToEnd(ListView lv, AbsListView.OnScrollListener l) {
		lv.setSelection(lv.getCount() - 1);
		waitUntil(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void j42TopUpPaidAfterRetryAndJ46PaySuccessShare() {
		DeltaActivity delta = topUp(login());
		assertTrue(shown(delta).contains("10元, 20元, 30元, 50元, 100元, 200元"));
		DeltaDetailActivity detail = quote(delta, "13800138000", R.id.delta_btn_two);
		assertTrue(shown(detail), shown(detail).contains("手机号码:13800138000, 运营商:中国移动, 充值金额:20元, 需支付:￥19.8"));
		assertEquals(View.GONE, detail.findViewById(R.id.delta_detail_lay_voucher).getVisibility());

		detail.findViewById(R.id.delta_detail_btn_submit).performClick(); // Alipay, the stand-in answers unpaid
		assertEquals("[支付失败, 检测到支付未成功,继续支付?, 关闭, 去支付]", texts(payDialog()).toString());
		AliPayUtil.setResultForTest(0);
		payDialog().findViewById(R.id.dialog_pay_btn_ok).performClick(); // retry
		PaySuccActivity succ = startNext(PaySuccActivity.class); // the order's share page
		assertTrue(detail.isFinishing());
		returnResult(detail, delta);
		assertFalse(delta.isFinishing());
		assertTrue(succ.getIntent().getStringExtra("URL").startsWith("http://localhost:18088/sell/down.php?code="));
		assertTrue(shown(succ), shown(succ).matches(".*快去和好友一起拿现金红包!活动时间：\\d{4}-\\d\\d-\\d\\d至.*"));
		succ.findViewById(R.id.paysucc_share_weixin_friend).performClick();
		assertEquals("请先安装微信后再进行分享", toast());
		ShadowToast.reset();
		succ.findViewById(R.id.paysucc_share_weixin_group).performClick();
		assertEquals("请先安装微信后再进行分享", toast());
	}

	@Test
	public void j43OrdersPagedAndPaidAgain() throws Exception {
		MainActivity main = login();
		for (int i = 0; i < 11; i++) {
			order("138001382" + (i < 10 ? "0" : "") + i, 10, 1, "");
		}
		order("13000138299", 20, 3, "");
		my(main).gotoChargeList();
		VoucherOrderActivity orders = startNext(VoucherOrderActivity.class);
		ViewPager vp = (ViewPager) orders.findViewById(R.id.voucher_order_vp_content);
		waitUntil(() -> shown(orders).contains("13000138299"));
		assertEquals(1, vp.getCurrentItem());
		assertTrue(orders.findViewById(R.id.voucher_order_tv_ing).isSelected());
		assertTrue(shown(page(vp, 1)).startsWith("[20, 充值号码:13000138299 订单金额:19.80 支付类型:微信支付"));
		ListView lv = (ListView) page(vp, 1).findViewById(R.id.coin_history_list_lv_content);
		assertEquals(10, lv.getCount());
		scrollToEnd(lv, orders);
		waitUntil(() -> lv.getCount() == 12);

		lv.setSelection(0);
		waitUntil(() -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 1);
		AliPayUtil.setResultForTest(0);
		lv.getChildAt(1).findViewById(R.id.vocher_list_item_btn_submit).performClick(); // Alipay order 13800138210
		waitUntil(() -> "支付成功".equals(toast()));
		assertEquals(11, lv.getCount());
		assertFalse(shown(page(vp, 1)).contains("13800138210"));
	}

	@Test
	public void j44VoucherListAndJ45Instructions() throws Exception {
		MainActivity main = login();
		String last = vouchers(11);
		order("13800138300", 10, 1, last); // the newest voucher pays a whole 10-yuan top-up
		my(main).gotoDiscountList();
		VoucherActivity list = startNext(VoucherActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.voucher_lv_content);
		waitUntil(() -> lv.getVisibility() == View.VISIBLE && lv.getCount() > 1);
		assertEquals(11, lv.getCount()); // the header and the first 10
		scrollToEnd(lv, list);
		waitUntil(() -> lv.getCount() == 12);
		lv.setSelection(0);
		waitUntil(() -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 2);
		View used = lv.getChildAt(1).findViewById(R.id.voucher_item_bg_lay);
		assertFalse(used.isEnabled());
		assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.voucher_item_tv_was).getVisibility());
		assertTrue(lv.getChildAt(2).findViewById(R.id.voucher_item_bg_lay).isEnabled());
		assertTrue(shown(lv.getChildAt(2)).contains("10元话费券, 面值10.00元, 话费充值时抵用"));
		lv.getChildAt(2).findViewById(R.id.voucher_item_bg_lay).performClick(); // browse mode: no pick
		assertFalse(list.isFinishing());

		list.findViewById(R.id.voucher_title_btn_view_use).performClick();
		VoucherUseActivity use = startNext(VoucherUseActivity.class);
		assertTrue(shown(use).contains("优惠券使用"));
		use.findViewById(R.id.title_view_back).performClick();
		assertTrue(use.isFinishing());
	}
}
