/*
 * Checks what runs around a session: app start-up, the splash screen's routing, the loading that
 * follows a login, token refresh and expiry, and pushes from the test server over the IM session.
 * A Seen listener on the bus collects login-success events, HTTP replies and every event posted
 * with no other subscriber, and count and last query that list under its lock while await polls
 * it. online() signs in, starts SessionService through a controller that the @After method
 * destroys, and waits until the server sees the user online. BackendServer plays the server side:
 * SMS codes, token expiry, disabling a user and force-down pushes.
 */
package cn.norvevik.qianlong.login;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.http.login.VerificationCodeRequest;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.http.org.OrgRequest;
import cn.norvevik.qianlong.http.user.MeRequest;
import cn.norvevik.qianlong.im.CommandRegistry;
import cn.norvevik.qianlong.im.command.push.ForceDownCommand;
import cn.norvevik.qianlong.im.command.push.SessionSyncCommand;
import cn.norvevik.qianlong.im.session.HeartbeatReceiver;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.model.EmoticonPacket;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.model.Setting;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.SecretaryStore;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.SplashActivity;
import cn.norvevik.qianlong.ui.login.LoginActivity;
import cn.norvevik.qianlong.ui.login.PlatformWelcomeActivity;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, splash routing, post-login bootstrap, token expiry and server pushes. */
public class SessionTest extends LoginFlowTestBase {

    /** Records what the app posts on its bus. */
    public static class Seen {
        final List<Object> events = new ArrayList<>();

        public synchronized void onEvent(NoSubscriberEvent e) {
            // An event nobody else subscribes to arrives wrapped in NoSubscriberEvent; the
            // original is kept, so a posted command is counted even with no handler of its own.
            events.add(e.originalEvent);
        }

        public synchronized void onEvent(LoginSuccessEvent e) {
            events.add(e);
        }

        public synchronized void onEvent(HttpResponse e) {
            events.add(e);
        }

        /**
         * Matches by identity, or by type when o is a Class: count(MeRequest.MeResponse.class)
         * counts every reply of that type, while count(command) counts only that one object.
         */
        synchronized int count(Object o) {
            int n = 0;
            // && binds tighter than ||, so the type test applies only when o is a Class.
            for (Object e : events) n += e == o || o instanceof Class && ((Class<?>) o).isInstance(e) ? 1 : 0;
            return n;
        }

        synchronized HttpResponse last(Class<?> type) {
            HttpResponse found = null;
            // Later matches overwrite earlier ones, so the last one posted is returned, or null
            // when there is none.
            for (Object e : events) if (type.isInstance(e)) found = (HttpResponse) e;
            return found;
        }
    }

    private final Seen seen = new Seen();
    private ServiceController<SessionService> session;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopSession() {
        // Only tests that went through online() have a session to destroy.
        if (session != null) session.destroy();
    }

    @Test
    public void startUpCreatesPartsRunsRequestsAndStartsSessionForImCommands() throws Exception {
        assertNotNull(LBApplication.getInstance().getJobManager());
        assertTrue(ImageLoader.getInstance().isInited());
        // The registry scans the app's classes, on the JVM through ShadowDexFile, and maps each
        // command code to its class.
        assertEquals(ForceDownCommand.class, CommandRegistry.getInstance().getCommandClasses().get(ForceDownCommand.CMD));
        // An SMS code request shows that requests run and reach the test server after start-up.
        new VerificationCodeRequest("13600000009").post();
        await(() -> BackendServer.lastSmsCode("13600000009") != null);

        EventBus.getDefault().register(seen);
        SessionSyncCommand command = new SessionSyncCommand();
        command.send();
        // Each poll also idles the main looper for 100 ms so posted work runs; the command must be
        // seen on the bus at least twice.
        await(() -> { idleFor(100); return seen.count(command) >= 2; });
        // Sending the command has started SessionService, which then schedules the heartbeat alarm
        // checked below.
        assertEquals(SessionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertHeartbeatScheduled();
    }

    @Test
    public void splashOpensMainAndPostsLoginSuccessWhenLoggedIn() throws Exception {
        // Acquiring and releasing a client for the app's authority starts its content provider
        // before the login data is written.
        app.getContentResolver().acquireContentProviderClient("cn.norvevik.qianlong").release();
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        EventBus.getDefault().register(seen);
        SplashActivity splash = launch(SplashActivity.class, null);
        // The splash screen waits before routing; idling 2000 ms lets it decide and finish.
        idleFor(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Exactly one success event for the existing login.
        await(() -> seen.count(LoginSuccessEvent.class) == 1);
    }

    @Test
    public void loginSuccessBootstrapsSettingsOrgsEmoticonsAndSession() throws Exception {
        app.getContentResolver().acquireContentProviderClient("cn.norvevik.qianlong").release();
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // The org and member requests store the org's data first, so opening main next acts as a
        // login for which that data already exists.
        new OrgRequest(ORG).post();
        new OrgMemberRequest(ORG).post();
        await(() -> Organization.hasSelfOrSubOrgs() && OrgMember.hasAnyMembers());
        launch(MainActivity.class, null); // a second login: the org's data is stored already
        // A secretary id of 10002, two super orgs, three settings and one emoticon packet are what
        // the test server hands out after a login.
        await(() -> SecretaryStore.getInstance().getSecretaryUid() == 10002
                && new Select().from(SuperOrg.class).count() == 2
                && new Select().from(Setting.class).count() == 3
                && new Select().from(EmoticonPacket.class).count() == 1);
        // The session service is started with the connect action.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SessionService.ACTION_CONNECT, service.getAction());
        assertHeartbeatScheduled();
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRunsAgain() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        EventBus.getDefault().register(seen);
        String first = AccessTokenStore.getInstance().getToken().getAccessToken();
        // The same access token is saved with 1L as its second value, which makes the first
        // request refresh it before running.
        AccessTokenStore.getInstance().saveToken(new AccessTokenStore.AccessToken(first, 1L));
        new MeRequest().post();
        await(() -> seen.count(MeRequest.MeResponse.class) == 1);
        String second = AccessTokenStore.getInstance().getToken().getAccessToken();
        // This time the server expires the token, so the second request fails, refreshes and then
        // runs again.
        BackendServer.expireTokens(ZHANG);
        new MeRequest().post();
        await(() -> seen.count(MeRequest.MeResponse.class) == 2);
        assertEquals(0, seen.last(MeRequest.MeResponse.class).errcode);
        // The second token differs from both the first and the current one, so each expiry led to
        // a new token.
        assertFalse(first.equals(second) || second.equals(AccessTokenStore.getInstance().getToken().getAccessToken()));
    }

    @Test
    public void failedRefreshShowsLoginExpiredAndReturnsToSplash() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        PlatformWelcomeActivity screen = launch(PlatformWelcomeActivity.class, null);
        // A disabled user cannot refresh, so the request ends in the expired-login dialog with the
        // user signed out and the token cleared.
        BackendServer.disableUser(ZHANG, null);
        new MeRequest().post();
        await(() -> dialogShows(screen, str(R.string.invalid_authorization)));
        assertEquals(-1, AccountStore.getInstance().getUserId());
        assertFalse(AccessTokenStore.getInstance().getToken().isValid());
        // Confirming finishes the screen and starts splash; idleFor(0) runs the work the click
        // posted.
        click(dialog(screen), str(R.string.comfirm));
        idleFor(0);
        assertTrue(screen.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forceDownPushLogsOutAndOffersRelogin() throws Exception {
        PlatformWelcomeActivity screen = online();
        // The push travels over the session that online() started, and the dialog shows the
        // server's text unchanged.
        assertTrue(BackendServer.pushForceDown(ZHANG, "账号在另一台设备登录"));
        await(() -> dialogShows(screen, "账号在另一台设备登录"));
        assertEquals(-1, AccountStore.getInstance().getUserId());
        // Relogin finishes the screen and opens the login screen, not splash.
        click(dialog(screen), str(R.string.relogin));
        idleFor(0);
        assertTrue(screen.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disablePushLogsOutAndExits() throws Exception {
        PlatformWelcomeActivity screen = online();
        // With the session up, disabling arrives as a push rather than through a failed request as
        // in the refresh test.
        BackendServer.disableUser(ZHANG, null);
        await(() -> dialogShows(screen, str(R.string.forbidden_msg)));
        assertFalse(AccessTokenStore.getInstance().getToken().isValid());
        // The dialog is picked by its text because another dialog may be showing at the same time.
        click(dialog(screen, str(R.string.forbidden_msg)), str(R.string.comfirm));
        idleFor(0);
        assertTrue(screen.isFinishing());
    }

    /** Signed in with the IM session up, on a screen of the app. */
    private PlatformWelcomeActivity online() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // startCommand(0, 1) passes no flags and start id 1.
        session = Robolectric.buildService(SessionService.class).create().startCommand(0, 1);
        await(() -> BackendServer.isOnline(ZHANG));
        return launch(PlatformWelcomeActivity.class, null);
    }

    private void assertHeartbeatScheduled() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm may be set some time after the service starts, so the test waits for any
        // alarm, then checks that the next one's pending intent targets HeartbeatReceiver.
        await(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(HeartbeatReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }
}
