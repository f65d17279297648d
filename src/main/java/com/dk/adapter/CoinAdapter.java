/*
 * Supplies a list view with one row per CoinLogChild, showing its coin, reason and ctime values in
 * three text views. Row views are recycled through a tag holder, so the layout is inflated and its
 * views looked up only once per row view.
 */
package com.dk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dk.bean.CoinLogChild;
import com.dk.kiddie.R;

import java.util.ArrayList;

public class CoinAdapter extends BaseAdapter{
    private Context mContext;
    /**
     * Held by reference, not copied, so getCount and getView always read the list's current
     * contents; changes show once the list view refreshes.
     */
    private ArrayList<CoinLogChild> logs;

    public CoinAdapter(Context mContext ,ArrayList<CoinLogChild> logs) {
        this.mContext=mContext;
        this.logs=logs;
    }
    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row builds its holder; a recycled convertView already carries the Item set
        // as its tag below.
        if(convertView==null){
            convertView=LayoutInflater.from(mContext).inflate(R.layout.coin_history_item, null);
            Item item=new Item();
            item.tv_coin=(TextView)convertView.findViewById(R.id.coin_his_item_coin);
            item.tv_from=(TextView)convertView.findViewById(R.id.coin_his_item_from);
            item.tv_time=(TextView)convertView.findViewById(R.id.coin_his_item_time);
            convertView.setTag(item);
        }
        // Every view reaching here has an Item tag, either set just above or kept from an earlier
        // call.
        Item item=(Item)convertView.getTag();
        CoinLogChild child=logs.get(position);
        item.tv_coin.setText(child.coin);
        item.tv_from.setText(child.reason);
        item.tv_time.setText(child.ctime);
        
        return convertView;
    }
    class Item{
        TextView tv_coin;
        TextView tv_from;
        TextView tv_time;
    }

}
