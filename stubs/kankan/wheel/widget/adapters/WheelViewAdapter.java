// Stand-in for the android-wheel widget library (kankan.wheel), which no registry serves: the rows of a wheel.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	/** The row view for index, reusing convertView when it is not null; parent only lends layout params. */
	View getItem(int index, View convertView, ViewGroup parent);
}
