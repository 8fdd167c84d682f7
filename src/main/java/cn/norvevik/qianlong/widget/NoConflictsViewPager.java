/*
 * Lets a ViewPager sit inside a scrolling parent by deciding, on each touch event the pager
 * consumed, whether the parent may intercept. A down event records the start point. A move hands
 * the gesture to the parent when the vertical travel is greater, or when the drag points past the
 * first or last page; otherwise the pager keeps it.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 避免ViewPager与父视图之间滑动冲突
 */
public class NoConflictsViewPager extends ViewPager {
	float currentY;
	float lastX, downX;
	float downY;
	float deltaX;

	public NoConflictsViewPager(Context context) {
		super(context);
	}

	public NoConflictsViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The pager handles the event first, and events it did not consume leave the parent's
		// interception state unchanged.
		boolean result = super.dispatchTouchEvent(event);
		if (result) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				lastX = downX;
				downY = event.getY();
				deltaX = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// deltaX is the step since the previous move, so its sign gives the current
				// direction: positive means the finger moves right, toward earlier pages.
				deltaX = event.getX() - lastX;
				lastX = event.getX();
				currentY = event.getY();
				// Both distances are measured from the down point. For example, down at (100,100)
				// and now at (120,140) gives vertical 40 over horizontal 20, so the parent may
				// scroll.
				if (Math.abs(currentY - downY) > 0
						&& Math.abs(currentY - downY) > Math.abs(lastX - downX))
					getParent().requestDisallowInterceptTouchEvent(false);
				else {
					PagerAdapter adapter = getAdapter();
					// A rightward drag on the first page or a leftward drag on the last page
					// cannot move the pager, so the parent may take it.
					if ((null != adapter && getCurrentItem() == 0 && deltaX > 0)
							|| (null != adapter
									&& getCurrentItem() == adapter.getCount() - 1 && deltaX < 0))
						getParent().requestDisallowInterceptTouchEvent(false);
					else
						getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			// Covers up, cancel and other actions; a consumed down event breaks earlier and does
			// not reach this.
			default:
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return result;
	}
}
