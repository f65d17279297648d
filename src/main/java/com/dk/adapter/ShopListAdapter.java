/*
 * Shows a list of shops as rows with a name, an address and a radio button, and lets the user pick
 * one by tapping a row. Each row's click handler flips the isCheck flag on the ShopInfo objects
 * themselves, remembers the tapped shop in checkedShop and redraws the list, so the radio state
 * comes from the data rather than from the widget. getCheckInfo hands the last tapped shop to the
 * caller.
 */
package com.dk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dk.bean.ShopInfo;
import com.dk.kiddie.R;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends BaseAdapter
{
	/**
	 * Caches the row's child views in the row tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ViewHolder
	{
		public TextView shopName;
		public TextView shopAddr;
		public TextView shopDistance;
		public RadioButton isCheckRadio;
	}

	private List<ShopInfo> mData = new ArrayList<ShopInfo>();
	private Context mContext;
	/**
	 * Last shop tapped; null until the first tap.
	 */
	ShopInfo checkedShop;
	
	public ShopListAdapter(Context context, List<ShopInfo> listShops)
	{
		mContext = context;
		mData = listShops;
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if(view == null)
		{
			view = LayoutInflater.from(mContext).inflate(R.layout.dialog_shop_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.shopName = (TextView) view.findViewById(R.id.get_gift_shop_name);
			holder.shopAddr = (TextView) view.findViewById(R.id.get_gift_shop_addr);
			holder.shopDistance = (TextView) view.findViewById(R.id.get_gift_shop_distance);
			holder.isCheckRadio = (RadioButton) view.findViewById(R.id.get_gift_shop_check);
			view.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		ShopInfo shopInfo = mData.get(position);
		holder.shopName.setText(shopInfo.name);
		holder.shopAddr.setText("地址："+shopInfo.addr);

		if(shopInfo.isCheck)
		{
			holder.isCheckRadio.setChecked(true);
		}
		else
		{
			holder.isCheckRadio.setChecked(false);
		}
		
		// the resource id only serves as a unique key for the shop tag
		view.setTag(R.string.action_settings, shopInfo);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clears the previous pick before toggling. Tapping the shop that is already
				// picked clears it here and the toggle below sets it back to true, so it stays
				// picked.
				if(checkedShop != null)
					checkedShop.isCheck = false;
				ShopInfo shop = (ShopInfo) v.getTag(R.string.action_settings);
				shop.isCheck = shop.isCheck ? false : true;
				checkedShop = shop;
				notifyDataSetChanged();
			}
		});

		return view;
	}
	
	public ShopInfo getCheckInfo()
	{
		return checkedShop;
	}

}
