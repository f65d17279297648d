/*
 * Draws a tree of up to ten fruit images plus two frame-animation overlays, and runs the effects
 * around them. These are showing or hiding single fruits, shaking them, bursting the first visible
 * fruit into a shower of coins, and playing the jiaoshui and feiliao animations. All positions
 * come from fixed points on a 440x512 design and are scaled to the real size in onLayout, which
 * relies on init having added the ten fruit views as the first children. A registered
 * MoneyListener hears when timed effects finish, and a click counts as a shake only when its touch
 * began inside a scaled hotspot.
 */
package com.dk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dk.kiddie.R;

import java.util.Random;

public class MoneytreeContainer extends RelativeLayout {
	/**
	 * Notified when an auto-stopped jiaoshui or feiliao run ends, or when every coin of a burst
	 * has finished its animation.
	 */
	public interface MoneyListener {
		public void onJiaoshuiEnd();
		public void onFeiliaoEnd();
		public void onBombCoinEnd();
	}
	MoneyListener moneyListener;
	
	final int y_offset = -228;
	final int x_offset = -20;
	// 以下坐标均基于 440x512 的原始设计尺寸，布局时按实际宽高缩放
	final int origin_full_width = 440;
	final int origin_full_height = 512;
	/**
	 * Top-left corners of each fruit in design pixels; the array index is the fruit index used by
	 * the public methods, and its length sets max_fruit_count.
	 */
	final PointF[] origin_fruit_locs=new PointF[]{
		new PointF(125,0),
		new PointF(5,208),
		new PointF(340,198),
		new PointF(181,206),
		new PointF(246,50),
		new PointF(65,102),
		new PointF(295,122),
		new PointF(161,115),
		new PointF(263,218),
		new PointF(90,246),
	};
	/**
	 * Design-space hotspot that onLayout scales into clickable_area, e.g. at 880x1024 it becomes
	 * left 296, top 836, right 592, bottom 938.
	 */
	final RectF origin_clickable_area = new RectF(148,418,296,469);
	final PointF origin_jiaoshui_loc = new PointF(109,0);
	final PointF origin_feiliao_loc = new PointF(220,160);
	
	final int max_fruit_count = origin_fruit_locs.length;
	RectF clickable_area=new RectF();
	PointF jiaoshui_loc=new PointF();
	PointF feiliao_loc=new PointF();
	
	ImageView jiaoshuiAnimView, feiliaoAnimView;
	ImageView[] treeFruits;
	AnimationDrawable jiaoshuiAnim,feiliaoAnim;
	private OnClickListener shakeListener;
	/**
	 * Set by the host during teardown so the delayed auto-stop runnables return without touching
	 * views or calling the listener.
	 */
	boolean act_destroyed=false;
	public int getMaxFruitCount(){
		return max_fruit_count;
	}
	public void setActDestroyed(boolean act_destroyed) {
		this.act_destroyed = act_destroyed;
	}
	public void setMoneyListener(MoneyListener moneyListener) {
		this.moneyListener = moneyListener;
	}
	boolean isVisible(View v){
		return v.getVisibility()==View.VISIBLE;
	}
	/**
	 * Counts visible fruits only; INVISIBLE and GONE both count as hidden.
	 */
	public int getShowingFruit(){
		int ret = 0;
		for (int i = 0; i < max_fruit_count; i++) {
			if(isVisible(treeFruits[i])){
				ret++;
			}
		}
		return ret;
	}
	/**
	 * Shows exactly the fruits whose index lies in [start, start+count) and hides the rest, e.g.
	 * start 2 and count 3 show fruits 2, 3 and 4; parts of the range outside 0..9 are never
	 * reached.
	 */
	public void resetShowingFruit(int start,int count){
		for (int i = 0; i < max_fruit_count; i++) {
			if(i>=start&&i<start+count){
				treeFruits[i].setVisibility(VISIBLE);
			}else{
				treeFruits[i].setVisibility(GONE);
			}
		}
	}
	
	
	
	int increasing_idx, decreasing_idx;
	
	/**
	 * Plays anim on the fruit and changes its visibility only when the animation ends: a shown
	 * fruit becomes VISIBLE and the shaking of visible fruits stops, while a hidden one becomes
	 * GONE. Any listener already on anim is replaced.
	 */
	void fruitNumberChangeAnim(final ImageView img,Animation anim, final boolean isIncrease){
		anim.setAnimationListener(new AnimationEndListener(){
			@Override public void onAnimationEnd(Animation animation) {
			    if(isIncrease){
			    	img.setVisibility(View.VISIBLE);
			    	stopShakeFruits();
			    }else{
			    	img.setVisibility(View.GONE);
			    }
			}});
		img.startAnimation(anim);
	}
	
	public MoneytreeContainer(Context context) {
		super(context);
		init();
	}

	public MoneytreeContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MoneytreeContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
	/////////////////////摇钱树方法
	int randomInRange(int min,int max,Random r){
		// Returns a value in [min, max), or max itself when the range is empty or reversed; the
		// guard keeps Random.nextInt from getting a bound of zero or less, which it rejects. E.g.
		// min 5 and max 5 give 5.
		if(min<max){
			return r.nextInt(max-min)+min;
		}
		return max;
	}
	/**
	 * Restarts each visible fruit's frame animation from its first frame; stop comes first because
	 * start has no effect on an AnimationDrawable that is already running.
	 */
	public void shakeFruits(){
		for (int i = 0; i < max_fruit_count; i++) {
			if(isVisible(treeFruits[i])){
				if(treeFruits[i].getDrawable() instanceof AnimationDrawable){
					AnimationDrawable ad = (AnimationDrawable) treeFruits[i].getDrawable();
					ad.stop();
					ad.start();
				}
			}
		}
	}
	public void stopShakeFruits(){
		for (int i = 0; i < max_fruit_count; i++) {
			if(isVisible(treeFruits[i])){
				if(treeFruits[i].getDrawable() instanceof AnimationDrawable){
					((AnimationDrawable) treeFruits[i].getDrawable()).stop();
				}
			}
		}
	}
	/**
	 * Highest visible fruit index, or -1 when no fruit is shown.
	 */
	int getLastShowFruit() {
		for (int i = max_fruit_count-1; i >= 0; i--) {
			if(isVisible(treeFruits[i])){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Lowest visible fruit index, or -1 when no fruit is shown; bombCoinAtFruit bursts this fruit.
	 */
	int getFirstShowFruit() {
		for (int i = 0; i < max_fruit_count; i++) {
			if(isVisible(treeFruits[i])){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Coins of the current burst that have finished; reset at each burst and counted up by
	 * coinListener.
	 */
	int endCoinCount ;
	/**
	 * Bursts the lowest-index visible fruit into bomb_coin_count coins added to the grandparent
	 * view, so this view must sit two ViewGroups deep; does nothing when no fruit is visible.
	 */
	@SuppressLint("InflateParams")
	public void bombCoinAtFruit(){
		int fruitIdx = getFirstShowFruit();
		if(fruitIdx<0)return;
		ViewGroup contentContainer = (ViewGroup) this.getParent();
		ViewGroup rootContainer = (ViewGroup) contentContainer.getParent();
		
		// Start point is a third of the way across the fruit's top edge, moved into the
		// grandparent's coordinates by adding the parent's offset.
		int fruitLeftX = treeFruits[fruitIdx].getLeft()+treeFruits[fruitIdx].getWidth()/3;
		int fruitLeftY = treeFruits[fruitIdx].getTop();
		int fruitX = fruitLeftX+contentContainer.getLeft();
		int fruitY = fruitLeftY+contentContainer.getTop();
		int maxX = contentContainer.getWidth();
		// Coins may land up to 100 pixels below the parent's bottom edge.
		int maxY = contentContainer.getHeight()+100;
		Random r = new Random();
		// Peaks lie within 300 pixels either side of the start and 10 to 600 pixels above it,
		// clamped to the parent's left, right and top edges; with fruitY below 10 both y bounds
		// are 0 and randomInRange returns 0.
		int minFloatX = Math.max(fruitX-300, 0);
		int maxFloatX = Math.min(fruitX+300, maxX);
		int minFloatY = Math.max(fruitY-600, 0);
		int maxFloatY = Math.max(fruitY-10, 0);
		// Landing height falls within 40 pixels of maxY but never above the start point.
		int minFallY = Math.max(maxY-40,fruitY);
		int maxFallY = Math.max(maxY,fruitY);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Swaps in the bomb image for the burst; the end of the fade below restores the shake
		// animation and hides the fruit.
		treeFruits[fruitIdx].setImageResource(R.drawable.moneytree_fruit_bomb);
		this.endCoinCount = 0;
		for (int c = 0; c < bomb_coin_count; c++) {
			ImageView coinView = (ImageView)inflater.inflate(R.layout.moneytree_coin_img, null);
			coinView.setImageResource(coins[r.nextInt(coins.length)]);
			rootContainer.addView(coinView);
			int floatY = randomInRange(minFloatY, maxFloatY, r);
			int fallY = randomInRange(minFallY, maxFallY, r);
			int floatX = randomInRange(minFloatX, maxFloatX, r);
			// 落点与最高点关于起点水平对称
			int fallX = floatX+floatX-fruitX;
			// E.g. fruitX 200 and floatX 350 give fallX 500, so the coin lands as far past its
			// peak as the peak lies from the fruit.
			FreeFallAnimation coinAnim = new FreeFallAnimation(coinView, fruitX, fruitY);
			coinAnim.setTopLoc(floatX, floatY);
			coinAnim.setEndLoc(fallX, fallY);
			coinAnim.startAnim();
			coinAnim.setAnimationListener(coinListener);
		}
		// The fruit grows to 1.5x about its centre over 600 ms while fading out from 100 ms on, so
		// the fade ends at 700 ms, after the growth has finished.
		ScaleAnimation sa = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(600);
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(600);
		aa.setStartOffset(100);
		AnimationSet rsa = new AnimationSet(false);
		rsa.addAnimation(sa); rsa.addAnimation(aa);
		aa.setAnimationListener(new AnimationEndListener(){
			@Override public void onAnimationEnd(Animation animation){
				treeFruits[fruitIdx].setImageResource(R.drawable.moneytree_fruit_shake_anim);
				treeFruits[fruitIdx].setVisibility(View.GONE);
			} });
		treeFruits[fruitIdx].startAnimation(rsa);
	}
	
	
	/**
	 * Fires onBombCoinEnd once endCoinCount reaches bomb_coin_count, that is when the 60th coin's
	 * animation ends.
	 */
	Animation.AnimationListener coinListener = new AnimationEndListener(){
		@Override public void onAnimationEnd(Animation animation){
			endCoinCount++;
			if(endCoinCount>=bomb_coin_count){
				if(moneyListener!=null){
					moneyListener.onBombCoinEnd();
				}
			}
		}
	};
	final int bomb_coin_count = 60;
	int[] coins = new int[]{
		R.drawable.coin_1,
		R.drawable.coin_2,
		R.drawable.coin_3,
		R.drawable.coin_4
	};
	
	/**
	 * 显示一个对应位置的果实
	 * @param pos 果实位置
	 * @param withAnim 是否带动画
	 */
	public void increaseFruit(int pos,boolean withAnim){
		// Out-of-range positions are ignored. With animation the fruit scales from nothing to full
		// size about its centre over 400 ms and is only then made visible.
		if(pos>=max_fruit_count)return;
		if(pos<0)return;
		increasing_idx = pos;
		ImageView fruitImg = treeFruits[pos];
		if(withAnim){
			ScaleAnimation sa = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			sa.setDuration(400);
			fruitNumberChangeAnim(fruitImg, sa, true);
		}else{
			fruitImg.setVisibility(VISIBLE);
		}
	}
	/**
	 * 隐藏一个对应位置的果实
	 * @param pos 果实位置
	 * @param withAnim 是否带动画
	 */
	public void decreaseFruit(int pos,boolean withAnim){
		// Out-of-range positions are ignored; with animation the fruit fades out over 400 ms and
		// is then set GONE.
		if(pos>=max_fruit_count)return;
		if(pos<0)return;
		decreasing_idx = pos;
		ImageView fruitImg = treeFruits[pos];
		if(withAnim){
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
			aa.setDuration(400);
			fruitNumberChangeAnim(fruitImg, aa, false);
		}else{
			fruitImg.setVisibility(GONE);
		}
	}
	
	public void stopJiaoshui(){
		stopJiaoshui(false);
	}
	/**
	 * Only the delayed auto-stop passes true, so the public stop calls hide the overlay without
	 * notifying the listener.
	 */
	private void stopJiaoshui(boolean callback){
		jiaoshuiAnim.stop();jiaoshuiAnimView.setVisibility(View.INVISIBLE);
		if(callback&&moneyListener!=null){
			moneyListener.onJiaoshuiEnd();
		}
	}
	public void stopFeiliao(){
		stopFeiliao(false);
	}
	private void stopFeiliao(boolean callback){
		feiliaoAnim.stop();feiliaoAnimView.setVisibility(View.INVISIBLE);
		if(callback&&moneyListener!=null){
			moneyListener.onFeiliaoEnd();
		}
	}
	public void jiaoshuiAction(boolean autoStop){
		jiaoshuiAnimView.setVisibility(View.VISIBLE);
		jiaoshuiAnim.start();
		// With autoStop, the run ends after 2000 ms and reports onJiaoshuiEnd; without it the
		// caller must call stopJiaoshui.
		if(autoStop){
			jiaoshuiAnimView.postDelayed(new Runnable(){
				@Override public void run(){
					if(act_destroyed)return;
					stopJiaoshui(true);
				}}, 2000);
		}
	}
	public void feiliaoAction(boolean autoStop){
		feiliaoAnimView.setVisibility(View.VISIBLE);
		feiliaoAnim.start();
		if(autoStop){
			feiliaoAnimView.postDelayed(new Runnable(){
				@Override public void run(){
					if(act_destroyed)return;
					stopFeiliao(true);
				}}, 2000);
		}
		// Feeding also restarts the shake of each visible fruit.
		shakeFruits();
	}
	/**
	 * Children are added in a fixed order that onLayout relies on: ten fruits at indices 0 to 9,
	 * then the jiaoshui and feiliao overlays.
	 */
	@SuppressLint("InflateParams")
	void init(){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		treeFruits = new ImageView[max_fruit_count];
		for (int i = 0; i < max_fruit_count; i++) {
			treeFruits[i] = (ImageView) inflater.inflate(R.layout.moneytree_fruit_img, null);
			this.addView(treeFruits[i]);
		}
		jiaoshuiAnimView = (ImageView) inflater.inflate(R.layout.moneytree_fruit_img, null);
		jiaoshuiAnimView.setImageResource(R.drawable.moneytree_jiaoshui_anim);
		jiaoshuiAnimView.setVisibility(View.INVISIBLE);
		// The cast assumes the drawable resource is a frame animation; otherwise construction
		// throws ClassCastException.
		jiaoshuiAnim = (AnimationDrawable) jiaoshuiAnimView.getDrawable();
		this.addView(jiaoshuiAnimView);
		
		feiliaoAnimView = (ImageView) inflater.inflate(R.layout.moneytree_fruit_img, null);
		feiliaoAnimView.setImageResource(R.drawable.moneytree_feiliao_anim);
		feiliaoAnimView.setVisibility(View.INVISIBLE);
		feiliaoAnim = (AnimationDrawable) feiliaoAnimView.getDrawable();
		this.addView(feiliaoAnimView);
		
		// Clicks anywhere on the view go through viewListener, which filters them by touch-down
		// position.
		this.setOnClickListener(viewListener);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getWidth();
		int height = getHeight();
		// Capping at max_fruit_count keeps the overlays and any later children out of the fruit
		// loop; the overlays are placed below.
		int childCount = Math.min(getChildCount(), max_fruit_count);
		PointF o_loc = null;
		// Each fruit is a square one fifth of the width placed at its scaled design corner, e.g.
		// at 880x1024 fruit 1 spans (10, 416) to (186, 592).
		int size = width/5;
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			o_loc = origin_fruit_locs[i];
			int l_start = (int) (o_loc.x*width/origin_full_width);
			int t_start = (int) (o_loc.y*height/origin_full_height);
			v.layout(l_start, t_start, l_start+size, t_start+size);
		}
		clickable_area.right = origin_clickable_area.right*width/origin_full_width;
		clickable_area.left = origin_clickable_area.left*width/origin_full_width;
		clickable_area.top = origin_clickable_area.top*height/origin_full_height;
		clickable_area.bottom = origin_clickable_area.bottom*height/origin_full_height;
		
		jiaoshui_loc.x = origin_jiaoshui_loc.x*width/origin_full_width;
		feiliao_loc.x = origin_feiliao_loc.x*width/origin_full_width;
		jiaoshui_loc.y = origin_jiaoshui_loc.y*height/origin_full_height;
		feiliao_loc.y = origin_feiliao_loc.y*height/origin_full_height;
		// The jiaoshui overlay is a square two thirds of the width; the feiliao overlay has the
		// same height but is only a quarter of the width wide.
		int dis = width*2/3;
		jiaoshuiAnimView.layout((int)jiaoshui_loc.x, (int)jiaoshui_loc.y,
				(int)jiaoshui_loc.x+dis, (int)jiaoshui_loc.y+dis);
		int dis_x_feiliao = width/4;
		feiliaoAnimView.layout((int)feiliao_loc.x, (int)feiliao_loc.y,
				(int)feiliao_loc.x+dis_x_feiliao, (int)feiliao_loc.y+dis);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	public void setShakeAreaClickListener(OnClickListener shakeListener){
		this.shakeListener = shakeListener;
	}
	
	float touch_downx,touch_downy;
	/**
	 * Forwards a click to shakeListener only if the touch that started it went down inside
	 * clickable_area.
	 */
	OnClickListener viewListener = new OnClickListener(){
		@Override public void onClick(View v){
			if(clickable_area.contains(touch_downx, touch_downy)){
				if(shakeListener!=null){
					shakeListener.onClick(v);
				}
			}
		}
	};
	/**
	 * Records where each gesture starts, then defers to the default handling, which still detects
	 * the click that viewListener filters.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override public boolean onTouchEvent(MotionEvent event){
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
		 case MotionEvent.ACTION_DOWN:
			touch_downx = event.getX();
			touch_downy = event.getY();
			break;
		}
		return super.onTouchEvent(event);
	}
}
