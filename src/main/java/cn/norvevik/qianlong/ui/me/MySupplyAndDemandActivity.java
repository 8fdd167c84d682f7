/*
 * Shows the user's supply and demand entries as two swipeable tabs. onCreate reads an organisation
 * id and a user id from the launching Intent, then builds a ViewPager whose adapter asks
 * SupplyDemandFragmentFactory for one fragment per tab. Each fragment receives its tab index, a
 * type string and both ids.
 */
package cn.norvevik.qianlong.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import com.astuetz.PagerSlidingTabStrip;

/**
 * 我的供需界面
 */
public class MySupplyAndDemandActivity extends LinkedBeActivity {

	/**
	 * Both extra keys are fully qualified with the class name; createIntent writes them and
	 * onCreate reads them.
	 */
	public static final String ARG_TOP_ORG_ID = "cn.norvevik.qianlong.ui.me.MySupplyAndDemandActivity.ARG_TOP_ORG_ID";
	public static final String ARG_USER_ID = "cn.norvevik.qianlong.ui.me.MySupplyAndDemandActivity.ARG_USER_ID";

	private PagerSlidingTabStrip tabStrip;
	private ViewPager pager;

	private SupplyDemandPagerAdapter adapter;

	private int topOrgId;

	private int userId;
	
	public static Intent createIntent(Context context, int topOrgId, int userId) {
		Intent intent = new Intent(context, MySupplyAndDemandActivity.class);
		intent.putExtra(ARG_USER_ID, userId);
		intent.putExtra(ARG_TOP_ORG_ID, topOrgId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extra leaves the id at -1, and that value is passed unchanged to every page
		// fragment.
		topOrgId = getIntent().getIntExtra(ARG_TOP_ORG_ID, -1);
		userId = getIntent().getIntExtra(ARG_USER_ID, -1);

		setTitle(getString(R.string.my_supply_remand));

		setContentView(R.layout.activity_my_supply_and_demand);

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabStrip.setTextSize(DensityUtils.spToPx(this, 16));
		pager = (ViewPager) findViewById(R.id.pager);

		adapter = new SupplyDemandPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);

		// 计算页1和页2之间的间距值，即4dp
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		// 页1和页2之间的值
		pager.setPageMargin(pageMargin);

		// This must follow setAdapter, because the strip builds its tabs from the adapter's page
		// titles.
		tabStrip.setViewPager(pager);
	}

	/**
	 * As a non-static inner class, it reads topOrgId and userId from the activity at the moment
	 * each fragment is created.
	 */
	public class SupplyDemandPagerAdapter extends FragmentPagerAdapter {

		/**
		 * PAGE_TITLES and PAGE_TYPES are parallel arrays, so index 1 pairs the second tab with
		 * "DEMAND". getCount uses the titles' length, so PAGE_TYPES must be at least as long.
		 */
		private final String[] PAGE_TITLES = { "我有", "我要" };
		private final String[] PAGE_TYPES = { "SUPPLY", "DEMAND" };

		public SupplyDemandPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return PAGE_TITLES[position];
		}

		@Override
		public int getCount() {
			return PAGE_TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			return SupplyDemandFragmentFactory.createFragment(position, PAGE_TYPES[position], topOrgId, userId);
		}
	}
}
