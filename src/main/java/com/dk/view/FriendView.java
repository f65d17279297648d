/*
 * An invite panel with five share entries, an invite line and a QR image. setUser fills the invite
 * line with the user's code in a highlight colour. On an MThreadManager worker it then builds a
 * bitmap from user.down at the qr_code size and stores it in MBitmapCacheManager. Next it messages
 * a handler, which sets the cached bitmap on the image. setOnClickListener passes one listener to
 * all five share entries instead of this view.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dk.bean.User;
import com.dk.kiddie.R;
import com.dk.util.Util;
import com.torsavio.util.MBitmapCacheManager;
import com.torsavio.util.MThreadManager;

@SuppressLint("NewApi")
public class FriendView extends LinearLayout {

	private LinearLayout lay_friend;
	private LinearLayout lay_group;
	private LinearLayout lay_qq;
	private LinearLayout lay_qzone;
	private LinearLayout lay_msg;
	private ImageView img_qr_code;
	private TextView tv_code;

	public FriendView(Context context) {
		super(context);
		init();
	}

	public FriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FriendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		View mainView = LayoutInflater.from(getContext()).inflate(
				R.layout.firend, null);
		addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		img_qr_code = (ImageView) mainView.findViewById(R.id.firend_qr_code);
		tv_code = (TextView) mainView.findViewById(R.id.friend_tv_code);

		lay_friend = (LinearLayout) mainView
				.findViewById(R.id.friend_share_weixin_friend);
		lay_group = (LinearLayout) mainView
				.findViewById(R.id.friend_share_weixin_group);
		lay_qq = (LinearLayout) mainView.findViewById(R.id.friend_share_qq);
		lay_qzone = (LinearLayout) mainView
				.findViewById(R.id.friend_share_qzone);
		lay_msg = (LinearLayout) mainView.findViewById(R.id.friend_share_msg);
	}

	public void setUser(final User user) {
		// user.code is placed directly inside the HTML string that Html.fromHtml parses.
		tv_code.setText(Html.fromHtml("再填写我的邀请码\"<font color='#c7048c'>" + user.code
				+ "</font>\" 成功注册"));
		//生成二维码
		MThreadManager.getInstant().run(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = Util.getBitmap(getResources().getDimensionPixelSize(R.dimen.qr_code), user.down);
				// qr_key is written on the worker thread before the message is sent, so the
				// handler reads the key for the finished bitmap.
				qr_key = MBitmapCacheManager.getIntant(getContext()).addLocalBitmap(bm);
				handler.sendEmptyMessage(2);
			}
		});
	}

	private String qr_key;

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener receives the share entry that was tapped, so it can tell the entries apart
		// by id.
		lay_friend.setOnClickListener(l);
		lay_group.setOnClickListener(l);
		lay_qq.setOnClickListener(l);
		lay_qzone.setOnClickListener(l);
		lay_msg.setOnClickListener(l);
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * this view. It reacts the same way to any message, whatever its what value.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (qr_key != null)
				img_qr_code.setImageBitmap(MBitmapCacheManager.getIntant(
						getContext()).getBitmap(qr_key));
		};
	};
}
