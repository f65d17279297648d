/*
 * Drives the login, registration and password screens under Robolectric to check which field each
 * refusal names, in what order, and what the server refuses. It reuses AccountTest's helpers to
 * type into views, click, and wait for a toast with an exact text. Each test sets the state a
 * screen reads when it is built before building it: a saved last-login phone, a newly registered
 * account, or PageActivity's root page class. Empty fields are named one at a time, so the tests
 * fill one field per step and expect the next prompt.
 */
package com.dk.kiddie;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.dk.kiddie.layout.ForgetPassPage;
import com.dk.kiddie.layout.PassPage;
import com.dk.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.dk.kiddie.AccountTest.click;
import static com.dk.kiddie.AccountTest.phone;
import static com.dk.kiddie.AccountTest.registered;
import static com.dk.kiddie.AccountTest.set;
import static com.dk.kiddie.AccountTest.sp;
import static com.dk.kiddie.AccountTest.user;
import static com.dk.kiddie.AccountTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The account rules: when a code is asked, the order of the checks, the server's refusals, logout. */
public class AccountRulesTest extends AppTestBase {

	@Test
	public void codeRowShowsForAPhoneOtherThanTheLastLoggedIn() {
		// Saved before the activity is built, so the screen has a last-logged-in phone to compare
		// the typed one against.
		SPUtil.getInstant(app()).save("LOGIN_PHONE", "13800000000");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View row = login.findViewById(R.id.login_lay_code);
		set(login, R.id.login_et_phone, "13900000000");
		assertEquals(View.VISIBLE, row.getVisibility());
		set(login, R.id.login_et_phone, "1380000000");
		// Ten digits differ from the saved phone but still hide the row, so only a full-length
		// different number brings it up.
		assertEquals(View.GONE, row.getVisibility());
		set(login, R.id.login_et_phone, "13800000000");
		assertEquals(View.GONE, row.getVisibility());
	}

	@Test
	public void loginRefusesEmptyFieldsWrongCodeAndWrongPassword() {
		String phone = phone();
		registered(phone, "right");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With every field empty, the phone is named first, then the password, and only then the
		// code.
		click(login, R.id.login_btn_submit);
		waitToast("请输入手机号");
		set(login, R.id.login_et_phone, phone);
		click(login, R.id.login_btn_submit);
		waitToast("请输入密码");
		set(login, R.id.login_et_pass, "wrong");
		click(login, R.id.login_btn_submit);
		waitToast("请输入验证码");
		click(login, R.id.login_btn_code);
		waitToast("发送成功");
		set(login, R.id.login_et_code, "000000");
		click(login, R.id.login_btn_submit);
		// A wrong code is refused before the password is checked; with the server's real code the
		// next refusal is the password.
		waitToast("验证码错误");
		set(login, R.id.login_et_code, server.smsCode(phone));
		click(login, R.id.login_btn_submit);
		waitToast("密码错误");
		// Neither refusal closes the screen or leaves a user logged in.
		assertFalse(login.isFinishing());
		assertNull(user());
	}

	@Test
	public void registerChecksPhoneCodePasswordThenAgreement() {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		// Ids are stored as strings so each step fits one String[]; step[0] is parsed back to the
		// id.
		String[][] steps = { { "" + R.id.reg_et_phone, phone(), "请输入手机号" }, { "" + R.id.reg_et_code, "000000", "请输入验证码" },
				{ "" + R.id.reg_et_pass, "pw", "请输入密码" } };
		// Each pass submits, expects the prompt for the first field still empty, then fills that
		// field: phone, then code, then password.
		for (String[] step : steps) {
			click(reg, R.id.reg_btn_submit);
			waitToast(step[2]);
			set(reg, Integer.parseInt(step[0]), step[1]);
		}
		CheckBox agree = (CheckBox) reg.findViewById(R.id.reg_reg_cb);
		// The agreement is checked only after all three fields hold text.
		agree.setChecked(false);
		click(reg, R.id.reg_btn_submit);
		waitToast("请详细阅读星果服务协议");
		agree.setChecked(true);
		click(reg, R.id.reg_btn_submit);
		// Once the agreement is ticked, the form reaches the server, which refuses the made-up
		// code.
		waitToast("验证码错误");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void forgetPassChecksEmptyFieldsInOrder() {
		// Static, so it must be set before each build; AppTestBase clears PageActivity's statics
		// before every test.
		PageActivity.mRootPageCls = ForgetPassPage.class;
		PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
		// Resend checks the phone just as submit does.
		click(page, R.id.forget_pass_btn_resend);
		waitToast("请输入手机号");
		click(page, R.id.forget_pass_btn_submit);
		waitToast("请输入手机号");
		set(page, R.id.forget_pass_et_phone, phone());
		click(page, R.id.forget_pass_btn_submit);
		waitToast("请输入验证码");
		set(page, R.id.forget_pass_et_code, "123456");
		click(page, R.id.forget_pass_btn_submit);
		waitToast("请输入密码");
	}

	@Test
	public void passPageRefusesDifferentNewPasswords() {
		PageActivity.mRootPageCls = PassPage.class;
		PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
		set(page, R.id.user_info_update_pass_et_src_pass, "old");
		set(page, R.id.user_info_update_pass_et_new_pass, "new1");
		set(page, R.id.user_info_update_pass_et_confirm_pass, "new2");
		// The old password is filled, so the only refusal left is the mismatch between the two new
		// entries.
		click(page, R.id.user_info_update_pass_btn_submit);
		waitToast(page.getString(R.string.user_info_update_pass_new_not_same));
		assertFalse(page.isFinishing());
	}

	@Test
	public void logoutThenRestartSkipsTheNetwork() {
		PageActivity info = AccountTest.openUserInfo(registered(phone(), "pw"));
		click(info, R.id.user_info_btn_logout);
		// Logout stores LOGOUT=true in shared preferences.
		assertEquals(true, sp("LOGOUT", false));
		// Rebuilt from a saved-state Bundle, the main screen must not log the user back in.
		Robolectric.buildActivity(MainActivity.class).setup(new Bundle()); // Android recreates the main screen
		assertNull(user());
		// A cold start through LaunchActivity still leaves no user, keeps the main screen open and
		// keeps the flag set.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		MainActivity main = startNext(MainActivity.class);
		assertNull(user());
		assertFalse(main.isFinishing());
		assertEquals(true, sp("LOGOUT", false));
	}
}
