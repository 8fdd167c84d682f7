/*
 * Shows a user's detail fields (interests, industry, hometown, school, birthday), or a prompt in
 * their place that opens EditInfoActivity. Viewing your own profile always shows the details.
 * Viewing someone else's requires the signed-in user's locally stored User row to report an
 * infoPercent of 100.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.me.EditInfoActivity;
import cn.norvevik.qianlong.widget.AspectLockedFrameLayout;

import com.activeandroid.query.Select;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailInfoView extends FrameLayout {
	public DetailInfoView(Context context) {
		super(context);
		initView(context, null);
	}

	public DetailInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	/**
	 * These views are bound once in initView, and showInfo and showEditPrompt switch between them.
	 */
	AspectLockedFrameLayout uncompletionView;
	LabelTextView interests;
	LabelTextView industry;
	LabelTextView hometown;
	LabelTextView school;
	LabelTextView birthday;
	LinearLayout detailLayout;

	private void initView(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.view_user_detail_info, this, true);
		detailLayout = (LinearLayout)findViewById(R.id.detail);
		uncompletionView = (AspectLockedFrameLayout)findViewById(R.id.uncompletion);
		interests = (LabelTextView)findViewById(R.id.interests);
		industry = (LabelTextView)findViewById(R.id.industry);
		hometown = (LabelTextView)findViewById(R.id.hometown);
		school = (LabelTextView)findViewById(R.id.school);
		birthday = (LabelTextView)findViewById(R.id.birthday);
	}

	public void setUserinfo(User user) {
		if(user.userId == AccountStore.getInstance().getUserId()){
			showInfo(user);
		}else {
			// The signed-in user is read from the local ActiveAndroid table by the user_user_id
			// column, with the id passed as a string argument.
			User me = new Select().from(User.class).where("user_user_id=?", AccountStore.getInstance().getUserId() + "").executeSingle();
			// A missing row counts as incomplete, so an infoPercent of 80 and no stored row both
			// show the prompt.
			if (me == null || me.infoPercent != 100)
				showEditPrompt();
			else
				showInfo(user);
		}

	}

	private void showEditPrompt() {
		detailLayout.setVisibility(GONE);
		uncompletionView.setVisibility(VISIBLE);
		uncompletionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getContext(), "me_self_info_edit");
				Intent intent = new Intent(getContext(), EditInfoActivity.class);
				getContext().startActivity(intent);
			}
		});
	}

	private void showInfo(User user) {
		detailLayout.setVisibility(VISIBLE);
		uncompletionView.setVisibility(GONE);
		interests.setText(user.interests);
		industry.setText(user.industry);

		String location = "";
		// Hometown is filled only when both province and city are present, giving "province,city".
		// If either is missing, the field is cleared.
		if (!TextUtils.isEmpty(user.province) && !TextUtils.isEmpty(user.city)) {
			location = user.province + "," + user.city;
		}
		hometown.setText(location);
		school.setText(user.school);
		birthday.setText(formatBirthday(user));
	}

	/**
	 * Reformats a yyyy-MM-dd birthday into the yyyy年MM月dd日 pattern, so "1990-05-01" becomes
	 * "1990年05月01日". An empty or unparsable value yields an empty string.
	 */
	private String formatBirthday(User user) {
		String birthdayText = "";
		if (user == null || TextUtils.isEmpty(user.birthday)) {
			return birthdayText;
		}

		SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			Date date = originalFormat.parse(user.birthday);
			SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
			birthdayText = targetFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// When birthdayShield is 1, the secrecy string replaces the date, whether or not parsing
		// worked. A null shield leaves the date visible.
		if (user == null || user.birthdayShield == null || user.birthdayShield != 1) {
			return birthdayText;
		}else{
			return getContext().getString(R.string.secrecy);
		}
	}

}
