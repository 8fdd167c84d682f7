package cn.norvevik.qianlong.ui.feed.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.FeedAdvice;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;

import org.jraf.android.backport.switchwidget.YQSwitch;

import java.util.List;

public class NewFeedListFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks {
	public static final String TAG = "NewFeedListFragment";
	private int lastFeedCount;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateFeedCount(loader, (Cursor) data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_new_feed_list, container,
				false);
	}

	private ViewPager viewPager;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
		viewPager.setAdapter(new FeedPagerAdapter(getFragmentManager()));
		getLoaderManager().restartLoader(7006, null, this);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
		activity.getSupportActionBar().setTitle("");
		if (activity.getSupportActionBar().getCustomView() != null) {
			View customView = activity.getSupportActionBar().getCustomView();
			YQSwitch switchBtn = (YQSwitch) customView
					.findViewById(R.id.feed_type_switch);
			if (switchBtn != null) {
				// page 1 of the pager is the org feed list
				if (viewPager != null) {
					switchBtn.setChecked(viewPager.getCurrentItem() == 1);
				}
				switchBtn
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton btn,
									boolean isOrgFeed) {
								if (isOrgFeed) {
									viewPager.setCurrentItem(1);
								} else {
									viewPager.setCurrentItem(0);
								}
							}
						});
				if (!switchBtn.isChecked()) {
					inflater.inflate(R.menu.menu_feed_list, menu);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.action_feed_menu:
			FeedService.showAddMenu((SherlockFragmentActivity) getActivity());
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
		case 7006:
			loader = new CursorLoader(getActivity(),
					ContentProvider.createUri(FeedAdvice.class, null),
					null,
					"feed_advice_top_org= ? "
							+ " and (feed_advice_feed_type_key = ? or feed_advice_feed_type_key = ? ) ",
					new String[] {
							String.valueOf(AccountStore.getInstance()
									.getOrgId()), "org", "user" }, null);
			break;
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	public void updateFeedCount(Loader<Cursor> loader, Cursor data) {
		List<FeedAdvice> list = SQLiteUtils.processCursor(FeedAdvice.class,
				data);
		int unreadCount = FeedAdvice.sumCounts(list);
		if (unreadCount == 0 && lastFeedCount > 0) {
			FeedService.cancelNotification(getActivity());

		}
		lastFeedCount = unreadCount;
		((MainActivity) getActivity()).updateFeedBadge(unreadCount > 0);
	}

	private class FeedPagerAdapter extends FragmentPagerAdapter {
		String[] classNames = { UserFeedListFragment.class.getName(),
				OrgFeedListFragment.class.getName() };

		public FeedPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return Fragment.instantiate(getActivity(), classNames[position]);
		}

		@Override
		public int getCount() {
			return classNames.length;
		}

	}
}
