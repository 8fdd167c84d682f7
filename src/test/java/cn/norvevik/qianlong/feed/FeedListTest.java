/*
 * Checks the feed lists against the test backend: after signing in, a test launches either an
 * organization's feed screen or the general feed list and reads back which feed ids each list
 * holds through shown(). The org test finds the pager's tab fragments by tag, then checks one
 * tab's ids and another tab's empty view. The paging test posts 20 feeds first, then uses pullUp()
 * to make a pull-up gesture and expects older feeds to be added to the list.
 */
package cn.norvevik.qianlong.feed;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedPostRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.activity.FeedListActivity;
import cn.norvevik.qianlong.ui.feed.activity.OrgFeedListActivity;

import static org.junit.Assert.*;

public class FeedListTest extends FeedTestBase {

    /** The ids of the feeds a fragment's list shows. */
    private static List<Integer> shown(View root) {
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.feed_list)).getRefreshableView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows that are not Feed objects are skipped, so the result holds only feed ids, in
            // list order. An empty list gives an empty result.
            if (item instanceof Feed) ids.add(((Feed) item).feedId);
        }
        return ids;
    }

    @Test
    public void orgFeedListShowsSecretaryFeedsAndTheOrgPartiesTab() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        OrgFeedListActivity a = launch(OrgFeedListActivity.class,
                OrgFeedListActivity.createIntent(RuntimeEnvironment.getApplication(), ORG, "千龙商会", 0));
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // these two lookups fetch the tabs at positions 0 and 2.
        Fragment featured = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        Fragment parties = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        await(() -> shown(featured.getView()).equals(List.of(4)));
        await(() -> parties.getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertTrue(find(parties.getView(), android.widget.TextView.class, a.getString(R.string.empty_org_feed_activity_tip)) != null);
    }

    private static void pullUp(PullToRefreshListView v) {
        ListView list = v.getRefreshableView();
        // Selecting the last row first puts the list at its end, so the upward drag below is read
        // as a pull from the bottom.
        list.setSelection(list.getCount() - 1);
        idleFor(600);
        long t = SystemClock.uptimeMillis();
        // The three events drag from y=400 up to y=100, a 300-pixel swipe upward, and all carry
        // the same time stamp.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100, 0));
    }

    @Test
    public void typeListShowsTwentyAndPagesOlderFeedsOnPullUp() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        for (int i = 0; i < 20; i++) {
            FeedPostRequest post = new FeedPostRequest(1);
            post.setContent("动态" + i);
            post.execute();
        }
        FeedListActivity a = launch(FeedListActivity.class, FeedListActivity.createIntent(RuntimeEnvironment.getApplication(), null));
        View root = a.findViewById(R.id.fragment_container);
        // The first page is expected to hold 19 feeds and not feed 2. After the pull-up, the list
        // grows to 21 and includes it.
        await(() -> shown(root).size() == 19);
        assertFalse(shown(root).contains(2));
        pullUp((PullToRefreshListView) root.findViewById(R.id.feed_list));
        await(() -> shown(root).size() == 21 && shown(root).contains(2));
    }
}
