/*
 * Shows phone-recharge orders in three swipeable list pages: completed (0), in progress (1) and
 * cancelled (2). Each page index selects a tab text view, an adapter, a list whose tag counts
 * pages fetched, and an empty-message view. Tab clicks and swipes meet in onPageSelected, and
 * change calls load once for an empty page. load maps the pager's current page to a server type
 * and requests the next rows, which OnDataLoadEndObject appends. Paying or cancelling stores the
 * order in okChild or cancelChild, and success moves it to page 0 or 2.
 */
package com.dk.kiddie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.adapter.MyViewPagerAdapter;
import com.dk.adapter.VoucherOrderAdatper;
import com.dk.bean.BaseBean;
import com.dk.bean.User;
import com.dk.bean.VoucherOrder;
import com.dk.bean.VoucherOrderChild;
import com.dk.js.JsInterface;
import com.dk.util.AliPayUtil;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.WXPay;
import com.dk.util.WXShareManager;
import com.dk.view.TitleView;
import com.torsavio.util.MBaseActivity;

import java.util.ArrayList;

/**
 * 话费充值订单
 * */
public class VoucherOrderActivity extends KBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, WXShareManager.OnWeiXinPayListener, AliPayUtil.OnAliPayListener {
	
	/**
	 * Starts on page 1, the in-progress tab, which is why onCreate selects tv_ing and sets loading
	 * text on tv_nos[1].
	 */
	private int currentItem=1;//当前页面，从0开始计数
    private int size = 10;  //单次请求多少个。
    private final int VIEW_COUNT = 3;
    
    /**
     * Kept until the payment result arrives, because onPayed reads its shareurl and moves it to
     * the completed page.
     */
    private VoucherOrderChild okChild;// 要执行支付的优惠券订单
    private VoucherOrderChild cancelChild;// 要取消的话费充值订单。

	@MBaseActivity.Iview(R.id.voucher_order_vp_content)
	private ViewPager mViewPager;
	@MBaseActivity.Iview(R.id.voucher_order_title_view)
	private TitleView mTitleView;
	
	@MBaseActivity.Iview(R.id.voucher_order_tv_cancel)
	private TextView tv_cancel;
	@MBaseActivity.Iview(R.id.voucher_order_tv_ing)
	private TextView tv_ing;
	@MBaseActivity.Iview(R.id.voucher_order_tv_ok)
	private TextView tv_ok;
	private TextView tv_current;
	
	/**
	 * All three arrays are indexed by page: 0 completed, 1 in progress, 2 cancelled.
	 */
	private ListView[] mListViews;
	private VoucherOrderAdatper[] mBaseAdapters;
	private TextView[] tv_nos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_order);
		
		mTitleView.hiddenBuyCart();
		mTitleView.hiddenLogin();
		mTitleView.hiddenMsg();
		mTitleView.setTitleText("话费充值订单");

		tv_current = tv_ing;
		tv_current.setSelected(true);

		mListViews = new ListView[VIEW_COUNT];
		tv_nos = new TextView[VIEW_COUNT];
		mBaseAdapters = new VoucherOrderAdatper[VIEW_COUNT];
		
		for (int i = 0; i < VIEW_COUNT; i++) {
			VoucherOrderAdatper dataAdapter = new VoucherOrderAdatper(this, new ArrayList<VoucherOrderChild>());
			mBaseAdapters[i] = dataAdapter;
			dataAdapter.setOnClickListener(this);
		}

		mViewPager.setOnPageChangeListener(this);

		ArrayList<View> list = new ArrayList<View>();
		View view;
		for (int i = 0; i < VIEW_COUNT; i++) {
			view = LayoutInflater.from(this).inflate(R.layout.coin_history_list, null);
			mListViews[i] = (ListView) view.findViewById(R.id.coin_history_list_lv_content);
			mListViews[i].setDividerHeight(0);
			// The tag is the page number the next request asks for. It starts at 0 and is raised
			// only after a response that leaves the list non-empty.
			mListViews[i].setTag(0);
			mListViews[i].setAdapter(mBaseAdapters[i]);
			mListViews[i].setOnScrollListener(this);
			tv_nos[i] = (TextView) view.findViewById(R.id.coin_history_tv_no);
			list.add(view);
		}
		mViewPager.setAdapter(new MyViewPagerAdapter(list));
		mViewPager.setCurrentItem(currentItem);
		tv_nos[currentItem].setText("正在加载");
	}

	/**
	 * Set by load and passed to the callback, so each response knows which page requested it.
	 */
	private int loadingIndex;//当前正在加载第几个？
	/**
	 * Comma-separated indexes of pages already requested, e.g. "1,0," after opening and then
	 * switching to the completed tab. Every load appends, including scroll loads, so entries can
	 * repeat. An empty page's entries are dropped when an order moves to it.
	 */
	private String loadedIndex = "";//哪些已加载完毕？
	
	/**
	 * Always loads the page the pager shows now, whichever list or tab triggered it.
	 */
	private void load(){
		this.loadingIndex = mViewPager.getCurrentItem();
		loadedIndex = loadedIndex + loadingIndex+",";
		
		ConnectionUtil connectionUtil = ConnectionUtil.getInstant(this);
		User user = connectionUtil.getUser();
		
		int position = (Integer)mListViews[loadingIndex].getTag();
		// Only a page's first request shows the loading text, so later scroll loads keep the rows
		// visible.
		if(position == 0){
			tv_nos[loadingIndex].setText("正在加载");
			tv_nos[loadingIndex].setVisibility(View.VISIBLE);
		}
		// The page order differs from the server's type codes: page 0 asks for type 1, page 1 for
		// type 0, page 2 for type 2.
		int type  = 1;
		if(loadingIndex == 0){
			type = 1;
		}else if(loadingIndex == 1){
			type = 0;
		}else{
			type = 2;
		}
		// Binding the index at request time keeps a late response on its own page even if the user
		// has swiped away.
		connectionUtil.getVoucherOrder(position, size, user.passport, type, new OnDataLoadEndObject(loadingIndex));
	}

	@Override
	public void findId() {

	}

	@Override
	public void setListener() {
		tv_cancel.setOnClickListener(this);
		tv_ing.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		mTitleView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		
		// This arrives from the confirm dialog opened by the cancel-button case, which passed this
		// activity as its listener.
		case R.id.dialog_del_btn_del://确认取消
			DialogUtil.getInstant(this).dismiss();
			if(cancelChild!=null){
				DialogUtil.getInstant(this).showWait();
				
				User user = ConnectionUtil.getInstant(this).getUser();
				ConnectionUtil.getInstant(this).delVoucherOrder(cancelChild.lid, user.passport, new ConnectionUtil.OnDataLoadEndListener() {
					@Override
					public void OnLoadEnd(String data) {
						DialogUtil.getInstant(VoucherOrderActivity.this).dismiss();
						
						BaseBean baseBean = new BaseBean(data);
						if(baseBean.isResultSuccess()){
							DialogUtil.getInstant(VoucherOrderActivity.this).showMsg("订单取消成功");
							// Moves the cancelled order from the page now shown to page 2.
							notifyDataSetChanged(2, cancelChild,"已取消");
						}else{
							DialogUtil.getInstant(VoucherOrderActivity.this).showMsg(baseBean.getShowTip());
						}
					}
				});
			}
			break;
		case R.id.title_view_back:
			onBackPressed();
			break;
		case R.id.vocher_list_item_btn_submit://去支付
			//1支付宝，3微信
			okChild = (VoucherOrderChild)view.getTag();
			// Any ptype other than "1" or "3" does nothing.
			if(okChild.ptype.equals("1")){
				AliPayUtil.getInstant(this).pay(okChild.alisign, this);
			}else if(okChild.ptype.equals("3")){
				User user = ConnectionUtil.getInstant(this).getUser();
				// Both the WeChat sign data and a logged-in user are needed, since the user's
				// wxkey sets up the result listener below.
				if(okChild.tensign==null || user==null){
					DialogUtil.getInstant(this).dismiss();
					DialogUtil.getInstant(this).showMsg("参数异常");
					break;
				}
				WXPay wxPay = WXPay.getInstant(VoucherOrderActivity.this,okChild.tensign.appid);
				if(!wxPay.checkInstall()){
					DialogUtil.getInstant(this).dismiss();
					DialogUtil.getInstant(this).showMsg("请先安装微信后再进行支付");
					break;
				}
				if(!wxPay.checkPay()){
					DialogUtil.getInstant(this).dismiss();
					DialogUtil.getInstant(this).showMsg("当前微信版本不支持支付功能");
					break;
				}
				// The listener is registered before pay starts so the result is delivered to this
				// activity.
				WXShareManager shareManager = WXShareManager.getInstant(VoucherOrderActivity.this, user.wxkey);
				shareManager.setOnWeiXinPayListener(VoucherOrderActivity.this);
				wxPay.pay(okChild.tensign.appid, okChild.tensign.partnerid, okChild.tensign.prepayid, okChild.tensign.pkg, okChild.tensign.noncestr, okChild.tensign.timestamp, okChild.tensign.sign);
			}
			break;
		case R.id.vocher_list_item_btn_cancel://取消订单
			// Stored because the cancel request is sent only later, when the dialog's confirm
			// click comes back to onClick.
			cancelChild = (VoucherOrderChild)view.getTag();
			DialogUtil.getInstant(this).showDel("确认取消该订单嘛？","确定", this);
			break;
		// Tab clicks. Setting the item the pager already shows changes no page, so the click that
		// onPageSelected triggers does not select the page again.
		default:
			if(tv_current!=null){
				tv_current.setSelected(false);
			}
			
			tv_current = (TextView)view;
			
			switch (id) {
				case R.id.voucher_order_tv_ok:
					view.setSelected(true);
					mViewPager.setCurrentItem(0,false);
					break;
				case R.id.voucher_order_tv_ing:
					view.setSelected(true);
					mViewPager.setCurrentItem(1,false);
					break;
				case R.id.voucher_order_tv_cancel:
					view.setSelected(true);
					mViewPager.setCurrentItem(2,false);
					break;
			}
			break;
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * Swipes are routed through the tab's click so the highlight follows the page, then change
	 * loads the page if needed.
	 */
	@Override
	public void onPageSelected(int position) {
		
		TextView tv = getTextView(position);
		tv.performClick();
		change(position);
	}
	
	/**
	 * Example: with loadedIndex "1," and page 0 empty, "0," is not found, so load runs and
	 * loadedIndex becomes "1,0,".
	 */
	private void change(int position){
		VoucherOrderAdatper dataAdapter = mBaseAdapters[position];
		if(dataAdapter.getData().size()==0 && !loadedIndex.contains(position+",")){
			load();
		}
	}
	
	/**
	 * Maps page index to tab: 0 to tv_ok, 1 to tv_ing, anything else to tv_cancel.
	 */
	private TextView getTextView(int index) {
		return index == 0 ? tv_ok : index == 1 ? tv_ing : tv_cancel;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling has stopped and the last row is on screen with its bottom
		// inside the list.
		if (scrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1
				&& view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) {
			
			if(view.getLastVisiblePosition() == view.getCount() - 1){
				load();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * Fills the page captured at request time, and advances that page's request counter.
	 */
	public class OnDataLoadEndObject implements ConnectionUtil.OnDataLoadEndListener {
		
		int mIndex =0;

		public OnDataLoadEndObject(int index) {
			mIndex =index;
		}

		

		@Override
		public void OnLoadEnd(String data) {
			VoucherOrder voucherOrder = new VoucherOrder(data);
			if(voucherOrder.isResultSuccess()){
				VoucherOrderAdatper dataAdapter = mBaseAdapters[mIndex];
				// Rows are appended, so each page request adds to what earlier requests loaded.
				dataAdapter.getData().addAll(voucherOrder.order);
				
				// A successful but empty first page shows the "no records" text. The tag is not
				// raised, so the next request asks for the same position.
				if(dataAdapter.getData().size()==0){
					tv_nos[mIndex].setText("没有记录");
					tv_nos[mIndex].setVisibility(View.VISIBLE);
				}else{
					tv_nos[mIndex].setVisibility(View.GONE);
					dataAdapter.notifyDataSetChanged();
					ListView lv = mListViews[mIndex];
					// Example: after the first non-empty page the tag goes from 0 to 1, so the
					// next scroll load asks for position 1.
					lv.setTag((Integer)lv.getTag()+1);
				}
			}else{
				// On failure the tag stays unchanged, so a retry asks for the same page again.
				DialogUtil.getInstant(VoucherOrderActivity.this).showMsg(voucherOrder.getShowTip());
			}
		}
		
	}
	
	/**
	 * Moves child to page index (0 completed, 2 cancelled), removing it from whichever page the
	 * pager shows at callback time.
	 */
	private void notifyDataSetChanged(int index,VoucherOrderChild child, String tip) {
		if(child!=null){
//			0已完成，1未完成，2已取消
			VoucherOrderAdatper removeAdapter = mBaseAdapters[mViewPager.getCurrentItem()];//从哪里来。
			removeAdapter.getData().remove(child);
			if(removeAdapter.getData().size()==0){
				tv_nos[mViewPager.getCurrentItem()].setText("没有记录");
				tv_nos[mViewPager.getCurrentItem()].setVisibility(View.VISIBLE);
			}
			removeAdapter.notifyDataSetChanged();
			
			
			VoucherOrderAdatper addAdapter = mBaseAdapters[index];//到哪里去。
			//如果没加载，总数为0
			if(addAdapter.getData().size()!=0){
				// Added only when the target page already has rows. An empty page gets the order
				// from its own first request, made again on its next visit.
				child.tip = tip;
				// The moved order is marked with its new status and loses its pay and cancel
				// buttons.
				child.showcancel = "0";
				child.showpay = "0";
				addAdapter.getData().add(0, child);
				addAdapter.notifyDataSetChanged();
			}else{
				// Example: loadedIndex "1,0," with index 0 becomes "1,", so change will request
				// page 0 on its next visit.
				loadedIndex = loadedIndex.replace(index+",", "");
			}
			
		}
	}

	
	//=======================开始支付========================//

	private void forwardSharePage (String url) {

		// No success page opens when the order has no share URL.
		if (url == null || url.equals("")) {
			
		} else {
			Intent intent = new Intent(this, PaySuccActivity.class);
			intent.putExtra("URL", url);
			startActivity(intent);
		}
	}


	@Override
	public void onBackPressed() {
		// Every back press reports RESULT_OK to the caller.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	
	@Override
	public void onPayed(boolean success) {
		DialogUtil.getInstant(VoucherOrderActivity.this).dismiss();
		if (success) {
			DialogUtil.getInstant(VoucherOrderActivity.this).showMsg("支付成功");
			forwardSharePage(okChild.shareurl);
			notifyDataSetChanged(0, okChild, "已完成");
		} else {
			DialogUtil.getInstant(VoucherOrderActivity.this).showMsg("支付失败");
		}
	}
	
	@Override
	public void onResult(int resultCode) {
		// Result codes: 0 is success, 1 is failure, 2 means payment is still being confirmed.
		switch (resultCode) {
		case 0:
			onPayed(true);
			break;
		case 1:
			onPayed(false);
			break;
		case 2:
			DialogUtil.getInstant(VoucherOrderActivity.this).dismiss();
			DialogUtil.getInstant(VoucherOrderActivity.this).showMsg("付款确认中,请稍后");
			break;
		// Other codes are ignored and leave any open dialog as it is.
		default:
			break;
		}
	}


	@Override
	public void notifyWebViewResumed() {
		
	}


	@Override
	public WebView getWebView() {
		// Returns no web view and no JavaScript interface.
		return null;
	}


	@Override
	public JsInterface getJSInterface() {
		return null;
	}
	
}
