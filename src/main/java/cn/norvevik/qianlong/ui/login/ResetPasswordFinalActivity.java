/*
 * Completes a password reset: it shows the verified phone number, takes a new password, resets it
 * and then logs in with it. A click or the keyboard's done action validates the password and posts
 * ResetPwdRequest. Its reply triggers a LoginRequest; that reply is stored, and the access-token
 * reply then picks the organisation screen. The loading dialog opened on the click stays up
 * through each success and closes at the first failure or the access-token reply.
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
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.login.AccessTokenRequest;
import cn.norvevik.qianlong.http.login.LoginRequest;
import cn.norvevik.qianlong.http.login.ResetPwdRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

// 重置密码
public class ResetPasswordFinalActivity extends LinkedBeActivity {
    /**
     * Intent extra key for the phone number sent by ResetPasswordActivity.
     */
    public static final String accountExtra = "account";
    EditText passwordInput;
    TextView accountView;
    CheckBox showPasswordCheck;

    private LoginRequest.LoginResponse loginResponse;
    String password;
    /**
     * Read from the displayed, formatted text at click time, so it may contain spaces.
     */
    String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_final);
        String accountText = getIntent().getStringExtra(accountExtra);
        accountView = (TextView) findViewById(R.id.account);
        LoginActivity.formatPhoneInput(accountText, accountView, true);
        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the soft keyboard acts like the finish button; returning true
                    // consumes the action.
                    onLoginClick(null);
                    return true;
                }
                return false;
            }
        });
        showPasswordCheck = (CheckBox) findViewById(R.id.check);
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows plain text, unchecked masks it; the other flags are the same
                // either way.
                passwordInput.setInputType(isChecked ? InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT :
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // Puts the cursor back at the end of the text after the input type change.
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }
        });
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
        finish();
    }

    // 点击完成登陆
    public void onLoginClick(View view) {
        account = accountView.getText().toString();
        password = passwordInput.getText().toString();
        if (validatePassword(password)) {
            showLoadingDialog(R.string.logining);
            // Spaces are removed from the account only for the reset request itself.
            new ResetPwdRequest(account.replaceAll(" ", ""), password).post();
        }
    }

    // 重置密码的返回
    public void onEventMainThread(ResetPwdRequest.ResetPwdResponse response) {
        if (response.errcode == 0) {
            // The dialog stays open while the account and password stored at click time are used
            // to log in.
            new LoginRequest(account, password).post();
        } else {
            dismissProgressDialog();
            if (TextUtils.isEmpty(response.errmsg)) {
                response.errmsg = getString(R.string.login_failure);
            }
            showMessage(response.errmsg);
        }
    }

    // 登陆的返回
    public void onEventMainThread(LoginRequest.LoginResponse response) {
        // The dialog closes on any failure but stays open on success, because the access-token
        // reply still has to arrive and close it.
        if (response.errcode != 0) {
            dismissProgressDialog();
        }
        if (response.errcode == 0) {
            loginResponse = response;
        } else if(response.errcode == HttpResponse.Code.USERNAME_PASSWORD_ERROR){
            showToast(R.string.username_or_password_invalid);
        }else {
            if (TextUtils.isEmpty(response.errmsg)) {
                response.errmsg = getString(R.string.login_failure);
            }
            showMessage(response.errmsg);
        }
    }

    public void onEventMainThread(AccessTokenRequest.AccessTokenResponse response) {
        dismissProgressDialog();
        if (response.errcode == 0) {
            // Uses loginResponse from the earlier successful login; a null list counts as empty.
            // Zero or several organisations open the selection screen with the whole login reply.
            // One organisation with isDisabled == 0 opens its welcome screen; a single disabled
            // one only shows a toast.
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

    // 验证密码是否为6-20位字母和数字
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
}
