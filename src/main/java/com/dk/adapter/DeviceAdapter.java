/*
 * Shows Device messages as chat-style rows: each row holds a left and a right layout, and the
 * entry's isResponse flag picks which one is visible. Rows are recycled through the Item holder
 * kept in the view's tag. One long-click listener, given through setOnLongClickListener, is
 * attached to every row view as it is bound. The holder also records the bound Device, so code
 * holding a row view can reach its entry through the tag.
 */
package com.dk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dk.bean.Device;
import com.dk.kiddie.R;
import com.dk.util.Util;

import java.util.ArrayList;

/**
 * 设备适配器
 *
 */
public class DeviceAdapter extends BaseAdapter {
    public Context mContext;// 上下文
    public ArrayList<Device> mDevices;// 数据
    /**
     * 长按监听
     */
    private View.OnLongClickListener mListener;

    /**
     * 构造函数
     * 
     * @param mContext
     *            上下文
     * @param mDevices
     *            数据
     */
    public DeviceAdapter(Context mContext, ArrayList<Device> mDevices) {
        this.mDevices = mDevices;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 布局加载
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.device_item, null);
            Item item = new Item();
            item.lay_left = (RelativeLayout) convertView
                    .findViewById(R.id.device_lay_left);
            item.lay_right = (RelativeLayout) convertView
                    .findViewById(R.id.device_lay_right);
            item.tv_right_time = (TextView) convertView
                    .findViewById(R.id.device_right_time);
            item.tv_left_msg = (TextView) convertView
                    .findViewById(R.id.device_left_content);
            item.tv_right_msg = (TextView) convertView
                    .findViewById(R.id.device_right_content);
            
            convertView.setTag(item);
        }
        // The holder's mDevice is replaced on each bind, so a recycled row always points at the
        // entry it currently shows, not the one it was first built for.
        Item item = (Item) convertView.getTag();
        Device dev = mDevices.get(position);
        item.mDevice = dev;
        // Both branches set both visibilities because a recycled row may last have shown the other
        // side. Only the right side gets a time, prefixed with "我" and a tab, from
        // Util.friendly_time; the left side shows just the message.
        if (dev.isResponse) {
            item.lay_left.setVisibility(View.GONE);
            item.lay_right.setVisibility(View.VISIBLE);
            item.tv_right_msg.setText(dev.msg);
            item.tv_right_time.setText("我\t" + Util.friendly_time(dev.time));
        } else {
            item.lay_left.setVisibility(View.VISIBLE);
            item.lay_right.setVisibility(View.GONE);
            item.tv_left_msg.setText(dev.msg);
        }

        // Applied on every bind, so a listener set after rows exist reaches each row the next time
        // it is bound; a null listener clears long-click handling on that row.
        convertView.setOnLongClickListener(mListener);

        return convertView;
    }

    /**
     * 设置事件
     * 
     * @param listener
     *            事件对象
     */
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.mListener = listener;
    }

    /**
     * 内部类
     * 
     */
    public class Item {
        public TextView tv_left_time, tv_left_msg, tv_right_time, tv_right_msg;
        public RelativeLayout lay_left, lay_right;
        public Device mDevice;
    }
}
