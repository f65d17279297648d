/*
 * Runs a money-tree screen where the signed-in user waters, fertilizes and shakes a tree to earn
 * coins or gifts; each action is a server request wrapped in animation and sound. onCreate builds
 * the views, loads six sounds and fetches the tree state. When that state returns,
 * checkNetComplete fills the views from the User held by ConnectionUtil and turns on shake
 * detection. Watering, fertilizing and shaking share three busy flags, so only one runs at a time,
 * and each holds its animation for a minimum time before showing the result. Results appear in
 * dialogs, and dismissing one runs onDismiss, which clears the busy flags and re-enables the
 * accelerometer.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dk.bean.BaseBean;
import com.dk.bean.Product;
import com.dk.bean.ShakeResult;
import com.dk.bean.ShopInfo;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.layout.MyExchange;
import com.dk.kiddie.layout.TitleEle;
import com.dk.kiddie.layout.UserInfoPage;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.util.Util;
import com.dk.view.AnimationEndListener;
import com.dk.view.CustomToast;
import com.dk.view.MoneytreeContainer;
import com.dk.view.MoneytreeImage;
import com.dk.view.RoundProgressTextView;
import com.torsavio.util.MBitmapCacheManager;

import java.util.HashMap;

import org.json.JSONObject;

public class MoneyTreeActivity extends AbsActivity implements MoneytreeContainer.MoneyListener, SensorEventListener,
		DialogInterface.OnDismissListener {
	TextView infoTopTextView;
	/**
	 * 圆形经验进度
	 */
	RoundProgressTextView infoRPTextView;
	/**
	 * Timestamps taken when each action starts; the CheckTime methods compare them with the clock
	 * to hold the animation for a minimum time.
	 */
	long jiaoshui_starttime;
	long feiliao_starttime;
	long shake_starttime;
	/**
	 * Gates onSensorChanged. It is off until the tree info has loaded and the guide image is gone,
	 * off during a shake and while a dialog is open, and on again in onDismiss.
	 */
	boolean enableSensor;
	TextView infoTopLevelTextView;
	ImageView infoImg;
	MoneytreeContainer treeContainer;
	ImageView actImgJiaoshui;
	ImageView actImgFeiliao;
	TextView actTvJiaoshui;
	TextView actTvFeiliao;
	MoneytreeImage treeText;
	/**
	 * Latest coin or warning dialog, kept so onDestroy can dismiss it if it is still showing.
	 */
	Dialog coinDialog;
	/**
	 * 顶部
	 */
	View infoLayout;
	public static final int Request_UserInfo = 10001;
	/**
	 * Preferences key that records whether the first-run guide image has been shown: 0 or absent
	 * means not yet, 1 means shown.
	 */
	public static final String SPKEY_GuideViewShowed = "GuideViewShowed";
	ImageView guideView;
	@Override
	public void findId() {
		
	}
	@Override
	public void initViews() {
		infoImg = (ImageView) findViewById(R.id.moneytree_info_img);
		infoTopTextView = (TextView) findViewById(R.id.moneytree_info_top_text);
		infoRPTextView = (RoundProgressTextView) findViewById(R.id.moneytree_info_exp_progress_round_tv);
		infoTopLevelTextView = (TextView) findViewById(R.id.moneytree_info_top_level_text);

		View actLayoutJiaoshui = findViewById(R.id.moneytree_act_bt_jiaoshui);
		View actLayoutFeiliao = findViewById(R.id.moneytree_act_bt_feiliao);
		actImgJiaoshui = (ImageView) actLayoutJiaoshui.findViewById(R.id.moneytree_bt_img);
		actImgFeiliao = (ImageView) actLayoutFeiliao.findViewById(R.id.moneytree_bt_img);

		actTvJiaoshui = (TextView) actLayoutJiaoshui.findViewById(R.id.moneytree_bt_tv);
		actTvFeiliao = (TextView) actLayoutFeiliao.findViewById(R.id.moneytree_bt_tv);
		
		treeText = (MoneytreeImage) findViewById(R.id.moneytree_tree_text);

		treeContainer = (MoneytreeContainer) findViewById(R.id.moneytree_container);
		
		infoLayout = findViewById(R.id.moneytree_info_layout);
		guideView = (ImageView) findViewById(R.id.moneytree_guideview);
		
		// Both action buttons route to this activity's onClick, which tells them apart by view id.
		actLayoutJiaoshui.setOnClickListener(this);
		actLayoutFeiliao.setOnClickListener(this);
		
		mTitle = new TitleEle(findViewById(R.id.title_layout), this);
		mTitle.mTitleText.setText(R.string.get_coin_title);
		View.OnClickListener backListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		mTitle.mLeftView.setOnClickListener(backListener);
		User user = ConnectionUtil.getInstant(this).getUser();
		// Shows the cached coin count before the network refresh; updateViewsByData rewrites it
		// once fresh data arrives.
		mTitle.setRightText(user.coin + "", null);
	}

	@Override
	public void setListener() {
		
	}

	@Override
	public void setupViews() {
		actImgJiaoshui.setImageResource(R.drawable.moneytree_act_jiaoshui_img);
		actImgFeiliao.setImageResource(R.drawable.moneytree_act_feiliao_img);
		// Placeholder labels until real data loads: the tree shows "0" and each button shows 0 of
		// its maximum of 3.
		treeText.setText("0");

		setJiaoshuiTv(0);
		setFeiliaoTv(0);
		
		// Raises the info header above the tree container so the container's drawing cannot cover
		// it.
		infoLayout.bringToFront();

		treeContainer.setOnClickListener(this);
		treeContainer.setMoneyListener(this);
		infoImg.setOnClickListener(this);
		guideView.setOnClickListener(this);
		// The guide image appears only on the first launch. The flag is saved to 1 at once, so
		// later launches hide it even if the user never taps it.
		int value = (Integer) SPUtil.getInstant(this).get(SPKEY_GuideViewShowed, Integer.valueOf(0));
		if (value == 0) {
			guideView.setVisibility(View.VISIBLE);
			SPUtil.getInstant(this).save(SPKEY_GuideViewShowed, 1);
		}else{
			guideView.setVisibility(View.GONE);
		}
	}

	String trimStrLen(String content, int len) {
		if (content.length() > len) {
			return content.substring(0, len - 1) + "..";
		}
		return content;
	}

	String trimUserNameStrLen(User user) {
		return user.getNick().trim();
	}

	/**
	 * Builds HTML for Html.fromHtml with the trimmed nickname in orange.
	 */
	String concatUserInfo() {
		StringBuilder content = new StringBuilder();
		content.append("<font color=" + "#ff6600" + ">");
		User user = getmUser();
		content.append(trimUserNameStrLen(user));
		content.append("</font>");
		return content.toString();
	}

	/**
	 * Builds HTML for the level label; grade 3, for example, renders as "Lv." followed by an
	 * orange "3".
	 */
	String concatLevelInfo() {
		StringBuilder content = new StringBuilder();
		content.append("Lv.");
		content.append("<font color=" + "#ff6600" + ">");
		User user = getmUser();
		content.append(user.grade);
		content.append("</font>");
		return content.toString();
	}
	String show_tip;
	/**
	 * Refreshes every view from the current User. resetShowing is true only from checkNetComplete,
	 * where the container's fruit display may also be rebuilt.
	 */
	void updateViewsByData(boolean resetShowing) {
		infoTopTextView.setText(Html.fromHtml(concatUserInfo()));
		infoTopLevelTextView.setText(Html.fromHtml(concatLevelInfo()));

		User user = getmUser();
		// Experience inside the current level is next minus need. For example, next=200 and
		// need=50 give "150/200" and progress 150*100/200 = 75.
		int cur_exp = user.next - user.need;
		int total_exp = user.next;
		infoRPTextView.setText(cur_exp + "/" + total_exp);
		int progress = cur_exp * 100 / total_exp;
		infoRPTextView.setProgress(progress);
		// w_num and f_num count uses already spent, so the labels show what is left of 3. For
		// example, w_num=1 gives "2/3".
		setJiaoshuiTv(3 - user.w_num);
		setFeiliaoTv(3 - user.f_num);
		
		// The container is rebuilt only when its showing count differs from user.times. For
		// example, fruit=5 and times=2 call resetShowingFruit(3, 2).
		if(resetShowing && treeContainer.getShowingFruit() != user.times){
			int start_count = user.fruit - user.times;
			treeContainer.resetShowingFruit(start_count,user.times);
		}
		// user.times is the count that shakeAction checks before allowing a shake, shown on the
		// tree.
		treeText.setText(user.times + "");
		
		mTitle.mRightTextView.setText(user.coin + "");
		
		// When no uses are left, the button image is disabled, and jiaoshui_act and feiliao_act
		// check that state before doing anything.
		if(3 - user.w_num <= 0){
			actImgJiaoshui.setEnabled(false);
			
		}else{
			actImgJiaoshui.setEnabled(true);
		}
		if(3 - user.f_num <= 0){
			actImgFeiliao.setEnabled(false);
			
		}else{
			actImgFeiliao.setEnabled(true);
		}
		setIcon(user);
		
	}

	/**
	 * Uses the bitmap cached under user.key if it exists and is not recycled. Otherwise it loads
	 * user.logo into infoImg and stores the returned key in user.key for the next lookup.
	 */
	public void setIcon(User user) {
		Bitmap bm = MBitmapCacheManager.getIntant(this).getBitmap(user.key);
		if (bm == null || (bm != null && bm.isRecycled())) {
			user.key = MBitmapCacheManager.getIntant(this).setBitmapFromUrl(infoImg, user.logo,
					-1, true);
		} else {
			infoImg.setImageBitmap(bm);
		}
	}
	
	
	/**
	 * Produces the label text, a space, the remaining count, a slash and max_jiaoshui, e.g. "…
	 * 2/3".
	 */
	void setJiaoshuiTv(int count) {
		StringBuilder content = new StringBuilder();
		content.append(getString(R.string.moneytree_shuihu));
		content.append(" ");
		content.append(count);
		content.append("/");
		content.append(max_jiaoshui);

		actTvJiaoshui.setText(content.toString());
	}

	void setFeiliaoTv(int count) {
		StringBuilder content = new StringBuilder();
		content.append(getString(R.string.moneytree_feiliao));
		content.append(" ");
		content.append(count);
		content.append("/");
		content.append(max_feiliao);

		actTvFeiliao.setText(content.toString());
	}
	/**
	 * Both failure handlers toast a network error and close the screen.
	 */
	void moneyInfoFailed() {
		Util.toastUser(this, getString(R.string.net_work_err));
		finish();
	}
	void countInfoFailed() {
		Util.toastUser(this, getString(R.string.net_work_err));
		finish();
	}
	final int max_jiaoshui = 3;
	final int max_feiliao = 3;
	/**
	 * Ignored when the button is disabled, when any action is busy, or when offline; the offline
	 * case shows a dialog without setting a busy flag.
	 */
	void feiliao_act() {
		if(!actImgFeiliao.isEnabled()){
			return;
		}
		if (feiliao_ing || jiaoshui_ing || shake_ing) {
			return;
		}
		if (!Util.isNetworkConnected(this)) {
			showGetCoinDialog(getString(R.string.net_work_err));
			return;
		}
		// feiliao_ing stays true until a dialog is dismissed; the success path reaches that
		// dismissal through feiliaoSuccess.
		feiliao_ing = true;
		// sound ids follow the load order in onCreate
		feiliao_sound_id = playSound(5, -1);
		actImgFeiliao.setVisibility(View.INVISIBLE);
		// The looping sound, the fertilizing animation and the fruit shake run while the request
		// is pending.
		treeContainer.feiliaoAction(false);
		treeContainer.shakeFruits();
		feiliao_starttime = System.currentTimeMillis();
		final User user = getmUser();
		ConnectionUtil.getInstant(this).feiliaoMoneyTree(user.passport, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String data) {
				User result = getmUser();
				try {
					// Parses the reply into the User returned by getmUser, the same accessor
					// updateViewsByData reads, so the new counts reach the views without copying.
					result.fromJson(new JSONObject(data));
					if(result.isResultSuccess()){
						show_tip = result.getShowTip();
						if(result.upgrade == 1){
							upgrading = true;
						}else{
							upgrading = false;
						}
						// On success the method returns here, and feiliaoSuccess stops the sound
						// and animations once the minimum time has passed.
						feiliaoCheckTime();
						return;
					}else{
						showGetCoinDialog(result.getShowTip());
					}
				} catch (Exception e) {
					e.printStackTrace();
					showGetCoinDialog(getString(R.string.net_work_err));
				}
				
				// Reached only on failure: after the error dialog is shown, it stops the looping
				// sound and animations and shows the button again.
				stopSound(feiliao_sound_id);			
				treeContainer.stopFeiliao();
				actImgFeiliao.setVisibility(View.VISIBLE);
				treeContainer.stopShakeFruits();
			}
		});
		
	}
	/**
	 * Mirrors feiliao_act for watering, with its own sound, animation, server call and
	 * minimum-time check.
	 */
	void jiaoshui_act() {
		if(!actImgJiaoshui.isEnabled()){
			return;
		}
		if (feiliao_ing || jiaoshui_ing || shake_ing) {
			return;
		}
		if (!Util.isNetworkConnected(this)) {
			showGetCoinDialog(getString(R.string.net_work_err));
			return;
		}
		jiaoshui_ing = true;
		jiaoshui_sound_id = playSound(4, -1);
		actImgJiaoshui.setVisibility(View.INVISIBLE);
		treeContainer.jiaoshuiAction(false);
		treeContainer.shakeFruits();
		
		jiaoshui_starttime = System.currentTimeMillis();
		final User user = getmUser();
		ConnectionUtil.getInstant(this).waterMoneyTree(user.passport, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String data) {
				User result = getmUser();
				try {
					result.fromJson(new JSONObject(data));
					
					if(result.isResultSuccess()){
						// Records whether this watering raised the level, so waterSuccess adds a
						// fruit to the tree.
						upgrading = result.upgrade == 1 ? true : false;
						show_tip = result.getShowTip();
						waterCheckTime();
						return;
					}else{
						showGetCoinDialog(result.getShowTip());
					}
				} catch (Exception e) {
					e.printStackTrace();
					showGetCoinDialog(getString(R.string.net_work_err));
				}
				
				// Failure-only cleanup, as in feiliao_act; the busy flag is cleared when the error
				// dialog closes.
				stopSound(jiaoshui_sound_id);			
				treeContainer.stopJiaoshui();
				actImgJiaoshui.setVisibility(View.VISIBLE);
				treeContainer.stopShakeFruits();
			}
		});
	}

	
	/**
	 * Minimum on-screen times: 2 s for watering or fertilizing, 1 s for a shake.
	 */
	final long action_min_time = 2 * 1000L;
	final long shake_min_time = 1 * 1000L;

	/**
	 * A coin result saves the amount and starts the coin burst; onBombCoinEnd then shows the
	 * message. A gift result opens the gift dialog at once. Passing null only stops the fruit
	 * shake.
	 */
	void shakeActionEnd(ShakeResult result) {
		treeContainer.stopShakeFruits();
		if(result != null && result.isCoinType()){
			shakeCoinNum = result.num;
			playSound(6);
			treeContainer.bombCoinAtFruit();
		}else if(result != null && result.isGiftType()){
			this.mProduct = result.gift;
			showGetGiftDialog(mProduct);
			updateViewsByData(false);
		}
	}

	int shakeCoinNum;

	/**
	 * If the reply came early, waits the rest of the 1 s. For example, a reply after 400 ms is
	 * handled 600 ms later, unless the activity has been destroyed by then.
	 */
	void shakeCheckTime(final ShakeResult result) {
		long time_used = System.currentTimeMillis() - shake_starttime;
		if (time_used >= shake_min_time) {
			shakeActionEnd(result);
		} else {
			treeContainer.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(!is_destroyed){
						shakeActionEnd(result);
					}
				}
			}, shake_min_time - time_used);
		}
	}

	/**
	 * Set in onDestroy so delayed runnables posted by this class skip their work after the
	 * activity is gone.
	 */
	boolean is_destroyed = false;
	
	/**
	 * Swaps the looping watering sound for the end sound, refreshes the views, and closes with the
	 * server's tip in a dialog whose dismissal frees the busy flags.
	 */
	void waterSuccess() {
		stopSound(jiaoshui_sound_id);
		
		playSound(soundMap.get(2));
		
		treeContainer.stopJiaoshui();
		updateViewsByData(false);
		// On a level-up, adds a fruit at index fruit - 1; for example, fruit=4 calls
		// increaseFruit(3, true). The flag is then cleared so the next action starts from false.
		if(upgrading){
			User user = getmUser();
			treeContainer.increaseFruit(user.fruit - 1, true);
			upgrading = false;
		}
		treeContainer.stopShakeFruits();
		actImgJiaoshui.setVisibility(View.VISIBLE);
		showGetCoinDialog(show_tip);
	}

	/**
	 * Same timing rule as shakeCheckTime with the 2 s minimum. For example, a reply after 700 ms
	 * runs waterSuccess 1300 ms later.
	 */
	void waterCheckTime() {
		long time_used = System.currentTimeMillis() - jiaoshui_starttime;
		if (time_used >= action_min_time) {
			waterSuccess();
		} else {
			actImgJiaoshui.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(!is_destroyed){
						waterSuccess();
					}
				}
			}, action_min_time - time_used);
		}
	}

	void feiliaoSuccess() {
		stopSound(feiliao_sound_id);
		playSound(soundMap.get(2));
		// 刷新界面
		updateViewsByData(false);
		if(upgrading){
			User user = getmUser();
			treeContainer.increaseFruit(user.fruit - 1, true);
			upgrading = false;
		}
		treeContainer.stopFeiliao();	
		actImgFeiliao.setVisibility(View.VISIBLE);
		showGetCoinDialog(show_tip);
		treeContainer.stopShakeFruits();
	}

	/**
	 * Holds the fertilizing animation for at least action_min_time before feiliaoSuccess runs.
	 */
	void feiliaoCheckTime() {
		long time_used = System.currentTimeMillis() - feiliao_starttime;
		if (time_used >= action_min_time) {
			feiliaoSuccess();
		} else {
			actImgJiaoshui.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!is_destroyed){
						feiliaoSuccess();
					}
				}
			}, action_min_time - time_used);
		}
	}

	Dialog giftDialog;

	public WebView getWebView() {
		return null;
	}
	
	@Override
	public JsInterface getJSInterface() {
		return null;
	}
	/**
	 * Disables the guide at once so it cannot be tapped twice, then fades it out over 1 s. Shaking
	 * is enabled after the fade only if the tree info has already arrived; otherwise
	 * checkNetComplete enables it later.
	 */
	void dismissGuideView(){
		guideView.setEnabled(false);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(1000);
		alpha.setAnimationListener(new AnimationEndListener() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				guideView.setVisibility(View.GONE);
				if(userInfoUpdated){
					enableSensor = true;
				}
			}
		});
		guideView.startAnimation(alpha);
	}
	/**
	 * Tapping the tree is the same as shaking the phone; both call shakeAction.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.moneytree_container:
				shakeAction();
				break;
			case R.id.moneytree_act_bt_jiaoshui:
				jiaoshui_act();
			break;
			case R.id.moneytree_act_bt_feiliao:
				feiliao_act();
			break;
			case R.id.moneytree_info_img:
				gotoUserInfoActivity();
			break;
			case R.id.moneytree_guideview:
				dismissGuideView();
			break;
			default:
				break;
		}
	}
	
	/**
	 * Every read of the user goes through ConnectionUtil rather than a field in this activity.
	 */
	public User getmUser(){
		return ConnectionUtil.getInstant(this).getUser();
	}
	/**
	 * Sets the static root page class before launching PageActivity with request code 1;
	 * onActivityResult refreshes the views whatever result comes back.
	 */
	void gotoUserInfoActivity() {
		PageActivity.mRootPageCls = UserInfoPage.class;
		startActivityForResult(new Intent(this, PageActivity.class), 1);
	}
	
	SoundPool soundPool;

	int jiaoshui_sound_id;
	int feiliao_sound_id;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The sensor manager must exist before onResume, which registers the accelerometer
		// listener; shaking stays off until data loads.
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		enableSensor = false;
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		useSensor = true;
		
		setContentView(R.layout.moneytree_layout);
		initViews();
		setupViews();
		showLoadingView();
		
		
		// Loads six clips into the map under keys 1 to 6; the map values are the ids that
		// SoundPool.play expects.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
		soundMap.put(1, soundPool.load(this, R.raw.monery, 1));
		soundMap.put(2, soundPool.load(this, R.raw.end, 1));
		soundMap.put(3, soundPool.load(this, R.raw.start, 1));
		soundMap.put(4, soundPool.load(this, R.raw.jiaoshui, 1));
		soundMap.put(5, soundPool.load(this, R.raw.feiliao, 1));
		soundMap.put(6, soundPool.load(this, R.raw.bomb, 1));

		final User user = getmUser();
		// Fetches the tree state. On success it fills the user and calls checkNetComplete; on a
		// failed result or a parse error the screen closes.
		ConnectionUtil.getInstant(this).getMoneyTreeInfo(user.passport, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String data) {
				userInfoUpdated = true;
				User user =  ConnectionUtil.getInstant(MoneyTreeActivity.this).getUser();
				
				try {
					user.fromJson(new JSONObject(data));
					if(user.isResultSuccess()){
						checkNetComplete();
					}else{
						moneyInfoFailed();
					}
				} catch (Exception e) {
					e.printStackTrace();
					moneyInfoFailed();
				}
				
			}
		});
		// Shows the avatar from the user data on hand while the request is still pending.
		setIcon(user);
	}
	@SuppressLint("UseSparseArrays")
	@SuppressWarnings("deprecation")
	HashMap<Integer,Integer> soundMap = new HashMap<Integer, Integer>();
	public int playSound(int resid){
		return playSound(resid, 0);
	}
	/**
	 * Scales playback to the music stream's current volume; for example, 7 of 15 gives 0.467 on
	 * both channels. A loop of -1 repeats until stopSound, and 0 plays once. The returned stream
	 * id is what stopSound needs.
	 */
	public int playSound(int resid,int loop){
		AudioManager mgr = (AudioManager)getSystemService(Service.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = streamVolumeCurrent / streamVolumeMax;
		int id = soundPool.play(resid, volume, volume, 1, loop, 1f);
		return id;
	}
	/**
	 * Does nothing once onDestroy has released the pool and set it to null.
	 */
	public void stopSound(int id){
		if(soundPool != null){
			soundPool.stop(id);
		}
	}
	@Override
	public void onJiaoshuiEnd() {
	}

	@Override
	public void onFeiliaoEnd() {
	}
	

	boolean upgrading = false;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	private Vibrator mVibrator = null;
	private SensorManager mSensorManager = null;
	boolean jiaoshui_ing = false;
	boolean feiliao_ing = false;
	boolean shake_ing = false;
	boolean useSensor = false;
	/**
	 * Treats an acceleration above 15 m/s² on any axis as a shake. The reading includes gravity,
	 * about 9.8 m/s², so a phone lying still stays below the threshold.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(!enableSensor || !useSensor){
			return;
		}
	    float[] values = event.values;
	    int value = 15;
	    Sensor sensor = event.sensor;
	    
	    if(sensor.getType() == Sensor.TYPE_ACCELEROMETER){  
	        if (Math.abs(values[0])>value || Math.abs(values[1])>value || Math.abs(values[2])>value )  

	        {
	        	shakeAction();
	        }
	    } 
	}
	/**
	 * The listener is registered only while the activity is in the foreground and removed again in
	 * onPause.
	 */
	protected void onResume() {
		super.onResume();
	    if(useSensor){
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
	    }
	}

	protected void onPause() {
	    if(useSensor){
	    	mSensorManager.unregisterListener(this);
	    }
	    super.onPause();
	}
	/**
	 * Returns at once if any action is busy. Otherwise it marks a shake in progress, turns off the
	 * sensor so the same motion cannot trigger again, and vibrates for 100 ms.
	 */
	void shakeAction() {
		if(feiliao_ing || jiaoshui_ing || shake_ing){
			return;
		}
		final User user = getmUser();
		
		shake_ing = true;
		treeContainer.shakeFruits();
		enableSensor = false;
		shake_starttime = System.currentTimeMillis();
		mVibrator.vibrate(100L);
		// A request is sent only if shakes remain; with zero left, a warning dialog appears, and
		// dismissing it clears shake_ing.
		if(user.times > 0){
			final int shake_sound_id = playSound(soundMap.get(1));
			ConnectionUtil.getInstant(this).shakePrize(user.passport, new ConnectionUtil.OnDataLoadEndListener() {
				
				@Override
				public void OnLoadEnd(String data) {
					final ShakeResult result = new ShakeResult(data);
					if(result.isResultSuccess()){
						if(result.isCoinType()){
							// Adds coins won to the local user and takes the new shake count from
							// the reply; the title and tree text pick these up in the next
							// updateViewsByData.
							user.coin = user.coin + result.num;
						}
						user.times = result.times;
						shakeCheckTime(result);
					}else{
						stopSound(shake_sound_id);
						shakeActionEnd(null);
						showGetCoinDialog(result.getShowTip());
					}
				}
			});
		}else{
			treeContainer.stopShakeFruits();
			showWarningDialog(getString(R.string.shake_count_use_end));
		}
	}
	/**
	 * Shared dismiss handler for the coin, warning and gift dialogs. Closing any of them ends the
	 * busy state of every action and allows shaking again.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		enableSensor = true;
		feiliao_ing = false; 
		jiaoshui_ing = false;
		shake_ing = false;
	}
	 
	/**
	 * Turns off shaking while the message is open; onDismiss turns it back on.
	 */
	void showWarningDialog(String msg) {
		enableSensor = false;
		try {
			Dialog coinDialog = CustomToast.create(this, msg);
			this.coinDialog = coinDialog;
			coinDialog.setOnDismissListener(this);
			coinDialog.show();
		} catch (Exception e) {
			
		}
	}
	private void showGetCoinDialog(String msg) {
		enableSensor = false;
		try {
			Dialog coinDialog = CustomToast.create(this, msg);
			this.coinDialog = coinDialog;
			coinDialog.setOnDismissListener(this);
			coinDialog.show();
		} catch (Exception e) {
			
		}
	}
	/**
	 * Called when the coin burst finishes. It puts the saved coin count into the "$count"
	 * placeholder (5 coins yields the message with 5) and refreshes the views.
	 */
	@Override
	public void onBombCoinEnd() {
		playSound(soundMap.get(2));
		String msg = getString(R.string.congration_get_coin).replace("$count", Integer.toString(shakeCoinNum));
		showGetCoinDialog(msg);
		updateViewsByData(false);
	}
	
	@SuppressLint("InflateParams")
	private void showGetGiftDialog(final Product product) {
		this.mProduct = product;
		giftDialog = new Dialog(this, R.style.windowDialog);
		giftDialog.setOnDismissListener(this);
		View giftView = LayoutInflater.from(this).inflate(R.layout.get_gift, null);
		ImageView img = (ImageView) giftView.findViewById(R.id.get_gift_img_icon);
		ImageView cancel = (ImageView) giftView.findViewById(R.id.get_gift_img_close);
		
		MBitmapCacheManager.getIntant(this).setBitmapFromUrl(img, product.pic, -1, true);
		TextView prompt = (TextView) giftView.findViewById(R.id.get_gift_tv_content);
		// Replaces "$product" with the product name followed directly by its num.
		prompt.setText(getString(R.string.congration_get_gift).replace("$product", product.name + product.num));
		View btn_ok = giftView.findViewById(R.id.get_gift_btn_get);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing here fires onDismiss, so the busy flags are cleared before the store
				// chooser opens.
				giftDialog.dismiss();
				DialogUtil.getInstant(MoneyTreeActivity.this).showChooseStoreDialog(product.store, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showLoadingView();
						// The store chooser puts the chosen ShopInfo in the clicked view's tag.
						ShopInfo sinfo = (ShopInfo) v.getTag();
						product.choosedShopinfo = sinfo;
						//开始设置门店
						User user = getmUser();
						ConnectionUtil.getInstant(MoneyTreeActivity.this).setShop(user.passport, sinfo.sid, product.code, new ConnectionUtil.OnDataLoadEndListener() {
							
							@Override
							public void OnLoadEnd(String data) {
								hideLoadingView();
								BaseBean baseBean = new BaseBean(data);
								if(baseBean.isResultSuccess()){
									/**
									 * 进入兑换界面
									 */
									PageActivity.mRootPageCls = MyExchange.class;
									Intent intent = new Intent(MoneyTreeActivity.this, PageActivity.class);
									intent.putExtra("GIFTID", product.giftid);
									startActivity(intent);
								}else{
									showGetCoinDialog(baseBean.getShowTip());
								}
								
							}
						});
					}
				});
				
			}
		});
		cancel.setOnClickListener(cancelListener);
		giftView.findViewById(R.id.get_gift_btn_cancel).setOnClickListener(cancelListener);
		giftDialog.setContentView(giftView);
		giftDialog.show();
	}
	Product mProduct;
	/**
	 * Cancel declines the gift: closes the dialog and sends giveUp for the current product code
	 * with no result listener.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			giftDialog.dismiss();
			enableSensor = true;
			ConnectionUtil.getInstant(MoneyTreeActivity.this).giveUp(getmUser().passport, mProduct.code, null);
		}
	};
	TitleEle mTitle;
	boolean userInfoUpdated = false;
	/**
	 * userInfoUpdated is set just before this is called, so the views are filled, the loading view
	 * is hidden, and the start sound plays 100 ms later unless the activity is gone by then.
	 */
	void checkNetComplete() {
		if(userInfoUpdated){
			hideLoadingView();
			updateViewsByData(true);
			// Shaking is enabled here only if the guide is already gone; otherwise
			// dismissGuideView enables it after its fade.
			if(guideView.getVisibility() == View.GONE){
				enableSensor = true;
			}
			treeContainer.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(!is_destroyed){
						playSound(soundMap.get(3));
					}
				}
			}, 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		updateViewsByData(false);
	}
	boolean acceSensorExist() {
		return getPackageManager().hasSystemFeature("android.hardware.sensor.accelerometer");
	}
	/**
	 * Returns RESULT_OK to the caller on every back press, including the title bar's back button.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	@Override
	public void notifyWebViewResumed() {
		
	}
	/**
	 * Marks the activity destroyed first so pending runnables skip their work, then closes any
	 * open dialogs and releases the sound pool.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.is_destroyed = true;
		if(coinDialog != null && coinDialog.isShowing()){
			coinDialog.dismiss();
		}
		if(giftDialog != null && giftDialog.isShowing()){
			giftDialog.dismiss();
		}
		if(soundPool != null){
			soundPool.release();
			soundPool = null;
		}
	}
}
