/*
 * Arranges its visible children in a grid of equal square cells, filled row by row. onMeasure
 * works out the cell size from the width, column count and spacing, measures each child at exactly
 * that size, and stores the child's top-left corner in its LayoutParams. onLayout then places each
 * child at that stored point, so layout depends on the measure pass before it. Column count and
 * spacing are read from styled attributes in every constructor.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.norvevik.qianlong.ResourceIds;

/**
 * A layout that arranges its children as a grid of square cells with a fixed
 * number of columns (3 by default).
 * 
 */
public class WeightLayout extends ViewGroup {

	/**
	 * Carries the pixel position worked out in onMeasure for onLayout to use; it reads no XML
	 * attributes of its own.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		private int x;
		private int y;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Read from styleable index 0, default 3; it divides the available width in onMeasure.
	 */
	private int columnCount;
	/**
	 * Pixel gap between cells, both across and down; read from index 1, default 0.
	 */
	private int spacing;

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		return createLayoutParams(p);
	}

	public WeightLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public WeightLayout(Context context) {
		super(context);
		readAttributes(context, null);
	}

	public WeightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The width left after padding and the gaps is split evenly. For example, width 330,
		// padding 15 on each side, spacing 10 and 3 columns give (330-30-20)/3 = 93 px; integer
		// division drops any remainder.
		int itemSize = (specWidth - getPaddingLeft() - getPaddingRight() - (spacing * (columnCount - 1))) / columnCount;

		int maxY = 0;
		int maxX = 0;
		int x = 0;
		int y = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;

			// The first visible child starts at the padded top-left corner.
			if (maxX == 0 && maxY == 0) {
				x = getPaddingLeft();
				y = getPaddingTop();
			} else if (maxX + itemSize + spacing > specWidth) {
				x = getPaddingLeft();
				y += spacing + itemSize;
			} else {
				x += spacing + itemSize;
			}

			maxX = x + itemSize;
			maxY = y + itemSize;

			// This cast relies on the child holding this class's LayoutParams, which
			// checkLayoutParams and the generate overrides provide.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int widthSpec = MeasureSpec.makeMeasureSpec(itemSize,
					MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(itemSize,
					MeasureSpec.EXACTLY);
			// Children are measured at exactly the cell size, so they come out square whatever
			// size they ask for.
			child.measure(widthSpec, heightSpec);
			lp.setPosition(x, y);
		}

		// The spec's height mode is not used: the height is the bottom of the last cell plus
		// bottom padding, and with no visible children it is just the bottom padding.
		setMeasuredDimension(specWidth, maxY + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// The positions come from the last measure pass and are relative to this view, so l
			// and t are not added.
			child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		// Returning false for other types makes the framework convert them through
		// generateLayoutParams(p).
		return params instanceof LayoutParams;
	}

	protected LayoutParams createDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public LayoutParams createLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	protected LayoutParams createLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				ResourceIds.Styleables.WeightLayout);
		try {
			spacing = a.getDimensionPixelOffset(1, 0);
			columnCount = a.getInteger(0, 3);
		} finally {
			a.recycle();
		}
	}

}
