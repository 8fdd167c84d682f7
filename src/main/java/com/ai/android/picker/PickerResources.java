/*
 * Holds only constants: two nested holders give picker-facing names to the app's generated R ids,
 * one holder for layouts and one for widget ids.
 */
package com.ai.android.picker;

import cn.norvevik.qianlong.R;

/**
 * The app resources the pickers inflate and look up.
 */
public final class PickerResources {

	public static final class LayoutIds {
		public static final int date_picker = R.layout.date_picker;
		public static final int time_picker = R.layout.time_picker;
	}

	public static final class WidgetIds {
		public static final int date_day = R.id.date_day;
		public static final int date_month = R.id.date_month;
		public static final int date_year = R.id.date_year;
		public static final int time_hours = R.id.time_hours;
		public static final int time_minutes = R.id.time_minutes;
		public static final int time_switcher = R.id.time_switcher;
	}
}
