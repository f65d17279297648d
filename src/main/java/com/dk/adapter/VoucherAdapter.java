/*
 * Binds a list of vouchers to rows that show the name, the validity dates and as many tip lines as
 * the row layout holds. Vouchers whose status is "1" are drawn grey, disabled and marked with an
 * extra label. The rest get the listener set through setOnClickListener, with the voucher stored
 * in the clickable layout's tag so the listener can read it back.
 */
package com.dk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dk.bean.VoucherChild;
import com.dk.kiddie.R;

import java.util.ArrayList;

public class VoucherAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<VoucherChild> mVouchers;
	private View.OnClickListener mListener;
	
	public VoucherAdapter(Context context,ArrayList<VoucherChild> data)
	{
		mContext = context;
		mVouchers = data;
	}

	@Override
	public int getCount()
	{
		return mVouchers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mVouchers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.voucher_item, null);
			Item it = new Item();
			it.lay_more = (LinearLayout) convertView.findViewById(R.id.voucher_item_lay_warm);
			it.tv_price = (TextView) convertView.findViewById(R.id.voucher_item_tv_price);
			it.tv_time = (TextView) convertView.findViewById(R.id.voucher_item_tv_time);
			it.tv_was = (TextView) convertView.findViewById(R.id.voucher_item_tv_was);
			it.lay_bg = (LinearLayout) convertView.findViewById(R.id.voucher_item_bg_lay);
			convertView.setTag(it);
		}
		
		Item it = (Item) convertView.getTag();
		VoucherChild vc = mVouchers.get(position);
		it.tv_price.setText(vc.name);
		it.tv_time.setText("有效期: "+vc.sdate+"至"+vc.edate);
		
		// Shows one child view per tip and hides the surplus: with 3 children and 2 tips the third
		// is hidden, and any tips beyond the child count are not shown.
		int len = vc.tips.size();
		int count = it.lay_more.getChildCount();
		for(int i=0;i<count;i++)
		{
			View v = it.lay_more.getChildAt(i);
			if(i>=len)
			{
				v.setVisibility(View.GONE);
			}else {
				v.setVisibility(View.VISIBLE);
				String content = vc.tips.get(i);
				((TextView)v).setText(content);
			}
		}
		
		if(vc.status.equals("1"))
		{
			// Clears the listener as well as disabling the view, since a recycled row may still
			// carry the listener set for an active voucher.
			it.lay_bg.setOnClickListener(null);
			it.lay_bg.setEnabled(false);
			it.tv_price.setTextColor(0xffd0d0d0);
			it.tv_was.setVisibility(View.VISIBLE);
		}else {
			
			it.lay_bg.setEnabled(true);
			it.lay_bg.setOnClickListener(mListener);
			it.lay_bg.setTag(vc);
			it.tv_price.setTextColor(0xffdf7373);
			it.tv_was.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Takes effect only as rows are next bound in getView, so rows already on screen keep their
	 * old listener until they are redrawn.
	 */
	public void setOnClickListener(View.OnClickListener l)
	{
		mListener = l;
	}
	
	public class Item
	{
		LinearLayout lay_more;
		TextView tv_price;
		TextView tv_time;
		TextView tv_was;
		LinearLayout lay_bg;
	}

}
