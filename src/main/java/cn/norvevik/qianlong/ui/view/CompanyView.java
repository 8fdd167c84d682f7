/*
 * Builds a vertical list of company entries from scratch on each setCompanies call. A null or
 * empty list yields one placeholder, which opens the liveapp sign-up page when entry is allowed.
 * Otherwise each company becomes either a blank placeholder, if it has no liveappUrl, or a
 * clickable entry with logo, name and view count. Tapping an entry opens BrowserActivity with the
 * URL chosen by getLiveappUrl.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.Company;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.PersonInfoFormatter;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CompanyView extends LinearLayout {
	public CompanyView(Context context) {
		super(context);
		initView(context, null);
	}

	public CompanyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setCompanies(ArrayList<Company> companies, boolean isLiveappEntryAllowed) {
		removeAllViews();
		if (companies == null || companies.size() == 0) {
			if(isLiveappEntryAllowed) {
				View placeholder = addPlaceholderItem(this, R.drawable.ico_unopened, "申请开通");
				placeholder.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openLiveapp();
					}
				});
			}else{
				addPlaceholderItem(this, R.drawable.ico_unopened,"");
			}
		} else {
			int size = companies.size();
			Company company;
			for (int i = 0; i < size; i++) {
					company = companies.get(i);

				// A company without a liveappUrl gets a placeholder with no click listener and no
				// divider.
				if(TextUtils.isEmpty(company.liveappUrl)) {
					addPlaceholderItem(this, R.drawable.ico_unopened,"");
				}else {
					addCompanyItem(companies.get(i),isLiveappEntryAllowed, this);
					// A divider follows an entry unless the entry sits at the last index. For
					// three companies that all have URLs this gives entry, divider, entry,
					// divider, entry.
					if (i != size - 1)
						addDivider(this);
				}
			}
		}

	}

	/**
	 * Builds the sign-up address from the liveapp_login_url string resource plus the signed-in
	 * account's org and user ids as query parameters. It then hands the address to BrowserActivity
	 * in the extra_url extra.
	 */
	protected void openLiveapp() {
		Intent intent = new Intent(getContext(), BrowserActivity.class);
		String url = getResources().getString(R.string.liveapp_login_url);
		String liveapp_url = url + "?org_id=" + AccountStore.getInstance().getOrgId();
		liveapp_url = liveapp_url + "&&user_id=" +AccountStore.getInstance().getUserId();
		if (!TextUtils.isEmpty(liveapp_url)) {
			intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url", liveapp_url);
			getContext().startActivity(intent);
		}
	}

	private void addCompanyItem(final Company company, final boolean liveappAllowed, LinearLayout parent) {
		// Inflating against the parent without attaching gives the item the layout params from its
		// XML. addView then appends it at the end.
		final View item = LayoutInflater.from(getContext()).inflate(R.layout.view_company_intro, parent, false);
		parent.addView(item);

		item.setBackgroundResource(R.drawable.lb_selectable_backgroud_light);
		item.setClickable(true);

		ImageView logo= (ImageView) item.findViewById(R.id.image);
		TextView title = (TextView) item.findViewById(R.id.title);
		TextView subtitle = (TextView) item.findViewById(R.id.subtitle);

		ImageLoader.getInstance().displayImage(company.logoUrl,logo, GenderUtils.COMPANY_LOGO_OPTIONS);
		title.setText(company.companyName);
		// pv is formatted with %s, so it appears as its string form followed by the suffix.
		subtitle.setText(String.format("%s次浏览", company.pv));

		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getContext(), "me_liveapp");
				Intent intent = new Intent(getContext(), BrowserActivity.class);
				if (!TextUtils.isEmpty(getLiveappUrl(company, liveappAllowed))) {
					intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url", getLiveappUrl(company, liveappAllowed));
					getContext().startActivity(intent);
				}
			}
		});
	}

	/**
	 * The signed-in user's own company switches to liveappList, but only when entry is allowed.
	 * Any other company, or a call with entry disallowed, uses liveappUrl.
	 */
	private String getLiveappUrl(Company company, boolean liveappAllowed) {
		String url = company.liveappUrl;
		if(PersonInfoFormatter.isCurrentUser(company.userId) && liveappAllowed){
			url = company.liveappList;
		}
		return url;
	}

	/**
	 * Uses the same row layout as a company entry and hides the subtitle. It returns the row so
	 * the caller can attach a click listener.
	 */
	private View addPlaceholderItem(LinearLayout parent, int imageRes, String title) {
		View item = LayoutInflater.from(getContext()).inflate(R.layout.view_company_intro, parent, false);
		parent.addView(item);

		item.setBackgroundResource(R.drawable.lb_selectable_backgroud_light);
		item.setClickable(true);

		ImageView logo= (ImageView) item.findViewById(R.id.image);
		TextView titleView = (TextView) item.findViewById(R.id.title);
		TextView subtitle = (TextView) item.findViewById(R.id.subtitle);

		logo.setImageResource(imageRes);
		titleView.setText(title);
		titleView.setTextColor(getResources().getColor(R.color.lb_text_theme));
		subtitle.setVisibility(GONE);

		return item;
	}

	private void addDivider(LinearLayout parent) {
		// Passing true attaches the divider directly as the last child.
		LayoutInflater.from(getContext()).inflate(R.layout.view_divider_horizontal_indentation, parent, true);
	}
}
