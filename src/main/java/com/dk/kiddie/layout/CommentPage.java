/*
 * Lets the user write and submit a comment either for one exchange record or for each gift of an
 * order. An order id set through the static setOrderId before the views are built, or passed by
 * setOrderInfo, is fetched and its detail parsed into mOrderInfo. setExchangeInfo instead turns
 * the list into a single exchange row. Each row's submit button checks the text length and posts
 * the comment. On success the user's coin total is updated and the activity result carries
 * submitComment as "1" under the RESULT key.
 */
package com.dk.kiddie.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.dk.bean.BaseBean;
import com.dk.bean.ExchangeResult;
import com.dk.bean.ExchangeResult.ExchangeInfo;
import com.dk.bean.GiftInfo;
import com.dk.bean.OrderInfo;
import com.dk.bean.Single;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.ConnectionUtil.OnDataLoadEndListener;
import com.dk.util.DialogUtil;
import com.dk.util.ImgLoaderUtil;
import com.dk.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentPage extends AbsTitlePage {

	ListView mList;
	CommAdapter mAdapter;

	View mLastFocusEdit;
	OrderInfo mOrderInfo;
	/**
	 * Static, so an id set by setOrderId is shared by every instance until it is replaced;
	 * initViews loads it only when it is non-empty.
	 */
	private static String mOrderId = null;
	ExchangeResult.ExchangeInfo mExchangeInfo;

	public CommentPage(Context context) {
		super(R.layout.order_comment, context);
	}
	
	public static void setOrderId(String id ){
		mOrderId = id;
	}

	@Override
	protected void initViews() {
		super.initViews();

		mList = (ListView) findViewById(R.id.order_comment_listview);
		mAdapter = new CommAdapter(mContext);
		mList.setAdapter(mAdapter);
		// Selecting a row lets the list's children take focus and moves focus to that row's
		// EditText; with nothing selected, the list takes focus before its children.
		mList.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				EditText edit = (EditText) view
						.findViewById(R.id.order_comm_item_ed);
				edit.requestFocus();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mList.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			}
		});
		mTitle.mTitleText.setText("发表评论");
		// Each newly built page starts with no comment submitted.
		submitComment = "0";
		if (mOrderId != null && !mOrderId.equals(""))
			load(mOrderId);
	}

	public void setExchangeInfo(ExchangeInfo exchangeInfo) {
		mExchangeInfo = exchangeInfo;
		updateUi();
	}

	/**
	 * Requests the order detail and, on success, parses the response's detail field into
	 * mOrderInfo and redraws. A success response whose JSON cannot be parsed toasts an error, and
	 * a failed one toasts the server tip. The trailing updateUi runs at once, before any response,
	 * so the list first shows whatever mOrderInfo already holds.
	 */
	private void load(String orderId) {
		User mUser = getUser();
		ConnectionUtil mConnection = ConnectionUtil.getInstant(mContext);
		mConnection.orderdetail(mUser.passport, orderId, new OnDataLoadEndListener() {
			
			@Override
			public void OnLoadEnd(String json) {
				BaseBean baseBean = new BaseBean(json);
				if(baseBean.isResultSuccess()){
					try {
						JSONObject jo = new JSONObject(json);
						String detail = jo.optString("detail");
						mOrderInfo = new OrderInfo(detail);
						updateUi();
					} catch (JSONException e) {
						Util.toastUser(mContext, "数据错误");
						e.printStackTrace();
					}
				}else{
					Util.toastUser(mContext, baseBean.getShowTip());
				}
			}
		});
		updateUi();
	}

	/**
	 * Reloads the order from the server by its id instead of using the gifts on the passed object.
	 */
	public void setOrderInfo(OrderInfo oi) {
		load(oi.orderid);
	}

	private void updateUi() {
		mAdapter.notifyDataSetChanged();
	}

	class CommAdapter extends AbsAdapter {
		private static final String RESULT = "RESULT";

		public CommAdapter(Context c) {
			super(c, R.layout.order_comment_item);
		}

		/**
		 * Exchange mode takes precedence: with mExchangeInfo set there is exactly one row.
		 * Otherwise there is one row per order gift, or none before an order loads.
		 */
		@Override
		public int getCount() {
			if (mExchangeInfo == null) {
				if (mOrderInfo != null && mOrderInfo.gifts != null)
					return mOrderInfo.gifts.size();
				else
					return 0;
			} else {
				return 1;
			}

		}

		/**
		 * Sets RESULT_OK on the host activity, with submitComment ("0" or "1") under the RESULT
		 * extra.
		 */
		public void setResultForJs() {
			Intent data = new Intent();
			data.putExtra(RESULT, submitComment);
			getActivity().setResult(Activity.RESULT_OK, data);
		}

		/**
		 * The submit button's tag holds the row position for pubComment. An exchange row is always
		 * editable, while an order gift that is already commented hides the editor and button and
		 * shows the commented label instead.
		 */
		@Override
		public void setItemView(int position, View v) {
			TextView title = (TextView) v
					.findViewById(R.id.order_comm_item_title);
			ImageView gift = (ImageView) v.findViewById(R.id.order_comm_item_iv);
			TextView commented = (TextView) v
					.findViewById(R.id.order_comm_item_commented);
			EditText edit = (EditText) v.findViewById(R.id.order_comm_item_ed);
			TextView submit = (TextView) v.findViewById(R.id.order_comm_item_bt);
			ImageLoader imageLoader = ImgLoaderUtil.getImageLoader(mContext);
			edit.requestFocus();
			if (mExchangeInfo != null) {
				title.setText(mExchangeInfo.name);
				submit.setTag(position);
				submit.setOnClickListener(pubComment);
				imageLoader.displayImage(mExchangeInfo.pic, gift);
				edit.setOnFocusChangeListener(focusListener);
				edit.setFocusableInTouchMode(true);
				edit.setVisibility(View.VISIBLE);
				submit.setVisibility(View.VISIBLE);
				commented.setVisibility(View.INVISIBLE);
			} else {
				GiftInfo info = mOrderInfo.gifts.get(position);
				title.setText(info.name);
				submit.setTag(position);
				submit.setOnClickListener(pubComment);
				imageLoader.displayImage(info.pic, gift);
				edit.setOnFocusChangeListener(focusListener);
				if (info.hasCommented()) {
					edit.setVisibility(View.GONE);
					submit.setVisibility(View.GONE);
					commented.setVisibility(View.VISIBLE);
				} else {
					edit.setFocusableInTouchMode(true);
					edit.setVisibility(View.VISIBLE);
					submit.setVisibility(View.VISIBLE);
					commented.setVisibility(View.INVISIBLE);
				}
			}

		}

		/**
		 * Reads the comment from the EditText that shares the button's parent, so the row layout
		 * must keep both under one parent. Text of 5 to 500 characters is accepted: 4 or 501
		 * characters toast the length hint, 5 and 500 pass, and empty text gets the same hint.
		 */
		OnClickListener pubComment = new OnClickListener() {

			@Override
			public void onClick(View v) {
				final int position = (Integer) v.getTag();
				View parent = (View) v.getParent();
				EditText edit = (EditText) parent
						.findViewById(R.id.order_comm_item_ed);
				final String content = edit.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					if (content.length() < 5 || content.length() > 500) {
						Util.toastUser(mContext, "请输入5～500字的评论");
						return;
					}
					// The wait dialog stays up until the request's callback dismisses it.
					DialogUtil.getInstant(mContext).showWait();
					final User mUser = getUser();
					if (mExchangeInfo != null) {
						// Exchange comments post against the record's lid. On success the message
						// names the coins gained when above zero; the user's coin count becomes
						// the returned total, and the page marks the submission, pops itself and
						// notifies the page-end listener.
						ConnectionUtil.getInstant(mContext).addGiftsComment(
								mUser.passport, mExchangeInfo.lid, content,
								"1", new OnDataLoadEndListener() {

									@Override
									public void OnLoadEnd(String json) {
										DialogUtil.getInstant(mContext).dismiss();
										Single baseBean = new Single(json);
										if(baseBean.isResultSuccess()){
											String _msg = "评价成功"
													+ (baseBean.coin > 0 ? ",获得"+ baseBean.coin +"金币" : "");
											DialogUtil.getInstant(mContext).showMsg(_msg);
											mUser.coin = baseBean.tcoin;
											submitComment = "1";
											setResultForJs();
											popTopView(true);
											if(mPageEndListener != null)
												mPageEndListener.onPageEnd(mRequest, 0, null);
										}else{
											Util.toastUser(mContext, baseBean.getShowTip());
										} 
									}
								});

					} else {
						// Order comments post against this row's gift and the order id. On success
						// the order is fetched again so the commented gift switches to the
						// commented label; unlike the exchange path, the page stays open.
						String giftId = mOrderInfo.gifts.get(position).giftid;
						String orderId = mOrderInfo.orderid;
						ConnectionUtil.getInstant(mContext).addGoodsComment(
								mUser.passport, orderId, giftId, content, "1",
								new OnDataLoadEndListener() {

									@Override
									public void OnLoadEnd(String json) {
										DialogUtil.getInstant(mContext).dismiss();
										Single baseBean = new Single(json);
										if(baseBean.isResultSuccess()){
											String _msg = "评价成功"
													+ (baseBean.coin > 0 ? ",获得"+ baseBean.coin +"金币" : "");
											DialogUtil.getInstant(mContext).showMsg(_msg);
											setOrderInfo(mOrderInfo);
											mUser.coin = baseBean.tcoin;
											submitComment = "1";
											setResultForJs();
											if(mPageEndListener != null)
												mPageEndListener.onPageEnd(mRequest, 0, null);
										}else{
											Util.toastUser(mContext, baseBean.getShowTip());
										}
									}
								});
					}
				} else {
					Util.toastUser(mContext, "请输入5～500字的评论");
				}
			}
		};
	}

	/**
	 * Records the last EditText that gained focus; losing focus leaves the record unchanged.
	 */
	OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
				mLastFocusEdit = v;
		}
	};
	/**
	 * Value sent by setResultForJs: "0" until a comment is accepted, then "1".
	 */
	private String submitComment = "0";

	@Override
	public void notifyPageWebViewResumed() {
		
	}

	@Override
	public WebView getWeb() {
		return null;
	}

	/**
	 * Returns null because this page has no web view or script interface.
	 */
	@Override
	public JsInterface getJSInterface() {
		return null;
	}
}
