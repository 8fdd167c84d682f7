/*
 * Picker that returns one date and time, in epoch millis, to the caller. The intent supplies a
 * title and optional current, minimum and maximum millis, with 0 meaning absent; a single Calendar
 * starts from the current value, else the minimum for end-time requests, else now. The month, day,
 * hour and minute pickers each write their field into that Calendar, and the year moves only when
 * the month wraps between December and January. On confirm, a value outside the bounds is snapped
 * to the bound and the screen stays open; otherwise the millis and separate fields become an OK
 * result.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.CommonUtils;

import com.ai.android.picker.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PartyTimePickerActivity extends Activity implements View.OnClickListener {

	public static final String EXTRA_TITLE = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.title";

	public static final String EXTRA_PICK_YEAR = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_pick_year";

	public static final String EXTRA_PICK_MONTH = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_pick_month";

	public static final String EXTRA_PICK_DAY_OF_MONTH = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_pick_day_of_month";

	public static final String EXTRA_PICK_AM_PM = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_pick_am_pm";

	public static final String EXTRA_PICK_HOUR = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_pick_hour";

	public static final String EXTRA_PICK_MINUTE = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_pick_minute";

	public static final String EXTRA_PICK_DATE = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_pick_date";

	public static final String EXTRA_CURR_DATE = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_curr_date";

	public static final String EXTRA_MIN_DATE = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_min_date";

	public static final String EXTRA_MAX_DATE = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_max_date";

	public static final String EXTRA_REQUEST_CODE = "cn.norvevik.qianlong.ui.dynamic.TimePickerActivity.extra_request_code";

	private NumberPicker monthPicker;
	private NumberPicker dayPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private TextView titleView;
	private TextView yearView;

	private String title;
	/**
	 * Start value and bounds in millis from the intent; 0 means not given, since every check
	 * requires a positive value.
	 */
	private long currentDate;
	private long minDate;
	private long maxDate;

	private Locale locale;
	/**
	 * Holds the value being picked: pickers mirror its fields and listeners write back into it, so
	 * it alone decides the result.
	 */
	private Calendar calendar;
	private String[] monthLabels;
	private String[] dayLabels;
	private String[] hourLabels;
	private String[] minuteLabels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());
		// Extras must be read before bindViews, which uses currentDate, minDate and the request
		// code to choose the starting time; the pickers must also be set up there before
		// setListeners attaches to them.
		readIntentExtras();

		bindViews();

		setListeners();

		initContent();

	}

	protected int getLayoutId() {
		return R.layout.activity_timepicker;
	}

	private void updateYearText() {
		yearView.setText(getString(R.string.party_year_text, calendar.get(Calendar.YEAR)));
	}

	private void adjustYearOnWrap(int oldVal, int newVal) {
		// Only a direct step between the two ends counts as a wrap: December (11) to January (0)
		// adds a year and January to December takes one away, so scrolling forward past December
		// shows the next year.
		if (oldVal == 0 && newVal == 11) {
			int newYear = calendar.get(Calendar.YEAR) - 1;
			calendar.set(Calendar.YEAR, newYear);
		} else if (oldVal == 11 && newVal == 0) {
			int newYear = calendar.get(Calendar.YEAR) + 1;
			calendar.set(Calendar.YEAR, newYear);
		}
	}

	protected void readIntentExtras() {
		Intent intent = getIntent();
		title = intent.getStringExtra(EXTRA_TITLE);
		currentDate = intent.getLongExtra(EXTRA_CURR_DATE, 0);
		minDate = intent.getLongExtra(EXTRA_MIN_DATE, 0);
		maxDate = intent.getLongExtra(EXTRA_MAX_DATE, 0);
	}

	protected void bindViews() {
		titleView = (TextView) findViewById(R.id.title);
		yearView = (TextView) findViewById(R.id.party_year);
		monthPicker = (NumberPicker) findViewById(R.id.party_month);
		dayPicker = (NumberPicker) findViewById(R.id.party_day);
		hourPicker = (NumberPicker) findViewById(R.id.party_hour);
		minutePicker = (NumberPicker) findViewById(R.id.party_minute);

		locale = this.getResources().getConfiguration().locale;
		calendar = Calendar.getInstance(locale);
		// Start from now; this is replaced below if a current date, or for an end-time request a
		// minimum date, was given.
		calendar.setTimeInMillis(System.currentTimeMillis());

		if (currentDate > 0) {
			calendar.setTimeInMillis(currentDate);
		} else {
			int requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
			// 结束时间, 默认显示值为开始时间
			if (requestCode == PartyContentPublishActivity.REQUEST_END_TIME && minDate != 0) {
				calendar.setTimeInMillis(minDate);
			}
		}

		setupPickers();
	}

	protected void setListeners() {
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The day is parked at 1 before the month changes so the lenient Calendar cannot
				// roll an overlong day into the next month; e.g. 31 January moved to February
				// becomes 1 February, then the day is clamped to min(31, 28) = 28.
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, newVal);
				calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
				// The day picker is rebuilt because the new month may have a different number of
				// days.
				setupDayPicker();
				// The wrap runs after the month is set, so it only changes the year field.
				adjustYearOnWrap(oldVal, newVal);
				updateYearText();
			}
		});
		dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Day values start at 1, as Calendar.DAY_OF_MONTH does, so no offset is needed;
				// hour and minute values likewise map directly.
				calendar.set(Calendar.DAY_OF_MONTH, newVal);
			}
		});
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				calendar.set(Calendar.HOUR_OF_DAY, newVal);
			}
		});
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				calendar.set(Calendar.MINUTE, newVal);
			}
		});

	}

	protected void initContent() {
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}

		updateYearText();
	}

	private void setupPickers() {
		monthLabels = buildMonthLabels();
		// Month values run 0 to 11 to match Calendar.MONTH, while the labels read 1月 to 12月.
		monthPicker.setDisplayedValues(monthLabels);
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(11);
		monthPicker.setValue(calendar.get(Calendar.MONTH));

		setupDayPicker();

		hourLabels = buildHourLabels();
		hourPicker.setDisplayedValues(hourLabels);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		hourPicker.setFormatter(NumberPicker.formatter);

		minuteLabels = buildMinuteLabels();
		minutePicker.setDisplayedValues(minuteLabels);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		minutePicker.setFormatter(NumberPicker.formatter);
	}

	private void setupDayPicker() {
		dayLabels = buildDayLabels();
		dayPicker.setDisplayedValues(dayLabels);
		dayPicker.setMinValue(1);
		// The range follows the Calendar's current month, 28 to 31 days, and the value is set
		// after the range so it falls inside it.
		dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		dayPicker.setFormatter(NumberPicker.formatter);
	}

	private String[] buildMinuteLabels() {
		String[] minuteLabels = new String[60];
		for (int i = 0; i < minuteLabels.length; i++) {
			minuteLabels[i] = i + "分";
		}
		return minuteLabels;
	}

	private String[] buildHourLabels() {
		String[] hourLabels = new String[24];
		for (int i = 0; i < hourLabels.length; i++) {
			hourLabels[i] = i + "时";
		}
		return hourLabels;
	}

	private String[] buildDayLabels() {
		// Always 31 labels, with value v shown by label v - 1, e.g. 1 as 1日; a shorter month
		// leaves the last labels outside the range.
		String[] dayLabels = new String[31];
		for (int i = 0; i < dayLabels.length; i++) {
			dayLabels[i] = (i + 1) + "日";
		}
		return dayLabels;
	}

	private String[] buildMonthLabels() {
		String[] monthLabels = new String[12];
		for (int i = 0; i < monthLabels.length; i++) {
			monthLabels[i] = (i + 1) + "月";
		}
		return monthLabels;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// PartyContentPublishActivity acts only on RESULT_OK, so backing out leaves its earlier
		// value in place.
		setResult(RESULT_CANCELED);
		dismissWithoutResult();
	}

	private void dismissWithoutResult() {
		finish();
	}

	private void finishActivity() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// The result is set and the screen closed only when the value passes both bounds;
			// otherwise it stays open showing the snapped value.
			if (validateSelection()) {
				putResultExtras();
				finishActivity();
			}
			break;
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finishActivity();
			break;
		default:
			break;
		}
	}

	private boolean validateSelection() {
		boolean isValid = true;
		// The lower bound rejects equality: a value equal to minDate is refused, while one equal
		// to maxDate below is accepted.
		if (minDate > 0 && minDate >= calendar.getTimeInMillis()) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分", getResources().getConfiguration().locale);
			String minDateStr = dateFormat.format(new Date(minDate));
			String msg = null;
			// The request code picks the message: the start-time code reports the current-time
			// limit, the end-time code the start-time limit, and any other code a generic minimum.
			int requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
			if (requestCode == PartyContentPublishActivity.REQUEST_START_TIME) {
				msg = getString(R.string.start_time_could_not_before_curr_time, minDateStr);
				CommonUtils.showToast(this, msg);
			} else if (requestCode == PartyContentPublishActivity.REQUEST_END_TIME) {
				msg = (getString(R.string.end_time_could_not_before_start_time, minDateStr));
				CommonUtils.showToast(this, msg);
			} else {
				msg = (getString(R.string.pick_time_could_not_before_min_time, minDateStr));
				CommonUtils.showToast(this, msg);
			}
			// The pickers are moved to the bound so the user sees the nearest allowed value.
			setCalendarMillis(minDate);
			isValid = false;
		}

		if (maxDate > 0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分", getResources().getConfiguration().locale);
			String maxDateStr = dateFormat.format(new Date(maxDate));
			// Only a value strictly after maxDate fails.
			if (maxDate < calendar.getTimeInMillis()) {
				CommonUtils.showToast(this, (getString(R.string.pick_time_could_not_after_max_time, maxDateStr)));
				setCalendarMillis(maxDate);
				isValid = false;
			}
		}
		return isValid;
	}

	private void setCalendarMillis(long millis) {
		// Every picker is refreshed from the new millis, and the day picker is rebuilt since the
		// new month may differ in length.
		calendar.setTimeInMillis(millis);
		updateYearText();
		monthPicker.setValue(calendar.get(Calendar.MONTH));
		setupDayPicker();
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
	}

	private void putResultExtras() {
		Intent intent = new Intent();
		// EXTRA_PICK_DATE is the value the publisher reads; it keeps the seconds and milliseconds
		// of the starting value, as no picker sets them. The separate fields follow Calendar's
		// conventions: month 0 to 11, hour 0 to 23.
		intent.putExtra(EXTRA_PICK_DATE, calendar.getTimeInMillis());
		intent.putExtra(EXTRA_PICK_YEAR, calendar.get(Calendar.YEAR));
		intent.putExtra(EXTRA_PICK_MONTH, calendar.get(Calendar.MONTH));
		intent.putExtra(EXTRA_PICK_DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
		intent.putExtra(EXTRA_PICK_HOUR, calendar.get(Calendar.HOUR_OF_DAY));
		intent.putExtra(EXTRA_PICK_MINUTE, calendar.get(Calendar.MINUTE));
		setResult(RESULT_OK, intent);
	}

}
