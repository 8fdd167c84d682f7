/*
 * Shows an organization's feeds as three swipeable tabs, each an OrgFeedListFragment picked by a
 * tag, with a PagerSlidingTabStrip bound to the ViewPager. createIntent packs the org id, the org
 * name (used as the title) and an optional starting tab. onCreate reads these extras, wires the
 * strip, pager and adapter, and then jumps to the requested tab. Each tab change logs an analytics
 * event.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.feed.fragment.OrgFeedListFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

/**
 * Org Feed Frame 
 *
 */
public class OrgFeedListActivity extends LinkedBeActivity {

	private static final String EXTRA_ORG_NAME = "cn.norvevik.qianlong.ui.feed.activity.OrgFeedListActivity.ARG_ORG_NAME";
	private static final String EXTRA_ORG_ID = "cn.norvevik.qianlong.ui.feed.activity.OrgFeedListActivity.ARG_ORG_ID";
	private static final String EXTRA_TAB_INDEX = "cn.norvevik.qianlong.ui.feed.activity.OrgFeedListActivity.ARG_TAB_INDEX";

	private int orgId;
	private String orgName;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private OrgFeedPagerAdapter pagerAdapter;


	public static Intent createIntent(Context context, int orgId, String orgName) {
		return new Intent(context, OrgFeedListActivity.class)
				.putExtra(EXTRA_ORG_ID, orgId)
				.putExtra(EXTRA_ORG_NAME, orgName);
	}


	public static Intent createIntent(Context context, int orgId, String orgName, int tabIndex) {
		return new Intent(context, OrgFeedListActivity.class)
				.putExtra(EXTRA_ORG_ID, orgId)
				.putExtra(EXTRA_ORG_NAME, orgName)
				.putExtra(EXTRA_TAB_INDEX, tabIndex);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing org id reads as -1, and a missing tab index as 0, the first tab.
		orgId = getIntent().getIntExtra(EXTRA_ORG_ID, -1);
		orgName   = getIntent().getStringExtra(EXTRA_ORG_NAME);
		int index = getIntent().getIntExtra(EXTRA_TAB_INDEX, 0);

		setTitle(orgName);
		setContentView(R.layout.activity_org_feed_list);

		tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);

		// Make tab text size to normal 
		tabStrip.setTextSize(DensityUtils.spToPx(this, 16));

		// Make tab with background while clicking 
		tabStrip.setTabBackground(R.drawable.lb_selectable_backgroud);

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {
						// Position 1 logs the news tag and 2 the others tag; position 0 and any
						// other value fall back to the activity tag.
						String tag = "org_feed_tab_activity";
						if (position == 1)
							tag = "org_feed_tab_news";
						else if (position == 2)
							tag = "org_feed_tab_others";

						MobclickAgent.onEvent(OrgFeedListActivity.this, tag);
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});

		viewPager = (ViewPager)findViewById(R.id.pager);
		// With three pages, any limit of 2 or more keeps every tab's fragment alive once it has
		// been created.
		viewPager.setOffscreenPageLimit(3);

		pagerAdapter = new OrgFeedPagerAdapter(getSupportFragmentManager());

		viewPager.setAdapter(pagerAdapter);
		// Example: 4 dp on a screen with density 2.0 becomes an 8 px gap between pages.
		final int pageMargin = (int)TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		// The strip reads page titles from the pager's adapter, so it is bound only after
		// setAdapter.
		tabStrip.setViewPager(viewPager);

		// Open the requested tab
		viewPager.setCurrentItem(index);
	}


	public class OrgFeedPagerAdapter extends FragmentPagerAdapter {

		/**
		 * titles and fragmentTags are parallel by position, and getCount uses titles.length, so
		 * both arrays must stay the same length.
		 */
		private final String[] titles = { "精选内容", "组织动态", "最新活动" };
		private final String[] fragmentTags = {
			OrgFeedListFragment.INDENTIFY_FEATURED,
			OrgFeedListFragment.INDENTIFY_MIEN,
			OrgFeedListFragment.INDENTIFY_ACTIVITY
		};

		public OrgFeedPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment gets the org id of the signed-in account from AccountStore.
			AccountStore session = AccountStore.getInstance();
			int userId = session.getOrgId();
			// The tag picks the list: featured (secretary) feeds, org feeds, or org parties.
			return OrgFeedListFragment.newInstance(fragmentTags[position], userId);
		}
	}
}
