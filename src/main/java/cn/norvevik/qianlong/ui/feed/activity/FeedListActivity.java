/*
 * Shows one FeedListFragment for a feed type that createIntent stores as an extra and onCreate
 * reads back, using -1 when the extra is absent.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.feed.fragment.FeedListFragment;

public class FeedListActivity extends LinkedBeActivity {

    /**
     * The key is prefixed with the class name to keep it apart from other extras carried on the
     * same Intent.
     */
    private final static String argFeedType = FeedListActivity.class.getName() + ".ARG_FEED_TYPE";
    private int feedType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        Intent action = getIntent();
        feedType = action.getIntExtra(argFeedType, -1);
        // Adds the fragment only into an empty container, so a fragment restored after recreation
        // is kept rather than replaced by a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, FeedListFragment.newInstance(feedType)).commit();
        }
    }

    public static Intent createIntent(Context context, Integer feedType) {
        return new Intent(context, FeedListActivity.class).putExtra(argFeedType, feedType);
    }
}
