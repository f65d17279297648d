/*
 * Shows the user's orders in three tabs (complete, in progress, canceled), each backed by its own
 * cached OrderList that ConnectionUtil.userorder fetches by passport, tab and offset. The field
 * mCurrentShowingState drives everything: getCurrentOrders picks the list the adapter draws,
 * reloadOrderList refetches it from offset 0, and loadMoreData appends the next page at the
 * current size. On open, autoLoadSelect probes the in-progress tab and switches to it if it has
 * orders; otherwise it loads the complete tab. A title button toggles a delete bar for
 * multi-select deletion, and the inner adapter runs per-row actions (cancel, comment, pay, pickup
 * code, confirm receipt) whose results reload or prune the shown list.
 */
package com.dk.kiddie.layout;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.BaseBean;
import com.dk.bean.OrderInfo;
import com.dk.bean.OrderList;
import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.AliPayUtil;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.ImgLoaderUtil;
import com.dk.util.LoadMore;
import com.dk.util.Util;
import com.dk.util.WXPay;
import com.dk.util.WXShareManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyOrder extends AbsTitlePage implements AdapterView.OnItemClickListener,
		AbsLayoutPage.OnPageEndListener, LoadMore.LoadMoreListener {
	/**
	 * Per-tab caches stay null until that tab's first successful fetch. A null cache makes the
	 * adapter count 0 and lets reloadOrderList(false, ...) know a fetch is still needed.
	 */
	OrderList mDoingOrders, mDoneOrders, mCancelOrders;
	ListView mOrderList;
	View mBottomLayout, emptyView, mBottomDelBt;
	ImageView mBottomSelectAll;
	OrderAdapter mOrderAdapter;
	/**
	 * Toggled only by changeDelState. It drives the bottom bar and the title text; the isSelected
	 * flags on orders are kept across toggles.
	 */
	int mDeleteState = State_Normal;
	static final int State_Normal = 0;
	static final int State_Deleting = 1;
	LoadMore mLoadMore;

	/** state */
	static final int ShowingState_Complete = 0;
	/**
	 * These values serve three roles: indices into SelectViewIds and mSelectViews, the values
	 * selectClick maps positions to, and the state argument sent to userorder.
	 */
	static final int ShowingState_Doing = 1;
	static final int ShowingState_Canceled = 2;
	int mCurrentShowingState;

	/** 选择控件ids */
	View[] mSelectViews;
	/**
	 * The order must match the ShowingState constants, because onClick passes the array index
	 * straight to selectClick as the tab.
	 */
	static final int[] SelectViewIds = { R.id.my_order_complete_tv,
			R.id.my_order_doing_tv, R.id.my_order_cancel_tv };

	public MyOrder(Context context) {
		super(R.layout.my_order, context);
	}

	/**
	 * Wires the title, the bottom delete bar, the tab views and the list, then starts the first
	 * data load.
	 */
	protected void initViews() {
		super.initViews();
		mTitle.mTitleText.setText(R.string.my_order);
		mTitle.mRightTextView.setText(R.string.delete);
		mTitle.mRightView.setOnClickListener(this);
		this.mBottomLayout = this.findViewById(R.id.order_bottom_layout);
		this.mBottomDelBt = this.findViewById(R.id.order_delete_bt);
		this.mBottomSelectAll = (ImageView) this
				.findViewById(R.id.order_select_all);
		this.mBottomSelectAll.setOnClickListener(this);
		this.mBottomDelBt.setOnClickListener(this);
		this.emptyView = this.findViewById(R.id.empty);

		// 1. 初始化选择控件
		mSelectViews = new View[SelectViewIds.length];
		for (int i = 0; i < mSelectViews.length; i++) {
			mSelectViews[i] = this.findViewById(SelectViewIds[i]);
		}
		// The first tab is marked selected up front, and selectClick ignores an already selected
		// tab. So selectClick(0) from the intent below does nothing and leaves the initial load to
		// autoLoadSelect.
		mSelectViews[0].setSelected(true);
		// 2.订单列表初始化
		mOrderAdapter = new OrderAdapter(mContext);
		mOrderList = (ListView) findViewById(R.id.my_order_listview);
		mOrderList.setAdapter(mOrderAdapter);
		mOrderList.setOnItemClickListener(this);
		mOrderList.setEmptyView(findViewById(android.R.id.empty));
		for (View selectView : mSelectViews) {
			selectView.setOnClickListener(this);
		}
		// 3. 获取数据
		this.mCurrentShowingState = ShowingState_Complete;
		// Created before autoLoadSelect, because its callbacks call setEnableLoadMore on it.
		mLoadMore = new LoadMore(mContext, mOrderList);
		mLoadMore.setLoadMoreListener(this);
		autoLoadSelect();
		// 外面如果需要点掉第几个select的，在这里点击即可。
		int pageIndex = this.getActivity().getIntent().getIntExtra("PAGE", -1);
		if (pageIndex != -1) {
			selectClick(pageIndex);
		}
	}

	/**
	 * Fetches the first page of in-progress orders behind a wait dialog, and decides from the
	 * reply which tab to show first.
	 */
	void autoLoadSelect() {
		User user = getUser();
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).userorder(user.passport,
				ShowingState_Doing, 0, new ConnectionUtil.OnDataLoadEndListener() {
					@Override
					public void OnLoadEnd(String result) {
						DialogUtil.getInstant(mContext).dismiss();
						OrderList orders = new OrderList(result);
						if (orders.isResultSuccess() && orders.order != null
								&& orders.order.size() > 0) {
							// The state is set before selectClick, but selectClick tests the
							// view's selected flag, not this field, so it still marks the tab. It
							// then issues its own forced reload. This reply is stored right after
							// and may later be replaced by that reload.
							mCurrentShowingState = ShowingState_Doing;
							selectClick(ShowingState_Doing);
							setCurrentOrders(orders, ShowingState_Doing);
							mOrderAdapter.notifyDataSetChanged();
							mLoadMore.setEnableLoadMore(true);
						} else {
							// The wait dialog is already dismissed, so this loads the current tab
							// without a new dialog, and only if that tab has no cache yet.
							reloadOrderList(false, false);
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Any value other than in-progress or canceled falls to the complete list, so an unexpected
	 * state never yields an out-of-range result.
	 */
	public OrderList getCurrentOrders(int state) {
		switch (state) {
		case ShowingState_Doing:
			return mDoingOrders;
		case ShowingState_Canceled:
			return mCancelOrders;
		default:
			return mDoneOrders;
		}
	}

	public void setCurrentOrders(OrderList orders, int state) {
		switch (state) {
		case ShowingState_Doing:
			mDoingOrders = orders;
			break;
		case ShowingState_Canceled:
			mCancelOrders = orders;
			break;
		default:
			mDoneOrders = orders;
			break;
		}
	}

	/**
	 * Copies every order from src onto the end of dest and returns how many came, or 0 when src is
	 * null. For example, dest with 10 orders and src with 10 leaves dest at 20 and returns 10; the
	 * caller uses that count to decide whether to keep loading.
	 */
	public int appendOrders(OrderList dest, OrderList src, int state) {
		int newLoadSize = 0;
		if (src != null) {
			if (src.order.size() > 0) {
				for (int i = 0; i < src.order.size(); i++) {
					OrderInfo info = src.order.get(i);
					dest.order.add(info);
				}
			}
			newLoadSize = src.order.size();
		}
		return newLoadSize;
	}

	/**
	 * The caller passes the state captured when the request started, so a page that arrives after
	 * a tab switch is appended to the tab that asked for it.
	 */
	public int appendCurrentOrders(OrderList loadList, int state) {
		switch (state) {
		case ShowingState_Doing:
			return appendOrders(mDoingOrders, loadList, state);
		case ShowingState_Canceled:
			return appendOrders(mCancelOrders, loadList, state);
		default:
			return appendOrders(mDoneOrders, loadList, state);
		}
	}

	/**
	 * With force false, this fetches only when the shown tab has no cache. The state is captured
	 * final so the reply is stored in the tab that requested it.
	 */
	void reloadOrderList(boolean force, boolean showWait) {
		final int state = mCurrentShowingState;
		OrderList current = getCurrentOrders(state);
		if (force || current == null) {
			User user = getUser();
			if (showWait)
				DialogUtil.getInstant(mContext).showWait();
			ConnectionUtil.getInstant(mContext).userorder(user.passport, state,
					0, new ConnectionUtil.OnDataLoadEndListener() {
						@Override
						public void OnLoadEnd(String result) {
							// Dismissed on every reply, whether or not showWait opened the dialog.
							DialogUtil.getInstant(mContext).dismiss();
							OrderList orders = new OrderList(result);
							if (orders.isResultSuccess()) {
								// A successful reply replaces the whole cache, since the request
								// is from offset 0, and re-enables paging.
								setCurrentOrders(orders, state);
								mOrderAdapter.notifyDataSetChanged();
								mLoadMore.setEnableLoadMore(true);
							} else {
								Util.toastNetError(mContext);
							}
							// A reply for a tab no longer shown leaves the views to the shown tab.
							if (state != mCurrentShowingState) {
								return;
							}
							if ((orders.order == null)
									|| (orders.order.size() == 0)) {
								mOrderList.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							} else {
								emptyView.setVisibility(View.GONE);
								mOrderList.setVisibility(View.VISIBLE);
							}
						}
					});
		}
	}

	/**
	 * Requests the page after what is cached. With 20 orders cached it asks for offset 20. It
	 * expects the current tab's cache to be non-null.
	 */
	void loadMoreData() {
		final int state = mCurrentShowingState;
		OrderList orders = getCurrentOrders(state);
		User user = getUser();
		int curSize = orders.order.size();
		ConnectionUtil.getInstant(mContext).userorder(user.passport, state,
				curSize, new ConnectionUtil.OnDataLoadEndListener() {
					@Override
					public void OnLoadEnd(String result) {
						// Called first so the load-more footer resets on success and on failure
						// alike.
						mLoadMore.endLoad();
						OrderList orders = new OrderList(result);
						if (orders.isResultSuccess()) {
							int appendSize = appendCurrentOrders(orders, state);
							// An empty page turns paging off. Any non-empty page leaves it on for
							// the next scroll.
							if (appendSize > 0) {
								mLoadMore.setEnableLoadMore(true);
							} else {
								mLoadMore.setEnableLoadMore(false);
							}
							mOrderAdapter.notifyDataSetChanged();
						} else {
							Util.toastNetError(mContext);
						}
					}

				});
	}

	/** 切换已完成，进行中，已取消的订单 */
	public void selectClick(int pos) {
		// Tapping the already selected tab does nothing beyond hiding the empty view. pos must be
		// 0–2, because mSelectViews[pos] is read before the switch.
		emptyView.setVisibility(View.GONE);
		if (!mSelectViews[pos].isSelected()) {
			for (int i = 0; i < mSelectViews.length; i++) {
				if (i == pos) {
					mSelectViews[i].setSelected(true);
				} else {
					mSelectViews[i].setSelected(false);
				}
			}
			switch (pos) {
			case 0:
				mCurrentShowingState = ShowingState_Complete;
				break;
			case 1:
				mCurrentShowingState = ShowingState_Doing;
				break;
			case 2:
				mCurrentShowingState = ShowingState_Canceled;
				break;
			}
			// Notifying before the forced reload redraws the list from the new tab's existing
			// cache, or as empty if it is null, while the request is pending.
			mOrderAdapter.notifyDataSetChanged();
			reloadOrderList(true, true);
		}
	}

	/**
	 * Tab views are matched first by id against SelectViewIds and return early. The remaining ids
	 * are the bottom bar buttons and the title's right view.
	 */
	public void onClick(View v) {
		super.onClick(v);
		for (int i = 0; i < SelectViewIds.length; i++) {
			if (SelectViewIds[i] == v.getId()) {
				selectClick(i);
				return;
			}
		}

		switch (v.getId()) {
		case R.id.order_select_all:
			onSelectAll();
			break;
		case R.id.order_delete_bt:
			onDelete();
			break;
		case R.id.title_right:
			changeDelState();
			break;
		}
	}

	boolean isListEmpty() {
		OrderList orders = getCurrentOrders(mCurrentShowingState);
		// Null-safe check used by the selection helpers before they touch orders.order.
		return orders == null || orders.order == null || orders.order.size() <= 0;
	}

	/**
	 * Counts isSelected flags in the shown tab only, and gives 0 when that tab is empty or
	 * unloaded.
	 */
	int countSelectedOrder() {
		int selectedCount = 0;
		if (!isListEmpty()) {
			OrderList orders = getCurrentOrders(mCurrentShowingState);
			for (int i = 0; i < orders.order.size(); i++) {
				OrderInfo info = orders.order.get(i);
				if (info.isSelected) {
					selectedCount++;
				}
			}
		}
		return selectedCount;
	}

	void onDelete() {
		final int selectedCount = countSelectedOrder();
		if (selectedCount <= 0) {
			Util.toastUser(mContext, "\u5c1a\u672a\u9009\u62e9\u8ba2\u5355");
		} else {
			// Joins the selected ids with commas and drops the trailing one. Selected ids 12 and
			// 15 give "12,15," and then "12,15". A count above zero guarantees at least one comma
			// to trim.
			StringBuilder sb = new StringBuilder();
			OrderList orders = getCurrentOrders(mCurrentShowingState);
			for (int i = 0; i < orders.order.size(); i++) {
				if (!orders.order.get(i).isSelected) {
					continue;
				}
				sb.append(orders.order.get(i).orderid);
				sb.append(",");
			}
			final String orderids = sb.substring(0, sb.length() - 1);
			DialogUtil.getInstant(mContext).showConfirmDlg(
					"\u786e\u5b9a\u8981\u5220\u9664\u9009\u62e9\u7684" + selectedCount + "\u6761\u8ba2\u5355\u5417\uff1f",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogUtil.getInstant(mContext).dismiss();
							User user = getUser();
							ConnectionUtil.getInstant(mContext).delorder(
									user.passport, orderids,
									new ConnectionUtil.OnDataLoadEndListener() {
										@Override
										public void OnLoadEnd(String result) {
											BaseBean dataResult = new BaseBean(
													result);
											if (dataResult.isResultSuccess()) {
												Util.toastUser(mContext, "\u5220\u9664\u6210\u529f");
												// After deletion the shown tab is refetched in full
												// rather than pruned locally.
												reloadOrderList(true, true);
											} else {
												Util.toastUser(mContext,
														dataResult.getShowTip());
											}
										}
									});
						}
					});
		}
	}

	/**
	 * Toggles all orders in the shown tab. If every one is selected they are all cleared;
	 * otherwise all are selected. For example, 3 of 5 selected makes newSelect true, and 5 of 5
	 * makes it false. The bottom icon mirrors the new value.
	 */
	void onSelectAll() {
		if (!isListEmpty()) {
			int selectedCount = countSelectedOrder();
			OrderList orders = getCurrentOrders(mCurrentShowingState);
			boolean newSelect = selectedCount != orders.order.size();
			for (int i = 0; i < orders.order.size(); i++) {
				orders.order.get(i).isSelected = newSelect;
			}
			mBottomSelectAll.setSelected(newSelect);
			mOrderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Flips between normal and deleting mode and updates the bottom bar and title label to match.
	 */
	void changeDelState() {
		// 1.更新状态
		if (mDeleteState == State_Deleting) {
			mDeleteState = State_Normal;
		} else {
			mDeleteState = State_Deleting;
		}
		// 2.更新试图
		if (mDeleteState == State_Deleting) {
			mBottomLayout.setVisibility(View.VISIBLE);
			mTitle.mRightTextView.setText("\u5b8c\u6210");
		} else {
			mBottomLayout.setVisibility(View.GONE);
			mTitle.mRightTextView.setText("\u5220\u9664");
		}
	}

	/**
	 * One detail page is created lazily and reused for every row click, so its end listener is
	 * registered only once.
	 */
	OrderDetail mDetailPage;
	/**
	 * Request codes handed to child pages through setPageEndListener and matched in onPageEnd.
	 */
	static final int RequestDetail = 1009;
	static final int RequestComment = 1010;

	/**
	 * pos indexes the shown tab's cache directly, since the adapter draws rows from that same
	 * list.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		OrderList currentOrders = getCurrentOrders(mCurrentShowingState);
		final OrderInfo info = currentOrders.order.get(pos);
		// 跳转到订单详情
		if (null == mDetailPage) {
			mDetailPage = new OrderDetail(mContext);
			mDetailPage.setPageEndListener(this, RequestDetail);
		}
		mDetailPage.setOrderInfo(info, this);
		pushView(mDetailPage, true);
	}

	/**
	 * A detail page forces a reload only when it returns result 1. A comment page opened with
	 * RequestComment forces one whatever it returns.
	 */
	public void onPageEnd(int requestCode, int resultCode, final Object data) {
		if (requestCode == RequestDetail) {
			if (resultCode == 1) {
				reloadOrderList(true, true);
			}
		} else if (requestCode == RequestComment){
			reloadOrderList(true, true);
		}
	}

	/**
	 * On success this updates user.coin from the reply's tcoin and removes the order locally
	 * instead of refetching. It also sets RESULT_OK on the host activity.
	 */
	void cancelOrderAction(final OrderInfo info) {
		final User user = getUser();
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).cancelorder(user.passport,
				info.orderid, new ConnectionUtil.OnDataLoadEndListener() {
					@Override
					public void OnLoadEnd(String result) {
						DialogUtil.getInstant(mContext).dismissWait();
						Single res = new Single(result);
						if (res.isResultSuccess()) {
							user.coin = res.tcoin;
							Util.toastUser(mContext, "\u53d6\u6d88\u8ba2\u5355\u6210\u529f");
							// 更新界面
							OrderList orders = getCurrentOrders(mCurrentShowingState);
							// Removes the order from whichever tab is shown when the reply
							// arrives. List.remove(Object) drops the first element equal to info.
							orders.order.remove(info);
							mOrderAdapter.notifyDataSetChanged();
							getActivity().setResult(Activity.RESULT_OK);
						} else {
							Util.toastUser(mContext, res.getShowTip());
						}
					}
				});
	}

	/**
	 * Rows are read from getCurrentOrders at draw time, so a tab switch only needs
	 * notifyDataSetChanged. It also receives the WeChat and Alipay payment callbacks.
	 */
	class OrderAdapter extends AbsAdapter implements WXShareManager.OnWeiXinPayListener,
			AliPayUtil.OnAliPayListener {

		public OrderAdapter(Context context) {
			super(context, R.layout.my_order_item);
		}

		@Override
		public int getCount() {
			OrderList orders = getCurrentOrders(mCurrentShowingState);
			return orders == null || orders.order == null ? 0
					: orders.order.size();
		}

		/**
		 * One listener is shared by every row's action and cancel views, and finds the row through
		 * the position tag set in setItemView. The cancel view confirms and then calls
		 * cancelOrderAction. The action view dispatches on info.button, and values outside 1–5 do
		 * nothing.
		 */
		View.OnClickListener orderActionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				final OrderList orders = getCurrentOrders(mCurrentShowingState);
				final OrderInfo info = orders.order.get(pos);
				if (null != info) {
					if (v.getId() == R.id.my_order_item_cancel) {
						DialogUtil.getInstant(mContext).showConfirmDlg("\u8ba2\u5355\u8b66\u544a",
								"\u786e\u8ba4\u53d6\u6d88\u8be5\u8ba2\u5355\u561b\uff1f", "\u786e\u5b9a", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										DialogUtil.getInstant(mContext)
												.dismiss();
										cancelOrderAction(info);
									}
								});
					} else {
						switch (info.button) {
						case 1:
							// Unlike confirmOrder's comment page, this one registers
							// RequestComment, so returning from it reloads the list.
							CommentPage commentPage = new CommentPage(mContext);
							commentPage.setOrderInfo(info);
							commentPage.setPageEndListener(MyOrder.this, RequestComment);
							pushView(commentPage, true);
							break;
						case 2:
							gotoPay(info);
							break;
						case 3:
						case 4:
							showErweima(info.qrcode, info.qrcode);
							break;
						case 5:
							DialogUtil
									.getInstant(mContext)
									.showOrderDialog("\u786e\u8ba4\u6210\u529f\u6536\u8d27\uff1f",
											"\u786e\u8ba4\uff0c\u53bb\u8bc4\u4ef7", new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													confirmOrder(orders, info);
												}
											});
							break;
						}
					}
				}
			}
		};
		
		/**
		 * After the server confirms receipt, this opens a comment page, drops the order from the
		 * list passed in, marks it as awaiting a comment (button 1), and swaps the list and empty
		 * views as needed.
		 */
		void confirmOrder(final OrderList orders, final OrderInfo info) {
			DialogUtil.getInstant(mContext).showWait();
			User user = getUser();
			ConnectionUtil.getInstant(mContext).submitConfirmOrder(user.passport, info.orderid, new ConnectionUtil.OnDataLoadEndListener() {
				@Override
				public void OnLoadEnd(String result) {
					DialogUtil.getInstant(mContext).dismiss();
					BaseBean res = new BaseBean(result);
					if(res.isResultSuccess()){
						CommentPage commentPage = new CommentPage(mContext);
						commentPage.setOrderInfo(info);
						pushView(commentPage, true);
						orders.order.remove(info);
						info.button = 1;
						notifyDataSetChanged();
						if ((orders.order == null)
								|| (orders.order.size() == 0)) {
							mOrderList.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						} else {
							emptyView.setVisibility(View.GONE);
							mOrderList.setVisibility(View.VISIBLE);
						}
					}else{
						DialogUtil.getInstant(mContext).showMsg(res.getShowTip());
					}
				}
			});
		}

		/**
		 * Position tags and the shared listener are set on every bind, so clicks always resolve to
		 * the row currently drawn.
		 */
		@Override
		public void setItemView(int pos, View view) {
			// 1. item 构建
			TextView numTv = (TextView) view.findViewById(R.id.my_order_item_num);
			TextView priceTv = (TextView) view
					.findViewById(R.id.my_order_item_price);
			TextView timeTv = (TextView) view.findViewById(R.id.my_order_item_time);
			TextView actionTv = (TextView) view
					.findViewById(R.id.my_order_item_action);
			TextView stateTv = (TextView) view
					.findViewById(R.id.my_order_item_status);
			TextView cancelTv = (TextView) view
					.findViewById(R.id.my_order_item_cancel);
			// 2.设置事件
			actionTv.setTag(pos);
			cancelTv.setTag(pos);
			actionTv.setOnClickListener(orderActionListener);
			cancelTv.setOnClickListener(orderActionListener);
			// 3. item 数据刷新
			if (mCurrentShowingState == ShowingState_Canceled) {
				actionTv.setVisibility(View.INVISIBLE);
			} else {
				actionTv.setVisibility(View.VISIBLE);
			}
			OrderList orders = getCurrentOrders(mCurrentShowingState);
			OrderInfo info = orders.order.get(pos);
			numTv.setText(Html.fromHtml("\u5546\u54c1\u6570\uff1a"
					+ "<font color='#333'>"+info.tnum+"</font>"));
			priceTv.setText(Html.fromHtml("\u8ba2\u5355\u91d1\u989d\uff1a"
					+ "<font color='#B60B19'>"+info.readableTprice()+"</font>"));
			timeTv.setText(Html.fromHtml("\u4e0b\u5355\u65f6\u95f4\uff1a"
					+ "<font color='#333'>"+info.ctime+"</font>"));
			setStatusTextView(actionTv, stateTv, info);
			ImageLoader imgLoader = ImgLoaderUtil.getImageLoader(mContext);
			// Shows at most img_ids.length gift images. Five gifts show the first three. One gift
			// shows slot 1 and leaves slots 2 and 3 invisible. Each slot is reset to visible
			// first.
			int imgSize = info.gifts == null ? 0 : info.gifts.size();
			imgSize = Math.min(imgSize, img_ids.length);
			for (int img_pos = 0; img_pos < img_ids.length; img_pos++) {
				ImageView iv = (ImageView) view.findViewById(img_ids[img_pos]);
				iv.setVisibility(View.VISIBLE);
				if (img_pos < imgSize) {
					imgLoader.displayImage(info.gifts.get(img_pos).pic, iv);
				} else {
					iv.setVisibility(View.INVISIBLE);
				}
			}
			if(info.showCancel()){
				cancelTv.setVisibility(View.VISIBLE);
			}else{
				cancelTv.setVisibility(View.INVISIBLE);
			}
		}

		int[] img_ids = new int[] { R.id.my_order_item_iv1,
				R.id.my_order_item_iv2, R.id.my_order_item_iv3, };

		/**
		 * Button code 0 hides the action button. Codes 1 to 5 give it a label and the red
		 * background, with 3 and 4 sharing one label; they keep the visibility setItemView gave it.
		 */
		void setStatusTextView(TextView tv, TextView statusTv, OrderInfo order) {
			// Null text leaves the status view's current text in place.
			if (order.text != null)
				statusTv.setText(order.text);
			switch (order.button) {
			case 0:
				tv.setVisibility(View.GONE);
				break;
			case 1:
				tv.setText("\u53bb\u8bc4\u4ef7");
				tv.setTextColor(0xffffffff);
				tv.setBackgroundResource(R.drawable.red_radius_bg);
				break;
			case 2:
				tv.setText("\u53bb\u4ed8\u6b3e");
				tv.setTextColor(0xffffffff);
				tv.setBackgroundResource(R.drawable.red_radius_bg);
				break;
			case 3:
			case 4:
				tv.setText("\u626b\u7801\u53d6\u8d27");
				tv.setTextColor(0xffffffff);
				tv.setBackgroundResource(R.drawable.red_radius_bg);
				break;
			case 5:
				tv.setText("\u786e\u8ba4\u6536\u8d27");
				tv.setTextColor(0xffffffff);
				tv.setBackgroundResource(R.drawable.red_radius_bg);
				break;
			}
		}

		/**
		 * The order whose payment is in flight, set before either payment app is launched.
		 */
		private OrderInfo payInfo;

		// 发起支付
		void gotoPay(final OrderInfo orderInfo) {
			DialogUtil.getInstant(mContext).showWait();
			mOrderList.postDelayed(new Runnable() {//5秒无动作，关闭等待
				@Override
				public void run() {
					DialogUtil.getInstant(mContext).dismissWait();
				}
			}, 5*1000);
			if (orderInfo.ptype == 1) {
				payInfo = orderInfo;
				AliPayUtil.getInstant(getActivity()).pay(orderInfo.alisign, this);
			} else if (orderInfo.ptype == 2) {
				User user = getUser();
				// The WeChat path needs both tensign and a user. It then checks, in order, that
				// WeChat is installed and that it supports payment before registering the pay
				// listener.
				if (orderInfo.tensign != null && user != null) {
					WXPay pay = WXPay.getInstant(mContext,
							orderInfo.tensign.appid);
					if (!pay.checkInstall()) {
						DialogUtil.getInstant(mContext).dismiss();
						DialogUtil.getInstant(mContext).showMsg("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\u540e\u518d\u8fdb\u884c\u652f\u4ed8");
					} else if (!pay.checkPay()) {
						DialogUtil.getInstant(getActivity()).dismiss();
						DialogUtil.getInstant(getActivity()).showMsg(
								"\u5f53\u524d\u5fae\u4fe1\u7248\u672c\u4e0d\u652f\u6301\u652f\u4ed8\u529f\u80fd");
					} else {
						// onPayed uses payInfo to know which order to notify and remove.
						payInfo = orderInfo;
						WXShareManager.getInstant(mContext, user.wxkey)
								.setOnWeiXinPayListener(this);
						pay.pay(orderInfo.tensign.appid,
								orderInfo.tensign.partnerid,
								orderInfo.tensign.prepayid,
								orderInfo.tensign.pkg,
								orderInfo.tensign.noncestr,
								orderInfo.tensign.timestamp,
								orderInfo.tensign.sign);
					}
				}else{
					DialogUtil.getInstant(mContext).dismiss();
					DialogUtil.getInstant(mContext).showMsg("\u53c2\u6570\u5f02\u5e38");
				}
			}
		}

		/**
		 * Dismissing the pickup code dialog forces a reload, so a pickup finished in the meantime
		 * shows up.
		 */
		void showErweima(String number, String qrcode) {
			DialogUtil.getInstant(mContext).showErweima(number,
					qrcode, "\u8bf7\u4ea4\u4e0e\u5e97\u5458\u626b\u7801\u540e\u5373\u53ef\u53d6\u8d27\uff5e",
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							reloadOrderList(true, true);
						}
					});

		}

		@Override
		public void onPayed(boolean success) {
			DialogUtil.getInstant(mContext).dismiss();
			if (success) {
				DialogUtil.getInstant(mContext).showMsg("\u652f\u4ed8\u6210\u529f");
				User user = getUser();
				if (null != payInfo) {
					ConnectionUtil.getInstant(mContext).noticepay(user.passport,
							payInfo.orderid, null);
					// 刷新界面
					OrderList orders = getCurrentOrders(mCurrentShowingState);
					orders.order.remove(payInfo);
					notifyDataSetChanged();
				}
			} else {
				DialogUtil.getInstant(mContext).showMsg("\u652f\u4ed8\u5931\u8d25");
			}
		}

		@Override
		public void onResult(int resultStatus) {
			switch (resultStatus) {
			case 0:
				onPayed(true);
				break;
			case 1:
				onPayed(false);
				break;
			case 2:
				DialogUtil.getInstant(mContext).dismiss();
				DialogUtil.getInstant(mContext).showMsg("\u4ed8\u6b3e\u786e\u8ba4\u4e2d,\u8bf7\u7a0d\u540e");
				break;
			}
		}

		void handleAlipayResult(OrderInfo info, String status) {
		}
	}

	/**
	 * LoadMore's scroll callback, which loads the next page of the shown tab.
	 */
	@Override
	public void onLoadMore(ListView view) {
		loadMoreData();
	}

	@Override
	public void notifyPageWebViewResumed() {
		
	}
	/**
	 * The page hosts no web view, so both web accessors return null.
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
