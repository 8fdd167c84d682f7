/*
 * Tests the settings screen end to end against the backend test server. Each test signs in and,
 * where the screen reads cached data, first runs the matching request. It then flips a switch or
 * taps an entry and checks both the local store and what the server kept or returned. The logout
 * test also checks that the server rejects the old access token with 401 and that the splash
 * screen then routes to the platform welcome screen.
 */
package cn.norvevik.qianlong.settings;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.activeandroid.query.Delete;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.other.GetSettingsRequest;
import cn.norvevik.qianlong.http.user.MeRequest;
import cn.norvevik.qianlong.model.Setting;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.NotificationSettings;
import cn.norvevik.qianlong.session.SecretaryStore;
import cn.norvevik.qianlong.ui.SplashActivity;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.login.PlatformWelcomeActivity;
import cn.norvevik.qianlong.ui.settings.activity.AboutUsActivity;
import cn.norvevik.qianlong.ui.settings.activity.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AreaTest {

    @Test
    public void notificationSwitchIsSavedHereAndOnTheServer() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // The switches are drawn from the locally stored settings, so the settings are fetched
        // before the screen opens.
        new GetSettingsRequest().execute();
        SettingActivity settings = launch(SettingActivity.class, null);
        CompoundButton comments = (CompoundButton) settings.findViewById(R.id.comment_alert);
        assertTrue(comments.isChecked());

        comments.performClick();
        // Setting 3 backs the comment switch, and unchecking it writes 0 locally at once.
        assertEquals(0, NotificationSettings.getInstance().getSetting(3));
        // what the server keeps comes back on the next fetch
        await(() -> {
            // The cached rows are deleted before every fetch, so a 0 can only come from the server
            // and not from the local write above.
            new Delete().from(Setting.class).execute();
            new GetSettingsRequest().execute();
            return NotificationSettings.getInstance().getSetting(3) == 0;
        });
        // Setting 2 must still be 1, which shows that only the tapped switch changed.
        assertEquals(1, NotificationSettings.getInstance().getSetting(2));
    }

    @Test
    public void phoneSwitchHidesTheMobileOnTheServer() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // Loads the user's own record, which gives the phone switch its starting state.
        new MeRequest().execute();
        SettingActivity settings = launch(SettingActivity.class, null);
        CompoundButton phone = (CompoundButton) settings.findViewById(R.id.shieldPhone);
        assertTrue(phone.isChecked());

        phone.performClick();
        // The switch is disabled while the request is in flight. Waiting until it is enabled again
        // therefore waits for the server's answer.
        assertFalse(phone.isEnabled());
        await(phone::isEnabled);
        assertFalse(phone.isChecked());
        // The unchecked switch must leave telShield at 1 on the stored user.
        assertEquals(1, User.findByUserId(ZHANG).telShield.intValue());
    }

    @Test
    public void feedbackGoesToTheSecretaryAndAboutShowsTheVersion() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // Setting -1 clears the cached secretary id. The wait below can then only pass once the
        // screen has fetched id 10002 again.
        SecretaryStore.getInstance().setSecretaryUid(-1);
        SettingActivity settings = launch(SettingActivity.class, null);
        await(() -> SecretaryStore.getInstance().getSecretaryUid() == 10002);

        tap(settings, "意见反馈");
        Intent chat = shadowOf(settings).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(10002, chat.getLongExtra(ConversationActivity.EXTRA_CHAT_ID, 0));
        // The feedback entry opens a conversation with the secretary's id as chat id and chat type
        // 1.
        assertEquals(1, chat.getIntExtra(ConversationActivity.EXTRA_CHAT_TYPE, 0));

        tap(settings, "给我们评分");
        // Rating opens the market details URI for the app's package.
        assertEquals("market://details?id=cn.norvevik.qianlong", shadowOf(settings).getNextStartedActivity().getDataString());

        tap(settings, "服务协议");
        BrowserActivity terms = follow(settings, BrowserActivity.class);
        assertEquals("http://127.0.0.1:18080/page/protocol", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());

        tap(settings, "关于我们");
        AboutUsActivity about = follow(settings, AboutUsActivity.class);
        // The about screen shows the app name followed by its version string.
        assertNotNull(find(about.getWindow().getDecorView(), "千龙 V2.6.2"));
    }

    @Test
    public void logoutClearsTheSessionAndLeaves() throws Exception {
        // online() leaves the user online at the backend, so the logout below has a session to
        // end.
        online();
        // The token is kept before logout so it can be replayed against the server afterwards.
        String token = AccessTokenStore.getInstance().getToken().getAccessToken();
        SettingActivity settings = launch(SettingActivity.class, null);
        tap(settings, "退出登录");
        tapDialog(settings, "确认");

        assertTrue(settings.isFinishing());
        await(() -> !BackendServer.isOnline(ZHANG));
        assertEquals(-1, AccountStore.getInstance().getUserId());
        assertFalse(AccessTokenStore.getInstance().getToken().isValid());
        await(() -> {
            // A plain HTTP request with the old token must get 401. This shows the server
            // invalidated the token, not only the client.
            HttpURLConnection me = (HttpURLConnection) new URL(BackendServer.baseUrl() + "v2/member/1/" + ZHANG).openConnection();
            me.setRequestProperty("Authorization", "Bearer " + token);
            return me.getResponseCode() == 401;
        });
        SplashActivity splash = launch(SplashActivity.class, null);
        // The splash screen waits before routing. With no account stored, 2 s of idle time lets it
        // move on to the welcome screen.
        idleFor(2000);
        follow(splash, PlatformWelcomeActivity.class);
    }
}
