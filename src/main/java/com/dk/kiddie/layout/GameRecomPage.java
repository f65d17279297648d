/*
 * Shows a paged list of recommended games fetched from the server and drives a per-row button that
 * downloads, installs, upgrades or launches each game. The constructor requests the first page;
 * its callback fills mGameResult, enables paging and may act on a game id passed in through
 * setIntentData. Further pages come through the LoadMore callback and are appended at the current
 * count. While the page is resumed, a background thread wakes every two seconds to read
 * DownloadManager progress for the games recorded in ApplicationBean. A package-replaced receiver
 * writes the new installed version into the matching entries.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.dk.bean.ApplicationBean;
import com.dk.bean.BaseBean;
import com.dk.bean.GameInfo;
import com.dk.bean.GameResult;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.ConnectionUtil.OnDataLoadEndListener;
import com.dk.util.DialogUtil;
import com.dk.util.ImgLoaderUtil;
import com.dk.util.LoadMore;
import com.dk.util.LoadMore.LoadMoreListener;
import com.dk.util.Util;
import com.dk.view.GameProgress;
import com.torsavio.util.MThreadManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigInteger;

@SuppressLint("NewApi")
public class GameRecomPage extends AbsTitlePage implements
		OnItemClickListener, LoadMoreListener {

	/**
	 * Built with no Looper argument, so it runs on the looper of the thread that creates the page;
	 * any message, whatever its what, only refreshes the list.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mGameAdapter.notifyDataSetChanged();
		};
	};

	/**
	 * Intent extra naming a game whose button action should be triggered once the list has loaded.
	 */
	public static final String Param_DoingGameId = "Param_DoingGameId";

	GameAdapter mGameAdapter;
	GameResult mGameResult;
	ListView mGameList;
	TextView tv_title;
	LoadMore mLoadMore;
	DownloadManager mDownloadManager;
	AppInstallReceiver mAppInstallReceiver;
	/**
	 * Guards doingGameId so the requested game is acted on at most once, even though it is called
	 * from both setIntentData and the first load.
	 */
	boolean mHandledGameId = false;
	String mDoingGameId;

	public GameRecomPage(Context context) {
		super(R.layout.game_recommend, context);
		// The wait dialog stays up until the first page arrives; the first request uses offset 0.
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).gameList(getUser().passport, 0,
				new OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String result) {
						mGameResult = new GameResult(result);
						mGameAdapter.notifyDataSetChanged();
						DialogUtil.getInstant(mContext).dismiss();

						// Paging is enabled only here, so loadMore never runs before mGameResult
						// has been assigned.
						mLoadMore.setEnableLoadMore(true);
						// Covers the case where setIntentData ran before the data arrived and
						// doingGameId returned early on an empty list.
						doingGameId();
					}
				});
		mDownloadManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public void setIntentData(Intent data) {
		super.setIntentData(data);
		mDoingGameId = data.getStringExtra(Param_DoingGameId);
		doingGameId();
	}

	void doingGameId() {
		// All three conditions must hold: an id was passed in, it has not been handled, and rows
		// exist. With an empty list it returns without setting the flag so that the load callback
		// can retry.
		if (mDoingGameId != null && !mHandledGameId
				&& mGameAdapter.getCount() > 0) {
			// Set before the search, so an id that matches no loaded game is not looked for again
			// in later pages.
			mHandledGameId = true;
			if (mGameResult != null && mGameResult.game != null) {
				for (int i = 0; i < mGameResult.game.size(); i++) {
					GameInfo g = mGameResult.game.get(i);
					if (TextUtils.equals(g.gameid, mDoingGameId)) {
						gameInfoClick(g);
						return;
					}
				}
			}
		}
	}

	void loadMore() {
		ConnectionUtil.getInstant(mContext).gameList(getUser().passport,
				mGameAdapter.getCount(), new OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String result) {
						GameResult r = new GameResult(result);
						// The footer is ended before the result is checked, so it also stops after
						// a failed result.
						mLoadMore.endLoad();
						if (r.isResultSuccess()) {
							if (r.game != null && r.game.size() > 0) {
								BaseBean.appendList(mGameResult.game, r.game);
								mGameAdapter.notifyDataSetChanged();
								mLoadMore.setEnableLoadMore(true);
							} else {
								// A successful but empty page marks the end of the list and turns
								// paging off.
								mLoadMore.setEnableLoadMore(false);
							}
						}
					}
				});
	}

	@Override
	protected void initViews() {
		super.initViews();
		mGameAdapter = new GameAdapter(mContext);
		mGameList = (ListView) findViewById(R.id.game_listview);
		mGameList.setOnItemClickListener(this);
		mGameList.setAdapter(mGameAdapter);
		mGameList.setEmptyView(findViewById(android.R.id.empty));
		tv_title = (TextView) findViewById(R.id.title_text_tv);
		tv_title.setText(R.string.game_recommend);
		mLoadMore = new LoadMore(mContext, mGameList);
		mLoadMore.setLoadMoreListener(this);
	}

	@Override
	public void onCreate() {
		regReceiver();
	}

	private void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a "package:" data URI, and a filter without this scheme would
		// not match them.
		filter.addDataScheme("package");
		if (mAppInstallReceiver == null)
			mAppInstallReceiver = new AppInstallReceiver();
		try {
			// Unregistering first keeps a repeated onCreate from registering the same receiver
			// twice; the first time it is not yet registered, and the resulting exception is
			// caught.
			getActivity().unregisterReceiver(mAppInstallReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		getActivity().registerReceiver(mAppInstallReceiver, filter);
	}

	private class AppInstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The scheme-specific part of the package URI is the bare package name.
			final String pkg = intent.getData().getSchemeSpecificPart();
			// The PackageManager lookup runs off the UI thread. The list is updated and refreshed
			// through mHandler, on the thread that built the page and appends to the list; before
			// the first result there is no list to update.
			MThreadManager.getInstant().run(new Runnable() {

				@Override
				public void run() {
					try {
						PackageInfo info = getActivity()
								.getPackageManager()
								.getPackageInfo(pkg, 0);
						final String version = info.versionName;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (mGameResult != null && mGameResult.game != null) {
									for (GameInfo g : mGameResult.game) {
										if (g.pkg != null && g.pkg.equals(pkg)) {
											g.version = version;
										}
									}
								}
							}
						});
						// The version update is posted before this message on the same queue, so
						// the refresh sees the new version.
						mHandler.sendEmptyMessage(0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	class GameAdapter extends AbsAdapter {
		public GameAdapter(Context context) {
			super(context, R.layout.game_recomm_item);
		}

		@Override
		public int getCount() {
			// Returns 0 until the first page has been parsed, which also keeps the empty view
			// showing.
			return mGameResult != null && mGameResult.game != null ? mGameResult.game
					.size() : 0;
		}

		void setBtTextViewDoneStyle(TextView bt, View v) {
			// Installed style: white "play" text on the red background.
			bt.setText("开玩儿");
			bt.setTextColor(0xFFFFFFFF);
			v.setBackgroundResource(R.drawable.red_radius_bg);
		}

		void setBtTextViewNormalStyle(TextView bt, View v) {
			// Not-installed style; callers may then replace the "download" text with "install" or
			// "downloading".
			bt.setText("下载");
			bt.setTextColor(0xFF292929);
			v.setBackgroundResource(R.drawable.game_item_bt_gray_bg);
		}

		@Override
		public void setItemView(int position, View convertView) {
			GameInfo g = mGameResult.game.get(position);
			ImageLoader imgLoader = ImgLoaderUtil.getImageLoader(mContext);

			ImageView iv = (ImageView) convertView
					.findViewById(R.id.game_item_iv);
			TextView title = (TextView) convertView
					.findViewById(R.id.game_item_title);
			TextView desc = (TextView) convertView
					.findViewById(R.id.game_item_desc);
			final View btLayout = convertView
					.findViewById(R.id.game_item_bt_layout);
			TextView btText = (TextView) convertView
					.findViewById(R.id.game_item_bt_tv);
			ImageView iconUp = (ImageView) convertView
					.findViewById(R.id.game_item_up);
			GameProgress progressBar = (GameProgress) convertView
					.findViewById(R.id.game_progress);

			// The row position travels in the tag, so one shared listener serves every row.
			btLayout.setTag(Integer.valueOf(position));
			btLayout.setOnClickListener(mBtClick);
			// Rows are recycled, so a pending image load for the previous game in this view is
			// cancelled first.
			imgLoader.cancelDisplayTask(iv);
			imgLoader.displayImage(g.logo, iv);
			title.setText(g.name);
			desc.setText(g.intro);
			// Progress and the upgrade icon are reset on every bind because a recycled view may
			// still show another game's state.
			progressBar.setProgress(0);
			iconUp.setVisibility(View.GONE);

			String installVer = g.isInstalled(mContext);
			// An empty string from isInstalled means the game is not installed.
			if (!installVer.equals("")) {
				// Versions are compared part by part, e.g. installed "1.2.0" and offered "1.3.0"
				// differ in the second part, so the upgrade icon shows.
				if (isNewerVersion(g.version, installVer)) {
					iconUp.setVisibility(View.VISIBLE);
				}
				setBtTextViewDoneStyle(btText, btLayout);
				long downloadId = g.getDownloadingId(mContext);
				// A finished download for an installed game is no longer tracked, so its id is
				// dropped and the bar cleared.
				if (g.isDownloaded()) {
					g.delDownloadingId(mContext);
					progressBar.setProgress(0);
				} else if (downloadId > 0) {
					progressBar.setProgress(g.progress);
				}
			} else {
				if (g.isDownloaded()) {
					g.delDownloadingId(mContext);
					setBtTextViewNormalStyle(btText, btLayout);
					btText.setText("安装");
				} else {
					// A downloading id of 0 means no download is recorded for this game.
					if (g.getDownloadingId(mContext) == 0) {
						setBtTextViewNormalStyle(btText, btLayout);
						btText.setText("下载");
					} else {
						setBtTextViewNormalStyle(btText, btLayout);
						btText.setText("下载中");
						progressBar.setProgress(g.progress);
					}
				}
			}
		}

		OnClickListener mBtClick = new OnClickListener() {

			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag();
				GameInfo g = mGameResult.game.get(position);
				gameInfoClick(g);
			}
		};
	}

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0 and each part
	 * read up to its first non-digit: "1.10" is newer than "1.9", "2.1" newer than "2.0.5", and
	 * "1.0.1-beta" reads as 1.0.1.
	 */
	static boolean isNewerVersion(String offered, String installed) {
		// Trace of "2.1" against "2.0.5": i=0 gives 2 and 2, equal; i=1 gives 1 against 0, so the
		// result is true. Equal versions run out of parts and return false.
		String[] o = offered.split("\\."), n = installed.split("\\.");
		for (int i = 0; i < Math.max(o.length, n.length); i++) {
			int c = versionPart(o, i).compareTo(versionPart(n, i));
			if (c != 0) {
				return c > 0;
			}
		}
		return false;
	}

	static BigInteger versionPart(String[] parts, int i) {
		// The regex keeps only the leading digits, e.g. "10-rc" gives "10" and "beta" gives "".
		// BigInteger keeps very long digit runs from overflowing.
		String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
		return digits.length() == 0 ? BigInteger.ZERO : new BigInteger(digits);
	}

	void gameInfoClick(GameInfo g) {
		String installVer = g.isInstalled(mContext);
		if (!installVer.equals("")) {
			// Same comparison as in setItemView; only a strictly higher offered version opens the
			// upgrade dialog.
			if (isNewerVersion(g.version, installVer)) {
				String note = g.note;
				// The Wi-Fi warning is appended only when some network is up but it is not Wi-Fi.
				if (Util.isNetworkConnected(mContext)
						&& !Util.isWifiConnected(mContext)) {
					note += "\n监测到您没有在wifi环境下，要继续升级吗？";
				}
				final GameInfo gg = g;
				DialogUtil.getInstant(mContext).showGameUp(note,
						g.isforce.equals("1"), new OnClickListener() {

							@Override
							public void onClick(View view) {
								DialogUtil.getInstant(mContext).dismiss();
								switch (view.getId()) {
								case R.id.dialog_update_btn_update:
									// Reuses an already downloaded APK instead of fetching it
									// again.
									if (gg.isDownloaded()) {
										Util.installAPK(mContext,
												gg.getDownloadDstFile());
									} else {
										startDownload(gg);
									}
									break;
								case R.id.dialog_update_btn_cancel:
									// Declining the upgrade still launches the installed game.
									Util.startActivity(mContext, gg.pkg,
											gg.cls);
									break;
								}
							}
						});
			} else {
				Util.startActivity(mContext, g.pkg, g.cls);
			}
		} else {
			if (g.isDownloaded()) {
				Util.installAPK(mContext, g.getDownloadDstFile());
			} else {
				final GameInfo gg = g;
				if (Util.isNetworkConnected(mContext)) {
					if (!Util.isWifiConnected(mContext)) {
						String note = g.note + "监测到您没有在wifi环境下，要继续下载吗？";
						DialogUtil.getInstant(mContext).showGameDownload(note,
								new OnClickListener() {

									@Override
									public void onClick(View view) {
										DialogUtil.getInstant(mContext)
												.dismiss();
										switch (view.getId()) {
										case R.id.dialog_update_btn_update:
											// Re-checked after the dialog because a download may
											// have started while it was open; this keeps two
											// downloads from running for one game.
											if (gg.getDownloadingId(mContext) == 0) {
												startDownload(gg);
											}
										}
									}
								});
					} else {
						if (gg.getDownloadingId(mContext)==0) {
							startDownload(gg);
						}
					}
				} else {
					// Shows "please connect to the network" when there is no connection.
					Util.toastUser(mContext, "请连接网络");
				}
			}
		}
	}

	@Override
	public void notifyPageWebViewResumed() {

	}

	@Override
	public WebView getWeb() {
		return null;
	}

	@Override
	public void onLoadMore(ListView listView) {
		// Forwards the LoadMore callback to loadMore, which requests the next page at the current
		// count.
		loadMore();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only one polling thread runs at a time; onDestroy clears the reference so that a later
		// resume can start a new one.
		if (mUpdateProgressThread == null) {
			mUpdateProgressThread = new UpdateProgressThread();
			mUpdateProgressThread.start();
		}
		mGameAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		if (mAppInstallReceiver != null)
			try {
				getActivity().unregisterReceiver(mAppInstallReceiver);
			} catch (Exception e) {
			}
		super.onDestroy();
		Log.e("f", "onDestroy update taks_stop");
		if (mUpdateProgressThread != null) {
			// The loop sees the flag only between sleeps, so it ends up to two seconds later.
			mUpdateProgressThread.task_stop = true;
			mUpdateProgressThread = null;
		}
	}

	UpdateProgressThread mUpdateProgressThread;

	public class UpdateProgressThread extends Thread {
		public volatile boolean task_stop = false;

		public void run() {
			while (!task_stop) {
				publishProgress();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		public void publishProgress() {
			Log.e("f", "UpdateProgressTask notifyDataSetChanged");
			// The progress is read on the UI thread, which also appends to the game list.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					updateAllDownloadingGameInfoProgress();
					mGameAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	boolean updateAllDownloadingGameInfoProgress() {
		boolean hasUpdate = false;
		if (mGameResult != null) {
			ApplicationBean bean = ApplicationBean.newInstance(mContext);
			// mGameDownloads maps a game id to its DownloadManager id stored as a string; ids for
			// games not loaded in the list are skipped.
			for (String gameId : bean.mGameDownloads.keys()) {
				GameInfo g = mGameResult.queryByGameId(gameId);
				if (g != null) {
					long downloadId = Long.parseLong(bean.mGameDownloads
							.get(gameId));
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					Cursor c = mDownloadManager.query(query);
					if (c != null && c.moveToFirst()) {
						int status = c.getInt(c
								.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_RUNNING
								|| status == DownloadManager.STATUS_PENDING) {
							int soFar = c
									.getInt(c
											.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							int oldProgress = g.progress;
							// Percent of the game's declared size, e.g. 3,000,000 of 20,000,000
							// bytes gives 15. The 100L forces long arithmetic so soFar*100 cannot
							// overflow an int.
							g.progress = (int) (soFar * 100L / g.size);
							// Clamped to 5..100, e.g. 500,000 of 20,000,000 gives 2 and is raised
							// to 5, matching the value set in startDownload.
							g.progress = Math.min(Math.max(5, g.progress), 100);
							if (g.progress != oldProgress) {
								hasUpdate = true;
							}
						} else {
							// Any other status, such as successful, failed or paused, stops
							// tracking the download, and setItemView then decides the button from
							// isDownloaded.
							bean.mGameDownloads.remove(gameId);
							hasUpdate = true;
						}
					} else {
						// No row for the id means DownloadManager no longer knows the download, so
						// the entry is dropped and the map persisted.
						bean.mGameDownloads.remove(gameId);
						bean.saveToDisk(mContext);
						hasUpdate = true;
					}
					if (c != null) {
						c.close();
					}
				}
			}
			Log.e("f", "updateAllDownloadingGameInfoProgress " + hasUpdate);
		}
		return hasUpdate;
	}

	public void startDownload(GameInfo g) {
		Util.downLoad(mContext, g, mDownloadManager);
		// Starts the bar at the same 5% floor the progress poll uses, so the row shows activity
		// before the first poll.
		g.progress = 5;
		mGameAdapter.notifyDataSetChanged();
	}

	@Override
	public JsInterface getJSInterface() {
		return null;
	}
}
