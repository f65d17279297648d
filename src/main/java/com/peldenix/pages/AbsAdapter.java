/*
 * A base list adapter: getView inflates the item layout only when no recycled row is passed, then
 * setItemView fills it, so a reused row is refilled rather than rebuilt. Item and id are both the
 * position; subclasses supply getCount and setItemView.
 */
package com.peldenix.pages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Inflates the item layout for new rows and reuses recycled ones; subclasses fill a row in
 * setItemView.
 */
public abstract class AbsAdapter extends BaseAdapter {

    private Context mAdapterContext;
    private int mItemLayoutResId;

    public AbsAdapter(Context context, int itemLayoutResId) {
        mAdapterContext = context;
        mItemLayoutResId = itemLayoutResId;
    }

    public abstract void setItemView(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against parent with attach set to false, so the row's layout params come
            // from parent while the list adds the row itself.
            convertView = LayoutInflater.from(mAdapterContext).inflate(mItemLayoutResId, parent, false);
        }
        setItemView(position, convertView);
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
