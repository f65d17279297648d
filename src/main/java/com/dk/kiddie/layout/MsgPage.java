/*
 * Shows the user's server messages as a paged list and opens a tapped message's URL in an embedded
 * WebView detail panel. The msgs list is shared: the adapter reads it, while load() appends each
 * page and the long-press delete removes entries after confirmation. Scrolling to the bottom
 * advances page and calls load() again. Back first closes the detail panel. When the intent
 * carries a non-empty TITLE and URL, the detail opens straight away.
 */
package com.dk.kiddie.layout;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dk.bean.BaseBean;
import com.dk.bean.Msg;
import com.dk.bean.MsgChild;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.view.LoadimgView;

import java.util.ArrayList;

public class MsgPage extends AbsTitlePage implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,AdapterView.OnItemLongClickListener {
	private RelativeLayout lay_loading;
	ListView mMsgList;
	private TextView tv_empty;
	private LinearLayout lay_web;
	private TextView tv_web_title;
	private TextView tv_web_time;
	private WebView mWeb;
	private ImageView img_back;
	private int page = 0;
	private final int pageNum = 20; // a constant, so load() from the super constructor asks for 20 too
	private LoadimgView mLoadingView;
	private ArrayList<MsgChild> msgs;
	MsgAdapter mMsgAdapter;

	public MsgPage(Context context) {
		super(R.layout.message, context);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mTitle.mTitleText.setText(R.string.my_message);
		mMsgList = (ListView) findViewById(R.id.message_listview);
		mMsgList.setOnItemLongClickListener(this);
		lay_web = (LinearLayout) findViewById(R.id.user_info_lay_web);
		tv_web_time = (TextView) findViewById(R.id.user_tv_msg_time);
		tv_web_title = (TextView) findViewById(R.id.user_tv_msg_title);
		tv_empty = (TextView) findViewById(R.id.message_empty);
		mWeb = (WebView) findViewById(R.id.user_info_wb_msg);
		img_back = (ImageView) findViewById(R.id.title_left_iv);
		img_back.setOnClickListener(this);
		lay_loading = (RelativeLayout) findViewById(R.id.msg_lay_loading);
		mLoadingView = (LoadimgView) findViewById(R.id.msg_loading);
		// The spinner runs and the list and empty text stay hidden until the first load() answers.
		mLoadingView.start();
		mMsgList.setVisibility(View.GONE);
		tv_empty.setVisibility(View.GONE);
		getActivity().setResult(Activity.RESULT_OK);
		mWeb.getSettings().setJavaScriptEnabled(true);
		// The wait dialog shown by setDisplay is dismissed here once the page finishes loading.
		mWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				DialogUtil.getInstant(mContext).dismiss();
				super.onPageFinished(view, url);
			}
		});
		mWeb.getSettings().setDefaultTextEncodingName("utf-8");
		// The adapter wraps this same list object, so later addAll and remove calls show up
		// through notifyDataSetChanged.
		if (msgs == null) {
			msgs = new ArrayList<MsgChild>();
		}
		mMsgAdapter = new MsgAdapter(mContext, msgs);
		mMsgList.setAdapter(mMsgAdapter);
		mMsgList.setOnScrollListener(this);
		mMsgList.setOnItemClickListener(this);
		mMsgList.setEmptyView(findViewById(android.R.id.empty));
		String title = getActivity().getIntent().getStringExtra("TITLE");
		String url = getActivity().getIntent().getStringExtra("URL");
		if (!title.equals("") && !url.equals("")) {
			setDisplay(title, url,"");
		} else {
			lay_web.setVisibility(View.GONE);
			mMsgList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Item item = (Item) view.getTag();
		MsgChild child = item.child;
		// Messages with reason 2 or 4 have no detail view, so the tap is ignored.
		if(child.reason==4||child.reason==2){//reason为2或4的消息不显示详情
			return;
		}
		setDisplay(child.title, child.url,child.ctime);
		// Marks the message read only locally, which hides its new badge. No server call is made
		// here.
		child.isnew = 0;
		mMsgAdapter.notifyDataSetChanged();
	}

	public void setDisplay(String title, String url,String ctime) {
		lay_web.setVisibility(View.VISIBLE);
		mMsgList.setVisibility(View.GONE);
		tv_web_title.setText(title);
		// An empty or null time falls back to a fixed label.
		tv_web_time.setText(ctime == null || ctime.equals("")?"来自绿叶":ctime);
		DialogUtil.getInstant(mContext).showWait();
		mWeb.loadUrl(url);
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		load();
	}

	@Override
	public void onClick(View v) {
		// The back icon is consumed when onBackPressed closes the detail. Other views, and a back
		// tap on the list itself, go to super.onClick.
		if (v.getId() != R.id.title_left_iv || !onBackPressed()) {
			super.onClick(v);
		}
	}

	/**
	 * Requests page number page with pageNum items and appends the results. The empty text only
	 * shows when the accumulated list is still empty or the request fails.
	 */
	public void load() {
		
		ConnectionUtil instant = ConnectionUtil.getInstant(mContext);
		User user = instant.getUser();
		instant.getMsg(user.passport,page,pageNum ,new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String data) {
				lay_loading.setVisibility(View.GONE);
				mLoadingView.stop();
				Msg msg = new Msg(data);
				if (msg.isResultSuccess()) {
					msgs.addAll(msg.push);
					if(msgs.size()==0){
						tv_empty.setVisibility(View.VISIBLE);
					}else{
						mMsgAdapter.notifyDataSetChanged();
						mMsgList.setVisibility(View.VISIBLE);
					}
				}else {
					tv_empty.setVisibility(View.VISIBLE);
					DialogUtil.getInstant(mContext).showMsg(msg.getShowTip());
				}
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		// 正在显示消息详情时, 返回到消息列表
		if (lay_web.getVisibility() == View.VISIBLE) {
			lay_web.setVisibility(View.GONE);
			mMsgList.setVisibility(View.VISIBLE);
			handled = true;
		}
		return handled;
	}

	/**
	 * View holder for a row. It also keeps the bound MsgChild so click handlers can reach it from
	 * the view tag.
	 */
	public class Item {
		public MsgChild child;
		TextView title;
		TextView date;
		TextView desc;
		ImageView img_new;
	}

	class MsgAdapter extends BaseAdapter {
		private ArrayList<MsgChild> mChilds;
		private Context mContext;

		public MsgAdapter(Context context, ArrayList<MsgChild> childs) {
			mChilds = childs;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mChilds.size();
		}

		@Override
		public Object getItem(int position) {
			return mChilds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the holder in the view tag. The message body is rendered as
		 * HTML, and the new badge shows only when isnew == 1.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.msg_item, null);
				Item item = new Item();
				item.date = (TextView) convertView
						.findViewById(R.id.msg_item_time);
				item.desc = (TextView) convertView
						.findViewById(R.id.msg_item_content);
				item.title = (TextView) convertView
						.findViewById(R.id.msg_item_title);
				item.img_new = (ImageView) convertView
						.findViewById(R.id.msg_item_iv_new);
				convertView.setTag(item);
			}
			Item item = (Item) convertView.getTag();
			MsgChild child = mChilds.get(position);
			item.title.setText(child.title);
			item.date.setText(child.ctime==null ? "" : child.ctime);
			item.desc.setText(Html.fromHtml(child.msg));
			item.child=child;
			if (child.isnew == 1) {
				item.img_new.setVisibility(View.VISIBLE);
			} else {
				item.img_new.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Loads the next page only after scrolling stops with the last item visible and its bottom
	 * inside the list. For example, after page 0 shows 20 rows, reaching row 20 requests page 1.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			// 是否达到底部
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				final View bottomView = view
						.getChildAt(view.getChildCount() - 1);
				final int offset = bottomView.getBottom();
				final int bottom = view.getHeight();

				if (offset <= bottom) {
					// 最后一个view的底部在listview的底部或上面，才进行加载更多
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						page++;
						load();
					}
				}
			}
		}
	}

	@Override
	public void notifyPageWebViewResumed() {

	}

	@Override
	public JsInterface getJSInterface() {
		return null;
	}

	@Override
	public WebView getWeb() {
		return null;
	}

	/**
	 * Asks for confirmation, then deletes by pushid and removes the row only after the server
	 * confirms. Returning true consumes the long press so that no item click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final Item item = (Item) view.getTag();
		DialogUtil.getInstant(mContext).showConfirmDlg("删除提醒", "确认删除该条信息么?", "确定", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				User user = getUser();
				DialogUtil.getInstant(mContext).dismiss();
				DialogUtil.getInstant(mContext).showWait();
				ConnectionUtil.getInstant(mContext).delMsg(user.passport, item.child.pushid, new ConnectionUtil.OnDataLoadEndListener() {
					
					@Override
					public void OnLoadEnd(String data) {
						DialogUtil.getInstant(mContext).dismiss();
						BaseBean bean = new BaseBean(data);
						if(bean.isResultSuccess()){
							msgs.remove(item.child);
							mMsgAdapter.notifyDataSetChanged();
						}else {
							DialogUtil.getInstant(mContext).showMsg(bean.getShowTip());
						}
					}
				});
				
			}
		});
		return true;
	}
}
