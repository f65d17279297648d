/*
 * Turns a ListView's scroll-state changes into load-more requests, one at a time. It registers
 * itself as the list's scroll listener and calls onLoadMore when the last row is fully visible. It
 * then ignores further scrolling until the caller runs endLoad.
 */
package com.dk.util;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class LoadMore implements AbsListView.OnScrollListener{
	Context mContext;
	ListView mListView;
	boolean mLoading;
	boolean mEnableLoadMore;
	LoadMoreListener mListener;

	public LoadMore(Context context, ListView listView) {
		mContext = context;
		mListView = listView;
		mEnableLoadMore = true;
		mLoading = false;
		listView.setOnScrollListener(this);
	}
	
	public void setEnableLoadMore(boolean enable) {
		mEnableLoadMore = enable;
	}
	
	public boolean getEnabledLoadMore() {
		return mEnableLoadMore;
	}
	
	public void endLoad() {
		mLoading = false;
	}
	
	public void setLoadMoreListener(LoadMoreListener listener) {
		mListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (!mEnableLoadMore) return;
		if (mLoading) return;
		if (mListener == null) return;

		// 判断是否已经是最后一个位置。
		int lastItemId = view.getLastVisiblePosition();
		// With 20 items, the last visible position must be 19 and that row's bottom must not pass
		// the list's height; a last row that is only partly shown does not trigger a load.
		if (lastItemId == view.getCount() - 1) {
			View v = view.getChildAt(view.getChildCount() - 1);
			// footview能够看到
			if (v != null && v.getBottom() <= view.getHeight()) {
				mLoading = true;
				mListener.onLoadMore(mListView);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	
	public interface LoadMoreListener {
		void onLoadMore(ListView listView);
	}
}
