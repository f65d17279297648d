/*
 * Binds phone top-up orders to rows that show the amount over a carrier badge, an HTML-styled
 * summary of number, price, payment type and order time, and a result tip. Pay and cancel buttons
 * appear only when the order's showpay or showcancel flag is "1". Both buttons share the one
 * listener from setOnClickListener and carry the order in their tag, so the listener reads the
 * order from the clicked view's tag.
 */
package com.dk.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dk.bean.VoucherOrderChild;
import com.dk.kiddie.R;

import java.util.ArrayList;

public class VoucherOrderAdatper extends BaseAdapter
{
	private Context mContext;
	private ArrayList<VoucherOrderChild> mChilds;
	private View.OnClickListener mListener;
	
	public VoucherOrderAdatper(Context context,ArrayList<VoucherOrderChild> data)
	{
		mContext = context;
		mChilds = data;
	}
	
	/**
	 * Returns the same list the adapter reads from, not a copy, so changes made to it show once
	 * notifyDataSetChanged is called.
	 */
	public ArrayList<VoucherOrderChild> getData()
	{
		return mChilds;
	}

	@Override
	public int getCount()
	{
		return mChilds.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mChilds.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Item it;
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.vocher_list_item, null);
			it = new Item();
			it.btn_submit = (Button) convertView.findViewById(R.id.vocher_list_item_btn_submit);
			it.img_icon = (TextView) convertView.findViewById(R.id.vocher_list_item_icon);
			it.tv_content = (TextView) convertView.findViewById(R.id.vocher_list_item_tv_content);
			it.tv_result = (TextView) convertView.findViewById(R.id.vocher_list_item_tv_result);
			it.btn_cancel = (Button) convertView.findViewById(R.id.vocher_list_item_btn_cancel);
			convertView.setTag(it);
		}
		
		VoucherOrderChild c = mChilds.get(position);
		it = (Item) convertView.getTag();
		it.img_icon.setText(c.money);
		// A ptype of "3" is labelled WeChat Pay, and any other value is labelled Alipay.
		String content = "<font color='#b0b0b0'>充值号码:</font><font color='#797979'>"+c.phone+"</font><br/><font color='#b0b0b0'>订单金额:</font><font color='#C51F1F'>"+c.pay+"</font><br/><font color='#b0b0b0'>支付类型:</font><font color='#797979'>"+(c.ptype.equals("3")?"微信支付":"支付宝支付")+"</font><br/><font color='#b0b0b0'>下单时间:</font><font color='#797979'>"+c.ctime+"</font>";
		it.tv_content.setText(Html.fromHtml(content));
		it.tv_result.setText(c.tip);
		// Tags are reset on both buttons at every bind, even when a button is hidden, so a reused
		// row carries the current order.
		it.btn_submit.setTag(c);
		it.btn_cancel.setTag(c);
		
		if(c.showpay.equals("1"))
		{
			it.btn_submit.setOnClickListener(mListener);
			it.btn_submit.setVisibility(View.VISIBLE);
		}else {
			it.btn_submit.setVisibility(View.GONE);
		}
		
		if(c.showcancel.equals("1"))
		{
			it.btn_cancel.setOnClickListener(mListener);
			it.btn_cancel.setVisibility(View.VISIBLE);
		}else {
			it.btn_cancel.setVisibility(View.GONE);
		}
		
		// Carrier code "1", "2" or "3" picks the badge drawable and text colour. Any other value
		// leaves both as the reused row last had them.
		if(c.yys.equals("1"))
		{
			it.img_icon.setBackgroundResource(R.drawable.yidong);
			it.img_icon.setTextColor(0xff0064b0); 
		}else if(c.yys.equals("2"))
		{
			it.img_icon.setTextColor(0xffe40407); 
			it.img_icon.setBackgroundResource(R.drawable.liantong);
		}
		else if(c.yys.equals("3"))
		{
			it.img_icon.setBackgroundResource(R.drawable.dianxin);
			it.img_icon.setTextColor(0xff0064b0); 
		}
		
		return convertView;
	}
	
	public void setOnClickListener(View.OnClickListener l)
	{
		mListener = l;
	}
	
	class Item
	{
		TextView img_icon;
		TextView tv_content;
		TextView tv_result;
		Button btn_submit;
		Button btn_cancel;
	}
}
