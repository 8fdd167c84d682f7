package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count badge placed in a layout. Without a background from the layout it draws a red
 * rounded one.
 */
public class BadgeView extends TextView {

	private static final int[] GRAVITIES = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.RED);
			background.setCornerRadius(getResources().getDisplayMetrics().density * 8);
			setBackgroundDrawable(background);
		}
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	/**
	 * Places the badge in a FrameLayout parent (one of the POSITION_ values, 1-5); other
	 * parents keep the layout's placement.
	 */
	public void setBadgePosition(int position) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params instanceof FrameLayout.LayoutParams && position >= 1 && position <= 5) {
			((FrameLayout.LayoutParams) params).gravity = GRAVITIES[position - 1];
			setLayoutParams(params);
		}
	}
}
