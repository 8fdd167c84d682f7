/*
 * Edits the user's phone number, which is prefilled from the launching intent. A save button in
 * the action bar checks the entered text and, if it is accepted, posts it as the user_mobile field
 * and closes the screen. The shield value is read with a default of 1 when the caller leaves it
 * out.
 */
package cn.norvevik.qianlong.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.util.CommonUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.regex.Pattern;

public class EditMobileActivity extends LinkedBeActivity implements CompoundButton.OnCheckedChangeListener{

    public static final String EXTRA_MOBILE = "mobile";
    public static final String EXTRA_TEL_SHIELD = "tel_shield";
    private EditText inputView;
    private String mobile;
    private int telShield;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mobile);
        inputView = (EditText) findViewById(R.id.value);

        mobile = getIntent().getStringExtra(EXTRA_MOBILE);
        // Defaults to 1 when the extra is absent, for example when the profile had not loaded in
        // EditInfoActivity.
        telShield = getIntent().getIntExtra(EXTRA_TEL_SHIELD,1);

        inputView.setText(mobile);
        inputView.setSelection(inputView.getText().length());
        inputView.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Button actionView = (Button) LayoutInflater.from(this).inflate(
                R.layout.view_button_save, null, false);
        MenuItem itemUpload = menu.add(R.string.finish);
        itemUpload.setActionView(actionView).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Spaces are stripped before validation, so "138 0013 8000" becomes "13800138000",
                // which matches the mobile pattern and is saved. An empty value passes and is
                // posted as empty; any other text that fails both patterns shows the error toast
                // and keeps the screen open.
                String value = inputView.getText().toString().replaceAll(" ", "");
                if (!isMobileValid(value) && !isPhoneValid(value) && !value.equals("")) {
                    CommonUtils.showToast(EditMobileActivity.this,
                            getString(R.string.mobile_format_error_prompt));
                } else {
                    new MeEditRequest("user_mobile", value).post();
                    finish();
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }



    public static boolean isMobileValid(String mobile) {
        // Optional country code, then 11 digits starting with 13, 14, 15 or 18; numbers starting with 888 also pass
        String regex = "^(\\+\\d+)?1[3458]\\d{9}$";
        return Pattern.matches(regex, mobile) || mobile.startsWith("888");
    }

    public static boolean isPhoneValid(String phone) {
        // Pattern.matches must match the whole string, so the missing start anchor does not let
        // leading text through. "010-12345678" passes: a three-digit area code, a hyphen, then
        // eight digits.
        String regex = "(\\+\\d+)?(\\d{3,4}\\-?)?\\d{7,8}$";
        return Pattern.matches(regex, phone);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
