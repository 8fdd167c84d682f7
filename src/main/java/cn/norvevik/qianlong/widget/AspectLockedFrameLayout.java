package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose height is its width times the aspect ratio; a ratio of 0 (the default)
 * measures as a plain FrameLayout.
 */
public class AspectLockedFrameLayout extends FrameLayout {

	private double aspectRatio = 0;

	public AspectLockedFrameLayout(Context context) {
		super(context);
	}

	public AspectLockedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(double aspectRatio) {
		if (this.aspectRatio != aspectRatio) {
			this.aspectRatio = aspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, aspectRatio > 0
				? AspectLockedRelativeLayout.lockHeight(widthMeasureSpec, aspectRatio) : heightMeasureSpec);
	}
}
