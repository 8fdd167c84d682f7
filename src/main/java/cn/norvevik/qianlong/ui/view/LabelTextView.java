/*
 * A read-only label and value row inflated from view_label_text. It is configured from XML
 * attributes for the label, the text, a right arrow and a background, and setLabel and setText
 * change the two texts later.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ResourceIds;

public class LabelTextView extends FrameLayout {

	public LabelTextView(Context context) {
		super(context);
		initView(context, null);
	}

	public LabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private TextView label;

	private TextView text;

	private void initView(Context context, AttributeSet attrs) {
		//加载属性
		Resources.Theme theme = context.getTheme();
		// Indices 1, 2, 3 and 0 point into ResourceIds.Styleables.LabelTextView and must follow
		// its attribute order.
		TypedArray attributes = theme.obtainStyledAttributes(attrs, ResourceIds.Styleables.LabelTextView, 0, 0);
		String labelText = attributes.getString(1);
		String iText = attributes.getString(2);
		boolean isArrow = attributes.getBoolean(3, false);
		Drawable background = attributes.getDrawable(0);
		attributes.recycle();

		LayoutInflater.from(context).inflate(R.layout.view_label_text, this, true);

		label = (TextView) findViewById(R.id.label);
		text = (TextView) findViewById(R.id.text);
		View content = findViewById(R.id.content);
		// The arrow option adds a right-hand arrow drawable to the value and a selectable
		// background to the content view.
		if (isArrow) {
			text.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.selector_arrow_right), null);
			content.setBackgroundResource(R.drawable.lb_selectable_backgroud_light);
		}

		// A background attribute goes on this view and clears the content view's background, which
		// also removes the selectable background the arrow option set.
		if (background != null) {
			setBackgroundDrawable(background);
			// findViewById can return this view itself when it carries the content id, and
			// clearing it then would undo the background just set.
			if (this != content) {
				content.setBackgroundDrawable(null);
			}
		}

		if(!TextUtils.isEmpty(labelText))
			label.setText(labelText);

		if (!TextUtils.isEmpty(iText)) {
			text.setText(iText);
		}
	}

	public void setLabel(String lableTxt){
		label.setText(lableTxt);
	}

	public void setText(String textTxt){
		text.setText(textTxt);
	}

	public CharSequence getText() {
		return text.getText();
	}
}
