/*
 * Robolectric tests that drive the coin, game and reward flows from the screens a user starts on,
 * checking dialogs, toasts, sounds and the server's own records. login() must run first in each
 * test: it stores the MainActivity in main, which home() and my() use to switch tabs and fetch the
 * page's "DkJs" bridge, and user() and api() need the logged-in user. Bridge methods are invoked
 * by name through call(), and outcomes that arrive asynchronously are awaited with waitUntil.
 * Where the server draws a random prize, seed() resets its generator just before the request, so
 * the asserted coin counts are fixed.
 */
package com.dk.kiddie;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.bean.ApplicationBean;
import com.dk.bean.User;
import com.dk.js.MyPageJsInterface;
import com.dk.kiddie.layout.HomePage;
import com.dk.util.ConnectionUtil;
import com.dk.view.ScratchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Coins, games and rewards (J34-J41), each run from the screen a user starts from, against the server
 * replacement. Prizes are random on the server, so a test seeds its Random right before the request.
 */
public class CoinsTest extends AppTestBase {
	/**
	 * Set by login() and read by home() and my(); being static, it would still hold the previous
	 * test's activity if a test skipped login().
	 */
	static MainActivity main;

	@Before
	public void clearDownloads() throws Exception {
		noDownloads();
	}

	/** Forgets the app's list of downloads, a singleton. */
	static void noDownloads() throws Exception {
		// getDeclaredField reaches the private static field, and set(null, null) needs no instance
		// because the field is static.
		Field f = ApplicationBean.class.getDeclaredField("mAppBean");
		f.setAccessible(true);
		f.set(null, null);
	}

	// ---------------------------------------------------------------- helpers

	static MainActivity login() {
		// setup() takes the launch activity through its lifecycle, and startNext picks up the
		// MainActivity it opened, so login follows the user's real start path.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		main = startNext(MainActivity.class);
		return main;
	}

	static User user() {
		// The user comes from the app's connection singleton; it is null while logged out, so
		// user().passport fails before login.
		return ConnectionUtil.getInstant(app()).getUser();
	}

	static HomePage.HomeJsInterface home() {
		// Tab 0 is the home page and tab 3 the personal page; the bridge is read after switching,
		// so the returned object belongs to that tab's page.
		main.setCurrentItemNoAnim(0);
		return (HomePage.HomeJsInterface) shadowOf(main.getWebView()).getJavascriptInterface("DkJs");
	}

	static MyPageJsInterface my() {
		main.setCurrentItemNoAnim(3);
		return (MyPageJsInterface) shadowOf(main.getWebView()).getJavascriptInterface("DkJs");
	}

	/** Calls a method of a bridge object as the page script would. */
	static void call(Object js, String name) {
		try {
			// getMethod finds only public methods, and only with no arguments; a missing method or
			// an exception thrown inside becomes an AssertionError carrying the cause.
			Method m = js.getClass().getMethod(name);
			m.setAccessible(true);
			m.invoke(js);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// A toast with a custom view is read from its toast_view_tv_msg text, a plain toast from
		// the shadow's text; null when no toast was shown.
		return t == null ? null : t.getView() == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) t.getView().findViewById(R.id.toast_view_tv_msg)).getText().toString();
	}

	static void waitToast(String text) {
		waitUntil(() -> text.equals(toast()));
		// Resetting after the match lets a later wait for the same text see only a new toast.
		ShadowToast.reset();
	}

	/** The showing dialog that holds the view id. */
	static Dialog dialog(int id) {
		// Dialogs appear after asynchronous answers, so this waits until the latest dialog is
		// showing and contains the id; an older dialog without the id does not match.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	static List<String> texts(Dialog d) {
		return texts(d.getWindow().getDecorView());
	}

	/**
	 * Call right before the request that draws: any earlier draw after seeding would shift the
	 * outcome.
	 */
	static void seed(long s) {
		((Random) field(server, "rnd")).setSeed(s);
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The server's record of the logged-in user. */
	static Object account() {
		try {
			// find is private on the server, so it is reached by reflection and keyed by the
			// logged-in user's passport.
			Method m = server.getClass().getDeclaredMethod("find", String.class);
			m.setAccessible(true);
			return m.invoke(server, user().passport);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A request of the logged-in user through the app's own connection, on the test thread. */
	static String api(String... kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The passport goes in first, so a "passport" pair in kv would replace it.
		map.put("passport", user().passport);
		// kv holds key and value pairs; an odd length throws at kv[i + 1].
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		ConnectionUtil c = ConnectionUtil.getInstant(app());
		// The request runs synchronously on the test thread and returns the raw answer, which
		// callers search with contains or a regex.
		return c.do_sync_req(ConnectionUtil.PATH_SHOP, c.appendCommParams(map));
	}

	static CoinGameActivity coinGame() {
		home().getCoin();
		return startNext(CoinGameActivity.class);
	}

	static Object js(CoinGameActivity game) {
		return shadowOf(game.getWebView()).getJavascriptInterface("DkJs");
	}

	static MoneyTreeActivity tree(CoinGameActivity game) {
		call(js(game), "shakeCoin");
		MoneyTreeActivity tree = startNext(MoneyTreeActivity.class);
		// Waiting for userInfoUpdated keeps a test from reading counts before the tree has loaded
		// them.
		waitUntil(() -> tree.userInfoUpdated);
		return tree;
	}

	/** Taps v and returns the text of the tree's next message, once it has gone and the tree is idle. */
	static String tap(MoneyTreeActivity t, View v) {
		// The dialog shown before the click is kept so message() can tell a new dialog from the
		// old one.
		final Dialog before = t.coinDialog;
		v.performClick();
		return message(t, before);
	}

	static String message(MoneyTreeActivity t, Dialog before) {
		// First wait: a different dialog is showing.
		waitUntil(() -> t.coinDialog != before && t.coinDialog.isShowing());
		Dialog d = t.coinDialog;
		// Second wait: it has closed and no shake, watering or fertilising is running, so the next
		// action starts from an idle tree.
		waitUntil(() -> !d.isShowing() && !t.shake_ing && !t.jiaoshui_ing && !t.feiliao_ing);
		return texts(d).get(0);
	}

	static int played(SoundPool pool, int raw) {
		return shadowOf(pool).getResourcePlaybacks(raw).size();
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are 0; the event goes through the view's own touch
		// handling.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Drags a finger over the card along rows 40 px apart from y, and waits for the card's count. */
	static void scratch(ScratchView v, int y, int rows) {
		touch(v, MotionEvent.ACTION_DOWN, 5, y);
		// With y 20 and 3 rows the finger moves to (275,20), (5,40), (275,60), (5,80), (275,100)
		// and (5,120), a zigzag across x 5 to 275.
		for (int i = 0; i < rows; i++, y += 40) {
			touch(v, MotionEvent.ACTION_MOVE, 275, y);
			touch(v, MotionEvent.ACTION_MOVE, 5, y + 20);
		}
		// Waits until the card reports some scratched share, not a full one.
		waitUntil(() -> v.getLotteryInfo().getScratchPercentage() > 0);
	}

	static String btn(ListView lv, int row, int id) {
		// getChildAt counts only the rows now laid out, so row is an index among those.
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- jobs

	/** J34: check-in from the home page; the first day's stamp lights and pays 5 coins. */
	@Test
	public void dailyCheckIn() {
		login();
		home().daySign();
		Dialog d = dialog(R.id.check_dialog_btn_get);
		// getCreatedFromResId compares the resource each stamp image was built from: the first day
		// uses qd_1_s, the second still qd_2_n.
		assertEquals(R.drawable.qd_1_s, shadowOf(((ImageView) d.findViewById(R.id.check_dialog_img_one)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.qd_2_n, shadowOf(((ImageView) d.findViewById(R.id.check_dialog_img_two)).getDrawable()).getCreatedFromResId());
		assertEquals("领取", ((TextView) d.findViewById(R.id.check_dialog_btn_get)).getText().toString());
		d.findViewById(R.id.check_dialog_btn_get).performClick();
		waitToast("恭喜你获得了5个金币");
		// A fresh user starts at 0, so the check-in's 5 coins are the whole balance.
		assertEquals(5, user().coin);
		assertTrue(api("act", "checksign").contains("\"num\":0,"));
	}

	/** J35: the earn-coins hub shows the count, refreshes it after check-in and after the money tree. */
	@Test
	public void earnCoinsHub() {
		login();
		CoinGameActivity game = coinGame();
		TextView coin = (TextView) game.findViewById(R.id.title_view_btn_login);
		assertEquals("0", coin.getText().toString());
		call(js(game), "daySign");
		dialog(R.id.check_dialog_btn_get).findViewById(R.id.check_dialog_btn_get).performClick();
		waitUntil(() -> coin.getText().toString().equals("5"));

		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before tree() opens the tree activity, so it is present when
		// that activity starts.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		MoneyTreeActivity tree = tree(game);
		tree.findViewById(R.id.moneytree_guideview).performClick();
		// The shake event is sent only after enableSensor is set by dismissing the guide; an
		// earlier event would go unanswered.
		waitUntil(() -> tree.enableSensor);
		// Seed 2 makes this shake pay 9 coins.
		seed(2);
		Dialog before = tree.coinDialog;
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { 0, 16, 9.8f }).build());
		assertEquals("恭喜你获得了9个金币", message(tree, before));
		tree.onBackPressed();
		// -1 is RESULT_OK.
		assertEquals(-1, shadowOf(tree).getResultCode());
		// Robolectric delivers no result by itself, so the started-for-result intent is handed
		// back by hand; the hub then shows 5 + 9 = 14.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, -1, null);
		assertEquals("14", coin.getText().toString());
	}

	/** J36: guide once, water, fertilise, sounds, a gift taken to a chosen store. */
	@Test
	public void moneyTree() {
		login();
		CoinGameActivity game = coinGame();
		MoneyTreeActivity tree = tree(game);
		assertEquals(View.VISIBLE, tree.findViewById(R.id.moneytree_guideview).getVisibility());
		List<String> shown = texts(tree.getWindow().getDecorView());
		// A new tree has full water and fertiliser, level 1 and no experience.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("水壶 3/3", "肥料 3/3", "Lv.1", "0/100")));
		waitUntil(() -> played(tree.soundPool, R.raw.start) == 1);

		assertEquals("经验+10", tap(tree, tree.findViewById(R.id.moneytree_act_bt_jiaoshui)));
		// A loop of -1 makes SoundPool repeat the watering sound until it is stopped.
		assertEquals(-1, shadowOf(tree.soundPool).getResourcePlaybacks(R.raw.jiaoshui).get(0).loop);
		assertEquals(1, played(tree.soundPool, R.raw.end));
		assertEquals("经验+20", tap(tree, tree.findViewById(R.id.moneytree_act_bt_feiliao)));
		assertEquals(1, played(tree.soundPool, R.raw.feiliao));
		shown = texts(tree.getWindow().getDecorView());
		// Watering gave 10 and fertilising 20, so experience is 30 of 100 and each tool is down by
		// one.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("水壶 2/3", "肥料 2/3", "30/100")));
		// the experience bar splits at 30 %
		assertEquals(tree.infoRPTextView.getWidth() * 30 / 100, ((RectF) field(tree.infoRPTextView, "leftRect")).right, 0);

		// Seed 0 makes the tap on the tree draw a gift whose text ends in the count 1.
		seed(0);
		tree.treeContainer.performClick();
		waitUntil(() -> tree.giftDialog != null && tree.giftDialog.isShowing());
		assertEquals(1, played(tree.soundPool, R.raw.monery));
		String won = texts(tree.giftDialog).get(0); // "恭喜你获得了" name count
		assertTrue(won, won.startsWith("恭喜你获得了") && won.endsWith("1"));
		tree.giftDialog.findViewById(R.id.get_gift_btn_get).performClick();
		Dialog stores = dialog(R.id.gold_exchange_shop_confirm);
		stores.findViewById(R.id.gold_exchange_shop_confirm).performClick();
		// Confirming without a chosen store only shows this toast and the dialog stays open.
		assertEquals("请选择门店", toast());
		ListView lv = (ListView) stores.findViewById(R.id.list_view_shop_list);
		waitUntil(() -> lv.getChildCount() == 3);
		// Row 1 of the three stores is stored by the server as sid 2, as the last check of this
		// block shows.
		lv.getChildAt(1).performClick();
		stores.findViewById(R.id.gold_exchange_shop_confirm).performClick();
		PageActivity page = startNext(PageActivity.class);
		// substring drops the 6-character prefix and the single trailing count digit, leaving the
		// gift's name.
		waitUntil(() -> texts(page.getWindow().getDecorView()).contains(won.substring(6, won.length() - 1)));
		assertTrue(api("act", "usergift").contains("\"sid\":2,"));

		tree.onBackPressed();
		// A second visit hides the guide, so it is shown only once.
		assertEquals(View.GONE, tree(game).findViewById(R.id.moneytree_guideview).getVisibility());
	}

	/** J37: a card is scratched by touch, claimed, the next one shared for the reward. */
	@Test
	public void scratchCard() {
		login();
		CoinGameActivity game = coinGame();
		// Seed 4985 makes the first card 9 coins.
		seed(4985);
		call(js(game), "cratchCoin");
		LatombolaActivity l = startNext(LatombolaActivity.class);
		ScratchView card = (ScratchView) l.findViewById(R.id.scratch_view);
		// The card stays hidden until the server's card has arrived.
		waitUntil(() -> card.getVisibility() == View.VISIBLE);
		assertEquals("9枚金币", card.getText().toString());
		scratch(card, 20, 3);
		// Lifting at y 140 continues the zigzag one step past the last move.
		touch(card, MotionEvent.ACTION_UP, 5, 140);
		Dialog d = dialog(R.id.dialog_seratch_result_btn_next);
		assertEquals(Arrays.asList("恭喜您获得9枚金币\n听说分享可以提高中奖率哦~", "分享", "领取"), texts(d));
		assertEquals(1, played((SoundPool) field(l, "soundPool"), R.raw.end));

		// The next click both claims the 9 coins and draws the second card; seed 0 makes that card
		// no prize.
		seed(0);
		d.findViewById(R.id.dialog_seratch_result_btn_next).performClick();
		TextView coin = (TextView) l.findViewById(R.id.title_right_tv);
		ScratchView next = (ScratchView) l.findViewById(R.id.scratch_view_two);
		waitUntil(() -> coin.getText().toString().equals("9") && next.getLotteryInfo() != null);
		assertEquals("谢谢参与", next.getText().toString());
		scratch(next, 20, 3);
		touch(next, MotionEvent.ACTION_UP, 5, 140);
		d = dialog(R.id.dialog_seratch_result_btn_next);
		assertEquals(Arrays.asList("很遗憾没有中奖！\n听说分享可以提高中奖率哦~", "分享", "再刮一次"), texts(d));

		// This button opens the share dialog, as the next wait shows.
		d.findViewById(R.id.dialog_update_btn_cancel).performClick();
		Dialog share = dialog(R.id.dialog_share_msg);
		assertEquals("分享成功请点击‘返回" + l.getString(R.string.app_name) + "’领取金币",
				((TextView) share.findViewById(R.id.dialog_shar_title)).getText().toString());
		share.findViewById(R.id.dialog_share_weixin_friend).performClick();
		// Robolectric has no WeChat installed, so the share is refused with a toast.
		assertEquals("请先安装微信后再进行分享", toast());
		// WeChat's answer for a share that went through, as WXEntryActivity hands it on
		l.onShareEnd(0);
		// The share reward of 10 raises the 9 coins to 19.
		waitUntil(() -> coin.getText().toString().equals("19"));
		assertEquals("恭喜你获得了10个金币", toast());
	}

	/** J38: the invite page shows the code and the QR of the download page, and shares the server's text. */
	@Test
	public void inviteFriends() {
		login();
		my().inviteUser();
		LatombolaActivity l = startNext(LatombolaActivity.class);
		String code = user().code;
		assertTrue(texts(l.getWindow().getDecorView()).contains("再填写我的邀请码\"" + code + "\" 成功注册"));
		ImageView qr = (ImageView) l.findViewById(R.id.firend_qr_code);
		// The share text loads asynchronously; sending before it arrives would send an empty body.
		waitUntil(() -> qr.getDrawable() != null && !"".equals(field(l, "shareText")));
		l.findViewById(R.id.friend_share_msg).performClick();
		Intent sms = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		String text = sms.getStringExtra("sms_body");
		assertTrue(text, text.contains("邀请码" + code) && text.contains(user().down));
	}

	/** J39: a gift with no store asks for one, then shows its pickup code; once taken it can be rated. */
	@Test
	public void exchangedGifts() {
		login();
		// Backing out of the gift dialog leaves the gift without a store, so the list offers to
		// claim it.
		MoneyTreeActivity tree = tree(coinGame());
		seed(0);
		tree.treeContainer.performClick();
		waitUntil(() -> tree.giftDialog != null && tree.giftDialog.isShowing());
		tree.onBackPressed();
		my().gotoGiftList();
		PageActivity page = startNext(PageActivity.class);
		ListView lv = (ListView) page.findViewById(R.id.exchange_listview);
		waitUntil(() -> lv.getChildCount() == 1);
		assertEquals("领取", btn(lv, 0, R.id.exchange_item_bt));

		lv.getChildAt(0).findViewById(R.id.exchange_item_bt).performClick();
		Dialog stores = dialog(R.id.gold_exchange_shop_confirm);
		ListView sl = (ListView) stores.findViewById(R.id.list_view_shop_list);
		waitUntil(() -> sl.getChildCount() == 3);
		// Picking the first store and confirming saves the store for the gift.
		sl.getChildAt(0).performClick();
		stores.findViewById(R.id.gold_exchange_shop_confirm).performClick();
		waitToast("设置门店成功");

		lv.getChildAt(0).findViewById(R.id.exchange_item_bt).performClick();
		Dialog qr = dialog(R.id.erweima_bt);
		@SuppressWarnings("unchecked")
		Map<String, Object> gift = ((List<Map<String, Object>>) field(account(), "gifts")).get(0);
		assertEquals(Arrays.asList("输入码：" + gift.get("qrcode"), "请交与店员扫码后即可领取", "确定"), texts(qr));
		// Setting status 1 in the server's record takes the place of the clerk's scan.
		gift.put("status", 1); // the store's clerk scans it
		qr.findViewById(R.id.erweima_bt).performClick();
		waitUntil(() -> btn(lv, 0, R.id.exchange_item_bt).equals("去评价"));

		lv.getChildAt(0).findViewById(R.id.exchange_item_bt).performClick();
		waitUntil(() -> page.findViewById(R.id.order_comm_item_ed) != null);
		((TextView) page.findViewById(R.id.order_comm_item_ed)).setText("保温效果很好");
		page.findViewById(R.id.order_comm_item_bt).performClick();
		waitToast("评价成功");
		waitUntil(() -> page.findViewById(R.id.exchange_listview) != null && btn(lv, 0, R.id.exchange_item_bt).equals("已评价"));
	}

	/** J40: the coin page shows the balance, all coins spent on tab 0 and all coins earned on tab 1. */
	@Test
	public void coinHistory() {
		login();
		// Each seed 25922 makes the card win 10 coins; eleven cards earn 110.
		for (int i = 0; i < 11; i++) {
			seed(25922);
			String card = api("act", "scratchcoin");
			// replaceAll keeps only the captured pid; if the answer held no pid the whole answer
			// would be sent unchanged.
			api("act", "scratchcoin", "pid", card.replaceAll(".*\"pid\":\"(\\d+)\".*", "$1"));
		}
		for (int i = 0; i < 2; i++) {
			// Each top-up costs 50 coins, so 110 - 100 leaves the balance of 10 checked below.
			api("act", "phonepay", "phone", "13800138000", "money", "100", "ptype", "1");
		}
		my().gotoUserInfo();
		PageActivity page = startNext(PageActivity.class);
		page.findViewById(R.id.user_info_lay_coin).performClick();
		waitUntil(() -> texts(page.getWindow().getDecorView()).contains("当前金币:10"));
		// The coin history is the top page of the current container; its lists are read through
		// private fields.
		Object coins = page.getCurrentContainer().getTopPage();
		ListView spent = (ListView) field(coins, "lv_consume");
		waitUntil(() -> spent.getChildCount() > 0);
		assertEquals(Arrays.asList("-50", "话费充值"), texts(spent).subList(0, 2));
		assertEquals(2, spent.getCount());

		// The title switches to tab 1, the earned list.
		page.findViewById(R.id.coin_his_tv_get_title).performClick();
		ListView earned = (ListView) field(coins, "lv_get");
		waitUntil(() -> earned.getChildCount() > 0);
		assertEquals(Arrays.asList("+10", "刮刮卡"), texts(earned).subList(0, 2));
		assertEquals(11, earned.getCount());
		assertFalse(texts(page.getWindow().getDecorView()).contains("暂无金币记录"));

		page.findViewById(R.id.coin_history_btn_get).performClick();
		// The button closes the page with RESULT_OK.
		assertEquals(-1, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}

	/** J41: the game list, a download with progress into AppEnv's folder, install, upgrade offer, launch. */
	@Test
	public void recommendedGames() throws Exception {
		login();
		home().playGame();
		PageActivity page = startNext(PageActivity.class);
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		// Robolectric numbers downloads from 0, which the app reads as none; Android starts above 0
		dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")));
		ListView lv = (ListView) page.findViewById(R.id.game_listview);
		// Rows arrive asynchronously; two games are expected.
		waitUntil(() -> lv.getChildCount() == 2);
		assertEquals(Arrays.asList("游戏推荐", "下载", "消消乐", "轻松好玩的消除游戏", "下载", "跑酷达人", "一路狂奔收集金币"),
				texts(page.getWindow().getDecorView()));
		// the user stops scrolling at the end of the list: the next page is empty and paging stops
		com.dk.util.LoadMore more = (com.dk.util.LoadMore) field(page.getCurrentContainer().getTopPage(), "mLoadMore");
		more.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> !more.getEnabledLoadMore());
		// Paging stopped without adding rows.
		assertEquals(2, lv.getCount());

		lv.getChildAt(0).findViewById(R.id.game_item_bt_layout).performClick();
		Dialog d = dialog(R.id.dialog_update_btn_update);
		// The download asks for confirmation because the test device has no wifi.
		assertTrue(texts(d).contains("新版本修复了已知问题监测到您没有在wifi环境下，要继续下载吗？"));
		d.findViewById(R.id.dialog_update_btn_update).performClick();
		waitUntil(() -> btn(lv, 0, R.id.game_item_bt_tv).equals("下载中"));
		// The app keeps the download id as a string under game id "1"; parsing it finds the
		// shadow's request.
		DownloadManager.Request r = shadowOf(dm).getRequest(Long.parseLong(ApplicationBean.newInstance(app()).mGameDownloads.get("1")));
		File apk = new File(shadowOf(r).getDestination().getPath());
		assertEquals(new File(com.dk.util.AppEnv.appGameDownloadDir(), "1.apk"), apk);
		byte[] bytes;
		// The bytes are fetched from the request's address because the shadow download manager
		// writes no file; writing them makes the apk exist before the download is marked done.
		try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
			bytes = in.readAllBytes();
		}
		// the bar starts at 5 (Robolectric's download rows give no byte count through getInt)
		assertEquals(5, field(lv.getChildAt(0).findViewById(R.id.game_progress), "mCurProgress"));
		Files.write(apk.toPath(), bytes);
		shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		waitUntil(() -> btn(lv, 0, R.id.game_item_bt_tv).equals("安装"));

		lv.getChildAt(0).findViewById(R.id.game_item_bt_layout).performClick();
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		// The install intent opens the file with the Android package archive MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.game.one";
		pi.versionName = "1.0.1";
		shadowOf(app().getPackageManager()).installPackage(pi);
		// onResume rereads installed packages, so the row offers to play and the upgrade marker
		// shows for installed version 1.0.1.
		page.getCurrentContainer().onResume();
		waitUntil(() -> btn(lv, 0, R.id.game_item_bt_tv).equals("开玩儿"));
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.game_item_up).getVisibility());

		lv.getChildAt(0).findViewById(R.id.game_item_bt_layout).performClick();
		d = dialog(R.id.dialog_update_btn_cancel);
		assertEquals("继续玩", ((TextView) d.findViewById(R.id.dialog_update_btn_cancel)).getText().toString());
		// "继续玩" launches the game's main activity, passing this app's package as the PKG extra.
		d.findViewById(R.id.dialog_update_btn_cancel).performClick();
		Intent play = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.example.game.one.MainActivity", play.getComponent().getClassName());
		assertEquals(app().getPackageName(), play.getStringExtra("PKG"));

		pi.versionName = "1.0.2";
		shadowOf(app().getPackageManager()).installPackage(pi);
		// After version 1.0.2 is installed, the package-replaced broadcast makes the list hide the
		// upgrade marker.
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.game.one")));
		waitUntil(() -> lv.getChildAt(0).findViewById(R.id.game_item_up).getVisibility() == View.GONE);
	}
}
