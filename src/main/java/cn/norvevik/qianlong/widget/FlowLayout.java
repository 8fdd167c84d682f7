/*
 * Arranges children in lines, horizontal rows by default or columns when the orientation attribute
 * selects vertical. A new line starts when the next child would pass the available length, or when
 * its layout params ask for one. onMeasure measures each child that is not GONE, works out its
 * position and stores it in the child's LayoutParams, and onLayout later places each child at that
 * stored position, so layout depends on a prior measure pass. Spacing comes from each child's
 * layout attributes, falling back to the container defaults read in the constructors. Taps and
 * long presses go through a GestureDetector and are reported as child indexes to the optional
 * listeners.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.norvevik.qianlong.ResourceIds;

public class FlowLayout extends ViewGroup {

	/**
	 * Created in each constructor; onTouchEvent hands every event to it.
	 */
	private GestureDetector gestureDetector;
	
	/**
	 * Fallback spacing in pixels, used when a child's LayoutParams leave the spacing unspecified;
	 * read from attributes, defaulting to 0.
	 */
	private int defaultHorizontalSpacing = 0;
	private int defaultVerticalSpacing = 0;
	/**
	 * HORIZONTAL (0) or VERTICAL (1); chooses the primary axis along which a line grows.
	 */
	private int orientation = 0;
	/**
	 * When true, drawChild overlays spacing and new-line markers on each child.
	 */
	private boolean debugMode = false;
	
	public FlowLayout(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, createGestureListener());
		readAttributes(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, createGestureListener());
		readAttributes(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, createGestureListener());
		readAttributes(context, attrs);
	}

	/**
	 * Receives the index of the tapped child within this layout's child list, an index that also
	 * counts GONE children.
	 */
	public interface OnChildClickListener {
		void onChildClick(int index);
	}
	
	private OnChildClickListener childClickListener;
	
	public void setOnChildClickListener(OnChildClickListener listener) {
		this.childClickListener = listener;
	}
	
	/**
	 * Both callbacks hit-test the event point against each child's hit rectangle, skipping GONE
	 * children.
	 */
	public GestureDetector.OnGestureListener createGestureListener() {
		return new  GestureDetector.SimpleOnGestureListener() {
			
			// Returning true from onDown lets the detector keep receiving the rest of the gesture,
			// so it can later report taps or long presses.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			// Stops at the first child, in child order, that contains the tap; without a click
			// listener it falls through to the default, which returns false.
			public boolean onSingleTapUp(MotionEvent e) {
				int x = (int)e.getX();
				int y = (int)e.getY();
				Rect hitFrame = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (child.getVisibility() == GONE) {
						continue;
					}
					child.getHitRect(hitFrame);
					if (hitFrame.contains(x, y)) {
						if (childClickListener != null) {
							childClickListener.onChildClick(i);
							return true;
						}
					}
				}
				return super.onSingleTapUp(e);
			}
			
			// Unlike a tap, the loop goes on after a match, so every overlapping child under the
			// point is reported; nothing is reported when no long-click listener is set.
			@Override
			public void onLongPress(MotionEvent e) {
				int x = (int)e.getX();
				int y = (int)e.getY();
				Rect hitFrame = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (child.getVisibility() == GONE) {
						continue;
					}
					child.getHitRect(hitFrame);
					if (hitFrame.contains(x, y)) {
						if (childLongClickListener != null) {
							childLongClickListener.onChildLongClick(i);
						}
					}
				}
				super.onLongPress(e);
			}
			
		};
	}
	
	/**
	 * All touch handling goes through the detector, whose result tells the framework whether this
	 * view consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Space left inside the padding on each axis; for horizontal, the line length is this
		// width.
		int primarySize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
		int secondarySize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		
		int primaryMode = MeasureSpec.getMode(widthMeasureSpec);
		int secondaryMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// 按方向选取每行可用的长度和对应的测量模式
		if (orientation == HORIZONTAL) {
			// Horizontal wrapping is tested against the width mode, so an UNSPECIFIED width never
			// wraps except for newLine children.
			secondaryMode = primaryMode;
		} else {
			// A vertical line is as long as the available height, and the height mode keeps
			// deciding wrapping.
			primarySize = secondarySize;
		}
		
		// Per-line state: lineSecondaryWithSpacing is the thickest child of the current line plus
		// its spacing, and currentSecondarySize is that child without spacing. currentPrimarySize
		// is the running end of the line including trailing spacing, and secondaryOffset is where
		// the current line starts.
		int lineSecondaryWithSpacing = 0;
		int currentSecondarySize = 0;
		int currentPrimarySize = 0;
		int secondaryOffset = 0;
		
		// Longest line and total extent across lines, both without padding.
		int primarySizeUse = 0;
		int secondarySizeUse = 0;

		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			
			LayoutParams layoutParams = (LayoutParams)child.getLayoutParams();
			// Children are measured against this layout's own specs minus padding, so a child
			// never sees only the space left on its line.
			int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), layoutParams.width);
			int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), layoutParams.height);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			
			// A child's own spacing wins over the container defaults.
			int horizontalSpacing = getHorizontalSpacing(layoutParams);
			int verticalSpacing = getVerticalSpacing(layoutParams);
			
			
			int childMeasuredWidth = child.getMeasuredWidth();
			int childMeasuredHeight = child.getMeasuredHeight();
			
			int childPrimary = 0;
			int childSecondary = 0;
			int primarySpacing = 0;
			int secondarySpacing = 0;
			
			if (orientation == HORIZONTAL) {
				childPrimary = childMeasuredWidth;
				childSecondary = childMeasuredHeight;
				primarySpacing = horizontalSpacing;
				secondarySpacing = verticalSpacing;
			} else {
				childPrimary = childMeasuredHeight;
				childSecondary = childMeasuredWidth;
				primarySpacing = verticalSpacing;
				secondarySpacing = horizontalSpacing;
			}
			
			// lineEnd excludes trailing spacing, so a child may end exactly at the available
			// length without wrapping. Example, horizontal, 100 px available, three 40 px wide and
			// 20 px tall children, spacing 10 across and 5 down: the first two end at 40 and 90,
			// and the third would end at 140, so it wraps.
			int lineEnd = currentPrimarySize + childPrimary;
			
			//---------测量  加主方向的空隙
			currentPrimarySize = lineEnd + primarySpacing;
			int lineSecondary;
			// On a wrap the offset moves by the previous line's thickness plus spacing, and the
			// running length restarts at this child plus its spacing. In the example the offset
			// becomes 0 + 25, the third child sits at left 0, top 25, and lineEnd is 40. When the
			// first child wraps, the offset adds 0, so it stays on the first line.
			if (layoutParams.newLine || (secondaryMode != MeasureSpec.UNSPECIFIED && lineEnd > primarySize)) {
				currentSecondarySize = childSecondary;
				lineSecondary = childSecondary + secondarySpacing;
				currentPrimarySize = primarySpacing + childPrimary;
				secondaryOffset += lineSecondaryWithSpacing;
				lineEnd = childPrimary;
			} else {
				lineSecondary = lineSecondaryWithSpacing;
			}
			// Keeps the thickest child plus spacing for the next wrap; within a line,
			// lineSecondary carries the running maximum.
			lineSecondaryWithSpacing = Math.max(lineSecondary, secondarySpacing + childSecondary);
			currentSecondarySize = Math.max(currentSecondarySize, childSecondary);
			
			if (orientation == HORIZONTAL) {
				// The left and top recorded here are what onLayout uses; vertical swaps the axes,
				// so the line offset becomes the x position.
				layoutParams.setPosition(getPaddingLeft() + lineEnd - childPrimary, getPaddingTop() + secondaryOffset);
			} else {
				layoutParams.setPosition(getPaddingLeft() + secondaryOffset, getPaddingTop() + lineEnd - childMeasuredHeight);
			}
			
			
			// After the example, primarySizeUse is 90 and secondarySizeUse is 25 + 20 = 45; the
			// last line is counted without trailing spacing.
			primarySizeUse = Math.max(primarySizeUse, lineEnd);
			secondarySizeUse = secondaryOffset + currentSecondarySize;

		}
		
		int widthUse = 0;
		int heightUse = 0;
		// Padding is added to the used extents, and resolveSize then fits them to each spec:
		// EXACTLY keeps the spec size and AT_MOST caps at it.
		if (orientation == HORIZONTAL) {
			widthUse = getPaddingLeft() + getPaddingRight() + primarySizeUse;
			heightUse = secondarySizeUse + (getPaddingBottom() + getPaddingTop());
		} else {
			widthUse = getPaddingBottom() + getPaddingTop() + primarySizeUse;
			heightUse = secondarySizeUse + (getPaddingLeft() + getPaddingRight());
		}
		
		if (orientation == HORIZONTAL) {
			setMeasuredDimension(resolveSize(widthUse, widthMeasureSpec), resolveSize(heightUse, heightMeasureSpec));
		} else {
			// For vertical, heightUse holds the column extent plus left and right padding and
			// becomes the width, while widthUse holds the column length plus top and bottom
			// padding and becomes the height.
			setMeasuredDimension(resolveSize(heightUse, widthMeasureSpec), resolveSize(widthUse, heightMeasureSpec));
		}
		
	}
	
	/**
	 * Returns the child's own spacing unless it was left at UNSPECIFIED (-1).
	 */
	private int getVerticalSpacing(LayoutParams layoutParams) {
		return layoutParams.hasVerticalSpacing() ? layoutParams.verticalSpacing : defaultVerticalSpacing;
	}

	private int getHorizontalSpacing(LayoutParams layoutParams) {
		return layoutParams.hasHorizontalSpacing() ? layoutParams.horizontalSpacing : defaultHorizontalSpacing;
	}
	
	/**
	 * Places each child at the position onMeasure stored, with its measured size; the l, t, r, b
	 * bounds are not used.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams)child.getLayoutParams();
			child.layout(lp.left, 
					lp.top, 
					lp.left + child.getMeasuredWidth(), 
					lp.top + child.getMeasuredHeight());
		}
	}

	/**
	 * Markers are drawn after each child, so they appear on top of it.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		drawChildMarkers(canvas, child);
		return result;
	}
	
	/**
	 * Returning false for other params types makes the framework convert them through
	 * generateLayoutParams(p), which keeps the casts in onMeasure and onLayout valid.
	 */
	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return createLayoutParams(p);
	}

	/**
	 * Wraps content on both axes, with spacing unspecified and no forced new line.
	 */
	protected LayoutParams createDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 创建LayoutParams
	 * @param attrs 属性集
	 * @return LayoutParams
	 */
	public LayoutParams createLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Takes only width and height from the source; spacing stays unspecified and newLine false.
	 */
	protected LayoutParams createLayoutParams(ViewGroup.LayoutParams layoutParams) {
		return new LayoutParams(layoutParams);
	}
	
	// Reads the attributes that were specified in the layout file and saves
	// their contents locally.
	private void readAttributes(Context context, AttributeSet attrs) {
		// Save the resources that were specified in the layout file in a
		// TypedArray.
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.FlowLayout);

		// Attribute indexes 0 to 3 are horizontal spacing, vertical spacing, orientation and the
		// debug flag, in that order.
		try {
			// Read the attributes.
			defaultHorizontalSpacing = a.getDimensionPixelSize(0, 0);
			defaultVerticalSpacing = a.getDimensionPixelSize(1,  0);
			// Stored as read; any value other than HORIZONTAL takes the vertical branches in
			// onMeasure and drawChildMarkers.
			orientation = a.getInteger(2, HORIZONTAL);
			debugMode = a.getBoolean(3, false);
		} finally {
			// Clean up the styleable.
			a.recycle();
		}
	}
	
	/**
	 * Values for the orientation attribute.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	
	/**
	 * 如果开启debugMode调试模式，在每个item旁边标记横向和纵向的间距
	 * @param canvas
	 * @param child
	 */
	private void drawChildMarkers(Canvas canvas, View child) {
		if (debugMode) { // Debug preference is enabled.
			Paint veryVerticalPaint = createPaint(Color.YELLOW);
			Paint horizontalPaint = createPaint(Color.GREEN);
			Paint newLinePaint = createPaint(Color.RED);
			LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
			// Yellow arrows mark spacing taken from the child's own params, and green ones mark
			// the container default. The sentinel -1 fails the > 0 test, so unspecified spacing
			// falls to the default branch. Arrows start at the child's right or bottom edge, with
			// 4 px arrowheads.
			if (layoutParams.horizontalSpacing > 0) {
				// The spacing used for this child is specified in an
				// override-specifying layout parameter.
				float x = child.getRight();
				float y = child.getTop() + (child.getHeight() / 2f);
				canvas.drawLine(x, y, x + layoutParams.horizontalSpacing, y, veryVerticalPaint);
				canvas.drawLine(x + layoutParams.horizontalSpacing - 4f, y - 4f, x
						+ layoutParams.horizontalSpacing, y, veryVerticalPaint);
				canvas.drawLine(x + layoutParams.horizontalSpacing - 4f, y + 4f, x
						+ layoutParams.horizontalSpacing, y, veryVerticalPaint);
			} else if (defaultHorizontalSpacing > 0) {
				// The default spacing is used for this child.
				float x = child.getRight();
				float y = child.getTop() + (child.getHeight() / 2f);
				canvas.drawLine(x, y, x + defaultHorizontalSpacing, y, horizontalPaint);
				canvas.drawLine(x + defaultHorizontalSpacing - 4f, y - 4f, x
						+ defaultHorizontalSpacing, y, horizontalPaint);
				canvas.drawLine(x + defaultHorizontalSpacing - 4f, y + 4f, x
						+ defaultHorizontalSpacing, y, horizontalPaint);
			}

			if (layoutParams.verticalSpacing > 0) {
				// The spacing used for this child is specified in an
				// overrides-specifying layout parameter.
				float x = child.getLeft() + (child.getWidth() / 2f);
				float y = child.getBottom();
				canvas.drawLine(x, y, x, y + layoutParams.verticalSpacing, veryVerticalPaint);
				canvas.drawLine(x - 4f, y + layoutParams.verticalSpacing - 4f, x, y
						+ layoutParams.verticalSpacing, veryVerticalPaint);
				canvas.drawLine(x + 4f, y + layoutParams.verticalSpacing - 4f, x, y
						+ layoutParams.verticalSpacing, veryVerticalPaint);
			} else if (defaultVerticalSpacing > 0) {
				// The default spacing is used for this child.
				float x = child.getLeft() + (child.getWidth() / 2f);
				float y = child.getBottom();
				canvas.drawLine(x, y, x, y + defaultVerticalSpacing, horizontalPaint);
				canvas.drawLine(x - 4f, y + defaultVerticalSpacing - 4f, x, y
						+ defaultVerticalSpacing, horizontalPaint);
				canvas.drawLine(x + 4f, y + defaultVerticalSpacing - 4f, x, y
						+ defaultVerticalSpacing, horizontalPaint);
			}

			// A short red tick across the leading edge marks a child that forces a new line.
			if (layoutParams.newLine) {
				if (orientation == HORIZONTAL) {
					float x = child.getLeft();
					float y = child.getTop() + (child.getHeight() / 2f);
					canvas.drawLine(x, y - 6f, x, y + 6f, newLinePaint);
				} else {
					float x = child.getLeft() + (child.getWidth() / 2f);
					float y = child.getTop();
					canvas.drawLine(x - 6f, y, x + 6f, y, newLinePaint);
				}
			}
		}
	}
	
	/**
	 * A new Paint is built on each call, so each debug draw of a child makes three.
	 */
	private Paint createPaint(int color) {
		Paint result = new Paint();
		result.setAntiAlias(true);
		result.setColor(color);
		result.setStrokeWidth(2f);
		return result;
	}

	/**
	 * Holds per-child spacing and the new-line flag, plus the position computed in onMeasure.
	 */
	public static class LayoutParams extends  ViewGroup.LayoutParams {
		
		/**
		 * Sentinel for spacing that was not set, telling the helpers to use the container default.
		 */
		private static int UNSPECIFIED = -1;
		
		//子view的间距
		private int horizontalSpacing = UNSPECIFIED;
		private int verticalSpacing = UNSPECIFIED;
		
		//子view布局
		private int left;
		/**
		 * left and top are written through setPosition during onMeasure and read in onLayout; they
		 * include this layout's padding.
		 */
		private int top;
		
		//是否另起一行
		private boolean newLine = false;
		
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Only this constructor reads the per-child attributes.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			readAttributes(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
		
		public boolean hasHorizontalSpacing() {
			return horizontalSpacing != UNSPECIFIED;
		}
		
		public boolean hasVerticalSpacing() {
			return verticalSpacing != UNSPECIFIED;
		}
		
		/**
		 * Called from onMeasure.
		 */
		public void setPosition(int left, int top) {
			this.left = left;
			this.top = top;
		}
		
		// Reads the layout parameters that were specified in the layout file and
		// saves their contents locally.
		private void readAttributes(Context c, AttributeSet attrs) {
			// Save the resources that were specified in the layout file in a
			// TypedArray.
			TypedArray a = c.obtainStyledAttributes(attrs, ResourceIds.Styleables.FlowLayout_LayoutParams);

			// Index 0 is the new-line flag, 1 the horizontal and 2 the vertical spacing; a missing
			// spacing keeps the UNSPECIFIED sentinel.
			try {
				// Read the attributes.
				horizontalSpacing = a.getDimensionPixelSize(1, UNSPECIFIED);
				verticalSpacing = a.getDimensionPixelSize(2, UNSPECIFIED);
				newLine = a.getBoolean(0, false);
			} finally {
				// Clean up the TypedArray.
				a.recycle();
			}
		}

	}

	/**
	 * Receives the index of each child under a long press.
	 */
	public interface OnChildLongClickListener {
		void onChildLongClick(int index);
	}
	
	private OnChildLongClickListener childLongClickListener;

	public void setOnChildLongClickListener(
			OnChildLongClickListener longClickListener) {
		this.childLongClickListener = longClickListener;
		
	}
	
}
