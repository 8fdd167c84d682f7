/*
 * Checks that pushes from the test backend turn into notifications and stored data. online() signs
 * in and starts the IM session, BackendServer.push sends a push with a numeric code and a JSON
 * body, and notified() returns the intent a notification would open. Each test then checks which
 * screen that intent targets and which rows appear or vanish.
 */
package cn.norvevik.qianlong.feed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.FeedAdvice;
import cn.norvevik.qianlong.model.RelativeEntry;
import cn.norvevik.qianlong.session.NotificationSettings;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.me.RelateToMeActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedPushTest extends FeedTestBase {

    /** The notice shown last, once it says text. */
    private static Intent notified(String text) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] n = new Notification[1];
        // Each poll idles 200 ms, then reads notification id 8. Every push in these tests is found
        // under that same id, so the wait checks the text rather than mere presence, which skips
        // an earlier notice still on show.
        await(() -> {
            idleFor(200);
            n[0] = shadowOf(nm).getNotification(8);
            return n[0] != null && text.equals(shadowOf(n[0]).getContentText().toString());
        });
        // The saved intent is the one the notification's PendingIntent would start.
        return shadowOf(n[0].contentIntent).getSavedIntent();
    }

    @Test
    public void feedPushesCountFetchAndNotify() throws Exception {
        online(ZHANG_MOBILE, ZHANG_PASSWORD, ZHANG);
        // The first push is sent only once setting 3 reads 1.
        await(() -> NotificationSettings.getInstance().getSetting(3) == 1);
        BackendServer.push(ZHANG, 15, "{\"msg\":\"千龙商会发布了新动态\",\"fid\":1,\"mid\":901,\"time\":1,"
                + "\"ext\":{\"ftyp\":5,\"isOrgPublish\":1,\"isSecretaryPublish\":0}}");
        assertEquals(MainActivity.class.getName(), notified("千龙商会发布了新动态").getComponent().getClassName());
        // Besides the notice, this push records one feed advice under the 'org' key.
        assertEquals(1, new Select().from(FeedAdvice.class).where("feed_advice_feed_type_key='org'").<FeedAdvice>executeSingle().count);
        BackendServer.push(ZHANG, 14, "{\"msg\":\"李娜评论了你的动态\",\"fid\":2,\"mid\":902,\"time\":1}");
        Intent related = notified("李娜评论了你的动态");
        assertEquals(RelateToMeActivity.class.getName(), related.getComponent().getClassName());
        // This push also fetches feed 2 and stores two related entries for it, and the entry
        // screen later shows one of them.
        await(() -> new Select().from(Feed.class).where("feed_feed_id=2").count() == 1
                && new Select().from(RelativeEntry.class).where("r_feed_id=2").count() == 2);
        RelateToMeActivity entries = launch(RelateToMeActivity.class, related);
        await(() -> find(entries.getWindow().getDecorView(), TextView.class, "恭喜张总！") != null);
        BackendServer.push(ZHANG, 34, "{\"msg\":\"李娜回复了你\",\"fid\":3,\"mid\":903,\"time\":1}");
        Intent open = notified("李娜回复了你");
        assertEquals(FeedDetailActivity.class.getName(), open.getComponent().getClassName());
        launch(FeedDetailActivity.class, open);
        // Opening the detail screen from the reply notice stores feed 3.
        await(() -> new Select().from(Feed.class).where("feed_feed_id=3").count() == 1);
    }

    @Test
    public void deletedFeedPushTellsItsOpenDetailAndDropsTheFeed() throws Exception {
        online(ZHANG_MOBILE, ZHANG_PASSWORD, ZHANG);
        FeedDetailActivity a = FeedDetailTest.detail(3);
        BackendServer.push(ZHANG, 16, "{\"msg\":\"动态已被删除\",\"fid\":3,\"mid\":904,\"time\":1}");
        // The deletion push removes feed 3 from the store and shows a dialog over the open detail
        // screen; confirming the dialog finishes that screen.
        await(() -> new Select().from(Feed.class).where("feed_feed_id=3").count() == 0 && ShadowDialog.getLatestDialog() != null);
        dialogButton(a.getString(R.string.confirm));
        assertTrue(a.isFinishing());
    }
}
