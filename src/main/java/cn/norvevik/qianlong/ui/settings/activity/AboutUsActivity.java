package cn.norvevik.qianlong.ui.settings.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import thirdparty.android.lib.dialogs.simple.DialogBuilder;
import thirdparty.android.lib.dialogs.simple.DialogCallback;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import java.util.Calendar;

public class AboutUsActivity extends LinkedBeActivity implements
		View.OnClickListener, DialogCallback {

	private TextView appNameView;
	private TextView copyrightView;
	private TextView contactPhoneView;

	/**
	 * Set by callContactPhone and read later by onPositiveButtonClicked, so it must be filled
	 * before the dialog's positive button fires.
	 */
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		setTitle(getString(R.string.setting_other_about_us));

		// Views are looked up first because the listener setup and showAppInfo both dereference
		// these fields.
		initViews();
		setListeners();
		showAppInfo();

	}

	private void initViews() {
		appNameView = (TextView) findViewById(R.id.app_name);
		copyrightView = (TextView) findViewById(R.id.copy_right);
		contactPhoneView = (TextView) findViewById(R.id.contact_phone);
	}

	private void setListeners() {
		contactPhoneView.setOnClickListener(this);
	}

	private void showAppInfo() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the package lookup fails, only the stack trace is printed and the name view keeps
			// its layout text.
			appNameView.setText(getString(R.string.app_name) + " V"
					+ info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Calendar calendar = Calendar.getInstance();
		copyrightView.setText(getString(R.string.copyright,
				calendar.get(Calendar.YEAR)));

		contactPhoneView.setText(getString(R.string.contact_phone,
				getString(R.string.contact_phone_number)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_phone:
			callContactPhone();
			break;

		default:
			break;
		}
	}

	private void callContactPhone() {
		phoneNumber = getString(R.string.contact_phone_number);
		// Dashes and surrounding spaces are removed, so a value like 12-34 is dialed as 1234.
		phoneNumber = phoneNumber.replaceAll("-", "").trim();
		// No dialog appears when the resource leaves nothing after cleanup.
		if (!TextUtils.isEmpty(phoneNumber)) {
			DialogBuilder.createBuilder(this, getSupportFragmentManager()).setMessage(phoneNumber).setPositiveButtonText(getString(R.string.call)).setNegativeButtonText(getString(R.string.cancel)).show();
		}
	}

	/** 拨打热线 **/
	@Override
	public void onPositiveButtonClicked(int action) {
		// The dialog sets no action id, so any positive click dials. ACTION_CALL places the call
		// directly rather than opening the dialer.
		Uri uri = Uri.parse("tel:" + phoneNumber);
		Log.d(getClass().getSimpleName(), "uri=" + uri);
		Intent it = new Intent(Intent.ACTION_CALL, uri);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
	
	@Override
	public void onNegativeButtonClicked(int action) {
	}

	@Override
	public void onNeutralButtonClicked(int action) {
	}

}
