/*
 * Exercises the ActiveAndroid models directly. Each test opens a database by name through open,
 * saves model rows, then reads them back through queries, the app's content provider or
 * FeedService. The upgrade test first creates a database marked with an older version, so opening
 * it through ActiveAndroid runs the migrations up to the current one.
 */
package cn.norvevik.qianlong.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The local database as the screens and requests use it: models, the joined URIs, upgrades. */
public class LocalDataTest extends AppTestBase {

    /**
     * Every test calls this before touching a model, since saves and queries go through the
     * database ActiveAndroid was last initialized with.
     */
    private static void open(String name) {
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName(name).create(), false);
    }

    /**
     * Builds an unsaved user with only its id and name set.
     */
    private static User user(int userId, String name) {
        User user = new User();
        user.userId = userId;
        user.realname = name;
        return user;
    }

    /**
     * Saving a second user with the same userId replaces the first row, so the table ends with one
     * row holding the later name.
     */
    @Test
    public void savedUserIsFoundAgainAndReplacedByItsUniqueId() {
        open("10003");
        assertNotNull(user(7, "张伟").save());
        user(7, "张伟伟").save();
        assertEquals("张伟伟", User.findByUserId(7).realname);
        assertEquals(1, new com.activeandroid.query.Select().from(User.class).count());
    }

    /**
     * The feed stores only the publisher's userId; the feeds URI must still return the user's name
     * column, so the provider joins feeds with users.
     */
    @Test
    public void feedsUriJoinsThePublisher() {
        open("10003");
        user(7, "李娜").save();
        Feed feed = new Feed();
        feed.feedId = 1;
        feed.userId = 7;
        feed.orgId = 1;
        feed.save();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Feed.CONTENT_FEEDS_URI, Feed.FEEDS_PROJECTION, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("李娜", cursor.getString(cursor.getColumnIndexOrThrow(User.COL_NAME)));
        cursor.close();
    }

    /**
     * The file is created empty at version 17, so opening it upgrades it to 21; saving a user
     * afterwards shows the user table was created.
     */
    @Test
    public void upgradeAddsTheTablesAndRunsNoScriptThatNeedsNoExecution() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = context.openOrCreateDatabase("old", Context.MODE_PRIVATE, null);
        old.setVersion(17);
        old.close();
        // A known id is stored first so the later check can tell whether a migration cleared it.
        AccountStore.getInstance().setUserId(10003);
        open("old");
        SQLiteDatabase db = Cache.openDatabase();
        assertEquals(21, db.getVersion());
        assertNotNull(user(1, "x").save());
        // LinkedBeMigration (18) would reset the stored user; its getIsNeedExecute() is false.
        assertEquals(10003, AccountStore.getInstance().getUserId());
    }

    /**
     * Marking the same feed joined twice must leave the current user in joinedUserList only once.
     */
    @Test
    public void joiningAFeedTwiceListsTheUserOnce() {
        open("10003");
        AccountStore.getInstance().setUserId(10003);
        Feed feed = new Feed();
        feed.feedId = 5;
        feed.orgId = 1;
        feed.joinedUserList = new int[0];
        feed.save();
        FeedService.updateFeedJoinedState(RuntimeEnvironment.getApplication(), feed, true);
        FeedService.updateFeedJoinedState(RuntimeEnvironment.getApplication(), feed, true);
        Feed stored = new com.activeandroid.query.Select().from(Feed.class).where("feed_feed_id=5").executeSingle();
        assertArrayEquals(new int[] {10003}, stored.joinedUserList);
    }
}
