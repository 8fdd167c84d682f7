/*
 * Base for screens that host one fragment. onCreate sets the layout, lets subclasses read data in
 * initData, adds createFragment's result to the container only when the container is empty, and
 * then sets the title from getTitleText.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

public abstract class FeedSingleFragmentActivity extends LinkedBeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initData();
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(getContainerId());
		// After recreation the fragment manager restores the earlier fragment, so a new one is
		// made only on first start and two fragments never stack.
		if (fragment == null) {
			fragment = createFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(getContainerId(), fragment);
			transaction.commit();
		}
		setTitle(getTitleText());
	}

	protected void initData() {
	}

	protected int getLayoutId() {
		return R.layout.activity_single_fragment;
	}

	protected int getContainerId() {
		return R.id.fragment_container;
	}

	protected abstract Fragment createFragment();

	protected abstract String getTitleText();
}
