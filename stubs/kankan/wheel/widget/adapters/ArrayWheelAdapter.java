// Stand-in for the android-wheel widget library (kankan.wheel), which no registry serves: rows from an array.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Each row is inflated from the item layout and shows its item's text in the item text view; with
 * no layout set, a row is a plain centred TextView.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private Context mContext;
	private T[] mItems;
	private int mItemResource;
	private int mItemTextResource;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.mContext = context;
		this.mItems = items;
	}

	public void setItemResource(int itemResource) {
		this.mItemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.mItemTextResource = itemTextResource;
	}

	/** The item's text, or null for an index out of range. */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= mItems.length)
			return null;
		T item = mItems[index];
		return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (mItemResource != 0) {
				view = LayoutInflater.from(mContext).inflate(mItemResource, parent, false);
			} else {
				TextView text = new TextView(mContext);
				text.setGravity(Gravity.CENTER);
				text.setTextSize(18);
				int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
				text.setPadding(0, pad, 0, pad);
				view = text;
			}
		}
		View text = mItemTextResource != 0 ? view.findViewById(mItemTextResource) : view;
		if (text instanceof TextView) {
			((TextView) text).setText(getItemText(index));
		}
		return view;
	}
}
