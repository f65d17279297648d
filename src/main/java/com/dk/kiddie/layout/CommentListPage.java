/*
 * Lists the comments on one target and shows their count in the title. reloadList shows a wait
 * dialog and requests comments from offset 0 with a limit of 100. When the response arrives it
 * pushes this page onto the given container and hands the JSON to refreshUi. refreshUi keeps the
 * parsed result in mCommResult, which the inner adapter reads for its row count and for each row's
 * text.
 */
package com.dk.kiddie.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.peldenix.pages.PageContainer;
import com.dk.bean.Comment;
import com.dk.bean.CommentResult;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.ConnectionUtil.OnDataLoadEndListener;
import com.dk.util.DialogUtil;
import com.dk.util.Util;

public class CommentListPage extends AbsTitlePage {

	ListView mList;
	CommListAdapter mAdapter;
	CommentResult mCommResult;

	public CommentListPage(Context context) {
		super(R.layout.comment_list, context);
	}

	/**
	 * Title text built from the adapter's row count, or 0 before the adapter exists.
	 */
	String getTitle() {
		return "评论（"+ (mAdapter == null ? 0 : mAdapter.getCount()) +"）";
	}

	@Override
	@SuppressLint("NewApi")
	protected void initViews() {
		super.initViews();

		mList = (ListView) findViewById(R.id.comment_listview);
		mAdapter = new CommListAdapter(mContext);
		mList.setAdapter(mAdapter);
		// On API 11 and later the list draws on a software layer.
		if (Build.VERSION.SDK_INT >= 11) {
			mList.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

	}

	public void reloadList(String targetId, String targetType,
			final PageContainer container) {
		User mUser = getUser();
		DialogUtil.getInstant(mContext).showWait();
		ConnectionUtil.getInstant(mContext).getcomment(mUser.passport, targetId, targetType,
				0, 100, new OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String json) {
						DialogUtil.getInstant(mContext).dismiss();
						// With a null container the push is skipped and only this page's content
						// is refreshed.
						if (container != null)
							container.pushView(CommentListPage.this, true);
						refreshUi(json);
					}
				});

	}

	/**
	 * A null json keeps the previous result but still redraws the rows and the title. A failed
	 * result toasts the tip and returns before either is redrawn, so the old rows stay.
	 */
	public void refreshUi(String json) {
		if (json != null) {
			CommentResult result = new CommentResult(json);
			if (result.isResultSuccess()) {
				mCommResult = result;
			}else{
				Util.toastUser(mContext, result.getShowTip());
				return;
			}
		}
		mAdapter.notifyDataSetChanged();
		mTitle.mTitleText.setText(getTitle());
	}

	class CommListAdapter extends AbsAdapter {

		public CommListAdapter(Context c) {
			super(c, R.layout.comment_list_item);
		}

		/**
		 * Returns 0 until a successful result with a comment list arrives, so setItemView never
		 * reads mCommResult while it is null.
		 */
		@Override
		public int getCount() {
			if (mCommResult != null && mCommResult.comment != null)
				return mCommResult.comment.size();
			else
				return 0;
		}

		@Override
		public void setItemView(int position, View v) {
			TextView userName = (TextView) v
					.findViewById(R.id.comm_list_item_name);
			TextView time = (TextView) v.findViewById(R.id.comm_list_item_time);
			TextView content = (TextView) v
					.findViewById(R.id.comm_list_item_content);
			Comment info = mCommResult.comment.get(position);
			userName.setText(info.getReadableNick());
			time.setText(info.getReadableCtime());
			content.setText(info.getReadableTitle());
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
