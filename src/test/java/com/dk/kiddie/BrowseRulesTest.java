/*
 * Checks the rules of the browsing screens by calling the app's JavaScript bridge methods directly
 * and answering its JavaScript evaluations with fixed strings, through BrowseTest's helpers
 * (start, detail, call, answer, tap). CoinsTest.field reads private fields where no public view
 * exists. Each test opens the main screen, a detail page or an activity page against the local
 * server, then checks views, toasts, started intents or the cart count in
 * ConnectionUtil.buycart_num. Some replies arrive later from the server, so those checks wait with
 * waitUntil rather than asserting at once.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.kiddie.layout.GiftDetailpage;
import com.dk.kiddie.layout.GoodsDetailpage;
import com.dk.util.ConnectionUtil;
import com.dk.view.DKSwipeRefreshLayout;
import com.torsavio.util.MBitmapCacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dk.kiddie.BrowseTest.HOST;
import static com.dk.kiddie.BrowseTest.activityPage;
import static com.dk.kiddie.BrowseTest.answer;
import static com.dk.kiddie.BrowseTest.call;
import static com.dk.kiddie.BrowseTest.detail;
import static com.dk.kiddie.BrowseTest.dialog;
import static com.dk.kiddie.BrowseTest.exchange;
import static com.dk.kiddie.BrowseTest.history;
import static com.dk.kiddie.BrowseTest.register;
import static com.dk.kiddie.BrowseTest.start;
import static com.dk.kiddie.BrowseTest.started;
import static com.dk.kiddie.BrowseTest.tap;
import static com.dk.kiddie.BrowseTest.text;
import static com.dk.kiddie.BrowseTest.toast;
import static com.dk.kiddie.BrowseTest.url;
import static com.dk.kiddie.BrowseTest.user;
import static com.dk.kiddie.CoinsTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the browsing screens: result prefixes, search history, stock and wait time, links, back. */
public class BrowseRulesTest extends AppTestBase {

	/** "succ"/"SUCC" and one separator, then the choice; any other status shows the rest; five characters or fewer do nothing. */
	@Test
	public void choiceResultsAreReadByTheirStatusPrefix() {
		MainActivity main = start();
		register("");
		WebPageActivity d = detail(main.getWebView(), "goodsdetail", "1004");
		WebView w = d.page.getWeb();
		View add = d.findViewById(R.id.detail_bottom_main_bt);
		add.performClick();
		// Uppercase "SUCC" with a '|' separator is still a success; "1004:2" adds two of item
		// 1004, so the cart count becomes 2.
		answer(w, "getChooseResult()", "SUCC|1004:2");
		waitUntil(() -> ConnectionUtil.buycart_num == 2);
		add.performClick();
		// A non-success status shows the text after the separator as a toast.
		answer(w, "getChooseResult()", "fail,库存不足");
		assertEquals("库存不足", toast());
		ShadowToast.reset();
		add.performClick();
		// "succ," is exactly five characters, so nothing happens and no toast appears.
		answer(w, "getChooseResult()", "succ,");
		assertEquals(null, toast());
		add.performClick();
		// A well-formed request for 20 goes to the server, whose stock refusal arrives later as a
		// toast.
		answer(w, "getChooseResult()", "succ,1004:20");
		waitUntil(() -> "库存不足".equals(toast()));
		DKActivityActivity a = activityPage(HOST + "/sell/act.php");
		// The activity page's addGift reads the same prefix rule, here with a ':' separator.
		call(a.getWebView(), "addGift", "FAIL:已抢光", "1005");
		assertEquals("已抢光", toast());
	}

	/** A cart line opened for editing is replaced by the new choice (ogiftid). */
	@Test
	public void editingACartLineReplacesIt() {
		MainActivity main = start();
		register("");
		WebPageActivity d = detail(main.getWebView(), "goodsdetail", "1002");
		d.findViewById(R.id.detail_bottom_main_bt).performClick();
		answer(d.page.getWeb(), "getChooseResult()", "succ,1002:2");
		waitUntil(() -> ConnectionUtil.buycart_num == 2);
		// The bottom bar's cart button opens the cart; the list must load its single line before
		// it is tapped.
		main.findViewById(R.id.bottom_view_lay_buycart).performClick();
		PageActivity cart = BrowseTest.startNext(PageActivity.class);
		ListView lines = (ListView) BrowseTest.top(cart).getRootView().findViewById(R.id.buycart_listview);
		waitUntil(() -> lines.getAdapter().getCount() == 1);
		lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
		GoodsDetailpage edit = (GoodsDetailpage) BrowseTest.top(cart);
		BrowseTest.loaded(edit.getWeb());
		// Editing opens the detail page with the line's own giftid at the end of the URL.
		assertTrue(url(edit.getWeb()).contains("/shop/rmbdetail.php?") && url(edit.getWeb()).endsWith("&giftid=1002"));
		edit.getRootView().findViewById(R.id.detail_bottom_main_bt).performClick();
		answer(edit.getWeb(), "getChooseResult()", "succ,1001:1");
		// The new choice of one 1001 replaces the two 1002s, so the count drops to 1 instead of
		// rising to 3.
		waitUntil(() -> ConnectionUtil.buycart_num == 1);
	}

	/** After a login the activity page adds with the new user, and the goods overlay still closes. */
	@Test
	public void loginOnAPageKeepsItWorking() {
		Intent i = new Intent(app(), DKActivityActivity.class).putExtra("URL", HOST + "/sell/act.php");
		ActivityController<DKActivityActivity> c = Robolectric.buildActivity(DKActivityActivity.class, i).setup();
		// The page asks for a login; while LoginActivity is up the page is paused, and start()
		// brings in a user before it resumes.
		call(c.get().getWebView(), "showLoginDlg");
		started(LoginActivity.class);
		c.pause();
		MainActivity main = start();
		c.resume();
		// After resuming, adding uses the new user and succeeds.
		call(c.get().getWebView(), "addGift", "succ,1003:1", "1003");
		waitUntil(() -> "成功加入购物车".equals(toast()));

		WebPageActivity d = detail(main.getWebView(), "goodsdetail", "1002");
		call(d.page.getWeb(), "showChildBox", HOST + "/shop/goodsdetail.php?giftid=1001");
		call(d.page.getWeb(), "showLoginDlg");
		// Returning RESULT_OK from the login hides the goods overlay that was open.
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, d.findViewById(R.id.goodsdetail_set).getVisibility());
		// After a second passes, the overlay can be opened again, and back closes it instead of
		// leaving the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		call(d.page.getWeb(), "showChildBox", HOST + "/shop/goodsdetail.php?giftid=1001");
		assertEquals(View.VISIBLE, d.findViewById(R.id.goodsdetail_set).getVisibility());
		d.onBackPressed();
		assertEquals(View.GONE, d.findViewById(R.id.goodsdetail_set).getVisibility());
	}

	@Test
	public void searchHistoryIsTrimmedAndMostRecentFirst() {
		MainActivity main = start();
		main.startActivity(new Intent(main, SearchActivity.class));
		SearchActivity s = BrowseTest.startNext(SearchActivity.class);
		ListView list = (ListView) s.findViewById(R.id.search_content);
		// Five searches: the padded word, two others, the bare word, and a blank.
		for (String word : new String[] { "  耳机 ", "蓝牙耳机", "手机壳", "耳机", " " }) {
			((TextView) s.findViewById(R.id.search_et_content)).setText(word);
			s.findViewById(R.id.search_btn_search).performClick();
		}
		assertEquals("请输入要搜索的关键词", ShadowToast.getTextOfLatestToast());
		// The blank is refused with a prompt and not saved; the padded word is trimmed, so the
		// later bare word merges with it and moves to the front, leaving three entries newest
		// first.
		assertEquals("[耳机, 手机壳, 蓝牙耳机]", history(list).toString());
	}

	/** An image that arrives after the user has moved on shows on its own page. */
	@Test
	public void photosArriveOnTheirOwnPages() {
		String imgs = HOST + "/files/g1001.png," + HOST + "/files/g1002.png," + HOST + "/files/g1003.png";
		PhotoViewActivity p;
		ViewPager pager;
		// the images wait for the image cache, held here until the user has swiped to the third
		synchronized (field(MBitmapCacheManager.getIntant(app()), "mMemoryCache")) {
			p = Robolectric.buildActivity(PhotoViewActivity.class, new Intent(app(), PhotoViewActivity.class).putExtra("imgs", imgs)).setup().get();
			pager = (ViewPager) p.findViewById(R.id.photo_view_content);
			pager.setCurrentItem(2, false);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<?> keys = (List<?>) field(p, "keys");
		// keys gains one entry per image that arrives, so three means all have loaded.
		waitUntil(() -> keys.size() == 3);
		ImageView shown = null;
		// The child whose left edge equals the pager's scroll position is the one on screen.
		for (int c = 0; c < pager.getChildCount(); c++) {
			shown = pager.getChildAt(c).getLeft() == pager.getScrollX() ? (ImageView) pager.getChildAt(c) : shown;
		}
		Bitmap bm = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The on-screen image must be the bitmap cached for the third key, not an earlier one.
		assertSame(MBitmapCacheManager.getIntant(p).getBitmap((String) keys.get(2)), bm);
	}

	/** Stock before wait time: an exchange button, else a countdown, else sold out. */
	@Test
	public void giftBottomShowsStockThenWaitTimeThenSoldOut() {
		MainActivity main = start();
		WebPageActivity d = detail(main.getWebView(), "giftdetail", "2003");
		WebView w = d.page.getWeb();
		View exchange = d.findViewById(R.id.detail_bottom_lay);
		// Stock of 2 shows the exchange button, whatever the wait time.
		call(w, "showBottomButton", "2", "90");
		assertEquals(View.VISIBLE, exchange.getVisibility());
		// With no stock, a wait of 3725 s is 1 h 2 min 5 s, shown as "01:02:05".
		call(w, "showBottomButton", "0", "3725");
		assertEquals(View.INVISIBLE, exchange.getVisibility());
		assertEquals("01:02:05", text(d, R.id.gift_waittime));
		// 360000 s is 100 hours, beyond two digits, so the clock is capped at "99:99:99".
		call(w, "showBottomButton", "0", "360000");
		assertEquals("99:99:99", text(d, R.id.gift_waittime));
		// No stock and no wait means sold out, and no countdown changes the label two seconds
		// later.
		call(w, "showBottomButton", "0", "0");
		assertEquals("已抢光", text(d, R.id.gift_waittime));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("已抢光", text(d, R.id.gift_waittime));
		// When stock returns, the button shows again.
		call(w, "showBottomButton", "3", "0");
		assertEquals(View.VISIBLE, exchange.getVisibility());
		WebPageActivity g = detail(main.getWebView(), "goodsdetail", "1005");
		// On a goods page, sold out shows on the main button, which is then disabled.
		call(g.page.getWeb(), "showBottomButton", "0", "0");
		assertEquals("已抢光", text(g, R.id.detail_bottom_main_bt));
		assertFalse(g.findViewById(R.id.detail_bottom_main_bt).isEnabled());
	}

	@Test
	public void linksOpenDetailsDialerOrLoadInPlace() {
		MainActivity main = start();
		WebView home = main.getWebView();
		// Goods and gift detail links open WebPageActivity with a different root page class.
		tap(home, HOST + "/shop/goodsdetail.php?giftid=1001");
		assertEquals(HOST + "/shop/goodsdetail.php?giftid=1001", started(WebPageActivity.class).getStringExtra("IntentParam_Url"));
		assertEquals(GoodsDetailpage.class, WebPageActivity.mRootPageCls);
		tap(home, HOST + "/shop/giftdetail.php?giftid=2001");
		started(WebPageActivity.class);
		assertEquals(GiftDetailpage.class, WebPageActivity.mRootPageCls);
		// tel: and sms: links go to other apps, with the number kept or opened by ACTION_VIEW.
		tap(home, "tel:4001234567");
		assertEquals("tel:4001234567", started(null).getDataString());
		tap(home, "sms:10086");
		assertEquals(Intent.ACTION_VIEW, started(null).getAction());
		// Any other link on the site loads in the same web view.
		tap(home, HOST + "/sell/themelist.php?page=2");
		assertEquals(HOST + "/sell/themelist.php?page=2", url(home));
	}

	/** A pull to refresh cancels the page's touch, so the link under the finger is not tapped. */
	@Test
	public void pullToRefreshCancelsThePagesTouch() {
		MainActivity main = start();
		DKSwipeRefreshLayout pull = (DKSwipeRefreshLayout) main.getWebView().getParent();
		List<Integer> got = new ArrayList<Integer>();
		// The web view is swapped for one that records every touch action it receives.
		pull.setWebView(new WebView(main) {
			@Override
			public boolean onTouchEvent(MotionEvent e) {
				got.add(e.getAction());
				return true;
			}
		});
		// the finger goes down on the page, which has the touch, then drags down
		pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// Dragging 200 px down from y 50 to y 250 is taken as a pull, and the page gets exactly
		// one ACTION_CANCEL.
		assertTrue(pull.onInterceptTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 250, 0)));
		assertEquals(Arrays.asList(MotionEvent.ACTION_CANCEL), got);
	}

	/** The page's answer to _phone_backClick(): "0|f|p" runs f('p') here, "1|f|p" hands it to the caller, else back. */
	@Test
	public void backAsksThePageFirst() {
		start();
		DKActivityActivity parent = activityPage(HOST + "/sell/act.php");
		call(parent.getWebView(), "gotoUrl", HOST + "/sell/coupon.php", "券", "", "");
		DKActivityActivity a = BrowseTest.startNext(DKActivityActivity.class);
		WebView w = a.getWebView();
		a.onBackPressed();
		// "0|closeTip|x" runs closeTip('x') in this page and keeps it open.
		answer(w, "_phone_backClick()", "0|closeTip|x");
		assertTrue(url(w), url(w).contains("closeTip('x')"));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		// "1|done|ok" finishes the page; once its result reaches the parent, the parent runs
		// done('ok').
		answer(w, "_phone_backClick()", "1|done|ok");
		assertTrue(a.isFinishing());
		shadowOf(parent).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertTrue(url(parent.getWebView()), url(parent.getWebView()).contains("done('ok')"));
		// An empty answer and a two-part answer both fall back to a plain back, which closes the
		// page.
		for (String plain : new String[] { "", "1|x" }) {
			DKActivityActivity b = activityPage(HOST + "/sell/act.php");
			b.onBackPressed();
			answer(b.getWebView(), "_phone_backClick()", plain);
			assertTrue(b.isFinishing());
		}
	}

	@Test
	public void exchangeRefusalsShowTheirReason() {
		MainActivity main = start();
		user().utype = 1; // the app believes the temporary user registered
		WebPageActivity d = detail(main.getWebView(), "giftdetail", "2001");
		// The app sees a registered user, but the server still holds a temporary one, so
		// exchanging sends the user to login.
		exchange(d, "2001");
		started(LoginActivity.class);
		// A registered user with too few coins gets the refusal dialog with its title and reason.
		register("");
		WebPageActivity e = detail(main.getWebView(), "giftdetail", "2001");
		exchange(e, "2001");
		assertEquals("兑换失败", text(dialog(), R.id.dlg_exchange_title));
		assertEquals("金币不足", text(dialog(), R.id.dlg_exchange_msg));
	}
}
