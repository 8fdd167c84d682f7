/*
 * Builds a rounded alert dialog from the yl_dialog layout. Every constructor inflates that layout
 * once, keeps the title, message and two button views in fields, and installs the layout as the
 * content. Each setter below then only changes the text, visibility or click listener of one of
 * those kept views. Callers create the dialog, set it up through the setters, then show it.
 */
package cn.norvevik.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.norvevik.zxing_scaner.R;

public class YLAlertDialog extends Dialog {
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView titleView;
    private TextView messageView;

    /**
     * Inflated layout root. hideDivider looks its views up by id here rather than keeping fields
     * for them.
     */
    private View rootView;

    public YLAlertDialog(Context context) {
        super(context, R.style.YLDialog);

        initViews();
    }

    public YLAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Cancelability and the cancel listener are applied before inflation; the views are then
        // built the same way as in the other constructors.
        super(context, R.style.YLDialog);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        initViews();
    }

    public YLAlertDialog(Context context, int themResId) {
        super(context, R.style.YLDialog);
        initViews();
    }

    public void setHeaderText(String text) {
        this.titleView.setText(text);
    }

    /**
     * Same effect as setHeaderText: both write to the single title view.
     */
    public void setTitleText(String text) {
        this.titleView.setText(text);
    }

    public void setMessageVisible(boolean isVisible) {
        if (isVisible) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            this.messageView.setVisibility(View.GONE);
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setPositiveText(String positiveText) {
        this.positiveButton.setText(positiveText);
    }

    public void setNegativeText(String negativeText) {
        this.negativeButton.setText(negativeText);
    }

    /**
     * Hides both the horizontal divider and the llLayout container by id; nothing in this class
     * shows them again.
     */
    public void hideDivider() {
        rootView.findViewById(R.id.tvHorizontalDiliver).setVisibility(View.GONE);
        rootView.findViewById(R.id.llLayout).setVisibility(View.GONE);
    }

    private void initViews() {
        // Inflated with a null parent, so layout_ attributes on the root element are not applied.
        this.rootView = LayoutInflater.from(getContext()).inflate(R.layout.yl_dialog, null);

        this.titleView = (TextView) rootView.findViewById(R.id.title);
        this.positiveButton = (TextView) rootView.findViewById(R.id.positiveButton);
        this.negativeButton = (TextView) rootView.findViewById(R.id.negativeButton);
        this.messageView = (TextView) rootView.findViewById(R.id.content);

        rootView.setBackgroundResource(R.drawable.bg_dialog_corner);
        super.setContentView(rootView);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean isCancel) {
        super.setCanceledOnTouchOutside(isCancel);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    public void setPositiveClickListener(View.OnClickListener listener) {
        this.positiveButton.setOnClickListener(listener);

    }

    public void setNegativeClickListener(View.OnClickListener listener) {
        this.negativeButton.setOnClickListener(listener);
    }

}
