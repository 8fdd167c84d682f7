package cn.norvevik.qianlong.login;

import android.widget.EditText;

import org.junit.Test;

import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.login.LoginActivity;
import cn.norvevik.qianlong.ui.login.OrgSelectableActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void loginWithSeveralOrgsOpensOrgPicker() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.account)).setText(ZHANG_MOBILE);
        ((EditText) login.findViewById(R.id.password)).setText(ZHANG_PASSWORD);
        login.onLoginClick(null);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        OrgSelectableActivity picker = follow(login, OrgSelectableActivity.class);
        assertEquals(ZHANG, AccountStore.getInstance().getUserId());
        assertEquals(2, ((android.widget.ListView) picker.findViewById(R.id.list)).getCount());
    }
}
