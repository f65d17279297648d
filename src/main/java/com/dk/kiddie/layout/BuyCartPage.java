/*
 * Shows the user's shopping cart as a list and keeps its totals, selection and quantities in step
 * with the server. The cart is fetched through ConnectionUtil when the page is built, and again
 * whenever a pushed goods-detail or new-order page ends. Each fetch replaces mBuyCart, whose cart
 * list is shared by the adapter, the total text and the select-all image; after any change the
 * code calls notifyDataSetChanged and updateBuycartUi so rows, total and bottom bar agree. mState
 * switches rows between a view mode, where a tap opens the detail page, and a quantity-edit mode,
 * whose changes are sent in one request when the title button is pressed again.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.BaseBean;
import com.dk.bean.Buycart;
import com.dk.bean.GiftInfo;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.ImgLoaderUtil;
import com.dk.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BuyCartPage extends AbsTitlePage implements AdapterView.OnItemClickListener,AbsLayoutPage.OnPageEndListener{
	
	/**
	 * Request codes handed to pushed pages through setPageEndListener; onPageEnd compares against
	 * them to decide whether to reload the cart.
	 */
	static public int GoodsDetail_Request = 1111;
	static public int OrderNew_Request = 1112;

	Buycart mBuyCart;
	BuycartAdapter mAdapter;
	ListView mBuycartList;
	ImageView img_sel_all;
	TextView mPayBt;
	TextView mInfoTextView;
	GoodsDetailpage mDetailPage;
	View mEmptyBt;
	View mBottomLayout;
	View emptyView;
	
	/**
	 * StateNormal shows a read-only quantity and lets row taps open the detail page; StateDelete
	 * is the quantity-edit mode with minus, plus and number buttons.
	 */
	int mState;
	final int StateNormal= 0;
	final int StateDelete =1;
	/**
	 * Optional; told onPageEnd(1, 1, null) after each cart load and after each successful delete.
	 */
	private AbsLayoutPage.OnPageEndListener mListener;
	
	public BuyCartPage(Context context) {
		super(R.layout.buycart, context);
		reloadBuyCart();
	}
	
	public BuyCartPage(Context context,AbsLayoutPage.OnPageEndListener listener) {
		super(R.layout.buycart, context);
		mListener = listener;
		reloadBuyCart();
	}

	@Override
	protected void initViews(){
		super.initViews();
		mPayBt = (TextView) findViewById(R.id.buycart_go_pay);
		mInfoTextView = (TextView) findViewById(R.id.buycart_info_textview);
		mBuycartList = (ListView) findViewById(R.id.buycart_listview);
		mEmptyBt = findViewById(R.id.buycart_empty_bt);
		mBottomLayout = findViewById(R.id.buycart_bottom_layout);
		emptyView  = findViewById(R.id.buycart_empty);
		mTitle.mTitleText.setText(R.string.buycart);
		mTitle.mRightTextView.setVisibility(View.GONE);
		mTitle.mRightTextView.setText(R.string.delete);
		mTitle.mRightTextView.setOnClickListener(this);
		mPayBt.setOnClickListener(this);
		mEmptyBt.setOnClickListener(this);
		img_sel_all = (ImageView) findViewById(R.id.buycart_check);
		// Overrides the delete label set above; the button stays hidden until checkItemEmpty finds
		// at least one item.
		mTitle.mRightTextView.setText("修改数量");
		mAdapter = new BuycartAdapter(mContext);
		mBuycartList.setAdapter(mAdapter);
		mBuycartList.setOnItemClickListener(this);
		img_sel_all.setOnClickListener(this);
		mBuycartList.setEmptyView(findViewById(android.R.id.empty));
		mState = StateNormal;
		// Kept hidden until updateBuycartUi sees at least one row.
		mBottomLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Shows the wait dialog, fetches the cart for the user's passport and replaces mBuyCart with
	 * the parsed reply, so earlier check marks are dropped; a non-empty cart comes back fully
	 * checked.
	 */
	void reloadBuyCart(){
		DialogUtil.getInstant(this.mContext).showWait();
		User user = getUser();
		ConnectionUtil.getInstant(mContext).getcart(user.passport, new ConnectionUtil.OnDataLoadEndListener() {
			@Override
			public void OnLoadEnd(String json) {
				DialogUtil.getInstant(mContext).dismiss();
				mBuyCart = new Buycart(json);
				checkItemEmpty();
				// onClickSelectAll flips the select-all image, so it is cleared first: every load
				// goes from unselected to every item checked.
				img_sel_all.setSelected(false);
				onClickSelectAll();
				mAdapter.notifyDataSetChanged();
				updateBuycartUi();
				if(mListener != null){
					mListener.onPageEnd(1, 1, null);
				}
			}
		});
	}
	
	/**
	 * The title button and the empty placeholder are always shown opposite each other; a null cart
	 * counts as empty.
	 */
	private void checkItemEmpty() {
		if(mBuyCart.cart != null && mBuyCart.cart.size() > 0){
			mTitle.mRightTextView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}else {
			mTitle.mRightTextView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Toggles rather than sets, so the result depends on the current image state: if the image is
	 * selected, every item's isCheck becomes false. On a null or empty cart nothing changes, not
	 * even the image.
	 */
	void onClickSelectAll(){
		if(mBuyCart.cart == null || mBuyCart.cart.size() == 0){
			return ;
		}
		img_sel_all.setSelected(!img_sel_all.isSelected());
		for (GiftInfo gift : mBuyCart.cart) {
			gift.isCheck = img_sel_all.isSelected();
		}
		mAdapter.notifyDataSetChanged();
		updateBuycartUi();
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		switch (v.getId()) {
		case R.id.buycart_check:
			onClickSelectAll();
			break;
			
		case R.id.buycart_go_pay:
			gotoNewOrder();
			break;
			
		case R.id.buycart_empty_bt:
			getActivity().finish();
			break;

		case R.id.title_right_tv:
			titleDeleteAction();
			break;

		default:
			break;
		}
	}

	/**
	 * Only checked items with normal status count; for example 2 × 30 coins plus 1 × 10 coins
	 * gives totalCoin 70. Checks run in order: nothing selected, then null or temporary user
	 * (login prompt), then the coin balance. Only coins are compared with user.coin.
	 */
	void gotoNewOrder(){
		ArrayList<GiftInfo> gifts = new ArrayList<GiftInfo>();
		int totalCoin = 0;
		if(mBuyCart != null && mBuyCart.cart != null){
			for (GiftInfo gift : mBuyCart.cart) {
				if(gift.isCheck && gift.isStatusNormal()){
					gifts.add(gift);
					totalCoin += gift.coin*gift.num;
				}
			}
		}
		if(gifts.size() == 0 ){
			DialogUtil.getInstant(mContext).showMsg("请选择你要购买的商品");
			return ;
		}
		User user = getUser();
		if(user == null || user.isTemp()){
			DialogUtil.getInstant(mContext).showLogin();
			return ;
		}
		if(totalCoin>user.coin){
			DialogUtil.getInstant(mContext).showMsg("您的金币不足");
		}else{
			// The new-order page gets just the filtered items; when it ends, onPageEnd sees
			// OrderNew_Request and reloads the cart.
			OrderNew page = new OrderNew(mContext);
			page.setPageEndListener(this, OrderNew_Request);
			page.setGifts(gifts);
			this.pushView(page, true);
		}
	}
	
	/**
	 * position is the row index bound in setItemView; the item is looked up only after the user
	 * confirms. The local list loses the item only when the server reports success, and removal is
	 * by object rather than index.
	 */
	void showDeleteConfirm(final int position){
		DialogUtil.getInstant(mContext).showDel("确定从购物车中删除该商品?", "删除", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(position >= 0){
					final GiftInfo item = mBuyCart.cart.get(position);
					User user = getUser();
					DialogUtil.getInstant(mContext).showWait();
					ConnectionUtil.getInstant(mContext).delCart(user.passport, item.giftid,
							new ConnectionUtil.OnDataLoadEndListener() {
								@Override
								public void OnLoadEnd(String json) {
									// The outer page-end listener is told with result 0 as soon as
									// the reply arrives, before success is checked.
									if(mPageEndListener != null){
										mPageEndListener.onPageEnd(mRequest, 0, null);	
									}
									DialogUtil.getInstant(mContext).dismiss();
									BaseBean bean = new BaseBean(json);
									if(bean.isResultSuccess()){
										Util.toastUser(mContext, "删除成功");
										mBuyCart.cart.remove(item);
										checkItemEmpty();
										mAdapter.notifyDataSetChanged();
										updateBuycartUi();
										if(mListener != null){
											mListener.onPageEnd(1, 1, null);	
										}
									}else {
										Util.toastUser(mContext, "删除失败");
									}
								}
							});
				}
			}
		});
	}
	
	/**
	 * The bottom bar is visible only while the adapter has rows; the total text comes from
	 * getSelectedPrice.
	 */
	void updateBuycartUi(){
		String payStr = getString(R.string.buycart_gotopay);
		mPayBt.setText(payStr);
		mInfoTextView.setText(getSelectedPrice());
		if(mAdapter.getCount() <= 0){
			mBottomLayout.setVisibility(View.GONE);
		}else {
			mBottomLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The select-all image ends selected only when every row is checked; one unchecked row or an
	 * empty list leaves it unselected.
	 */
	void updateSelectAllImgState(){
		if(mAdapter.getCount() > 0){
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if(!mBuyCart.cart.get(i).isCheck){
					img_sel_all.setSelected(false);
					return ;
				}
			}
			img_sel_all.setSelected(true);
		}else {
			img_sel_all.setSelected(false);
		}
	}
	
	/**
	 * Binds one cart row; getCount returns 0 until a cart with a list is loaded, so setItemView
	 * only runs with a non-null list.
	 */
	class BuycartAdapter extends AbsAdapter{
		
		public BuycartAdapter(Context context) {
			super(context, R.layout.buycart_item);
		}

		@Override
		public int getCount() {
			return  mBuyCart != null && mBuyCart.cart != null ? mBuyCart.cart.size() : 0;
		}

		@Override
		public void setItemView(int position, View convertView) {
			
			TextView title  = (TextView) convertView.findViewById(R.id.buycart_item_title);
			TextView l1  = (TextView) convertView.findViewById(R.id.buycart_item_1);
			TextView l2  = (TextView) convertView.findViewById(R.id.buycart_item_2);
			Button num  = (Button) convertView.findViewById(R.id.buycart_item_3);
			TextView infoTextView  = (TextView) convertView.findViewById(R.id.buycart_item_info);
			ImageView imageView  = (ImageView) convertView.findViewById(R.id.buycart_item_iv);
			Button delBtn  = (Button) convertView.findViewById(R.id.buycart_item_delete_bt);
			TextView gnum  = (TextView) convertView.findViewById(R.id.buycart_item_gnum);
			ImageView checkView  = (ImageView) convertView.findViewById(R.id.buycart_item_check);
			Button abate  = (Button) convertView.findViewById(R.id.buycart_item_btn_abate);
			Button add = (Button) convertView.findViewById(R.id.buycart_item_btn_add);
			TextView numTitle = (TextView) convertView.findViewById(R.id.buycart_item_num_title);
			View more_iv = convertView.findViewById(R.id.buycart_item_more_iv);
			more_iv.setVisibility(View.VISIBLE);
			
			// The minus and plus buttons carry the number button as tag, and the number button
			// carries the GiftInfo, so setText reaches both through two getTag calls.
			abate.setTag(num);
			add.setTag(num);
			abate.setOnClickListener(onClickListener);
			add.setOnClickListener(onClickListener);
			checkView.setOnClickListener(onClickListener);
			num.setOnClickListener(onClickListener);
			
			// row position, read back in onItemClick
			convertView.setTag(R.string.about_us, position);
			delBtn.setTag(position);
			delBtn.setOnClickListener(itemDelClick);
			
			GiftInfo gift = mBuyCart.cart.get(position);
			checkView.setSelected(gift.isCheck);
			checkView.setTag(gift);
			num.setTag(gift);
			gnum.setText("库存:"+gift.gnum);
			title.setText(gift.name);
			if(TextUtils.isEmpty(gift.line1)){
				l1.setVisibility(View.GONE);
			}else{
				l1.setVisibility(View.VISIBLE);
				l1.setText(gift.line1);
			}
			
			if(TextUtils.isEmpty(gift.line2)){
				l2.setVisibility(View.GONE);
			}else{
				l2.setVisibility(View.VISIBLE);
				l2.setText(gift.line2);
			}
			
			// An empty line3 hides the number button here, but the state branch below shows or
			// hides it again for normal-status rows.
			if(TextUtils.isEmpty(gift.line3)){
				num.setVisibility(View.GONE);
			}else{
				num.setVisibility(View.VISIBLE);
				num.setText(""+gift.num);
			}
			
			numTitle.setText("数量:"+gift.num);
			
			// For example num 3 and rmb 12.5 give 37.50; the coin part is appended only when num ×
			// coin is above 0, such as 3 × 20 giving 60.
			String info = "小计：¥"+new DecimalFormat("0.00").format(gift.num*gift.rmb) ;
			if(gift.num*gift.coin > 0){
				info += "+"+gift.num*gift.coin+"金币";
			}
			infoTextView.setText(info);
			
			ImageLoader imgLoader = ImgLoaderUtil.getImageLoader(mContext);
			// A recycled row view may still have a load pending from its previous row; cancelling
			// first keeps that image from landing on this row.
			imgLoader.cancelDisplayTask(imageView);
			imgLoader.displayImage(gift.pic, imageView);
			
			if(gift.isStatusNormal()){
				convertView.setBackgroundResource(R.drawable.white_bg_top_gray_bg);
				if(mState == StateNormal){
					hidden(abate).hidden(add).hidden(num).show(checkView);
					show(numTitle);
				}else {
					show(abate).show(add).show(num).show(checkView);
					hidden(numTitle);
					num.setText(""+gift.num);
					more_iv.setVisibility(View.INVISIBLE);
				}
			}else {
				hidden(abate).hidden(add).hidden(num);
				checkView.setVisibility(View.INVISIBLE);
				show(numTitle);
				infoTextView.setText(gift.note);
				convertView.setBackgroundColor(getResources().getColor(R.color.page_gray_bg));
			}
		}
	}
	
	View.OnClickListener itemDelClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Reads the row position stored by setItemView.
			int position = (Integer) v.getTag();
			showDeleteConfirm(position);
		}
	};
	
	/**
	 * Shared by every row's controls. The check toggle sets the view's selection directly, so it
	 * refreshes only the total and select-all image, without a full rebind.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buycart_item_btn_abate:
				setText(v, -1);
				break;
			case R.id.buycart_item_btn_add:
				setText(v, 1);
				break;
			case R.id.buycart_item_3:
				Button num = (Button) v;
				GiftInfo gift = (GiftInfo) v.getTag();
				DialogUtil.getInstant(mContext).showNum(num, gift);
				break;
			case R.id.buycart_item_check:
				GiftInfo item = (GiftInfo) v.getTag();
				item.isCheck = !item.isCheck;
				v.setSelected(item.isCheck);
				updateBuycartUi();
				updateSelectAllImgState();
			}
		}
	};
	
	/**
	 * Money is shown with two decimals and coins with none, and coins appear only when above 0;
	 * for example 45.5 and 120 give the money part 45.50 plus 120 coins.
	 */
	String getTotalPrice(float money,float coin){
		String totalPrice = "总计:¥"+String.format("%.2f", money);
		if(coin > 0){
			totalPrice += " + "+String.format("%.0f", coin)+"金币";
		}
		return totalPrice;
	}
	
	/**
	 * Sums num × rmb and num × coin over checked, normal-status items; with no cart loaded both
	 * totals are 0.
	 */
	String getSelectedPrice(){
		String totalPriceStr = null;
		if(mBuyCart != null && mBuyCart.cart != null){
			float price = 0;
			float coin = 0;
			for (int i = 0; i < mBuyCart.cart.size(); i++) {
				GiftInfo item = mBuyCart.cart.get(i);
				if(item.isCheck && item.isStatusNormal()){
					price += item.num*item.rmb;
					coin  += item.num*item.coin;
				}
			}
			totalPriceStr = getTotalPrice(price, coin);
		}else {
			totalPriceStr = getTotalPrice(0, 0);
		}
		return totalPriceStr;
	}
	
	/**
	 * In edit mode the whole local list, checked or not, goes to submitBuyCartUpdate. If that call
	 * returns false, the mode reverts at once. If it returns true, the callback handles the reply:
	 * on success, returned items are matched by giftid and copied into the local ones and the mode
	 * resets; on failure the mode stays in edit so the user can resend.
	 */
	void titleDeleteAction(){
		if (mState==StateDelete) {
			DialogUtil.getInstant(mContext).showWait();
			ConnectionUtil connectionUtil = ConnectionUtil.getInstant(mContext);
			if (!connectionUtil.submitBuyCartUpdate(connectionUtil.getUser().passport,mBuyCart.cart, new ConnectionUtil.OnDataLoadEndListener() {
				@Override
				public void OnLoadEnd(String json) {
					DialogUtil.getInstant(mContext).dismiss();
					Buycart buycart=new Buycart(json);
					if (buycart.isResultSuccess()) {
						DialogUtil.getInstant(mContext).showMsg("修改成功");
						if (buycart.cart!=null) {
							for(GiftInfo info:buycart.cart){
								for (GiftInfo gift:mBuyCart.cart) {
									if (info.giftid.equals(gift.giftid)) {
										gift.copy(info);
									}
								}
							}
						}
						mAdapter.notifyDataSetChanged();
						updateBuycartUi();;
						mState=StateNormal;
						mTitle.mRightTextView.setText("修改数量");
					}else{
						DialogUtil.getInstant(mContext).showMsg(buycart.getShowTip());
					}
				}
			})) {
				mState=StateNormal;
				mTitle.mRightTextView.setText("修改数量");
				DialogUtil.getInstant(mContext).dismiss();
				mAdapter.notifyDataSetChanged();
			}
		}else {
			// The first press only switches the label and enters edit mode; nothing is sent.
			mTitle.mRightTextView.setText(R.string.complete);
			mAdapter.notifyDataSetChanged();
			mState=StateDelete;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row taps are ignored in edit mode; the index comes from the tag set in setItemView.
		if (mState==StateNormal) {
			int position_tag = (Integer) view.getTag(R.string.about_us);
			edit(position_tag);
		}
	}
	
	/**
	 * Items with isclick 0 do not open. The detail page is built once and reused, and its edit
	 * state and URL are set again before each push.
	 */
	private void edit(int i){
		GiftInfo giftInfo = mBuyCart.cart.get(i);
		if (giftInfo.isclick==0) {
			return;
		}
		User user = getUser();
		String url = ConnectionUtil.htmlRmbDetailUrl(mContext, user.passport, giftInfo.giftid, giftInfo.jumpid, giftInfo.num);
		if(mDetailPage == null){
			mDetailPage = new GoodsDetailpage(mContext);
			mDetailPage.setPageEndListener(this, GoodsDetail_Request);
		}
		mDetailPage.setEditGiftState(true, giftInfo.giftid);
		mDetailPage.loadUrl(url);
		pushView(mDetailPage, true);
	}

	// changes the quantity on the button tagged to v, never going below 1
	private void setText(View v,int num){
		Button btn = (Button) v.getTag();
		int num1 = Integer.parseInt(btn.getText().toString())+num;
		if (num1<=0) {
			num1=1;
		}
		((GiftInfo)btn.getTag()).num=num1;
		btn.setText(""+num1);
	}
	
	/**
	 * Returns this so visibility calls can be chained, as in setItemView.
	 */
	public BuyCartPage hidden(View v){
		v.setVisibility(View.GONE);
		return this;
	}
	
	public BuyCartPage show(View v){
		v.setVisibility(View.VISIBLE);
		return this;
	}

	@Override
	public void onPageEnd(int request, int result, Object data) {
		if(mPageEndListener != null){
			mPageEndListener.onPageEnd(mRequest, 0, null);
		}
		if(request == GoodsDetail_Request){
			reloadBuyCart();
		}else if (request == OrderNew_Request) {
			reloadBuyCart();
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
	public JsInterface getJSInterface() {
		return null;
	}
}
