/*
 * Form page that creates or edits one address: name, phone, a province/city/county region, a
 * detailed address and a default flag. setLocationChild fills or clears the form. The region
 * picker dialog reports back through onChoose, which sets the region fields that check validates.
 * Save runs check, copies the inputs into the LocationChild and sends it with addLocation. Delete
 * asks for confirmation, then calls delLocation. On success, the listener is told and the page
 * backs out. The page has no web view, so its web-related methods return null or do nothing.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dk.bean.BaseBean;
import com.dk.bean.LocationChild;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.torsavio.util.MUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationAddPage extends AbsTitlePage implements DialogUtil.OnCityChooseListener{
	

	public LocationAddPage(Context context) {
		super(R.layout.user_info_create_location, context);
	}
	
	/**
	 * Receives the saved or deleted address; may be null, and each use checks for that.
	 */
	private OnAddLocationSuccListener mListener;
	private EditText et_name;
	private EditText et_phone;
	private EditText et_location;
	private Button btn_city;
	private Button btn_save;
	private Button btn_del;
	private TextView tv_title;
	private TextView tv_right;
	private CheckBox cb_default;
	/**
	 * City list for the restricted picker; null selects the general city dialog.
	 */
	ArrayList<String> citys=null;
	
	@Override
	protected void setupViews() {
		super.setupViews();
		tv_title.setText(R.string.location_add);
		tv_right.setOnClickListener(this);
		btn_city.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_del.setOnClickListener(this);
		tv_right.setText(R.string.user_info_update_lname_save);
	}
	
	/**
	 * 初始化控件
	 * */
	@Override
	protected void initViews() {
		super.initViews();
		tv_title=(TextView) findViewById(R.id.title_text_tv);
		tv_right=(TextView)findViewById(R.id.title_right_tv);
		et_name=(EditText)findViewById(R.id.user_info_create_location_et_name);
		et_phone=(EditText)findViewById(R.id.user_info_create_location_et_phone);
		btn_city=(Button)findViewById(R.id.user_info_create_location_et_city);
		et_location=(EditText)findViewById(R.id.user_info_create_location_et_location);
		cb_default=(CheckBox)findViewById(R.id.user_info_create_location_cb_default);
		btn_save=(Button)findViewById(R.id.user_info_create_location_btn_add);
		btn_del=(Button) findViewById(R.id.user_info_create_location_btn_del);
	}
	
	/**
	 * Address being edited, or null when adding; the save branch creates one if needed and updates
	 * it in place.
	 */
	LocationChild child;
	
	/**
	 * A null citys leaves the picker on the general city dialog. A null child clears the form and
	 * hides delete. Position 0 pre-checks "default" for the first address; others leave it unchecked.
	 */
	public void setLocationChild(LocationChild child,int position,ArrayList<String> citys){
		// Reset first so a list from an earlier call is not kept when this call passes null.
		this.citys=null;
		this.child=child;
		if(citys!=null){
			this.citys=citys;
		}
		if(child==null){
			et_name.setText("");
			et_phone.setText("");
			et_location.setText("");
			btn_city.setText("");
			// Clearing the region makes check refuse to save until a region is chosen again.
			mPro="";
			mCity="";
			mCounty="";
			tv_title.setText(R.string.location_add);
			btn_save.setText(R.string.user_info_update_lname_save);
			btn_del.setVisibility(View.GONE);
			cb_default.setChecked(position==0);
		}else{
			et_name.setText(child.name==null?"":child.name);
			et_phone.setText(child.phone==null?"":child.phone);
			et_location.setText(child.addr==null?"":child.addr);
			mPro=child.province;
			mCity=child.city;
			mCounty=child.county;
			tv_title.setText(R.string.location_edit_two);
			btn_save.setText(R.string.user_info_update_lname_eidt);
			btn_del.setVisibility(View.VISIBLE);
			// Region label joins the three parts with tabs, e.g. province, city and county become
			// "P\tC\tX".
			btn_city.setText(mPro+"\t"+mCity+"\t"+mCounty);
			// Only dlft == 1 counts as default; any other value leaves the box unchecked.
			cb_default.setChecked(child.dlft==1?true:false);
		}
	}
	
	private String name="";
	private String phone="";
	private String location="";
	private String zcode="";
	private String mPro="";
	private String mCity="";
	private String mCounty="";
	
	/**
	 * 检验是否填写正确
	 */
	private boolean check(){
		boolean b=false;
		name = et_name.getText().toString().trim();
		if(name.equals("")){
			DialogUtil.getInstant(mContext).showMsg("请输入姓名");
		}else{
			phone=et_phone.getText().toString().trim();
			if(phone.equals("")){
				DialogUtil.getInstant(mContext).showMsg("请输入手机号");
			}else if(phone.startsWith("1") && !MUtil.isMobileNO(phone)){
				DialogUtil.getInstant(mContext).showMsg("手机号输入有误，请检查");
			}else if(mPro.equals("") || mCity.equals("") || mCounty.equals("")){
				DialogUtil.getInstant(mContext).showMsg("请选择您所在的城市");
			}else{
				location=et_location.getText().toString().trim();
				if(location.equals("")){

					DialogUtil.getInstant(mContext).showMsg("请输入您的详细地址");
				}else{
					b=true;
				}
			}
		}
		return b;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.user_info_create_location_btn_add:
			if(check()){
				ConnectionUtil cu = ConnectionUtil.getInstant(mContext);
				User user=cu.getUser();
				if(child==null){
					// A new address is created only when adding; when editing, the caller's object
					// is changed directly.
					child=new LocationChild("");
				}
				child.name=name;
				child.city=mCity;
				child.county=mCounty;
				child.province=mPro;
				child.phone=phone;
				child.addr=location;
				child.zcode=zcode;
				// The checkbox maps to dlft as 1 for checked and 0 for unchecked.
				child.dlft=cb_default.isChecked()?1:0;
				DialogUtil.getInstant(mContext).showWait();
				cu.addLocation(user.passport, child, new ConnectionUtil.OnDataLoadEndListener() {
					@Override
					public void OnLoadEnd(String s) {
						DialogUtil.getInstant(mContext).dismiss();
						try {
							JSONObject obj = new JSONObject(s);
							String ret=obj.getString("ret");
							// Success requires ret to equal "succ". The server's addrid is stored
							// before the listener sees the address, then the page backs out and
							// the form and region are cleared.
							if(ret.equals("succ")){
								DialogUtil.getInstant(mContext).showMsg("操作成功");
								child.addrid=obj.getString("addrid");
								if(mListener!=null){
									mListener.OnSucc(child);
								}
								getActivity().onBackPressed();
								et_location.setText("");
								et_name.setText("");
								et_phone.setText("");
								btn_city.setText("");
								cb_default.setChecked(false);
								mPro="";
								mCity="";
								mCounty="";
							}else{
								String tip=obj.getString("tip");
								DialogUtil.getInstant(mContext).showMsg(tip);
							}
						} catch (Exception e) {
							// Reached when the reply is not JSON or lacks a read key, such as ret,
							// addrid or tip; the message then comes from BaseBean.
							DialogUtil.getInstant(mContext).showMsg(new BaseBean(s).getShowTip());
						}
					}
				});
			}
			break;
		case R.id.user_info_create_location_et_city:
			// A supplied city list uses the restricted picker; otherwise the general city dialog
			// opens.
			if(citys!=null){
				DialogUtil.getInstant(mContext).showFruitCity(LocationAddPage.this, citys);
			}else{
				DialogUtil.getInstant(mContext).showCity(LocationAddPage.this, null);
			}
			break;
		case R.id.user_info_create_location_btn_del:
			
			DialogUtil.getInstant(mContext).showDel("确定删除此地址?", "删除", new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					ConnectionUtil cu = ConnectionUtil.getInstant(mContext);
					User me = cu.getUser();
					DialogUtil.getInstant(mContext).showWait();
					// The delete button is visible only when an address was supplied, so child and
					// its addrid come from that address.
					cu.delLocation(me.passport, child.addrid, new ConnectionUtil.OnDataLoadEndListener() {
						@Override
						public void OnLoadEnd(String result) {
							DialogUtil.getInstant(mContext).dismiss();
							BaseBean  bean = new BaseBean(result);
							if(bean.isResultSuccess()){
								DialogUtil.getInstant(mContext).showMsg("删除成功");
								if(mListener!=null){
									mListener.onDel(child);
								}
								getActivity().onBackPressed();		
							}else{
								DialogUtil.getInstant(mContext).showMsg(bean.getShowTip());
							}	
						}
					});
				}
			});
		
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onChoose(String province, String city, String county) {
		btn_city.setText(province+"\t"+city+"\t"+county);
		mPro=province;
		mCity=city;
		mCounty=county;
	}

	public void setOnAddLocationSuccListener(OnAddLocationSuccListener l) {
		this.mListener = l;
	}

	/**
	 * OnSucc follows a successful save with addrid set; onDel follows a successful delete.
	 */
	public interface OnAddLocationSuccListener {

		public void OnSucc(LocationChild child);
		public void onDel(LocationChild child);
	}

	/**
	 * 传递给JS功能，当页面被冻结或唤醒时，发出消息通知。
	 */
	@Override
	public void notifyPageWebViewResumed() {
		//do nothing....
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
