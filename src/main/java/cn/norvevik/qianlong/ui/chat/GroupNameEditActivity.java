/*
 * Lets the user rename a chat group and sends the new name to the server. onCreate fills the input
 * with the current name from the Intent, attaches a watcher that caps a weighted character count
 * and shows it in a counter, and installs a filter that rejects emoji. The save button in the
 * action bar calls submit, which posts a GroupRenameRequest and shows a progress dialog. The reply
 * arrives through EventBus in onEventMainThread, which closes the screen on success or shows an
 * error. Registration in onCreate is paired with unregistration in onDestroy.
 */
package cn.norvevik.qianlong.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.chat.GroupRenameRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.util.CommonUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.util.Log;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupNameEditActivity extends LinkedBeActivity {

    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String EXTRA_GROUP_NAME = "group_name";

    long groupId;
    private String groupName;

    EditText nameInput;
    TextView counterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_name_edit);

        Intent intent = getIntent();
        // A missing extra leaves -1 here, and that value is posted unchanged with any rename
        // request.
        groupId = intent.getLongExtra(EXTRA_GROUP_ID, -1);

        this.groupName = intent.getStringExtra(EXTRA_GROUP_NAME);

        nameInput = (EditText) findViewById(R.id.name);
        counterView = (TextView) findViewById(R.id.counter);


        // The watcher is added before setText so the initial name is measured and the counter
        // shows its length; the watcher's constructor has already shown the count for the empty
        // field.
        nameInput.addTextChangedListener(new CounterTextWatcher(this, nameInput, counterView));
        nameInput.setText(groupName);
        // Puts the cursor after the last character so typing appends to the existing name.
        nameInput.setSelection(groupName.length());
        // setFilters replaces every filter the field already had, so emoji rejection is the only
        // filter; the length cap is kept by the watcher instead.
        nameInput.setFilters(new InputFilter[] {emojiFilter});

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Runs on the main thread for each rename reply; errcode 0 means success and closes the
     * screen, any other code keeps the screen open with the server message or a fallback text.
     */
    public void onEventMainThread(GroupRenameRequest.RenameResponse response) {
        dismissProgressDialog();

        if (response.errcode == 0) {
            finish();
        } else {
            if (TextUtils.isEmpty(response.errmsg)) {
                response.errmsg = getString(R.string.group_name_edit_failure);
            }
            showMessage(response.errmsg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // A custom action view receives its own clicks, so the click listener below calls submit
        // directly instead of going through onOptionsItemSelected.
        MenuItem menuItem = menu.add(R.string.save)
                .setActionView(R.layout.view_action_button);

        TextView button = (TextView) menuItem.getActionView().findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        button.setText(R.string.save);

        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    protected void submit() {
        String name = nameInput.getText().toString();
        if (name != null)
            name = name.trim();

        // The name is trimmed before comparing, so a name that differs only by surrounding spaces
        // counts as unchanged and closes the screen without a request.
        if (name.equals(groupName)) {
            finish();
            return;
        }

        // This check comes after the equality check, so a blank name is refused only when it
        // differs from the original.
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.group_name_hint);
            return;
        }

        // The dialog stays up until onEventMainThread receives the rename reply.
        showProgressDialog("");

        new GroupRenameRequest(groupId, name).post();
    }

    public void onClearClick(View view) {
        nameInput.setText("");
        CommonUtils.showKeyboard(this, nameInput);
    }

    /**
     * Keeps the text within MAX_LENGTH weighted units, as measured by countLength, by deleting
     * characters before the cursor after each edit, and refreshes the counter view.
     */
    public static class CounterTextWatcher implements TextWatcher {

        private Activity activity;
        private EditText editText;
        private TextView counterView;
        private int selectionStart;
        private int selectionEnd;
        private final int MAX_LENGTH;

        public CounterTextWatcher(Activity activity, EditText editText, TextView textView) {
            this(activity, editText, textView, 20);
        }

        public CounterTextWatcher(Activity activity, EditText editText, TextView textView, int maxLength) {
            this.activity = activity;
            this.editText = editText;
            this.counterView = textView;
            this.MAX_LENGTH = maxLength;

            updateCounter();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The selection is read after the edit, so with a collapsed cursor it sits just after
            // the newly typed text.
            selectionStart = editText.getSelectionStart();
            selectionEnd = editText.getSelectionEnd();

            // remove the old textWatcher callback to avoid dead loop
            editText.removeTextChangedListener(this);

            // if >MAX_LENGTH delete the exceed chars
            while (countLength(s.toString()) > MAX_LENGTH && selectionStart != 0) {
                // With a collapsed cursor each pass removes the one character before it. Example:
                // 20 CJK characters plus one more typed at the end gives length 21 and cursor 21;
                // delete(20, 21) leaves length 20 and the loop stops. A cursor at 0 ends the loop
                // even if the text is still too long.
                s.delete(selectionStart - 1, selectionEnd);
                selectionStart--;
                selectionEnd--;
            }

            // restore the position and cursor status
            editText.setSelection(selectionStart);

            String name = editText.getText().toString();
            for (int i = 0; i < name.length(); i++) {
                Log.i("GroupName", name.charAt(i) + "");
            }

            // re-add TextChangedListener callback
            editText.addTextChangedListener(this);

            // update counter
            updateCounter();
        }

        private void updateCounter() {
            counterView.setText(activity.getString(R.string.group_name_counter,
                    getCurrentLength(),
                    MAX_LENGTH));
        }

        private long getCurrentLength() {
            return countLength(editText.getText().toString());
        }

        /**
         * Counts characters 1 through 126 as half a unit and every other char as one unit, so 40
         * ASCII letters or 20 CJK characters both give 20. A supplementary character such as an
         * emoji is two chars and counts 2.
         */
        public static long countLength(CharSequence text) {
            double length = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c > 0 && c < 127) {
                    length += 0.5;
                } else {
                    length += 1;
                }
            }
            // Rounds half up, so "abc" is 1.5 and reports 2, and 41 ASCII letters are 20.5 and
            // become 21, which exceeds the default limit of 20.
            return Math.round(length);
        }

    }

    /**
     * Rejects any insertion that contains a character from the listed symbol ranges, including
     * characters outside the Basic Multilingual Plane.
     */
    InputFilter emojiFilter = new InputFilter() {
        Pattern pattern = Pattern.compile(
                "[\u2600-\u27ff]|[\u231a\u231b]|[\u23e9-\u23ec]|[\u23f0\u23f3\u2614\u2615]|" +
                        "[\u2648-\u2653]|[\u267f\u2693\u26a1\u26aa\u26ab]|[\u26b3-\u26bd]|" +
                        "[\u26bf-\u26e1]|[\u26e3-\u26ff]|[\u2705\u270a\u270b\u2728\u274c\u274e\u2753\u2757\u2795\u2796\u2797\u27b0\u27bf]|" +
                        "[\ud83c\udc00-\ud83e\udfff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole source is searched, so one emoji in pasted text rejects the entire paste;
            // returning "" drops the insertion, while null keeps it as typed.
            Matcher m = pattern.matcher(source);
            if (m.find()) {
                showToast(R.string.name_disallow_emoji);
                return "";
            }
            return null;
        }
    };


}
