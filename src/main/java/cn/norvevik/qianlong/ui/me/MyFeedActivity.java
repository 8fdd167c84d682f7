/*
 * Hosts one user-feed fragment, built from the user id and feed type found in the intent extras. A
 * feed type of -1, or a missing one, becomes null, and a missing user id stays -1. If the
 * container already holds a fragment, for example after recreation, that fragment is reused;
 * otherwise FeedService builds one. Either way it is committed into the container.
 */
package cn.norvevik.qianlong.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

public class MyFeedActivity extends LinkedBeActivity {

    private Integer feedType;
    private int feedUserId;

    /**
     * Sets only the feed type, so the activity will read the user id as -1.
     */
    public static Intent createIntentWithFeedType(Context context, int feedType) {
        return new Intent(context, MyFeedActivity.class)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", feedType);
    }

    /**
     * Sets no extras, so the feed type becomes null and the user id is -1.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MyFeedActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedType = getIntent().getIntExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", -1);
        if (feedType == -1) {
            feedType = null;
        }
        feedUserId = getIntent().getIntExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.extra_feed_user_id", -1);
        setContentView(R.layout.activity_myfeed);
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.myfeed_layout);
        if (frag == null) {
            frag = FeedService.createUserFeedFragment(Integer.valueOf(feedUserId), feedType);
        }
        getSupportFragmentManager().beginTransaction().replace(
                R.id.myfeed_layout, frag)
                .commit();
    }

    /**
     * Sets only the user id, so the feed type becomes null.
     */
    public static void start(Context context, int feed_user_id) {
        context.startActivity(new Intent(context, MyFeedActivity.class)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.extra_feed_user_id", feed_user_id));
    }
}
