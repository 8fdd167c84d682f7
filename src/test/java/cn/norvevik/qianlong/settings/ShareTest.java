/*
 * Covers the share sheets for web pages, feeds and member cards. A page in the in-app browser asks
 * to be shared through a script bridge, which opens the share sheet; feed and card sheets come
 * from the menus of their detail screens. For chat targets, the test steps through the chat and
 * member pickers, hands the result back to the sharing screen, and reads the sent message from the
 * local store. For outside targets, it reads the content the app gave the share service from that
 * service's private media field, which is cleared before every test.
 */
package cn.norvevik.qianlong.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.activeandroid.query.Select;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.weixin.media.CircleShareContent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.ui.chat.SelectChatActivity;
import cn.norvevik.qianlong.ui.chat.SelectMemberActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.feed.activity.URLLinkContentPublishActivity;
import cn.norvevik.qianlong.ui.feed.fragment.FeedDetailFragment;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.share.activity.CardShareActivity;
import cn.norvevik.qianlong.ui.share.activity.FeedShareActivity;
import cn.norvevik.qianlong.ui.share.activity.LiveAppShareActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AreaTest {
    /**
     * User id 10004: the member the page is sent to, and the owner of the shared card.
     */
    static final int LINA = 10004;
    /**
     * Text of feed 3 on the test server. It is used both to wait for the detail screen and to
     * check the shared content.
     */
    static final String LINA_FEED = "提供品牌设计、VI 设计服务，会员八折。";
    static final String PAGE = "http://127.0.0.1:18080/page/news";

    /** The browser on a page of the server, whose script asked to share it. */
    ActivityController<BrowserActivity> browser;

    /**
     * Builds and sets up the browser on the page, then calls the page's share callback the way the
     * page script would, with URL, title, description and image URL. The controller is kept in a
     * field so callers can deliver the chat picker's result to the browser with newIntent.
     */
    LiveAppShareActivity sharePage() throws Exception {
        browser = Robolectric.buildActivity(BrowserActivity.class, BrowserActivity.createIntent(
                RuntimeEnvironment.getApplication(), PAGE)).setup();
        WebView web = (WebView) browser.get().findViewById(R.id.webview);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        js(web, "ShareCallback", "shareWith", PAGE, "商会新闻", "年会通知", "http://127.0.0.1:18080/files/seed-feed-1.jpg");
        return follow(browser.get(), LiveAppShareActivity.class);
    }

    /** The sheet's chat item, "new chat" and a member: the intent back to the screen that shares. */
    static Intent chooseChat(Activity sheet, String member) throws Exception {
        tapItem(sheet, "聊天");
        SelectChatActivity chats = follow(sheet, SelectChatActivity.class);
        // The picker fills its list asynchronously, so the new-chat entry is awaited before it is
        // tapped.
        await(() -> find(chats.getWindow().getDecorView(), "创建新聊天") != null);
        tap(chats, "创建新聊天");
        SelectMemberActivity members = follow(chats, SelectMemberActivity.class);
        await(() -> find(members.getWindow().getDecorView(), member) != null);
        tapItem(members, member);
        // The intent is returned instead of followed; callers pass it back to the sharing screen
        // with newIntent.
        return shadowOf(members).getNextStartedActivity();
    }

    /** The data of the message of this type sent to the user, once the sharing screen says it went out. */
    static String sent(int uid, int objtype) throws Exception {
        // The command posts its share event just before it marks the message sent (status 3).
        ChatMsg[] sent = new ChatMsg[1];
        // The single-element array lets the lambda pass the matched row out. Assigning inside the
        // condition keeps the row from the same poll that saw status 3, so the data returned
        // belongs to a row already marked sent.
        await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast())
                && (sent[0] = new Select().from(ChatMsg.class).where("msg_chat_id=? and msg_objtype=?", uid, objtype).executeSingle()) != null
                && sent[0].status == 3);
        return sent[0].data;
    }

    @Before
    public void nothingShared() throws Exception {
        // Sets the media field to null on the object obtained for com.umeng.share, which is the
        // same field shared() reads. Content handed over in an earlier test therefore cannot
        // satisfy this test's assertions.
        media().set(com.umeng.socialize.controller.b_2.a("com.umeng.share"), null);
    }

    @Test
    public void aWebPageSharedToAChatArrivesAsALink() throws Exception {
        online();
        LiveAppShareActivity sheet = sharePage();
        // The chosen chat arrives at the browser as a new intent, and the browser then asks for
        // confirmation.
        browser.newIntent(chooseChat(sheet, "李娜"));
        idleFor(0);
        tapDialog(browser.get(), "确定");

        // The message sent to user 10004 with object type 10 must carry the page URL.
        assertTrue(sent(LINA, 10).contains(PAGE));
    }

    @Test
    public void aLiveAppSharedToTheFeedOpensTheLinkPublisher() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        LiveAppShareActivity sheet = sharePage();
        tapItem(sheet, "动态");
        URLLinkContentPublishActivity publish = follow(sheet, URLLinkContentPublishActivity.class);
        // Sharing to the feed opens the link publisher, with the page's title and description
        // already filled in.
        assertEquals("发布微站", publish.getTitle().toString());
        assertNotNull(find(publish.getWindow().getDecorView(), "商会新闻"));
        assertNotNull(find(publish.getWindow().getDecorView(), "年会通知"));
    }

    @Test
    public void weChatAndMomentsGetTheLinkThroughTheShareService() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        LiveAppShareActivity sheet = sharePage();
        tapItem(sheet, "微信好友");
        assertEquals(PAGE, shared().targetUrl);
        assertEquals("商会新闻", shared().title);
        // After a second the sheet must have finished, so a new sheet is opened for the second
        // target.
        idleFor(1000);
        assertTrue(sheet.isFinishing());

        sheet = sharePage();
        tapItem(sheet, "微信朋友圈");
        // Moments must get the circle content subtype, with the page's description as its content.
        assertTrue(shared() instanceof CircleShareContent);
        assertEquals("年会通知", shared().content);
        // no WeChat here: the service reports a failure, and no success is shown
        assertNull(ShadowToast.getLatestToast());
    }

    FeedShareActivity feedSheet(int feedId, String shown) throws Exception {
        FeedDetailActivity detail = launch(FeedDetailActivity.class,
                FeedDetailActivity.createIntent(RuntimeEnvironment.getApplication(), feedId));
        await(() -> find(detail.getWindow().getDecorView(), shown) != null);
        tapMenu(detail, "更多");
        return follow(detail, FeedShareActivity.class);
    }

    @Test
    public void aFeedSharedToWeChatCarriesItsPage() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        FeedShareActivity sheet = feedSheet(3, LINA_FEED);
        tapItem(sheet, "新浪微博");
        // Weibo asks to authorise first; the sheet waits while sharing
        assertFalse(sheet.isFinishing());
        assertNotNull(find(dialog(sheet).getWindow().getDecorView(), "正在分享…"));

        // A second sheet is opened because the first one stays open while it waits.
        sheet = feedSheet(3, LINA_FEED);
        tapItem(sheet, "微信好友");
        // A feed share points at the server's feed share page, with the feed id as its query
        // parameter.
        assertEquals("http://127.0.0.1:18080/page/share/feed?feed_id=3", shared().targetUrl);
        assertEquals(LINA_FEED, shared().content);
    }

    @Test
    public void aFeedIsReportedOnlyOnce() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        FeedShareActivity sheet = feedSheet(3, LINA_FEED);
        tap(sheet, "举报");
        tapDialog(sheet, "确认");
        idleFor(1000);
        assertTrue(sheet.isFinishing());

        // the server keeps the complaint: the feed comes back marked and its sheet says so
        FeedDetailActivity detail = launch(FeedDetailActivity.class,
                FeedDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 3));
        // feed is private in the fragment tagged detail, so it is read through reflection. The
        // test waits until the feed has loaded and complain is the string true.
        Field shown = FeedDetailFragment.class.getDeclaredField("feed");
        shown.setAccessible(true);
        Object fragment = detail.getSupportFragmentManager().findFragmentByTag("detail");
        await(() -> shown.get(fragment) != null && "true".equals(((Feed) shown.get(fragment)).complain));
        tapMenu(detail, "更多");
        sheet = follow(detail, FeedShareActivity.class);
        View done = find(sheet.getWindow().getDecorView(), "已举报");
        // Tapping the already-reported entry must open no dialog, so the same feed cannot be
        // reported a second time.
        done.performClick();
        assertNull(dialog(sheet));
    }

    @Test
    public void aCardSharedToAChatArrivesAsACard() throws Exception {
        online();
        // The card screen is built through a controller instead of launch, so the chat picker's
        // result can be delivered later with newIntent.
        ActivityController<CardActivity> card = Robolectric.buildActivity(CardActivity.class,
                new Intent().putExtra(CardActivity.EXTRA_USER_ID, LINA)).setup();
        await(() -> find(card.get().getWindow().getDecorView(), "娜美设计工作室") != null);
        tapMenu(card.get(), "分享");
        CardShareActivity sheet = follow(card.get(), CardShareActivity.class);
        tapItem(sheet, "微信好友");
        // The card share URL carries organisation id 1 and user id 10004.
        assertEquals("http://127.0.0.1:18080/page/share/card?org_id=1&user_id=10004", shared().targetUrl);

        tapMenu(card.get(), "分享");
        // A second card sheet is opened from the menu, and a new chat with another member is
        // picked through the pickers.
        card.newIntent(chooseChat(follow(card.get(), CardShareActivity.class), "王强"));
        idleFor(0);
        tapDialog(card.get(), "确定");

        // The message sent to user 10005 with object type 12 must carry uid 10004 in its JSON
        // data.
        assertTrue(sent(10005, 12).contains("\"uid\":10004"));
    }

    @Test
    public void anInvitationGoesOutOverWeChat() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("cn.norvevik.qianlong").release();
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // The fragment index extra 3 selects the page whose invite button is clicked below.
        MainActivity main = launch(MainActivity.class, new Intent().putExtra(MainActivity.fragmentIndexKey, 3));
        // The invitation title contains the signed-in user's name, so the test waits until the
        // user record is stored.
        await(() -> User.findByUserId(ZHANG) != null);
        main.findViewById(R.id.invite).performClick();
        assertEquals("张伟邀请你加入千龙", shared().title);
        assertEquals("http://127.0.0.1:18080/page/share/app", shared().targetUrl);
    }

    /** What the app last handed to the share service. */
    public static BaseShareContent shared() throws Exception {
        // Reads the same media field that nothingShared clears, which makes the value null until
        // the app shares something. The cast expects BaseShareContent.
        return (BaseShareContent) media().get(com.umeng.socialize.controller.b_2.a("com.umeng.share"));
    }

    /**
     * media is a private field of UMSocialService, so it is made accessible on each call.
     */
    static Field media() throws Exception {
        Field media = UMSocialService.class.getDeclaredField("media");
        media.setAccessible(true);
        return media;
    }
}
