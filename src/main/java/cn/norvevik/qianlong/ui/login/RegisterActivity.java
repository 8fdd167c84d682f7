/*
 * Registers a new account for the phone number passed in the launching intent, then logs in with
 * the same password and opens an organisation screen. A click or the keyboard's done action
 * validates the password and posts a RegisterRequest. Replies arrive through EventBus handlers,
 * and each successful reply starts the next step. The password and loginResponse fields carry
 * state between handlers, so the login reply must be stored before the access-token reply is
 * handled.
 */
package cn.norvevik.qianlong.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.login.AccessTokenRequest;
import cn.norvevik.qianlong.http.login.LoginRequest;
import cn.norvevik.qianlong.http.login.RegisterRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class RegisterActivity extends LinkedBeActivity {
    /**
     * Intent extra key for the phone number; it is read once in onCreate and shown formatted.
     */
    public static final String usernameExtra = "username";
    String username;
    EditText passwordInput;
    CheckBox showPasswordCheck;

    /**
     * Set only by a successful login reply and read by the access-token handler to pick the next
     * screen.
     */
    private LoginRequest.LoginResponse loginResponse;
    /**
     * Kept from the click so the follow-up login uses exactly the password that was registered.
     */
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        username = getIntent().getStringExtra(usernameExtra);
        TextView phoneView = (TextView) findViewById(R.id.account);
        LoginActivity.formatPhoneInput(username, phoneView, true);
        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard acts like the register button; returning true consumes
                // the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onRegisterClick(null);
                    return true;
                }
                return false;
            }
        });
        showPasswordCheck = (CheckBox) findViewById(R.id.check);
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows plain text, unchecked masks it; the class and capitalisation flags
                // are the same either way.
                passwordInput.setInputType(isChecked ?
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT :
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // Puts the cursor back at the end of the text after the input type change.
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }
        });
        // Paired with unregister in onDestroy, so replies reach this activity for its whole
        // lifetime, even in the background.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 登录成功时的处理
     */
    public void onEvent(LoginSuccessEvent event) {
        // Once any login succeeds this screen closes so it does not stay on the back stack.
        finish();
    }

    public void onRegisterClick(View view) {
        password = passwordInput.getText().toString();
        if (validatePassword(password)) {
            showLoadingDialog(R.string.logining);
            new RegisterRequest(username, password).post();
        }
    }

    /**
     * Accepts 6 to 20 ASCII letters or digits: "abc123" passes, "abc12" is too short and "abc_123"
     * fails on the underscore. Empty input gets its own prompt.
     */
    private boolean validatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.password_hint);
        } else if (!password.matches("^[a-z0-9A-Z]{6,20}$")) {
            showToast(R.string.password_set_hint);
        } else {
            return true;
        }
        return false;
    }

    public void onEventMainThread(RegisterRequest.RegisterResponse event) {
        // On success the loading dialog stays open and the stored username and password log in. On
        // failure the dialog closes and the server message is shown, or a generic failure text
        // when it is empty.
        if (event.errcode == 0) {
            new LoginRequest(username, password).post();
        } else {
            dismissProgressDialog();
            if (TextUtils.isEmpty(event.errmsg)) {
                event.errmsg = getString(R.string.login_failure);
            }
            showMessage(event.errmsg);
        }
    }

    public void onEventMainThread(LoginRequest.LoginResponse response) {
        dismissProgressDialog();
        if (response.errcode == 0) {
            loginResponse = response;
        } else {
            if (TextUtils.isEmpty(response.errmsg)) {
                response.errmsg = getString(R.string.login_failure);
            }
            showMessage(response.errmsg);
        }
    }

    public void onEventMainThread(AccessTokenRequest.AccessTokenResponse response) {
        dismissProgressDialog();
        if (response.errcode == 0) {
            // A null list counts as empty, so zero or several organisations lead to the selection
            // screen with the whole login reply. Exactly one organisation with isDisabled == 0
            // opens its welcome screen; a single disabled one only shows a toast.
            List<LoginRequest.LoginResponse.Organization> organizations = loginResponse.organizations;
            if (organizations == null) {
                organizations = Collections.emptyList();
            }
            if (organizations.size() == 1) {
                if (organizations.get(0).isDisabled == 0) {
                    Intent intent = new Intent(this, OrgWelcomeActivity.class);
                    intent.putExtra("json", GsonUtils.toJson(organizations.get(0)));
                    startActivity(intent);
                } else {
                    showToast(R.string.forbidden_msg);
                }
            } else {
                Intent intent = new Intent(this, OrgSelectableActivity.class);
                intent.putExtra("json", GsonUtils.toJson(loginResponse));
                startActivity(intent);
            }
        } else {
            showToast(R.string.login_failure);
        }
    }
}
