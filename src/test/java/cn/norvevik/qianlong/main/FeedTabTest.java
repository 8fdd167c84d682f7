/*
 * Robolectric tests of the feed tab. User feeds load into a pull-to-refresh list, a like toggles
 * from a row, and the action-bar switch pages to the org feeds. A pushed feed lights the tab badge
 * until a refresh, and paging appends older feeds. row() always rebuilds a view from the adapter,
 * so each assertion reads the current state. Feeds a test needs are posted with FeedPostRequest
 * before the main screen starts, so the first load already sees them.
 */
package cn.norvevik.qianlong.main;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedPostRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.activity.CommonContentPublishActivity;
import cn.norvevik.qianlong.ui.feed.fragment.OrgFeedListFragment;
import cn.norvevik.qianlong.ui.feed.fragment.UserFeedListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTabTest extends MainTestBase {

    static PullToRefreshListView refreshView(Fragment f) {
        // The fragment's PullToRefreshListView. Tests take its inner refreshable ListView for
        // counts and rows.
        return (PullToRefreshListView) f.getView().findViewById(R.id.feed_list);
    }

    static View row(ListView list, int position) {
        // Builds a new view from the adapter on each call, so a later call reflects adapter
        // changes such as the like state.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void userFeedsLoadAndALikeFromTheListCounts() throws Exception {
        openMain(null);
        ListView list = refreshView(fragment(UserFeedListFragment.class)).getRefreshableView();
        // The adapter is null until the first load completes. The backend then supplies two feeds.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(texts(row(list, 0)).contains("周末一起打球，欢迎报名。"));
        assertTrue(texts(row(list, 1)).contains("今天和李总谈成了一个新项目，感谢商会牵线！"));
        View like = row(list, 0).findViewById(R.id.support_count);
        assertFalse(like.isSelected());
        // After the click, the row is rebuilt on each poll until the like shows as selected. The
        // count then reads 1.
        like.performClick();
        await(() -> row(list, 0).findViewById(R.id.support_count).isSelected());
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.support_count)).getText().toString());
    }

    @Test
    public void plusOpensPublishingAndTheSwitchShowsTheOrgFeeds() throws Exception {
        signInAs("13800000001", "org123456", ORG); // the org's own account publishes
        FeedPostRequest post = new FeedPostRequest(1);
        post.setContent("本周例会改到周五");
        post.execute();
        // The default account signs in again before the main screen opens.
        signInTo(ORG);
        startMain(null);
        // The feed menu item opens a dialog. Its add-image-text button starts the publishing
        // activity.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_feed_menu));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_image_text).performClick();
        assertEquals(CommonContentPublishActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        ((CompoundButton) main.getSupportActionBar().getCustomView().findViewById(R.id.feed_type_switch)).setChecked(true);
        // Checking the switch moves the view pager to page 1, where the org feed list is shown.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        ListView orgFeeds = refreshView(fragment(OrgFeedListFragment.class)).getRefreshableView();
        await(() -> orgFeeds.getAdapter() != null && orgFeeds.getAdapter().getCount() == 1);
        assertTrue(texts(row(orgFeeds, 0)).contains("本周例会改到周五"));
    }

    @Test
    public void unreadBadgeShowsAPushedFeedUntilTheListIsRefreshed() throws Exception {
        openMain(null);
        online();
        ListView list = refreshView(fragment(UserFeedListFragment.class)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View badge = main.findViewById(R.id.feed_badge);
        assertEquals(View.GONE, badge.getVisibility());
        // Only the badge reacts to this push. The refresh below clears it again.
        BackendServer.push(ZHANG, 15, "{\"msg\":\"李娜发布了动态\",\"fid\":3,\"mid\":1,\"ext\":{\"isOrgPublish\":0}}");
        await(() -> badge.getVisibility() == View.VISIBLE);
        idleFor(500); // the first refresh completes half a second after its response
        // setRefreshing starts a new refresh. The wait above keeps it from overlapping the refresh
        // that is still completing.
        refreshView(fragment(UserFeedListFragment.class)).setRefreshing();
        await(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void pullingUpLoadsTheNextPageOlderThanTheLastShown() throws Exception {
        signInTo(ORG);
        // 21 posts are one more than the 20 rows the first load waits for, so a further page
        // exists.
        for (int i = 1; i <= 21; i++) {
            FeedPostRequest post = new FeedPostRequest(1);
            post.setContent("动态" + i);
            post.execute();
        }
        // Deleting the stored feeds leaves the list with only what the first load fetches.
        new Delete().from(Feed.class).execute();
        startMain(null);
        UserFeedListFragment feeds = fragment(UserFeedListFragment.class);
        ListView list = refreshView(feeds).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        // Newest first: the last post, number 21, heads the list.
        assertTrue(texts(row(list, 0)).contains("动态21"));
        feeds.b(refreshView(feeds));
        // Older than the 20th: 动态1, the party and 张伟's first feed (supply feeds are not listed).
        await(() -> list.getAdapter().getCount() == 23);
        // Position 22 is the last of 20 + 3 rows, the oldest feed.
        assertTrue(texts(row(list, 22)).contains("今天和李总谈成了一个新项目，感谢商会牵线！"));
    }
}
