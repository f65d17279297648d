/*
 * Shows the user's saved delivery addresses, loaded from the server, and opens LocationAddPage to
 * add or edit one. When the intent carries a chosen id (CID) and a callback name (CFUN), the page
 * also works as a picker. In that mode a tap or a newly added address becomes the choice, and
 * onBackPressed hands it to the activity result as a quoted parameter string. The location bean,
 * the adapter and deLocationChild are shared state. setupViews fills them, and later OnSucc and
 * onDel keep the list order and the default entry in step.
 */
package com.dk.kiddie.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.adapter.LocationAdapter;
import com.dk.bean.BaseBean;
import com.dk.bean.Location;
import com.dk.bean.LocationChild;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;

import java.util.ArrayList;

public class LocationPage extends AbsTitlePage implements LocationAddPage.OnAddLocationSuccListener,
		AdapterView.OnItemClickListener {
	private ImageView img_left;
	private TextView tv_right;
	private ListView lv_content;
	private LinearLayout lay_add_location;
	private TextView tv_title;
	Location location;
	LocationChild deLocationChild;
	LocationAdapter adapter;
	private LocationAddPage addView;
	private OnChooseLocationListener mListener;
	private static final int MSG_BACK_DELAY = 1;
	private static final long BACK_DELAY = 100;
	private String mChooseLocationId="";//如果有值的话 则是选择地址的情况
	private String mChooseFun="";//如果有值的话 则是选择地址的情况

	/**
	 * Handles MSG_BACK_DELAY by checking every BACK_DELAY (100 ms) until this page is the
	 * container's top page, then pressing back. This lets a just-added address close the picker
	 * only after the add page above it is gone.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_BACK_DELAY:
				if (getContainer().getTopPage() instanceof LocationPage) {
					getActivity().onBackPressed();
				} else {
					sendEmptyMessageDelayed(MSG_BACK_DELAY, BACK_DELAY);
				}
				break;

			default:
				break;
			}
		}

	};

	

	/**
	 * Used when opened from an intent. mChooseLocationId stays "" unless CID is non-empty, so ""
	 * always means "not picking". mChooseFun becomes null when CFUN is absent, and that switches
	 * off the result handling in onBackPressed.
	 */
	public LocationPage(Context context) {
		super(R.layout.user_info_location, context);
		String locationId = getActivity().getIntent().getStringExtra("CID");
		mChooseFun = getActivity().getIntent().getStringExtra("CFUN");
		if(locationId!=null&&!locationId.equals("")){
			mChooseLocationId = locationId;
		}
	}

	public LocationPage(Context context, String locationId) {
		super(R.layout.user_info_location, context);
		mChooseLocationId=locationId;
	}

	/**
	 * Mode for the per-row more button. In STATE_DEL it deletes the row's address on the server,
	 * otherwise it opens the editor.
	 */
	public final int STATE_DEL = 0;
	public final int STATE_NOR = 1;
	public int mState = STATE_NOR;

	@Override
	protected void initViews() {
		super.initViews();
		lay_add_location = (LinearLayout) findViewById(R.id.user_info_lay_add_location);
		lv_content = (ListView) findViewById(R.id.user_info_location_lv_content);
		tv_title = (TextView) findViewById(R.id.title_text_tv);
		tv_right = (TextView) findViewById(R.id.title_right_tv);
		img_left = (ImageView) findViewById(R.id.title_left_iv);
		img_left.setOnClickListener(this);
	}

	/**
	 * Tells the listener about the current choice, which may be null. When a callback name exists,
	 * it also sets the activity result. For a chosen address the params hold four single-quoted,
	 * jsEscape'd values: addrid, name, phone, and province+city+county+addr joined with no
	 * separator. With no choice the params are ('0','0','0','0').
	 */
	@Override
	public boolean onBackPressed() {
		if (mListener != null && adapter!=null) {
			mListener.onChoose(adapter.chooseChild);
		}
		LocationChild chooseChild = null;
		if(adapter!=null){
			chooseChild = adapter.chooseChild;
		}
		if (chooseChild!=null&&mChooseFun!=null) {
			String location = chooseChild.province+chooseChild.city+chooseChild.county+chooseChild.addr;
			String param = "('"+OrderNewPage.jsEscape(chooseChild.addrid)+"','"+OrderNewPage.jsEscape(chooseChild.name)+"','"+OrderNewPage.jsEscape(chooseChild.phone)+"','"+OrderNewPage.jsEscape(location)+"')";
			Intent data = new Intent();
			data.putExtra("COMENT_B_FUN", mChooseFun);
			data.putExtra("COMENT_B_PARAMS", param);
			getActivity().setResult(Activity.RESULT_OK, data);
		}
		else if(chooseChild==null&&mChooseFun!=null){
			
			Intent data = new Intent();
			data.putExtra("COMENT_B_FUN", mChooseFun);
			data.putExtra("COMENT_B_PARAMS", "('"+0+"','"+0+"','"+0+"','"+0+"')");
			getActivity().setResult(Activity.RESULT_OK, data);
		}
		return super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_iv:
			getActivity().onBackPressed();
			break;
		case R.id.user_info_lay_add_location:
			changePage(null);
			break;
		// Both added and existing rows route their more button here, and the row's LocationChild
		// travels in the view tag.
		case R.id.user_info_iv_more://添加的和编辑的都会走这个方法
			if (mState == STATE_DEL) {
				final LocationChild child = (LocationChild) v.getTag();
				ConnectionUtil instant = ConnectionUtil.getInstant(mContext);
				final User user = instant.getUser();
				DialogUtil.getInstant(mContext).showWait();
				instant.delLocation(user.passport, child.addrid,
						new ConnectionUtil.OnDataLoadEndListener() {

							@Override
							public void OnLoadEnd(String data) {
								DialogUtil.getInstant(mContext).dismiss();
								BaseBean bean = new BaseBean(data);
								if (bean.isResultSuccess()) {
									DialogUtil.getInstant(mContext)
											.showMsg("删除成功");
									// Removes the row locally only after the server reports
									// success, so a failed delete leaves the list unchanged.
									location.addr.remove(child);
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									DialogUtil.getInstant(mContext)
											.showMsg(bean.getShowTip());
								}
							}
						});
			} else {//就是在点编辑地址
				changePage((LocationChild) v.getTag());
			}
			break;
		}
	}

	/**
	 * Relabels only the rows currently attached to the ListView. Rows created later take their
	 * text from the adapter.
	 */
	public void changeState(int state) {
		mState = state;
		for (int i = 0; i < lv_content.getChildCount(); i++) {
			LocationAdapter.Item item = (LocationAdapter.Item) lv_content.getChildAt(i).getTag();
			item.btn_edit.setText(mState == STATE_DEL ? R.string.delete
					: R.string.location_edit);
		}
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		tv_title.setText(R.string.location);
		lay_add_location.setOnClickListener(this);
		tv_right.setOnClickListener(this);
		lv_content.setOnItemClickListener(this);
		User user = ConnectionUtil.getInstant(mContext).getUser();
		if (user != null) {
			// CPAR is forwarded to the address request, defaulting to "0" when the intent has
			// none.
			String cpar = getActivity().getIntent().getStringExtra("CPAR");
			if(cpar == null){
				cpar = "0";
			}
			
			ConnectionUtil.getInstant(mContext).getLocation(user.passport,cpar,
					new ConnectionUtil.OnDataLoadEndListener() {
						@Override
						public void OnLoadEnd(String data) {
							location = new Location(data);
							if (location.isResultSuccess()) {
								if (location.addr != null
										&& location.addr.size() > 0) {
									// The server list is expected to put the default address
									// first. deLocationChild only keeps it when its dlft is
									// non-zero, otherwise there is no default.
									deLocationChild = location.addr.get(0);
									if (deLocationChild.dlft == 0) {
										deLocationChild = null;
									}
									// The adapter is only created for a non-empty list. OnSucc
									// builds it later if the first address is added afterwards.
									adapter = new LocationAdapter(mContext,
											location,mChooseLocationId);
									adapter.setOnClickListener(LocationPage.this);
									lv_content.setAdapter(adapter);
								}
							} else {
								DialogUtil.getInstant(mContext).showMsg(
										location.getShowTip());
							}
						}
					});
		}
	}

	/**
	 * Called by the add/edit page after a save. It keeps two rules: the default address (dlft==1)
	 * sits at index 0, and deLocationChild points to it. Whether the entry counts as an edit
	 * depends on contains() against the current list.
	 */
	@Override
	public void OnSucc(LocationChild addLocationChild) {
		if (location == null) {
			location = new Location("");
		}
		if (location.addr == null) {
			location.addr = new ArrayList<LocationChild>();
		}
		if (location.addr.contains(addLocationChild)) {//这里是修改地址后的处理 即是基本上就重新进行刷新
			if(addLocationChild.dlft==1){//判断如果是默认地址
				location.addr.remove(addLocationChild);
				location.addr.add(0, addLocationChild);
				if(deLocationChild!=null)
				deLocationChild.dlft=0;
				deLocationChild = addLocationChild;
			}
			adapter.notifyDataSetChanged();
		}else {//这里是增加地址后的处理
			// For example, with [D, A] where D is the default, a new default N gives [N, D, A]
			// with D.dlft cleared. A new non-default N gives [D, N, A] instead.
			if (addLocationChild.dlft==1&&deLocationChild!=null) {//1.当修改或添加是默认地址,且存在默认地址,  --》这样情况默认地址肯定不为空..
				//需要把地址添加到数组第一个 并且把原先默认地址去掉dlft设置为0 并且把默认地址替换成要修改地址的..
				location.addr.add(0, addLocationChild);
				deLocationChild.dlft=0;
				deLocationChild = addLocationChild;
			} else if(deLocationChild!=null){//不是默认地址,但有默认地址,直接将地址添加到数组第二个
				if(location.addr.size()>1){//当地址数组个数 大于1时直接添加到第2位
					location.addr.add(1, addLocationChild);
				}else {
					location.addr.add(addLocationChild);
				}
			}
			else if(deLocationChild==null){//数组没有默认地址,把这个地址添加到0位置.且如果是默认,就纪录下这个地址..
				location.addr.add(0, addLocationChild);
				if (addLocationChild.dlft==1) {
					deLocationChild = addLocationChild;
				}												
			}	
			// In picker mode, the newly created address replaces the chosen id so that the rebuilt
			// adapter marks it as selected.
			if(!mChooseLocationId.equals("")&&addLocationChild!=null&&!TextUtils.isEmpty(addLocationChild.addrid)){
				mChooseLocationId = addLocationChild.addrid;
			}
			// In picker mode the adapter is rebuilt with the new id, the new address is recorded
			// as the choice, and the delayed back closes the picker once the add page is popped.
			if(adapter!=null&&!mChooseLocationId.equals("")){//把之前的选中适配器置换成刚刚新建的地址适配器
				adapter = new LocationAdapter(mContext,
						location,mChooseLocationId);
				adapter.setOnClickListener(LocationPage.this);
				lv_content.setAdapter(adapter);
				//添加后 选中添加的地址 所以关闭本页面
				if(!mChooseLocationId.equals("")){
					adapter.chooseChild = addLocationChild;
					mHandler.sendEmptyMessage(MSG_BACK_DELAY);
				}
			}
			
			else if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				// First address ever added: no adapter existed yet because the loaded list was
				// empty.
				adapter = new LocationAdapter(mContext, location,mChooseLocationId);
				adapter.setOnClickListener(LocationPage.this);
				lv_content.setAdapter(adapter);
				if(!mChooseLocationId.equals("")){
					adapter.chooseChild = addLocationChild;
					mHandler.sendEmptyMessage(MSG_BACK_DELAY);
				}
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocationAdapter.Item item = (LocationAdapter.Item) view.getTag();
		if(!mChooseLocationId.equals("")){//有指定选中才会进行处理..否则是跳转到编辑地址页面
			if(adapter.chooseImg!=null){
				adapter.chooseImg.setImageResource(R.drawable.fang_n);
			}
			adapter.chooseImg = item.img_choose;
			adapter.chooseChild = item.child;
			item.img_choose.setImageResource(R.drawable.fang_h);
			getActivity().onBackPressed();
		}else{
			changePage(item.child);
		}
	}

	/**
	 * Reuses a single LocationAddPage for every edit. A null child means a new address. The page
	 * also receives the current address count and the coverfruit list, or null when that list is
	 * empty.
	 */
	public void changePage(LocationChild child) {
		if(addView==null){
			addView = new LocationAddPage(mContext);
			addView.setOnAddLocationSuccListener(LocationPage.this);
		}
		int addrSum = 0;
		if(location!=null&&location.addr!=null&&location.addr.size()>0){
			addrSum = location.addr.size();
		}
		ArrayList coverFruits = null;
		if(location!=null&&location.coverfruit!=null&&location.coverfruit.size()>0){
			coverFruits = location.coverfruit;
		}
		addView.setLocationChild(child,addrSum,coverFruits);
		pushView(addView, true);
	}

	public interface OnChooseLocationListener {
		
		public void onChoose(LocationChild child);
	}

	public void setOnChooseLocationListener(OnChooseLocationListener onChoose) {
		mListener = onChoose;
	}

	/**
	 * Drops the deleted address from the list. If it was the one being chosen, the selection is
	 * cleared so that onBackPressed reports no address.
	 */
	@Override
	public void onDel(LocationChild child) {
		location.addr.remove(child);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if(adapter!=null&&mChooseLocationId.equals(child.addrid)){
			adapter.chooseChild=null;
		}
	}

	@Override
	public void notifyPageWebViewResumed() {
	}

	/**
	 * The page has no WebView or JS bridge, so both getters return null.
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
