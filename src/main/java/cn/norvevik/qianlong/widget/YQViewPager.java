/*
 * ViewPager with a flag that, when false, makes it neither intercept nor handle touches. Swipes
 * then go to its children or parents, while page changes made from code still work.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off; setCurrentItem still works.
 */
public class YQViewPager extends ViewPager {

	private boolean slideEnable = true;

	public YQViewPager(Context context) {
		super(context);
	}

	public YQViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlideEnable(boolean slideEnable) {
		this.slideEnable = slideEnable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The short-circuit keeps super from seeing any event while paging is disabled, so no drag
		// ever starts.
		return slideEnable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return slideEnable && super.onTouchEvent(ev);
	}
}
