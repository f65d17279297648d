package com.dk.kiddie;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dk.bean.ApplicationBean;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.view.ScratchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

import static com.dk.kiddie.CoinsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules behind the coin jobs: streak rewards, daily limits, empty trees, failed requests, the scratch threshold, upgrades. */
public class CoinsRulesTest extends AppTestBase {

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static String day(int offset) throws Exception {
		Method m = StubServer.class.getDeclaredMethod("day", int.class);
		m.setAccessible(true);
		return (String) m.invoke(null, offset);
	}

	static void install(String pkg, String version) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		shadowOf(app().getPackageManager()).installPackage(pi);
	}

	/** Requests fail (the reply is null) while a proxy that refuses is set for localhost too. */
	static void offline(boolean on) {
		for (String[] p : new String[][] { { "http.proxyHost", "127.0.0.1" }, { "http.proxyPort", "9" }, { "http.nonProxyHosts", "" } }) {
			if (on) {
				System.setProperty(p[0], p[1]);
			} else {
				System.clearProperty(p[0]);
			}
		}
	}

	/** Day n of a streak pays 5, 8, 10, 12, 15, then 20 coins and lights n stamps (six at most); a second tap asks no one. */
	@Test
	public void streakRewards() throws Exception {
		login();
		int[] ids = { R.id.check_dialog_img_one, R.id.check_dialog_img_two, R.id.check_dialog_img_three,
				R.id.check_dialog_img_four, R.id.check_dialog_img_five, R.id.check_dialog_img_six };
		int[][] days = { { 1, 5 }, { 2, 8 }, { 3, 10 }, { 4, 12 }, { 5, 15 }, { 6, 20 }, { 9, 20 } };
		for (int[] d : days) {
			// the user signed in on the d-1 days before (a new day also for the app's own record)
			set(account(), "signDay", d[0] == 1 ? "" : day(-1));
			set(account(), "streak", d[0] - 1);
			SPUtil.getInstant(app()).save("CHECK_IN", "");
			home().daySign();
			Dialog dlg = dialog(R.id.check_dialog_btn_get);
			int lit = 0;
			for (int i = 0; i < ids.length; i++) {
				int res = shadowOf(((ImageView) dlg.findViewById(ids[i])).getDrawable()).getCreatedFromResId();
				lit += res == R.drawable.class.getField("qd_" + (i + 1) + "_s").getInt(null) ? 1 : 0;
			}
			assertEquals(Math.min(d[0], 6), lit);
			dlg.findViewById(R.id.check_dialog_btn_get).performClick();
			waitToast("恭喜你获得了" + d[1] + "个金币");
		}
		int shown = ShadowDialog.getShownDialogs().size();
		home().daySign();
		assertEquals("今天已经签过到了", toast());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** Three waterings and three fertilisings a day; the fourth tap of each sends nothing. */
	@Test
	public void threeADay() {
		login();
		MoneyTreeActivity tree = tree(coinGame());
		View water = tree.findViewById(R.id.moneytree_act_bt_jiaoshui);
		View feed = tree.findViewById(R.id.moneytree_act_bt_feiliao);
		for (int i = 0; i < 3; i++) {
			assertEquals("经验+10", tap(tree, water));
			assertEquals("经验+20", tap(tree, feed));
		}
		List<String> shown = texts(tree.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("水壶 0/3", "肥料 0/3", "90/100")));
		Dialog last = tree.coinDialog;
		water.performClick();
		feed.performClick();
		assertFalse(tree.jiaoshui_ing || tree.feiliao_ing);
		assertSame(last, tree.coinDialog);
		assertTrue(api("act", "treeinfo").contains("\"need\":10,"));
	}

	/** The gift given up leaves no record; with no fruit left a shake only says so. */
	@Test
	public void noFruitLeft() {
		login();
		MoneyTreeActivity tree = tree(coinGame());
		seed(0);
		tree.treeContainer.performClick();
		waitUntil(() -> tree.giftDialog != null && tree.giftDialog.isShowing());
		tree.giftDialog.findViewById(R.id.get_gift_btn_cancel).performClick();
		waitUntil(() -> !tree.shake_ing && api("act", "usergift").contains("\"gift\":[]"));
		assertEquals("今天的摇一摇次数已用完", tap(tree, tree.treeContainer));
		for (ImageView fruit : (ImageView[]) field(tree.treeContainer, "treeFruits")) {
			assertFalse(fruit.getVisibility() == View.VISIBLE && ((AnimationDrawable) fruit.getDrawable()).isRunning());
		}
	}

	/** With no one logged in (a restored screen after a logout) the earn-coins page loads without a passport. */
	@Test
	public void coinGameWithoutUser() {
		CoinGameActivity game = Robolectric.buildActivity(CoinGameActivity.class).setup().get();
		assertFalse(shadowOf(game.getWebView()).getLastLoadedUrl().contains("passport="));
	}

	/** A request that fails: the tree does not open; a watering shows the network error and can be tried again. */
	@Test
	public void treeWithoutServer() {
		login();
		CoinGameActivity game = coinGame();
		offline(true);
		try {
			call(js(game), "shakeCoin");
			MoneyTreeActivity none = startNext(MoneyTreeActivity.class);
			waitUntil(() -> none.isFinishing());
			assertEquals("网络异常，请稍后重试", toast());
		} finally {
			offline(false);
		}
		MoneyTreeActivity tree = tree(game);
		View water = tree.findViewById(R.id.moneytree_act_bt_jiaoshui);
		offline(true);
		try {
			assertEquals("网络异常，请稍后重试", tap(tree, water));
		} finally {
			offline(false);
		}
		assertEquals(View.VISIBLE, water.getVisibility());
		assertEquals("经验+10", tap(tree, water));
	}

	/** The earned list, empty at first, shows what a later visit of its tab finds. */
	@Test
	public void earnedListShowsLaterEntries() {
		login();
		my().gotoUserInfo();
		PageActivity page = startNext(PageActivity.class);
		page.findViewById(R.id.user_info_lay_coin).performClick();
		Object coins = page.getCurrentContainer().getTopPage();
		ListView earned = (ListView) field(coins, "lv_get");
		page.findViewById(R.id.coin_his_tv_get_title).performClick();
		waitUntil(() -> earned.getVisibility() == View.GONE);
		seed(25922);
		String card = api("act", "scratchcoin");
		api("act", "scratchcoin", "pid", card.replaceAll(".*\"pid\":\"(\\d+)\".*", "$1"));
		page.findViewById(R.id.coin_his_tv_consume_title).performClick();
		page.findViewById(R.id.coin_his_tv_get_title).performClick();
		waitUntil(() -> earned.getCount() == 1);
		assertEquals(View.VISIBLE, earned.getVisibility());
		assertEquals(View.GONE, ((View) field(coins, "get_tv_no")).getVisibility());
	}

	/** The result shows when the finger lifts with 30 % of the card scratched, not below. */
	@Test
	public void scratchThreshold() {
		login();
		CoinGameActivity game = coinGame();
		call(js(game), "cratchCoin");
		LatombolaActivity l = startNext(LatombolaActivity.class);
		ScratchView card = (ScratchView) l.findViewById(R.id.scratch_view);
		waitUntil(() -> card.getVisibility() == View.VISIBLE);
		// the share the card's counting thread reports
		for (double part : new double[] { 0.29, 0.3 }) {
			touch(card, MotionEvent.ACTION_DOWN, 5, 20);
			card.getLotteryInfo().setScratchPercentage(part);
			touch(card, MotionEvent.ACTION_UP, 5, 20);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(part >= 0.3, DialogUtil.getInstant(l).isShowing());
		}
	}

	/** A game replaced while the game list could not be had: no list to update, nothing fails. */
	@Test
	public void gameReplacedWithoutList() {
		login();
		offline(true);
		try {
			home().playGame();
			Object games = startNext(PageActivity.class).getCurrentContainer().getTopPage();
			waitUntil(() -> field(games, "mGameResult") != null);
		} finally {
			offline(false);
		}
		install("com.example.game.one", "1.0.2");
		Throwable[] failed = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed[0] = e);
		try {
			app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.game.one")));
			long end = System.currentTimeMillis() + 1000;
			waitUntil(() -> failed[0] != null || System.currentTimeMillis() > end);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(failed[0]);
	}

	/** Leaving the scratch screen ends the cards' counting threads. */
	@Test
	public void scratchScreenEndsItsCountingThreads() {
		login();
		ActivityController<LatombolaActivity> c = Robolectric.buildActivity(LatombolaActivity.class).setup();
		ScratchView card = (ScratchView) c.get().findViewById(R.id.scratch_view);
		waitUntil(() -> card.getVisibility() == View.VISIBLE);
		Thread counter = (Thread) field(card, "mThread");
		c.pause().stop().destroy();
		waitUntil(() -> !counter.isAlive());
	}

	/** An installed game older than offered shows the upgrade (forced: no way to play on); the same version starts at once. */
	@Test
	public void gameUpgrade() throws Exception {
		noDownloads();
		install("com.example.game.one", "1.0.2");
		install("com.example.game.two", "2.0");
		login();
		home().playGame();
		PageActivity page = startNext(PageActivity.class);
		ListView lv = (ListView) page.findViewById(R.id.game_listview);
		waitUntil(() -> lv.getChildCount() == 2);
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.game_item_up).getVisibility());
		assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.game_item_up).getVisibility());

		int shown = ShadowDialog.getShownDialogs().size();
		lv.getChildAt(0).findViewById(R.id.game_item_bt_layout).performClick();
		assertEquals("com.example.game.one", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		lv.getChildAt(1).findViewById(R.id.game_item_bt_layout).performClick();
		Dialog d = dialog(R.id.dialog_update_btn_update);
		assertEquals(View.GONE, d.findViewById(R.id.dialog_update_btn_cancel).getVisibility());
		assertTrue(CoinsTest.texts(d).toString(), CoinsTest.texts(d).get(1).startsWith("必须更新到新版本才能继续"));
		d.findViewById(R.id.dialog_update_btn_update).performClick();
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		long id = Long.parseLong(ApplicationBean.newInstance(app()).mGameDownloads.get("2"));
		assertEquals(Uri.parse("http://localhost:18088/files/game2.apk"), shadowOf(shadowOf(dm).getRequest(id)).getUri());

		// versions are compared part by part: 1.0.1-beta and 2.0.5 are older than 1.0.2 and 2.1
		install("com.example.game.one", "1.0.1-beta");
		install("com.example.game.two", "2.0.5");
		page.getCurrentContainer().onResume();
		waitUntil(() -> lv.getChildAt(0).findViewById(R.id.game_item_up).getVisibility() == View.VISIBLE
				&& lv.getChildAt(1).findViewById(R.id.game_item_up).getVisibility() == View.VISIBLE);
	}
}
