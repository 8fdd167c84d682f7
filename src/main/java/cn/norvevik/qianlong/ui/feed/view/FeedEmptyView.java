/*
 * Empty-state view that inflates its own layout into itself and exposes setters for the image, the
 * tip text and an image click handler. Both constructors run initViews, so the child views exist
 * before any setter is called.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;

public class FeedEmptyView extends RelativeLayout {
    private ImageView imageView;
    private TextView tipView;

    public FeedEmptyView(Context context) {
        super(context);
        initViews();
    }

    public FeedEmptyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_feed_empty, this, true);
        imageView = (ImageView) findViewById(R.id.empty_img);
        tipView = (TextView) findViewById(R.id.empty_tip);
        // Starts hidden, so a caller must set it VISIBLE to show it.
        setVisibility(GONE);
    }

    public void setEmptyImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setEmptyTip(String tip) {
        tipView.setText(tip);
    }

    /**
     * The click handler is attached to the image only, not to the whole view or the tip text.
     */
    public void setEmptyImgViewClickListener(View.OnClickListener listener) {
        imageView.setOnClickListener(listener);
    }
}
