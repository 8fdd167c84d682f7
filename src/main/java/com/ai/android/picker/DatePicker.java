package com.ai.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Interface class for a date picker widget.
 */
public class DatePicker extends FrameLayout {

	//===========================================================================
	private NumberPicker dayPicker;
	private NumberPicker monthPicker;
	private NumberPicker yearPicker;
	private Calendar calendar;
	private Locale locale;

	private String[] monthNames;
	private String[] dayNames;
	private String[] yearNames;

	private Context context;

	//===========================================================================

	/**
	 * @param context The context in which this view is created.
	 * @param attrs   Attributes upon which the view will be constructed.
	 */
	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// initialization based on locale
		locale = context.getResources().getConfiguration().locale;
		// Starts at the current date and time, in the device locale.
		calendar = Calendar.getInstance(locale);

		dayNames = createDayDisplayValues();
		monthNames = createMonthDisplayValues();
		yearNames = createYearDisplayValues();

		// setup views
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(PickerResources.LayoutIds.date_picker, this, true);

		dayPicker = (NumberPicker) findViewById(PickerResources.WidgetIds.date_day);
		monthPicker = (NumberPicker) findViewById(PickerResources.WidgetIds.date_month);
		yearPicker = (NumberPicker) findViewById(PickerResources.WidgetIds.date_year);

		//update hide states of year picker
		if (isYearPickerHidden()) {
			// Any of the three hooks returning true hides the year picker.
			yearPicker.setVisibility(View.GONE);
		}

		if (isYearPickerHiddenByMonth()) {
			yearPicker.setVisibility(View.GONE);
		}

		if (isYearPickerHiddenByDay()) {
			yearPicker.setVisibility(View.GONE);
		}

		// Setup up day picker
		dayPicker.setMinValue(1);
		dayPicker.setMaxValue(31);
		// Null display values leave the picker showing plain numbers; subclasses override the
		// create hooks to supply labels.
		if (dayNames != null) {
			dayPicker.setDisplayedValues(dayNames);
		}

		// Only an initial value; updateDisplay at the end of the constructor replaces it with the
		// calendar's day.
		dayPicker.setValue(20);
		dayPicker.setFormatter(NumberPicker.formatter);

		// Setup up month picker
		monthPicker.setMinValue(0);
		// Calendar.MONTH is zero-based, so 0..11 maps January..December directly.
		monthPicker.setMaxValue(11);
		if (monthNames != null) {
			monthPicker.setDisplayedValues(monthNames);
		}

		monthPicker.setValue(calendar.get(Calendar.MONTH));

		// Setup up year picker
		yearPicker.setMinValue(getMinYear());
		yearPicker.setMaxValue(getMaxYear());
		if (yearNames != null) {
			yearPicker.setDisplayedValues(yearNames);
		}

		yearPicker.setValue(calendar.get(Calendar.YEAR));

		//set up listeners
		monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Write the field into the calendar, then let updateDisplay redraw all three
				// pickers from it.
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, newVal);
				calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
				updateDisplay();
			}
		});

		dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				calendar.set(Calendar.DAY_OF_MONTH, newVal);
				updateDisplay();
			}
		});

		yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.YEAR, newVal);
				calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
				updateDisplay();
			}
		});

		updateDisplay();
	}

	private int getMaxYear() {
		// Year range is 1950..2100; only the minimum can be overridden.
		return 2100;
	}

	protected int getMinYear() {
		return 1950;
	}

	protected boolean isYearPickerHiddenByDay() {
		return false;
	}

	protected boolean isYearPickerHiddenByMonth() {
		return false;
	}

	protected boolean isYearPickerHidden() {
		return false;
	}

	protected String[] createDayDisplayValues() {
		return null;
	}

	protected String[] createMonthDisplayValues() {
		return null;
	}

	protected String[] createYearDisplayValues() {
		return null;
	}

	//===========================================================================

	/**
	 * @param context The context in which this view is created.
	 */
	public DatePicker(Context context) {
		this(context, null);
	}

	//===========================================================================

	protected void updateDisplay() {
		System.out.println("Month: " + calendar.get(Calendar.MONTH) + " Max: " + calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		// The range is set before the value so the day always fits the month; e.g. February 2015
		// allows 1..28, February 2016 allows 1..29.
		dayPicker.setMinValue(calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));

		monthPicker.setValue(calendar.get(Calendar.MONTH));
		yearPicker.setValue(calendar.get(Calendar.YEAR));
	}

	//===========================================================================

	/**
	 * @return The current date state of the date picker.
	 */
	public Date getDate() {
		return calendar.getTime();
	}

	/**
	 * @return The current day state of the date picker.
	 */
	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return The current month state of the date picker.
	 */
	public int getMonth() {
		// Zero-based, as Calendar.MONTH: January is 0.
		return calendar.get(Calendar.MONTH);
	}

	/**
	 * @return The current year state of the date picker.
	 */
	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Intializes the date picker with the provided calendar.
	 *
	 * @param calendar The calendar.
	 */
	public void setCalendar(Calendar calendar) {
		// Keeps the caller's object, so later picker changes modify that same calendar.
		this.calendar = calendar;
		updateDisplay();
	}

	public void setHideYearPicker(boolean hideYearPicker) {
	}
}
