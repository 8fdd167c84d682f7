/*
 * Shows a user's business card. setUserinfo loads the portrait, fills the shared header through
 * bindHeader, then fills the email and phone lines. The child views are found once in initView, so
 * setUserinfo can be called again to bind a different user.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.PersonInfoFormatter;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CardView extends FrameLayout{

	private ImageView portrait;

	private ImageView gender;

	private TextView name;
	private TextView title;

	private TextView company;
	private ImageView verified;

	private TextView email;
	private TextView phone;

	public CardView(Context context) {
		super(context);
		initView(context, null);
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.view_card, this, true);
		portrait = (ImageView) findViewById(R.id.portrait);
		gender = (ImageView) findViewById(R.id.gender);
		name = (TextView) findViewById(R.id.name);
		title = (TextView) findViewById(R.id.title);
		company = (TextView) findViewById(R.id.company);
		email = (TextView) findViewById(R.id.email);
		phone = (TextView) findViewById(R.id.phone);
		verified = (ImageView) findViewById(R.id.v);
	}

	public void setUserinfo(final User user){
		ImageLoader.getInstance().displayImage(user.portrait, portrait, GenderUtils.getPortraitOptions(user.gender));
		portrait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getContext(), "card_user_portrait");
				// The viewer opens only when there is a URL and the image is already in the
				// loader's disk cache. Otherwise the tap is only recorded for analytics.
				if (TextUtils.isEmpty(user.portrait)
						|| ImageLoader.getInstance().getDiskCache().get(user.portrait) == null) {
					return;
				}
				ArrayList<String> images = new ArrayList<>();
				images.add(user.portrait);
				Intent intent = new Intent(getContext(), PhotoViewerActivity.class);
				intent.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.isCanSavePicture", true);
				intent.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_IMAGES",images);
				getContext().startActivity(intent);
			}
		});

		bindHeader(user, name, gender, title, company, verified);
		// A null email becomes an empty string, so the line shows just the prefix.
		email.setText(String.format("邮箱:%s",user.email == null ? "" : user.email));
		phone.setText(String.format("手机:%s", formatPhone(user)));
	}

	/** Name, gender style, title, company and verified badge: the header that UserProfileView shares. */
	static void bindHeader(User user, TextView name, ImageView gender, TextView title, TextView company, ImageView verified) {
		name.setText(user.realname);
		// Gender 1 gets the ico_me_female icon and a fixed name color. Every other value, unknown
		// ones included, gets the male icon and the theme color.
		if (user.gender == 1) {
			gender.setImageResource(R.drawable.ico_me_female);
			name.setTextColor(Color.parseColor("#ff7200"));
		}else{
			gender.setImageResource(R.drawable.ico_me_male);
			name.setTextColor(name.getResources().getColor(R.color.lb_text_theme));
		}

		title.setText(FeedService.nullToEmpty(user.companyTitle));
		company.setText(FeedService.nullToEmpty(user.companyName));
		// The badge needs a credit of at least 3: credit 3 shows it, credit 2 hides it.
		if(user.credit > 2)
			verified.setVisibility(VISIBLE);
		else
			verified.setVisibility(GONE);
	}

	/**
	 * Returns the mobile number, or an empty string when it is null. When telShield is 1 it
	 * returns PersonInfoFormatter.maskTail of the number instead.
	 */
	private String formatPhone(User user){
		String textPhone = user.mobile == null?"":user.mobile;
		// The null check comes first because telShield is boxed, and comparing a null Integer with
		// 1 would throw on unboxing.
		if (user.telShield != null && user.telShield == 1) {
			textPhone = PersonInfoFormatter.maskTail(user.mobile);
		}
		return textPhone;
	}
}
