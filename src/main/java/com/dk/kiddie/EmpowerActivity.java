/*
 * Shows an authorization screen for another installed app, named by the PKG intent extra, with
 * that app's icon and label next to this app's launcher icon. A ViewFlipper picks the page: with a
 * saved passport, page 0 offers sign-in with it; otherwise page 1 asks for phone and password.
 * Both paths show the loading view, call ConnectionUtil and end in onResult. On success onResult
 * stores the passport, broadcasts the empower action and finishes; leaving by back or cancel
 * broadcasts the back action instead.
 */
package com.dk.kiddie;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dk.bean.User;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.view.LoadimgView;

public class EmpowerActivity extends Activity implements View.OnClickListener {

	private TextView tv_name, tv_title, tv_two_name;
	private Button btn_login, btn_login_two, btn_cancel;
	private EditText et_phone, et_password;
	private ViewFlipper viewFlipper;
	private RelativeLayout lay_loading;
	private LoadimgView loadimgView;
	private ImageView lay_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empower);

		Intent intent = getIntent();
		String packageName = intent.getStringExtra("PKG");
		Bitmap bitmap = getIcon(packageName);

		// Both flipper pages include the same header layout, so each header's views are looked up
		// under its own container id.
		ImageView iv_self_left = (ImageView) findViewById(R.id.empower_passport_title).findViewById(R.id.empower_icon_self);
		ImageView iv_self_right = (ImageView) findViewById(R.id.empower_login_title).findViewById(R.id.empower_icon_self);

		iv_self_left.setImageResource(R.drawable.ic_launcher);
		iv_self_right.setImageResource(R.drawable.ic_launcher);

		ImageView iv_left = (ImageView) findViewById(R.id.empower_passport_title).findViewById(R.id.empower_icon_game);
		ImageView iv_right = (ImageView) findViewById(R.id.empower_login_title).findViewById(R.id.empower_icon_game);

		iv_left.setImageBitmap(bitmap);
		iv_right.setImageBitmap(bitmap);

		tv_name = (TextView) findViewById(R.id.empower_passport_title).findViewById(R.id.empower_game_name);
		tv_two_name = (TextView) findViewById(R.id.empower_login_title).findViewById(R.id.empower_game_name);

		btn_login = (Button) findViewById(R.id.empower_btn_login);

		loadimgView = (LoadimgView) findViewById(R.id.empower_loading_view);
		lay_loading = (RelativeLayout) findViewById(R.id.empower_loading_layout);

		viewFlipper = (ViewFlipper) findViewById(R.id.empower_vf_main);
		btn_login_two = (Button) findViewById(R.id.empower_login_btn_login);
		et_phone = (EditText) findViewById(R.id.empower_login_et_phone);
		et_password = (EditText) findViewById(R.id.empower_login_et_password);
		lay_back = (ImageView) findViewById(R.id.title_left_iv);
		btn_cancel = (Button) findViewById(R.id.empower_btn_cancel);
		tv_title = (TextView) findViewById(R.id.title_text_tv);

		tv_title.setText("星海授权");

		btn_login_two.setOnClickListener(this);
		btn_login.setOnClickListener(this);

		lay_back.setOnClickListener(this);

		btn_cancel.setOnClickListener(this);

		tv_name.setText(getName(packageName));
		tv_two_name.setText(getName(packageName));

		// An empty stored passport means no earlier sign-in, so the phone and password page (child
		// 1) is shown.
		if (((String) SPUtil.getInstant(this).get("passport", "")).equals("")) {
			viewFlipper.setDisplayedChild(1);
		} else {
			viewFlipper.setDisplayedChild(0);
		}
	}

	/**
	 * Loads the named app's icon. Any exception, such as an unknown package or an icon that isn't
	 * a BitmapDrawable, falls back to this app's launcher icon.
	 */
	public Bitmap getIcon(String packageName) {

		Bitmap bitmap;
		try {
			PackageManager pm = this.getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			bitmap = ((BitmapDrawable) applicationInfo.loadIcon(pm)).getBitmap();
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
		}
		return bitmap;
	}

	/**
	 * Returns the app's label, or an empty string when the package can't be read.
	 */
	public String getName(String packageName) {
		String name = "";
		try {
			PackageManager pm = this.getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			name = applicationInfo.loadLabel(pm).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	@Override
	public void onBackPressed() {
		// Announces the exit before closing; the success path in onResult finishes without this
		// broadcast, so listeners can tell the two outcomes apart.
		sendBroadcast(new Intent("com.action.kiddlesdk.empower.back"));
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.empower_login_btn_login:

			// Inputs are trimmed, so fields holding only spaces count as empty. The phone check
			// runs first, so with both fields empty only the phone prompt appears.
			String phone = et_phone.getText().toString().trim();
			String password = et_password.getText().toString().trim();
			if (phone.equals("")) {
				Toast.makeText(this, R.string.dialog_input_phone, Toast.LENGTH_SHORT).show();
			} else if (password.equals("")) {
				Toast.makeText(this, R.string.dialog_input_pass, Toast.LENGTH_SHORT).show();
			} else {
				login(phone, password);
			}
			break;

		case R.id.empower_btn_login:
			// Signs in with the stored passport, which is empty if none was saved.
			login((String) SPUtil.getInstant(this).get("passport", ""));
			break;

		case R.id.title_left_iv:
		case R.id.empower_btn_cancel:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	private void login(String passport) {
		loadimgView.start();
		lay_loading.setVisibility(View.VISIBLE);
		ConnectionUtil.getInstant(this).login(passport, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String result) {
				onResult(result);
			}
		});
	}

	/**
	 * Shared completion for both sign-in paths: hides the loading view, then parses the response
	 * into a User. On success the passport goes to ConnectionUtil and shared preferences before
	 * the empower broadcast; otherwise the server's tip is shown in a dialog and the screen stays
	 * open.
	 */
	private void onResult(String result) {
		lay_loading.setVisibility(View.GONE);
		loadimgView.stop();
		User user = new User(result);
		if (user.isResultSuccess()) {
			ConnectionUtil.getInstant(this).saveData(user.passport);
			SPUtil.getInstant(this).save("passport", user.passport);
			Intent intent = new Intent("com.action.kiddlesdk.empower");
			sendBroadcast(intent);

			finish();
		} else {
			DialogUtil.getInstant(this).showMsg(user.getShowTip());
		}
	}

	private void login(String phone, String password) {
		loadimgView.start();
		lay_loading.setVisibility(View.VISIBLE);
		ConnectionUtil.getInstant(this).login(phone, password, "0", "", new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String result) {
				onResult(result);
			}
		});
	}
}
