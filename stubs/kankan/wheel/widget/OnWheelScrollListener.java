// Stand-in for the android-wheel widget library (kankan.wheel), which no registry serves: told when a scroll starts and ends.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
