/*
 * Compound input bar for a conversation screen, with the text field and its mic, emoticon, plugin
 * and send buttons. Each button forwards to ConversationActivity, which owns the record, emoticon
 * and plugin panels and the input method. The view watches its own text field so the send button
 * takes the plugin button's place whenever the field has text.
 */
package cn.norvevik.qianlong.ui.chat;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.norvevik.qianlong.R;

public class InputLayout extends FrameLayout implements TextWatcher {

    ImageView micButton;
    EditText editText;

    ImageView emoButton;

    ImageView pluginButton;

    Button sendButton;

    LinearLayout editBox;

    ConversationActivity activity;

    public InputLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The view must be hosted by a ConversationActivity; any other context makes this cast
        // throw.
        activity = (ConversationActivity) context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated layout its child, so the findViewById calls
        // below search that layout.
        inflater.inflate(R.layout.widget_input_layout, this, true);

        micButton = (ImageView) findViewById(R.id.mic);
        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showRecordLayout();
            }
        });

        emoButton = (ImageView) findViewById(R.id.emo);
        emoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles between the emoticon panel and the keyboard. The keyboard is
                // hidden before the panel is shown so the two are not on screen together.
                if (!activity.emoticonShown) {
                    activity.hideInputMethod();
                    activity.showEmoticonLayout();
                } else {
                    activity.showInputMethod();
                }
            }
        });

        pluginButton = (ImageView) findViewById(R.id.plugin);
        pluginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the emoticon button, driven by the activity's pluginShown flag.
                if (!activity.pluginShown) {
                    activity.hideInputMethod();
                    activity.showPluginLayout();
                } else {
                    activity.showInputMethod();
                }
            }
        });

        sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.sendText();
            }
        });

        editBox = (LinearLayout) findViewById(R.id.editbox);
        editText = (EditText) findViewById(R.id.edit);
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The edit box background follows focus, so the whole box is highlighted, not just
                // the text field.
                if (hasFocus) {
                    editBox.setBackgroundResource(R.drawable.abs__textfield_search_selected_holo_dark);
                } else {
                    editBox.setBackgroundResource(R.drawable.abs__textfield_search_default_holo_light);
                }
            }
        });

    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any non-empty text, even only spaces, shows send in place of plugin. INVISIBLE keeps the
        // hidden button's space, so the bar does not shift when they swap.
        if (editable.length() > 0) {
            pluginButton.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.INVISIBLE);
            pluginButton.setVisibility(View.VISIBLE);
        }
    }
}
