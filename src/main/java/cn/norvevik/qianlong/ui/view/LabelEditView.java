/*
 * A labeled text field inflated from view_label_edit. initView applies the label, text and hint
 * from XML attributes, and getText reads back what the user typed.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ResourceIds;

public class LabelEditView extends FrameLayout {

	public LabelEditView(Context context) {
		super(context);
		initView(context, null);
	}

	public LabelEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private TextView label;

	private EditText text;

	private void initView(Context context, AttributeSet attrs) {
		//加载属性
		Resources.Theme theme = context.getTheme();
		TypedArray attributes = theme.obtainStyledAttributes(attrs, ResourceIds.Styleables.LabelEditView, 0, 0);
		// Indices 1, 2 and 0 point into ResourceIds.Styleables.LabelEditView and must follow its
		// attribute order. The array is recycled before any view is touched.
		String labelText = attributes.getString(1);
		String editText = attributes.getString(2);
		String hintText = attributes.getString(0);
		attributes.recycle();

		LayoutInflater.from(context).inflate(R.layout.view_label_edit, this, true);

		label = (TextView) findViewById(R.id.label);
		text = (EditText) findViewById(R.id.text);

		// Empty attributes leave whatever the layout defines for the label, text and hint.
		if(!TextUtils.isEmpty(labelText))
			label.setText(labelText);

		if (!TextUtils.isEmpty(editText)) {
			text.setText(editText);
		}

		if (!TextUtils.isEmpty(hintText)) {
			text.setHint(hintText);
		}
	}

	public void setLabel(String lableTxt){
		label.setText(lableTxt);
	}

	public void setText(String textTxt){
		text.setText(textTxt);
	}

	public String getText() {
		// Returns a String built from the current content, so later edits do not change it.
		return text.getText().toString();
	}

}
