package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * List row root that carries a checked state, shown through state_checked drawables and passed
 * on to every Checkable view inside it.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean checked;

	public CheckableLinearLayout(Context context) {
		super(context);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		checkChildren(this, checked);
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}

	/**
	 * Sets checked on every Checkable below group, nested groups included.
	 */
	static void checkChildren(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			} else if (child instanceof ViewGroup) {
				checkChildren((ViewGroup) child, checked);
			}
		}
	}
}
