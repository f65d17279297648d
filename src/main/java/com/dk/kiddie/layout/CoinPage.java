/*
 * Shows the signed-in user's coin balance and two paged coin-record lists in a two-tab ViewPager,
 * one list per tab. setupViews builds both list pages from the same list layout and wires the tab
 * titles and the pager to setTitle. It then loads the first page of the type-1 list and refreshes
 * the balance from the server. The type-0 list is fetched only when its tab is first shown while
 * empty. Both lists load more when scrolled to the bottom: scrollEnd advances that list's own
 * counter and sends the response to the callback that appends to the matching adapter.
 */
package com.dk.kiddie.layout;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.adapter.CoinAdapter;
import com.dk.adapter.MyViewPagerAdapter;
import com.dk.bean.Coin;
import com.dk.bean.CoinLog;
import com.dk.bean.CoinLogChild;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.ConnectionUtil.OnDataLoadEndListener;
import com.dk.util.DialogUtil;

import java.util.ArrayList;

public class CoinPage extends AbsTitlePage implements OnDataLoadEndListener,
		OnScrollListener, OnPageChangeListener {
	private ViewPager mViewPager;
	private TextView tv_consume, tv_get;
	private TextView tv_consume_title, tv_get_title;
	private CoinAdapter mAdapter, mGetAdapter;
	private ListView lv_consume, lv_get;
	private ArrayList<CoinLogChild> consumeChilds, getChilds;
	/**
	 * Unselected tab text and underline colors, read from resources in initViews and restored by
	 * setTitle on the tab that loses focus.
	 */
	private int defaultColor, defaultLineColor;
	private User user;
	private TextView tv_my_coin;
	/**
	 * Offsets for the type-1 (consume) and type-0 (get) requests; each starts at 0 and only grows,
	 * by one per bottom-of-list fetch.
	 */
	private int mStart = 0, nStart = 0;
	/**
	 * Page size sent with every coin-log request.
	 */
	private final int pageNum = 20;
	private TextView consume_tv_no, get_tv_no;
	private Button btn_get;
	private TextView tv_title;
	public CoinPage(Context context) {
		super(R.layout.coin_history, context);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mViewPager = (ViewPager) findViewById(R.id.coin_history_vp_content);
		tv_consume = (TextView) findViewById(R.id.coin_his_tv_consume);
		tv_get = (TextView) findViewById(R.id.coin_his_tv_get);
		tv_consume_title = (TextView) findViewById(R.id.coin_his_tv_consume_title);
		tv_get_title = (TextView) findViewById(R.id.coin_his_tv_get_title);
		tv_my_coin = (TextView) findViewById(R.id.coin_his_tv_mycoin);
		defaultColor = getResourceColor(R.color.text_color);
		defaultLineColor = getResourceColor(R.color.line_color);
		btn_get = (Button)findViewById(R.id.coin_history_btn_get);
		tv_title = (TextView)findViewById(R.id.title_text_tv);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.coin_his_tv_consume_title:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.coin_his_tv_get_title:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.coin_history_btn_get:
			// The caller gets an OK result before this page closes.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			break;
		}
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		// Tab 0 styling never reads getChilds, so this can run before the lists are created below;
		// tab 1 reads getChilds and needs it to exist.
		setTitle(0);
		tv_title.setText("我的金币");
		tv_consume_title.setOnClickListener(this);
		tv_get_title.setOnClickListener(this);
		tv_get.setOnClickListener(this);
		ConnectionUtil mConnection = ConnectionUtil.getInstant(mContext);
		user = mConnection.getUser();
		// The balance sits inside a font tag with the same color as the selected tab, and
		// Html.fromHtml turns the markup into styled text.
		tv_my_coin.setText(Html.fromHtml("当前金币:<font color='#C51F1F'>"+ user.coin +"</font>"));
		consumeChilds = new ArrayList<CoinLogChild>();
		getChilds = new ArrayList<CoinLogChild>();
		mAdapter = new CoinAdapter(mContext, consumeChilds);
		// Both tabs inflate the same list layout with no parent; each gets its own adapter,
		// ListView and no-data label.
		View consume = LayoutInflater.from(mContext).inflate(
				R.layout.coin_history_list, null);
		consume_tv_no = (TextView)consume.findViewById(R.id.coin_history_tv_no);
		lv_consume = (ListView) consume
				.findViewById(R.id.coin_history_list_lv_content);
		lv_consume.setAdapter(mAdapter);
		// The page itself handles scrolling for the first list and passes type 1 to scrollEnd; the
		// second list's anonymous listener below passes type 0.
		lv_consume.setOnScrollListener(this);
		btn_get.setOnClickListener(this);
		
		mGetAdapter = new CoinAdapter(mContext, getChilds);
		View get = LayoutInflater.from(mContext).inflate(
				R.layout.coin_history_list, null);
		lv_get = (ListView) get.findViewById(R.id.coin_history_list_lv_content);
		get_tv_no = (TextView)get.findViewById(R.id.coin_history_tv_no);
		lv_get.setAdapter(mGetAdapter);
		lv_get.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrollEnd(view, scrollState, 0);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Insertion order fixes the page index: consume list at 0, get list at 1, matching onClick
		// and setTitle.
		ArrayList<View> views = new ArrayList<View>();
		views.add(consume);
		views.add(get);
		mViewPager.setAdapter(new MyViewPagerAdapter(views));
		mViewPager.setOnPageChangeListener(this);
		// Only the type-1 list loads here, from offset mStart (0), and its response goes to this
		// page's OnLoadEnd.
		mConnection.getCoinLog(user.passport, mStart, pageNum, 1, this);
		updateCoin();
	}

	/**
	 * Asks the server for the current coin count; on success it stores the count in the shared
	 * user object and rewrites the balance label, and on failure both stay as they were.
	 */
	private void updateCoin() {
		ConnectionUtil mConnectionUtil = ConnectionUtil
				.getInstant(mContext);
		mConnectionUtil.getCoin(user.passport,
				new OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String json) {
						Coin coin = new Coin(json);
						if (coin.isResultSuccess()) {
							user.coin = coin.coin;
							tv_my_coin.setText(Html.fromHtml("当前金币:<font color='#C51F1F'>"+ user.coin +"</font>"));
						}
					}
				});
	}

	/**
	 * Highlights the tab at the given index and dims the other; 0 is the consume tab and any other
	 * value the get tab. Showing the get tab while its list is empty sends its first request, at
	 * offset nStart, answered by listener.
	 */
	private void setTitle(int tab) {
		if (tab == 0) {
			tv_consume_title.setTextColor(0xffc51f1f);
			tv_consume.setBackgroundColor(0xffc51f1f);
			tv_get.setBackgroundColor(defaultLineColor);
			tv_get_title.setTextColor(defaultColor);
		} else {
			tv_get.setBackgroundColor(0xffc51f1f);
			tv_get_title.setTextColor(0xffc51f1f);
			tv_consume_title.setTextColor(defaultColor);
			tv_consume.setBackgroundColor(defaultLineColor);
			if (getChilds.size() == 0) {
				ConnectionUtil.getInstant(mContext).getCoinLog(
						user.passport, nStart, pageNum, 0, listener);
			}
		}
	}

	@Override
	public void OnLoadEnd(String json) {
		CoinLog log = new CoinLog(json);
		if (log.isResultSuccess()) {
			consumeChilds.addAll(log.log);
			mAdapter.notifyDataSetChanged();
		} else {
			DialogUtil.getInstant(mContext).showMsg(log.getShowTip());
		}
		if(consumeChilds.size() == 0){
			consume_tv_no.setVisibility(View.VISIBLE);
			lv_consume.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrollEnd(view, scrollState, 1);
	}

	/**
	 * Loads the next page once a list is idle with its last item on screen and that item's bottom
	 * inside the list's height. Example: 20 rows, last visible position 19, last child bottom 780
	 * and list height 800 give a fetch; a bottom of 820 does not. Type 1 advances mStart and
	 * answers to this page; any other type advances nStart and answers to listener.
	 */
	private void scrollEnd(AbsListView view, int scrollState,
			int type) {
		if (scrollState == SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			View lastChild = view.getChildAt(view.getChildCount() - 1);// 得到最后一个子View
			int totalheight = lastChild.getBottom();
			if (totalheight <= view.getHeight()
					&& (view.getLastVisiblePosition() == view.getCount() - 1)) {
				if (type == 1) {
					mStart++;
					ConnectionUtil.getInstant(mContext).getCoinLog(
							user.passport, mStart, pageNum, type, this);
				} else {
					nStart++;
					ConnectionUtil.getInstant(mContext).getCoinLog(
							user.passport, nStart, pageNum, type, listener);
				}
			}
		}
	}

	/**
	 * Callback for the type-0 list: appends rows on success, shows the tip on failure, then shows
	 * either the list or the no-data label depending on whether any rows are held.
	 */
	private OnDataLoadEndListener listener = new OnDataLoadEndListener() {

		@Override
		public void OnLoadEnd(String json) {
			CoinLog log = new CoinLog(json);
			if (log.isResultSuccess()) {
				getChilds.addAll(log.log);
				mGetAdapter.notifyDataSetChanged();
			} else {
				DialogUtil.getInstant(mContext).showMsg(log.getShowTip());
			}
			if(getChilds.size() == 0){
				get_tv_no.setVisibility(View.VISIBLE);
				lv_get.setVisibility(View.GONE);
			}else{
				get_tv_no.setVisibility(View.GONE);
				lv_get.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {
		setTitle(index);

	}

	@Override
	public void notifyPageWebViewResumed() {
		
	}

	/**
	 * Returns null because this page reports no web view or script interface to the base class.
	 */
	@Override
	public WebView getWeb() {
		return null;
	}

	@Override
	public JsInterface getJSInterface() {
		return null;
	}
}
