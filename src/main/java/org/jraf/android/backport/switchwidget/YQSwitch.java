package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * Switch whose on/off texts are replaced at runtime (the org's feed type names), so a text
 * change drops the measured text layouts and relayouts to the new width.
 */
public class YQSwitch extends Switch {

	public YQSwitch(Context context) {
		super(context);
	}

	public YQSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setTextOn(CharSequence textOn) {
		super.setTextOn(textOn);
		resetTextLayouts();
	}

	@Override
	public void setTextOff(CharSequence textOff) {
		super.setTextOff(textOff);
		resetTextLayouts();
	}

	/**
	 * android.widget.Switch builds its on/off text layouts once, in the first onMeasure, and
	 * keeps them; clearing them makes the next measure use the new texts.
	 */
	private void resetTextLayouts() {
		try {
			for (String name : new String[] {"mOnLayout", "mOffLayout"}) {
				Field field = android.widget.Switch.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(this, null);
			}
		} catch (Exception e) {
			// Without the fields the old texts stay drawn until the view is rebuilt.
		}
		requestLayout();
		invalidate();
	}
}
