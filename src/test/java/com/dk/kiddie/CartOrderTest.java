package com.dk.kiddie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dk.bean.User;
import com.dk.kiddie.layout.GoodsDetailpage;
import com.dk.kiddie.layout.MyOrder;
import com.dk.util.ConnectionUtil;
import com.peldenix.pages.AbsLayoutPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cart, checkout, orders, comments and addresses run as a user runs them (issue 5, J24-J33, J47, J48).
 * Pages' scripts do not run here: a test calls the bridge as its page would and answers the app's
 * script calls through onJSEnd.
 */
public class CartOrderTest extends AppTestBase {
	static final String BASE = "http://localhost:18088";

	// ------------------------------------------------------------------ helpers (also used by CartOrderRulesTest)

	/** The main screen after the splash, with the temporary user it got. */
	static MainActivity main() {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		MainActivity m = startNext(MainActivity.class);
		waitUntil(() -> ConnectionUtil.getInstant(m).getUser() != null);
		return m;
	}

	/** The device's temporary user registers (SMS code, then register) through the app's requests. */
	static void register(Activity a) {
		String phone = "139" + (10000000 + new Random().nextInt(89999999));
		ConnectionUtil cu = ConnectionUtil.getInstant(a);
		req(l -> cu.sendCode("reg", phone, false, l));
		cu.setUser(new User(req(l -> cu.reg(phone, "pw1234", server.smsCode(phone), "", l))), true);
	}

	interface Req {
		void run(ConnectionUtil.OnDataLoadEndListener l);
	}

	/** A request of the app's own; returns the server's reply. */
	static String req(Req r) {
		String[] out = new String[1];
		r.run(s -> out[0] = s);
		waitUntil(() -> out[0] != null);
		return out[0];
	}

	static String pp(Activity a) {
		return ConnectionUtil.getInstant(a).getUser().passport;
	}

	/** Taps the goods in the home list and adds n to the cart, answering as the detail page's script. */
	static void addToCart(MainActivity m, String giftid, int n) {
		WebView web = m.getWebView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + "/shop/goodsdetail.php?giftid=" + giftid);
		WebPageActivity w = startNext(WebPageActivity.class);
		GoodsDetailpage p = (GoodsDetailpage) w.mRootPage;
		WebView dw = p.getWebView().mWebView;
		page(dw, "showBottomButton", "10", "0");
		waitUntil(() -> true);
		p.findViewById(R.id.detail_bottom_main_bt).performClick();
		page(dw, "onJSEnd", "succ," + giftid + ":" + n, "getChooseResult()");
		seeToast("成功加入购物车");
		w.finish();
	}

	/** Calls the web view's bridge as its page would. */
	static Object page(WebView w, String name, String... args) {
		Object o = shadowOf(w).getJavascriptInterface("DkJs");
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method me : c.getDeclaredMethods()) {
				if (me.getName().equals(name) && me.getParameterTypes().length == args.length) {
					try {
						me.setAccessible(true);
						return me.invoke(o, (Object[]) args);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no " + name);
	}

	static String last(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	/** Waits until the app runs the script call in the web view. */
	static void ran(WebView w, String js) {
		waitUntil(() -> String.valueOf(last(w)).contains(js));
	}

	/** The text of the app's last toast. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null || t.getView() == null ? null : String.join(" ", texts(t.getView()));
	}

	static void seeToast(String text) {
		waitUntil(() -> text.equals(toast()));
	}

	static AbsLayoutPage top(AbsPageActivity a) {
		return a.getCurrentContainer().getTopPage();
	}

	/** Waits until the top page shows the text. */
	static AbsLayoutPage see(AbsPageActivity a, String text) {
		waitUntil(() -> texts(top(a).getRootView()).contains(text));
		return top(a);
	}

	/** Waits until the page is back on top showing the text. */
	static void back(AbsPageActivity a, AbsLayoutPage p, String text) {
		waitUntil(() -> top(a) == p);
		see(a, text);
	}

	static List<String> seen(AbsPageActivity a) {
		return texts(top(a).getRootView());
	}

	static void click(AbsLayoutPage p, int id) {
		p.findViewById(id).performClick();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a view of the latest dialog. */
	static void dialogClick(int id) {
		dialog().findViewById(id).performClick();
	}

	/** The list once it shows rows. */
	static ListView list(AbsLayoutPage p, int id) {
		ListView l = (ListView) p.findViewById(id);
		waitUntil(() -> l.getChildCount() > l.getHeaderViewsCount() + l.getFooterViewsCount());
		return l;
	}

	static View rowView(ListView l, int pos) {
		return l.getChildAt(pos + l.getHeaderViewsCount());
	}

	static void tapRow(ListView l, int pos) {
		int p = pos + l.getHeaderViewsCount();
		l.performItemClick(l.getChildAt(p), p, 0);
	}

	/** The started PageActivity's result handed back to the activity that started it. */
	static void returnResult(Activity from, Activity to) {
		from.finish();
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Opens the native cart from the bottom bar and checks out the whole cart. */
	static PageActivity checkout(MainActivity m) {
		m.findViewById(R.id.bottom_view_lay_buycart).performClick();
		PageActivity pa = startNext(PageActivity.class);
		list(top(pa), R.id.buycart_listview);
		click(top(pa), R.id.buycart_go_pay);
		see(pa, "填写订单");
		waitUntil(() -> !dialog().isShowing()); // the default address has come
		return pa;
	}

	/** In the checkout, home delivery to a new address added through the address chooser. */
	static void homeDelivery(PageActivity pa, String name) {
		AbsLayoutPage order = top(pa);
		click(order, R.id.order_new_header_receive_home);
		dialogClick(R.id.dialog_order_know);
		click(order, R.id.order_new_header_add_location);
		click(see(pa, "新增收货地址"), R.id.user_info_lay_add_location);
		fillAddress(see(pa, "添加收货地址"), name, "13800138000", "人民路1号");
		click(top(pa), R.id.user_info_create_location_btn_add);
		waitUntil(() -> top(pa) == order && seen(pa).contains(name));
	}

	/** In the checkout, pickup at the store in row of the store list. */
	static void storePickup(PageActivity pa, int row, String store) {
		AbsLayoutPage order = top(pa);
		click(order, R.id.order_new_header_receive_shop);
		dialogClick(R.id.dialog_order_know);
		tapRow(list(see(pa, "选择门店"), R.id.receive_way_list), row);
		back(pa, order, "到店自取(" + store + ")");
	}

	static void fillAddress(AbsLayoutPage form, String name, String phone, String addr) {
		((EditText) form.findViewById(R.id.user_info_create_location_et_name)).setText(name);
		((EditText) form.findViewById(R.id.user_info_create_location_et_phone)).setText(phone);
		((EditText) form.findViewById(R.id.user_info_create_location_et_location)).setText(addr);
		click(form, R.id.user_info_create_location_et_city);
		dialogClick(R.id.dialog_city_btn_ok);
	}

	// ------------------------------------------------------------------ jobs

	/** J25, J27, J28, J31, J32: native cart, checkout for pickup, the order in the list and its detail, cancel. */
	@Test
	public void nativeCartCheckoutAndCancel() {
		MainActivity m = main();
		register(m);
		addToCart(m, "1001", 2);
		addToCart(m, "1003", 1);
		m.findViewById(R.id.bottom_view_lay_buycart).performClick();
		PageActivity pa = startNext(PageActivity.class);
		AbsLayoutPage cart = see(pa, "小计：¥19.80");
		assertTrue(seen(pa).containsAll(List.of("手机贴膜", "数据线", "总计:¥34.80")));
		ListView cl = list(cart, R.id.buycart_listview);
		rowView(cl, 1).findViewById(R.id.buycart_item_delete_bt).performClick();
		dialogClick(R.id.dialog_del_btn_del);
		seeToast("删除成功");
		waitUntil(() -> !seen(pa).contains("数据线"));

		click(cart, R.id.title_right_tv); // 修改数量
		see(pa, "完成");
		waitUntil(() -> rowView(cl, 0).findViewById(R.id.buycart_item_3).getVisibility() == View.VISIBLE);
		rowView(cl, 0).findViewById(R.id.buycart_item_3).performClick(); // the quantity dialog
		EditText num = (EditText) dialog().findViewById(R.id.dialog_num_btn_num);
		num.setText(""); // an emptied field counts as 0
		dialogClick(R.id.dialog_num_btn_abate);
		assertEquals("1", num.getText().toString());
		num.setText("2");
		dialogClick(R.id.dialog_num_btn_add);
		dialogClick(R.id.dialog_num_btn_ok);
		click(cart, R.id.title_right_tv); // 完成: savecart
		seeToast("修改成功");
		see(pa, "小计：¥29.70");
		click(cart, R.id.buycart_check); // select none
		click(cart, R.id.buycart_go_pay);
		seeToast("请选择你要购买的商品");
		click(cart, R.id.buycart_check);
		click(cart, R.id.buycart_go_pay);
		AbsLayoutPage order = see(pa, "填写订单");
		click(order, R.id.order_new_header_receive_shop);
		dialogClick(R.id.dialog_order_know);
		tapRow(list(see(pa, "选择门店"), R.id.receive_way_list), 1);
		see(pa, "到店自取(中山路门店)");
		click(order, R.id.order_new_header_home); // 货到付款
		click(order, R.id.order_new_confirm);
		AbsLayoutPage my = see(pa, "扫码取货");
		assertTrue(seen(pa).containsAll(List.of("到店付款取货", "商品数：3", "订单金额：29.70")));
		ListView ol = list(my, R.id.my_order_listview);
		((MyOrder) my).getCurrentOrders(1).order.get(0).qrcode = ""; // the row without its code: the detail's reload brings it
		tapRow(ol, 0);
		AbsLayoutPage detail = see(pa, "中山路门店 中山路25号");
		assertTrue(seen(pa).containsAll(List.of("订单详情", "到店付款取货", "货到付款", "首单减5元", "24.70", "取消订单")));
		waitUntil(() -> ((ListView) detail.findViewById(R.id.order_detail_listview)).getFooterViewsCount() == 1);
		assertEquals("请到门店出示二维码取货", ((android.widget.TextView) detail.findViewById(R.id.order_detail_footer_tv)).getText().toString());
		click(detail, R.id.order_detail_cancel);
		dialogClick(R.id.dialog_update_btn_update);
		seeToast("取消订单成功");
		waitUntil(() -> top(pa) == my);
		click(my, R.id.my_order_cancel_tv);
		see(pa, "已取消");
		assertTrue(req(l -> ConnectionUtil.getInstant(pa).getcart(pp(pa), l)).contains("\"cart\":[]"));
	}

	/** J24, J26, J28, J30: the H5 cart (edit, select, delete), the H5 checkout and the H5 order list. */
	@Test
	public void h5CartCheckoutAndOrderList() throws Exception {
		MainActivity m = main();
		register(m);
		addToCart(m, "1003", 1);
		addToCart(m, "1001", 1);
		page(m.getWebView(), "gotoCart");
		BuyCartActivity b = startNext(BuyCartActivity.class);
		WebView bw = b.getWebView();
		assertTrue(last(bw).startsWith(BASE + "/sell/cart.php?"));
		page(bw, "setCartTotal", "1", "总计:¥24.90", "2", "0");
		waitUntil(() -> texts(b.getWindow().getDecorView()).contains("总计:¥24.90"));
		assertTrue(b.findViewById(R.id.buycart_check).isSelected());

		b.findViewById(R.id.title_right_tv).performClick(); // 修改数量
		ran(bw, "_phone_startEditCart()");
		b.findViewById(R.id.title_right_tv).performClick(); // 完成
		page(bw, "onJSEnd", "1003:2,1001:1,", "_phone_endEditCart()");
		ran(bw, "_phone_afterSaveCart(1)");
		b.findViewById(R.id.buycart_check).performClick();
		ran(bw, "_phone_selectCartAll(0)");

		page(bw, "showRmCartDialog");
		waitUntil(() -> true);
		dialogClick(R.id.dialog_del_btn_del);
		ran(bw, "_phone_removeCartItem()");
		page(bw, "postAgent", BASE + "/phone/sell.php", "act=delcart&giftids=1001", "onDel", "");
		ran(bw, "onDel(");
		assertFalse(dialog().isShowing());
		String cart = req(l -> ConnectionUtil.getInstant(b).getcart(pp(b), l));
		assertTrue(cart.contains("\"giftid\":\"1003\"") && cart.contains("\"num\":2") && !cart.contains("1001"));

		b.findViewById(R.id.buycart_go_pay).performClick();
		ran(bw, "_phone_gotoOrder()");
		page(bw, "gotoOrder", BASE + "/sell/order.php?passport=" + pp(b), "确认订单");
		OrderActivity o = startNext(OrderActivity.class);
		WebView ow = o.getWebView();
		assertTrue(last(ow).startsWith(BASE + "/sell/order.php"));
		page(ow, "setBottomData", "¥30.00", "提交订单");
		see(o, "¥30.00");
		assertTrue(seen(o).containsAll(List.of("确认订单", "提交订单")));
		page(ow, "chooseStore", "", "onStore");
		tapRow(list(see(o, "选择门店"), R.id.receive_way_list), 0);
		ran(ow, "onStore('1','人民路门店')");
		page(ow, "chooseAddr", "-2", "onAddr"); // no address yet: add one, it is chosen
		click(see(o, "新增收货地址"), R.id.user_info_lay_add_location);
		fillAddress(see(o, "添加收货地址"), "周九", "13800138009", "北街9号");
		click(top(o), R.id.user_info_create_location_btn_add);
		ran(ow, "','周九','13800138009','");
		waitUntil(() -> seen(o).contains("确认订单"));
		String tid = TopUpTest.vouchers("3003", 1); // a 2-yuan shop voucher
		page(ow, "chooseTicket", "", "onTicket");
		VoucherActivity v = startNext(VoucherActivity.class);
		assertTrue(v.getIntent().getIntExtra("TYPE", 0) == 2 && v.getIntent().getBooleanExtra("CLICK", false));
		ListView vl = (ListView) v.findViewById(R.id.voucher_lv_content);
		waitUntil(() -> rowView(vl, 0) != null);
		rowView(vl, 0).findViewById(R.id.voucher_item_bg_lay).performClick();
		returnResult(v, o);
		ran(ow, "onTicket('" + tid + "','2元购物券");
		click(top(o), R.id.create_order_tv_pay);
		ran(ow, "_phone_gotoOrder()");
		page(ow, "onJSEnd", "act=neworder&passport=" + pp(o) + "&ptype=0&rtype=0&sid=1&gifts=1003%3A2&ticket=" + tid,
				"_phone_gotoOrder()");

		DKActivityActivity d = startNext(DKActivityActivity.class);
		seeToast("订单创建完成");
		// 30 less the first order's 5 and the voucher's 2; the voucher is used up.
		assertTrue(req(l -> ConnectionUtil.getInstant(d).userorder(pp(d), 1, 0, l)).contains("\"tpay\":\"23.00\""));
		assertTrue(req(l -> ConnectionUtil.getInstant(d).getVoucher(0, 10, 2, pp(d), l)).contains("\"status\":\"1\""));
		WebView dw = d.getWebView();
		assertTrue(last(dw).contains("/sell/orderlist.php") && last(dw).endsWith("&status=1"));
		assertTrue(texts(d.getWindow().getDecorView()).contains("商品订单"));
		page(dw, "showQR", "QR123", "请到门店出示二维码取货", "onQR", "'x'");
		waitUntil(() -> dialog().isShowing());
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("请到门店出示二维码取货"));
		dialog().dismiss();
		ran(dw, "onQR('x')");

		page(bw, "gotoShop"); // back from the cart to tab 1
		returnResult(b, m);
		waitUntil(() -> ((android.support.v4.view.ViewPager) m.findViewById(R.id.main_pager)).getCurrentItem() == 1);
	}

	/** J27 home delivery, J31 confirm receipt, J33 comment; J30 gotoComment opens the same form from the H5 list. */
	@Test
	public void receiptAndComment() {
		MainActivity m = main();
		register(m);
		addToCart(m, "1001", 1);
		addToCart(m, "1003", 1);
		PageActivity pa = checkout(m);
		homeDelivery(pa, "张三");
		click(top(pa), R.id.order_new_header_home);
		click(top(pa), R.id.order_new_confirm);
		AbsLayoutPage my = see(pa, "确认收货");
		assertTrue(seen(pa).contains("货到付款"));
		rowView(list(my, R.id.my_order_listview), 0).findViewById(R.id.my_order_item_action).performClick();
		dialogClick(R.id.dialog_order_know); // 确认，去评价
		AbsLayoutPage comment = see(pa, "发表评论");
		ListView cl = list(comment, R.id.order_comment_listview);
		View row = rowView(cl, 0);
		((EditText) row.findViewById(R.id.order_comm_item_ed)).setText("很好用的膜");
		row.findViewById(R.id.order_comm_item_bt).performClick();
		seeToast("评价成功");
		waitUntil(() -> rowView(cl, 0).findViewById(R.id.order_comm_item_commented).getVisibility() == View.VISIBLE);
		pa.finish();

		m.setCurrentItemNoAnim(3);
		page(m.getWebView(), "gotoSellOrderList", "0");
		DKActivityActivity d = startNext(DKActivityActivity.class);
		String orderid = req(l -> ConnectionUtil.getInstant(d).userorder(pp(d), 0, 0, l)).replaceAll(".*?\"orderid\":\"(\\w+)\".*", "$1");
		page(d.getWebView(), "gotoComment", orderid, "onComment");
		PageActivity c = startNext(PageActivity.class);
		ListView cl2 = list(see(c, "发表评论"), R.id.order_comment_listview);
		waitUntil(() -> rowView(cl2, 0).findViewById(R.id.order_comm_item_commented).getVisibility() == View.VISIBLE);
		((EditText) rowView(cl2, 1).findViewById(R.id.order_comm_item_ed)).setText("数据线质量不错");
		rowView(cl2, 1).findViewById(R.id.order_comm_item_bt).performClick();
		waitUntil(() -> rowView(cl2, 1).findViewById(R.id.order_comm_item_commented).getVisibility() == View.VISIBLE);
		returnResult(c, d);
		ran(d.getWebView(), "onComment('" + orderid + "','1')");
		assertTrue(req(l -> ConnectionUtil.getInstant(d).getcomment(pp(d), "1003", "rmb", 0, 10, l)).contains("数据线质量不错"));
	}

	/** J47 from "my" page: add, edit (one left unsaved leaves no city to the add form), a second address as default, delete; J48 an H5 page picks one. */
	@Test
	public void addresses() {
		MainActivity m = main();
		m.setCurrentItemNoAnim(3);
		page(m.getWebView(), "gotoAddr");
		PageActivity pa = startNext(PageActivity.class);
		AbsLayoutPage loc = see(pa, "新增收货地址");
		click(loc, R.id.user_info_lay_add_location);
		AbsLayoutPage form = see(pa, "添加收货地址");
		fillAddress(form, "李四", "13900000001", "解放路8号");
		click(form, R.id.user_info_create_location_btn_add);
		back(pa, loc, "李四");
		ListView l = list(loc, R.id.user_info_location_lv_content);

		tapRow(l, 0); // edit
		see(pa, "编辑收货地址");
		((EditText) form.findViewById(R.id.user_info_create_location_et_name)).setText("李四四");
		click(form, R.id.user_info_create_location_btn_add);
		back(pa, loc, "李四四");

		tapRow(l, 0); // an edit left unsaved: the add form after it has no city
		see(pa, "编辑收货地址");
		pa.onBackPressed();
		click(loc, R.id.user_info_lay_add_location);
		see(pa, "添加收货地址");
		((EditText) form.findViewById(R.id.user_info_create_location_et_name)).setText("王五");
		((EditText) form.findViewById(R.id.user_info_create_location_et_phone)).setText("13900000002");
		click(form, R.id.user_info_create_location_btn_add);
		seeToast("请选择您所在的城市");
		fillAddress(form, "王五", "13900000002", "中山路2号");
		((android.widget.CheckBox) form.findViewById(R.id.user_info_create_location_cb_default)).setChecked(true);
		click(form, R.id.user_info_create_location_btn_add);
		back(pa, loc, "王五");
		waitUntil(() -> l.getChildCount() == 2);
		assertEquals("王五", ((android.widget.TextView) rowView(l, 0).findViewById(R.id.location_item_tv_name)).getText().toString());

		tapRow(l, 1);
		click(see(pa, "删除该地址"), R.id.user_info_create_location_btn_del);
		dialogClick(R.id.dialog_del_btn_del);
		seeToast("删除成功");
		waitUntil(() -> top(pa) == loc && !seen(pa).contains("李四四"));
		String addrs = req(r -> ConnectionUtil.getInstant(pa).getLocation(pp(pa), "0", r));
		assertTrue(addrs.contains("王五") && !addrs.contains("李四") && addrs.contains("\"dlft\":1"));
		String addrid = addrs.replaceAll(".*?\"addrid\":\"(\\w+)\".*", "$1");
		pa.finish();

		m.setCurrentItemNoAnim(3);
		page(m.getWebView(), "gotoSellOrderList", "1");
		DKActivityActivity d = startNext(DKActivityActivity.class);
		page(d.getWebView(), "cAddr", addrid, "onAddr", "0");
		WebPageActivity w = startNext(WebPageActivity.class);
		tapRow(list(see(w, "王五"), R.id.user_info_location_lv_content), 0);
		returnResult(w, d);
		ran(d.getWebView(), "onAddr('" + addrid + "','王五','13900000002','");
	}
}
