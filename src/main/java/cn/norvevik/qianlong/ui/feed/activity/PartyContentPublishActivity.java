/*
 * Publish screen for a party post that adds a start time, an end time and a place to the inherited
 * publish flow. Tapping a time or address view launches PartyTimePickerActivity or
 * LocaleSetActivity for a result. onActivityResult stores the picked millis, or the city and
 * address, in fields and redraws their text. Each time pick is bounded by the other: the start
 * picker gets now as its minimum and the end time, if set, as its maximum, while the end picker
 * gets the start time, or now, as its minimum. isContentValid and buildPostRequest require and
 * send these values after the base class's own checks and fields.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedPostRequest;
import cn.norvevik.qianlong.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 派对发布
 */
public class PartyContentPublishActivity extends CommonContentPublishActivity implements View.OnClickListener {
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView addressView;
	/**
	 * Epoch millis returned by the picker; null before the first pick, and both null and 0 count
	 * as unset in the checks below.
	 */
	private Long startTime;
	private Long endTime;
	/**
	 * Set together from LocaleSetActivity's result; only partyAddress is validated and sent, while
	 * partyCity only prefixes the displayed text.
	 */
	private String partyCity;
	private String partyAddress;
	private TextView cityView;

	/**
	 * Used as startActivityForResult codes and also passed to the picker as an extra, where the
	 * start and end codes choose its default time and its error message.
	 */
	public static final int REQUEST_START_TIME = 1001;
	public static final int REQUEST_END_TIME = 1002;
	public static final int REQUEST_LOCALE = 1003;
	public static final int REQUEST_RESERVED = 1004;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_feed_party_content_publish;
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initViews() {
		super.initViews();
		startTimeView = (TextView) findViewById(R.id.party_start_time);
		endTimeView = (TextView) findViewById(R.id.party_end_time);
		addressView = (TextView) findViewById(R.id.party_adress);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		addressView.setOnClickListener(this);
	}

	@Override
	protected void initAfterListeners() {
		super.initAfterListeners();
		showStartTimeView();
	}

	private void showStartTimeView() {
		View startTimeRow = findViewById(R.id.party_start_time);
		startTimeRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.party_start_time:
			pickStartTime();
			break;
		case R.id.party_end_time:
			pickEndTime();
			break;
		case R.id.party_adress:
			pickLocale();
			break;
		default:
			break;
		}
	}

	private void pickStartTime() {
		long currDate = System.currentTimeMillis();
		// 0 tells the picker there is no upper bound, so with no end time yet any start from now
		// on can be chosen.
		long maxDate = 0;
		if (endTime != null && endTime > 0) {
			maxDate = endTime;
		}
		openTimePicker(REQUEST_START_TIME, getString(R.string.party_start_time), currDate, maxDate);
	}

	private void pickEndTime() {
		long currDate = System.currentTimeMillis();
		// The end may not precede the start; with no start picked yet the lower bound falls back
		// to now.
		if (startTime != null && startTime > 0) {
			currDate = startTime;
		}
		long minDate = 0;
		if (endTime != null && endTime > 0) {
			minDate = endTime;
		}
		openTimePicker(REQUEST_END_TIME, getString(R.string.party_end_time), currDate, 0);
	}

	/**
	 * Opens the time picker; currDate is passed as the earliest selectable date.
	 */
	private void openTimePicker(int requestCode, String title, long currDate, long maxDate) {
		Intent intent = new Intent(this, PartyTimePickerActivity.class);
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra(PartyTimePickerActivity.EXTRA_TITLE, title);
		}
		intent.putExtra(PartyTimePickerActivity.EXTRA_MIN_DATE, currDate);
		intent.putExtra(PartyTimePickerActivity.EXTRA_MAX_DATE, maxDate);
		intent.putExtra(PartyTimePickerActivity.EXTRA_REQUEST_CODE, requestCode);
		startActivityForResult(intent, requestCode);
	}

	private void pickLocale() {
		com.umeng.analytics.b_2.b(this, "feed_publish_set_locale");
		Intent intent = new Intent(PartyContentPublishActivity.this, LocaleSetActivity.class);
		startActivityForResult(intent, REQUEST_LOCALE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed pick changes state; a cancelled picker leaves the previous value and
		// text in place.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_START_TIME) {
				long startTimeMs = data.getLongExtra(PartyTimePickerActivity.EXTRA_PICK_DATE, 0);
				startTime = startTimeMs;
				updateTimeTexts();
			} else if (requestCode == REQUEST_END_TIME) {
				long endTimeMs = data.getLongExtra(PartyTimePickerActivity.EXTRA_PICK_DATE, 0);
				endTime = endTimeMs;
				updateTimeTexts();
			} else if (requestCode == REQUEST_LOCALE) {
				partyCity = data.getStringExtra("cn.norvevik.qianlong.ui.dynamic.LocaleSetActivity.extra_party_city");
				partyAddress = data.getStringExtra("cn.norvevik.qianlong.ui.dynamic.LocaleSetActivity.extra_party_address");
				updateAddressText();
			}
		}
		// Runs for every returned result, cancelled ones included, so the keyboard stays hidden
		// after any picker.
		CommonUtils.hideKeyboard(this, contentEdit);
	}

	private void updateAddressText() {
		// Joins city and address with a space, e.g. city "A" and address "B" give "A B"; a null or
		// blank city shows the address alone.
		String address = "";
		if (partyCity != null) {
			address = partyCity;
		}
		if (!TextUtils.isEmpty(address.trim())) {
			address += (" " + partyAddress);
		} else {
			address = partyAddress;
		}
		addressView.setText(address);
	}

	private void updateTimeTexts() {
		if (startTime != null && startTime > 0) {
			// Shows month.day and 24-hour time, e.g. 5 March at 09:07 becomes "03.05 09:07"; an
			// unset time keeps whatever text its view already has.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm", getResources().getConfiguration().locale);
			String startTimeStr = dateFormat.format(new Date(startTime));
			startTimeView.setText(startTimeStr);
		}
		if (endTime != null && endTime > 0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm", getResources().getConfiguration().locale);
			String endTimeStr = dateFormat.format(new Date(endTime));
			endTimeView.setText(endTimeStr);
		}
	}

	@Override
	protected boolean isContentValid() {
		// Base checks run first, and the party checks run only when they pass; those report just
		// the first missing item, in the order start, end, address.
		boolean isValid = super.isContentValid();
		if (isValid) {
			isValid = validateTimeAndLocation();
		}
		return isValid;
	}

	private boolean validateTimeAndLocation() {
		boolean isValid = false;
		if (startTime == null || startTime == 0) {
			CommonUtils.showToast(this, getString(R.string.party_start_time_null_tip));
		} else if (endTime == null || endTime == 0) {
			CommonUtils.showToast(this, getString(R.string.party_end_time_null_tip));
		} else if (TextUtils.isEmpty(partyAddress)) {
			CommonUtils.showToast(this, getString(R.string.party_locale_null_tip));
		} else {
			isValid = true;
		}
		return isValid;
	}

	protected Long getStartTime() {
		return startTime;
	}

	protected Long getEndTime() {
		return endTime;
	}

	protected String getAddress() {
		return partyAddress;
	}

	@Override
	protected FeedPostRequest buildPostRequest() {
		FeedPostRequest request = super.buildPostRequest();
		// The address is sent without the city.
		request.setTimeAndLocation(getStartTime(), getEndTime(), getAddress());
		return request;
	}

	@Override
	protected boolean hasUnsavedContent() {
		// A non-empty title also counts as unsaved input, even when the base class reports none.
		boolean hasUnsavedContent = super.hasUnsavedContent();
		if (!TextUtils.isEmpty(this.getTitleContent())) {
			hasUnsavedContent = true;
		}
		return hasUnsavedContent;
	}

	public static void start(Context context) {
		context.startActivity(new Intent(context, PartyContentPublishActivity.class).putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", 8));
	}

}
