/*
 * Runs the account jobs end to end through the app's screens against the local test server, and
 * holds the static helpers that the other account tests import. Accounts are created through the
 * app's own ConnectionUtil requests in registered(). Screens are driven by setting view text,
 * clicking, and waiting for a toast. startNext builds each activity the app launches, and returnTo
 * hands a finished activity's result back to its caller the way Android would. Each test uses
 * fresh phone numbers, so accounts left on the shared server by earlier tests do not collide with
 * its own.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.js.MyPageJsInterface;
import com.dk.kiddie.layout.CoinPage;
import com.dk.kiddie.layout.ForgetPassPage;
import com.dk.kiddie.layout.LnamePage;
import com.dk.kiddie.layout.LocationPage;
import com.dk.kiddie.layout.PassPage;
import com.dk.kiddie.layout.UserInfoPage;
import com.dk.util.ConnectionUtil;
import com.dk.util.SPUtil;
import com.peldenix.pages.AbsPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Random;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J4-J11 of the account area, run through the screens against the server replacement. */
public class AccountTest extends AppTestBase {
	/**
	 * Starts at a random value and counts up on each phone() call, so numbers in one run never
	 * repeat and separate runs rarely overlap.
	 */
	private static int next = new Random().nextInt(90000000);

	static String phone() {
		// Adding 100000000 keeps the middle part at nine digits, giving 11 in all; with next = 5
		// the result is "13" + "100000005" = "13100000005".
		return "13" + (100000000 + next++);
	}

	/** A reply of the app's own request, made through ConnectionUtil. */
	static String call(Consumer<ConnectionUtil.OnDataLoadEndListener> request) {
		// A one-element array lets the lambda store the reply; a null reply becomes "" so the
		// wait, which ends on any non-null value, still ends.
		final String[] r = new String[1];
		request.accept(s -> r[0] = s == null ? "" : s);
		// Turns the main looper until the listener has fired, failing after 10 s.
		waitUntil(() -> r[0] != null);
		return r[0];
	}

	/** A registered account made through the app's requests (SMS code, then RSA register) on a new device id. */
	static User registered(String phone, String pwd) {
		ConnectionUtil c = ConnectionUtil.getInstant(app());
		// The code is requested first, so the server has one for this phone when smsCode is read
		// for the register call.
		call(l -> c.sendCode("reg", phone, false, l));
		User u = new User(call(l -> c.reg(phone, pwd, server.smsCode(phone), "", l)));
		// Fails at once if the server refused the registration, so later steps never run on a
		// missing account.
		assertTrue(u.isResultSuccess());
		return u;
	}

	/**
	 * Logs in again by passport to read the account as the server now holds it, for example coins,
	 * nickname or avatar.
	 */
	static User relogin(String passport) {
		return new User(call(l -> ConnectionUtil.getInstant(app()).login(passport, l)));
	}

	/**
	 * The user the app holds now; the tests expect null after a logout.
	 */
	static User user() {
		return ConnectionUtil.getInstant(app()).getUser();
	}

	static Object sp(String key, Object dflt) {
		return SPUtil.getInstant(app()).get(key, dflt);
	}

	/** The text of the last toast, the app's own toast view included. */
	static String toast() {
		// The app's own toasts carry their text in toast_view_tv_msg inside a custom view, so that
		// view is read first; other toasts fall back to Robolectric's recorded text.
		Toast t = ShadowToast.getLatestToast();
		if (t != null && t.getView() != null) {
			return ((TextView) t.getView().findViewById(R.id.toast_view_tv_msg)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitToast(String text) {
		// Resetting after a match means a later waitToast for the same text needs a new toast and
		// cannot match this one again.
		waitUntil(() -> text.equals(toast()));
		ShadowToast.reset();
	}

	/** A view of an activity, or of a page (pages below the top one hold the same ids). */
	static View find(Object in, int id) {
		return in instanceof Activity ? ((Activity) in).findViewById(id) : ((AbsPage) in).findViewById(id);
	}

	static void set(Object in, int id, String text) {
		((TextView) find(in, id)).setText(text);
	}

	static void click(Object in, int id) {
		find(in, id).performClick();
	}

	/** Hands the finished activity's result to the activity that started it for a result. */
	static void returnTo(Activity caller, Activity done) {
		ShadowActivity s = shadowOf(done);
		// The finished activity's own start intent is passed as the request, so it matches the
		// caller's pending start-for-result.
		shadowOf(caller).receiveResult(done.getIntent(), s.getResultCode(), s.getResultIntent());
	}

	static MainActivity startMain() {
		// LaunchActivity opens MainActivity, which startNext then builds.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		return startNext(MainActivity.class);
	}

	static AbsPage top(PageActivity a) {
		return a.getCurrentContainer().getTopPage();
	}

	/** The profile of a registered user logged in at start: "my" tab, then DkJs.gotoUserInfo(). */
	static PageActivity openUserInfo(User u) {
		// Saved before the main screen starts, so the app starts logged in as this account rather
		// than a temporary user.
		SPUtil.getInstant(app()).save("passport", u.passport);
		MainActivity main = startMain();
		main.setCurrentItemNoAnim(3);
		((MyPageJsInterface) main.getJSInterface()).gotoUserInfo();
		PageActivity page = startNext(PageActivity.class);
		assertTrue(top(page) instanceof UserInfoPage);
		return page;
	}

	@Test
	public void j4LoginWithCodeOnNewPhone() {
		String phone = phone();
		registered(phone, "pw1");
		MainActivity main = startMain();
		((JsInterface) main.getJSInterface()).showLoginDlg();
		LoginActivity login = startNext(LoginActivity.class);
		set(login, R.id.login_et_phone, phone);
		// The code row shows because this phone has never logged in on this device.
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_lay_code).getVisibility());
		click(login, R.id.login_btn_code);
		waitToast("发送成功");
		TextView send = (TextView) login.findViewById(R.id.login_btn_code);
		// After a send, the button counts down from 60 and cannot be clicked.
		assertEquals("60", send.getText().toString());
		assertFalse(send.isClickable());
		// Moving the paused main looper 61 s ends the countdown and restores the label and the
		// click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(login.getString(R.string.send_code), send.getText().toString());
		assertTrue(send.isClickable());

		set(login, R.id.login_et_code, server.smsCode(phone));
		set(login, R.id.login_et_pass, "pw1");
		click(login, R.id.login_btn_submit);
		// A successful login finishes with RESULT_OK and stores the passport and LOGIN_PHONE;
		// LOGOUT is cleared to false.
		waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String passport = user().passport;
		assertEquals(phone, user().phone);
		assertEquals(passport, sp("passport", ""));
		assertEquals(phone, sp("LOGIN_PHONE", ""));
		assertEquals(false, sp("LOGOUT", true));
		returnTo(main, login);
		// The main page reloads with the new passport; the trailing '&' makes sure the value ends
		// there, so a longer passport with the same start cannot match.
		waitUntil(() -> shadowOf(main.getWebView()).getLastLoadedUrl().contains("passport=" + passport + "&"));
	}

	@Test
	public void j5RegisterWithInviteTurnsTemporaryUser() {
		User inviter = registered(phone(), "pw");
		MainActivity main = startMain();
		User temp = user();
		// Starting with no saved passport gives a temporary user with utype 0.
		assertEquals(0, temp.utype);
		((JsInterface) main.getJSInterface()).showLoginDlg();
		LoginActivity login = startNext(LoginActivity.class);
		click(login, R.id.login_tv_reg);
		RegActivity reg = startNext(RegActivity.class);
		String phone = phone();
		set(reg, R.id.reg_et_phone, phone);
		click(reg, R.id.reg_btn_code);
		waitToast("发送成功");
		set(reg, R.id.reg_et_code, server.smsCode(phone));
		set(reg, R.id.reg_et_pass, "secret");
		set(reg, R.id.reg_et_vist_code, inviter.code);
		((CheckBox) reg.findViewById(R.id.reg_reg_cb)).setChecked(true);
		click(reg, R.id.reg_btn_submit);
		waitUntil(reg::isFinishing);
		// Registration's result is handed to the login screen, which then finishes with RESULT_OK
		// as well.
		returnTo(login, reg);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		User u = user();
		// Registering converts the temporary account instead of making a new one: the passport
		// stays the same, utype becomes 1 and 100 coins are added.
		assertEquals(temp.passport, u.passport);
		assertEquals(1, u.utype);
		assertEquals(temp.coin + 100, u.coin);
		assertEquals(phone, sp("LOGIN_PHONE", ""));
		// The inviter also gains 100 coins, and a phone-and-password login returns the converted
		// passport.
		assertEquals(inviter.coin + 100, relogin(inviter.passport).coin);
		assertEquals(temp.passport, new User(call(l -> ConnectionUtil.getInstant(app()).login(phone, "secret", "0", "", l))).passport);
	}

	@Test
	public void j6Agreement() throws Exception {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		click(reg, R.id.reg_tv_pro);
		ProActivity pro = startNext(ProActivity.class);
		// The agreement screen shows its title and loads the bundled pro.html asset, which must
		// exist and contain agreement text.
		assertTrue(texts(pro.getWindow().getDecorView()).contains("用户协议"));
		assertEquals("file:///android_asset/pro.html", shadowOf((android.webkit.WebView) pro.findViewById(R.id.pro_wb_pro)).getLastLoadedUrl());
		assertTrue(new String(app().getAssets().open("pro.html").readAllBytes(), "UTF-8").contains("协议"));
		// The title bar's left icon closes the screen.
		click(pro, R.id.title_left_iv);
		assertTrue(pro.isFinishing());
	}

	@Test
	public void j7ResetPassword() {
		String phone = phone();
		registered(phone, "old");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_tv_forget_pass);
		PageActivity page = startNext(PageActivity.class);
		assertTrue(top(page) instanceof ForgetPassPage);
		set(page, R.id.forget_pass_et_phone, phone);
		click(page, R.id.forget_pass_btn_resend);
		waitToast("发送成功");
		set(page, R.id.forget_pass_et_code, server.smsCode(phone));
		set(page, R.id.forget_pass_et_pass, "new");
		click(page, R.id.forget_pass_btn_submit);
		waitToast("修改成功");
		// A successful reset closes the page.
		assertTrue(page.isFinishing());
		ConnectionUtil c = ConnectionUtil.getInstant(app());
		// The server now accepts the new password, and the old one is refused with the
		// wrong-password tip.
		assertTrue(new User(call(l -> c.login(phone, "new", "0", "", l))).isResultSuccess());
		assertEquals("密码错误", new User(call(l -> c.login(phone, "old", "0", "", l))).tip);
	}

	@Test
	public void j8ChangePassword() {
		String phone = phone();
		PageActivity page = openUserInfo(registered(phone, "old"));
		click(page, R.id.user_info_lay_password);
		assertTrue(top(page) instanceof PassPage);
		set(page, R.id.user_info_update_pass_et_src_pass, "old");
		set(page, R.id.user_info_update_pass_et_new_pass, "new2");
		set(page, R.id.user_info_update_pass_et_confirm_pass, "new2");
		click(page, R.id.user_info_update_pass_btn_submit);
		waitToast("修改成功");
		// After success the password page is popped, leaving the profile on top.
		assertTrue(top(page) instanceof UserInfoPage);
		User again = new User(call(l -> ConnectionUtil.getInstant(app()).login(phone, "new2", "0", "", l)));
		// The passport the app holds equals the one the server returns for the new password.
		assertEquals(again.passport, user().passport);
	}

	@Test
	public void j9ChangeNickname() {
		PageActivity page = openUserInfo(registered(phone(), "pw"));
		click(page, R.id.user_info_lay_lname);
		assertTrue(top(page) instanceof LnamePage);
		// The delete icon clears the old nickname before the new one is typed.
		click(page, R.id.user_info_update_lname_img_del);
		set(page, R.id.user_info_update_lname_et_lname, "小星");
		// The save action sits in the page's own title bar, so it is looked up on the top page.
		click(top(page), R.id.title_right_tv);
		waitToast("修改成功");
		assertTrue(top(page) instanceof UserInfoPage);
		assertEquals("小星", ((TextView) page.findViewById(R.id.user_info_tv_lname)).getText().toString());
		// The server holds the new nickname too, not only the profile row.
		assertEquals("小星", relogin(user().passport).nick);
	}

	@Test
	public void j10ProfileRowsAvatarAndLogout() throws Exception {
		String phone = phone();
		User u = registered(phone, "pw");
		PageActivity page = openUserInfo(u);
		assertTrue(texts(page.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(phone, "" + u.coin, "蜂潮")));
		click(page, R.id.user_info_lay_coin);
		assertTrue(top(page) instanceof CoinPage);
		// Back pops the sub-page, so the profile's rows can be clicked again.
		page.onBackPressed();
		click(page, R.id.user_info_lay_location);
		assertTrue(top(page) instanceof LocationPage);
		page.onBackPressed();

		click(page, R.id.user_info_lay_icon);
		// Tapping the avatar asks for an image with ACTION_GET_CONTENT for a result.
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		byte[] png = Files.readAllBytes(Paths.get("stubs/server/files/avatar.png"));
		Uri uri = Uri.parse("content://gallery/avatar.png");
		// The content resolver serves the PNG's bytes for the chosen uri, as a gallery would.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The upload is done once the user's logo points to an /upload/ path; a new login by
		// passport returns the same logo.
		waitUntil(() -> user().logo != null && user().logo.contains("/upload/"));
		assertEquals(user().logo, relogin(u.passport).logo);

		click(page, R.id.user_info_btn_logout);
		// Logout closes the profile, drops the user and sets LOGOUT.
		assertTrue(page.isFinishing());
		assertNull(user());
		assertEquals(true, sp("LOGOUT", false));
	}

	@Test
	public void j11PartnerSignIn() {
		String phone = phone();
		User u = registered(phone, "pw");
		// A package with a readable label is installed so the sign-in screen can name the app
		// asking for sign-in.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.game";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.nonLocalizedLabel = "Star Game";
		shadowOf(app().getPackageManager()).installPackage(pi);
		Intent start = new Intent("com.dk.kiddie.EMPOWER").putExtra("PKG", pi.packageName);

		EmpowerActivity first = Robolectric.buildActivity(EmpowerActivity.class, start).setup().get();
		assertTrue(texts(first.getWindow().getDecorView()).contains("Star Game"));
		// On the first visit the flipper shows child 1, the phone and password form.
		assertEquals(1, ((ViewFlipper) first.findViewById(R.id.empower_vf_main)).getDisplayedChild());
		set(first, R.id.empower_login_et_phone, phone);
		set(first, R.id.empower_login_et_password, "pw");
		click(first, R.id.empower_login_btn_login);
		waitUntil(first::isFinishing);
		// A successful sign-in writes the passport under "kiddle_p" in system settings and
		// broadcasts the sign-in action.
		assertEquals(u.passport, Settings.System.getString(app().getContentResolver(), "kiddle_p"));
		assertEquals("com.action.kiddlesdk.empower", shadowOf(app()).getBroadcastIntents().get(0).getAction());

		EmpowerActivity again = Robolectric.buildActivity(EmpowerActivity.class, start).setup().get();
		// On the next visit child 0 shows instead, and one tap signs in again and sends a second
		// broadcast.
		assertEquals(0, ((ViewFlipper) again.findViewById(R.id.empower_vf_main)).getDisplayedChild());
		click(again, R.id.empower_btn_login);
		waitUntil(again::isFinishing);
		assertEquals(2, shadowOf(app()).getBroadcastIntents().size());

		EmpowerActivity cancel = Robolectric.buildActivity(EmpowerActivity.class, start).setup().get();
		click(cancel, R.id.empower_btn_cancel);
		assertTrue(cancel.isFinishing());
		// Cancel closes the screen and sends the ".back" action as the third broadcast.
		assertEquals("com.action.kiddlesdk.empower.back", shadowOf(app()).getBroadcastIntents().get(2).getAction());
	}

	@Test
	public void smsFillsCode() {
		// GSM deliver PDU from 10086: "Your code 482913"
		byte[] pdu = HexFormat.of().parseHex("000405810180F600005210101100000010D9775D0E1ABFC965100D27CBC566");
		// "pdus" holds one raw PDU per message, and "format" tells the platform how to parse it.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu })
				.putExtra("format", "3gpp");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		app().sendBroadcast(sms);
		// Idling the main looper delivers the broadcast to both open screens.
		shadowOf(Looper.getMainLooper()).idle();
		// Both the login and the register screens fill their code field with the same code.
		assertEquals("482913", ((TextView) login.findViewById(R.id.login_et_code)).getText().toString());
		assertEquals("482913", ((TextView) reg.findViewById(R.id.reg_et_code)).getText().toString());
	}
}
