/*
 * Checks the cart, checkout, order-list and payment rules through the native pages and the H5
 * pages, using the helpers shared through the static import from CartOrderTest. A test typically
 * registers a user, fills the cart through requests, checks out, then follows the order list while
 * reading page texts, toasts and dialogs; request results are also checked against the server's
 * replies. Payment outcomes come from the test switches on AliPayUtil and WXPay, so each payment
 * test sets these before a retry.
 */
package com.dk.kiddie;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.util.AliPayUtil;
import com.dk.util.ConnectionUtil;
import com.dk.util.WXPay;
import com.peldenix.pages.AbsLayoutPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.dk.kiddie.CartOrderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of cart, checkout, orders and payment (issue 5): shipping fee, coins, temporary user,
 * comment length, the order row buttons, unpaid and paid payments.
 */
public class CartOrderRulesTest extends AppTestBase {

	static String text(AbsLayoutPage p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	/** The row's action button in the native order list. */
	static TextView action(ListView l, int pos) {
		// Each order row has one action button, whose text and click depend on the order's state.
		return (TextView) rowView(l, pos).findViewById(R.id.my_order_item_action);
	}

	/** Home delivery costs 5 below the user's dfree (99), nothing from it on or for pickup; the server charges the same. */
	@Test
	public void shippingFee() {
		MainActivity m = main();
		register(m);
		addToCart(m, "1003", 6);
		PageActivity pa = checkout(m);
		AbsLayoutPage order = top(pa);
		homeDelivery(pa, "赵七");
		// Six of goods 1003 cost 90.00, below the free-shipping limit of 99, so home delivery adds
		// 5 for a total of 95.00.
		assertEquals("¥5.0", text(order, R.id.order_new_tv_freight));
		assertTrue(seen(pa).contains("总计: ¥95.00"));
		storePickup(pa, 0, "人民路门店");
		assertEquals("¥0", text(order, R.id.order_new_tv_freight));
		// Switching back to home delivery shows a notice that must be acknowledged before the
		// order can be confirmed.
		click(order, R.id.order_new_header_receive_home);
		dialogClick(R.id.dialog_order_know);
		click(order, R.id.order_new_header_home);
		click(order, R.id.order_new_confirm);
		tapRow(list(see(pa, "确认收货"), R.id.my_order_listview), 0);
		see(pa, "订单详情");
		// The order detail is filled asynchronously; it shows the delivery mode, the recipient,
		// the fee of 5.00 and the goods total of 90.00.
		waitUntil(() -> seen(pa).containsAll(List.of("送货上门", "赵七", "运费", "5.00", "90.00")));
		pa.finish();

		// Seven of goods 1003 cost 105.00, which reaches the limit, so the fee is 0; the address
		// "赵七" from the first order is offered again.
		addToCart(m, "1003", 7);
		PageActivity pa2 = checkout(m);
		click(top(pa2), R.id.order_new_header_receive_home);
		dialogClick(R.id.dialog_order_know);
		see(pa2, "赵七");
		assertEquals("¥0", text(top(pa2), R.id.order_new_tv_freight));
		assertTrue(seen(pa2).contains("总计: ¥105.00"));
	}

	/** Without a user the H5 cart closes, a temporary user is sent to login, the empty native cart closes; coins short of the goods' coins stop the checkout, on the phone and on the server. */
	@Test
	public void checkoutRefusals() {
		// Before any user exists, the H5 cart finishes at once.
		assertTrue(org.robolectric.Robolectric.buildActivity(BuyCartActivity.class).setup().get().isFinishing());
		MainActivity m = main();
		page(m.getWebView(), "gotoCart");
		BuyCartActivity b = startNext(BuyCartActivity.class);
		b.findViewById(R.id.buycart_go_pay).performClick();
		// After start() the user is only temporary, so paying sends the user to login.
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		m.findViewById(R.id.bottom_view_lay_buycart).performClick();
		PageActivity empty = startNext(PageActivity.class);
		click(see(empty, "购物车还是空的"), R.id.buycart_empty_bt);
		assertTrue(empty.isFinishing());
		// The item is added by a direct request, because a temporary user's cart has to be
		// non-empty to test that login is checked before coins.
		req(l -> ConnectionUtil.getInstant(m).addCart(pp(m), "1002:1", null, l)); // a temporary user's cart: login comes before the coins
		m.findViewById(R.id.bottom_view_lay_buycart).performClick();
		PageActivity tp = startNext(PageActivity.class);
		list(top(tp), R.id.buycart_listview);
		click(top(tp), R.id.buycart_go_pay);
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		register(m);
		addToCart(m, "1002", 1);
		m.findViewById(R.id.bottom_view_lay_buycart).performClick();
		PageActivity pa = startNext(PageActivity.class);
		list(top(pa), R.id.buycart_listview);
		click(top(pa), R.id.buycart_go_pay);
		// Goods 1002 needs more coins than a new user has, so the native checkout stops with a
		// toast and the cart stays on screen.
		seeToast("您的金币不足");
		assertTrue(seen(pa).contains("购物车"));

		page(m.getWebView(), "gotoCart");
		BuyCartActivity b2 = startNext(BuyCartActivity.class);
		b2.findViewById(R.id.buycart_go_pay).performClick();
		page(b2.getWebView(), "gotoOrder", BASE + "/sell/order.php?passport=" + pp(m), "确认订单");
		OrderActivity o = startNext(OrderActivity.class);
		click(top(o), R.id.create_order_tv_pay);
		ShadowToast.reset();
		// Replays the H5 order page's answer to _phone_gotoOrder() with a new-order query; the
		// server also refuses for lack of coins, and goods 1002 stays in the cart.
		page(o.getWebView(), "onJSEnd", "act=neworder&passport=" + pp(m) + "&ptype=0&rtype=0&sid=1&gifts=1002%3A1", "_phone_gotoOrder()");
		seeToast("您的金币不足");
		assertTrue(req(l -> ConnectionUtil.getInstant(m).getcart(pp(m), l)).contains("\"giftid\":\"1002\""));
	}

	/** Goods over their stock show the note and no check box; deleted, the next goods take their row with a box. */
	@Test
	public void cartRowOverStock() {
		MainActivity m = main();
		register(m);
		addToCart(m, "1001", 1);
		addToCart(m, "1003", 1);
		m.findViewById(R.id.bottom_view_lay_buycart).performClick();
		PageActivity pa = startNext(PageActivity.class);
		AbsLayoutPage cart = top(pa);
		ListView cl = list(cart, R.id.buycart_listview);
		click(cart, R.id.title_right_tv); // 修改数量
		waitUntil(() -> rowView(cl, 0).findViewById(R.id.buycart_item_3).getVisibility() == View.VISIBLE);
		rowView(cl, 0).findViewById(R.id.buycart_item_3).performClick();
		((EditText) dialog().findViewById(R.id.dialog_num_btn_num)).setText("51"); // 50 in stock
		dialogClick(R.id.dialog_num_btn_ok);
		click(cart, R.id.title_right_tv); // 完成
		see(pa, "库存不足");
		assertEquals(View.INVISIBLE, rowView(cl, 0).findViewById(R.id.buycart_item_check).getVisibility());
		// After the row is deleted, the remaining goods take position 0 and show a check box
		// again.
		rowView(cl, 0).findViewById(R.id.buycart_item_delete_bt).performClick();
		dialogClick(R.id.dialog_del_btn_del);
		waitUntil(() -> !seen(pa).contains("库存不足"));
		assertEquals(View.VISIBLE, rowView(cl, 0).findViewById(R.id.buycart_item_check).getVisibility());
	}

	/**
	 * The list's button by info.button: 3 pickup code, 5 confirm receipt (then the comment form, 5 to 500
	 * characters), 1 comment.
	 */
	@Test
	public void orderRowButtonsAndCommentLength() {
		MainActivity m = main();
		register(m);
		ConnectionUtil cu = ConnectionUtil.getInstant(m);
		// An order created directly by request comes back with button 3, the pickup code.
		assertTrue(req(l -> cu.newOrder(pp(m), 0, 0, "2", "1003:1", l)).contains("\"button\":3"));
		addToCart(m, "1001", 1);
		addToCart(m, "1003", 1);
		PageActivity pa = checkout(m);
		homeDelivery(pa, "孙八");
		click(top(pa), R.id.order_new_header_home);
		click(top(pa), R.id.order_new_confirm);
		AbsLayoutPage my = see(pa, "确认收货");
		ListView l = list(my, R.id.my_order_listview);
		// Two rows are expected: the order created by the request and the one just placed.
		waitUntil(() -> l.getChildCount() == 2);
		assertEquals("扫码取货", action(l, 1).getText().toString());
		action(l, 1).performClick();
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("请交与店员扫码后即可取货～"));
		dialogClick(R.id.erweima_bt);

		assertEquals("确认收货", action(l, 0).getText().toString());
		action(l, 0).performClick();
		dialogClick(R.id.dialog_order_know);
		AbsLayoutPage comment = see(pa, "发表评论");
		View row = rowView(list(comment, R.id.order_comment_listview), 0);
		EditText ed = (EditText) row.findViewById(R.id.order_comm_item_ed);
		StringBuilder s500 = new StringBuilder();
		while (s500.length() < 500) {
			s500.append("好");
		}
		// The empty text, four characters and 501 characters all fail the 5-to-500 rule, while
		// exactly 500 characters pass below.
		for (String bad : new String[] { "", "四个字啊", s500 + "好" }) {
			ShadowToast.reset();
			ed.setText(bad);
			row.findViewById(R.id.order_comm_item_bt).performClick();
			assertEquals("请输入5～500字的评论", toast());
		}
		ed.setText(s500);
		row.findViewById(R.id.order_comm_item_bt).performClick();
		seeToast("评价成功");
		comment.getActivity().onBackPressed();
		// Going back pops the comment page and uncovers the same order list page.
		waitUntil(() -> top(pa) == my);

		click(my, R.id.my_order_complete_tv);
		waitUntil(() -> seen(pa).contains("去评价"));
		action(list(my, R.id.my_order_listview), 0).performClick();
		ListView cl = list(see(pa, "发表评论"), R.id.order_comment_listview);
		// Of the order's two goods, only the one just commented is marked as commented, and the
		// other still offers its input.
		waitUntil(() -> rowView(cl, 0).findViewById(R.id.order_comm_item_commented).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, rowView(cl, 1).findViewById(R.id.order_comm_item_ed).getVisibility());
		// The 500-character comment is stored on the server for goods 1001.
		assertTrue(req(r -> cu.getcomment(pp(m), "1001", "rmb", 0, 10, r)).contains(s500.toString()));
	}

	/** The native order list pages by 20 rows; a row's cancel, then the delete mode on the cancelled tab. */
	@Test
	public void orderPagingCancelAndDelete() throws Exception {
		MainActivity m = main();
		register(m);
		// With 21 orders from requests and one from checkout there are 22; the list first loads
		// 20.
		for (int i = 0; i < 21; i++) {
			req(l -> ConnectionUtil.getInstant(m).newOrder(pp(m), 0, 0, "3", "1003:1", l));
		}
		addToCart(m, "1001", 1);
		PageActivity pa = checkout(m);
		AbsLayoutPage order = top(pa);
		storePickup(pa, 0, "人民路门店");
		click(order, R.id.order_new_header_home);
		click(order, R.id.order_new_confirm);
		ListView l = list(see(pa, "扫码取货"), R.id.my_order_listview);
		waitUntil(() -> l.getAdapter().getCount() == 20);
		l.setSelection(19);
		waitUntil(() -> l.getLastVisiblePosition() == 19);
		// The list's private scroll listener is fetched by reflection so that an idle scroll state
		// can be fired at the last row, which loads the next page.
		java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((android.widget.AbsListView.OnScrollListener) f.get(l)).onScrollStateChanged(l, 0);
		waitUntil(() -> l.getAdapter().getCount() == 22);

		l.setSelection(0);
		waitUntil(() -> rowView(l, 0) != null && rowView(l, 0).findViewById(R.id.my_order_item_cancel).getVisibility() == View.VISIBLE);
		rowView(l, 0).findViewById(R.id.my_order_item_cancel).performClick();
		dialogClick(R.id.dialog_update_btn_update);
		seeToast("取消订单成功");
		// Cancelling removes the order from the current tab, going from 22 to 21 rows.
		waitUntil(() -> l.getAdapter().getCount() == 21);
		AbsLayoutPage my = top(pa);
		click(my, R.id.my_order_cancel_tv);
		waitUntil(() -> seen(pa).contains("已取消") && l.getAdapter().getCount() == 1);
		// Cancelled orders show no action button.
		assertTrue(action(l, 0).getVisibility() != View.VISIBLE);
		my.findViewById(R.id.title_right).performClick(); // 删除
		click(my, R.id.order_select_all);
		click(my, R.id.order_delete_bt);
		dialogClick(R.id.dialog_update_btn_update);
		seeToast("删除成功");
		waitUntil(() -> l.getAdapter().getCount() == 0);
	}

	/** Alipay answers unpaid: the failure shows and the order waits for payment; paid (set by the test) it moves on. */
	@Test
	public void alipayUnpaidThenPaid() {
		MainActivity m = main();
		register(m);
		addToCart(m, "1003", 1);
		PageActivity pa = checkout(m);
		AbsLayoutPage order = top(pa);
		storePickup(pa, 0, "人民路门店");
		click(order, R.id.order_new_header_zfb);
		click(order, R.id.order_new_confirm);
		// By default the Alipay switch answers unpaid, so the order is placed but lands as
		// awaiting payment.
		seeToast("支付失败");
		AbsLayoutPage my = see(pa, "去付款");
		assertTrue(seen(pa).contains("待付款"));
		ListView l = list(my, R.id.my_order_listview);

		ShadowToast.reset();
		action(l, 0).performClick();
		seeToast("支付失败");
		// From here Alipay reports paid, so the same row's pay button moves the order to awaiting
		// pickup.
		AliPayUtil.setResultForTest(0);
		action(l, 0).performClick();
		seeToast("支付成功");
		click(my, R.id.my_order_complete_tv);
		click(my, R.id.my_order_doing_tv);
		waitUntil(() -> seen(pa).contains("待取货"));
		assertEquals("扫码取货", action(l, 0).getText().toString());
	}

	/**
	 * WeChat not installed: the app's message, the order left unpaid; installed and paid (set by the test) it moves
	 * on. The H5 checkout's Alipay failure leads to the H5 order list, whose gotoPay / gotoEPay report paid or not.
	 */
	@Test
	public void wechatAndH5Payments() {
		MainActivity m = main();
		register(m);
		addToCart(m, "1001", 1);
		PageActivity pa = checkout(m);
		AbsLayoutPage order = top(pa);
		storePickup(pa, 2, "解放路门店");
		click(order, R.id.order_new_header_wxzf);
		click(order, R.id.order_new_confirm);
		seeToast("请先安装微信后再进行支付");
		AbsLayoutPage my = see(pa, "去付款");
		// Makes WeChat count as installed and the payment as paid.
		WXPay.setInstalledForTest(true, true);
		action(list(my, R.id.my_order_listview), 0).performClick();
		seeToast("支付成功");
		click(my, R.id.my_order_complete_tv);
		click(my, R.id.my_order_doing_tv);
		waitUntil(() -> seen(pa).contains("待取货"));
		pa.finish();

		addToCart(m, "1003", 1);
		page(m.getWebView(), "gotoCart");
		BuyCartActivity b = startNext(BuyCartActivity.class);
		b.findViewById(R.id.buycart_go_pay).performClick();
		page(b.getWebView(), "gotoOrder", BASE + "/sell/order.php?passport=" + pp(m), "确认订单");
		OrderActivity o = startNext(OrderActivity.class);
		click(top(o), R.id.create_order_tv_pay);
		page(o.getWebView(), "onJSEnd", "act=neworder&passport=" + pp(m) + "&ptype=1&rtype=0&sid=1&gifts=1003%3A1", "_phone_gotoOrder()");
		DKActivityActivity d = startNext(DKActivityActivity.class);
		seeToast("支付失败");
		// Pulls the first orderid from the reply: the lazy prefix stops at the first "orderid"
		// field, and the greedy tail drops the rest.
		String orderid = req(l -> ConnectionUtil.getInstant(m).userorder(pp(m), 1, 0, l)).replaceAll(".*?\"orderid\":\"(\\w+)\".*", "$1");
		WebView dw = d.getWebView();
		page(dw, "gotoPay", orderid, "1", "out_trade_no=" + orderid, "onPay");
		// gotoPay's callback receives the order id and '0', with AliPay left on its default unpaid
		// answer.
		ran(dw, "onPay('" + orderid + "','0')");
		String tensign = "{\"appid\":\"wx1\",\"prepayid\":\"" + orderid + "\",\"pkg\":\"Sign=WXPay\",\"sign\":\"s\"}";
		// The WeChat pay parameters are passed as Base64-encoded JSON, and the callback reports
		// '1', paid.
		page(dw, "gotoEPay", orderid, "2", java.util.Base64.getEncoder().encodeToString(tensign.getBytes()), "onPay");
		ran(dw, "onPay('" + orderid + "','1')");

		page(b.getWebView(), "gotoOrder", BASE + "/sell/order.php?passport=" + pp(m), "确认订单"); // WeChat, paid
		OrderActivity o2 = startNext(OrderActivity.class);
		click(top(o2), R.id.create_order_tv_pay);
		page(o2.getWebView(), "onJSEnd", "act=neworder&passport=" + pp(m) + "&ptype=2&rtype=0&sid=1&gifts=1003%3A1", "_phone_gotoOrder()");
		startNext(DKActivityActivity.class);
		seeToast("支付成功");
		// Resuming the checkout after the payment app must not pay or navigate again: the toast
		// stays the same and no activity is started.
		o2.getCurrentContainer().onResume(); // the checkout shown again after the payment app
		assertEquals("支付成功", toast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
