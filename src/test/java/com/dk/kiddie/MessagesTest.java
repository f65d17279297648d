/*
 * Runs the messaging features as a user would, under Robolectric against the stub server held in
 * the static field server: the message centre, push binding and notifications, feedback chat,
 * seller chat, the about page, the optional update and the forced uninstall. Its static helpers
 * are shared with MessagesRulesTest: main starts the app through the splash, serverMessage and
 * push feed input from the server and push side, and notifications, tapLatestNotification, row and
 * clip read what the app shows. Private server state is reached by reflection, and tests that
 * change global state put it back in finally blocks.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dk.js.JsInterface;
import com.dk.js.MyPageJsInterface;
import com.dk.kiddie.layout.MsgPage;
import com.dk.util.SPUtil;
import com.dk.util.Util;
import com.mechat.mechatlibrary.ui.ConversationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages, push, feedback, customer chat, about, update and the forced uninstall (J49, J50, J53-J57), each as a
 * user runs it against the server replacement.
 */
public class MessagesTest extends AppTestBase {

	/** The splash screen registers a temporary user and opens the main screen. */
	static MainActivity main() {
		// setup runs the splash through its lifecycle; startNext then builds the MainActivity it
		// asked to start.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		return startNext(MainActivity.class);
	}

	static String passport() {
		// Returns "" when no passport is stored; callers that cut at the first '.' then throw.
		return (String) SPUtil.getInstant(app()).get("passport", "");
	}

	/** The server sends the user a message (as an order or exchange does), with the given reason. */
	@SuppressWarnings("unchecked")
	static void serverMessage(String title, int reason) throws Exception {
		// find is a private lookup of the account by passport, reached by reflection.
		Method find = StubServer.class.getDeclaredMethod("find", String.class);
		find.setAccessible(true);
		Object account = find.invoke(server, passport());
		Method message = StubServer.class.getDeclaredMethod("message", account.getClass(), String.class, String.class);
		message.setAccessible(true);
		// Adds one message whose title is the given text and whose body is that text plus "!".
		message.invoke(server, account, title, title + "!");
		Field msgs = account.getClass().getDeclaredField("msgs");
		msgs.setAccessible(true);
		((List<Map<String, Object>>) msgs.get(account)).get(0).put("reason", reason);
	}

	/** A push from the push service; pid names corp 5 (R.string.corpid) and the user's uid. */
	static void push(String title, String suffix) {
		// The pid reads 1.5.<uid>, where the uid is the passport's text before its first '.'.
		String url = "http://localhost:18088/sell/msg.php?pid=1.5." + passport().substring(0, passport().indexOf('.'));
		app().sendBroadcast(new Intent("com.dk.kiddie.PUSH").putExtra("message", "0001" + title + url + suffix));
		// Idling runs the push receiver before the caller checks notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Taps the newest notification and follows the splash screen to the main screen. */
	static MainActivity tapLatestNotification() throws Exception {
		List<Notification> all = notifications();
		// The PendingIntent starts the splash, which then starts the main screen, hence the two
		// startNext calls.
		all.get(all.size() - 1).contentIntent.send();
		startNext(LaunchActivity.class);
		return startNext(MainActivity.class);
	}

	static View row(ListView list, int position) {
		// getChildAt counts only on-screen rows, so the first visible position is subtracted: with
		// row 5 at the top, position 7 is child 2. An off-screen position gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String clip() {
		// Throws if nothing has been copied, since getPrimaryClip then returns null.
		return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0)
				.getText().toString();
	}

	@Test
	public void messageCentreListsPagesOpensAndDeletes() throws Exception {
		MainActivity main = main();
		// Twenty messages plus the two welcome messages from registration make 22, of which the
		// first page shows 20.
		for (int i = 0; i < 20; i++) {
			serverMessage("m" + i, 0);
		}
		((JsInterface) shadowOf(main.getWebView()).getJavascriptInterface("DkJs")).gotoMsg();
		PageActivity pa = startNext(PageActivity.class);
		final ListView list = (ListView) pa.findViewById(R.id.message_listview);
		waitUntil(() -> list.getCount() > 0);
		assertEquals(20, list.getCount());

		// Scrolled to the end, the next page comes: the two welcome messages.
		list.setSelection(19);
		waitUntil(() -> list.getLastVisiblePosition() == 19);
		((MsgPage) pa.getCurrentContainer().getTopPage()).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> list.getCount() == 22);

		list.setSelection(0);
		waitUntil(() -> list.getFirstVisiblePosition() == 0);
		// Row 0 is the newest message, m19.
		list.performItemClick(row(list, 0), 0, 0);
		View detail = pa.findViewById(R.id.user_info_lay_web);
		assertTrue(texts(detail).contains("m19"));
		assertTrue(shadowOf((WebView) pa.findViewById(R.id.user_info_wb_msg)).getLastLoadedUrl()
				.contains("/sell/msg.php?pushid="));
		// The title's back button closes the detail view and leaves the activity open.
		pa.findViewById(R.id.title_left_iv).performClick();
		assertEquals(View.GONE, detail.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertFalse(pa.isFinishing());

		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("确认删除该条信息么?"));
		// The delete confirmation uses the button id also used by the update dialog's update
		// button; confirming takes the count from 22 to 21.
		confirm.findViewById(R.id.dialog_update_btn_update).performClick();
		waitUntil(() -> list.getCount() == 21);

		// Back on the main screen the unread count is asked again and shows on the "my" title.
		pa.finish();
		// Finishing does not deliver the result under Robolectric, so the result is passed to the
		// main screen by hand.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		main.setCurrentItemNoAnim(3);
		waitUntil(() -> texts(main.getWindow().getDecorView()).contains("21"));
	}

	@Test
	public void pushBindsTheUserAndShowsNotificationThatOpensTheMessage() throws Exception {
		main();
		// The push service's bind answer reaches the server with the stored passport.
		app().sendBroadcast(new Intent("com.dk.kiddie.PUSH_BIND").putExtra("user_id", "u7").putExtra("channel_id", "c7"));
		Method find = StubServer.class.getDeclaredMethod("find", String.class);
		find.setAccessible(true);
		Object account = find.invoke(server, passport());
		Field pushId = account.getClass().getDeclaredField("pushId");
		pushId.setAccessible(true);
		// The bind request is sent in the background, hence the wait.
		waitUntil(() -> "u7/c7".equals(pushId.get(account)));
		int before = notifications().size();
		push("新品上架", "#9");
		assertEquals(before + 1, notifications().size());
		tapLatestNotification();
		PageActivity pa = startNext(PageActivity.class);
		View detail = pa.findViewById(R.id.user_info_lay_web);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(Arrays.asList("新品上架", "来自绿叶"), texts(detail));
		// The page loads the push's DATA url, which ends with its suffix.
		assertTrue(shadowOf((WebView) pa.findViewById(R.id.user_info_wb_msg)).getLastLoadedUrl().endsWith("#9"));
	}

	@Test
	public void feedbackChat() throws Exception {
		// In the afternoon a 12-hour clock would date a message just sent 12 hours back.
		TimeZone old = TimeZone.getDefault();
		// Picks a whole-hour offset that makes local time 15 o'clock: at 03 UTC, (15 - 3 + 24) %
		// 24 = 12 gives +12; at 20 UTC it gives 19, which is over 14 and becomes -5. Offsets
		// therefore stay between -9 and +14.
		int tz = (15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(tz > 14 ? tz - 24 : tz)));
		Field formatter = Util.class.getDeclaredField("dateFormatter");
		formatter.setAccessible(true);
		((ThreadLocal<?>) formatter.get(null)).remove();
		try {
			MainActivity main = main();
			main.setCurrentItemNoAnim(3);
			((MyPageJsInterface) main.getJSInterface()).gotoFeedback();
			DeviceActivity d = startNext(DeviceActivity.class);
			// The loading view hides once the first answer from the server is shown.
			waitUntil(() -> d.findViewById(R.id.device_lay_loading).getVisibility() == View.GONE);
			assertEquals(Arrays.asList("意见反馈", "发送", "亲爱的用户,您好,欢迎来到反馈中心。",
					"为了让您的反馈更快得到回复，您也可咨询客服QQ4000000000反馈问题。"), texts(d.getWindow().getDecorView()));
			EditText input = (EditText) d.findViewById(R.id.device_et_title);
			// Eleven submits, fb0 to fb10, so one message falls outside a first page of ten.
			for (int i = 0; i < 11; i++) {
				input.setText("fb" + i);
				d.findViewById(R.id.device_btn_submit).performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
			List<String> shown = texts(d.getWindow().getDecorView());
			// The last three texts are the time line, the newest message and the automatic reply.
			assertEquals(Arrays.asList("我\t1分钟前", "fb10", "感谢您的反馈！我们已经记录您的问题，会尽快回复您，请注意查看新留言。"),
					shown.subList(shown.size() - 3, shown.size()));
			// The input is cleared after each submit.
			assertEquals("", input.getText().toString());
			d.finish();

			// Opened again: the greetings and the newest ten; a pull brings the older one above them.
			((MyPageJsInterface) main.getJSInterface()).gotoFeedback();
			DeviceActivity d2 = startNext(DeviceActivity.class);
			final ListView list = (ListView) d2.findViewById(R.id.device_lv_content);
			// fb0 is not among these twelve rows until the pull.
			waitUntil(() -> list.getCount() == 12);
			d2.onRefresh();
			waitUntil(() -> list.getCount() == 13);
			// After the pull, row 2 holds fb0; the selection makes sure it is on screen for row.
			list.setSelection(2);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(texts(row(list, 2)).contains("fb0"));
			// A long press on a row copies its text to the clipboard.
			row(list, 2).performLongClick();
			assertEquals("fb0", clip());
		} finally {
			TimeZone.setDefault(old);
			((ThreadLocal<?>) formatter.get(null)).remove();
		}
	}

	@Test
	public void sellerChatLeavesTheFirstMessage() {
		MainActivity main = main();
		((JsInterface) shadowOf(main.getWebView()).getJavascriptInterface("DkJs")).gotoSellService("请问几天发货", "g=1001");
		Activity chat = startNext(ConversationActivity.class);
		assertTrue(texts(chat.getWindow().getDecorView()).get(0).contains("请问几天发货"));
	}

	static PageActivity openAbout() {
		MainActivity main = main();
		main.setCurrentItemNoAnim(3);
		((MyPageJsInterface) main.getJSInterface()).gotoAbout();
		PageActivity pa = startNext(PageActivity.class);
		// "有新版本" appears once the version check has answered, so callers can open the update
		// dialog.
		waitUntil(() -> texts(pa.getWindow().getDecorView()).contains("有新版本"));
		return pa;
	}

	@Test
	public void aboutPage() {
		PageActivity pa = openAbout();
		assertTrue(texts(pa.getWindow().getDecorView()).contains("蜂潮 1.0.1 (2015-06-01)"));
		assertTrue(((ImageView) pa.findViewById(R.id.about_erweima)).getDrawable() != null);
		pa.findViewById(R.id.about_lay_phone).performClick();
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent only fills in the number; it does not place a call.
		assertEquals("tel:4001234567", dial.getDataString());
		// A long press on the QQ group line copies the group number.
		pa.findViewById(R.id.about_lay_qq_group).performLongClick();
		assertEquals("100000001", clip());
		pa.findViewById(R.id.about_copyright_line).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pa.getCurrentContainer().getTopPage() instanceof com.dk.kiddie.layout.CopyrightPage);
		assertEquals("版权信息", texts(pa.getCurrentContainer().getTopPage().getRootView()).get(0));
	}

	@Test
	public void optionalUpdateDownloadsAndInstalls() throws Exception {
		PageActivity pa = openAbout();
		// The version line opens the update dialog built from the version check's answer.
		pa.findViewById(R.id.about_version_line).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(texts(dlg.getWindow().getDecorView()).contains("1. 修复已知问题\n2. 优化使用体验"));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.dialog_update_btn_cancel).getVisibility());
		dlg.findViewById(R.id.dialog_update_btn_update).performClick();
		// Unlike a forced update, the optional dialog closes as soon as the download starts.
		assertFalse(dlg.isShowing());
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file goes to the external cache as update.apk and must match the stub server's copy
		// byte for byte.
		assertEquals(new File(app().getExternalCacheDir(), "update.apk"), apk);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/update.apk")), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void serverNamedPackageMustBeUninstalled() throws Exception {
		Field f = StubServer.class.getDeclaredField("conf");
		f.setAccessible(true);
		Properties conf = (Properties) f.get(server);
		// delpkg names the package the server asks to remove; the shadow package manager must also
		// report it installed.
		conf.setProperty("delpkg", "com.example.old");
		PackageInfo old = new PackageInfo();
		old.packageName = "com.example.old";
		shadowOf(app().getPackageManager()).installPackage(old);
		try {
			MainActivity main = main();
			// The prompt opens only after the server answers, so the test waits for it.
			waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			Dialog dlg = ShadowDialog.getLatestDialog();
			assertTrue(texts(dlg.getWindow().getDecorView()).containsAll(Arrays.asList("请先卸载旧版应用", "卸载")));
			dlg.findViewById(R.id.dlg_enforce_btn_uninstall).performClick();
			Intent uninstall = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
			assertEquals("package:com.example.old", uninstall.getDataString());
			// The exit button finishes the main screen.
			dlg.findViewById(R.id.dlg_enforce_btn_exit).performClick();
			assertTrue(main.isFinishing());
		} finally {
			// server is static, so the setting would otherwise outlast this test.
			conf.setProperty("delpkg", "");
		}
	}
}
