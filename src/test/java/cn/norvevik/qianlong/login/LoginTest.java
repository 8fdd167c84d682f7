/*
 * Drives the welcome and login screens through their views, as a user would: each test launches a
 * screen, types into its fields, clicks buttons found by their label text, then checks the screen
 * that opens next, the stores that a login fills and the dialogs shown. logIn is the shared step:
 * it types a mobile and a password and clicks login. Replies from the server arrive later, so they
 * are waited for with await before anything is checked.
 */
package cn.norvevik.qianlong.login;

import android.content.Context;

import com.activeandroid.Cache;

import java.io.File;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.login.LoginRequest;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.login.InvitationVerifyActivity;
import cn.norvevik.qianlong.ui.login.LoginActivity;
import cn.norvevik.qianlong.ui.login.OrgSelectableActivity;
import cn.norvevik.qianlong.ui.login.OrgWelcomeActivity;
import cn.norvevik.qianlong.ui.login.PlatformWelcomeActivity;
import cn.norvevik.qianlong.util.GsonUtils;
import de.greenrobot.event.EventBus;
import android.view.ViewGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Welcome carousel and log in. */
public class LoginTest extends LoginFlowTestBase {

    @Test
    public void welcomeShowsFiveSlidesAndOpensLoginAndInvitation() {
        PlatformWelcomeActivity welcome = launch(PlatformWelcomeActivity.class, null);
        // The indicator holds one child per slide, so five children mean five slides.
        assertEquals(5, ((ViewGroup) welcome.findViewById(R.id.custom_indicator)).getChildCount());
        // Both buttons sit under the same container and are told apart only by their text; the
        // same welcome activity is clicked again after following the login screen.
        click(welcome.findViewById(R.id.buttons), str(R.string.login));
        follow(welcome, LoginActivity.class);
        click(welcome.findViewById(R.id.buttons), str(R.string.invitation_register));
        follow(welcome, InvitationVerifyActivity.class);
    }

    @Test
    public void loginWithSeveralOrgsStoresAccountAndOpensOrgPicker() throws Exception {
        LoginActivity login = logIn(ZHANG_MOBILE, ZHANG_PASSWORD);
        // The login reply arrives asynchronously, so the test waits until some activity has been
        // started before following it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        OrgSelectableActivity picker = follow(login, OrgSelectableActivity.class);
        // Two rows in the picker match the two orgs in this account's login reply.
        assertEquals(2, ((ListView) picker.findViewById(R.id.list)).getCount());
        assertEquals(ZHANG, AccountStore.getInstance().getUserId());
        assertTrue(AccessTokenStore.getInstance().getToken().isValid());
        // The database file is named after the user id alone, so after this login the app works on
        // that user's own database.
        assertEquals("" + ZHANG, new File(Cache.openDatabase().getPath()).getName());
        assertEquals(ZHANG_MOBILE, RuntimeEnvironment.getApplication()
                .getSharedPreferences("spf-account", Context.MODE_PRIVATE).getString("account", null));
    }

    @Test
    public void loginWithOneOrgOpensItsWelcome() throws Exception {
        // The mobile is typed with spaces, in the grouping the register screen itself displays,
        // and still passes the format check.
        LoginActivity login = logIn("150 0000 0004", "lina1234");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        OrgWelcomeActivity welcome = follow(login, OrgWelcomeActivity.class);
        // The welcome screen gets its org as JSON in the json extra; parsing it back shows it is
        // the account's single org.
        LoginRequest.LoginResponse.Organization org = GsonUtils.fromJson(
                welcome.getIntent().getStringExtra("json"), LoginRequest.LoginResponse.Organization.class);
        assertEquals(ORG, org.orgId.intValue());
    }

    @Test
    public void wrongOrMissingCredentialsShowTheirError() throws Exception {
        // Both errors are asserted right after the click, without await, so they are caught on the
        // screen; only the wrong password below needs the server's reply.
        assertTrue(dialogShows(logIn(ZHANG_MOBILE, ""), str(R.string.username_or_password_invalid)));
        assertTrue(dialogShows(logIn("12345", ZHANG_PASSWORD), str(R.string.mobile_format_error_prompt)));
        LoginActivity login = logIn(ZHANG_MOBILE, "wrong99");
        await(() -> dialogShows(login, str(R.string.username_or_password_invalid)));
        // -1 is the user id while nobody is signed in, and no next screen was started.
        assertEquals(-1, AccountStore.getInstance().getUserId());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Counts the login replies, after the login screen has handled them. */
    public static class Replies {
        /**
         * volatile so that the count written by the bus handler is seen by the await condition.
         */
        volatile int count;

        /**
         * onEventMainThread makes EventBus deliver the reply on the main thread.
         */
        public void onEventMainThread(LoginRequest.LoginResponse response) {
            count++;
        }
    }

    @Test
    public void aLoginThatFailsWhilePausedLeavesNoLoadingDialogAfterResume() throws Exception {
        // Built by hand instead of with launch so that the test keeps the controller and can pause
        // and resume the activity.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        Replies replies = new Replies();
        EventBus.getDefault().register(replies);
        type(login, R.id.account, ZHANG_MOBILE);
        type(login, R.id.password, "wrong99");
        click(login.getWindow().getDecorView(), str(R.string.login));
        // Pausing before the reply arrives means the failure is handled while the screen is
        // paused; the loading dialog still shows at this point.
        controller.pause();
        assertTrue(dialogShows(login, str(R.string.logining)));
        // Waiting for exactly one reply makes sure the failure was delivered before the screen
        // resumes.
        await(() -> replies.count == 1);
        controller.resume();
        assertFalse(dialogShows(login, str(R.string.logining)));
    }

    private static LoginActivity logIn(String mobile, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.account, mobile);
        type(login, R.id.password, password);
        click(login.getWindow().getDecorView(), str(R.string.login));
        return login;
    }
}
