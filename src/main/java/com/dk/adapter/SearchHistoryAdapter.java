/*
 * Lays out search history as rows of buttons: each list entry is a String array, and the row
 * layout's root is a LinearLayout whose children are Buttons, one per array index. A null or empty
 * string hides its button, and every shown button gets its text and the one shared click listener.
 */
package com.dk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dk.kiddie.R;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter{
    private Context mContext;
    private ArrayList<String[]> mContent;
    private android.view.View.OnClickListener mListener;
    /**
     * Four backgrounds; the last one is also the default for every row after the first.
     */
    private int[] resIds={R.drawable.search_history_item_one,
            R.drawable.search_history_item_two,
            R.drawable.search_history_item_three,
            R.drawable.search_history_item_four};

    public SearchHistoryAdapter(Context mContext,ArrayList<String[]> mContent) {
        this.mContext=mContext;
        this.mContent=mContent;
    }

    @Override
    public int getCount() {
        return mContent.size();
    }

    @Override
    public Object getItem(int position) {
        return mContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView=LayoutInflater.from(mContext).inflate(R.layout.search_history_item, null);
        }
        
        String[] strs=mContent.get(position);
        // Assumes the row layout's root is a LinearLayout whose children are all Buttons; the
        // casts here and below fail otherwise.
        LinearLayout lay=(LinearLayout)convertView;
        // The loop runs over the layout's child count, so each String[] needs at least that many
        // elements; e.g. three children with a two-element array throws on index 2.
        for(int i=0;i<lay.getChildCount();i++){
            String str=strs[i];
            Button btn=(Button)lay.getChildAt(i);
            if(str==null||str.equals("")){
                // INVISIBLE rather than GONE keeps the space, so the remaining buttons stay in
                // their columns.
                btn.setVisibility(View.INVISIBLE);
            }else{
                btn.setVisibility(View.VISIBLE);
                btn.setText(str);
                // Read at bind time, so a listener set later reaches only the rows bound after
                // that.
                btn.setOnClickListener(mListener);
                // Only the first row takes a different background per column. That allows at most
                // four columns, one for each drawable in resIds. All other rows use the last
                // drawable.
                if(position==0){
                    btn.setBackgroundResource(resIds[i]);
                }else{
                    btn.setBackgroundResource(resIds[resIds.length-1]);
                }
                
            }
        }
        
        return convertView;
    }
    public void setOnClickListener(View.OnClickListener listener){
        this.mListener=listener;
    }

}
