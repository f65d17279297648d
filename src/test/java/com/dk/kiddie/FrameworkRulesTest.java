package com.dk.kiddie;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dk.bean.BaseBean;
import com.dk.bean.Product;
import com.dk.bean.ShopInfo;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.SPUtil;
import com.peldenix.pages.AbsLayoutPage;
import com.peldenix.pages.PageContainer;
import com.torsavio.util.MBaseActivity;
import com.torsavio.util.MBitmapCacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the start-up jobs rest on. */
public class FrameworkRulesTest extends AppTestBase {

	public static class Probe extends MBaseActivity {
		@Iview(R.id.launch_logo)
		LinearLayout logo;
		List<String> calls = new ArrayList<String>();

		@Override
		public void findId() {
			calls.add("findId " + (logo != null));
		}

		@Override
		public void setListener() {
			calls.add("setListener");
		}
	}

	@Test
	public void injectionFillsFieldsThenFindIdThenSetListener() {
		Probe p = Robolectric.buildActivity(Probe.class).setup().get();
		p.setContentView(R.layout.launch);
		p.setContentView(new View(p));
		assertEquals(Arrays.asList("findId true", "setListener", "findId false", "setListener"), p.calls);
	}

	static class Page extends AbsLayoutPage {
		boolean keepBack;

		Page(Context c) {
			super(R.layout.launch, c);
		}

		@Override
		public boolean onBackPressed() {
			return keepBack;
		}

		@Override
		public void notifyPageWebViewResumed() {
		}

		@Override
		public WebView getWeb() {
			return null;
		}

		@Override
		public JsInterface getJSInterface() {
			return null;
		}
	}

	@Test
	public void pageContainerStack() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PageContainer c = new PageContainer(a);
		Page root = new Page(a), second = new Page(a), third = new Page(a);
		c.pushView(root, false);
		c.pushView(second, true);
		assertSame(second, c.getTopPage());
		assertSame(c, second.getContainer());
		assertEquals(View.GONE, root.getRootView().getVisibility());

		// Back pops the top page; on the root it is not used and the root stays.
		assertTrue(c.onBackPressed());
		assertSame(root, c.getTopPage());
		assertEquals(View.VISIBLE, root.getRootView().getVisibility());
		assertFalse(c.onBackPressed());
		c.popTopView(false);
		assertSame(root, c.getTopPage());
		assertEquals(1, c.getChildCount());

		// A page that uses the back press itself stays.
		second.keepBack = true;
		c.pushView(second, false);
		assertTrue(c.onBackPressed());
		assertSame(second, c.getTopPage());

		// replaceTopView swaps the top page; the root below stays hidden.
		c.replaceTopView(third, false);
		assertSame(third, c.getTopPage());
		assertEquals(2, c.getChildCount());
		assertEquals(View.GONE, root.getRootView().getVisibility());
		c.popTopView(false);
		assertSame(root, c.getTopPage());
	}

	@Test
	public void spUtilKeepsTypes() {
		SPUtil sp = SPUtil.getInstant(app());
		sp.save("b", true);
		sp.save("i", 3);
		sp.save("s", "x");
		assertEquals(Boolean.TRUE, sp.get("b", false));
		assertEquals(3, sp.get("i", 0));
		assertEquals("x", sp.get("s", ""));
		assertEquals(7, sp.get("none", 7));
		assertNull(sp.get("none", null));
	}

	/** Beans keep what the JSON says: also a field with a default; a JSON null is no value. */
	@Test
	public void beansKeepTheJsonValues() {
		assertEquals("快来摇", new Product("{\"share\":\"快来摇\"}").share);
		assertEquals("", new Product("{}").share);
		assertTrue(new ShopInfo("{\"isCheck\":true}").isCheck);
		assertEquals("网络连接失败", new BaseBean("{\"ret\":\"fail\",\"tip\":null}").getShowTip());
	}

	/** An image asked for while the loader's batch is ending still loads. */
	@Test
	public void imageAskedForAsABatchEndsLoads() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a file not yet cached is no image, as on a device
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MBitmapCacheManager m = MBitmapCacheManager.getIntant(a);
		String files = "http://" + a.getString(R.string.domain) + "/files/";
		ImageView first = new ImageView(a), second = new ImageView(a);
		m.setBitmapFromUrl(first, files + "card1.png", -1, false);
		// the batch has the first image; the main thread has not yet handled its end
		for (int i = 0; i < 1000 && m.getBitmap("card1.png") == null; i++) {
			Thread.sleep(10);
		}
		m.setBitmapFromUrl(second, files + "card2.png", -1, false);
		waitUntil(() -> first.getDrawable() != null && second.getDrawable() != null);
	}

	/** The resource the splash background was made from, -1 for a file. */
	static int splash() {
		Activity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		return shadowOf(a.findViewById(R.id.launch_logo).getBackground()).getCreatedFromResId();
	}

	@Test
	public void splashBackgroundAndLogout() throws Exception {
		// A logged-out user without a passport skips the network: no registration, and MainActivity still opens.
		SPUtil sp = SPUtil.getInstant(app());
		sp.save("LOGOUT", true);
		assertEquals(R.drawable.launch_logo, splash());
		startNext(MainActivity.class);
		assertNull(ConnectionUtil.getInstant(app()).getUser());
		assertEquals("", sp.get("UGID", ""));

		// BG_KEY "2" picks launch_next, also when the stored logo file is missing; an existing file wins.
		sp.save(LaunchActivity.BG_KEY, "2");
		assertEquals(R.drawable.launch_next, splash());
		File f = new File(app().getCacheDir(), "logo.png");
		sp.save("LOGO_IMG", f.getPath());
		assertEquals(R.drawable.launch_next, splash());
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals(-1, splash());
	}

	@Test
	public void passportFallsBackToUpperCaseKey() {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		startNext(MainActivity.class);
		SPUtil sp = SPUtil.getInstant(app());
		String passport = sp.get("passport", "").toString();
		sp.save("passport", "");
		sp.save("PASSPORT", passport);
		ConnectionUtil.getInstant(app()).setUser(null, false);

		Robolectric.buildActivity(LaunchActivity.class).setup();
		startNext(MainActivity.class);
		assertEquals(passport, ConnectionUtil.getInstant(app()).getUser().passport);
		assertEquals(passport, sp.get("passport", ""));
	}
}
