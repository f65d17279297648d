/*
 * Binds the addr list of a Location to address rows showing region, street address, name, phone
 * and zcode. When mChooseLocation is non-empty, each row shows a choice image, drawn checked only
 * for the entry whose addrid matches it, and that row's image view and entry are kept in the
 * public fields chooseImg and chooseChild for outside code. A click listener, if one is set, goes
 * on each row's edit button with the entry as its tag. Entries whose dlft is 1 are drawn in
 * defaultColor, the rest in the text_color resource.
 */
package com.dk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dk.bean.Location;
import com.dk.bean.LocationChild;
import com.dk.kiddie.R;

public class LocationAdapter extends BaseAdapter {
	private Context mContext;
	private String mChooseLocation;
	/**
	 * mChooseLocation must not be null, since getView calls equals on it; an empty string turns
	 * the choice images off.
	 */
	public LocationAdapter(Context mContext, Location mLocation,String mChooseLocation) {
		this.mContext = mContext;
		this.mLocation = mLocation;
		this.mChooseLocation = mChooseLocation;
		// The resource color is read once here, so every row reuses it without looking it up
		// again.
		this.srcColor = this.mContext.getResources().getColor(R.color.text_color);
	}

	public Location mLocation;

	private View.OnClickListener mListener;
	public ImageView chooseImg;
	public LocationChild chooseChild;
	int srcColor;//src color 
	/**
	 * A fixed ARGB color int, used for entries with dlft equal to 1.
	 */
	int defaultColor = 0xffff8206;//user default color
	@Override
	public int getCount() {
		return mLocation.addr.size();
	}

	@Override
	public Object getItem(int position) {

		return mLocation.addr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.location_item, null);
			Item item = new Item();
			item.tv_location = (TextView) convertView
					.findViewById(R.id.location_item_tv_city);
			item.tv_location_info = (TextView) convertView
					.findViewById(R.id.location_item_tv_city_info);
			item.tv_name = (TextView) convertView
					.findViewById(R.id.location_item_tv_name);
			item.tv_phone = (TextView) convertView
					.findViewById(R.id.location_item_tv_phone);
			item.tv_zcode = (TextView) convertView
					.findViewById(R.id.location_item_tv_zcode);
			item.btn_edit = (Button) convertView
					.findViewById(R.id.user_info_iv_more);
			item.img_choose = (ImageView) convertView
					.findViewById(R.id.user_info_iv_choose);
			convertView.setTag(item);
		}
		LocationChild child = mLocation.addr.get(position);
		Item item = (Item) convertView.getTag();
		item.child = child;
		// The three region parts are joined with tabs, e.g. province "A", city "B", county "C"
		// give "A\tB\tC".
		item.tv_location.setText(child.province + "\t" + child.city + "\t"
				+ child.county);
		item.tv_location_info.setText(child.addr);
		item.tv_name.setText(child.name);
		item.tv_phone.setText(child.phone);
		item.tv_zcode.setText(child.zcode);
		
		if(!mChooseLocation.equals("")){
			//需要显示选择框
			item.img_choose.setVisibility(View.VISIBLE);
			// These two fields change only when the matching row is bound and are not cleared when
			// other rows bind; they hold the last matching row that was drawn.
			if(mChooseLocation.equals(child.addrid)){
				chooseImg = item.img_choose;
				chooseChild = child;
				item.img_choose.setImageResource(R.drawable.fang_h);
			}else{
				item.img_choose.setImageResource(R.drawable.fang_n);
			}
		}else{
			item.img_choose.setVisibility(View.GONE);
		}
		

		if (mListener != null) {
			// The tag carries the bound entry, so the shared listener can tell which address's
			// button was clicked.
			item.btn_edit.setTag(child);
			item.btn_edit.setOnClickListener(mListener);
		}
		
		/*==设置颜色==*/
		if(child.dlft == 1){//user default color
			item.tv_name.setTextColor(defaultColor);
			item.tv_phone.setTextColor(defaultColor);
			item.tv_location_info.setTextColor(defaultColor);
			item.tv_location.setTextColor(defaultColor);
			item.tv_zcode.setTextColor(defaultColor);
		}else{
			item.tv_name.setTextColor(srcColor);
			item.tv_phone.setTextColor(srcColor);
			item.tv_location_info.setTextColor(srcColor);
			item.tv_location.setTextColor(srcColor);
			item.tv_zcode.setTextColor(srcColor);
		}
		
		return convertView;
	}

	public class Item {
		TextView tv_location;
		TextView tv_location_info;
		TextView tv_name;
		TextView tv_phone;
		TextView tv_zcode;
		public LocationChild child;
		public Button btn_edit;
		public ImageView img_choose;
	}
}
