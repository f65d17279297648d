// Stand-in for the android-wheel widget library (kankan.wheel), which no registry serves: told of each change of the current item.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
