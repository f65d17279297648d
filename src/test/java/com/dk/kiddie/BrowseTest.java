/*
 * Drives the app's web pages as their JavaScript would, under Robolectric: call() finds a method
 * on the DkJs bridge by name and arity, requires @JavascriptInterface, and runs it through js() on
 * a separate thread named JavaBridge, then drains the main looper so anything the bridge posted
 * has run. answer() plays the page's side of a native-to-page round trip, while loaded() and tap()
 * fire the WebViewClient callbacks by hand, because the shadowed WebView only records URLs. The
 * tests then inspect the last loaded URL, started intents, toasts, dialogs and page stacks to
 * follow each screen a bridge call opens. Static helpers such as start(), register() and detail()
 * are shared with other tests.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.layout.AboutPage;
import com.dk.kiddie.layout.CommentListPage;
import com.dk.kiddie.layout.GameRecomPage;
import com.dk.kiddie.layout.GoodsDetailpage;
import com.dk.kiddie.layout.LocationPage;
import com.dk.kiddie.layout.MyExchange;
import com.dk.kiddie.layout.MsgPage;
import com.dk.kiddie.layout.TabPage2;
import com.dk.kiddie.layout.UserInfoPage;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.peldenix.pages.AbsLayoutPage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing jobs (J12-J23, J29, J51, J52, J58, J59). A page's call reaches the bridge by name, only where the
 * method is a @JavascriptInterface, on a thread of its own as on the WebView's JavaBridge thread; the screens
 * it opens are followed.
 */
public class BrowseTest extends AppTestBase {
	static final String HOST = "http://localhost:18088";
	/**
	 * Seed for unique phone numbers, scaled from the clock so that separate runs rarely collide;
	 * at most 99999 * 100 = 9999900, which still fits the eight digits register() pads to.
	 */
	static int phones = (int) (System.currentTimeMillis() % 100000) * 100;

	/** The splash, then the main screen; the quick registration gives a temporary user. */
	static MainActivity start() {
		// setup() runs the splash's lifecycle; startNext then takes the MainActivity intent the
		// splash started and builds it, and the wait covers the asynchronous quick registration.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		MainActivity main = startNext(MainActivity.class);
		waitUntil(() -> user() != null);
		return main;
	}

	static User user() {
		return ConnectionUtil.getInstant(app()).getUser();
	}

	/** Registers the device's user with a new phone number through RegActivity. */
	static void register(String invite) {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		// Pre-increment, so each call uses a fresh number: with phones at 1234500 the phone is
		// "147" + "01234501", eleven digits.
		String phone = "147" + String.format("%08d", ++phones);
		((TextView) reg.findViewById(R.id.reg_et_phone)).setText(phone);
		((TextView) reg.findViewById(R.id.reg_et_vist_code)).setText(invite);
		reg.findViewById(R.id.reg_btn_code).performClick();
		// The code request is asynchronous; the test server records the SMS code per phone, so
		// polling it shows when the request arrived.
		waitUntil(() -> server.smsCode(phone) != null);
		((TextView) reg.findViewById(R.id.reg_et_code)).setText(server.smsCode(phone));
		((TextView) reg.findViewById(R.id.reg_et_pass)).setText("pw1234");
		reg.findViewById(R.id.reg_btn_submit).performClick();
		// Registration finishes the activity only on success, so this wait is the success check.
		waitUntil(reg::isFinishing);
	}

	/** A registered user with the 100 coins of an invitation. */
	static void rich() {
		// The first registration gives the user an invite code, and the second registers a new
		// number with that code; the test reads the result as 100 coins on the current user.
		register("");
		register(user().code);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a call on a thread of its own, as the page's calls arrive; its failure fails the test. */
	static void js(Runnable call) {
		// A one-element array is the holder the lambda may write to, since captured locals must be
		// effectively final; any Throwable, including an assertion error, is carried back to the
		// test thread.
		Throwable[] failed = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				failed[0] = e;
			}
		}, "JavaBridge");
		t.start();
		try {
			// join() makes the call synchronous for the test, so later assertions see what the
			// bridge method did on its own thread.
			t.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failed[0] != null) {
			throw new AssertionError("bridge call failed", failed[0]);
		}
		// Bridge methods usually post their UI work to the main thread, and that work only runs
		// once the paused looper is idled here.
		idle();
	}

	/** The page in w calls DkJs.name(args). */
	static void call(WebView w, String name, String... args) {
		Object b = shadowOf(w).getJavascriptInterface("DkJs");
		Method m = null;
		// All public methods are scanned, and only the name, the parameter count and the
		// annotation decide the match; the page's arguments are always strings, so the Strings are
		// passed straight to invoke.
		for (Method x : b.getClass().getMethods()) {
			if (x.getName().equals(name) && x.getParameterTypes().length == args.length
					&& x.isAnnotationPresent(JavascriptInterface.class)) {
				m = x;
			}
		}
		// Fails when no annotated method with that name and arity exists, so a method the page
		// could not reach counts as a test failure.
		assertNotNull(name + " is not offered to the page", m);
		Method found = m;
		// Lets the reflective invoke succeed even when the bridge object's class is not public.
		found.setAccessible(true);
		js(() -> {
			try {
				found.invoke(b, (Object[]) args);
			} catch (InvocationTargetException e) {
				// Unwraps the bridge's own exception, so the failure js() reports names what the
				// app threw rather than the reflection wrapper.
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** The page in w answers the native call expr that the app ran there. */
	static void answer(WebView w, String expr, String value) {
		// The app asks a page for a value by loading a javascript: URL that wraps the expression
		// in DkJs.onJSEnd; this check ensures such a request is actually pending before the reply
		// is sent.
		assertTrue(url(w), url(w).startsWith("javascript:DkJs.onJSEnd("));
		// The expression is echoed back with its quotes removed, which appears to be the form the
		// bridge uses to route the reply; for example _phone_getCartNum() passes through unchanged
		// with value "3".
		call(w, "onJSEnd", value, expr.replace("\"", "").replace("'", ""));
	}

	/** The page in w has finished loading. */
	static void loaded(WebView w) {
		// The finish callback receives the URL last loaded, since nothing is really fetched.
		shadowOf(w).getWebViewClient().onPageFinished(w, url(w));
		idle();
	}

	/** A link the user taps in w. */
	static void tap(WebView w, String url) {
		// The return value is ignored; the test only looks at what the client did, such as
		// starting an activity.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		idle();
	}

	static String url(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	static WebView web(Activity a, int id) {
		return ((com.dk.view.LoadWebView) a.findViewById(id)).mWebView;
	}

	static Intent started(Class<?> cls) {
		// Takes the intent off the queue, so each started() call checks the next one in order;
		// passing null for cls expects an implicit intent with no component.
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(cls == null ? null : cls.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
		return i;
	}

	/** The text of the app's own message toast. */
	static String toast() {
		// The app's own toasts use a custom view, so their text is read from its message TextView
		// rather than from ShadowToast's text; the result is null when no toast has been shown.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_view_tv_msg)).getText().toString();
	}

	/** The dialog on screen, or null. */
	static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts, and its decor view is returned so that
		// callers can use findViewById on it.
		return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The detail page a link opens, loaded. */
	static WebPageActivity detail(WebView from, String kind, String giftId) {
		// The passport of the current user is part of the link, so the detail page is opened as
		// that user; callers pass a kind such as goodsdetail or giftdetail.
		tap(from, HOST + "/shop/" + kind + ".php?giftid=" + giftId + "&passport=" + user().passport);
		WebPageActivity a = startNext(WebPageActivity.class);
		loaded(a.page.getWeb());
		return a;
	}

	static AbsLayoutPage top(AbsPageActivity a) {
		// Pages are stacked in the activity's current container, and the top one is the page the
		// user sees.
		return a.getCurrentContainer().getTopPage();
	}

	@Test
	public void homeBridgeOpensItsScreensAndShowsTheCartBadge() {
		MainActivity main = start();
		WebView home = main.getWebView();
		assertTrue(url(home).startsWith(HOST + "/sell/themelist.php?corpid="));
		call(home, "phonePay");
		started(DeltaActivity.class);
		call(home, "getCoin");
		started(CoinGameActivity.class);
		call(home, "playGame");
		started(PageActivity.class);
		assertEquals(GameRecomPage.class, PageActivity.mRootPageCls);
		// gotoGame also takes four string arguments; this test only checks that a PageActivity is
		// started.
		call(home, "gotoGame", "0", "", "", "1.0");
		started(PageActivity.class);
		call(home, "gotoLoginActivity", HOST + "/sell/act.php");
		assertEquals(HOST + "/sell/act.php", started(DKActivityActivity.class).getStringExtra("URL"));
		call(home, "daySign");
		// Signing in answers asynchronously, so the test waits for a dialog rather than checking
		// right away.
		waitUntil(() -> dialog() != null);
		call(home, "gotoRmbList");
		PageActivity mall = startNext(PageActivity.class);
		assertTrue(top(mall) instanceof TabPage2);
		// Registers a real user before reading the badges; the counts then come from the page's
		// answers to the app's native requests made after loading.
		register("");
		loaded(home);
		answer(home, "_phone_getCartNum()", "3");
		assertEquals("3", text(main, R.id.bottom_view_tv_buycart));
		answer(home, "_phone_getMsgNum()", "2");
		main.findViewById(R.id.bottom_view_lay_my).performClick();
		// The message count is shown in the title of the "my" tab's page, so that tab is opened
		// first.
		assertEquals("2", text(top(main).getRootView(), R.id.title_view_msg_num));
	}

	@Test
	public void homeReloadsAtItsRememberedPageWhenShownAgain() {
		MainActivity main = start();
		WebView home = main.getWebView();
		String first = url(home);
		call(home, "setPage", "3");
		// Leaving the home tab and coming back makes it reload, and the page number saved by
		// setPage is appended: first + "&page=3".
		main.findViewById(R.id.bottom_view_lay_bdsh).performClick();
		main.findViewById(R.id.bottom_view_lay_ybtm).performClick();
		idle();
		assertEquals(first + "&page=3", url(home));
	}

	@Test
	public void rmbMallOpensActivitiesAndTheCart() {
		MainActivity main = start();
		call(main.getWebView(), "gotoRmbList");
		PageActivity mall = startNext(PageActivity.class);
		WebView w = mall.getWebView();
		assertTrue(url(w).startsWith(HOST + "/sell/coingift.php?corpid="));
		call(w, "gotoActivity", HOST + "/sell/act.php");
		started(DKActivityActivity.class);
		call(w, "setCartNum", "2");
		mall.findViewById(R.id.title_view_buycat).performClick();
		started(BuyCartActivity.class);
		tap(w, HOST + "/shop/giftdetail.php?giftid=3001&passport=" + user().passport);
		// Sends back RESULT_OK for the activity the gift link started for a result; the list page
		// answers by running reloadGiftList() in its web view.
		shadowOf(mall).receiveResult(shadowOf(mall).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("javascript:reloadGiftList();", url(w)); // the list shows the new stock
	}

	@Test
	public void categoryPageOpensFromTheTitleMenu() {
		MainActivity main = start();
		main.findViewById(R.id.lay_title_img_menu).performClick();
		DKActivityActivity a = startNext(DKActivityActivity.class);
		assertTrue(texts(a.findViewById(R.id.activty_title_view)).contains("商品分类"));
		assertTrue(url(a.getWebView()).startsWith(HOST + "/sell/goodstype.php?corpid="));
	}

	@Test
	public void searchShowsHotWordsKeepsHistoryAndOpensResults() {
		MainActivity main = start();
		main.findViewById(R.id.lay_title_btn_search).performClick();
		// The search button first asks the home page for hot words and opens SearchActivity only
		// after the answer, which is why the answer comes before startNext.
		idle();
		// Hot words come back separated by tabs, and each becomes one entry in the footer's
		// hot-word group.
		answer(main.getWebView(), "_phone_getHotWords()", "贴膜\t移动电源\t耳机");
		SearchActivity s = startNext(SearchActivity.class);
		ListView list = (ListView) s.findViewById(R.id.search_content);
		ViewGroup hot = (ViewGroup) footer(list).findViewById(R.id.search_history_bottom_lay_hot);
		assertEquals("[贴膜, 移动电源, 耳机]", texts(hot).toString());
		((ViewGroup) hot.getChildAt(0)).getChildAt(0).performClick();
		WebView results = s.getWebView();
		assertEquals(View.VISIBLE, s.findViewById(R.id.search_web_content).getVisibility());
		assertTrue(url(results).startsWith(HOST + "/sell/goodssearch.php?corpid=") && url(results).endsWith("&skey=贴膜"));
		((TextView) s.findViewById(R.id.search_et_content)).setText("耳机");
		s.findViewById(R.id.search_btn_search).performClick();
		// Submitting a typed word adds it to the history ahead of the earlier hot-word search, so
		// the newest word comes first.
		assertEquals("[耳机, 贴膜]", history(list).toString());
		tap(results, HOST + "/shop/goodsdetail.php?giftid=1004");
		started(WebPageActivity.class);
		footer(list).findViewById(R.id.search_hisoty_bottom_lay_clear).performClick();
		// Clearing the history needs a confirmation in a dialog.
		dialog().findViewById(R.id.dialog_del_btn_del).performClick();
		assertEquals("[]", history(list).toString());
	}

	static View footer(ListView list) {
		// The footer is taken as the last adapter position; getView builds a fresh view for it
		// from the adapter.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** The search history words, row by row. */
	static List<String> history(ListView list) {
		List<String> words = new java.util.ArrayList<String>();
		// Skips the header and footer positions, so only history rows are read, each one
		// contributing all of its texts.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			words.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return words;
	}

	@Test
	public void localLifeReloadsWithThePickedArea() {
		MainActivity main = start();
		main.findViewById(R.id.bottom_view_lay_bdsh).performClick();
		idle();
		WebView local = main.getWebView();
		// Before any pick, the list loads with area id 0.
		assertTrue(url(local).startsWith(HOST + "/sell/locallist.php?corpid=") && url(local).endsWith("&areaid=0"));
		call(local, "setLocalCity", "深圳");
		TextView city = (TextView) top(main).getRootView().findViewById(R.id.title_text_right);
		assertEquals("深圳", city.getText().toString());
		city.performClick();
		Intent i = started(LocalCitySelectActivity.class);
		// The picker is built from the very intent the title click started, so it receives the
		// extras that carry the current city into its title.
		LocalCitySelectActivity pick = Robolectric.buildActivity(LocalCitySelectActivity.class, i).setup().get();
		assertEquals("选择城市（当前：深圳）", text(pick, R.id.title_text_tv));
		assertTrue(url(pick.getWebView()).startsWith(HOST + "/sell/localarea.php?corpid="));
		call(pick.getWebView(), "onLocalCitySelected", "440300");
		assertTrue(pick.isFinishing());
		// Passes the picker's result intent to the main activity by hand, which reloads the local
		// list with the chosen area id.
		shadowOf(main).receiveResult(i, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertTrue(url(local).endsWith("&areaid=440300"));
	}

	@Test
	public void fruitPageShowsAndOpensMessages() {
		MainActivity main = start();
		main.findViewById(R.id.bottom_view_lay_jbhy).performClick();
		idle();
		WebView fruit = main.getWebView();
		assertTrue(url(fruit).startsWith(HOST + "/sell/fruitlist.php?corpid="));
		// The page's badge count appears on the bottom bar's personal tab.
		call(fruit, "setPersonalBadge", "4");
		assertEquals("4", text(main, R.id.bottom_view_tv_num));
		top(main).getRootView().findViewById(R.id.title_view_msg).performClick();
		started(PageActivity.class);
		assertEquals(MsgPage.class, PageActivity.mRootPageCls);
	}

	@Test
	public void myPageLinksReachTheirScreens() {
		MainActivity main = start();
		main.findViewById(R.id.bottom_view_lay_my).performClick();
		idle();
		WebView my = main.getWebView();
		assertTrue(url(my).startsWith(HOST + "/sell/myyb.php?corpid="));
		call(my, "gotoAddr");
		started(PageActivity.class);
		assertEquals(LocationPage.class, PageActivity.mRootPageCls);
		call(my, "gotoChargeList");
		started(VoucherOrderActivity.class);
		call(my, "gotoDiscountList");
		started(VoucherActivity.class);
		call(my, "gotoFeedback");
		started(DeviceActivity.class);
		call(my, "gotoGiftList");
		PageActivity gifts = startNext(PageActivity.class);
		assertTrue(top(gifts) instanceof MyExchange);
		call(my, "gotoAbout");
		started(PageActivity.class);
		assertEquals(AboutPage.class, PageActivity.mRootPageCls);
		call(my, "gotoUserInfo");
		started(PageActivity.class);
		assertEquals(UserInfoPage.class, PageActivity.mRootPageCls);
	}

	/**
	 * Opens an activity page for the given URL and fires its page-finished callback, so calls that
	 * need a loaded page work right away.
	 */
	static DKActivityActivity activityPage(String url) {
		Intent i = new Intent(app(), DKActivityActivity.class).putExtra("URL", url);
		DKActivityActivity a = Robolectric.buildActivity(DKActivityActivity.class, i).setup().get();
		loaded(a.getWebView());
		return a;
	}

	@Test
	public void activityPageAddsFromItsOverlayAndSharesAndReturnsResults() {
		start();
		register("");
		DKActivityActivity a = activityPage(HOST + "/sell/act.php");
		assertTrue(texts(a.findViewById(R.id.activty_title_view)).contains("活动"));
		WebView w = a.getWebView();
		// showCart appears to enable the cart badge in the title bar, which the later assertions
		// read.
		call(w, "showCart", "1", "0");
		// showChildBox opens an overlay with its own WebView on the given URL; the extra arguments
		// carry the button text and the goods id, and the overlay's page is the one asked for the
		// chosen goods.
		call(w, "showChildBox", HOST + "/shop/goodsdetail.php?giftid=1003", "加入购物车", "1", "1003");
		assertEquals(View.VISIBLE, a.findViewById(R.id.goodsdetail_set).getVisibility());
		WebView box = web(a, R.id.goods_detail_set_webview);
		assertEquals(HOST + "/shop/goodsdetail.php?giftid=1003", url(box));
		a.findViewById(R.id.detail_bottom_main_bt).performClick();
		// The reply "succ,1003:2" means success with two of goods 1003; the cart add is
		// asynchronous, so the test waits for the toast and then finds a badge of 2.
		answer(box, "getChooseResult()", "succ,1003:2");
		waitUntil(() -> "成功加入购物车".equals(toast()));
		assertEquals("2", text(a, R.id.title_view_buycat_num));
		// addGift adds a further unit from the outer page, which raises the badge from 2 to 3.
		call(w, "addGift", "succ,1003:1", "1003");
		waitUntil(() -> "3".equals(text(a, R.id.title_view_buycat_num)));
		call(w, "setBottomStatus", "已选", "0");
		call(w, "showShare", "1", "onShare()");
		// The share button runs the callback given to showShare in the page.
		a.findViewById(R.id.title_right_share).performClick();
		assertTrue(url(w).contains("onShare()"));
		// With the overlay open, Back only hides the overlay and leaves the activity running.
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.goodsdetail_set).getVisibility());
		// back() finishes the activity and puts its first argument in the result under
		// COMENT_B_FUN.
		call(w, "back", "refresh", "ok");
		assertTrue(a.isFinishing());
		assertEquals("refresh", shadowOf(a).getResultIntent().getStringExtra("COMENT_B_FUN"));
	}

	@Test
	public void activityPageTurnsAChildsResultsIntoCalls() {
		start();
		DKActivityActivity a = activityPage(HOST + "/sell/act.php");
		call(a.getWebView(), "gotoUrl", HOST + "/sell/coupon.php", "券", "", "");
		DKActivityActivity b = startNext(DKActivityActivity.class);
		loaded(b.getWebView());
		// The callback is given as ",onCount": it does not run in b, which finishes instead, and
		// the reply only arrives once b's result is delivered to a.
		call(b.getWebView(), "postAgent", HOST + "/phone/sell.php", "act=cartnum", ",onCount", "x");
		waitUntil(b::isFinishing);
		// Hands b's result to a by hand; a then runs onCount with the reply JSON, escaped as a
		// string argument, followed by the extra argument "x".
		shadowOf(a).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		assertTrue(url(a.getWebView()), url(a.getWebView()).contains("onCount(\"{\\\"ret\\\":\\\"succ\\\""));
		assertTrue(url(a.getWebView()).contains("\",\"x\")"));
		DKActivityActivity c = activityPage(HOST + "/sell/pick.php");
		// forwardResult finishes the activity with its second argument in the result under RESULT.
		call(c.getWebView(), "forwardResult", "onPick", "7");
		assertTrue(c.isFinishing());
		assertEquals("7", shadowOf(c).getResultIntent().getStringExtra("RESULT"));
	}

	@Test
	public void goodsDetailAddsTheChosenSpecToTheCart() {
		MainActivity main = start();
		register("");
		WebPageActivity d = detail(main.getWebView(), "goodsdetail", "1002");
		WebView w = d.page.getWeb();
		assertEquals(HOST + "/shop/goodsdetail.php?giftid=1002&passport=" + user().passport, url(w));
		// showBottomButton makes the bottom button available, and the detail page is then asked
		// for the chosen goods when the button is pressed.
		call(w, "showBottomButton", "20", "0");
		d.findViewById(R.id.detail_bottom_main_bt).performClick();
		answer(w, "getChooseResult()", "succ,1002:2");
		waitUntil(() -> "成功加入购物车".equals(toast()));
		// The shared cart count is 2 after adding two of goods 1002.
		assertEquals(2, ConnectionUtil.buycart_num);
		call(w, "showChildBox", HOST + "/shop/goodsdetail.php?giftid=1001");
		WebView box = web(d, R.id.goods_detail_set_webview);
		assertEquals(HOST + "/shop/goodsdetail.php?giftid=1001", url(box));
		loaded(box);
		d.findViewById(R.id.detail_bottom_main_bt).performClick();
		answer(box, "getChooseResult()", "succ,1001:1");
		// The child box's choice adds to the same cart: 2 + 1 = 3.
		waitUntil(() -> ConnectionUtil.buycart_num == 3);
		call(w, "showToast", "已选好");
		// showToast uses a plain toast, so its text comes from ShadowToast directly, while
		// showDialog below uses the app's custom toast view.
		assertEquals("已选好", ShadowToast.getTextOfLatestToast());
		call(w, "showDialog", "库存紧张");
		assertEquals("库存紧张", toast());
		d.findViewById(R.id.title_view_buycat).performClick();
		started(BuyCartActivity.class);
	}

	/** The exchange button, the page's tip confirmed, the page's choice of one giftId; waits for the outcome. */
	static void exchange(WebPageActivity d, String giftId) {
		WebView w = d.page.getWeb();
		// The price argument "5" differs from goodsdetail's "20"; the flow goes button, then the
		// confirmation tip, then the chosen gift.
		call(w, "showBottomButton", "5", "0");
		d.findViewById(R.id.detail_bottom_main_bt).performClick();
		// The tip comes back as "title,message", and the confirmation dialog's button goes on with
		// the exchange.
		answer(w, "getTakeTip()", "兑换,确定兑换吗？");
		dialog().findViewById(R.id.dialog_update_btn_update).performClick();
		answer(w, "getChooseResult()", "succ," + giftId + ":1");
		// peekNextStartedActivity leaves the intent in place for a later started() call; the wait
		// ends either on a new screen or on the exchange result dialog.
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null
				|| dialog() != null && dialog().findViewById(R.id.dlg_exchange_msg) != null);
	}

	@Test
	public void giftDetailExchangesForCoinsThenShowsTheGiftOrCoupon() {
		MainActivity main = start();
		rich();
		WebPageActivity d = detail(main.getWebView(), "giftdetail", "2001");
		// rich() leaves the user with 100 coins, and exchanging gift 2001 leaves 50 of them.
		assertEquals("100", text(d, R.id.detail_bottom_tv));
		exchange(d, "2001");
		assertEquals("兑换成功", text(dialog(), R.id.dlg_exchange_title));
		assertEquals("快去我的兑换里查看吧~", text(dialog(), R.id.dlg_exchange_msg));
		assertEquals("50", text(d, R.id.detail_bottom_tv));
		// Tapping the message of a goods exchange pushes the user's exchange list onto this
		// activity's page stack.
		dialog().findViewById(R.id.dlg_exchange_msg).performClick();
		assertTrue(top(d) instanceof MyExchange);
		WebPageActivity t = detail(main.getWebView(), "giftdetail", "3003");
		exchange(t, "3003");
		// Gift 3003 gives a coupon instead, and tapping the message opens the coupon page in a new
		// activity.
		assertEquals("快去我的优惠券里查看吧~", text(dialog(), R.id.dlg_exchange_msg));
		dialog().findViewById(R.id.dlg_exchange_msg).performClick();
		Intent coupon = started(DKActivityActivity.class);
		assertEquals("优惠券", coupon.getStringExtra("TITLE"));
		assertTrue(coupon.getStringExtra("URL").startsWith(HOST + "/sell/ticket.php?tid="));
	}

	@Test
	public void commentListShowsTheItemsComments() throws Exception {
		MainActivity main = start();
		rich();
		ConnectionUtil c = ConnectionUtil.getInstant(main);
		String[] reply = new String[1];
		// Each request's reply is written into reply[0]; it is set back to null before the next
		// request, so every wait waits for that request's own reply.
		c.exchangeGift(user().passport, "2001:1", r -> reply[0] = r);
		waitUntil(() -> reply[0] != null);
		reply[0] = null;
		c.giftList(user().passport, 0, r -> reply[0] = r);
		waitUntil(() -> reply[0] != null);
		// The lid of the first item in the user's gift list identifies the exchanged gift, and the
		// comment is attached to it.
		String lid = new JSONObject(reply[0]).getJSONArray("gift").getJSONObject(0).getString("lid");
		reply[0] = null;
		c.addGiftsComment(user().passport, lid, "贴膜很好", "5", r -> reply[0] = r);
		waitUntil(() -> reply[0] != null);
		WebPageActivity d = detail(main.getWebView(), "giftdetail", "2001");
		call(d.page.getWeb(), "gotoGiftComment", "2001");
		waitUntil(() -> top(d) instanceof CommentListPage);
		List<String> shown = texts(top(d).getRootView());
		assertTrue(shown.toString(), shown.contains("贴膜很好"));
	}

	@Test
	public void photosShowFullScreenUntilTapped() {
		MainActivity main = start();
		// The page passes a comma-separated list of image URLs, and one indicator dot is created
		// for each of the two.
		call(main.getWebView(), "gotoThumb", HOST + "/files/g1001.png," + HOST + "/files/g1002.png");
		PhotoViewActivity p = startNext(PhotoViewActivity.class);
		assertEquals(2, ((ViewGroup) p.findViewById(R.id.photo_view_dian)).getChildCount());
		ViewGroup pager = (ViewGroup) p.findViewById(R.id.photo_view_content);
		// The first image starts as the photo_bg placeholder; the wait ends when the downloaded
		// bitmap replaces it.
		waitUntil(() -> shadowOf(((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap())
				.getCreatedFromResId() != R.drawable.photo_bg);
		p.onPhotoTap(pager.getChildAt(0), 0, 0);
		assertTrue(p.isFinishing());
	}

	@Test
	public void wheelPickersAnswerTheForm() {
		MainActivity main = start();
		WebView home = main.getWebView();
		call(home, "showCity", "onCity", "f1");
		// Confirming without moving the wheels returns the first entry of each wheel; the callback
		// receives the joined choice and the form's tag "f1".
		dialog().findViewById(R.id.dialog_city_btn_ok).performClick();
		assertTrue(url(home), url(home).contains("onCity('北京市-市辖区-东城区','f1')"));
		call(home, "showTimeDialog", "9", "10", "20", "onTime", "p");
		// The time picker likewise answers with its default day and slot and the tag "p".
		dialog().findViewById(R.id.dialog_choose_btn_ok).performClick();
		assertTrue(url(home), url(home).contains("onTime('今天','一小时送达','p')"));
	}

	@Test
	public void pageShareShowsThePanelOrSharesDirectly() {
		MainActivity main = start();
		WebView home = main.getWebView();
		// With "1" the share panel opens titled by the fifth argument; with "0" and a target, as
		// below, the app shares straight to that target.
		call(home, "doUserShare", "1", "", "要币", "来看看", "分享给好友", HOST + "/files/icon.png", HOST + "/sell/down.php");
		assertEquals("分享给好友", text(dialog(), R.id.dialog_shar_title));
		dialog().findViewById(R.id.dialog_share_weixin_friend).performClick();
		// No WeChat app is installed under Robolectric, so a WeChat share ends in the install
		// message.
		waitUntil(() -> "请先安装微信后再进行分享".equals(toast()));
		dialog().findViewById(R.id.dialog_share_qzone).performClick();
		// Clears the earlier toast so that the wait below can only match the one the direct share
		// shows.
		ShadowToast.reset();
		call(home, "doUserShare", "0", "weixinpublic", "要币", "来看看", "", HOST + "/files/icon.png", HOST + "/sell/down.php");
		waitUntil(() -> "请先安装微信后再进行分享".equals(toast()));
	}

	@Test
	public void goodsShareEarnsCoinsThreeTimesADay() {
		MainActivity main = start();
		register("");
		WebPageActivity d = detail(main.getWebView(), "goodsdetail", "1001");
		d.findViewById(R.id.title_right_share).performClick();
		// The goods share panel's title states the reward of 10 coins for each of the first three
		// shares a day.
		assertTrue(text(dialog(), R.id.dialog_shar_title).startsWith("成功分享可得10金币(每天前三次)"));
		// The page answers "goodsId,text", and the text after the comma becomes the SMS body.
		answer(d.page.getWeb(), "getShareText()", "1001,手机贴膜 ¥9.90");
		dialog().findViewById(R.id.dialog_share_weixin_group).performClick();
		waitUntil(() -> "请先安装微信后再进行分享".equals(toast()));
		dialog().findViewById(R.id.dialog_share_msg).performClick();
		Intent sms = started(null);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("手机贴膜 ¥9.90", sms.getStringExtra("sms_body"));
		GoodsDetailpage page = (GoodsDetailpage) d.page;
		for (int i = 1; i <= 3; i++) {
			int coins = i * 10;
			// Each reported share adds 10 coins, so the coin count goes 10, 20, 30 across the
			// three passes.
			page.onShareEnd(0); // WeChat's answer: shared
			waitUntil(() -> user().coin == coins);
		}
		assertEquals("恭喜你获得了10个金币", toast());
		// A fourth share on the same day earns nothing and shows the limit message.
		page.onShareEnd(0);
		waitUntil(() -> "今天的分享奖励已领完(每天前三次)".equals(toast()));
	}

	@Test
	public void pageHelpersAnswerThePage() {
		MainActivity main = start();
		WebView home = main.getWebView();
		call(home, "alert", "已保存");
		assertEquals("已保存", toast());
		call(home, "showLoading");
		assertTrue(DialogUtil.getInstant(main).waitDialog.isShowing());
		call(home, "hideLoading");
		assertTrue(!DialogUtil.getInstant(main).waitDialog.isShowing());
		call(home, "showConfimDialog", "删除吗?", "onSure", "7");
		assertEquals("删除吗?", text(dialog(), R.id.dialog_del_tv_title));
		dialog().findViewById(R.id.dialog_del_btn_del).performClick();
		assertTrue(url(home), url(home).contains("onSure(1,\"7\")"));
		// The stored value carries its own quotes, so a later kvGet places it into the callback
		// unchanged: onKv('深圳').
		call(home, "kvSet", "city", "'深圳'");
		main.findViewById(R.id.bottom_view_lay_jbhy).performClick();
		idle();
		WebView fruit = main.getWebView();
		// Read from another tab's page, so the value is held by the app rather than by one page.
		call(fruit, "kvGet", "onKv", "city");
		assertTrue(url(fruit), url(fruit).contains("onKv('深圳')"));
		call(fruit, "setCoinNumber", "88");
		assertEquals(88, user().coin);
		Intent i = new Intent(app(), DKActivityActivity.class).putExtra("URL", HOST + "/sell/act.php");
		ActivityController<DKActivityActivity> c = Robolectric.buildActivity(DKActivityActivity.class, i).setup();
		WebView w = c.get().getWebView();
		loaded(w);
		call(w, "gotoThumb", HOST + "/files/g1001.png");
		// Pausing and resuming the activity after the photo screen makes its page run
		// _phone_pageDisplay().
		c.pause().resume();
		assertTrue(url(w), url(w).contains("_phone_pageDisplay()"));
	}

	@Test
	public void pageRequestsGoThroughTheApp() {
		MainActivity main = start();
		register("");
		WebView home = main.getWebView();
		call(home, "postAgent", HOST + "/phone/sell.php", "act=addcart&goods=1003:1", "onAdd", "s");
		waitUntil(() -> url(home).contains("onAdd("));
		// The reply JSON is passed to the callback as an escaped string and followed by the
		// caller's tag "s".
		assertTrue(url(home), url(home).contains("\\\"num\\\":1}\",\"s\")"));
		call(home, "rsaPost", HOST + "/phone/sell.php", "act=cartnum", "onNum", "t");
		waitUntil(() -> url(home).contains("onNum("));
		assertTrue(url(home), url(home).contains("\\\"num\\\":1}\",\"t\")"));
		call(home, "postAgent", HOST + "/phone/sell.php", "act=none", "onX", "");
		// An unknown action shows the server's message as the app's toast instead of calling back.
		waitUntil(() -> "未知操作".equals(toast()));
		// Two requests at once: the first answer still goes to its own callback.
		JsInterface b = (JsInterface) shadowOf(home).getJavascriptInterface("DkJs");
		ShadowToast.reset();
		// Both requests are made from one bridge thread; rsaPost's answer must still reach onN
		// with tag "u".
		js(() -> {
			b.rsaPost(HOST + "/phone/sell.php", "act=cartnum", "onN", "u");
			b.postAgent(HOST + "/phone/sell.php", "act=none", "onX", "");
		});
		waitUntil(() -> url(home).contains("onN("));
		assertTrue(url(home), url(home).contains("\\\"num\\\":1}\",\"u\")"));
		// The second answer lands within this test, not in the next one.
		waitUntil(() -> "未知操作".equals(toast()));
	}
}
