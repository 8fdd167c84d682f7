/*
 * Time picker view built from an hour picker, a minute picker and an am/pm switcher, with the
 * chosen time mirrored into a private Calendar. The constructor reads the system 24-hour setting,
 * applies optional labels from protected hooks, wires listeners, then calls updateTime to set the
 * hour range and all values from the calendar. Clicking the switcher flips isAm. getFormattedTime
 * and getHour24 read the pickers and isAm directly, while getMinute reads the calendar.
 */
package com.ai.android.picker;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;

import java.util.Calendar;

/**
 * Interface class for a time picker widget.
 */
public class PartyDayPicker extends FrameLayout implements View.OnClickListener {

	//===========================================================================
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private TextSwitcher amPmSwitcher;
	/**
	 * Starts as the current time; the listeners and setCalendar write its hour and minute fields.
	 */
	private Calendar calendar;

	private String[] hourDisplayValues;
	private String[] minuteDisplayValues;

	private Context context;

	/**
	 * Selects a 0–23 hour range with the switcher hidden, or 1–12 with it shown.
	 */
	boolean is24Hour;
	/**
	 * Half of day shown by the switcher; set from AM_PM in updateTime and flipped in onClick.
	 */
	boolean isAm = true;

	//===========================================================================

	/**
	 * @param context The context in which this view is created.
	 * @param attrs   Attributes upon which the view will be constructed.
	 */
	public PartyDayPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		calendar = Calendar.getInstance();

		// setup views
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(PickerResources.LayoutIds.time_picker, this, true);

		is24Hour = DateFormat.is24HourFormat(context);

		hourDisplayValues = createHourDisplayValues();
		minuteDisplayValues = createMinuteDisplayValues();

		hourPicker = (NumberPicker) findViewById(PickerResources.WidgetIds.time_hours);
		minutePicker = (NumberPicker) findViewById(PickerResources.WidgetIds.time_minutes);
		amPmSwitcher = (TextSwitcher) findViewById(PickerResources.WidgetIds.time_switcher);

		// Both hooks return false here, so the hour picker stays visible.
		if (shouldHideHoursOnStart()) {
			hourPicker.setVisibility(View.GONE);
		}

		if (shouldHideHours()) {
			hourPicker.setVisibility(View.GONE);
		}

		// Setup up minute picker
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		if (minuteDisplayValues != null) {
			minutePicker.setDisplayedValues(minuteDisplayValues);
		}
		minutePicker.setFormatter(NumberPicker.formatter);

		// Setup up hour picker
		if (hourDisplayValues != null) {
			hourPicker.setDisplayedValues(hourDisplayValues);
		}
		// The hour range is not set here; updateTime sets it at the end of the constructor.
		hourPicker.setFormatter(NumberPicker.formatter);

		// Clicks on the switcher reach onClick, which toggles am and pm.
		amPmSwitcher.setOnClickListener(this);

		//set up listeners

		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Only the calendar changes; the display is not refreshed.
				calendar.set(Calendar.MINUTE, newVal);
			}
		});

		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Writes the 12-hour HOUR field and leaves AM_PM as it is.
				calendar.set(Calendar.HOUR, newVal);
			}
		});

		// Applies the hour range and initial picker values from the current time.
		updateTime();
	}

	private boolean shouldHideHours() {
		return false;
	}

	private boolean shouldHideHoursOnStart() {
		return false;
	}

	//===========================================================================

	/**
	 * @param context The context in which this view is created.
	 */
	public PartyDayPicker(Context context) {
		this(context, null);
	}

	/**
	 * Subclasses may return labels to show instead of numbers; null keeps numeric display.
	 */
	protected String[] createHourDisplayValues() {
		return null;
	}

	protected String[] createMinuteDisplayValues() {
		return null;
	}

	private void updateTime() {
		System.out.println(calendar.getTime());
		if (is24Hour) {
			hourPicker.setMinValue(0);
			hourPicker.setMaxValue(23);
			hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
			amPmSwitcher.setVisibility(View.GONE);
		} else {
			hourPicker.setMinValue(1);
			hourPicker.setMaxValue(12);
			// HOUR runs 0–11, so noon and midnight show as 12; 13:05 shows hour 1 with "pm".
			hourPicker.setValue(calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR));
			if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
				isAm = false;
				amPmSwitcher.setText("pm");
			} else {
				isAm = true;
				amPmSwitcher.setText("am");
			}
			amPmSwitcher.setVisibility(View.VISIBLE);
		}

		minutePicker.setValue(calendar.get(Calendar.MINUTE));
	}

	//===========================================================================

	public boolean is24Hour() {
		return is24Hour;
	}

	/**
	 * Only stores the flag; the hour range and switcher change on the next updateTime, which
	 * setCalendar triggers.
	 */
	public void setIs24Hour(boolean is24Hour) {
		this.is24Hour = is24Hour;
	}

	/**
	 * Minutes are not zero-padded, so 9:05 in the morning gives "9:5 am".
	 */
	public String getFormattedTime() {
		if (is24Hour) {
			return hourPicker.getValue() + ":" + minutePicker.getValue();
		} else {
			return hourPicker.getValue() + ":" + minutePicker.getValue() + " " + (isAm ? "am" : "pm");
		}
	}

	/**
	 * In 12-hour mode 7 pm gives 7 % 12 + 12 = 19.
	 */
	public int getHour24() {
		if (is24Hour) {
			return hourPicker.getValue();
		} else {
			// 12 am is hour 0, 12 pm is hour 12
			return hourPicker.getValue() % 12 + (isAm ? 0 : 12);
		}
	}

	public int getDisplayHour() {
		return hourPicker.getValue();
	}

	/**
	 * @return The current minute state of the time picker.
	 */
	public int getMinute() {
		// Reads the calendar, which the minute listener keeps in step with the picker.
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Intializes the time picker with the hour and minute of the provided calendar.
	 *
	 * @param calendar The calendar.
	 */
	public void setCalendar(Calendar calendar) {
		// Copies only hour and minute into the existing calendar; the argument itself is not kept.
		this.calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		this.calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		updateTime();
	}

	@Override
	public void onClick(View v) {

		// isAm drives getFormattedTime and getHour24; the hour picker value is not changed here.
		isAm = !isAm;
		if (isAm) {
			calendar.roll(Calendar.HOUR, -12);
			amPmSwitcher.setText("am");
		} else {
			calendar.roll(Calendar.HOUR, 12);
			amPmSwitcher.setText("pm");
		}
	}
}
