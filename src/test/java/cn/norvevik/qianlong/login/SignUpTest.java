/*
 * Walks the invitation sign-up and the password reset screen by screen, typing into fields and
 * clicking buttons found by their label. Messages are read from toasts and dialogs, the SMS code
 * from the test server, and each step waits for the next activity before following it.
 */
package cn.norvevik.qianlong.login;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.login.InvitationVerifyActivity;
import cn.norvevik.qianlong.ui.login.OrgSelectableActivity;
import cn.norvevik.qianlong.ui.login.OrgWelcomeActivity;
import cn.norvevik.qianlong.ui.login.RegisterActivity;
import cn.norvevik.qianlong.ui.login.ResetPasswordActivity;
import cn.norvevik.qianlong.ui.login.ResetPasswordFinalActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration with an invitation code and password reset. */
public class SignUpTest extends LoginFlowTestBase {

    /**
     * The mobile used for the new account in both sign-up tests.
     */
    private static final String NEW_MOBILE = "13600000009";

    @Test
    public void registerWithInvitationCodeThenLoggedIn() throws Exception {
        InvitationVerifyActivity verify = launch(InvitationVerifyActivity.class, null);
        type(verify, R.id.account, NEW_MOBILE);
        // The success toast and the stored SMS show that the code request reached the server.
        click(verify.getWindow().getDecorView(), str(R.string.obtain_verification_code));
        await(() -> str(R.string.obtain_verification_code_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(BackendServer.lastSmsCode(NEW_MOBILE));
        // A fixed invitation code is typed here, not the SMS code read above.
        type(verify, R.id.verification_code, "668899");
        click(verify.getWindow().getDecorView(), str(R.string.next_step));
        await(() -> shadowOf(verify).peekNextStartedActivity() != null);
        RegisterActivity register = follow(verify, RegisterActivity.class);
        // The register screen shows the mobile grouped 3-4-4 with spaces.
        assertEquals("136 0000 0009", ((android.widget.TextView) register.findViewById(R.id.account)).getText().toString());
        type(register, R.id.password, "abc123");
        click(register.getWindow().getDecorView(), str(R.string.register));
        await(() -> shadowOf(register).peekNextStartedActivity() != null);
        OrgWelcomeActivity welcome = follow(register, OrgWelcomeActivity.class);
        // The welcome JSON holds the org's id under the key id, so the new account is placed in
        // ORG.
        assertTrue(welcome.getIntent().getStringExtra("json").contains("\"id\":" + ORG));
        assertTrue(AccountStore.getInstance().getUserId() > 0);
    }

    @Test
    public void registrationRejectsBadCodeAndShortPassword() throws Exception {
        InvitationVerifyActivity verify = launch(InvitationVerifyActivity.class, null);
        type(verify, R.id.account, NEW_MOBILE);
        // A code the server rejects: the error comes back as a toast and no screen starts.
        type(verify, R.id.verification_code, "111111");
        click(verify.getWindow().getDecorView(), str(R.string.next_step));
        await(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(verify).peekNextStartedActivity());
        RegisterActivity register = launch(RegisterActivity.class,
                new Intent().putExtra(RegisterActivity.usernameExtra, NEW_MOBILE));
        // Three characters are refused on the screen itself; the hint toast is asserted at once,
        // without await.
        type(register, R.id.password, "abc");
        click(register.getWindow().getDecorView(), str(R.string.register));
        assertEquals(str(R.string.password_set_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordThenLoggedInWithTheNewOne() throws Exception {
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, null);
        type(reset, R.id.account, ZHANG_MOBILE);
        click(reset.getWindow().getDecorView(), str(R.string.obtain_verification_code));
        await(() -> BackendServer.lastSmsCode(ZHANG_MOBILE) != null);
        // A wrong code first, answered with a dialog, before the real code is tried.
        type(reset, R.id.verification_code, "0");
        click(reset.getWindow().getDecorView(), str(R.string.next_step));
        await(() -> dialogShows(reset, "验证码无效"));
        // The real code is read back from the server's last SMS to this mobile.
        type(reset, R.id.verification_code, BackendServer.lastSmsCode(ZHANG_MOBILE));
        click(reset.getWindow().getDecorView(), str(R.string.next_step));
        await(() -> shadowOf(reset).peekNextStartedActivity() != null);
        ResetPasswordFinalActivity fin = follow(reset, ResetPasswordFinalActivity.class);
        type(fin, R.id.password, "newpass1");
        // The final step logs in with the new password and lands on the org picker, as this
        // account has several orgs.
        click(fin.getWindow().getDecorView(), str(R.string.login));
        await(() -> shadowOf(fin).peekNextStartedActivity() != null);
        follow(fin, OrgSelectableActivity.class);
        assertEquals(ZHANG, AccountStore.getInstance().getUserId());
    }
}
