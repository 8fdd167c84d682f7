/*
 * Fills the Me page's profile header from a User and opens that user's card on a tap. The view
 * inflates view_user_profile once and keeps its child views. setUserinfo loads the portrait
 * through ImageLoader, leaves the header's text and icons to CardView.bindHeader, and installs the
 * click handler.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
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
		// Inflating with attach true puts the layout inside this frame, so the lookups below find
		// its children.
		LayoutInflater.from(context).inflate(R.layout.view_user_profile, this, true);
		portrait = (ImageView) findViewById(R.id.portrait);
		gender = (ImageView) findViewById(R.id.gender);
		name = (TextView) findViewById(R.id.name);
		title = (TextView) findViewById(R.id.title);
		company = (TextView) findViewById(R.id.company);
		verified = (ImageView) findViewById(R.id.v);
		// The verified mark's picture is fixed here; bindHeader receives the view and handles it
		// from then on.
		verified.setImageResource(R.drawable.ico_certification);
	}

	public void setUserinfo(final User user) {
		// The options come from the user's gender, so the gender's default head shows while
		// loading, on failure and for an empty URL.
		ImageLoader.getInstance().displayImage(user.portrait, portrait, GenderUtils.getPortraitOptions(user.gender));
		CardView.bindHeader(user, name, gender, title, company, verified);

		// Each call replaces the previous listener, and the final user is captured, so a tap
		// always opens the card of the user bound most recently.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CardActivity.start(getContext(), user.userId);
			}
		});
	}
}
