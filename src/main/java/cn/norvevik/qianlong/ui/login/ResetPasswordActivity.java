/*
 * Runs the first step of a password reset: the user enters a phone number, requests a verification
 * code and submits it. A verified code opens ResetPasswordFinalActivity with the number. The
 * account field starts with the number saved in private preferences and is reformatted as the user
 * types. Requesting a code starts a once-a-second Handler countdown that keeps the request button
 * disabled. The code reply either switches the text to the resend countdown or stops the countdown
 * at once.
 */
package cn.norvevik.qianlong.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.login.VerificationRequest;
import cn.norvevik.qianlong.http.login.VerifyVerificationRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import de.greenrobot.event.EventBus;

// 重置密码验证
public class ResetPasswordActivity extends LinkedBeActivity {

    EditText accountInput;
    EditText verificationCodeInput;
    Button obtainButton;
    Button nextButton;
    /**
     * Seconds left before another code may be requested; it is set to 60 per request and
     * decremented by countDownRunnable.
     */
    int countDown;
    Handler handler = new Handler();
    /**
     * False while a code request is outstanding and true once any reply arrives; it selects which
     * countdown text is shown.
     */
    boolean codeSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        accountInput = (EditText) findViewById(R.id.account);
        //取出已保存的帐号
        String account = getSharedPreferences("spf-account", Context.MODE_PRIVATE)
                .getString("account", "");
        if (!TextUtils.isEmpty(account)) {
            LoginActivity.formatPhoneInput(account, accountInput, true);
        }
        //编辑框中限制电话号码输入时的格式
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener detaches itself while formatting, so text the formatter writes into
                // this same field does not call it again.
                accountInput.removeTextChangedListener(this);
                LoginActivity.formatPhoneInput(s, accountInput, false);
                accountInput.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        verificationCodeInput = (EditText) findViewById(R.id.verification_code);
        verificationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNextClick(null);
                    return true;
                }
                return false;
            }
        });
        obtainButton = (Button) findViewById(R.id.button);
        nextButton = (Button) findViewById(R.id.next);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Cancels any pending tick so the countdown stops touching the button once the activity is
        // destroyed.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }

    /**
     * 登录成功时的处理
     */
    public void onEvent(LoginSuccessEvent event) {
        finish();
    }

    // 获取验证码
    public void onObtainClick(View view) {
        String account = accountInput.getText().toString();
        if (validateAccount(account)) {
            // The first tick is posted at once, and the number is sent with spaces stripped, so
            // "123 4567" goes out as "1234567".
            countDown = 60;
            codeSent = false;
            obtainButton.setEnabled(false);
            handler.post(countDownRunnable);
            new VerificationRequest(account.replaceAll(" ", "")).post();
        }
    }

    public void onEventMainThread(VerificationRequest.VerificationResponse response) {
        codeSent = true;
        if (response.errcode == 0) {
            showToast(R.string.obtain_verification_code_success);
        } else {
            String errmsg = response.errmsg;
            showMessage(TextUtils.isEmpty(errmsg) ? getString(R.string.obtain_verification_code_failure) : errmsg);
            // On failure the countdown is cancelled and the button is re-enabled right away, so
            // the user can ask again without waiting.
            handler.removeCallbacks(countDownRunnable);
            obtainButton.setText(R.string.reobtain);
            obtainButton.setEnabled(true);
        }
    }

    /**
     * Each run decrements before displaying, so starting from 60 the button first reads 59. The
     * run that reaches 0 re-enables the button and schedules nothing more, leaving it disabled for
     * about 59 seconds.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (codeSent) {
                obtainButton.setText(ResetPasswordActivity.this.getString(R.string.reobtain_count_down, --countDown));
            } else {
                obtainButton.setText(ResetPasswordActivity.this.getString(R.string.obtaining, --countDown));
            }
            if (countDown == 0) {
                obtainButton.setText(R.string.reobtain);
                obtainButton.setEnabled(true);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    // 点击下一步,验证验证码
    public void onNextClick(View view) {
        String account = accountInput.getText().toString();
        String code = verificationCodeInput.getText().toString();
        // The code is checked only if the account passes, so at most one toast is shown.
        if (validateAccount(account) && validateVerificationCode(code)) {
            new VerifyVerificationRequest(account.replaceAll(" ", ""), code).post();
        }
    }

    public void onEventMainThread(VerifyVerificationRequest.VerifyVerificationResponse response) {
        if (response.errcode == 0) {
            // The field text is passed with its spaces; the next screen formats it again for
            // display.
            String account = accountInput.getText().toString();
            Intent intent = new Intent(this, ResetPasswordFinalActivity.class);
            intent.putExtra(ResetPasswordFinalActivity.accountExtra, account);
            startActivity(intent);
        } else {
            String errmsg = response.errmsg;
            showMessage(TextUtils.isEmpty(errmsg) ? getString(R.string.verification_code_invalid) : errmsg);
        }
    }

    private boolean validateVerificationCode(String code) {
        if (TextUtils.isEmpty(code)) {
            showToast(R.string.verifiction_code_hint);
            return false;
        }
        return true;
    }

    /**
     * Spaces are ignored in the mobile check, so formatted and unformatted input get the same
     * verdict; empty input gets its own prompt.
     */
    private boolean validateAccount(String account) {
        if (TextUtils.isEmpty(account)) {
            showToast(R.string.account_hint);
        } else if (!LoginActivity.isValidMobile(account.replaceAll(" ", ""))) {
            showToast(R.string.mobile_format_error_prompt);
        } else {
            return true;
        }
        return false;
    }
}
