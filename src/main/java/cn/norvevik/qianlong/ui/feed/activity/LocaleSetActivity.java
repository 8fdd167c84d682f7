/*
 * Edits a party address in a text field and returns it to the caller. The Save action view checks
 * that the trimmed text is not empty, then stores the text under EXTRA_PARTY_ADDRESS with
 * RESULT_OK, hides the keyboard and finishes. The delete button clears the field.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.CommonUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class LocaleSetActivity extends FeedBaseActivity implements View.OnClickListener {
    public static final String EXTRA_PARTY_ADDRESS = "cn.norvevik.qianlong.ui.dynamic.LocaleSetActivity.extra_party_address";
    public static final String EXTRA_PARTY_CITY = "cn.norvevik.qianlong.ui.dynamic.LocaleSetActivity.extra_party_city";
    private EditText addressEditText;
    private ImageButton deleteButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_locale_set;
    }

    @Override
    protected void initListeners() {
        // initViews must run first so that deleteButton is already set here.
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        addressEditText = (EditText) findViewById(R.id.party_adress);
        deleteButton = (ImageButton) findViewById(R.id.delete);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cancel case hides the keyboard through CommonUtils before finishing, the same as
            // a save.
            case R.id.cancel:
                CommonUtils.hideKeyboard(this, addressEditText);
                finish();
                break;
            case R.id.delete:
                addressEditText.setText("");
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Save item uses a custom action view, so its clicks go to the TextView inside it
        // rather than to onOptionsItemSelected.
        MenuItem item = menu.add(R.string.save).setActionView(R.layout.view_action_button);
        TextView button = (TextView) item.getActionView().findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the field is blank, nothing is saved or closed; validation shows a toast
                // instead.
                if (validateAddress()) {
                    putResult();
                    closeKeyboardAndFinish();
                }
            }
        });
        button.setText(R.string.save);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    private void putResult() {
        Intent intent = new Intent();
        // The stored text is not trimmed; only the check in validateAddress trims, so " A St " is
        // returned with its spaces.
        String address = addressEditText.getText().toString();
        intent.putExtra(EXTRA_PARTY_ADDRESS, address);
        setResult(RESULT_OK, intent);
    }

    private boolean validateAddress() {
        String address = addressEditText.getText().toString().trim();
        // Whitespace-only input counts as empty after the trim.
        if(TextUtils.isEmpty(address)) {
            CommonUtils.showToast(this, getString(R.string.party_address_must_not_empty));
            return false;
        }
        return true;
    }



    private void closeKeyboardAndFinish() {
        CommonUtils.hideKeyboard(this, addressEditText);
        finish();
    }
}
