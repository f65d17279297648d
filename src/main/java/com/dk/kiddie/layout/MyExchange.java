/*
 * Shows the user's list of exchanged gifts, loaded page by page from the server, with one action
 * button per row. refreshList fetches from offset 0 and replaces mExResult, and onLoadMore appends
 * later pages to the same list; the adapter reads mExResult directly, so both must call
 * notifyDataSetChanged after changing it. The row button's action depends on the item's state. It
 * can start a three-step store choice (fetch stores, pick one in a dialog, submit it), show a
 * pickup QR code, or open a comment page. A dismissed QR dialog or a finished comment page
 * triggers refreshList again.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.BaseBean;
import com.dk.bean.ExchangeResult;
import com.dk.bean.Product;
import com.dk.bean.ShopInfo;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.ImgLoaderUtil;
import com.dk.util.LoadMore;
import com.dk.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyExchange extends AbsTitlePage implements AdapterView.OnItemClickListener, AbsLayoutPage.OnPageEndListener,
		LoadMore.LoadMoreListener {

	ListView mListView;
	LoadMore mLoadMore;
	ExchangeAdapter mExchangeAdapter;
	ExchangeResult mExResult;
	View emptyView;

	public MyExchange(Context context) {
		super(R.layout.my_exchange, context);

		// Starts the first fetch as soon as the page is built, with a wait dialog shown until the
		// response arrives.
		refreshList();
	}

	/**
	 * Reloads from offset 0 and replaces mExResult wholesale, so any pages appended by onLoadMore
	 * are dropped.
	 */
	public void refreshList() {
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).giftList(getUser().passport, 0,
				new ConnectionUtil.OnDataLoadEndListener() {
					@Override
					public void OnLoadEnd(String in) {
						DialogUtil.getInstant(mContext).dismiss();
						mExResult = new ExchangeResult(in);
						if (mExResult.isResultSuccess()) {
							mExchangeAdapter.notifyDataSetChanged();
						} else
							Util.toastUser(mContext, mExResult.getShowTip());

						// Runs whether or not the request succeeded, so a failed response with no
						// gift list also hides the list and shows the empty view.
						if (mExResult.gift == null || mExResult.gift.size() == 0) {
							mListView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						} else {
							emptyView.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	@Override
	protected void initViews() {
		super.initViews();
		mTitle.mTitleText.setText(R.string.my_exchange);
		mListView = (ListView) findViewById(R.id.exchange_listview);
		mListView.setOnItemClickListener(this);
		emptyView = findViewById(R.id.empty);
		mExchangeAdapter = new ExchangeAdapter(mContext);
		mListView.setAdapter(mExchangeAdapter);
		// LoadMore watches mListView and calls onLoadMore when more rows are wanted; this page is
		// its only listener.
		mLoadMore = new LoadMore(mContext, mListView);
		mLoadMore.setLoadMoreListener(this);
	}

	/**
	 * Fetches the stores for the gift, shows them in a chooser, then submits the picked store
	 * together with the gift's qrcode.
	 */
	private void showChooseStore(final ExchangeResult.ExchangeInfo eInfo) {
		final User user = getUser();
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).getStore(user.passport, eInfo.giftid, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String in) {
				DialogUtil.getInstant(mContext).dismissWait();
				Product product = new Product(in);
				if (product.isResultSuccess()) {
					DialogUtil.getInstant(mContext).showChooseStoreDialog(product.store, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogUtil.getInstant(mContext).showWait();
							// The chooser dialog puts the ShopInfo for each store on its clicked
							// view as the tag.
							final ShopInfo sInfo = (ShopInfo) v.getTag();
							ConnectionUtil.getInstant(mContext).setShop(user.passport, sInfo.sid + "", eInfo.qrcode,
									new ConnectionUtil.OnDataLoadEndListener() {

										@Override
										public void OnLoadEnd(String in) {
											DialogUtil.getInstant(mContext).dismiss();
											BaseBean result = new BaseBean(in);
											if (result.isResultSuccess()) {
												// Storing the chosen sid on the item means a later
												// button click no longer takes the store-choice
												// branch.
												eInfo.sid = Integer.parseInt(sInfo.sid);
												DialogUtil.getInstant(mContext).showMsg("设置门店成功");
											} else {
												DialogUtil.getInstant(mContext).showMsg(result.getShowTip());
											}
										}
									});

						}

					});
				} else {
					DialogUtil.getInstant(mContext).showMsg(product.getShowTip());
				}
			}

		});
	}

	class ExchangeAdapter extends AbsAdapter {

		public ExchangeAdapter(Context context) {
			super(context, R.layout.my_exchange_item);
		}

		@Override
		public int getCount() {
			// Returns 0 before the first response arrives, or when the response has no gift list,
			// so the list can draw before data exists.
			if (mExResult == null || mExResult.gift == null)
				return 0;
			return mExResult.gift.size();
		}

		/**
		 * One listener shared by all rows; setItemView puts the row position in the button's tag
		 * so the listener can find the item.
		 */
		View.OnClickListener exchangeListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				final ExchangeResult.ExchangeInfo eInfo = mExResult.gift.get(pos);
				// Branch order matters: an item with no store set (sid 0) always goes to store
				// choice first, even if it could also be exchanged or commented.
				if (eInfo.sid == 0) {
					showChooseStore(eInfo);
				} else if (eInfo.canDoExchange()) {
					// 显示兑换码
					if (TextUtils.isEmpty(mExResult.taketip)) {
						DialogUtil.getInstant(mContext).showErweima(eInfo.qrcode, eInfo.qrcode,
								DialogUtil.joinErweimaActTip("领取"), new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										refreshList();
									}
								});
					} else {
						Util.toastUser(mContext, mExResult.taketip);
					}
				} else if (eInfo.canComment()) {
					CommentPage commentPage = new CommentPage(mContext);
					commentPage.setExchangeInfo(eInfo);
					// MyExchange receives onPageEnd when the comment page finishes, and that
					// refreshes the list.
					commentPage.setPageEndListener(MyExchange.this, MyOrder.RequestComment);
					pushView(commentPage, true);
				}
			}
		};

		void setNumText(TextView tv, ExchangeResult.ExchangeInfo eInfo) {
			CharSequence text = Html.fromHtml("<font color='#333'>" + "数量：" + "</font>" + "<font color='#AD0A18'>"
					+ eInfo.num + "</font>");
			tv.setText(text);
		}

		/**
		 * Picks one of three labels by status (1, 2, or anything else) and puts it before the
		 * xtime value.
		 */
		void setDateText(TextView tv, ExchangeResult.ExchangeInfo eInfo) {
			String text = "";
			if (eInfo.status == 1)
				text += "领取";
			else if (eInfo.status == 2)
				text += "过期";
			else
				text += "领取截止";
			tv.setText(text + "时间" + "：" + eInfo.xtime);
		}

		@Override
		public void setItemView(int pos, View convertView) {
			final ExchangeResult.ExchangeInfo eInfo = mExResult.gift.get(pos);
			ImageView iv = (ImageView) convertView.findViewById(R.id.exchange_item_iv);
			TextView tv = (TextView) convertView.findViewById(R.id.exchange_item_title);
			TextView tvNum = (TextView) convertView.findViewById(R.id.exchange_item_num);
			TextView tvDate = (TextView) convertView.findViewById(R.id.exchange_item_date);

			ImageLoader imageLoader = ImgLoaderUtil.getImageLoader(mContext);
			// Cancelling first stops a recycled row's pending image load from landing in this row
			// after its new image.
			imageLoader.cancelDisplayTask(iv);
			imageLoader.displayImage(eInfo.pic, iv);
			tv.setText(eInfo.name);
			setNumText(tvNum, eInfo);
			setDateText(tvDate, eInfo);
			TextView bt = (TextView) convertView.findViewById(R.id.exchange_item_bt);
			bt.setOnClickListener(exchangeListener);
			bt.setTag(pos);
			bt.setText(eInfo.getExchangeBtText());
			// Color, text and visibility are reset on every bind because convertView may be a
			// recycled row with another item's settings.
			bt.setTextColor(0xffffffff);
			bt.setVisibility(View.VISIBLE);
			// A positive ticket hides the button even when the item could be exchanged or
			// commented, so it is checked first; the other cases set the matching background.
			if (eInfo.ticket > 0) {
				bt.setVisibility(View.GONE);
				bt.setBackgroundResource(R.drawable.exchange_gray_radius_bg);
			} else if (eInfo.canDoExchange()) {
				bt.setBackgroundResource(R.drawable.red_radius_bg);
			} else if (eInfo.canComment()) {
				bt.setTextColor(0xFF333333);
				bt.setBackgroundResource(R.drawable.white_bg_gray_border);
			} else {
				bt.setVisibility(View.GONE);
				bt.setBackgroundResource(R.drawable.exchange_gray_radius_bg);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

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

	@Override
	public void onPageEnd(int requestCode, int result, Object data) {
		refreshList();

	}

	@Override
	public void onLoadMore(ListView lv) {
		// The current row count becomes the server offset; for example, 20 rows loaded requests
		// items from offset 20.
		int count = mExchangeAdapter.getCount();

		ConnectionUtil.getInstant(mContext).giftList(getUser().passport, count, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String in) {
				final ExchangeResult result = new ExchangeResult(in);
				mLoadMore.endLoad();
				if (result.isResultSuccess()) {
					// A successful but empty page disables further loading; a failed response
					// leaves the load-more state as it was.
					if (result.gift != null && result.gift.size() > 0) {
						BaseBean.appendList(mExResult.gift, result.gift);
						mExchangeAdapter.notifyDataSetChanged();
						mLoadMore.setEnableLoadMore(true);
					} else {
						mLoadMore.setEnableLoadMore(false);
					}
				}
			}
		});
	}

}
