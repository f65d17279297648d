/*
 * Builds and shows the app's modal dialogs, toasts and wheel pickers through one shared instance
 * whose context is replaced on every getInstant call, so each dialog is inflated against the
 * context passed most recently. Most show methods keep their dialog in the single mDialog slot.
 * The loading spinner and the exchange result use waitDialog, and the update prompt keeps its own
 * updateDialog; dismiss closes mDialog and waitDialog. Views that register this class as their
 * click listener are routed through onClick by view id, which validates forms, starts
 * ConnectionUtil requests and reports back through callbacks. A Handler on the instance receives
 * download results and drives the verification code resend countdown, and several fields carry
 * state between a show method, its listeners and onClick.
 */
package com.dk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.adapter.ShopListAdapter;
import com.dk.bean.BaseBean;
import com.dk.bean.Cover;
import com.dk.bean.GiftInfo;
import com.dk.bean.ShopInfo;
import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.bean.Version;
import com.dk.kiddie.CoinGameActivity;
import com.dk.kiddie.LatombolaActivity;
import com.dk.kiddie.LoginActivity;
import com.dk.kiddie.PageActivity;
import com.dk.kiddie.ProActivity;
import com.dk.kiddie.R;
import com.dk.kiddie.layout.ForgetPassPage;
import com.dk.util.ConnectionUtil.OnDataLoadEndListener;
import com.dk.view.GuideView;
import com.dk.view.LoadimgView;
import com.torsavio.util.MThreadManager;
import com.torsavio.util.MUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Implements OnClickListener so its own dialogs can pass this for buttons whose action is shared,
 * such as close or confirm; onClick tells them apart by view id.
 */
public class DialogUtil implements OnClickListener {

	/**
	 * Request code passed with the LoginActivity launch in showLogin; the calling activity must
	 * match it in onActivityResult to recognise the login result.
	 */
	public static final int LOGIN_REQUEST = 8587;

	/**
	 * Receives the texts shown on the first, second and third wheels when the city dialog's OK
	 * button is tapped.
	 */
	public interface OnCityChooseListener {
		void onChoose(String pro, String city, String district);
	}

	/**
	 * Receives the raw server response string from a login or registration request; onClick calls
	 * it whether or not the response reports success.
	 */
	public interface OnLoginSuccListener {
		void onSucc(String token);
	}

	/**
	 * Lazily created sole instance; getInstant overwrites mContext on each call, so dialogs,
	 * toasts and activity launches use whichever context was passed last.
	 */
	private static DialogUtil mDialogUtil;
	private static Context mContext;

	/**
	 * Slot for most dialogs; several show methods dismiss what it holds before replacing it,
	 * others overwrite it directly.
	 */
	public Dialog mDialog;
	/**
	 * Holds the loading spinner and also the exchange result dialog; dismissWait closes whichever
	 * of them was stored last.
	 */
	public Dialog waitDialog;

	/**
	 * Callback given to showCheckIn; onClick calls it with a null view after a successful
	 * check-in, so implementations must not rely on the view.
	 */
	private View.OnClickListener mSingleListener;
	/**
	 * Image view ids for six day slots, index-aligned with singled; showCheckIn paints slot i with
	 * singled[i].
	 */
	private int[] singleIds = { R.id.check_dialog_img_one, R.id.check_dialog_img_two, R.id.check_dialog_img_three,
			R.id.check_dialog_img_four, R.id.check_dialog_img_five, R.id.check_dialog_img_six, };

	private int[] singled = { R.drawable.qd_1_s, R.drawable.qd_2_s, R.drawable.qd_3_s, R.drawable.qd_4_s,
			R.drawable.qd_5_s, R.drawable.qd_6_s };

	private DialogUtil() {
		super();
	}

	/**
	 * Creates the instance on first use only, but always replaces the stored context, so callers
	 * should pass their current Activity before showing anything.
	 */
	public static DialogUtil getInstant(Context c) {
		if (mDialogUtil == null) {
			mDialogUtil = new DialogUtil();
		}
		mContext = c;
		return mDialogUtil;
	}

	/**
	 * Appends tip to a fixed prefix for the QR code dialog's tip line.
	 */
	public static String joinErweimaActTip(String tip) {
		return "请交与店员扫码后即可" + tip;
	}

	/**
	 * Closes any dialog in mDialog, then shows a QR image that Util.getBitmap draws from value at
	 * the square size of the qr_code dimension, with code shown beneath as HTML-parsed text. The
	 * close button dismisses only when a dismiss listener was passed. The dialog stays cancelable,
	 * so back also closes it, and mListener runs on every dismissal.
	 */
	public void showErweima(String value, String code, String tip, DialogInterface.OnDismissListener mListener) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		String tv = "输入码：" + code;
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.erweima, null);
		ImageView img = (ImageView) view.findViewById(R.id.erweima_img);
		TextView tv_code = (TextView) view.findViewById(R.id.erweima_tv);
		TextView tv_tip = (TextView) view.findViewById(R.id.erweima_tip_tv);
		int length = (int) mContext.getResources().getDimension(R.dimen.qr_code);
		Bitmap bitmap = Util.getBitmap(length, value);
		tv_code.setText(Html.fromHtml(tv));
		tv_tip.setText(tip);
		img.setImageBitmap(bitmap);
		view.findViewById(R.id.erweima_bt).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mDialog.dismiss();
				}
			}
		});
		mDialog.setOnDismissListener(mListener);
		mDialog.setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * Replaces any current wait dialog with a fresh spinner. It is not cancelable, so back does
	 * not close it and the caller must end it with dismissWait or dismiss.
	 */
	public void showWait() {
		Log.e("f", "DialogUtil showWait");
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
		waitDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.loading_layout, null);
		LoadimgView imgViewWait = (LoadimgView) view.findViewById(R.id.loading_view);
		imgViewWait.start();
		waitDialog.setContentView(view);
		waitDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		waitDialog.setCancelable(false);
		waitDialog.show();
	}

	/**
	 * 兑换成功没有使用去使用
	 */
	public void showExchange(String ret, boolean succ, OnClickListener mOnClickListener) {
		// Stored in waitDialog rather than mDialog, so dismissWait closes it too; the close button
		// routes through onClick to dismiss. On success the title gets a check icon and the
		// message a trailing arrow; on failure both icons and paddings are cleared. In both cases
		// tapping the message calls the caller's listener.
		waitDialog = new Dialog(mContext, R.style.windowDialog);
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_exchange, null);
		waitDialog.setContentView(v);
		v.findViewById(R.id.dlg_exchange_btn_close).setOnClickListener(this);
		TextView tv_title = (TextView) v.findViewById(R.id.dlg_exchange_title);
		TextView tv_msg = (TextView) v.findViewById(R.id.dlg_exchange_msg);
		if (succ) {
			tv_title.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.duihao),
					null, null, null);
			tv_title.setCompoundDrawablePadding(5);
			tv_title.setText("兑换成功");

			tv_msg.setText(ret);
			tv_msg.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mContext.getResources().getDrawable(R.drawable.more), null);
			tv_msg.setCompoundDrawablePadding(5);
		} else {
			tv_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			tv_title.setCompoundDrawablePadding(0);

			tv_msg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			tv_msg.setCompoundDrawablePadding(0);

			tv_title.setText("兑换失败");
			tv_msg.setText(ret);
		}
		tv_msg.setOnClickListener(mOnClickListener);
		waitDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		waitDialog.show();

	}

	/**
	 * The keep and go buttons both call l, which tells them apart by id. The check image is kept
	 * in img_buyCart_sel and toggled by onClick, so the caller can read its selected state later.
	 */
	public void showDialogBuyCart(OnClickListener l) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setContentView(R.layout.dialog_buycart);
		mDialog.findViewById(R.id.dialog_buycart_btn_keep).setOnClickListener(l);
		mDialog.findViewById(R.id.dialog_buycart_btn_go).setOnClickListener(l);
		img_buyCart_sel = (ImageView) mDialog.findViewById(R.id.dialog_buycart_item_check);
		img_buyCart_sel.setOnClickListener(this);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	public ImageView img_buyCart_sel;

	/**
	 * Full-screen guide overlay using the fwindowDialog style, replacing any dialog in mDialog.
	 */
	public void showGuide() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(mContext, R.style.fwindowDialog);
		GuideView guideview = new GuideView(mContext);
		mDialog.setContentView(guideview);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mDialog.show();
	}

	/**
	 * Casts mContext to Activity, so getInstant must last have been given an Activity; the result
	 * comes back through onActivityResult with LOGIN_REQUEST.
	 */
	public void showLogin() {
		((Activity) mContext).startActivityForResult(new Intent(mContext, LoginActivity.class), LOGIN_REQUEST);
	}

	/**
	 * 注册 reg
	 */
	public void showReg(OnLoginSuccListener mListener) {
		// Stores the callback that onClick invokes when the register request returns. It also
		// resets again, so the first code request from this form is sent with again false.
		this.mListener = mListener;
		if (mDialog != null) {
			mDialog.dismiss();
		}
		again = false;
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_reg, null);
		view.findViewById(R.id.dialog_reg_btn_login).setOnClickListener(this);
		// Read by checkReg and by the resend case in onClick, so these fields always point at the
		// most recently shown registration form.
		et_reg_phone = (EditText) view.findViewById(R.id.dialog_reg_et_phone);
		et_reg_pass = (EditText) view.findViewById(R.id.dialog_reg_et_pass);
		et_reg_code = (EditText) view.findViewById(R.id.dialog_reg_et_code);
		et_reg_more_code = (EditText) view.findViewById(R.id.dialog_reg_et_more_code);
		cb_reg_pro = (CheckBox) view.findViewById(R.id.dialog_reg_cb);
		btn_reg_resend = (Button) view.findViewById(R.id.dialog_reg_btn_resend);
		view.findViewById(R.id.dialog_reg_btn_reg).setOnClickListener(this);
		view.findViewById(R.id.dialog_reg_tv_pro).setOnClickListener(this);
		btn_reg_resend.setOnClickListener(this);
		mDialog.setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Reuses the update layout as a two-button exchange prompt: s1 becomes centered main text and
	 * s2 is parsed as HTML for the details. Cancel just closes; the exchange button calls the
	 * caller's listener and does not close the dialog itself.
	 */
	public void showGiftAgainDialog(String s1, String s2, OnClickListener mOnClickListener) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setContentView(R.layout.dialog_update);
		((TextView) mDialog.findViewById(R.id.dlg_update_title)).setText("兑换礼品");// dlg_update_main_msg 显示
		((TextView) mDialog.findViewById(R.id.dlg_update_detail_msg)).setText(Html.fromHtml(s2));
		Button mButton = (Button) mDialog.findViewById(R.id.dialog_update_btn_cancel);

		TextView tv = (TextView) mDialog.findViewById(R.id.dlg_update_main_msg);
		tv.setVisibility(View.VISIBLE);
		tv.setText(s1);
		tv.setGravity(Gravity.CENTER);
		mButton.setText("取消");

		mButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
		});

		mButton = (Button) mDialog.findViewById(R.id.dialog_update_btn_update);
		mButton.setText("兑换");
		mButton.setOnClickListener(mOnClickListener);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();

	}

	/**
	 * 商品数量
	 */
	private void setText(View v, int i) {
		// v is the minus or plus button, whose tag showNum set to the quantity field. An empty
		// field counts as 0, and any result below 1 becomes 1: "3" with i = -1 gives 2, while "1"
		// with i = -1 stays 1. The cursor is then moved to the end of the new text.
		EditText et = (EditText) v.getTag();
		int n = (et.length() == 0 ? 0 : Integer.parseInt(et.getText().toString())) + i;
		if (n <= 0) {
			n = 1;
		}
		et.setText(n + "");
		et.setSelection(et.getText().length());
	}

	/**
	 * Edits info.num in place. The field starts at the current count, minus and plus step it
	 * through setText, and OK parses the field into info.num, mirrors it on tview and dismisses;
	 * if parsing throws, the old count is kept and shown.
	 */
	public void showNum(final Button tview, final GiftInfo info) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_num, null);
		final EditText et_num = (EditText) v.findViewById(R.id.dialog_num_btn_num);

		et_num.setText(info.num + "");
		et_num.setSelection(et_num.getText().length());
		et_num.setTag(info);
		OnClickListener l = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.dialog_num_btn_ok:
					try {
						info.num = Integer.parseInt(et_num.getText().toString());
					} catch (Exception e) {
					}
					tview.setText(info.num + "");
					dismiss();
					break;
				case R.id.dialog_num_btn_abate:
					setText(v, -1);
					break;
				case R.id.dialog_num_btn_add:
					setText(v, 1);
					break;
				default:
					break;
				}
			}
		};
		View btn_abate = v.findViewById(R.id.dialog_num_btn_abate);
		View btn_add = v.findViewById(R.id.dialog_num_btn_add);
		v.findViewById(R.id.dialog_num_btn_ok).setOnClickListener(l);
		btn_abate.setOnClickListener(l);
		btn_add.setOnClickListener(l);
		// The step buttons carry the field itself as their tag, which is how setText finds it.
		btn_abate.setTag(et_num);
		btn_add.setTag(et_num);
		mDialog.setContentView(v);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Bottom-anchored confirmation whose action button calls l, while cancel goes through onClick
	 * and simply dismisses.
	 */
	public void showDel(String msg, String action, OnClickListener l) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_del, null);
		((TextView) view.findViewById(R.id.dialog_del_tv_title)).setText(msg);
		Button btnDel = (Button) view.findViewById(R.id.dialog_del_btn_del);
		btnDel.setText(action);
		btnDel.setOnClickListener(l);
		view.findViewById(R.id.dialog_del_btn_cancel).setOnClickListener(this);
		mDialog.setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
	}

	/**
	 * Same layout as showDel, but cancel also goes to l, so the caller must check the view id to
	 * tell cancel from the action.
	 */
	public void showDelDialog(String msg, String action, OnClickListener l) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_del, null);
		((TextView) view.findViewById(R.id.dialog_del_tv_title)).setText(msg);
		Button btnDel = (Button) view.findViewById(R.id.dialog_del_btn_del);
		btnDel.setText(action);
		btnDel.setOnClickListener(l);
		view.findViewById(R.id.dialog_del_btn_cancel).setOnClickListener(l);
		mDialog.setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
	}

	public void showOrderDialog(String msg, String Text, OnClickListener l) {
		// dismiss also closes the wait dialog and stops any code countdown before the order
		// message appears.
		dismiss();
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_order, null);
		((TextView) view.findViewById(R.id.dialog_order_msg)).setText(msg);
		Button btnKnow = (Button) view.findViewById(R.id.dialog_order_know);
		btnKnow.setOnClickListener(l);
		btnKnow.setText(Text);
		mDialog.setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * The activity handles both buttons and is also the dismiss listener, so it learns of closing
	 * by either button or by back. The cancel button reuses the update dialog's id, but its
	 * listener is the activity, not onClick.
	 */
	public void showScratch(String message, String next, String cancel, LatombolaActivity latombolaActivity) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_scratch_result, null);

		((TextView) view.findViewById(R.id.dialog_seratch_result_tv_msg)).setText(message);
		Button btnKnow = (Button) view.findViewById(R.id.dialog_seratch_result_btn_next);
		btnKnow.setOnClickListener(latombolaActivity);
		btnKnow.setText(next);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_update_btn_cancel);
		btnCancel.setOnClickListener(latombolaActivity);
		btnCancel.setText(cancel);
		mDialog.setOnDismissListener(latombolaActivity);
		mDialog.setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Picks the share prompt text from ads and the app name, then defers to showShare.
	 */
	public void showShareDialog(OnDismissListener mListener, OnClickListener ml, boolean ads) {
		String name = mContext.getString(R.string.app_name);
		String msg = ads ? "成功分享可得10金币(每天前三次),\n分享成功请点击‘返回" + name + "’领取金币" : "分享成功请点击‘返回" + name + "’领取金币";
		showShare(mListener, ml, msg);
	}

	/**
	 * All five share target views call ml, which must pick the target by view id; mListener runs
	 * whenever the dialog closes.
	 */
	public void showShare(OnDismissListener mListener, OnClickListener ml, String msg) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_share, null);
		view.findViewById(R.id.dialog_share_weixin_friend).setOnClickListener(ml);
		view.findViewById(R.id.dialog_share_weixin_group).setOnClickListener(ml);
		view.findViewById(R.id.dialog_share_qq).setOnClickListener(ml);
		view.findViewById(R.id.dialog_share_qzone).setOnClickListener(ml);
		view.findViewById(R.id.dialog_share_msg).setOnClickListener(ml);
		((TextView) view.findViewById(R.id.dialog_shar_title)).setText(msg);
		mDialog.setOnDismissListener(mListener);
		mDialog.setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Marks the first min(mSingle.num, 6) day slots with their signed images. For num 3, slots one
	 * to three change; for 0 or less none do; for 9 all six do. The get button goes to onClick,
	 * which sends the check-in request and then calls l.
	 */
	public void showCheckIn(Single mSingle, View.OnClickListener l) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mSingleListener = l;
		mDialog = new Dialog(mContext, R.style.windowDialog);

		mDialog.setContentView(R.layout.dialog_checkin);
		mDialog.findViewById(R.id.check_dialog_btn_get).setOnClickListener(this);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int end = mSingle.num;
		end = Math.min(end, singleIds.length);
		for (int i = 0; i < end; i++) {
			ImageView mImageView = (ImageView) mDialog.findViewById(singleIds[i]);
			mImageView.setImageResource(singled[i]);
		}
		mDialog.show();
	}

	/**
	 * When flag is true only the update button is shown. Otherwise cancel is relabelled and both
	 * buttons call mListener, which tells them apart by id.
	 */
	public void showGameUp(String title, boolean flag, OnClickListener mListener) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setContentView(R.layout.dialog_update);

		((TextView) mDialog.findViewById(R.id.dlg_update_detail_msg)).setText(title);
		Button btn = (Button) mDialog.findViewById(R.id.dialog_update_btn_cancel);
		if (flag) {
			btn.setVisibility(View.GONE);
		} else {
			btn.setOnClickListener(mListener);
			btn.setText("继续玩");
		}
		btn = (Button) mDialog.findViewById(R.id.dialog_update_btn_update);
		btn.setOnClickListener(mListener);

		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Cancel and download both call mListener, so closing the dialog on cancel is left to the
	 * caller.
	 */
	public void showGameDownload(String title, OnClickListener mListener) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setContentView(R.layout.dialog_update);

		TextView tv = (TextView) mDialog.findViewById(R.id.dlg_update_detail_msg);
		((TextView) mDialog.findViewById(R.id.dlg_update_title)).setText("提示");
		tv.setText(title);
		Button btn = (Button) mDialog.findViewById(R.id.dialog_update_btn_cancel);
		btn.setOnClickListener(mListener);
		btn.setText("取消");
		btn = (Button) mDialog.findViewById(R.id.dialog_update_btn_update);
		btn.setOnClickListener(mListener);
		btn.setText("下载");
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Kept apart from mDialog, so dismiss does not close the update prompt and other show methods
	 * cannot replace it.
	 */
	private Dialog updateDialog;

	/**
	 * The Version is stored as the update button's tag, which onClick reads to start the download.
	 * When force equals "1" the dialog cannot be cancelled and cancel is hidden, leaving update as
	 * the only way forward; a null force leaves it optional here.
	 */
	public void showUpdate(final Version v) {
		updateDialog = new Dialog(mContext, R.style.windowDialog);
		updateDialog.setContentView(R.layout.dialog_update);

		((TextView) updateDialog.findViewById(R.id.dlg_update_detail_msg)).setText(v.note);
		Button btn = (Button) updateDialog.findViewById(R.id.dialog_update_btn_cancel);

		updateDialog.findViewById(R.id.dlg_update_main_msg).setVisibility(View.GONE);// 隐藏 主题
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (updateDialog != null) {
					updateDialog.dismiss();
				}
			}
		});
		Button btnUpdate = (Button) updateDialog.findViewById(R.id.dialog_update_btn_update);
		btnUpdate.setTag(v);
		btnUpdate.setOnClickListener(this);
		updateDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (v.force != null && v.force.equals("1")) {
			updateDialog.setCancelable(false);
			btn.setVisibility(View.GONE);
		}
		updateDialog.show();
	}

	/**
	 * Hides the secondary text line. Cancel dismisses mDialog itself, while the confirm button
	 * calls mListener and leaves closing to it.
	 */
	public void showConfirmDlg(String main_msg, String detail_msg, String btnText, OnClickListener mListener) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setContentView(R.layout.dialog_update);

		((TextView) mDialog.findViewById(R.id.dlg_update_title)).setText(main_msg);
		((TextView) mDialog.findViewById(R.id.dlg_update_main_msg)).setVisibility(View.GONE);// 隐藏 副标题
		((TextView) mDialog.findViewById(R.id.dlg_update_detail_msg)).setText(detail_msg);

		Button btnUpdate = (Button) mDialog.findViewById(R.id.dialog_update_btn_update);
		btnUpdate.setText(btnText);
		Button btnCancel = (Button) mDialog.findViewById(R.id.dialog_update_btn_cancel);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		btnUpdate.setOnClickListener(mListener);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Uses the fixed confirm label.
	 */
	public void showConfirmDlg(String main_msg, String detail_msg, OnClickListener mListener) {
		showConfirmDlg(main_msg, detail_msg, "确定", mListener);
	}

	/**
	 * Uses msg as the title with empty detail text and the fixed confirm label.
	 */
	public void showConfirmDlg(String msg, OnClickListener mListener) {
		showConfirmDlg(msg, "", "确定", mListener);
	}

	/**
	 * State shared by the city pickers: the listener fired on OK, the arrays backing the three
	 * wheels and the wheels themselves. currentProvince, currentCity and the two flags let
	 * showCity reload the lower wheels once, when scrolling stops.
	 */
	private OnCityChooseListener mOnCityChooseListener;
	private String[] city;
	private String[] pro;
	private String[] county;
	WheelView wheel_one, wheel_two, wheel_three;
	String currentProvince = null;
	String currentCity = null;
	boolean provinceChanged = false;
	boolean citychanged = false;

	/**
	 * Raw adapter over data that renders each item with the given item layout and text view id.
	 */
	private ArrayWheelAdapter getAdapter(String[] data, int layoutId, int viewId) {
		ArrayWheelAdapter adapter = new ArrayWheelAdapter<String>(mContext, data);
		adapter.setItemResource(layoutId);
		adapter.setItemTextResource(viewId);
		return adapter;
	}

	/**
	 * Builds a String array from each element's toString; used to turn map key sets and street
	 * lists into wheel data.
	 */
	private String[] objectToString(Object[] d) {
		int count = d.length;
		String[] data = new String[count];
		for (int i = 0; i < count; i++) {
			data[i] = d[i].toString();
		}
		return data;
	}

	/**
	 * Province to city to street list, rebuilt by showFruitCity on each call. HashMap iteration
	 * decides wheel order, so items are not sorted.
	 */
	HashMap<String, HashMap<String, ArrayList<String>>> areaMap = new HashMap<String, HashMap<String, ArrayList<String>>>();

	/**
	 * 按传入的地区列表（省=市-街道）选择
	 */
	public void showFruitCity(OnCityChooseListener mListener, ArrayList<String> areas) {
		// Each entry must read province=city-street. For "P=C-S1" and "P=C-S2" the map becomes P →
		// C → [S1, S2], and a repeated "P=C-S1" adds nothing. Only the first two parts of each
		// split are used. The list must not be empty, since the first province and its first city
		// seed the wheels.
		this.mOnCityChooseListener = mListener;
		areaMap.clear();
		for (String areaStr : areas) {
			String[] areaS = areaStr.split("=");
			String[] pcs = areaS[1].split("-");
			String p = areaS[0];
			String c = pcs[0];
			String s = pcs[1];
			HashMap<String, ArrayList<String>> citysMap = areaMap.get(p);

			if (citysMap == null) {
				citysMap = new HashMap<String, ArrayList<String>>();
				areaMap.put(p, citysMap);
			}
			ArrayList<String> streets = citysMap.get(c);
			if (streets == null) {
				streets = new ArrayList<String>();
				citysMap.put(c, streets);
			}
			if (streets.contains(s)) {
				continue;
			}
			streets.add(s);
		}
		// The arrays must be filled before createCity, which builds all three adapters from pro,
		// city and county.
		pro = objectToString(areaMap.keySet().toArray());
		HashMap<String, ArrayList<String>> citys = areaMap.get(pro[0]);
		city = objectToString(citys.keySet().toArray());
		county = objectToString(citys.get(city[0]).toArray());
		// createCity makes the wheels and the dialog, so listeners are added after it and show is
		// called last.
		createCity();
		// Selecting a province rebuilds city from that province's map and resets the second wheel;
		// the third wheel keeps its old list until the second wheel changes.
		wheel_one.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				HashMap<String, ArrayList<String>> c = areaMap.get(pro[newValue]);
				city = objectToString(c.keySet().toArray());
				wheel_two.setViewAdapter(getAdapter(city, R.layout.city_item, R.id.city_item_tv_city));
				wheel_two.setCurrentItem(0);
			}
		});
		wheel_two.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				// Reads the province from the first wheel's adapter, then looks up streets by
				// city[newValue]; this relies on city matching the adapter that the province
				// listener set.
				String p = ((ArrayWheelAdapter) wheel_one.getViewAdapter()).getItemText(wheel_one.getCurrentItem())
						.toString();
				HashMap<String, ArrayList<String>> c = areaMap.get(p);
				county = objectToString(c.get(city[newValue]).toArray());// 获取这个城市下所有的街道
				wheel_three.setViewAdapter(getAdapter(county, R.layout.city_item, R.id.city_item_tv_city));
				wheel_three.setCurrentItem(0);
			}
		});
		mDialog.show();
	}

	/**
	 * Replaces mDialog with a bottom-anchored three-wheel dialog whose OK and cancel go through
	 * onClick. It is not shown here, so callers add listeners first and then call show.
	 */
	private void createCity() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setContentView(R.layout.dialog_city);
		wheel_one = (WheelView) mDialog.findViewById(R.id.dialog_city_one);
		wheel_two = (WheelView) mDialog.findViewById(R.id.dialog_city_two);
		wheel_three = (WheelView) mDialog.findViewById(R.id.dialog_city_three);
		mDialog.findViewById(R.id.dialog_city_btn_ok).setOnClickListener(this);
		mDialog.findViewById(R.id.dialog_city_btn_cancel).setOnClickListener(this);
		wheel_one.setVisibleItems(7);
		wheel_two.setVisibleItems(7);
		wheel_three.setVisibleItems(7);
		ArrayWheelAdapter adapter1 = getAdapter(pro, R.layout.city_item, R.id.city_item_tv_city);
		ArrayWheelAdapter adapter2 = getAdapter(city, R.layout.city_item, R.id.city_item_tv_city);
		ArrayWheelAdapter adapter3 = getAdapter(county, R.layout.city_item, R.id.city_item_tv_city);
		wheel_one.setViewAdapter(adapter1);
		wheel_two.setViewAdapter(adapter2);
		wheel_three.setViewAdapter(adapter3);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	/**
	 * 全国
	 */
	public void showCity(OnCityChooseListener mListener, Cover cancel) {
		this.mOnCityChooseListener = mListener;
		// Loads the provinces, the first province's cities and the first city's counties from
		// AreaUtil's database to seed the wheels.
		pro = AreaUtil.getInstance(mContext).mDBOptions.getProvinces();
		city = AreaUtil.getInstance(mContext).mDBOptions.getCityByProvince(pro[0]);
		county = AreaUtil.getInstance(mContext).mDBOptions.getCountyByCity(city[0]);
		createCity();
		// The changing listener only records the province and raises a flag. Cities and counties
		// are queried in onScrollingFinished, so a long fling triggers one lookup instead of one
		// per passing item.
		wheel_one.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int nowValue) {
				String p = ((ArrayWheelAdapter<String>) wheel.getViewAdapter()).getItemText(wheel.getCurrentItem())
						.toString();
				currentProvince = p;
				provinceChanged = true;
			}
		});
		wheel_one.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {

				if (wheel_two != null && provinceChanged) {
					String[] cityByProvince = AreaUtil.getInstance(mContext).mDBOptions
							.getCityByProvince(currentProvince);
					wheel_two.setViewAdapter(getAdapter(cityByProvince, R.layout.city_item, R.id.city_item_tv_city));
					wheel_two.setCurrentItem(0);
					if (wheel_three != null) {
						String[] countyByCity = AreaUtil.getInstance(mContext).mDBOptions
								.getCountyByCity(cityByProvince[0]);
						// A null county list becomes a single empty entry, so the third wheel
						// still has an item for OK to read.
						if (countyByCity == null) {
							countyByCity = new String[] { "" };
						}
						wheel_three.setViewAdapter(getAdapter(countyByCity, R.layout.city_item, R.id.city_item_tv_city));
						wheel_three.setCurrentItem(0);
					}
					provinceChanged = false;
				}
			}
		});
		// Updates currentCity only when the adapter is an ArrayWheelAdapter, but raises
		// citychanged whenever the third wheel exists.
		wheel_two.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (wheel_three != null) {
					Object o = wheel.getViewAdapter();
					if (o instanceof ArrayWheelAdapter) {
						String c = ((ArrayWheelAdapter) wheel.getViewAdapter()).getItemText(wheel.getCurrentItem())
								.toString();
						currentCity = c;
					}
					citychanged = true;
				}
			}
		});
		wheel_two.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {

				if (wheel_three != null && citychanged) {

					// Reloads counties for the city recorded during the scroll, then clears the
					// flag so the next scroll end does nothing unless the city changes again.
					String[] countyByCity = AreaUtil.getInstance(mContext).mDBOptions.getCountyByCity(currentCity);
					if (countyByCity == null) {
						countyByCity = new String[] { "" };
					}
					wheel_three.setViewAdapter(getAdapter(countyByCity, R.layout.city_item, R.id.city_item_tv_city));
					wheel_three.setCurrentItem(0);
					citychanged = false;
				}
			}
		});
		mDialog.show();
	}

	/**
	 * Slot labels for today, built by showChoose and swapped in by the day wheel listener;
	 * otherHours holds the slots for the later days.
	 */
	private String[] todayHours;

	/**
	 * 今天， 明天，后天
	 */
	public void showChoose(String startHour, String otherStartHour, String closeHour, OnClickListener l) {
		// The OK button carries both wheels as keyed tags, so l can read the chosen day and slot
		// from it; cancel also calls l.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setContentView(R.layout.dialog_choose);
		final WheelView wheel_day_of_week = (WheelView) mDialog.findViewById(R.id.dialog_choose_wheel_day);// 今天 明天 后天
		final WheelView wheel_hour = (WheelView) mDialog.findViewById(R.id.dialog_choose_wheel_hour);// 送达时间

		View ok = mDialog.findViewById(R.id.dialog_choose_btn_ok);
		// The tag keys are resource ids used only as keys, so l must read the wheels back with the
		// same two ids.
		ok.setTag(R.id.about_bottom_text, wheel_day_of_week);
		ok.setTag(R.id.about_copyright_line, wheel_hour);

		ok.setOnClickListener(l);
		mDialog.findViewById(R.id.dialog_choose_btn_cancel).setOnClickListener(l);
		wheel_day_of_week.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Day index 0 uses todayHours and any other index uses otherHours; the hour wheel
				// then returns to its first slot.
				if (newValue == 0 && todayHours != null) {
					wheel_hour
							.setViewAdapter(getAdapter(todayHours, R.layout.time_item, R.id.time_item_tv_time));
				} else if (otherHours != null) {
					wheel_hour.setViewAdapter(getAdapter(otherHours, R.layout.time_item, R.id.time_item_tv_time));
				}
				wheel_hour.setCurrentItem(0, true);
			}
		});

		// With startHour 9 and closeHour 21, hours is 12. Slot 0 gets the fixed one-hour label,
		// and slots 1 to 11 run from 10:00-11:00 to 20:00-21:00, so today's 9:00-10:00 is replaced
		// by that label. A close at or before the start still gives one slot.
		int s = Integer.parseInt(startHour);
		int e = Integer.parseInt(closeHour);
		int hours = e - s;
		if (hours <= 0) {
			hours = 1;
		}
		todayHours = new String[hours];
		todayHours[0] = "一小时送达";
		for (int i = 1; i < hours; i++) {
			int in = s + i;
			todayHours[i] = in + ":00-" + (in + 1) + ":00";
		}

		// With otherStartHour 8 and closeHour 21, later days get 13 slots, from 8:00-9:00 to
		// 20:00-21:00.
		s = Integer.parseInt(otherStartHour);
		hours = e - s;
		otherHours = new String[hours];
		for (int i = 0; i < hours; i++) {
			int in = s + i;
			otherHours[i] = in + ":00-" + (in + 1) + ":00";
		}

		wheel_day_of_week.setVisibleItems(7);
		wheel_hour.setVisibleItems(7);
		ArrayWheelAdapter adapter1 = getAdapter(new String[] { "今天", "明天", "后天" }, R.layout.time_item,
				R.id.time_item_tv_time);
		ArrayWheelAdapter adapter2 = getAdapter(todayHours, R.layout.time_item, R.id.time_item_tv_time);
		wheel_day_of_week.setViewAdapter(adapter1);
		wheel_hour.setViewAdapter(adapter2);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
	}

	private String[] otherHours;

	/**
	 * A single toast and its text view are reused, so a new message replaces the text of the one
	 * already showing; both are built from the context current at first use.
	 */
	Toast toast;
	TextView tv_toast;

	public void showMsg(String msg) {
		if (toast == null) {
			toast = new Toast(mContext);
		}
		if (tv_toast == null) {
			View actView = LayoutInflater.from(mContext).inflate(R.layout.toast_view, null);
			tv_toast = (TextView) actView.findViewById(R.id.toast_view_tv_msg);
			toast.setView(actView);
		}
		// Placed at the bottom, raised by 70 pixels.
		toast.setGravity(Gravity.BOTTOM, 0, 70);
		toast.setDuration(Toast.LENGTH_SHORT);
		tv_toast.setText(msg);
		toast.show();
	}

	/**
	 * Besides closing mDialog and the wait dialog, it removes pending countdown ticks and resets
	 * times, so the next sendTime starts a fresh 60-second countdown. updateDialog is left open.
	 */
	public void dismiss() {
		Log.e("f", "DialogUtil dismiss");
		mHandler.removeMessages(-10);
		times = 0;
		if (mDialog != null) {
			mDialog.dismiss();
		}
		dismissWait();
	}

	public void dismissWait() {
		if (waitDialog != null)
			waitDialog.dismiss();
	}

	/**
	 * Reports on mDialog only; the wait and update dialogs are not considered.
	 */
	public boolean isShowing() {
		if (mDialog != null) {
			return mDialog.isShowing();
		}
		return false;
	}

	/**
	 * Login form fields read by checkLogin and by the login cases in onClick. loginName, loginPass
	 * and loginCode are public and keep the last values read.
	 */
	private EditText et_login_phone;
	private EditText et_login_pass;
	private EditText et_login_code;
	private Button btn_login_code;
	public String loginName = "";
	public String loginPass = "";
	public String loginCode = "";
	private View login_code_lay;

	/**
	 * Checks the phone, then the password, then the code only while the code row is visible. It
	 * shows a toast for the first empty one and returns false.
	 */
	private boolean checkLogin() {
		loginName = et_login_phone.getText().toString().trim();
		loginPass = et_login_pass.getText().toString().trim();
		if (loginName.equals("")) {
			showMsg("请输入手机号");
			return false;
		}
		if (loginPass.equals("")) {
			showMsg("请输入密码");
			return false;
		}
		if (login_code_lay.getVisibility() == View.VISIBLE) {
			loginCode = et_login_code.getText().toString().trim();
			if (loginCode.equals("")) {
				showMsg("请输入验证码");
				return false;
			}
		}
		return true;
	}

	/**
	 * Seconds left in the resend countdown, where 0 means none is running; the register and login
	 * forms share it.
	 */
	private int times = 0;

	/**
	 * Download button to restore when the handler receives a download result; onClick sets it only
	 * on the path that keeps the update dialog open.
	 */
	Button downBtn;

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that created
	 * the instance, and worker threads report downloads here. 200 carries the finished File, -1 to
	 * -3 are failures, -10 is a countdown tick, and any other what goes to
	 * ConnectionUtil.notification.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				ConnectionUtil.getInstant(mContext).clearNotify();
				File f = (File) msg.obj;
				Util.installAPK(mContext, f);
				if (downBtn != null) {
					downBtn.setClickable(true);
					downBtn.setText("下载完成");
				}
				break;
			case -1:
				showMsg("存储空间不足");
				if (downBtn != null) {
					downBtn.setClickable(true);
					downBtn.setText("下载");
				}
				break;
			case -2:
				showMsg("下载失败,请重试");
				ConnectionUtil.getInstant(mContext).clearNotify();
				if (downBtn != null) {
					downBtn.setClickable(true);
					downBtn.setText("下载");
				}
				break;
			case -3:
				showMsg("网络异常");
				ConnectionUtil.getInstant(mContext).clearNotify();
				if (downBtn != null) {
					downBtn.setClickable(true);
					downBtn.setText("下载");
				}
				break;
			case -10:
				// 验证码重发倒计时
				Button btn = (Button) msg.obj;
				// When times reaches 0 the button gets its send label back and becomes clickable,
				// which ends the chain. Otherwise it shows the remaining seconds, decrements and
				// posts the next tick a second later: starting at 60 it shows 60 down to 1 and
				// resets on the 61st tick.
				if (times == 0) {
					btn.setText(R.string.send_code);
					btn.setClickable(true);
					return;
				}
				if (btn != null) {
					btn.setText(times + "");
				}
				times--;
				mHandler.sendMessageDelayed(mHandler.obtainMessage(-10, btn), 1000);
				break;
			default:
				ConnectionUtil.getInstant(mContext).notification(msg.what);
				break;
			}
		}
	};

	/**
	 * Passed to ConnectionUtil.sendCode. showReg sets it to false, and it becomes true once a code
	 * request succeeds.
	 */
	private boolean again = false;

	/**
	 * Starts a countdown only when none is running, so another success during a countdown does not
	 * restart it.
	 */
	private void sendTime(Button btn_send) {
		again = true;
		if (times <= 0) {
			times = 60;
			mHandler.sendMessage(mHandler.obtainMessage(-10, btn_send));
		}
	}

	/**
	 * Checks the phone, then the code, then the password, then the agreement checkbox, stopping
	 * with a toast at the first failure. The extra code field is optional and is read only after
	 * all checks pass.
	 */
	private boolean checkReg() {
		regPhone = et_reg_phone.getText().toString().trim();
		if (regPhone.equals("")) {
			showMsg("请输入手机号");
			return false;
		}
		regCode = et_reg_code.getText().toString().trim();
		if (regCode.equals("")) {
			showMsg("请输入验证码");
			return false;
		}
		reg_pass = et_reg_pass.getText().toString().trim();
		if (reg_pass.equals("")) {
			showMsg("请输入密码");
			return false;
		}

		if (!cb_reg_pro.isChecked()) {
			showMsg("请详细阅读星禾服务协议");
			return false;
		}
		reg_more_code = et_reg_more_code.getText().toString().trim();
		return true;
	}

	String regPhone = "";
	String regCode = "";

	String reg_pass;
	String reg_more_code = "";
	private Button btn_reg_resend;

	/**
	 * Rejects an empty phone before any request is made. The button stays disabled while the
	 * request runs. On success the countdown takes over re-enabling it; on failure it is
	 * re-enabled at once and the server's tip is shown.
	 */
	public void sendCode(EditText et, final Button btn_send, String code_type) {
		String phone = et.getText().toString().trim();
		if (phone.equals("")) {
			showMsg("请输入手机号");
			return;
		}
		if (btn_send != null) {
			btn_send.setClickable(false);
		}
		ConnectionUtil.getInstant(mContext).sendCode(code_type, phone, again, new OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String result) {
				BaseBean mBaseBean = new BaseBean(result);
				if (mBaseBean.isResultSuccess()) {
					showMsg("发送成功");
					sendTime(btn_send);
				} else {
					if (btn_send != null) {
						btn_send.setClickable(true);
					}
					showMsg(mBaseBean.getShowTip());
				}
			}
		});
	}

	private CheckBox cb_reg_pro;

	private EditText et_reg_phone;
	private EditText et_reg_pass;
	private EditText et_reg_code;
	private EditText et_reg_more_code;

	/**
	 * Target file path for the update download; onClick sets it and the worker runnable reads it.
	 */
	String path = "";

	@Override
	public void onClick(View v) {
		// One switch serves ids from every dialog that passed this, so several close buttons end
		// in the same dismiss.
		int id = v.getId();
		switch (id) {
		case R.id.dialog_buycart_item_check:
			if (img_buyCart_sel != null) {
				img_buyCart_sel.setSelected(!img_buyCart_sel.isSelected());
			}
			break;
		case R.id.dialog_update_btn_update:
			final Version version = (Version) v.getTag();
			path = MUtil.getCacheFolder(mContext);
			// When no cache folder is available, the download URL is opened with ACTION_VIEW
			// instead.
			if (path.equals("")) {// 异常
				Uri uri = Uri.parse(version.url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(it);
				return;
			}
			try {
				// The file name is the URL's last path segment, URL-decoded, so a URL ending in
				// app%20v2.apk yields app v2.apk. Wrapping it in File keeps only the part after
				// any slash that decoding produces.
				String str = version.url.substring(version.url.lastIndexOf("/") + 1);
				path += new File(URLDecoder.decode(str, "utf-8")).getName();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// Here a null force is handled like "1": the dialog stays open with its button
			// disabled and showing a progress label until the handler restores it. Otherwise the
			// update prompt closes and the download runs unseen.
			if (version.force == null || version.force.equals("1")) {
				downBtn = (Button) v;
				downBtn.setClickable(false);
				downBtn.setText("下载中");
			} else {
				if (updateDialog != null) {
					updateDialog.dismiss();
				}
			}
			// The notification starts before the worker thread; downLoadFile reports progress and
			// results to mHandler.
			ConnectionUtil.getInstant(mContext).notification(mContext);
			MThreadManager.getInstant().run(new Runnable() {
				@Override
				public void run() {
					ConnectionUtil.getInstant(mContext).downLoadFile(
							version.url, mHandler, path, "12");
				}
			});

			break;
		case R.id.dialog_reg_tv_pro:
			mContext.startActivity(new Intent(mContext, ProActivity.class));
			break;
		case R.id.dialog_reg_btn_reg:
			if (checkReg()) {
				MUtil.hiddenInput(mContext, et_reg_phone);
				showWait();
				// On reply the wait dialog closes and the raw result goes to mListener; the
				// registration dialog itself stays open.
				ConnectionUtil.getInstant(mContext).reg(regPhone, reg_pass, regCode,
						reg_more_code, new OnDataLoadEndListener() {

							@Override
							public void OnLoadEnd(String result) {
								dismissWait();
								if (mListener != null) {
									mListener.onSucc(result);
								}
							}
						});
			}
			break;
		case R.id.dialog_reg_btn_resend:
			sendCode(et_reg_phone, btn_reg_resend, "reg");
			break;
		case R.id.dialog_reg_btn_login:
			dismiss();
			break;
		case R.id.dialog_login_btn_login:
			if (checkLogin()) {
				MUtil.hiddenInput(mContext, et_login_phone);
				showWait();
				String sms = "0";
				// sms is "1" only when the code row is shown, which is also the only case in which
				// checkLogin filled loginCode.
				if (login_code_lay.getVisibility() == View.VISIBLE) {
					sms = "1";
				}
				ConnectionUtil.getInstant(mContext).login(loginName, loginPass, sms, loginCode,
						new OnDataLoadEndListener() {

							@Override
							public void OnLoadEnd(String result) {
								dismissWait();
								if (mListener != null) {
									mListener.onSucc(result);
								}
							}
						});

			}
			break;
		case R.id.dialog_update_btn_cancel:
		case R.id.dialog_city_btn_cancel:
		case R.id.dialog_buycart_btn_keep:
		case R.id.dialog_del_btn_cancel:
		case R.id.dlg_exchange_btn_close:
		case R.id.dialog_pay_btn_cancel:
			dismiss();
			break;
		case R.id.dialog_login_tv_forget:
			dismiss();
			// PageActivity reads this static root page class when it starts, so the class is set
			// before the launch.
			PageActivity.mRootPageCls = ForgetPassPage.class;
			mContext.startActivity(new Intent(mContext, PageActivity.class));
			break;
		case R.id.dialog_login_btn_reg:
			dismiss();
			// Reuses the stored login callback for the registration form.
			showReg(mListener);
			break;
		case R.id.dialog_login_btn_resend:
			sendCode(et_login_phone, btn_login_code, "login");
			break;
		case R.id.dialog_city_btn_ok:
			// Closes first, then reads the current item text of all three wheels, which stay
			// readable after dismissal.
			dismiss();
			if (mOnCityChooseListener != null) {
				String p = ((ArrayWheelAdapter) wheel_one.getViewAdapter()).getItemText(wheel_one.getCurrentItem())
						.toString();
				String c = ((ArrayWheelAdapter) wheel_two.getViewAdapter()).getItemText(wheel_two.getCurrentItem())
						.toString();
				String t = ((ArrayWheelAdapter) wheel_three.getViewAdapter()).getItemText(wheel_three.getCurrentItem())
						.toString();
				mOnCityChooseListener.onChoose(p, c, t);
			}
			break;
		case R.id.check_dialog_btn_get:
			dismiss();

			final ConnectionUtil mConnectionUtil = ConnectionUtil.getInstant(mContext);
			final User user = mConnectionUtil.getUser();
			// The check-in dialog is closed first; the wait dialog shown here is closed by the
			// dismiss call in the callback.
			getInstant(mContext).showWait();
			mConnectionUtil.getSingle(user.passport, new OnDataLoadEndListener() {

				@Override
				public void OnLoadEnd(String result) {
					DialogUtil.getInstant(mContext).dismiss();
					Single mSingle = new Single(result);
					if (mSingle.isResultSuccess()) {
						// A num of 0 or less means the server already recorded today's check-in.
						if (mSingle.num <= 0) {
							DialogUtil.getInstant(mContext).showMsg("今天已经签过到了");
							return;
						}
						int coin;
						// The shown reward follows num: 1→5, 2→8, 3→10, 4→12, 5→15, and 6 or
						// more→20. The stored balance comes from the server's coin value, not from
						// this table.
						switch (mSingle.num) {
						case 1:
							coin = 5;
							break;
						case 2:
							coin = 8;
							break;
						case 3:
							coin = 10;
							break;
						case 4:
							coin = 12;
							break;
						case 5:
							coin = 15;
							break;
						default:
							coin = 20;
							break;
						}
						showMsg("恭喜你获得了" + coin + "个金币");
						mConnectionUtil.getUser().coin = mSingle.coin;
						if (mSingleListener != null) {
							// Called with a null view; showSingleDayDialog's callback ignores it.
							mSingleListener.onClick(null);
						}
					} else {
						DialogUtil.getInstant(mContext).showMsg(mSingle.getShowTip());
					}
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Callback for login and registration results, set by showReg and reused by the login form's
	 * register button.
	 */
	private OnLoginSuccListener mListener;

	/**
	 * Cancel goes through onClick to dismiss, and OK goes to l; onDismiss runs however the dialog
	 * closes.
	 */
	public void showPaySucc(OnClickListener l, OnDismissListener onDismiss) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setOnDismissListener(onDismiss);
		mDialog.setContentView(R.layout.dialog_pay);
		((Button) mDialog.findViewById(R.id.dialog_pay_btn_cancel)).setOnClickListener(this);
		mDialog.findViewById(R.id.dialog_pay_btn_ok).setOnClickListener(l);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Same layout retitled for failure. Both buttons call l, which must close the dialog itself.
	 */
	public void showPayFail(OnClickListener l, OnDismissListener onDismiss) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		mDialog.setOnDismissListener(onDismiss);
		mDialog.setContentView(R.layout.dialog_pay);
		((TextView) mDialog.findViewById(R.id.dlg_pay_title)).setText("支付失败");
		mDialog.findViewById(R.id.dialog_pay_btn_cancel).setOnClickListener(l);
		Button btnOK = (Button) mDialog.findViewById(R.id.dialog_pay_btn_ok);
		btnOK.setOnClickListener(l);
		TextView tvMsg = (TextView) mDialog.findViewById(R.id.dlg_pay_main_msg);
		btnOK.setText("去支付");
		tvMsg.setText("检测到支付未成功,继续支付?");
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * Confirm requires a shop selected in the adapter and otherwise only shows a toast. With one
	 * selected, the ShopInfo is set as the confirm view's tag before l is called, so l reads it
	 * from the view. The dialog is not closed here.
	 */
	public void showChooseStoreDialog(List<ShopInfo> mList, final OnClickListener l) {
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_shop_list, null);
		ListView list = (ListView) v.findViewById(R.id.list_view_shop_list);
		final ShopListAdapter adapter = new ShopListAdapter(mContext, mList);
		list.setAdapter(adapter);
		v.findViewById(R.id.gold_exchange_shop_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopInfo check = adapter.getCheckInfo();
				if (check == null) {
					Toast.makeText(mContext, "请选择门店", Toast.LENGTH_SHORT).show();
				} else {
					v.setTag(check);
					l.onClick(v);
				}
			}
		});
		mDialog.setContentView(v);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mDialog.getWindow().setGravity(Gravity.CENTER);
		mDialog.show();
	}

	/**
	 * Skips the network when the CHECK_IN value already holds today's marker for this user, built
	 * as the result of Util.getUidFromPassPort plus "_" plus the day of the year plus "-true", so
	 * value 42 on day 35 gives 42_35-true. Otherwise the server decides. A num of 0 or less stores
	 * the marker and reports that the user already checked in. A positive num opens showCheckIn,
	 * whose callback stores the marker and calls listener once the reward request succeeds.
	 */
	public void showSingleDayDialog(final CoinGameActivity.OnSingleDayListener listener) {
		ConnectionUtil mConnectionUtil = ConnectionUtil.getInstant(mContext);
		final User user = mConnectionUtil.getUser();
		String checkString = SPUtil.getInstant(mContext).get("CHECK_IN", "").toString();
		Calendar mCalendar = Calendar.getInstance();
		final int day = mCalendar.get(Calendar.DAY_OF_YEAR);
		String newStr = Util.getUidFromPassPort(user.passport) + "_" + day + "-true";
		if (!checkString.equals("") && checkString.equals(newStr)) {
			showMsg("今天已经签过到了");
			return;
		}
		showWait();
		mConnectionUtil.getSingleData(user.passport, new OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String result) {
				// dismiss here closes the wait dialog opened above before the result is handled.
				dismiss();
				Single mSingle = new Single(result);
				if (mSingle.isResultSuccess()) {
					if (mSingle.num <= 0) {
						String newStr = Util.getUidFromPassPort(user.passport) + "_" + day + "-true";
						SPUtil.getInstant(mContext).save("CHECK_IN", newStr);
						showMsg("今天已经签过到了");
						return;
					}

					showCheckIn(mSingle, new OnClickListener() {
						@Override
						public void onClick(View v) {
							SPUtil.getInstant(mContext).save("CHECK_IN", Util.getUidFromPassPort(user.passport) + "_" + day + "-true");
							if (listener != null) {
								listener.onSingle();
							}
						}
					});
				} else {
					showMsg(mSingle.getShowTip());
				}
			}
		});
	}

}
