package com.dk.kiddie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.kiddie.layout.BuyCartPage;
import com.dk.kiddie.layout.FruitPage;
import com.dk.kiddie.layout.HomePage;
import com.dk.kiddie.layout.LocalLiftPage;
import com.dk.kiddie.layout.MsgPage;
import com.dk.kiddie.layout.MyExchange;
import com.dk.kiddie.layout.MyPage2;
import com.dk.kiddie.layout.TabPage2;
import com.dk.util.ConnectionUtil;
import com.dk.util.SPUtil;
import com.dk.view.BottomView;
import com.peldenix.pages.AbsLayoutPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up jobs: J1 session, J2 restore after the process died, J3 the main tabs. */
public class StartUpTest extends AppTestBase {

	/** Opens the app from the launcher (with push extras name, value, ...) and follows it to the main screen. */
	static MainActivity startApp(String... extras) {
		Intent i = new Intent(app(), LaunchActivity.class);
		for (int k = 0; k + 1 < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		Robolectric.buildActivity(LaunchActivity.class, i).setup();
		return startNext(MainActivity.class);
	}

	static String sp(String key) {
		return SPUtil.getInstant(app()).get(key, "").toString();
	}

	static String url(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	static AbsLayoutPage tab(MainActivity main, int index) {
		main.setCurrentItemNoAnim(index);
		return main.getCurrentContainer().getTopPage();
	}

	static void assertH5(AbsLayoutPage page, String path) {
		String url = url(page.getWeb());
		String start = "http://localhost:18088" + path + "?corpid=" + app().getString(R.string.corpid) + "&passport="
				+ sp("passport") + "&sh=";
		assertTrue(url, url.startsWith(start) && url.contains("&sw="));
	}

	@Test
	public void j1FirstStartRegistersNextStartLogsIn() {
		MainActivity main = startApp();
		User user = ConnectionUtil.getInstant(main).getUser();
		assertTrue(user.isTemp());
		assertEquals(user.passport, sp("passport"));
		// The user's start image is downloaded for the next splash.
		waitUntil(() -> new File(sp("LOGO_IMG")).length() > 0);

		// The next start logs in with the stored passport (no new registration) and shows that image.
		ConnectionUtil.getInstant(main).setUser(null, false);
		String ugid = sp("UGID");
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(-1, shadowOf(launch.findViewById(R.id.launch_logo).getBackground()).getCreatedFromResId());
		startNext(MainActivity.class);
		assertEquals(user.passport, ConnectionUtil.getInstant(main).getUser().passport);
		assertEquals(ugid, sp("UGID"));
	}

	@Test
	public void j2RecreatedPageGetsUserFromCache() {
		MainActivity main = startApp();
		String passport = sp("passport");
		((HomePage) main.getCurrentContainer().getTopPage()).mHomeJsInterface.gotoRmbList();
		Intent mall = shadowOf(app()).getNextStartedActivity();
		ActivityController<PageActivity> c = Robolectric.buildActivity(PageActivity.class, mall).setup();
		BrowseTest.call(c.get().getWebView(), "gotoMsg"); // the mall's page opens the message centre
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);

		// The process dies: the in-memory user and the static root page class are gone.
		ConnectionUtil.getInstant(main).setUser(null, false);
		PageActivity.mRootPageCls = null;
		PageActivity page = Robolectric.buildActivity(PageActivity.class, mall).setup(saved).get();
		assertEquals(passport, ConnectionUtil.getInstant(page).getUser().passport);
		assertTrue(page.getCurrentContainer().getTopPage() instanceof TabPage2);
	}

	@Test
	public void j3MainTabs() {
		MainActivity main = startApp();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		assertTrue(main.findViewById(R.id.main_tab) instanceof BottomView);
		assertEquals(4, pager.getAdapter().getCount());
		HomePage home = (HomePage) main.getCurrentContainer().getTopPage();
		assertH5(home, "/sell/themelist.php");

		// Tapping a tab switches pages and highlights it; the "my" page loads when first shown.
		View my = main.findViewById(R.id.bottom_view_lay_my);
		my.performClick();
		assertEquals(3, pager.getCurrentItem());
		assertEquals(0xffe8e8e8, ((ColorDrawable) my.getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) main.findViewById(R.id.bottom_view_lay_ybtm).getBackground()).getColor());
		assertTrue(main.getCurrentContainer().getTopPage() instanceof MyPage2);
		assertH5(main.getCurrentContainer().getTopPage(), "/sell/myyb.php");
		assertTrue(tab(main, 1) instanceof LocalLiftPage);
		assertH5(tab(main, 1), "/sell/locallist.php");
		assertTrue(tab(main, 2) instanceof FruitPage);
		assertH5(tab(main, 2), "/sell/fruitlist.php");

		// H5 setTab on the home page switches tabs and runs the callback in the new tab.
		tab(main, 0);
		home.mHomeJsInterface.setTab("2", "false", "cb()");
		assertEquals(2, pager.getCurrentItem());
		assertEquals("javascript:DkJs.onJSEnd(cb(),'cb()')", url(main.getWebView()));

		// After load the home page asks its page for the start logo; the answer picks the next splash.
		tab(main, 0);
		shadowOf(home.getWeb()).getWebViewClient().onPageFinished(home.getWeb(), url(home.getWeb()));
		home.mHomeJsInterface.onJSEnd("2", "_phone_getStartLogo()");
		waitUntil(() -> sp(LaunchActivity.BG_KEY).equals("2"));

		// gotoRmbList opens the RMB mall.
		home.mHomeJsInterface.gotoRmbList();
		PageActivity rmb = startNext(PageActivity.class);
		assertTrue(rmb.getCurrentContainer().getTopPage() instanceof TabPage2);
		assertH5(rmb.getCurrentContainer().getTopPage(), "/sell/coingift.php");

		// The cart opens BuyCartPage; a TAB result switches tabs.
		main.findViewById(R.id.bottom_view_lay_buycart).performClick();
		Intent cart = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PageActivity.class.getName(), cart.getComponent().getClassName());
		assertEquals(BuyCartPage.class, PageActivity.mRootPageCls);
		assertEquals(0, pager.getCurrentItem());
		shadowOf(main).receiveResult(cart, Activity.RESULT_OK, new Intent().putExtra("TAB", true).putExtra("INDEX", "2"));
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void j3PushExtrasAreRouted() {
		String link = "http://localhost:18088/sell/themelist.php?corpid=5";
		MainActivity main = startApp("TYPE", "#9", "DATA", link, "TITLE", "News");
		PageActivity msg = startNext(PageActivity.class);
		assertTrue(msg.getCurrentContainer().getTopPage() instanceof MsgPage);
		assertEquals(link, url((WebView) msg.findViewById(R.id.user_info_wb_msg)));
		assertTrue(texts(msg.getWindow().getDecorView()).contains("News"));

		// Back from the message the home page asks the server for the unread count (two welcome
		// messages), which the "my" page's title shows.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		TextView num = (TextView) tab(main, 3).findViewById(R.id.title_view_msg_num);
		waitUntil(() -> num.getVisibility() == View.VISIBLE);
		assertEquals("2", num.getText().toString());

		startApp("TYPE", "#8", "DATA", "", "TITLE", "");
		assertTrue(startNext(PageActivity.class).getCurrentContainer().getTopPage() instanceof MyExchange);
		shadowOf(app()).clearNextStartedActivities();
		// "#1" (and any other type) stays on the home tab and opens nothing.
		assertTrue(startApp("TYPE", "#1").getCurrentContainer().getTopPage() instanceof HomePage);
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}
}
