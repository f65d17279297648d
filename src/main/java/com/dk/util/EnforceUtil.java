/*
 * Checks on a background thread whether this install matches the expected package and, if not,
 * posts a code to a main-thread Handler that shows a dialog the user cannot dismiss. Code -101
 * asks the user to uninstall the package passed to check, and -102 offers to download an APK from
 * the given URL. The same Handler then tracks that download through progress values, error codes
 * and a final 200 that carries the file. check must run first because it sets the context, texts
 * and URL that everything else reads.
 */
package com.dk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.kiddie.R;
import com.torsavio.util.MActivityManager;
import com.torsavio.util.MNetWorkUtil;
import com.torsavio.util.MThreadManager;
import com.torsavio.util.MUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class EnforceUtil {
	private Context mContext;
	private String mPkg;
	private Dialog mDialog;
	public static String FINAL_PKG = "";
	private String mUnPkg;
	private String mText = "";
	private String mText2 = "";
	private TextView tv_msg;
	private String mUrl = "http://m.app.example/yb/5";
	/**
	 * 200 delivers the downloaded File, -101 and -102 choose the dialog, -1, -2, -3 and -6 show
	 * failure toasts, and any other value is forwarded as download progress.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 200:
				ConnectionUtil.getInstant(mContext).clearNotify();
				File file = (File)msg.obj;
				// Only a package signed with this app's own certificate is installed.
				if(isSignedAsSelf(file)) {
					Util.installAPK(mContext, file);
				} else {
					file.delete();
					Toast.makeText(mContext, R.string.down_load_error, Toast.LENGTH_SHORT).show();
				}
				// downBtn stays null until a dialog has been shown; otherwise the button is made
				// clickable again and gets back its download label.
				if(downBtn != null) {
					downBtn.setClickable(true);
					downBtn.setText("下载");
				}
				break;
			case -102:
			case -101:
				showEnforceDialog(msg.what);
				break;
			case -1:
				Toast.makeText(mContext, R.string.sd_card_memery_enough, Toast.LENGTH_SHORT).show();
				break;
			case -2: // 下载错误
			case -3:
				ConnectionUtil.getInstant(mContext).clearNotify();
				Toast.makeText(mContext, R.string.down_load_error, Toast.LENGTH_SHORT).show();
				break;
			case -6:
				// SD卡不存在 
				Toast.makeText(mContext, R.string.sd_card_not_exist, Toast.LENGTH_SHORT).show();
				break;
			default: // 更新进度
				ConnectionUtil.getInstant(mContext).notification(msg.what);
				break;
			}
		}
	};
	
	public void check(final Context context, final String unStallPkg, String text, String text2, String url) {
		// FINAL_PKG is static and assigned only here, so change compares against an empty string
		// until some check call has run.
		FINAL_PKG = "com.dk.kiddie";
		mContext = context;
		mText = text;
		mPkg = context.getPackageName();
		mUnPkg = unStallPkg;
		mText2 = text2;
		mUrl = url;
		
		MThreadManager.getInstant().run(new Runnable() {
			@Override
			public void run() {
				// When running as FINAL_PKG, the uninstall prompt appears only if unStallPkg is
				// present. Under any other package name, -102 is sent if FINAL_PKG is missing and
				// -101 otherwise; the 300 ms delay puts the dialog on the Handler's thread.
				if(mPkg.equals(FINAL_PKG)) {
					if(isInstalled(unStallPkg)) {
						mHandler.sendEmptyMessageDelayed(-101, 300);
					}
				} else {
					if(!isInstalled(FINAL_PKG)) {
						mHandler.sendEmptyMessageDelayed(-102, 300); 
					} else {
						mHandler.sendEmptyMessageDelayed(-101, 300); 
					}
				}
			}
		});
	}
	
	private void showEnforceDialog(int type) {
		// mType tells the click listener whether the dialog button starts a download or an
		// uninstall.
		mType = type;
		mDialog = new Dialog(mContext, R.style.windowDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_enforce, null);
		mDialog.setContentView(view);
		tv_msg = ((TextView)mDialog.findViewById(R.id.dlg_enforce_msg));
		mDialog.findViewById(R.id.dlg_enforce_btn_exit).setOnClickListener(listener);
		downBtn = ((Button)mDialog.findViewById(R.id.dlg_enforce_btn_uninstall));
		if(type == -102) {
			downBtn.setText("更新");
			tv_msg.setText(mText2);
		} else if (type == -101) {
			downBtn.setText("卸载");
			tv_msg.setText(mText);
		}
		downBtn.setOnClickListener(listener);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.show();
		
	}
	
	private int mType = 0;
	private Button downBtn;
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.dlg_enforce_btn_exit:
				MActivityManager.getInstant().finish();
				break;
			case R.id.dlg_enforce_btn_uninstall:
				// The button stays disabled while the download runs; Handler code 200 enables it
				// again.
				if(mType == -102) {
					downBtn.setClickable(false);
					downBtn.setText("下载中");
					ConnectionUtil.getInstant(mContext).notification(mContext);
					downLoad();
				} else {
					uninstall();
				}
				break;
			}
		}
	};
	
	private void uninstall() {
		Uri uri = Uri.parse("package:" + mUnPkg);
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(uri);
		mContext.startActivity(intent);
	}
	
	private boolean isInstalled(String pkg) {
		boolean result = false;
		List<PackageInfo> pkgNames = mContext.getPackageManager().getInstalledPackages(0);
		//比较当前手机安装的软件与软件包
		for (PackageInfo info : pkgNames) {
			if(pkg != null && pkg.equals(info.packageName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean isSignedAsSelf(File file) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		try {
			// The archive's signature array must equal the running package's array element by
			// element; an archive that cannot be parsed yields null and fails the check.
			return apk != null
					&& Arrays.equals(apk.signatures, pm.getPackageInfo(mPkg, PackageManager.GET_SIGNATURES).signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void downLoad() {
		MThreadManager.getInstant().run(new Runnable() {
			@Override
			public void run() {
				// The file goes to the app's private data directory by default, or to a hidden
				// .kiddie folder when MUtil.getSDPath returns a non-empty path.
				String path = "/data/data/com.dk.kiddie";
				String sd = MUtil.getSDPath();
				if(!sd.equals("")) {
					path = sd + "/.kiddie";
					MUtil.createFolder(path);
				}
				path += File.separator + "kiddie" + ".apk";
				MNetWorkUtil.getInstant().downLoadFile(mUrl, mHandler, path, "123");
			}
		});
	}

	public void change(String pkg) {
		// Once FINAL_PKG is installed, an open download dialog turns into the uninstall prompt
		// without being recreated.
		if(pkg.equals(FINAL_PKG)) {
			mType = -101;
			if(downBtn != null)
				downBtn.setText("卸载");
			if(tv_msg != null)
				tv_msg.setText(mText);
		}
	}

	public void remove(String packageName) {
		// Only the removal of the package given to check closes the dialog.
		if(packageName.equals(mUnPkg))
			if(mDialog != null) {
				mDialog.dismiss();
			}
	}
}
