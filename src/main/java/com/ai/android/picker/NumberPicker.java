package com.ai.android.picker;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * The platform number picker under the names DatePicker, PartyDayPicker and
 * PartyTimePickerActivity use. Displayed values are indexed by value - minValue; the formatter
 * applies only while no displayed values are set.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter extends android.widget.NumberPicker.Formatter {
	}

	/**
	 * Two digits, zero-padded: 5 gives "05".
	 */
	public static final Formatter formatter = new Formatter() {
		@Override
		public String format(int value) {
			return String.format(Locale.US, "%02d", value);
		}
	};

	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called when the user changes the value; setValue does not notify.
	 */
	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(listener == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(NumberPicker.this, oldVal, newVal);
			}
		});
	}
}
