/*
 * Screen where a user enters a mobile number and a code. The user can ask for a verification code,
 * which starts a 60-second countdown on the button, and then submits the code with the number for
 * invitation verification. Requests are posted and their responses arrive through EventBus
 * handlers. A successful verification opens RegisterActivity with the number, stripped of spaces,
 * as username. A LoginSuccessEvent closes this screen. The number field is reformatted as the user
 * types, and its spaces are removed before the number is checked or sent.
 */
package cn.norvevik.qianlong.ui.login;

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
import cn.norvevik.qianlong.http.login.InvitationVerifyRequest;
import cn.norvevik.qianlong.http.login.VerificationCodeRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class InvitationVerifyActivity extends LinkedBeActivity {

	EditText accountInput;
	EditText verificationCodeInput;
	Button obtainButton;
	/**
	 * countdown holds the seconds left on the obtain button. codeSent is false until a
	 * VerificationCodeResponse arrives, and it chooses which countdown label is shown.
	 */
	int countdown;
	Handler handler = new Handler();
	boolean codeSent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_invitation_verify);
		accountInput = (EditText) findViewById(R.id.account);
		accountInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// The watcher is detached while formatting, so formatPhoneInput's own edits do
				// not re-enter onTextChanged.
				accountInput.removeTextChangedListener(this);
				LoginActivity.formatPhoneInput(text, accountInput,false);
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
		// The keyboard's done action behaves like the next button. Other actions return false and
		// are left to the default handling.
		verificationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;  
				if (actionId == EditorInfo.IME_ACTION_DONE) {  
					onNextClick(null);  
					handled = true;  
				} 
				return handled;
			}
		});
		obtainButton = (Button) findViewById(R.id.button);
		EventBus.getDefault().register(this);
	}

	/**
	 * Runs once a second on handler and decrements countdown before formatting it, so the first
	 * tick from onObtainClick shows 59. At 0 it re-enables the button with the reobtain text and
	 * posts no further tick.
	 */
	private Runnable countDownRunnable = new Runnable() {

		@Override
		public void run() {
			if(codeSent)
				obtainButton.setText(getString(R.string.reobtain_count_down, --countdown));
			else
				obtainButton.setText(getString(R.string.obtaining,--countdown));
			if(countdown == 0){
				obtainButton.setText(R.string.reobtain);
				obtainButton.setEnabled(true);
			}else{
				handler.postDelayed(this, 1000l);
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.a(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.b(this);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Removing the pending tick stops the countdown from touching the button after
		// destruction.
		handler.removeCallbacks(countDownRunnable);
		super.onDestroy();
	}
	
	/**
	 * Invalid input shows a toast and starts nothing. Otherwise the button is disabled for the
	 * countdown, and the number is sent without spaces, so "123 4567 8901" becomes "12345678901".
	 */
	public void onObtainClick(View view){
		String account = accountInput.getText().toString();
		if(!validateAccount(account))return;
		countdown = 60;
		codeSent = false;
		obtainButton.setEnabled(false);
		handler.post(countDownRunnable);
		new VerificationCodeRequest(account.replaceAll(" ", "")).post();
	}

	/**
	 * An empty field and a number that fails LoginActivity.isValidMobile after removing spaces
	 * each get their own toast. Only a valid number returns true.
	 */
	private boolean validateAccount(String account) {
		boolean flag = false;
		if(TextUtils.isEmpty(account)){
			showToast(R.string.account_hint);
		}else if(!LoginActivity.isValidMobile(account.replaceAll(" ", ""))){
			showToast(R.string.mobile_format_error_prompt);
		}else{
			flag = true;
		}
		return flag;
	}


	/**
	 * Any response switches the countdown label to its reobtain form. On failure the countdown
	 * stops and the button is re-enabled at once, showing either the server message or a default
	 * text.
	 */
	public void onEventMainThread(VerificationCodeRequest.VerificationCodeResponse response){
		codeSent = true;

		if(response.errcode == 0){
			showToast(R.string.obtain_verification_code_success);
		}else{
			String errmsg = response.errmsg;
			if(TextUtils.isEmpty(errmsg)){
				errmsg = getString(R.string.obtain_verification_code_failure);
			}
			showToast(errmsg);
			handler.removeCallbacks(countDownRunnable);
			obtainButton.setText(R.string.reobtain);
			obtainButton.setEnabled(true);
		}
	}
	
	/**
	 * The number is checked first and then the code, both before the loading dialog appears. The
	 * InvitationVerifyResponse handler dismisses that dialog.
	 */
	public void onNextClick(View view){
		String code = verificationCodeInput.getText().toString();
		String account = accountInput.getText().toString();
		if(!validateAccount(account))return;
		if(!validateInvitationCode(code))return;
		showLoadingDialog(R.string.invitation_verifing);
		new InvitationVerifyRequest(code, account.replaceAll(" ", "")).post();
	}
	
	public void onEvent(LoginSuccessEvent event){
		finish();
	}
	
	private boolean validateInvitationCode(String code) {
		if(TextUtils.isEmpty(code)){
			showToast(R.string.invitation_code_hint);
			return false;
		}
		return true;
	}
	
	public void onServiceContractClick(View view){
		Intent intent = new Intent(this,BrowserActivity.class);
		intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url", getString(R.string.service_protocol));
		startActivity(intent);
	}
	
	/**
	 * On success the number is read from the input again, so it reflects the field as it is when
	 * the response arrives. An empty errmsg is replaced by the verify_failure text before it is
	 * shown.
	 */
	public void onEventMainThread(InvitationVerifyRequest.InvitationVerifyResponse response){
		dismissLoadingDialog();
		if(response.errcode == 0){
			Intent intent = new Intent(this,RegisterActivity.class);
			intent.putExtra("username",accountInput.getText().toString().replaceAll(" ", ""));
			startActivity(intent);
		}else{
			if(TextUtils.isEmpty(response.errmsg))
				response.errmsg = getString(R.string.verify_failure);
			showToast(response.errmsg);
		}
	}
}
