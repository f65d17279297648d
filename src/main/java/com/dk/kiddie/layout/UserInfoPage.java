package com.dk.kiddie.layout;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.KBaseActivity;
import com.dk.kiddie.MainActivity;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.torsavio.util.MBitmapCacheManager;

import java.io.InputStream;

/**
 * User info: avatar, nickname, phone, password, coins, addresses and logout. Edits go to the
 * shared user object, which the callers read again when this page returns.
 */
public class UserInfoPage extends AbsTitlePage {

	/** The avatar row's id doubles as the request code of the image picker. */
	private static final int PICK_ICON_REQUEST = R.id.user_info_lay_icon;
	/** Longest side, in pixels, the picked image is decoded to at most (halved until it fits). */
	private static final int ICON_SIZE = 320;

	private ImageView iv_icon;
	private TextView tv_lname, tv_phone, tv_coin;

	public UserInfoPage(Context context) {
		super(R.layout.user_info, context);
	}

	@Override
	protected void initViews() {
		super.initViews();
		iv_icon = (ImageView) findViewById(R.id.user_info_iv_my_icon);
		tv_lname = (TextView) findViewById(R.id.user_info_tv_lname);
		tv_phone = (TextView) findViewById(R.id.user_info_tv_phone);
		tv_coin = (TextView) findViewById(R.id.user_info_tv_coin);
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		mTitle.mTitleText.setText(R.string.user_info_title);
		findViewById(R.id.user_info_lay_icon).setOnClickListener(this);
		findViewById(R.id.user_info_lay_lname).setOnClickListener(this);
		findViewById(R.id.user_info_lay_password).setOnClickListener(this);
		findViewById(R.id.user_info_lay_coin).setOnClickListener(this);
		findViewById(R.id.user_info_lay_location).setOnClickListener(this);
		findViewById(R.id.user_info_btn_logout).setOnClickListener(this);

		// The phone row only shows the number.
		User user = getUser();
		tv_lname.setText(user.getNick());
		tv_phone.setText(user.getPhone());
		tv_coin.setText(user.coin + "");
		setIcon(user);
	}

	/**
	 * Same lookup as the money tree: the cached bitmap under user.key, else a load from user.logo.
	 * Without a logo the layout's default head stays.
	 */
	private void setIcon(User user) {
		if (TextUtils.isEmpty(user.logo)) {
			return;
		}
		Bitmap bm = MBitmapCacheManager.getIntant(mContext).getBitmap(user.key);
		if (bm == null || bm.isRecycled()) {
			user.key = MBitmapCacheManager.getIntant(mContext).setBitmapFromUrl(iv_icon, user.logo, -1, true);
		} else {
			iv_icon.setImageBitmap(bm);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.user_info_lay_icon:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_ICON_REQUEST);
			break;
		case R.id.user_info_lay_lname:
			LnamePage lnamePage = new LnamePage(mContext);
			lnamePage.setOnChangeNameSuccListener(new LnamePage.OnChangeNameSuccListener() {
				@Override
				public void onSucc(String nick) {
					tv_lname.setText(nick);
				}
			});
			pushView(lnamePage, true);
			break;
		case R.id.user_info_lay_password:
			pushView(new PassPage(mContext), true);
			break;
		case R.id.user_info_lay_coin:
			pushView(new CoinPage(mContext), true);
			break;
		case R.id.user_info_lay_location:
			pushView(new LocationPage(mContext), true);
			break;
		case R.id.user_info_btn_logout:
			// The next start skips the login while LOGOUT is set; only the main screen stays open.
			SPUtil.getInstant(mContext).save("LOGOUT", true);
			ConnectionUtil.getInstant(mContext).setUser(null, false);
			((KBaseActivity) getActivity()).finishNeither(MainActivity.class);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_ICON_REQUEST && resultCode == Activity.RESULT_OK && data != null
				&& data.getData() != null) {
			Bitmap bm = decodeIcon(data.getData());
			if (bm != null) {
				upLoadIcon(bm);
			}
		}
	}

	private Bitmap decodeIcon(Uri uri) {
		try {
			ContentResolver resolver = mContext.getContentResolver();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			opts.inSampleSize = 1;
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > ICON_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bm;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The reply carries the new avatar url in "logo". The key is cleared so that the money tree
	 * loads the new logo too.
	 */
	private void upLoadIcon(Bitmap bm) {
		final User user = getUser();
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).upLoadIcon(user.passport, bm, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String data) {
				DialogUtil.getInstant(mContext).dismiss();
				User result = new User(data);
				if (result.isResultSuccess()) {
					user.logo = result.logo;
					user.key = "";
					setIcon(user);
				} else {
					DialogUtil.getInstant(mContext).showMsg(result.getShowTip());
				}
			}
		});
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
