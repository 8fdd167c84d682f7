package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose height is its width times the aspect ratio; a ratio of 0 (the default)
 * measures as a plain RelativeLayout.
 */
public class AspectLockedRelativeLayout extends RelativeLayout {

	private double aspectRatio = 0;

	public AspectLockedRelativeLayout(Context context) {
		super(context);
	}

	public AspectLockedRelativeLayout(Context context, AttributeSet attrs) {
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
				? lockHeight(widthMeasureSpec, aspectRatio) : heightMeasureSpec);
	}

	/**
	 * An exact height spec of width x ratio, e.g. 320 x 0.15 = 48.
	 */
	static int lockHeight(int widthMeasureSpec, double aspectRatio) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		return MeasureSpec.makeMeasureSpec((int) (width * aspectRatio), MeasureSpec.EXACTLY);
	}
}
