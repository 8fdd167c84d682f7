package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.util.GenderUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Profile header of the Me page, styled like CardView's header. A tap opens the user's card.
 */
public class UserProfileView extends FrameLayout {

	private ImageView portrait;

	private ImageView gender;

	private TextView name;
	private TextView title;

	private TextView company;
	private ImageView verified;

	public UserProfileView(Context context) {
		super(context);
		initView(context);
	}

	public UserProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_user_profile, this, true);
		portrait = (ImageView) findViewById(R.id.portrait);
		gender = (ImageView) findViewById(R.id.gender);
		name = (TextView) findViewById(R.id.name);
		title = (TextView) findViewById(R.id.title);
		company = (TextView) findViewById(R.id.company);
		verified = (ImageView) findViewById(R.id.v);
		verified.setImageResource(R.drawable.ico_certification);
	}

	public void setUserinfo(final User user) {
		ImageLoader.getInstance().displayImage(user.portrait, portrait, GenderUtils.getPortraitOptions(user.gender));
		name.setText(user.realname);
		// As in CardView: gender 1 gets the female icon and orange name, any other value the male style.
		if (user.gender == 1) {
			gender.setImageResource(R.drawable.ico_me_female);
			name.setTextColor(Color.parseColor("#ff7200"));
		} else {
			gender.setImageResource(R.drawable.ico_me_male);
			name.setTextColor(getResources().getColor(R.color.lb_text_theme));
		}
		title.setText(FeedService.nullToEmpty(user.companyTitle));
		company.setText(FeedService.nullToEmpty(user.companyName));
		verified.setVisibility(user.credit > 2 ? VISIBLE : GONE);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CardActivity.start(getContext(), user.userId);
			}
		});
	}
}
