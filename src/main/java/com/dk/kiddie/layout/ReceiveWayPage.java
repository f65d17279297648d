/*
 * Store-picker page. Each push shows a wait dialog and requests the store list for the current
 * user's passport; the reply is parsed into mShopList and the adapter redraws. Each row shows a
 * store name, with a checked icon for the store whose sid equals mSelectSid. Tapping a row reports
 * its position and ShopInfo to the page-end listener. The send-home view reports -1 and null
 * instead.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.dk.bean.ShopInfo;
import com.dk.bean.ShopListResult;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;

public class ReceiveWayPage extends AbsTitlePage implements AdapterView.OnItemClickListener{
	ListView mList;
	ReceiveAdapter mAdapter;
	ShopListResult mShopList;
	public String mSelectSid;
	public ReceiveWayPage(Context context) {
		super(R.layout.receive_way, context);
	}
	
	@Override
	public void onPush() {
		super.onPush();
		User user=getUser();
		DialogUtil.getInstant(mContext).showWait();
		// user.passport is read directly, so a logged-in user is required before this page is
		// pushed.
		ConnectionUtil.getInstant(mContext).storelist(user.passport, new ConnectionUtil.OnDataLoadEndListener() {
			@Override
			public void OnLoadEnd(String object) {
				// The list is replaced on every push; the adapter reads mShopList each time it
				// draws, so notifying is enough.
				mShopList=new ShopListResult(object);
				mAdapter.notifyDataSetChanged();
				DialogUtil.getInstant(mContext).dismiss();
			}
		});
	}

	@Override
	protected void initViews() {
		super.initViews();
		mTitle.mTitleText.setText("选择门店");
		mList=(ListView)findViewById(R.id.receive_way_list);
		getLayoutInflater().inflate(R.layout.receive_way_footer, mList,false);
		mList.setOnItemClickListener(this);
		mAdapter=new ReceiveAdapter(mContext);
		mList.setAdapter(mAdapter);
	}
	
	public void setFootText(String str){
		
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.receive_way_send_home:
			if(mPageEndListener!=null)
				mPageEndListener.onPageEnd(mRequest,-1,null);
			
			popTopView(false);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
		if(mPageEndListener!=null){
			// The position indexes the same store list that getCount sizes the rows from.
			ShopInfo info=mShopList.store.get(position);
			mPageEndListener.onPageEnd(mRequest,position,info);
		}
		popTopView(true);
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
	class ReceiveAdapter extends AbsAdapter{
		public ReceiveAdapter(Context context) {
			super(context, R.layout.payway_item);
		}

		@Override
		public int getCount() {
			// The list has zero rows until a reply arrives, and also when the reply has no store
			// list.
			return mShopList!=null&&mShopList.store!=null?mShopList.store.size():0;
		}
		
		@Override
		public void setItemView(int position, View item) {
			ImageView img_icon=(ImageView)item.findViewById(R.id.payway_item_img);
			TextView  tv_name=(TextView)item.findViewById(R.id.payway_item_tv);
			ShopInfo info=mShopList.store.get(position);
			// When mSelectSid is null, every row gets the unchecked icon.
			if(mSelectSid!=null&&mSelectSid.equals(info.sid))
				img_icon.setImageResource(R.drawable.fang_h);
			else
				img_icon.setImageResource(R.drawable.fang_n);
			tv_name.setText(info.name);
		}
			
	}
}
