/*
 * RelativeLayout row root that keeps a checked flag, pushes each change down to the Checkable
 * views beneath it, and adds state_checked to its drawable state so that selectors redraw. It
 * behaves like CheckableLinearLayout and reuses that class's recursive walk.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * List row root that carries a checked state, shown through state_checked drawables and passed
 * on to every Checkable view inside it.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean checked;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// The walk stops at the first Checkable on each branch. The refresh that follows makes the
		// background pick up the new state.
		CheckableLinearLayout.checkChildren(this, checked);
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so that mergeDrawableStates has room for state_checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
