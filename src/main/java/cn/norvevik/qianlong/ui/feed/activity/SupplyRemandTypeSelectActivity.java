/*
 * Offers a choice between two publish types. Tapping one logs an analytics event, opens the
 * publish screen through FeedService with type code 3 (have) or 4 (want), and closes the chooser.
 * A touch that no child view consumes also closes it.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.view.MotionEvent;
import android.view.View;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.umeng.analytics.MobclickAgent;

/**
 *  Select attach type: 'NEED' or 'SUPPLY'
 *
 */
public class SupplyRemandTypeSelectActivity extends FeedBaseActivity implements View.OnClickListener {

	private View typeHaveView, typeWantView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_supply_remand_type_select;
	}

	@Override
	protected void initViews() {
		typeHaveView = findViewById(R.id.feed_type_have);
		typeWantView	= findViewById(R.id.feed_type_want);
	}

	@Override
	protected void initListeners() {
		typeHaveView.setOnClickListener(this);
		typeWantView.setOnClickListener(this);
	}

	@Override
	protected void initData() {
	}

	/**
	 * Closes the chooser without picking a type.
	 */
	public void closeWindow(View w) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.feed_type_have: 
				MobclickAgent.onEvent(this, "feed_publish_type_have");
				FeedService.openPublishActivity(this, 3);
				finish();
				break;

			case R.id.feed_type_want: 
				MobclickAgent.onEvent(this, "feed_publish_type_want");
				FeedService.openPublishActivity(this, 4);
				finish();
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent gets only touches that no view consumed, so lifting a finger on
		// empty space dismisses the chooser.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
		}
		return super.onTouchEvent(event);
	}
}
