package com.dk.kiddie;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dk.util.AliPayUtil;
import com.dk.util.WXPay;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server replacement on localhost:18088 (R.string.domain),
 * started once for all tests. The app's singletons keep the Context of the test that made them, so they
 * are cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(18088);
		}
	}

	@Before
	public void clearSingletons() throws Exception {
		for (String name : new String[] { "com.dk.util.SPUtil", "com.dk.util.ConnectionUtil",
				"com.dk.util.DialogUtil", "com.dk.util.AliPayUtil", "com.dk.util.WXPay",
				"com.dk.util.WXShareManager", "com.dk.util.QQShareManager", "com.dk.util.AreaUtil",
				"com.torsavio.util.MActivityManager", "com.torsavio.util.MBitmapCacheManager",
				"com.dk.kiddie.PageActivity" }) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		AliPayUtil.setResultForTest(1);
		WXPay.setInstalledForTest(false, false);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, moving its clock on, until the condition holds (10 s of real time at most). */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("condition not reached");
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity the app starts and creates it, as Android would. */
	protected static <T extends Activity> T startNext(Class<T> cls) {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		if (!next[0].getComponent().getClassName().equals(cls.getName())) {
			fail("started " + next[0].getComponent().getClassName() + ", not " + cls.getName());
		}
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	/** The texts of the visible text views under v, in layout order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
