// Stand-in for the android-wheel widget library (kankan.wheel), which no registry serves: a vertical wheel picker.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Shows the adapter's rows in a column with the current item in the middle band. A drag or fling
 * moves the rows; the item nearest the middle becomes current (each change is reported), and when
 * the rows stop they settle on it. Scroll listeners hear when such a movement starts and ends.
 */
public class WheelView extends View {
	private static final int SETTLE_DURATION = 300;
	private static final int SCROLL_DURATION = 400;
	private static final int FLING_LIMIT = 0x3FFFFFFF;

	private WheelViewAdapter mAdapter;
	private int mCurrentItem = 0;
	private int mVisibleItems = 5;
	private int mItemHeight = 0;
	// How far, in pixels, the rows are moved down from the place where the current item is centred.
	private float mOffset = 0;
	private boolean mScrolling = false;
	private boolean mSettling = false;
	private int mLastScrollY;
	private Scroller mScroller;
	private GestureDetector mGestureDetector;
	private Paint mBandPaint;
	private Paint mLinePaint;
	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	// Row views of the items now drawn, by index, and rows free to be reused.
	private SparseArray<View> mRows = new SparseArray<View>();
	private LinkedList<View> mFreeRows = new LinkedList<View>();
	// Never shown; rows are inflated against it so they keep their layout height.
	private FrameLayout mRowParent;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRowParent = new FrameLayout(context);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
		mBandPaint = new Paint();
		mBandPaint.setColor(0x1A2196F3);
		mLinePaint = new Paint();
		mLinePaint.setColor(0xFF2196F3);
		mLinePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return mAdapter;
	}

	/** Replaces the rows; the current index stays as it is. */
	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		mRows.clear();
		mFreeRows.clear();
		mItemHeight = 0;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * An index out of range or equal to the current one is ignored. Animated, the rows scroll there
	 * (with scroll and change events); otherwise the item changes at once.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (index < 0 || index >= getItemsCount() || index == mCurrentItem)
			return;
		if (animated && getHeight() > 0 && getItemHeight() > 0) {
			startScrolling();
			mSettling = false;
			scrollRows(Math.round((mCurrentItem - index) * getItemHeight() - mOffset), SCROLL_DURATION);
		} else {
			mOffset = 0;
			changeCurrentItem(index);
			invalidate();
		}
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private void changeCurrentItem(int index) {
		int old = mCurrentItem;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	private void startScrolling() {
		if (!mScrolling) {
			mScrolling = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		mSettling = false;
		mOffset = 0;
		invalidate();
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/**
	 * Moves the rows down by delta pixels, making the item nearest the middle current. Returns
	 * true when the first or last item stopped the move.
	 */
	private boolean doScroll(float delta) {
		int height = getItemHeight();
		int count = getItemsCount();
		mOffset += delta;
		if (height == 0 || count == 0) {
			mOffset = 0;
			return true;
		}
		int item = Math.min(count - 1, Math.max(0, mCurrentItem - Math.round(mOffset / height)));
		mOffset -= (mCurrentItem - item) * height;
		boolean end = false;
		if ((item == 0 && mOffset > 0) || (item == count - 1 && mOffset < 0)) {
			mOffset = 0;
			end = true;
		}
		if (item != mCurrentItem) {
			changeCurrentItem(item);
		}
		invalidate();
		return end;
	}

	private void scrollRows(int distance, int duration) {
		mLastScrollY = 0;
		mScroller.forceFinished(true);
		mScroller.startScroll(0, 0, 0, distance, duration);
		removeCallbacks(mAnimation);
		postOnAnimation(mAnimation);
	}

	/** Brings the current item back to the middle, then ends the scroll. */
	private void settle() {
		int distance = Math.round(-mOffset);
		if (distance != 0) {
			mSettling = true;
			scrollRows(distance, SETTLE_DURATION);
		} else {
			finishScrolling();
		}
	}

	private final Runnable mAnimation = new Runnable() {
		@Override
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			int delta = y - mLastScrollY;
			mLastScrollY = y;
			boolean end = delta != 0 && doScroll(delta);
			if (more && !end && !mScroller.isFinished()) {
				postOnAnimation(this);
				return;
			}
			mScroller.forceFinished(true);
			if (mSettling) {
				finishScrolling();
			} else {
				settle();
			}
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			removeCallbacks(mAnimation);
			mSettling = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			doScroll(-distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			mSettling = false;
			mLastScrollY = 0;
			mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -FLING_LIMIT, FLING_LIMIT);
			removeCallbacks(mAnimation);
			postOnAnimation(mAnimation);
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0)
			return true;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		boolean fling = mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (!fling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			settle();
		}
		return true;
	}

	private View getRow(int index) {
		View row = mRows.get(index);
		if (row == null) {
			row = mAdapter.getItem(index, mFreeRows.poll(), mRowParent);
			mRows.put(index, row);
		}
		return row;
	}

	private int getItemHeight() {
		if (mItemHeight == 0 && getItemsCount() > 0) {
			View row = getRow(0);
			ViewGroup.LayoutParams params = row.getLayoutParams();
			row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					params != null && params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height,
							MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemHeight = row.getMeasuredHeight();
		}
		return mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight();
		int height = getPaddingTop() + getPaddingBottom() + getItemHeight() * mVisibleItems;
		if (getItemsCount() > 0) {
			width += getRow(0).getMeasuredWidth();
		}
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int height = getItemHeight();
		if (count == 0 || height == 0)
			return;
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		float bandTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2f;
		int first = Math.max(0, mCurrentItem - mVisibleItems / 2 - 1);
		int last = Math.min(count - 1, mCurrentItem + mVisibleItems / 2 + 1);
		for (int i = mRows.size() - 1; i >= 0; i--) {
			int index = mRows.keyAt(i);
			if (index < first || index > last) {
				mFreeRows.add(mRows.valueAt(i));
				mRows.removeAt(i);
			}
		}
		canvas.save();
		canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
		canvas.drawRect(left, bandTop, right, bandTop + height, mBandPaint);
		for (int i = first; i <= last; i++) {
			View row = getRow(i);
			row.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			row.layout(0, 0, right - left, height);
			canvas.save();
			canvas.translate(left, bandTop + (i - mCurrentItem) * height + mOffset);
			row.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(left, bandTop, right, bandTop, mLinePaint);
		canvas.drawLine(left, bandTop + height, right, bandTop + height, mLinePaint);
		canvas.restore();
	}
}
