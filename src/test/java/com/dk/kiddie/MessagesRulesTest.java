/*
 * Checks the rules behind push handling, message rows and the update dialog, running the app under
 * Robolectric against the stub server. Tests start the app through MessagesTest.main or build a
 * bare Activity, then drive broadcasts, notification taps, list clicks and dialog buttons, and
 * read the results from Robolectric shadows. The shadows keep every notification and broadcast
 * since the test began, so counts grow within a test and assertions compare against a count taken
 * earlier.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.bean.Version;
import com.dk.js.JsInterface;
import com.dk.kiddie.layout.MyExchange;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static com.dk.kiddie.MessagesTest.main;
import static com.dk.kiddie.MessagesTest.notifications;
import static com.dk.kiddie.MessagesTest.passport;
import static com.dk.kiddie.MessagesTest.push;
import static com.dk.kiddie.MessagesTest.row;
import static com.dk.kiddie.MessagesTest.serverMessage;
import static com.dk.kiddie.MessagesTest.tapLatestNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules behind messages, push and updates: push suffixes and who sees them, where a tapped push leads,
 * messages without detail, the update dialog's force flag and the download's result codes.
 */
public class MessagesRulesTest extends AppTestBase {

	/** The extras of the newest notification's intent: TYPE, DATA, TITLE. */
	private static String latest() {
		// Reads the last entry; with no notification posted, get(-1) throws, so call this only
		// after a push.
		List<Notification> all = notifications();
		// The shadow gives back the Intent the notification's PendingIntent was built from.
		Intent in = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
		// An absent extra would print as "null", so an expected value such as "#1||" means DATA
		// and TITLE were set to empty strings.
		return in.getStringExtra("TYPE") + "|" + in.getStringExtra("DATA") + "|" + in.getStringExtra("TITLE");
	}

	/**
	 * Counts every broadcast with the shop's message action since the test began, not just since
	 * the last push.
	 */
	private static int shopBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			n += "com.dk.kiddie.yaobao.msg".equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void pushSuffixesAndTheShopKeeperCheck() {
		main();
		// The uid is the passport's text before its first '.'; a passport without a dot gives
		// indexOf -1 and substring throws.
		String uid = passport().substring(0, passport().indexOf('.'));
		String url = "http://localhost:18088/sell/msg.php?pid=1.5." + uid;
		// Each pair is a suffix and the expected TYPE|DATA|TITLE: "#index" maps to "#1" and
		// "#exchange" to "#8", while "#9" and an unknown suffix carry the full url as DATA and the
		// title.
		String[][] cases = { { "#1", "#1||" }, { "#index", "#1||" }, { "#2", "#2||" }, { "#3", "#3||" },
				{ "#4", "#4||" }, { "#5", "#5||" }, { "#6", "#6||" }, { "#7", "#7||" }, { "#71", "#71||" },
				{ "#72", "#72||" }, { "#8", "#8||" }, { "#exchange", "#8||" }, { "#10", "#10||" },
				{ "#9", "#9|" + url + "#9|标题" }, { "#other", "#9|" + url + "#other|标题" } };
		for (String[] c : cases) {
			push("标题", c[0]);
			assertEquals(c[0], c[1], latest());
		}
		// 13 of the 15 pushes (15 - 2) must raise the shop broadcast.
		assertEquals(cases.length - 2, shopBroadcasts());

		// Another corp, or a uid other than the passport's (also one it starts with): only "#1" is shown.
		int before = notifications().size();
		// The pids are corp 6 with the right uid, the uid with a "9" in front, and the uid minus
		// its last character; each gets "#9" and "#1", and only one notification per pid, three in
		// all, may appear.
		for (String pid : new String[] { "1.6." + uid, "1.5.9" + uid, "1.5." + uid.substring(0, uid.length() - 1) }) {
			send(pid, "#9");
			send(pid, "#1");
		}
		assertEquals(before + 3, notifications().size());

		// Without a stored passport too.
		SPUtil.getInstant(app()).save("passport", "");
		send("1.5." + uid, "#2");
		send("1.5." + uid, "#1");
		assertEquals(before + 4, notifications().size());
	}

	/**
	 * Builds the same message as push, "0001" + title + url + suffix, but with any pid; idling
	 * runs the receiver before anything is counted.
	 */
	private static void send(String pid, String suffix) {
		app().sendBroadcast(new Intent("com.dk.kiddie.PUSH").putExtra("message",
				"0001标题http://localhost:18088/sell/msg.php?pid=" + pid + suffix));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappedPushOpensExchangesOrStaysHome() throws Exception {
		main();
		push("兑换", "#8");
		tapLatestNotification();
		PageActivity pa = startNext(PageActivity.class);
		// Tapping a "#8" push ends on a PageActivity whose top page is the exchanges page.
		assertTrue(pa.getCurrentContainer().getTopPage() instanceof MyExchange);

		push("首页", "#1");
		MainActivity main = tapLatestNotification();
		// Idling lets any start posted to the looper happen before the check that nothing else was
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertTrue(main.getCurrentContainer().getTopPage() instanceof com.dk.kiddie.layout.HomePage);
	}

	@Test
	public void reasonTwoAndFourOpenNoDetail() throws Exception {
		MainActivity main = main();
		// serverMessage sets the reason on index 0, the message just added, and the list shows
		// newest first, so rows 0, 1 and 2 are r0, r4 and r2.
		serverMessage("r2", 2);
		serverMessage("r4", 4);
		serverMessage("r0", 0);
		((JsInterface) shadowOf(main.getWebView()).getJavascriptInterface("DkJs")).gotoMsg();
		PageActivity pa = startNext(PageActivity.class);
		final ListView list = (ListView) pa.findViewById(R.id.message_listview);
		// At least three rows, because the list may also hold the registration's welcome messages.
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() >= 3);
		View detail = pa.findViewById(R.id.user_info_lay_web);
		list.performItemClick(row(list, 2), 2, 2);
		list.performItemClick(row(list, 1), 1, 1);
		// Neither the reason 2 nor the reason 4 row opens the detail view.
		assertEquals(View.GONE, detail.getVisibility());
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertTrue(texts(detail).contains("r0"));
	}

	/**
	 * Builds a Version from a JSON answer carrying the force flag and file url, and returns the
	 * dialog showUpdate just opened.
	 */
	private static Dialog update(Activity a, String force, String file) {
		DialogUtil.getInstant(a).showUpdate(new Version("{\"ret\":\"succ\",\"new\":\"1\",\"force\":\"" + force
				+ "\",\"ver\":\"9.0\",\"note\":\"说明\",\"url\":\"" + file + "\"}"));
		return ShadowDialog.getLatestDialog();
	}

	private static String toast() {
		// Reads the custom toast view's text; with no toast shown yet, getLatestToast returns null
		// and this throws.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_view_tv_msg)).getText().toString();
	}

	@Test
	public void forcedUpdateCannotBeCancelledAndKeepsItsButton() {
		// A plain Activity is enough as the dialog's context; no app screen is needed.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog optional = update(a, "0", "http://localhost:18088/files/update.apk");
		assertTrue(shadowOf(optional).isCancelable());
		assertEquals(View.VISIBLE, optional.findViewById(R.id.dialog_update_btn_cancel).getVisibility());
		optional.dismiss();

		Dialog forced = update(a, "1", "http://localhost:18088/files/update.apk");
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(View.GONE, forced.findViewById(R.id.dialog_update_btn_cancel).getVisibility());
		final Button btn = (Button) forced.findViewById(R.id.dialog_update_btn_update);
		// After the click the button reads "下载中" while the download runs and "下载完成" once it ends,
		// and the forced dialog stays open.
		btn.performClick();
		assertEquals("下载中", btn.getText().toString());
		waitUntil(() -> "下载完成".equals(btn.getText().toString()));
		assertTrue(forced.isShowing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
	}

	@Test
	public void downloadFailuresTellWhy() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the lambda read a button that changes with each case.
		final Button[] btn = new Button[1];
		// A file the stub server lacks and port 1, where nothing listens, must each produce their
		// own toast.
		String[][] cases = { { "http://localhost:18088/files/none.apk", "下载失败,请重试" },
				{ "http://localhost:1/update.apk", "网络异常" } };
		for (String[] c : cases) {
			btn[0] = (Button) update(a, "1", c[0]).findViewById(R.id.dialog_update_btn_update);
			btn[0].performClick();
			// The button returning to its idle label marks the end of the failed download.
			waitUntil(() -> "下载".equals(btn[0].getText().toString()));
			assertEquals(c[1], toast());
		}
		// No room for the file: the download reports -1 (not to be made here).
		Field h = DialogUtil.class.getDeclaredField("mHandler");
		h.setAccessible(true);
		((Handler) h.get(DialogUtil.getInstant(a))).sendEmptyMessage(-1);
		// Idling delivers the -1 message to the handler on the main looper before the toast is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("存储空间不足", toast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
