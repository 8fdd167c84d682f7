/*
 * Runs the phone-and-password login screen. It fills the account box from a saved preference or an
 * Intent extra, regroups the number with spaces as the user types, validates the input and posts a
 * login request. Results arrive through EventBus in two steps: a successful LoginResponse is only
 * stored, and the later AccessTokenResponse uses that stored reply to open either the welcome page
 * of a single enabled organization or the organization picker. A LoginSuccessEvent closes the
 * screen, so the register call in onCreate must stay paired with the unregister call in onDestroy.
 */
package cn.norvevik.qianlong.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 登录页面
 */
public class LoginActivity extends LinkedBeActivity {

	EditText accountInput;
	EditText passwordInput;
	CheckBox showPasswordBox;
	/**
	 * Set only by a successful login reply. The access-token handler reads its organizations, so
	 * that reply must arrive first.
	 */
	private LoginRequest.LoginResponse loginResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		accountInput = (EditText) findViewById(R.id.account);

		// 读取缓存的账号
		SharedPreferences spf = getSharedPreferences("spf-account",
				Context.MODE_PRIVATE);
		// An empty default means no saved account. Only a non-empty value is formatted into the
		// box, with the cursor at the end.
		String account = spf.getString("account", "");
		if (!TextUtils.isEmpty(account)) {
			formatPhoneInput(account, accountInput, true);
		}

		// 读取Intent传入的账号
        Intent intent=getIntent();
        // Applied after the saved account, so a username passed in by the caller replaces it.
        if(!TextUtils.isEmpty(intent.getStringExtra("username"))){
        	formatPhoneInput(intent.getStringExtra("username"), accountInput, true);
        }
		
		accountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The watcher is detached while formatPhoneInput calls setText; otherwise that
				// call would fire onTextChanged again and recurse without end.
				accountInput.removeTextChangedListener(this);
				formatPhoneInput(s, accountInput, false);
				accountInput.addTextChangedListener(this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		passwordInput = (EditText) findViewById(R.id.password);
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's Done action submits. Other actions return false so their
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onLoginClick(null);
					handled = true;
				}
				return handled;
			}
		});

		showPasswordBox = (CheckBox) findViewById(R.id.check);
		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						// Switches between the visible and masked password input classes. The next
						// line then puts the cursor back at the end of the text.
						passwordInput.setInputType(isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
										| InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_FLAG_CAP_WORDS
										: InputType.TYPE_TEXT_VARIATION_PASSWORD
												| InputType.TYPE_CLASS_TEXT
												| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						passwordInput.setSelection(passwordInput.getText()
								.toString().length());
					}

				});

		EventBus.getDefault().register(this);
	}
	
	
	
	/**
	 * Regroups the digits as 3-4-4 with single spaces, so "13812345678" becomes "138 1234 5678",
	 * and keeps the cursor beside the same digit. It first subtracts the old spaces left of the
	 * cursor to get a digit index, then adds one for each inserted space before it. Example: for
	 * "1381" with the cursor at 4, there are no spaces, so the index is 4; inserting a space at 3
	 * makes it 5, right after the last "1" of "138 1". Empty input is left untouched.
	 */
	public static void formatPhoneInput(CharSequence s, TextView view, boolean moveCursorToLast){
		String str = s.toString();
		if(!TextUtils.isEmpty(str)) {
			// 查找原字符串中空格的号码，在添加空格时避免此位置的偏移
			int initPosition = view.getSelectionStart();
			int cursorPosition = initPosition;
			Pattern pattern = Pattern.compile(" ");
			Matcher matcher = pattern.matcher(str);
			while(matcher.find()) {
				// Only spaces left of the cursor shift its digit index.
				if(matcher.start() < cursorPosition) {
					initPosition--;
				}
			}
			
			str = str.replaceAll(" ", "");
			StringBuffer buffer = new StringBuffer(str); // 手机号码
			// Spaces go at 3, 8, 13 and so on: each step covers 4 digits plus the space just
			// inserted. The loop bound grows with the buffer, so longer input gets further groups
			// of four.
			for (int i = 3; i < buffer.length(); i += 5) {
				buffer.insert(i, " ");
				// 添加空格时，避免对原位置造成影响
				if(i < initPosition) {
					initPosition++;
				}
			}
			
			
			str = buffer.toString();				// 保存输入框设置后的字符串
			view.setText(str);

			if (view instanceof EditText) {
				// Clamps the position so setSelection never goes past the end of the new text.
				if (initPosition >= str.length()) {
					initPosition = str.length();
				}
				if (moveCursorToLast) {
					((EditText) view).setSelection(str.length()); // 设置当前光标的位置
				} else {
					((EditText)view).setSelection(initPosition);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onForgotClick(View v) {
		MobclickAgent.onEvent(this, "login_forget_passward");
		Intent intent = new Intent(this, ResetPasswordActivity.class);
		startActivity(intent);
	}

	public void onLoginClick(View v) {
		MobclickAgent.onEvent(this, "login_login");
		String account = accountInput.getText().toString();
		String password = passwordInput.getText().toString();
		if (validateCredentials(account, password)) {
			showLoadingDialog(R.string.logining);
			// Strips the spaces added for display so the request carries bare digits.
			LoginRequest request = new LoginRequest(account.replaceAll(" ", ""), password);
			request.post();
		}
	}

	/**
	 * Any LoginSuccessEvent, such as the one the organization welcome page posts once its data is
	 * loaded, closes this screen.
	 */
	public void onEvent(LoginSuccessEvent event) {
		finish();
	}

	/**
	 * A success keeps the loading dialog up and only stores the reply; the access-token reply ends
	 * the wait. Any error dismisses the dialog and shows a fixed message for a bad username or
	 * password, or otherwise the server's message, or a default when that message is empty.
	 */
	public void onEventMainThread(LoginRequest.LoginResponse response) {
		if (response.errcode == 0) {
			loginResponse = response;
		} else if(response.errcode==HttpResponse.Code.USERNAME_PASSWORD_ERROR){
			dismissLoadingDialog();
			showErrorDialog(R.string.username_or_password_invalid);
		}else{
			dismissLoadingDialog();
	        if(TextUtils.isEmpty(response.errmsg)){
	        	response.errmsg=getString(R.string.login_failure);
	        }
			showErrorDialog(response.errmsg);
		}
	}

	public void onEventMainThread(AccessTokenRequest.AccessTokenResponse response) {
		dismissLoadingDialog();
		if (response.errcode == 0) {
			// A null organization list counts as empty, so it goes to the picker, whose empty view
			// then shows.
			List<LoginRequest.LoginResponse.Organization> orgs = loginResponse.organizations;
			if (orgs == null) {
				orgs = Collections.emptyList();
			}
			// Exactly one organization skips the picker, but only when its isDisabled flag is 0.
			if (orgs.size() == 1) {
				if(orgs.get(0).isDisabled==0){
					Intent intent = new Intent(this, OrgWelcomeActivity.class);
					intent.putExtra("json", GsonUtils.toJson(orgs.get(0)));
					startActivity(intent);
				}else{
					showErrorDialog(R.string.forbidden_msg);
				}
			} else {
				Intent intent = new Intent(this, OrgSelectableActivity.class);
				intent.putExtra("json", GsonUtils.toJson(loginResponse));
				startActivity(intent);
			}
		} else {
			showErrorDialog(R.string.login_failure);
		}
	}

	/**
	 * Shows at most one error dialog: empty fields are checked first, then the number with spaces
	 * removed. Returns true only when both checks pass.
	 */
	private boolean validateCredentials(String account, String password) {
		boolean result = false;
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			showErrorDialog(R.string.username_or_password_invalid);
		} else if (!isValidMobile(account.replaceAll(" ", ""))) {
			showErrorDialog(R.string.mobile_format_error_prompt);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * The whole string must match: 11 digits starting with 1. For example, "13812345678" passes
	 * and "138 1234 5678" does not, so callers strip spaces first.
	 */
	public static boolean isValidMobile(String mobile) {
		boolean ret = false;
		Pattern p = Pattern.compile("1[3|4|5|6|7|8|9][0-9]{9}");
		Matcher m = p.matcher(mobile);
		ret = m.matches();
		return ret;
	}

}
